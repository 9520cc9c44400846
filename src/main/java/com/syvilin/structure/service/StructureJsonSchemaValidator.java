package com.syvilin.structure.service;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.query.builder.criteria.BasicCriteria;
import com.syvilin.structure.schema.StructureDefinition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Checks queries against JSON schemas and against the stored structure definitions.
 */
@Service
@RequiredArgsConstructor
public class StructureJsonSchemaValidator {

    private final StructureService structureService;
    private final StructureDefinitionSchemaLoader structureDefinitionSchemaLoader;

    /**
     * Checks the query against the JSON schema, then each field named in the schema's own "unique"
     * list: a stored record of the type other than updateId with the same value is a violation.
     * The unique check is skipped when no type is given.
     */
    public void validate(String type, String updateId, JSONObject query, JSONObject schema) {
        // The schema is loaded again on every call.
        Schema jsonSchema = SchemaLoader.load(schema);
        jsonSchema.validate(query);
        JSONArray unique = schema.optJSONArray("unique");
        if (type == null || unique == null) {
            return;
        }
        List<ValidationException> duplicates = new ArrayList<>();
        for (int i = 0; i < unique.length(); i++) {
            String field = unique.getString(i);
            // A missing or null field is never checked, so any number of records may leave it out.
            if (query.isNull(field)) {
                continue;
            }
            Object value = query.get(field);
            // Any stored record of the type with this value, other than updateId, makes the value
            // taken. With updateId null, every match counts.
            boolean taken = structureService.query(StructureQuery.builder().type(type)
                            .criteria(BasicCriteria.builder().member("$." + field).type("eq").value(value))
                            .build())
                    .stream().anyMatch(record -> !String.valueOf(record.get("id")).equals(updateId));
            if (taken) {
                duplicates.add(new ValidationException(jsonSchema, field + " " + value + " already exists",
                        "unique", null).prepend(field));
            }
        }
        // Duplicates are gathered first, so one exception reports every field; with none, nothing
        // is thrown.
        ValidationException.throwFor(jsonSchema, duplicates);
    }

    /**
     * Checks a new record against its type's definition: required fields must be given (except
     * associations, which the create workflow sends as an associations list), and given fields
     * must have their JSON type.
     */
    public void validateCreate(String type, Map<String, Object> query) {
        StructureDefinition definition = structureDefinitionSchemaLoader.getTargetDefinitions().get(type);
        // Types with no stored definition are not checked at all.
        if (definition == null) {
            return;
        }
        definition.getFields().forEach((field, fieldDefinition) -> {
            // A required field given as null counts as missing.
            if (fieldDefinition.isRequired() && !fieldDefinition.isAssociation()
                    && (query == null || query.get(field) == null)) {
                throw new IllegalArgumentException(field + " is required");
            }
        });
        validateTypes(definition, query);
    }

    /**
     * Checks the given fields of an update against its type's definition.
     */
    public void validateUpdate(String type, Map<String, Object> query) {
        StructureDefinition definition = structureDefinitionSchemaLoader.getTargetDefinitions().get(type);
        if (definition != null) {
            validateTypes(definition, query);
        }
    }

    private void validateTypes(StructureDefinition definition, Map<String, Object> query) {
        if (query == null) {
            return;
        }
        definition.getFields().forEach((field, fieldDefinition) -> {
            Object value = query.get(field);
            if (value == null) {
                return;
            }
            String jsonType = fieldDefinition.getType().getJsonType();
            boolean matches = switch (jsonType) {
                // Whole numbers pass as Integer, Long or BigInteger; a decimal such as 1.5 fails.
                case "integer" -> value instanceof Integer || value instanceof Long || value instanceof BigInteger;
                case "boolean" -> value instanceof Boolean;
                case "array" -> value instanceof List;
                case "object" -> value instanceof Map;
                // string, date, date-time and time all need a String; the format itself is not
                // checked here.
                default -> value instanceof String;
            };
            if (!matches) {
                throw new IllegalArgumentException(field + " must be of type " + jsonType);
            }
        });
    }
}
