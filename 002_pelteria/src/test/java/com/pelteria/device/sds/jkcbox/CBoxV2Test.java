package com.pelteria.device.sds.jkcbox;

import static org.junit.Assert.*;

import com.pelteria.device.MGRFactory;
import com.pelteria.device.SDSFactory;
import com.pelteria.device.bean.DeviceInfo;
import com.pelteria.device.bean.GlobalData;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
