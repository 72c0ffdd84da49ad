/*
 * Three-int request header: total length, a task serial number and a command code. It encodes to
 * 12 bytes in that order.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;

public class ReqHeader {
	protected int		nTotalLength;
	protected int		nTaskSN;
	protected int		nCommand;

	/**
	 * Shared by all instances and bumped on each construction, so serial numbers start at 1 and
	 * rise by one for each header built.
	 */
	private static int count = 1;
	
	public ReqHeader(int nTotalLength, int nCommand) {
		this.nTotalLength = nTotalLength;
		this.nCommand = nCommand;
		this.nTaskSN = count++;
	}
	
	public int getTotalLength() {
		return nTotalLength;
	}
	
	public int getnTaskSN() {
		return nTaskSN;
	}
	
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			out.write(Bytes.int2bytes(nTotalLength));
			out.write(Bytes.int2bytes(nTaskSN));
			out.write(Bytes.int2bytes(nCommand));
		} catch (Exception e) {
		}

		return out.toByteArray();
	}
	
}
