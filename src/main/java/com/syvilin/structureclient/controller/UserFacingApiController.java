/*
 * Serves JSON endpoints under three base paths: structure queries and counts, named SQL queries
 * kept in settings, query results with file links added, workflow launches and status checks,
 * queue lookups and message transmission. Every workflow launch takes the same path. The workflow
 * is found by the payload's "workflow" name, the caller's roles are checked against it, and the
 * principal is written into payload.query.authorization. An uploaded file may then be stored as an
 * attachment. Finally either a delayed record is saved (when "executeAtUTC" is present) or the
 * payload is serialized and handed to the workflow service. A "FAILED" status is turned into a
 * WorkflowFailedException instead of a normal response.
 */
package com.syvilin.structureclient.controller;

import com.syvilin.cloud.file_storage.FileService;
import com.syvilin.cloud.workflow.WorkflowExecutionResult;
import com.syvilin.cloud.workflow.WorkflowRepo;
import com.syvilin.cloud.workflow.WorkflowService;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.integration.MessageTransmitter;
import com.syvilin.setting.entity.Setting;
import com.syvilin.setting.service.SettingService;
import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.service.StructureJsonMapper;
import com.syvilin.structure.service.StructureService;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structureclient.controller.exception.ForbiddenAccessException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = {"/user-api/v1", "/pt-api/v1", "/unmanned-api/v1"}, produces = "application/json")
@RequiredArgsConstructor
@Slf4j
public class UserFacingApiController extends AbstractStructureController {

    // Setting whose value is the storage destination, read both when saving uploads and when
    // building file URLs, so a stored path and its link resolve against the same place.
    private static final String FILE_SERVICE_DESTINATION = "File Service File Destination";

    private final WorkflowRepo workflowRepo;
    private final WorkflowService workflowService;
    private final FileService fileService;
    private final SettingService settingService;
    private final StructureService structureService;

    private final StructureJsonMapper structureJsonMapper;
    private final MessageTransmitter messageTransmitter;

    @PostMapping("/query")
    @ResponseBody
    public ResponseEntity<List<Map<String, Object>>> handleQuery(@RequestBody Map<String, Object> query) {
        log.info("/query\n" + query);
        // The raw request map is turned into a StructureQuery through the builder before it is run
        // by the inherited query method.
        return ResponseEntity.ok(query(StructureQuery.fromGenerics(query).build()));
    }

    @PostMapping("/count")
    @ResponseBody
    public ResponseEntity<BigInteger> handleCount(@RequestBody Map<String, Object> query) {
        log.info("/count\n" + query);
        return ResponseEntity.ok(count(StructureQuery.fromGenerics(query).build()));
    }

    @PostMapping("/namedQuery")
    @ResponseBody
    public ResponseEntity<List<Map<String, Object>>> handleNamedQuery(@RequestBody Map<String, Object> input) {
        log.info("/namedQuery\n" + new JSONObject(input));
        // The SQL text comes from the setting named "NamedQuery " plus the queryName, e.g.
        // queryName "openJobs" reads setting "NamedQuery openJobs"; its value and the "params" map
        // are passed to the inherited namedQuery.
        Setting sqlQuery = settingService.getSettingByName("NamedQuery " + input.get("queryName"));
        return ResponseEntity.ok(namedQuery(sqlQuery.getValue(), (Map) input.get("params")));
    }

    @PostMapping("/queries")
    @ResponseBody
    public ResponseEntity<Map<String, List<Map<String, Object>>>> handleQueries(@RequestBody Map<String, Object> queries) {
        // The whole request map is passed unchanged to the inherited queries method, without going
        // through the StructureQuery builder.
        Map<String, List<Map<String, Object>>> results = queries(queries);
        return ResponseEntity.ok(results);
    }

    @PostMapping("/query/file")
    @ResponseBody
    public ResponseEntity<List<Map<String, Object>>> handleFileQuery(@RequestBody Map<String, Object> query) {
        log.info("/query\n" + query);
        List<Map<String, Object>> queryResult = query(StructureQuery.fromGenerics(query).build());

        // Rows are changed in place, so the list returned is the same list the query produced,
        // with a "link" entry added to each row.
        queryResult.forEach(this::addFileLink);

        return ResponseEntity.ok(queryResult);
    }

