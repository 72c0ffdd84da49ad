/*
 * Main is the Swing window of a USB-key certificate tool and the program's entry point. A static
 * block registers a JCE provider, and the constructor then runs three steps in order. readIni
 * loads logging and config.ini and builds the SKF service into the static INSTANSE. InitView sizes
 * the frame, adds the certificate page and tries to install a tray icon. A USR2 signal handler is
 * registered last. The static fields are written by readIni and InitView and read by other
 * classes.
 */
package com.pelteria.ukeytool;

import com.pelteria.jce.provider.JKunitrustProvider;
import com.pelteria.ukeytool.common.signal.USR2SignalHandler;
import com.pelteria.ukeytool.common.util.DirUtil;
import com.pelteria.ukeytool.common.util.StrUtils;
import com.pelteria.ukeytool.page.IndexPage;
import com.pelteria.ukeytool.service.UKeyService;
import com.pelteria.ukeytool.service.skf.SKFUkeyService;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Security;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import sun.misc.Signal;

public class Main extends JFrame {
	private static final long serialVersionUID = 1L;
	public static final String MY_VERSION = "1.0.0.0";

	static {
		// Runs once when the class loads, so the provider is registered before any Main is built
		// and before certificates are parsed.
		Security.addProvider(new JKunitrustProvider());
	}


	private static final Logger logger = Logger.getLogger(Main.class);
	private static final int WIDTH = 510;
	private static final int HEIGHT = 370;

	public static String TITLE = "UKEY管理工具";
	public static String VERSION = "1.0.0";
	/**
	 * Taken from FILTEREMPTY; Boolean.parseBoolean gives false for a missing key or any value
	 * other than "true" in any case.
	 */
	public static boolean isFilterEmpty = false;
	/**
	 * Set to true when the close button ends the process because no tray icon could be installed.
	 */
	public static boolean isKill = false;

	/**
	 * Shared service built by readIni; each new Main replaces it.
	 */
	public static UKeyService INSTANSE;

	public Main() {
		readIni();
		InitView();
		// Lets an external USR2 signal show the window again after it was hidden to the tray.
		Signal.handle(new Signal("USR2"), new USR2SignalHandler(this));
	}

	private void readIni() {
		// Logging is configured first, so this debug line and the later errors go to the
		// configured appenders.
		PropertyConfigurator.configure(DirUtil.getCfg() + "log4j.properties");
		logger.debug("初始化日志系统成功");
		String libFile = null;
		try {
			Properties prop = new Properties();
			try (InputStreamReader in = new InputStreamReader(
					new FileInputStream(DirUtil.getCfg() + "config.ini"), "utf-8")) {
				prop.load(in);
			}
			libFile = (String) prop.get("LIB");
			// A blank or missing LIB ends the process with status 0 before any window is built.
			if (StrUtils.isBlank(libFile)) {
				logger.error("配置信息不存在[LIB]");
				System.exit(0);
			}
			// A relative path is resolved against the root by dropping only the dot, e.g.
			// "./lib/k.so" with root "/opt/app" gives "/opt/app/lib/k.so".
			if (libFile.startsWith(".")) {
				libFile = DirUtil.getRoot() + libFile.substring(1);
			}
			// These keys are read without defaults, so a missing key leaves null, which the title
			// then shows as "null".
			TITLE = (String) prop.get("TITLE");
			VERSION = (String) prop.get("VERSION");
			isFilterEmpty = Boolean.parseBoolean((String) prop.get("FILTEREMPTY"));
		} catch (IOException e) {
			// Construction goes on after a read failure, so libFile may still be null when the
			// service is built.
			logger.error("加载配置文件失败:" + e.getMessage(), e);
		}
		INSTANSE = new SKFUkeyService(libFile);
	}

	private void InitView() {
		this.setSize(WIDTH, HEIGHT);

		// Uses the values readIni just loaded, so readIni must run before InitView.
		this.setTitle(TITLE + "-" + VERSION);

		// 窗口不可调整大小
		this.setResizable(false);
		// Called after setSize, so the final size is centred on the screen.
		this.setLocationRelativeTo(null);
		JFrame.setDefaultLookAndFeelDecorated(true);
		// With no layout manager, each child needs explicit bounds, as the page gets below.
		this.setLayout(null);
		
		// 设置图标
		this.setIconImage(new ImageIcon(DirUtil.getRes() + "logo.png").getImage());
		if (JOptionPane.getRootFrame() != null) {
			JOptionPane.getRootFrame().setIconImage(new ImageIcon(DirUtil.getRes() + "logo.png").getImage());
		}

		// The page is 9 px narrower and 33 px shorter than the frame, leaving room for the frame's
		// borders and title bar.
		IndexPage index = new IndexPage(WIDTH - 9, HEIGHT - 33, this);
		index.setBounds(1, 1, WIDTH - 9, HEIGHT - 33);
		Border border = BorderFactory.createLineBorder(new Color(0xCCCCCC));
		border = BorderFactory.createTitledBorder(border, "证书");
		index.setBorder(border);
		this.add(index);

		// 启动系统托盘
		if (SystemTray.isSupported()) {
			// 定义一个托盘图标
			TrayIcon icon = new TrayIcon(new ImageIcon(DirUtil.getRes() + "sys.png").getImage());
			// 定义右键托盘菜单条
			PopupMenu menu = new PopupMenu();
			// 定义关闭
			MenuItem exitMenu = new MenuItem("exit");
			exitMenu.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Ends the JVM from the tray; while the tray is active the close button keeps
					// JFrame's default of hiding the window.
					System.exit(0);
				}
			});
			exitMenu.setFont(new Font("宋体", Font.PLAIN, 15));
			menu.add(exitMenu);
			// 托盘图标自动大小
			icon.setImageAutoSize(true);
			icon.setPopupMenu(menu);
			// 点击图标显示窗口
			icon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A click on the tray icon brings back a hidden window.
					Main.this.setVisible(true);
				}
			});
			try {
				SystemTray.getSystemTray().add(icon);
			} catch (AWTException e) {
				// 点击右上角关闭按钮退出
				this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				isKill = true;
				logger.error("添加系统托盘失败", e);
			}
		} else {
			// 点击右上角关闭按钮退出
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			isKill = true;
		}
	}

	public static void main(String[] args) {
		new Main().setVisible(true);
	}
}
