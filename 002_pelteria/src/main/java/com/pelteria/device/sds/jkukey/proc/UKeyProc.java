/*
 * Drives a USB key by sending APDU commands through one UKeyConn. It selects files by two-byte ID
 * and reads and writes them in 128-byte chunks. It keeps fixed-length record files that hold
 * containers, imports and generates RSA and SM2 keys, runs key operations and streamed signatures
 * on the device, and handles PIN login and change. Most commands act on the file selected last, so
 * each public operation selects its target before reading, writing or computing. Key import and
 * PIN commands first call selectAPPDF, which derives a transport key from the device serial,
 * authenticates with it and passes the resulting session key to the connection.
 */
package com.pelteria.device.sds.jkukey.proc;

import com.pelteria.device.bean.SM2refPrivateKey;
import com.pelteria.device.bean.SM2refPublicKey;
import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.device.sds.jkukey.Apdu;
import com.pelteria.device.sds.jkukey.BaseType;
import com.pelteria.device.sds.jkukey.Container;
import com.pelteria.device.sds.jkukey.DES3Utils;
import com.pelteria.device.sds.jkukey.Errors;
import com.pelteria.device.sds.jkukey.JKException;
import com.pelteria.device.sds.jkukey.conn.UKeyConn;
import com.pelteria.util.ByteUtil;
import com.pelteria.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Its only state is the connection every command goes through and the poll counter that signFinal
 * spends. The device keeps the current file selection between commands, so callers must select the
 * file before the operation that uses it.
 */
public class UKeyProc {

    /**
     * These are first bytes of key or certificate file IDs; the second byte is the slot index, as
     * in {RSA_PUBK_TYPE, index} used by writeRSAKey and readRSAPublicKeyLength.
     */
    static byte RSA_PUBK_TYPE = 0x02;
    static byte RSA_PRVK_TYPE = 0x03;
    static byte CERT_TYPE = 0x05;
    static byte SM2_PUBK_TYPE = 0x11;
    static byte SM2_PRVK_TYPE = 0x12;

    /**
     * Every APDU is sent through this connection, and setTransKey also hands it the session key.
     */
    private UKeyConn conn;

    /**
     * This counts the 100 ms ticks left while signFinal polls; resetTimeout refills it and
     * isTimeout spends it.
     */
    protected int timeout;

    public UKeyProc(UKeyConn conn) {
        this.conn = conn;
    }

    /**
     * Selects a file by its two-byte ID with command B0 A4, putting the ID into P1 and P2; later
     * read, write and key commands act on this selection. Only UK_SELECT_FID is accepted: the AID
     * and path flags, and any other value, throw ERR_FLAG_SUPPORTED before the ID is even checked.
     */
    public void selectFile(int flag, byte[] fileID) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        switch (flag) {
            case BaseType.UK_SELECT_FID:
                break;
            case BaseType.UK_SELECT_AID:
            case BaseType.UK_SELECT_PAR:
                Debug.println(Debug.Level.ERROR, "FLAG_SUPPORTED...");
                throw new JKException(Errors.ERR_FLAG_SUPPORTED);
            default:
                Debug.println(Debug.Level.ERROR, "INVALID_FLAG...");
                throw new JKException(Errors.ERR_FLAG_SUPPORTED);
        }

        // The ID fills P1 and P2, so it must be exactly two bytes; null or any other length gives
        // ERR_PARAM_VALUE.
        if (null == fileID || fileID.length != 2) {
            Debug.println(Debug.Level.ERROR, "fileID PARAM_VALUE...");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(0xA4).setP1(fileID[0]).setP2(fileID[1]);

        int sw = 0x00;
        // Any exception from the connection is wrapped as ERR_APDU with its message, and a nonzero
        // status word becomes a JKException carrying that status. Nearly every command below
        // repeats this pattern.
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    /*
     * 选择应用目录并设置传输密钥
     */
    public void selectAPPDF() throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        byte[] fileID = new byte[2];

        // The application directory 0x0800 is selected first; then the transport key is derived
        // and installed.
        fileID[0] = (byte) 0x08;
        fileID[1] = 0x00;
        /* 选择应用目录 */
        selectFile(BaseType.UK_SELECT_FID, fileID);

        byte[] devSN = new byte[8];
        byte[] TransKey = null;
        /* 根密钥 */
        byte[] rootkey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] mk1, mk2;

        // The 8-byte serial read from the key is the only varying input to the derivation, so the
        // same device always yields the same transport key.
        getKeySN(devSN);

        // Each step encrypts the previous block under the fixed root key, in six chained
        // encryptions: serial to mk1, mk1 to mk2, mk2 twice into ek1, ek1 to sk1, sk1 to sk2.
        mk1 = DES3Utils.encrypt(rootkey, devSN);
        mk2 = DES3Utils.encrypt(rootkey, mk1);

        byte[] ek1, sk1, sk2;
        ek1 = DES3Utils.encrypt(rootkey, mk2);
        ek1 = DES3Utils.encrypt(rootkey, ek1);
        sk1 = DES3Utils.encrypt(rootkey, ek1);
        sk2 = DES3Utils.encrypt(rootkey, sk1);
        // sk1 followed by sk2 forms the transport key used for external authentication in key slot
        // 3. exterAuth accepts only 16 bytes, so each half must come back as one 8-byte block.
        TransKey = ByteUtil.catbytes(sk1, sk2);

        /*
         * set session key
         */
        setTransKey(0x03, TransKey);

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    /**
     * Reads the 8-byte device serial with command B0 93 and copies it into keySN, which must hold
     * at least 8 bytes. selectAPPDF uses it as the seed of the transport key.
     */
    public void getKeySN(byte[] keySN) throws JKException {
        Debug.println(Debug.Level.DEBUG, "func start...");

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(0x93).setP1(0x00).setP2(0x00).setLe(8);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }
        ByteUtil.memcpy(apdu.getData(), keySN, 8);

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    /**
     * Requests 48 bytes with command B0 61; no file selection is needed first.
     */
    public String getLogicSN() throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(0x61).setP1(0x00).setP2(0x00).setLe(48);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");

