/*
 * Holds the components of an RSA private key in fixed-width byte buffers sized from GlobalData:
 * 512 bytes for n, e and d, and 256 for the other five. Values enter either through the component
 * constructor, which right-aligns each array and derives bits from n, or through decode, which
 * copies a flat 2820-byte image into the existing buffers. encode writes the same image back and
 * size reports its length. The getters hand out the live buffers, and toString prints each one as
 * unsigned hex.
 */
package com.pelteria.device.bean;

import com.pelteria.device.bean.inf.IRSArefPrivateKey;
import com.pelteria.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * RSA密钥
 */
public class ExRSArefPrivateKey  implements IRSArefPrivateKey{
	/**
	 * Every byte field is a fixed-size, zero-padded, right-aligned big-endian buffer: n, e and d
	 * are 512 bytes, the rest 256.
	 */
	private int bits;	// 模长位数
	private byte[] n;	// 模    512B 
	private byte[] e;	// 公钥    512B 
	private byte[] d;	// 私钥	   512B 
	private byte[] p1;	// 素数 p1  256B 
	private byte[] p2;	// 素数 p2  256B 
	private byte[] dp;	// 系数 dp1 256B 
	private byte[] dq;	// 系数 dq1 256B 
	private byte[] coef;// qInv     256B 

