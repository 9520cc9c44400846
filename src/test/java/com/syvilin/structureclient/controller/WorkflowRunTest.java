/*
 * Registers small state-machine definitions through the workflow API, starts them through the user
 * API and checks status, output and errors; Task states call back into this service's /structure
 * endpoints through the API-gateway invoke resource. The helpers register, start, byName and read
 * build request bodies and pick values from responses, and finish polls the status endpoint until
 * a run leaves RUNNING. Tests cover sync and async runs, delayed runs executed by
 * ScheduleController, structure types created and destroyed with their generated workflows,
 * definition transformation, a shipped workflow and multipart starts with attachments. Names and
 * markers carry a random UUID, so each test finds only its own records.
 */
package com.syvilin.structureclient.controller;

import com.jayway.jsonpath.JsonPath;
import com.syvilin.IntegrationTest;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Workflows started from the user API and run by the workflow runner stand-in, whose gateway
 * tasks call this running service.
 */
class WorkflowRunTest extends IntegrationTest {

    /**
     * Shared Task prefix for states that invoke an HTTP path; it is spliced into state text by
     * formatted() or concatenation.
     */
    private static final String INVOKE = "\"Type\": \"Task\", \"Resource\": \"arn:aws:states:::apigateway:invoke\"";

    /** Stores the query's identifiers as a record; the always-present workflow table holds it. */
    private static final String INSERT_IDENTIFIERS = "\"Start\": {" + INVOKE + ", \"Parameters\": {\"Path\": \"/structure/insert\","
            + " \"RequestBody\": {\"username\": \"t\", \"type\": \"workflow\", \"query.$\": \"$.query.identifiers\"}}, \"End\": true}";

    /**
     * Injected so the delayed-run test can trigger the scheduled pass directly instead of waiting
     * for its timer.
     */
    @Autowired
    private ScheduleController scheduleController;

    @Test
    void syncRunSucceedsFailsOrIsRefused() throws Exception {
        // The Choice sends a query with fail true to Refuse, whose hasAnyRole call requires a role
        // no caller has and gets a 401 that fails the run; otherwise Echo returns the query and
        // execution id under $.input.echo. %1$s lets one INVOKE argument fill both Task states.
        String name = register("\"ADMIN\"", """
                "Start": {"Type": "Choice", "Choices": [{"Variable": "$.query.fail", "BooleanEquals": true, "Next": "Refuse"}],
                          "Default": "Echo"},
                "Echo": {%1$s, "Parameters": {"Path": "/structure/echo", "RequestBody": {"query.$": "$.query", "id.$": "$$.Execution.Id"}},
                         "ResultPath": "$.input.echo", "End": true},
                "Refuse": {%1$s, "Parameters": {"Path": "/structure/hasAnyRole",
                           "RequestBody": {"requiredRoles": ["NOBODY"], "userRoles.$": "$.query.authorization.roles"}}, "End": true}
                """.formatted(INVOKE));
        String admin = userToken("alice", "ADMIN");

        // A successful sync run answers 200 with the final state as output; the echoed username
        // shows the caller's identity is added to the query under authorization.
        MvcResult run = userApi("/instantiateSyncWorkflow", start(name, "{\"fail\": false}"), admin)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("SUCCEEDED"))
                .andExpect(jsonPath("$.output.input.echo.StatusCode").value(200))
                .andExpect(jsonPath("$.output.input.echo.ResponseBody.query.authorization.username").value("alice"))
                .andReturn();
        // The id echoed from $$.Execution.Id equals the executionId the response reports, tying
        // the context object to this run.
        assertThat((String) read(run, "$.output.input.echo.ResponseBody.id")).isEqualTo(read(run, "$.executionId"));

