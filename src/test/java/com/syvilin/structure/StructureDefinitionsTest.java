/*
 * Integration tests for stored structure definitions. Most tests first call define(), which stores
 * a definition of a randomly named type through the workflow API and reloads the loader; they then
 * drive the utility endpoints (step text to state machine JSON, scaffolding, CSV reading) and the
 * validation endpoints, or call the committer and reverse-scaffold services directly. A fresh
 * random type per test keeps tests from seeing each other's definitions.
 */
package com.syvilin.structure;

import com.syvilin.IntegrationTest;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structureclient.service.statemachine.ReverseScaffoldStateMachineService;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;

import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Stored structure definitions: step text and structure scaffolding, JSON-schema and definition
 * validation, CSV reading and reverse scaffolding.
 */
class StructureDefinitionsTest extends IntegrationTest {

    @Autowired
    private StructureDefinitionSchemaLoader loader;

    @Autowired
    private StructureDefinitionSchemaCommitter committer;

    @Autowired
    private ReverseScaffoldStateMachineService reverseScaffold;

    /**
     * Stores a definition of a new type (name: required unique string, age: integer) and reloads.
     */
    private String define() throws Exception {
        // The t prefix and lowercase make a letter-led identifier such as tab12cd34; capitalized()
        // relies on that leading t.
        String type = "t" + RandomStringUtils.randomAlphanumeric(8).toLowerCase();
        // The definition is stored through the ordinary /create call with type
        // structureDefinition, and takes effect for the loader only after the reload below.
        workflowApi("/create", "{\"username\": \"tester\", \"type\": \"structureDefinition\", \"query\": {\"type\": \""
                + type + "\", \"fields\": {\"name\": {\"type\": \"STRING\", \"required\": true, \"unique\": true},"
                + " \"age\": {\"type\": \"INTEGER\"}}}}").andExpect(status().isOk());
        // Reloads the stored definitions so the loader knows the type just created.
        loader.reloadDefinitions();
        return type;
    }

