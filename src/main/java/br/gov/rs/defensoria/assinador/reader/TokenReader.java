/*
 * Contract for reading the signing certificate chain and private key from a token, with no PIN
 * passed to either method.
 */
package br.gov.rs.defensoria.assinador.reader;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public interface TokenReader {

    Certificate[] chain() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;

    PrivateKey key() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

}
