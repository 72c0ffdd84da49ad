/*
 * Callback type that supplies a password as a char array.
 */
package com.pelteria.openssl;

public interface PasswordFinder
{
    public char[] getPassword();
}
