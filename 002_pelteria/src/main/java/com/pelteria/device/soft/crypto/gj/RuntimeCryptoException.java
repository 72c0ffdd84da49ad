/*
 * Unchecked exception base extending RuntimeException, with a no-argument constructor and one that
 * takes a message.
 */
package com.pelteria.device.soft.crypto.gj;

public class RuntimeCryptoException
    extends RuntimeException
{
	public RuntimeCryptoException()
	{
		
	}
    
    /**
     * base constructor.
     */
    public RuntimeCryptoException(
        String    message)
    {
        // Passing the message up makes it available through getMessage.
        super(message);
    }
    
}
