/*
 * Implements SM2 operations over a fixed prime curve, using BouncyCastle point arithmetic and a
 * local SM3 digest: key-pair generation, encryption and decryption, signing and verifying a
 * precomputed 32-byte hash, and a two-party key agreement. A static initializer builds the shared
 * curve, base point G and cofactor h once, and every method reads them; this class adds no
 * instance fields. Incoming points pass through decodePoint, which checks them before use. Scalars
 * and coordinates leave as fixed-width unsigned big-endian bytes. Encryption and agreement draw
 * key material from KDF, which chains SM3 over a counter. The agreement runs agreeInitA, then
 * agreeCalcB and agreeCalcA on the same RA/RB data, then compares confirmation hashes.
 */
package com.pelteria.device.soft.sm2;

import com.pelteria.device.soft.crypto.ParameterException;
import com.pelteria.device.soft.crypto.SM2Crypto;
import com.pelteria.device.soft.crypto.SM3Crypto;
import com.pelteria.device.soft.crypto.gj.RuntimeCryptoException;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import com.pelteria.util.ByteUtil;
import com.pelteria.device.soft.sm3.SM3;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Overrides the SM2Crypto byte-array operations; every input and output here is a plain
 * concatenation of fixed-width unsigned fields, with no length prefixes or tags.
 */
