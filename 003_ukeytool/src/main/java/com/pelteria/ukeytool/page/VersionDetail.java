/*
 * Shows a modal, fixed-size dialog with the software version and, when device info is given, the
 * key's serial and COS version. Components are placed by absolute pixel bounds, and the confirm
 * button closes the dialog.
 */
package com.pelteria.ukeytool.page;

import com.pelteria.ukeytool.Main;
import com.pelteria.ukeytool.bean.DeviceInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class VersionDetail extends JDialog implements ActionListener{
	
	private static final long serialVersionUID = 1L;
	/**
	 * May be null; then only the version row and the button appear, and the space where the device
	 * rows would go stays empty.
	 */
	private DeviceInfo deviceInfo;

	public VersionDetail(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		initView();
	}

	private void initView() {
		this.setTitle("查看版本信息");
		this.setSize(260, 180);
		this.setResizable(false);// 窗口大小不可改变
		this.setLocationRelativeTo(null);// 窗口居中
		this.setModal(true);// 模式化

		// With a null layout every component needs explicit setBounds, or it gets zero size and
		// does not show.
		this.getContentPane().setLayout(null);

		JLabel softVersionLabel = new JLabel("软件版本:");
		softVersionLabel.setBounds(30, 10, 80, 25);
		this.getContentPane().add(softVersionLabel);

		JLabel softVersion = new JLabel(Main.VERSION);
		softVersion.setBounds(110, 10, 100, 25);
		this.getContentPane().add(softVersion);
		
		if (deviceInfo != null) {
			JLabel deviceIDLabel = new JLabel("设备ID:");
			deviceIDLabel.setBounds(30, 40, 50, 25);
			this.getContentPane().add(deviceIDLabel);

			// Rows sit 30 pixels apart at y = 10, 40 and 70, and the button is at 110.
			JLabel deviceID = new JLabel(deviceInfo.getKeySerial());
			deviceID.setBounds(110, 40, 150, 25);
			this.getContentPane().add(deviceID);

			JLabel deviceCOSLabel = new JLabel("COS版本号:");
			deviceCOSLabel.setBounds(30, 70, 80, 25);
			this.getContentPane().add(deviceCOSLabel);

			JLabel deviceCOS = new JLabel(deviceInfo.getCosVersion());
			deviceCOS.setBounds(110, 70, 100, 25);
			this.getContentPane().add(deviceCOS);
		}

		JButton confirmBtn = new JButton("确定");
		confirmBtn.setBounds(90, 110, 70, 25);
		// The dialog is its own listener, and this button is the only source it registers with, so
		// actionPerformed needs no source check.
		confirmBtn.addActionListener(this);
		this.getContentPane().add(confirmBtn);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// dispose hides and releases the dialog, which lets a blocked setVisible(true) call on
		// this modal dialog return.
		this.dispose();		
	}

}
