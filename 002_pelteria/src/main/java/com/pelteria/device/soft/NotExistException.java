/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package com.pelteria.device.soft;

public class NotExistException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotExistException(){
        super();
    }
}
