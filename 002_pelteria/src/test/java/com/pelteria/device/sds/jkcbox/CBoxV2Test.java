package com.pelteria.device.sds.jkcbox;

import static org.junit.Assert.*;

import com.pelteria.device.MGRFactory;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.DeviceInfo;
import com.pelteria.device.bean.GlobalData;
import com.pelteria.jce.provider.JKunitrustProvider;
import com.pelteria.util.Bytes;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The CBOX device on protocol V2 (SBoxCmdV2), found through target/cbox-v2/cbox.ini and -DCBoxCfg. */
public class CBoxV2Test extends CBoxJobs {

	@BeforeClass
	public static void setUp() throws Exception {
		int port = CBoxStandIn.start("-v", "2");
		File dir = new File(System.getProperty("basedir", "."), "target/cbox-v2");
		dir.mkdirs();
		new File(dir, "CBox/CBoxV2.log").delete();
		Files.write(new File(dir, "cbox.ini").toPath(), ("[ErrorLog]\nlogfile=CBoxV2.log\nlevel=3\n[Device]\ndevice=cbox\n"
				+ "[CBOX1]\nip=127.0.0.1\nport=" + port + "\n[Timeout]\nconnect=5\nservice=30\n[ConnectionPool]\npoolsize=2\n")
				.getBytes());
		System.setProperty("CBoxCfg", dir.getPath());
		crypto = SDSFactory.getInstance();
		manager = MGRFactory.getInstance();
		assertEquals(2, GlobalData.CBOX_TYPE);
	}

	/** The ini's values keep their case: logfile=CBoxV2.log is written under CBox/ beside the ini. */
	@Test
	public void logFileNameKeepsCase() {
		assertTrue(new File(System.getProperty("CBoxCfg"), "CBox/CBoxV2.log").exists());
	}

	/** V2 checks no PIN on login; the device info is the box's. */
	@Test
	public void loginAndDeviceInfo() throws Exception {
		crypto.login("any".getBytes());
		DeviceInfo info = crypto.getDeviceInfo();
		assertEquals("CBOX-V2", info.getDeviceName().trim());
		assertEquals(16, info.getDeviceSerial().trim().length());
	}

	/** A key imported at KEK index 4 encrypts as the same key given by the caller. */
	@Test
	public void symmetricWithStoredKey() throws Exception {
		byte[] key = crypto.generateRandom(16), iv = crypto.generateRandom(16);
		SBoxCmdV2.importKek(4, key);
		byte[] c = crypto.encrypt(0x402, 4, iv, DATA);
		assertArrayEquals(crypto.encrypt(0x402, key, iv, DATA), c);
		assertArrayEquals(DATA, crypto.decrypt(0x402, 4, iv, c));
	}

	/** The provider's AES OFB cipher (on the box) fed in two parts: the JDK's result, and back. */
	@Test
	public void providerOfbInParts() throws Exception {
		Security.addProvider(new JKunitrustProvider());
		SecretKeySpec key = new SecretKeySpec(crypto.generateRandom(16), "AES");
		IvParameterSpec iv = new IvParameterSpec(crypto.generateRandom(16));
		byte[] data = Bytes.catbytes(DATA, DATA);
		Cipher jdk = Cipher.getInstance("AES/OFB/NoPadding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] ct = jdk.doFinal(data);
		Cipher ours = Cipher.getInstance("AES/OFB/NoPadding", "JKunitrustJCE");
		ours.init(Cipher.ENCRYPT_MODE, key, iv);
		assertArrayEquals(ct, Bytes.catbytes(ours.update(data, 0, 32), ours.doFinal(data, 32, 32)));
		ours.init(Cipher.DECRYPT_MODE, key, iv);
		assertArrayEquals(data, Bytes.catbytes(ours.update(ct, 0, 32), ours.doFinal(ct, 32, 32)));
	}

	/** Restore brings back key 19 as it was at backup; a wrong password is refused. */
	@Test
	public void backupRestore() throws Exception {
		manager.generateSm2KeyPair(19);
		byte[] x = crypto.getSM2PublicKey(19).getX();
		final byte[] backup = manager.backup("pw123");
		manager.generateSm2KeyPair(19);
		assertFalse(Arrays.equals(x, crypto.getSM2PublicKey(19).getX()));
		manager.restore("pw123", backup);
		assertArrayEquals(x, crypto.getSM2PublicKey(19).getX());
		assertFails("0x1000015", () -> manager.restore("wrong", backup));
	}
}
