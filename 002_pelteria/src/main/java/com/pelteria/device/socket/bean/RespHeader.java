/*
 * Reads the 12-byte response header as three ints at offsets 0, 4 and 8 (total length, task serial
 * number, error code) and turns the error code into text through SwError.
 */
package com.pelteria.device.socket.bean;

import com.pelteria.device.bean.SwError;
import com.pelteria.util.Bytes;

public class RespHeader {

    protected int nTotalLength;
    protected int nTaskSN;
    protected int nErrorCode;

    public RespHeader(final byte[] buffer) {
        nTotalLength = Bytes.bytes2int(buffer);
        nTaskSN = Bytes.bytes2int(buffer, 4);
        nErrorCode = Bytes.bytes2int(buffer, 8);
    }

    public int getTotalLength() {
        return nTotalLength;
    }

    public int getTaskSN() {
        return nTaskSN;
    }

    public int getErrorCode() {
        return nErrorCode;
    }

    /**
     * Fixed size, matching the three 4-byte fields the constructor reads.
     */
    public int size() {
        return 12;
    }

    public String getErrorInfo() {
        return SwError.toErrorInfo(nErrorCode);
    }
}
