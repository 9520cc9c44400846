/*
 * Deserialized update-request body holding a username, a structure type, the record id and
 * version, and a query map; unknown JSON keys are ignored.
 */
package com.syvilin.structure.service.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class StructureUpdateRequest {

    private String username;

    private String type;

    private String id;

    private Integer version;

    private Map<String, Object> query;

}
