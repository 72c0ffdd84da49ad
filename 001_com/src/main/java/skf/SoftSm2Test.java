/*
 * Signs a fixed three-byte message in software: it registers a JCE provider, generates a 256-bit
 * SM2 key pair and prints the SM3WithSM2 signature as hex.
 */
package skf;

import com.pelteria.jce.provider.JKunitrustProvider;
import com.pelteria.wsocket.common.utils.DataUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;

public class SoftSm2Test {
	
	public static void main(String[] args) throws Exception {
		// The provider must be registered first, or the lookups by provider name below fail.
		Security.addProvider(new JKunitrustProvider());
		KeyPairGenerator kpg=KeyPairGenerator.getInstance("SM2", "JKunitrustJCE");
		kpg.initialize(256);
		KeyPair kp = kpg.generateKeyPair();
		Signature sign = Signature.getInstance("SM3WithSM2","JKunitrustJCE");
		sign.initSign(kp.getPrivate());
		sign.update("123".getBytes());
		byte[] signData = sign.sign();
		System.out.println(DataUtil.bytes2HexStr(signData));
	}

}
