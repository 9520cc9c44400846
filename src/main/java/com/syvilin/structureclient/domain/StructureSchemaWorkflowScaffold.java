/*
 * Turns a structure definition into six AWS Step Functions state-machine definitions, returned as
 * JSON text keyed by machine name. scaffold derives a capitalised suffix from the definition's
 * type and passes it, along with the raw type, the field map and a fixed role list, to one
 * template builder per machine. The create, update and delete machines each start their validate
 * counterpart as a nested synchronous execution whose ARN ends in the same suffix, so map keys,
 * "name" fields and ARN suffixes must stay in step. Field helpers emit JSON fragments with
 * trailing separators trimmed, and String.format splices them into text-block templates.
 */
package com.syvilin.structureclient.domain;

import com.syvilin.structure.schema.StructureFieldDefinition;
import com.syvilin.structure.schema.StructureFieldType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; it declares no fields, so each call works only from its argument.
 */
@Component
public class StructureSchemaWorkflowScaffold {


    /**
     * Returns a new HashMap with exactly six entries. Example: a type of "patient" gives the
     * suffix "Patient" and the keys validateCreatePatient, createPatient, validateUpdatePatient,
     * updatePatient, validateDeletePatient and deletePatient. Each key is mapped to the template
     * whose "name" field equals that key. An empty type makes substring(0, 1) throw
     * StringIndexOutOfBoundsException before any template is built.
     */
    public Map<String, String> scaffold(com.syvilin.structure.schema.StructureDefinition def) throws Exception {

        // All three validate machines put these same three role names into their requiredRoles
        // list; getArrayProperties renders them as "UNMANNED","ADMIN","PATIENT".
        String[] roles = new String[]{"UNMANNED", "ADMIN", "PATIENT"};

        // Only the first character is upper-cased and the rest is kept as is, so "patientRecord"
        // becomes "PatientRecord". The uncapitalised type is passed separately and lands in the
        // request bodies' "type" fields.
        String workflowSuffix = def.getType().substring(0, 1).toUpperCase() + def.getType().substring(1);
        String validateCreateMethod = getValidateCreateMethod(workflowSuffix, def.getType(), roles, def.getFields());
        String createMethod = getCreateMethod(workflowSuffix, def.getType(), def.getFields());

        String validateUpdateMethod = getValidateUpdateMethod(workflowSuffix, def.getType(), roles, def.getFields());
        String updateMethod = getUpdateMethod(workflowSuffix, def.getType(), def.getFields());

        // Delete validation takes no field map, because its schema checks only the id.
        String validateDeleteMethod = getValidateDeleteMethod(workflowSuffix, roles);

        String deleteMethod = getDeleteMethod(workflowSuffix, def.getType());

        // Keys are built from the same suffix as the templates' "name" values, so a caller can
        // look up a machine by the name it will carry.
        HashMap<String, String> functions = new HashMap<>();
        functions.put("validateCreate" + workflowSuffix, validateCreateMethod);
        functions.put("create" + workflowSuffix, createMethod);
        functions.put("validateUpdate" + workflowSuffix, validateUpdateMethod);
        functions.put("update" + workflowSuffix, updateMethod);
        functions.put("validateDelete" + workflowSuffix, validateDeleteMethod);
        functions.put("delete" + workflowSuffix, deleteMethod);
        return functions;

    }

    /**
     * Returns the text between the first occurrence of identifier and the next occurrence of
     * identifier's last character, or null when identifier is absent. Example: for componentString
     * name="abc" x and identifier name=", the tail is abc" x, the delimiter is ", and the result
     * is abc.
     */
    private String getSubString(String componentString, String identifier) {
        String result = null;
        if (componentString.contains(identifier)) {
            result = componentString.substring(componentString.indexOf(identifier) + identifier.length());
            // The identifier's final character is used as the closing delimiter, so identifiers
            // are expected to end in their opening quote.
            String quoteType = identifier.substring(identifier.length() - 1);
            // The delimiter must occur somewhere in the tail; if indexOf returned -1, substring
            // would throw StringIndexOutOfBoundsException.
            result = result.substring(0, result.indexOf(quoteType));
        }

        return result;
    }


