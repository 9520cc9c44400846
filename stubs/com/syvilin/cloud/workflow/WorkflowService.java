/*
 * Runs a subset of Step Functions in this process instead of calling the AWS service. States other
 * than Pass, Choice and Task are refused when the run starts, and so are Task resources other than
 * API Gateway invoke and synchronous startExecution. Retry, Catch, TimeoutSeconds, InputPath,
 * OutputPath and ResultSelector are never read, so a failing task fails the whole execution at
 * once.
 */
package com.syvilin.cloud.workflow;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.syvilin.cloud.workflow.awsonprem.exception.StateMachineFailedException;
import com.syvilin.cloud.workflow.awsonprem.model.WorkflowStructure;
import com.syvilin.common.exception.ItemNotFoundException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the workflow service (AWS Step Functions): runs the stored state machines on this
 * machine. It runs what this project's state machines use and nothing more: Task states that
 * invoke the API gateway (every ApiEndpoint is the configured gateway URL) or start a child
 * workflow synchronously, Pass and Choice states, Next/End, ResultPath, "key.$" JSONPath
 * parameters and $$.Execution.Id. Results are kept in memory for getExecutionResult.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class WorkflowService {

    private static final String INVOKE = "arn:aws:states:::apigateway:invoke";
    private static final List<String> START_EXECUTION = List.of("arn:aws:states:::states:startExecution.sync",
            "arn:aws:states:::states:startExecution.sync:2");
    private static final List<String> CHOICE_KEYS = List.of("Variable", "Next");

    private final WorkflowRepo workflowRepo;
    private final ObjectMapper objectMapper;
    private final Environment environment;

    /**
     * Results live only in this process's memory and are never removed, so unlike Step Functions
     * they are lost on restart.
     */
    private final Map<String, WorkflowExecutionResult> results = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Runs the workflow to its end and answers its result (SUCCEEDED or FAILED).
     */
    public WorkflowExecutionResult instantiateSyncWorkflow(WorkflowStructure workflow, String input) {
        return run(UUID.randomUUID().toString(), workflow, read(input));
    }

    /**
     * Starts the workflow in the background and answers its execution id with RUNNING.
     */
    public WorkflowExecutionResult instantiateWorkflow(WorkflowStructure workflow, String input) {
        String executionId = UUID.randomUUID().toString();
        Object document = read(input);
        checkDefinition(workflow);
        WorkflowExecutionResult running = new WorkflowExecutionResult(executionId, "RUNNING", null, null);
        results.put(executionId, running);
        executor.execute(() -> {
            try {
                run(executionId, workflow, document);
            } catch (StateMachineFailedException e) {
                results.put(executionId, new WorkflowExecutionResult(executionId, "FAILED", null, e.getMessage()));
            }
        });
        return running;
    }

    public WorkflowExecutionResult getExecutionResult(String executionId) {
        WorkflowExecutionResult result = results.get(executionId);
        if (result == null) {
            throw new ItemNotFoundException("Execution " + executionId + " not found");
        }
        return result;
    }

    /**
     * Runs one execution and keeps its result. A failing state fails the execution; a definition
     * that cannot be run throws StateMachineFailedException.
     */
    private WorkflowExecutionResult run(String executionId, WorkflowStructure workflow, Object input) {
        checkDefinition(workflow);
        log.info("Execution {} of {} started", executionId, workflow.getName());
        WorkflowExecutionResult result;
        try {
            result = new WorkflowExecutionResult(executionId, "SUCCEEDED", execute(executionId, workflow, input), null);
        } catch (StateMachineFailedException e) {
            throw e;
        } catch (RuntimeException e) {
            log.info("Execution {} of {} failed: {}", executionId, workflow.getName(), e.getMessage());
            result = new WorkflowExecutionResult(executionId, "FAILED", null, e.getMessage());
        }
        results.put(executionId, result);
        return result;
    }

    /**
     * Every state must be a Pass, a Choice or a Task with a known resource.
     */
    private void checkDefinition(WorkflowStructure workflow) {
        Map<String, Object> definition = workflow.getFunctionDefinition();
        if (definition == null || !(definition.get("States") instanceof Map<?, ?> states) || !states.containsKey(definition.get("StartAt"))) {
            throw new StateMachineFailedException("Workflow " + workflow.getName() + " has no runnable functionDefinition");
        }
        for (Object value : states.values()) {
            Map<?, ?> state = (Map<?, ?>) value;
            Object type = state.get("Type");
            Object resource = state.get("Resource");
            if (!List.of("Pass", "Choice", "Task").contains(type)
                    || "Task".equals(type) && !INVOKE.equals(resource) && !START_EXECUTION.contains(resource)) {
                throw new StateMachineFailedException("Workflow " + workflow.getName() + ": cannot run state of type "
                        + type + (resource == null ? "" : " with resource " + resource));
            }
        }
    }

    private Object execute(String executionId, WorkflowStructure workflow, Object input) {
        Map<String, Object> definition = workflow.getFunctionDefinition();
        Map<String, Object> states = (Map<String, Object>) definition.get("States");
        // The context object holds only Execution.Id, a random UUID. Step Functions gives the
        // execution ARN there and also State, StateMachine and Task entries.
        Map<String, Object> context = Map.of("Execution", Map.of("Id", executionId));
        String name = (String) definition.get("StartAt");
        Object data = input;
        while (true) {
            Map<String, Object> state = (Map<String, Object>) states.get(name);
            if (state == null) {
                throw new IllegalStateException("No state named " + name);
            }
            if ("Choice".equals(state.get("Type"))) {
                name = choose(state, data, context);
                continue;
            }
            Object effective = state.containsKey("Parameters") ? resolve(state.get("Parameters"), data, context) : data;
            // A Pass state's Result field is not read here, unlike Step Functions, so a Pass
            // outputs its input or its resolved Parameters.
            Object result = "Task".equals(state.get("Type")) ? task(name, state, (Map<String, Object>) effective) : effective;
            data = applyResultPath(state, data, result);
            if (Boolean.TRUE.equals(state.get("End"))) {
                return data;
            }
            name = (String) state.get("Next");
        }
    }

    private Object task(String name, Map<String, Object> state, Map<String, Object> parameters) {
        String resource = (String) state.get("Resource");
        if (INVOKE.equals(resource)) {
            return invoke(name, parameters);
        }
        String child = StringUtils.substringAfter((String) parameters.get("StateMachineArn"), "${var.environment}_");
        WorkflowExecutionResult childResult = run(UUID.randomUUID().toString(), workflowRepo.findWorkflowByName(child), parameters.get("Input"));
        if (!"SUCCEEDED".equals(childResult.getStatus())) {
            throw new IllegalStateException("State " + name + ": workflow " + child + " failed: " + childResult.getError());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // ExecutionArn holds the child's UUID rather than an ARN, and the AWS fields such as
        // StartDate and StateMachineArn are absent.
        result.put("ExecutionArn", childResult.getExecutionId());
        result.put("Status", childResult.getStatus());
        // .sync answers the child's output as JSON text, .sync:2 as JSON
        result.put("Output", resource.endsWith(":2") ? childResult.getOutput() : write(childResult.getOutput()));
        return result;
    }

    /**
     * POSTs the request body to the gateway URL plus the path less its first segment, e.g.
     * /structure/insert goes to {gateway}/insert.
     */
    private Object invoke(String name, Map<String, Object> parameters) {
        String path = (String) parameters.get("Path");
        // Unlike the API Gateway integration, ApiEndpoint, Method, Stage, Headers and
        // QueryParameters are not read, and every call is a POST to the configured gateway URL.
        String url = environment.getProperty("structure.workflow.gateway-url") + path.substring(path.indexOf('/', 1));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("X-Api-Key", environment.getProperty("structure.workflow.api.token"))
                .POST(HttpRequest.BodyPublishers.ofString(write(parameters.get("RequestBody"))))
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("State " + name + ": " + url + " could not be reached: " + e.getMessage(), e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("State " + name + ": " + path + " answered " + response.statusCode() + " " + response.body());
        }
        // The result carries only StatusCode and ResponseBody, without the Headers and StatusText
        // that the AWS integration also returns.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("StatusCode", response.statusCode());
        Object body;
        try {
            body = objectMapper.readValue(response.body(), Object.class);
        } catch (JsonProcessingException e) {
            body = response.body();
        }
        result.put("ResponseBody", body);
        return result;
    }

    private String choose(Map<String, Object> state, Object data, Map<String, Object> context) {
        for (Map<String, Object> rule : (List<Map<String, Object>>) state.getOrDefault("Choices", List.of())) {
            if (matches(rule, data, context)) {
                return (String) rule.get("Next");
            }
        }
        if (!state.containsKey("Default")) {
            throw new IllegalStateException("No choice matched and no Default");
        }
        return (String) state.get("Default");
    }

    private boolean matches(Map<String, Object> rule, Object data, Map<String, Object> context) {
        String operator = rule.keySet().stream().filter(key -> !CHOICE_KEYS.contains(key)).findFirst().orElse("");
        Object expected = rule.get(operator);
        String variable = (String) rule.get("Variable");
        if ("Not".equals(operator)) {
            return !matches((Map<String, Object>) expected, data, context);
        }
        if ("IsPresent".equals(operator)) {
            try {
                path(variable, data, context);
                return Boolean.TRUE.equals(expected);
            } catch (PathNotFoundException e) {
                return Boolean.FALSE.equals(expected);
            }
        }
        Object value = path(variable, data, context);
        return switch (operator) {
            case "StringEquals", "BooleanEquals" -> expected.equals(value);
            case "NumericGreaterThan" -> value instanceof Number n && n.doubleValue() > ((Number) expected).doubleValue();
            case "NumericGreaterThanEquals" -> value instanceof Number n && n.doubleValue() >= ((Number) expected).doubleValue();
            case "NumericLessThan" -> value instanceof Number n && n.doubleValue() < ((Number) expected).doubleValue();
            case "NumericLessThanEquals" -> value instanceof Number n && n.doubleValue() <= ((Number) expected).doubleValue();
            // Step Functions also accepts And, Or, StringMatches, timestamp and the ...Path
            // comparison operators, but any of those fails here.
            default -> throw new StateMachineFailedException("Cannot run choice rule " + operator);
        };
    }

    /**
     * Copies the template, replacing each "key.$" entry by "key" with the value its path selects.
     */
    private Object resolve(Object template, Object data, Map<String, Object> context) {
        if (template instanceof Map<?, ?> map) {
            Map<String, Object> resolved = new LinkedHashMap<>();
            map.forEach((key, value) -> {
                if (((String) key).endsWith(".$")) {
                    resolved.put(StringUtils.removeEnd((String) key, ".$"), path((String) value, data, context));
                } else {
                    resolved.put((String) key, resolve(value, data, context));
                }
            });
            return resolved;
        }
        if (template instanceof List<?> list) {
            return list.stream().map(value -> resolve(value, data, context)).collect(Collectors.toList());
        }
        return template;
    }

    /**
     * A path starting with $$ reads the context object, any other the state input.
     */
    private Object path(String path, Object data, Map<String, Object> context) {
        return path.startsWith("$$") ? JsonPath.read(context, path.substring(1)) : JsonPath.read(data, path);
    }

    /**
     * No ResultPath: the result is the output; null: the input is; "$.a.b": the input with the
     * result put at a.b.
     */
    private Object applyResultPath(Map<String, Object> state, Object data, Object result) {
        if (!state.containsKey("ResultPath") || "$".equals(state.get("ResultPath"))) {
            return result;
        }
        if (state.get("ResultPath") == null) {
            return data;
        }
        Map<String, Object> output = (Map<String, Object>) read(write(data));
        Map<String, Object> node = output;
        String[] keys = ((String) state.get("ResultPath")).substring(2).split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        node.put(keys[keys.length - 1], result);
        return output;
    }

    private Object read(String json) {
        try {
            return objectMapper.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Workflow input is not JSON: " + e.getMessage(), e);
        }
    }

    private String write(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
