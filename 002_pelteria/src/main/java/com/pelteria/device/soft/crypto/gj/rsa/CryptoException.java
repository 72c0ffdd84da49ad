package com.pelteria.device.soft.crypto.gj.rsa;

/**
 * this exception is used to indicate that an error occurred in the
 * application of a transform.
 */
public class CryptoException
    extends Exception
{
    /**
     * base constructor.
     */
    public CryptoException()
    {
    }

    /**
     * create a CryptoException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public CryptoException(
        String   message)
    {
        // This is a checked exception, so callers of a transform must catch or declare it. The
        // message is passed up to Exception.
        super(message);
    }
}
