/*
 * Generates AWS Step Functions state machine JSON as text from a line-based workflow definition
 * and entity schemas. getFormattedInputLines folds indented continuation lines into the line
 * above. Each resulting line carries hyphen-separated parameters, which getStepName and
 * getParameters read. getAllActionStepPlaceholders lays out one state per step holding a
 * ***name*** marker, and getSubtaskStep swaps each marker for a Task that starts a nested
 * execution, taking its transition from addNextStep and its query from getEntity and
 * getFieldParameters. getValidateStateMachine separately builds a
 * role-check-then-schema-validation machine from getProperties and getRequiredProperties.
 */
package com.syvilin.structureclient.service.statemachine;

import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;
import com.syvilin.structure.service.StructureDefinitionSchemaLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.CaseUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose single final field is injected through the constructor Lombok generates.
 */
@Component
@RequiredArgsConstructor
public class ScaffoldUtils {
    /**
     * Source of entity schemas keyed by entity name; getFieldParameters looks up the step's entity
     * parameter in its target definitions.
     */
    private final StructureDefinitionSchemaLoader structureDefinitionSchemaLoader;

    /**
     * Builds the body of a Task state that starts another state machine with
     * startExecution.sync:2, which waits for the child execution to finish, and splices it into
     * stateMachine in place of this step's marker. The child's output is stored under $.input plus
     * the step name camel-cased on spaces, so a step named Get Order writes to $.input.getOrder,
     * the same path getChoiceParams builds references into. destination is the suffix of the child
     * machine's name, query comes from getEntity and next from addNextStep.
     */
    public String getSubtaskStep(final String stateMachine, String arn, Map<String, String> subtaskParameters,
                                 String query, String next, String destination) {
        // ${var.environment} stays as literal text, so the ARN reads
        // arn:stateMachine:${var.environment}_destination. The current execution id is passed
        // under the key Step Functions uses to link a started execution to its parent.
        String subTaskStep = String.format("  \"Type\": \"Task\",\n" +
                "      \"Resource\": \"arn:aws:states:::states:startExecution.sync:2\",\n" +
                "      \"ResultPath\": \"$.input.%s\",\n" +
                "      \"Parameters\": {\n" +
                "        \"StateMachineArn\": \"%s:stateMachine:${var.environment}_%s\",\n" +
                "        \"Input\": {\n" +
                "          \"NeedCallback \": true,\n" +
                "          \"query\": {\n" +
                "%s\n          },\n" +
                "          \"AWS_STEP_FUNCTIONS_STARTED_BY_EXECUTION_ID.$\": \"$$.Execution.Id\"\n" +
                "        }\n" +
                "      },\n      %s", CaseUtils.toCamelCase(subtaskParameters.get("name"), false, ' '), arn,
                destination, query, next);
        // Matches the marker getAllActionStepPlaceholders writes, since both take the trimmed
        // name; when the marker is absent, replace finds nothing and the machine comes back
        // unchanged.
        String replaceString = "***" + subtaskParameters.get("name") + "***";
        return stateMachine.replace(replaceString, subTaskStep);

    }

    /**
     * Returns the raw roles parameter, or an empty string when the step gave none, so the result
     * can be formatted straight into a template.
     */
    public String getRoleNames(Map<String, String> validateParameters) {
        String requiredRoleNames = validateParameters.get("roles");
        if (requiredRoleNames == null) {
            requiredRoleNames = "";
        }
        return requiredRoleNames;
    }

    /**
     * Appends a mapping of the caller's username from the query's authorization block after the
     * per-field lines, so every subtask query carries the requesting user.
     */
    public String getEntity(ScaffoldStateMachineResult result, Map<String, String> subtaskParameters) {
        StringBuilder queries = getFieldParameters(result, subtaskParameters);
        return queries + "            \"username.$\": \"$.query.authorization.username\",";
    }

    /**
     * Chooses the transition for the step at index counter. An explicit next parameter wins and is
     * checked against all step names, which only adds a warning when it is unknown. Otherwise the
     * next non-comment line's step is used; with no such line, the step ends the workflow. For
     * lines workflow X, -name A, # note, -name B and counter 1, the following index is 3, giving
     * "Next": "B"; for counter 3 it is 4, equal to the length, giving "End": true.
     */
    public String addNextStep(ScaffoldStateMachineResult result, String[] lines, int counter,
                              Map<String, String> subtaskParameters) throws Exception {
        String next = "\"End\": true";
        int following = getFollowingStepLine(lines, counter);
        if (subtaskParameters.containsKey("next")) {
            next = String.format("\"Next\": \"%s\"", subtaskParameters.get("next"));
            // getSteps rescans the whole definition and throws if any line it keeps lacks a name
            // segment.
            if (!getSteps(lines).contains(subtaskParameters.get("next"))) {
                result.getWarnings().add(String.format("Next value of %s is not valid for step %s",
                        subtaskParameters.get("next"), subtaskParameters.get("name")));
            }
        } else if (following < lines.length) {
            // Throws if the following step line has no "-name" part.
            next = String.format("\"Next\": \"%s\"", getStepName(lines[following]));
        }
        return next;
    }

