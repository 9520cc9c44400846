package com.syvilin.structure.schema;

/**
 * The type of a structure field. Its text form is its JSON-schema type, because scaffolded
 * schemas write the enum itself as a field's "type".
 */
public enum StructureFieldType {
    STRING("string", null),
    INTEGER("integer", null),
    BOOLEAN("boolean", null),
    ARRAY("array", null),
    OBJECT("object", null),
    /**
     * Date and time types are JSON strings told apart only by jsonFormat; the other types have no
     * format.
     */
    DATETIME("string", "date-time"),
    DATE("string", "date"),
    TIME("string", "time");

    private final String jsonType;

    private final String jsonFormat;

    StructureFieldType(String jsonType, String jsonFormat) {
        this.jsonType = jsonType;
        this.jsonFormat = jsonFormat;
    }

    public String getJsonType() {
        return jsonType;
    }

    public String getJsonFormat() {
        return jsonFormat;
    }

    @Override
    public String toString() {
        // DATE prints as "string", the same as STRING, so use name() to tell the two apart.
        return jsonType;
    }
}
