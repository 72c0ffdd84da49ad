/*
 * Holds an RSA public key as n and e in 512-byte right-aligned buffers, plus a bit count derived
 * from the length of n. The constructor fills them from raw arrays, and decode loads the 1028-byte
 * image that encode writes. size reports that same length.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class ExRSArefPublicKey implements IRSArefPublicKey {

    /**
     * Public and writable, so callers can change bits without touching n; encode writes whatever
     * value it holds.
     */
    public int bits;
    private byte[] n;
    private byte[] e;

    /**
     * Same rules as the private key: at most 513 bytes, with a leading zero of n dropped only
     * when length % 128 == 1, of e only when length % 256 == 1. The value is right-aligned in a
     * 512-byte buffer.
     */
    public ExRSArefPublicKey(byte[] n, byte[] e) {
        this.n = new byte[GlobalData.ExRSAref_MAX_LEN];
        this.e = new byte[GlobalData.ExRSAref_MAX_LEN];
        if (n.length > (GlobalData.ExRSAref_MAX_LEN + 1)) {
            throw new RuntimeException("n length[ " + n.length
                    + " ]");
        }

        // A 257-byte n starting with zero gives bits 2048 and lands at offset 256; an empty n
        // throws ArrayIndexOutOfBoundsException at n[0].
        if (n[0] == 0 && n.length % (GlobalData.ExRSAref_MAX_PLEN / 2) == 1) {
            this.bits = (n.length - 1) << 3;
            System.arraycopy(n, 1, this.n, GlobalData.ExRSAref_MAX_LEN - (n.length - 1),
                    n.length - 1);
        } else {
            this.bits = n.length << 3;
            System.arraycopy(n, 0, this.n, GlobalData.ExRSAref_MAX_LEN - n.length, n.length);
        }

        if (e.length > GlobalData.ExRSAref_MAX_LEN + 1) {
            throw new RuntimeException("e length[ "
                    + e.length + " ]");
        }

        if (e[0] == 0 && e.length % GlobalData.ExRSAref_MAX_PLEN == 1) {
            System.arraycopy(e, 1, this.e, GlobalData.ExRSAref_MAX_LEN - (e.length - 1), e.length - 1);
        } else {
            // A 3-byte exponent such as 01 00 01 goes to offsets 509 to 511, with the rest left
            // zero.
            System.arraycopy(e, 0, this.e, GlobalData.ExRSAref_MAX_LEN - e.length, e.length);
        }
    }

    public ExRSArefPublicKey() {
        this.n = new byte[GlobalData.ExRSAref_MAX_LEN];
        this.e = new byte[GlobalData.ExRSAref_MAX_LEN];
    }

    /**
     * The getters return the internal buffers, not copies, so writes through them change this key.
     */
    public byte[] getN() {
        return this.n;
    }

    public byte[] getE() {
        return this.e;
    }

    public int getBits() {
        return this.bits;
    }

    public void decode(byte[] bytes) {
        // The layout is 4 bytes of bits, then n at 4 and e at 516; input shorter than 1028 bytes
        // throws IndexOutOfBoundsException after earlier fields are already overwritten.
        this.bits = Bytes.bytes2int(bytes);

        int pos = 4;
        System.arraycopy(bytes, pos, this.n, 0, this.n.length);
        pos += this.n.length;
        System.arraycopy(bytes, pos, this.e, 0, this.e.length);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");

        buf.append(nl);
        buf.append("bits: ").append(this.bits).append(nl);
        // Printed as unsigned hex, so leading padding is dropped.
        buf.append("   n: ").append(new BigInteger(1, this.n).toString(16)).append(nl);
        buf.append("   e: ").append(new BigInteger(1, this.e).toString(16)).append(nl);
        return buf.toString();
    }

    public byte[] encode() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            buf.write(Bytes.int2bytes(this.bits));
            buf.write(this.n);
            buf.write(this.e);
        } catch (Exception e) {
        }
        return buf.toByteArray();
    }

    @Override
    public int size() {
        // 4 + 2 × 512 = 1028.
        return 4 + GlobalData.ExRSAref_MAX_LEN * 2;
    }
}
