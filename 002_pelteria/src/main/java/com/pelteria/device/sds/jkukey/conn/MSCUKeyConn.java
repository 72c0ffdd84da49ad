/*
 * Sends one APDU over USB mass-storage bulk-only transfers on the interface AUKeyConn claimed.
 * Each command is a fixed sequence: a 31-byte CBW announcing an output of the APDU's length, the
 * APDU itself and a 13-byte status read, then a CBW asking for 256 input bytes, the reply data and
 * a final 13-byte status read. CBW builds the command wrappers; CSW can split a status block into
 * its fields, though sendCmd checks those reads only by length.
 */
package com.pelteria.device.sds.jkukey.conn;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.pelteria.util.ByteUtil;
import com.pelteria.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * Android MSC UKey Connection
 *
 */
public class MSCUKeyConn extends AUKeyConn {
	
	/**
	 * Milliseconds allowed for each bulk transfer.
	 */
	private static final int TIMEOUT = 1200;

	MSCUKeyConn() {
	}	
	
	/*
	 * MSC CBW
	 */
	static class CBW {
		/**
		 * The field sizes add up to the 31 bytes sendCmd sends: 4+4+4+1+1+1+16.
		 */
		byte bCBWSignature[] = new byte[4];
		byte bCBWTag[] = new byte[4];
		byte bCBWXferLength[] = new byte[4];
		byte bCBWFlags[] = new byte[1];//0x00:OUTPUT,0x80:INPUT
		byte bCBWlun[] = new byte[1];
		byte bCBWCBLength[] = new byte[1];
		byte CBWCB[] = new byte[16];
		
		/**
		 * datlen goes into the transfer length in the reverse of int2bytes' byte order. The
		 * command block starts with 0xFF, its declared length is 10 and the rest stays zero.
		 */
		public CBW(boolean DATA_IN, int datlen) {
			super();
			bCBWSignature = "USBC".getBytes();
			bCBWTag = "jklx".getBytes();
			bCBWXferLength = ByteUtil.reverse(ByteUtil.int2bytes(datlen));
			bCBWFlags[0] = (byte) (DATA_IN ? 0x80:0x0);
			bCBWlun[0] = 0;
			bCBWCBLength[0] = 0x0a;
			CBWCB[0] = (byte) 0xFF;
		}
		
