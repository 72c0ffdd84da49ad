package com.pelteria.wsocket.service;

import com.pelteria.wsocket.bean.DeviceEvent;
import com.pelteria.wsocket.bean.Response;

import java.util.Map;

/**
 * Contract for the USB key operations. Each SOF_ method reads its inputs from the map under the
 * REQ_ keys below and returns its outputs under the RESP_ keys, as each method's doc lists them.
 */
public interface UkeyService {
    /**
     * Container types passed as "type" to the container and certificate methods. The same ints 1
     * and 2 also stand for other things in TYPE_CERT_VER, TYPE_ALG_SIGN and TYPE_ALG_ENC_*, so a
     * value only has meaning together with the method that reads it.
     */
    public static final int TYPE_CON_SIGN = 1; //签名容器
    public static final int TYPE_CON_ENC = 2; //加密容器

    /**
     * Field selectors for the "type" of SOF_GetCertInfo. Values 3 and 4 are skipped, so the set is
     * not a contiguous range and cannot be walked by counting from 1 to 8.
     */
    public static final int TYPE_CERT_VER = 1; //证书版本
    public static final int TYPE_CERT_SERIAL = 2; //证书序列号
    public static final int TYPE_CERT_ISSDN = 5; //证书颁发者
    public static final int TYPE_CERT_DATE = 6; //证书有效期
    public static final int TYPE_CERT_SUBDN = 7; //证书主题
    public static final int TYPE_CERT_PUBKEY = 8; //证书公钥值

    /**
     * Attribute ids for device info, written in hex: 0x203 is 515, 0x204 is 516 and 0x208 is 520.
     * Keep the hex form when comparing them with other sources.
     */
    public static final int TYPE_DEV_LABEL = 0x00000203; //设备标签
    public static final int TYPE_DEV_PROCS = 0x00000204; //制造商名称
    public static final int TYPE_DEV_SN = 0x00000208; //设备序列号

    /**
     * Values for "type" in SOF_GetAllSupportAlg: 1 lists signature algorithms and 2 lists
     * asymmetric encryption algorithms.
     */
    public static final int TYPE_ALG_SIGN = 1; //非对称算法-签名
    public static final int TYPE_ALG_ENC = 2; //非对称算法-加密

    /**
     * Combined hash-and-signature ids used as "alg" when signing and verifying. They are compared
     * as whole ints, for example 0x00010004 is 65540.
     */
    public static final int TYPE_ALG_SIGN_SHA1_RSA = 0x00010002; //sha1-rsa
    public static final int TYPE_ALG_SIGN_SHA256_RSA = 0x00010004; //sha256-rsa
    public static final int TYPE_ALG_SIGN_SM3_SM2 = 0x00020201; //sm3-sm2

    /**
     * Encryption ids are 1 and 2, the same numbers as TYPE_ALG_SIGN and TYPE_ALG_ENC, so the key
     * they arrive under decides which group is meant.
     */
    public static final int TYPE_ALG_ENC_3DES_RSA = 0x00000001; //3des-rsa
    public static final int TYPE_ALG_ENC_SM4_SM2= 0x00000002; //sm4-sm2

    /**
     * SOF_VerifySignedMessage uses "indata" as the original data only when type is
     * TYPE_P7_NO_SOUCE. With TYPE_P7_SOURCE the original data is carried inside the envelope.
     */
    public static final int TYPE_P7_SOURCE = 0; //P7信封包含原文
    public static final int TYPE_P7_NO_SOUCE = 1; //P7信封不包含原文

    /**
     * Name of the device plug notification. It is a literal string, so its spelling and case have
     * to stay exactly as they are.
     */
    public static final String CMD_DEVCHANGE = "SOF_DevicePlugMessage";

    /**
     * Map keys are case-sensitive. Some method docs write names capitalized, such as Containername
     * or Appath, but every key constant here is lowercase.
     */
    public static final String REQ_CONTAINERNAME = "containername";
    public static final String REQ_TYPE = "type";
    public static final String REQ_PIN = "pin";
    public static final String REQ_OLDPASSWD = "oldpasswd";
    public static final String REQ_NEWPASSWD = "newpasswd";

