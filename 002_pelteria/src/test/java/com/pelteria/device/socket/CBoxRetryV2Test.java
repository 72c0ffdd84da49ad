package com.pelteria.device.socket;

import static org.junit.Assert.*;

import com.pelteria.device.SDSFactory;
import com.pelteria.device.crypto.ISDSCrypto;
import com.pelteria.device.sds.jkcbox.CBoxStandIn;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * V2: on the error 0x02000004 NetCommunication waits a second, reconnects the socket and sends the
 * command again. The box (-r 2) answers the first 2 commands with it.
 */
public class CBoxRetryV2Test {

	@AfterClass
	public static void stopBox() {
		CBoxStandIn.stop();
	}

	@Test
	public void repairOnRepairableError() throws Exception {
		ISDSCrypto crypto = SDSFactory.getInstance("127.0.0.1:" + CBoxStandIn.start("-v", "2", "-r", "2"));
		long t = System.currentTimeMillis();
		assertEquals(8, crypto.generateRandom(8).length);
		assertTrue(System.currentTimeMillis() - t >= 2000);
	}
}
