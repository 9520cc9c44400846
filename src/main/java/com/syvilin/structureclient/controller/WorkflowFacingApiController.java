/*
 * Exposes a JSON-over-POST API under /workflow-api/v1 that workflows call for several jobs: to
 * query, count, create, persist, update and delete structure records, to check payloads against
 * schemas, and to reach side services for SMS, online meetings, message transmission, CSV
 * conversion, IDs and one-time codes. Record endpoints turn generic maps into StructureQuery
 * objects and hand them to StructureService or to query helpers inherited from
 * AbstractStructureController. Create and update run StructureJsonSchemaValidator before writing.
 * The structure lifecycle endpoints reload schema definitions, create or drop the backing table,
 * and create or delete the workflow records scaffolded from a definition. The create, persist,
 * update and delete endpoints map service failures to an empty 400, while argument checks made
 * before their try blocks propagate as exceptions.
 */
package com.syvilin.structureclient.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.cloud.chat.MeetingService;
import com.syvilin.cloud.sms.SMSService;
import com.syvilin.common.exception.ItemNotFoundException;
import com.syvilin.integration.MessageTransmitter;
import com.syvilin.setting.entity.Setting;
import com.syvilin.setting.service.SettingService;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.service.CsvParser;
import com.syvilin.structure.service.CsvSchema;
import com.syvilin.structure.service.StructureDefinitionSchemaCommitter;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureJsonSchemaValidator;
import com.syvilin.structure.service.StructureService;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructurePersistRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;
import com.syvilin.structure.service.model.StructureUpdateResult;
import com.syvilin.structureclient.domain.StructureSchemaWorkflowScaffold;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineResult;
import com.syvilin.structureclient.service.statemachine.ScaffoldStateMachineService;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.everit.json.schema.ValidationException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/workflow-api/v1", produces = MediaType.APPLICATION_JSON_VALUE)
public class WorkflowFacingApiController extends AbstractStructureController {
    private static final Logger log = LoggerFactory.getLogger(WorkflowFacingApiController.class);
    /**
     * Digit alphabet for one-time codes; each character of a code is drawn from these ten
     * characters.
     */
    private static final String ALLOWED_NUMBERS = "0123456789";

    private final ScaffoldStateMachineService scaffoldStateMachineService;
    private final StructureDefinitionSchemaLoader structureDefinitionSchemaLoader;
    private final StructureDefinitionSchemaCommitter structureDefinitionSchemaCommitter;
    private final StructureSchemaWorkflowScaffold structureSchemaWorkflowScaffold;
    private final StructureJsonMapper structureJsonMapper;
    private final StructureService structureService;
    private final StructureJsonSchemaValidator structureJsonSchemaValidator;


    private final CsvParser csvParser;
    private final SMSService smsService;
    private final MeetingService meetingService;
    private final MessageTransmitter messageTransmitter;
    private final SettingService settingService;
    /**
     * Not final because it is assigned in setup after construction; the otp endpoint reads it, and
     * the PostConstruct hook sets it before requests are served.
     */
    private SecureRandom secureRandom;

    @PostConstruct
    public void setup(){
        try {
            // getInstanceStrong throws NoSuchAlgorithmException when the platform configures no
            // strong algorithm; the fallback to a default SecureRandom keeps otp from ever seeing
            // a null generator.
            secureRandom = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            secureRandom =  new SecureRandom();
        }
    }

    /**
     * Endpoint to verify external rest call is working.
     *
     * @param query String
     * @return query
     */
    @PostMapping("/echo")
    public @ResponseBody
    ResponseEntity<String> handleEcho(@RequestBody String query) {
        // Logs and returns the raw body unchanged, so a caller can see exactly how its body
        // arrived.
        log.info("ECHO\n" + query);
        return ResponseEntity.ok(query);
    }


    /**
     * Endpoint to initiate query
     *
     * @return list of matching records
     */
    @PostMapping("/query")
    public @ResponseBody
    ResponseEntity<List<Map<String, Object>>> handleQuery(@RequestBody Map<String, Object> query) {
        log.info("/query\n" + query);
        // fromGenerics turns the loose map into a StructureQuery; query is inherited from
        // AbstractStructureController and returns the matching rows as maps.
        return ResponseEntity.ok(query(StructureQuery.fromGenerics(query).build()));
    }

