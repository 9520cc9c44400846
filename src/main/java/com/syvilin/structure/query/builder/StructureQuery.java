package com.syvilin.structure.query.builder;

import com.syvilin.structure.query.builder.criteria.BasicCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A query over the records of one structure type: by id, or by criteria. Top-level fields other
 * than type, id and criteria are kept as unmapped fields (failIfNotFound, failIfFound, count...).
 */
public class StructureQuery {

    // TODO skeleton: filled by the structure store work
    public static StructureQueryBuilder fromJson(String json) {
        throw new UnsupportedOperationException("TODO");
    }

    public static StructureQueryBuilder fromGenerics(Map<String, Object> query) {
        throw new UnsupportedOperationException("TODO");
    }

    public static StructureQueryBuilder builder() {
        return new StructureQueryBuilder();
    }

    public String getType() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getId() {
        throw new UnsupportedOperationException("TODO");
    }

    public Object getUnmapped(String name, Class<?> type) {
        throw new UnsupportedOperationException("TODO");
    }

    public static class StructureQueryBuilder {

        public StructureQueryBuilder type(String type) {
            throw new UnsupportedOperationException("TODO");
        }

        public StructureQueryBuilder criteria(BasicCriteria.BasicCriteriaBuilder criteria) {
            throw new UnsupportedOperationException("TODO");
        }

        public StructureQuery build() {
            throw new UnsupportedOperationException("TODO");
        }
    }
}
