/*
 * Hands out one shared ISDSCrypto, built on first use and kept in a static volatile field that
 * every later call returns. The no-argument getInstance picks a soft, CBox or USBKey device from
 * the Profile. The Object overload maps a String to a CBox connection, an SDSCryptoAdpater to
 * itself, and an Activity or null to a USBKey. The static test methods call getInstance() and
 * print results, so the singleton must be buildable first.
 */
package com.pelteria.device;

import android.app.Activity;

import com.pelteria.device.adpater.SDSCryptoAdpater;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.config.Profile;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.sds.CBoxDevice;
import com.pelteria.device.sds.CryptoDevice;
import com.pelteria.device.sds.UKeyDevice;
import com.pelteria.device.socket.HSMPool;
import com.pelteria.device.socket.bean.HSMInfo;
import com.pelteria.device.soft.SoftDevice;
import com.pelteria.util.ByteUtil;
import com.pelteria.util.PrintUtil;

import java.util.ArrayList;
import java.util.List;

public class SDSFactory {

    /**
     * Volatile, so a thread that sees it non-null without the lock also sees the fully built
     * object. Null means it is not built yet or the last build failed.
     */
    private static volatile ISDSCrypto instance = null;

    public static ISDSCrypto getInstance() throws CryptoException{
    	// Double-checked locking: the unlocked test skips the lock once the instance is built, and
    	// the second test inside the lock stops two threads that both saw null from each building
    	// a device.
    	if ( instance == null) {
    		synchronized(SDSFactory.class) {
        		if ( instance == null) {
        			try {
        				Profile configObj = Profile.getInstance();
        				// A device type other than SOFT, CBOX or UKEY falls to default, leaving
        				// instance null, so null is returned and the next call tries again.
        				switch (configObj.getDeviceType()) {
        				case SOFT:
        					try {
        						instance = new CryptoDevice(new SoftDevice());
        					}
        					catch (Exception e) {
        						throw new CryptoException("软算法设备初始化失败: " + e.getMessage());
        					}
        					break;
        				case CBOX:
        					System.out.println("Crypto Device is CBox");
        					try {
        						// The socket pool is set up from the Profile's size, servers and
        						// timeouts before the CBoxDevice is made.
        						HSMPool pool = HSMPool.getPool();
        						pool.initialize(configObj.getConnectPoolSize()
        								, configObj.getServer()
        								, configObj.getConnectTimeout()
        								, configObj.getServiceTimeout());
        						
        						instance = new CryptoDevice(new CBoxDevice());
        					} catch (Exception e) {
        						e.printStackTrace();
        						throw new CryptoException("密码盒子设备初始化连接失败: " + e.getMessage());
        					}

        					break;
        				case UKEY:
        					System.out.println("Crypto Device is USBKey");
        					try {
        						instance = new CryptoDevice(new UKeyDevice(null));
        					}
        					catch (Exception e) {
        						throw new CryptoException("USBKey设备初始化失败: " + e.getMessage());
        					}
        	
        					break;
        				default:
        					break;
        				}
        			} catch (Exception e) {
        				// Every failure ends up here, including the CryptoExceptions thrown in the
        				// branches above, which are wrapped again with a second prefix. Resetting
        				// to null makes a later call retry.
        				instance = null;
        				throw new CryptoException("识别设备类型异常: " + (e.getMessage() == null ? e.toString(): e.getMessage()));
        			}
        		}
        	}
    	}
    	
		return instance;
    }
    
