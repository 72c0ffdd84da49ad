/*
 * Sends a request to a device through a socket taken from HSMPool and returns the decoded reply,
 * with retries. It has two protocols: CipherMsg messages checked by header return code, and
 * ReqMsgV2/RespMsgV2 messages checked by serial number and error code. Each public call borrows a
 * session and runs up to 16 attempts. If sending itself throws, the matching private re* method
 * repairs the socket and carries on from the same attempt number. The session is returned in a
 * finally block, and every failure leaves as a CryptoException.
 */
package com.pelteria.device.socket;

import com.pelteria.device.bean.SwError;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.socket.bean.CipherMsg;
import com.pelteria.device.socket.bean.ReqMsgV2;
import com.pelteria.device.socket.bean.RespMsgV2;
import com.pelteria.device.soft.crypto.ParameterException;

import java.io.IOException;

public class NetCommunication {
	/**
	 * Nothing in this class writes resHeader or resParams, so the getters below return whatever
	 * these fields hold.
	 */
	private int [] resHeader = new int[3];
	private byte [] resParams = null;

	private HSMPool pool = HSMPool.getPool();
	
	public NetCommunication(){}

	public int[] getResHeader() {
		return resHeader;
	}
	
	public byte[] getResParams() {
		return resParams;
	}
	
	public int getReturenValue() {
		return resHeader[2];
	}
	
	/**
	 * Copies len bytes starting at offset. With 10 bytes of params, offset 6 and len 4 gives bytes
	 * 6 to 9, while len 5 gives null because 6+5 exceeds 10. A negative offset or a null buffer
	 * also gives null.
	 */
	public byte[] getResParams(int offset, int len) {
		if(offset < 0){
			return null;
		}

		if(resParams == null || offset+len > resParams.length){
			return null;
		}
		
		byte []datas = new byte[len];
		System.arraycopy(resParams, offset, datas, 0, len);
		
		return datas;
	}
	
	/**
	 * Repairs the socket first and then resumes the send loop at attempt cpos, so the caller and
	 * this method together send at most 16 times. For example, cpos 3 allows 13 more sends. A send
	 * that throws here is not repaired again and propagates to the caller.
	 */
	private CipherMsg reSocketCommunication(HSMSocket hsmSocket, CipherMsg cmsg, int cpos) throws CryptoException, SocketRepairException, ParameterException, IOException {
		try {
			hsmSocket.repair();
		} catch(CryptoException ex) {
			throw new SocketRepairException("IP( " + hsmSocket.getIp() + " )修复失败: " + ex.getMessage());
		}

		int cnt = 16;
		for(int i=cpos; i<cnt; i++) {
			byte [] revBuffer = hsmSocket.sendAndReceive(cmsg.getBytes());
			CipherMsg cmsg2 = new CipherMsg(revBuffer);
			if(cmsg2.getMsg().getHeader().getRetCode() == 0) {
				cmsg = cmsg2;
				break;
			}
			else if(cmsg2.getMsg().getHeader().getRetCode() == SwError.CBRUSB_IOERR && (i+1) != cnt){
				System.err.println(hsmSocket + " Return( 0x" + Integer.toHexString(cmsg2.getMsg().getHeader().getRetCode()) + " )");
			}
			else {
				throw new CryptoException(hsmSocket + " Return( 0x" + Integer.toHexString(cmsg2.getMsg().getHeader().getRetCode()) + " )");
			}
		}
		
		return cmsg;
	}

	/**
	 * Sends cmsg and returns the first reply whose return code is 0. Retries happen on the device
	 * I/O error code, and any other code throws.
	 */
	public CipherMsg socketCommunication(CipherMsg cmsg) throws CryptoException {
		HSMSession session = pool.getSession();

		try {
			HSMSocket hsmSocket = session.getHsmSocket();
	        
			byte [] revBuffer = null;
			int cnt = 16;
			
			for(int i=0; i<cnt; i++) {
				try {
					revBuffer = hsmSocket.sendAndReceive(cmsg.getBytes());
				} catch(CryptoException ex) {
					// The return still runs the finally block, so the session goes back to the
					// pool. Exceptions from the repair path are caught and wrapped below.
					return reSocketCommunication(hsmSocket, cmsg, i);
				}

				CipherMsg cmsg2 = new CipherMsg(revBuffer);
				if(cmsg2.getMsg().getHeader().getRetCode() == 0) {
					cmsg = cmsg2;
					break;
				}
				else if(cmsg2.getMsg().getHeader().getRetCode() == SwError.CBRUSB_IOERR && (i+1) != cnt){
					// I/O error on the device: retry
				}
				else {
					throw new CryptoException("错误码( 0x" + Integer.toHexString(cmsg2.getMsg().getHeader().getRetCode()) + " ) " + hsmSocket);
				}
			}
			
		}catch(Exception ex) {
			// The wrapper keeps only the message text, so callers see SocketRepairException,
			// ParameterException and the others all as CryptoException.
			throw new CryptoException(ex.getMessage());
		}
		finally {
			pool.release(session);
        }

		return cmsg;
	}

