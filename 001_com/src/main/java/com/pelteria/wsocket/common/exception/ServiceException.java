/*
 * Unchecked exception that carries an integer return code and the command that raised it,
 * alongside the usual message and cause. Constructors not given a return code leave it at 0, and
 * cmd stays null unless the three-argument constructor or setCmd sets it.
 */
package com.pelteria.wsocket.common.exception;

public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private int ret;//返回码
    private String cmd;//触发异常的命令
    
    /**
     * 异常构造
     */
    public ServiceException() {

    }

    public ServiceException(int ret) { 
       this.ret = ret;
    }

    public ServiceException(String msg) {
        super(msg);
    }
    public ServiceException(int ret, String msg) {
        super(msg); 
        this.ret = ret;
     }

    public ServiceException(int ret, String msg, String cmd) {
        super(msg); 
        this.ret = ret;
        this.cmd = cmd;
     }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public String getCmd() {
        return cmd;
    }
    
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
    public int getRet() {
        return ret;
    }

   public void setRet(int ret) {
        this.ret = ret;
    }
}
