/*
 * Implements ISDSCrypto on top of a hardware crypto box, sending each request to one of two
 * command sets, SBoxCmd or SBoxCmdV2, according to the shared static GlobalData.CBOX_TYPE, and
 * throwing when that value matches neither. Operations that name a stored key by index are
 * range-checked here and then run on the device. Operations that receive explicit key objects are
 * passed to a new SoftDevice and computed in software. Device replies come back as byte arrays and
 * are decoded into the ref key, cipher and device-info beans. Key status and certificates are read
 * from files on the device through the private readFile helper.
 */
package com.pelteria.device.sds;

import com.pelteria.device.bean.ByteKeyPair;
import com.pelteria.device.bean.DeviceInfo;
import com.pelteria.device.bean.ExRSArefPrivateKey;
import com.pelteria.device.bean.ExRSArefPublicKey;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.RSArefPrivateKey;
import com.pelteria.device.bean.RSArefPublicKey;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.sds.jkcbox.Container;
import com.pelteria.device.sds.jkcbox.Containers;
import com.pelteria.device.sds.jkcbox.SBoxCmd;
import com.pelteria.device.sds.jkcbox.SBoxCmdV2;
import com.pelteria.device.soft.SoftDevice;
import com.pelteria.util.ByteUtil;

/**
 * 加密机模块
 */
public class CBoxDevice extends UtilDevcie implements ISDSCrypto {

	
	/**
	 * 最大密钥编号
	 * */
	public static int maxIndex = 30;
	
