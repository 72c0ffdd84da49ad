/*
 * Client-side command layer for a networked crypto device. Each static method packs its arguments
 * into a byte payload and wraps it in a ReqMsgV2 with a command code and a fresh number from
 * GETSN. It sends the message through a new NetCommunication and returns or parses the response
 * body. Every send rethrows any exception as a CryptoException that carries only the original
 * message. Several operations send either caller-supplied key material (EX commands) or a device
 * slot index (IN commands), depending on whether the key argument is null. The sequence counter is
 * the only shared state: multi-step backup and restore flows are ordered by the caller, and the
 * looping overloads split large transfers into 4096-byte requests.
 */
package com.pelteria.device.sds.jkcbox;

import com.pelteria.device.bean.ByteKeyPair;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.device.bean.RSArefPrivateKey;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.socket.NetCommunication;
import com.pelteria.device.socket.bean.ReqMsgV2;
import com.pelteria.device.socket.bean.RespMsgV2;
import com.pelteria.util.ByteUtil;
import org.bouncycastle.util.BigIntegers;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Holds the command codes as int constants plus one static method per device command; there is no
 * instance state, so every member is used statically.
 */
public class SBoxCmdV2 {

    /**
     * Command codes go in as the first ReqMsgV2 argument; the methods below pick the IN code when
     * a slot index is sent and the EX code when key material travels in the payload.
     */
    public static final int CMD_GETRANDOM=0x0101;
    public static final int CMD_GETDEVICEINFO=0x0102;

    public static final int CMD_IN_RSAPRIVOP=0x0103;
    public static final int CMD_IN_RSAPUBCOP=0x0104;

    public static final int CMD_EX_RSAPRIVOP=0x0105;
    public static final int CMD_EX_RSAPUBCOP=0x0106;

    public static final int CMD_IN_SM2SIGN=0x0107;
    public static final int CMD_IN_SM2VERIFY=0x0108;

    public static final int CMD_EX_SM2SIGN=0x0109;
    public static final int CMD_EX_SM2VERIFY=0x010a;

    public static final int CMD_IN_SM2DECRYPT=0x010b;
    public static final int CMD_IN_SM2ENCRYPT=0x010c;

    public static final int CMD_EX_SM2DECRYPT=0x010d;
    public static final int CMD_EX_SM2ENCRYPT=0x010e;

    public static final int CMD_EXPORT_RSAPUB=0x010f;
    public static final int CMD_EXPORT_SM2PUB=0x0110;

    public static final int CMD_GEN_EX_RSAKP=0x0111;
    public static final int CMD_GEN_EX_SM2KP=0x0112;

    public static final int CMD_SYSM_CRYPT=0x0113;

    public static final int CMD_FILE_READ=0x0115;

    public static final int CMD_GET_KEY_INFO=0x011b;


    public static final int CMD_IMPORT_RSAKP=0x0201;
    public static final int CMD_IMPORT_SM2KP=0x0202;

    public static final int CMD_GEN_IN_RSAKP=0x0203;
    public static final int CMD_GEN_IN_SM2KP=0x0204;

    public static final int CMD_FILE_WRITE=0x0208;

    public static final int CMD_IMPORT_KEK=0x0210;
    public static final int CMD_GEN_IN_KEK=0x0211;

    public static final int CMD_DEL_IN_KEY=0x0212;

    public static final int CMD_BACKUP_INIT=0x0213;
    public static final int CMD_BACKUP_DOWNLOAD=0x0214;
    public static final int CMD_BACKUP_FINAL=0x0215;
    public static final int CMD_BACKUP_EXPCOMP=0x0219;

    public static final int CMD_RESTORE_INIT=0x0216;
    public static final int CMD_RESTORE_UPLOAD=0x0217;
    public static final int CMD_RESTORE_FINAL=0x0218;
    public static final int CMD_RESTORE_IMPCOMP=0x0220;



