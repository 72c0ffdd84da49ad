/*
 * Maps each digest algorithm the key supports to a numeric id and a display name, and looks a
 * constant up by name.
 */
package com.pelteria.device.sds.jkukey;

/**
 * UKEY支持的算法类型
 * 
 */
public enum Algo {
	SM3(1, "SM3"), MD5(5, "MD5"), SHA1(0, "SHA1"), SHA256(2, "SHA256"), SHA384(
			3, "SHA384"), SHA512(4, "SHA512"),;

	private int id;
	private String name;

	Algo(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches on the display name ignoring case, so "sha256" gives SHA256; a null or unknown name
	 * matches nothing and throws IllegalArgumentException.
	 */
	public static Algo valueOfWithoutCase(String name) {
		Algo[] types = Algo.values();
		for (Algo type : types) {
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("不支持的Algo类型: " + name);
	}

	public String toString() {
		return getName() + "(" + getId() + ", \"" + getName() + "\")";
	}
}
