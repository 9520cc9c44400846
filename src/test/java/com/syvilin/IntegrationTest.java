/*
 * Base class for the integration tests: a static initializer starts a token-issuing sign-in
 * server, the user-token security properties are pointed at it, and subclasses get helpers that
 * post JSON to the workflow API with the API key or to the user API with a freshly minted bearer
 * token.
 */
package com.syvilin;

import com.syvilin.signin.SignInStandIn;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * One running service for all tests (profile test, the real MariaDB, the real security chains),
 * with the sign-in stand-in on a free port as the user token issuer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {

    protected static final String WORKFLOW_KEY = "workflow-api-key";

    /**
     * Static, so the server starts once per class load and is already running when the property
     * suppliers below are read.
     */
    protected static final SignInStandIn SIGN_IN = startSignIn();

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @DynamicPropertySource
    static void signInProperties(DynamicPropertyRegistry registry) {
        // The suppliers are read when the context resolves these properties, so the issuer and JWK
        // set URIs of the server actually started are used.
        registry.add("structure.security.user-issuer-uri", SIGN_IN::getIssuer);
        registry.add("structure.security.user-jwk-set-uri", SIGN_IN::getJwkSetUri);
    }

    private static SignInStandIn startSignIn() {
        try {
            // Port 0 lets the server take a free port; a checked start-up failure becomes
            // unchecked because a static field initializer cannot throw it.
            return new SignInStandIn(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mints a token whose subject and roles claim come from the arguments; with no roles the list
     * is empty.
     */
    protected String userToken(String subject, String... roles) {
        return SIGN_IN.mintToken(subject, List.of(roles));
    }

    protected ResultActions workflowApi(String path, String json) throws Exception {
        return mockMvc.perform(post("/workflow-api/v1" + path).header("X-Api-Key", WORKFLOW_KEY)
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    protected ResultActions userApi(String path, String json, String token) throws Exception {
        return mockMvc.perform(post("/user-api/v1" + path).header("Authorization", "Bearer " + token)
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }
}