    @PostMapping("/count")
    public @ResponseBody
    ResponseEntity<BigInteger> handleCount(@RequestBody Map<String, Object> query) {
        log.info("/count\n" + query);
        // Same query parsing as /query, but the inherited count helper returns only the number of
        // matches.
        return ResponseEntity.ok(count(StructureQuery.fromGenerics(query).build()));
    }

    @PostMapping("/namedQuery")
    public @ResponseBody
    ResponseEntity<List<Map<String, Object>>> handleNamedQuery(
            @RequestBody Map<String, Object> input) {
        // Wrapping the map in a JSONObject makes the log line print as JSON.
        log.info("/namedQuery\n" + new JSONObject(input));
        // The SQL text is stored as a setting named "NamedQuery " followed by queryName, so
        // queryName "openCases" looks up "NamedQuery openCases"; the setting value is the query
        // text and the params map supplies its parameters.
        Setting sqlQuery = settingService.getSettingByName("NamedQuery " + input.get("queryName"));
        return ResponseEntity.ok(namedQuery(sqlQuery.getValue(), (Map<String, Object>) input.get("params")));
    }

    /**
     * Endpoint to run several queries at once.
     *
     * @return results keyed by query name
     */
    @PostMapping("/queries")
    public @ResponseBody
    ResponseEntity<Map<String, List<Map<String, Object>>>> handleQueries(@RequestBody Map<String, Object> queries) {
        // The whole body map goes unchanged to the inherited queries helper; unlike the
        // single-query endpoints, nothing is logged.
        Map<String, List<Map<String, Object>>> results = queries(queries);
        return ResponseEntity.ok(results);
    }

    /**
     * Endpoint to validate create
     *
     * @param createRequest StructureCreateRequest
     * @return Boolean
     */
    @PostMapping("/validateCreate")
    public @ResponseBody
    ResponseEntity<Boolean> validateCreate(@RequestBody StructureCreateRequest createRequest) {
        log.info("/validateCreate\n" + createRequest);
        // Invalid input throws, so true is the only body this endpoint ever returns; a failure
        // never comes back as false.
        validateCreateRequest(createRequest);
        return ResponseEntity.ok(true);
    }

    /**
     * Endpoint to create a record.
     *
     * @param createRequest StructureCreateRequest
     * @return the created record
     */
    @PostMapping({"/insert", "/create"})
    public @ResponseBody
    ResponseEntity<Map<String, Object>> create(@RequestBody StructureCreateRequest createRequest) {
        log.info("/create\n" + createRequest);

        // Checked before validation and outside the try, so a blank username propagates as
        // IllegalArgumentException rather than becoming the empty 400 below.
        if (StringUtils.isBlank(createRequest.getUsername())) {
            throw new IllegalArgumentException("Username is missing");
        }
        validateCreateRequest(createRequest);
        // Only failures from the service call are caught; they are logged with their stack trace
        // and answered with an empty 400.
        try {
            Map<String, Object> inserted = structureService.create(createRequest);
            return ResponseEntity.ok(inserted);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.badRequest().build();
        }
    }

    @PostMapping("/persist")
    public @ResponseBody
    ResponseEntity<Map<String, Object>> persist(@RequestBody StructurePersistRequest persistRequest) {
        log.info("/persist\n" + persistRequest);
        // Persist checks only the username; unlike create and update, it runs no schema validation
        // here.
        if (StringUtils.isBlank(persistRequest.getUsername())) {
            throw new IllegalArgumentException("Username missing");
        }
        try {
            Map<String, Object> result = structureService.persist(persistRequest);
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            // Logs only the message, without the stack trace that create and update log.
            log.error(e.getMessage());
            return ResponseEntity.badRequest().build();
        }
    }

    @PostMapping("/id")
    public @ResponseBody
    ResponseEntity<List<String>> id(@RequestParam(required = false, defaultValue = "1") int count) {
        List<String> result = new ArrayList<>();
        // count defaults to 1; a count of zero or below gives an empty list, and each entry is a
        // fresh random UUID string.
        for (int i = 0; i < count; i++) {
            result.add(UUID.randomUUID().toString());
        }
        return ResponseEntity.ok(result);
    }

