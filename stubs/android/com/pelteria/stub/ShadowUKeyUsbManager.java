/*
 * Stand-in for the USB key on a Robolectric host, written for this project (not the device's
 * software): a shadow of UsbManager that plugs in a key with the vendor id and mass-storage
 * interface AUKeyConn looks for, and answers a permission request as a user who grants it,
 * through the caller's PendingIntent broadcast.
 */
package com.pelteria.stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUKeyUsbManager extends ShadowUsbManager {

	/** Plugs the key in (without permission): bulk-only SCSI interface 8/6/0x50, endpoints IN 0x81, OUT 0x02. */
	public static UsbDevice plug(Context context) {
		return plug(context, 8);
	}

	/** As plug(context), with the interface class given: 3 makes a key without a mass-storage interface. */
	public static UsbDevice plug(Context context, int intfClass) {
		UsbInterface intf = new UsbInterface(0, 0, "UKey", intfClass, 6, 0x50);
		intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
		UsbConfiguration cfg = new UsbConfiguration(1, "UKey", 0x80, 50);
		cfg.setInterfaces(new Parcelable[]{intf});
		UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x287F, 0x0001, 0, 0, 0, "JK", "UKey", "1.00",
				new UsbConfiguration[]{cfg}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		((ShadowUsbManager) Shadow.extract(context.getSystemService(UsbManager.class))).addOrUpdateUsbDevice(dev, false);
		return dev;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		grantPermission(device);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
