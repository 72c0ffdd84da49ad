/*
 * Shows a certificate's fields in a two-column table and can save its encoded form to a file. The
 * constructor first builds the widgets, then fills a list of name/value pairs that both the table
 * model and the selection listener read. Selecting a row copies that row's full value into the
 * text area below. Extension OIDs are shown by their label when oidMaps has one. The export button
 * opens a file chooser and writes the certificate, asking before it replaces an existing file.
 */
package com.pelteria.ukeytool.page;

import com.pelteria.jce.provider.JCESM2PublicKey;
import com.pelteria.ukeytool.bean.MsgKaV;
import com.pelteria.ukeytool.common.util.DataUtil;
import com.pelteria.ukeytool.common.util.DateUtil;
import com.pelteria.ukeytool.common.util.SystemUtil;
import com.pelteria.ukeytool.page.adapter.X509CrlTableAdapter;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class X509CertDialog extends JDialog implements ListSelectionListener, ActionListener{

	private static final long serialVersionUID = 1L;
	private X509Certificate cert;
	
	private X509CrlTableAdapter tableModel;
	
	private JTable table;
	
	/**
	 * Holds the rows in table order; valueChanged indexes it by the selected row, which matches
	 * because the table sets no sorter.
	 */
	private List<MsgKaV> data;
	
	private JTextArea valArea;
	
	/**
	 * Public, mutable and static, so every dialog shares it; getOid falls back to the dotted OID
	 * string for keys not in it.
	 */
	public static Map<String, String> oidMaps = new HashMap<String, String>();
	
	static{
		oidMaps.put("2.5.29.14", "使用者密钥标识符");
		oidMaps.put("2.5.29.15", "密钥用法");
		oidMaps.put("2.5.29.16", "增强密钥用法");
		oidMaps.put("2.5.29.17", "使用者别名");
		oidMaps.put("2.5.29.18", "颁发者别名");
		oidMaps.put("2.5.29.19", "基本约束");
		oidMaps.put("2.5.29.30", "名称约束");
		oidMaps.put("2.5.29.33", "策略映射");
		oidMaps.put("2.5.29.35", "授权密钥标识符");
		oidMaps.put("2.5.29.36", "策略限制");
	}
	
	
	public X509CertDialog(X509Certificate cert) {
		this.cert = cert;
		// Init must run first: it reads cert's key usage and creates tableModel and table, which
		// InitData fills.
		Init();
		InitData();
	}
	
	private void InitData() {
		data = new ArrayList<MsgKaV>();
		// The order of these adds is the order of the table rows.
		data.add(new MsgKaV("版本", cert.getVersion() + ""));
		// Shows the serial in lowercase hex with no leading zeros, for example 255 as "ff".
		data.add(new MsgKaV("序列号",  cert.getSerialNumber().toString(16)));
		data.add(new MsgKaV("签名算法", cert.getSigAlgName()));
		data.add(new MsgKaV("颁发者", cert.getIssuerDN().toString()));
		data.add(new MsgKaV("有效期从", DateUtil.dateToStr(cert.getNotBefore(), "yyyy年MM月dd日 HH:mm:ss")));
		data.add(new MsgKaV("到", DateUtil.dateToStr(cert.getNotAfter(), "yyyy年MM月dd日 HH:mm:ss")));
		data.add(new MsgKaV("使用者", cert.getSubjectDN().toString()));
		data.add(new MsgKaV("公钥算法", cert.getPublicKey().getAlgorithm()));
		// Only RSA and SM2 keys get a public key row; for any other algorithm only the algorithm
		// name is shown.
		if ("RSA".equals(cert.getPublicKey().getAlgorithm())) {
			// For RSA the whole getEncoded output is shown, not just the modulus.
			data.add(new MsgKaV("公钥", DataUtil.bytes2HexStr(cert.getPublicKey().getEncoded())));
		}else if("SM2".equals(cert.getPublicKey().getAlgorithm())){
			// Relies on every key that reports "SM2" being this provider's key class.
			JCESM2PublicKey pubKey = (JCESM2PublicKey)cert.getPublicKey();
			byte[] pubKeyByte = dealNullByte(pubKey.getW().getAffineX().toByteArray(), pubKey.getW().getAffineY().toByteArray());
			// The "04" prefix marks an uncompressed point: 1 + 64 bytes, shown as 130 hex
			// characters.
			data.add(new MsgKaV("公钥","04" + DataUtil.bytes2HexStr(pubKeyByte)));
		}
		// Both sets are null for a certificate without extensions, which then lists none.
		if (cert.getCriticalExtensionOIDs() != null) {
			for(String oid : cert.getCriticalExtensionOIDs()){
				// Critical extensions come before non-critical ones, and each value is the raw
				// encoded bytes from getExtensionValue, in hex.
				data.add(new MsgKaV(getOid(oid), DataUtil.bytes2HexStr(cert.getExtensionValue(oid))));
			}
			for(String oid : cert.getNonCriticalExtensionOIDs()){
				data.add(new MsgKaV(getOid(oid), DataUtil.bytes2HexStr(cert.getExtensionValue(oid))));
			}
		}
		// setData receives the same list that valueChanged reads, so the table and the text area
		// show the same rows.
		tableModel.setData(data);
		table.validate();
		table.repaint();
		table.updateUI();
	}

	private String getOid(String oid) {
		String oName = oidMaps.get(oid);
		if (oName == null) {
			return oid;
		}else{
			return oName;
		}
	}
	
	// 将X、Y坐标各规整为32字节（去掉符号位字节，不足时左侧补零）
	private static byte[] dealNullByte(byte[] x, byte[] y) {
		byte[] result = new byte[64];
		if (x.length>32) {
			System.arraycopy(x, 1, result, 0, 32);
		}else {
			System.arraycopy(x, 0, result, 32 - x.length, x.length);
		}
		if (y.length>32) {
			System.arraycopy(y, 1, result, 32, 32);
		}else {
			System.arraycopy(y, 0, result, 64 - y.length, y.length);
		}
		
		return result;
	}


	public void Init(){
		setSize(440, 500);
		setResizable(false);// 窗口大小不可改变
		setLocationRelativeTo(null);// 窗口居中
		setModal(true);// 模式化
		this.setTitle("证书");
		this.setLayout(null);
		
		JLabel msg = null;
		// Bits 2 and 3 are keyEncipherment and dataEncipherment; only both set labels it an
		// encryption certificate. No extension means the signing label.
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage != null && keyUsage[2] && keyUsage[3]) {
			msg = new JLabel("加密证书详细信息");
		}else {
			msg = new JLabel("签名证书详细信息");
		}
		
		msg.setFont(new Font("宋体",Font.BOLD,16));
		msg.setBounds(15, 10, 200, 30);
		
		JButton exportBtn = new JButton("导出证书");
		exportBtn.setBounds(323, 13, 90, 25);
		exportBtn.addActionListener(this);
		
		// The column headers are "field" and "value"; the model is built here, before InitData
		// fills it.
		tableModel = new X509CrlTableAdapter(new String[]{"字段", "值"});
		table = new JTable(tableModel);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(false);
		// Preferred widths of 10 and 70 only set a ratio, because the table is stretched to the
		// 400-pixel scroll pane.
		table.getColumnModel().getColumn(0).setPreferredWidth(10);
		table.getColumnModel().getColumn(1).setPreferredWidth(70);
		table.setRowHeight(20);
		// Every selection change calls valueChanged, which puts the selected value into valArea.
		table.getSelectionModel().addListSelectionListener(this);
		
		JLabel valLabel = new JLabel("值:");
		valLabel.setBounds(15, 310, 50, 25);
		
		valArea = new JTextArea();
		valArea.setLineWrap(true);// 设置文本信息换行
		valArea.setWrapStyleWord(true);// 设置换行不断字
		valArea.setEditable(false);
		
		JScrollPane valAreaScro = new JScrollPane(valArea);
		valAreaScro.setBounds(15, 340, 400, 80); 
		
		JScrollPane jsp = new JScrollPane (table);
		jsp.setBounds(15, 50, 400, 210); 
		
		this.add(msg);
		this.add(jsp);
		this.add(valLabel);
		this.add(valAreaScro);
		this.add(exportBtn);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		int row = table.getSelectedRow();
		// The selected row is -1 when the selection is cleared, and the text area keeps its last
		// value.
		if (row < 0) {
			return;
		}
		valArea.setText(data.get(row).getVal());
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		// Opens in the home directory; a directory can be picked, but then nothing is written.
		JFileChooser jf=new JFileChooser(SystemUtil.getHomeDir());   
        jf.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);   
        jf.showDialog(this,"保存");   
        File file=jf.getSelectedFile();   
        if(file == null){   
            return;   
        }
        if(!file.isDirectory()){
            if(file.exists()){
                // Only YES writes; NO or closing the prompt leaves the existing file untouched.
                int result = JOptionPane.showConfirmDialog(this,"文件已存在", "是否替换？",JOptionPane.YES_NO_OPTION);   
                if(result == JOptionPane.YES_OPTION){
                	writeFile(file);
                }   
            }else{
                writeFile(file);   
            }   
        }	   
	}

	private void writeFile(File file) {
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileOutputStream truncates an existing file, so replacing it leaves none of its old
			// bytes.
			try (BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(file))) {
				bo.write(cert.getEncoded(), 0, cert.getEncoded().length);
				bo.flush();
			}
		} catch (Exception e) {
			// Any failure, including an encoding error from getEncoded, shows a warning and
			// returns before the success message.
			JOptionPane.showMessageDialog(X509CertDialog.this,"写入文件失败:" + e.getMessage(),"错误",JOptionPane.WARNING_MESSAGE);
			return;
		} 
		JOptionPane.showMessageDialog(X509CertDialog.this,"写入文件成功","成功",JOptionPane.PLAIN_MESSAGE);
		
	}

}
