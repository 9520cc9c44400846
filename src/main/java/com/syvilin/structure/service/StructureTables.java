package com.syvilin.structure.service;

import java.util.regex.Pattern;

/**
 * Each structure type is stored in a table named after it; only plain identifiers become table
 * names.
 */
final class StructureTables {

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private StructureTables() {
    }

    /**
     * Returns the type unchanged as the table name; null or anything not an identifier led by a
     * letter or underscore is refused.
     */
    static String tableName(String type) {
        if (type == null || !IDENTIFIER.matcher(type).matches()) {
            throw new IllegalArgumentException("Invalid structure type: " + type);
        }
        return type;
    }
}
