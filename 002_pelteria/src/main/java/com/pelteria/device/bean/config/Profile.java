/*
 * Loads the program's device settings once from an INI-style file and hands them out as one shared
 * Profile. getInstance searches a fixed list of places for the file, then loadConfig reads each
 * setting through getValue, which rereads the file for every key. The log file and level are
 * applied to the shared logger first, so the messages for every later setting go through them. The
 * device type, up to MAX_CBOX_COUNT server entries, the two timeouts, the pool size and the
 * keystore flag follow. Each takes its default when its key is absent, and loading stops with
 * ParseConfigException when a number or device name does not parse.
 */
package com.pelteria.device.bean.config;

import com.pelteria.dbg.Debug;
import com.pelteria.device.CType;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.socket.bean.HSMInfo;
import com.pelteria.device.util.StringEx;
import com.pelteria.util.JarUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

@SuppressWarnings("unused")
public class Profile {

	/**
	 * CBox 最大配置数目
	 */
	public static int MAX_CBOX_COUNT = 10;

	/**
	 * 默认连接端口
	 */
	public static int DEFAULT_CONN_PORT = 8888;

	/**
	 * Password given to a server entry whose section has no passwd key.
	 */
	public static String DEFAULT_CONN_PASSWORD = "11111111";

	/**
	 * 默认配置文件路径
	 */
	static final String DEFAULT_INI_FILE = "/cbox.ini";

	/**
	 * 默认Log日志路径
	 */
	static final String DEFAULT_LOG_DIR = "/cbox";

	/**
	 * 默认Log日志文件
	 */
	static final String DEFAULT_LOG_FILE = "/cbox.log";

	/**
	 * 默认Log日志级别 1
	 */
	static final int DEFAULT_LOG_LEVEL = 1;

	/**
	 * 默认连接超时时间 30秒
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 30;

	/**
	 * 默认服务超时时间 30秒
	 */
	public static final int DEFAULT_SERVICE_TIMEOUT = 30;

	/**
	 * 默认连接池大小
	 */
	public static final int DEFAULT_CONNECT_POOLSIZE = 10;

	/**
	 * 默认不支持Keystore从密码机导入密钥
	 */
	static final boolean DEFAULT_KSLOAD_SUPPORT = false;

	/**
	 * 密码机标记
	 */
	static final String CBOX = "CBOX";

	static final String HSMM = "HSM";

	static final String CARD = "CARD";

	static final String SOFT = "SOFT";

	static final String UKEY = "UKEY";

	/**
	 * 默认设备
	 */
	static final String DEFAULT_DEV_NAME = HSMM;

	/**
	 * Taken from GlobalData when loading starts; it stays null in a profile that never loaded a
	 * file.
	 */
	private Logger logger = null;

	/**
	 * Connect timeout, service timeout and pool size stay 0 until loadConfig sets them from the
	 * file or from the defaults.
	 */
	private int connect = 0;

	private int service = 0;

	private int poolsize = 0;

	/**
	 * Set by loadConfig from the Device section, or to SOFT by getInstance when no file exists.
	 */
	private CType deviceType;

	private boolean ksLoadKey = false;

	/**
	 * One entry per [CBOXn] section that has an ip, in section-number order; loadConfig only
	 * appends to it.
	 */
	private List<HSMInfo> server = new ArrayList<HSMInfo>();

	public boolean isKsLoadKey() {
		return ksLoadKey;
	}

	public int getConnectTimeout() {
		return connect;
	}

	public int getServiceTimeout() {
		return service;
	}

	public int getConnectPoolSize() {
		return poolsize;
	}

	public CType getDeviceType() {
		return deviceType;
	}

	/**
	 * Returns the list itself, not a copy, so a caller that changes it changes the shared profile.
	 */
	public List<HSMInfo> getServer() {
		return server;
	}

	@Override
	public String toString() {
		return "Profile [connect=" + connect + ", service=" + service
				+ ", poolsize=" + poolsize + ", deviceType=" + deviceType
				+ ", server=" + server + "]";
	}

