/*
 * Holds one field's settings as Jackson reads them, with unknown properties ignored.
 */
package com.syvilin.structure.schema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One field of a stored structure definition.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StructureFieldDefinition {

    private StructureFieldType type;

    private Boolean required = false;

    private boolean unique;

    private boolean association;

    private String referencedStructure;

    private String min;

    private String max;

    /**
     * Lombok's getter for a Boolean wrapper is named getRequired, so this is-style accessor is
     * declared here; it returns the wrapper, which is false by default.
     */
    public Boolean isRequired() {
        return required;
    }

}
