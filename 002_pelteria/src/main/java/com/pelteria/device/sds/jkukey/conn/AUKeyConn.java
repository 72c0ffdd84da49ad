/*
 * Android USB transport for key tokens. enumToken scans the UsbManager device list and wraps each
 * device with vendor ID 10367 in an MSCUKeyConn whose ACtx holds the manager, device and Activity.
 * openToken then gets USB permission, opens the device, claims the interface matching ioType and
 * stores the connection and interface back in the ACtx for the subclass's sendCmd. The permission
 * answer crosses threads through the volatile status field, which the broadcast receiver writes
 * and openToken polls; closeToken releases the claim and unregisters the receiver.
 */
package com.pelteria.device.sds.jkukey.conn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pelteria.util.Debug;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Android UKey Connection
 * 
 * 
 */
public abstract class AUKeyConn extends UKeyConn {
	
	/**
	 * Per-token USB state, set on each new connection by enumToken; opening later fills in its
	 * connection and interface.
	 */
	private ACtx ctx;
	
	void setCtx(ACtx ctx) {
		this.ctx = ctx;
	}

	ACtx getCtx() {
		return this.ctx;
	}

	private static final int WAIT_PERMISSION = 1;
	private static final int HAS_PERMISSION = 2;
	private static final int NO_PERMISSION = 3;
	/**
	 * Starts at 0, is WAIT_PERMISSION while openToken polls, then HAS_PERMISSION or NO_PERMISSION.
	 * It is volatile because the receiver writes it on another thread while openToken's loop reads
	 * it.
	 */
	private volatile int status = 0;
	
