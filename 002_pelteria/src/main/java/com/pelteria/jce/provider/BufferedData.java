/*
 * Keeps a ring buffer of 102400 bytes, with independent read and write positions that wrap modulo
 * MAX_BUF_LEN. Callers append with write and drain with read, and reset empties it by moving both
 * positions back to zero.
 */
package com.pelteria.jce.provider;

import org.bouncycastle.crypto.DataLengthException;

class BufferedData {
	static final int MAX_BUF_LEN = 1024 * 100;
	private byte[] buffer = new byte[MAX_BUF_LEN];
	private int writePos = 0;//写入位置索引
	private int readPos = 0;//读取位置索引
	
	public int size() {
		int size;
		if(writePos>=readPos){
			size = writePos-readPos;
		}else{
			// When the write position has wrapped past the end, the count spans the wrap: writePos
			// 10 and readPos 102390 give 10 + 102400 - 102390 = 20 bytes.
			size = writePos+MAX_BUF_LEN-readPos;
		}
		return size;
	}
	
	public int read(int readLen,byte[] out,int outOff) {
		if(readLen<0){
			throw new DataLengthException("写入数据长度不能为负数");
		}
		// Asking for more than is buffered is clamped rather than rejected, so the return value
		// can be less than readLen.
		readLen = readLen>size()?size():readLen;
		for(int i=readPos;i<readPos+readLen;i++){
			out[outOff++] = buffer[i%MAX_BUF_LEN];
		}
		readPos = (readPos+readLen)%MAX_BUF_LEN;
		return readLen;
	}
	
	public byte[] read(int readLen) {
		// The array is sized to the clamped length, so asking for 50 bytes with 20 buffered
		// returns a 20-byte array.
		byte[] out = new byte[readLen>size()?size():readLen];
		read(readLen, out, 0);
		return out;
	}
	
	public void write(byte[] in) {
		write(in, 0, in.length);
	}
	
	public void write(byte[] in,int inOff,int writeLen) {
		if(writeLen<0){
			throw new DataLengthException("写入数据长度不能为负数");
		}
		// 写满整个缓存区时读写索引重合，无法与空缓存区区分
		if((writeLen+size())>=MAX_BUF_LEN){//数据太长超出缓存区大小
			throw new DataLengthException("数据太长超出缓存区大小");
		}
		for(int i=writePos;i<writePos+writeLen;i++){
			buffer[i%MAX_BUF_LEN] = in[inOff++];
		}
		writePos = (writePos+writeLen)%MAX_BUF_LEN;
	}
	
	public byte[] toByteArray() {
		return null;
	}
	
	public void reset() {
		writePos = 0;
		readPos = 0;
	}
}
