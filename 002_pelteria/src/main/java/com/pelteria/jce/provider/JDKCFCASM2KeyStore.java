/*
 * Keeps SM2 key entries and certificate entries in memory under string aliases, and reads or
 * writes a single-key file format: a DER sequence holding an SM4-CBC encrypted private scalar and
 * a DER-encoded certificate. engineLoad reads the whole stream, extracts the certificate, decrypts
 * the key with an IV and key derived from the password by KDF, and stores both under the
 * certificate's subject name. engineStore does the reverse for the first entry the table
 * enumerates. Alias lookups and updates go through the shared table.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import com.pelteria.asn1.pkcs.CFCASM2ContentInfo;
import com.pelteria.asn1.pkcs.CFCASM2Data;
import com.pelteria.asn1.pkcs.CFCASM2EncryptedPrivateKey;
import com.pelteria.asn1.pkcs.GBObjectIdentifiers;
import org.bouncycastle.crypto.RuntimeCryptoException;
import com.pelteria.crypto.digests.SM3Digest;
import com.pelteria.crypto.params.SM2PrivateKeyParameters;
import com.pelteria.crypto.params.SM2PublicKeyParameters;
import com.pelteria.device.soft.crypto.SM4Crypto;
import com.pelteria.device.soft.crypto.SymmCrypto;
import com.pelteria.util.ByteUtil;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.spec.SecretKeySpec;

/**
 * cfca密钥库
 */
public class JDKCFCASM2KeyStore extends KeyStoreSpi {
    /**
     * Entry type tags; only CERTIFICATE and KEY are ever assigned, by the two Entry constructors.
     */
    static final int NULL = 0;
    static final int CERTIFICATE = 1;
    static final int KEY = 2;
    static final int SECRET = 3;
    static final int SEALED = 4;

    static final int KEY_PRIVATE = 0;
    static final int KEY_PUBLIC = 1;
    static final int KEY_SECRET = 2;

    /**
     * One alias's contents; the constructor used fixes the type, so certificate entries keep a
     * null key while key entries carry both key and chain.
     */
    private class Entry {
        int type;
        String alias;
        Key key;
        Certificate certChain[];

        public Entry(String alias, Certificate[] certChain) {
            type = CERTIFICATE;
            this.alias = alias;
            this.certChain = certChain;
        }

        public Entry(String alias, Key key, Certificate[] certChain) {
            type = KEY;
            this.alias = alias;
            this.key = key;
            this.certChain = certChain;
        }

        public int getType() {
            return type;
        }

        public String getAlias() {
            return alias;
        }

        public Key getPrivateKey() {
            return key;
        }

        public Certificate[] getCertChain() {
            return certChain;
        }
    }

    /**
     * Alias-to-entry map behind every engine method; Hashtable rejects null keys, so a null alias
     * throws NullPointerException on get, put or containsKey.
     */
    protected Hashtable<String, Entry> table = new Hashtable<>();


    public JDKCFCASM2KeyStore() {
    }

