/*
 * Shows a modal dialog, prefilled with the device's current label, where the user types a new
 * label for one device. Confirming checks that the text is not blank and fits in 32 bytes, then
 * closes the dialog and hands the device and new label to the CallBackAdapter. Cancelling just
 * closes the dialog.
 */
package com.pelteria.ukeytool.page;

import com.pelteria.ukeytool.bean.DeviceInfo;
import com.pelteria.ukeytool.common.util.StrUtils;
import com.pelteria.ukeytool.page.adapter.CallBackAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ChangeLabel extends JDialog implements ActionListener{
    
    private static final long serialVersionUID = 1L;

    private JTextField labelIn;
    
    private CallBackAdapter callBack;
    
    private DeviceInfo deviceInfo;
    
    public ChangeLabel(DeviceInfo deviceInfo,CallBackAdapter callBack) {
        this.callBack = callBack;
        this.deviceInfo = deviceInfo;
        initView();
    }

    private void initView() {
        this.setTitle("请输入设备新标签");
        this.setSize(300, 120);
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        this.setModal(true);
        this.getContentPane().setLayout(null);//绝对布局
        labelIn = new JTextField(deviceInfo.getLabel());
        labelIn.setBounds(20, 10, 250, 30);
        
        this.getContentPane().add(labelIn);
        
        JButton confirm = new JButton("确定");
        confirm.setBounds(50, 50, 80, 25);
        confirm.addActionListener(this);
        JButton cancel = new JButton("取消");
        cancel.setBounds(160, 50, 80, 25);
        cancel.addActionListener(this);
        this.getContentPane().add(confirm);
        this.getContentPane().add(cancel);
    }

    private void doCallBack() {
        String label = labelIn.getText();
        if(StrUtils.isBlank(label)){
            JOptionPane.showMessageDialog(this, "设备新标签不能为空", "修改标签", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The limit counts bytes in the platform default charset, not characters. In UTF-8 each
        // CJK character takes 3 bytes, so 10 such characters (30 bytes) pass and 11 (33 bytes) are
        // rejected.
        if(label.getBytes().length > 32){
            JOptionPane.showMessageDialog(this, "设备新标签超过最大长度限制", "修改标签", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The dialog is closed before the label is applied, so the callback's own success or error
        // message is not shown on top of this dialog.
        this.dispose();
        callBack.setLabel(deviceInfo, label);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Any command other than the cancel button's text is treated as confirm.
        if("取消".equals(cmd)){
            this.dispose();
        }else {
            doCallBack();
        }
    }
    
}