	@Override
	protected List<UKeyConn> enumToken(Object obj) {
		Debug.println(Debug.Level.DEBUG, "enumToken in");
		// The argument must be an Activity, since it supplies the UsbManager and is kept for
		// registering the receiver later; anything else, null included, throws.
		if (!(obj instanceof Activity)) {
			throw new RuntimeException("obj is not Activity");
		}
		Debug.println(Debug.Level.DEBUG, "activity: " + obj);

		List<UKeyConn> list = new ArrayList<UKeyConn>();
		// get Usb Manager
		UsbManager manager = (UsbManager) ((Activity) obj).getSystemService(Context.USB_SERVICE);
		// No devices, or none with the vendor ID, gives an empty list rather than an error; every
		// match becomes an MSCUKeyConn whatever ioType is.
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (device.getVendorId() != 10367) {
				continue;
			}
			MSCUKeyConn uk = new MSCUKeyConn();
			ACtx ctx = new ACtx();
			ctx.setManager(manager);
			ctx.setDevice(device);
			ctx.setActivity((Activity) obj);
			uk.setCtx(ctx);
			list.add(uk);
		}
		Debug.println(Debug.Level.DEBUG, "enumToken out");
		return list;
	}

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Only the ACTION_USB_PERMISSION action changes status, and a missing granted extra counts as
	 * a refusal.
	 */
	private final BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Debug.println(Debug.Level.DEBUG, "onReceive in");
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
					if (hasPermission) {
						status = HAS_PERMISSION;
						Debug.println(Debug.Level.DEBUG, "onReceive HAS_PERMISSION");
					} else {
						Debug.println(Debug.Level.DEBUG, "onReceive NO_PERMISSION");						
						status = NO_PERMISSION;
					}
				}
			}
			Debug.println(Debug.Level.DEBUG, "onReceive out");
		}
	};

	/**
	 * Registers the receiver before asking, so a fast answer is not lost. If the device already
	 * has permission, status becomes HAS_PERMISSION at once and no broadcast is expected;
	 * otherwise status stays WAIT_PERMISSION until the receiver answers. Registration happens on
	 * every call, which closeToken relies on when it unregisters.
	 */
	private void tryGetUsbPermission() {
		Debug.println(Debug.Level.DEBUG, "tryGetUsbPermission in");
		final Activity activity = this.getCtx().getActivity();
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

		Debug.println(Debug.Level.DEBUG, "activity: " + activity);
		Debug.println(Debug.Level.DEBUG, " context: " + activity.getApplicationContext());
		activity.getApplicationContext().registerReceiver(mUsbPermissionActionReceiver, filter);

		Debug.println(Debug.Level.DEBUG, "getBroadcast in");
		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), 0);
		Debug.println(Debug.Level.DEBUG, "getBroadcast out");

		if (this.getCtx().getManager().hasPermission(this.getCtx().getDevice())) {
			Debug.println(Debug.Level.DEBUG, "hasPermission");
			status = HAS_PERMISSION;
		} else {
			Debug.println(Debug.Level.WARNNING, "noPermission");
			this.getCtx().getManager().requestPermission(this.getCtx().getDevice(), mPermissionIntent);
		}
		Debug.println(Debug.Level.DEBUG, "tryGetUsbPermission out");
	}

	protected static class ACtx {
		private Activity activity;
		private UsbManager manager;
		private UsbDevice device;
		// store in context 
		private UsbDeviceConnection connection;
		private UsbInterface intf;

		public UsbInterface getInterface() {
			return intf;
		}

		public void setInterface(UsbInterface intf) {
			this.intf = intf;
		}

		public UsbManager getManager() {
			return manager;
		}

		public void setManager(UsbManager manager) {
			this.manager = manager;
		}

		public UsbDevice getDevice() {
			return device;
		}

		public void setDevice(UsbDevice device) {
			this.device = device;
		}
		
		public UsbDeviceConnection getConnection() {
			return connection;
		}

		public void setConnection(UsbDeviceConnection connection) {
			this.connection = connection;
		}
		
		public Activity getActivity() {
			return activity;
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}

	}

	/**
	 * Opens and claims as openToken does but with no permission step and no null checks, so it
	 * needs permission already held, a device that opens and an interface matching ioType.
	 */
	void clain() {
		// open device
		ACtx ctx = this.getCtx();
		Debug.println(Debug.Level.DEBUG, "openDevice in");
		UsbDeviceConnection connection = ctx.getManager().openDevice(ctx.getDevice());
		Debug.println(Debug.Level.DEBUG, "openDevice out");
		UsbInterface intf = findUKeyInterface(ctx.getDevice());
		// forceClaim true
		connection.claimInterface(intf, true);

		ctx.setInterface(intf);
		ctx.setConnection(connection);
	}

	/**
	 * Blocks until the receiver changes status, polling once a second with no timeout. It must not
	 * run on the thread that delivers the broadcast, or the wait never ends. Returns false on
	 * refusal, or when the device cannot be opened or has no interface matching ioType.
	 */
	@Override
	protected boolean openToken() {
		// Resetting status first makes the loop wait for a fresh answer instead of one left from
		// an earlier open.
		status = WAIT_PERMISSION;
		tryGetUsbPermission();
		int i = 1;
		// Example: with permission granted after 3.5 seconds, the loop exits after logging wait:
		// 4.
		while (status == WAIT_PERMISSION) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				Debug.println(Debug.Level.DEBUG, "sleep ex:" + e);				
			}
			Debug.println(Debug.Level.DEBUG, "wait: " + i++);
		}
		if (status == NO_PERMISSION) {
			return false;
		}
		ACtx ctx = getCtx();
		Debug.println(Debug.Level.DEBUG, "openDevice in");
		UsbDeviceConnection connection = ctx.getManager().openDevice(ctx.getDevice());
		Debug.println(Debug.Level.DEBUG, "openDevice out");
		UsbInterface intf = findUKeyInterface(ctx.getDevice());
		// A connection that opened without a matching interface is closed here, so nothing is left
		// open when false is returned.
		if (connection == null || intf == null) {
			if (connection != null) {
				connection.close();
			}
			return false;
		}
		// forceClaim: true
		connection.claimInterface(intf, true);
		ctx.setInterface(intf);
		ctx.setConnection(connection);
		return true;
	}

	/**
	 * Call only after openToken, because unregisterReceiver throws for a receiver that was never
	 * registered. Interface release and connection close are skipped when nothing was claimed.
	 */
	@Override
	protected boolean closeToken() {
		// release interface
		ACtx ctx = this.getCtx();
		// Both are set only by a successful openToken or clain.
		if (ctx.getConnection() == null || ctx.getInterface() == null) {
			;
		} else {
			ctx.getConnection().releaseInterface(ctx.getInterface());
			ctx.getConnection().close();
		}
		ctx.getActivity().getApplicationContext().unregisterReceiver(mUsbPermissionActionReceiver);
		return true;
	}

	@Override
	protected abstract int sendCmd(ByteArrayOutputStream cmd, ByteArrayOutputStream out) throws Exception;

	/**
	 * Returns the first interface in device order whose class, subclass and protocol equal the
	 * triple for ioType (8/6/80 for MSC, 3/0/0 for HID); another ioType or no match gives null.
	 */
	private UsbInterface findUKeyInterface(android.hardware.usb.UsbDevice dev) {
		int cnt = dev.getInterfaceCount();
		for (int i = 0; i < cnt; i++) {
			UsbInterface intf = dev.getInterface(i);
			switch (ioType) 
			{
			case MSC:
				if (intf.getInterfaceClass() == 8 && intf.getInterfaceSubclass() == 6 && intf.getInterfaceProtocol() == 80) {
					Debug.println(Debug.Level.INFO, "MSC: " + intf);
					return intf;
				}
				break;
			case HID:
				if (intf.getInterfaceClass() == 3 && intf.getInterfaceSubclass() == 0 && intf.getInterfaceProtocol() == 0) {
					Debug.println(Debug.Level.INFO, "HID: " + intf);					
					return intf;
				}
				break;
			default:
				break;
			}

		}
		return null;
	}

}
