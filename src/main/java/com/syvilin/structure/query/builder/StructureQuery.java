/*
 * Turns a generic JSON map into a StructureQueryBuilder by sorting each top-level key into type,
 * id, criteria or the unmapped map; build then wraps the builder's state in a StructureQuery. The
 * built query holds the builder's own criteria list and unmapped map rather than copies, so later
 * calls on the builder also show in that query.
 */
package com.syvilin.structure.query.builder;

import com.syvilin.structure.query.builder.criteria.BasicCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import org.json.JSONObject;

/**
 * A query over the records of one structure type: by id, or by criteria. Top-level fields other
 * than type, id and criteria are kept as unmapped fields (failIfNotFound, failIfFound, count...).
 */
public class StructureQuery {

    @Getter
    private final String type;

    @Getter
    private final String id;

    @Getter
    private final List<BasicCriteria> criteria;

    private final Map<String, Object> unmapped;

    private StructureQuery(String type, String id, List<BasicCriteria> criteria, Map<String, Object> unmapped) {
        this.type = type;
        this.id = id;
        this.criteria = criteria;
        this.unmapped = unmapped;
    }

    public static StructureQueryBuilder fromJson(String json) {
        // Parses the text with org.json and hands the resulting maps to fromGenerics; callers get
        // a builder and must still call build.
        return fromGenerics(new JSONObject(json).toMap());
    }

    /**
     * Reads a query from its JSON form: {"type": ..., "id": ..., "criteria": [{"member", "type",
     * "string", "value"}], ...unmapped fields}.
     */
    public static StructureQueryBuilder fromGenerics(Map<String, Object> query) {
        StructureQueryBuilder builder = builder();
        query.forEach((key, value) -> {
            switch (key) {
                case "type" -> builder.type((String) value);
                // Any id value is turned into text, so a numeric id 42 becomes "42".
                case "id" -> builder.id(value == null ? null : value.toString());
                case "criteria" -> {
                    // The value must be a list of maps. Each entry adds one criterion, and string
                    // is true only for a real Boolean true, not for the text "true".
                    for (Map<String, Object> criterion : (List<Map<String, Object>>) value) {
                        builder.criteria(BasicCriteria.builder()
                                .member((String) criterion.get("member"))
                                .type((String) criterion.get("type"))
                                .string(Boolean.TRUE.equals(criterion.get("string")))
                                .value(criterion.get("value")));
                    }
                }
                default -> builder.unmapped.put(key, value);
            }
        });
        return builder;
    }

    public static StructureQueryBuilder builder() {
        return new StructureQueryBuilder();
    }

    public Object getUnmapped(String name, Class<?> type) {
        // An absent name gives null; a stored value of another class makes Class.cast throw
        // ClassCastException.
        return type.cast(unmapped.get(name));
    }

    public static class StructureQueryBuilder {

        private String type;

        private String id;

        private final List<BasicCriteria> criteria = new ArrayList<>();

        private final Map<String, Object> unmapped = new HashMap<>();

        public StructureQueryBuilder type(String type) {
            this.type = type;
            return this;
        }

        public StructureQueryBuilder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Builds the criterion at once and appends it, so repeated calls add criteria in call
         * order.
         */
        public StructureQueryBuilder criteria(BasicCriteria.BasicCriteriaBuilder criteria) {
            this.criteria.add(criteria.build());
            return this;
        }

        public StructureQuery build() {
            return new StructureQuery(type, id, criteria, unmapped);
        }
    }
}
