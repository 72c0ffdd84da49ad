/*
 * Adapts an SM2 AsymmetricBlockCipher engine to the JCA Cipher interface. Input from update calls
 * is only buffered, and doFinal processes it in one block. Encryption reads the engine's output as
 * an SM2refCipher and re-encodes it as a DER SEQUENCE of x, y, M and C. Decryption first tries to
 * turn such a SEQUENCE back into the SM2refCipher form the engine reads, and otherwise passes the
 * bytes through unchanged. The mode given to engineInit sets forEncryption, which picks between
 * these two paths.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.jce.provider.WrapCipherSpi;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import com.pelteria.asn1.pkcs.SM2CipherStructure;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import com.pelteria.crypto.engines.SM2EncryptEngine;
import com.pelteria.device.bean.SM2refCipher;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Strings;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class JDKSM2Cipher
        extends WrapCipherSpi {
    /**
     * Engine supplied by the constructor and initialised in engineInit.
     */
    private AsymmetricBlockCipher cipher;
    private AlgorithmParameters engineParams;
    /**
     * Buffer shared by the update and doFinal methods; it is emptied at each doFinal.
     */
    private ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    /**
     * Set by engineInit from the mode; decides the doFinal path.
     */
    private boolean forEncryption = false;

    public JDKSM2Cipher(
            AsymmetricBlockCipher engine) {
        cipher = engine;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws IllegalBlockSizeException, BadPaddingException {
        // output must have room for out.length bytes from outputOffset; the loop does no bounds
        // check, so a short array throws ArrayIndexOutOfBoundsException.
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        for (int i = 0; i != out.length; i++) {
            output[outputOffset + i] = out[i];
        }
        return out.length;
    }

    /**
     * 将ASN.1编码的密文转换为SM2refCipher编码，解析失败时原样返回
     */
    private byte[] filter(byte[] cipher) {
        byte[] x = null;
        byte[] y = null;
        byte[] M = null;
        byte[] C = null;
        try {
            // Expects a SEQUENCE of INTEGER x, INTEGER y, OCTET STRING M, OCTET STRING C in that
            // order; any exception, such as a different type, size or element, makes the empty
            // catch return the input unchanged.
            ASN1InputStream ais = new ASN1InputStream(cipher);
            DERSequence seq = (DERSequence) ais.readObject();
            if (seq.size() != 4) {
                throw new IllegalArgumentException("Bad sequence size: " + seq.size());
            }
            // Built inside the try, so a failure here also falls back to the unchanged input.
            new SM2CipherStructure(seq);
            Enumeration e = seq.getObjects();
            // The unsigned conversion drops a sign byte: a 33-byte INTEGER starting with 0x00
            // yields 32 bytes.
            x = BigIntegers
                    .asUnsignedByteArray(DERInteger.getInstance(e.nextElement()).getPositiveValue());
            y = BigIntegers
                    .asUnsignedByteArray(DERInteger.getInstance(e.nextElement()).getPositiveValue());
            M = DEROctetString.getInstance(e.nextElement()).getOctets();
            C = DEROctetString.getInstance(e.nextElement()).getOctets();
            // SM2refCipher takes C before M, the reverse of the ASN.1 order.
            cipher = new SM2refCipher(x, y, C, M).encode();
        } catch (Exception e) {
        }
        return cipher;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {

        // A null input is allowed; only the bytes buffered by update are then processed.
        if (input != null) {
            bOut.write(input, inputOffset, inputLen);

        }
        try {
            byte[] in = bOut.toByteArray();
            // Reset before processing, so a failed call leaves no data for the next operation.
            bOut.reset();
            byte[] out = null;
            if (forEncryption) {
                out = cipher.processBlock(in, 0, in.length);
                // The engine's raw output is decoded into its coordinates and parts, so they can
                // be re-encoded.
                SM2refCipher refCipher = new SM2refCipher();
                refCipher.decode(out);
                BigInteger x = new BigInteger(1, refCipher.getX());
                BigInteger y = new BigInteger(1, refCipher.getY());
                byte[] M = refCipher.getM();
                byte[] C = refCipher.getC();
                // 结果为ASN.1编码的C1C3C2
                SM2CipherStructure cipherSt = new SM2CipherStructure(x, y, M, C);
                out = cipherSt.getDEREncoded();
            } else {
                // SM2CipherStructure 解析
                in = filter(in);
                out = cipher.processBlock(in, 0, in.length);

            }
            return out;
        } catch (InvalidCipherTextException e) {
            throw new BadPaddingException(e.getMessage());
        } catch (Exception e) {
            // Any other failure also becomes BadPaddingException, using the class name when there
            // is no message, so callers see one checked type.
            throw new BadPaddingException(e.getMessage() == null ? e.getClass().getName()
                    : e.getMessage());
        }
    }

    @Override
    protected int engineGetBlockSize() {
        try {
            // A NullPointerException from the engine is reported as IllegalStateException.
            return cipher.getInputBlockSize();
        } catch (NullPointerException e) {
            throw new IllegalStateException("SM2 Cipher not initialised");
        }
    }

    @Override
    protected byte[] engineGetIV() {
        // SM2 here uses no IV.
        return null;
    }

    @Override
    protected int engineGetKeySize(Key key) {
        if (key instanceof ECPublicKey) {
            ECPublicKey k = (ECPublicKey) key;
            // Reports the bit length of this key's X coordinate, not a curve size: an X whose top
            // 8 bits are zero reports 8 fewer bits. For private keys, S is measured the same way.
            return k.getW().getAffineX().bitLength();
        } else if (key instanceof ECPrivateKey) {
            ECPrivateKey k = (ECPrivateKey) key;
            return k.getS().bitLength();
        }
        throw new IllegalArgumentException("not an SM2 key!");
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        try {
            // inputLen is ignored; the engine's fixed output block size is returned.
            return cipher.getOutputBlockSize();
        } catch (NullPointerException e) {
            throw new IllegalStateException("SM2 Cipher not initialised");
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Set only by the AlgorithmParameters overload of engineInit; null otherwise.
        return engineParams;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The parameters are kept only for engineGetParameters; the init path receives a null
        // spec.
        AlgorithmParameterSpec paramSpec = null;
        engineParams = params;
        engineInit(opmode, key, paramSpec, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        CipherParameters param;

        // Only this provider's SM2 key classes are accepted; any other Key, even a generic EC key,
        // is rejected.
        if (key instanceof JCESM2PublicKey) {
            param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey) key);
        } else if (key instanceof JCESM2PrivateKey) {
            param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) key);
        } else {
            throw new InvalidKeyException("unknown key type passed to SM2");
        }

        // Wrap and unwrap modes share the checks and engine direction of encrypt and decrypt.
        switch (opmode) {
            case Cipher.ENCRYPT_MODE:
            case Cipher.WRAP_MODE:
                if (!(key instanceof JCESM2PublicKey)) {
                    throw new InvalidParameterException(
                            "invalid public key try encrypt mode for SM2");
                }
                forEncryption = true;
                cipher.init(true, param);
                break;
            case Cipher.DECRYPT_MODE:
            case Cipher.UNWRAP_MODE:
                if (!(key instanceof JCESM2PrivateKey)) {
                    throw new InvalidParameterException(
                            "invalid private key try decrypte mode for SM2");
                }
                forEncryption = false;
                cipher.init(false, param);
                break;
            default:
                throw new InvalidParameterException(
                        "unknown opmode " + opmode + " passed to SM2");
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // Rethrown unchecked because this overload cannot declare
            // InvalidAlgorithmParameterException.
            throw new RuntimeException("Eeeek! " + e.toString(), e);
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        String md = Strings.toUpperCase(mode);

        // Upper-cased first, so the check ignores case; NONE and ECB are accepted and change
        // nothing.
        if (md.equals("NONE") || md.equals("ECB")) {
            return;
        }

        throw new NoSuchAlgorithmException("can't support mode " + mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        String pad = Strings.toUpperCase(padding);

        // NOPADDING and PADDING are both accepted and ignored; padding is left to the engine.
        if (pad.equals("NOPADDING") || pad.equals("PADDING")) {

            return;
        }

        throw new NoSuchPaddingException(padding + " unavailable with ECC.");
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException {
        return super.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException {
        bOut.write(input, inputOffset, inputLen);

        // The size is checked after the write, so the excess bytes are already buffered when the
        // exception is thrown.
        if (bOut.size() > cipher.getInputBlockSize()) {
            throw new ArrayIndexOutOfBoundsException("too much data for SM2 block");
        }
        // Nothing is produced until doFinal.
        return 0;
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        bOut.write(input, inputOffset, inputLen);

        if (bOut.size() > cipher.getInputBlockSize()) {
            throw new ArrayIndexOutOfBoundsException("too much data for SM2 block");
        }
        return null;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        return super.engineWrap(key);
    }

    /**
     * Gives the cipher a no-argument constructor with the engine fixed to SM2EncryptEngine.
     */
    public static class SM2GBEncoding extends JDKSM2Cipher {
        public SM2GBEncoding() {
            super(new SM2EncryptEngine());
        }
    }

}