        // A failed run answers 500 with the failure under result, and the error text carries the
        // 401 from hasAnyRole.
        userApi("/instantiateSyncWorkflow", start(name, "{\"fail\": true}"), admin)
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.result.status").value("FAILED"))
                .andExpect(jsonPath("$.result.error", containsString("401")));
        // The workflow allows only ADMIN, so a caller holding only USER is refused with 403.
        userApi("/instantiateSyncWorkflow", start(name, "{}"), userToken("bob", "USER"))
                .andExpect(status().isForbidden());
        // A random name matches no registered workflow and yields 404.
        userApi("/instantiateSyncWorkflow", start("t" + UUID.randomUUID(), "{}"), admin)
                .andExpect(status().isNotFound());
        // An empty allowedRoles list lets a caller with no roles start a workflow, as the async
        // test shows with its role-less token.
        String waiting = register("", "\"Start\": {\"Type\": \"Wait\", \"Seconds\": 1, \"End\": true}");
        // With a one-second Wait the sync call answers 500 with a top-level Status of FAILED, a
        // different body shape from the Refuse failure under result.
        userApi("/instantiateSyncWorkflow", start(waiting, "{}"), admin)
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.Status").value("FAILED"));
    }

    @Test
    void asyncRunStatusMovesToSucceededOrFailed() throws Exception {
        // Counts above 2 go to Count, whose validateDelete call with an empty query makes the run
        // fail; count 1 goes to Done, a Pass state, so the output is the input unchanged.
        String name = register("", """
                "Start": {"Type": "Choice", "Choices": [{"Variable": "$.query.count", "NumericGreaterThan": 2, "Next": "Count"}],
                          "Default": "Done"},
                "Count": {%s, "Parameters": {"Path": "/structure/validateDelete", "RequestBody": {"query": {}}}, "End": true},
                "Done": {"Type": "Pass", "End": true}
                """.formatted(INVOKE));
        String token = userToken("alice");

        // instantiateWorkflow answers at once with RUNNING; finish polls until it ends and hands
        // back the status body, which is sent once more to read the final result.
        userApi("/workflowExecutionStatus", finish(userApi("/instantiateWorkflow", start(name, "{\"count\": 1}"), token)
                .andExpect(jsonPath("$.status").value("RUNNING")).andReturn()), token)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("SUCCEEDED"))
                .andExpect(jsonPath("$.output.query.count").value(1));
        // With count 3 the final status request answers 500, the same failure shape as on the sync
        // path.
        userApi("/workflowExecutionStatus", finish(userApi("/instantiateWorkflow", start(name, "{\"count\": 3}"), token)
                .andReturn()), token)
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.result.status").value("FAILED"));
    }

    @Test
    void delayedRunIsStoredThenRunAndDeletedByTheScheduledTask() throws Exception {
        // The workflow's only state inserts $.query.identifiers as a workflow record, so a record
        // named by the marker proves the run happened.
        String name = register("", INSERT_IDENTIFIERS);
        String marker = "t" + UUID.randomUUID();
        // Counts stored delayed jobs whose identifiers carry the marker: 1 after scheduling, 0
        // once the pass has run the job.
        String sql = "SELECT COUNT(*) FROM delayedWorkflow WHERE JSON_VALUE(json_data, '$.query.identifiers.name') = ?";
        // a stored job of an unknown workflow, run first, stays stored and does not stop the pass
        workflowApi("/create", "{\"username\": \"t\", \"type\": \"delayedWorkflow\", \"query\": {\"workflow\": \"" + marker
                + "\"}}").andExpect(status().isOk());

        // An executeAtUTC in the past is not run at once: the call answers PENDING and stores the
        // job in delayedWorkflow for the scheduled pass.
        userApi("/instantiateSyncWorkflow", "{\"workflow\": \"" + name + "\", \"executeAtUTC\": \"2020-01-01T00:00:00Z\","
                + " \"query\": {\"identifiers\": {\"name\": \"" + marker + "\"}}}", userToken("alice"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("PENDING"));
        assertThat(jdbcTemplate.queryForObject(sql, Integer.class, marker)).isEqualTo(1);

        // Runs one pass synchronously; afterwards the due job is gone from the table and its
        // insert has made the record.
        scheduleController.scheduleFixedDelayTask();

        assertThat(jdbcTemplate.queryForObject(sql, Integer.class, marker)).isZero();
        workflowApi("/query", byName(marker)).andExpect(jsonPath("$[0].name").value(marker));
        // Removes the unknown-workflow job; exactly one deleted row shows the pass left it in
        // place.
        assertThat(jdbcTemplate.update("DELETE FROM delayedWorkflow WHERE JSON_VALUE(json_data, '$.workflow') = ?", marker)).isOne();
    }

    @Test
    void createdStructureTypeRunsItsWorkflowsUntilDestroyed() throws Exception {
        // Type is t plus the first 8 characters of a UUID, and suffix is the same with a capital
        // T; e.g. type tab12cd34 gives suffix Tab12cd34 and workflow createTab12cd34.
        String type = "t" + UUID.randomUUID().toString().substring(0, 8);
        String suffix = "T" + type.substring(1);
        String admin = userToken("alice", "ADMIN");
        // Stores a structure definition with one required STRING field, name; create-structure
        // then builds from it the table and the create, update and delete workflows used below.
        workflowApi("/create", "{\"username\": \"t\", \"type\": \"structureDefinition\", \"query\": {\"type\": \"" + type
                + "\", \"fields\": {\"name\": {\"type\": \"STRING\", \"required\": true}}}}").andExpect(status().isOk());
        workflowApi("/create-structure", "{\"type\": \"" + type + "\"}").andExpect(status().isOk());

        // The create workflow answers the saved record's id and version under the output key save
        // plus suffix; both are needed by the update call.
        MvcResult created = userApi("/instantiateSyncWorkflow", start("create" + suffix, "{\"name\": \"a\"}"), admin)
                .andExpect(jsonPath("$.status").value("SUCCEEDED")).andReturn();
        String id = read(created, "$.output.input.save" + suffix + ".ResponseBody.id");
        Object version = read(created, "$.output.input.save" + suffix + ".ResponseBody.version");
        // Leaving out the required name makes the run fail, with the error naming the
        // validateCreate step.
        userApi("/instantiateSyncWorkflow", start("create" + suffix, "{}"), admin)
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.result.error", containsString("validateCreate" + suffix)));
        // Update sends the version read at create; the query that follows shows the name changed
        // to b.
        userApi("/instantiateSyncWorkflow", start("update" + suffix, "{\"id\": \"" + id + "\", \"version\": " + version
                + ", \"name\": \"b\"}"), admin).andExpect(jsonPath("$.status").value("SUCCEEDED"));
        workflowApi("/query", "{\"type\": \"" + type + "\", \"id\": \"" + id + "\"}").andExpect(jsonPath("$[0].name").value("b"));
        userApi("/instantiateSyncWorkflow", start("delete" + suffix, "{\"id\": \"" + id + "\"}"), admin)
                .andExpect(jsonPath("$.status").value("SUCCEEDED"));
        // The count of all records of the type is 0 after delete.
        workflowApi("/count", "{\"type\": \"" + type + "\", \"criteria\": []}").andExpect(jsonPath("$").value(0));

        // Destroying the type drops its table, its generated workflows and its definition record,
        // each checked below.
        workflowApi("/destroy-structure-type", "{\"type\": \"" + type + "\"}").andExpect(status().isOk());
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM information_schema.tables"
                + " WHERE table_schema = DATABASE() AND table_name = ?", Integer.class, type)).isZero();
        workflowApi("/query", byName("create" + suffix)).andExpect(jsonPath("$.length()").value(0));
        workflowApi("/query", "{\"type\": \"structureDefinition\", \"criteria\": [{\"member\": \"$.type\", \"type\": \"eq\","
                + " \"string\": true, \"value\": \"" + type + "\"}]}").andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void transformFillsTheFunctionDefinitionFromStepText() throws Exception {
        // The step text's first line names the workflow and the second declares a Pass state named
        // Done, which becomes StartAt.
        workflowApi("/transform-workflow-definition", "{\"query\": {\"functionSource\": \"Workflow -name Name of the state machine\\nPass -name Done\"}}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.query.functionDefinition.StartAt").value("Done"))
                .andExpect(jsonPath("$.query.functionDefinition.States.Done.Type").value("Pass"));
    }

    @Test
    void shippedEchoWorkflowIsRegisteredAndRuns() throws Exception {
        // This test registers no echoQuery, so it must already be registered at startup; its
        // output echoes the query under echo.query.
        userApi("/instantiateSyncWorkflow", start("echoQuery", "{\"message\": \"hi\"}"), userToken("alice"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.output.echo.query.message").value("hi"));
    }

    @Test
    void multipartStartStoresTheFileAsAnAttachmentThatQueryFileLinks(@TempDir Path folder) throws Exception {
        // Points attachment storage at a JUnit temp folder, so the stored file can be read back
        // and is removed after the test.
        jdbcTemplate.update("REPLACE INTO setting (name, value) VALUES ('File Service File Destination', ?)", folder.toString());
        String name = register("", INSERT_IDENTIFIERS);
        String marker = "t" + UUID.randomUUID();
        String token = userToken("alice");
        // The JSON start body travels as the part named payload; the second part, named file,
        // becomes the attachment.
        MockMultipartFile payload = new MockMultipartFile("payload", "", "application/json",
                start(name, "{\"identifiers\": {\"name\": \"" + marker + "\"}}").getBytes());

        MvcResult started = mockMvc.perform(multipart("/user-api/v1/instantiateWorkflowMultipart").file(payload)
                        .file(new MockMultipartFile("file", "note.txt", "text/plain", "hello".getBytes()))
                        .header("Authorization", "Bearer " + token))
                .andExpect(status().isOk()).andReturn();
        // Only the run status is checked here; the attachment is checked through the query below.
        userApi("/workflowExecutionStatus", finish(started), token).andExpect(jsonPath("$.status").value("SUCCEEDED"));

        // /query/file answers records with their attachments and a link; the link must be a file:
        // URI under the temp folder, and reading it back gives the uploaded bytes.
        String link = read(userApi("/query/file", byName(marker), token)
                .andExpect(jsonPath("$[0].attachments[0].type").value("text/plain")).andReturn(), "$[0].link");
        assertThat(link).startsWith(folder.toUri().toString());
        assertThat(Files.readString(Path.of(URI.create(link)))).isEqualTo("hello");
    }

    /** Registers a workflow starting at state "Start" through /workflow-api/v1/create; answers its name. */
    private String register(String allowedRoles, String states) throws Exception {
        // The random name makes every registered workflow new; StartAt is fixed to Start, so
        // states must define a state of that name.
        String name = "t" + UUID.randomUUID();
        workflowApi("/create", "{\"username\": \"t\", \"type\": \"workflow\", \"query\": {\"name\": \"" + name
                + "\", \"allowedRoles\": [" + allowedRoles + "], \"functionDefinition\": {\"StartAt\": \"Start\", \"States\": {"
                + states + "}}}}").andExpect(status().isOk());
        return name;
    }

    private static String start(String workflow, String query) {
        // query is spliced in raw, so it must already be JSON text; e.g. start("w", "{}") gives
        // {"workflow": "w", "query": {}}.
        return "{\"workflow\": \"" + workflow + "\", \"query\": " + query + "}";
    }

    private static String byName(String name) {
        // Selects workflow records whose $.name equals name as a string; name is spliced
        // unescaped, so it must hold no quote.
        return "{\"type\": \"workflow\", \"criteria\": [{\"member\": \"$.name\", \"type\": \"eq\", \"string\": true, \"value\": \""
                + name + "\"}]}";
    }

    private static <T> T read(MvcResult result, String path) throws Exception {
        // Generic so callers pick the type by assignment, as with String id or Object version; a
        // mismatched type fails with ClassCastException at the caller.
        return JsonPath.read(result.getResponse().getContentAsString(), path);
    }

    /** Waits until the started execution is no longer RUNNING; answers the status request body. */
    private String finish(MvcResult started) throws Exception {
        String request = "{\"executionId\": \"" + read(started, "$.executionId") + "\"}";
        // Polls at most 100 times with 100 ms sleeps, about ten seconds, before failing the test.
        for (int i = 0; i < 100; i++) {
            // A plain substring check: any body without the text RUNNING counts as finished, error
            // bodies included, and every poll uses a fresh user token.
            if (!userApi("/workflowExecutionStatus", request, userToken("alice")).andReturn()
                    .getResponse().getContentAsString().contains("RUNNING")) {
                return request;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("still running: " + request);
    }
}
