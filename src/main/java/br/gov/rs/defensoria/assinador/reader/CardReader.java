/*
 * Contract for a PIN-protected card reader: load opens the card with the PIN and must run first,
 * then chain and key return the selected certificate chain and private key.
 */
package br.gov.rs.defensoria.assinador.reader;

import br.gov.rs.defensoria.assinador.exception.SignException;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public interface CardReader {

    Certificate[] chain(String pin) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;

    PrivateKey key(String pin) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException;

    void load(String pin) throws SignException;
}
