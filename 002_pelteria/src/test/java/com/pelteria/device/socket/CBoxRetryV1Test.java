package com.pelteria.device.socket;

import static org.junit.Assert.*;

import com.pelteria.device.SDSFactory;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.sds.jkcbox.CBoxStandIn;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * V1: NetCommunication sends a command again while the box answers the repairable error 0x01010206,
 * 16 times at most. The box (-r 20) answers the first 20 commands with it.
 */
public class CBoxRetryV1Test {

	@AfterClass
	public static void stopBox() {
		CBoxStandIn.stop();
	}

	@Test
	public void retryOnRepairableError() throws Exception {
		ISDSCrypto crypto = SDSFactory.getInstance("127.0.0.1:" + CBoxStandIn.start("-v", "1", "-r", "20"));
		try {
			crypto.generateRandom(8);
			fail("16 tries, all answered 0x01010206");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("错误码( 0x1010206 )"));
		}
		assertEquals(8, crypto.generateRandom(8).length);
	}
}