	/**
	 * 获取加密机生成的随机数
	 * 
	 * @param length 产生随机数长度（1 - 8192)
	 * @return	随机数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] generateRandom(int length) throws CryptoException {
		
		//* 1.参数检测
		if (length < 1 ) {
			// A length of zero or less is rejected before any device call, so the command layer
			// only ever sees lengths in 1..8192.
			throw new CryptoException("需要产生的随机数太短("+length+")");
		}
		if (length > 8192) {
			throw new CryptoException("需要产生的随机数太长("+length+")");
		}
		
		//* 2.调用接口
		try {
			byte[] randData = null;
			// GlobalData.CBOX_TYPE is read again on every call, so changing it at run time
			// switches the backend for all later requests; this same three-way branch is repeated
			// in every device-backed method.
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				randData = SBoxCmd.generateRandom(length); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				randData = SBoxCmdV2.generateRandom(length);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return randData;
		} catch (CryptoException e) {
			// Only the message text is carried over into the new exception, prefixed with the
			// operation name; the same rewrapping pattern appears in each method below.
			throw new CryptoException("产生随机数错误: "+e.getMessage());
		} 
		
	}
	
	/**
	 * 获取加密机设备信息
	 * 
	 * @return 设备信息
	 * @throws CryptoException
	 */
	@Override
	public DeviceInfo getDeviceInfo() throws CryptoException {
		
		//* 1.调用接口
		try {
			byte[] deviceInfo = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				deviceInfo = SBoxCmd.getDeviceInfo(); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				deviceInfo = SBoxCmdV2.getDeviceInfo();
			} else {
				throw new CryptoException("设备类型未知");
			}
			// The raw reply bytes are parsed by DeviceInfo.decode, so the layout of the reply is
			// defined by that bean, not by this method.
			DeviceInfo all = new DeviceInfo();
			all.decode(deviceInfo);
			return all;
		} catch (CryptoException e) {
			throw new CryptoException("获取设备信息: "+e.getMessage());
		} 
		
	}

	/**
	 * 导出RSA公钥
	 * 
	 * @param keyIndex 密钥序号(1 - 30)
	 * @return RSA公钥
	 * @throws CryptoException
	 */
	@Override
	public IRSArefPublicKey getRSAPublicKey(int keyIndex)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > maxIndex) {
			// maxIndex is public, static and mutable, so changing it widens or narrows this bound
			// for every index-based check that uses it.
			throw new CryptoException("非法的密钥序号( "+keyIndex+" )");
		}
		
		//* 2.调用接口
		try {
			byte[] pubKey = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// SGD_RSA selects RSA here and in the other device calls, and SGD_SM2 selects SM2,
				// matching the getKeyStatus parameter.
				pubKey = SBoxCmd.exportPublicKey(keyIndex, GlobalData.SGD_RSA); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				pubKey = SBoxCmdV2.exportPublicKey(keyIndex, GlobalData.SGD_RSA);
			} else {
				throw new CryptoException("设备类型未知");
			}
			IRSArefPublicKey refPublicKey = null;
			// The size of the decoded reply selects the bean: a reply exactly
			// RSArefPublicKey.sizeof() bytes long uses the standard layout, and any other length
			// falls back to the extended layout.
			if (pubKey.length == RSArefPublicKey.sizeof()) {
				refPublicKey = new RSArefPublicKey();
			} else {
				refPublicKey = new ExRSArefPublicKey();
			}
			
			refPublicKey.decode(pubKey);
			// Only 1024- and 2048-bit keys count as present; any other bit count, including the
			// value decoded from an empty slot, is reported as a missing key, and
			// generateRSAKeyPair can produce sizes this check rejects.
			if (refPublicKey.getBits() != 1024 && refPublicKey.getBits() != 2048) {
				throw new CryptoException("密钥不存在");
			}
			return refPublicKey;
		} catch (CryptoException e) {
			throw new CryptoException("导出RSA("+keyIndex+"号)公钥错误: "+e.getMessage());
		} 
		
	}
	
	/**
	 * 产生RSA密钥对
	 * 
	 * @param keysize 密钥模长(1024 - 4096)
	 * @return RSA密钥对
	 * @throws CryptoException
	 */
	@Override
	public RSArefKeyPair generateRSAKeyPair(int keysize) throws CryptoException {
		
		//* 1.参数检测
		if (keysize < 1024 || keysize > 4096 || keysize % 128 != 0) {
			// The size must be a multiple of 128 within 1024..4096; for example 1536 passes, while
			// 1000 fails the range test and 1100 fails the remainder test (1100 % 128 = 76).
			throw new CryptoException("非法的RSA密钥模长( "+keysize+" )");
		}
		
		//* 2.调用接口
		try {
			ByteKeyPair keypair = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				keypair = SBoxCmd.generateKeyPair(keysize, GlobalData.SGD_RSA); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				keypair = SBoxCmdV2.generateKeyPair(keysize, GlobalData.SGD_RSA);
			} else {
				throw new CryptoException("设备类型未知");
			}
			byte[] pubKeyData = keypair.getPubKeyData();
			byte[] priKeyData = keypair.getPriKeyData();
			IRSArefPublicKey publicKey = null;
			IRSArefPrivateKey privateKey = null;
			// Both beans are chosen from the public key's length alone, so the private key blob is
			// assumed to use the same standard or extended layout as the public one.
			if (pubKeyData.length == RSArefPublicKey.sizeof()) {
				publicKey = new RSArefPublicKey();
				privateKey = new RSArefPrivateKey();
			} else {
				publicKey = new ExRSArefPublicKey();
				privateKey = new ExRSArefPrivateKey();
			}
			publicKey.decode(pubKeyData);
			privateKey.decode(priKeyData);
			return new RSArefKeyPair(publicKey, privateKey);
		} catch (CryptoException e) {
			throw new CryptoException("产生( "+keysize+"位 )RSA密钥对错误: "+e.getMessage());
		} 
		
	}

	
	/**
	 * RSA私钥运算
	 * 
	 * @param keyIndex 密钥序列号( 1 - 50 )
	 * @param input 需要运算数据( 128*N 字节)
	 * @return 输出结果数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(int keyIndex, byte[] input)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > 50) {
			// This overload accepts indices up to 50 regardless of maxIndex, unlike the public-key
			// and SM2 index methods.
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (input == null) {
			throw new CryptoException("运算数据为空");
		} 
		// Only the 128-byte granularity is checked here; matching the key's modulus length is left
		// to the device.
		if (input.length % 128 != 0) {
			throw new CryptoException("运算数据为非128整数倍");
		} 
		
		//* 2.调用接口
		try {
			byte[] data = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// The null argument takes the place of key material, so the device uses the key
				// stored at keyIndex.
				data = SBoxCmd.rsaPrivateKeyOperation(keyIndex, null, input); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				data = SBoxCmdV2.rsaPrivateKeyOperation(keyIndex, null, input);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return data;
		} catch (CryptoException e) {
			throw new CryptoException("内部RSA( "+keyIndex+"号 )私钥运算错误: "+e.getMessage());
		} 
		
	}
	
	/**
	 * RSA公钥运算
	 * 
	 * @param keyIndex 密钥序列号( 1 - 30 )
	 * @param input 需要运算数据( 128*N 字节)
	 * @return 输出结果数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPublicKeyOperation(int keyIndex, byte[] input)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (input == null) {
			throw new CryptoException("运算数据为空");
		} 
		if (input.length % 128 != 0) {
			throw new CryptoException("运算数据为非128整数倍");
		} 
		
		// Fetching the key first lets the input length be checked against the real modulus;
		// because this call sits outside the try block, its own error message is not wrapped again
		// by the catch below.
		IRSArefPublicKey refPublicKey = getRSAPublicKey(keyIndex);
		// getBits() >> 3 converts bits to bytes: a 2048-bit key gives 256, so a 256-byte input
		// passes and a 128-byte input is rejected even though it passed the multiple-of-128 check.
		if( refPublicKey.getBits() >> 3 != input.length)
		{
			throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( "+ (refPublicKey.getBits() >> 3) +":" + input.length +" )");
		}
		
		//* 2.调用接口
		try {
			byte[] data = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				data = SBoxCmd.rsaPublicKeyOperation(keyIndex, null, input); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				data = SBoxCmdV2.rsaPublicKeyOperation(keyIndex, null, input);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return data;
		} catch (CryptoException e) {
			throw new CryptoException("内部RSA( "+keyIndex+"号 )公钥运算错误: "+e.getMessage());
		} 
		
	}
	
	/**
	 * RSA公钥运算
	 * 
	 * @param refPublicKey RSA公钥
	 * @param input 需要运算数据
	 * @return 输出结果数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey,
			byte[] input) throws CryptoException {
		
		//* 1.参数检测
		if (refPublicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (input == null) {
			throw new CryptoException("运算数据为空");
		} 
		// With no 128-multiple test here, the only length rule is an exact match with the modulus,
		// for example 128 bytes for a 1024-bit key.
		if( refPublicKey.getBits() >> 3 != input.length)
		{
			throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( "+ (refPublicKey.getBits() >> 3) +":" + input.length +" )");
		}
		
		try {
			// Key-object operations never reach the box; a new SoftDevice is created per call and
			// does the arithmetic in software.
			return new SoftDevice().rsaPublicKeyOperation(refPublicKey, input);
		} catch (CryptoException e) {
			throw new CryptoException("外送RSA公钥运算错误: "+e.getMessage());
		} 
		
	}
	
	/**
	 * RSA私钥运算
	 * 
	 * @param refPrivateKey  RSA私钥
	 * @param input 需要运算数据
	 * @return 输出结果数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey,
			byte[] input) throws CryptoException {
		
		if (refPrivateKey == null) {
			throw new CryptoException("私钥为空");
		}
		if (input == null) {
			throw new CryptoException("运算数据为空");
		} 
		// The private key's bit count sets the required input length in the same way, for example
		// 2048 bits requires 256 bytes; the message text still refers to the public modulus.
		if (refPrivateKey.getBits() >> 3 != input.length) {
			throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( "+ (refPrivateKey.getBits() >> 3) +":" + input.length +" )");
		}
		
		//* 2.调用接口
		try {
			return new SoftDevice().rsaPrivateKeyOperation(refPrivateKey, input);
		} catch (CryptoException e) {
			throw new CryptoException("外送RSA私钥运算错误: "+e.getMessage());
		} 
		
	}

	/**
	 * 导出SM2公钥
	 * 
	 * @param keyIndex 密钥序号(1 - 30)
	 * @return SM2公钥
	 * @throws CryptoException
	 */
	@Override
	public SM2refPublicKey getSM2PublicKey(int keyIndex)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号( "+keyIndex+" )");
		}
		
		//* 2.调用接口
		try {
			byte[] pubKey = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// The same export command as the RSA path is used, with SGD_SM2 selecting the
				// algorithm, and the whole reply is handed to SM2refPublicKey.decode.
				pubKey = SBoxCmd.exportPublicKey(keyIndex, GlobalData.SGD_SM2); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				pubKey = SBoxCmdV2.exportPublicKey(keyIndex, GlobalData.SGD_SM2);
			} else {
				throw new CryptoException("设备类型未知");
			}
			SM2refPublicKey refPublicKey = new SM2refPublicKey();
			// No size or presence check follows the decode, so unlike the RSA export an empty slot
			// is not turned into a "key missing" error here.
			refPublicKey.decode(pubKey);
			return refPublicKey;
		} catch (CryptoException e) {
			throw new CryptoException("导出SM2( "+keyIndex+"号 )公钥错误: "+e.getMessage());
		} 
		
	}
	
	/**
	 * 产生SM2密钥对
	 * 
	 * @param keysize 密钥模长(256)
	 * @return SM2密钥对
	 * @throws CryptoException
	 */
	@Override
	public SM2refKeyPair generateSM2KeyPair(int keysize) throws CryptoException {
		
		//* 1.参数检测
		if (keysize != 256) {
			throw new CryptoException("非法的SM2密钥模长( "+keysize+" )");
		}
		
		//* 2.调用接口
		try {
			ByteKeyPair keypair = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				keypair = SBoxCmd.generateKeyPair(keysize, GlobalData.SGD_SM2); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				keypair = SBoxCmdV2.generateKeyPair(keysize, GlobalData.SGD_SM2);
			} else {
				throw new CryptoException("设备类型未知");
			}
			byte[] pubKeyData = keypair.getPubKeyData();
			byte[] priKeyData = keypair.getPriKeyData();
			// Unlike the RSA path, one fixed bean layout is used for both halves regardless of
			// reply length.
			SM2refPublicKey publicKey = new SM2refPublicKey();
			SM2refPrivateKey privateKey = new SM2refPrivateKey();
			publicKey.decode(pubKeyData);
			privateKey.decode(priKeyData);
			return new SM2refKeyPair(publicKey, privateKey);
		} catch (CryptoException e) {
			throw new CryptoException("产生( "+keysize+"位 )SM2密钥对错误: "+e.getMessage());
		} 
		
	}

	/**
	 * SM2解密
	 * 
	 * @param keyIndex 密钥序号( 1 - 30 )
	 * @param refCipher SM2密文
	 * @return 明文
	 * @throws CryptoException
	 */
	@Override
	public byte[] sm2Decrypt(int keyIndex, SM2refCipher refCipher)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号( "+keyIndex+" )");
		}
		if (refCipher == null) {
			throw new CryptoException("密文为空");
		} 
		
		//* 2.调用接口
		try {
			byte[] factor = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// The null takes the place of the key, as in the other index-based calls, and the
				// whole cipher bean is passed to the command layer, which produces the plaintext.
				factor = SBoxCmd.sm2Decrypt(keyIndex, null, refCipher); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				factor = SBoxCmdV2.sm2Decrypt(keyIndex, null, refCipher);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return factor;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( "+keyIndex+"号 )解密错误: "+e.getMessage());
		} 
		
	}
	
	/**
	 * SM2解密
	 * 
	 * @param refPrivateKey SM2私钥
	 * @param refCipher SM2密文
	 * @return 明文
	 * @throws CryptoException
	 */
	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey refPrivateKey,
			SM2refCipher refCipher) throws CryptoException {
		
		//* 1.参数检测
		if (refPrivateKey == null) {
			throw new CryptoException("私钥为空");
		}
		if (refCipher == null) {
			throw new CryptoException("密文为空");
		}
		
		//* 2.调用接口
		try {
			// No index or range is involved; the cipher is decrypted in software with the supplied
			// private key.
			return new SoftDevice().sm2Decrypt(refPrivateKey, refCipher);
		} catch (CryptoException e) {
			throw new CryptoException("外部SM2解密错误: "+e.getMessage());
		} 
		
	}
	
	/**
	 * SM2加密
	 * 
	 * @param keyIndex 密钥序号( 1 - 30 )
	 * @param input 明文
	 * @return SM2密文
	 * @throws CryptoException
	 */
	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, byte[] input)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号( "+keyIndex+" )");
		}
		if (input == null) {
			throw new CryptoException("明文为空");
		} 
		
		//* 2.调用接口
		try {
			SM2refCipher refCipher = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// Encryption with a stored key runs on the device, and the returned cipher bean
				// comes directly from the command layer.
				refCipher = SBoxCmd.sm2Encrypt(keyIndex, null, input); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				refCipher = SBoxCmdV2.sm2Encrypt(keyIndex, null, input);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return refCipher;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( "+keyIndex+"号 )加密错误: "+e.getMessage());
		} 
		
	}

	/**
	 * SM2加密
	 * 
	 * @param refPublicKey SM2公钥
	 * @param input 明文( 最长136个字节)
	 * @return SM2密文
	 * @throws CryptoException
	 */
	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input)
			throws CryptoException {
		
		//* 1.参数检测
		if (refPublicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (input == null) {
			throw new CryptoException("明文为空");
		} 
		// Software encryption with a supplied key caps plaintext at 136 bytes, while the
		// index-based overload above sets no length limit of its own.
		if (input.length > 136) {
			throw new CryptoException("明文数据太长不支持( "+input.length+" )");
		}
		//* 2.调用接口
		try {
			SM2refCipher refCipher = new SoftDevice().sm2Encrypt(refPublicKey, input);
			return refCipher;
		} catch (CryptoException e) {
			throw new CryptoException("外部SM2加密错误: "+e.getMessage());
		} 
		
	}

	/**
	 * SM2签名
	 * 
	 * @param keyIndex 密钥序号(1 - 30)
	 * @param input 源数据(32字节)
	 * @return 签名值
	 * @throws CryptoException
	 */
	@Override
	public SM2refSignature sm2Sign(int keyIndex, byte[] input)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号( "+keyIndex+" )");
		}
		if (input == null) {
			throw new CryptoException("签名数据为空");
		} 
		// Exactly 32 bytes are required, so a caller must pass the fixed-size digest, not the
		// message itself.
		if (input.length != 32) {
			throw new CryptoException("签名数据长度错误( "+input.length+" )");
		}
		
		//* 2.调用接口
		try {
			SM2refSignature refSig = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				refSig = SBoxCmd.sm2Sign(keyIndex, null, input); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				refSig = SBoxCmdV2.sm2Sign(keyIndex, null, input);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return refSig;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( "+keyIndex+"号 )签名错误: "+e.getMessage());
		} 
		
	}

	/**
	 * SM2签名
	 * 
	 * @param refPrivateKey SM2私钥
	 * @param input 源数据(32字节)
	 * @return 签名值
	 * @throws CryptoException
	 */
	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input)
			throws CryptoException {
		
		//* 1.参数检测
		if (refPrivateKey == null) {
			throw new CryptoException("私钥为空");
		}
		if (input == null) {
			throw new CryptoException("签名数据为空");
		} 
		if (input.length != 32) {
			throw new CryptoException("签名数据长度错误( "+input.length+" )");
		}
		
		//* 2.调用接口
		try {
			// As with the other key-object methods, signing happens in SoftDevice and the box is
			// not involved.
			SM2refSignature refSig = new SoftDevice().sm2Sign(refPrivateKey, input);
			return refSig;
		} catch (CryptoException e) {
			throw new CryptoException("外部SM2签名错误: "+e.getMessage());
		} 
		
	}

	/**
	 * SM2验签
	 * 
	 * @param keyIndex 密钥序号(1 - 30)
	 * @param input 源数据(32字节)
	 * @param refSig 签名值
	 * @return 签名是否正确
	 * @throws CryptoException
	 */
	@Override
	public boolean sm2Verify(int keyIndex, byte[] input, SM2refSignature refSig)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号( "+keyIndex+" )");
		}
		if (input == null) {
			throw new CryptoException("签名数据为空");
		} 
		// The same 32-byte digest rule as signing applies, so a signature made by either sm2Sign
		// overload can be checked by either sm2Verify overload with the matching key.
		if (input.length != 32) {
			throw new CryptoException("签名数据长度错误( "+input.length+" )");
		}
		if (refSig == null) {
			throw new CryptoException("签名值为空");
		} 
		
		//* 2.调用接口
		try {
			boolean ret = false;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// The device's boolean result is returned as is; a mismatch yields false, while
				// communication or key errors surface as exceptions.
				ret = SBoxCmd.sm2Verify(keyIndex, null, input, refSig); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				ret = SBoxCmdV2.sm2Verify(keyIndex, null, input, refSig);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return ret;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( "+keyIndex+"号 )验签错误: "+e.getMessage());
		} 
		
	}

	/**
	 * SM2验签
	 * 
	 * @param refPublicKey SM2公钥
	 * @param input 源数据(32字节)
	 * @param refSig 签名值
	 * @return 签名是否正确
	 * @throws CryptoException
	 */
	@Override
	public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input,
			SM2refSignature refSig) throws CryptoException {
		
		//* 1.参数检测
		if (refPublicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (input == null) {
			throw new CryptoException("签名数据为空");
		} 
		if (input.length != 32) {
			throw new CryptoException("签名数据长度错误( "+input.length+" )");
		}
		if (refSig == null) {
			throw new CryptoException("签名值为空");
		} 
		//* 2.调用接口
		try {
			// A false result means the signature did not match; only thrown errors are rewrapped
			// with the prefix.
			return new SoftDevice().sm2Verify(refPublicKey, input, refSig);
		} catch (CryptoException e) {
			throw new CryptoException("外部SM2验签错误: "+e.getMessage());
		} 
		
	}

	/**
	 * SM2密钥协商
	 * 
	 * @param isSender 是否是发起方
	 * @param klen 协商后密钥长度
	 * @param refSelfPrivateKey 己方密钥对的私钥
	 * @param refSelfPublicKey	己方密钥对的公钥
	 * @param refSelfTempPrivateKey 己方临时密钥对中的私钥
	 * @param refSelfTempPublicKey 己方临时密钥对的公钥
	 * @param refPeerPublicKey 对方密钥对中的公钥
	 * @param refPeerTempPublickey 对方临时密钥对中的公钥
	 * @return 协商后的密钥
	 * @throws CryptoException
	 */
	@Override
	public byte[] agreement(boolean isSender, int klen,
			SM2refPrivateKey refSelfPrivateKey, SM2refPublicKey refSelfPublicKey,
			SM2refPrivateKey refSelfTempPrivateKey,
			SM2refPublicKey refSelfTempPublicKey,
			SM2refPublicKey refPeerPublicKey, SM2refPublicKey refPeerTempPublickey)
			throws CryptoException {
		
		// All eight arguments go straight to SoftDevice with no null or length checks here, and
		// any exception it throws reaches the caller without the prefixed rewrapping used
		// elsewhere.
		byte[] key = new SoftDevice().agreement(isSender, klen, refSelfPrivateKey, refSelfPublicKey, refSelfTempPrivateKey,
				refSelfTempPublicKey, refPeerPublicKey, refPeerTempPublickey);

		// The returned byte array is the shared key of klen length as produced by SoftDevice.
		return key;
	}

	/**
	 * SM2密钥协商,己方密钥对的私钥在加密机中（未实现）
	 * 
	 * @param isSender 是否是发起方
	 * @param klen 协商后密钥长度
	 * @param keyIndex 密钥序号
	 * @param refSelfTempPrivateKey 己方临时密钥对中的私钥
	 * @param refSelfTempPublicKey 己方临时密钥对的公钥
	 * @param refPeerPublicKey 对方密钥对中的公钥
	 * @param refPeerTempPublickey 对方临时密钥对中的公钥
	 * @return 协商后的密钥
	 * @throws CryptoException
	 */
	@Override
	public byte[] agreement(boolean isSender, int klen, int keyIndex,
			SM2refPrivateKey refSelfTempPrivateKey,
			SM2refPublicKey refSelfTempPublicKey,
			SM2refPublicKey refPeerPublicKey, SM2refPublicKey refPeerTempPublickey)
			throws CryptoException {
		
		throw new CryptoException("not implement");
		
	}

	/**
	 * 外送对称密钥加密
	 * 
	 * @param algoType 算法类型
	 * @param key 密钥
	 * @param IV 初始向量
	 * @param input 输入数据
	 * @return 加密后的数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] encrypt(int algoType, byte[] key, byte[] IV, byte[] input)
			throws CryptoException {
		
		try {
			byte[] result = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// Key index 0 together with a non-null key tells the command layer to use the
				// caller's key; the internal-key overloads pass a real index and a null key
				// instead.
				result = SBoxCmd.encrypt(algoType, 0, key, IV, input); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				result = SBoxCmdV2.encrypt(algoType, 0, key, IV, input);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return result;
		} catch (CryptoException e) {
			// The algorithm is named in the message through the inherited toAlgoName, so an
			// unrecognised algoType still produces a readable error rather than a bare number.
			throw new CryptoException("外送对称密钥( "+toAlgoName(algoType)+" )加密错误: "+e.getMessage());
		} 
		
	}

	/**
	 * 外送对称密钥解密
	 * 
	 * @param algoType 算法类型
	 * @param key 密钥
	 * @param IV 初始向量
	 * @param input 输入数据
	 * @return 解密后的数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] decrypt(int algoType, byte[] key, byte[] IV, byte[] input)
			throws CryptoException {
		
		try {
			byte[] result = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// Decryption mirrors encrypt: index 0 plus the caller's key, with no checks on
				// key, IV or input length before the device call.
				result = SBoxCmd.decrypt(algoType, 0, key, IV, input); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				result = SBoxCmdV2.decrypt(algoType, 0, key, IV, input);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return result;
		} catch (CryptoException e) {
			throw new CryptoException("外送对称密钥( "+toAlgoName(algoType)+" )解密错误: "+e.getMessage());
		} 
		
	}

	/**
	 * 内部密钥加密
	 * 
	 * @param algoType 算法类型
	 * @param keyIndex 密钥序列号
	 * @param IV 初始向量
	 * @param input 输入数据
	 * @return 加密后的数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] encrypt(int algoType, int keyIndex, byte[] IV, byte[] input)
			throws CryptoException {
		
		//* 1.调用接口
		try {
			byte[] result = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// No range check is made on keyIndex for symmetric keys, so the device decides
				// whether the index is valid.
				result = SBoxCmd.encrypt(algoType, keyIndex, null, IV, input); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				result = SBoxCmdV2.encrypt(algoType, keyIndex, null, IV, input);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return result;
		} catch (CryptoException e) {
			throw new CryptoException("内部( "+keyIndex+"号 )对称密钥( "+toAlgoName(algoType)+" )加密错误: "+e.getMessage());
		} 
	}

	/**
	 * 内部密钥解密
	 * 
	 * @param algoType 算法类型
	 * @param keyIndex 密钥序列号
	 * @param IV 初始向量
	 * @param input 输入数据
	 * @return 解密后的数据
	 * @throws CryptoException
	 */
	@Override
	public byte[] decrypt(int algoType, int keyIndex, byte[] IV, byte[] input)
			throws CryptoException {
		
		//* 1.调用接口
		try {
			byte[] result = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// The IV is passed through unchanged, and null is allowed here by this layer.
				result = SBoxCmd.decrypt(algoType, keyIndex, null, IV, input); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				result = SBoxCmdV2.decrypt(algoType, keyIndex, null, IV, input);
			} else {
				throw new CryptoException("设备类型未知");
			}
			return result;
		} catch (CryptoException e) {
			throw new CryptoException("内部( "+keyIndex+"号 )对称密钥( "+toAlgoName(algoType)+" )解密错误: "+e.getMessage());
		} 
	}

	/**
	 * 导入RSA密钥对
	 * 
	 * @param keyIndex 密钥序号(1 - 30)
	 * @param refPublicKey RSA公钥
	 * @param refPrivateKey RSA私钥
	 * @throws CryptoException
	 */
	public void rsaImportKeyPair(int keyIndex, IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey)
			throws CryptoException {
		
		//* 1.参数检测
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (refPublicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (refPrivateKey == null) {
			throw new CryptoException("私钥为空");
		}
		
		//* 2.调用接口
		try {
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				// The bit count sent to the device comes from the private key, and both keys are
				// sent as their encode() byte forms, so the two beans must describe the same key
				// pair.
				SBoxCmd.importKeyPair(GlobalData.SGD_RSA, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode()); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				SBoxCmdV2.importKeyPair(GlobalData.SGD_RSA, keyIndex, refPrivateKey.getBits(), refPublicKey.encode(), refPrivateKey.encode());
			} else {
				throw new CryptoException("设备类型未知");
			}
		} catch (CryptoException e) {
			throw new CryptoException("导入RSA( "+keyIndex+"号 )错误: "+e.getMessage());
		} 
		
	}


	/**
	 * 读文件
	 * 
	 * @param filename 文件名
	 * @param offset 文件偏移
	 * @param length 读取长度
	 * @return 数据
	 * @throws CryptoException
	 */
	private byte[] readFile(String filename, int offset, int length)
			throws CryptoException {

		// A null name is rejected before the device is asked; offset and length are not
		// range-checked here.
		if (filename == null) {
			throw new CryptoException("文件名为空");
		} 
		
		try {
			byte[] data = null;
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				data = SBoxCmd.readFile(filename, offset, length); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				data = SBoxCmdV2.readFile(filename, offset, length);
			} else {
				throw new CryptoException("设备类型未知");
			}
			// A null reply is treated as an error, so callers can index into the returned array
			// without a null check.
			if (data == null) {
				throw new CryptoException("接收数据为空");
			}
			return data;
		} catch (CryptoException e) {
			throw new CryptoException("读文件( "+filename+" | "+offset+" | "+length+" )错误: "+e.getMessage());
		} 
		
	    
	}

	/**
	 * 写文件
	 * 
	 * @param filename 文件名
	 * @param offset 文件偏移
	 * @param buf 要写的数据
	 * @throws CryptoException
	 */
	private void writeFile(String filename, int offset, byte[] buf) throws CryptoException
	{
		// Both the name and the data must be non-null, since the error message below reads
		// buf.length.
		if (filename == null) {
			throw new CryptoException("文件名为空");
		} 
		if (buf == null) {
			throw new CryptoException("数据为空");
		} 
		
		try {
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				SBoxCmd.writeFile(filename, offset, buf); 
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				throw new CryptoException("not implement");
			} else {
				throw new CryptoException("设备类型未知");
			}

		} catch (CryptoException e) {
			throw new CryptoException("写文件( "+filename+" | "+offset+" | "+buf.length+" )错误: "+e.getMessage());
		} 
	    
	}

	
	Containers getContainers() throws CryptoException{
		// The container table is read as the first 2000 bytes of file "0509" and parsed by
		// Containers.
		byte[] buf =  readFile("0509",0,2000);
		return new Containers(buf);
	}
	
	void modifyContainers(Containers all) throws CryptoException{
		// The modified table is encoded and written back at offset 0, so callers are expected to
		// obtain it from getContainers, change it and then pass it here.
		writeFile("0509",0,all.encode() );
	}
	
	/**
	 * 获取密钥状态
	 * 
	 * @param algoType 算法类型(65536: RSA / 131072: SM2)
	 * @return 密钥对的状态信息
	 * @throws CryptoException
	 */
	@Override
	public int[] getKeyStatus(int algoType) throws CryptoException {
		
		if (GlobalData.CBOX_TYPE != 1 && GlobalData.CBOX_TYPE != 2 ) {
			throw new CryptoException("设备类型未知");
		}
		// The result has one slot per key index up to maxIndex; a slot stays 0 when no key of the
		// requested algorithm is present.
		int[] status = new int[maxIndex];
		Containers all = getContainers();
		// Each container fills two slots, so only status.length / 2 containers are read (15 when
		// maxIndex is 30), and fewer if the table holds fewer.
		for (int i=0;i<status.length/2 && i<all.getMaxCount(); i+=1) {
			Container c = all.get(i);
			// Slot 2*i holds container i's signing key and slot 2*i+1 its exchange key; a
			// container whose type differs from algoType leaves both slots at 0.
			if ( c.getSignKeyLen() >0 ) {
				if (c.isRsa() && algoType == GlobalData.SGD_RSA ) {
					// RSA lengths are stored in units of 1024 bits, so a stored length of 2
					// reports 2048; for i = 3 this lands in status[6].
					status[2*i] = c.getSignKeyLen() * 1024;
				}
				if (!c.isRsa() && algoType == GlobalData.SGD_SM2 ) {
					// SM2 lengths are stored in bytes, so a stored 32 reports 256 bits.
					status[2*i] = c.getSignKeyLen() * 8;
				}
			} 
			if ( c.getExKeyLen() >0 ) {
				if (c.isRsa() && algoType == GlobalData.SGD_RSA ) {
					status[2*i+1] = c.getExKeyLen() * 1024;
				}
				if (!c.isRsa() && algoType == GlobalData.SGD_SM2 ) {
					status[2*i+1] = c.getExKeyLen() * 8;
				}
			} 
			
		}

		return status;
	}
	
	/**
	 * 将整数转证书名
	 * @param index
	 * @return CERT_01
	 */
	private String toCertName(int index)
	{
		String filename = "";
		// Indices below 10 are zero-padded to two digits: 5 gives "CERT_05" and 12 gives
		// "CERT_12"; an index of 100 or more simply yields a longer name.
		if (index > 9) {
			filename = "CERT_"+index;
		} else {
			filename = "CERT_0"+index;
		}
		return filename;
	}
	
	/**
	 * 登录操作员
	 * 
	 * @param password 口令
	 * @throws CryptoException
	 */
	@Override
	public void login(byte[] password) throws CryptoException {
		
		//* 1.参数检测
		if (password == null) {
			throw new CryptoException("口令为空");
		} 
		
		try {
			// On the AS500 path the password bytes go to the device, and a rejected password
			// arrives as an exception that is rewrapped below.
			if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
				SBoxCmd.login(password);
			} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
				// V2设备不做口令验证
			} else {
				throw new CryptoException("设备类型未知");
			}
		} catch (CryptoException e) {
			throw new CryptoException("验证口令错误: "+e.getMessage());
		} 

	}
	
	/**
	 * 获取证书/扩展
	 * 
	 * @param index 序号
	 * @param algoType 算法类型
	 * @return 证书/扩展
	 * @throws CryptoException
	 */
	@Override
	public byte[] getCertArrayBytes(int index, int algoType)
			throws CryptoException {
		
		if (GlobalData.CBOX_TYPE == GlobalData.CBOX_AS500) {
			String filename = toCertName(index);
			// A fixed 2048 bytes are read, so a stored certificate must fit within that size
			// including its header.
			byte[] buf = readFile(filename,0,2048);
			// Bytes 2 and 3 form a big-endian 16-bit body length, and 4 is added for the header
			// bytes; for example 0x03, 0x20 gives 800 + 4 = 804 bytes returned.
			int length  = 0xFF & buf[2];
			length = length * 256 + (0xFF & buf[3]) + 4;
			// A body length of zero means the file holds no certificate, and null is returned
			// instead of a 4-byte header.
			if(length == 4 ) {
				return null;
			}
			// The result is cut to the header plus body, dropping the unused rest of the 2048-byte
			// read.
			buf = ByteUtil.subbytes(buf, 0, length);
			return buf;
		} else if (GlobalData.CBOX_TYPE == GlobalData.CBOX_512A) {
			throw new CryptoException("not implement");
		}
		throw new CryptoException("设备类型未知");
	}


}
