/*
 * Sends one APDU over HID class control transfers. The APDU goes out in a 0x10A-byte SET_REPORT
 * buffer after a five-byte header whose fifth byte is its length, and the reply comes back through
 * GET_REPORT in the same layout. The result is the status word taken from the reply's last two
 * payload bytes, and the data before it is written to out only when that word is 0x9000.
 */
package com.pelteria.device.sds.jkukey.conn;

import android.hardware.usb.UsbDeviceConnection;

import com.pelteria.util.ByteUtil;
import com.pelteria.util.Debug;

import java.io.ByteArrayOutputStream;

/**
 * 
 * Android HID U Key Connection
 * 
 *
 */
public class HIDUKeyConn extends AUKeyConn {

	HIDUKeyConn() {
	}
	
	@Override
	protected int sendCmd(ByteArrayOutputStream cmd, ByteArrayOutputStream out) throws Exception {
	    UsbDeviceConnection conntion = this.getCtx().getConnection();

	    if (!(conntion instanceof UsbDeviceConnection)) {
			Debug.println(Debug.Level.WARNNING, "device not open!");
			return 87;		
		}
	    
		//send
	    byte[] dat = new byte[0x10A];
	    // The header stores the length in one byte and the buffer leaves 261 bytes after it, so
	    // the APDU is expected to be at most 255 bytes.
	    byte[] apdu = cmd.toByteArray();
	    dat[0] = (byte)0x4a;
		dat[1] = (byte)0x4b;
		dat[2] = (byte)0x53;
	    dat[3] = (byte)0x00;
	    dat[4] = (byte)apdu.length;
	    System.arraycopy(apdu, 0, dat, 5, cmd.size());
		Debug.println(Debug.Level.INFO, "APDU: " + ByteUtil.bytes2hex(ByteUtil.subbytes(dat, 5, dat[4] & 0xFF)));
	    int rv = conntion.controlTransfer(0x21, 0x09, 0x0300, 0x0000, dat, dat.length, 1000);
	    if (rv != dat.length) {
			Debug.println(Debug.Level.ERROR, "SetReport Send Length: " + rv);
			throw new Exception("SetReport Send Length: " + rv);
	    }

	    //recv
	    ByteUtil.memeset(dat, 0);
	    int i = 3;
	    // Up to three reads, each 50 ms after the previous step and followed by 150 ms on failure.
	    // The loop stops early on a full-size reply with the expected header; the checks below
	    // reject whatever the last read returned.
	    do {
	    	try {Thread.sleep(50); } catch (Exception e) {/* do nothing */};
		    rv = conntion.controlTransfer(0xA1, 0x01, 0x0300, 0x0000, dat, dat.length, 5000);
		    if (rv == 0x10A && dat[0] == 0x4A && dat[1] == 0x4B && dat[2] == 0x52) {
		    	break;
		    }
		    try {Thread.sleep(150); } catch (Exception e) {/* do nothing */};
		    i--;
		    Debug.println(Debug.Level.WARNNING, "GetReport Recv Length: " + rv + "#retry:" + i);
		} while (i > 0);
	    if (rv != 0x10A) {
			Debug.println(Debug.Level.ERROR, "GetReport Recvf Length: " + rv);
			throw new Exception("GetReport Recv Length: " + rv);
	    }
	    if (dat[0] != 0x4A || dat[1] != 0x4B || dat[2] != 0x52) {
			Debug.println(Debug.Level.ERROR, "GetReport Recv Data: " + ByteUtil.bytes2hex(dat));
			throw new Exception("GetReport Recv Data: " + ByteUtil.bytes2hex(dat));
	    }
		Debug.println(Debug.Level.INFO, "Recv: " + ByteUtil.bytes2hex(ByteUtil.subbytes(dat, 5, dat[4] & 0xFF)));
		
		int sw = 0;
		// The status word sits right after the data: with dat[4] = 4 it is dat[7] dat[8], and
		// dat[5..6] are the two bytes written to out.
		sw += dat[(dat[4] + 5 - 2) & 0xFF] & 0xFF;
		sw <<= 8;
		sw += dat[(dat[4] + 5 - 1) & 0xFF] & 0xFF;
		if(sw == 0x9000)
			out.write(dat, 5, (dat[4] - 2) & 0xFF); 
		return sw;
	}

	

}
