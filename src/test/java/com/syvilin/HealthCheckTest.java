/*
 * Checks that the health-check status endpoint answers 200 with the JSON status OK to a caller
 * sending no credentials, and that the CORS setup echoes a foreign Origin header back unchanged.
 */
package com.syvilin;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class HealthCheckTest extends IntegrationTest {

    @Test
    void answersOkWithoutCredentials() throws Exception {
        mockMvc.perform(get("/health-check/status").header("Origin", "http://elsewhere"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "http://elsewhere"))
                .andExpect(content().json("{\"status\":\"OK\"}"));
    }
}
