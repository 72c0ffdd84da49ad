/*
 * Keeps RSA and SM2 key pairs and certificates as hex strings in one Properties file at KEY_DATA,
 * each under a name built from a slot number, an algorithm and an entry kind. Every save loads the
 * whole file, puts one entry and rewrites the file, and every load reads the file afresh, so calls
 * share no state beyond the static path. getKeyStatus walks every slot through the load methods to
 * report key sizes. The path is fixed when the class initialises, from an OS default or from the
 * SOFT_HSM_KEY_PATH security property.
 */
package com.pelteria.device.soft.dat;

import com.pelteria.dbg.Debug;
import com.pelteria.device.bean.ExRSArefPrivateKey;
import com.pelteria.device.bean.ExRSArefPublicKey;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.RSArefPrivateKey;
import com.pelteria.device.bean.RSArefPublicKey;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.soft.NotExistException;
import com.pelteria.device.soft.SoftDevice;
import com.pelteria.util.ByteUtil;
import com.pelteria.util.Bytes;
import com.pelteria.util.CertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Properties;

/**
 * 保存密钥至 KEY_DATA 指定的文件中
 */
public class Storage
{

	/**
	 * Set by the static block below. Because it is public and not final, it can be reassigned
	 * later, and each save or load uses the value current at that call.
	 */
	public static String KEY_DATA = "c:/softhsm/key.dat";
	/**
	 * Number of slots that getKeyStatus scans; the save methods do not check a slot number against
	 * these limits.
	 */
	public static final int RSA_MAX_NUM = 100;
	public static final int SM2_MAX_NUM = 100;

	static{
		// Any os.name that does not start with "Window" gets the Unix-style default path.
		String os = System.getProperty("os.name");
		if(!os.startsWith("Window"))
		{
			KEY_DATA = "/etc/softhsm/key.dat";
		}
		// Read after the OS default so that a configured security property always replaces it.
		String key_path = Security.getProperty("SOFT_HSM_KEY_PATH");
		if(key_path != null)
		{
			KEY_DATA = key_path;
		}
		if(Debug.isOn("all") || Debug.isOn("soft"))
		{
			System.out.println("软HSM密钥路径为：" + KEY_DATA);
		}
	}

