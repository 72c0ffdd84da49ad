package com.pelteria.device.socket;

import static org.junit.Assert.*;

import com.pelteria.device.SDSFactory;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.sds.jkcbox.CBoxStandIn;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * V2: NetCommunication sends a command again while the answer carries another serial number, 16 times
 * at most, and then fails; the box (-s 16) answers the first 16 commands so. On the error 0x02000004
 * it waits a second, reconnects the socket and sends the command again; the box (-r 2) answers the
 * next 2 commands with it.
 */
public class CBoxRetryV2Test {

	@AfterClass
	public static void stopBox() {
		CBoxStandIn.stop();
	}

	@Test
	public void repairOnRepairableError() throws Exception {
		ISDSCrypto crypto = SDSFactory.getInstance("127.0.0.1:" + CBoxStandIn.start("-v", "2", "-s", "16", "-r", "2"));
		try {
			crypto.generateRandom(8);
			fail("16 answers, each with another serial number");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("响应序号"));
		}
		long t = System.currentTimeMillis();
		assertEquals(8, crypto.generateRandom(8).length);
		assertTrue(System.currentTimeMillis() - t >= 2000);
	}
}
