/*
 * Generates RSA keys and performs raw RSA public and private operations without padding, using
 * Bouncy Castle's RSA key generator and RSAEngine. Keys move as unsigned big-endian byte arrays:
 * generateKeyPair packs the private components into one fixed-size array, and the operations take
 * the modulus, exponents or CRT components as separate arrays. The operations that compute check
 * nulls and lengths first, turn the arrays into positive BigIntegers and run one processBlock.
 * They then right-align the result in an array as long as the input, so leading zero bytes the
 * engine drops come back, and they rethrow engine failures as ParameterException.
 */
package com.pelteria.device.soft.crypto;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class RSACrypto
{
    /**
     * 生成RSA密钥
     * @param keysize 密钥长度（必须是16的倍数）
     * @param exponent 公钥指数(3或65537)
     * @return 密钥，格式如下：
     *           密钥模数N +公钥指数e +密钥指数d + 因子分量P + 因子分量Q +
     *           d模P-1 dP + d模Q-1 dQ + qInv
     * @throws ParameterException 参数异常：keysize非16倍数exception，exponent非3或65537
     */
    public byte[] generateKeyPair(int keysize, int exponent) throws ParameterException {
        // keysize is in bits; a multiple of 16 keeps keysize/8 and keysize/16 whole, so every slot
        // in the packed key below has an exact byte width.
        if (keysize % 16 != 0) {
            throw new ParameterException("密钥模长["+keysize+"]非法");
        }

        if ((exponent != 3) && (exponent != 65537)) {
            throw new ParameterException("公钥指数["+exponent+"]非法");
        }

        //密钥，密钥模数（KEYSIZE/8） +公钥指数 （KEYSIZE/8） +密钥指数 （KEYSIZE/8）
        //      + 因子分量P （KEYSIZE/16）+ 因子分量Q （KEYSIZE/16）
        //      + d模P-1 （KEYSIZE/16）dP+ d模Q-1 （KEYSIZE/16）dQ
        //      + qInv （KEYSIZE/16）
        byte[] prvkey = new byte[keysize/16 * 11];

        try {
            RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();
            // The last argument, 12, is the certainty the generator uses for its prime tests; the
            // public exponent is the value validated above.
            kpg.init(new RSAKeyGenerationParameters(BigInteger.valueOf(exponent), new SecureRandom(),
                                keysize, 12));
            // The generator returns CRT private parameters, so the cast exposes p, q, dP, dQ and
            // qInv as well as n, e and d.
            RSAPrivateCrtKeyParameters privateKey = (RSAPrivateCrtKeyParameters) kpg.generateKeyPair().getPrivate();

            // asUnsignedByteArray gives the minimal unsigned form without a sign byte, so each
            // array can be shorter than its slot.
            byte[] n = BigIntegers.asUnsignedByteArray(privateKey.getModulus());
            byte[] e = BigIntegers.asUnsignedByteArray(privateKey.getPublicExponent());
            byte[] d = BigIntegers.asUnsignedByteArray(privateKey.getExponent());
            byte[] p = BigIntegers.asUnsignedByteArray(privateKey.getP());
            byte[] q = BigIntegers.asUnsignedByteArray(privateKey.getQ());
            byte[] dp = BigIntegers.asUnsignedByteArray(privateKey.getDP());
            byte[] dq = BigIntegers.asUnsignedByteArray(privateKey.getDQ());
            byte[] qInv = BigIntegers.asUnsignedByteArray(privateKey.getQInv());

            int offset = 0;
            int length = keysize/8;
            // Each component is copied to the end of its slot, leaving zero bytes in front; for
            // keysize 2048, e = 65537 is 3 bytes and lands in the last 3 bytes of its 256-byte
            // slot.
            System.arraycopy(n, 0, prvkey, offset + length - n.length, n.length);
            offset += length;
            System.arraycopy(e, 0, prvkey, offset + length - e.length, e.length);
            offset += length;
            System.arraycopy(d, 0, prvkey, offset + length - d.length, d.length);
            offset += length;
            // From p onward each slot is half the modulus width, length/2 bytes.
            System.arraycopy(p, 0, prvkey, offset + length/2 - p.length, p.length);
            offset += length/2;
            System.arraycopy(q, 0, prvkey, offset + length/2 - q.length, q.length);
            offset += length/2;
            System.arraycopy(dp, 0, prvkey, offset + length/2 - dp.length, dp.length);
            offset += length/2;
            System.arraycopy(dq, 0, prvkey, offset + length/2 - dq.length, dq.length);
            offset += length/2;
            System.arraycopy(qInv, 0, prvkey, offset + length/2 - qInv.length, qInv.length);
            offset += length/2;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return prvkey;
    }

    /**
     * RSA公钥初等运算（仅校验参数）
     * @param pubkey 公钥
     * @param input RSA运算数据
     * @return null
     * @throws ParameterException 参数异常
     */
    public byte[] rsaPublicKeyOperation(byte[] pubkey, byte[] input) throws ParameterException {
        // Only lengths are checked here: the key must be a multiple of 8 bytes and the input
        // exactly as long as the key.
        if (pubkey == null) {
            throw new ParameterException("公钥参数[null]");
        } else if (pubkey.length % 8 != 0) {
            throw new ParameterException("公钥长度["+pubkey.length+"]非法");
        }

        if (input == null) {
            throw new ParameterException("数据参数[null]");
        } else if (input.length != pubkey.length) {
            throw new ParameterException("数据长度["+input.length+"]非法");
        }

        return null;
    }

    /**
     * RSA公钥初等运算
     * @param n RSA模数
     * @param exponent 公钥指数
     * @param input RSA运算数据
     * @return RSA公钥运算结果
     * @throws ParameterException 参数异常
     */
    public byte[] rsaPublicKeyOperation(byte[] n, int exponent, byte[] input) throws ParameterException {
        // n is the unsigned big-endian modulus; its byte length must be a multiple of 16 and the
        // input must match it exactly, for example 256 bytes each for a 2048-bit key.
        if (n == null) {
            throw new ParameterException("密钥模长度[null]");
        } else if (n.length % 16 != 0) {
            throw new ParameterException("密钥模长度["+n.length+"]非法");
        }

        if ((exponent!= 3) && (exponent != 65537)) {
            throw new ParameterException("公钥指数["+exponent+"]非法");
        }

        if (input == null) {
            throw new ParameterException("数据参数[null]");
        } else if (input.length != n.length) {
            throw new ParameterException("数据长度["+input.length+"]非法");
        }

        byte[] output = new byte[input.length];

        try {
            RSAEngine engine = new RSAEngine();
            // forEncryption is true and the key is marked public, so processBlock raises the input
            // to the exponent modulo n; an input whose value is not below n makes the engine
            // throw, and the catch turns that into ParameterException.
            engine.init(true,new RSAKeyParameters(false,
                        new BigInteger(1, n), BigInteger.valueOf(exponent)));
            byte[] out = engine.processBlock(input, 0, input.length);

            // If the engine returns fewer bytes than the modulus, for example 255 for a 256-byte
            // input, the copy starts at offset 1 and the first byte stays zero.
            System.arraycopy(out, 0, output, output.length - out.length, out.length);
        } catch (Exception ex) {
            throw new ParameterException("RSA运算失败: " + ex);
        }

        return output;
    }

    /**
     * RSA私钥初等运算
     * @param prikey 密钥，密钥模数N +公钥指数e +密钥指数d + 因子分量P + 因子分量Q +
     *                  d模P-1 dP + d模Q-1 dQ + qInv
     * @param input RSA运算数据
     * @return null
     */
    public byte[] rsaPrivateKeyOperation(byte[] prikey, byte[] input) {
        return null;
    }

    /**
     * RSA私钥初等运算
     * @param n RSA模数
     * @param d 私钥指数
     * @param input RSA运算数据
     * @return RSA私钥模运算结果
     */
    public byte[] rsaPrivateKeyOperation(byte[] n, byte[] d, byte[] input) throws ParameterException {
        if (n == null) {
            throw new ParameterException("密钥模参数[null]");
        } else if (n.length % 16 != 0) {
            throw new ParameterException("密钥模长度["+n.length+"]非法");
        }

        if (d == null) {
            throw new ParameterException("私钥指数参数[null]");
        } else if (d.length != n.length) {
            throw new ParameterException("私钥指数长度["+d.length+"]非法");
        }

        if (input == null) {
            throw new ParameterException("数据参数[null]");
        } else if (input.length != n.length) {
            throw new ParameterException("数据长度["+input.length+"]非法");
        }

        byte[] output = new byte[input.length];

        try {
            RSAEngine engine = new RSAEngine();
            // The key is marked private and forEncryption is false, so processBlock computes
            // input^d mod n directly without the CRT path.
            engine.init(false,new RSAKeyParameters(true,
                        new BigInteger(1, n), new BigInteger(1, d)));
            byte[] out = engine.processBlock(input, 0, input.length);

            System.arraycopy(out, 0, output, output.length - out.length, out.length);
        } catch (Exception ex) {
            throw new ParameterException("RSA运算失败: " + ex);
        }

        return output;
    }

    /**
     * RSA私钥初等运算（CRT）
     * @param p 因子分量P
     * @param q 因子分量Q
     * @param dp d模P-1   dP
     * @param dq d模Q-1   dQ
     * @param qinv qInv
     * @param input 待运算数据（小于模数）
     * @return RSA私钥运算结果
     * @throws ParameterException 参数异常
     */
    public byte[] rsaPrivateKeyOperation(byte[] p, byte[] q,
                                         byte[] dp, byte[] dq, byte[] qinv, byte[] input) throws ParameterException {
        // Each CRT component must be a multiple of 16 bytes, for example 128 bytes for the halves
        // of a 2048-bit key, so shorter values have to be zero-padded to that width.
        if (p == null) {
            throw new ParameterException("密钥p分量[null]");
        } else if(p.length % 16 != 0) {
            throw new ParameterException("密钥p分量长度["+p.length+"]非法");
        }

        if (q == null) {
            throw new ParameterException("密钥q分量[null]");
        } else if(q.length % 16 != 0) {
            throw new ParameterException("密钥q分量长度["+q.length+"]非法");
        }

        if (dp == null) {
            throw new ParameterException("密钥dp分量[null]");
        } else if(dp.length % 16 != 0) {
            throw new ParameterException("密钥dp分量长度["+dp.length+"]非法");
        }

        if (dq == null) {
            throw new ParameterException("密钥dq分量[null]");
        } else if(dq.length % 16 != 0) {
            throw new ParameterException("密钥dq分量长度["+dq.length+"]非法");
        }

        if (qinv == null) {
            throw new ParameterException("密钥qinv分量[null]");
        } else if(qinv.length % 16 != 0) {
            throw new ParameterException("密钥qinv分量长度["+qinv.length+"]非法");
        }

        // Unlike the other operations, the input is checked only for null, and the output takes
        // the input's length.
        if (input == null) {
            throw new ParameterException("数据参数[null]");
        }

        byte[] output = new byte[input.length];

        try {
            RSAEngine engine = new RSAEngine();
            // Placeholder modulus with the top byte set; the CRT path only uses p, q, dp, dq and qinv
            byte[] n = new byte[q.length * 2];
            new Random().nextBytes(n);
            // Setting the top byte gives the placeholder the full bit length of 2*q.length bytes,
            // for example 2048 bits for a 128-byte q, so the engine's input size limit matches
            // that width.
            n[0] = (byte) (0xFF);
            engine.init(false,new RSAPrivateCrtKeyParameters(new BigInteger(1, n),
                    BigInteger.valueOf(65537), BigInteger.ONE,
                    new BigInteger(1, p), new BigInteger(1, q),
                    new BigInteger(1, dp), new BigInteger(1, dq), new BigInteger(1, qinv)));
            byte[] out = engine.processBlock(input, 0, input.length);

            // If the engine's result is longer than the input, the offset turns negative,
            // arraycopy throws, and the catch reports it as ParameterException.
            System.arraycopy(out, 0, output, output.length - out.length, out.length);
        } catch (Exception ex) {
            throw new ParameterException("RSA运算失败: " + ex);
        }

        return output;
    }
}
