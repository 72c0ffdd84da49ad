package com.pelteria.device.soft.crypto.gj.rsa;

/**
 * this exception is thrown if a buffer that is meant to have proper
 * padding for the primitive/mode it's applied against does not have it.
 */

public class InvalidCipherTextException
    extends CryptoException
{
    /**
     * base constructor.
     */
    public InvalidCipherTextException()
    {
    }

    /**
     * create a InvalidCipherTextException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public InvalidCipherTextException(
        String   message)
    {
        // This extends CryptoException, so a handler for CryptoException also catches it. To tell
        // bad padding apart, catch this first.
        super(message);
    }
}
