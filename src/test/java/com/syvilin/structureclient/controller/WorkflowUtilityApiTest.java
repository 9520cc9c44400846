/*
 * Calls the workflow-facing utility endpoints through MockMvc with real credentials: transmit on
 * both the user and workflow prefixes, echo, the id and otp generators, the hasAnyRole check, SMS
 * sending, and online meeting creation and deletion. SMS is checked through the outbox of the
 * injected SMSService, since the endpoint's body is not examined.
 */
package com.syvilin.structureclient.controller;

import com.jayway.jsonpath.JsonPath;
import com.syvilin.IntegrationTest;
import com.syvilin.cloud.sms.SMSService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Message transmission, the workflow-facing utilities, and the SMS and meeting
 * stand-ins, each through the real security chains.
 */
class WorkflowUtilityApiTest extends IntegrationTest {

    /**
     * Injected to read getOutbox, which the test expects to hold the phone and message just sent.
     */
    @Autowired
    private SMSService smsService;

    @Test
    void transmitAnswersWhatTheApplicationsSenderAnswers() throws Exception {
        // Both prefixes answer 200 with an empty body for the same request.
        userApi("/transmit", "{\"to\":\"x\"}", userToken("alice")).andExpect(status().isOk()).andExpect(content().string(""));
        workflowApi("/transmit", "{\"to\":\"x\"}").andExpect(status().isOk()).andExpect(content().string(""));
    }

    @Test
    void echoIdsOtpsAndRoleChecks() throws Exception {
        workflowApi("/echo", "{\"a\":[1,2]}").andExpect(status().isOk()).andExpect(content().string("{\"a\":[1,2]}"));
        // count=3 asks for three ids; each must parse as a UUID and no two may be equal.
        String ids = workflowApi("/id?count=3", "").andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(3)))
                .andReturn().getResponse().getContentAsString();
        assertThat(JsonPath.<List<String>>read(ids, "$")).doesNotHaveDuplicates().allSatisfy(UUID::fromString);
        // length sets the digits per code and count the number of codes, so this expects two
        // strings of eight digits.
        workflowApi("/otp?length=8&count=2", "").andExpect(status().isOk()).andExpect(jsonPath("$", hasSize(2)))
                .andExpect(jsonPath("$[*]", everyItem(matchesPattern("[0-9]{8}"))));
        // Authorized when the lists share any role, here NURSE; with no shared role the answer is
        // 401 with Not Authorized.
        workflowApi("/hasAnyRole", "{\"requiredRoles\":[\"ADMIN\",\"NURSE\"],\"userRoles\":[\"USER\",\"NURSE\"]}")
                .andExpect(status().isOk()).andExpect(jsonPath("$.status").value("Authorized"));
        workflowApi("/hasAnyRole", "{\"requiredRoles\":[\"ADMIN\"],\"userRoles\":[\"USER\"]}")
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.status").value("Not Authorized"));
    }

    @Test
    void smsIsRecordedAndMeetingsAreMadeAndDeletedById() throws Exception {
        String message = "hello " + UUID.randomUUID();
        workflowApi("/sms", "{\"mobilePhone\":\"+15550100\",\"message\":\"" + message + "\"}").andExpect(status().isOk());
        assertThat(smsService.getOutbox()).contains(Map.of("phone", "+15550100", "message", message));

        String meeting = workflowApi("/createOnlineMeeting", "{\"query\":{\"subject\":\"visit\"}}").andExpect(status().isOk())
                .andExpect(jsonPath("$.subject").value("visit")).andReturn().getResponse().getContentAsString();
        // The id comes from the create response; the same body is sent twice, and the second
        // delete gets 404 because the meeting is already gone.
        String delete = "{\"query\":{\"id\":\"" + JsonPath.read(meeting, "$.id") + "\"}}";
        workflowApi("/deleteOnlineMeeting", delete).andExpect(status().isOk());
        workflowApi("/deleteOnlineMeeting", delete).andExpect(status().isNotFound());
    }
}
