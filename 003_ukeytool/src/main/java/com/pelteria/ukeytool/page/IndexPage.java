/*
 * Builds the main panel: a tree of devices with their applications, containers and certificates on
 * the left, and a column of action buttons on the right. reflushData rebuilds the tree from
 * Main.INSTANSE.enumDevice and runs again after a refresh click, after a successful label or PIN
 * change, and on every device event. actionPerformed dispatches buttons by their text; the label
 * and PIN changes open modal dialogs that call back into setLabel and changePin, which forward to
 * Main.INSTANSE. The hasDevice flag and the selected node's path depth decide which buttons are
 * enabled and how actions find the selected device.
 */
package com.pelteria.ukeytool.page;

import com.pelteria.ukeytool.Main;
import com.pelteria.ukeytool.bean.AppBean;
import com.pelteria.ukeytool.bean.AppInfo;
import com.pelteria.ukeytool.bean.CertBean;
import com.pelteria.ukeytool.bean.CertItem;
import com.pelteria.ukeytool.bean.Container;
import com.pelteria.ukeytool.bean.ContainerBean;
import com.pelteria.ukeytool.bean.DeviceInfo;
import com.pelteria.ukeytool.bean.TreeBean;
import com.pelteria.ukeytool.common.exception.ServiceException;
import com.pelteria.ukeytool.common.util.DirUtil;
import com.pelteria.ukeytool.common.util.StrUtils;
import com.pelteria.ukeytool.page.adapter.CallBackAdapter;
import com.pelteria.ukeytool.page.adapter.DeviceEventRun;
import com.pelteria.ukeytool.page.adapter.MyTreeCellRenderer;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;

public class IndexPage extends JPanel implements ActionListener, CallBackAdapter, TreeSelectionListener {

	private static final long serialVersionUID = 1L;
	private Main content;
	private static final Logger logger = Logger.getLogger(IndexPage.class);

	private int width;

	private int height;

	private JTree tree;

	private DefaultMutableTreeNode root;

	private DefaultTreeModel treeModel;

	/**
	 * Set by reflushData; while it is false, valueChanged ignores selections so both
	 * selection-dependent buttons stay disabled.
	 */
	private boolean hasDevice = false;

	private JButton changePwd;

	private JButton showCert;

	private JButton showVersion;

	private JButton flush;

	/**
	 * initView must run before reflushData, which fills root through treeModel and enables or
	 * disables changePwd and showCert. The tree is filled before the DeviceEventRun, which gets
	 * this panel as its callback, is started on its own thread.
	 */
	public IndexPage(int width, int height, Main content) {
		this.width = width;
		this.height = height;
		this.content = content;
		initView();

		reflushData();

		event = new DeviceEventRun(this);
		new Thread(event).start();

		logger.debug("启动监听插拔事件线程成功");

	}

	private void initView() {
		this.setLayout(null); // 绝对布局
		// 树
		int treeWidth = getWidthPercent(60);
		int treeHeight = getHeightPercent(90);
		//按钮
		int btnWidth = getWidthPercent(27);
		int btnHeight = getHeightPercent(9);
		//间隔
		int gapWidth = width - treeWidth - btnWidth - 40;
		
		root = new DefaultMutableTreeNode("根节点");

		treeModel = new DefaultTreeModel(root);

		tree = new JTree(treeModel);
		tree.addTreeSelectionListener(this);
		// The root is hidden, so path counts are 2 for a device, 3 for an application, 4 for a
		// container and 5 for a certificate. valueChanged and showVersion rely on these depths.
		tree.setRootVisible(false);
		MyTreeCellRenderer render = new MyTreeCellRenderer();
		render.setFont(new Font("Source Han Sans SC Bold", Font.PLAIN, 16));
		render.setBorder(BorderFactory.createEmptyBorder());
		tree.setCellRenderer(render);
		tree.setRowHeight(25);

		JScrollPane treeScroll = new JScrollPane(tree);
		treeScroll.setBounds(20, 20, treeWidth, treeHeight);
		this.add(treeScroll);

		changePwd = new JButton("修改口令");
		changePwd.setBounds(treeWidth + gapWidth + 20, 20, btnWidth, btnHeight);
		changePwd.addActionListener(this);
		this.add(changePwd);

		
		showCert = new JButton("显示证书");
		showCert.setBounds(treeWidth + gapWidth + 20, btnHeight + 40, btnWidth, btnHeight);
		showCert.addActionListener(this);
		this.add(showCert);
		
		showVersion = new JButton("查看版本信息");
		showVersion.setBounds(treeWidth + gapWidth + 20, btnHeight + 90, btnWidth, btnHeight);
		showVersion.addActionListener(this);
		this.add(showVersion);
		
		flush = new JButton("刷新");
		flush.setBounds(treeWidth + gapWidth + 20, btnHeight + 140, btnWidth, btnHeight);
		flush.addActionListener(this);
		this.add(flush);

		JButton label = new JButton("修改标签");
		label.setBounds(treeWidth + gapWidth + 20, btnHeight + 190, btnWidth, btnHeight);
		label.addActionListener(this);
		this.add(label);

		JButton close = new JButton("关闭");
		close.setBounds(treeWidth + gapWidth + 20, btnHeight + 230, btnWidth, btnHeight);
		close.addActionListener(this);

		this.add(close);

		JLabel iconLabel = new JLabel(new ImageIcon(DirUtil.getRes() + "company.png"));
		iconLabel.setBounds(treeWidth + gapWidth + 15, btnHeight + 265, 130, 37);
		this.add(iconLabel);
		
		// Both buttons start disabled until a selection of the right depth enables them in
		// valueChanged.
		changePwd.setEnabled(false);
		showCert.setEnabled(false);
	}

