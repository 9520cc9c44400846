package com.syvilin.structure.service;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

// TODO skeleton: filled by the structure definitions work
@Service
public class StructureJsonSchemaValidator {

    public void validate(String type, String updateId, JSONObject query, JSONObject schema) {
        throw new UnsupportedOperationException("TODO");
    }

    public void validateCreate(String type, Map<String, Object> query) {
    }

    public void validateUpdate(String type, Map<String, Object> query) {
    }
}
