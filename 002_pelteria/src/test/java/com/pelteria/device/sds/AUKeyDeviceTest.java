/*
 * Exercises the Android USB key through Robolectric: enumeration and permission, refusal of a key
 * without the mass-storage interface, PIN login, SM2 signing and decryption, RSA private and
 * public operations, and key generation through the manager. Each test starts from a newly plugged
 * key in a new activity. Every factory call that may open the device runs through worker.
 */
package com.pelteria.device.sds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pelteria.device.MGRFactory;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.SM2refCipher;
import com.pelteria.device.bean.SM2refSignature;
import com.pelteria.device.bean.inf.IRSArefPublicKey;
import com.pelteria.device.crypto.CryptoException;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.crypto.ISDSManager;
import com.pelteria.device.sds.jkukey.conn.UKeyConn;
import com.pelteria.device.sds.jkukey.conn.UKeyMgr;
import com.pelteria.device.soft.SoftDevice;
import com.pelteria.stub.ShadowUKeyConnection;
import com.pelteria.stub.ShadowUKeyUsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The Android UKEY device under Robolectric: the key is the stand-in token stubs/jkcomm behind the
 * USB shadows of stubs/android. AUKeyConn waits (sleeping) for the permission broadcast, which the
 * main looper delivers, so opening runs on a worker while the test thread idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUKeyUsbManager.class, ShadowUKeyConnection.class})
public class AUKeyDeviceTest {

	static final byte[] PIN = "123456".getBytes();
	Activity activity;
	UsbDevice device;

	@Before
	public void plug() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		device = ShadowUKeyUsbManager.plug(activity);
	}

	<T> T worker(Callable<T> job) throws Exception {
		// The job runs on a plain thread; f.get rethrows any failure of the job wrapped in
		// ExecutionException.
		FutureTask<T> f = new FutureTask<T>(job);
		new Thread(f).start();
		while (!f.isDone()) {
			// Idling about every 20 ms runs the queued main-looper messages until the job is done.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return f.get();
	}

	ISDSCrypto crypto() throws Exception {
		return worker(() -> SDSFactory.getInstance(activity));
	}

	ISDSManager manager() throws Exception {
		return worker(() -> MGRFactory.getInstance(activity));
	}

	@Test
	public void enumerateAndOpenWithPermission() throws Exception {
		UsbManager usb = activity.getSystemService(UsbManager.class);
		// The key has no permission when plugged; openToken must obtain it before hasPermission
		// turns true.
		assertFalse(usb.hasPermission(device));
		final UKeyMgr mgr = UKeyMgr.getInstance(activity);
		final List<UKeyConn> list = mgr.enumToken(activity);
		assertEquals(1, list.size());
		// openToken reports success as true, and the permission is granted by the time it returns.
		assertTrue(worker(() -> mgr.openToken(list.get(0))));
		assertTrue(usb.hasPermission(device));
		UKeyDeviceTest.show("enumerate/open", "vendor 0x287F, no permission", list.size() + " key, permission " + usb.hasPermission(device));
		UKeyDeviceTest.show("random", 32, crypto().generateRandom(32));
	}

	/** a key of the vendor without a mass-storage interface is not opened */
	@Test
	public void openWithoutMassStorageInterface() throws Exception {
		// With interface class 3 in place of mass storage, enumeration still lists one key, but
		// opening it returns false.
		ShadowUKeyUsbManager.plug(activity, 3);
		final UKeyMgr mgr = UKeyMgr.getInstance(activity);
		final List<UKeyConn> list = mgr.enumToken(activity);
		assertEquals(1, list.size());
		assertFalse(worker(() -> mgr.openToken(list.get(0))));
		UKeyDeviceTest.show("open", "vendor 0x287F, interface class 3", "refused");
	}

	@Test
	public void login() throws Exception {
		ISDSCrypto crypto = crypto();
		try {
			// A wrong PIN must raise CryptoException, and the right PIN must still log in
			// afterwards.
			crypto.login("000000".getBytes());
			fail("wrong PIN accepted");
		} catch (CryptoException expected) {
			UKeyDeviceTest.show("login", "000000", expected.getMessage());
		}
		crypto.login(PIN);
		UKeyDeviceTest.show("login", "123456", "ok");
	}

	@Test
	public void sm2SignAndDecrypt() throws Exception {
		// Key 2 is generated through the manager before the crypto device is opened. The signature
		// is then checked in software against the device's public key, so device and software SM2
		// must agree.
		manager().generateSm2KeyPair(2);
		ISDSCrypto crypto = crypto();
		crypto.login(PIN);
		byte[] digest = crypto.generateRandom(32);
		SM2refSignature sig = crypto.sm2Sign(2, digest);
		assertTrue(new SoftDevice().sm2Verify(crypto.getSM2PublicKey(2), digest, sig));
		UKeyDeviceTest.show("SM2 sign 2", digest, sig.encode());

		byte[] plain = "SM2 over USB bulk transfers".getBytes();
		// Encryption with key 2 and decryption with the same key must round-trip to the original
		// plaintext.
		SM2refCipher cipher = crypto.sm2Encrypt(2, plain);
		assertArrayEquals(plain, crypto.sm2Decrypt(2, cipher));
		UKeyDeviceTest.show("SM2 decrypt 2", cipher.encode(), new String(crypto.sm2Decrypt(2, cipher)));
	}

	@Test
	public void rsaOperation() throws Exception {
		manager().generateRsaKeyPair(6, 1024);
		ISDSCrypto crypto = crypto();
		crypto.login(PIN);
		byte[] m = crypto.generateRandom(128);
		// Zeroing the top byte keeps m below any 1024-bit modulus, whose top bit is always set, so
		// the private operation acts on m itself.
		m[0] = 0;
		byte[] s = crypto.rsaPrivateKeyOperation(6, m);
		IRSArefPublicKey pub = crypto.getRSAPublicKey(6);
		// Both the software and the device public operation must undo the private one and return
		// m.
		assertArrayEquals(m, new SoftDevice().rsaPublicKeyOperation(pub, s));
		assertArrayEquals(m, crypto.rsaPublicKeyOperation(6, s));
		UKeyDeviceTest.show("RSA private op 6", m, s);
	}

	@Test
	public void keyGenerationThroughManager() throws Exception {
		ISDSManager manager = manager();
		assertTrue(manager instanceof UKeyManager);
		manager.generateSm2KeyPair(7);
		manager.generateRsaKeyPair(5, 1024);
		ISDSCrypto crypto = crypto();
		// Entries 6 and 4 belong to keys 7 and 5, one below the key number. They report 256 for
		// the SM2 key and 1024 for the RSA key.
		assertEquals(256, crypto.getKeyStatus(131072)[6]);
		assertEquals(1024, crypto.getKeyStatus(65536)[4]);
		assertEquals(1024, crypto.getRSAPublicKey(5).getBits());
		UKeyDeviceTest.show("keygen SM2 7, RSA 5", manager.getClass().getSimpleName(), "SM2 x " + UKeyDeviceTest.text(crypto.getSM2PublicKey(7).getX()) + ", RSA " + crypto.getRSAPublicKey(5).getBits() + " bits");
		assertEquals(32, crypto.getSM2PublicKey(7).getX().length);
	}
}
