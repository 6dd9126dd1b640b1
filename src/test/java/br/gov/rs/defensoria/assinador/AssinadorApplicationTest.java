package br.gov.rs.defensoria.assinador;

import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class AssinadorApplicationTest extends TokenContextTest {

    @Test
    void versionReportsBuildCommitAndRunningJvm() throws Exception {
        mvc.perform(get("/version"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.version").value(System.getProperty("project.version")))
                .andExpect(jsonPath("$.commitId").value(matchesPattern("[0-9a-f]{40}")))
                .andExpect(jsonPath("$.javaVersion").value(System.getProperty("java.runtime.version")));
    }
}
