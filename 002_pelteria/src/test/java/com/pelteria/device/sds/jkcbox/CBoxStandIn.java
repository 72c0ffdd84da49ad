package com.pelteria.device.sds.jkcbox;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-in crypto box stubs/cbox/build/cbox (built by the root build) as a child process on
 * a free 127.0.0.1 port, for the CBOX tests.
 */
public class CBoxStandIn {

	static Process box;

	/** Starts the box with the given options (-v 1|2, -r n, ...) and returns its port once it accepts. */
	public static int start(String... options) throws Exception {
		String base = System.getProperty("basedir", ".");
		File exe = new File(base, "../stubs/cbox/build/cbox");
		assertTrue(exe + " is missing: make -C stubs/cbox", exe.canExecute());
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		List<String> cmd = new ArrayList<String>(Arrays.asList(options));
		cmd.add(0, exe.getPath());
		cmd.add("" + port);
		box = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(base, "target/cbox" + String.join("", options) + ".log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (IOException e) {
				assertTrue("cbox exited", box.isAlive());
				Thread.sleep(100);
			}
		}
		throw new AssertionError("cbox does not listen on " + port);
	}

	public static void stop() {
		if (box != null) {
			box.destroy();
		}
	}
}
