/*
 * Computes a one-shot digest of a whole byte array with a Bouncy Castle digest chosen by an
 * integer code from 1 to 6, returning a new array of that digest's size.
 */
package com.pelteria.device.soft.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

public class HashCrypto
{
    /**
     * Codes accepted by hash; any other int matches no case in the switch.
     */
    public static final int MD5 = 1;
    public static final int SHA1 = 2;
    public static final int SHA224 = 3;
    public static final int SHA256 = 4;
    public static final int SHA384 = 5;
    public static final int SHA512 = 6;

    public byte[] hash(int algo, byte[] input) throws ParameterException {
        byte[] output = null;

        Digest md = null;
        try
        {
            // An algo outside 1–6 leaves md null, so md.update throws; as with a null input, the
            // exception is printed and caught, and hash returns null instead of throwing
            // ParameterException.
            switch (algo)
            {
                case MD5:
                    md = new MD5Digest();
                    break;
                case SHA1:
                    md = new SHA1Digest();
                    break;
                case SHA224:
                    md = new SHA224Digest();
                    break;
                case SHA256:
                    md = new SHA256Digest();
                    break;
                case SHA384:
                    md = new SHA384Digest();
                    break;
                case SHA512:
                    md = new SHA512Digest();
                    break;
                default:
                    break;
            }
            md.update(input, 0, input.length);
            // The output size follows the chosen digest, for example 32 bytes for SHA256 and 64
            // for SHA512.
            output = new byte[md.getDigestSize()];
            md.doFinal(output, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return output;
    }
}
