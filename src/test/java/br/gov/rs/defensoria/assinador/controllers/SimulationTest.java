/*
 * Starts the token-backed context with the simulation profile active and checks that /sign then
 * answers 200 with a body whose only field, signedContent, is null. The strict JSON comparison
 * rejects any extra field.
 */
package br.gov.rs.defensoria.assinador.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.gov.rs.defensoria.assinador.TokenContextTest;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;

@SpringBootTest(properties = "spring.profiles.active=simulation")
class SimulationTest extends TokenContextTest {

    @Test
    void signUnderSimulationAnswersWithoutSignedContent() throws Exception {
        mvc.perform(post("/sign").contentType(MediaType.APPLICATION_JSON).content("{\"content\":\"YWJj\"}"))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"signedContent\":null}", true));
    }
}
