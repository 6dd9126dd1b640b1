/*
 * Tests Pkcs11CardReader built by the Spring bean factory, with TokenReader replaced by a mock and
 * the PIN taken from TOKEN_PIN. A wrong PIN must give SignException code 160. With the right PIN,
 * the reader must expose the certificate read from TOKEN_HOME, a three-certificate chain headed by
 * it, and a private key whose SHA256withRSA signature verifies with that certificate.
 */
package br.gov.rs.defensoria.assinador.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.rs.defensoria.assinador.TokenContextTest;
import br.gov.rs.defensoria.assinador.exception.SignException;

import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.ApplicationContext;

/**
 * The token reader is a mock here: the real one would have logged in to the token already, and
 * a logged-in provider accepts any PIN.
 */
@SpringBootTest
class Pkcs11CardReaderTest {

    @MockBean
    private TokenReader tokenReader;

    @Autowired
    private ApplicationContext context;

    @Test
    void loadOpensTheTokenOnlyWithItsPin() throws Exception {
        // createBean autowires a new instance outside the context's registry, so the reader gets
        // the mocked TokenReader injected.
        Pkcs11CardReader reader = context.getAutowireCapableBeanFactory().createBean(Pkcs11CardReader.class);

        SignException wrongPin = assertThrows(SignException.class, () -> reader.load("0000"));
        assertEquals("160", wrongPin.getCode());
        assertEquals("PIN inválido.", wrongPin.getDescription());

        String pin = System.getenv("TOKEN_PIN");
        reader.load(pin);
        X509Certificate user = TokenContextTest.standInUserCertificate();
        assertEquals(user, reader.getCertificate());
        Certificate[] chain = reader.chain(pin);
        assertEquals(3, chain.length);
        assertEquals(user, chain[0]);

        // Signing and then verifying the same three bytes ties the returned key to the
        // certificate's public key.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(reader.key(pin));
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(user);
        signature.update(new byte[] {1, 2, 3});
        assertTrue(signature.verify(signed));
    }
}
