/*
 * Starts the Spring web application with AWT left enabled and defines two beans: the token reader
 * used for signing and the CORS setup for every path. The token reader is created while the
 * context starts. If it cannot be opened, a tray error is shown and the process exits with status
 * 1, so the server does not start without a token. Allowed origins come from the comma-separated
 * cors.allowed-origins property.
 */
package br.gov.rs.defensoria.assinador;

import br.gov.rs.defensoria.assinador.reader.Pkcs11TokenReader;
import br.gov.rs.defensoria.assinador.reader.TokenReader;
import br.gov.rs.defensoria.assinador.service.SystemTrayService;

import java.awt.TrayIcon;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableAutoConfiguration
@SpringBootApplication
@EnableWebMvc
public class AssinadorApplication {

    @Value("${cors.allowed-origins}")
    private String allowedOrigins;

    @Autowired
    private SystemTrayService tray;

    public static void main(String[] args) {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(AssinadorApplication.class);
        // Spring Boot runs headless by default; turning that off lets SystemTrayService use the
        // desktop tray.
        builder.headless(false);
        builder.run(args);
    }

    @Bean
    public TokenReader cardReader() {

        try {

            return new Pkcs11TokenReader();

        } catch (Exception e) {

            try {
                tray.displayMessage("Token não Localizado", "Verifique se o Token está Conectado ao seu Computador antes de Abrir o Assinador", TrayIcon.MessageType.ERROR);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            } finally {
                // Exit sits in finally, so the process stops with status 1 even when showing the
                // tray message throws.
                System.exit(1);
            }

        }
        return null;

    }

    @Bean
    public WebMvcConfigurer corsConfigurer() {

        return new WebMvcConfigurerAdapter() {

            @Override
            public void addCorsMappings(CorsRegistry registry) {
                // A property value of "x,y" yields the allowed origins x and y; spaces next to a
                // comma stay part of an origin.
                registry.addMapping("/**")
                        .allowedOrigins(allowedOrigins.split(","));
            }
        };
    }
}
