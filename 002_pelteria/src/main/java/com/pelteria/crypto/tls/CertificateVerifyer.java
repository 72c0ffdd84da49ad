package com.pelteria.crypto.tls;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 一个简单的证书校验器.
 */
public interface CertificateVerifyer
{

    /**
     * 对给出的根证书链进行校验.
     * 
     * @param certs 根证书链
     * @return 返回true校验成功,否则校验失败.
     */
    public boolean isValid(X509CertificateStructure[] certs);

}