    /**
     * Builds the create machine. It first runs validateCreate<suffix> through startExecution.sync,
     * which waits for that machine to finish, and stores the output under
     * $.input.validateCreate<suffix>. It then posts to /structure/insert with the caller's
     * username, the type, the workflow name and the mapped query fields. The ${var.environment}
     * and ${var.structureEndpoint} markers pass through String.format untouched, because only %s
     * is a specifier.
     */
    private String getCreateMethod(String className, String tableName, Map<String, StructureFieldDefinition> fields) {
        String input = """
                {
                  "name": "create%s",
                  "functionDefinition": {
                   "Comment": "A description of my state machine",
                   "StartAt": "Validate Create %s",
                   "States": {
                     "Validate Create %s": {
                       "Type": "Task",
                       "Resource": "arn:aws:states:::states:startExecution.sync",
                       "Parameters": {
                         "StateMachineArn": "arn:aws:states:ap-southeast-2:123456789012:stateMachine:${var.environment}_validateCreate%s",
                         "Input": {
                           "NeedCallback ": true,
                           "query.$": "$.query",
                           "AWS_STEP_FUNCTIONS_STARTED_BY_EXECUTION_ID.$": "$$.Execution.Id"
                         }
                       },
                       "Next": "Save %s",
                       "ResultPath": "$.input.validateCreate%s"
                     },
                     "Save %s": {
                       "Type": "Task",
                       "ResultPath": "$.input.save%s",
                       "Resource": "arn:aws:states:::apigateway:invoke",
                       "Parameters": {
                         "ApiEndpoint": "${var.structureEndpoint}",
                         "Path": "/structure/insert",
                         "Method": "POST",
                         "Headers": {
                           "Content-Type": [
                             "application/json"
                           ]
                         },
                         "RequestBody": {
                           "username.$": "$.query.authorization.username",
                           "type": "%s",
                           "workflow": "create%s",
                           "query": {
                 %s\s
                           }
                         },
                         "AuthType": "IAM_ROLE"
                       },
                       "End": true
                     }
                   }
                 }
                }""";

        // There are eleven %s slots, filled in order: the suffix eight times (name, StartAt, state
        // name, ARN, Next, ResultPath, Save state name, its ResultPath), then the table type, the
        // suffix for "workflow", and the insert properties. Any slot added to the text block needs
        // a matching argument here, or format throws MissingFormatArgumentException; surplus
        // arguments are silently ignored.
        return String.format(input, className, className, className, className, className, className,
                className, className, tableName, className, getInsertProperties(true, fields));
    }

    /**
     * Renders the body of the "query" object, with one "key.$": "$.query.key" JSONPath mapping per
     * plain field. With insert true, each association becomes an object holding its referenced
     * structure type and "id.$": "$.query.key", collected in an "associations" array. With insert
     * false, associations are not listed one by one; two embeddedDelete/embeddedAdd mappings are
     * emitted instead.
     */
    private String getInsertProperties(boolean insert, Map<String, StructureFieldDefinition> fields) {
        StringBuilder result = new StringBuilder();
        // Starts with the array's opening text. The trim below depends on this exact prefix
        // length.
        StringBuilder associations = new StringBuilder("\t\t\t\"associations\": [");
        // A one-element array rather than a boolean local, because the lambda may only capture
        // effectively final variables.
        Boolean[] hasAssociations = new Boolean[]{false};
        fields.forEach((key, value) -> {
            // Each plain line ends in a comma and newline, so anything the branches below append
            // already follows a separator.
            if (!value.isAssociation()) {
                result.append("\t\t\t\"")
                        .append(key)
                        .append(".$\": \"$.query.")
                        .append(key)
                        .append("\",\n");
            } else {
                hasAssociations[0] = true;
                // Association entries are only collected for inserts. On update the flag alone
                // drives the embedded mappings.
                if (insert) {
                    associations.append("\n\t\t\t\t{\n\t\t\t\t\t\"type\": \"")
                            .append(value.getReferencedStructure())
                            .append("\",\n\t\t\t\t\t\"id.$\": \"$.query.")
                            .append(key)
                            .append("\"\n\t\t\t\t},");
                }
            }
        });

        // Drops the last character and closes the array. When at least one entry exists, that
        // character is the trailing comma. When none exist, it is the opening bracket, leaving a
        // 20-character string: three tabs, then "associations": ].
        String associationsString = associations.substring(0, associations.length() - 1) + "]";
        // The 25-character threshold tells those cases apart. The empty form is 20 characters and
        // any entry adds far more, so the array is appended only when an insert produced at least
        // one association.
        if (insert && associationsString.length() > 25) {
            result.append(associationsString);
        } else if (hasAssociations[0]) {
            result.append("\t\t\t\"embeddedDelete.$\": \"$.query.embeddedDelete\",\n\t\t\t\"embeddedAdd.$\": \"$.query.embeddedAdd\"");
        } else if (result.length() > 0) {
            // With no associations, strips the final comma and newline so the last mapping has no
            // dangling comma. With no fields at all, the empty builder falls through and "" is
            // returned.
            return result.substring(0, result.length() - 2);
        }

        return result.toString();
    }