    /**
     * The index of the first line after the given one that is not a comment line, or lines.length
     * when there is none.
     */
    public int getFollowingStepLine(String[] lines, int counter) {
        int following = counter + 1;
        while (following < lines.length && lines[following].startsWith("#")) {
            following++;
        }
        return following;
    }

    /**
     * Collects every space-separated token from all exclude entries into one list, with no schema
     * check. getParameters stores each exclude under its own key, so repeated exclude segments all
     * contribute: values a b and c give a, b and c.
     */
    public List<String> getExclusions(Map<String, String> validateParameters) {
        List<String> exclusions = new ArrayList<>();
        validateParameters.keySet().stream()
                .filter(s -> s.startsWith("exclude"))
                .forEach(s -> {
                    String[] parameters = validateParameters.get(s).split(" ");
                    exclusions.addAll(Arrays.asList(parameters));
                });
        return exclusions;
    }

    /**
     * Builds the query lines for a subtask of the entity named by the entity parameter. A working
     * copy of the schema's fields shrinks as fields are excluded or used, while validity warnings
     * are checked against the full schema. Exclusions run first, so a property with a value for an
     * excluded field finds no entry in the copy and is dropped with a warning.
     */
    public StringBuilder getFieldParameters(ScaffoldStateMachineResult result, Map<String, String> subtaskParameters) {
        StructureDefinition schema = structureDefinitionSchemaLoader.getTargetDefinitions().get(subtaskParameters.get("entity"));
        // An "entity" parameter that names no loaded definition is refused.
        if (schema == null) {
            throw new IllegalArgumentException(String.format("%s is not a valid entity for step %s",
                    subtaskParameters.get("entity"), subtaskParameters.get("name")));
        }
        // Copied so the removals below leave the loaded definition's field map untouched.
        Map<String, StructureFieldDefinition> fieldNames = new HashMap<>(schema.getFields());
        StringBuilder queries = new StringBuilder();
        subtaskParameters.keySet().stream()
                .filter(s -> s.startsWith("exclude"))
                .forEach(s -> {
                    // An exclude value may name several fields separated by spaces; each is
                    // removed from the copy and warned about when the schema lacks it.
                    String[] parameters = subtaskParameters.get(s).split(" ");
                    if (parameters.length == 1) {
                        String field = parameters[0];
                        fieldNames.remove(field);
                        if (!schema.getFields().containsKey(field)) {
                            result.getWarnings().add(String.format("%s is not a valid exclusion for step %s", field, subtaskParameters.get("name")));
                        }
                    } else {
                        Arrays.stream(parameters).forEach(field -> {
                            fieldNames.remove(field);
                            if (!schema.getFields().containsKey(field)) {
                                result.getWarnings().add(String.format("%s is not a valid exclusion for step %s", field, subtaskParameters.get("name")));
                            }
                        });
                    }
                });
        // Property entries take two forms: a bare field name, which maps the field from the same
        // name in the incoming query, and a field followed by a value, which getChoiceParams
        // resolves.
        subtaskParameters.keySet().stream()
                .filter(s -> s.startsWith("property"))
                .forEach(s -> {
                    String[] parameters = subtaskParameters.get(s).split(" ");
                    String field = parameters[0];
                    if (parameters.length == 1) {
                        // For property title this writes "title.$": "$.query.title"; a key ending
                        // in .$ makes Step Functions read its value as a path into the input at
                        // run time.
                        queries.append("            \"").append(field)
                                .append(".$\": \"$.query.").append(field).append("\",\n");
                        fieldNames.remove(field);
                        if (!schema.getFields().containsKey(field)) {
                            result.getWarnings().add(String.format("%s is not a valid property for step %s", field,
                                    subtaskParameters.get("name")));
                        }
                    } else {
                        StringBuilder val = getChoiceParams(parameters);
                        // Looked up in the working copy, so a field already excluded, or already
                        // set by a property entry processed earlier in the map's iteration order,
                        // gets a warning and no line.
                        StructureFieldDefinition f = fieldNames.get(field);
                        if (f == null) {
                            result.getWarnings().add(String.format("%s is not a valid property for step %s", field,
                                    subtaskParameters.get("name")));
                        } else {
                            String dynamic = "";
                            // A value that is a path, such as one built from a Name[attribute]
                            // reference, gets the .$ suffix on its key so it is resolved rather
                            // than taken literally.
                            if (val.toString().startsWith("$")) {
                                dynamic = ".$";
                            }
                            // Boolean fields take the value unquoted, and only when it is exactly
                            // true or false; anything else, True included, yields a warning and no
                            // line. Other types are quoted, so a value of empty becomes "field":
                            // "".
                            if (f.getType().equals(StructureFieldType.BOOLEAN)) {
                                if (val.toString().trim().equals("true") || val.toString().trim().equals("false")) {
                                    queries.append("            \"").append(field).append(dynamic).append("\": ").append(val.toString().trim()).append(",\n");
                                } else {
                                    result.getWarnings().add(String.format("Boolean value must be case sensitive true or false for step %s", subtaskParameters.get("name")));
                                }
                            } else {
                                queries.append("            \"").append(field).append(dynamic).append("\": \"").append(val.toString().trim()).append("\",\n");
                            }
                            fieldNames.remove(field);
                        }

                        if (!schema.getFields().containsKey(field)) {
                            result.getWarnings().add(String.format("%s is not a valid property for step %s", field,
                                    subtaskParameters.get("name")));
                        }
                    }
                });
        return queries;
    }