        // The bytes are decoded with the platform default charset; NUL bytes become spaces, then
        // every space is removed, so any spaces inside the serial are dropped too.
        return new String(apdu.getData()).replace('\0', ' ').replace(" ", "");
    }

    public String getDevLabel() throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        /* 密码状态文件存储设备标签 */
        byte[] fileID = new byte[2];
        // File 0x0509 holds the device label at offset 0x9000 and is also the record file that
        // enumContainer, readContainer and writeContainer use.
        fileID[0] = (byte) 0x05;
        fileID[1] = (byte) 0x09;
        selectFile(BaseType.UK_SELECT_FID, fileID);

        /* 读取设备标签 */
        byte[] buf = readFile(0x9000, 64);

        Debug.println(Debug.Level.DEBUG, "func end...");

        // The zero padding written by setDevLabel turns into spaces and is stripped, along with
        // any spaces inside the label itself.
        return new String(buf).replace('\0', ' ').replace(" ", "");
    }

    public void setDevLabel(String label) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // This checks the character count, not the encoded byte count. Arrays.copyOf below pads
        // the encoded bytes with zeros up to 64, or cuts them at 64. A 10-character ASCII label is
        // written as 10 bytes plus 54 zeros.
        if (label.length() >= 64) {
            Debug.println(Debug.Level.ERROR, "label len err...");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        byte[] fileID = new byte[2];
        fileID[0] = (byte) 0x05;
        fileID[1] = (byte) 0x09;
        /* 密码状态文件存储设备标签 */
        selectFile(BaseType.UK_SELECT_FID, fileID);

        /* 写入设备标签，补零到64字节以覆盖原标签 */
        writeFile(0x9000, Arrays.copyOf(label.getBytes(), 64));

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    /**
     * Reads len bytes from the selected file, starting at offset, with the given INS, in requests
     * of at most 128 bytes; the offset goes high byte into P1 and low byte into P2. For offset 0
     * and len 300 it sends three requests: 128 bytes at P1 0 P2 0, 128 at P1 0 P2 128, and 44 at
     * P1 1 P2 0. The replies are joined in order. A len of 0 sends nothing and returns an empty
     * array.
     */
    private byte[] readFile(int ins, int offset, int len) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // P1 and P2 can only address 0 to 0xFFFF, so a range ending past 0x10000 is refused before
        // any command is sent.
        if (len + offset > 0x10000) {
            Debug.println(Debug.Level.ERROR, "DATA_LENGTH ERR...");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(ins);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < len; i += 128) {
            apdu.setP1(offset / 256);
            apdu.setP2(offset % 256);

            int tmplen = (len - i > 128) ? 128 : len - i;

            apdu.setLe(tmplen);

            int sw = 0x00;
            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
                throw new JKException(sw);
            }

            byte[] buf = apdu.getData();

            try {
                // ByteArrayOutputStream does not actually throw here; the empty catch only meets
                // the checked IOException declared by OutputStream.write. The result length is the
                // sum of the reply lengths.
                out.write(buf);
            } catch (IOException e) {
            }

            offset += tmplen;
        }

        Debug.println(Debug.Level.DEBUG, "func end...");

        return out.toByteArray();
    }

    /**
     * Writes inbuf to the selected file at offset with the given INS, in 128-byte slices addressed
     * the same way as readFile. A 200-byte buffer at offset 0x100 goes as 128 bytes at P1 1 P2 0,
     * then 72 bytes at P1 1 P2 128. If a later slice fails, the earlier slices stay written.
     */
    private void writeFile(int ins, int offset, byte[] inbuf) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        int len = inbuf.length;

        if (len + offset > 0x10000) {
            Debug.println(Debug.Level.ERROR, "DATA_LENGTH ERR...");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(ins);

        for (int i = 0; i < len; i += 128) {

            apdu.setP1(offset / 256);
            apdu.setP2(offset % 256);

            int tmplen = (len - i > 128) ? 128 : len - i;

            apdu.setData(ByteUtil.subbytes(inbuf, i, tmplen));

            int sw = 0x00;
            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
                throw new JKException(sw);
            }

            offset += tmplen;
        }

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    /**
     * Reads from the certificate file whose ID is 0x05 followed by the index byte. Unlike
     * readCert, it uses the caller's offset and length as given and never looks at the DER header.
     */
    public byte[] readCertFile(int index, int offset, int length) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        byte[] fileID = new byte[2];
        fileID[0] = 0x05;
        fileID[1] = (byte) index;
        selectFile(BaseType.UK_SELECT_FID, fileID);

        byte[] cert = readFile(offset, length);

        Debug.println(Debug.Level.DEBUG, "func end...");

        return cert;
    }

    /*
     * 读取二进制文件
     */
    public byte[] readFile(int offset, int len) throws JKException {
        // INS 0x36 reads the selected binary file; readBin differs only in using INS 0x43.
        return readFile(0x36, offset, len);
    }

    /*
     * 写二进制文件
     */
    public void writeFile(int offset, byte[] inbuf) throws JKException {
        // INS 0x33 writes the selected binary file; writeBin differs only in using INS 0x42.
        writeFile(0x33, offset, inbuf);
    }

    /*
     * 读取密钥文件
     */
    public byte[] readBin(int offset, int len) throws JKException {
        // This is the key-file counterpart of readFile, with the same 128-byte chunking and
        // 0x10000 limit.
        return readFile(0x43, offset, len);
    }

    /*
     * 写密钥文件
     */
    public void writeBin(int offset, byte[] inbuf) throws JKException {
        // This is the key-file counterpart of writeFile, with the same slicing and limit.
        writeFile(0x42, offset, inbuf);
    }

    /*
     * 读取定长记文件
     */
    public byte[] readRecord(int index) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // Works on the currently selected record file. Its header holds the record count in byte
        // 0, the record size big-endian in bytes 1 and 2, then one flag byte per record, with the
        // record data after the flags. Only the first 32 header bytes are read.
        int offset = 0;
        byte[] head = new byte[32];

        head = readFile(0x00, head.length);
        // An index at or beyond the record count gives ERR_RECORD_NO_EXISTS.
        if (index >= head[0]) {
            Debug.println(Debug.Level.ERROR, "ERR_RECORD_NO_EXISTS err");
            throw new JKException(Errors.ERR_RECORD_NO_EXISTS);
        }

        offset = index + 3;
        // A zero flag marks an empty slot and is also reported as ERR_RECORD_NO_EXISTS, which lets
        // enumContainer skip it.
        if (0x00 == head[offset]) {
            Debug.println(Debug.Level.WARNNING, "ERR_RECORD_NO_EXISTS 2 err");
            throw new JKException(Errors.ERR_RECORD_NO_EXISTS);
        }

        int size = (head[1] & 0xFF) * 256 + (head[2] & 0xFF);

        // The data starts after the 3 fixed header bytes and the flag bytes. With 4 records of 100
        // bytes, record 2 starts at 2*100 + 3 + 4 = 207, and its flag is at 2 + 3 = 5.
        offset = index * size + 3 + head[0];

        byte[] buf = readFile(offset, size);

        Debug.println(Debug.Level.DEBUG, "func end...");

        return buf;
    }

    /*
     * 写定长记录文件
     */
    public void writeRecord(int index, byte[] record) throws JKException {

        // Needs the record file already selected, and record must be exactly the size stored in
        // the header, or ERR_DATA_LENGTH is thrown. The size check runs before the index check.
        Debug.println(Debug.Level.DEBUG, "func start...");

        int offset = 0;
        int size = 0;
        byte[] head;

        /* 根据文件头的定长记录数和记录大小将数据写入相应文件位置 */
        head = readFile(0, 32);

        size = (head[1] & 0xFF) * 256 + (head[2] & 0xFF);

        if (size != record.length) {
            Debug.println(Debug.Level.WARNNING, "ERR_DATA_LENGTH err");
            throw new JKException(Errors.ERR_DATA_LENGTH);
        }

        if (index >= head[0]) {
            Debug.println(Debug.Level.ERROR, "ERR_RECORD_NO_EXISTS err");
            throw new JKException(Errors.ERR_RECORD_NO_EXISTS);
        }

        // The layout is the same as in readRecord: the data sits at 3 + count + index * size.
        offset = 3 + head[0];
        offset += index * size;
        writeFile(offset, record);

        // 修改文件头中的对应记录属性
        offset = index + 3;
        // The flag is set to 1 only after the data write has succeeded, so a failed data write
        // leaves the slot's flag as it was.
        writeFile(offset, new byte[]{1});

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    /*
     * 删除定长记录文件指定的记录
     */
    public void deleteRecord(int index) throws JKException {

        // Clears a slot only when its flag is exactly 1. An empty slot, or any other flag value,
        // returns with no write and no error.
        Debug.println(Debug.Level.DEBUG, "func start...");

        byte[] head = new byte[32];

        head = readFile(0, head.length);
        int size = (head[1] & 0xFF) * 256 + (head[2] & 0xFF);

        if (index >= head[0]) {
            Debug.println(Debug.Level.ERROR, "ERR_RECORD_NO_EXISTS err");
            throw new JKException(Errors.ERR_RECORD_NO_EXISTS);
        }

        int offset = index + 3;
        if (0x01 == head[offset]) {

            /* 计算数据区偏移 */
            int pos = 3 + head[0] + index * size;

            /* 清除记录有效标志 */
            writeFile(offset, new byte[1]);
            // The flag is cleared before the data is zeroed, so if zeroing fails, readRecord
            // already treats the slot as empty.
            byte[] buf = new byte[size];
            writeFile(pos, buf);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    public List<Container> enumContainer() throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        List<Container> list = new ArrayList<Container>();

        // Selects record file 0x0509 once, then tries each index from 0 up to
        // BaseType.MAX_CONTAINER_NUM - 1. Missing or empty slots are skipped, so a position in the
        // list need not match the slot index.
        selectFile(BaseType.UK_SELECT_FID, (new byte[]{0x05, 0x09}));

        for (int i = 0; i < BaseType.MAX_CONTAINER_NUM; i++) {
            byte[] dat = null;

            try {
                dat = readRecord(i);
            } catch (Exception e) {
                // Any other error stops the enumeration and is rethrown with the same code but
                // without the original message.
                if (((JKException) e).getCode() == Errors.ERR_RECORD_NO_EXISTS) {
                    continue;
                } else {
                    Debug.println(Debug.Level.ERROR, "ReadRecord err");
                    throw new JKException(((JKException) e).getCode());
                }
            }

            // Each record found is parsed into a Container and added in slot order.
            Container ct = new Container(dat);
            list.add(ct);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");

        return list;
    }

    public void writeContainer(int index, Container c) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // Indexes above BaseType.MAX_CONTAINER_NUM are refused here. writeRecord further requires
        // the index to be below the header's record count, and c.encode() to be exactly one record
        // long.
        if (index > BaseType.MAX_CONTAINER_NUM) {
            Debug.println(Debug.Level.ERROR, "ERR_PARAM_VALUE");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        selectFile(BaseType.UK_SELECT_FID, (new byte[]{0x05, 0x09}));

        writeRecord(index, c.encode());

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    public Container readContainer(int index) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // Indexes above BaseType.MAX_CONTAINER_NUM are refused here. readRecord then throws
        // ERR_RECORD_NO_EXISTS for an index past the count or for an empty slot.
        if (index > BaseType.MAX_CONTAINER_NUM) {
            Debug.println(Debug.Level.ERROR, "ERR_PARAM_VALUE");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        selectFile(BaseType.UK_SELECT_FID, (new byte[]{0x05, 0x09}));

        byte[] dat = readRecord(index);

        Container ct = new Container(dat);

        Debug.println(Debug.Level.DEBUG, "func end...");

        return ct;
    }

    public byte[] readCert(byte[] fileID) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // Reads a DER-encoded certificate from the file with the given ID. It returns null, not an
        // exception, when the file does not start like one.
        selectFile(BaseType.UK_SELECT_FID, fileID);

        byte[] cert = readFile(0x00, 32);

        // The length comes from bytes 2 and 3, as in the two-byte long form. For a header 30 82 03
        // 1A the body is 0x031A = 794 bytes, so 798 bytes are read. A first byte other than 0x30,
        // or a total above 2048, gives null.
        int certLen = (cert[2] & 0xFF) * 256 + (cert[3] & 0xFF) + 4;
        if (cert[0] != 0x30 || certLen > 2048) {
            return null;
        }

        cert = readFile(0x00, certLen);

        Debug.println(Debug.Level.DEBUG, "func end...");

        return cert;
    }

    // 删除证书
    public int deleteCert(byte[] fileID) throws JKException {
        Debug.println(Debug.Level.DEBUG, "func start...");

        // Only the first 32 bytes are overwritten with zeros. Afterwards readCert sees a first
        // byte of 0 and returns null. The return value is always 0.
        selectFile(BaseType.UK_SELECT_FID, fileID);

        byte[] buf = new byte[32];

        writeFile(0, buf);

        Debug.println(Debug.Level.DEBUG, "func end...");

        return 0;
    }

    // 写证书
    public void writeCert(byte[] fileID, byte[] cert) throws JKException {
        Debug.println(Debug.Level.DEBUG, "func start...");

        // Writes the certificate from offset 0, limited only by writeFile's 0x10000 check. Bytes
        // past its end keep whatever they held before.
        selectFile(BaseType.UK_SELECT_FID, fileID);

        writeFile(0, cert);

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    // 将RSA私钥全部信息写入UKEY
    public void writeRSAKey(int index, IRSArefPrivateKey refPrivateKey) throws JKException {
        // Imports an RSA key pair into slot index after selectAPPDF has set the transport key. The
        // public part goes to file {RSA_PUBK_TYPE, index} with INS 0x30, and the private part to
        // {RSA_PRVK_TYPE, index} with INS 0x31, both with class byte 0xB4.
        int cla = 0xB4;
        int i;
        // This is the key length in bytes: 1024 bits gives 128 and 2048 gives 256. It drives the
        // 128-byte chunk loops below.
        int klen = refPrivateKey.getBits() >> 3;

        // 选择应用目录
        selectAPPDF();

        // 写RSA公钥文件
        selectFile(BaseType.UK_SELECT_FID, new byte[]{RSA_PUBK_TYPE, (byte) index});

        Apdu apdu = new Apdu();

        // 设置公钥位数
        apdu.setCls(cla);
        apdu.setIns(0x30);
        apdu.setP1(0x00);
        apdu.setP2(0x00);
        // P1 0 sends the key length in bytes as a two-byte value.
        apdu.setData(ByteUtil.int2short(refPrivateKey.getBits() >> 3));

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        // 设置公钥指数
        apdu.setP1(0x01);
        // P1 1 sends the public exponent as the four bytes 00 01 00 01, which is 65537. The value
        // is fixed in code, not taken from refPrivateKey.
        byte[] bs = new byte[4];
        bs[1] = 0x01;
        bs[3] = 0x01;
        apdu.setData(bs);

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        // 设置公钥模
        for (i = 0; i < klen; i += 128) {
            // P1 2 sends the modulus, with P2 carrying the byte offset. getN() is read as a
            // 256-byte buffer with the modulus right-aligned. A 1024-bit key therefore sends bytes
            // 128 to 255 in one request, and a 2048-bit key sends 0 to 127 and then 128 to 255, at
            // P2 0 and 128.
            apdu.setP1(0x02);
            apdu.setP2(i);
            apdu.setData(ByteUtil.subbytes(refPrivateKey.getN(), 256 - klen + i, 128));

            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }
        }

        // The private file repeats the length at P1 0 and the modulus at P1 1, then sends the
        // exponent d at P1 2. All three use INS 0x31 and the same right-aligned 256-byte layout.
        selectFile(BaseType.UK_SELECT_FID, new byte[]{RSA_PRVK_TYPE, (byte) index});

        // 设置私钥位数
        apdu.setCls(cla);
        apdu.setIns(0x31);
        apdu.setP1(0x00);
        apdu.setP2(0x00);
        apdu.setData(ByteUtil.int2short(refPrivateKey.getBits() >> 3));

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        // 设置私钥模
        apdu.setP1(0x01);
        for (i = 0; i < klen; i += 128) {
            apdu.setP2(i);
            apdu.setData(ByteUtil.subbytes(refPrivateKey.getN(), 256 - klen + i, 128));

            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }
        }

        // 设置私钥指数
        apdu.setP1(0x02);
        for (i = 0; i < klen; i += 128) {
            apdu.setP2(i);
            apdu.setData(ByteUtil.subbytes(refPrivateKey.getD(), 256 - klen + i, 128));
            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }
        }

        // P1 4 to 8 carry prime1, prime2, dPrime1, dPrime2 and coef in that order. Each comes from
        // a 128-byte buffer, taking its last klen/2 bytes: for a 1024-bit key, 64 bytes from
        // offset 64.
        apdu.setP1(0x04);
        apdu.setP2(0x00);
        apdu.setData(ByteUtil.subbytes(refPrivateKey.getPrime1(), 128 - klen / 2, klen / 2));
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            // Status 0x6A86 on prime1 ends the import without error, and none of the CRT parts are
            // sent.
            if (sw == 0x6A86) {
                return;
            }
            throw new JKException(sw);
        }

        apdu.setP1(0x05);
        apdu.setData(ByteUtil.subbytes(refPrivateKey.getPrime2(), 128 - klen / 2, klen / 2));
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        apdu.setP1(0x06);
        apdu.setData(ByteUtil.subbytes(refPrivateKey.getDPrime1(), 128 - klen / 2, klen / 2));
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        apdu.setP1(0x07);
        apdu.setData(ByteUtil.subbytes(refPrivateKey.getDPrime2(), 128 - klen / 2, klen / 2));
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        apdu.setP1(0x08);
        apdu.setData(ByteUtil.subbytes(refPrivateKey.getCoef(), 128 - klen / 2, klen / 2));

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }
    }

    // 将SM2密钥全部信息写入UKEY
    public void writeSM2Key(int index, SM2refPrivateKey refPrivateKey, SM2refPublicKey refPublicKey) throws JKException {
        // Imports an SM2 key into slot index after selectAPPDF. The public X and Y go to file
        // {SM2_PUBK_TYPE, index} with INS 0x51 at P1 1 and 2. The private scalar goes to
        // {SM2_PRVK_TYPE, index} with INS 0x52 at P1 1. All values are sent as the key objects
        // return them, with no length check here.
        int cla = 0xB4;

        // 选择应用目录
        selectAPPDF();

        // 写SM2公钥文件
        selectFile(BaseType.UK_SELECT_FID, new byte[]{SM2_PUBK_TYPE, (byte) index});

        Apdu apdu = new Apdu();
        apdu.setCls(cla);
        apdu.setIns(0x51);
        apdu.setP1(0x01);
        apdu.setP2(0x00);
        apdu.setData(refPublicKey.getX());

        int sw = 0;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        apdu.setP1(0x02);
        apdu.setData(refPublicKey.getY());

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        // 写SM2私钥文件
        selectFile(BaseType.UK_SELECT_FID, new byte[]{SM2_PRVK_TYPE, (byte) index});

        // A fresh Apdu is built for the private file, so nothing from the public key commands
        // carries over.
        apdu = new Apdu();
        apdu.setCls(cla);
        apdu.setIns(0x52);
        apdu.setP1(0x01);
        apdu.setP2(0x00);
        apdu.setData(refPrivateKey.getD());

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }
    }

    // 读RSA公钥
    public byte[] readRSAPublicKey(int index) throws JKException {
        // The Apdu is built first but sent only after readRSAPublicKeyLength has selected the
        // public key file and returned its length. That call also fails with ERR_KEYNOEXIST for an
        // empty slot.
        Apdu apdu = new Apdu();
        apdu.setCls(0xB0);
        apdu.setIns(0x35);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int keylen = readRSAPublicKeyLength(index);

        // P1 2 reads the modulus 128 bytes per request, with P2 as the byte offset; a 256-byte key
        // takes requests at P2 0 and 128.
        for (int i = 0; i < keylen; i += 128) {
            apdu.setP1(0x02);
            apdu.setP2(i);
            apdu.setLe(128);

            int sw = 0x00;
            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }

            try {
                out.write(apdu.getData());
            } catch (IOException e) {
            }
        }

        return out.toByteArray();
    }

    // 读取RSA公钥模长
    public int readRSAPublicKeyLength(int index) throws JKException {

        // 选择RSA公钥
        selectFile(BaseType.UK_SELECT_FID, new byte[]{RSA_PUBK_TYPE, (byte) index});

        // 获取公钥模长
        Apdu apdu = new Apdu();
        // P1 0 with Le 2 returns the modulus length as two bytes. Two zero bytes are put in front
        // to widen it to four bytes for ByteUtil.bytes2int.
        apdu.setCls(0xB0).setIns(0x35).setP1(0x00).setP2(0x00).setLe(2);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        int keylen = ByteUtil.bytes2int(ByteUtil.catbytes(new byte[2], apdu.getData()));

        // A length of zero means the slot holds no key.
        if (0 == keylen) {
            throw new JKException(Errors.ERR_KEYNOEXIST, "密钥(" + index + ")不存在");
        }

        return keylen;
    }

    // 产生RSA公私钥对
    public void rsaInternalGenerateKeyPair(int index, int bits) throws JKException {

        // Asks the device to generate an RSA pair in slot index with INS 0x34. No file is selected
        // first; the slot goes in P2. P1 is 0 for 1024 bits and 1 for any other value, and the
        // data carries 65537 as encoded by ByteUtil.int2bytes.
        Apdu apdu = new Apdu();
        apdu.setCls(0xB0);
        apdu.setIns(0x34);
        apdu.setP1(bits == 1024 ? 0 : 1);
        apdu.setP2(index);
        apdu.setData(ByteUtil.int2bytes(65537));

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }
    }

    // RSA使用私钥运算
    public byte[] rsaInternalPrivateKeyOperation(int index, byte[] input) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // Runs the private key in slot index over input in four phases: an opening INS 0x38
        // command; the input uploaded in 128-byte pieces at P1 0 with P2 as the offset; a compute
        // command at P1 1; and the result downloaded at P1 2 in 128-byte pieces. The input length
        // sets the piece count both ways, so a 256-byte input for a 2048-bit key gives two pieces
        // each way.
        selectFile(BaseType.UK_SELECT_FID, new byte[]{RSA_PRVK_TYPE, (byte) index});

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0);
        apdu.setIns(0x38);
        apdu.setP1(0x00);
        apdu.setP2(0x00);
        apdu.setLe(128);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int keylen = input.length;

        for (int i = 0; i < keylen; i += 128) {
            apdu.setP1(0);
            apdu.setP2(i);
            apdu.setData(ByteUtil.subbytes(input, i, 128));

            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }
        }

        apdu.setP1(1);
        apdu.setP2(0);

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        for (int i = 0; i < keylen; i += 128) {
            apdu.setP1(2);
            apdu.setP2(i);
            apdu.setLe(128);

            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }

            try {
                out.write(apdu.getData());
            } catch (IOException e) {
            }
        }

        return out.toByteArray();
    }

    // RSA使用公钥计算
    public byte[] rsaInternalPublicKeyOperation(int index, byte[] input) throws JKException {

        // This is the same four-phase exchange as rsaInternalPrivateKeyOperation, but with INS
        // 0x37 against the public key file {RSA_PUBK_TYPE, index}. The result is as many 128-byte
        // replies as there are input pieces.
        selectFile(BaseType.UK_SELECT_FID, new byte[]{RSA_PUBK_TYPE, (byte) index});

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0);
        apdu.setIns(0x37);
        apdu.setP1(0x00);
        apdu.setP2(0x00);
        apdu.setLe(128);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int keylen = input.length;
        for (int i = 0; i < keylen; i += 128) {
            apdu.setP1(0);
            apdu.setP2(i);
            apdu.setData(ByteUtil.subbytes(input, i, 128));

            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }
        }

        apdu.setP1(1);
        apdu.setP2(0);

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        for (int i = 0; i < keylen; i += 128) {
            apdu.setP1(2);
            apdu.setP2(i);
            apdu.setLe(128);

            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
                throw new JKException(sw);
            }

            try {
                out.write(apdu.getData());
            } catch (IOException e) {
            }
        }
        return out.toByteArray();
    }

    public byte[] sm2InternalSign(int index, byte[] input) throws JKException {

        // Signs input with the SM2 private key in slot index using INS 0x54. The whole input is
        // sent in one command at P1 0. P1 1 with no data starts the signing. P1 2 then reads the
        // two 32-byte halves of the signature at P2 0 and 1, giving 64 bytes.
        selectFile(BaseType.UK_SELECT_FID, new byte[]{SM2_PRVK_TYPE, (byte) index});

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0);
        apdu.setIns(0x54);
        apdu.setP1(0x00);
        apdu.setP2(0x00);
        apdu.setData(input);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        apdu.setP1(1);
        apdu.setP2(0);
        // Clearing the data and setting Le to 0 keeps the earlier input and any read length out of
        // the compute command.
        apdu.setData(null);
        apdu.setLe(0);
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < 2; i++) {

            apdu.setP1(2);
            apdu.setP2(i);
            apdu.setLe(32);

            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }

            try {
                out.write(apdu.getData());
            } catch (IOException e) {
            }
        }

        return out.toByteArray();
    }

    // SM2产生公私钥对
    public void sm2InternalGenerateKeyPair(int index) throws JKException {

        // Generates an SM2 pair in slot index with INS 0x50, the slot in P2. No file is selected
        // first and nothing is returned.
        Apdu apdu = new Apdu();
        apdu.setCls(0xB0);
        apdu.setIns(0x50);
        apdu.setP1(0x00);
        apdu.setP2(index);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }
    }

    // SM2使用私钥运算
    public byte[] sm2InternalDecrypt(int index, byte[] C1C2C3) throws JKException {

        // Decrypts with the SM2 private key in slot index using INS 0x55. The ciphertext goes in
        // four P1 0 commands tagged by P2: bytes 0 to 31 as part 0, 32 to 63 as part 1, everything
        // from byte 96 as part 2, and bytes 64 to 95 as part 3. Part 2 is sent before part 3.
        selectFile(BaseType.UK_SELECT_FID, new byte[]{SM2_PRVK_TYPE, (byte) index});

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0);
        apdu.setIns(0x55);
        apdu.setP1(0x00);
        apdu.setP2(0x00);
        apdu.setData(ByteUtil.subbytes(C1C2C3, 0, 32));

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        apdu.setP1(0x00);
        apdu.setP2(0x01);
        apdu.setData(ByteUtil.subbytes(C1C2C3, 32, 32));

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        apdu.setP1(0x00);
        apdu.setP2(0x02);
        // The length of this variable part, input length minus 96, is also the plaintext length
        // read back below; a 196-byte input yields 100 bytes.
        apdu.setData(ByteUtil.subbytes(C1C2C3, 96, C1C2C3.length - 96));

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        apdu.setP1(0x00);
        apdu.setP2(0x03);
        apdu.setData(ByteUtil.subbytes(C1C2C3, 64, 32));

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        // P1 1 with no data starts the decryption. P1 2 then reads the whole plaintext in one
        // reply, with Le set to the input length minus 96.
        apdu.setP1(0x01);
        apdu.setP2(0x00);
        apdu.setData(null);
        apdu.setLe(0x00);

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        apdu.setP1(0x02);
        apdu.setP2(0x00);
        apdu.setLe(C1C2C3.length - 96);

        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        try {
            out.write(apdu.getData());
        } catch (IOException e) {
        }

        return out.toByteArray();
    }

    // 读SM2公钥
    public byte[] readSM2PublicKey(int index) throws JKException {
        // Reads the 32-byte X at P1 1 and the 32-byte Y at P1 2 from file {SM2_PUBK_TYPE, index},
        // and returns them joined, 64 bytes in all.
        selectFile(BaseType.UK_SELECT_FID, new byte[]{SM2_PUBK_TYPE, (byte) index});

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0);
        apdu.setIns(0x53);
        apdu.setP1(0x01);
        apdu.setP2(0x00);
        apdu.setLe(32);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i <= 2; i++) {
            apdu.setP1(i);

            int sw = 0x00;
            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }

            try {
                out.write(apdu.getData());
            } catch (IOException e) {
            }
        }

        return out.toByteArray();
    }

    public void login(byte[] pin) throws JKException {
        login(BaseType.USER_PIN, pin);
    }

    public void login(int pinType, byte[] pin) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // The PIN length must lie between BaseType.MIN_PIN_LEN and MAX_PIN_LEN, inclusive, and is
        // checked before any command is sent.
        if (pin.length > BaseType.MAX_PIN_LEN || pin.length < BaseType.MIN_PIN_LEN) {
            Debug.println(Debug.Level.ERROR, "PIN len err...");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        // Each login first runs selectAPPDF. It then sends the PIN as data with class 0xB4 and the
        // PIN type in P2. A rejected PIN comes back as the device status inside the JKException.
        selectAPPDF();

        Apdu apdu = new Apdu();
        apdu.setCls(0xB4).setIns(0x20).setP1(0x00).setP2(pinType).setData(pin);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    public int getRetryTimes(byte pinType) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // INS 0x25 with P1 0 returns a one-byte retry count for the PIN type given in P2.
        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(0x25).setP1(0x00).setP2(pinType).setLe(1);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");

        return apdu.getData()[0];
    }

    public boolean isModify(byte pinType) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        Apdu apdu = new Apdu();
        // The same INS with P1 1 returns a one-byte state for that PIN type; only a byte of
        // exactly 1 gives true.
        apdu.setCls(0xB0).setIns(0x25).setP1(0x01).setP2(pinType).setLe(1);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");

        if (apdu.getData()[0] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public void modify(int pinType, byte[] oldPin, byte[] newPin) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // Both PINs must meet the same length bounds as login, and both are checked before
        // selectAPPDF runs.
        if (oldPin.length > BaseType.MAX_PIN_LEN || oldPin.length < BaseType.MIN_PIN_LEN) {
            Debug.println(Debug.Level.ERROR, "oldPIN len err...");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }
        if (newPin.length > BaseType.MAX_PIN_LEN || newPin.length < BaseType.MIN_PIN_LEN) {
            Debug.println(Debug.Level.ERROR, "newPIN len err...");
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        selectAPPDF();

        // The data is the old PIN length byte, then the old PIN, then the new PIN. A 6-byte old
        // PIN and an 8-byte new PIN give 15 bytes, starting with 06.
        byte[] temp = new byte[1 + oldPin.length + newPin.length];
        temp[0] = (byte) oldPin.length;
        System.arraycopy(oldPin, 0, temp, 1, oldPin.length);
        System.arraycopy(newPin, 0, temp, 1 + oldPin.length, newPin.length);

        Apdu apdu = new Apdu();
        apdu.setCls(0xB4).setIns(0x21).setP1(0x00).setP2(pinType).setData(temp);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    public byte[] getSessionKey(byte[] keybuf) throws JKException {

        // Fetches 16 bytes with INS 0x91 and decrypts them under keybuf with DES3Utils.
        // setTransKey calls this only after exterAuth has succeeded with the same key.
        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(0x91).setP1(0x00).setP2(0x00).setLe(16);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }

        byte[] outbuf = DES3Utils.decrypt(keybuf, apdu.getData());

        return outbuf;
    }

    public void setTransKey(int index, byte[] keybuf) throws JKException {
        // The order matters. External authentication with keybuf in slot index comes first. Then
        // the device's session key is fetched and decrypted with keybuf, and only after that is it
        // passed to conn.setTransKey.
        exterAuth(index, keybuf);

        byte[] session = getSessionKey(keybuf);

        conn.setTransKey(session);
    }

    public byte[] getRandom(int length) throws JKException {

        Apdu apdu = new Apdu();
        // Collects length bytes from INS 0x84, which is asked for 8 bytes per request. Length 20
        // takes three requests and keeps 8 bytes, 8 bytes, and the first 4 bytes of the last
        // reply. Length 0 or less sends nothing and returns an empty array.
        apdu.setCls(0xB0).setIns(0x84).setP1(0x00).setP2(0x00).setLe(8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < length; i += 8) {
            apdu.setLe(8);

            int sw = 0x00;
            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                throw new JKException(sw);
            }

            try {
                int le = length - i > 8 ? 8 : length - i;
                if (le < 8) {
                    out.write(ByteUtil.subbytes(apdu.getData(), 0, le));
                } else {
                    out.write(apdu.getData());
                }
            } catch (IOException e) {
            }
        }

        return out.toByteArray();
    }

    // 外部认证 bkey - 16字节密钥数据
    public void exterAuth(int index, byte[] bKey) throws JKException {

        // The key must be 16 bytes; any other length is refused before a challenge is requested.
        if (bKey.length != 16) {
            throw new JKException(Errors.ERR_PARAM_VALUE);
        }

        // An 8-byte challenge from the device is encrypted under bKey and sent back with INS 0x82,
        // with the key slot in P2. A rejected response comes back as a nonzero status.
        byte[] random = getRandom(8);

        byte[] outbuf = DES3Utils.encrypt(bKey, random);

        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(0x82).setP1(0x00).setP2(index).setData(outbuf);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            throw new JKException(sw);
        }
    }

    public byte[] getVersion() throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        Apdu apdu = new Apdu();
        // Returns the 8 raw reply bytes from INS 0x62 exactly as the device sent them.
        apdu.setCls(0xB0).setIns(0x62).setP1(0x00).setP2(0x00).setLe(8);

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");

        return apdu.getData();
    }

    private void signInit(int ins, int algo, byte[] dat) throws JKException {

        Debug.println(Debug.Level.DEBUG, "func start...");

        // Opens a streamed signature with P1 0, the hash algorithm in P2, and optional data.
        // signUpdate then uses P1 1 with the same INS, signFinal uses P1 2 to 4, and getResult
        // reads with P1 3.
        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(ins).setP1(0x00).setP2(algo);
        if (null != dat) {
            apdu.setData(dat);
        }

        int sw = 0x00;
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    private void signUpdate(int ins, byte[] dat) throws JKException {

        Apdu apdu = new Apdu();
        // Streams dat in 128-byte pieces at P1 1, so 300 bytes go as 128, 128 and 44. Empty data
        // sends nothing.
        apdu.setCls(0xB0).setIns(ins).setP1(0x01).setP2(0x00);

        ByteArrayInputStream in = new ByteArrayInputStream(dat);
        int len;
        int sw;
        while (in.available() > 0) {
            byte[] buf = new byte[128];
            len = 0;
            try {
                // ByteArrayInputStream.read does not fail here, and available() > 0 ensures at
                // least one byte is read.
                len = in.read(buf);
            } catch (IOException e) {
            }

            apdu.setData(ByteUtil.subbytes(buf, 0, len));

            sw = 0;
            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
                throw new JKException(sw);
            }
        }

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    /**
     * Sleeps 100 ms, spends one tick, and returns true once the counter drops below zero. If the
     * sleep is interrupted, the check still runs but no tick is spent.
     */
    protected boolean isTimeout() {
        try {
            Thread.sleep(100);
            timeout--;
        } catch (InterruptedException e) {
        }

        if (timeout < 0) {
            return true;
        } else {
            return false;
        }
    }

    protected void resetTimeout() {
        // This allows 600 ticks of 100 ms, about 60 seconds of polling.
        timeout = 60 * 10;
    }

    protected void signFinal(int ins) throws JKException {

        int sw = 0;
        Apdu apdu = new Apdu();
        // P1 2 marks the data as complete. P1 3 is then polled until it returns status 0.
        apdu.setCls(0xB0).setIns(ins).setP1(0x02).setP2(0x00);
        try {
            sw = conn.procApdu(apdu);
        } catch (Exception e) {
            throw new JKException(Errors.ERR_APDU, e.getMessage());
        }
        if (sw != 0) {
            Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
            throw new JKException(sw);
        }

        while (true) {
            apdu.setP1(0x03);
            apdu.setP2(0x00);
            apdu.setLe(128);

            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }

            // Each poll waits 100 ms through isTimeout. When the ticks run out, P1 4 is sent, its
            // status is ignored, and ERR_TIMEOUT is thrown.
            if (isTimeout()) {
                apdu.setP1(0x04);
                apdu.setP2(0x00);
                apdu.setLe(0);

                try {
                    sw = conn.procApdu(apdu);
                } catch (Exception e) {
                    throw new JKException(Errors.ERR_APDU, e.getMessage());
                }

                throw new JKException(Errors.ERR_TIMEOUT);
            }

            // 0xFF05 keeps polling while the countdown runs on. 0xFF11, 0xFF12 and 0xFF13 keep
            // polling and restart the full countdown. Any other nonzero status is thrown.
            if (0xFF05 == sw) {
                continue;
            }

            if (0xFF11 == sw || 0xFF12 == sw || 0xFF13 == sw) {
                resetTimeout();
                continue;
            }

            if (0 != sw) {
                throw new JKException(sw);
            }

            break;
        }

        Debug.println(Debug.Level.DEBUG, "func end...");
    }

    protected byte[] getResult(int ins, int keylen) throws JKException {

        int sw = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Reads keylen result bytes with P1 3. For keylen 64 it reads 32-byte pieces numbered by
        // P2 0 and 1. Otherwise it reads 128-byte pieces with P2 as the byte offset, such as 0 and
        // 128 for a 256-byte RSA signature.
        int step = keylen == 64 ? 32 : 128;
        Apdu apdu = new Apdu();
        apdu.setCls(0xB0).setIns(ins).setP1(0x03).setP2(0x00).setLe(step);

        for (int i = 0; i < keylen; i += step) {
            apdu.setP2(((keylen == 64) ? i / 32 : i));
            try {
                sw = conn.procApdu(apdu);
            } catch (Exception e) {
                throw new JKException(Errors.ERR_APDU, e.getMessage());
            }
            if (sw != 0) {
                Debug.println(Debug.Level.ERROR, "sendCmd err[0x" + ByteUtil.bytes2hex(ByteUtil.int2bytes(sw)) + "]");
                throw new JKException(sw);
            }

            try {
                out.write(apdu.getData());
            } catch (IOException e) {
            }
        }

        return out.toByteArray();
    }

    public byte[] rsaSignXml(int hashAlgo, int index, byte[] input) throws JKException {
        int ins = 0x40;

        // The modulus length is read first because readRSAPublicKeyLength selects the public key
        // file. The private file is selected after it, so the signing commands run against the
        // private key. The length also sizes the result that getResult reads.
        int klen = readRSAPublicKeyLength(index);

        // This restarts the poll countdown before signFinal waits on the device.
        resetTimeout();

        selectFile(BaseType.UK_SELECT_FID, new byte[]{RSA_PRVK_TYPE, (byte) index});

        signInit(ins, hashAlgo, null);

        signUpdate(ins, input);

        signFinal(ins);

        byte[] sig = getResult(ins, klen);

        Debug.println(Debug.Level.DEBUG, "func end...");

        return sig;
    }

    public byte[] sm2SignXml(int hashAlgo, int index, byte[] input) throws JKException {
        int ins = 0x59;

        resetTimeout();

        selectFile(BaseType.UK_SELECT_FID, new byte[]{SM2_PRVK_TYPE, (byte) index});

        // SM2 signing uses INS 0x59, passes this fixed 16-byte ASCII value as the init data, and
        // always reads a 64-byte result.
        signInit(ins, hashAlgo, "1234567812345678".getBytes());

        signUpdate(ins, input);

        signFinal(ins);

        byte[] sig = getResult(ins, 64);

        Debug.println(Debug.Level.DEBUG, "func end...");

        return sig;
    }
}
