/*
 * IOException subtype for password failures that carries only a message.
 */
package com.pelteria.openssl;

import java.io.IOException;

public class PasswordException extends IOException
{
    public PasswordException(String msg)
    {
        super(msg);
    }
}