	public ExRSArefPrivateKey(byte[] n, byte[] e, byte[] d, 
			byte[] p1, byte[] p2, byte[] dp, byte[] dq,
			byte[] coef) {
	    this.n = new byte[GlobalData.ExRSAref_MAX_LEN];
	    this.e = new byte[GlobalData.ExRSAref_MAX_LEN];
	    this.d = new byte[GlobalData.ExRSAref_MAX_LEN];
	    this.p1 = new byte[GlobalData.ExRSAref_MAX_PLEN];
	    this.p2 = new byte[GlobalData.ExRSAref_MAX_PLEN];
	    this.dp = new byte[GlobalData.ExRSAref_MAX_PLEN];
	    this.dq = new byte[GlobalData.ExRSAref_MAX_PLEN];
	    this.coef = new byte[GlobalData.ExRSAref_MAX_PLEN];
	    
		// An array of up to 513 bytes passes this check; an empty array fails at n[0] below with
		// ArrayIndexOutOfBoundsException, and the same holds for every component.
		if(n.length > GlobalData.ExRSAref_MAX_LEN+1){
			throw new RuntimeException("n length[ "+n.length+" ]");
		}
		// The sign byte is dropped only when the first byte is zero and length % 128 == 1. For
		// example, 129 bytes for a 1024-bit modulus become 128 bytes with bits = 1024, and 385
		// bytes for 3072 bits become 384. A 513-byte input with a nonzero first byte gives a copy
		// offset of -1 and throws IndexOutOfBoundsException.
		if(n[0] == 0 && ((n.length % (GlobalData.ExRSAref_MAX_PLEN/2)) == 1)){
		    bits = (n.length - 1)<<3;
		    System.arraycopy(n, 1, this.n, GlobalData.ExRSAref_MAX_LEN-(n.length-1), n.length-1);
		}else{
            // Every byte counts toward bits, leading zeros included: a 128-byte array gives 1024
            // however small its first byte.
            bits = (n.length)<<3;
            System.arraycopy(n, 0, this.n, GlobalData.ExRSAref_MAX_LEN-n.length, n.length);
		}
		if(e.length > GlobalData.ExRSAref_MAX_LEN+1){
			throw new RuntimeException("e length[ "+e.length+" ]");
		}
        // Unlike n, e and d drop a leading zero only when length % 256 == 1: a 513-byte d starting
        // with zero becomes 512 bytes at offset 0, while a 129-byte e starting with zero is copied
        // whole, zero included, at offset 383.
        if(e[0] == 0 && ((e.length % GlobalData.ExRSAref_MAX_PLEN) == 1))
            System.arraycopy(e, 1, this.e, GlobalData.ExRSAref_MAX_LEN-(e.length-1), e.length-1);
        else
            System.arraycopy(e, 0, this.e, GlobalData.ExRSAref_MAX_LEN-e.length, e.length);
        
		if(d.length > GlobalData.ExRSAref_MAX_LEN+1){
			throw new RuntimeException("d length[ "+d.length+" ]");
		}
        if(d[0] == 0 && ((d.length % GlobalData.ExRSAref_MAX_PLEN) == 1))
            System.arraycopy(d, 1, this.d, GlobalData.ExRSAref_MAX_LEN-(d.length-1), d.length-1);
        else
            System.arraycopy(d, 0, this.d, GlobalData.ExRSAref_MAX_LEN-d.length, d.length);
        
		// The five 256-byte components accept up to 257 bytes and drop a leading zero when length
		// % 128 == 1, so 129 bytes become 128 placed at offset 128, and 257 become 256 at offset
		// 0.
		if(p1.length > GlobalData.ExRSAref_MAX_PLEN+1){
			throw new RuntimeException("p1 length[ "+p1.length+" ]");
		}
        if(p1[0] == 0 && ((p1.length % (GlobalData.ExRSAref_MAX_PLEN/2)) == 1))
            System.arraycopy(p1, 1, this.p1, GlobalData.ExRSAref_MAX_PLEN-(p1.length-1), p1.length-1);
        else
            System.arraycopy(p1, 0, this.p1, GlobalData.ExRSAref_MAX_PLEN-p1.length, p1.length);
        
		if(p2.length > GlobalData.ExRSAref_MAX_PLEN+1){
			throw new RuntimeException("p2 length[ "+p2.length+" ]");
		}
        if(p2[0] == 0 && ((p2.length % (GlobalData.ExRSAref_MAX_PLEN/2)) == 1))
            System.arraycopy(p2, 1, this.p2, GlobalData.ExRSAref_MAX_PLEN-(p2.length-1), p2.length-1);
        else
            System.arraycopy(p2, 0, this.p2, GlobalData.ExRSAref_MAX_PLEN-p2.length, p2.length);
        
		if(dp.length > GlobalData.ExRSAref_MAX_PLEN+1){
			throw new RuntimeException("q1 length[ "+dp.length+" ]");
		}
        if(dp[0] == 0 && ((dp.length % (GlobalData.ExRSAref_MAX_PLEN/2)) == 1))
            System.arraycopy(dp, 1, this.dp, GlobalData.ExRSAref_MAX_PLEN-(dp.length-1), dp.length-1);
        else
            System.arraycopy(dp, 0, this.dp, GlobalData.ExRSAref_MAX_PLEN-dp.length, dp.length);
        
		if(dq.length > GlobalData.ExRSAref_MAX_PLEN+1){
			throw new RuntimeException("q2 length[ "+dq.length+" ]");
		}
        if(dq[0] == 0 && ((dq.length % (GlobalData.ExRSAref_MAX_PLEN/2)) == 1))
            System.arraycopy(dq, 1, this.dq, GlobalData.ExRSAref_MAX_PLEN-(dq.length-1), dq.length-1);
        else
            System.arraycopy(dq, 0, this.dq, GlobalData.ExRSAref_MAX_PLEN-dq.length, dq.length);
        
		if(coef.length > GlobalData.ExRSAref_MAX_PLEN+1){
			throw new RuntimeException("coef length[ "+coef.length+" ]");
		}
		if(coef[0] == 0 && ((coef.length % (GlobalData.ExRSAref_MAX_PLEN/2)) == 1))
		    System.arraycopy(coef, 1, this.coef, GlobalData.ExRSAref_MAX_PLEN-(coef.length-1), coef.length-1);
		else
		    System.arraycopy(coef, 0, this.coef, GlobalData.ExRSAref_MAX_PLEN-coef.length, coef.length);
	}
	
	/**
	 * All buffers start zeroed and bits stays 0 until decode fills them, so toString on a fresh
	 * instance prints bits 0 and every value as 0.
	 */
	public ExRSArefPrivateKey() {
        this.n = new byte[GlobalData.ExRSAref_MAX_LEN];
        this.e = new byte[GlobalData.ExRSAref_MAX_LEN];
        this.d = new byte[GlobalData.ExRSAref_MAX_LEN];
        this.p1 = new byte[GlobalData.ExRSAref_MAX_PLEN];
        this.p2 = new byte[GlobalData.ExRSAref_MAX_PLEN];
        this.dp = new byte[GlobalData.ExRSAref_MAX_PLEN];
        this.dq = new byte[GlobalData.ExRSAref_MAX_PLEN];
        this.coef = new byte[GlobalData.ExRSAref_MAX_PLEN];
	}

