/*
 * Wraps a signature value supplied as hex, together with its source bytes, into a PKCS#7/CMS
 * signed-data structure and prints the DER encoding as hex, once for an RSA certificate and once
 * for an SM2 certificate. Both methods follow the same steps: parse a fixed certificate, build a
 * CMSProcessableExSign from the given signature and source, register the certificate as signer
 * with a digest OID, embed the certificate through a Collection CertStore, then generate and
 * encode. The two paths differ only in the digest OID and the content-type constant. main must
 * register the JKunitrustJCE provider before either method runs, because both look it up by name.
 */
package skf;

import com.pelteria.cms.CMSProcessableExSign;
import org.bouncycastle.cms.CMSSignedData;
import com.pelteria.cms.CMSSignedDataGenerator;
import com.pelteria.cms.CMSSignedGenerator;
import com.pelteria.jce.provider.JKunitrustProvider;
import com.pelteria.wsocket.common.utils.CertUtils;
import com.pelteria.wsocket.common.utils.DataUtil;

import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class GenP7SignMessage {


    /**
     * RSA path. It pairs DIGEST_SHA256 with the DATA content type. The signature bytes are taken
     * as given and never computed here, so the output is only as valid as the hex pair it is fed.
     */
    public void genRsaSignInfo() throws Exception {
        //证书
        byte[] cert_data = DataUtil.hexStr2Bytes("30820306308201EEA003020102020200FB300D06092A864886F70D01010B050030193117301506035504030C0E5445535420525341204341204732301E170D3230303430313039303935395A170D3231303430313039303935395A30173115301306035504030C0C776562736F636B657452534130820122300D06092A864886F70D01010105000382010F003082010A0282010100A0EF34216F2A1991636977BBCF506D8F51B572BCCAEDA8C559FE50F27302C7553700BD8BDF80ED82D23FE976B87425EA4F77966AAA1F77A5339C3AC567CE4BF63F44718E3ED100DF82347191C6444325738A3E8635CB07BB4A572ACBC927ADFBA05631FC0F4397E2ED11D96D8522F3FCBA9871136ABD47E853B75DFB2DDD8B27D016028E3E568C589290FD0A9FFDD4CEDE8C0A605C45D84E0FD2CBC8277530D27097EAAC7259A1DF0CF3D547DD0CDD518EB47BBA8E25EA269DF4405A32EFB02A18D60B452A0B9BCB6C8C7E514D8AB639CD438695EA26A475AD54AACA552E41DD03D7FA8EEEF7E07EA26850E3AB809B1C803824A670CBACAF9C861C7E818B5A0D0203010001A35A305830090603551D1304023000301F0603551D2304183016801465F63F0C551AFA0AE0D2822E1DB46A968F231B54301D0603551D0E04160414AFB41B0417666A0E8DB000C9D4092BC53EBAC5EF300B0603551D0F0404030203E8300D06092A864886F70D01010B050003820101000B139DBE04FC0C653E3FD3E376AC657DED08CD2650BA3A970A141DA5ABB3A31BD959586F2BBCB66A3A3F47B526E05799B76352026373FC65C5EA1A3E180F068D782D67AEA2D8DE2D02599A0A3F247C7C4E3BE70A9170BBE5B7EC54947A5D9FB8FA7C99CD4BFE62790BABCD8762871FFDE98E8C462E237A880630C65016CF5BFB773B9BF1F09E8D30D94A168E072DC6D6A4A6C80C32B1FDFEA84177BF6129E9C68157C7E9FC2E6A45910E06AB04B06D0F39EE4D8F308CD93FF25580AA92C89F04F76A1B13034BCB2CE53B065BF85A9EE8AE022EA16FA95BCB69FEE245873864BC266BA9E25C561C3920D1B7EA05FD9B9908DA75C711EFFB7F4058FD14C2CC1267");
        X509Certificate cert = CertUtils.builder(cert_data);
        System.out.println("证书主题: " + cert.getSubjectDN().toString());

        byte[] source = DataUtil.hexStr2Bytes("74657374");
        byte[] p1Sign = DataUtil.hexStr2Bytes("1EFDE32803E9197CBE80967ED80DC78ACADA8F35A88E331541DA72EB3FABE8E739F7BE55C261882C1C275EC4FD3CA2A9A380F068DC369D6881FB798231FAB6B14C53F3EAFEC62D10130F6A47E3208E21E0AFE0588E116E9E64E580162428C508293EA2510F7FABC5C76073E67D8E35EB18772203C9492D83EECAF1A7235ACA908AEED565AF8EAF2402183787734AB4BC9E15ECC3BFCAB23CD88CA2A78E31F14F5C77DA642D611688BECE584B341AF20017B47EE02290CD7085904F2FE1149BF0DB3529F143466DB4C13BA9A5310D7C4896129C149C62C640BB6F049F193DC495484A83C294664C3FB80F8D255D9E2AC8221CEFD5D6C682D50DADED3526538D75");

        // The generator receives the finished signature together with the source through this
        // object, so no private key is involved anywhere in this class.
        CMSProcessableExSign msg = new CMSProcessableExSign(p1Sign, source);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        String algOID = CMSSignedGenerator.DIGEST_SHA256;
        // Registers this certificate as the single signer. The digest OID chosen here is the one
        // recorded for that signer, so it has to match how the supplied signature was produced.
        generator.addSigner(cert, algOID, null, null);
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(cert);

        // Adds the signer certificate to the certificate set of the output. Because the store is
        // requested from a named provider, getInstance throws NoSuchProviderException unless that
        // provider is already registered, which main does first.
        CertStore certs = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(certList), "JKunitrustJCE");
        generator.addCertificatesAndCRLs(certs);
        // Uses the same provider name as the CertStore, so both steps resolve to the registered
        // JKunitrustJCE provider.
        CMSSignedData s = generator.generate(CMSSignedGenerator.DATA, msg, false,
                "JKunitrustJCE");
        // Encodes the outer ContentInfo, which is the complete PKCS#7 message, and not just the
        // inner signed-data content.
        byte[] r = s.getContentInfo().getDEREncoded();
        System.out.println(DataUtil.bytes2HexStr(r));
    }

    /**
     * SM2 path. It mirrors genRsaSignInfo step for step, with only the digest OID and content type
     * swapped.
     */
    public void genSM2SignInfo() throws Exception {
        //证书
        byte[] cert_data = DataUtil.hexStr2Bytes("3082017D30820122A003020102020200FA300C06082A811CCF55018375050030193117301506035504030C0E5445535420534D32204341204733301E170D3230303430313033313431335A170D3231303430313033313431335A30173115301306035504030C0C776562736F636B6574534D323059301306072A8648CE3D020106082A811CCF5501822D034200040710A493DB781E833542D5B420DE3837E17BA801083A1165C746CBFB7BC6C8F338EE2F4524093E04FFFCF844B380235B9EAFD8A0C129DEE46AE4632CBC78D9F5A35A305830090603551D1304023000301F0603551D23041830168014AA85E88CBF7B54D3DF1C6EDB98B658C0C502CA0D301D0603551D0E04160414C6E957F6F3D43893F3EF16991B7C077DC071F6E4300B0603551D0F0404030203E8300C06082A811CCF5501837505000347003044022066C3ACFABBE7E207F884FCC71340F367030E13D9AAEA5C5F0945BD468AD562EC02205DA3D760FC0AA3671241B2A4C91EC287DBEDBD3AF5B1F516DAD4C4572CC8A958");
        X509Certificate cert = CertUtils.builder(cert_data);
        System.out.println("证书主题: " + cert.getSubjectDN().toString());

        byte[] source = DataUtil.hexStr2Bytes("74657374");
        byte[] p1Sign = DataUtil.hexStr2Bytes("3044022016125D6AD46BA5FB399C4174DEA775C2BCBFE673B4BCF75C6DBB1BB884D613FE0220759F03AA4E1B572870BB292A209766C50C5C9D9181AED1066BA1D1C1BFE46562");

        CMSProcessableExSign msg = new CMSProcessableExSign(p1Sign, source);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // DIGEST_SM3 replaces SHA-256 so that the recorded digest algorithm fits the SM2
        // certificate and signature.
        String algOID = CMSSignedGenerator.DIGEST_SM3;
        generator.addSigner(cert, algOID, null, null);
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(cert);

        CertStore certs = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(certList), "JKunitrustJCE");
        generator.addCertificatesAndCRLs(certs);
        // GM_DATA replaces DATA here, which selects the content-type constant used for the SM2
        // message.
        CMSSignedData s = generator.generate(CMSSignedGenerator.GM_DATA, msg, false,
                "JKunitrustJCE");
        byte[] r = s.getContentInfo().getDEREncoded();
        System.out.println(DataUtil.bytes2HexStr(r));
    }

    public static void main(String[] args) throws Exception {
        // Must run before both generator calls, since their CertStore and generate steps look this
        // provider up by its name.
        Security.addProvider(new JKunitrustProvider());

        GenP7SignMessage gen = new GenP7SignMessage();

        System.out.println("\nRSAp7信封");
        gen.genRsaSignInfo();

        System.out.println("\nSM2p7信封");
        gen.genSM2SignInfo();
    }
}
