/*
 * Shared static settings and constants for the device layer: a logger, buffer sizes for several
 * RSA structure layouts and for ECC, numeric algorithm identifiers, key type codes and a set of
 * curve parameters. Byte lengths are derived from bit counts as (bits + 7) / 8. Block-cipher
 * identifiers are built by OR-ing a family bit with a mode bit, so the two masks can take them
 * apart again. Several fields are public and not final, so a write from any caller changes them
 * for the whole process.
 */
package com.pelteria.device.bean;

import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalData {
    /**
     * Obtained by name through java.util.logging, so any code asking for "extJCE" gets this same
     * logger; the static block sets INFO, dropping FINE and lower unless changed.
     */
    public static final Logger logger = 
            Logger.getLogger("extJCE");
    static{logger.setLevel(Level.INFO);}
    
    /**
     * Not final: an assignment anywhere changes it for every reader.
     */
    public static int MAX_BUFFER_SIZE = 8000;
    /**
     * Starts at 0, which matches neither of the two constants below.
     */
    public static int CBOX_TYPE = 0;
    public static final int CBOX_AS500 = 1;
    public static final int CBOX_512A = 2;
    
    public static final int ExRSAref_MAX_BITS = 4096;                 // ExRSAref 最大的模长位数
    /**
     * (4096 + 7) / 8 = 512; the +7 rounds a partial byte up, so 4095 bits would also give 512.
     */
    public static final int ExRSAref_MAX_LEN = (ExRSAref_MAX_BITS + 7) / 8;          // ExRSAref 缓冲区最大长度
    public static final int ExRSAref_MAX_PBITS = 2048;                // ExRSAref 私钥部分系数最大位数
    /**
     * (2048 + 7) / 8 = 256, half of ExRSAref_MAX_LEN; the key classes size their buffers from this
     * 512/256 split and base their leading-zero length checks on 128 and 256.
     */
    public static final int ExRSAref_MAX_PLEN = (ExRSAref_MAX_PBITS+7) / 8;        // ExRSAref 私钥部分缓冲区最大长度
    
    public static final int LiteRSAref_MAX_BITS = 2048;               // LiteRSAref 最大的模长位数
    /**
     * 2048 bits give 256 bytes here, and 1024 bits give 128 for the private parts; the RSAref
     * values below come out the same.
     */
    public static final int LiteRSAref_MAX_LEN = (LiteRSAref_MAX_BITS+7)/8;        // LiteRSAref 缓冲区最大长度
    public static final int LiteRSAref_MAX_PBITS = 1024;              // LiteRSAref 私钥部分系数最大位数
    public static final int LiteRSAref_MAX_PLEN = (LiteRSAref_MAX_PBITS+7)/8;              // LiteRSAref 私钥部分缓冲区最大长度
    
    public static final int RSAref_MAX_BITS = 2048;                   // RSAref 最大的模长位数
    public static final int RSAref_MAX_LEN = (RSAref_MAX_BITS+7)/8;            // RSAref 缓冲区最大长度
    public static final int RSAref_MAX_PBITS = 1024;                  // RSAref 私钥部分系数最大位数
    public static final int RSAref_MAX_PLEN = (RSAref_MAX_PBITS+7)/8;                  // RSAref 私钥部分缓冲区最大长度

    public static final int ECCref_MAX_CIPHER_LEN = 136; // ECCref 密文缓冲区最大长度
    public static final int ECCref_MAX_BITS = 256; // ECCref 最大模长
    /**
     * (256 + 7) / 8 = 32 bytes.
     */
    public static final int ECCref_MAX_LEN = (ECCref_MAX_BITS + 7) / 8; // ECCref 缓冲区最大长度
    
    public static final int SGD_RSA = 0x00010000;
    /**
     * OR-ing adds a usage bit to the family bit: SGD_RSA_SIGN is 0x00010100 and SGD_RSA_ENC is
     * 0x00010200.
     */
    public static final int SGD_RSA_SIGN = SGD_RSA | 0x00000100;
    public static final int SGD_RSA_ENC = SGD_RSA | 0x00000200;
    
    public static final int SGD_SM2 = 0x00020000;
    /**
     * Same pattern for the three SM2 identifiers: 0x00020100, 0x00020200 and 0x00020400.
     */
    public static final int SGD_SM2_SIGN = SGD_SM2 | 0x00000100; 
    public static final int SGD_SM2_2 = SGD_SM2 | 0x00000200; 
    public static final int SGD_SM2_ENC = SGD_SM2 | 0x00000400; 
    
    public static final int SGD_DSA = 0x00040000;
    
    public static final int SGD_ECDSA = 0x00080000;
    
    public static final int SGD_SM3 = 0x00000001; // 杂凑算法: SM3
    /**
     * Each hash identifier is a single distinct bit, so several can be combined in one mask and
     * tested with &.
     */
    public static final int SGD_SHA1 = 0x00000002; // 杂凑算法: SHA1
    public static final int SGD_SHA256 = 0x00000004; // 杂凑算法: SHA256
    public static final int SGD_SHA512 = 0x00000008; // 杂凑算法: SHA512
    public static final int SGD_SHA384 = 0x00000010; // 杂凑算法: SHA384
    public static final int SGD_SHA224 = 0x00000020; // 杂凑算法: SHA224
    public static final int SGD_MD5 = 0x00000080;    // 摘要算法: MD5
    
    /**
     * These key type codes are not final and can be reassigned at run time.
     */
    public static int KEY_TYPE_SYMM_KEY = 0x08;
    public static int KEY_TYPE_SESSION_KEY = 0x02;
    public static int KEY_TYPE_KEK = 0x01;
    public static int KEY_TYPE_EXTERNAL_KEY = 0x00;
    
    /**
     * Keeps bits 8 to 15, the family part of a block-cipher identifier: SGD_SM4_CBC is 0x0402, and
     * 0x0402 & 0xFF00 gives 0x0400, which is SGD_SM4.
     */
    public static final int SYM_ALG_MASK = 0xFF00;  // 对称算法掩码
    
    // 分组密码算法 - 
    public static final int SGD_SM1 = 0x00000100;
    /**
     * The low bits equal the MODE_ constants, so SGD_SM1_CFB & MODE_MASK gives 0x04, which is
     * MODE_CFB.
     */
    public static final int SGD_SM1_ECB = (SGD_SM1 | 0x00000001);
    public static final int SGD_SM1_CBC = (SGD_SM1 | 0x00000002);
    public static final int SGD_SM1_CFB = (SGD_SM1 | 0x00000004);
    public static final int SGD_SM1_OFB = (SGD_SM1 | 0x00000008);
    public static final int SGD_SM1_MAC = (SGD_SM1 | 0x00000010);
    public static final int SGD_SM1_CTR = (SGD_SM1 | 0x00000020);
    
    public static final int SGD_SM4 = 0x00000400;
    public static final int SGD_SM4_ECB = (SGD_SM4 | 0x00000001);
    public static final int SGD_SM4_CBC = (SGD_SM4 | 0x00000002);
    public static final int SGD_SM4_CFB = (SGD_SM4 | 0x00000004);
    public static final int SGD_SM4_OFB = (SGD_SM4 | 0x00000008);
    public static final int SGD_SM4_MAC = (SGD_SM4 | 0x00000010);
    public static final int SGD_SM4_CTR = (SGD_SM4 | 0x00000020);
    
    public static final int SGD_SM7 = 0x00008000;
    public static final int SGD_SM7_ECB = (SGD_SM7 | 0x00000001);
    public static final int SGD_SM7_CBC = (SGD_SM7 | 0x00000002);
    public static final int SGD_SM7_CFB = (SGD_SM7 | 0x00000004);
    public static final int SGD_SM7_OFB = (SGD_SM7 | 0x00000008);
    public static final int SGD_SM7_MAC = (SGD_SM7 | 0x00000010);
    public static final int SGD_SM7_CTR = (SGD_SM7 | 0x00000020);
    
    public static final int SGD_SSF33 = 0x00000200;
    public static final int SGD_SSF33_ECB = (SGD_SSF33 | 0x00000001);
    public static final int SGD_SSF33_CBC = (SGD_SSF33 | 0x00000002);
    public static final int SGD_SSF33_CFB = (SGD_SSF33 | 0x00000004);
    public static final int SGD_SSF33_OFB = (SGD_SSF33 | 0x00000008);
    public static final int SGD_SSF33_MAC = (SGD_SSF33 | 0x00000010);
    public static final int SGD_SSF33_CTR = (SGD_SSF33 | 0x00000020);
    
    public static final int SGD_DES = 0x00004000;
    public static final int SGD_DES_ECB = (SGD_DES | 0x00000001);
    public static final int SGD_DES_CBC = (SGD_DES | 0x00000002);
    public static final int SGD_DES_CFB = (SGD_DES | 0x00000004);
    public static final int SGD_DES_OFB = (SGD_DES | 0x00000008);
    public static final int SGD_DES_MAC = (SGD_DES | 0x00000010);
    public static final int SGD_DES_CTR = (SGD_DES | 0x00000020);
    
    public static final int SGD_3DES = 0x00001000;
    public static final int SGD_3DES_ECB = (SGD_3DES | 0x00000001);
    public static final int SGD_3DES_CBC = (SGD_3DES | 0x00000002);
    public static final int SGD_3DES_CFB = (SGD_3DES | 0x00000004);
    public static final int SGD_3DES_OFB = (SGD_3DES | 0x00000008);
    public static final int SGD_3DES_MAC = (SGD_3DES | 0x00000010);
    public static final int SGD_3DES_CTR = (SGD_3DES | 0x00000020);
    
    public static final int SGD_AES = 0x00002000;
    public static final int SGD_AES_ECB = (SGD_AES | 0x00000001);
    public static final int SGD_AES_CBC = (SGD_AES | 0x00000002);
    public static final int SGD_AES_CFB = (SGD_AES | 0x00000004);
    public static final int SGD_AES_OFB = (SGD_AES | 0x00000008);
    public static final int SGD_AES_MAC = (SGD_AES | 0x00000010);
    public static final int SGD_AES_CTR = (SGD_AES | 0x00000020);
    
    // 模式掩码
    public static final int MODE_MASK = 0xFF;
    
    // 操作模式 - 
    public static final int MODE_ECB = 0x00000001;   // ECB is 'electronic codebook' mode.
    /**
     * Each mode is one bit inside the low 8 kept by MODE_MASK, and MODE_CTR at 0x20 is the highest
     * one used.
     */
    public static final int MODE_CBC = 0x00000002;   // CBC is 'cipher-block chaining' mode.
    public static final int MODE_CFB = 0x00000004;   // CFB is 'cipher feedback' mode.
    public static final int MODE_OFB = 0x00000008;   // OFB is 'n-bit output feedback' mode.
    public static final int MODE_MAC = 0x00000010;   // MAC is 'Message Authentication Code' mode.
    public static final int MODE_CTR = 0x00000020;
    
    /**
     * Values 1 and 2 are also taken by KEY_TYPE_KEK and KEY_TYPE_SESSION_KEY, so an int alone does
     * not tell which set it belongs to.
     */
    public static final int KEY_TYPE_ENC = 0x1;
    public static final int KEY_TYPE_SIGN= 0x2;
 
    // SM2 曲线参数
    public static BigInteger p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    /**
     * These BigInteger fields, p included, are public and not final, so assigning one replaces it
     * for every reader; BigInteger itself is immutable, so the values cannot change in place.
     */
    public static BigInteger a = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    public static BigInteger b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    public static BigInteger n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    public static BigInteger Gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    public static BigInteger Gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
}