    public static final int CMD_LOGIN=0x0241;
    public static final int CMD_LOGOUT=0x0242;
    public static final int CMD_CHANGE=0x0243;
    public static final int CMD_ADD_USER=0x0244;
    public static final int CMD_DEL_USER=0x0245;
    public static final int CMD_GET_USER=0x0246;
    public static final int CMD_INIT_DEV=0x0247;

    /**
     * Sent as the first word of the symmCalc payload: encrypt passes 1 and decrypt passes 0.
     */
    public static final int FLAG_ENCRYPT=1;
    public static final int FLAG_DECRYPT=0;

    /**
     * Sequence counter shared by every request in the process; methods read and advance it through
     * GETSN.
     */
    public static int sn=0;

    /**
     * Returns the current value and then increments it. The method is synchronized on the class,
     * so concurrent callers each get a distinct number. After Integer.MAX_VALUE the int wraps to
     * Integer.MIN_VALUE.
     */
    public synchronized static int GETSN(){
        return sn++;
    }

    public static byte[] getDeviceInfo() throws CryptoException{
        // Sent with no payload; the device's body is returned exactly as received.
        ReqMsgV2 m=new ReqMsgV2(CMD_GETDEVICEINFO,GETSN());

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    public static byte[] generateRandom(int length) throws CryptoException{
        // The requested length is the only payload, and the body comes back unchanged, so its size
        // is whatever the device sent.
        byte[] param= ByteUtil.int2bytes(length);

        ReqMsgV2 m=new ReqMsgV2(CMD_GETRANDOM,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    public static byte[] login(byte[] password) throws CryptoException{
        return null;
    }

    public static byte[] exportRSAPublicKey(int keyIndex) throws CryptoException{
        // Only the slot index is sent, and the body is returned without any prefix, unlike
        // exportSM2PublicKey.
        byte[] param=Bytes.int2bytes(keyIndex);

        ReqMsgV2 m=new ReqMsgV2(CMD_EXPORT_RSAPUB,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    public static byte[] exportSM2PublicKey(int keyIndex) throws CryptoException{
        byte[] param=Bytes.int2bytes(keyIndex);

        ReqMsgV2 m=new ReqMsgV2(CMD_EXPORT_SM2PUB,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        // Puts int2bytes(256) in front of the body, the same header generateSM2KeyPair puts on
        // both key halves. importKeyPair's SM2 branch drops those first four bytes again.
        return Bytes.catbytes(Bytes.int2bytes(256),r.getRespBody());
    }

    public static byte[] exportPublicKey(int keyIndex,int algoType) throws CryptoException{
        // Only SGD_RSA selects RSA; any other algoType value, including unknown ones, is handled
        // as SM2.
        if(algoType==GlobalData.SGD_RSA){
            return exportRSAPublicKey(keyIndex);
        }else{
            return exportSM2PublicKey(keyIndex);
        }
    }

    public static ByteKeyPair generateSM2KeyPair() throws CryptoException{
        // No payload is sent: the device creates a fresh SM2 pair and returns it in the body
        // instead of storing it in a slot.
        ReqMsgV2 m=new ReqMsgV2(CMD_GEN_EX_SM2KP,GETSN());

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
        // Bytes 0 to 63 of the body become the public half and bytes 64 to 95 the private half,
        // each prefixed with int2bytes(256). copyOfRange zero-pads a body shorter than 96 bytes. A
        // body shorter than 64 bytes puts the second range start past its end, which throws
        // ArrayIndexOutOfBoundsException.
        return new ByteKeyPair(Bytes.catbytes(Bytes.int2bytes(256),Arrays.copyOfRange(r.getRespBody(),0,64)),Bytes.catbytes(Bytes.int2bytes(256),Arrays.copyOfRange(r.getRespBody(),64,96)));
    }

    public static ByteKeyPair generateRSAKeyPair(int keysize) throws CryptoException{
        // Payload is the modulus size followed by the public exponent 0x10001 (65537).
        byte[] param=Bytes.catbytes(Bytes.int2bytes(keysize),Bytes.int2bytes(0x10001));

        ReqMsgV2 m=new ReqMsgV2(CMD_GEN_EX_RSAKP,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        // The body is a private-key blob that RSArefPrivateKey.decode parses; the same array is
        // then edited and returned as the private key.
        byte[] prvkey=r.getRespBody();

        RSArefPrivateKey refPrivateKey=new RSArefPrivateKey();
        refPrivateKey.decode(prvkey);
        BigInteger p = new BigInteger(1, refPrivateKey.getPrime1());
        BigInteger q = new BigInteger(1, refPrivateKey.getPrime2());
        BigInteger e = new BigInteger(1, refPrivateKey.getE());

        // The private exponent is recomputed locally as the inverse of e modulo (p-1)(q-1).
        // Example: p=5 and q=11 give phi=40, and with e=3 the result is d=27, because
        // 3*27=81=2*40+1. modInverse throws ArithmeticException if e shares a factor with phi, and
        // that unchecked exception is not turned into a CryptoException.
        BigInteger p_sub_1 = p.subtract(BigInteger.valueOf(1));
        BigInteger q_sub_1 = q.subtract(BigInteger.valueOf(1));
        BigInteger phi = p_sub_1.multiply(q_sub_1);
        BigInteger d=e.modInverse(phi);

        // asUnsignedByteArray yields d's magnitude with no leading sign byte, so bd.length is the
        // minimal byte length of d.
        byte[] bd=BigIntegers.asUnsignedByteArray(d);
        // d is written right-aligned so its last byte lands at offset 771 of the key blob, after
        // the field is cleared. A 255-byte d fills offsets 517 to 771; a full 256-byte d starts at 516.
        Arrays.fill(prvkey,516,772,(byte)0);
        System.arraycopy(bd,0,prvkey,772-bd.length,bd.length);
        // The first 516 bytes of the blob form the returned public key; the whole blob, now
        // holding the recomputed d, is the private key.
        byte[] pubkey=Bytes.subbytes(prvkey,0,516);

        return new ByteKeyPair(pubkey, prvkey);
    }

    public static ByteKeyPair generateKeyPair(int keyBits, int kpTypeCode) throws CryptoException{
        ByteKeyPair kp=null;
        // Only SGD_RSA gives an RSA pair with keyBits as the modulus size; every other code gives
        // an SM2 pair from the device.
        if(GlobalData.SGD_RSA==kpTypeCode){
            kp=generateRSAKeyPair(keyBits);
        }else{
            kp=generateSM2KeyPair();
        }
        return kp;
    }

    public static byte[] rsaPublicKeyOperation(int keyIndex, IRSArefPublicKey publicKey, byte[] dataInput) throws CryptoException{
        ReqMsgV2 m=null;
        RespMsgV2 r=null;

        // A non-null key sends its bits, N and E inline under the EX command, and keyIndex is not
        // sent. A null key sends only keyIndex under the IN command. Both forms end with the input
        // length and the input, so a null dataInput throws NullPointerException before any
        // request.
        if(publicKey!=null){
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(publicKey.getBits()),
                    publicKey.getN(),
                    publicKey.getE(),
                    Bytes.int2bytes(dataInput.length),
                    dataInput
            );
            m=new ReqMsgV2(CMD_EX_RSAPUBCOP,GETSN(),param);
        }else{
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(keyIndex),
                    Bytes.int2bytes(dataInput.length),
                    dataInput
            );
            m=new ReqMsgV2(CMD_IN_RSAPUBCOP,GETSN(),param);
        }

        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    public static byte[] rsaPrivateKeyOperation(int keyIndex, IRSArefPrivateKey privateKey, byte[] input) throws CryptoException{
        ReqMsgV2 m=null;
        RespMsgV2 r=null;

        // A supplied key sends all of its components in this fixed order, from the bit count
        // through the coefficient, ahead of the input length and input. Otherwise only the slot
        // index precedes them. The body carries the operation's result.
        if(privateKey!=null){
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(privateKey.getBits()),
                    privateKey.getN(),
                    privateKey.getE(),
                    privateKey.getD(),
                    privateKey.getPrime1(),
                    privateKey.getPrime2(),
                    privateKey.getDPrime1(),
                    privateKey.getDPrime2(),
                    privateKey.getCoef(),
                    Bytes.int2bytes(input.length),
                    input
            );
            m=new ReqMsgV2(CMD_EX_RSAPRIVOP,GETSN(),param);
        }else{
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(keyIndex),
                    Bytes.int2bytes(input.length),
                    input
            );
            m=new ReqMsgV2(CMD_IN_RSAPRIVOP,GETSN(),param);
        }

        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    public static SM2refCipher sm2Encrypt(int keyIndex, SM2refPublicKey publicKey, byte[] dataInput) throws CryptoException{
        ReqMsgV2 m=null;
        RespMsgV2 r=null;

        // Public key X and Y are sent back to back with no length words of their own; only the
        // plaintext is length-prefixed.
        if(publicKey!=null){
            byte[] param=Bytes.catbytes(
                    publicKey.getX(),
                    publicKey.getY(),
                    Bytes.int2bytes(dataInput.length),
                    dataInput
            );
            m=new ReqMsgV2(CMD_EX_SM2ENCRYPT,GETSN(),param);
        }else{
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(keyIndex),
                    Bytes.int2bytes(dataInput.length),
                    dataInput
            );
            m=new ReqMsgV2(CMD_IN_SM2ENCRYPT,GETSN(),param);
        }

        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        // decodeMy parses the body into the cipher object. Its C length must equal the plaintext
        // length, so a response that parses to a different C size raises CryptoException instead
        // of being returned.
        SM2refCipher refCipher=new SM2refCipher();
        refCipher.decodeMy(r.getRespBody());
        if(refCipher.getCLength()!= dataInput.length){
            throw new CryptoException("C长度与原数据长度不匹配");
        }
        return refCipher;
    }

    public static byte[] sm2Decrypt(int keyIndex, SM2refPrivateKey privateKey, SM2refCipher cipher) throws CryptoException{
        ReqMsgV2 m=null;
        RespMsgV2 r=null;

        // The key's D, or the slot index, comes first. Then comes a length word equal to the C
        // length plus 96, followed by X, Y, M and C. Example: a 16-byte C gives a word of 112.
        if(privateKey!=null){
            byte[] param=Bytes.catbytes(
                    privateKey.getD(),
                    Bytes.int2bytes(cipher.getCLength()+96),
                    cipher.getX(),
                    cipher.getY(),
                    cipher.getM(),
                    cipher.getC()
            );
            m=new ReqMsgV2(CMD_EX_SM2DECRYPT,GETSN(),param);
        }else{
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(keyIndex),
                    Bytes.int2bytes(cipher.getCLength()+96),
                    cipher.getX(),
                    cipher.getY(),
                    cipher.getM(),
                    cipher.getC()
            );
            m=new ReqMsgV2(CMD_IN_SM2DECRYPT,GETSN(),param);
        }

        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    public static SM2refSignature sm2Sign(int keyIndex, SM2refPrivateKey privateKey, byte[] hash) throws CryptoException{
        ReqMsgV2 m=null;
        RespMsgV2 r=null;

        // The hash is appended directly after D or the slot index with no length word before it.
        if(privateKey!=null){
            byte[] param=Bytes.catbytes(
                    privateKey.getD(),
                    hash
            );
            m=new ReqMsgV2(CMD_EX_SM2SIGN,GETSN(),param);
        }else{
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(keyIndex),
                    hash
            );
            m=new ReqMsgV2(CMD_IN_SM2SIGN,GETSN(),param);
        }

        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        // The body is split at byte 0x20: the first 32 bytes are R and the next 32 are S. Anything
        // past offset 64 is not read.
        byte[] sigval=r.getRespBody();
        byte[] R=Bytes.subbytes(sigval,0,0x20);
        byte[] S=Bytes.subbytes(sigval,0x20,0x20);

        return new SM2refSignature(R,S);
    }

    public static boolean sm2Verify(int keyIndex, SM2refPublicKey publicKey, byte[] hash, SM2refSignature sigData) throws CryptoException{
        ReqMsgV2 m=null;

        // As in sm2Sign, hash, R and S are joined without length words, after either X and Y or
        // the slot index.
        if(publicKey!=null){
            byte[] param=Bytes.catbytes(
                    publicKey.getX(),
                    publicKey.getY(),
                    hash,
                    sigData.getR(),
                    sigData.getS()
            );
            m=new ReqMsgV2(CMD_EX_SM2VERIFY,GETSN(),param);
        }else{
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(keyIndex),
                    hash,
                    sigData.getR(),
                    sigData.getS()
            );
            m=new ReqMsgV2(CMD_IN_SM2VERIFY,GETSN(),param);
        }

        // a failed verification is reported by the device as an error response
        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        // This is the only return, so the method never yields false; a rejected signature reaches
        // the caller only as the CryptoException thrown above.
        return true;
    }

    public static byte[] symmCalc(int flag, int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException{
        // The payload is built in this order: flag, algorithm, slot index, key length and key, IV
        // length and IV, data length and data. A null key or IV is written as a zero length
        // followed by no bytes.
        ByteArrayOutputStream out=new ByteArrayOutputStream();

        // The try is there because OutputStream.write(byte[]) declares IOException.
        try {
            out.write(Bytes.int2bytes(flag));
            out.write(Bytes.int2bytes(algoType));
            out.write(Bytes.int2bytes(keyIndex));
            if(key==null){
                out.write(Bytes.int2bytes(0));
            }else{
                out.write(Bytes.int2bytes(key.length));
                out.write(key);
            }
            if(iv==null){
                out.write(Bytes.int2bytes(0));
            }else{
                out.write(Bytes.int2bytes(iv.length));
                out.write(iv);
            }
            out.write(Bytes.int2bytes(dataInput.length));
            out.write(dataInput);
        }catch (Exception e){

        }
        byte[] param=out.toByteArray();

        ReqMsgV2 m=new ReqMsgV2(CMD_SYSM_CRYPT,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    /**
     * Thin wrapper that fixes the first symmCalc word to FLAG_ENCRYPT (1); decrypt differs only by
     * sending FLAG_DECRYPT (0).
     */
    public static byte[] encrypt(int algoType,int keyIndex, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException{
        return symmCalc(FLAG_ENCRYPT,algoType,keyIndex,key,iv,dataInput);
    }

    public static byte[] decrypt(int algoType,int keyIndex, byte[] key, byte[] iv, byte[] dataInput) throws CryptoException{
        return symmCalc(FLAG_DECRYPT,algoType,keyIndex,key,iv,dataInput);
    }

    public static void importKeyPair(int algoType,int keyIndex, int keysize, byte[] pubkey,byte[] prikey) throws CryptoException{
        ReqMsgV2 m=null;

        // RSA sends the slot index followed by the private blob as given; a blob from
        // generateRSAKeyPair goes through whole, public part included in its first 516 bytes.
        if(algoType==GlobalData.SGD_RSA){
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(keyIndex),
                    prikey
            );
            m=new ReqMsgV2(CMD_IMPORT_RSAKP,GETSN(),param);
        }else{
            // The SM2 branch drops the first four bytes of each key, where generateSM2KeyPair and
            // exportSM2PublicKey put their int2bytes(256) prefix. A key shorter than four bytes
            // makes copyOfRange throw IllegalArgumentException.
            byte[] param=Bytes.catbytes(
                    Bytes.int2bytes(keyIndex),
                    Arrays.copyOfRange(pubkey,4,pubkey.length),
                    Arrays.copyOfRange(prikey,4,prikey.length)
            );
            m=new ReqMsgV2(CMD_IMPORT_SM2KP,GETSN(),param);
        }

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Asks the device for length bytes of the named file starting at offset, and returns the body
     * it sends back.
     */
    public static byte[] readFile(String filename, int offset, int length) throws CryptoException{
        // The name length word counts the bytes getBytes() gives in the default charset.
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(filename.getBytes().length),
                filename.getBytes(),
                Bytes.int2bytes(offset),
                Bytes.int2bytes(length)
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_FILE_READ,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    public static void writeFile(String filename, int offset, byte[] value) throws CryptoException{
        // Same length rule as readFile: the byte count is sent, followed by the default-charset
        // bytes of the name.
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(filename.getBytes().length),
                filename.getBytes(),
                Bytes.int2bytes(offset),
                Bytes.int2bytes(value.length),
                value
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_FILE_WRITE,GETSN(),param);


        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

    }

    /**
     * Overload with a slot index: the pair is created and kept on the device at keyIndex, with
     * exponent 0x10001 as in the returning overload. The response body is not read.
     */
    public static void generateRSAKeyPair(int keyIndex, int keysize) throws CryptoException{
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(keyIndex),
                Bytes.int2bytes(keysize),
                Bytes.int2bytes(0x10001)
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_GEN_IN_RSAKP,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

    }

    /**
     * Creates an SM2 pair in slot keyIndex; only the index is sent and the response body is not
     * read.
     */
    public static void generateSM2KeyPair(int keyIndex) throws CryptoException{
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(keyIndex)
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_GEN_IN_SM2KP,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

    }

    /**
     * Asks the device to create a key-encryption key of keysize in slot keyIndex; the slot index
     * comes before the size.
     */
    public static void generateKek(int keyIndex, int keysize) throws CryptoException{
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(keyIndex),
                Bytes.int2bytes(keysize)
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_GEN_IN_KEK,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * The key bytes are length-prefixed after the slot index, so a null key throws
     * NullPointerException before anything is sent.
     */
    public static void importKek(int keyIndex, byte[] key) throws CryptoException {
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(keyIndex),
                Bytes.int2bytes(key.length),
                key
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_IMPORT_KEK,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Fetches one window of up to len status bytes starting at pos for the given key type; the
     * paging overload below builds on this.
     */
    public static byte[] getKeyStatus(int keyType, int pos, int len) throws CryptoException{
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(keyType),
                Bytes.int2bytes(pos),
                Bytes.int2bytes(len)
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_GET_KEY_INFO,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        return r.getRespBody();
    }

    /**
     * Pages through the status bytes 4096 at a time, starting at position 1 and advancing by the
     * bytes received, until a page comes back shorter than 4096. Example: 5000 bytes take pages at
     * 1 and 4097 (4096 then 904 bytes). Exactly 8192 bytes take a third request that returns
     * nothing.
     */
    public static int[] getKeyStatus(int keyType) throws CryptoException{
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        int i = 1;
        byte[] buf;
        do{
            buf=getKeyStatus(keyType,i,4096);
            // The try exists because OutputStream.write(byte[]) declares IOException.
            try {
                out.write(buf);
            } catch (IOException e) {
            }
            i+=buf.length;
        }while(buf.length==4096);

        byte[] tmp=out.toByteArray();
        // Each status byte is scaled by key type: type 1 multiplies by 1024, type 2 by 256, and
        // anything else by 8. Java bytes are signed, so 0x02 with type 1 gives 2048, while 0x90
        // gives -112*1024 = -114688.
        int[] status=new int[tmp.length];
        for(i = 0; i<status.length; i++){
            if(keyType==1){
                status[i]=tmp[i]*1024;
            }else if(keyType==2){
                status[i]=tmp[i]*256;
            }else{
                status[i]=tmp[i]*8;
            }
        }
        return status;
    }

    public static void initDevice() throws CryptoException{
        // Sent with no payload; the response body is not read.
        ReqMsgV2 m=new ReqMsgV2(CMD_INIT_DEV,GETSN());

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    public static int addManager(String pin, int type) throws CryptoException{
        // After the type word come the PIN's default-charset bytes and one zero byte, with no
        // length word. The first int decoded from the body is returned.
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(type),
                pin.getBytes(),
                new byte[1]
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_ADD_USER,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
        return Bytes.bytes2int(r.getRespBody());
    }

    public static void delManager(int id) throws CryptoException{
        // The manager id is the only payload word.
        byte[] param=Bytes.int2bytes(id);

        ReqMsgV2 m=new ReqMsgV2(CMD_DEL_USER,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    public static int login(String pin) throws CryptoException{
        // Payload is the PIN bytes plus a trailing zero byte with no length word; the result is
        // the first int decoded from the body.
        byte[] param=Bytes.catbytes(
                pin.getBytes(),
                new byte[1]
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_LOGIN,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
        return Bytes.bytes2int(r.getRespBody());
    }

    public static void logout(int id) throws CryptoException{
        // The id is the only payload word.
        byte[] param=Bytes.int2bytes(id);

        ReqMsgV2 m=new ReqMsgV2(CMD_LOGOUT,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    public static int[] getManagerInfo() throws CryptoException{
        ReqMsgV2 m=new ReqMsgV2(CMD_GET_USER,GETSN());

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }

        // The body is read as consecutive 4-byte ints, and the integer division drops any trailing
        // 1 to 3 bytes. Example: a 10-byte body yields 2 values, read at offsets 0 and 4.
        int[] status=new int[r.getRespBody().length/4];
        for(int i = 0; i<status.length; i++){
            status[i]=Bytes.bytes2int(r.getRespBody(),i*4);
        }
        return status;
    }

    public static void deleteKey(int keyType, int keyIndex) throws CryptoException {
        // The stored key is identified by its type word followed by its slot index.
        byte[] param = Bytes.catbytes(
                Bytes.int2bytes(keyType),
                Bytes.int2bytes(keyIndex)
        );

        ReqMsgV2 m = new ReqMsgV2(CMD_DEL_IN_KEY, GETSN(), param);
        try {
            NetCommunication n = new NetCommunication();
            n.socketCommunicationV2(m);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public static void backupInit(int n,int t) throws CryptoException {
        // Payload words are 1, 0, n and t in that order; restoreInit(int,int) sends the same four
        // words under CMD_RESTORE_INIT.
        byte[] param = Bytes.catbytes(
                Bytes.int2bytes(1),
                Bytes.int2bytes(0),
                Bytes.int2bytes(n),
                Bytes.int2bytes(t)
        );

        ReqMsgV2 m = new ReqMsgV2(CMD_BACKUP_INIT, GETSN(), param);
        try {
            NetCommunication nc = new NetCommunication();
            nc.socketCommunicationV2(m);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public static void backupInit(String password) throws CryptoException {
        // The length word counts the password's bytes in the default charset. This overload
        // starts with 0, where the n/t overload starts with 1 and 0.
        byte[] param = Bytes.catbytes(
                Bytes.int2bytes(0),
                Bytes.int2bytes(password.getBytes().length),
                password.getBytes()
        );

        ReqMsgV2 m = new ReqMsgV2(CMD_BACKUP_INIT, GETSN(), param);
        try {
            NetCommunication n = new NetCommunication();
            n.socketCommunicationV2(m);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * The component id comes first, then the PIN bytes closed by a zero byte, with no length word.
     */
    public static void backupExportCompnent(int id,String pin) throws CryptoException{
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(id),
                pin.getBytes(),
                new byte[1]
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_BACKUP_EXPCOMP,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    public static byte[] backupDownload(int pos, int len) throws CryptoException{
        // Asks for len bytes of the backup starting at pos; the looping overload treats a shorter
        // body as the end.
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(pos),
                Bytes.int2bytes(len)
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_BACKUP_DOWNLOAD,GETSN(),param);

        RespMsgV2 r=null;
        try {
            NetCommunication n=new NetCommunication();
            r=n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
        return r.getRespBody();
    }

    /**
     * Downloads from position 0 in 4096-byte requests, appending each chunk, and stops at the
     * first chunk that is not exactly 4096 bytes. Example: a 9000-byte backup is fetched at 0,
     * 4096 and 8192, and the last request gives 808 bytes. A size that is a multiple of 4096 costs
     * one extra request that returns an empty body.
     */
    public static byte[] backupDownload() throws CryptoException{
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        int pos = 0;
        while(true){
            byte[] buf=backupDownload(pos, 4096);
            try {
                out.write(buf);
            } catch (IOException e) {

            }
            // The test is for inequality, so a chunk longer than 4096 also ends the loop after
            // being appended.
            if(buf.length!=4096){
                break;
            }
            pos+=buf.length;
        }

        return out.toByteArray();
    }

    public static void backupFinal() throws CryptoException{
        // Sent with no payload. The class keeps no backup state between calls, so the caller
        // issues init, download and final as separate calls.
        ReqMsgV2 m=new ReqMsgV2(CMD_BACKUP_FINAL,GETSN());

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Same four words as backupInit(int,int), 1, 0, n and t, sent under the restore command.
     */
    public static void restoreInit(int n,int t) throws CryptoException {
        byte[] param = Bytes.catbytes(
                Bytes.int2bytes(1),
                Bytes.int2bytes(0),
                Bytes.int2bytes(n),
                Bytes.int2bytes(t)
        );

        ReqMsgV2 m = new ReqMsgV2(CMD_RESTORE_INIT, GETSN(), param);
        try {
            NetCommunication nc = new NetCommunication();
            nc.socketCommunicationV2(m);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * The leading word is 1 here, while backupInit(String) sends 0 in that place.
     */
    public static void restoreInit(String pin) throws CryptoException{
        // As in the other string requests, this length word counts the encoded bytes, so it
        // always matches the data that follows.
        byte[] param = Bytes.catbytes(
                Bytes.int2bytes(1),
                Bytes.int2bytes(pin.getBytes().length),
                pin.getBytes()
        );

        ReqMsgV2 m = new ReqMsgV2(CMD_RESTORE_INIT, GETSN(), param);
        try {
            NetCommunication n = new NetCommunication();
            n.socketCommunicationV2(m);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Same layout as backupExportCompnent, with id, PIN bytes and a zero terminator, but under the
     * restore command.
     */
    public static void restoreImportCompnent(int id,String pin) throws CryptoException{
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(id),
                pin.getBytes(),
                new byte[1]
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_RESTORE_IMPCOMP,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Each chunk carries its start position, its length and its bytes.
     */
    public static void restoreUpload(int pos, byte[] dat) throws CryptoException{
        byte[] param=Bytes.catbytes(
                Bytes.int2bytes(pos),
                Bytes.int2bytes(dat.length),
                dat
        );

        ReqMsgV2 m=new ReqMsgV2(CMD_RESTORE_UPLOAD,GETSN(),param);

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

    /**
     * Splits dat into chunks of at most 4096 bytes, each sent with its start offset. Example: 9000
     * bytes go as 4096 at 0, 4096 at 4096 and 808 at 8192, the same positions backupDownload reads
     * from. An empty array sends no request.
     */
    public static void restoreUpload(byte[] dat) throws CryptoException{
        int i=0;
        while(true){
            if(i>= dat.length){
                break;
            }
            int len;
            if(dat.length-i>4096){
                len=4096;
            }else{
                len= dat.length-i;
            }

            restoreUpload(i,Bytes.subbytes(dat,i,len));
            i+=len;
        }
    }

    public static void restoreFinal() throws CryptoException{
        // Ends the restore sequence with no payload; the response body is not read.
        ReqMsgV2 m=new ReqMsgV2(CMD_RESTORE_FINAL,GETSN());

        try {
            NetCommunication n=new NetCommunication();
            n.socketCommunicationV2(m);
        }catch (Exception e){
            throw new CryptoException(e.getMessage());
        }
    }

}
