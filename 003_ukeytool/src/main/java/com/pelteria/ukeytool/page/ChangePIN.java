/*
 * Collects the old PIN, a new PIN and its repetition in a modal dialog for the item passed in,
 * then validates them before handing the old and new PIN to the CallBackAdapter's changePin.
 * Checks run in a fixed order and stop at the first failure with an error message, leaving the
 * dialog open so the user can correct the input. Only a fully valid entry closes the dialog and
 * triggers the callback; cancelling closes it without any call.
 */
package com.pelteria.ukeytool.page;

import com.pelteria.ukeytool.bean.TreeBean;
import com.pelteria.ukeytool.common.util.StrUtils;
import com.pelteria.ukeytool.page.adapter.CallBackAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class ChangePIN extends JDialog implements ActionListener{
    
    private static final long serialVersionUID = 1L;

    private JPasswordField oldPin;
    
    private JPasswordField newPin;
    
    private JPasswordField confirmPin;
    
    private CallBackAdapter callBack;
    
    /**
     * Tree item whose PIN is being changed; it is passed back unchanged to the callback.
     */
    private TreeBean itemInfo;
    
    
    
    public ChangePIN(TreeBean itemInfo,CallBackAdapter callBack) {
        this.itemInfo = itemInfo;
        this.callBack = callBack;
        initView();
    }

    private void initView() {
        this.setTitle("修改口令");
        this.setSize(300, 300);
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        this.setModal(true);
        this.getContentPane().setLayout(null);//绝对布局
        
        // The rule stated here, 6 to 16 letters or digits, is the same one doChangePin enforces,
        // so the two must change together.
        JLabel tips = new JLabel("温馨提示:新口令由6-16位数字或字母组成");
        tips.setBounds(30, 20, 250, 30);
        this.getContentPane().add(tips);
        
        
        JLabel oldPinLabel = new JLabel("请输入旧口令:");
        oldPinLabel.setBounds(20, 80, 100, 25);
        this.getContentPane().add(oldPinLabel);
        oldPin = new JPasswordField();
        oldPin.setBounds(120, 80, 150, 25);
        this.getContentPane().add(oldPin);
        
        
        JLabel newPinLabel = new JLabel("请输入新口令:");
        newPinLabel.setBounds(20, 120, 100, 25);
        this.getContentPane().add(newPinLabel);
        newPin = new JPasswordField();
        newPin.setBounds(120, 120, 150, 25);
        this.getContentPane().add(newPin);
        
        
        JLabel confirmPinLabel = new JLabel("请重复新口令:");
        confirmPinLabel.setBounds(20, 160, 100, 25);
        this.getContentPane().add(confirmPinLabel);
        confirmPin = new JPasswordField();
        confirmPin.setBounds(120, 160, 150, 25);
        this.getContentPane().add(confirmPin);
        
        JButton confirm = new JButton("确定");
        confirm.setBounds(50, 210, 70, 25);
        confirm.addActionListener(this);
        JButton cancel = new JButton("取消");
        cancel.setBounds(160, 210, 70, 25);
        cancel.addActionListener(this);
        
        this.getContentPane().add(confirm);
        this.getContentPane().add(cancel);
    }
    
    
    private void doChangePin() {
        // getPassword returns a char array, which is turned into a String so it can be checked
        // with isBlank, matches and equals.
        String oldPinStr = new String(oldPin.getPassword());
        String newPinStr = new String(newPin.getPassword());
        String confirmPinStr = new String(confirmPin.getPassword());
        
        if(StrUtils.isBlank(oldPinStr)){
            JOptionPane.showMessageDialog(this, "旧口令不能为空", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(StrUtils.isBlank(newPinStr)){
            JOptionPane.showMessageDialog(this, "新口令不能为空", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(StrUtils.isBlank(confirmPinStr)){
            JOptionPane.showMessageDialog(this, "重复口令不能为空", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Only ASCII letters and digits are accepted; the + quantifier also rejects the empty
        // string, though blank input has already been stopped above.
        if(!oldPinStr.matches("^[A-Za-z0-9]+$")){
            JOptionPane.showMessageDialog(this, "旧口令输入格式错误", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(!newPinStr.matches("^[A-Za-z0-9]+$")){
            JOptionPane.showMessageDialog(this, "新口令输入格式错误", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Length bounds are inclusive: "abc12" (5 characters) and a 17-character PIN are rejected,
        // while "abc123" (6 characters) and a 16-character PIN pass.
        if(oldPinStr.length() < 6 || oldPinStr.length() > 16){
            JOptionPane.showMessageDialog(this, "旧口令输入长度错误", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(newPinStr.length() < 6 || newPinStr.length() > 16){
            JOptionPane.showMessageDialog(this, "新口令输入长度错误", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(oldPinStr.equals(newPinStr)){
            JOptionPane.showMessageDialog(this, "旧口令与新口令相同,请重新输入", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The repeated PIN gets no format or length check of its own; requiring it to equal the
        // new PIN, which passed both checks, covers it.
        if(!newPinStr.equals(confirmPinStr)){
            JOptionPane.showMessageDialog(this, "新口令与重复口令不相同", "修改口令", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // The dialog is disposed before the callback runs, so the callback's result message
        // appears without this dialog still open.
        this.dispose();
        
        callBack.changePin(itemInfo, oldPinStr, newPinStr);
        
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        
        // Commands are matched on the button text; any other command is ignored.
        if("取消".equals(cmd)){
            this.dispose();
        }else if("确定".equals(cmd)){
            doChangePin();
        }
        
        
        
    }
    
}