    /**
     * Builds the validate-create machine. A role check first posts the required roles and the
     * caller's roles to /structure/hasAnyRole and stores the reply at $.input.checkAuthorization.
     * A second step then posts the query to /structure/validate, together with a draft-07 JSON
     * schema built from the fields and an extra "unique" list inside that schema object.
     */
    private String getValidateCreateMethod(String workflowSuffixName, String tableName, String[] rolesArray, Map<String, StructureFieldDefinition> fields) {
        String properties = getProperties(fields);
        // Passing false lists every required field as required on create, associations included.
        String required = getRequiredProperties(fields, false);
        String unique = getUniqueProperties(fields);
        // The role names are inserted unescaped into the requiredRoles array.
        String roles = getArrayProperties(rolesArray);
        String input = """
                {
                  "name": "validateCreate%s",
                  "functionDefinition": {
                   "Comment": "Check the Users Roles",
                   "StartAt": "Check User Role",
                   "States": {
                     "Check User Role": {
                       "Type": "Task", "ResultPath": "$.input.checkAuthorization",
                       "Resource": "arn:aws:states:::apigateway:invoke",
                       "Parameters": {
                         "ApiEndpoint": "${var.structureEndpoint}",
                         "Path": "/structure/hasAnyRole",
                         "Method": "POST",
                         "Headers": {
                           "Content-Type": [
                             "application/json"
                           ]
                         },
                         "RequestBody": {
                           "requiredRoles": [
                             %s
                           ],
                           "userRoles.$": "$.query.authorization.roles"
                         },
                         "AuthType": "IAM_ROLE"
                       },
                       "Next": "Validate JSON"
                     },
                     "Validate JSON": {
                       "Type": "Task", "ResultPath": "$.input.validateJson",
                       "Resource": "arn:aws:states:::apigateway:invoke",
                       "Parameters": {
                         "ApiEndpoint": "${var.structureEndpoint}",
                         "Method": "POST",
                         "Path": "/structure/validate",
                         "Headers": {
                           "Content-Type": [
                             "application/json"
                           ]
                         },
                         "RequestBody": {
                           "type": "%s",
                           "workflow": "validateCreate%s",
                           "query.$": "$.query",
                           "schema": {
                             "$schema": "http://json-schema.org/draft-07/schema#",
                             "title": "validateCreate%s",
                             "description": "validateCreate%s",
                             "type": "object",
                             "properties": {
                %s}
                             },
                             "required": [%s],
                             "unique": [%s]
                           }
                         },
                         "AuthType": "IAM_ROLE"
                       },
                       "End": true
                     }
                   }
                 }
                }""";


        // There are nine slots: suffix, roles, table type, the suffix three times (workflow,
        // title, description), then properties, required and unique. The properties fragment
        // arrives without its last closing brace, which the "}" right after its slot supplies.
        // Required or unique may be empty, which renders as [].
        return String.format(input, workflowSuffixName, roles, tableName, workflowSuffixName, workflowSuffixName, workflowSuffixName, properties, required, unique);
    }

