/*
 * Exercises the signing endpoints through MockMvc on the token-backed context. For a successful
 * answer, signedContent is read from the body and decoded from Base64 as CMS signed data. Its
 * first signer is then verified against the user certificate read from TOKEN_HOME, and the
 * embedded content is compared with what was sent. Error cases check the HTTP status and the
 * message field of the error body.
 */
package br.gov.rs.defensoria.assinador.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.gov.rs.defensoria.assinador.TokenContextTest;
import br.gov.rs.defensoria.assinador.service.CertificateService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;

class SignControllerTest extends TokenContextTest {

    /**
     * A spy keeps the real CertificateService in the context while letting one test make
     * getValidAlias throw.
     */
    @SpyBean
    private CertificateService certificateService;

    private ResultActions postContent(String path, String content) throws Exception {
        // The content goes into the JSON unescaped, so callers must pass strings without quotes or
        // backslashes.
        return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content("{\"content\":\"" + content + "\"}"));
    }

    /** Checks that the answer is a CMS signature by the stand-in user and returns the signed bytes. */
    private byte[] signedByStandInUser(ResultActions result) throws Exception {
        String signedContent = JsonPath.read(result.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.signedContent");
        CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(signedContent));
        // Only the first signer is checked; an answer with no signer makes next throw.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(standInUserCertificate())));
        // Returning the embedded bytes lets callers assert that the signature is attached and
        // covers exactly what they sent.
        return (byte[]) signed.getSignedContent().getContent();
    }

    @Test
    void signReturnsAttachedSignatureOfTheContent() throws Exception {
        byte[] content = "conteúdo a assinar".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(content, signedByStandInUser(postContent("/sign", Base64.getEncoder().encodeToString(content))));
    }

    @Test
    void testarSignsTheBundledPdf() throws Exception {
        try (InputStream pdf = getClass().getClassLoader().getResourceAsStream("pdf_para_testes.pdf")) {
            // With empty content, /testar is expected to sign the classpath resource
            // pdf_para_testes.pdf.
            assertArrayEquals(pdf.readAllBytes(), signedByStandInUser(postContent("/testar", "")));
        }
    }

    @Test
    void contentThatIsNotBase64GivesErroWithTheMessage() throws Exception {
        // Content that cannot be decoded as Base64 gives 500 with the decoder's message.
        postContent("/sign", "!!")
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value("Illegal base64 character 21"));
    }

    @Test
    void failedSigningGivesTheControllersStatusWithTheMessage() throws Exception {
        // A CertificateException from alias selection must come back as 400 with its message
        // unchanged.
        doThrow(new CertificateException("Seu certificado está vencido.")).when(certificateService).getValidAlias(any());
        postContent("/sign", "YWJj")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Seu certificado está vencido."));
    }
}