    /**
     * Return the private key matching the given alias.
     */
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // The password is not consulted; a certificate entry yields null because its key field is
        // never set.
        Entry entry = table.get(alias);
        if (entry != null) {
            return entry.getPrivateKey();
        }
        return null;
    }

    /**
     * Return the certificate chain matching the given alias.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Entry entry = table.get(alias);
        if (entry != null) {
            return entry.getCertChain();
        }
        return null;
    }

    /**
     * Return the certificate matching the given alias.
     */
    public Certificate engineGetCertificate(String alias) {
        Entry entry = table.get(alias);
        if (entry != null) {
            // The first chain element is taken as the entry's own certificate; certificate entries
            // hold a one-element chain.
            return entry.getCertChain() == null ? null : entry.getCertChain()[0];
        }
        return null;
    }

    /**
     * Return the creation date of the entry identified by the given alias.
     */
    public Date engineGetCreationDate(String alias) {
        // No creation time is recorded, so every call returns the current time, for any alias and
        // even for one that does not exist.
        return new Date();
    }

    /**
     * Assign the given key and certificate chain to the given alias.
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password,
                                  Certificate[] chain) throws KeyStoreException {
        // Any earlier entry under this alias, key or certificate, is replaced; the password is
        // ignored because keys are held as given.
        Entry entry = table.get(alias);
        if (entry != null) {
            table.remove(alias);
        }
        table.put(alias, new Entry(alias, key, chain));
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        Entry entry = table.get(alias);
        if (entry != null) {
            table.remove(alias);
        }
        // Raw bytes are wrapped as a SecretKeySpec but the entry is still typed KEY, so
        // engineIsKeyEntry reports true; engineStore casts the key to ECPrivateKey, so it cannot
        // write such an entry.
        table.put(alias, new Entry(alias, new SecretKeySpec(key, ""), chain));
    }

    /**
     * Assign the given certificate to the given alias.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        Entry entry = table.get(alias);
        if (entry != null) {
            table.remove(alias);
        }
        // A certificate entry is a single-element chain with no key.
        table.put(alias, new Entry(alias, new Certificate[] { cert }));
    }

    /**
     * Delete the entry identified by the given alias from this key store.
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        Entry entry = table.get(alias);
        if (entry != null) {
            table.remove(alias);
        }
    }

    /**
     * Return an enumeration of the alias names in this key store.
     */
    public Enumeration<String> engineAliases() {
        return table.keys();
    }

    /**
     * Return true if the given alias exists in this key store.
     */
    public boolean engineContainsAlias(String alias) {
        return table.containsKey(alias);
    }

    /**
     * Return the number of entries in this key store.
     */
    public int engineSize() {
        return table.size();
    }

    /**
     * Return true if the entry identified by the given alias is associated with
     * a private key..
     */
    public boolean engineIsKeyEntry(String alias) {
        Entry entry = table.get(alias);
        if (entry != null && entry.getType() == KEY) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the entry identified by the given alias is associated with
     * a trusted certificate.
     */
    public boolean engineIsCertificateEntry(String alias) {
        Entry entry = table.get(alias);
        if (entry != null && entry.getType() == CERTIFICATE) {
            return true;
        }
        return false;
    }


    /**
     * Return the alias of the first entry whose leading certificate equals the given one.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        // Hashtable enumeration order is unspecified, so if several entries share the same leading
        // certificate, which alias is returned is not fixed; only chain[0] is compared, using
        // equals.
        Enumeration<Entry> e = table.elements();

        while (e.hasMoreElements()) {
            Entry entry = e.nextElement();
            Certificate[] certChain = entry.getCertChain();

            if (certChain != null && cert.equals(certChain[0])) {
                return entry.getAlias();
            }
        }

        return null;
    }

    /**
     * Derive 32 bytes from the password with SM3 and counter 1.
     */
    private byte[] KDF(byte[] z) {
        // SM3 over z followed by the 4-byte big-endian counter 00 00 00 01; callers split the
        // 32-byte digest into bytes 0-15 as IV and 16-31 as SM4 key, so the same password gives
        // the same key and IV on store and load.
        byte[] counter = new byte[4];
        counter[3] = 1;
        SM3Digest sm3 = new SM3Digest();
        sm3.update(z, 0, z.length);
        sm3.update(counter, 0, counter.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        return hash;
    }

    /**
     * Store this key store.
     */
    public void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // Only one entry is written; with several entries, which one depends on Hashtable order.
        // An empty store fails with IOException.
        Enumeration<Entry> e = table.elements();
        if (!e.hasMoreElements()) {
            throw new IOException("没有SM2证书和密钥");
        }
        Entry entry = e.nextElement();
        // The entry must be a key entry, and its key must be an ECPrivateKey for the cast below.
        if (entry.getType() != KEY) {
            throw new IOException("不是SM2证书和密钥的Entry");
        }
        // 私钥S转为byte[]
        byte[] sValue = ((ECPrivateKey) entry.getPrivateKey()).getS().toByteArray();
        // 去除符号位产生的前导0
        if (sValue.length > 32) {
            // When S has its top bit set, toByteArray adds a 0x00 sign byte, giving 33 bytes;
            // keeping the last 32 drops it.
            sValue = ByteUtil.subbytes(sValue, sValue.length - 32, 32);
        }
        // 后面补16个0x10
        byte[] paddedKey = new byte[48];
        // A shorter S is right-aligned: a 31-byte value is copied to offset 1, leaving byte 0
        // zero, so the scalar always fills 32 big-endian bytes.
        System.arraycopy(sValue, 0, paddedKey, 32 - sValue.length, sValue.length);
        // Bytes 32-47 are set to 0x10, so the input is 48 bytes, three 16-byte SM4 blocks;
        // getPrivateKey checks these bytes after decryption.
        for (int i = 32; i < paddedKey.length; i++) {
            paddedKey[i] = 0x10;
        }
        // String.getBytes uses the platform default charset, as getPrivateKey does, so a non-ASCII
        // password needs the same default charset on both sides.
        byte[] hash = KDF(new String(password).getBytes());
        byte[] iv = ByteUtil.subbytes(hash, 0, 16);
        byte[] key = ByteUtil.subbytes(hash, 16, 16);
        byte[] encrypted = null;
        try {
            // 填充48个字节
            encrypted = SymmCrypto.getInstance(SymmCrypto.SM4).encrypt(SymmCrypto.CBC,
                    key, iv, paddedKey);
        } catch (Exception ex) {
            throw new IOException("sm4 encrypt error: " + ex.getMessage());
        }
        try {

            // Both the encrypted-key part and the content info are tagged with the data OID; the
            // sm4 OID is the one getPrivateKey accepts.
            DERObjectIdentifier contentType = GBObjectIdentifiers.data;
            DERObjectIdentifier encryptedAlg = GBObjectIdentifiers.sm4;
            DEROctetString encryptedKey = new DEROctetString(encrypted);
            CFCASM2EncryptedPrivateKey encryptedPrivateKey = new CFCASM2EncryptedPrivateKey(
                    contentType, encryptedAlg, encryptedKey);
            // 证书的DER编码
            DEROctetString content = new DEROctetString(entry.getCertChain()[0].getEncoded());
            CFCASM2ContentInfo contentInfo = new CFCASM2ContentInfo(contentType, content);
            CFCASM2Data cfcaSm2Data = new CFCASM2Data(encryptedPrivateKey, contentInfo);
            byte[] bytes = cfcaSm2Data.getEncoded();
            stream.write(bytes);
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }

    }

    /**
     * Accepts the structure as DER or as Base64 of DER, decrypts the scalar with the
     * password-derived SM4 key and IV, and pairs it with the public point from the embedded
     * certificate. Every failure surfaces as RuntimeCryptoException.
     */
    public PrivateKey getPrivateKey(byte[] cfcaSm2Bytes, String password) {
        if (password == null) {
            throw new RuntimeCryptoException("the password should not be null");
        }
        // 可能是DER编码的 可能是Base64编码的
        ASN1Sequence seq = null;
        try {
            ASN1InputStream aIn = new ASN1InputStream(cfcaSm2Bytes);
            DERObject derObj = aIn.readObject();
            seq = (ASN1Sequence) derObj;
        } catch (Exception e) {
            // 尝试Base64解码
            try {
                // DER parsing failed, so the bytes are retried as Base64 text; the error message
                // reports the first failure.
                ASN1InputStream aIn = new ASN1InputStream(Base64.decode(cfcaSm2Bytes));
                DERObject derObj = aIn.readObject();
                seq = (ASN1Sequence) derObj;
            } catch (IOException e1) {
                throw new RuntimeCryptoException("解析CFCA SM2对象错误 ：" + e.getMessage());
            }
        }

        CFCASM2Data cfcaSm2 = new CFCASM2Data(seq);
        byte[] encryptedPrivateKey = cfcaSm2.getEncryptedPrivateKey().getEncryptedKey().getOctets();
        JCESM2PrivateKey sm2PrivateKey = null;
        try {

            String oid = cfcaSm2.getEncryptedPrivateKey().getEncryptedAlg().getId();
            // 采用SM4算法解密
            if (!oid.equals(GBObjectIdentifiers.sm4.getId())) {
                throw new Exception("不支持的OID( " + oid + " )");
            }
            SM4Crypto crypto = new SM4Crypto();
            byte[] hash = KDF(password.getBytes());
            byte[] iv = ByteUtil.subbytes(hash, 0, 16);
            byte[] key = ByteUtil.subbytes(hash, 16, 16);
            byte[] output = crypto.decrypt(SymmCrypto.CBC, key, iv, encryptedPrivateKey);
            // 解密后去除补位 前面32字节是私钥的BigInteger实数
            for (int i = 32; i < output.length; i++) {
                if (output[i] != 0x10) {
                    throw new Exception("SM4解密补位不正确");
                }
            }
            // The first 32 bytes are read as an unsigned big-endian scalar; signum 1 keeps a
            // leading 1 bit from making it negative.
            byte[] privateBytes = ByteUtil.subbytes(output, 0, 32);
            // SM2私钥
            SM2PrivateKeyParameters privateKeyParameters = new SM2PrivateKeyParameters(
                    0, 256, new BigInteger(1, privateBytes));
            // 利用证书算出公钥
            JCESM2PublicKey sm2PublicKey = (JCESM2PublicKey) getCertificate(cfcaSm2Bytes)
                    .getPublicKey();
            SM2PublicKeyParameters publicKeyParameters = new SM2PublicKeyParameters(0, 256,
                    sm2PublicKey.getW().getAffineX(), sm2PublicKey.getW().getAffineY());
            sm2PrivateKey = new JCESM2PrivateKey(privateKeyParameters, publicKeyParameters);

        } catch (Exception e) {
            throw new RuntimeCryptoException("SM2私钥恢复错误 ：" + e.getMessage());

        }
        return sm2PrivateKey;
    }

    /**
     * 从CFCA SM2中提取证书
     */
    private Certificate getCertificate(byte[] cfcaSm2Bytes) {
        // 可能是DER编码的 可能是Base64编码的
        ASN1Sequence seq = null;
        try {
            ASN1InputStream aIn = new ASN1InputStream(cfcaSm2Bytes);
            DERObject derObj = aIn.readObject();
            seq = (ASN1Sequence) derObj;
        } catch (Exception e) {
            // 尝试Base64解码
            try {
                ASN1InputStream aIn = new ASN1InputStream(Base64.decode(cfcaSm2Bytes));
                DERObject derObj = aIn.readObject();
                seq = (ASN1Sequence) derObj;
            } catch (IOException e1) {
                throw new RuntimeCryptoException("解析CFCA SM2对象错误 ：" + e.getMessage());
            }
        }

        Certificate cert = null;
        try {
            CFCASM2Data cfcaSm2 = new CFCASM2Data(seq);
            // The factory is requested from a provider by name; if that provider is not installed,
            // getInstance throws and the error becomes RuntimeCryptoException.
            CertificateFactory cf = CertificateFactory.getInstance("X509",
                    "JKunitrustJCE");
            cert = cf.generateCertificate(new ByteArrayInputStream(cfcaSm2.getContentInfo()
                    .getContent().getOctets()));
        } catch (Exception e) {
            throw new RuntimeCryptoException("SM2证书恢复错误 ：" + e.getMessage());

        }
        return cert;
    }

    /**
     * Load the key store from the given stream.
     */
    public void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // 不给出输入流时是空的密钥库
        if (stream == null) {
            // A null stream leaves the store as it is, which gives an empty store on first load.
            return;
        }
        // The whole stream is read as one structure holding exactly one key and one certificate.
        byte[] bytes = Streams.readAll(stream);
        X509Certificate cert = (X509Certificate) getCertificate(bytes);

        PrivateKey privateKey = getPrivateKey(bytes, new String(password));
        // The alias is the subject DN string; entries under other aliases stay, and one under the
        // same alias is replaced.
        String alias = cert.getSubjectDN().getName();
        try {
            engineSetKeyEntry(alias, privateKey, password, new X509Certificate[] { cert });
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }
}
