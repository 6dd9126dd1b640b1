/*
 * Loads a PKCS#11 card keystore. It first resolves the driver library, copying a bundled one to a
 * temporary file when the path does not exist, then tries slots 0 through 10 in order. For each
 * slot it installs a freshly configured SunPKCS11 provider under one fixed name and loads a PKCS11
 * keystore with the PIN; the first slot that loads wins. The provider is registered in
 * java.security.Security, so calls to doLoad share global provider state.
 */
package br.gov.rs.defensoria.assinador.reader;

import br.gov.rs.defensoria.assinador.exception.SignException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.Formatter;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs11CardReader extends AbstractCardReader {

    private static final String KEYSTORE_TYPE = "PKCS11";
    private static final String DEFAULT_DRIVER_PATH ="C:\\Windows\\System322\\PKCS11.dll";
    private static final String PKCS11_DRIVER_PATH = "PKCS11_DRIVER_PATH";
    private static final String PROVIDER_CONFIG = "name = %s\nlibrary = %s\nslotListIndex = %s\nshowInfo=true";
    private static final int MAX_SLOTS_TRY = 10;

    private final Logger logger = LoggerFactory.getLogger(Pkcs11CardReader.class);

    @Override
    protected KeyStore doLoad(String pin) throws Exception {

        KeyStore keyStore = null;
        KeyStoreException noTokenError = null;
        Formatter formatter = null;
        String driverPath = getDriverPath();

        logger.info("Caminho do arquivo de driver: " + driverPath);

        logger.info("Inicio do carregamento do driver");
        // From here on driverPath is the configured file's absolute path, or that of the temporary
        // copy when the configured one is missing.
        driverPath = loadDriverFile(driverPath);
        logger.info("Driver carregado");

        // Each slot is tried in turn until a keystore loads
        for (int slot = 0; slot <= MAX_SLOTS_TRY; slot++) {

            try {

                formatter = new Formatter();
                logger.info("Tentando carregar token com SLOT: " + slot);

                // For slot 2 and driver path D this yields four lines: the provider name, "library
                // = D", "slotListIndex = 2" and "showInfo=true".
                String pkcs11ConfigSettings = formatter.format(PROVIDER_CONFIG, "Banrisul", driverPath, slot).toString();
                logger.info("Configurações usadas para carregar keystore:" + pkcs11ConfigSettings);

                logger.info("Instanciando provider");
                // The leading "--" tells SunPKCS11's configure that the argument is the
                // configuration text itself, not a file name.
                Provider autoPKCS11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                // Security.addProvider ignores a provider whose name is already installed, so the
                // one from the previous slot is removed first for the new configuration to take
                // effect.
                Security.removeProvider("SunPKCS11-Banrisul");
                Security.addProvider(autoPKCS11Provider);
                logger.info("Provider adicionado no Security");

            } catch (Exception ex) {
                logger.error("ERRO ao instanciar provider. " + slot, ex);
                // A provider failure skips to the next slot. On the last one, a slot without a
                // token met before is reported instead.
                if (slot == MAX_SLOTS_TRY) throw noTokenError != null ? noTokenError : ex;
                continue;
            }

            try {

                // Only a KeyStoreException moves on to the next slot; any other failure, such as a
                // PIN error, leaves doLoad at once so load can map it.
                keyStore = loadKeyStore(pin);
                break;

            } catch (KeyStoreException e) {
                // No PKCS11 keystore is served: this slot holds no token, so the next one is tried.
                noTokenError = e;
                if (slot == MAX_SLOTS_TRY) throw e;
            } finally {
                formatter.close();
            }
        }
        // Reached only through break, since both catches throw on the last slot, so the keystore
        // returned here is not null.
        return keyStore;
    }

    private String loadDriverFile(String driverPath) throws SignException {
        File driver = new File(driverPath);
        if (!driver.exists()) {
            String model = System.getProperty("sun.arch.data.model");
            // sun.arch.data.model, typically 32 or 64, picks the bundled DLL matching the JVM's
            // bitness.
            InputStream inputStream = Pkcs11CardReader.class.getClassLoader().getResourceAsStream("dll/" + model + "/PKCS11.dll");
            try {
                driver = File.createTempFile("PKCS11", ".dll");
                // The copy is deleted when the JVM exits, so each run extracts it again.
                driver.deleteOnExit();
                FileOutputStream out = new FileOutputStream(driver);
                IOUtils.copy(inputStream, out);
                inputStream.close();
                out.close();
            } catch (IOException e) {
                throw new SignException(e);
            }
        }
        return driver.getAbsolutePath();
    }

    private String getDriverPath() {
        // Lookup order: environment variable, then the system property of the same name, then the
        // built-in default path.
        String content = System.getenv(PKCS11_DRIVER_PATH);
        if (content == null) {
            content = System.getProperty(PKCS11_DRIVER_PATH);
        }
        if (content == null) {
            content = DEFAULT_DRIVER_PATH;
        }
        return content;
    }

    private KeyStore loadKeyStore(String pin) throws Exception {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            logger.info("Criada instância do KeyStore");
            keyStore.load(null, pin.toCharArray());
            logger.info("KeyStore carregado com sucesso!");
        } catch (Exception e) {
            logger.error("ERRO no carregamento do keystore com o SLOT: " + e);
            throw e;
        }
        return keyStore;
    }
}
