/*
 * Builds a version-2 request frame: a 20-byte header of five ints (length, command, serial number,
 * version, reserved) followed by the body bytes. The constructors fill the header, with version
 * fixed at 2 and the reserved field at 0, and getBytes joins the fields in that order.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.util.Bytes;

public class ReqMsgV2 {
    
    private int len;
    private int commond;
    private int sn;
    private int ver;
    private int keep;
    private byte[] reqBody;
    
    
    public ReqMsgV2(final int commond,final int sn, final byte[] reqBody){
        // Length counts the 20 header bytes plus the body, e.g. a 4-byte body gives 24.
        this.len = 20 + reqBody.length;
        this.commond = commond;
        this.sn = sn;
        this.reqBody = reqBody;
        this.ver = 2;
        this.keep = 0;
    }
    
    public ReqMsgV2(final int commond,final int sn){
        // With no body, the length is the header alone and reqBody is left null.
        this.len = 20;
        this.commond = commond;
        this.sn = sn;
        this.ver = 2;
        this.keep = 0;
    }
    
    /**
     * The bytes are written in field order; setLen and setReqBody do not update each other, so
     * after a change to one, keep len matching the body yourself.
     */
    public byte[] getBytes(){
        return Bytes.catbytes(
                    Bytes.int2bytes(this.len),
                    Bytes.int2bytes(this.commond),
                    Bytes.int2bytes(this.sn),
                    Bytes.int2bytes(this.ver),
                    Bytes.int2bytes(this.keep),
                    this.reqBody
                );
    }
    
    public int getKeep() {
        return keep;
    }

    public void setKeep(int keep) {
        this.keep = keep;
    }

    public int getLen() {
        return len;
    }
    public int getCommond() {
        return commond;
    }
    public int getSn() {
        return sn;
    }
    public int getVer() {
        return ver;
    }
    public byte[] getReqBody() {
        return reqBody;
    }
    public void setLen(int len) {
        this.len = len;
    }
    public void setCommond(int commond) {
        this.commond = commond;
    }
    public void setSn(int sn) {
        this.sn = sn;
    }
    public void setVer(int ver) {
        this.ver = ver;
    }
    public void setReqBody(byte[] reqBody) {
        this.reqBody = reqBody;
    }

}