	/**
	 * Demonstration run: builds a 1024-bit RSA pair and applies the private-key operation, then
	 * the public-key operation, to the 128 bytes 0..127, printing both results as hex. It then
	 * saves and reloads slot 1 for RSA and for a 256-bit SM2 pair, replacing whatever slot 1 held
	 * in the key file.
	 */
	public static void main(String[] args) throws CryptoException, NotExistException
	{
		Storage storage = new Storage();
		SoftDevice crypto = new SoftDevice();
		byte[] data = new byte[128];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) i;
		}
		RSArefKeyPair rsARefKeyPair = crypto.generateRSAKeyPair(1024);
		byte[] ret = crypto.rsaPrivateKeyOperation(rsARefKeyPair.getPrivateKey(), data);
		System.out.println(ByteUtil.bytes2hex(ret));
		ret = crypto.rsaPublicKeyOperation(rsARefKeyPair.getPublicKey(), ret);
		System.out.println(ByteUtil.bytes2hex(ret));
		storage.saveRSA(1, rsARefKeyPair);

		SM2refKeyPair sm2ARefKeyPair = crypto.generateSM2KeyPair(256);
		storage.saveSM2(1, sm2ARefKeyPair);
		storage.loadRSA(1);
		storage.loadSM2(1);

	}

	/**
	 * 获取密钥的状态
	 * 
	 * @param algo 0x00010000 为rsa 
	 * @return 密钥的位数
	 * @throws CryptoException 
	 */
	public int[] getKeyStatus(int algo) throws CryptoException
	{
		// Placeholder only; both branches replace it with an array sized for the algorithm.
		int[] ret = new int[100];
		// Any algo other than GlobalData.SGD_RSA is scanned as SM2.
		if (algo == GlobalData.SGD_RSA)
		{
			ret = new int[RSA_MAX_NUM];
			// Index i reports slot i + 1, so ret[0] is slot 1 and ret[99] is slot 100; each
			// iteration reopens and parses the whole key file.
			for (int i = 0; i < ret.length; i++)
			{
				RSArefKeyPair keyPair;
				try
				{
					// Only an absent entry leaves a zero. A missing or unreadable file makes
					// loadRSA throw CryptoException, which ends the whole scan.
					keyPair = this.loadRSA(i + 1);
					ret[i] = keyPair.getPublicKey().getBits();
				}
				catch (NotExistException e)
				{
					// 未保存的密钥位数为 0
				}
			}
		}
		else
		{
			ret = new int[SM2_MAX_NUM];
			for (int i = 0; i < ret.length; i++)
			{
				SM2refKeyPair keyPair;
				try
				{
					keyPair = this.loadSM2(i + 1);
					ret[i] = keyPair.getPublicKey().getBits();
				}
				catch (NotExistException e)
				{
					// 未保存的密钥位数为 0
				}
			}
		}
		return ret;
	}

	/**
	 * Builds the property name, padding the slot to two digits only when it is 9 or less. For
	 * example, (5, "rsa", "key") gives "05_RSA_key", (12, "sm2", "cert") gives "12_SM2_cert", and
	 * slot 100 gives "100_..." with three digits.
	 */
	private String toKey(int number, String algo, String name)
	{
		return (number > 9 ? "" + number : "0" + number) + "_" + algo.toUpperCase() + "_" + name;
	}

	/**
	 * 保存rsa密钥
	 * 
	 * @param number
	 * @param keyPair
	 * @throws CryptoException
	 */
	public void saveRSA(int number, RSArefKeyPair keyPair) throws CryptoException
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try
		{
			Properties propertieds = new Properties();
			try
			{
				// The file is read before it is reopened for writing, because FileOutputStream
				// truncates it. Loading first keeps the other slots. Only when no file exists yet
				// does saving start from an empty set; any other read failure stops the save.
				fis = new FileInputStream(KEY_DATA);
				propertieds.load(fis);
			}
			catch (FileNotFoundException e)
			{
				if (new File(KEY_DATA).exists())
				{
					throw e;
				}
			}
			// Only the private-key encoding is stored; loadRSA rebuilds both halves of the pair
			// from these same bytes.
			String tag = toKey(number, "rsa", "key");
			propertieds.put(tag, ByteUtil.bytes2hex(keyPair.getPrivateKey().encode()));
			fos = new FileOutputStream(KEY_DATA);
			propertieds.store(fos, "");
		}
		catch (Exception e)
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
			// Any failure, including the rethrown FileNotFoundException, is reported as the
			// imported CryptoException with the cause's text appended.
			throw new CryptoException("保存密钥失败: " + e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	/**
	 * 保存sm2密钥
	 * 
	 * @param number
	 * @param keyPair
	 * @throws CryptoException
	 */
	public void saveSM2(int number, SM2refKeyPair keyPair) throws CryptoException
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try
		{
			Properties propertieds = new Properties();
			try
			{
				// Same load-then-rewrite sequence as saveRSA, so entries of other slots and other
				// kinds are kept.
				fis = new FileInputStream(KEY_DATA);
				propertieds.load(fis);
			}
			catch (FileNotFoundException e)
			{
				if (new File(KEY_DATA).exists())
				{
					throw e;
				}
			}
			byte[] X = keyPair.getPublicKey().getX();
			byte[] Y = keyPair.getPublicKey().getY();
			byte[] D = keyPair.getPrivateKey().getD();
			String tag = toKey(number, "sm2", "key");
			// Written as X, then Y, then D. loadSM2 splits the value back at fixed 32-byte
			// boundaries, so with 32-byte parts the entry is 96 bytes, or 192 hex characters.
			propertieds.put(tag, ByteUtil.bytes2hex(Bytes.catbytes(Bytes.catbytes(X, Y), D)));
			fos = new FileOutputStream(KEY_DATA);
			propertieds.store(fos, "");
		}
		catch (Exception e)
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
			throw new CryptoException("保存密钥失败: " + e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	/**
	 * 加载密钥
	 * 
	 * @param number
	 * @return 密钥对
	 * @throws NotExistException
	 */
	public RSArefKeyPair loadRSA(int number) throws CryptoException, NotExistException
	{

		FileInputStream fis = null;
		RSArefKeyPair keyPair = null;
		try
		{
			String tag = toKey(number, "rsa", "key");
			Properties propertieds = new Properties();
			// No existence fallback here: a missing file raises FileNotFoundException, which the
			// generic catch turns into CryptoException, not NotExistException.
			fis = new FileInputStream(KEY_DATA);
			propertieds.load(fis);
			// Only an absent entry in a readable file yields NotExistException, which getKeyStatus
			// treats as an empty slot.
			if (!propertieds.containsKey(tag))
			{
				throw new NotExistException();
			}
			byte[] b = ByteUtil.hex2bytes(propertieds.getProperty(tag));
			// Keys other than 1024 and 2048 bits are stored in the longer ExRSAref layout.
			boolean ex = b.length > new RSArefPrivateKey().size();
			IRSArefPrivateKey privateKey = ex ? new ExRSArefPrivateKey() : new RSArefPrivateKey();
			privateKey.decode(b);
			IRSArefPublicKey publicKey = ex ? new ExRSArefPublicKey() : new RSArefPublicKey();
			// The public key is decoded from the same bytes as the private key, so the public half
			// comes entirely from the stored private-key encoding.
			publicKey.decode(b);
			keyPair = new RSArefKeyPair(publicKey, privateKey);
		}
		catch (NotExistException e)
		{
			// Rethrown as is so that the broader Exception handler below does not wrap it into
			// CryptoException.
			throw e;
		}
		catch (Exception e)
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			throw new CryptoException("加载密钥失败: " + e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return keyPair;
	}

	/**
	 * 加载密钥
	 * 
	 * @param number
	 * @return 密钥对
	 * @throws NotExistException
	 */
	public SM2refKeyPair loadSM2(int number) throws CryptoException, NotExistException
	{
		FileInputStream fis = null;
		SM2refKeyPair keyPair = null;
		try
		{
			String tag = toKey(number, "sm2", "key");
			Properties propertieds = new Properties();
			fis = new FileInputStream(KEY_DATA);
			propertieds.load(fis);
			if (!propertieds.containsKey(tag))
			{
				throw new NotExistException();
			}
			byte[] b = ByteUtil.hex2bytes(propertieds.getProperty(tag));
			// Slices of 32 bytes at offsets 0, 32 and 64 match the X, Y, D order written by
			// saveSM2.
			byte[] X = Bytes.subbytes(b, 0, 32);
			byte[] Y = Bytes.subbytes(b, 32, 32);
			byte[] D = Bytes.subbytes(b, 64, 32);
			SM2refPublicKey publicKey = new SM2refPublicKey(X, Y);
			SM2refPrivateKey priavetKey = new SM2refPrivateKey(D);
			keyPair = new SM2refKeyPair(publicKey, priavetKey);
		}
		catch (NotExistException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			throw new CryptoException("加载密钥失败: " + e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return keyPair;
	}

	/**
	 * 保存证书
	 * 
	 * @param number
	 * @param algo
	 * @param certificate
	 * @throws CryptoException
	 */
	private void saveCerificate(int number, String algo, Certificate certificate) throws CryptoException
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try
		{
			Properties propertieds = new Properties();
			try
			{
				fis = new FileInputStream(KEY_DATA);
				propertieds.load(fis);
			}
			catch (FileNotFoundException e)
			{
				if (new File(KEY_DATA).exists())
				{
					throw e;
				}
			}
			// toKey upper-cases algo, so certificates sit beside key entries under names such as
			// "01_RSA_cert" without replacing them.
			String tag = toKey(number, algo, "cert");
			// Stores the certificate's getEncoded form as hex; loadCerificate rebuilds the
			// certificate from these bytes.
			propertieds.put(tag, ByteUtil.bytes2hex(certificate.getEncoded()));
			fos = new FileOutputStream(KEY_DATA);
			propertieds.store(fos, "");
		}
		catch (Exception e)
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
			throw new CryptoException("保存证书失败: " + e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	/**
	 * Saves under the RSA certificate name for the slot, whether or not an RSA key is stored
	 * there.
	 */
	public void saveRSACerificate(int number, Certificate certificate) throws CryptoException
	{
		this.saveCerificate(number, "rsa", certificate);
	}

	public void saveSM2Cerificate(int number, Certificate certificate) throws CryptoException
	{
		this.saveCerificate(number, "sm2", certificate);
	}

	/**
	 * 加载证书
	 * @param number
	 * @param algo
	 * @return 证书
	 * @throws CryptoException
	 * @throws NotExistException
	 */
	private Certificate loadCerificate(int number, String algo) throws CryptoException, NotExistException
	{
		Certificate cert = null;
		FileInputStream fis = null;
		try
		{
			String tag = toKey(number, algo, "cert");
			Properties propertieds = new Properties();
			fis = new FileInputStream(KEY_DATA);
			propertieds.load(fis);
			if (!propertieds.containsKey(tag))
			{
				throw new NotExistException();
			}
			byte[] b = ByteUtil.hex2bytes(propertieds.getProperty(tag));
			// Rebuilds the certificate from the decoded bytes; any failure in this step becomes
			// CryptoException through the generic catch.
			cert = CertUtil.builder(b);
		}
		catch (NotExistException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
			throw new CryptoException("加载证书失败: " + e);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return cert;
	}

	/**
	 * Reads what saveRSACerificate stored for the same slot and throws NotExistException when
	 * nothing was saved there.
	 */
	public Certificate loadRSACerificate(int number) throws CryptoException, NotExistException
	{
		return this.loadCerificate(number, "rsa");
	}

	/**
	 * Reads what saveSM2Cerificate stored for the same slot, under the SM2 certificate name.
	 */
	public Certificate loadSM2Cerificate(int number) throws CryptoException, NotExistException
	{
		return this.loadCerificate(number, "sm2");
	}
}