	private int getWidthPercent(int percent) {
		// Percentage of the panel width, truncated. For example, width 500 and percent 27 give 135.
		return (int) (width * (percent / 100.00));
	}

	private int getHeightPercent(int percent) {
		return (int) (height * (percent / 100.00));
	}

	private void showCert() {
		Object obj = tree.getLastSelectedPathComponent();
		if (obj == null) {
			JOptionPane.showMessageDialog(this, "未选择设备", "显示证书", JOptionPane.ERROR_MESSAGE);
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
		// The cast to CertBean relies on the button being enabled only when a certificate node
		// (depth 5) is selected.
		CertItem certItem = ((CertBean) node.getUserObject()).getCert();
		X509CertDialog cd = new X509CertDialog(certItem.getCert());
		cd.setVisible(true);
	}

	private DeviceEventRun event;

	// 刷新数据--用于事件监听
	private void reflushData() {

		root.removeAllChildren();

		List<DeviceInfo> deviceList = null;
		// Catching Throwable means any failure, not only exceptions, is reported and then handled
		// like an empty result, because deviceList stays null.
		try {
			deviceList = Main.INSTANSE.enumDevice();
		} catch (Throwable e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "异常", JOptionPane.ERROR_MESSAGE);
			logger.error("枚举设备失败:" + e.getMessage(), e);
		}
		if (deviceList == null || deviceList.size() == 0) {
			logger.debug("没有枚举到设备");
			hasDevice = false;
			changePwd.setEnabled(false);
			showCert.setEnabled(false);
			// A placeholder string node keeps the tree from being empty; its user object is a
			// String, so the device-specific actions find no device.
			root.add(new DefaultMutableTreeNode("没有设备"));
			treeModel.reload();

		} else {
			logger.debug("枚举到设备数量:" + deviceList.size());
			hasDevice = true;
			for (DeviceInfo deviceInfo : deviceList) {
				DefaultMutableTreeNode dev = new DefaultMutableTreeNode(deviceInfo);
				for (AppInfo appinfo : deviceInfo.getAppLists()) {
					DefaultMutableTreeNode app = new DefaultMutableTreeNode(
							new AppBean(deviceInfo.getDevName(), appinfo.getAppName()));
					for (Container cont : appinfo.getContainerList()) {
						DefaultMutableTreeNode containerNode = new DefaultMutableTreeNode(
								new ContainerBean(deviceInfo.getDevName(), appinfo.getAppName(), cont.getContainerName()));
						for (CertItem cert : cont.getCertList()) {
							containerNode.add(new DefaultMutableTreeNode(
									new CertBean(deviceInfo.getDevName(), appinfo.getAppName(), cert)));
						}
						app.add(containerNode);
					}
					dev.add(app);
				}
				root.add(dev);
			}
			treeModel.reload();
			// With exactly one device, every row is expanded; getRowCount is read again on each
			// pass, so rows revealed by an expansion are expanded too. Selecting row 0 picks the
			// device node, and because hasDevice is already true, valueChanged runs and disables
			// the certificate and PIN buttons.
			if (deviceList.size() == 1) {
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
				}
				tree.setSelectionRow(0);
			}
			this.revalidate();
		}
	}

	// 查询版本
	private void showVersion() {
		DeviceInfo deviceInfo = null;
		
		Object obj = tree.getLastSelectedPathComponent();
		
		if (obj != null) {
			DefaultMutableTreeNode node = null;
			// Walks up from the selection to the device node by path depth: a certificate (5) goes
			// up three levels, a container (4) two and an application (3) one. Selecting the
			// no-device placeholder gives depth 2 with a String user object, so only the software
			// version is shown.
			int depth = tree.getSelectionPath().getPathCount();
			
			if(depth == 3) {
				node = (DefaultMutableTreeNode) tree.getSelectionPath().getParentPath().getLastPathComponent();
			}else if(depth == 2) {
				node = (DefaultMutableTreeNode) obj;
			}else if(depth == 4) {
				node = (DefaultMutableTreeNode) tree.getSelectionPath().getParentPath().getParentPath().getLastPathComponent();
			}else if(depth == 5) {
				node = (DefaultMutableTreeNode) tree.getSelectionPath().getParentPath().getParentPath().getParentPath().getLastPathComponent();
			}
			if (node.getUserObject() instanceof DeviceInfo) {
				deviceInfo = (DeviceInfo) node.getUserObject();
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("软件版本：");
		sb.append(Main.VERSION);
		sb.append("\n\n");

		if (deviceInfo != null) {

			sb.append("设备序列号：");
			sb.append(deviceInfo.getKeySerial());
			sb.append("\n\n");

			if (!StrUtils.isBlank(deviceInfo.getCosVersion())) {
				sb.append("COS版本号：");
				sb.append(deviceInfo.getCosVersion());
				sb.append("\n\n");
			}

		}

		JOptionPane.showMessageDialog(null, sb.toString(), "查看版本信息", JOptionPane.PLAIN_MESSAGE);
	}

	private void doChangePIN() {
		Object obj = tree.getLastSelectedPathComponent();
		if (obj == null) {
			JOptionPane.showMessageDialog(this, "未选择设备", "修改口令", JOptionPane.ERROR_MESSAGE);
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
		// The button is enabled only for application, container and certificate nodes, and the
		// selected node's user object is cast to TreeBean for the dialog.
		ChangePIN dialog = new ChangePIN((TreeBean) node.getUserObject(), this);
		dialog.setVisible(true);
	}

	private void doChangeLabel() {
		Object obj = tree.getLastSelectedPathComponent();
		// The label button is never disabled, so this method itself checks that the selection is a
		// device node.
		if (obj == null || !(((DefaultMutableTreeNode) obj).getUserObject() instanceof DeviceInfo)) {
			JOptionPane.showMessageDialog(this, "未选择设备", "修改标签", JOptionPane.ERROR_MESSAGE);
			return;
		}
		new ChangeLabel((DeviceInfo) ((DefaultMutableTreeNode) obj).getUserObject(), this).setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatch is by button text, so renaming a button needs the matching string changed here.
		String cmd = e.getActionCommand();
		if ("关闭".equals(cmd)) {
			// Main.isKill chooses between ending the JVM and just hiding the main window.
			if (Main.isKill) {
				System.exit(0);
			} else {
				content.setVisible(false);
			}
		} else if ("刷新".equals(cmd)) {
			reflushData();
		} else if ("查看版本信息".equals(cmd)) {
			showVersion();
		} else if ("显示证书".equals(cmd)) {
			showCert();
		} else if ("修改口令".equals(cmd)) {
			doChangePIN();
		} else if ("修改标签".equals(cmd)) {
			doChangeLabel();
		}
	}

	@Override
	public void setLabel(DeviceInfo deviceInfo, String label) {

		try {
			// Only ServiceException is caught here; when it occurs, the tree is not refreshed.
			Main.INSTANSE.setLabel(deviceInfo.getDevName(), label);
		} catch (ServiceException e) {
			logger.error("设置标签失败:" + e.getMessage(), e);
			JOptionPane.showMessageDialog(this, e.getMessage(), "修改标签失败", JOptionPane.ERROR_MESSAGE);
			return;
		}

		JOptionPane.showMessageDialog(this, "修改成功", "修改标签", JOptionPane.PLAIN_MESSAGE);
		// Rebuilding the tree makes the new label visible.
		reflushData();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		if (!hasDevice) {
			return;
		}
		int depth = e.getPath().getPathCount();
		if (depth == 2) {
			changePwd.setEnabled(false);
			showCert.setEnabled(false);
		} else if (depth == 5) {
			changePwd.setEnabled(true);
			showCert.setEnabled(true);
		} else if (depth == 3) {
			changePwd.setEnabled(true);
			showCert.setEnabled(false);
		} else if(depth == 4) {
			showCert.setEnabled(false);
			changePwd.setEnabled(true);
		}
	}

	@Override
	public void deviceEvent(int type) {
		reflushData();
		// Every event rebuilds the tree; only type 1 also makes the main window visible.
		if(type == 1) {
			content.setVisible(true);
		}
	}

	@Override
	public void changePin(TreeBean bean, String oldPin, String newPin) {

		try {
			// Device and application names come from the selected bean, so the PIN change applies
			// to that application whichever of its nodes was selected.
			Main.INSTANSE.changePin(bean.getDevName(), bean.getAppName(), oldPin, newPin);
		} catch (ServiceException e) {
			logger.error("修改口令失败:" + e.getMessage(), e);
			JOptionPane.showMessageDialog(this, e.getMessage(), "修改口令失败", JOptionPane.ERROR_MESSAGE);
			return;
		}

		JOptionPane.showMessageDialog(this, "修改成功", "修改口令", JOptionPane.PLAIN_MESSAGE);
		reflushData();
	}

}
