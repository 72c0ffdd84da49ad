/*
 * Response whose first 12 bytes RespHeader parses; the bytes after them are copied as the data
 * payload.
 */
package com.pelteria.device.socket.bean;

public class Response extends RespHeader {
    private byte[] data;

    public Response(byte[] recvData) {
        super(recvData);
        int nDataLength = getTotalLength() - 12;
        // Rejects a total length below 12, or one that claims more data than was received; e.g. a
        // total of 30 with 20 bytes received throws.
        if (nDataLength < 0 || nDataLength > recvData.length - 12) {
            throw new IndexOutOfBoundsException("invalid response length: " + getTotalLength());
        }
        data = new byte[nDataLength];
        System.arraycopy(recvData, 12, data, 0, data.length);
    }

    public byte[] getData() {
        return data;
    }

}
