/*
 * Checks application-level behaviour on the token-backed Spring context inherited from
 * TokenContextTest: the /version body, CORS preflight on /sign, the tray's close item, and
 * start-up without a token driver. The close item is checked by turning System.exit into an
 * exception with a throwing SecurityManager. The missing-token case runs the application in a
 * separate JVM so that its exit code can be read.
 */
package br.gov.rs.defensoria.assinador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.gov.rs.defensoria.assinador.service.SystemTrayService;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AssinadorApplicationTest extends TokenContextTest {

    @Autowired
    private SystemTrayService tray;

    @Test
    void versionReportsBuildCommitAndRunningJvm() throws Exception {
        // Expects version and javaVersion to equal the test JVM's system properties, and commitId
        // to be a 40-character lowercase hex hash.
        mvc.perform(get("/version"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.version").value(System.getProperty("project.version")))
                .andExpect(jsonPath("$.commitId").value(matchesPattern("[0-9a-f]{40}")))
                .andExpect(jsonPath("$.javaVersion").value(System.getProperty("java.runtime.version")));
    }

    @Test
    void corsAllowsOnlyConfiguredOrigins() throws Exception {
        // A preflight from a listed origin gets 200 and an echo of that origin; one from an
        // unlisted origin gets 403 and no allow header.
        mvc.perform(options("/sign").header("Origin", "https://localhost").header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "https://localhost"));
        mvc.perform(options("/sign").header("Origin", "http://outro.example").header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isForbidden())
                .andExpect(header().doesNotExist("Access-Control-Allow-Origin"));
    }

    @Test
    void trayMenuFecharExitsWithStatusZero() {
        MenuItem fechar = tray.getPopupMenu().getItem(0);
        assertEquals("Fechar", fechar.getLabel());
        // The empty checkPermission lets installing this manager allow everything else, and only
        // checkExit throws, so System.exit becomes an exception whose message carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class, () -> {
                for (ActionListener listener : fechar.getActionListeners()) {
                    listener.actionPerformed(new ActionEvent(fechar, ActionEvent.ACTION_PERFORMED, fechar.getLabel()));
                }
            });
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removes the manager even when an assertion fails, so later tests in the same JVM run
            // without it.
            System.setSecurityManager(null);
        }
    }

    @Test
    void startWithoutTokenExitsWithStatusOne() throws Exception {
        // The child JVM gets the test classpath and an export of the internal PKCS#11 wrapper
        // package.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), AssinadorApplication.class.getName());
        // With PKCS11_DRIVER removed from its environment, the child is expected to stop with
        // status 1.
        builder.environment().remove("PKCS11_DRIVER");
        Process process = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "did not exit");
            assertEquals(1, process.exitValue());
        } finally {
            // Kills the child if it outlived the 60-second wait; this does nothing once it has
            // already exited.
            process.destroyForcibly();
        }
    }
}
