/*
 * Token reader that opens its keystore while the object is constructed and, on each chain or key
 * call, asks CertificateService for the alias to read. Because the keystore loads during
 * construction, a missing token makes new Pkcs11TokenReader() throw, which AssinadorApplication
 * turns into a tray error and exit.
 */
package br.gov.rs.defensoria.assinador.reader;

import br.gov.rs.defensoria.assinador.service.CertificateService;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.demoiselle.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Pkcs11TokenReader extends AbstractTokenReader{

    private final Logger logger = LoggerFactory.getLogger(Pkcs11TokenReader.class);

    /**
     * super.loadKeyStore() calls AbstractTokenReader's version, which logs before rethrowing, not
     * the override below.
     */
    KeyStore keyStore = super.loadKeyStore();

    @Autowired
    CertificateService certificateService;

    @Override
    public Certificate[] chain() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        return keyStore.getCertificateChain(certificateService.getValidAlias(keyStore));
    }

    @Override
    public PrivateKey key() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The key is fetched with a null password.
        return (PrivateKey) keyStore.getKey(certificateService.getValidAlias(keyStore), null);
    }

    @Override
    protected KeyStore loadKeyStore() {
        return KeyStoreLoaderFactory.factoryKeyStoreLoader(Pkcs11KeyStoreLoader.class).getKeyStore();
    }
}