    /**
     * Several request and response keys share one string: "cert", "signature", "alg", "filelist"
     * and "content". Changing one constant on its own splits keys that currently match.
     */
    public static final String REQ_CERT = "cert";
    public static final String REQ_OID = "oid";
    public static final String REQ_INDATA = "indata";
    public static final String REQ_SIGNATURE = "signature";
    /**
     * Per the method docs, infile and outfile are file names, not file contents.
     */
    public static final String REQ_INFILE = "infile";
    public static final String REQ_OUTFILE = "outfile";
    public static final String REQ_MESSAGEDATA = "messagedata";
    public static final String REQ_LEN = "len";
    public static final String REQ_ALG = "alg";
    public static final String REQ_DEVPATH = "devpath";
    public static final String REQ_APPNAME = "appname";

    /**
     * Inputs for SOF_CreateApp: the admin and user PINs, each with its own retry count.
     */
    public static final String REQ_ADMINPIN = "adminpin";
    public static final String REQ_ADMINCOUNT = "admincount";
    public static final String REQ_USERPIN = "userpin";
    public static final String REQ_USERCOUNT = "usercount";
    /**
     * The key is spelled "appath" and is a different key from "appname". It is what SOF_CreateApp
     * returns and what the file, container and login methods take.
     */
    public static final String REQ_APPATH = "appath";
    public static final String REQ_FILENAME = "filename";
    public static final String REQ_SIZE = "size";
    /**
     * Offset and len or size describe the raw bytes, while "content" holds those bytes
     * base64-encoded. For example, 3 raw bytes become 4 base64 characters.
     */
    public static final String REQ_OFFSET = "offset";
    public static final String REQ_CONTENT = "content";
    /**
     * Per SOF_PatchFileDelete's doc, "filenames" holds a JSON array of several file names in one
     * string.
     */
    public static final String REQ_FILENAMES = "filenames";
    public static final String REQ_FILELIST = "filelist";

    /**
     * RESP_VERSION and RESP_CERT_VER share the value "version", so a response holding both would
     * overwrite one with the other.
     */
    public static final String RESP_VERSION = "version";
    public static final String RESP_COUNT = "count";
    public static final String RESP_CERTLIST = "certlist";
    public static final String RESP_DEVLIST = "devlist";
    public static final String RESP_APPLIST = "applist";
    public static final String RESP_FILELIST = "filelist";
    public static final String RESP_CERT = "cert";
    public static final String RESP_VALUE = "value";
    public static final String RESP_LABEL = "label";
    /**
     * The key is spelled "ventor" and carries the manufacturer value. Clients read it under this
     * exact spelling.
     */
    public static final String RESP_VENTOR = "ventor";
    public static final String RESP_SN = "sn";
    public static final String RESP_ALGLIST = "alglist";
    public static final String RESP_ALG = "alg";
    public static final String RESP_SIGNATURE = "signature";
    public static final String RESP_OUTDATA = "outdata";
    public static final String RESP_RANDOM = "random";
    /**
     * Outputs of SOF_GetPinRetryCount: the remaining tries, the maximum number of tries, and
     * whether the PIN is still the initial one.
     */
    public static final String RESP_RETRYCOUNT = "retrycount";
    public static final String RESP_MAXCOUNT = "maxcount";
    public static final String RESP_ISDEFAULT = "isdefault";

    /**
     * Output keys for certificate fields, matched to the TYPE_CERT_* selectors above.
     */
    public static final String RESP_CERT_VER = "version";
    public static final String RESP_CERT_SERIAL = "serial";
    public static final String RESP_CERT_ISSUER = "issuer";
    public static final String RESP_CERT_DATE = "date";
    public static final String RESP_CERT_SUBJECT = "subject";
    public static final String RESP_CERT_ALG = "alg";
    public static final String RESP_CONTENT = "content";






    /**
     * 获取版本(ver)
     * @param params
     * @return
     */
    public Response SOF_GetVersion(Map<String,Object> params);

    /**
     * 等待硬件事件
     * @param devChangeEvent 事件参数
     */
    public void waitForEvent(DeviceEvent devChangeEvent);

    /**
	 * 		随机数获取(ver)
	 * 		参数：
	 * 		count 		int		需要获取的随机数长度
	 * 		返回结果:
	 * 		random		String	需要获取的随机数
	 * @param params
	 * @return
	 */
	public Response SOF_GetRandom(Map<String,Object> params);

