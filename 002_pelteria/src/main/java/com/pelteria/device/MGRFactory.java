/*
 * Creates one process-wide ISDSManager and hands that object to later callers. The no-argument
 * getInstance chooses the device from the Profile singleton, while getInstance(Object) chooses it
 * from the argument's runtime type. Both share one volatile field guarded by double-checked
 * locking on the class, so whichever call first succeeds fixes the manager and later arguments are
 * ignored. On the CBox path the HSMPool is initialized before the CBoxManager is built.
 */
package com.pelteria.device;

import android.app.Activity;

import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.config.Profile;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.sds.CBoxDevice;
import com.pelteria.device.sds.CBoxManager;
import com.pelteria.device.sds.UKeyDevice;
import com.pelteria.device.sds.UKeyManager;
import com.pelteria.device.socket.HSMPool;
import com.pelteria.device.socket.bean.HSMInfo;
import com.pelteria.device.soft.SoftDevice;
import com.pelteria.device.soft.SoftManager;
import com.pelteria.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * So (国密) 软算法设备管理工厂
 * Hsm 加密机硬件设备管理器
 * （pin 密码键盘）
 * C 密码盒子设备管理器
 * S 智能卡/智能钥匙 工厂管理
 * SDS智能卡/智能钥匙设备工厂管理类
 * CType设备类型枚举类
 * 
 * 
 */  
public class MGRFactory {
	
	/** 国密管理工厂 单列模式*/
	private static volatile ISDSManager instance = null;
	
	/** 加密设备配置单利对象*/
	private static Profile profile = null;
	
	/**
	 * Reloads the static field from Profile.getInstance() on every call and returns it.
	 */
	public static Profile getProfile(){
		profile = Profile.getInstance();
		return profile; 
	}
	
    /**
     * 硬件加密设备管理工厂，获取加密设备{@link ISDSManager}
     * 
     * 密码盒子：返回CBoxManager用于管理密码盒子设备
     * USBKey：返回UKeyManager用于管理usbkey设备
     * 
     * @return 安全管理器
     * @throws CryptoException 获取稳健设备异常 brief 抛出异常信息
     */
	public static ISDSManager getInstance() throws CryptoException{
		// The unlocked check skips synchronization once a manager exists; the check inside the
		// lock stops two threads that both saw null from each building a manager.
		if(instance == null){
			synchronized(MGRFactory.class){
				if(instance == null){
					try {
						Profile profile = getProfile();
						// SOFT, CBOX and UKEY build a manager; any other type reaches default and
						// leaves instance null, so null is returned and a later call tries again.
						switch (profile.getDeviceType()) {
							case SOFT:
								try {
									instance = new SoftManager(new SoftDevice());
								}catch(Exception e){
									throw new CryptoException("软算法设备初始化失败: " + e.getMessage());
								}
								break;
							case CBOX:
								System.out.println("Crypto Device is CBox");
								try{
									HSMPool hsmPool = HSMPool.getPool();
									// Pool size, server list and both timeouts come from the
									// profile, and the pool is initialized before the CBoxManager
									// is constructed.
									hsmPool.initialize(profile.getConnectPoolSize(), profile.getServer(), profile.getConnectTimeout(), profile.getServiceTimeout());
									instance = new CBoxManager(new CBoxDevice());
								} catch(Exception e){
									e.printStackTrace();
									throw new CryptoException("密码盒子设备初始化连接失败: " + e.getMessage());
								}
								break;
							case UKEY:
								System.out.println("Crypto Device is USBKey");
			                    try{
			                        instance = new UKeyManager(new UKeyDevice());
			                    } catch(Exception e){
			                        throw new CryptoException("USBKey设备初始化失败: " + e.getMessage());
			                    }
								break;
							default:
								break;
							}
					} catch (Exception e) {
						// Any failure, including the CryptoExceptions thrown above, ends here with
						// instance still null so a retry is possible. It is rethrown with the
						// device-type prefix, using toString when the message is null.
						instance = null;
						throw new CryptoException("识别设备类型异常: " + (e.getMessage()== null?e.toString():e.getMessage()));
					}
                }
            }
        }
        return instance;
    }
	
