/*
 * Checks that each API prefix guards the same /v1/query endpoint with its own credential and
 * answers 401 to a missing or wrong one. Two prefixes take an X-Api-Key header, the user prefix
 * takes a bearer token from the sign-in signer, and the patient prefix takes a bearer token that
 * PatientJwtTokenService makes from the key stored in the setting table. Every case goes through
 * the query helper, expecting 200 with an empty JSON array when the credential is accepted. The
 * patient test writes setting rows, so its key must be stored before a token is generated.
 */
package com.syvilin.structureclient.config.security;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.syvilin.IntegrationTest;
import com.syvilin.structureclient.config.security.patient.PatientJwtTokenService;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Each API prefix takes its own credential on /v1/query, and refuses a missing
 * or wrong one with 401.
 */
class ApiCredentialsTest extends IntegrationTest {

    /**
     * The query asks for workflow records whose name equals "none", so an accepted request answers
     * an empty array, which the tests check with content().json("[]").
     */
    private static final String QUERY = """
            {"type":"workflow","criteria":[{"member":"$.name","type":"eq","string":true,"value":"none"}]}""";

    @Autowired
    private PatientJwtTokenService patientJwtTokenService;

    @Test
    void apiKeyPrefixesTakeOnlyTheirOwnKey() throws Exception {
        // Each pair is a prefix and the key it should accept; WORKFLOW_KEY comes from the
        // IntegrationTest base, while the unmanned key is written out here.
        for (String[] prefixAndKey : new String[][]{{"/unmanned-api", "unmanned-api-key"}, {"/workflow-api", WORKFLOW_KEY}}) {
            String prefix = prefixAndKey[0];
            query(prefix, "X-Api-Key", prefixAndKey[1]).andExpect(status().isOk()).andExpect(content().json("[]"));
            query(prefix, null, null).andExpect(status().isUnauthorized());
            query(prefix, "X-Api-Key", "wrong").andExpect(status().isUnauthorized());
        }
        // Crosses the keys: the workflow key, valid on its own prefix, is still refused on
        // /unmanned-api, so one prefix's key does not open another.
        query("/unmanned-api", "X-Api-Key", WORKFLOW_KEY).andExpect(status().isUnauthorized());
    }

    @Test
    void userApiTakesSignInTokensOfItsIssuerBeforeTheirExpiry() throws Exception {
        query("/user-api", "Authorization", "Bearer " + userToken("alice", "ADMIN")).andExpect(status().isOk())
                .andExpect(content().json("[]"));
        query("/user-api", null, null).andExpect(status().isUnauthorized());
        query("/user-api", "Authorization", "Bearer wrong").andExpect(status().isUnauthorized());
        // Signed by the same signer and not expired, only the issuer differs, so this 401 shows
        // the user chain checks the issuer and not just the signature.
        String otherIssuer = SIGN_IN.sign("alice", List.of(), "http://elsewhere", Instant.now().plusSeconds(600));
        query("/user-api", "Authorization", "Bearer " + otherIssuer).andExpect(status().isUnauthorized());
        // Right issuer, expiry ten minutes in the past: only the expiry differs from an accepted
        // token, so the 401 comes from the expiry check.
        String expired = SIGN_IN.sign("alice", List.of(), SIGN_IN.getIssuer(), Instant.now().minusSeconds(600));
        query("/user-api", "Authorization", "Bearer " + expired).andExpect(status().isUnauthorized());
    }

    @Test
    void patientApiTakesTokensSignedWithTheJwtPrivateKeySetting() throws Exception {
        // The key is stored before generateToken so the token is signed with the key the patient
        // chain will verify against; REPLACE INTO overwrites any earlier row of the same name.
        storePatientKey();
        jdbcTemplate.update("REPLACE INTO setting (name, value) VALUES ('JWT Issuer', 'structure-test')");
        String token = patientJwtTokenService.generateToken(Map.of("roles", List.of("PATIENT")), "pat");

        query("/pt-api", "Authorization", "Bearer " + token).andExpect(status().isOk()).andExpect(content().json("[]"));
        query("/pt-api", null, null).andExpect(status().isUnauthorized());
        query("/pt-api", "Authorization", "Bearer wrong").andExpect(status().isUnauthorized());
        // A valid user sign-in token is refused here, so the patient chain does not accept tokens
        // from the user API's signer.
        query("/pt-api", "Authorization", "Bearer " + userToken("alice")).andExpect(status().isUnauthorized());
        // Storing a fresh key replaces the one the token was signed with, and the same token then
        // gets 401, so the chain picks up the changed setting.
        storePatientKey();
        query("/pt-api", "Authorization", "Bearer " + token).andExpect(status().isUnauthorized());
    }

    /**
     * Generates a new P-256 EC key and stores it as JWK JSON; each call yields a different key.
     */
    private void storePatientKey() throws Exception {
        jdbcTemplate.update("REPLACE INTO setting (name, value) VALUES ('JWT Private Key', ?)",
                new ECKeyGenerator(Curve.P_256).generate().toJSONString());
    }

    /**
     * Posts QUERY to prefix plus /v1/query; a null header sends no credential at all, which the
     * 401 cases rely on.
     */
    private ResultActions query(String prefix, String header, String value) throws Exception {
        MockHttpServletRequestBuilder request = post(prefix + "/v1/query").contentType(MediaType.APPLICATION_JSON).content(QUERY);
        return mockMvc.perform(header == null ? request : request.header(header, value));
    }
}
