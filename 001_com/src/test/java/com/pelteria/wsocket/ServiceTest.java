/*
 * Integration test run once per scheme, ws and wss. start launches the service with sh run.sh and
 * SKF_ROOT set to a new temp folder, then waits for the start line in the log. It reads each
 * scheme's port from that log and opens one shared WsClient per scheme. Each test sends JSON
 * commands through call, ok or fails on its scheme's client, and stop closes the clients, ends the
 * process and removes the folder. All tests share one service state, so tests that change a PIN,
 * the alg method or files restore or delete what they changed.
 */
package com.pelteria.wsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Every job of the service, sent by a WebSocket client on ws and on wss to the Launcher started by
 * run.sh (as the README starts it) on a fresh stand-in key folder; requests and replies are printed.
 */
@RunWith(Parameterized.class)
public class ServiceTest {

	/**
	 * Names are paths joined by '|': device, then device|application, then application|container,
	 * so SM2 reads UKEY0001|TestApp|CON1_SM2.
	 */
	static final String DEV = "UKEY0001", APP = DEV + "|TestApp", PIN = "111111";
	static final String SM2 = APP + "|CON1_SM2", RSA = APP + "|CON2_RSA";
	static final List<String> CONS = Arrays.asList(SM2, RSA);
	/**
	 * Expected ret codes: ERR for general failures, ERR_PARAM in missingParameter and
	 * ERR_NOSERVICE in unknownCommand.
	 */
	static final int ERR = 0x0B000001, ERR_PARAM = 0x0B000201, ERR_NOSERVICE = 0x0B000002;

	static Process service;
	static File root, log = new File("target/service-test.log");
	/**
	 * Whole log as last read by start, later searched for the port lines.
	 */
	static String text;
	/**
	 * One client per scheme, keyed "ws" and "wss"; start also ends its retry loop by checking this
	 * map.
	 */
	static Map<String, WsClient> clients = new LinkedHashMap<String, WsClient>();

	@Parameters(name = "{0}")
	public static String[] schemes() {
		return new String[] { "ws", "wss" };
	}

