/*
 * Tests CertificateService.getValidAlias on in-memory PKCS12 stores filled with self-signed
 * certificates built with Bouncy Castle. All certificates share one RSA key pair and differ only
 * in issuer, expiry and key usage, so each rejection traces to one field. The cases cover skipping
 * unfit entries, failing when none fits, and reporting an expired certificate.
 */
package br.gov.rs.defensoria.assinador.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertificateServiceTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final KeyUsage BOTH = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
    /**
     * FUTURE is fixed one day ahead when the class loads, so certificates valid until then do not
     * expire during the run.
     */
    private static final Date FUTURE = new Date(System.currentTimeMillis() + DAY);

    private final KeyPair keys;

    CertificateServiceTest() throws Exception {
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /**
     * Validity always starts two days back; a null usage omits the keyUsage extension, and a given
     * usage is marked critical.
     */
    private X509Certificate certificate(String issuer, Date notAfter, KeyUsage usage) throws Exception {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 2 * DAY), notAfter, new X500Name("CN=Titular"), keys.getPublic());
        if (usage != null) {
            builder.addExtension(Extension.keyUsage, true, usage);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /**
     * Aliases follow argument order as c0, c1 and so on, which lets the test name the expected
     * alias.
     */
    private KeyStore keyStore(X509Certificate... certificates) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        for (int i = 0; i < certificates.length; i++) {
            keyStore.setCertificateEntry("c" + i, certificates[i]);
        }
        return keyStore;
    }

    @Test
    void getValidAliasSkipsUnfitCertificates() throws Exception {
        // Each unfit entry breaks one rule while the rest fit: the first has an issuer the service
        // must reject, then come one with no key usage and two with only one of the two usage
        // bits.
        X509Certificate[] unfit = {
                certificate("CN=AC Banrisul", FUTURE, BOTH),
                certificate("CN=AC", FUTURE, null),
                certificate("CN=AC", FUTURE, new KeyUsage(KeyUsage.digitalSignature)),
                certificate("CN=AC", FUTURE, new KeyUsage(KeyUsage.keyEncipherment)) };
        X509Certificate fit = certificate("CN=AC", FUTURE, BOTH);

        // Entries c0 to c3 are unfit, so the first fit copy gives c4 rather than its duplicate c5.
        assertEquals("c4", new CertificateService().getValidAlias(keyStore(unfit[0], unfit[1], unfit[2], unfit[3], fit, fit)));
        assertEquals("Não foi encontrado nenhum certificado apto para a assinatura no seu cartão.",
                assertThrows(CertificateException.class, () -> new CertificateService().getValidAlias(keyStore(unfit))).getMessage());
        // A lone certificate that expired a day ago must yield the expiry message rather than the
        // none-found one.
        assertEquals("Seu certificado está vencido.", assertThrows(CertificateException.class,
                () -> new CertificateService().getValidAlias(keyStore(certificate("CN=AC", new Date(System.currentTimeMillis() - DAY), BOTH)))).getMessage());
    }
}
