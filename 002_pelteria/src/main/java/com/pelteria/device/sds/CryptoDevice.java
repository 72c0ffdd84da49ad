/*
 * Wraps another ISDSCrypto implementation and forwards every call to it. Random generation and
 * symmetric encryption and decryption split data longer than MAX_LENGTH into device-sized pieces.
 * Every other method turns any exception from the delegate into a CryptoException that carries
 * only its message. The symmetric methods first parse algId through SymmAlgo to learn the block
 * length. They then check the key, input and IV against it, use a zero IV when none is given, and
 * either pass the input straight through or feed it piece by piece, carrying a chaining value from
 * each piece into the next. The only state is the delegate held from construction.
 */
package com.pelteria.device.sds;

import com.pelteria.device.bean.DeviceInfo;
import com.pelteria.device.bean.RSArefKeyPair;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refKeyPair;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;

/**
 * Implements ISDSCrypto itself, so it can be used wherever the delegate could be, adding chunking
 * and exception wrapping on top.
 */
public class CryptoDevice implements ISDSCrypto {
    /**
     * The chunked methods compare with >, so an input of exactly 8000 bytes still goes to the
     * device in one call, while 16000 bytes goes in two calls of 8000.
     */
    public static final int MAX_LENGTH = 8000; //每次调用设备时处理的最大字节数

    /**
     * Delegate that does the real device work; it is set once by the constructor and used by every
     * method.
     */
    private ISDSCrypto crypto = null;

    /**
     * The delegate is stored as given, with no null check.
     */
    public CryptoDevice(ISDSCrypto crypto) {
        this.crypto = crypto;
    }

    /**
     * 生成随机数
     * @param length int 需要产生的随机数字节数
     * @return byte[] 随机数数据，长度等于输入参数length的值
     * @throws CryptoException
     */
    public byte[] generateRandom(int length) throws CryptoException {
        // Each piece is placed at offset length minus the bytes still left. For length 20000:
        // pieces of 8000 go to offsets 0 and 8000, the loop stops with 4000 left, and a last call
        // fills offset 16000. A length of 0 skips the loop and still asks the delegate for 0
        // bytes; a negative length fails at this allocation before the device is called.
        byte[] output = new byte[length];
        byte[] bufOutput = null;

        int nLeftLen = length;//剩下的未处理的数据长度
        for (; nLeftLen > MAX_LENGTH; nLeftLen -= MAX_LENGTH) {
            bufOutput = crypto.generateRandom(MAX_LENGTH);
            // Relies on the delegate returning at least MAX_LENGTH bytes; a shorter array makes
            // arraycopy throw.
            System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, MAX_LENGTH);
        }

        bufOutput = crypto.generateRandom(nLeftLen);
        System.arraycopy(bufOutput, 0, output, output.length - nLeftLen, nLeftLen);

