/*
 * Opens the first token that UKeyMgr enumerates, then imports or generates key pairs on it through
 * a UKeyProc. A 1-based key index from 1 to maxIndex names the zero-based slot keyIndex-1. Two
 * slots share the container record at slot/2: the odd slot holds the signing key and the even slot
 * the exchange key. Each import or generation writes the key to its slot first. It then reads the
 * container, updates its key lengths and algorithm (or builds a new record if none exists) and
 * writes it back. Backup and restore always throw.
 */
package com.pelteria.device.sds;

import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.sds.jkukey.Container;
import com.pelteria.device.sds.jkukey.Errors;
import com.pelteria.device.sds.jkukey.JKException;
import com.pelteria.device.sds.jkukey.conn.UKeyConn;
import com.pelteria.device.sds.jkukey.conn.UKeyMgr;
import com.pelteria.device.sds.jkukey.proc.UKeyProc;

import java.util.List;

/**
 * UKey设备密钥管理
 *
 */
public class UKeyManager extends ISDSManager {
	/**
	 * Highest accepted 1-based key index; with two slots per container, indices 1 to 8 reach
	 * containers 0 to 3.
	 */
	static int maxIndex = 8;
	/**
	 * Set once by the constructor; every key operation below goes through it.
	 */
	private UKeyProc uKeyProc;
	
	/**
	 * 管理App类构造，打开第一个可用设备
	 * 
	 */
	public UKeyManager(ISDSCrypto crypto,Object obj) throws CryptoException {
		// Any failure here, including an empty token list or a failed open, becomes a
		// CryptoException that carries only the original message.
		try {
			// 查找可用加密设备
			UKeyMgr mgr = UKeyMgr.getInstance(obj);
			List<UKeyConn> list = mgr.enumToken(obj);
			if(list == null || list.size() == 0) {
				throw new Exception("没有找到可用设备");
			}
			// Only the first enumerated token is used; any others are ignored.
			UKeyConn conn = list.get(0);
			if (!mgr.openToken(conn)) {
				throw new Exception("打开设备失败");
			}
			uKeyProc = new UKeyProc(conn);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}
	
	public UKeyManager(ISDSCrypto crypto) throws CryptoException {
		// Passes null as the object handed to UKeyMgr for instance lookup and token enumeration.
		this(crypto,null);
	}
	
	// ////////////////////////////////////////////////////////////////
	// 下面是管理App类必须实现抽象函数
	/**
	 * 导入RSA密钥对到指定密码索引的指定密钥类型中
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @param refPrivateKey
	 *            密钥对
	 * @throws CryptoException
	 * 
	 */
	@Override
	public void rsaImportKeyPair(int keyIndex, IRSArefPrivateKey refPrivateKey) throws CryptoException {
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (refPrivateKey == null) {
			throw new CryptoException("私钥为空");
		}

		try {
			// Zero-based odd slots are signing keys: keyIndex 4 gives slot 3 and the signing half
			// of container 1, while keyIndex 3 gives slot 2 and the exchange half of the same
			// container.
			boolean isSignKey = ((keyIndex-1) % 2 == 1);
			uKeyProc.writeRSAKey(keyIndex-1, refPrivateKey);
			Container c = null;
			try {
				c = uKeyProc.readContainer((keyIndex-1)/2);
				
				if (isSignKey) {
					// Lengths are stored in units of 1024 bits, so a 2048-bit key records 2.
					c.setSignKeyLen(refPrivateKey.getBits()/1024);
					// If the container held the other algorithm, the opposite half's length is
					// reset to 0 because the whole container is switched to RSA below.
					if (!c.isRsa()) {
						c.setExKeyLen(0);
					}
				} else {
					c.setExKeyLen(refPrivateKey.getBits()/1024);
					if (!c.isRsa()) {
						c.setSignKeyLen(0);
					}
				}
				c.setAlgType(Container.ALGO_RSA);
			} catch (JKException e) {
				// 容器不存在时新建容器
				if (e.getCode() == Errors.ERR_RECORD_NO_EXISTS) {
					c = new Container((keyIndex-1)/2, isSignKey, Container.ALGO_RSA, refPrivateKey.getBits()/1024);
				} else {
					throw e;
				}
			}
			uKeyProc.writeContainer(c.getIndex(), c);
		} catch (JKException e) {
			// The error names the caller's 1-based index, not the zero-based slot.
			throw new CryptoException("导入RSA( "+keyIndex+"号 )错误", e);
		}
	}
	
	@Override
	public void sm2ImportKeyPair(int keyIndex, SM2refPrivateKey refPrivateKey, SM2refPublicKey refPublicKey) throws CryptoException {
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (refPrivateKey == null) {
			throw new CryptoException("私钥为空");
		}
		if (refPublicKey == null) {
			throw new CryptoException("公钥为空");
		}

		try {
			// The key is stored before the container is read, so a container error is reported
			// after the key write has already happened.
			uKeyProc.writeSM2Key(keyIndex-1, refPrivateKey, refPublicKey);
			boolean isSignKey = ((keyIndex-1) % 2 == 1);
			Container c = null;
			try {
				c = uKeyProc.readContainer((keyIndex-1)/2);
				if (isSignKey) {
					// SM2 keys have no selectable size, so their length is always recorded as 1.
					c.setSignKeyLen(1);
					// Here the opposite half is cleared only when the container was RSA, the
					// mirror of the RSA paths.
					if (c.isRsa()) {
						c.setExKeyLen(0);
					}
				} else {
					c.setExKeyLen(1);
					if (c.isRsa()) {
						c.setSignKeyLen(0);
					}
				}
				c.setAlgType(Container.ALGO_SM2);
			} catch (JKException e) {
				// 容器不存在时新建容器
				if (e.getCode() == Errors.ERR_RECORD_NO_EXISTS) {
					c = new Container((keyIndex-1)/2, isSignKey, Container.ALGO_SM2, 1);
				} else {
					throw e;
				}
			}
			uKeyProc.writeContainer(c.getIndex(), c);
		} catch (JKException e) {
			throw new CryptoException("导入SM2( "+keyIndex+"号 )错误", e);
		}
	}

	/**
	 * 在指定密码索引中产生SM2密钥对
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @throws CryptoException
	 * 
	 */
	@Override
	public void generateSm2KeyPair(int keyIndex) throws CryptoException {
		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}

		try {
			// The pair is created inside the token in slot keyIndex-1; no key material is returned
			// to this method.
			uKeyProc.sm2InternalGenerateKeyPair(keyIndex-1);
			boolean isSignKey = ((keyIndex-1) % 2 == 1);
			Container c = null;
			try {
				c = uKeyProc.readContainer((keyIndex-1)/2);
				if (isSignKey) {
					c.setSignKeyLen(1);
					if (c.isRsa()) {
						c.setExKeyLen(0);
					}
				} else {
					c.setExKeyLen(1);
					if (c.isRsa()) {
						c.setSignKeyLen(0);
					}
				}
				c.setAlgType(Container.ALGO_SM2);
			} catch (JKException e) {
				// 容器不存在时新建容器
				if (e.getCode() == Errors.ERR_RECORD_NO_EXISTS) {
					c = new Container((keyIndex-1)/2, isSignKey, Container.ALGO_SM2, 1);
				} else {
					throw e;
				}
			}
			uKeyProc.writeContainer(c.getIndex(), c);
		} catch (JKException e) {
			throw new CryptoException("产生SM2( "+keyIndex+"号 )错误", e);
		}
	}

