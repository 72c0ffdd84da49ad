/*
 * Wraps each command to a remote cryptographic box as a static method. Each method packs its
 * arguments into a tagged MsgTags body, wraps that in a Msg carrying one of the message IDs below
 * and a header type, and sends it as a CipherMsg through a new NetCommunication. Every request
 * follows the same order. It sends the message, turns any thrown exception into a CryptoException,
 * rejects a reply whose header return code is non-zero, and only then reads result tags from the
 * reply body. Key-based methods either name a device key slot by index or carry an external key,
 * in which case the index sent is 0, while symmetric encryption runs locally in SoftDevice and
 * never contacts the device.
 */
package com.pelteria.device.sds.jkcbox;

import com.pelteria.device.bean.ByteKeyPair;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.RSArefPrivateKey;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.socket.NetCommunication;
import com.pelteria.device.socket.bean.CipherMsg;
import com.pelteria.device.socket.bean.Msg;
import com.pelteria.device.socket.bean.MsgHeader;
import com.pelteria.device.socket.bean.MsgTags;
import com.pelteria.device.soft.SoftDevice;
import com.pelteria.util.ByteUtil;
import org.bouncycastle.util.BigIntegers;
import com.pelteria.util.Bytes;

import java.math.BigInteger;
import java.util.Arrays;

/** 
* JkcBox设备命令
* @description: 涉及密钥操作的方法可使用外部密钥或设备内的密钥编号
**/ 

public class SBoxCmd {
	// ///////////////////////////////////////////////////////////////
	//
	// 1、宏定义
	//
	// //////////////////////////////////////////////////////////////
	// 心跳报文
	public final static int MSGID_HEARTBEAT = -100;
	// 管理类别
	public final static int MSGID_MANAGER_BEGIN = 100;
	/**
	 * Management IDs are offsets from MSGID_MANAGER_BEGIN, so these six run from 101 to 106, and
	 * MSGID_MANAGER_END is 200.
	 */
	public final static int MSGID_MAN_CHANGEIP = MSGID_MANAGER_BEGIN + 1;
	public final static int MSGID_MAN_GETMAC = MSGID_MANAGER_BEGIN + 2;
	public final static int MAGID_MAN_MODIFYLOGLEV = MSGID_MANAGER_BEGIN + 3;
	public final static int MAGID_MAN_GETMUTEX = MSGID_MANAGER_BEGIN + 4;
	public final static int MAGID_MAN_RELEASEMUTEX = MSGID_MANAGER_BEGIN + 5;
	public final static int MAGID_MAN_FORMAT = MSGID_MANAGER_BEGIN + 6;
	public final static int MSGID_MANAGER_END = MSGID_MANAGER_BEGIN + 100;

	// 功能分类
	public final static int MSGID_FRAME_TEST = 1000;
	/**
	 * Function IDs are fixed values starting at 1001; each request method below passes one of them
	 * as the first Msg constructor argument.
	 */
	public final static int MSGID_GETDEVINFO = 1001;
	public final static int MSGID_VERIFY_PIN = 1002;
	public final static int MSGID_GENRANDOM = 1003;
	public final static int MSGID_CHANGE_PIN = 1004;
	public final static int MSGID_EXP_PUBKEY_RSA = 1005;
	public final static int MSGID_PUBKEY_CALC_RSA = 1007;
	public final static int MSGID_PRIKEY_CALC_RSA = 1008;
	public final static int MSGID_INP_KEYPAIR_RSA = 1009;
	public final static int MSGID_GEN_KEYPAIR_RSA = 1010;
	public final static int MSGID_CREATE_FILE = 1011;
	public final static int MSGID_READ_FILE = 1012;
	public final static int MSGID_WRITE_FILE = 1013;
	public final static int MSGID_DELETE_FILE = 1014;
	public final static int MSGID_GEN_KEYPAIR_SM2 = 1015;
	public final static int MSGID_INP_KEYPAIR_SM2 = 1016;
	public final static int MSGID_EXP_PUBKEY_SM2 = 1017;
	public final static int MSGID_PRVKEY_SIGN_SM2 = 1018;
	public final static int MSGID_PUBKEY_VERIFY_SM2 = 1019;
	public final static int MSGID_PRVKEY_DECRYPT_SM2 = 1020;
	public final static int MSGID_PUBKEY_ENCRYPT_SM2 = 1021;

	// 1.3 设备信息/////////////////////////////////////////////////////////////////

