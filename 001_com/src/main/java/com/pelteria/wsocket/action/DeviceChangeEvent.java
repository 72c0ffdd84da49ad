/*
 * Pushes device plug events to every connected WebSocket client. run blocks on
 * Constants.SERVICE.waitForEvent in an endless loop, wraps each event type in an
 * SOF_DevicePlugMessage Response and broadcasts its JSON. The clients come from
 * Constants.allChannel, which WebSocketServerHandler fills and empties as channels register and
 * unregister.
 */
package com.pelteria.wsocket.action;

import com.pelteria.wsocket.bean.DeviceEvent;
import com.pelteria.wsocket.bean.Response;
import com.pelteria.wsocket.common.utils.Constants;
import com.pelteria.wsocket.common.utils.GsonUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeviceChangeEvent implements Runnable {

    private static final Logger logger = Logger.getLogger(DeviceChangeEvent.class);
    
    private List<String> channelBuf = new ArrayList<String>();

    /**
     * Synchronized because channelBuf is shared scratch state. Inactive channels are collected
     * first and removed after the loop, so the map is not changed while its entry set is being
     * iterated.
     */
    private synchronized void noteAllClient(String resp){
        
        logger.debug(resp);
        
        if(Constants.allChannel.size() == 0){
            return;
        }
        
        channelBuf.clear();
        
        Channel channel = null;
        for(Map.Entry<String, Channel> entry : Constants.allChannel.entrySet()){
            channel = entry.getValue();
            if(channel.isActive()){
                channel.writeAndFlush(new TextWebSocketFrame(resp));
            }else{
                logger.warn("通道["+entry.getKey()+"]非激活状态需要关闭");
                channelBuf.add(entry.getKey());
            }
        }
        
        Constants.allChannel.keySet().removeAll(channelBuf);
    }
    
    @Override
    public void run(){
        // One event object is reused, and its type is read right after each wait returns.
        DeviceEvent event = new DeviceEvent();
        while(true){
            Constants.SERVICE.waitForEvent(event);
            logger.debug("设备监听事件..."+event.getType());
            Response resp = new Response("SOF_DevicePlugMessage");
            resp.getParam().put("type", event.getType());
            noteAllClient(GsonUtil.GsonString(resp));
        }
    }
}