		public byte[] encode() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				out.write(bCBWSignature);
				out.write(bCBWTag);
				out.write(bCBWXferLength);
				out.write(bCBWFlags);
				out.write(bCBWlun);
				out.write(bCBWCBLength);
				out.write(CBWCB);
			} catch (IOException e) {
	        	//do nothing
			}
			return out.toByteArray();			
		}
		
		public byte[] getCBWTag() {
			return this.bCBWTag;
		}
		
	    /**
	     * Prints the encoding of a 5-byte output CBW and its length, 31.
	     */
	    public static void main(String args[]) {
	    	System.out.println("CBW: " + ByteUtil.bytes2hex(new MSCUKeyConn.CBW(false, 5).encode()) + ", " + new MSCUKeyConn.CBW(false, 5).encode().length); 
	    }
	}
	
	/*
	 * MSC CSW
	 */
	static class CSW {
		byte bCSWSignature[] = new byte[4];	//USBS
		byte bCSWTag[] = new byte[4];
		byte bCSWResidue[] = new byte[4];
		byte bCSWStatus[] = new byte[1];
		/**
		 * Fields are read in wire order; a shorter array leaves the later fields partly or wholly
		 * zero.
		 */
		public CSW(byte[] csw) {
			ByteArrayInputStream in = new ByteArrayInputStream(csw);
			try {
				in.read(bCSWSignature);
				in.read(bCSWTag);
				in.read(bCSWResidue);	// reverse to int
				in.read(bCSWStatus); //maybe 0 successd
			} catch (Exception e) {
				// do nothing
			}
		}
		
		public byte[] getCSWSignature() {
			return bCSWSignature;
		}
		
		public byte[] getCSWTag() {
			return bCSWTag;
		}
	
		public int getCSWResidue() {
			return ByteUtil.bytes2int(ByteUtil.reverse(bCSWResidue));
		}
		
		/**
		 * Returned as a signed byte, so a status above 0x7F comes out negative.
		 */
		public int getCSWStatus() {
			return bCSWStatus[0];
		}
	}

	@Override
	public int sendCmd(ByteArrayOutputStream cmd, ByteArrayOutputStream out) throws Exception {
		UsbDeviceConnection conntion = this.getCtx().getConnection();
		UsbInterface intf = this.getCtx().getInterface();
		
	    // Returns 87 instead of throwing when the token has no open connection.
	    if ((conntion == null) || (intf == null)) {
	    	Debug.println(Debug.Level.WARNNING, "device not open!");
	    	return 87;
	    }
	    
		//two endpoints expected (IN and OUT endpoints)
		UsbEndpoint inEndpoint = null;
		UsbEndpoint ouEndpoint = null;
		// The endpoint whose address has the 0x80 direction bit set is taken as IN. The interface
		// needs at least two endpoints, with the pair at indexes 0 and 1.
		if ((intf.getEndpoint(0).getAddress() & 0x80) == 0x80) {
			inEndpoint = intf.getEndpoint(0);
			ouEndpoint = intf.getEndpoint(1);
		} else {
			inEndpoint = intf.getEndpoint(1);
			ouEndpoint = intf.getEndpoint(0);
		}
		
		int rv = 0;
		byte[] apdu = cmd.toByteArray();
		byte[] dat = new byte[256];
		
		// send
		Debug.println(Debug.Level.INFO, "APDU: " + ByteUtil.bytes2hex(apdu));
    	CBW cbw = new CBW(false, apdu.length);
		rv = conntion.bulkTransfer(ouEndpoint, cbw.encode(), 31, TIMEOUT);
		if (rv != 31) {
			Debug.println(Debug.Level.ERROR, "1. Send CBW: " + rv);
			throw new Exception("1. Send CBW: bulkTransfer: " + rv);
		}
		
		rv = conntion.bulkTransfer(ouEndpoint, apdu, apdu.length, TIMEOUT);
		if (rv != apdu.length) {
			throw new Exception("2. Send APDU: bulkTransfer: " + rv);
		}
		
		// recv
		rv = conntion.bulkTransfer(inEndpoint, dat, 13, TIMEOUT);
		if (rv != 13) {
			Debug.println(Debug.Level.ERROR, "3. Recv CSW: " + rv);
			throw new Exception("3. Recv CSW: bulkTransfer: " + rv);
		}
		
		//recv apdu data
		cbw = new CBW(true, 256);
		rv = conntion.bulkTransfer(ouEndpoint, cbw.encode(), 31, TIMEOUT);
		if (rv != 31) {
			Debug.println(Debug.Level.ERROR, "4. Send CBW: " + rv);
			throw new Exception("4. Send CBW: bulkTransfer: " + rv);
		}
		rv = conntion.bulkTransfer(inEndpoint, dat, 256, TIMEOUT);
		// The reply begins with a length byte counting the data plus the two status bytes, so at
		// least 3 bytes must arrive.
		if (rv < 3) {		//data len >= 3
			Debug.println(Debug.Level.ERROR, "5. Recv APDU Data: " + rv);
			throw new Exception("5. Recv APDU Data: bulkTransfer: " + rv);
		}
		
		Debug.println(Debug.Level.INFO, "Recv: " + ByteUtil.bytes2hex(ByteUtil.subbytes(dat, 0, rv)));
		int sw = 0;
		// With dat[0] = 4 the status word is dat[3] dat[4], and dat[1..2] is the data copied when
		// it equals 0x9000.
		sw += dat[(dat[0] + 1 - 2) & 0xFF] & 0xFF;
		sw <<= 8;
		sw += dat[(dat[0] + 1 - 1) & 0xFF] & 0xFF;
		if(sw == 0x9000)
			out.write(dat, 1, (dat[0] - 2) & 0xFF); 
		
		//recv csw
		rv = conntion.bulkTransfer(inEndpoint, dat, 13, TIMEOUT);
		if (rv != 13) {
			Debug.println(Debug.Level.ERROR, "6. Recv CSW: " + rv);
			throw new Exception("6. Recv CSW: bulkTransfer: " + rv);
		}	
		
		return sw;
	}

	

}
