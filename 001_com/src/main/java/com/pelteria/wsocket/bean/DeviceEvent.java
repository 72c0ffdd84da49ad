/*
 * Bean for one device event, serialized as the param of plug messages.
 */
package com.pelteria.wsocket.bean;

public class DeviceEvent {

	private int type;//事件类型 1插入 2拔出

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
