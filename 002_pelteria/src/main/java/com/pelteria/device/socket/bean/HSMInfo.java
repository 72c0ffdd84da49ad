/*
 * Holds the address, port and connection password for one device, fixed at construction.
 */
package com.pelteria.device.socket.bean;

public class HSMInfo {
	private String ip;
	private int port;
	private String connectPwd;

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getConnectPwd() {
		return connectPwd;
	}

	public HSMInfo(String ip, int port, String connectPwd) {
		super();
		this.ip = ip;
		this.port = port;
		this.connectPwd = connectPwd;
	}

	@Override
	public String toString() {
		return "HSMInfo [ip=" + ip + ", port=" + port + ", connectPwd=" + connectPwd + "]";
	}
	
}
