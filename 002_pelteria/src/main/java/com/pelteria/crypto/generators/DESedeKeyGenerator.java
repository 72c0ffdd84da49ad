package com.pelteria.crypto.generators;

import org.bouncycastle.crypto.generators.DESKeyGenerator;

import org.bouncycastle.crypto.KeyGenerationParameters;

import java.util.Arrays;

/**
 * a DESede (3DES) key generator.
 */
public class DESedeKeyGenerator
    extends DESKeyGenerator
{
    /**
     * initialise the key generator - strength can be 64, 128 or 192,
     * or a value from 65536 to 6553600 selecting an internal key
     * (key index in the upper bits).
     *
     * @param param the parameters to be used for key generation
     */
	@Override
    public void init(
        KeyGenerationParameters param)
    {
        this.random = param.getRandom();
        this.strength = param.getStrength();

        // Accepts 64, 128 or 192, or a key index of 1 to 100 in the upper 16 bits: 65536 is 1 <<
        // 16 and 6553600 is 100 << 16.
        if (strength != 64 && strength != 128 && strength != 192 && (strength < 65536 || strength > 6553600))
        {
        	throw new IllegalArgumentException("3DES key must be "
	                + "64/128/192 bits long" + " or internal key" + ".Length: " + strength);
        }
    }


    /**
     * generate a random key, or a key carrying the internal key index.
     */
	@Override
    public byte[] generateKey()
    {
       // Length is strength / 8: 128 gives 16 bytes, and an index strength such as 131072 (index
       // 2) gives 16384 bytes.
       byte[] newKey = new byte[strength / 8];

       if(strength < 65536) {
    	   boolean isReKey = true;
    	   // All-zero reference, one byte shorter than the key, compared against the key's leading
    	   // bytes.
    	   byte[] zeros = new byte[strength/8 - 1];

    	   // regenerate while all bytes but the last are zero
    	   do{
    		   random.nextBytes(newKey);
	           byte[] head = new byte[zeros.length];
	           System.arraycopy(newKey, 0, head, 0, head.length);
	           isReKey = Arrays.equals(zeros, head)?true:false;
    	   }while(isReKey);
       } else{
    	   // internal key: the last byte holds the key index
    	   newKey[strength / 8 - 1] = (byte)(strength >> 16);
       }

       return newKey;
    }
}