    /**
     * Same two-step shape as validate-create, with two additions. The request carries an
     * "updateId.$" taken from $.query.id, and the schema defines fixed id (non-empty string) and
     * version (integer) properties ahead of the field properties.
     */
    private String getValidateUpdateMethod(String className, String tableName, String[] rolesArray, Map<String, StructureFieldDefinition> fields) {
        String properties = getProperties(fields);
        // Passing true adds "id" to the required list and leaves out required string associations.
        String required = getRequiredProperties(fields, true);
        String unique = getUniqueProperties(fields);
        String roles = getArrayProperties(rolesArray);
        // The fixed version property ends in a comma, so the field properties spliced after it
        // must supply at least one entry for the object to close cleanly.
        String input = """
                {
                  "name": "validateUpdate%s",
                  "functionDefinition": {
                  "Comment": "A description of my state machine",
                  "StartAt": "Check User Role",
                  "States": {
                    "Check User Role": {
                      "Type": "Task", "ResultPath": "$.input.checkAuthorization",
                      "Resource": "arn:aws:states:::apigateway:invoke",
                      "Parameters": {
                        "ApiEndpoint": "${var.structureEndpoint}",
                        "Path": "/structure/hasAnyRole",
                        "Method": "POST",
                        "Headers": {
                          "Content-Type": [
                            "application/json"
                          ]
                        },
                        "RequestBody": {
                           "requiredRoles": [
                             %s
                           ],
                           "userRoles.$": "$.query.authorization.roles"
                         },
                         "AuthType": "IAM_ROLE"
                      },
                      "Next": "Validate JSON"
                    },
                    "Validate JSON": {
                      "Type": "Task", "ResultPath": "$.input.validateJson",
                      "Resource": "arn:aws:states:::apigateway:invoke",
                      "Parameters": {
                        "ApiEndpoint": "${var.structureEndpoint}",
                        "Method": "POST",
                        "Path": "/structure/validate",
                        "Headers": {
                          "Content-Type": [
                            "application/json"
                          ]
                        },
                        "RequestBody": {
                          "type": "%s",
                          "updateId.$": "$.query.id",
                          "workflow": "validateUpdate%s",
                          "query.$": "$.query",
                          "schema": {
                            "$schema": "http://json-schema.org/draft-07/schema#",
                            "title": "validateUpdate%s",
                            "description": "validateUpdate%s",
                            "type": "object",
                              "properties": {
                             "id": {
                                "description": "id",
                                "type": "string","minLength":1
                              },
                              "version": {
                                "description": "version",
                                "type": "integer"
                              },
                %s
                              }
                            },
                            "required": [%s],
                            "unique": [%s]
                          }
                        },
                        "AuthType": "IAM_ROLE"
                      },
                      "End": true
                    }
                  }
                }
                }""";


        // Same nine-slot order as validate-create: name suffix, roles, table type, the suffix for
        // workflow, title and description, then properties, required and unique.
        return String.format(input, className, roles, tableName, className, className, className, properties, required, unique);
    }

    /**
     * Builds the update machine. It runs validateUpdate<suffix> synchronously, then posts to
     * /structure/update. The body carries the username, the type, a top-level id and version from
     * the query, and a query object that repeats the id before the field mappings. Those mappings
     * come from getInsertProperties with insert false, so associations appear as
     * embeddedDelete/embeddedAdd rather than as an associations array.
     */
    private String getUpdateMethod(String className, String tableName, Map<String, StructureFieldDefinition> fields) {
        String input = """
                {
                  "name": "update%s",
                  "functionDefinition": {
                  "Comment": "A description of my state machine",
                  "StartAt": "Validate Update %s",
                  "States": {
                    "Validate Update %s": {
                      "Type": "Task",
                      "Resource": "arn:aws:states:::states:startExecution.sync",
                      "Parameters": {
                        "StateMachineArn": "arn:aws:states:ap-southeast-2:123456789012:stateMachine:${var.environment}_validateUpdate%s",
                        "Input": {
                          "NeedCallback ": true,
                          "query.$": "$.query",
                          "AWS_STEP_FUNCTIONS_STARTED_BY_EXECUTION_ID.$": "$$.Execution.Id"
                        }
                      },
                      "Next": "Update %s",
                      "ResultPath": "$.input.validateUpdate%s"
                    },
                    "Update %s": {
                      "Type": "Task",
                      "Resource": "arn:aws:states:::apigateway:invoke",
                      "Parameters": {
                        "ApiEndpoint": "${var.structureEndpoint}",
                        "Path": "/structure/update",
                        "Method": "POST",
                        "Headers": {
                          "Content-Type": [
                            "application/json"
                          ]
                        },
                        "RequestBody": {
                          "username.$": "$.query.authorization.username",
                          "type": "%s",
                           "id.$": "$.query.id",
                           "version.$": "$.query.version",
                           "query": {
                            "id.$": "$.query.id",
                %s
                            }
                        },
                        "AuthType": "IAM_ROLE"
                      },
                      "End": true
                    }
                  }
                }
                }""";


        // There are nine slots: the suffix seven times, the table type, then the field mappings.
        return String.format(input, className, className, className, className, className, className,
                className, tableName, getInsertProperties(false, fields));
    }