	/**
	 * <p>
	 * 寻找配置文件
	 * </p>
	 * 
	 * @return 找到的配置文件路径, 未找到时为 null
	 */
	private static String findCoinfigFilePath() {
		// The first existing file wins, tried in this order: the two system-property directories,
		// the working directory, the path JarUtil reports, then fixed Unix and Windows
		// directories. Any exception during the search is printed and treated as not found.
		try {

			// 程序启动参数中指定的路径
			String path = System.getProperty("com.pelteria.jce.cfg.path") + DEFAULT_INI_FILE;

			if (new File(path).exists()) {
				return path;
			}

			path = System.getProperty("CBoxCfg") + DEFAULT_INI_FILE;

			if (new File(path).exists()) {
				return path;
			}

			// 当前工作文件夹
			path = "./" + DEFAULT_INI_FILE;

			if (new File(path).exists()) {
				return path;
			}

			// 当前jar文件路径
			JarUtil util = new JarUtil(JarUtil.class);

			path = util.getJarPath() + "/" + DEFAULT_INI_FILE;

			if (new File(path).exists()) {
				return path;
			}

			// 默认配置文件
			path = "/opt/cbsvs/cfg/" + DEFAULT_INI_FILE;

			if (new File(path).exists()) {
				return path;
			}

			// 默认配置文件
			path = "/etc/" + DEFAULT_INI_FILE;

			if (new File(path).exists()) {
				return path;
			}

			// 客户自定义路径
			path = "/opt/icbc/proxy/" + DEFAULT_INI_FILE;

			if (new File(path).exists()) {
				return path;
			}

			// 默认配置文件
			path = "c:/windows/system32/" + DEFAULT_INI_FILE;

			if (new File(path).exists()) {
				return path;
			}

			// Reported only when Debug has "all" switched on; the caller then falls back to the
			// SOFT device.
			if (Debug.isOn("all")) {
				System.out.println("没有找到配置文件, " + "当前工作路径为: " + new File(".").getAbsolutePath());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Shared instance, built by the first getInstance call that does not fail.
	 */
	private static Profile profile = null;

	/**
	 * When no file is found, the device falls back to SOFT and loadConfig never runs, so the
	 * timeouts and pool size stay 0. If loading throws, the exception is printed, the partly
	 * filled profile is dropped and an IllegalStateException is thrown, so the next call reads the
	 * file again.
	 */
	public static synchronized Profile getInstance() {

		if (profile == null) {
			// The method is already synchronized on Profile.class, so this block re-enters the
			// monitor the thread already holds.
			synchronized (Profile.class) {
				if (profile == null) {

					// The field is set before loading so the instance exists while the file is
					// read; since callers hold the lock, none of them can see it half filled.
					profile = new Profile();

					String path = findCoinfigFilePath();

					if (Debug.isOn("all")) {
						System.out.println("当前配置文件路径： " + path);
					}

					if (path == null) {
						profile.deviceType = CType.SOFT;
						profile.ksLoadKey = false;
					} else {
						try {
							profile.loadConfig(path);
						} catch (Exception e) {
							e.printStackTrace();
							profile = null;
							throw new IllegalStateException(e.getMessage(), e);
						}
					}
				}
			}
		}
		return profile;
	}

	private void loadConfig(String filePath) throws ParseConfigException {

		String path = null;

		// Handlers and the level are set on the shared GlobalData logger, so they affect every
		// user of that logger, and each load can add one more file handler.
		logger = GlobalData.logger;

		// ------------------------- log日志配置 ---------------------------

		String value = getValue(filePath, "ErrorLog", "logfile");

		// With no logfile key the log goes to /cbox/cbox.log, opened for appending; if the
		// directory or file cannot be made, the error is dropped and no file handler is added.
		if (value == null) {
			File file = new File(DEFAULT_LOG_DIR);
			file.mkdir();

			FileHandler fh = null;
			try {
				fh = new FileHandler("/cbox" + DEFAULT_LOG_FILE, true);
			} catch (SecurityException e) {
			} catch (IOException e) {
			}

			if (fh != null) {
				fh.setFormatter(new SimpleFormatter());
				logger.addHandler(fh);
			}
			logger.log(Level.INFO, "[ErrorLog] : logfile default");
		} else {
			FileHandler fh = null;
			try {
				// A relative name is placed in a CBox folder beside the configuration file; for
				// example, logfile = err.log in /opt/app/cbox.ini gives /opt/app/CBox/err.log.
				// Open failures are printed and leave the logger without a file handler.
				if (isFullPath(value)) {
					fh = new FileHandler(value, true);
				} else {
					File file = new File(getParentPath(filePath) + "/CBox");
					file.mkdir();
					
					path = getParentPath(filePath) + "/CBox/" + value;
					fh = new FileHandler(path, true);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (fh != null) {
				fh.setFormatter(new SimpleFormatter());
				logger.addHandler(fh);
			}
		}

		// The level is set before any other setting is logged, so it filters those messages; with
		// no key, level 1 maps to SEVERE and the INFO lines for later settings are not recorded.
		value = getValue(filePath, "ErrorLog", "level");

		if (value == null) {
			logger.setLevel(toLevel(DEFAULT_LOG_LEVEL));
			logger.log(Level.INFO,
					"[ErrorLog] : level = " + toLevel(DEFAULT_LOG_LEVEL)
							+ "[default]");
		} else {
			try {
				// A number outside 0 to 8 gives a null level, which leaves the logger inheriting
				// its parent's level instead of failing.
				logger.setLevel(toLevel(Integer.parseInt(value)));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "[ErrorLog] : level isn't number");
				throw new ParseConfigException(
						"[ErrorLog] : level isn't number");
			}

			// The value is parsed a second time only to print it; it already parsed above.
			logger.log(
					Level.INFO,
					"[ErrorLog] : level = "
							+ toLevel(Integer.parseInt(value)));
		}

		// ----------------------- 连接的加密设备 -------------------------
		value = getValue(filePath, "Device", "device");

		// Without a Device key the HSM device is assumed.
		if (value == null) {
			value = DEFAULT_DEV_NAME;
			logger.log(Level.INFO, "[Device] : device = " + value + "[default]");
		}

		// Any exception from the name lookup, whatever its cause, becomes a ParseConfigException
		// naming the value.
		try {
			deviceType = CType.valueOfWithoutCase(value);
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"[Device] : device = " + value + " not support");
			throw new ParseConfigException("[Device] : device = " + value
					+ " not support");
		}
		logger.log(Level.INFO, "[Device] : device = " + value);

		// ------------------- CBOX1 - CBOX{MAX_CBOX_COUNT} --------------------
		for (int i = 1; i <= MAX_CBOX_COUNT; i++) {
			String item = CBOX + i;

			String ip = getValue(filePath, item, "ip");

			if (ip == null) {
				logger.log(Level.CONFIG, "[" + item + "] : ip not found");
				continue;
			} else {
				logger.info("[" + item + "] : ip = " + ip);
			}

			// Only the masked form of the password is logged, whether it was read or defaulted.
			String passwd = getValue(filePath, item, "passwd");

			// 密码不写入日志
			if (passwd == null) {
				passwd = DEFAULT_CONN_PASSWORD;
				logger.info("[" + item + "] : passwd = ******[default]");
			} else {
				logger.info("[" + item + "] : passwd = ******");
			}

			value = getValue(filePath, item, "port");

			int port;

			if (value == null) {
				port = DEFAULT_CONN_PORT;
				logger.info("[" + item + "] : port = " + port + "[default]");
			} else {
				// The -1 is never kept: the parse either sets the port or the method throws.
				port = -1;
				try {
					port = Integer.parseInt(value);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "[" + item
							+ "] : port isn't number");
					throw new ParseConfigException("[" + item
							+ "] : port isn't number");
				}
				logger.info("[" + item + "] : port = " + port);
			}

			// Entries are added in section order, so CBOX1 comes first when present.
			HSMInfo info = new HSMInfo(ip, port, passwd);
			server.add(info);
		}

		// --------------------- 连接超时等待时间 ---------------------
		value = getValue(filePath, "Timeout", "connect");

		if (value == null) {
			connect = DEFAULT_CONNECT_TIMEOUT;
			logger.info("[Timeout] : connect = " + connect + "[default]");
		} else {
			try {
				connect = Integer.parseInt(value);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "[Timeout] : connect isn't number");
				throw new ParseConfigException(
						"[Timeout] : connect isn't number");
			}
			logger.info("[Timeout] : connect = " + connect);
		}

		// --------------------- 服务超时等待时间 ---------------------
		value = getValue(filePath, "Timeout", "service");

		if (value == null) {
			service = DEFAULT_SERVICE_TIMEOUT;
			logger.info("[Timeout] : service = " + service + "[default]");
		} else {
			try {
				service = Integer.parseInt(value);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "[Timeout] : service isn't number");
				throw new ParseConfigException(
						"[Timeout] : service isn't number");
			}
			logger.info("[Timeout] : service = " + service);
		}

		// --------------------- 连接池大小 ---------------------
		value = getValue(filePath, "ConnectionPool", "poolsize");

		if (value == null) {
			poolsize = DEFAULT_CONNECT_POOLSIZE;
			logger.info("[ConnectionPool] : poolsize = " + poolsize
					+ "[default]");
		} else {
			try {
				poolsize = Integer.parseInt(value);
			} catch (Exception e) {
				logger.log(Level.SEVERE,
						"[ConnectionPool] : poolsize isn't number");
				throw new ParseConfigException(
						"[ConnectionPool] : poolsize isn't number");
			}
			logger.info("[ConnectionPool] : poolsize = " + poolsize);
		}

		// ---------------------- Keystore加载密钥 -------------------------
		value = getValue(filePath, "KeyStore", "load");

		// Boolean.parseBoolean yields true only for the text true in any letter case; yes, 1 or a
		// typo all give false without an error.
		if (value == null) {
			ksLoadKey = false;
			logger.info("[KeyStore] : load = " + ksLoadKey + "[default]");
		} else {
			try {
				ksLoadKey = Boolean.parseBoolean(value);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "[KeyStore] : load isn't boolean");

				throw new ParseConfigException(
						"[KeyStore] : load isn't boolean");
			}
			logger.info("[KeyStore] : load = " + ksLoadKey);
		}
	}

	/**
	 * The file is reopened and scanned again for every key. Returns null when the file is missing,
	 * a read fails, or the key is not found. Section and key names match without case; the value
	 * is the text after the first '=', trimmed, in its own case. For example, "Port = 9000" gives
	 * "9000". A line with no '=' returns the whole line.
	 */
	private String getValue(String filePath, String item, String key)
			{

		String str = null;
		// The section name is wrapped in brackets, so CBOX1 is searched for as [CBOX1], in its
		// lowercase form.
		item = "[" + item + "]";

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(filePath)));
			String line;
			StringEx strex = null;

			boolean findItem = false;

			while ((line = br.readLine()) != null) {

				strex = new StringEx(line);

				// Blank lines are skipped first, which also guarantees that charAt(0) below has a
				// character to read.
				if ("".equals(line.trim())) {
					continue;
				}

				// Only a # in the first column marks a comment; an indented # line is still
				// examined.
				if (line.charAt(0) == '#') {
					continue;
				}

				// The header test comes first, so the header line itself is never taken as a key
				// line. Once the section is found, the first line containing the key text supplies
				// the value, and the next line containing [ ends the search with null.
				if (strex.contains(item.toLowerCase())) {
					findItem = true;
				} else if (findItem == true && strex.contains(key.toLowerCase())) {
					str = line.substring(line.indexOf("=") + 1);
					str = str.trim();
					break;
				} else if (findItem == true && strex.contains("[")) {
					break;
				}
			}

			br.close();

			return str;

		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
	
	// 获得父路径
	private String getParentPath(String filePath) {
		// Returns null when the path has no parent part, such as a bare file name.
		File f = new File(filePath);
		return f.getParent();
	}
	
	/**
	 * True for a path starting with / or one whose text from the second character starts with :\,
	 * as in C:\logs\err.log; logs/err.log gives false.
	 */
	private boolean isFullPath(String filePath) {
		
		StringEx path = new StringEx(filePath);
		
		if(path.startsWith("/")) {
			return true;
		} else if(path.contains(":\\") && path.substring(1).startsWith(":\\")) {
			return true;
		}
		
		return false;
	}

	/**
	 * Maps 0 to OFF and 1 to 8 through SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST and ALL;
	 * any other number gives null.
	 */
	private Level toLevel(int n) {
		Level level = null;

		switch (n) {
		case 0:
			level = Level.OFF;
			break;
		case 1:
			level = Level.SEVERE;
			break;
		case 2:
			level = Level.WARNING;
			break;
		case 3:
			level = Level.INFO;
			break;
		case 4:
			level = Level.CONFIG;
			break;
		case 5:
			level = Level.FINE;
			break;
		case 6:
			level = Level.FINER;
			break;
		case 7:
			level = Level.FINEST;
			break;
		case 8:
			level = Level.ALL;
			break;
		default:
			break;
		}
		return level;
	}

	/**
	 * Loads ./cbox.ini straight into a fresh profile, skipping the search and the shared instance,
	 * and prints the result; GlobalData.logger must already be set, since loadConfig logs through
	 * it.
	 */
	public static void main(String[] args) throws ParseConfigException {
		Profile profile = new Profile();
		profile.loadConfig("./cbox.ini");

		System.out.println(profile);

		System.out.println(true);
	}
}
