/*
 * Unchecked exception that extends RuntimeCryptoException and can be created with or without a
 * message.
 */
package com.pelteria.device.soft.crypto.gj;

public class DataLengthException
    extends RuntimeCryptoException
{
	public DataLengthException()
	{
		
	}
    /**
     * base constructor.
     */
    public DataLengthException(
        String    message)
    {
        // The message goes to RuntimeCryptoException and from there to RuntimeException.
        super(message);
    }
    
    
}
