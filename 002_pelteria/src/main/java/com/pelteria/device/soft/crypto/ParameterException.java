/*
 * Checked exception for invalid parameters, with an optional message.
 */
package com.pelteria.device.soft.crypto;

/**
 * 参数错误
 */
public class ParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParameterException(){
        super();
    }

    public ParameterException(String msg){
        super(msg);
    }
}
