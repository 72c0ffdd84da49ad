package com.pelteria.wsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.internal.LinkedTreeMap;
import com.pelteria.asn1.cms.CMSObjectIdentifiers;
import com.pelteria.cms.CMSProcessableExSign;
import com.pelteria.cms.CMSSignedDataGenerator;
import com.pelteria.cms.CMSSignedGenerator;
import com.pelteria.wsocket.action.DeviceChangeEvent;
import com.pelteria.wsocket.bean.DeviceEvent;
import com.pelteria.wsocket.bean.Request;
import com.pelteria.wsocket.bean.Response;
import com.pelteria.wsocket.common.utils.Constants;
import com.pelteria.wsocket.common.utils.GsonUtil;
import com.pelteria.wsocket.common.utils.StrUtils;
import com.pelteria.wsocket.service.UkeyService;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/** Rules the commands rest on, without the service. */
public class RulesTest {

	@Test
	public void paramsAreStringsListsAndMaps() {
		Request req = GsonUtil.GsonToBean("{\"cmd\":\"SOF_X\",\"param\":{\"len\":\"16\",\"filenames\":[\"a\"],"
				+ "\"filelist\":[{\"filename\":\"a\",\"content\":\"AQ==\"}]}}", Request.class);
		assertEquals("SOF_X", req.getCmd());
		assertEquals("16", req.getParam().get("len"));
		assertEquals(List.of("a"), req.getParam().get("filenames"));
		assertTrue(((List<?>) req.getParam().get("filelist")).get(0) instanceof LinkedTreeMap);
		assertEquals("{\"cmd\":\"SOF_X\",\"ret\":184549378,\"msg\":\"m\"}", GsonUtil.GsonString(new Response(184549378, "m", "SOF_X")));
	}

	@Test
	public void blankAndInteger() {
		assertTrue(StrUtils.isBlank(null) && StrUtils.isBlank(" ") && !StrUtils.isBlank("a"));
		assertTrue(StrUtils.isInteger("12") && StrUtils.isInteger("-1"));
		assertFalse(StrUtils.isInteger(null) || StrUtils.isInteger("") || StrUtils.isInteger(" 1") || StrUtils.isInteger("1.0"));
	}

	/** A device-held signature (here a software one) goes into signed-data that BouncyCastle verifies. */
	@Test
	public void signedDataAroundReadySignature() throws Exception {
		assertEquals("1.2.156.10197.6.1.4.2.1", CMSSignedGenerator.GM_DATA);
		assertEquals(CMSSignedGenerator.GM_DATA, CMSObjectIdentifiers.gm_data.getId());
		assertEquals("1.2.156.10197.1.401", CMSSignedGenerator.DIGEST_SM3);
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
		cg.setSerialNumber(BigInteger.TEN);
		cg.setIssuerDN(new X500Principal("CN=t"));
		cg.setSubjectDN(new X500Principal("CN=t"));
		cg.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		cg.setNotAfter(new Date(System.currentTimeMillis() + 60000));
		cg.setPublicKey(kp.getPublic());
		cg.setSignatureAlgorithm("SHA256WithRSAEncryption");
		X509Certificate cert = cg.generate(kp.getPrivate(), "BC");
		byte[] data = "content".getBytes();
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(kp.getPrivate());
		s.update(data);
		byte[] sig = s.sign();
		for (boolean encapsulate : new boolean[] { true, false }) {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSigner(cert, CMSSignedGenerator.DIGEST_SHA256, null, null);
			gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Collections.singletonList(cert))));
			byte[] p7 = gen.generate(CMSSignedGenerator.DATA, new CMSProcessableExSign(sig, data), encapsulate, "BC")
					.getContentInfo().getDEREncoded();
			CMSSignedData sd = encapsulate ? new CMSSignedData(p7) : new CMSSignedData(new CMSProcessableByteArray(data), p7);
			SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
			assertEquals(1, sd.getCertificatesAndCRLs("Collection", "BC").getCertificates(si.getSID()).size());
			assertTrue(si.verify(kp.getPublic(), "BC"));
			si = (SignerInformation) new CMSSignedData(new CMSProcessableByteArray("other".getBytes()), p7)
					.getSignerInfos().getSigners().iterator().next();
			assertFalse(si.verify(kp.getPublic(), "BC"));
		}
	}

	/** A plug event goes to every open channel and drops the closed ones. */
	@Test
	public void plugEventToAllClients() throws Exception {
		DeviceEvent[] seen = new DeviceEvent[1];
		Constants.SERVICE = (UkeyService) Proxy.newProxyInstance(UkeyService.class.getClassLoader(),
				new Class<?>[] { UkeyService.class }, (p, m, a) -> {
					if (seen[0] != null)
						throw new IllegalStateException("stop");
					seen[0] = (DeviceEvent) a[0];
					seen[0].setType(2);
					return null;
				});
		EmbeddedChannel open = new EmbeddedChannel();
		Constants.allChannel.put("open", open);
		for (int i = 0; i < 4; i++) {
			EmbeddedChannel closed = new EmbeddedChannel();
			closed.close();
			Constants.allChannel.put("closed" + i, closed);
		}
		try {
			new DeviceChangeEvent().run();
		} catch (IllegalStateException e) {
			assertEquals("stop", e.getMessage());
		}
		assertEquals(Collections.singleton("open"), Constants.allChannel.keySet());
		assertEquals("{\"cmd\":\"SOF_DevicePlugMessage\",\"param\":{\"type\":2},\"ret\":0}",
				((TextWebSocketFrame) open.readOutbound()).text());
	}
}