    /**
     * Writes one state entry per step line, "name": { ***name*** }, holding the markers
     * getSubtaskStep replaces. Lines starting with workflow, #, a tab, or -next once tabs are
     * removed are skipped, compared in lower case. Every closing brace but the one for the array's
     * last line gets a comma, so for Workflow W, -name A, -name B the A entry ends with }, and the
     * B entry with a bare }.
     */
    public String getAllActionStepPlaceholders(String[] lines) throws Exception {
        StringBuilder result = new StringBuilder();
        int counter = 0;
        for (String line : lines) {
            String lineLowerCase = line.toLowerCase(Locale.ROOT);
            if (!lineLowerCase.startsWith("workflow") && !lineLowerCase.startsWith("#")
                    && !lineLowerCase.startsWith("\t") && !lineLowerCase.replaceAll("\t", "")
                    .startsWith("-next")) {
                String stepName = getStepName(line);
                result.append("\t\"").append(stepName).append("\": {\n");
                result.append("\t***").append(stepName).append("***\n");
                if (counter == lines.length - 1) {
                    result.append("\t}");
                } else {
                    result.append("\t},\n");
                }
            }
            counter++;
        }
        return result.toString();
    }

    /**
     * Returns the step name of every line not starting with workflow or #, in order. Unlike
     * getAllActionStepPlaceholders it keeps tab-indented and -next lines.
     */
    public List<String> getSteps(String[] lines) throws Exception {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            String lineLowerCase = line.toLowerCase(Locale.ROOT);
            if (!lineLowerCase.startsWith("workflow") && !lineLowerCase.startsWith("#")) {
                String stepName = getStepName(line);
                result.add(stepName);
            }
        }
        return result;
    }

    /**
     * Splits the line on every hyphen and returns the first segment starting with name and a
     * space, matched ignoring case, minus that prefix and trimmed. For -name Get Order -entity
     * order the segments are empty, name Get Order and entity order, giving Get Order. Because
     * every hyphen splits, a step name cannot contain one.
     */
    public String getStepName(String line) throws Exception {
        String[] parameters = line.split("-");
        for (String parameter : parameters) {
            String parameterLowerCase = parameter.toLowerCase(Locale.ROOT);
            if (parameterLowerCase.startsWith("name ")) {
                return parameter.substring("name ".length()).trim();
            }
        }
        throw new Exception(String.format("Can't find step name for line %s", line));
    }

    /**
     * Reads the requested keys from a line's hyphen-separated segments. A segment matches when its
     * lower-cased text starts with the key, so keys must be lower case. The value is the text
     * after the key and one separator character, trimmed, so a segment that is just the key
     * throws. choice, property and exclude get a random UUID appended so repeated entries all
     * survive, and callers find them by prefix; other keys keep the last match. For -name A
     * -property title hello the map holds name to A and one property key to title hello.
     */
    public Map<String, String> getParameters(String line, String... parametersList) {
        Map<String, String> result = new HashMap<>();
        String[] parameters = line.split("-");
        for (String parameter : parameters) {
            for (String searchParameter : parametersList) {
                String parameterLowerCase = parameter.toLowerCase(Locale.ROOT);
                if (parameterLowerCase.startsWith(searchParameter)) {
                    if ((searchParameter.equals("choice") || searchParameter.equals("property")
                            || searchParameter.equals("exclude"))) {
                        result.put(searchParameter + UUID.randomUUID(),
                                parameter.substring(searchParameter.length() + 1).trim());
                    } else {
                        result.put(searchParameter, parameter.substring(searchParameter.length() + 1).trim());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Renders the non-excluded schema fields as JSON Schema property entries in the field map's
     * iteration order. String and object fields gain minLength and maxLength from a non-blank min
     * and max. Date-time fields become type string with format date-time, and any type not listed
     * is skipped. A null schema gives an empty string.
     */
    public String getProperties(List<String> exclusions, StructureDefinition schema) {
        if (schema == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        schema.getFields().forEach((key, value) -> {
            if (exclusions.contains(key)) {
                return;
            }
            if (value.getType().equals(StructureFieldType.STRING) || value.getType().equals(StructureFieldType.OBJECT)) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(key).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.getType()).append("\"");
                if (StringUtils.isNotBlank(value.getMin())) {
                    result.append(",\"minLength\":").append(value.getMin());
                }
                if (StringUtils.isNotBlank(value.getMax())) {
                    result.append(",\"maxLength\":").append(value.getMax());
                }
                result.append("\n\t\t\t\t},\n");
            } else if (value.getType().equals(StructureFieldType.INTEGER)) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(key).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.getType()).append("\"");
                result.append("\n\t\t\t\t},\n");
            } else if (value.getType().equals(StructureFieldType.BOOLEAN)) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(key).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.getType()).append("\"");
                result.append("\n\t\t\t\t},\n");
            } else if (value.getType().equals(StructureFieldType.ARRAY)) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(key).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.getType()).append("\"");
                result.append("\n\t\t\t\t},\n");
            } else if (value.getType().equals(StructureFieldType.DATETIME)) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(key).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"string\",\"format\": \"date-time\"");
                result.append("\n\t\t\t\t},\n");
            }
        });
        // Cuts at the character before the last comma, dropping both the closing brace and the
        // comma of the final entry; the brace after the properties placeholder in
        // getValidateStateMachine's template closes that entry instead. With nothing written, the
        // buffer has no comma and an empty string comes back.
        if (result.lastIndexOf(",") > 0) {
            return result.substring(0, result.lastIndexOf(",") - 1);
        }
        return result.toString();
    }

    /**
     * Lists required, non-excluded field names as quoted, comma-separated JSON array items,
     * optionally followed by id. Required fields a and b with addId give "a","b","id" once the
     * final comma is removed; nothing to list, or a null schema, gives an empty string.
     */
    public String getRequiredProperties(List<String> exclusions, StructureDefinition schema, boolean addId) {
        if (schema == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        schema.getFields().forEach((key, value) -> {
            if (value.isRequired() && !exclusions.contains(key)) {
                result.append("\"").append(key).append("\",");
            }
        });
        if (addId) {
            result.append("\"id\",");
        }
        if (result.length() > 0) {
            return result.substring(0, result.length() - 1);
        }
        return "";
    }

    /**
     * Splits on newlines and appends each line starting with a tab or space to the line before it,
     * keeping the indentation, so a step can continue over indented lines. For A, a tab-indented
     * B, then C, the result is two lines: A with the tab and B appended, and C. The first line
     * must not be indented, since there is no earlier line to remove and extend.
     */
    public String[] getFormattedInputLines(String definition) {
        String[] originalLines = definition.split("\n");
        List<String> linesList = new LinkedList<>();
        for (String readline : originalLines) {
            if (readline.startsWith("\t") || readline.startsWith(" ")) {
                String l = linesList.remove(linesList.size() - 1);
                l = l + readline;
                linesList.add(l);
            } else {
                linesList.add(readline);
            }
        }
        return linesList.toArray(new String[0]);
    }

    /**
     * Builds a complete two-state machine. Check User Role posts the required roles and the
     * caller's roles to the hasAnyRole endpoint through API Gateway. Validate JSON then posts the
     * workflow name, the query and a draft-04 JSON Schema to the validate endpoint and ends. roles
     * is inserted inside the requiredRoles array as given, so it must already be JSON array
     * content.
     */
    public String getValidateStateMachine(String name, String roles, StructureDefinition schema, List<String> exclusions) {
        String properties = getProperties(exclusions, schema);
        String required = getRequiredProperties(exclusions, schema, false);
        String input = "{\n" +
                "  \"Comment\": \"A description of my state machine\",\n" +
                "  \"StartAt\": \"Check User Role\",\n" +
                "  \"States\": {\n" +
                "    \"Check User Role\": {\n" +
                "      \"Type\": \"Task\", \"ResultPath\": \"$.input.checkAuthorization\",\n" +
                "      \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "      \"Parameters\": {\n" +
                "        \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "        \"Path\": \"/structure/hasAnyRole\",\n" +
                "        \"Method\": \"POST\",\n" +
                "        \"Headers\": {\n" +
                "          \"Content-Type\": [\n" +
                "            \"application/json\"\n" +
                "          ]\n" +
                "        },\n" +
                "        \"RequestBody\": {\n" +
                "           \"requiredRoles\": [\n" +
                "             %s\n" +
                "           ],\n" +
                "           \"userRoles.$\": \"$.query.authorization.roles\"\n" +
                "         },\n" +
                "         \"AuthType\": \"IAM_ROLE\"\n" +
                "      },\n" +
                "      \"Next\": \"Validate JSON\"\n" +
                "    },\n" +
                "    \"Validate JSON\": {\n" +
                "      \"Type\": \"Task\", \"ResultPath\": \"$.input.validateJson\",\n" +
                "      \"Resource\": \"arn:aws:states:::apigateway:invoke\",\n" +
                "      \"Parameters\": {\n" +
                "        \"ApiEndpoint\": \"${var.structureEndpoint}\",\n" +
                "        \"Method\": \"POST\",\n" +
                "        \"Path\": \"/structure/validate\",\n" +
                "        \"Headers\": {\n" +
                "          \"Content-Type\": [\n" +
                "            \"application/json\"\n" +
                "          ]\n" +
                "        },\n" +
                "        \"RequestBody\": {\n" +
                "          \"workflow\": \"%s\",\n" +
                "          \"query.$\": \"$.query\",\n" +
                "          \"schema\": {\n" +
                "            \"$schema\": \"http://json-schema.org/draft-04/schema#\",\n" +
                "            \"title\": \"%s\",\n" +
                "            \"description\": \"%s\",\n" +
                "            \"type\": \"object\",\n" +
                "              \"properties\": {\n" +
                "%s\n" +
                "              }\n" +
                "            },\n" +
                "            \"required\": [%s]\n" +
                "          }\n" +
                "        },\n" +
                "        \"AuthType\": \"IAM_ROLE\"\n" +
                "      },\n" +
                "      \"End\": true\n" +
                "    }\n" +
                "  }\n" +
                "}";
        // Arguments fill the placeholders in order: roles, then name three times as workflow,
        // title and description, then properties and the required list. String.format acts only on
        // percent signs, so ${var.structureEndpoint} and $schema pass through.
        return String.format(input, roles, name, name, name, properties, required);

    }

    /**
     * Turns the words after a property's field name into its value. The words are first joined
     * without spaces. If the result contains [, the text before it names an earlier step and the
     * bracketed text an attribute, giving a path into that step's stored response; the step's
     * first letter is lower-cased to line up with getSubtaskStep's camel-cased ResultPath.
     * Otherwise the words are rejoined with spaces, and a value of empty in any case becomes an
     * empty value.
     */
    public StringBuilder getChoiceParams(String[] parameters) {
        StringBuilder choiceParametersSB = new StringBuilder();
        for (int i = 1; i < parameters.length; i++) {
            choiceParametersSB.append(parameters[i]);
        }
        StringBuilder val = new StringBuilder();
        if (choiceParametersSB.toString().contains("[")) {
            String fieldName = choiceParametersSB.substring(0, choiceParametersSB.indexOf("["));
            // For title Get Order[status] the joined text is GetOrder[status], giving
            // $.input.getOrder.ResponseBody[0].status; the text must end with ] because its last
            // character is dropped.
            fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
            String fieldValue = choiceParametersSB.substring(choiceParametersSB.indexOf("[") + 1,
                    choiceParametersSB.length() - 1);
            val.append("$.input.").append(fieldName).append(".ResponseBody[0].").append(fieldValue);
        } else {
            // Index 0 is the field name and is skipped; title hello world gives hello world plus a
            // trailing space, which callers trim.
            int c = 0;
            for (String parameter : parameters) {
                if (c > 0) {
                    val.append(parameter).append(" ");
                }
                c++;
            }
            if (val.toString().trim().equalsIgnoreCase("empty")) {
                val.setLength(0);
            }
        }
        return val;
    }

}
