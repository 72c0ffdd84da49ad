/*
 * Holds one HSMSocket per configured HSM address and hands them out round-robin. The constructor
 * logs in to each address, skips past ones that fail, and throws only if none connect. After the
 * first success it may probe the device type once into the shared GlobalData.CBOX_TYPE. Slots
 * whose login failed still hold a socket object with no open streams, and getHsmSocket can return
 * them. repair closes and reconnects every slot and stops at the first failure.
 */
package com.pelteria.device.socket;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.socket.bean.HSMInfo;
import com.pelteria.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class HSMSession {
	private HSMSocket[] sockets = null;
	private int cnt = 0;

	public HSMSession(List<HSMInfo> allHsm, int connectTimeout,
			int serviceTimeout) throws CryptoException {
		sockets = new HSMSocket[allHsm.size()];
		boolean connect = false;
		for (int i = 0; i < allHsm.size(); i++) {
			HSMInfo info = allHsm.get(i);
			try {
				sockets[i] = new HSMSocket(info.getIp(),
						info.getConnectPwd(), info.getPort(), connectTimeout,
						serviceTimeout);
				sockets[i].login();
				connect = true;
			} catch (Exception e) {
				System.err.println("初始化 -- IP地址( " + info.getIp() + " )密码机连接不上");
			}
			// The type is probed once, after the first successful connection; once CBOX_TYPE is 1
			// or 2 no further probes run. A failed probe closes that connection, the only one so
			// far, and fails the constructor.
			if (connect && (GlobalData.CBOX_TYPE == 0)) {
				try {
					typeJudgement(info.getIp(), info.getPort(), connectTimeout,
							serviceTimeout);
				} catch (CryptoException e) {
					sockets[i].close();
					throw e;
				}
			}
		}
		if(!connect) throw new CryptoException("初始化 -- 所有密码机连接不上");
	}

	/**
	 * Opens a separate short-lived connection, writes a fixed test message and reads exactly 8
	 * reply bytes. It sets CBOX_TYPE to CBOX_512A when byte 4 is 0x02 and byte 7 is 0x01, and to
	 * CBOX_AS500 otherwise. Timeouts are given in seconds and converted to milliseconds. Any
	 * failure, including an early end of stream, closes the socket and is rethrown as
	 * CryptoException.
	 */
	private void typeJudgement(String ip, int port, int connectTimeout,
			int serviceTimeout) throws CryptoException {
		Socket socket = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;

		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port),
					connectTimeout * 1000);
			socket.setSoTimeout(serviceTimeout * 1000);
			bis = new BufferedInputStream(socket.getInputStream());
			bos = new BufferedOutputStream(socket.getOutputStream());

			// 服务标识测试码
			String testStr = "00000040A0C3D6A20A317AD297E0AB705BD46F6329F4066842B05C75B03F92A2A705318F25958E16E92450591C8000A874233DDDFB26D9E176E68FFC3B52E4B3A0F10F59";
			byte[] testData = ByteUtil.hex2bytes(testStr);
			bos.write(testData);
			bos.flush();

			// 读响应
			byte[] resp = new byte[32];
			int hasReaded = 0;
			int len = -1;
			// Loops because one read may return fewer than the 8 bytes needed; only these 8 bytes
			// of the 32-byte buffer are examined.
			while (hasReaded < 8) {
				len = bis.read(resp, hasReaded, 8 - hasReaded);
				if (len < 0)
					throw new CryptoException("读取响应标识失败");
				hasReaded += len;
			}

			// 根据响应标识判断密码机类型
			if (resp[4] == 0x02 && resp[7] == 0x01) {
				GlobalData.CBOX_TYPE = GlobalData.CBOX_512A;
			} else {
				GlobalData.CBOX_TYPE = GlobalData.CBOX_AS500;
			}
			if (bos != null) {
				bos.close();
			}
			if (bis != null) {
				bis.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ex) {
				}
			}
			throw new CryptoException("读取服务标识码失败: " + e.getMessage(), e);
		}
	}

	public void repair() throws CryptoException {

		for (int i = 0; i < getSize(); i++) {
			sockets[i].repair();
		}

	}

	public HSMSocket getHsmSocket() {
		HSMSocket socket = null;
		socket = sockets[cnt];
		// The constructor throws on an empty address list, so getSize is at least 1. With 3
		// sockets, successive calls yield slots 0, 1, 2, 0.
		cnt = ((cnt + 1) % getSize());
		return socket;
	}

	public int getSize() {
		return sockets.length;
	}

	public void close() {
		for (int i = 0; i < getSize(); i++) {
			sockets[i].close();
		}
	}

}