    @PostMapping("/otp")
    public @ResponseBody
    ResponseEntity<List<String>> otp(@RequestParam(required = false, defaultValue = "6") int length, @RequestParam(required = false, defaultValue = "1") int count) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // With an explicit character array, start and end of 0 mean the whole array is used,
            // so the default length 6 gives six characters, each one of 0-9, drawn from
            // secureRandom; count sets how many codes are returned.
            result.add(RandomStringUtils.random(length, 0, 0, false, true, ALLOWED_NUMBERS.toCharArray(), secureRandom));
        }
        return ResponseEntity.ok(result);
    }

    /**
     * Endpoint to update a record by id.
     *
     * @param updateRequest StructureUpdateRequest
     */
    @PostMapping("/update")
    public @ResponseBody
    ResponseEntity<StructureUpdateResult> update(@RequestBody StructureUpdateRequest updateRequest) {
        log.info("/update\n" + updateRequest);

        // Same ordering as create: a blank username throws before validation and outside the try.
        if (StringUtils.isBlank(updateRequest.getUsername())) {
            throw new IllegalArgumentException("Username is missing");
        }

        // Version, id and schema checks throw outside the try, so only errors from the service
        // call become the empty 400.
        validateUpdateRequest(updateRequest);
        try {
            return ResponseEntity.ok(structureService.update(updateRequest));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Validate an update request.
     *
     * @param updateRequest StructureUpdateRequest
     * @return true if valid, otherwise an exception is thrown.
     */
    @PostMapping("/validateUpdate")
    public @ResponseBody
    ResponseEntity<Boolean> validateUpdate(@RequestBody StructureUpdateRequest updateRequest) {
        log.info("/validateUpdate\n" + updateRequest);
        // Runs the same checks as update without writing; any failure throws instead of returning
        // false.
        validateUpdateRequest(updateRequest);
        return ResponseEntity.ok(true);
    }

    /**
     * Validates the query body of a sync workflow request against the given schema.
     * This uses a different post request body from the rest API.
     */
    @PostMapping("/validate")
    public @ResponseBody
    ResponseEntity<String> validateFromSyncWorkflow(@RequestBody String validateJSON) {
        log.info("/validate\n" + validateJSON);
        try {
            // query and schema are required, so getJSONObject throws when either is absent and the
            // generic catch answers an empty 400; type and updateId are optional and stay null
            // when missing.
            JSONObject json = new JSONObject(validateJSON);
            JSONObject query = json.getJSONObject("query");
            String type = null;
            String updateId = null;
            if (json.has("type")) {
                type = json.getString("type");
            }
            if (json.has("updateId")) {
                updateId = json.getString("updateId");
            }
            JSONObject jsonSchema = json.getJSONObject("schema");
            // Schema violations surface as ValidationException, which the first catch turns into a
            // readable 400; any other failure falls to the second catch.
            structureJsonSchemaValidator.validate(type, updateId, query, jsonSchema);
        } catch (ValidationException exception) {
            log.info(exception.getMessage());
            // All nested violation messages are joined one per line into the 400 body, so the
            // workflow sees every failing field, not only the first.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(StringUtils.join(exception.getAllMessages(), "\n"));
        } catch (Exception exception) {
            log.info(exception.getMessage());
            return ResponseEntity.badRequest().build();
        }
        log.info("no validation issues");
        return ResponseEntity.ok().build();
    }

    /**
     * Endpoint to delete by query
     *
     * @param query Map<String, Object> {
     *              "type" : "xyz",
     *              "id" : "016f0486-c0b6-7e68-4e28-aaaaaa86968"
     *              }
     */
    @PostMapping("/delete")
    public @ResponseBody
    ResponseEntity<String> delete(@RequestBody Map<String, Object> query) {
        log.info("/delete\n" + query);
        // Catch if it doesn't exist etc etc.
        try {
            // Any failure, including a malformed query map, is logged and answered with an empty
            // 400.
            structureService.delete(StructureQuery.fromGenerics(query).build());
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Endpoint to validate delete
     *
     * @param payload Map<String, Object>
     * @return Boolean
     */
    @PostMapping("/validateDelete")
    public @ResponseBody
    ResponseEntity<Boolean> validateDelete(@RequestBody Map<String, Object> payload) {
        log.info("/validateDelete\n" + payload);
        // Expects the id inside a nested query map, e.g. {"query":{"id":"..."}}; a missing query
        // map throws NullPointerException and a blank id throws IllegalArgumentException. Nothing
        // is looked up or deleted.
        Map<String, Object> query = (Map<String, Object>) payload.get("query");
        if (StringUtils.isBlank((String) query.get("id"))) {
            throw new IllegalArgumentException("ID is missing");
        }
        return ResponseEntity.ok(true);
    }

    /**
     * User can send SMS notifications synchronously
     *
     * @return ResponseEntity
     */
    @PostMapping("/sms")
    public @ResponseBody
    ResponseEntity<String> sendSms(@RequestBody Map<String, String> smsRequest) {
        log.info("Sending Sms");
        // Absent keys give null values, which are passed to the SMS service as they are.
        smsService.sendSms(smsRequest.get("mobilePhone"), smsRequest.get("message"));
        return ResponseEntity.ok().build();
    }

    /**
     * Parses the incoming CSV and outputs JSON
     *
     * @param content Input with csvContent and headerSwaps.
     * @return JSON representation of the request CSV body
     */
    @PostMapping("/getJsonFromCsv")
    public @ResponseBody
    ResponseEntity<String> getJsonFromCsv(@RequestBody String content) {
        log.info("/getJsonFromCsv\n" + content);
        // Parsed outside the try, so malformed JSON propagates instead of returning 400; a missing
        // csvContent throws inside the try and does become a 400.
        JSONObject jsonObject = new JSONObject(content);
        try {
            CsvSchema csvSchema = new CsvSchema();
            // Header swaps are optional; without the key, the schema gets an empty list.
            List<String> headerSwaps = getRequestHeaderSwaps(jsonObject);
            csvSchema.setHeaderSwaps(headerSwaps);
            String result = csvParser.getJsonFromCsv(jsonObject.getString("csvContent"), csvSchema);
            return ResponseEntity.ok(result);
        } catch (Exception exception) {
            log.info(exception.getMessage());
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Evaluates if a user has the required roles.
     *
     * @param request Input with required roles and user roles.
     * @return String with status.
     */
    @PostMapping("/hasAnyRole")
    public @ResponseBody
    ResponseEntity<String> userHasRole(@RequestBody Map<String, List<String>> request) {
        log.info("/hasAnyRole\n" + request);
        List<String> requiredRoles = request.get("requiredRoles");
        List<String> userRoles = request.get("userRoles");
        boolean authorized = false;

        // Authorized when at least one required role appears among the user's roles, e.g. required
        // [admin, editor] with user [editor] passes; an empty required list never authorizes, and
        // an absent key for either list throws NullPointerException.
        for (String requiredRole : requiredRoles) {
            if (userRoles.contains(requiredRole)) {
                authorized = true;
                break;
            }
        }

        if (authorized) {
            // Both bodies are literal JSON strings; a miss returns 401 with a status text rather
            // than throwing.
            return ResponseEntity.ok("{\"status\":\"Authorized\"}");
        } else {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("{\"status\":\"Not Authorized\"}");
        }
    }

    /**
     * Create meeting
     *
     * @param jsonCreateOnlineMeeting json input string
     * @return Meeting URL
     */
    @PostMapping("/createOnlineMeeting")
    public @ResponseBody
    ResponseEntity<?> createOnlineMeeting(@RequestBody String jsonCreateOnlineMeeting) {
        log.info("/createOnlineMeeting\n" + jsonCreateOnlineMeeting);
        JSONObject json = new JSONObject(jsonCreateOnlineMeeting);
        // Only the nested query object is passed on, and a missing one throws JSONException before
        // the service is called.
        String result = meetingService.createOnlineMeeting(json.getJSONObject("query"));
        return ResponseEntity.ok(result);
    }

    /**
     * Delete meeting
     *
     * @param jsonDeleteOnlineMeeting json input string
     * @return ok
     */
    @PostMapping("/deleteOnlineMeeting")
    public @ResponseBody
    ResponseEntity<?> deleteOnlineMeeting(@RequestBody String jsonDeleteOnlineMeeting) {
        log.info("/deleteOnlineMeeting\n" + jsonDeleteOnlineMeeting);
        JSONObject json = new JSONObject(jsonDeleteOnlineMeeting);
        // Same body shape as createOnlineMeeting: the meeting details sit under query.
        meetingService.deleteOnlineMeeting(json.getJSONObject("query"));

        return ResponseEntity.ok().build();
    }

    @PostMapping("/getQueueWithService")
    public @ResponseBody
    ResponseEntity<String> handleGetQueueWithService(@RequestBody String jsonInput) {
        // Only the first element is returned; an empty list from the inherited helper throws
        // IndexOutOfBoundsException.
        List<JSONObject> jsonValues = getQueueWithService(jsonInput);
        return ResponseEntity.ok(jsonValues.get(0).toString());
    }

    /**
     * Endpoint to transmit a message.
     *
     * @param payload json string
     * @return response body of the transmission
     */
    @PostMapping("/transmit")
    public @ResponseBody
    ResponseEntity<String> transmitMessage(@RequestBody String payload) {
        // Parsed outside the try, so malformed JSON propagates; failures during transmission are
        // logged and become an empty 400.
        JSONObject jsonObject = new JSONObject(payload);
        try {
            String responseBody = messageTransmitter.transmitMessage(jsonObject);
            return ResponseEntity.ok(responseBody);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.badRequest().build();
        }
    }

    @PostMapping("/transform-workflow-definition")
    public @ResponseBody
    ResponseEntity<Map<String, Object>> transformWorkflowDefinition(@RequestBody Map<String, Object> input) throws Exception {
        // Changes the nested query map in place and returns the whole input, so without a
        // non-blank functionSource the input is echoed back unchanged.
        Map<String, Object> query = (Map<String, Object>) input.get("query");
        if (query.containsKey("functionSource") && StringUtils.isNotBlank((String) query.get("functionSource"))) {
            String functionSource = (String) query.get("functionSource");
            ScaffoldStateMachineResult result = scaffoldStateMachineService.scaffold(functionSource);
            // For the moment this is hardcoded for the first nameOfTheStateMachine match.
            Map machine = new ObjectMapper().readValue(result.getStateMachines().get("nameOfTheStateMachine"), Map.class);

            // The parsed machine is stored under functionDefinition, replacing any earlier value
            // in the query.
            query.put("functionDefinition", machine);
        }
        return ResponseEntity.ok(input);
    }

    /**
     * Destroy existing structure and all corresponding workflows.
     */
    @PostMapping("/destroy-structure")
    public @ResponseBody
    ResponseEntity<String> destroyStructure(@RequestBody Map<String, Object> payload) throws Exception {
        // The id must be the UUID string of an existing structureDefinition record;
        // UUID.fromString rejects a malformed id, and the record's type field names the structure
        // to destroy.
        String id = (String) payload.get("id");

        Map<String, Object> existingStructure = structureService.queryById("structureDefinition", UUID.fromString(id));
        String structureName = (String) existingStructure.get("type");

        destroyStructureByName(structureName);

        return ResponseEntity.ok("""
                {"status":"OK"}""");

    }

    @PostMapping("/destroy-structure-type")
    public @ResponseBody
    ResponseEntity<String> destroyStructureName(@RequestBody Map<String, Object> payload) throws Exception {
        // Destroys by structure name directly, without the id lookup used by destroy-structure.
        String structureName = (String) payload.get("type");

        destroyStructureByName(structureName);

        return ResponseEntity.ok("""
                {"status":"OK"}""");

    }

    /**
     * Create the structure, scaffold all workflows, and save structure workflow scaffolding to the database.
     */
    @PostMapping("/create-structure")
    public @ResponseBody
    ResponseEntity<String> createStructure(@RequestBody Map<String, Object> payload) throws Exception {
        String structureName = (String) payload.get("type");

        // Reloading first makes the lookup see definitions changed since startup; this uses the
        // target set, while destroying uses the live set.
        structureDefinitionSchemaLoader.reloadDefinitions();
        StructureDefinition structureSchema = structureDefinitionSchemaLoader.getTargetDefinitions().get(structureName);

        // An unknown name stops the request before any table or workflow is changed.
        if (structureSchema == null) {
            throw new ItemNotFoundException(structureName + " is not defined");
        }

        // The table is recreated before the workflows are scaffolded from the same definition.
        structureDefinitionSchemaCommitter.recreateTableForDefinition(structureSchema);

        // Maps workflow name to workflow JSON; each value becomes the query of a new workflow
        // record, and the keys are what destroyStructureByName later uses to find these records.
        Map<String, String> workflows = structureSchemaWorkflowScaffold.scaffold(structureSchema);

        workflows.forEach((key, value) -> {
            try {
                StructureCreateRequest request = new StructureCreateRequest();
                // Every scaffolded workflow is stored under the fixed username APP_BUILDER with
                // type workflow.
                request.setUsername("APP_BUILDER");
                request.setType("workflow");
                request.setQuery(structureJsonMapper.readMap(value));
                structureService.create(request);
            } catch (Exception e) {
                // The forEach lambda cannot throw checked exceptions, so failures are wrapped; the
                // first failure ends the loop and propagates out of the endpoint.
                throw new RuntimeException(e);
            }
        });

        return ResponseEntity.ok("""
                {"status":"OK"}""");

    }

    /**
     * Reloads the definitions and looks the name up among the live ones. If it is found, its table
     * is dropped and its workflows are scaffolded again only to learn their names, which select
     * the workflow records to delete by $.name. The structureDefinition records whose $.type
     * matches are deleted in every case, so a name with no live definition still loses its
     * definition records.
     */
    private void destroyStructureByName(String structureName) throws Exception {
        structureDefinitionSchemaLoader.reloadDefinitions();
        StructureDefinition structureDefinition = structureDefinitionSchemaLoader.getLiveDefinitions().get(structureName);

        if (structureDefinition != null) {
            structureDefinitionSchemaCommitter.dropTableForDefinition(structureDefinition);

            Map<String, String> workflows = structureSchemaWorkflowScaffold.scaffold(structureDefinition);

            structureService.delete(StructureQuery.builder()
                    .type("workflow")
                    .criteria(BasicCriteria.builder().member("$.name").type("in").value(workflows.keySet()))
                    .build());
        }

        structureService.delete(StructureQuery.builder()
                .type("structureDefinition")
                .criteria(BasicCriteria.builder().member("$.type").type("eq").value(structureName))
                .build());

    }

    /**
     * Extract headerswaps from the input as an array of strings.
     */
    private List<String> getRequestHeaderSwaps(JSONObject jsonObject) {
        // Each array element is cast to String, so a non-string element throws ClassCastException,
        // which getJsonFromCsv turns into a 400.
        List<String> headerSwaps = new ArrayList<>();
        if (!jsonObject.has("headerSwaps")) {
            return headerSwaps;
        }

        for (Object headerSwap : jsonObject.getJSONArray("headerSwaps")) {
            headerSwaps.add((String) headerSwap);
        }

        return headerSwaps;
    }

    private void validateCreateRequest(StructureCreateRequest createRequest) {
        // Schema check keyed by the request type; it throws on invalid input.
        structureJsonSchemaValidator.validateCreate(createRequest.getType(), createRequest.getQuery());
    }

    /**
     * Validate an update request.
     *
     * @param updateRequest StructureUpdateRequest
     */
    private void validateUpdateRequest(StructureUpdateRequest updateRequest) {

        // Version null check. Could be zero for draft. For records we are interested in null.
        if (updateRequest.getVersion() == null) {
            throw new IllegalArgumentException("version is missing");
        }

        // An update needs the id of an existing record.
        if (StringUtils.isBlank(updateRequest.getId())) {
            throw new IllegalArgumentException("id is missing");
        }

        // The schema check runs only after version and id pass, so a request missing either never
        // reaches the validator.
        structureJsonSchemaValidator.validateUpdate(updateRequest.getType(), updateRequest.getQuery());

    }

    /**
     * Constructor injection of every collaborator; secureRandom is left for setup to assign.
     */
    public WorkflowFacingApiController(ScaffoldStateMachineService scaffoldStateMachineService, StructureDefinitionSchemaLoader structureDefinitionSchemaLoader, StructureDefinitionSchemaCommitter structureDefinitionSchemaCommitter, StructureSchemaWorkflowScaffold structureSchemaWorkflowScaffold, StructureJsonMapper structureJsonMapper, StructureService structureService, StructureJsonSchemaValidator structureJsonSchemaValidator, CsvParser csvParser, SMSService smsService, MeetingService meetingService, MessageTransmitter messageTransmitter, SettingService settingService) {
        this.scaffoldStateMachineService = scaffoldStateMachineService;
        this.structureDefinitionSchemaLoader = structureDefinitionSchemaLoader;
        this.structureDefinitionSchemaCommitter = structureDefinitionSchemaCommitter;
        this.structureSchemaWorkflowScaffold = structureSchemaWorkflowScaffold;
        this.structureJsonMapper = structureJsonMapper;
        this.structureService = structureService;
        this.structureJsonSchemaValidator = structureJsonSchemaValidator;
        this.csvParser = csvParser;
        this.smsService = smsService;
        this.meetingService = meetingService;
        this.messageTransmitter = messageTransmitter;
        this.settingService = settingService;
    }
}
