/*
 * Parses a version-2 response frame: five 4-byte ints (length, error code, serial number, version,
 * reserved) from offset 0, then everything after them as the body. The getters and setters expose
 * the parsed fields, and main decodes a sample frame and prints its fields.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.util.Bytes;

import java.util.Arrays;

public class RespMsgV2 {
    private int len;
    private int errCode;
    private int sn;
    private int ver;
    private int keep;
    private byte[] respBody;
    
    
    public RespMsgV2(byte[] resp){
        // i moves forward 4 bytes after each field, so the body starts at offset 20.
        int i = 0;
        this.len = Bytes.bytes2int(resp, i);
        i += 4;
        this.errCode = Bytes.bytes2int(resp, i);
        i += 4;
        this.sn = Bytes.bytes2int(resp, i);
        i += 4;
        this.ver = Bytes.bytes2int(resp, i);
        i += 4;
        this.keep = Bytes.bytes2int(resp, i);
        i += 4;
        // If the frame has no bytes past the header, respBody stays null rather than empty.
        if(resp.length > i){
            // The body is a copy from offset 20 to the end of the array, so the len field does not
            // limit it.
            this.respBody = Arrays.copyOfRange(resp, i, resp.length);
        }
    }


    public int getLen() {
        return len;
    }


    public int getErrCode() {
        return errCode;
    }


    public int getSn() {
        return sn;
    }


    public int getVer() {
        return ver;
    }


    public int getKeep() {
        return keep;
    }


    public byte[] getRespBody() {
        return respBody;
    }


    public void setLen(int len) {
        this.len = len;
    }


    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }


    public void setSn(int sn) {
        this.sn = sn;
    }


    public void setVer(int ver) {
        this.ver = ver;
    }


    public void setKeep(int keep) {
        this.keep = keep;
    }


    public void setRespBody(byte[] respBody) {
        this.respBody = respBody;
    }

    /**
     * Decodes a fixed hex frame, then prints the length, the error code and serial number in hex,
     * and the body as hex.
     */
    public static void main(String[] args) {
        RespMsgV2 resp = new RespMsgV2( Bytes.hex2bytes("0000001402000001D27A310A000000020000000012131415") );
        System.out.println(resp.len + "-" + Integer.toHexString(resp.errCode) + "-" + Integer.toHexString(resp.sn));
        System.out.println(Bytes.bytes2hex( resp.getRespBody() ));
    }
}
