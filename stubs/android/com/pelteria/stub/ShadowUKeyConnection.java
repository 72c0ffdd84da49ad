/*
 * Stand-in for the USB key on a Robolectric host, written for this project (not the device's
 * software): a shadow of UsbDeviceConnection that takes MSCUKeyConn's bulk transfers (CBW, APDU,
 * CSW; CBW, reply, CSW) and hands each APDU to the stand-in token stubs/jkcomm through JNA
 * (SendApdu with no handle uses the token's built-in session). The reply is length(data+SW),
 * data, SW.
 */
package com.pelteria.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.pelteria.device.sds.jkukey.local.JUKeyLib;
import com.sun.jna.ptr.IntByReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowUKeyConnection extends ShadowUsbDeviceConnection {
	private final byte[] csw = {'U', 'S', 'B', 'S', 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private byte[] reply = {2, 0x6F, 0};

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
		if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
			byte[] r = len == csw.length ? csw : reply;
			System.arraycopy(r, 0, buf, 0, Math.min(len, r.length));
			return Math.min(len, r.length);
		}
		if (len == 31 && buf[0] == 'U' && buf[1] == 'S' && buf[2] == 'B' && buf[3] == 'C') {
			System.arraycopy(buf, 4, csw, 4, 4); // the CSW carries the CBW's tag
			return len;
		}
		byte[] out = new byte[1024];
		IntByReference n = new IntByReference(out.length);
		int sw = JUKeyLib.INSTANCE.SendApdu(null, Arrays.copyOf(buf, len), len, out, n, 120);
		int dl = sw == 0x9000 ? n.getValue() : 0;
		if (dl > 253) {
			return -1;
		}
		reply = new byte[dl + 3];
		reply[0] = (byte) (dl + 2);
		System.arraycopy(out, 0, reply, 1, dl);
		reply[dl + 1] = (byte) (sw >> 8);
		reply[dl + 2] = (byte) sw;
		return len;
	}
}
