/*
 * Holds two integer algorithm ids, one for signing and one for encryption, each read and written
 * through plain accessors.
 */
package com.pelteria.wsocket.bean;

/**
 * 记录算法id
 * 
 */
public class Alg {

	private int signAlg;
	private int encAlg;

	public int getSignAlg() {
		return signAlg;
	}
	public int getEncAlg() {
		return encAlg;
	}

	public void setSignAlg(int signAlg) {
		this.signAlg = signAlg;
	}
	public void setEncAlg(int encAlg) {
		this.encAlg = encAlg;
	}

}
