/*
 * Serves WebSocket requests and tracks live channels. Each channel is stored in
 * Constants.allChannel under its short id on registration and dropped on unregistration, which
 * lets DeviceChangeEvent broadcast to it. A text frame is parsed as a JSON Request, its cmd is
 * matched by name against the public methods of Constants.SERVICE, and the returned Response is
 * sent back tagged with cmd. Exceptions reach exceptionCaught, which replies with an error
 * Response.
 */
package com.pelteria.wsocket.action;

import com.pelteria.wsocket.bean.Request;
import com.pelteria.wsocket.bean.Response;
import com.pelteria.wsocket.common.exception.ServiceException;
import com.pelteria.wsocket.common.utils.Constants;
import com.pelteria.wsocket.common.utils.ErrCode;
import com.pelteria.wsocket.common.utils.GsonUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class WebSocketServerHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

	private static final Logger logger = Logger.getLogger(WebSocketServerHandler.class);
	
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		String key = ctx.channel().id().asShortText();
		logger.debug("新连接: "+key);
		if(Constants.allChannel.get(key) == null){
			Constants.allChannel.put(key,ctx.channel());
		}
		super.channelRegistered(ctx);
	}
	
	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		String key = ctx.channel().id().asShortText();
		logger.debug("断开连接: "+key);
		if(Constants.allChannel.get(key) != null){
			Constants.allChannel.remove(key);
		}
		super.channelUnregistered(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame msg) throws Exception {
		if (!(msg instanceof TextWebSocketFrame)) {
			String message = "unsupported frame type: " + msg.getClass().getName();
			throw new UnsupportedOperationException(message);
		}

		String reqStr = ((TextWebSocketFrame) msg).text();
		logger.debug("REQ : " + reqStr);

		Request req = GsonUtil.GsonToBean(reqStr, Request.class);

		if (req == null) {
			throw new ServiceException(ErrCode.SVS_ERR_NotSupportYetErr, "请求数据格式错误");
		}
		
		Response respData = null;
		// The loop does not stop at the first match. Every public method with that name is invoked
		// with the single param argument, and the last result is kept.
		for (Method method : Constants.SERVICE.getClass().getMethods()) {
			if (req.getCmd().equals(method.getName())) {
				try {
					respData = (Response) method.invoke(Constants.SERVICE, req.getParam());
				} catch (InvocationTargetException e) {
					// Unwraps the service's own exception so exceptionCaught reports it, and tags
					// a ServiceException with cmd so the error reply names the request.
					Throwable target = e.getTargetException();
					if (!(target instanceof Error)) {
					    if(target instanceof ServiceException) {
                            ((ServiceException)target).setCmd(req.getCmd());
                        }
						throw (Exception) target;
					}
					throw (Error) target;
				}
			}
		}
		
		// Null here means no method matched cmd or the matched method returned null.
		if (respData == null) {
			throw new ServiceException(ErrCode.SVS_ERR_NotSupportYetErr, "业务处理逻辑返回空", req.getCmd());
		}
		
		respData.setCmd(req.getCmd());

		String respDataStr = GsonUtil.GsonString(respData);
		logger.debug("RESP: " + respDataStr);
		ctx.channel().writeAndFlush(new TextWebSocketFrame(respDataStr));
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.error("异常堆栈", cause);
		String respData = null;
		if(cause instanceof ServiceException){
			ServiceException servex = (ServiceException) cause;
			// A ret of 0 is reported as SOR_ERR_UnknowErr, and a missing message falls back to the
			// text ErrCode gives for ret.
			respData = GsonUtil.GsonString(new Response(servex.getRet() != 0 ? servex.getRet() : ErrCode.SOR_ERR_UnknowErr,
			        servex.getMessage() != null ? servex.getMessage(): ErrCode.getErrMsg(servex.getRet()), servex.getCmd()));
		}else{
			respData = GsonUtil.GsonString(new Response(ErrCode.SOR_ERR_UnknowErr, errorMsg(cause)));
		}
		logger.error(respData);
		// The channel stays open after the error reply, so the client can send further requests.
		ctx.channel().writeAndFlush(new TextWebSocketFrame(respData));
	}
	
	private String errorMsg(Throwable cause){
	    String msg = null;
        // Without a message, the top stack frame supplies a location. For example,
        // "a.B.c(B.java:42)" is cut to "B.java:42", giving "java.lang.NullPointerException:
        // B.java:42".
        if (cause.getMessage() == null) {
            
            msg = cause.getStackTrace()[0].toString();
            if (msg.contains("(")) {
                msg = msg.split("\\(")[1];
            }
            if (msg.contains(")")) {
                msg = msg.split("\\)")[0];
            }
            msg = cause.toString() + ": " + msg;
        } else {
            msg = cause.getMessage();
        }
        return msg;
	}
}