    /**
     * Chooses the device by the argument's type rather than the Profile. Once the singleton
     * exists, only an SDSCryptoAdpater argument changes it, replacing the current instance; any
     * other argument is ignored.
     */
    public static ISDSCrypto getInstance(Object obj) throws CryptoException{
    	if ( instance == null) {
    		synchronized(SDSFactory.class) {
        		if ( instance == null) {
        			try {
        				if ( obj instanceof String ) {
        					//密码盒子
        					System.out.println("Crypto Device is CBox");
        					int port = Profile.DEFAULT_CONN_PORT;
        					String ip = (String)obj;
        					// A string with a colon is split as host:port, e.g. "host:9000" gives
        					// ip "host" and port 9000. Only the first two parts are read. Without
        					// a colon the default port stays. A non-numeric port makes parseInt
        					// throw, and the outer catch wraps that.
        					if ( ip.contains(":")) {
        						String str[] = ip.split(":");
        						ip = str[0];
        						port = Integer.parseInt(str[1]);
        					}
        					try {
        						List<HSMInfo> server = new ArrayList<HSMInfo>();
        						server.add(new HSMInfo(ip, port, ""));
        						HSMPool pool = HSMPool.getPool();
        						// A box named by string gets a fixed pool of 10 connections, with
        						// both timeouts set to 30: the Profile defaults, not the file's values.
        						pool.initialize(Profile.DEFAULT_CONNECT_POOLSIZE, server, Profile.DEFAULT_CONNECT_TIMEOUT, Profile.DEFAULT_SERVICE_TIMEOUT);
        						instance = new CryptoDevice(new CBoxDevice());
        					} catch (Exception e) {
        						throw new CryptoException("密码盒子设备初始化连接失败: " + (e.getMessage() == null ? e.toString(): e.getMessage()));
        					}
        				} else if ( obj instanceof SDSCryptoAdpater) {
        					//密码运算适配器
        					SDSCryptoAdpater adapter = (SDSCryptoAdpater)obj;
        					System.out.println("Crypto Device is " + adapter);
        					// The adapter itself becomes the singleton, not wrapped in a
        					// CryptoDevice, so its own overrides answer every call.
        					instance = adapter;
        				}else if ( obj instanceof Activity || obj == null) {
        					//USBKey
        					System.out.println("Crypto Device is USBKey");
        					try {
        						// A null argument fails the instanceof tests above and reaches
        						// this branch, so UKeyDevice gets null, as on the no-argument
        						// path.
        						instance = new CryptoDevice(new UKeyDevice(obj));
        					}
        					catch (Exception e) {
        						throw new CryptoException("USBKey设备初始化失败: " + e.getMessage());
        					}
        				} else {
        					// Caught just below and rewrapped, so callers see both message
        					// prefixes.
        					throw new CryptoException("不支持参数类型: " + obj.getClass().getName());
        				}
        					
        			} catch (Exception e) {
        				instance = null;
        				throw new CryptoException("识别设备类型异常: " + (e.getMessage() == null ? e.toString(): e.getMessage()));
        			}
        		}
        	}
    	} else if (obj instanceof SDSCryptoAdpater) {
			instance = (SDSCryptoAdpater)obj;
		}
    	
		return instance;
    }
    
	/**
	 * Manual check on a USBKey: builds it through getInstance(null), logs in with the password
	 * bytes, and prints key status before and after the manager generates RSA and SM2 key pairs.
	 */
	public static void main(String[] args) throws Exception {
		ISDSCrypto instance = getInstance(null);
		instance.login("123456".getBytes());
		System.out.println(instance.getSM2PublicKey(1));

		testKeyStatus();
		
		ISDSManager mgr = MGRFactory.getInstance(null);
		mgr.generateRsaKeyPair(2, 1024);
		mgr.generateSm2KeyPair(7);
        testKeyStatus();
	}

    /**
     * Entry i of the status array is key index i+1. A certificate is read only for entries above
     * zero, and a null certificate adds nothing after the status.
     */
    public static void testKeyStatus() throws CryptoException{
        ISDSCrypto instance = getInstance();
        int[] status = instance.getKeyStatus(GlobalData.SGD_RSA);
        for (int i = 0; i < status.length; i++) {
        	System.out.print((i+1)+" : "+ status[i]);
        	if ( status[i] > 0 ) {
        		byte[] cert = instance.getCertArrayBytes(i+1, GlobalData.SGD_RSA);
            	if ( cert != null ) {
            		System.out.print(" : "+ ByteUtil.bytes2hex(cert));
            	}
        	}
        	System.out.println();
		}
        System.out.println("-------------------");
        status = instance.getKeyStatus(GlobalData.SGD_SM2);
        for (int i = 0; i < status.length; i++) {
        	System.out.print((i+1)+" : "+ status[i]);
        	if ( status[i] > 0 ) {
        		byte[] cert = instance.getCertArrayBytes(i+1, GlobalData.SGD_SM2);
            	if ( cert != null ) {
            		System.out.print(" : "+ ByteUtil.bytes2hex(cert));
            	}
        	}
        	System.out.println();
		}
    }