	/**
	 * 		获取设备支持算法(ver)
	 * 		参数:
	 * 		devpath		String	制定设备路径
	 * 		type		int		算法类型 1签名算法 2非对称加密算法
	 *  	返回结果:
	 *  	count		int		支持算法总数
	 *      alglist		JSONArray
	  	算法列表
	 *     	alg			int		算法列表
	 *
	 * @param params
	 * @return
	 */
	public Response SOF_GetAllSupportAlg(Map<String, Object> params);

    /**
     * 设置计算设备(ver)
     * @param params
     * @return
     */
	public Response SOF_SetAlgMethod(Map<String, Object> params);

    /**
     *   	获取当前设备(ver)
     * 		返回结果:
     * 		alg		int		
     * @param params
     */
	public Response SOF_GetAlgMethod(Map<String, Object> params);

    /**
	 *  	获取设备列表(ver)
	 *  	参数:
	 *  	返回结果:
	 *   	count		int		设备总数
	 *   	devlist 		JSONArray	设备列表
	 *   	item							设备列表
	 *   		devpath		String	设备路径 
	 *  		  	
	 *  	
	 * @param params
	 * @return
	 */
	public Response SOF_GetDevList(Map<String, Object> params);

    /**
     * 		获取指定设备信息(ver) 
     * 		参数：
     *      devpath 		String	设备路径
     *      返回结果：
     * 		label			String	设备标签
     * 		ventor			String	制造商信息	
     * 		sn				String	设备序列号
     * @param params
     * @return
     */
	public Response SOF_GetDeviceInfo(Map<String, Object> params);

    /**
     * 		新建应用(ver)
     * 		参数：
     * 		devpath			String		设备路径
     * 		appname			String		应用名称
     * 		adminpin		String		管理员口令	
     * 		admincount		int			管理员口令重试次数
     * 		userpin			String		用户口令
     * 		usercount		int			用户口令重试次数
     * 		返回结果:
     * 		appath			String		应用路径
     * @param params
     * @return
     */
    public Response SOF_CreateApp(Map<String, Object> params);

    /**
	 * 		获取指定设备应用列表(ver)
	 * 		参数
	 * 		devpath			String	指定设备路径
	 * 		返回结果:
	 * 		applist			JSONArray 	应用列表
	 * 		item
	 *  	appname 		String  	应用名称
	 * @param params
	 * @return
	 */
	public Response SOF_GetAppList(Map<String, Object> params);

    /**
	 * 		设备认证(ver)
	 * 		参数：
	 * 		appath			String	应用路径
	 * 		pin				String	应用口令
	 * 		返回结果：
	 * 		waittime		int		
	 * @param params
	 * @return
	 */
	public Response SOF_Login(Map<String, Object> params);

    /**
	 * 		修改应用口令(ver)
	 * 		参数：
	 * 		appath			String	待修改口令的路径
	 * 		oldpasswd		String  原口令
	 * 		newpasswd		String	新口令
	 * 
	 * 		返回结果：
	 * @param params
	 * @return
	 */
	public Response SOF_ChangePassWd(Map<String, Object> params);

    /**
     * 		获取应用口令重试次数(ver)
     * 		appath			String	应用路径
     * 		type			int		应用口令类型
     * 		返回结果:
     * 		retrycount		int 	剩余口令次数
     * 		maxcount		int 	最大口令重试次数
     * 		isdefault		boolean 是否是初始口令
     * @param params
     * @return
     */
    public Response SOF_GetPinRetryCount(Map<String, Object> params);

    /**
	 * 		获取指定路径文件列表(ver)
	 * 		参数
	 * 		appath			String	应用路径
	 * 		返回结果：
	 * 		count			int		文件数量
	 * 		filelist		JSONArray		文件列表
	 * 		item
	 * 		filename		String	文件名
	 * 		size			int		文件大小
	 * 		type			bit		文件操作类型
	 * @param params
	 * @return
	 */
	public Response SOF_GetFileList(Map<String, Object> params);