	/* 获取设备信息，当前不支持 */
	public static byte[] getDeviceInfo() throws CryptoException {
		// Fails on every call without contacting the device, so callers must expect a
		// CryptoException rather than a byte array.
		throw new CryptoException("功能不支持");
	}

	// 1.4 随机数 /////////////////////////////////////////////////////////////////

	/*
	 * 生成随机数 • 参数 length 随机数长度 • 返回值 设备返回的随机数，失败时抛出异常
	 */
	public static byte[] generateRandom(int length) throws CryptoException {
		MsgTags body = new MsgTags();
		// The requested length is sent as a byte-encoded int under its own tag, and the device's
		// bytes come back under a different tag, TAG_SBX_GENRANDOM_VAL.
		body.add(MsgTags.TAG_SBX_GENRANDOM_LEN, Bytes.int2bytes(length));
		Msg msg = new Msg(MSGID_GENRANDOM, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			// The class keeps no connection of its own; each request in this class builds a new
			// NetCommunication.
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			// Only the message text is carried over, so the original exception and its stack trace
			// are not attached to the CryptoException.
			throw new CryptoException(e.getMessage());
		}

		// The reply is checked before any tag is read: a non-zero return code means failure, and
		// the reply's return info becomes the exception message.
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}

		// The value is returned as the body holds it; its length is not compared with the
		// requested length here.
		byte[] random = cipherMsg.getMsg().getBody()
				.get(MsgTags.TAG_SBX_GENRANDOM_VAL);
		return random;
	}

	// 2.2 设备访问权限/////////////////////////////////////////////////////////////////

	/*
	 * 校验用户口令 • 参数 password 用户口令，用户类型固定为0 • 失败时抛出异常
	 */
	public static byte[] login(byte[] password) throws CryptoException {
		MsgTags body = new MsgTags();
		// The password bytes are sent unchanged, and the PIN type is always 0.
		body.add(MsgTags.TAG_SBX_USER_PIN, password);
		body.add(MsgTags.TAG_SBX_PIN_TYPE, ByteUtil.int2bytes(0));
		Msg msg = new Msg(MSGID_VERIFY_PIN, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);

		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}

		// A PIN the device refuses shows up as a non-zero return code and leaves through
		// CryptoException, so a normal return means the device accepted it.
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}

		byte[] random = cipherMsg.getMsg().getBody()
				.get(MsgTags.TAG_SBX_GENRANDOM_VAL);
		return random;
	}

	// 2.3 密钥管理/////////////////////////////////////////////////////////////////

	/*
	 * 导出RSA密钥对中的公钥 • 参数 keyIndex 密钥编号 • 返回值 编码后的RSA公钥
	 */

	public static byte[] exportRSAPublicKey(int keyIndex)
			throws CryptoException {

		MsgTags body = new MsgTags();
		// Only the slot number is sent; the encoded key comes back under the RSA public key tag
		// and is returned without decoding.
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				Bytes.int2bytes(keyIndex));
		Msg msg = new Msg(MSGID_EXP_PUBKEY_RSA, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
		return cipherMsg.getMsg().getBody().get(MsgTags.TAG_SBX_RSA_PUBKEY);
	}

	/*
	 * 导出SM2密钥对中的公钥 • 参数 keyIndex 密钥编号 • 返回值 编码后的SM2公钥
	 */

	public static byte[] exportSM2PublicKey(int keyIndex)
			throws CryptoException {
		MsgTags body = new MsgTags();
		// Same exchange as the RSA export, but it uses the SM2 message ID and reads the SM2 public
		// key tag.
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				Bytes.int2bytes(keyIndex));

		Msg msg = new Msg(MSGID_EXP_PUBKEY_SM2, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
		return cipherMsg.getMsg().getBody().get(MsgTags.TAG_SBX_SM2_PUBKEY);
	}

	/*
	 * 导出用户的密钥公钥 • 参数 keyIndex 密钥编号 algoType 密钥类型，65536为RSA，其他按SM2处理
	 * • 返回值 公钥
	 */
	public static byte[] exportPublicKey(int keyIndex, int algoType)
			throws CryptoException {
		// Only an exact match with GlobalData.SGD_RSA selects RSA; any other algoType value, valid
		// or not, is treated as SM2.
		if (algoType == GlobalData.SGD_RSA) {
			return exportRSAPublicKey(keyIndex);
		} else {
			return exportSM2PublicKey(keyIndex);
		}
	}

	/*
	 * 生成新的密钥对并输出 • 参数 keyBits RSA密钥模长 kpTypeCode 密钥类型，65536为RSA，其他按SM2(256)处理
	 * • 返回值 公钥和私钥
	 */
	public static ByteKeyPair generateKeyPair(int keyBits, int kpTypeCode)
			throws CryptoException {
		// keyBits is used only on the RSA path; the SM2 path always requests a 256-bit key.
		if (GlobalData.SGD_RSA == kpTypeCode) {
			return generateRSAKeyPair(keyBits);
		} else {
			return generateSM2KeyPair();
		}
	}

	/*
	 * 生成SM2密钥对并输出 • 返回值 SM2公钥和私钥
	 */
	public static ByteKeyPair generateSM2KeyPair() throws CryptoException {

		MsgTags body = new MsgTags();
		// Slot 0 is sent with size 256, and both halves of the new pair are returned as the raw
		// encoded bytes from the reply.
		body.add(MsgTags.TAG_SBX_KEY_INDEX, Bytes.int2bytes(0));
		body.add(MsgTags.TAG_SBX_KEY_SIZE, Bytes.int2bytes(256));

		Msg msg = new Msg(MSGID_GEN_KEYPAIR_SM2, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);

		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
		byte[] pubkey = cipherMsg.getMsg().getBody()
				.get(MsgTags.TAG_SBX_SM2_PUBKEY);
		byte[] prvkey = cipherMsg.getMsg().getBody()
				.get(MsgTags.TAG_SBX_SM2_PRVKEY);
		return new ByteKeyPair(pubkey, prvkey);
	}

	/**
	 * Asks the device for a new RSA pair at index 0 under the work header, then recomputes the
	 * private exponent locally before returning both keys.
	 */
	public static ByteKeyPair generateRSAKeyPair(int keysize)
			throws CryptoException {
		MsgTags body = new MsgTags();
		body.add(MsgTags.TAG_SBX_KEY_INDEX, Bytes.int2bytes(0));
		body.add(MsgTags.TAG_SBX_KEY_SIZE, Bytes.int2bytes(keysize));

		Msg msg = new Msg(MSGID_GEN_KEYPAIR_RSA, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);

		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}

		// The private key structure is decoded only so that p, q and e can be read; the same
		// prvkey array is then edited in place and returned.
		byte[] prvkey = cipherMsg.getMsg().getBody()
				.get(MsgTags.TAG_SBX_RSA_PRVKEY);
		RSArefPrivateKey refPrivateKey = new RSArefPrivateKey();
		refPrivateKey.decode(prvkey);
		// 由p、q、e重新计算私钥指数d，并写回私钥结构中d所在位置（结束于偏移772）
		BigInteger p = new BigInteger(1, refPrivateKey.getPrime1());
		BigInteger q = new BigInteger(1, refPrivateKey.getPrime2());
		// Each field is read as an unsigned big-endian magnitude (signum 1), so a leading byte of
		// 0x80 or above is not taken as negative.
		BigInteger e = new BigInteger(1, refPrivateKey.getE());
		BigInteger pSub1 = p.subtract(BigInteger.valueOf(1));
		BigInteger qSub1 = q.subtract(BigInteger.valueOf(1));
		// phi is the product (p-1)(q-1), not their least common multiple; for example, p=5 and
		// q=11 give phi=4*10=40.
		BigInteger phi = pSub1.multiply(qSub1);
		// With e=3 and phi=40, d=27, because 3*27=81=2*40+1; if e shares a factor with phi,
		// modInverse throws ArithmeticException, which is not converted to CryptoException.
		BigInteger d = e.modInverse(phi);
		// asUnsignedByteArray drops the extra sign byte that toByteArray can add, so bd holds only
		// the magnitude; for d=27 it is the single byte 0x1B.
		byte[] bd = BigIntegers.asUnsignedByteArray(d);
		// The field (offsets 516 to 771) is cleared, then the copy is right-aligned so that the
		// last byte of d lands just before offset 772; a shorter d keeps no byte of the device's.
		// The array must be at least 772 bytes long, or arraycopy throws.
		Arrays.fill(prvkey, 516, 772, (byte) 0);
		System.arraycopy(bd, 0, prvkey, 772 - bd.length, bd.length);

		// 私钥结构的前516字节即公钥
		byte[] pubkey = Bytes.subbytes(prvkey, 0, 516);
		// pubkey is cut from the patched array, but its bytes lie before offset 516, so the edit
		// to d does not touch them.
		return new ByteKeyPair(pubkey, prvkey);
	}

	// 2.6 非对称算法运算/////////////////////////////////////////////////////////////////

	/*
	 * RSA公钥运算 • 参数 publicKey 非空时使用外部公钥，否则使用keyIndex对应的密钥 dataInput 输入数据
	 * • 返回值 运算结果
	 */
	public static byte[] rsaPublicKeyOperation(int keyIndex,
			IRSArefPublicKey publicKey, byte[] dataInput) throws CryptoException {
		MsgTags body = new MsgTags();
		// An external key takes precedence over the slot: when publicKey is set, keyIndex is
		// overwritten with 0 and the encoded key is added; when it is null, the caller's index is
		// sent alone.
		if (publicKey != null) {
			keyIndex = 0;
			body.add(MsgTags.TAG_SBX_RSA_PUBKEY, publicKey.encode());
		}
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				Bytes.int2bytes(keyIndex));
		// The input is sent as given, with no padding or length check in this method.
		body.add(MsgTags.TAG_SBX_DATA_INPUT, dataInput);

		Msg msg = new Msg(MSGID_PUBKEY_CALC_RSA, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}

		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}

		return cipherMsg.getMsg().getBody().get(MsgTags.TAG_SBX_DATA_OUTPUT);
	}

	/*
	 * RSA私钥运算 • 参数 privateKey 非空时使用外部私钥，否则使用keyIndex对应的密钥 input 输入数据
	 * • 返回值 运算结果
	 */
	public static byte[] rsaPrivateKeyOperation(int keyIndex,
			IRSArefPrivateKey privateKey, byte[] input) throws CryptoException {
		MsgTags body = new MsgTags();
		// Key selection works as in the public operation: a non-null privateKey forces index 0 and
		// is sent encoded under the RSA private key tag.
		if (privateKey != null) {
			keyIndex = 0;
			body.add(MsgTags.TAG_SBX_RSA_PRVKEY, privateKey.encode());
		}
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				Bytes.int2bytes(keyIndex));
		body.add(MsgTags.TAG_SBX_DATA_INPUT, input);

		Msg msg = new Msg(MSGID_PRIKEY_CALC_RSA, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}

		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}

		return cipherMsg.getMsg().getBody().get(MsgTags.TAG_SBX_DATA_OUTPUT);
	}

	/*
	 * SM2加密 • 参数 publicKey 非空时使用外部公钥，否则使用keyIndex对应的密钥 dataInput 待加密数据
	 * • 返回值 密文结构
	 */
	public static SM2refCipher sm2Encrypt(int keyIndex,
			SM2refPublicKey publicKey, byte[] dataInput) throws CryptoException {
		MsgTags body = new MsgTags();
		// A non-null publicKey forces index 0 and is sent encoded under the SM2 public key tag.
		if (publicKey != null) {
			keyIndex = 0;
			body.add(MsgTags.TAG_SBX_SM2_PUBKEY, publicKey.encode());
		}
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				Bytes.int2bytes(keyIndex));
		body.add(MsgTags.TAG_SBX_DATA_INPUT, dataInput);

		Msg msg = new Msg(MSGID_PUBKEY_ENCRYPT_SM2, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
		SM2refCipher refCipher = new SM2refCipher();
		// The device's cipher structure is decoded into an SM2refCipher, which is what the caller
		// receives.
		refCipher
				.decode(cipherMsg.getMsg().getBody().get(MsgTags.TAG_SBX_SM2_CIPHER));
		// The decoded ciphertext length must equal the plaintext length; otherwise an unchecked
		// RuntimeException with no message is thrown, which a caller catching only CryptoException
		// will not catch.
		if (refCipher.getCLength() != dataInput.length) {
			throw new RuntimeException();
		}
		return refCipher;
	}

	/*
	 * SM2解密 • 参数 privateKey 非空时使用外部私钥，否则使用keyIndex对应的密钥 cipher 密文结构
	 * • 返回值 明文
	 */
	public static byte[] sm2Decrypt(int keyIndex, SM2refPrivateKey privateKey,
			SM2refCipher cipher) throws CryptoException {
		MsgTags body = new MsgTags();
		// A non-null privateKey forces index 0 and is sent encoded; the cipher argument is always
		// encoded and sent, so it must not be null.
		if (privateKey != null) {
			keyIndex = 0;
			body.add(MsgTags.TAG_SBX_SM2_PRVKEY, privateKey.encode());
		}
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				Bytes.int2bytes(keyIndex));
		body.add(MsgTags.TAG_SBX_SM2_CIPHER, cipher.encode());

		Msg msg = new Msg(MSGID_PRVKEY_DECRYPT_SM2, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}

		// The recovered plaintext comes back under the generic data output tag.
		return cipherMsg.getMsg().getBody().get(MsgTags.TAG_SBX_DATA_OUTPUT);
	}

	/*
	 * SM2签名 • 参数 privateKey 非空时使用外部私钥，否则使用keyIndex对应的密钥 hash 待签名数据
	 * • 返回值 签名值(r, s各32字节)
	 */
	public static SM2refSignature sm2Sign(int keyIndex,
			SM2refPrivateKey privateKey, byte[] hash) throws CryptoException {
		MsgTags body = new MsgTags();
		// hash is sent as given; this method does no hashing of its own.
		if (privateKey != null) {
			keyIndex = 0;
			body.add(MsgTags.TAG_SBX_SM2_PRVKEY, privateKey.encode());
		}
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				Bytes.int2bytes(keyIndex));
		body.add(MsgTags.TAG_SBX_DATA_INPUT, hash);
		Msg msg = new Msg(MSGID_PRVKEY_SIGN_SM2, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}

		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
		byte[] sigval = cipherMsg.getMsg().getBody()
				.get(MsgTags.TAG_SBX_SM2_SIGVAL);
		// The signature value is split at the fixed offset 32 into two 32-byte parts, r and s,
		// with no check on the length of sigval.
		byte[] r = Bytes.subbytes(sigval, 0, 32);
		byte[] s = Bytes.subbytes(sigval, 32, 32);
		return new SM2refSignature(r, s);
	}

	/*
	 * SM2验签 • 参数 publicKey 非空时使用外部公钥，否则使用keyIndex对应的密钥 hash 待验签数据
	 * sigData 签名值 • 返回值 验签通过返回true，失败时抛出异常
	 */
	public static boolean sm2Verify(int keyIndex, SM2refPublicKey publicKey,
			byte[] hash, SM2refSignature sigData) throws CryptoException {

		MsgTags body = new MsgTags();
		// A non-null publicKey forces index 0 and is sent encoded; otherwise the key at keyIndex
		// is used.
		if (publicKey != null) {
			keyIndex = 0;
			body.add(MsgTags.TAG_SBX_SM2_PUBKEY, publicKey.encode());
		}

		// The signature is encoded from sigData and sent together with the hash, and the device
		// performs the check.
		body.add(MsgTags.TAG_SBX_SM2_SIGVAL, sigData.encode());

		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				Bytes.int2bytes(keyIndex));

		body.add(MsgTags.TAG_SBX_DATA_INPUT, hash);

		Msg msg = new Msg(MSGID_PUBKEY_VERIFY_SM2, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
		// There is no path that returns false; any device-side failure is reported only through
		// the CryptoException above.
		return true;
	}

	// 2.7 对称加密运算/////////////////////////////////////////////////////////////////

	/*
	 * 对称加密，由软件实现，仅支持外部密钥 • 参数 algoType 算法标识 key 对称密钥 iv 初始向量
	 * dataInput 明文数据 • 返回值 密文数据
	 */
	public static byte[] encrypt(int algoType, int keyIndex, byte[] key,
			byte[] iv, byte[] dataInput) throws CryptoException {
		// Any positive keyIndex is refused; 0 or a negative index falls through to the software
		// path, where keyIndex plays no further part.
		if (keyIndex > 0) {
			throw new CryptoException("功能不支持");
		} else {
			// A new SoftDevice does the work locally with the caller's key and IV, and no message
			// is sent to the device.
			SoftDevice softDevice = new SoftDevice();
			return softDevice.encrypt(algoType, key, iv, dataInput);
		}
	}

	/*
	 * 对称解密，由软件实现，仅支持外部密钥 • 参数 algoType 算法标识 key 对称密钥 iv 初始向量
	 * dataInput 密文数据 • 返回值 明文数据
	 */
	public static byte[] decrypt(int algoType, int keyIndex, byte[] key,
			byte[] iv, byte[] dataInput) throws CryptoException {
		// The rule is the same as in encrypt: only a keyIndex of 0 or less is accepted.
		if (keyIndex > 0) {
			throw new CryptoException("功能不支持");
		} else {
			SoftDevice softDevice = new SoftDevice();
			return softDevice.decrypt(algoType, key, iv, dataInput);
		}
	}

	// 其他
	public static void importKeyPair(int algoType, int keyIndex, int keysize,
			byte[] pubkey, byte[] prikey) throws CryptoException {
		MsgTags body = new MsgTags();
		Msg msg = null;
		// keysize is never sent. The RSA path sends only the private key and the index, leaving
		// pubkey unused, while the SM2 path sends both keys; both use the PTID_MEMORYD header,
		// like the index-based generators below.
		if (algoType == GlobalData.SGD_RSA) {
			body.add(MsgTags.TAG_SBX_RSA_PRVKEY, prikey);
			body.add(MsgTags.TAG_SBX_KEY_INDEX,
					ByteUtil.int2bytes(keyIndex));
			msg = new Msg(MSGID_INP_KEYPAIR_RSA, MsgHeader.PTID_MEMORYD, body);
		} else {
			body.add(MsgTags.TAG_SBX_SM2_PRVKEY, prikey);
			body.add(MsgTags.TAG_SBX_SM2_PUBKEY, pubkey);
			body.add(MsgTags.TAG_SBX_KEY_INDEX,
					ByteUtil.int2bytes(keyIndex));
			msg = new Msg(MSGID_INP_KEYPAIR_SM2, MsgHeader.PTID_MEMORYD, body);
		}
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		// Success is signalled only by return code 0, and nothing is read from the reply body.
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
	}

	public static byte[] readFile(String filename, int offset, int length)
			throws CryptoException {
		MsgTags body = new MsgTags();
		Msg msg = null;
		// filename.getBytes() uses the platform default charset, so non-ASCII names may be encoded
		// differently between hosts; a null filename throws NullPointerException before any
		// request is sent.
		body.add(MsgTags.TAG_SBX_FILE_NAME, filename.getBytes());
		body.add(MsgTags.TAG_SBX_FILE_OFFSET, ByteUtil.int2bytes(offset));
		// offset and length are sent as given and are not range-checked here.
		body.add(MsgTags.TAG_SBX_DATA_LEN, ByteUtil.int2bytes(length));
		msg = new Msg(MSGID_READ_FILE, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
		// The bytes read come back under the data output tag.
		return cipherMsg.getMsg().getBody().get(MsgTags.TAG_SBX_DATA_OUTPUT);
	}

	public static void writeFile(String filename, int offset, byte[] value)
			throws CryptoException {
		MsgTags body = new MsgTags();
		Msg msg = null;
		body.add(MsgTags.TAG_SBX_FILE_NAME, filename.getBytes());
		body.add(MsgTags.TAG_SBX_FILE_OFFSET, ByteUtil.int2bytes(offset));
		// The length tag is taken from value.length, so it always matches the data sent; a null
		// value fails with NullPointerException before any request.
		body.add(MsgTags.TAG_SBX_DATA_LEN,
				ByteUtil.int2bytes(value.length));
		body.add(MsgTags.TAG_SBX_DATA_INPUT, value);

		msg = new Msg(MSGID_WRITE_FILE, MsgHeader.PTID_WORKD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
	}

	/**
	 * Overloads the one-argument RSA generator with the same message ID, but it sends the caller's
	 * slot under the PTID_MEMORYD header and reads nothing back, so no key material reaches the
	 * caller.
	 */
	public static void generateRSAKeyPair(int keyIndex, int keysize)
			throws CryptoException {
		MsgTags body = new MsgTags();
		Msg msg = null;
		body.add(MsgTags.TAG_SBX_KEY_SIZE, ByteUtil.int2bytes(keysize));
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				ByteUtil.int2bytes(keyIndex));

		msg = new Msg(MSGID_GEN_KEYPAIR_RSA, MsgHeader.PTID_MEMORYD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
	}

	/**
	 * Like the RSA overload, it requests an SM2 pair of fixed size 256 at the given index and
	 * returns nothing.
	 */
	public static void generateSM2KeyPair(int keyIndex) throws CryptoException {
		MsgTags body = new MsgTags();
		Msg msg = null;
		body.add(MsgTags.TAG_SBX_KEY_SIZE, ByteUtil.int2bytes(256));
		body.add(MsgTags.TAG_SBX_KEY_INDEX,
				ByteUtil.int2bytes(keyIndex));

		msg = new Msg(MSGID_GEN_KEYPAIR_SM2, MsgHeader.PTID_MEMORYD, body);
		CipherMsg cipherMsg = new CipherMsg(msg);
		try {
			NetCommunication comm = new NetCommunication();
			cipherMsg = comm.socketCommunication(cipherMsg);
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
		if (cipherMsg.getMsg().getHeader().getRetCode() != 0) {
			throw new CryptoException(cipherMsg.getMsg().getHeader()
					.getRetInfo());
		}
	}

}
