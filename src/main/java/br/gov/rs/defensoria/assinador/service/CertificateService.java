/*
 * Finds the first key store alias whose certificate can sign: not from the issuer matched by
 * isBanrisul, with digital signature and key encipherment usage, and not past its end date. When
 * none passes, the CertificateException message depends on an instance flag that the expiry check
 * sets.
 */
package br.gov.rs.defensoria.assinador.service;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.springframework.stereotype.Service;

@Service
public class CertificateService {

    /**
     * Positions in the KeyUsage array from getKeyUsage, in the X.509 bit order.
     */
    private static final int DIGITAL_SIGNATURE = 0;
    private static final int KEY_ENCIPHERMENT = 2;
    /**
     * Set to true by isExpired and read by getValidAlias to pick the error message.
     */
    private boolean hasExpiredCertificate = false;

    public String getValidAlias(KeyStore keyStore) throws CertificateException, KeyStoreException {

        for(Enumeration<String> aliases = keyStore.aliases() ; aliases.hasMoreElements() ; ){
            String aliasTemp = aliases.nextElement();

            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(aliasTemp);

            if(this.isValid(certificate)){
                return aliasTemp;
            }
        }

        // Reached only when no alias passed; the flag chooses between the expired and the generic
        // message.
        if(hasExpiredCertificate) {
            throw new CertificateException("Seu certificado está vencido.");
        } else {
            throw new CertificateException("Não foi encontrado nenhum certificado apto para a assinatura no seu cartão.");
        }
    }

    /**
     * The checks short-circuit, so the expiry check, and the flag it sets, runs only for
     * certificates that already passed the issuer and usage checks.
     */
    private boolean isValid(X509Certificate certificate) {
        return  !isBanrisul(certificate) &&
                isForDigitalSignature(certificate) &&
                !isExpired(certificate) ;
    }

    private boolean isForDigitalSignature(X509Certificate certificate) {
        // Certificados sem a extensão KeyUsage não servem para assinatura
        boolean[] keyUsage = certificate.getKeyUsage();
        if (keyUsage == null) {
            return false;
        }
        // Both bits must be set; a certificate with only digital signature is rejected.
        return keyUsage[DIGITAL_SIGNATURE] &&
                keyUsage[KEY_ENCIPHERMENT];
    }

    private boolean isExpired(X509Certificate certificate){
        Date now = new Date();
        if(now.after(certificate.getNotAfter())){
            this.hasExpiredCertificate = true;
            return true;
        }
        return false;
    }

    private boolean isBanrisul(X509Certificate certificate){
        return certificate.getIssuerDN().getName().indexOf("Banrisul") > 0;
    }

}