    @PostMapping(value = "/instantiateWorkflowMultipart", consumes = {"multipart/form-data"})
    @ResponseBody
    public ResponseEntity<WorkflowExecutionResult> instantiateWorkflowMultipart(Authentication authentication,
                                                                                        @RequestPart Map<String, Object> payload,
                                                                                        @RequestParam(required = false) MultipartFile file) throws IOException {
        log.info("/instantiateWorkflowMultipart\n" + payload);
        // Lookup, role check and authorization injection happen before the file is saved, so a
        // caller without the required role causes no upload to be stored.
        WorkflowStructure workflow = getAndValidateWorkflowForUser(authentication, payload);
        // The file is optional; when present its attachment entry goes into
        // payload.query.identifiers.attachments and so becomes part of the workflow input.
        addAttachment(payload, file);
        WorkflowExecutionResult result = executeNowOrLater(payload, workflow, false);
        return ResponseEntity.ok(result);
    }


    @PostMapping("/instantiateSyncWorkflow")
    @ResponseBody
    public ResponseEntity<WorkflowExecutionResult> instantiateSyncWorkflow(Authentication authentication,
                                                                                        @RequestBody Map<String, Object> payload) {
        log.info("/instantiateSyncWorkflow\n" + payload);
        WorkflowStructure workflow = getAndValidateWorkflowForUser(authentication, payload);
        // Passing true routes immediate execution to instantiateSyncWorkflow instead of
        // instantiateWorkflow.
        WorkflowExecutionResult result = executeNowOrLater(payload, workflow, true);
        return ResponseEntity.ok(result);
    }

    @PostMapping("/instantiateWorkflow")
    @ResponseBody
    public ResponseEntity<WorkflowExecutionResult> instantiateWorkflow(Authentication authentication,
                                                                                        @RequestBody Map<String, Object> payload) {
        log.info("/instantiateWorkflow\n" + payload);
        WorkflowStructure workflow = getAndValidateWorkflowForUser(authentication, payload);
        WorkflowExecutionResult result = executeNowOrLater(payload, workflow, false);
        return ResponseEntity.ok(result);
    }

    @PostMapping("/workflowExecutionStatus")
    @ResponseBody
    public ResponseEntity<WorkflowExecutionResult> workflowExecutionStatus(@RequestBody Map<String, Object> payload) {
        log.info("/workflowExecutionStatus\n" + payload);
        String executionId = (String) payload.get("executionId");
        WorkflowExecutionResult result = workflowService.getExecutionResult(executionId);
        // A failed execution is thrown rather than returned, so pollers get it through the error
        // path with the result attached.
        if ("FAILED".equals(result.getStatus())) {
            throw new WorkflowFailedException("Workflow failed", result);
        }
        return ResponseEntity.ok(result);
    }

    @PostMapping("/getQueueWithService")
    @ResponseBody
    public ResponseEntity<String> handleGetQueueWithService(@RequestBody String jsonInput) {
        List<JSONObject> jsonValues = getQueueWithService(jsonInput);
        // Only the first element is returned; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return ResponseEntity.ok(jsonValues.get(0).toString());
    }


    @PostMapping("/transmit")
    @ResponseBody
    public ResponseEntity<String> transmitMessage(@RequestBody String payload) {
        // Parsing runs before the try block, so only exceptions raised inside transmitMessage are
        // logged and answered with an empty 400 response.
        final JSONObject jsonObject = new JSONObject(payload);
        try {
            String responseBody = messageTransmitter.transmitMessage(jsonObject);
            return ResponseEntity.ok(responseBody);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ResponseEntity.badRequest().build();
        }
    }