	/**
	 * Works like reSocketCommunication, but for V2 messages. A reply counts only when its serial
	 * number equals the request's. The need-repair code makes it wait one second and repair again
	 * before the next send.
	 */
	private RespMsgV2 reSocketCommunicationV2(HSMSocket hsmSocket, ReqMsgV2 msg, int cpos) throws CryptoException, SocketRepairException, ParameterException, IOException, InterruptedException {
		try {
			hsmSocket.repair();
		} catch(CryptoException ex) {
			throw new SocketRepairException("IP( " + hsmSocket.getIp() + " )修复失败: " + ex.getMessage());
		}
		
		RespMsgV2 msgResp = null;

		int cnt = 16;
		for(int i=cpos; i<cnt; i++) {
			byte [] revBuffer = hsmSocket.sendAndReceiveV2(msg.getBytes());
			msgResp = new RespMsgV2(revBuffer);
			// A reply carrying another serial number is neither accepted nor checked for errors;
			// the loop simply sends the request again.
			if(msgResp.getSn() == msg.getSn()){
				if(msgResp.getErrCode() == 0)
					break;
				else if(msgResp.getErrCode() == SwError.SWR2_NEEDREPAIRE && i<cnt-1) {
					Thread.sleep(1000);
					try {
						hsmSocket.repair();
					} catch(CryptoException ex) {
						throw new SocketRepairException("IP( " + hsmSocket.getIp() + " )修复失败: " + ex.getMessage());
					}
				}
				else {
					throw new CryptoException("错误码( 0x" + Integer.toHexString(msgResp.getErrCode()) + " ) " + hsmSocket);
				}
			}
		}
		// This is reached with a mismatched serial only when every remaining attempt returned some
		// other request's reply.
		if(msgResp.getSn() != msg.getSn())
			throw new CryptoException("响应序号( " + msgResp.getSn() + " )与请求序号( " + msg.getSn() + " )不符 " + hsmSocket);

		return msgResp;
	}

	/**
	 * Sends msg and returns the RespMsgV2 whose serial number matches and whose error code is 0.
	 * It waits and repairs on the need-repair code, and throws on any other error.
	 */
	public RespMsgV2 socketCommunicationV2(ReqMsgV2 msg) throws CryptoException {
		HSMSession session = pool.getSession();
		RespMsgV2 msgResp = null;
		try {
			HSMSocket hsmSocket = session.getHsmSocket();
	        
			byte [] revBuffer = null;
			int cnt = 16;
			
			for(int i=0; i<cnt; i++) {
				try {
					revBuffer = hsmSocket.sendAndReceiveV2(msg.getBytes());
				} catch(CryptoException ex) {
					return reSocketCommunicationV2(hsmSocket, msg, i);
				}

				msgResp = new RespMsgV2(revBuffer);
				if(msgResp.getSn() == msg.getSn()){
					if(msgResp.getErrCode() == 0)
						break;
					else if(msgResp.getErrCode() == SwError.SWR2_NEEDREPAIRE && i<cnt-1) {
						// The one-second pause comes before repair. An interrupt during the sleep
						// ends the call as a CryptoException through the catch below.
						Thread.sleep(1000);
						try {
							hsmSocket.repair();
						} catch(CryptoException ex) {
							throw new SocketRepairException("IP( " + hsmSocket.getIp() + " )修复失败: " + ex.getMessage());
						}
					}
					else {
						throw new CryptoException("错误码( 0x" + Integer.toHexString(msgResp.getErrCode()) + " ) " + hsmSocket);
					}
				}
			}
			// With 16 mismatched replies the loop ends without a break, and this check turns that
			// into an error instead of returning some other request's reply.
			if(msgResp.getSn() != msg.getSn())
				throw new CryptoException("响应序号( " + msgResp.getSn() + " )与请求序号( " + msg.getSn() + " )不符 " + hsmSocket);
			
		}catch(Exception ex) {
			throw new CryptoException(ex.getMessage());
		}
		finally {
			pool.release(session);
        }

		return msgResp;
	}

}
