/*
 * Opens a PIN-protected card keystore and keeps the alias chosen by CertificateService, so chain,
 * key and getCertificate can later read that entry. Subclasses only supply doLoad. load maps every
 * failure to a SignException with a user-facing code, such as 160 for a wrong PIN, 164 for a
 * blocked card and 50 for a missing reader. load must succeed before the other methods are called,
 * as keyStore stays null until then.
 */
package br.gov.rs.defensoria.assinador.reader;

import br.gov.rs.defensoria.assinador.exception.SignException;
import br.gov.rs.defensoria.assinador.service.CertificateService;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public abstract class AbstractCardReader implements CardReader {

    @Autowired
    private CertificateService certificateService;

    private final Logger logger = LoggerFactory.getLogger(AbstractCardReader.class);

    protected KeyStore keyStore;

    /**
     * Empty until the first load picks an entry.
     */
    private String alias = "";

    @Override
    public void load(String pin) throws SignException {
        try {
            logger.info("Carregando keystore do cartão");
            keyStore = doLoad(pin);
            logger.info("Selecionando certificado do Banrisul");
            alias = certificateService.getValidAlias(keyStore);
            logger.info("Certificado selecionado com sucesso");
        } catch (KeyStoreException e) {
            logger.error("Erro na leitura do cartão", e);
            throw new SignException("500","Erro na leitura do cartão. Tente novamente em alguns segundos e certifique-se de que o cartão está bem conectado.", e);
        } catch (NoSuchAlgorithmException e) {
            logger.error("NoSuchAlgorithmException", e);
            throw new SignException(e);
        } catch (CertificateParsingException e) {
            logger.error("Erro devido a versão do java entre 1.121 e 1.131b32", e);
            throw new SignException("51", "Erro na leitura do certificado. Solicite ao suporte a atualização do seu java para a versão 8.131b33 ou superior.", e);
        } catch (CertificateException e) {
            logger.error("CertificateException", e);
            throw new SignException(e);
        } catch (IOException e) {
            logger.error("IOException. Tentando verificar motivo do erro.");
            // The cause decides the code: FailedLoginException or UnrecoverableKeyException gives
            // 160, any other LoginException gives 164, and anything else gives a code-less
            // SignException.
            if (e.getCause() instanceof FailedLoginException || e.getCause() instanceof UnrecoverableKeyException) {
                logger.error("PIN inválido", e);
                throw new SignException("160","PIN inválido.", e);
            } else if (e.getCause() instanceof LoginException) {
                logger.error("Cartão bloqueado", e);
                throw new SignException("164", "Seu cartão está bloqueado.", e);
            } else {
                logger.error("Erro desconhecido de I/O", e);
                throw new SignException(e);
            }
        } catch (ProviderException e) {
            logger.error("ProviderException. Tentando verificar motivo do erro.");
            // A ProviderException whose cause is a PKCS11Exception yields code 50; other provider
            // errors carry no code.
            if (e.getCause() instanceof PKCS11Exception) {
                logger.error("Leitora de cartão removida ou não está instalada corretamente.", e);
                throw new SignException("50", "A leitora de cartão foi removida ou não está instalada corretamente.", e);
            } else {
                logger.error("Erro de ProviderException desconhecido.", e);
                throw new SignException(e);
            }
        } catch (Exception e) {
            // Any other failure, including one raised from doLoad, is wrapped without a code.
            logger.error("Erro desconhecido.", e);
            throw new SignException(e);
        }
    }

    protected abstract KeyStore doLoad(String pin) throws Exception;

    @Override
    public Certificate[] chain(String pin) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The pin argument is not used here; the chain comes from the alias picked during load.
        return keyStore.getCertificateChain(alias);
    }

    @Override
    public PrivateKey key(String pin) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // The PIN is reused as the key password for the selected entry.
        return (PrivateKey) keyStore.getKey(alias, pin.toCharArray());
    }

    public X509Certificate getCertificate() throws KeyStoreException {
        return (X509Certificate) keyStore.getCertificate(alias);
    }

}