	 /**
     * 硬件加密设备管理工厂
     * 
     * 密码盒子：返回CBoxManager用于管理密码盒子设备
     * USBKey：返回UKeyManager用于管理usbkey设备
     * 
     * @param args
     *  根据实际的参数类型判定使用哪中类型的硬件设备
     *      usbkey 参数类型为 activity 或为空,密码盒子参数类型为字符串
     *          例如：通过app入口Activity使用usbkey参数为：Activity activity
     *          例如：通过app入口Activity使用密码盒子参数为：String str 格式为"ip:port"
     * @return 安全管理器
     * @throws CryptoException 获取稳健设备异常 brief 抛出异常信息
     */
	public static ISDSManager getInstance(Object args) throws CryptoException{
		if(instance == null){
			synchronized(MGRFactory.class){
				if(instance == null){
					try {
						if (args instanceof String){
							System.out.println("Crypto Device is CBox");
							int port = Profile.DEFAULT_CONN_PORT;
							String host = (String) args;
							// Without a colon, the whole string is the host and the default port
							// applies. For "box:9000", host becomes "box" and port 9000. A
							// non-numeric port makes parseInt throw, and the outer catch wraps
							// that.
							if (host.contains(":")){
								String[] ips = host.split(":");
								host = ips[0];
								port = Integer.parseInt(ips[1]);
							}
							try{
								List<HSMInfo> list = new ArrayList<HSMInfo>();
								list.add(new HSMInfo(host,port,""));
								HSMPool hsmPool = HSMPool.getPool();
								// Only the single parsed host goes into the pool, with Profile
								// defaults for pool size and both timeouts.
								hsmPool.initialize(Profile.DEFAULT_CONNECT_POOLSIZE, list, Profile.DEFAULT_CONNECT_TIMEOUT, Profile.DEFAULT_SERVICE_TIMEOUT);
								instance = new CBoxManager(new CBoxDevice());
							} catch(Exception e){
								throw new CryptoException("密码盒子设备初始化连接失败: " + (e.getMessage() == null?e.toString():e.getMessage()));
							}
						}else if ((args instanceof Activity)||(args == null)){
							System.out.println("Crypto Device is USBKey");
							try{
								instance = new UKeyManager(new UKeyDevice(args), args);
							} catch(Exception e){
								throw new CryptoException("USBKey设备初始化失败: " + e.getMessage());
							}
						}else {
							// args cannot be null here, because null was taken by the branch
							// above.
							throw new CryptoException("不支持参数类型: " + args.getClass().getName());
						}
						
					} catch (Exception e) {
						instance = null;
						throw new CryptoException("识别设备类型异常: " + (e.getMessage()== null?e.toString():e.getMessage()));
					}
                }
            }
        }
        return instance;
    }
	 
	 
	public static void main(String[] args) throws Exception {
		// Uses the profile-driven getInstance, so the device type comes from configuration.
		ISDSManager manager = getInstance();
		manager.generateRsaKeyPair(3,1024);
		manager.generateSm2KeyPair(8);
		testKeyStatus();
	}
	
	public static void testKeyStatus() throws CryptoException{
		// Takes the ISDSCrypto from SDSFactory, not from the manager built in main.
		ISDSCrypto crypto = SDSFactory.getInstance();
		int[] rsaState = crypto.getKeyStatus(GlobalData.SGD_RSA);
		// Array position i is reported as key number i+1, the same number passed to
		// getCertArrayBytes. Certificates are fetched only for slots whose state is above zero.
		for (int i=0; i<rsaState.length; i++){
			System.out.print((i+1) + " : " + rsaState[i]);
			if (rsaState[i]>0) {
				byte[] certData = null;
				certData = crypto.getCertArrayBytes(i + 1, GlobalData.SGD_RSA);
				if (certData!=null) System.out.print(" : " + ByteUtil.bytes2hex(certData));
			}
			System.out.println();
		}

		System.out.println("-------------------");

		int[] smState = crypto.getKeyStatus(GlobalData.SGD_SM2);
		for (int i=0; i<smState.length; i++){
			System.out.print((i+1) + " : " + smState[i]);
			if (smState[i]>0) {
				byte[] certData = null;
				certData = crypto.getCertArrayBytes(i + 1, GlobalData.SGD_SM2);
				if (certData!=null) System.out.print(" : " + ByteUtil.bytes2hex(certData));
			}
			System.out.println();
		}
	}
	
}
