/*
 * Shared helpers for device modules: checking a symmetric algorithm's IV and turning algorithm and
 * key-pair type codes into display names.
 */
package com.pelteria.device.sds;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.crypto.CryptoException;

/**
 * 本类用来供各模块使用
 * 
 */
public abstract class UtilDevcie extends GlobalData {

	public static final int MAX_LENGTH = 8000;
	
	protected void checkAlgoAndIV(int algoType, byte[] iv) throws CryptoException {
		SymmAlgo algo = new SymmAlgo(algoType);
		// 模式1以外的反馈模式需要IV
		if (algo.getMode() != MODE_ECB) {
			if (iv == null) {
				throw new CryptoException("反馈模式IV为空");
			}
			if (iv.length != algo.getBlockLen()) {
				throw new CryptoException("反馈模式IV长度错误");
			}
		}
	}
	
	protected String toAlgoName(int algoType) {
		try {
			return new SymmAlgo(algoType).getAlgoName();
		} catch (CryptoException e) {
			return "UNKNOWN";
		}
	}
	
	protected String toKpName(int keyType) {
		// Any code other than KEY_TYPE_ENC is named a signing key pair.
		if (keyType == KEY_TYPE_ENC) {
			return "加密密钥对";
		}
		return "签名密钥对";
	}
}