	public static void testExportSM2PublicKey() throws CryptoException {
		ISDSCrypto instance = getInstance();
		SM2refPublicKey refPublicKey = instance.getSM2PublicKey(2);
		System.out.println(refPublicKey);
	}

	public static void testExportRSAPublicKey() throws CryptoException {
		ISDSCrypto instance = getInstance();
		IRSArefPublicKey refPublicKey = instance.getRSAPublicKey(1);
		System.out.println(refPublicKey);
	}

    public static void testGenKeyPair() throws CryptoException{
        ISDSCrypto instance = getInstance();
        System.out.println(instance.generateSM2KeyPair(256));
    }

	public static void testRandom() throws CryptoException {
		ISDSCrypto instance = getInstance();
		byte[] bytes = instance.generateRandom(256);
		System.out.println("获取随机数: ");
		PrintUtil.printWithHex(bytes);
	}

	public static void testRsa() throws CryptoException {
		ISDSCrypto instance = getInstance();
		int keyIndex = 2;
		byte[] input = null;
		byte[] output = null;
		
		IRSArefPublicKey refPublicKey = instance.getRSAPublicKey(keyIndex);
		// The input is sized to the modulus in bytes, e.g. 1024 bits gives 128 bytes holding 0
		// through 127; past 127 the cast wraps, so 128 becomes -128. The private-key result is
		// passed to the public-key operation so the last printout can be compared with the input.
		input = new byte[refPublicKey.getBits() / 8];
		for(int i = 0; i < input.length; i++ ){
			input[i] = (byte)i;
		}
		PrintUtil.printWithHex(input);
		output = instance.rsaPrivateKeyOperation(keyIndex, input);
		PrintUtil.printWithHex(output);
		output = instance.rsaPublicKeyOperation(keyIndex, output);
		PrintUtil.printWithHex(output);
		
		byte[] cert = instance.getCertArrayBytes(keyIndex, GlobalData.SGD_RSA);
		System.out.println(ByteUtil.bytes2hex(cert));
		
	}

	public static void testSm2() throws CryptoException {
    	ISDSCrypto instance = getInstance();
		int keyIndex = 1;
		byte[] input = null;

		SM2refCipher refCipher = null;
		input = new byte[128];
		for(int i = 0; i < input.length; i++ ){
			input[i] = (byte)i;
		}
		PrintUtil.printWithHex(input);
		
		refCipher = instance.sm2Encrypt(keyIndex, input);
		System.out.println(refCipher);
		input = instance.sm2Decrypt(keyIndex, refCipher);
		PrintUtil.printWithHex(input);
	}

	public static void testRSAImport() throws CryptoException {
		ISDSCrypto instance = getInstance();
		int keyIndex = 1;
		byte[] input = null;
		byte[] output = null;

		// The generated pair only sets the input size. The operations that follow use the key
		// stored at index 1.
		RSArefKeyPair refKeyPair = instance.generateRSAKeyPair(1024);
		input = new byte[refKeyPair.getPublicKey().getBits() / 8];
		for(int i = 0; i < input.length; i++ ){
			input[i] = (byte)i;
		}
		PrintUtil.printWithHex(input);
		
		output = instance.rsaPrivateKeyOperation(keyIndex, input);
		PrintUtil.printWithHex(output);
		output = instance.rsaPublicKeyOperation(keyIndex, output);
		PrintUtil.printWithHex(output);
	}

	public static void testSM2Import() throws CryptoException {
    	ISDSCrypto instance = getInstance();
		int keyIndex = 1;
		byte[] input = null;

		SM2refCipher refCipher = null;
		input = new byte[128];
		for(int i = 0; i < input.length; i++ ){
			input[i] = (byte)i;
		}
		PrintUtil.printWithHex(input);
		
		refCipher = instance.sm2Encrypt(keyIndex, input);
		System.out.println(refCipher);
		input = instance.sm2Decrypt(keyIndex, refCipher);
		PrintUtil.printWithHex(input);
	}

}
