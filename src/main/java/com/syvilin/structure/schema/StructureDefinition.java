package com.syvilin.structure.schema;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A structure type and its fields, stored as a record of type structureDefinition.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StructureDefinition {

    private String type;

    /**
     * Keyed by field name. It starts empty, so a definition without fields checks nothing.
     */
    private Map<String, StructureFieldDefinition> fields = new HashMap<>();

}
