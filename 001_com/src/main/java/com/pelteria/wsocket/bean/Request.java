/*
 * Carries one incoming service call as a command string, a map of named parameters and a reserved
 * string, all set and read through plain accessors.
 */
package com.pelteria.wsocket.bean;

import java.util.Map;

public class Request {
	
	private String cmd;//服务命令
	private Map<String, Object> param;//参数
	private String reserved;
	
	public String getCmd() {
		return cmd;
	}
	public Map<String, Object> getParam() {
		return param;
	}
	public String getReserved() {
		return reserved;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public void setParam(Map<String, Object> param) {
		this.param = param;
	}
	public void setReserved(String reserved) {
		this.reserved = reserved;
	}
}