    /**
     * Posts the bare type name as plain text and parses the 200 body: an object keyed by workflow
     * name whose values are JSON text, so callers parse each value again.
     */
    private JSONObject scaffold(String type) throws Exception {
        return new JSONObject(mockMvc.perform(post("/utils/structures/scaffold")
                        .contentType(MediaType.TEXT_PLAIN).content(type))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    /**
     * Turns tab12cd34 into Tab12cd34, the suffix the scaffolded workflow names carry; it assumes
     * the leading t from define().
     */
    private static String capitalized(String type) {
        return "T" + type.substring(1);
    }

    @Test
    void englishToAwsScaffoldsStepsOfStoredType() throws Exception {
        String type = define();
        // A Workflow header naming the machine, then a Validate and a Create step on the stored
        // type; each step's -name becomes its state name.
        String steps = "Workflow -name make patient\n"
                + "Validate -name check input -entity " + type + " -roles ADMIN -property name\n"
                + "Create -name save it -entity " + type + " -property name";
        // The header name make patient comes back camel-cased as makePatient, and a valid script
        // yields no warnings.
        String body = englishToAws(steps)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("makePatient"))
                .andExpect(jsonPath("$.warnings").isEmpty())
                .andReturn().getResponse().getContentAsString();
        // stateMachines maps machine names to JSON text, so each machine needs its own parse.
        JSONObject machines = new JSONObject(body).getJSONObject("stateMachines");
        JSONObject main = new JSONObject(machines.getString("makePatient"));
        // Steps chain in written order: the first step is StartAt and each step's Next is the step
        // after it.
        assertThat(main.getString("StartAt")).isEqualTo("check input");
        assertThat(main.getJSONObject("States").getJSONObject("check input").getString("Next")).isEqualTo("save it");
        // The Create step starts a nested machine whose ARN ends in _create plus the type.
        assertThat(main.getJSONObject("States").getJSONObject("save it").getJSONObject("Parameters")
                .getString("StateMachineArn")).endsWith("_create" + type);
        // The Validate step also produces its own machine, keyed by step kind and name, whose
        // schema lists the -property value as required.
        assertThat(machines.getString("Validate check input")).contains("\"required\": [\"name\"]");
        // the loaded definition of the type is left as it was
        workflowApi("/validateCreate", "{\"type\": \"" + type + "\", \"query\": {\"name\": \"Ann\", \"age\": 3}}")
                .andExpect(status().isOk());

        // A -next naming a step that does not exist is refused with 400.
        String badNext = "Workflow -name make patient\n"
                + "Validate -name check input -entity " + type + " -roles ADMIN -property name -next nowhere";
        englishToAws(badNext).andExpect(status().isBadRequest());
        // Both step kinds that take -entity reject an undefined type with the same message.
        for (String unknownEntity : new String[]{"Validate -name check input -entity tNoSuchType -roles ADMIN -property name",
                "Create -name save it -entity tNoSuchType -property name"}) {
            englishToAws("Workflow -name make patient\n" + unknownEntity).andExpect(status().isBadRequest())
                    .andExpect(content().string(containsString("tNoSuchType is not a valid entity")));
        }
    }

    @Test
    void englishToAwsReadsIndexedChoiceFieldsAndSkipsCommentLines() throws Exception {
        // -entity none is accepted with no such type defined, and the # lines are skipped, so
        // Adult still gets Child as its Next.
        String steps = "Workflow -name route age\n"
                + "Validate -name check -entity none -property age\n"
                + "# adults and children\n"
                + "Choice -name Route -choice Check[age] > 5 Adult -default Child\n"
                + "Pass -name Adult\n"
                + "# the last step\n"
                + "Pass -name Child";
        String body = englishToAws(steps).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        JSONObject main = new JSONObject(new JSONObject(body).getJSONObject("stateMachines").getString("routeAge"));
        JSONObject states = main.getJSONObject("States");
        assertThat(states.getJSONObject("check").getString("Next")).isEqualTo("Route");
        assertThat(states.getJSONObject("Adult").getString("Next")).isEqualTo("Child");
        // Check[age] becomes the path $.input.check.ResponseBody[0].age, the age of the first row
        // in the check step's response body.
        assertThat(states.getJSONObject("Route").getJSONArray("Choices").getJSONObject(0).getString("Variable"))
                .isEqualTo("$.input.check.ResponseBody[0].age");
    }

    /**
     * Sends the step text as the query field of a JSON body.
     */
    private ResultActions englishToAws(String steps) throws Exception {
        return mockMvc.perform(post("/utils/stateMachine/englishToAws").contentType(MediaType.APPLICATION_JSON)
                .content(new JSONObject().put("query", steps).toString()));
    }

    @Test
    void scaffoldAnswersSixWorkflowsOrNotFound() throws Exception {
        String type = define();
        String suffix = capitalized(type);
        // One type scaffolds exactly six workflows, a validate and a do workflow for each of
        // create, update and delete, each suffixed with the capitalized type.
        assertThat(scaffold(type).keySet()).containsExactlyInAnyOrder("validateCreate" + suffix, "create" + suffix,
                "validateUpdate" + suffix, "update" + suffix, "validateDelete" + suffix, "delete" + suffix);

        // A type with no loaded definition answers 404.
        mockMvc.perform(post("/utils/structures/scaffold").contentType(MediaType.TEXT_PLAIN).content("tUnknownType"))
                .andExpect(status().isNotFound());
    }

    @Test
    void validateChecksSchemaAndUniqueValues() throws Exception {
        String type = define();
        // After define() the type is among the target definitions but not yet live; creating its
        // table is what makes it live.
        assertThat(loader.getLiveDefinitions()).doesNotContainKey(type);
        committer.recreateTableForDefinition(loader.getTargetDefinitions().get(type));
        assertThat(loader.getLiveDefinitions()).containsKey(type);
        // A stored Ann makes the unique check below fail; her id is used at the end to exempt her
        // own record.
        String id = new JSONObject(workflowApi("/create", "{\"username\": \"tester\", \"type\": \"" + type
                + "\", \"query\": {\"name\": \"Ann\"}}").andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString()).getString("id");
        // the schema scaffolded for validateCreate, as its workflow posts it
        JSONObject schema = new JSONObject(scaffold(type).getString("validateCreate" + capitalized(type)))
                .getJSONObject("functionDefinition").getJSONObject("States").getJSONObject("Validate JSON")
                .getJSONObject("Parameters").getJSONObject("RequestBody").getJSONObject("schema");
        // One request object is reused, and each put replaces query or adds updateId, so later
        // calls still carry the earlier fields.
        JSONObject request = new JSONObject().put("type", type).put("schema", schema);

        workflowApi("/validate", request.put("query", new JSONObject("{\"name\": \"Bob\", \"age\": 3}")).toString())
                .andExpect(status().isOk());
        // All schema errors are reported, one per line, each with its JSON pointer such as #/age.
        workflowApi("/validate", request.put("query", new JSONObject("{\"age\": \"old\"}")).toString())
                .andExpect(status().isBadRequest())
                .andExpect(content().string("#: required key [name] not found\n"
                        + "#/age: expected type: Integer, found: String"));
        // Input that fits the schema still fails when a unique field's value already exists in the
        // table.
        workflowApi("/validate", request.put("query", new JSONObject("{\"name\": \"Ann\"}")).toString())
                .andExpect(status().isBadRequest())
                .andExpect(content().string("#/name: name Ann already exists"));
        // The query still names Ann, but updateId points at Ann's own record, so the unique check
        // passes.
        workflowApi("/validate", request.put("updateId", id).toString())
                .andExpect(status().isOk());
    }

    @Test
    void validateCreateAndUpdateCheckStoredDefinition() throws Exception {
        String type = define();
        // validateCreate checks against the loaded definition itself, with no schema in the
        // request, and answers plain-text messages.
        workflowApi("/validateCreate", "{\"type\": \"" + type + "\", \"query\": {\"name\": \"Ann\", \"age\": 3}}")
                .andExpect(status().isOk());
        workflowApi("/validateCreate", "{\"type\": \"" + type + "\", \"query\": {\"age\": 3}}")
                .andExpect(status().isBadRequest())
                .andExpect(content().string("name is required"));
        // The exact message shows that on update only the string age is reported, not the missing
        // name.
        workflowApi("/validateUpdate", "{\"type\": \"" + type + "\", \"id\": \"x\", \"version\": 1, \"query\": {\"age\": \"3\"}}")
                .andExpect(status().isBadRequest())
                .andExpect(content().string("age must be of type integer"));
        // A type with no definition is not checked at all: even a string age passes.
        workflowApi("/validateCreate", "{\"type\": \"tNoDefinition\", \"query\": {\"age\": \"3\"}}")
                .andExpect(status().isOk());
    }

    @Test
    void getJsonFromCsvReadsRowsWithAndWithoutHeaderSwaps() throws Exception {
        // Mixes CRLF and LF line ends, a quoted comma, doubled quotes and a newline inside a
        // quoted field.
        String csv = "name,note\r\nAnn,plain\n\"Smith, Bob\",\"say \"\"hi\"\"\nthere\"\n";
        // Strict comparison: exactly two rows keyed by the header row, with the doubled quotes
        // undone and the embedded newline kept.
        workflowApi("/getJsonFromCsv", new JSONObject().put("csvContent", csv).toString())
                .andExpect(status().isOk())
                .andExpect(content().json("[{\"name\": \"Ann\", \"note\": \"plain\"},"
                        + " {\"name\": \"Smith, Bob\", \"note\": \"say \\\"hi\\\"\\nthere\"}]", true));
        // headerSwaps renames headers by position: the single entry renames the first column, and
        // note keeps its name.
        workflowApi("/getJsonFromCsv", new JSONObject().put("csvContent", csv).put("headerSwaps", new String[]{"fullName"}).toString())
                .andExpect(status().isOk())
                .andExpect(content().json("[{\"fullName\": \"Ann\", \"note\": \"plain\"},"
                        + " {\"fullName\": \"Smith, Bob\", \"note\": \"say \\\"hi\\\"\\nthere\"}]", true));
    }

    @Test
    void unscaffoldTurnsScaffoldedWorkflowBackIntoSteps() throws Exception {
        String type = define();
        String suffix = capitalized(type);
        // Takes the scaffolded create workflow's functionDefinition, pretty-printed, for embedding
        // in the heredoc below.
        String definition = new JSONObject(scaffold(type).getString("create" + suffix))
                .getJSONObject("functionDefinition").toString(2);
        // Wraps the definition in the resource block with a heredoc that unscaffold takes as
        // input.
        String terraform = "resource \"aws_sfn_state_machine\" \"sfn\" {\n  name = \"${var.environment}_create" + suffix
                + "\"\n  definition = <<EOF\n" + definition + "\nEOF\n}";

        ScaffoldStateMachineResult result = reverseScaffold.unscaffold(terraform);
        String steps = result.toString();
        // Rendering twice gives the same text, so toString leaves the result unchanged.
        assertThat(result.toString()).isEqualTo(steps);

        // Steps render one option per tab-indented line, with placeholders such as <POPULATE
        // COMMENT> where the workflow gives no value.
        assertThat(steps).startsWith("Create\n\t-name Create " + suffix + "\n\t-comment <POPULATE COMMENT>\n")
                .contains("Validate\n\t-name Create " + suffix + "\n")
                .contains("Query\n\t-name Save " + suffix + "\n\t-type " + type + " \n\t-criteria  <POPULATE CRITERIA>\n");

        // Bare state machine JSON is accepted too; it covers a Choice, a lambda invoke through the
        // integration resource and a direct function ARN.
        String calls = """
                {"Comment": "c", "StartAt": "Pick", "States": {
                  "Pick": {"Type": "Choice", "Choices": [{"Variable": "$.query.a", "IsPresent": true, "Next": "Call"}]},
                  "Call": {"Type": "Task", "Resource": "arn:aws:states:::lambda:invoke",
                           "Parameters": {"FunctionName": "f", "Payload.$": "$"}, "Next": "Ping"},
                  "Ping": {"Type": "Task", "Resource": "arn:aws:lambda:ap-southeast-2:000000000000:function:ping", "End": true}}}""";
        Map<String, String> callSteps = reverseScaffold.unscaffold(calls).getSteps();
        // $.query.a comes back as a, followed by the operator, its value and the target step, with
        // the trailing spaces the renderer emits.
        assertThat(callSteps.get("Pick")).isEqualTo("Choice\n\t-name Pick \n\t-choice a isPresent true Call \n");
        // Both task forms come back as Query steps whose type is left as a placeholder.
        assertThat(callSteps.get("Call")).startsWith("Query\n\t-name Call\n\t-type <POPULATE TYPE> ");
        assertThat(callSteps.get("Ping")).startsWith("Query\n\t-name Ping\n\t-type <POPULATE TYPE> ");
    }
}