        return output;
    }

    /**
     * 用外部密钥逐段加密数据
     * @param algId int 加密算法标识
     * @param key byte[] 密钥数据
     * @param iv byte[] 初始化向量
     * @param input byte[] 输入数据
     * @return byte[] 加密结果
     * @throws CryptoException
     */
    public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] input)
            throws CryptoException {
        // Built before any argument check, so an unsupported algorithm or mode is reported ahead
        // of a null key or input; its block length drives the IV and length checks below.
        SymmAlgo algo = new SymmAlgo(algId);

        //判断输入数据的合法性
        if (key == null) {
            throw new CryptoException("密钥为空");
        }
        if (input == null) {
            throw new CryptoException("输入数据为空");
        }
        // A null IV is allowed and replaced below; a non-null one must be exactly one block long,
        // for example 16 bytes for SM4 or 8 for DES.
        if (iv != null && iv.length != algo.getBlockLen()) {
            throw new CryptoException("初始化向量非分组长度");
        }
        // Empty input passes this test, since 0 is a multiple of any block length, and goes to the
        // delegate in a single call.
        if (input.length % algo.getBlockLen() != 0) {
            throw new CryptoException("输入数据非分组长度的整数倍");
        }

        // The zero-filled IV is built only after validation, so from here on iv is never null and
        // its length equals the block length.
        if (iv == null) {
            iv = new byte[algo.getBlockLen()];
        }
        byte[] output = null;

        //决定是否需要分段
        if (input.length > MAX_LENGTH) {
            output = new byte[input.length];
            byte[] bufIn = new byte[MAX_LENGTH];
            byte[] bufOut = null;

            int nLeftLen = input.length;//剩下的未处理的数据长度
            for (; nLeftLen > MAX_LENGTH; nLeftLen -= MAX_LENGTH) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, MAX_LENGTH);
                // The same key and the current iv are passed for each piece, and the delegate sees
                // one piece per call.
                bufOut = crypto.encrypt(algId, key, iv, bufIn);
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, MAX_LENGTH);
                // Copies the last ciphertext block of this piece into iv so the next piece starts
                // from it; when the caller passed an iv, that caller's array is the one
                // overwritten.
                System.arraycopy(bufOut, MAX_LENGTH - iv.length, iv, 0, iv.length);
            }

            // After the loop nLeftLen is between 1 and 8000, and only that many bytes of the
            // delegate's result are copied into output.
            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            bufOut = crypto.encrypt(algId, key, iv, bufIn);
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufOut, nLeftLen - iv.length, iv, 0, iv.length);
            nLeftLen -= nLeftLen;
        }
        else {
            // Input of at most 8000 bytes goes straight to the delegate, and its output array is
            // returned as is.
            output = crypto.encrypt(algId, key, iv, input);
        }

        return output;
    }

    /**
     * 用外部密钥逐段解密数据
     * @param algId int 加密算法标识
     * @param key byte[] 密钥数据
     * @param iv byte[] 初始化向量
     * @param input byte[] 输入数据
     * @return byte[] 解密结果
     * @throws CryptoException
     */
    public byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] input)
            throws CryptoException {
        // Uses the same validation order as the external-key encrypt: algorithm first, then key,
        // input, IV length and block multiple.
        SymmAlgo algo = new SymmAlgo(algId);

        //判断输入数据的合法性
        if (key == null) {
            throw new CryptoException("密钥为空");
        }
        if (input == null) {
            throw new CryptoException("输入数据为空");
        }
        if (iv != null && iv.length != algo.getBlockLen()) {
            throw new CryptoException("初始化向量非分组长度");
        }
        if (input.length % algo.getBlockLen() != 0) {
            throw new CryptoException("输入数据非分组长度的整数倍");
        }

        if (iv == null) {
            iv = new byte[algo.getBlockLen()];
        }
        byte[] output = null;

        //决定是否需要分段
        if (input.length > MAX_LENGTH) {
            // The output has the same length as the input, because padding is never added or
            // removed here.
            output = new byte[input.length];
            byte[] bufIn = new byte[MAX_LENGTH];
            byte[] bufOut = null;

            int nLeftLen = input.length;//剩下的未处理的数据长度
            for (; nLeftLen > MAX_LENGTH; nLeftLen -= MAX_LENGTH) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, MAX_LENGTH);
                bufOut = crypto.decrypt(algId, key, iv, bufIn);
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, MAX_LENGTH);
                // For decryption the chaining value for the next piece is taken from bufIn, the
                // ciphertext just decrypted, not from the plaintext in bufOut.
                System.arraycopy(bufIn, MAX_LENGTH - iv.length, iv, 0, iv.length);
            }

            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            bufOut = crypto.decrypt(algId, key, iv, bufIn);
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufIn, nLeftLen - iv.length, iv, 0, iv.length);
            nLeftLen -= nLeftLen;
        }
        else {
            // Short input goes to the delegate in one call, with the same IV rules as the chunked
            // path.
            output = crypto.decrypt(algId, key, iv, input);
        }

        return output;
    }

    /**
     * 用内部密钥逐段加密数据
     * @param algId int 加密算法标识
     * @param keyIndex int 密钥序号
     * @param iv byte[] 初始化向量
     * @param input byte[] 输入数据
     * @return byte[] 加密结果
     * @throws CryptoException
     */
    public byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] input)
            throws CryptoException {
        // Same steps as the external-key encrypt, but the key is named by a device slot instead of
        // being passed in.
        SymmAlgo algo = new SymmAlgo(algId);

        //判断输入数据的合法性
        if (keyIndex < 1 || keyIndex > 100) {
            throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
        }
        if (input == null) {
            throw new CryptoException("输入数据为空");
        }
        if (iv != null && iv.length != algo.getBlockLen()) {
            throw new CryptoException("初始化向量非分组长度");
        }
        if (input.length % algo.getBlockLen() != 0) {
            throw new CryptoException("输入数据非分组长度的整数倍");
        }

        if (iv == null) {
            iv = new byte[algo.getBlockLen()];
        }
        byte[] output = null;

        //决定是否需要分段
        if (input.length > MAX_LENGTH) {
            output = new byte[input.length];
            byte[] bufIn = new byte[MAX_LENGTH];
            byte[] bufOut = null;

            int nLeftLen = input.length;//剩下的未处理的数据长度
            for (; nLeftLen > MAX_LENGTH; nLeftLen -= MAX_LENGTH) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, MAX_LENGTH);
                // Every piece uses the same keyIndex, so one internal key covers all of the input.
                bufOut = crypto.encrypt(algId, keyIndex, iv, bufIn);
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, MAX_LENGTH);
                // As with an external key, the chaining value for the next piece comes from the
                // ciphertext in bufOut.
                System.arraycopy(bufOut, MAX_LENGTH - iv.length, iv, 0, iv.length);
            }

            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            bufOut = crypto.encrypt(algId, keyIndex, iv, bufIn);
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufOut, nLeftLen - iv.length, iv, 0, iv.length);
            nLeftLen -= nLeftLen;
        }
        else {
            output = crypto.encrypt(algId, keyIndex, iv, input);
        }

        return output;
    }

    /**
     * 用内部密钥逐段解密数据
     * @param algId int 加密算法标识
     * @param keyIndex int 密钥序号
     * @param iv byte[] 初始化向量
     * @param input byte[] 输入数据
     * @return byte[] 解密结果
     * @throws CryptoException
     */
    public byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] input)
            throws CryptoException {
        // Mirrors the external-key decrypt; only the key source and the 1 to 100 slot check
        // differ.
        SymmAlgo algo = new SymmAlgo(algId);

        //判断输入数据的合法性
        if (keyIndex < 1 || keyIndex > 100) {
            throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
        }
        if (input == null) {
            throw new CryptoException("输入数据为空");
        }
        if (iv != null && iv.length != algo.getBlockLen()) {
            throw new CryptoException("初始化向量非分组长度");
        }
        if (input.length % algo.getBlockLen() != 0) {
            throw new CryptoException("输入数据非分组长度的整数倍");
        }

        if (iv == null) {
            iv = new byte[algo.getBlockLen()];
        }
        byte[] output = null;

        //决定是否需要分段
        if (input.length > MAX_LENGTH) {
            output = new byte[input.length];
            byte[] bufIn = new byte[MAX_LENGTH];
            byte[] bufOut = null;

            int nLeftLen = input.length;//剩下的未处理的数据长度
            for (; nLeftLen > MAX_LENGTH; nLeftLen -= MAX_LENGTH) {
                System.arraycopy(input, input.length - nLeftLen, bufIn, 0, MAX_LENGTH);
                // Each piece is decrypted with the iv left by the previous piece, or the given or
                // zero IV for the first.
                bufOut = crypto.decrypt(algId, keyIndex, iv, bufIn);
                System.arraycopy(bufOut, 0, output, input.length - nLeftLen, MAX_LENGTH);
                // The chaining value again comes from bufIn, the ciphertext of this piece.
                System.arraycopy(bufIn, MAX_LENGTH - iv.length, iv, 0, iv.length);
            }

            System.arraycopy(input, input.length - nLeftLen, bufIn, 0, nLeftLen);
            bufOut = crypto.decrypt(algId, keyIndex, iv, bufIn);
            System.arraycopy(bufOut, 0, output, input.length - nLeftLen, nLeftLen);
            System.arraycopy(bufIn, nLeftLen - iv.length, iv, 0, iv.length);
            nLeftLen -= nLeftLen;
        }
        else {
            output = crypto.decrypt(algId, keyIndex, iv, input);
        }

        return output;
    }
    // #################安全设备通常需要处理的事务#########################

    /**
     * 获取设备基本信息
     * @return DeviceInfo　设备信息
     * @throws CryptoException
     */
    public DeviceInfo getDeviceInfo()
            throws CryptoException {
        // From here on each method forwards its arguments unchanged and catches every Exception,
        // unchecked ones included. It rethrows a new CryptoException built from the message alone,
        // with no cause attached, so the original type and stack trace do not reach the caller.
        try {
            return crypto.getDeviceInfo();
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 获取RSA公钥
     * @param keyIndex int 公钥密钥索引号
     * @return IRSArefPublicKey ＲＳＡ公钥
     * @throws CryptoException
     */
    public IRSArefPublicKey getRSAPublicKey(int keyIndex)
            throws CryptoException {
        try {
            // keyIndex is passed through without the 1 to 100 check that the symmetric methods
            // apply.
            return crypto.getRSAPublicKey(keyIndex);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 请求密码设备产生一对RSA密钥
     * @param keysize int　密钥模长
     * @return RSArefKeyPair ＲＳＡ公私钥对
     * @throws CryptoException
     */
    public RSArefKeyPair generateRSAKeyPair(int keysize)
            throws CryptoException {
        try {
            // keysize is forwarded unchanged; which sizes are accepted is up to the delegate.
            return crypto.generateRSAKeyPair(keysize);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 用设备内私钥运算数据
     * @param keyIndex 密钥索引号
     * @param input　待运算数据
     * @return 运算结果
     * @throws CryptoException
     */
    public byte[] rsaPrivateKeyOperation(int keyIndex, byte[] input)
            throws CryptoException {
        try {
            return crypto.rsaPrivateKeyOperation(keyIndex, input);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Public-key counterpart of the slot-based private-key operation above, with the same
     * wrapping.
     */
    public byte[] rsaPublicKeyOperation(int keyIndex, byte[] input)
            throws CryptoException {
        try {
            return crypto.rsaPublicKeyOperation(keyIndex, input);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Overload taking the key itself instead of a slot; the key object is handed to the delegate
     * untouched.
     */
    public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey,
                                        byte[] input)
            throws CryptoException {
        try {
            return crypto.rsaPublicKeyOperation(refPublicKey, input);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Private-key overload taking the key object; any failure, including one from a malformed key,
     * surfaces as a CryptoException with only the message.
     */
    public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey,
                                         byte[] input)
            throws CryptoException {
        try {
            return crypto.rsaPrivateKeyOperation(refPrivateKey, input);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 获取SM2公钥
     * @param keyIndex int 公钥密钥索引号
     * @return SM2refPublicKey SM2公钥
     * @throws CryptoException
     */
    public SM2refPublicKey getSM2PublicKey(int keyIndex)
            throws CryptoException {
        try {
            return crypto.getSM2PublicKey(keyIndex);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 请求密码设备产生一对SM2密钥
     * @param keysize int　密钥长度
     * @return SM2refKeyPair SM2公私钥对
     * @throws CryptoException
     */
    public SM2refKeyPair generateSM2KeyPair(int keysize)
            throws CryptoException {
        try {
            // keysize is forwarded unchanged to the delegate.
            return crypto.generateSM2KeyPair(keysize);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 使用内部密钥加密数据
     * @param keyIndex int 密钥序号
     * @param input byte[] 输入数据
     * @return SM2refCipher 加密后的数据对象
     * @throws CryptoException
     */
    public SM2refCipher sm2Encrypt(int keyIndex, byte[] input)
            throws CryptoException {
        try {
            // The input is not split here; any length limit is enforced by the delegate.
            return crypto.sm2Encrypt(keyIndex, input);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 用内部密钥解密数据
     * @param keyIndex int 密钥序号
     * @param refCipher SM2refCipher 加密后的数据对象
     * @return byte[] 解密结果
     * @throws CryptoException
     */
    public byte[] sm2Decrypt(int keyIndex, SM2refCipher refCipher)
            throws CryptoException {
        try {
            // The cipher object is passed whole to the delegate, which decrypts it with the key in
            // slot keyIndex.
            return crypto.sm2Decrypt(keyIndex, refCipher);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Overload that encrypts under a caller-supplied public key instead of a device slot.
     */
    public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey,
                                   byte[] dataInput)
            throws CryptoException {
        try {
            return crypto.sm2Encrypt(refPublicKey, dataInput);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Overload that decrypts with a caller-supplied private key instead of a device slot.
     */
    public byte[] sm2Decrypt(SM2refPrivateKey refPrivateKey,
                             SM2refCipher dataInput)
            throws CryptoException {
        try {
            return crypto.sm2Decrypt(refPrivateKey, dataInput);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 使用内部密钥签名数据
     * @param keyIndex int 密钥序号
     * @param input byte[] 输入数据
     * @return SM2refSignature 签名结果
     * @throws CryptoException
     */
    public SM2refSignature sm2Sign(int keyIndex, byte[] input)
            throws CryptoException {
        try {
            // The input is not split or pre-processed before signing.
            return crypto.sm2Sign(keyIndex, input);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * Overload that signs with a caller-supplied private key.
     */
    public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey,
                                   byte[] input)
            throws CryptoException {
        try {
            return crypto.sm2Sign(refPrivateKey, input);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }



    /**
     * 使用内部密钥验证数据签名
     * @param keyIndex int 密钥序号
     * @param dataInput byte[] 需要验证的数据
     * @param refSig SM2refSignature 待验证的签名数据
     * @return boolean 验证结果
     * @throws CryptoException
     */
    public boolean sm2Verify(int keyIndex, byte[] dataInput, SM2refSignature refSig)
            throws CryptoException {
        try {
            // The delegate's boolean is returned as is. A mismatch the delegate reports as false
            // does not throw, while one it reports by an exception becomes a CryptoException.
            return crypto.sm2Verify(keyIndex, dataInput, refSig);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 使用密钥验证数据签名
     * @param refPublicKey SM2refPublicKey 验签密钥
     * @param dataInput byte[] 需要验证的数据
     * @param refSig SM2refSignature 待验证的签名数据
     * @return boolean 验证结果
     * @throws CryptoException
     */
    public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] dataInput,
                             SM2refSignature refSig)
            throws CryptoException {
        try {
            // Same as the slot-based verify, but the public key is supplied by the caller.
            return crypto.sm2Verify(refPublicKey, dataInput, refSig);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * SM2密钥协商
     * @param isSender boolean 是否协商发起方
     * @param klen int 生成的协商密钥长度
     * @param refSelfPrivateKey SM2refPrivateKey 本方私钥
     * @param refSelfPublicKey SM2refPublicKey 本方公钥
     * @param refSelfTempPrivateKey SM2refPrivateKey 本方临时私钥
     * @param refSelfTempPublicKey SM2refPublicKey 本方临时公钥
     * @param refPeerPublicKey SM2refPublicKey 对方公钥
     * @param refPeerTempPublickey SM2refPublicKey 对方临时公钥
     * @return byte[] 密钥协商结果
     * @throws CryptoException
     */
    public byte[] agreement(boolean isSender, int klen,
                            SM2refPrivateKey refSelfPrivateKey,
                            SM2refPublicKey refSelfPublicKey,
                            SM2refPrivateKey refSelfTempPrivateKey,
                            SM2refPublicKey refSelfTempPublicKey,
                            SM2refPublicKey refPeerPublicKey,
                            SM2refPublicKey refPeerTempPublickey)
            throws CryptoException {
        try {
            // All eight arguments are forwarded in the same order, and klen is not checked here.
            return crypto.agreement(isSender, klen,
                                    refSelfPrivateKey, refSelfPublicKey,
                                    refSelfTempPrivateKey, refSelfTempPublicKey,
                                    refPeerPublicKey, refPeerTempPublickey);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 使用内部密钥对进行SM2密钥协商
     * @param isSender boolean 是否协商发起方
     * @param klen int 生成的协商密钥长度
     * @param keyIndex int 本方内部密钥对序号
     * @param refSelfTempPrivateKey SM2refPrivateKey 本方临时私钥
     * @param refSelfTempPublicKey SM2refPublicKey 本方临时公钥
     * @param refPeerPublicKey SM2refPublicKey 对方公钥
     * @param refPeerTempPublickey SM2refPublicKey 对方临时公钥
     * @return byte[] 密钥协商结果
     * @throws CryptoException
     */
    public byte[] agreement(boolean isSender, int klen, int keyIndex,
                            SM2refPrivateKey refSelfTempPrivateKey,
                            SM2refPublicKey refSelfTempPublicKey,
                            SM2refPublicKey refPeerPublicKey,
                            SM2refPublicKey refPeerTempPublickey)
            throws CryptoException {
        try {
            // The own long-term key pair comes from device slot keyIndex, so only the temporary
            // pair and the peer keys are passed as objects.
            return crypto.agreement(isSender, klen, keyIndex,
                                    refSelfTempPrivateKey, refSelfTempPublicKey,
                                    refPeerPublicKey, refPeerTempPublickey);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 获取内部密钥状态
     * @param algoType int 算法类型
     * @return int[] 内部密钥状态数组
     * @throws CryptoException
     */
    public int[] getKeyStatus(int algoType)
            throws CryptoException {
        try {
            // The returned array comes straight from the delegate, with no change to its length or
            // values.
            return crypto.getKeyStatus(algoType);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 登录安全设备。
     * @param password byte[] 登陆密码
     * @throws CryptoException
     */
    public void login(byte[] password)
            throws CryptoException {
        try {
            crypto.login(password);
        }
        catch (Exception ex) {
            // Unlike the other wrappers, login prints the stack trace to standard error before
            // rewrapping, so the original trace still appears there.
            ex.printStackTrace();
            throw new CryptoException(ex.getMessage());
        }
    }

    /**
     * 获取安全设备内部证书。
     * @param index int 证书序号
     * @param algoType int 算法类型
     * @return byte[] 证书
     * @throws CryptoException
     */
    public byte[] getCertArrayBytes(int index, int algoType)
            throws CryptoException {
        try {
            // index and algoType are forwarded unchanged; the delegate decides which certificate
            // they select.
            return crypto.getCertArrayBytes(index, algoType);
        }
        catch (Exception ex) {
            throw new CryptoException(ex.getMessage());
        }
    }

}