    /**
     * 		创建文件(ver)
     * 		参数：
     * 		appath			String	新建文件路径
     * 		filename		String	新建文件名
     * 		size			int		文件大小
     * 		type			bit		操作选项
     * 		返回结果：
     * @param params
     * @return
     */
    public Response SOF_CreateFile(Map<String, Object> params);

    /**
	 * 		向目标文件写入数据(ver)
	 * 		参数：
	 * 		appath			String		应用路径
	 * 		filename		String		文件名
	 * 		offset 			int			偏移值
	 * 		content			String		写入数据base64编码
	 * 		len 			int			写入数据长度
	 * 		返回结果：
	 * @param params
	 * @return
	 */
	public Response SOF_FileWrite(Map<String, Object> params);

    /**
	 * 		从文件读取指定长度数据(ver)
	 * 		参数：
	 * 		appath			String	应用路径
	 * 		filename		String	文件名
	 * 		offset			int		写入偏移值
	 * 		len				int		读取数据长度
	 * 		返回结果：
	 * 		content			String	读取数据base64编码
	 * @param params
	 * @return
	 */
	public Response SOF_FileRead(Map<String, Object> params);

    /**
	 * 		删除文件(ver)
	 * 		参数：
	 * 		appath			String	应用路径
	 * 		filename		String	文件名
	 * 		返回结果：
	 * @param params
	 * @return
	 */
	public Response SOF_FileDelete(Map<String, Object> params);

    /**
	 * 		创建容器(ver)
	 * 		参数：
	 * 		appath			String	应用路径
	 * 		containername	String	容器名称
	 * 		type			int		容器类型
	 * 		返回结果：
	 * @param params
	 * @return
	 */
	public Response SOF_CreateContainer(Map<String, Object> params);

    /**
	 * 		获取证书（或容器）列表
	 * 		参数：
	 * 		appath			String	应用路径
	 * 		type			int		列表类型
	 * 		返回结果：
	 * 		count			int		将获得的数量
	 * 		certlist		JsonArray 证书（或容器）为BASE64编码的证书原文 
	 *		item 
	 *		cert			String	证书或容器
	 * @param params
	 * @return
	 */
	public Response SOF_GetUserList(Map<String, Object> params);

    /**
     *    获取容器证书(ver)
     * 		参数：
     * 		appath			String	应用路径
     * 		containername	String	容器名称
     * 		type			int		容器类型
     * 		返回结果：
     * 		cert			String	证书数据经base64编码
     * @param params
     * @return
     */
    public Response SOF_ExportUserCert(Map<String, Object> params);

    /**
	 * 		获取证书基本信息
	 * 		参数：
	 * 		cert			String		证书数据base64编码
	 * 		type			int			待获取的字段类型
	 * 		返回结果：
	 * 		value			String		值
	 * @param params
	 * @return
	 */
	public Response SOF_GetCertInfo(Map<String, Object> params);

    /**
	 * 		获取扩充证书信息
	 * 		参数：
	 *  	cert			String	证书base64编码
	 *  	oid				String	扩充项的oid值
	 *  	返回结果：
	 *  	value			String	BASE64值编码
	 * @param params
	 * @return
	 */
	public Response SOF_GetCertInfoByOid(Map<String, Object> params);

    /**
	 * 		P1签名操作
	 * 		params
	 * 		containername		String		容器名称
	 * 		signature			String		哈希值base64编码
	 * 		alg		int		杂凑算法与签名算法组合
	 * 		返回结果：
	 * 		outdata				String		签名值(Base64编码)
	 * @param params
	 * @return
	 */
	public Response SOF_SignData(Map<String, Object> params);

    /**
	 * 		签名验证
	 * 		params
	 * 		cert				String		公钥证书(Base64编码)
	 * 		indata				String		hash值(Base64编码)
	 * 		signature			String		签名值
	 * 		alg					int			杂凑算法
	 * 		返回结果:
	 * @param params
	 * @return
	 */
	public Response SOF_VerifySignedData(Map<String, Object> params);

    /**
	 *       签名文件
	 * 		params
	 * 		containername		String		签名容器名称
	 * 		infile				String		原文
	 * 		alg		int		算法
	 *
	 * 		返回结果:
	 * 		signature			String		文件签名值
	 * @param params
	 * @return
	 */
	public Response SOF_SignFile(Map<String, Object> params);

