/*
 * Wraps Jackson so that callers get unchecked errors: every processing failure comes back as
 * IllegalArgumentException carrying Jackson's message and cause.
 */
package com.syvilin.structure.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Writes objects as JSON text and reads JSON objects back as maps.
 */
@Component
@RequiredArgsConstructor
public class StructureJsonMapper {

    private final ObjectMapper objectMapper;

    public String write(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public Map<String, Object> readMap(String json) {
        try {
            // The empty anonymous TypeReference takes Map<String, Object> from the return type;
            // JSON that is not an object, such as an array, fails and is rethrown below.
            return objectMapper.readValue(json, new TypeReference<>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