    // When a file is given, payload.query.identifiers must already exist as a mutable map. The
    // "attachments" list is created on first use and then appended to, so existing attachments are
    // kept.
    private void addAttachment(Map<String, Object> payload, MultipartFile file) throws IOException {
        if (file == null) {
            return;
        }
        Map<String, Object> query = (Map<String, Object>) payload.get("query");
        Map<String, Object> identifiers = (Map<String, Object>) query.get("identifiers");
        if (!identifiers.containsKey("attachments")) {
            identifiers.put("attachments", new ArrayList<>());
        }
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) identifiers.get("attachments");
        attachments.add(createAttachmentForFile(file));
    }

    // Any authorization value sent by the client in payload.query is overwritten with the
    // authenticated principal; payload.query must be present.
    private void addAuthorization(Map<String, Object> json, Authentication authentication) {
        Map<String, Object> query = (Map<String, Object>) json.get("query");
        query.put("authorization", authentication.getPrincipal());
    }

    // The file is saved through FileService under the configured destination with the client's
    // original file name. The full path it returns is stored as canonicalFilePath, which
    // addFileLink later reads back to build a URL.
    private Map<String, Object> createAttachmentForFile(MultipartFile file) throws IOException {
        Map<String, Object> attachment = new HashMap<>();
        String fileDestination = settingService.getSettingByName(FILE_SERVICE_DESTINATION).getValue();
        String fullFilePath = fileService.saveFile(fileDestination, file.getOriginalFilename(), file.getBytes());
        attachment.put("type", file.getContentType());
        attachment.put("canonicalFilePath", fullFilePath);
        return attachment;
    }

    // Instead of running the workflow, persists the whole payload as a "delayedWorkflow" structure
    // under username WORKFLOW_DELAY and reports PENDING with the other result fields null. Any
    // failure from create becomes a WorkflowFailedException carrying a FAILED result.
    private WorkflowExecutionResult delayExecution(Map<String, Object> query) {
        StructureCreateRequest request = new StructureCreateRequest();
        request.setUsername("WORKFLOW_DELAY");
        request.setType("delayedWorkflow");
        request.setQuery(query);
        try {
            structureService.create(request);
        }catch (Exception e){
            throw new WorkflowFailedException("Could not delay workflow execution", new WorkflowExecutionResult(null, "FAILED", null, null));
        }
        return new WorkflowExecutionResult(null, "PENDING", null, null);
    }

    // Only the first attachment is used. For example, attachments [{canonicalFilePath: "a/b.pdf"},
    // {…}] gives link = getFileUrl("a/b.pdf"), while a missing or empty list gives "", so every
    // row ends up with a "link" key.
    private void addFileLink(Map<String, Object> q) {
        String link = "";
        if (q.get("attachments") != null) {
            List<Map<String, String>> attachments = (List<Map<String, String>>) q.get("attachments");
            Map<String, String> attachment = attachments.isEmpty() ? null : attachments.get(0);
            if (attachment != null) {
                String fileKey = attachment.get("canonicalFilePath");
                link = getFileUrl(fileKey);
            }
        }
        q.put("link", link);
    }

    private String getFileUrl(String fileKey) {
        // The destination setting is read on every call, so a file query does one setting lookup
        // per row that has an attachment.
        String fileDestination = settingService.getSettingByName(FILE_SERVICE_DESTINATION).getValue();
        return fileService.getFileUrl(fileDestination, fileKey);
    }

    private WorkflowExecutionResult executeNowOrLater(Map<String, Object> payload, WorkflowStructure workflow, boolean sync) {
        // The mere presence of the key, whatever its value, diverts to delayed storage; in that
        // case the workflow and sync arguments are not used, and the FAILED check below applies
        // only to immediate runs.
        if (payload.containsKey("executeAtUTC")) {
            return delayExecution(payload);
        }
        WorkflowExecutionResult result = executeNow(payload, workflow, sync);
        if ("FAILED".equals(result.getStatus())) {
            throw new WorkflowFailedException("Workflow " + payload.get("workflow") + " failed", result);
        }
        return result;
    }

    private WorkflowExecutionResult executeNow(Map<String, Object> payload, WorkflowStructure workflow, boolean sync) {
        // The full payload is serialized, including the injected authorization and any attachment
        // added earlier, so the workflow sees both.
        String input = structureJsonMapper.write(payload);

        if (sync) {
            return workflowService.instantiateSyncWorkflow(workflow, input);
        }
        return workflowService.instantiateWorkflow(workflow, input);
    }

    private WorkflowStructure getAndValidateWorkflowForUser(Authentication authentication, Map<String, Object> payload) {
        String workflowName = (String) payload.get("workflow");
        WorkflowStructure workflow = workflowRepo.findWorkflowByName(workflowName);
        // The role check runs before the principal is written into the payload, so a rejected
        // request leaves the payload unchanged.
        validateUserForWorkflow(authentication, workflow);
        addAuthorization(payload, authentication);
        return workflow;
    }

    private void validateUserForWorkflow(Authentication authentication, WorkflowStructure workflow) {
        // CollectionUtils.isEmpty treats null and empty alike, so a workflow without allowed roles
        // can be started by any authenticated caller; otherwise the caller needs at least one
        // listed role, checked by the inherited hasAnyRole.
        if (CollectionUtils.isEmpty(workflow.getAllowedRoles())) {
            return;
        }
        if (!hasAnyRole(authentication, workflow.getAllowedRoles())) {
            throw new ForbiddenAccessException("You don't have authorization to start workflow " + workflow.getName());
        }
    }

}