	@Parameter
	public String scheme;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("skfkeys").toFile();
		// Output and errors go into one log file, which start polls both for readiness and for the
		// port numbers.
		ProcessBuilder pb = new ProcessBuilder("sh", "run.sh").redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("SKF_ROOT", root.getPath());
		service = pb.start();
		// Waits up to 60 s and rereads the log every 200 ms; the assertion fails at once if the
		// process has exited.
		long end = System.currentTimeMillis() + 60000;
		do {
			assertTrue("service did not start, see " + log, service.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(200);
			text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		} while (!text.contains("all work start success"));
		Properties cfg = new Properties();
		cfg.load(new FileInputStream("cfg/config.ini"));
		// The server's own keystore becomes the wss client's trust store, so its certificate is
		// accepted.
		KeyStore ks = KeyStore.getInstance(new File(cfg.getProperty("SSLFILE")), cfg.getProperty("SSLPASSWD").toCharArray());
		String path = cfg.getProperty("WPATH");
		for (String s : schemes()) {
			Matcher m = Pattern.compile(" - " + s + " server start at (\\d+)").matcher(text);
			assertTrue(m.find());
			String url = s + "://127.0.0.1:" + m.group(1) + path;
			// Retries the connection up to 21 times, 300 ms apart, and rethrows the error of the
			// last try; the loop ends once the client is stored.
			for (int i = 0; !clients.containsKey(s); i++) {
				try {
					clients.put(s, new WsClient(url, s.equals("wss") ? ks : null));
				} catch (Exception e) {
					if (i == 20)
						throw e;
					Thread.sleep(300);
				}
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		for (WsClient c : clients.values())
			c.close();
		if (service != null) {
			service.destroy();
			service.waitFor();
		}
		// rm -rf removes the folder with its contents, which File.delete cannot do for a non-empty
		// folder.
		new ProcessBuilder("rm", "-rf", root.getPath()).start().waitFor();
	}

	/** Sends {"cmd":cmd,"param":{k:v,...}} (no param when kv is null) and returns the reply. */
	JsonObject call(String cmd, Object... kv) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("cmd", cmd);
		// A null kv omits param entirely, while an empty array (new Object[0]) sends an empty
		// param object; the arguments alternate key, value.
		if (kv != null) {
			Map<String, Object> param = new LinkedHashMap<String, Object>();
			for (int i = 0; i < kv.length; i += 2)
				param.put((String) kv[i], kv[i + 1]);
			req.put("param", param);
		}
		// Goes through the client's send, which skips plug events; null means no reply came within
		// its timeout.
		JsonObject resp = clients.get(scheme).send(new Gson().toJson(req));
		assertNotNull(cmd + ": no reply", resp);
		return resp;
	}

	/** The param of a successful reply. */
	JsonObject ok(String cmd, Object... kv) throws Exception {
		JsonObject resp = call(cmd, kv);
		// Success means ret 0 and cmd echoed back; a reply without param yields an empty object,
		// so callers can still call get on it.
		assertEquals(resp.toString(), 0, resp.get("ret").getAsInt());
		assertEquals(cmd, WsClient.str(resp, "cmd"));
		return resp.has("param") ? resp.getAsJsonObject("param") : new JsonObject();
	}

	/**
	 * Checks the exact ret but only a prefix of msg, so the message may carry more text, such as a
	 * retry count.
	 */
	void fails(int ret, String msg, String cmd, Object... kv) throws Exception {
		JsonObject resp = call(cmd, kv);
		assertEquals(resp.toString(), ret, resp.get("ret").getAsInt());
		assertTrue(resp.toString(), WsClient.str(resp, "msg").startsWith(msg));
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes base64 DER into a certificate through the Bouncy Castle X.509 factory.
	 */
	static X509Certificate x509(String b64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
	}

	/**
	 * Type 1 gives the signing certificate and type 2 the encryption one, as the subject names
	 * checked in exportUserCert show.
	 */
	String cert(String con, int type) throws Exception {
		return ok("SOF_ExportUserCert", "containername", con, "type", "" + type).get("cert").getAsString();
	}

	File file(String name, String content) throws Exception {
		// The scheme prefix keeps ws and wss runs apart; the path is absolute because another
		// process receives it.
		File f = new File("target/jobs/" + scheme + "-" + name).getAbsoluteFile();
		f.getParentFile().mkdirs();
		// null content only reserves a path for a file the service writes.
		if (content != null)
			Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void getVersion() throws Exception {
		assertEquals(Version.VERSION, ok("SOF_GetVersion", new Object[0]).get("version").getAsString());
	}

	@Test
	public void getRandom() throws Exception {
		String r1 = ok("SOF_GetRandom", "len", "32").get("random").getAsString();
		assertTrue(r1, r1.matches("[0-9A-Fa-f]{32}"));
		// A second call must return a different value.
		assertNotEquals(r1, ok("SOF_GetRandom", "len", "32").get("random").getAsString());
	}

	@Test
	public void getAllSupportAlg() throws Exception {
		// Type 1 lists three algorithm codes in this order; type 2 reports only a count.
		assertEquals("[\"65538\",\"65540\",\"131585\"]", ok("SOF_GetAllSupportAlg", "type", "1").get("alglist").toString());
		assertEquals(2, ok("SOF_GetAllSupportAlg", "type", "2").get("count").getAsInt());
	}

	@Test
	public void setAndGetAlgMethod() throws Exception {
		ok("SOF_SetAlgMethod", "type", "1", "alg", "65538");
		assertEquals("65538", ok("SOF_GetAlgMethod", "type", "1").get("alg").getAsString());
		try { // RSA signs with SHA-1 now
			String sig = ok("SOF_SignData", "containername", RSA, "indata", "abc", "pin", PIN).get("signature").getAsString();
			Signature v = Signature.getInstance("SHA1withRSA");
			v.initVerify(x509(cert(RSA, 1)));
			v.update("abc".getBytes());
			assertTrue(v.verify(Base64.getDecoder().decode(sig)));
		} finally {
			// finally puts alg back to 0, so the other signing tests run with it even when this
			// check fails.
			ok("SOF_SetAlgMethod", "type", "1", "alg", "0");
		}
		assertEquals("0", ok("SOF_GetAlgMethod", "type", "1").get("alg").getAsString());
	}

	@Test
	public void getDevList() throws Exception {
		assertTrue(ok("SOF_GetDevList", new Object[0]).get("devlist").toString().contains("\"" + DEV + "\""));
	}

	@Test
	public void getDeviceInfo() throws Exception {
		JsonObject p = ok("SOF_GetDeviceInfo", "containername", DEV);
		assertEquals(DEV, p.get("label").getAsString());
		assertEquals("Stand-in SKF", p.get("ventor").getAsString());
		assertTrue(p.get("sn").getAsString().startsWith("SN"));
	}

	@Test
	public void createApp() throws Exception {
		String app = "WsApp_" + scheme; // sorts after TestApp, the application skf.SignDataTest opens
		ok("SOF_CreateApp", "devpath", DEV, "appname", app, "adminpin", "888888", "admincount", "5", "userpin", PIN,
				"usercount", "5");
		assertTrue(ok("SOF_GetAppList", new Object[0]).get("applist").toString().contains(DEV + "|" + app));
		// The new application takes its own user PIN, and its max count is the 5 given at
		// creation.
		ok("SOF_Login", "containername", DEV + "|" + app, "pin", PIN);
		assertEquals(5, ok("SOF_GetPinRetryCount", "containername", DEV + "|" + app).get("maxcount").getAsInt());
	}

	@Test
	public void getAppList() throws Exception {
		assertTrue(ok("SOF_GetAppList", new Object[0]).get("applist").toString().contains("\"" + APP + "\""));
	}

	@Test
	public void login() throws Exception {
		ok("SOF_Login", "containername", APP, "pin", PIN);
		// A wrong PIN costs one try, 10 down to 9, and the message states what is left.
		fails(ERR, "验证PIN码失败, 剩余次数: 9", "SOF_Login", "containername", APP, "pin", "000000");
		assertEquals(9, ok("SOF_GetPinRetryCount", "containername", APP).get("retrycount").getAsInt());
		// A login through a container name acts on its application: success there puts the count
		// back to 10.
		ok("SOF_Login", "containername", SM2, "pin", PIN);
		assertEquals(10, ok("SOF_GetPinRetryCount", "containername", APP).get("retrycount").getAsInt());
	}

	@Test
	public void changePassWd() throws Exception {
		// Restored in finally, since every other test logs in with PIN.
		ok("SOF_ChangePassWd", "containername", APP, "oldpasswd", PIN, "newpasswd", "222222");
		try {
			fails(ERR, "验证PIN码失败", "SOF_Login", "containername", APP, "pin", PIN);
			ok("SOF_Login", "containername", APP, "pin", "222222");
		} finally {
			ok("SOF_ChangePassWd", "containername", APP, "oldpasswd", "222222", "newpasswd", PIN);
		}
		ok("SOF_Login", "containername", APP, "pin", PIN);
	}

	@Test
	public void getPinRetryCount() throws Exception {
		JsonObject p = ok("SOF_GetPinRetryCount", "containername", APP);
		assertEquals(10, p.get("maxcount").getAsInt());
		assertEquals(10, p.get("retrycount").getAsInt());
	}

	/**
	 * Parses the filelist array into plain names.
	 */
	List<String> files() throws Exception {
		return Arrays.asList(new Gson().fromJson(ok("SOF_GetFileList", "appath", APP).get("filelist"), String[].class));
	}

	void create(String name, int size) throws Exception {
		ok("SOF_CreateFile", "appath", APP, "filename", name, "size", "" + size, "pin", PIN);
	}

	@Test
	public void getFileList() throws Exception {
		create("list_" + scheme, 8);
		assertTrue(files().contains("list_" + scheme));
		ok("SOF_FileDelete", "appath", APP, "filename", "list_" + scheme, "pin", PIN);
	}

	@Test
	public void createFile() throws Exception {
		create("new_" + scheme, 16);
		assertTrue(files().contains("new_" + scheme));
		// Creating the same name a second time must fail.
		fails(ERR, "创建文件失败", "SOF_CreateFile", "appath", APP, "filename", "new_" + scheme, "size", "16", "pin", PIN);
		ok("SOF_FileDelete", "appath", APP, "filename", "new_" + scheme, "pin", PIN);
	}

	@Test
	public void fileWriteAndRead() throws Exception {
		String f = "rw_" + scheme;
		create(f, 11);
		ok("SOF_FileWrite", "appath", APP, "filename", f, "offset", "0", "content", b64("hello"), "pin", PIN);
		// Writing at offset 6 leaves byte 5 untouched, so reading the 11-byte file gives "hello",
		// a zero byte, "world".
		ok("SOF_FileWrite", "appath", APP, "filename", f, "offset", "6", "content", b64("world"), "pin", PIN);
		String all = ok("SOF_FileRead", "appath", APP, "filename", f).get("content").getAsString();
		assertEquals("hello\0world", new String(Base64.getDecoder().decode(all)));
		// Offset 6 with size 5 reads back only the second write.
		assertEquals(b64("world"), ok("SOF_FileRead", "appath", APP, "filename", f, "offset", "6", "size", "5")
				.get("content").getAsString());
		ok("SOF_FileDelete", "appath", APP, "filename", f, "pin", PIN);
	}

	@Test
	public void fileDelete() throws Exception {
		create("del_" + scheme, 4);
		ok("SOF_FileDelete", "appath", APP, "filename", "del_" + scheme, "pin", PIN);
		assertTrue(!files().contains("del_" + scheme));
		// Deleting a file that is already gone must fail.
		fails(ERR, "删除文件失败", "SOF_FileDelete", "appath", APP, "filename", "del_" + scheme, "pin", PIN);
	}

	@Test
	public void patchFileWriteAndDelete() throws Exception {
		String a = "pa_" + scheme, b = "pb_" + scheme;
		// Each filelist entry is an object with a filename and base64 content; the files are
		// written without a CreateFile first.
		List<Map<String, String>> list = Arrays.asList(Map.of("filename", a, "content", b64("one")),
				Map.of("filename", b, "content", b64("two")));
		ok("SOF_PatchFileWrite", "appath", APP, "pin", PIN, "filelist", list);
		assertEquals(b64("two"), ok("SOF_FileRead", "appath", APP, "filename", b).get("content").getAsString());
		ok("SOF_PatchFileDelete", "appath", APP, "pin", PIN, "filenames", Arrays.asList(a, b));
		assertTrue(!files().contains(a) && !files().contains(b));
	}

	@Test
	public void createContainer() throws Exception {
		ok("SOF_CreateContainer", "appath", APP, "containername", "C_" + scheme, "pin", PIN);
		assertTrue(ok("SOF_GetUserList", new Object[0]).get("certlist").toString().contains(APP + "|C_" + scheme));
		// A new container holds no certificate yet, so export fails.
		fails(ERR, "证书不存在", "SOF_ExportUserCert", "containername", APP + "|C_" + scheme, "type", "1");
	}

	@Test
	public void getUserList() throws Exception {
		JsonArray list = ok("SOF_GetUserList", new Object[0]).getAsJsonArray("certlist");
		for (String con : CONS)
			assertTrue(list.toString().contains("\"" + con + "\""));
	}

	@Test
	public void exportUserCert() throws Exception {
		for (String con : CONS)
			for (int type = 1; type <= 2; type++) {
				// The subject holds the container part after the last '|' plus " sign" or " enc",
				// e.g. "CON1_SM2 sign" for SM2 with type 1.
				X509Certificate c = x509(cert(con, type));
				assertTrue(c.getSubjectX500Principal().getName(), c.getSubjectX500Principal().getName()
						.contains(con.substring(con.lastIndexOf('|') + 1) + (type == 1 ? " sign" : " enc")));
			}
	}

	@Test
	public void getCertInfo() throws Exception {
		for (String con : CONS) {
			X509Certificate c = x509(cert(con, 1));
			// With type 7 the reply carries version, serial, issuer and alg; the serial is
			// compared as lowercase hex, the form BigInteger.toString(16) gives.
			JsonObject p = ok("SOF_GetCertInfo", "cert", cert(con, 1), "type", "7");
			assertEquals("v3", p.get("version").getAsString());
			assertEquals(c.getSerialNumber().toString(16), p.get("serial").getAsString());
			assertTrue(p.get("issuer").getAsString().contains("SKF Test CA"));
			// == holds here because con iterates over the very constants SM2 and RSA.
			assertEquals(con == SM2 ? "SM2" : "RSA", p.get("alg").getAsString());
		}
	}

	@Test
	public void getCertInfoByOid() throws Exception {
		for (String con : CONS) {
			String c = cert(con, 1);
			String v = ok("SOF_GetCertInfoByOid", "cert", c, "oid", "2.5.29.14").get("value").getAsString();
			assertTrue(Arrays.equals(x509(c).getExtensionValue("2.5.29.14"), Base64.getDecoder().decode(v)));
			// An OID the certificate lacks must fail.
			fails(ERR, "证书不存在扩展域", "SOF_GetCertInfoByOid", "cert", c, "oid", "1.2.3.4");
		}
	}

	@Test
	public void signAndVerifyData() throws Exception {
		for (String con : CONS) {
			String sig = ok("SOF_SignData", "containername", con, "indata", "to be signed", "pin", PIN)
					.get("signature").getAsString();
			ok("SOF_VerifySignedData", "cert", cert(con, 1), "indata", "to be signed", "signature", sig);
			// One changed letter in the data must break verification.
			fails(ERR, "验证签名失败", "SOF_VerifySignedData", "cert", cert(con, 1), "indata", "to be signeD",
					"signature", sig);
		}
		// A wrong PIN on signing also costs a retry; the login after it restores the count to 10
		// for later PIN tests.
		fails(ERR, "验证PIN码失败, 剩余次数: 9", "SOF_SignData", "containername", SM2, "indata", "x", "pin", "1");
		ok("SOF_Login", "containername", APP, "pin", PIN);
	}

	@Test
	public void signAndVerifyFile() throws Exception {
		File in = file("signed.txt", "file to be signed\n");
		for (String con : CONS) {
			String sig = ok("SOF_SignFile", "containername", con, "infile", in.getPath(), "pin", PIN)
					.get("signature").getAsString();
			ok("SOF_VerifySignedFile", "cert", cert(con, 1), "infile", in.getPath(), "signature", sig);
			// The same signature checked against a different file must fail.
			fails(ERR, "验证签名失败", "SOF_VerifySignedFile", "cert", cert(con, 1), "infile",
					file("other.txt", "another file\n").getPath(), "signature", sig);
		}
	}

	@Test
	public void encryptAndDecryptData() throws Exception {
		for (String con : CONS)
			for (String text : Arrays.asList("secret 机密", "sixteen byte msg")) {
				String enc = ok("SOF_EncryptData", "cert", cert(con, 2), "indata", text).get("outdata").getAsString();
				assertEquals(text, ok("SOF_DecryptData", "containername", con, "indata", enc, "pin", PIN)
						.get("outdata").getAsString());
				// the envelope's stated lengths cover its padded ciphertext: a standard parser reads all of it
				byte[] raw = Base64.getDecoder().decode(enc);
				assertEquals(raw.length, new ASN1InputStream(raw).readObject().getDEREncoded().length);
			}
	}

	@Test
	public void encryptAndDecryptFile() throws Exception {
		StringBuilder sb = new StringBuilder();
		// 1000 lines of "line i" make 8890 bytes: 1000 times 6 for "line ", the space and the
		// newline, plus 2890 digits.
		for (int i = 0; i < 1000; i++)
			sb.append("line ").append(i).append('\n');
		File in = file("plain.txt", sb.toString());
		for (String con : CONS) {
			// The output paths are reused for each container and filled by the service.
			File enc = file("enc.bin", null), dec = file("dec.txt", null);
			ok("SOF_EncryptFile", "cert", cert(con, 2), "infile", in.getPath(), "outfile", enc.getPath());
			ok("SOF_DecryptFile", "containername", con, "infile", enc.getPath(), "outfile", dec.getPath(), "pin", PIN);
			assertEquals(sb.toString(), new String(Files.readAllBytes(dec.toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void signAndVerifyMessage() throws Exception {
		// Type 0 embeds the message, so verifying needs only the signature; type 1 leaves it out,
		// which makes it shorter, and the message must then come as indata.
		for (String con : Arrays.asList(RSA, SM2)) {
			String attached = ok("SOF_SignMessage", "containername", con, "indata", "message", "type", "0", "pin", PIN)
					.get("signature").getAsString();
			ok("SOF_VerifySignedMessage", "messagedata", attached);
			String detached = ok("SOF_SignMessage", "containername", con, "indata", "message", "type", "1", "pin", PIN)
					.get("signature").getAsString();
			assertTrue(detached.length() < attached.length());
			ok("SOF_VerifySignedMessage", "messagedata", detached, "indata", "message");
			// A changed message fails verification of the detached signature.
			fails(ERR, "验证消息签名失败", "SOF_VerifySignedMessage", "messagedata", detached, "indata", "massage");
		}
	}

	@Test
	public void getP10AndImportCert() throws Exception {
		// Both commands are expected to answer with the unsupported message.
		fails(ERR, "暂不支持", "SOF_GetP10", "containername", SM2);
		fails(ERR, "暂不支持", "SOF_ImportCert", "containername", SM2);
	}

	@Test
	public void unknownCommand() throws Exception {
		// An unknown command still gets a reply that echoes cmd, with its own ret code.
		JsonObject resp = call("SOF_NoSuchCommand", new Object[0]);
		assertEquals(ERR_NOSERVICE, resp.get("ret").getAsInt());
		assertEquals("SOF_NoSuchCommand", WsClient.str(resp, "cmd"));
	}

	@Test
	public void missingParameter() throws Exception {
		// Both a request with no param and one lacking pin are rejected as bad parameters.
		fails(ERR_PARAM, "输入参数错误", "SOF_Login", (Object[]) null);
		fails(ERR_PARAM, "输入参数错误", "SOF_Login", "containername", APP);
	}

	@Test
	public void devicePlugMessage() throws Exception {
		// A new folder under SKF_ROOT shows up as a device and gets a plug event of type 1;
		// deleting it gives type 2.
		File dev = new File(root, "PLUG_" + scheme);
		assertTrue(dev.mkdir());
		assertEquals(1, plugEvent());
		// a device without applications, listed before UKEY0001, does not end the scan
		assertTrue(ok("SOF_GetAppList", new Object[0]).get("applist").toString().contains(APP));
		assertTrue(ok("SOF_GetUserList", new Object[0]).get("certlist").toString().contains(SM2));
		assertTrue(dev.delete());
		assertEquals(2, plugEvent());
	}

	int plugEvent() throws Exception {
		// Waits up to 10 s per frame, drops frames that are not plug events, and returns the first
		// plug event's type, or 0 when none arrives.
		for (JsonObject m; (m = clients.get(scheme).next(10)) != null;)
			if ("SOF_DevicePlugMessage".equals(WsClient.str(m, "cmd"))) {
				System.out.println("< " + m);
				return m.getAsJsonObject("param").get("type").getAsInt();
			}
		return 0;
	}

	/** The three manual programs of package skf, run as their main runs (once, on the ws pass). */
	@Test
	public void skfPrograms() throws Exception {
		if (!scheme.equals("ws"))
			return; // the programs load the library themselves: the scheme plays no part
		// SoftSm2Test must print 130 to 144 hex digits; SignDataTest must print 2048 hex digits
		// and then a DER SEQUENCE, which starts with 30.
		assertTrue(run("skf.SoftSm2Test").matches("(?s)[0-9A-F]{130,144}\\s*"));
		String p7 = run("skf.GenP7SignMessage");
		assertTrue(p7, p7.contains("RSAp7信封") && p7.contains("SM2p7信封"));
		String sig = run("skf.SignDataTest");
		assertTrue(sig, sig.matches("(?s)[0-9A-F]{2048}\\s+30[0-9A-F]{130,142}\\s*"));
	}

	String run(String main) throws Exception {
		// Compiled classes plus the dependency list from target/classpath.txt, joined with ':' as
		// on Unix.
		String cp = "target/classes:" + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
		// JNA loads the native library from the build folder given here, and SKF_ROOT points the
		// program at the same key folder as the service.
		ProcessBuilder pb = new ProcessBuilder("java", "-Djna.library.path=../stubs/skf/build", "-cp", cp, main)
				.redirectErrorStream(true);
		pb.environment().put("SKF_ROOT", root.getPath());
		Process p = pb.start();
		// Reads all output before waitFor, so a full pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("$ java " + main + "\n" + out);
		// Exit code must be 0; the output is shown on failure.
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
