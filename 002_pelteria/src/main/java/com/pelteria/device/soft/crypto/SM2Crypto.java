/*
 * Validates arguments for SM2 signing, verification, encryption and decryption and forwards them
 * to one SM2 engine held in a static field, which every SM2Crypto and the nested Sender and
 * Recevier share. Private keys and hashes must be 32 bytes, public keys and signatures 64, and
 * ciphertext at least 96. For key agreement, getSender or getReceiver checks the long-term key
 * pair and stores it with a temporary pair. agree then runs the engine's A-side or B-side
 * calculation and splits the output into two 32-byte check values and the shared key, and verify
 * compares a received value with the stored self value.
 */
package com.pelteria.device.soft.crypto;

import com.pelteria.device.soft.sm2.SM2;

import java.util.Arrays;

public class SM2Crypto
{
    private static final SM2 engine = new SM2();

    public byte[] generateKeyPair()
    {
        return engine.generateKeyPair();
    }

    public byte[] sign(byte[] prikey, byte[] hash) throws ParameterException {
        if (prikey == null) {
            throw new ParameterException("私钥参数[null]");
        } else if (prikey.length != 32) {
            throw new ParameterException("私钥长度[ " + prikey.length + " ]");
        }

        if (hash == null) {
            throw new ParameterException("哈希参数[null]");
        } else if (hash.length != 32) {
            throw new ParameterException("哈希长度[ " + hash.length + " ]");
        }

        return engine.sign(prikey, hash);
    }

    public boolean verify(byte[] pubkey, byte[] hash, byte[] sig) throws ParameterException {
        if (pubkey == null) {
            throw new ParameterException("公钥参数[null]");
        } else if (pubkey.length != 64) {
            throw new ParameterException("公钥长度[ " + pubkey.length + " ]");
        }

        if (hash == null) {
            throw new ParameterException("哈希参数[null]");
        } else if (hash.length != 32) {
            throw new ParameterException("哈希长度[ " + hash.length + " ]");
        }

        if (sig == null) {
            throw new ParameterException("签名值参数[null]");
        } else if (sig.length != 64) {
            throw new ParameterException("签名值长度[ " + sig.length + " ]");
        }

        return engine.verify(pubkey, hash, sig);
    }

    public byte[] encrypt(byte[] pubkey, byte[] plain) throws ParameterException {
        if (pubkey == null) {
            throw new ParameterException("公钥参数[null]");
        } else if (pubkey.length != 64) {
            throw new ParameterException("公钥长度[ " + pubkey.length + " ]");
        }

        if (plain == null) {
            throw new ParameterException("明文参数[null]");
        }

        return engine.encrypt(pubkey, plain);
    }

    /**
     * 解密
     * @param prikey 私钥
     * @param cipher 密文
     * @return 明文
     */
    public byte[] decrypt(byte[] prikey, byte[] cipher) throws ParameterException {
        if (prikey == null) {
            throw new ParameterException("私钥参数[null]");
        } else if (prikey.length != 32) {
            throw new ParameterException("私钥长度[ " + prikey.length + " ]");
        }

        if (cipher == null) {
            throw new ParameterException("密文参数[null]");
        } else if (cipher.length < 96) {
            throw new ParameterException("密文长度[ " + cipher.length + " ]");
        }

        return engine.decrypt(prikey, cipher);
    }

    public static class Agree {
        /**
         * Default user ID for both parties, the bytes of this digit string in the platform
         * charset; the five-argument agree overloads replace it with IDs from the caller.
         */
        protected byte[] userid = "1234567812345678".getBytes();

        protected byte[] prvk;
        protected byte[] pubk;
        /**
         * Second key pair, passed to the engine alongside the long-term pair; only the long-term
         * pair is length-checked by the factory methods.
         */
        protected byte[] tPrvk;
        protected byte[] tPubk;

        /**
         * Both check values are set by agree and stay null until it runs.
         */
        protected byte[] selfVerifySm3;
        protected byte[] peerVerifySm3;

        public Agree(byte[] prvk, byte[] pubk, byte[] tPrvk, byte[] tPubk) {
            this.prvk = prvk;
            this.pubk = pubk;
            this.tPrvk = tPrvk;
            this.tPubk = tPubk;
        }

        public byte[] agree(int klen,byte[] peerPubk, byte[] peerPoint) {
            return null;
        }

        /**
         * Call this after agree: it compares the given value with selfVerifySm3 byte by byte, and
         * before agree only a null argument matches because selfVerifySm3 is still null.
         */
        public boolean verify(byte[] peerVerifySm3) {
            return Arrays.equals(peerVerifySm3, selfVerifySm3);
        }

        //获取临时公钥
        public byte[] getTempPubk() {
            return tPubk;
        }

        //获取对方验证SM3值
        public byte[] getPeerVerifySm3() {
            return peerVerifySm3;
        }
    }

