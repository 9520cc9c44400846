package com.syvilin.structure.query.builder.criteria;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One criterion of a structure query: member (a JSON path such as $.name; $.id is the record's
 * id), type (eq, in or json_contains) and value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicCriteria {

    private String member;

    private String type;

    private boolean string;

    /**
     * Bound as it is for eq and in; written as JSON text for json_contains.
     */
    private Object value;

}