    /**
     * Builds the validate-delete machine: the same role check, followed by validation against a
     * schema that requires only a non-empty string id. Unlike the other validate machines, its
     * request body carries no "type" field and no "unique" list.
     */
    private String getValidateDeleteMethod(String className, String[] rolesArray) {
        String roles = getArrayProperties(rolesArray);
        String input = """
                {
                  "name": "validateDelete%s",
                  "functionDefinition": {
                   "Comment": "Validate Delete %s",
                   "StartAt": "Check User Role",
                   "States": {
                     "Check User Role": {
                       "Type": "Task",
                       "Resource": "arn:aws:states:::apigateway:invoke",
                       "Parameters": {
                         "ApiEndpoint": "${var.structureEndpoint}",
                         "Path": "/structure/hasAnyRole",
                         "Method": "POST",
                         "Headers": {
                           "Content-Type": [
                             "application/json"
                           ]
                         },
                         "RequestBody": {
                           "requiredRoles": [
                             %s
                           ],
                           "userRoles.$": "$.query.authorization.roles"
                         },
                         "AuthType": "IAM_ROLE"
                       },
                       "ResultPath": "$.input.checkAuthorization",
                       "Next": "Validate JSON"
                     },
                     "Validate JSON": {
                       "Type": "Task",
                       "Resource": "arn:aws:states:::apigateway:invoke",
                       "Parameters": {
                         "ApiEndpoint": "${var.structureEndpoint}",
                         "Method": "POST",
                         "Path": "/structure/validate",
                         "Headers": {
                           "Content-Type": [
                             "application/json"
                           ]
                         },
                         "RequestBody": {
                           "workflow": "validateDelete%s",
                           "query.$": "$.query",
                           "schema": {
                             "$schema": "http://json-schema.org/draft-07/schema#",
                             "title": "validateDelete%s",
                             "description": "validateDelete%s",
                             "type": "object",
                             "properties": {
                               "id": {
                                 "description": "id",
                                 "type": "string","minLength":1
                               }
                             },
                             "required": [
                               "id"
                             ]
                           }
                         },
                         "AuthType": "IAM_ROLE"
                       },
                       "End": true
                     }
                   }
                 }
                }""";

        // There are six slots: the suffix for name and comment, the roles, then the suffix for
        // workflow, title and description.
        return String.format(input, className, className, roles, className, className, className);
    }


    /**
     * Builds the delete machine. It runs validateDelete<suffix> synchronously, then posts to
     * /structure/delete with the type, the id, and a single criterion matching member $.id for
     * string equality against the query's id.
     */
    private String getDeleteMethod(String className, String tableName) {
        String input = """
                {
                  "name": "delete%s",
                  "functionDefinition": {
                   "Comment": "Delete %s",
                   "StartAt": "Validate Delete %s",
                   "States": {
                     "Validate Delete %s": {
                       "Type": "Task",
                       "Resource": "arn:aws:states:::states:startExecution.sync",
                       "Parameters": {
                         "StateMachineArn": "arn:aws:states:ap-southeast-2:123456789012:stateMachine:${var.environment}_validateDelete%s",
                         "Input": {
                           "NeedCallback ": true,
                           "query.$": "$.query",
                           "AWS_STEP_FUNCTIONS_STARTED_BY_EXECUTION_ID.$": "$$.Execution.Id"
                         }
                       },
                       "Next": "Delete %s",
                       "ResultPath": "$.input.validateDelete%s"
                     },
                     "Delete %s": {
                       "Type": "Task",
                       "Resource": "arn:aws:states:::apigateway:invoke",
                       "Parameters": {
                         "ApiEndpoint": "${var.structureEndpoint}",
                         "Path": "/structure/delete",
                         "Method": "POST",
                         "Headers": {
                           "Content-Type": [
                             "application/json"
                           ]
                         },
                         "RequestBody": {
                           "type": "%s",
                           "id.$": "$.query.id",
                           "criteria": [
                             {
                               "member": "$.id",
                               "type": "eq",
                               "string": true,
                               "value.$": "$.query.id"
                             }
                           ]
                         },
                         "AuthType": "IAM_ROLE"
                       },
                       "End": true
                     }
                   }
                 }
                }""";

        // There are nine slots: the suffix eight times, then the table type for the request body.
        return String.format(input, className, className, className, className, className, className, className, className, tableName);
    }

