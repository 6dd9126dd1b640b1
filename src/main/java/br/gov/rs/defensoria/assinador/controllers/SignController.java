/*
 * Exposes the signing HTTP endpoints. POST /sign signs the request through SignService; under the
 * simulation profile it instead returns an empty result without using the token. POST /testar
 * signs a bundled test PDF in place of the request's content, and GET /version reports build and
 * runtime versions. A SignException becomes a RestException with status 400, so ExceptionsHandler
 * replies with its code and description.
 */
package br.gov.rs.defensoria.assinador.controllers;

import br.gov.rs.defensoria.assinador.entity.Sign;
import br.gov.rs.defensoria.assinador.entity.Signed;
import br.gov.rs.defensoria.assinador.entity.Version;
import br.gov.rs.defensoria.assinador.exception.RestException;
import br.gov.rs.defensoria.assinador.exception.SignException;
import br.gov.rs.defensoria.assinador.service.CertificateService;
import br.gov.rs.defensoria.assinador.service.SignService;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SignController {

    @Autowired
    private SignService signService;

    @Autowired
    private CertificateService certificateService;

    @Value("${spring.profiles.active}")
    private String activeProfile;

    @Value("${version}")
    private String version;

    @Value("${commit.id}")
    private String commitId;

    private final Logger logger = LoggerFactory.getLogger(SignController.class);

    @RequestMapping(value = "/sign", method = RequestMethod.POST)
    public ResponseEntity<Signed> sign(@RequestBody Sign sign) throws RestException {

        try {
            
            Signed signed;

            // Simulation skips SignService entirely, so the reply is 200 with signedContent null
            // and the token is never touched.
            if (isSimulationProfile()) {
                logger.warn("Simulando assinatura");
                signed = new Signed();
            } else {
                logger.info("Iniciando assinatura");
                signed = signService.sign(sign);
            }    

            logger.info("Conteúdo assinado com sucesso");
            return new ResponseEntity<>(signed, HttpStatus.OK);
        } catch (SignException e) {
            logger.error("Erro ao assinar", e);
            // getDescription is used because a SignException built only from a cause has a null
            // message; its code may then be null too.
            throw new RestException(HttpStatus.BAD_REQUEST, e.getCode(), e.getDescription());
        }
    }

    @RequestMapping(value = "/testar", method = RequestMethod.POST)
    public Signed testar(@RequestBody Sign sign) throws RestException {

        try {

            // The resource is read from the classpath; if it is absent the stream is null, and the
            // resulting exception ends in the 500 branch below.
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("pdf_para_testes.pdf");

            byte[] pdfToSign = inputStream.readAllBytes();

            inputStream.close();

            // Whatever content the caller sent is replaced by the Base64 of the test PDF; other
            // request fields pass through to SignService.
            sign.setContent(Base64Utils.encodeToString(pdfToSign));
            return signService.sign(sign);

        } catch (SignException e) {

            throw new RestException(HttpStatus.BAD_REQUEST, e.getCode(), e.getDescription());

        } catch (Exception e) {

            throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR, "500", e.getMessage());

        }

    }

    @RequestMapping(value = "/version", method = RequestMethod.GET)
    public Version version() {
        return new Version(version, commitId, System.getProperty("java.runtime.version"));
    }

    private boolean isSimulationProfile() {
        // Exact match on the whole property, so a list such as "simulation,dev" is not treated as
        // simulation.
        return activeProfile.equals("simulation");
    }

}
