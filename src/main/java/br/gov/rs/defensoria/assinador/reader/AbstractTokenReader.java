/*
 * Base for PIN-less token readers. chain and key default to an empty array and null, and
 * loadKeyStore obtains a keystore from the Demoiselle signer's KeyStoreLoaderFactory using
 * Pkcs11KeyStoreLoader. Subclasses override chain and key to read from the keystore they load.
 */
package br.gov.rs.defensoria.assinador.reader;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.demoiselle.signer.core.keystore.loader.KeyStoreLoaderException;
import org.demoiselle.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTokenReader implements TokenReader {

    private final Logger logger = LoggerFactory.getLogger(AbstractTokenReader.class);

    @Override
    public Certificate[] chain() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // Returns an empty array rather than null, so callers can iterate without a check.
        return new Certificate[0];
    }

    @Override
    public PrivateKey key() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        return null;
    }

    protected KeyStore loadKeyStore() {
        try {
            // A loader failure is logged and rethrown unchanged, so a caller such as a constructor
            // sees the original KeyStoreLoaderException.
            return KeyStoreLoaderFactory.factoryKeyStoreLoader(Pkcs11KeyStoreLoader.class).getKeyStore();
        } catch (KeyStoreLoaderException e) {
            logger.error("ERRO no carregamento do keystore com o SLOT: " + e);
            throw e;
        }
    }
}
