/*
 * Tries each PKCS#11 driver from the library's configuration in turn and returns a KeyStore backed
 * by the first one that configures, logs in and loads. Each attempt builds a fresh SunPKCS11
 * provider from a name and library config text, registers it, and logs in with the handler given
 * through setCallbackHandler, which must therefore be called before getKeyStore to take effect. It
 * then loads the PKCS11 key store. Failures are logged and collected, and the accumulated
 * exception is thrown only when no driver succeeds, including when none is configured.
 */
package br.gov.rs.defensoria.assinador.reader;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Security;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

import org.demoiselle.signer.core.keystore.loader.KeyStoreLoader;
import org.demoiselle.signer.core.keystore.loader.KeyStoreLoaderException;
import org.demoiselle.signer.core.keystore.loader.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the token through the drivers known to the library's configuration (PKCS11_DRIVER among
 * them), configuring SunPKCS11 the Java 9+ way. Without a callback handler the JVM's default one
 * asks for the PIN.
 */
public class Pkcs11KeyStoreLoader implements KeyStoreLoader {

    private final Logger logger = LoggerFactory.getLogger(Pkcs11KeyStoreLoader.class);

    private CallbackHandler callbackHandler;

    @Override
    public KeyStore getKeyStore() {
        KeyStoreLoaderException error = new KeyStoreLoaderException("Nenhum driver PKCS#11 abriu o token.");
        for (Map.Entry<String, String> driver : Configuration.getInstance().getDrivers().entrySet()) {
            try {
                // configure returns a new provider instance, and the leading -- marks the argument
                // as inline config text rather than a file path.
                AuthProvider provider = (AuthProvider) Security.getProvider("SunPKCS11")
                        .configure("--name = " + driver.getKey() + "\nlibrary = " + driver.getValue());
                Security.addProvider(provider);
                provider.login(null, callbackHandler);
                KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
                keyStore.load(null, null);
                return keyStore;
            } catch (Exception e) {
                logger.debug("Driver " + driver.getValue() + " não abriu o token: " + e);
                error.addError(e);
            }
        }
        throw error;
    }

    @Override
    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
