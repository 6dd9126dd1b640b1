package br.gov.rs.defensoria.assinador;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The application's context on the stand-in token (stubs/token.sh). The PIN is typed at the
 * TextCallbackHandler's prompt, as a user types it, before the context opens the token.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class TokenContextTest {

    @Autowired
    protected MockMvc mvc;

    @BeforeAll
    static void typePin() {
        System.setIn(new ByteArrayInputStream((System.getenv("TOKEN_PIN") + "\n").getBytes()));
    }

    public static X509Certificate standInUserCertificate() throws Exception {
        try (InputStream in = new FileInputStream(System.getenv("TOKEN_HOME") + "/usuario.der")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