    /**
	 *  	验证签名文件
	 * 		params
	 * 		cert				String		证书公钥(Base64编码) 用于验签
	 * 		infile				String		明文文件名
	 * 		signature			String		签名值
	 * 		alg		int		算法
	 *
	 * 		返回结果:
	 * @param params
	 * @return
	 */
	public Response SOF_VerifySignedFile(Map<String, Object> params);

    /**
	 * 		加密数据
	 * 		params
	 * 		cert				String		加密证书(Base64编码) 用于加密
	 * 		alg		int			   加密算法
	 * 		indata				String		加密数据(Base64编码)
	 * 	
	 * 		返回数据:
	 * 		outdata				String		加密结果(Base64编码)
	 * @param params
	 * @return
	 */
	public Response SOF_EncryptData(Map<String, Object> params);

    /**
     * 		解密数据
     * 		params
     * 		containername		String		容器名称 用户证书
     * 		alg		int		加密算法
     * 		indata				String		待解密数据(Base64编码)
     *
     * 		返回数据:
     * 		outdata				String		解密结果Base64编码
     * @param params
     * @return
     */
    public Response SOF_DecryptData(Map<String, Object> params);

    /**
	 * 		加密文件
	 * 		params
	 * 		cert				String		证书(Base64编码)
	 * 		alg		int		加密算法
	 * 		infile				String		原文件名
	 * 		outfile				String		密文件名
	 * @param params
	 * @return
	 */
	public Response SOF_EncryptFile(Map<String, Object> params);

	/**
	 * 		解密文件
	 * 		params
	 * 		containername		String		加密容器名称
	 * 		alg		int		加密算法
	 * 		infile				String		待解密文件名
	 * 		outfile				String		解密后文件名
	 * @param params
	 * @return
	 */
	public Response SOF_DecryptFile(Map<String, Object> params);

	/**
	 * 		消息签名
	 * 		params
	 * 		containername		String		签名容器名称
	 * 		alg		int			摘要算法
	 * 		indata				String		待签名数据(Base64编码)
	 * 		返回结果:
	 * 		signature			String		P7签名值(Base64编码)
	 * @param params
	 * @return
	 */
	public Response SOF_SignMessage(Map<String, Object> params);

    /**
     * 		验证签名消息
     * 		params
     * 		signature			String		p7签名值(Base64编码)
     * 		type				int			数据源标示
     * 		indata				String		原文base64编码(Type为TYPE_P7_NO_SOUCE时使用)
     * 		alg		int			杂凑算法
     * 		返回数据
     * 		outdata				String		验签后的原文
     * @param params
     * @return
     */
    public Response SOF_VerifySignedMessage(Map<String, Object> params);

    /**
     * 		创建P10证书请求(ver)
     * 		应用Appname下容器的密钥对生成PKCS#10证书请求
     * 		Params
     * 		Containername		String		容器名
     * 		Alg					int			申请证书密钥的算法
     * 		Subject				String		主题项
     * 		返回数据
     * 		Content				String		P10证书内容，base64编码
     * @param params
     * @return
     */
    public Response SOF_GetP10(Map<String, Object> params);

    /**
	 * 		导入证书／解密并导入P7证书链
	 * 		Params
	 * 		Indata				String		输入数据或证书信任链，base64编码
	 * 		alg		Int			加密算法
	 * 		Type				Int			导入类型
	 * 		Containername		String		输入的容器名称
	 * @param params
	 * @return
	 */
	public Response SOF_ImportCert(Map<String, Object> params);

	/**
	 * 		分段数据写入
	 * 		Params
	 * 		size				Int			数据长度
	 * 		Appath				String		文件所在应用路径
	 * 		filename			String		文件名
	 * 		content				String		写入数据，base64编码
	 * 		offset				Int			偏移值
	 * @param params
	 * @return
	 */
	public Response SOF_PatchFileWrite(Map<String, Object> params);

	/**
	 * 		删除DP文件
	 * 		Params
	 * 		appath				String		文件所在应用路径
	 * 		filenames			String		json数组的多个文件名
	 * @param params
	 * @return
	 */
	public Response SOF_PatchFileDelete(Map<String, Object> params);
}
