/*
 * Deserialized create-request body holding a username, a structure type and a free-form query map;
 * unknown JSON keys are ignored.
 */
package com.syvilin.structure.service.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class StructureCreateRequest {

    private String username;

    private String type;

    private Map<String, Object> query;

}