    /**
     * Emits one JSON-schema property per field, keyed and described by the field name. STRING
     * fields map to "string" with an optional minLength and maxLength. DATETIME, DATE and TIME use
     * the type's JSON type plus a "format". Every other type gets only its JSON type.
     */
    private String getProperties(Map<String, StructureFieldDefinition> fields) {
        StringBuilder result = new StringBuilder();

        fields.forEach((key, value) -> {
            if (value.getType().equals(StructureFieldType.STRING)) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(key).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append("string").append("\"");
                // Min and max are appended unquoted, so they must hold numeric text for the schema
                // to stay valid JSON. A null, empty or whitespace-only value omits the keyword.
                if (StringUtils.isNotBlank(value.getMin())) {
                    result.append(",\"minLength\":").append(value.getMin());
                }
                if (StringUtils.isNotBlank(value.getMax())) {
                    result.append(",\"maxLength\":").append(value.getMax());
                }
                result.append("\n\t\t\t\t},\n");
            } else if (List.of(StructureFieldType.DATETIME, StructureFieldType.DATE, StructureFieldType.TIME).contains(value.getType())) {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(key).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.getType().getJsonType()).append("\",\"format\": \"").append(value.getType().getJsonFormat()).append("\"");
                result.append("\n\t\t\t\t},\n");

            } else {
                result.append("\t\t\t\t\"").append(key).append("\": {\n");
                result.append("\t\t\t\t\t\"description\": \"").append(key).append("\",\n");
                result.append("\t\t\t\t\t\"type\": \"").append(value.getType().getJsonType()).append("\"");
                result.append("\n\t\t\t\t},\n");
            }
        });
        // cuts off the closing brace of the last property too; the templates supply it
        if (result.indexOf(",") >= 0) {
            // Example: the text ends in a newline, four tabs, then a closing brace, comma and
            // newline. lastIndexOf finds that comma, minus one gives the brace's index, and the
            // exclusive end drops the brace, comma and newline. The last property is left open
            // after its type line and indented for the template's brace. With no fields, nothing
            // is trimmed and "" is returned.
            return result.substring(0, result.lastIndexOf(",") - 1);
        }

        return result.toString();
    }

    /**
     * Returns the comma-separated quoted names for the schema's "required" array. A required field
     * is excluded only when all three hold: type STRING, update true, and it is an association.
     * Example: with required fields name (plain STRING) and owner (STRING association), create
     * gives "name","owner" and update gives "name","id".
     */
    private String getRequiredProperties(Map<String, StructureFieldDefinition> fields, boolean update) {
        StringBuilder result = new StringBuilder();

        fields.forEach((key, value) -> {
            if (value.isRequired() && (!value.getType().equals(StructureFieldType.STRING) || !update || !value.isAssociation())) {
                result.append("\"").append(key).append("\",");
            }
        });
        // id always goes last, after the field names, because the update schema always defines it.
        if (update) {
            result.append("\"id\",");
        }
        // Every entry ends in a comma, so any comma means at least one entry, and the final comma
        // is dropped. When there are none, as on create with no required fields, the template
        // renders [].
        if (result.indexOf(",") >= 0) {
            return result.substring(0, result.length() - 1);
        }

        return result.toString();
    }

    /**
     * Builds the same list shape for fields flagged unique, e.g. "email","code". The validate
     * endpoint receives it as the schema's "unique" array.
     */
    private String getUniqueProperties(Map<String, StructureFieldDefinition> fields) {
        StringBuilder result = new StringBuilder();

        fields.forEach((key, value) -> {
            if (value.isUnique()) {
                result.append("\"").append(key).append("\",");
            }
        });
        // Trims the final comma only when something was appended; an empty builder would make the
        // substring end index negative.
        if (result.length() > 0) {
            return result.substring(0, result.length() - 1);
        }

        return "";
    }

    /**
     * Quotes and comma-joins the values without escaping, so {"ADMIN", "PATIENT"} becomes
     * "ADMIN","PATIENT". An empty array returns "" before the trim, which would otherwise run on
     * an empty builder.
     */
    private String getArrayProperties(String[] values) {
        if (values.length == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();

        for (String value : values) {
            result.append("\"").append(value).append("\",");
        }

        return result.substring(0, result.length() - 1);
    }
}