public class SM2 extends SM2Crypto {
    // 椭圆曲线公钥密码算法推荐曲线参数
    public static final BigInteger p = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
            16);
    public static final BigInteger a = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
            16);
    public static final BigInteger b = new BigInteger(
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
            16);
    public static final BigInteger n = new BigInteger(
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
            16);
    public static final BigInteger Gx = new BigInteger(
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
            16);
    public static final BigInteger Gy = new BigInteger(
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",
            16);

    /**
     * Compared with equals against BigInteger results such as r, s and t, so a zero result is
     * detected by value, not by reference.
     */
    public static final BigInteger ZERO = BigInteger.valueOf(0);
    public static final BigInteger ONE = BigInteger.valueOf(1);


    /**
     * Filled in by the static initializer as q / n with integer division; p lies between n and 2n,
     * so h is 1 and the [h·t] multiplications in the agreement leave the scalar unchanged.
     */
    public static BigInteger h = null;

    // 椭圆曲线生成元G
    private static ECPoint G = null;

    // 用于生成sm2的椭圆曲线
    private static ECCurve sm2Curve = null;

    //打印跟踪
    static boolean debug = false;
    /**
     * Only main1 reads this generator; key, nonce and ephemeral values all come from SecureRandom
     * instead.
     */
    static Random rnd;

    static {
        // 用于生成sm2的椭圆曲线
        sm2Curve = new ECCurve.Fp(p, // q
                a, // a
                b);// b

        // 生成元G(椭圆曲线上的点)
        // 可由X、Y、SM2曲线参数生成G

        G = sm2Curve.createPoint(Gx, Gy, false);
        // 计算余因子
        h = ((ECCurve.Fp) sm2Curve).getQ().divide(n);

        rnd = new Random();
    }

    /**
     * Builds an uncompressed point from raw coordinates without the range, curve and order checks
     * that decodePoint adds.
     */
    public ECPoint createPoint(BigInteger x, BigInteger y, boolean withCompression) {
        return sm2Curve.createPoint(x, y, withCompression);
    }

    /**
     * Accepts either a raw 64-byte X||Y or any encoding BouncyCastle's decodePoint understands,
     * and returns a point only after it passes the curve and order checks; otherwise throws
     * RuntimeCryptoException.
     */
    public ECPoint decodePoint(byte[] encoded) {
        ECPoint p = null;
        // The raw form carries no prefix byte, so it is split into two 32-byte halves read as
        // unsigned integers.
        if (encoded.length == 64) {
            byte[] bX = new byte[32];
            byte[] bY = new byte[32];
            System.arraycopy(encoded, 0, bX, 0, 32);
            System.arraycopy(encoded, 32, bY, 0, 32);
            BigInteger x = new BigInteger(1, bX);
            BigInteger y = new BigInteger(1, bY);
            // Rejects coordinates outside [0, p) and any pair failing y² ≡ x³ + ax + b (mod p), so
            // an off-curve point never reaches the scalar multiplications.
            if (x.compareTo(SM2.p) >= 0 || y.compareTo(SM2.p) >= 0
                    || !y.multiply(y).mod(SM2.p).equals(x.pow(3).add(a.multiply(x)).add(b).mod(SM2.p)))
                throw new RuntimeCryptoException("no match sm2 curve");
            p = createPoint(x, y, false);
        } else {
            // Any other length is handed to BouncyCastle, which expects its prefixed encodings and
            // throws on malformed input.
            p = sm2Curve.decodePoint(encoded);
        }
        // 检查点的阶是否为n（[n]P 应为无穷远点）
        ECPoint t = p.multiply(n);
        // BouncyCastle represents the point at infinity with null coordinates, so any non-null
        // coordinate means [n]P is not infinity and the point is rejected.
        if (t.getX() != null || t.getY() != null)
            throw new RuntimeCryptoException("no match sm2 curve");
        return p;
    }

    /**
     * 生成随机公私密钥对<br/>
     * 私钥d: 256比特<br/>
     * 公钥P: (X, Y)，512比特
     * 返回按顺序拼在一起的 d || X || Y，共96B
     */
    @Override
    public byte[] generateKeyPair() {
        // n is 256 bits long, so d is drawn uniformly from [0, 2^256) and redrawn until it lies in
        // [1, n−1].
        int nBitLength = n.bitLength();
        BigInteger d;
        do {
            d = new BigInteger(nBitLength, new SecureRandom());
        } while (d.equals(BigInteger.valueOf(0)) || d.compareTo(n) >= 0);
        ECPoint Q = G.multiply(d);
        byte[] key = new byte[96];
        // asUnsignedByteArray drops leading zero bytes, so each value is right-aligned in its
        // 32-byte slot; a 31-byte d lands at offset 1, leaving key[0] zero.
        byte[] bD = BigIntegers.asUnsignedByteArray(d);
        byte[] bX = BigIntegers.asUnsignedByteArray(Q.getX().toBigInteger());
        byte[] bY = BigIntegers.asUnsignedByteArray(Q.getY().toBigInteger());
        System.arraycopy(bD, 0, key, 32 - bD.length, bD.length);
        System.arraycopy(bX, 0, key, 64 - bX.length, bX.length);
        System.arraycopy(bY, 0, key, 96 - bY.length, bY.length);
        return key;
    }

    /**
     *
     * @param bPubKey 公钥，64B
     * @param bMessage 明文
     * @return 密文 C1 || C2 || C3
     */
    @Override
    public byte[] encrypt(byte[] bPubKey, byte[] bMessage) {
        BigInteger k = null;
        byte[] t = null;
        byte[] x2 = null;
        byte[] y2 = null;
        ECPoint C = null;
        do {
            int nBitLength = n.bitLength();
            // A fresh k is drawn on every pass, so C1 = [k]G and the shared point are recomputed
            // together and always match.
            k = new BigInteger(nBitLength, new SecureRandom());
            C = G.multiply(k);

            // The recipient key is decoded and validated on each pass; a 64-byte key takes the raw
            // X||Y branch of decodePoint.
            ECPoint Pb = decodePoint(bPubKey);
            BigInteger h = ((ECCurve.Fp) sm2Curve).getQ().divide(n);
            ECPoint S = Pb.multiply(h);
            if (S.equals(ZERO))
                throw new RuntimeException("计算椭圆曲线点S=[k]G结果为0");


            // [k]Pb gives the shared point (x2, y2); the recipient reaches the same point as [d]C1
            // in decrypt.
            ECPoint point = Pb.multiply(k);
            x2 = BigIntegers.asUnsignedByteArray(point.getX().toBigInteger());
            y2 = BigIntegers.asUnsignedByteArray(point.getY().toBigInteger());

            // x2 and y2 are left-padded to 32 bytes each, so the KDF input is always 64 bytes.
            byte[] buf = new byte[64];
            System.arraycopy(x2, 0, buf, 32 - x2.length, x2.length);
            System.arraycopy(y2, 0, buf, 64 - y2.length, y2.length);
            // KDF rounds its output up to a multiple of 32; a 5-byte message yields a 32-byte t,
            // and XOR uses only its first 5 bytes. The loop retries on an all-zero t, and the
            // length guard matters because BigInteger throws on an empty array, so an empty
            // message exits after one pass with an empty C2.
            t = KDF(buf, bMessage.length);

        } while (t.length > 0 && new BigInteger(t).equals(ZERO));
        byte[] C2 = XOR(bMessage, t);

        // Builds x2 || M || y2 for C3. For a 5-byte message this is 69 bytes: x2 in 0–31, M in
        // 32–36, and y2 right-aligned in 37–68.
        byte[] input = new byte[64 + bMessage.length];
        System.arraycopy(x2, 0, input, 32 - x2.length, x2.length);
        System.arraycopy(bMessage, 0, input, 32, bMessage.length);
        System.arraycopy(y2, 0, input, input.length - y2.length, y2.length);
        byte[] C3 = hash(input);


        byte[] bX = BigIntegers.asUnsignedByteArray(C.getX().toBigInteger());
        byte[] bY = BigIntegers.asUnsignedByteArray(C.getY().toBigInteger());
        // Output is C1 (64 bytes) || C2 (message length) || C3 (32 bytes), so a 5-byte message
        // gives 101 bytes.
        int len = 96 + bMessage.length;
        byte[] out = new byte[len];
        System.arraycopy(bX, 0, out, 32 - bX.length, bX.length);
        System.arraycopy(bY, 0, out, 64 - bY.length, bY.length);
        System.arraycopy(C2, 0, out, 64, C2.length);
        System.arraycopy(C3, 0, out, len - C3.length, C3.length);
        return out;
    }

    @Override
    public byte[] decrypt(byte[] bPriKey, byte[] bCipher) {
        // Expects the C1 || C2 || C3 layout from encrypt; C2 is everything between byte 64 and the
        // last 32 bytes, and a cipher under 96 bytes throws NegativeArraySizeException.
        int len = bCipher.length;
        byte[] bX = new byte[32];
        byte[] bY = new byte[32];
        byte[] bM = new byte[32];
        byte[] bC = new byte[len - 96];
        System.arraycopy(bCipher, 0, bX, 0, 32);
        System.arraycopy(bCipher, 32, bY, 0, 32);
        System.arraycopy(bCipher, len - 32, bM, 0, 32);
        System.arraycopy(bCipher, 64, bC, 0, bC.length);

        // C1 goes through decodePoint, so an off-curve or wrong-order C1 throws before the private
        // key touches it.
        ECPoint C1 = decodePoint(ByteUtil.catbytes(bX, bY));
        // The private key is read as unsigned, so a leading 0x80 byte still gives a positive
        // scalar.
        BigInteger dB = new BigInteger(1, bPriKey);

        ECPoint point = C1.multiply(dB);
        byte[] x2 = BigIntegers.asUnsignedByteArray(point.getX().toBigInteger());
        byte[] y2 = BigIntegers.asUnsignedByteArray(point.getY().toBigInteger());

        byte[] buf = new byte[64];
        System.arraycopy(x2, 0, buf, 32 - x2.length, x2.length);
        System.arraycopy(y2, 0, buf, 64 - y2.length, y2.length);
        byte[] C2 = bC;
        // Asking for C2.length bytes makes t at least as long as C2, which XOR needs.
        byte[] t = KDF(buf, C2.length);
        // Applies the same all-zero keystream test as encrypt; an empty C2 skips it because t is
        // then empty.
        if (t.length > 0 && new BigInteger(t).equals(ZERO))
            throw new RuntimeException("计算t=KDF(x2||y2, klen)结果为0");


        byte[] message = XOR(C2, t);

        byte[] input = new byte[64 + message.length];
        System.arraycopy(x2, 0, input, 32 - x2.length, x2.length);
        System.arraycopy(message, 0, input, 32, message.length);
        System.arraycopy(y2, 0, input, input.length - y2.length, y2.length);
        // Recomputes C3 over x2 || M || y2 exactly as encrypt does; the plaintext is returned only
        // when this matches the stored C3, and otherwise an exception is thrown.
        byte[] u = hash(input);
        byte[] C3 = bM;
        if (Arrays.equals(u, C3))
            return message;
        else
            throw new RuntimeException("哈希结果不一致");

    }

    /**
     * One-shot SM3 over the whole input, always giving a 32-byte digest.
     */
    private byte[] hash(byte[] input) {
        SM3 digest = new SM3();
        digest.update(input, 0, input.length);
        byte[] sm3 = new byte[32];
        digest.doFinal(sm3, 0);
        return sm3;
    }

    /**
     * Output length follows x, so y must be at least as long as x; extra bytes of y, such as KDF
     * padding, are ignored.
     */
    private byte[] XOR(byte[] x, byte[] y) {
        byte[] z = new byte[x.length];
        for (int i = 0; i < z.length; i++) {
            z[i] = (byte) (x[i] ^ y[i]);
        }
        return z;
    }

    /**
     * Returns klen rounded up to whole 32-byte blocks, each block being SM3(Z || ct) with ct
     * counting from 1. Example: klen 20 gives one 32-byte block; klen 33 gives 64 bytes from ct =
     * 1 and 2; klen 0 gives an empty array.
     */
    private byte[] KDF(byte[] Z, int klen) {
        int blockSize = 32; //sm3 digest size
        int outLen = klen % blockSize == 0 ? klen : (klen / blockSize + 1) * blockSize;
        byte[] out = new byte[outLen];
        int ct = 1;
        SM3 sm3 = null;
        byte[] hash = null;
        byte[] buf = null;
        int outOffset = 0;
        for (int i = 0; i < outLen / blockSize; i++) {
            sm3 = new SM3();
            // The counter is encoded by ByteUtil.int2bytes and appended after Z, so each block
            // differs only in its counter.
            buf = byteArrayCat(Z, int2bytes(ct));
            sm3.update(buf, 0, buf.length);
            hash = new byte[32];
            sm3.doFinal(hash, 0);
            System.arraycopy(hash, 0, out, outOffset, hash.length);
            outOffset += hash.length;
            ct++;
        }
        return out;
    }

    /**
     * Returns x followed by y in a new array; neither input is changed.
     */
    private byte[] byteArrayCat(byte[] x, byte[] y) {
        byte[] out = new byte[x.length + y.length];
        System.arraycopy(x, 0, out, 0, x.length);
        System.arraycopy(y, 0, out, x.length, y.length);

        return out;
    }

    private byte[] int2bytes(int num) {
        return ByteUtil.int2bytes(num);
    }

    /**
     * 签名
     *
     * @param bPriKey 私钥 32B
     * @param bHash   待签字的数据的hash(32B)
     * @return 签名值 r || s<br/>
     * r s 各 256比特，拼在一起返回的字节数组长度是64B<br/>
     */
    @Override
    public byte[] sign(byte[] bPriKey, byte[] bHash) {
        // Only the key and hash are length-checked; both must be exactly 32 bytes or a
        // RuntimeException reports the size in bits.
        if (bPriKey == null)
            throw new RuntimeException("Private key is null");
        if (bPriKey.length != 32)
            throw new RuntimeException("Private Key length: " + bPriKey.length * 8 + "bits");

        if (bHash == null)
            throw new RuntimeException("Hash is null");
        if (bHash.length != 32)
            throw new RuntimeException("Hash length: " + bHash.length * 8 + "bits");
        // The hash is taken as an unsigned integer e without reduction; r reduces it modulo n
        // along with x1.
        BigInteger e = new BigInteger(1, bHash);

        BigInteger r = null;
        BigInteger s = null;
        BigInteger k;
        int nBitLength = n.bitLength();
        // s 为 0 时换新的随机数 k 重新计算
        do {
            do {
                do {
                    // k is a 256-bit SecureRandom value redrawn only while zero.
                    k = new BigInteger(nBitLength, new SecureRandom());
                } while (k.equals(ZERO));
                // 计算椭圆曲线点(x1, y1)  = [k]G
                ECPoint p = G.multiply(k);
                // 计算 r ≡ (e + x1) mod n,
                BigInteger x = p.getX().toBigInteger();
                // The inner loop redraws k when r is 0 or r + k equals n, so both rejected cases
                // lead to a new point instead of an invalid signature.
                r = e.add(x).mod(n);
            } while (r.equals(ZERO) || r.add(k).equals(n));
            // 计算 s = ((1 + dA)^-1 ∙ (k - r ∙ dA)) mod n,
            BigInteger d = new BigInteger(1, bPriKey);
            // modInverse throws ArithmeticException when 1 + d ≡ 0 (mod n), which happens for d =
            // n−1; an s of zero sends control back for a new k.
            s = (ONE.add(d)).modInverse(n).multiply(k.subtract(d.multiply(r))).mod(n);
        } while (s.equals(ZERO));
        BigInteger[] res = new BigInteger[2];
        res[0] = r;
        res[1] = s;

        // r and s are each right-aligned in 32 bytes, so the signature is always 64 bytes even
        // when a value has leading zeros.
        byte[] bR = BigIntegers.asUnsignedByteArray(r);
        byte[] bS = BigIntegers.asUnsignedByteArray(s);
        byte[] signature = new byte[64];
        System.arraycopy(bR, 0, signature, 32 - bR.length, bR.length);
        System.arraycopy(bS, 0, signature, 64 - bS.length, bS.length);
        return signature;
    }

    /**
     * 校验签名<br/>
     *
     * @param bPubKey    公钥 64B
     * @param bHash      待签字的数据的hash(32B)
     * @param bSignature R S连在一起的签名结果数据64B
     * @return 成功/失败
     */
    @Override
    public boolean verify(byte[] bPubKey, byte[] bHash, byte[] bSignature) {
        // The key and hash are length-checked and throw; the signature is read as two 32-byte
        // halves, so one shorter than 64 bytes throws ArrayIndexOutOfBoundsException.
        if (bPubKey == null)
            throw new RuntimeException("Public key is null");
        if (bPubKey.length != 64)
            throw new RuntimeException("Public Key length: " + bPubKey.length * 8 + "bits");

        if (bHash == null)
            throw new RuntimeException("Hash is null");
        if (bHash.length != 32)
            throw new RuntimeException("Invalid Hash length: " + bHash.length * 8 + "bits");

        BigInteger e = new BigInteger(1, bHash);

        byte[] bR = new byte[32];
        byte[] bS = new byte[32];
        System.arraycopy(bSignature, 0, bR, 0, 32);
        System.arraycopy(bSignature, 32, bS, 0, 32);

        // r and s are read as unsigned integers, so the range checks below see their true values.
        BigInteger r = new BigInteger(1, bR);
        BigInteger s = new BigInteger(1, bS);

        byte[] bX = new byte[32];
        byte[] bY = new byte[32];
        System.arraycopy(bPubKey, 0, bX, 0, 32);
        System.arraycopy(bPubKey, 32, bY, 0, 32);

        BigInteger x = new BigInteger(1, bX);
        BigInteger y = new BigInteger(1, bY);

        // 检验r属于[1,n-1]
        if (r.compareTo(ONE) >= 0 && r.compareTo(n) < 0) {
            //pass
        } else
            return false;
        // 检验s属于[1, n-1]
        if (s.compareTo(ONE) >= 0
                && s.compareTo(n) < 0) {
        } else
            return false;
        // 计算 t ≡ (r + s) mod n

        BigInteger t = r.add(s).mod(n);
        // 检验t != 0

        if (t.equals(ZERO)) {
            // t = 0 would make [t]PA vanish from the sum, so such a signature is rejected.
            return false;
        }
        // 计算椭圆曲线点(x', y’)  = [s]G+[t]PA
        ECPoint P = decodePoint(bPubKey);
        // The public key is decoded and checked only after the cheap scalar tests pass; an invalid
        // key throws instead of returning false.
        ECPoint T = G.multiply(s).add(P.multiply(t));

        // 计算 r’ ≡ (e’ + x') mod n
        BigInteger R = e.add(T.getX().toBigInteger()).mod(n);

        // Valid exactly when (e + x') mod n reproduces the signer's r.
        return R.equals(r);
    }

    // 密钥协商
    // 密钥协商 1.A用户发出请求
    public byte[] agreeInitA() {
        // 生成随机数rA
        BigInteger rA = new BigInteger(256, new SecureRandom());
        // rA is 256 random bits, printed only when debug is on.
        if (debug)
            System.out.println("rA: " + ByteUtil.bytes2hex(asUnsignedNByteArray(32, rA)));
        // 计算椭圆曲线点RA=[rA]G= (x1,y1)
        ECPoint RA = G.multiply(rA);

        // Coordinates are padded to exactly 32 bytes, so the result is always 96 bytes: x1 || y1
        // || rA, which callers split at offset 64.
        byte[] bX1 = asUnsignedNByteArray(32, RA.getX().toBigInteger());
        byte[] bY1 = asUnsignedNByteArray(32, RA.getY().toBigInteger());
        if (debug) {
            System.out.println("x1: " + ByteUtil.bytes2hex(bX1));
            System.out.println("y1: " + ByteUtil.bytes2hex(bY1));
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(bX1);
            out.write(bY1);
            // rA is handed back to the caller, who must pass it to agreeCalcA as brA.
            out.write(asUnsignedNByteArray(32, rA));
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }

        // Writes to a ByteArrayOutputStream do not fail in practice; the catch only rewraps the
        // checked IOException.
        return out.toByteArray();
    }

    /**
     * 密钥协商 2。A用户接收B用户发出请求，并请求密钥协商数据<br/>
     *
     * @param klen      keydata长度(字节)
     * @param bAPriKey  A用户私钥 32B
     * @param bAPubKey  A用户公钥 64B
     * @param bUserAID  A用户ID
     * @param bBPubKey  B用户公钥 64B
     * @param bUserBID  B用户ID
     * @param bRB       椭圆曲线点RB=[rB]G= (x2,y2)
     * @param bRA       椭圆曲线点RA=(x1,y1)
     * @param brA       A用户的rA
     * @return A用户计算的值<br/>
     * 返回按顺序拼在一起的<br/>
     * SA 32B<br/>
     * S1 32B<br/>
     * KA KLEN通过命令参数传入<br/>
     * <br/>
     */
    public byte[] agreeCalcA(int klen,
                             byte[] bAPriKey,
                             byte[] bAPubKey,
                             byte[] bUserAID,
                             byte[] bBPubKey,
                             byte[] bUserBID,
                             byte[] bRB,
                             byte[] bRA,
                             byte[] brA
    ) {

        if (debug)
            System.out.println();
        // Both ephemeral points are validated by decodePoint before any scalar work.
        ECPoint RB = decodePoint(bRB);
        ECPoint RA = decodePoint(bRA);

        //计算 x'2 = 2^127 + (x2 & (2^127 - 1))
        BigInteger _x2 = calcX_(RB.getX().toBigInteger());
        //计算 x'1 = 2^127 + (x1 & (2^127 - 1))
        BigInteger _x1 = calcX_(RA.getX().toBigInteger());
        if (debug)
            System.out.println("_x1: " + ByteUtil.bytes2hex(BigIntegers.asUnsignedByteArray(_x1)));

        //计算 tA = (dA + x'1 * rA) mod n
        BigInteger rA = new BigInteger(1, brA);
        BigInteger dA = new BigInteger(1, bAPriKey);
        // tA = (dA + x'1·rA) mod n combines the long-term and ephemeral keys; x'1 keeps only 128
        // bits of x1, as calcX_ shows.
        BigInteger tA = (dA.add(_x1.multiply(rA))).mod(n);
        if (debug)
            System.out.println("tA: " + ByteUtil.bytes2hex(asUnsignedNByteArray(32, tA)));


        ECPoint PB = decodePoint(bBPubKey);
        // [x'2]RB is computed first so the debug output can show it before PB is added.
        ECPoint U = RB.multiply(_x2);
        if (debug) {
            System.out.println("xB0: " + ByteUtil.bytes2hex(asUnsignedNByteArray(32, U.getX().toBigInteger())));
            System.out.println("yB0: " + ByteUtil.bytes2hex(asUnsignedNByteArray(32, U.getY().toBigInteger())));
        }
        // U = [h·tA](PB + [x'2]RB); with h = 1 this is [tA](PB + [x'2]RB), the same point B
        // reaches as V when both sides use the same keys and ephemeral data.
        U = PB.add(U).multiply(h.multiply(tA));

        byte[] xU = asUnsignedNByteArray(32, U.getX().toBigInteger());
        byte[] yU = asUnsignedNByteArray(32, U.getY().toBigInteger());
        if (debug) {
            System.out.println("xU: " + ByteUtil.bytes2hex(xU));
            System.out.println("yU: " + ByteUtil.bytes2hex(yU));
        }

        //2.3生成Za,Zb
        SM3Crypto crypto = new SM3Crypto();
        byte[] ZA = null;
        byte[] ZB = null;
        try {
            // ZA and ZB come from the same public-key/ID pairs in the same order as in agreeCalcB,
            // so both sides build an identical Z when their inputs agree.
            ZA = crypto.doZa(bAPubKey, bUserAID);
            ZB = crypto.doZa(bBPubKey, bUserBID);

            if (debug) {
                System.out.println("ZA: " + ByteUtil.bytes2hex(ZA));
                System.out.println("ZB: " + ByteUtil.bytes2hex(ZB));
            }

        } catch (ParameterException e) {
            throw new RuntimeException(e.getMessage());
        }

        //2.4 计算K,由KDF函数来计算,K的长度klen由密钥调用者给定
        byte[] Z = ByteUtil.catbytes(ByteUtil.catbytes(ByteUtil.catbytes(xU, yU), ZA), ZB);
        // KDF receives klen*8 and returns that length rounded up to 32-byte blocks; only the first
        // klen bytes are kept. Example: klen 48 asks for 384 bytes (12 blocks) and keeps 48.
        byte[] KA = ByteUtil.subbytes(KDF(Z, klen * 8), 0, klen);
        if (debug)
            System.out.println("KA: " + ByteUtil.bytes2hex(KA));

        //3.1 计算SA和S1
        //SA=Hash(0x03||yU||Hash(xU||ZA||ZB||x1||y1||x2||y2))
        //S1=Hash(0x02||yU||Hash(xU||ZA||ZB||x1||y1||x2||y2))

        byte[] SA = null;
        byte[] S1 = null;

        // The coordinates are fixed at 32 bytes each so the inner hash input has the same length
        // and layout on both sides.
        byte[] x1 = asUnsignedNByteArray(32, RA.getX().toBigInteger());
        byte[] y1 = asUnsignedNByteArray(32, RA.getY().toBigInteger());
        byte[] x2 = asUnsignedNByteArray(32, RB.getX().toBigInteger());
        byte[] y2 = asUnsignedNByteArray(32, RB.getY().toBigInteger());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.reset();
            out.write(xU);
            out.write(ZA);
            out.write(ZB);
            out.write(x1);
            out.write(y1);
            out.write(x2);
            out.write(y2);
            // The inner hash of xU||ZA||ZB||x1||y1||x2||y2 is computed once and reused for both SA
            // and S1; Z is reused to hold it.
            Z = crypto.doSm3(out.toByteArray());
            //SA
            out.reset();
            // Prefix 0x03 gives SA, which B compares with its own S2, built with the same prefix.
            out.write(new byte[]{0x03});
            out.write(yU);
            out.write(Z);
            SA = crypto.doSm3(out.toByteArray());
            if (debug)
                System.out.println("SA: " + ByteUtil.bytes2hex(SA));
            //S1
            out.reset();
            // Prefix 0x02 gives S1, which A compares with B's SB, built with the same prefix.
            out.write(new byte[]{0x02});
            out.write(yU);
            out.write(Z);
            S1 = crypto.doSm3(out.toByteArray());
            if (debug)
                System.out.println("S1: " + ByteUtil.bytes2hex(S1));
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }

        try {
            out.reset();
            out.write(SA);
            out.write(S1);
            out.write(KA);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
        // Result is SA (32) || S1 (32) || KA (klen), so callers split at offsets 32 and 64.
        return out.toByteArray();
    }

    /**
     * 密钥协商 3. A验证B<br/>
     * 若S1 = SB，则A成功验证了B的身份。否则失败。
     *
     * @param bS1 A用户计算出的S1 32B
     * @param bSB B用户计算出的SB 32B
     * @return 是否成功
     */
    public boolean agreeVerifyA(byte[] bS1, byte[] bSB) {
        // Plain byte equality; unequal lengths also give false.
        return Arrays.equals(bS1, bSB);
    }

    /**
     * Right-aligns the unsigned value in n bytes; 0x01FF with n = 32 puts 0x01 at index 30 and
     * 0xFF at 31. A value longer than n bytes makes the copy offset negative and throws.
     */
    private byte[] asUnsignedNByteArray(int n, BigInteger value) {
        byte[] buf = new byte[n];
        byte[] tmp = BigIntegers.asUnsignedByteArray(value);
        System.arraycopy(tmp, 0, buf, buf.length - tmp.length, tmp.length);
        return buf;
    }

    /**
     * 密钥协商 4. B计算自己的协商数据,并接收A用户发出请求<br/>
     * 协商结束数据：SB,S2,KB<br/>
     * <p>
     * <p>
     * a)	将RB的坐标转换成整数x2，y2；
     * b)	对上述x2进行运算得到： x'2
     * c)	计算： tB=（dB+ x'2rB） mod  n
     * d)	将RA的坐标转换成整数x1，y1；
     * e)	对上述x1进行运算得到： x'1
     * f)	计算： V=[h.tB](PA+ [x'1]RA)
     * g)	将V的坐标转换成字节序列xV,yV；
     * h)	取Z为xV || yV || ZA || ZB
     * i)	计算： KB =  KDF(Z, KLEN)
     * 按照A用户命令输入，传入KLEN
     * j)	计算： SB=Hash(0x02||yV||Hash(xV||ZA||ZB||x1||y1||x2||y2))
     * k)	计算： S2=Hash(0x03||yV||Hash(xV||ZA||ZB||x1||y1||x2||y2))
     *
     * @param klen     keydata长度(字节)
     * @param bBPriKey B用户私钥 32B
     * @param bBPubKey B用户公钥 64B
     * @param bUserBID B用户ID
     * @param bAPubKey A用户公钥 64B
     * @param bUserAID A用户ID
     * @param bRA      A用户 椭圆曲线点RA=(x1,y1) 64B
     * @param bRB      椭圆曲线点 RB=(x2,y2) 64B
     * @param brB      B用户的rB
     * @return 返回按照顺序拼装的：<br/>
     * SB 32B<br/>
     * S2 32B<br/>
     * KB <br/>
     */
    public byte[] agreeCalcB(int klen, byte[] bBPriKey, byte[] bBPubKey, byte[] bUserBID,
                             byte[] bAPubKey, byte[] bUserAID,
                             byte[] bRA,
                             byte[] bRB, byte[] brB) {

        // rB is read as unsigned; for the keys to match, rB must be the scalar behind RB.
        BigInteger rB = new BigInteger(1, brB);
        if (debug)
            System.out.println("rB: " + ByteUtil.bytes2hex(BigIntegers.asUnsignedByteArray(rB)));

        //1.	取RB的坐标(x2, y2)
        ECPoint RB = decodePoint(bRB);
        // x2 and y2 are kept as padded bytes for the inner hash; calcX_ below works on the integer
        // x coordinate instead.
        byte[] x2 = asUnsignedNByteArray(32, RB.getX().toBigInteger());
        byte[] y2 = asUnsignedNByteArray(32, RB.getY().toBigInteger());
        if (debug) {
            System.out.println("x2: " + ByteUtil.bytes2hex(x2));
            System.out.println("y2: " + ByteUtil.bytes2hex(y2));
        }

        //x'2 = 2^127 + (x2 & (2^127 - 1))
        BigInteger _x2 = calcX_(RB.getX().toBigInteger());
        if (debug)
            System.out.println("_x2: " + ByteUtil.bytes2hex(BigIntegers.asUnsignedByteArray(_x2)));

        //2.	计算tB = (dB + x'2 * rB) mod n；
        BigInteger dB = new BigInteger(1, bBPriKey);
        // tB = (dB + x'2·rB) mod n mirrors tA on A's side.
        BigInteger tB = (dB.add(_x2.multiply(rB))).mod(n);
        if (debug)
            System.out.println("tB: " + ByteUtil.bytes2hex(asUnsignedNByteArray(32, tB)));

        //3.	取RA的坐标(x1, y1)
        ECPoint RA = decodePoint(bRA);
        byte[] x1 = asUnsignedNByteArray(32, RA.getX().toBigInteger());
        byte[] y1 = asUnsignedNByteArray(32, RA.getY().toBigInteger());

        //x'1 = 2^127 + (x1 & (2^127 - 1))
        BigInteger _x1 = calcX_(RA.getX().toBigInteger());
        if (debug)
            System.out.println("_x1: " + ByteUtil.bytes2hex(BigIntegers.asUnsignedByteArray(_x1)));

        //4.	计算椭圆曲线点V = [h.tB](PA + [x'1]RA) = (xV,yV)
        ECPoint PA = decodePoint(bAPubKey);
        // [x'1]RA is computed first so the debug output can show it before PA is added.
        ECPoint V = RA.multiply(_x1);
        if (debug) {
            System.out.println("xA0: " + ByteUtil.bytes2hex(asUnsignedNByteArray(32, V.getX().toBigInteger())));
            System.out.println("yA0: " + ByteUtil.bytes2hex(asUnsignedNByteArray(32, V.getY().toBigInteger())));
        }

        // V = [h·tB](PA + [x'1]RA); with h = 1 the multiplier is tB.
        V = PA.add(V).multiply(h.multiply(tB));
        //a)	将V的坐标x，y转换成字节序列xV,yV
        byte[] xV = asUnsignedNByteArray(32, V.getX().toBigInteger());
        byte[] yV = asUnsignedNByteArray(32, V.getY().toBigInteger());
        if (debug) {
            System.out.println("xV: " + ByteUtil.bytes2hex(xV));
            System.out.println("yV: " + ByteUtil.bytes2hex(yV));
        }

        //5.	计算Za和Zb
        SM3Crypto crypto = new SM3Crypto();
        byte[] ZA = null;
        byte[] ZB = null;

        try {
            // Same pair order as agreeCalcA: A's key and ID first, then B's.
            ZA = crypto.doZa(bAPubKey, bUserAID);
            ZB = crypto.doZa(bBPubKey, bUserBID);
            if (debug) {
                System.out.println("ZA: " + ByteUtil.bytes2hex(ZA));
                System.out.println("ZB: " + ByteUtil.bytes2hex(ZB));
            }
        } catch (ParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
        //计算KB
        //取Z为xV || yV || ZA || ZB，xV和yV各占256比特
        byte[] Z = ByteUtil.catbytes(ByteUtil.catbytes(ByteUtil.catbytes(xV, yV), ZA), ZB);

        // 这里的"klen"是外部传入的参与协商密钥的长度，以字节为单位，而不是比特。
        byte[] KB = ByteUtil.subbytes(KDF(Z, klen * 8), 0, klen);
        if (debug)
            System.out.println("KB: " + ByteUtil.bytes2hex(KB));

        byte[] SB = null;
        byte[] S2 = null;
        // KB is cut from the KDF output the same way as KA, so equal Z values on both sides give
        // equal keys.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(xV);
            out.write(ZA);
            out.write(ZB);
            out.write(x1);
            out.write(y1);
            out.write(x2);
            out.write(y2);
            // Same inner hash layout as agreeCalcA, with xV in place of xU.
            Z = crypto.doSm3(out.toByteArray());
            //SB=Hash(0x02||yv||Hash(xV||ZA||ZB||x1||y1||x2||y2))
            //S2=Hash(0x03||yv||Hash(xV||ZA||ZB||x1||y1||x2||y2))
            //SB=Hash(0x02||yv||Z)
            //S2=Hash(0x03||yv||Z)
            //计算SB
            out.reset();
            // Prefix 2 gives SB, which is compared with A's S1.
            out.write(new byte[]{2});
            out.write(yV);
            out.write(Z);
            SB = crypto.doSm3(out.toByteArray());
            if (debug)
                System.out.println("SB: " + ByteUtil.bytes2hex(SB));
            //计算S2
            out.reset();
            // Prefix 0x03 gives S2, which is compared with A's SA.
            out.write(new byte[]{0x03});
            out.write(yV);
            out.write(Z);
            S2 = crypto.doSm3(out.toByteArray());
            if (debug)
                System.out.println("S2: " + ByteUtil.bytes2hex(S2));
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }

        try {
            out.reset();
            out.write(SB);
            out.write(S2);
            out.write(KB);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }


        // Result is SB (32) || S2 (32) || KB (klen), the same layout as agreeCalcA's output.
        return out.toByteArray();
    }

    /**
     * 密钥协商 5. B验证A<br/>
     * 若S2 = SA，则B成功验证了A的身份。否则验证失败。<br/>
     *
     * @param S2 B用户计算出的S2 32B
     * @param SA A用户计算出的SA 32B
     * @return 是否成功
     */
    public boolean agreeVerifyB(byte[] S2, byte[] SA) {
        // Same byte equality as agreeVerifyA; the two methods are interchangeable.
        return Arrays.equals(S2, SA);
    }

    //计算 2^127 + (x & (2^127 – 1))
    private BigInteger calcX_(BigInteger x) {
        // Keeps the low 127 bits of x and sets bit 127. Example: x = 5 and x = 2^127 + 5 both give
        // 2^127 + 5, so the result always lies in [2^127, 2^128).
        BigInteger b2_127 = new BigInteger("0000000000000000000000000000000080000000000000000000000000000000", 16);
        BigInteger b2_127_1 = b2_127.subtract(BigInteger.ONE);
        return b2_127.add(x.and(b2_127_1));
    }

    public static void main(String[] args) {
        // Entry point that runs the agreement round trip in main1.
        main1(args);
    }

    public static void main1(String[] args) {
        // The fixed IDs are fed into doZa; the fixed key pairs below are replaced by freshly
        // generated ones.
        byte[] userAID = ByteUtil.hex2bytes("414C 49434531 32334059 41484F4F 2E434F4D".replace(" ", ""));
        byte[] userBID = ByteUtil.hex2bytes("  42 494C4C34 35364059 41484F4F 2E434F4D".replace(" ", ""));
        byte[] bAPriKey = ByteUtil.hex2bytes("6FCBA2EF 9AE0AB90 2BC3BDE3 FF915D44 BA4CC78F 88E2F8E7 F8996D3B 8CCEEDEE".replace(" ", ""));
        byte[] bXA = ByteUtil.hex2bytes("3099093B F3C137D8 FCBBCDF4 A2AE50F3 B0F216C3 122D7942 5FE03A45 DBFE1655".replace(" ", ""));
        byte[] bYA = ByteUtil.hex2bytes("3DF79E8D AC1CF0EC BAA2F2B4 9D51A4B3 87F2EFAF 48233908 6A27A8E0 5BAED98B".replace(" ", ""));
        byte[] bAPubKey = ByteUtil.catbytes(bXA, bYA);
        byte[] bBPriKey = ByteUtil.hex2bytes("5E35D7D3 F3C54DBA C72E6181 9E730B01 9A84208C A3A35E4C 2E353DFC CB2A3B53".replace(" ", ""));
        byte[] bXB = ByteUtil.hex2bytes("245493D4 46C38D8C C0F11837 4690E7DF 633A8A4B FB3329B5 ECE604B2 B4F37F43".replace(" ", ""));
        byte[] bYB = ByteUtil.hex2bytes("53C0869F 4B9E1777 3DE68FEC 45E14904 E0DEA45B F6CECF99 18C85EA0 47C60A4C".replace(" ", ""));
        byte[] bBPubKey = ByteUtil.catbytes(bXB, bYB);
        SM2 sm2A = new SM2();
        SM2 sm2B = new SM2();
        byte[] kpA = sm2A.generateKeyPair();
        byte[] kpB = sm2B.generateKeyPair();
        //改用随机生成的A,B密钥对
        bAPriKey = ByteUtil.subbytes(kpA,0,32);
        bAPubKey = ByteUtil.subbytes(kpA,32,64);
        bBPriKey = ByteUtil.subbytes(kpB,0,32);
        bBPubKey = ByteUtil.subbytes(kpB,32,64);
        byte[] buf = new byte[4];
        rnd.nextBytes(buf);
        // The drawn length is overwritten with 48 two lines later, so every run agrees on 48
        // bytes.
        int klen = ByteUtil.bytes2int(buf) % 100 + 1;
        klen = Math.abs(klen);
        klen = 48;
        System.out.println("klen: " + klen);
        // A's init output is split into RA (first 64 bytes) and rA (last 32).
        byte[] initData = sm2A.agreeInitA();
        byte[] bRA = ByteUtil.subbytes(initData,0,64);
        byte[] brA = ByteUtil.subbytes(initData,64,32);


        // B receives bRA as both RA and RB and brA as rB, so both parties share one ephemeral
        // pair; the results stay consistent because A is given the same values below.
        byte[] calcDataB = sm2B.agreeCalcB(klen, bBPriKey, bBPubKey, userBID, bAPubKey, userAID, bRA, bRA, brA);
        System.out.println("calcDataB: "+ByteUtil.bytes2hex(calcDataB));
        //RB  = RA
        byte[] bRB = bRA;
        // Splits B's result into SB, S2 and KB at offsets 0, 32 and 64.
        byte[] bSB = ByteUtil.subbytes(calcDataB,0,32);
        byte[] bS2 = ByteUtil.subbytes(calcDataB,32,32);
        byte[] bKB = ByteUtil.subbytes(calcDataB,64,klen);

        if (debug)
            System.out.println("RB: " + ByteUtil.bytes2hex(bRB));

        // A gets RB equal to RA and the same brA, matching what B was given.
        byte[] calcDataA = sm2A.agreeCalcA(klen, bAPriKey, bAPubKey, userAID, bBPubKey, userBID, bRB, bRA, brA);
        byte[] bSA = ByteUtil.subbytes(calcDataA,0,32);
        byte[] bS1 = ByteUtil.subbytes(calcDataA,32,32);
        byte[] bKA = ByteUtil.subbytes(calcDataA,64,klen);

        if (debug) {
            System.out.println("bKB: " + ByteUtil.bytes2hex(bKB));
            System.out.println("bKA: " + ByteUtil.bytes2hex(bKA));
        }

        // flagA checks S1 against SB; flagB checks S2 against SA through the same equality method.
        boolean flagA = sm2A.agreeVerifyA(bS1, bSB);
        boolean flagB = sm2A.agreeVerifyA(bS2, bSA);
        if(debug) {
            System.out.println("A verify: " + flagA);
            System.out.println("B verify: " + flagB);
        }
        // Either confirmation mismatch throws; KA and KB are only printed when debug is on, not
        // compared.
        if (!flagA || !flagB)
            throw new RuntimeException();
        return;

    }

}
