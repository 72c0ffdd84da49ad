/*
 * Wraps one TCP connection to an HSM. login opens it with connect and read timeouts given in
 * seconds. sendAndReceive and sendAndReceiveV2 write a command and read a length-prefixed reply,
 * close releases the connection, and repair closes and then reconnects. The constructor only
 * stores settings, so login must run before any send or the streams are null.
 */
package com.pelteria.device.socket;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HSMSocket {
	private String ip;
	private int port;
	private int connectTimeout;
	private int serviceTimeout;
	private Socket socket;
	private OutputStream out;
	private InputStream in;

	public HSMSocket(String ip, String passwd, int port, int connectTimeout,
			int serviceTimeout) throws CryptoException {
		this.ip = ip;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.serviceTimeout = serviceTimeout;
	}

	public void repair() throws CryptoException {
		close();
		login();
	}

	/**
	 * Reads a 4-byte header whose value, as decoded by Bytes.bytes2int, counts the header itself,
	 * then reads the rest and returns header plus body. For example, a header value of 20 leaves
	 * 16 bytes to read.
	 */
	public byte[] sendAndReceiveV2(byte[] command) throws CryptoException {

		try {
			out.write(command);
			out.flush();
		} catch (Exception e) {
			throw new CryptoException("发送命令失败[ " + e.getMessage() + " ]");
		}

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int retLen = 0;
		try {
			byte[] buf = new byte[4];
			// A single read must return all 4 header bytes; a short read fails the call instead of
			// retrying.
			retLen = in.read(buf, 0, buf.length);
			if (buf.length != retLen) {
				throw new CryptoException("读取返回头错误");
			}

			outStream.write(buf);
			int iLeftLen = Bytes.bytes2int(buf) - 4;

			// Chunks are capped at MAX_BUFFER_SIZE. A remaining length of 0 skips the loop and
			// returns just the header; a negative one fails while allocating and is rethrown as
			// CryptoException.
			buf = new byte[iLeftLen > GlobalData.MAX_BUFFER_SIZE ? GlobalData.MAX_BUFFER_SIZE
					: iLeftLen];

			while (iLeftLen > 0) {
				retLen = in.read(buf, 0, buf.length);
				if (retLen == -1) {
					throw new CryptoException("读取响应错误");
				}
				outStream.write(buf, 0, retLen);
				iLeftLen -= retLen;
			}
		} catch (Exception e) {
			throw new CryptoException("读取返回响应失败[ " + e.getMessage() + " ]");
		}
		return outStream.toByteArray();

	}

	/**
	 * Same exchange as sendAndReceiveV2, except the header value counts only the bytes after it: a
	 * header of 20 reads 20 more bytes, so 24 are returned.
	 */
	public byte[] sendAndReceive(byte[] command) throws CryptoException {
		try {
			out.write(command);
			out.flush();
		} catch (Exception e) {
			throw new CryptoException("发送命令失败[ " + e.getMessage() + " ]");
		}

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int retLen = 0;
		try {
			byte[] buf = new byte[4];
			retLen = in.read(buf, 0, buf.length);
			if (buf.length != retLen) {
				throw new CryptoException("读取返回头错误");
			}
			
			outStream.write(buf);
			int iLeftLen = Bytes.bytes2int(buf);
			
			buf = new byte[iLeftLen > GlobalData.MAX_BUFFER_SIZE ? GlobalData.MAX_BUFFER_SIZE
					: iLeftLen];
			
			while (iLeftLen > 0) {
				retLen = in.read(buf, 0, buf.length);
				if (retLen == -1) {
					throw new CryptoException("读取响应错误");
				}
				outStream.write(buf, 0, retLen);
				iLeftLen -= retLen;
			}
		} catch (Exception e) {
			throw new CryptoException("读取返回响应失败[ " + e.getMessage() + " ]");
		}
		return outStream.toByteArray();
	}

	/**
	 * Opens a new socket without closing an earlier one, which is why repair calls close first. On
	 * failure it closes whatever was opened and wraps the error in CryptoException.
	 */
	public void login() throws CryptoException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port),
					connectTimeout * 1000);
			socket.setSoTimeout(serviceTimeout * 1000);
			in = socket.getInputStream();
			out = socket.getOutputStream();

		} catch (Exception e) {
			close();
			throw new CryptoException(e);
		}
	}

	public String getIp() {
		return this.ip;
	}

	/**
	 * Closes each stream and the socket separately, ignoring errors, and nulls each field so
	 * repeated calls do nothing. A field whose close throws stays set.
	 */
	public void close() {
		if (in != null) {
			try {
				in.close();
				in = null;
			} catch (Exception e) {
			}
		}
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (Exception e) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public String toString() {
		return socket + "";
	}

}