	/**
	 * bits comes from the length of the n array given to the constructor, or from the first four
	 * bytes read by decode; it is never recomputed from the buffer contents.
	 */
	public int getBits() {
		return this.bits;
	}

	/**
	 * Each getter returns the field itself, not a copy, so writing into the returned array changes
	 * this key and anything later encoded from it.
	 */
	public byte[] getN() {
		return this.n;
	}

	public byte[] getE() {
		return this.e;
	}

	public byte[] getD() {
		return this.d;
	}

	public byte[] getPrime1() {
		return this.p1;
	}

	public byte[] getPrime2() {
		return this.p2;
	}

	public byte[] getDPrime1() {
		return this.dp;
	}

	public byte[] getDPrime2() {
		return this.dq;
	}

	public byte[] getCoef() {
		return this.coef;
	}

	/**
	 * Reads the 2820-byte layout that encode writes: 4-byte bits, then n, e, d, p1, p2, dp, dq,
	 * coef at full buffer size. Shorter input throws.
	 */
	public void decode(byte[] bytes) {
		// The buffers keep their identity and are overwritten in place, so arrays handed out
		// earlier by the getters see the new values.
		this.bits = Bytes.bytes2int(bytes);
		int pos = 4;

		// Offsets run n 4, e 516, d 1028, p1 1540, p2 1796, dp 2052, dq 2308, coef 2564, ending at
		// 2820. Each copy takes the full buffer length, so shorter input throws
		// IndexOutOfBoundsException partway, with earlier fields already overwritten.
		System.arraycopy(bytes, pos, this.n, 0, this.n.length);
		pos += this.n.length;
		System.arraycopy(bytes,pos ,this.e, 0, this.e.length);
		pos += this.e.length;
		System.arraycopy(bytes, pos, this.d, 0, this.d.length);
		pos += this.d.length;
		System.arraycopy(bytes, pos, this.p1, 0 ,this.p1.length);
		pos += this.p1.length;
		System.arraycopy(bytes, pos, this.p2, 0, this.p2.length);
		pos += this.p2.length;
		System.arraycopy(bytes, pos, this.dp, 0, this.dp.length);
		pos += this.dp.length;
		System.arraycopy(bytes, pos, this.dq, 0 ,this.dq.length);
		pos += this.dq.length;
		System.arraycopy(bytes, pos, this.coef, 0, this.coef.length);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl = System.getProperty("line.separator");

		buf.append(nl);
		buf.append("bits: ").append(this.bits).append(nl);
		// BigInteger(1, ...) reads each buffer as an unsigned big-endian magnitude, so the zero
		// padding vanishes from the hex and an all-zero buffer prints as 0.
		buf.append("   n: ").append(new BigInteger(1, this.n).toString(16)).append(nl);
		buf.append("   e: ").append(new BigInteger(1, this.e).toString(16)).append(nl);
		buf.append("   d: ").append(new BigInteger(1, this.d).toString(16)).append(nl);
		buf.append("   p: ").append(new BigInteger(1, this.p1).toString(16)).append(nl);
		buf.append("   q: ").append(new BigInteger(1, this.p2).toString(16)).append(nl);
		buf.append("  dp: ").append(new BigInteger(1, this.dp).toString(16)).append(nl);
		buf.append("  dq: ").append(new BigInteger(1, this.dq).toString(16)).append(nl);
		buf.append("coef: ").append(new BigInteger(1, this.coef).toString(16)).append(nl);
		return buf.toString();
	}
	
	public byte[] encode() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // OutputStream.write(byte[]) declares IOException, which is why the writes sit in a try
        // even though ByteArrayOutputStream keeps everything in memory.
        try{
            buf.write(Bytes.int2bytes(bits));
			buf.write(this.n);
			buf.write(this.e);
			buf.write(this.d);
			buf.write(this.p1);
			buf.write(this.p2);
			buf.write(this.dp);
			buf.write(this.dq);
			buf.write(this.coef);
		}catch(Exception e){
		}
		return buf.toByteArray();
	}

    @Override
    public int size() {
        // 4 + 3 × 512 + 5 × 256 = 2820, the length encode writes and decode reads.
        return 4+GlobalData.ExRSAref_MAX_LEN*3+GlobalData.ExRSAref_MAX_PLEN*5;
    }	
}
