/*
 * Carries the reply to a service call: command, parameter map, integer return code, message and
 * reserved string. The return code starts at 0. Each constructor fills a different subset of
 * fields, and only the one taking a command creates an empty parameter map.
 */
package com.pelteria.wsocket.bean;

import java.util.HashMap;
import java.util.Map;

public class Response {
	
	private String cmd;//服务命令
	private Map<String, Object> param;
	private int ret = 0;//返回码 
	private String msg;//返回信息
	private String reserved;
	
	public Response() {
		
	}
	/**
	 * msg stays null here, and the new HashMap lets callers put results straight into getParam()
	 * without a null check.
	 */
	public Response(String cmd) {
		this.cmd = cmd;
		this.ret = 0;
		this.param = new HashMap<String, Object>();
	}
	public Response(Map<String, Object> param) {
		this.param = param;
	}
	/**
	 * param stays null here, so getParam() returns null on replies built with this constructor or
	 * the next one.
	 */
	public Response(int ret, String msg, String cmd) {
		this.ret = ret;
		this.msg = msg;
		this.cmd = cmd;
	}
	public Response(int ret, String msg) {
		this.ret = ret;
		this.msg = msg;
	}
	
	public String getCmd() {
		return cmd;
	}
	public Map<String, Object> getParam() {
		return param;
	}
	public int getRet() {
		return ret;
	}
	public String getMsg() {
		return msg;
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
	public void setRet(int ret) {
		this.ret = ret;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public void setReserved(String reserved) {
		this.reserved = reserved;
	}
	
}