	/**
	 * 在指定密码索引中产生RSA密钥对，模长限用1024位或2048位
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @param keysize
	 *            模长 1024或2048
	 * @throws CryptoException
	 * 
	 */
	@Override
	public void generateRsaKeyPair(int keyIndex, int keysize)
			throws CryptoException {

		if (keyIndex < 1 || keyIndex > maxIndex) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}

		// Only these two moduli pass, so keysize/1024 records 1 or 2 in the container.
		if (keysize != 1024 && keysize != 2048) {
			throw new CryptoException("非法的密钥模长: " + keysize);
		}

		try {
			uKeyProc.rsaInternalGenerateKeyPair(keyIndex-1, keysize);
			boolean isSignKey = ((keyIndex-1) % 2 == 1);
			Container c = null;
			try {
				c = uKeyProc.readContainer((keyIndex-1)/2);
				if (isSignKey) {
					c.setSignKeyLen(keysize/1024);
					if (!c.isRsa()) {
						c.setExKeyLen(0);
					}
				} else {
					c.setExKeyLen(keysize/1024);
					if (!c.isRsa()) {
						c.setSignKeyLen(0);
					}
				}
				c.setAlgType(Container.ALGO_RSA);
			} catch (JKException e) {
				// 容器不存在时新建容器
				if (e.getCode() == Errors.ERR_RECORD_NO_EXISTS) {
					c = new Container((keyIndex-1)/2, isSignKey, Container.ALGO_RSA, keysize/1024);
				} else {
					throw e;
				}
			}
			uKeyProc.writeContainer(c.getIndex(), c);
		} catch (JKException e) {
			throw new CryptoException("产生RSA( "+keyIndex+"号 )错误", e);
		}
	}

	/**
	 * 备份加密机 不支持
	 * 
	 * @param password
	 * @return
	 * @throws CryptoException
	 */
	@Override
	public byte[] backup(String password) throws CryptoException {
		// Always throws; this device offers no backup.
		throw new CryptoException("not support");
	}

	/**
	 * 不支持
	 * 
	 * @param password
	 * @param backDat
	 * @throws CryptoException
	 */
	@Override
	public void restore(String password, byte[] backDat) throws CryptoException {
		throw new CryptoException("not support");
	}

}
