/*
 * Implements a JCE block cipher whose block work is done by the ISDSCrypto device from SDSFactory,
 * keyed either by raw key bytes or by an internal key index. Input from update and doFinal is
 * appended to a BufferedData; process takes out whole blocks, adds or checks PKCS5 padding on the
 * final call, and sends the data to the device with an id built from the algorithm name and mode.
 * Between calls, the chaining value in iv is carried forward from the last block, and doFinal
 * restores it to the IV fixed at init. engineSetMode and engineSetPadding must run before
 * engineInit, because init checks the mode for "ECB" and output sizing reads the padding.
 */
package com.pelteria.jce.provider;

import com.pelteria.crypto.ExtSymmKey;
import org.bouncycastle.crypto.RuntimeCryptoException;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.crypto.ISDSCrypto;
import org.bouncycastle.util.Strings;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class ExtJCEBlockCipher extends CipherSpi {
	
	/**
	 * Each nested subclass fixes the name that getAlgId matches and the block size in bytes.
	 */
	public static class AES extends ExtJCEBlockCipher {
		public AES() {
			super("AES", 16);
		}
	}

	public static class DES extends ExtJCEBlockCipher {
		public DES() {
			super("DES", 8);
		}
	}

	public static class SM4 extends ExtJCEBlockCipher {
		public SM4() {
			super("SM4", 16);
		}
	}

	public static class SSF33 extends ExtJCEBlockCipher {
		public SSF33() {
			super("SSF33", 16);
		}
	}

	/**
	 * The name here is "3DES", not "DESede", because that is the string getAlgId matches.
	 */
	public static class DESede extends ExtJCEBlockCipher {
		public DESede() {
			super("3DES", 8);
		}
	}

	private String algName;
	private ExtSymmKey extKey;
	/**
	 * Chaining value given to the device on each call; process overwrites it in place after every
	 * call.
	 */
	private byte[] iv = null;
	/** 初始化时的IV, doFinal之后从它重新开始 */
	private byte[] initIv = null;
	/** 用IvParameterSpec初始化时给出的IV, 由下面的engineInit取走 */
	private byte[] givenIv = null;
	/**
	 * Drives output sizing, padding length, the size of generated IVs and how many bytes are held
	 * back between updates.
	 */
	private int blockSize;

	/**
	 * Null until engineSetMode runs; it is stored upper-cased.
	 */
	private String mode;
	/**
	 * Any value other than "PKCS5Padding", including null, is treated as no padding everywhere in
	 * this class.
	 */
	private String padding;

	/** check if it's in encrypted mode or not */
	private boolean encrypting;
	/**
	 * Set together with encrypting in engineInit; process picks encrypt or decrypt by this field,
	 * while padding and hold-back rules use encrypting.
	 */
	private int opmode;
	/**
	 * Holds input not yet processed between update calls; engineInit empties it.
	 */
	private BufferedData buf = new BufferedData();

	/**
	 * The IV is all zeros until engineInit replaces it.
	 */
	public ExtJCEBlockCipher(String algName, int blockSize) {
		super();
		this.algName = algName;
		this.blockSize = blockSize;
		this.iv = new byte[blockSize];
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		// The buffer is an upper bound from engineGetOutputSize; unpadding can make the real
		// result shorter, so it is copied to an exact-length array.
		byte[] buf = new byte[this.engineGetOutputSize(inputLen)];
		try {
			int len = this.engineDoFinal(input, inputOffset, inputLen, buf, 0);
			byte[] out = new byte[len];
			System.arraycopy(buf, 0, out, 0, len);
			return out;
		} catch (ShortBufferException e) {

		}
		return null;
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		// The final call flushes everything still buffered, including a held-back last block.
		int len = this.process(input, inputOffset, inputLen, output,
				outputOffset, true);
		// doFinal之后回到初始化时的IV, 下一条消息重新开始
		if (initIv != null) {
			// A clone is used because process overwrites iv in place, and initIv must stay intact
			// for later messages.
			iv = initIv.clone();
		}
		return len;
	}

	@Override
	protected int engineGetBlockSize() {
		return blockSize;
	}

	@Override
	protected byte[] engineGetIV() {
		// Returns a copy of the IV fixed at init, not the current chaining value.
		return initIv == null ? null : initIv.clone();
	}

	@Override
	protected int engineGetKeySize(Key key) {
		return key.getEncoded().length * 8;
	}

	/**
	 * Example with a 16-byte block: 5 bytes buffered and 20 new bytes give (25/16 + 1) * 16 = 32
	 * when encrypting with PKCS5, 25/16 * 16 = 16 without padding, and 25 as an upper bound when
	 * decrypting.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		int outlen = 0;
		if (encrypting) {
			if ("PKCS5Padding".equals(padding)) {
				outlen = ((buf.size() + inputLen) / blockSize + 1) * blockSize;
			} else {
				outlen = (buf.size() + inputLen) / blockSize * blockSize;
			}
		} else {
			outlen = buf.size() + inputLen;
		}
		return outlen;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			// The null is cast to AlgorithmParameters to pick that overload; a parameter error is
			// reported as InvalidKeyException, since this signature cannot throw the other type.
			engineInit(opmode, key, (AlgorithmParameters) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException,	InvalidAlgorithmParameterException {
		// Only an IvParameterSpec is taken and copied into givenIv; any other spec type, or null,
		// adds no IV.
		if(params instanceof IvParameterSpec){
			IvParameterSpec ivParamSpec = (IvParameterSpec)params;
			byte[] ivParam = ivParamSpec.getIV();
			this.givenIv = new byte[ivParam.length];
			System.arraycopy(ivParam, 0, this.givenIv, 0, this.givenIv.length);
		}
		engineInit(opmode, key, (AlgorithmParameters) null, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException,	InvalidAlgorithmParameterException {
		// Leftover input from an earlier use is dropped so it cannot leak into the new message.
		buf.reset();
		byte[] ivParam = givenIv;
		// givenIv is cleared once taken, so a later init without an IV cannot reuse it.
		givenIv = null;
		// An IV carried in AlgorithmParameters replaces one given through a spec.
		if (params != null) {
			try {
				ivParam = params.getParameterSpec(IvParameterSpec.class).getIV();
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(e.getMessage());
			}
		}
		// 如果密钥标识不为0则是内部密钥
		if (key instanceof ExtSecretKeySpec) {
			ExtSecretKeySpec spec = (ExtSecretKeySpec) key;
			if (spec.getKeyIndex() == 0) {
				this.extKey = new ExtSymmKey(key.getEncoded());
			} else {
				this.extKey = new ExtSymmKey(spec.getKeyIndex());
			}
		} else {
			// A key that is not an ExtSecretKeySpec must be a whole number of 8-byte units: 16
			// bytes is accepted and 15 is rejected.
			if (key.getEncoded().length % 8 != 0) {
				throw new InvalidKeyException("key size invalid; key length: " + key.getEncoded().length);
			} else {
				this.extKey = new ExtSymmKey(key.getEncoded());
			}
		}
		// 1是加密，2是解密
		if (opmode == Cipher.ENCRYPT_MODE) {
			this.opmode = opmode;
			this.encrypting = true;
		} else if (opmode == Cipher.DECRYPT_MODE) {
			this.opmode = opmode;
			this.encrypting = false;
		} else {
			// InvalidParameterException is unchecked, so it is thrown without being declared.
			throw new InvalidParameterException(
					"unknown opmode " + opmode + " passed");
		}
		// 没有给出IV时加密产生随机IV (由getIV取得), 解密不能进行; ECB不用IV
		if (ivParam == null && !"ECB".equals(mode)) {
			if (!encrypting) {
				throw new InvalidAlgorithmParameterException("解密需要IV参数");
			}
			ivParam = new byte[blockSize];
			(random != null ? random : new SecureRandom()).nextBytes(ivParam);
		}
		// In ECB with no IV, initIv stays null (so engineGetIV returns null) and iv becomes a zero
		// block.
		this.initIv = ivParam;
		this.iv = ivParam == null ? new byte[blockSize] : ivParam.clone();
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Mode names are compared upper-cased, so "cbc" and "CBC" both store "CBC"; only the four
		// listed modes are accepted.
		String modeName = Strings.toUpperCase(mode);

		if (modeName.equals("ECB") || modeName.equals("CBC")
				|| modeName.equals("CFB") || modeName.equals("OFB")) {
			this.mode = modeName;
		} else {
			throw new NoSuchAlgorithmException("can't support mode " + mode);
		}
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Padding names match case-insensitively and are stored in one fixed spelling, which is
		// what the rest of the class compares against.
		String paddingName = Strings.toUpperCase(padding);

		if (paddingName.equals("NOPADDING")) {
			this.padding = "NoPadding";
		} else if (paddingName.equals("PKCS5PADDING")) {
			this.padding = "PKCS5Padding";
		} else {
			throw new NoSuchPaddingException("Padding " + padding
					+ " unknown.");
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		byte[] out = null;
		try {
			byte[] output = new byte[engineGetOutputSize(inputLen)];
			int outlen = this.process(input, inputOffset, inputLen, output,
					0, false);
			// The result can be shorter than the allocated bound; for example, PKCS5 decryption
			// holds back a block, so it is copied to an exact length.
			if (outlen != output.length) {
				out = new byte[outlen];
				System.arraycopy(output, 0, out, 0, outlen);
			} else {
				out = output;
			}
		} catch (ShortBufferException e) {
			// should never get here since we construct a buffer of sufficient size.
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return out;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		// A padding or block-size exception is printed, and the method then returns 0.
		int outlen = 0;
		try {
			outlen = this.process(input, inputOffset, inputLen,
					output, outputOffset, false);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return outlen;
	}

	/**
	 * Appends the input, chooses how many buffered bytes to process (all of them on the final
	 * call, whole blocks otherwise), runs one device call, updates iv from the last block, and on
	 * final PKCS5 decryption strips and checks the padding. It returns the number of bytes written
	 * to output.
	 */
	protected int process(byte[] input, int inputOffset, int inputLen, byte[] output,
						int outputOffset, boolean fFinal)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		
		// The input is appended before any length is worked out; DataLengthException is thrown if
		// the buffered total would reach 102400 bytes.
		buf.write(input, inputOffset, inputLen);
		byte[] processData = null;
		if (fFinal) {
			if ("PKCS5Padding".equals(padding)) {
				if (encrypting) {
					// Padding always adds 1 to blockSize bytes: 20 buffered bytes with a 16-byte
					// block give 32, with 12 bytes of value 12, and exactly 16 bytes give 32, with
					// a full block of 16s.
					processData = new byte[(buf.size() / blockSize + 1) * blockSize];
					// 补位
					int paddData = processData.length - buf.size();
					// 读取输入数据
					buf.read(buf.size(), processData, 0);
					// 数据补位
					for (int i = processData.length - paddData; i < processData.length; i++) {
						processData[i] = (byte) paddData;
					}
				} else {
					if (buf.size() % blockSize != 0) {
						throw new IllegalBlockSizeException("解密数据不是分组长度的整数倍");
					}
					processData = new byte[buf.size()];
					buf.read(buf.size(), processData, 0);
				}
			} else {
				// NoPadding 时加密数据必须是分组长度整数倍
				if (encrypting) {
					if (buf.size() % blockSize != 0) {
						throw new IllegalBlockSizeException("加密数据不是分组长度的整数倍");
					}
					// The check above makes this equal to buf.size(), so the whole buffer is read.
					processData = new byte[buf.size() / blockSize * blockSize];
					buf.read(buf.size(), processData, 0);
				} else {
					if (buf.size() % blockSize != 0) {
						throw new IllegalBlockSizeException("解密数据不是分组长度的整数倍");
					}
					processData = new byte[buf.size()];
					buf.read(buf.size(), processData, 0);
				}
			}
		} else {
			// 解密数据需要最后处理
			int length = 0;
			if ("PKCS5Padding".equals(padding)) {
				if (encrypting) {
					length = buf.size() / blockSize * blockSize;
				} else {
					// PKCS5 decryption keeps the last full block back for the final call, where
					// its padding is removed: 48 buffered bytes process 32 and keep 16, and 40
					// process 16 and keep 24.
					length = (buf.size() / blockSize - 1) * blockSize;
				}
			} else {
				if (encrypting) {
					length = buf.size() / blockSize * blockSize;
				} else {
					// Without padding, both directions process every whole block and keep only a
					// trailing partial block.
					length = buf.size() / blockSize * blockSize;
				}
			}
			// 如果数据长度小于分组长度，则不进行处理，等待下一次update
			if (length < blockSize) {
				// With PKCS5 decryption and exactly one block buffered, length is 0, so that block
				// waits here as well.
				return 0;
			}
			processData = new byte[length];
			buf.read(length, processData, 0);
		}
		// 获取到接口
		ISDSCrypto crypto = null;
		try {
			// The device is obtained on every call, and a failure is rethrown as an unchecked
			// RuntimeCryptoException.
			crypto = SDSFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		byte[] out = null;
		// 获取算法和模式
		int algId = getAlgId(algName, mode);
		// This happens, for example, on a final call with nothing buffered and no padding; it
		// returns 0 without calling the device, and iv is left unchanged.
		if (processData.length == 0) {
			return 0;
		}
		if (opmode == Cipher.ENCRYPT_MODE) {
			try {
				// 加密
				if (extKey.isExterKey()) {
					out = crypto.encrypt(algId, extKey.getKeySpec(), iv, processData);
				} else {
					out = crypto.encrypt(algId, extKey.getKeyIndex(), iv, processData);
				}
				// 加密数据要保留最后一组做下次的IV
				System.arraycopy(out, out.length - iv.length, iv, 0, iv.length);
			} catch (Exception ex) {
				throw new RuntimeCryptoException(ex.getMessage());
			}
		} else if (opmode == Cipher.DECRYPT_MODE) {
			try {
				// 解密
				if (extKey.isExterKey()) {
					out = crypto.decrypt(algId, extKey.getKeySpec(), iv, processData);
				} else {
					out = crypto.decrypt(algId, extKey.getKeyIndex(), iv, processData);
				}
				// When decrypting, the last ciphertext block comes from the input, not the output,
				// so it becomes the next IV.
				System.arraycopy(processData, processData.length - iv.length, iv,
						0, iv.length);
			} catch (Exception ex) {
				throw new RuntimeCryptoException(ex.getMessage());
			}
		}
		if ("OFB".equals(mode)) {
			// OFB的下一组IV是最后一组的密钥流, 即输入与输出的异或
			for (int i = 0; i < iv.length; i++) {
				// This replaces the value set just above; it needs processData to be at least one
				// block long, which the length rules above ensure.
				iv[i] = (byte) (out[out.length - iv.length + i] ^ processData[processData.length - iv.length + i]);
			}
		}
		int outLen = 0;
		if (!encrypting && fFinal && "PKCS5Padding".equals(padding)) {
			// 解密数据去补位
			int paddData = out[out.length - 1];
			// 补位长度不能超过最大分组长度
			if (paddData > blockSize || paddData <= 0 || paddData > out.length) {
				throw new BadPaddingException("解密数据补位错误");
			}
			// 解密数据验证补位格式
			int diff = 0;
			for (int i = out.length - paddData; i < out.length; i++) {
				// The differences are OR-ed across every pad byte instead of stopping at the first
				// mismatch: a last byte of 4 needs the last four bytes all equal to 4, leaving
				// out.length - 4 bytes.
				diff |= out[i] ^ paddData;
			}
			if (diff != 0) {
				throw new BadPaddingException("解密数据补位错误");
			}
			outLen = out.length - paddData;
		} else {
			outLen = out.length;
		}
		// output must have room for outLen bytes from outputOffset.
		System.arraycopy(out, 0, output, outputOffset, outLen);
		return outLen;
	}

	/**
	 * 计算算法和模式的值
	 * 
	 * @param algo 算法
	 * @param mode 模式
	 * @return 返回算法和模式的数值
	 */
	private int getAlgId(String algo, String mode) {
		int algId = 0;
		// Reads the field algName; a name not listed leaves the algorithm bits at 0.
		if ("DES".equals(algName)) {
			algId = GlobalData.SGD_DES;
		} else if ("3DES".equals(algName)) {
			algId = GlobalData.SGD_3DES;
		} else if ("AES".equals(algName)) {
			algId = GlobalData.SGD_AES;
		} else if ("SM1".equals(algName)) {
			algId = GlobalData.SGD_SM1;
		} else if ("SM4".equals(algName)) {
			algId = GlobalData.SGD_SM4;
		} else if ("SM7".equals(algName)) {
			algId = GlobalData.SGD_SM7;
		} else if ("SSF33".equals(algName)) {
			algId = GlobalData.SGD_SSF33;
		}
		// The mode bits are OR-ed onto the algorithm constant; a null mode adds no mode bits.
		if ("ECB".equals(mode)) {
			algId = algId | GlobalData.MODE_ECB;
		} else if ("CBC".equals(mode)) {
			algId = algId | GlobalData.MODE_CBC;
		} else if ("CFB".equals(mode)) {
			algId = algId | GlobalData.MODE_CFB;
		} else if ("OFB".equals(mode)) {
			algId = algId | GlobalData.MODE_OFB;
		}
		return algId;
	}

	/**
	 * Eight-byte block.
	 */
	public static class SM7 extends ExtJCEBlockCipher {
		public SM7() {
			super("SM7", 8);
		}
	}

	/**
	 * Sixteen-byte block.
	 */
	public static class SM1 extends ExtJCEBlockCipher {
		public SM1() {
			super("SM1", 16);
		}
	}

}