    /**
     * Copies length bytes starting at offset into a new array; a negative length throws
     * NegativeArraySizeException and a range past the end throws IndexOutOfBoundsException.
     */
    private static byte[] subbytes(byte[] bytes, int offset, int length) {
        byte[] buf = new byte[length];
        System.arraycopy(bytes, offset, buf, 0, length);
        return buf;
    }

    public static class Sender extends Agree {
        public Sender(byte[] prvk, byte[] pubk, byte[] tPrvk, byte[] tPubk) {
            super(prvk, pubk, tPrvk, tPubk);
        }

        @Override
        public byte[] agree(int klen, byte[] peerPubk, byte[] peerPoint) {
            // agreeCalcA is the A-side calculation, with the same default userid for both parties;
            // the three slices below need a buffer of at least 64 bytes, so a 96-byte buffer gives
            // 32 + 32 bytes and a 32-byte shared key.
            byte[] buf = engine.agreeCalcA(klen, prvk, pubk, userid, peerPubk, userid, peerPoint, tPubk, tPrvk);
            //提取[peerVerifySm3(256bits) || selfVerifySm3(256bits) || shared]
            peerVerifySm3 = subbytes(buf, 0, 32);
            selfVerifySm3 = subbytes(buf, 32, 32);
            return subbytes(buf, 64, buf.length - 64);
        }

        //selfId，peerId用户ID
        public byte[] agree(int klen, byte[] peerPubk, byte[] peerPoint, byte[] selfId, byte[] peerId) {
            // Same as the three-argument agree, but selfId and peerId go to the engine in place of
            // the default userid.
            byte[] buf = engine.agreeCalcA(klen, prvk, pubk, selfId, peerPubk, peerId, peerPoint, tPubk, tPrvk);
            //提取[peerVerifySm3(256bits) || selfVerifySm3(256bits) || shared]
            peerVerifySm3 = subbytes(buf, 0, 32);
            selfVerifySm3 = subbytes(buf, 32, 32);
            return subbytes(buf, 64, buf.length - 64);
        }
    }

    public static class Recevier extends Agree {
        public Recevier(byte[] prvk, byte[] pubk, byte[] tPrvk, byte[] tPubk) {
            super(prvk, pubk, tPrvk, tPubk);
        }

        @Override
        public byte[] agree(int klen, byte[] peerPubk, byte[] peerPoint) {
            // Receiving side: the same slicing as Sender, but using the engine's B-side
            // calculation agreeCalcB.
            byte[] buf = engine.agreeCalcB(klen, prvk, pubk, userid, peerPubk, userid, peerPoint, tPubk, tPrvk);
            //提取[peerVerifySm3(256bits) || selfVerifySm3(256bits) || shared]
            peerVerifySm3 = subbytes(buf, 0, 32);
            selfVerifySm3 = subbytes(buf, 32, 32);
            return subbytes(buf, 64, buf.length - 64);
        }

        //selfId，peerId用户ID
        public byte[] agree(int klen, byte[] peerPubk, byte[] peerPoint, byte[] selfId, byte[] peerId) {
            byte[] buf = engine.agreeCalcB(klen, prvk, pubk, selfId, peerPubk, peerId, peerPoint, tPubk, tPrvk);
            //提取[peerVerifySm3(256bits) || selfVerifySm3(256bits) || shared]
            peerVerifySm3 = subbytes(buf, 0, 32);
            selfVerifySm3 = subbytes(buf, 32, 32);
            return subbytes(buf, 64, buf.length - 64);
        }
    }

    /**
     * Only the long-term keys are checked, a 32-byte private key and a 64-byte public key; the
     * temporary pair is stored as given and reaches the engine only when agree runs.
     */
    public Sender getSender(byte[] prvk, byte[] pubk, byte[] tPrvk, byte[] tPubk) throws ParameterException {
        if (prvk == null) {
            throw new ParameterException("私钥参数[null]");
        } else if (prvk.length != 32) {
            throw new ParameterException("私钥长度[ " + prvk.length + " ]");
        }

        if (pubk == null) {
            throw new ParameterException("公钥参数[null]");
        } else if (pubk.length != 64) {
            throw new ParameterException("公钥长度[ " + pubk.length + " ]");
        }

        return new Sender(prvk, pubk, tPrvk, tPubk);
    }

    /**
     * Same checks as getSender, but it returns the side that uses agreeCalcB.
     */
    public Recevier getReceiver(byte[] prvk, byte[] pubk, byte[] tPrvk, byte[] tPubk) throws ParameterException {
        if (prvk == null) {
            throw new ParameterException("私钥参数[null]");
        } else if (prvk.length != 32) {
            throw new ParameterException("私钥长度[ " + prvk.length + " ]");
        }

        if (pubk == null) {
            throw new ParameterException("公钥参数[null]");
        } else if (pubk.length != 64) {
            throw new ParameterException("公钥长度[ " + pubk.length + " ]");
        }

        return new Recevier(prvk, pubk, tPrvk, tPubk);
    }
}
