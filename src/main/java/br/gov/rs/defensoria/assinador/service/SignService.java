/*
 * Signs Base64 content with the key and certificate chain read through tokenReader, producing an
 * attached CAdES signature returned as Base64 in a Signed. Each call builds a new PKCS7 signer,
 * loads the key and chain into it, sets the policy and SHA-256 with RSA, then signs. Every checked
 * key store, certificate and I/O failure is logged and wrapped in SignException.
 */
package br.gov.rs.defensoria.assinador.service;

import br.gov.rs.defensoria.assinador.entity.Sign;
import br.gov.rs.defensoria.assinador.entity.Signed;
import br.gov.rs.defensoria.assinador.exception.SignException;
import br.gov.rs.defensoria.assinador.reader.TokenReader;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.demoiselle.signer.policy.engine.factory.PolicyFactory;
import org.demoiselle.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.demoiselle.signer.policy.impl.cades.factory.PKCS7Factory;
import org.demoiselle.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

@Service("signService")
public class SignService {

    private TokenReader tokenReader;

    private SignValidator signValidator;

    @Autowired
    public SignService(final TokenReader tokenReader, final SignValidator signValidator) {

        this.tokenReader = tokenReader;

        this.signValidator = signValidator;

    }

    private final Logger logger = LoggerFactory.getLogger(SignService.class);

    /**
     * Synchronized on this bean, so concurrent requests run one after another through tokenReader
     * and the signer.
     */
    public synchronized Signed sign(Sign sign) throws SignException {

        try {

            logger.info("Validando parâmetros.");
            // SignValidator.validate has an empty body, so nothing is rejected here.
            this.signValidator.validate(sign);

            logger.info("Inicializando assinador PKCS7");
            // A new signer per call keeps the certificates, key and policy of one request out of
            // the next.
            PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();

            logger.info("Obtendo chave privada do cartão");
            PrivateKey privateKey = tokenReader.key();

            logger.info("Obtendo cadeia de certificados do cartão");
            Certificate[] certificateChain = tokenReader.chain();

            logger.info("Definindo cadeia de certificados no assinador");
            signer.setCertificates(certificateChain);

            logger.info("Definindo chave privada no assinador");
            signer.setPrivateKey(privateKey);

            logger.info("Definindo método de assinatura CAdES no assinador");
            signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_2);

            logger.info("Definindo algorítmo de criptografia SHA-256 RSA no assinador");
            // SHA256withRSA needs the private key from the token to be an RSA key.
            signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);

            logger.info("Preparando conteúdo para ser assinado");
            // Invalid Base64 makes decodeFromString throw IllegalArgumentException, which none of
            // the catch blocks handle, so it leaves sign unwrapped.
            byte[] content = Base64Utils.decodeFromString(sign.getContent());

            logger.info("Assinando conteúdo");
            // An attached signature embeds the decoded content in the PKCS7 output, so
            // signedContent holds both the content and the signature.
            byte[] signedContent = signer.doAttachedSign(content);

            logger.info("Retornando conteúdo assinado");
            Signed signed = new Signed();
            // Encoded back to Base64 so the caller gets text in the same form it sent.
            signed.setSignedContent(Base64Utils.encodeToString(signedContent));

            return signed;

        } catch (KeyStoreException e) {

            logger.error("KeyStoreException", e);

            // The original exception is kept as the cause; the catch blocks differ only in the
            // logged label.
            throw new SignException(e);

        } catch (NoSuchAlgorithmException e) {

            logger.error("NoSuchAlgorithmException", e);

            throw new SignException(e);

        } catch (CertificateException e) {

            logger.error("CertificateException", e);

            throw new SignException(e);

        } catch (IOException e) {

            logger.error("IOException", e);

            throw new SignException(e);

        } catch (UnrecoverableKeyException e) {

            logger.error("UnrecoverableKeyException", e);

            throw new SignException(e);

        }

    }

}
