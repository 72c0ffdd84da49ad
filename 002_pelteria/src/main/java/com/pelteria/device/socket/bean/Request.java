/*
 * Request message whose header length covers 12 header bytes plus the parameter bytes; encode
 * appends the raw parameters after the encoded header.
 */
package com.pelteria.device.socket.bean;

import java.io.ByteArrayOutputStream;

public class Request extends ReqHeader{

    private byte[] reqParams;
    private boolean forSync;
    
    public boolean forSync() {
        return forSync;
    }

    public Request(int nCommand, byte[] param) {
        // Null parameters count as 0 bytes, so 8 parameter bytes give a total length of 20.
        super(12 + (param == null ? 0 : param.length), nCommand);
        this.reqParams = param;
        this.forSync = false;
    }
    
   public Request(int nCommand){
       this(nCommand, null);
   }

    public byte[] encode(){
        if(reqParams == null){
            return super.encode();
        } else{
            // Header bytes go first, then parameters; a write failure is ignored and whatever was
            // written is returned.
            ByteArrayOutputStream oStream = new ByteArrayOutputStream();
            try {
                oStream.write(super.encode());
                oStream.write(reqParams);
            } catch (Exception e) {
                // ignore;
            }
            return oStream.toByteArray();
        }
    }
}
