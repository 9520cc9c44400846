/*
 * Builds a reflective description of a structure class. The constructor first copies the class's
 * Structure annotation settings, then walks the first nested class's declared fields and files
 * each field annotation into one of five maps keyed by field name. The no-argument constructor
 * plus setters let a definition be filled by hand instead. Getters hand back the stored maps
 * themselves, so changes a caller makes to them change this definition too.
 */
package com.syvilin.structureclient.domain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class StructureDefinition {

    private Class source;

    /**
     * Stays null, like tableName, callName, warehouseSchema and insertText, when the class carries
     * no Structure annotation.
     */
    private String[] requiredRoleNames = null;

    private String tableName = null;

    private String callName = null;

    private String warehouseSchema = null;

    private boolean warehouse = false;

    private String insertText = null;

    private boolean createUpdate = true;

    private Map<String, StringField> stringFields = new HashMap<>();

    private Map<String, IntegerField> integerFields = new HashMap<>();

    private Map<String, BooleanField> booleanFields = new HashMap<>();

    private Map<String, ArrayField> arrayFields = new HashMap<>();

    private Map<String, DateTimeField> dateTimeFields = new HashMap<>();

    /**
     * If no Structure annotation is present, warehouse stays false and createUpdate stays true,
     * matching the annotation's own default for createUpdate.
     */
    public StructureDefinition(Class utilsClass) {

        source = utilsClass;

        Annotation[] annotations = utilsClass.getAnnotations();
        for (Annotation annotation : annotations) {
            // Matches by comparing the annotation type's name with Structure's canonical name; the
            // two are equal because Structure is a top-level type, so the cast below succeeds.
            if (annotation.annotationType().getName().equals(Structure.class.getCanonicalName())) {
                Structure structure = (Structure) annotation;
                requiredRoleNames = structure.roles();
                tableName = structure.table();
                callName = structure.callName();
                warehouse = structure.warehouse();
                warehouseSchema = structure.warehouseSchemaName();
                insertText = structure.insertText();
                createUpdate = structure.createUpdate();
            }
        }

        // the field annotations live on the first nested class
        Class fieldClass = utilsClass.getDeclaredClasses()[0];

        // Requires the class to declare at least one nested class, or the [0] index above throws
        // ArrayIndexOutOfBoundsException. getDeclaredFields covers private fields but not
        // inherited ones.
        for (Field field : fieldClass.getDeclaredFields()) {

            // The checks are independent, so a field carrying two kinds of annotation is put into
            // both maps; for example a field id annotated with StringField ends up in stringFields
            // under the key "id".
            if (field.getAnnotation(StringField.class) != null) {
                stringFields.put(field.getName(), field.getAnnotation(StringField.class));
            }

            if (field.getAnnotation(IntegerField.class) != null) {
                integerFields.put(field.getName(), field.getAnnotation(IntegerField.class));
            }

            if (field.getAnnotation(BooleanField.class) != null) {
                booleanFields.put(field.getName(), field.getAnnotation(BooleanField.class));
            }

            if (field.getAnnotation(ArrayField.class) != null) {
                arrayFields.put(field.getName(), field.getAnnotation(ArrayField.class));
            }

            if (field.getAnnotation(DateTimeField.class) != null) {
                dateTimeFields.put(field.getName(), field.getAnnotation(DateTimeField.class));
            }

        }
    }

    /**
     * Leaves source and the settings null, warehouse false, createUpdate true and all five maps
     * empty until setters fill them.
     */
    public StructureDefinition() {
    }

    public Class getSource() {
        return source;
    }

    public String[] getRequiredRoleNames() {
        return requiredRoleNames;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCallName() {
        return callName;
    }

    public String getWarehouseSchema() {
        return warehouseSchema;
    }

    public boolean isWarehouse() {
        return warehouse;
    }

    public String getInsertText() {
        return insertText;
    }

    public boolean isCreateUpdate() {
        return createUpdate;
    }

    public Map<String, StringField> getStringFields() {
        return stringFields;
    }

    public Map<String, IntegerField> getIntegerFields() {
        return integerFields;
    }

    public Map<String, BooleanField> getBooleanFields() {
        return booleanFields;
    }

    public Map<String, ArrayField> getArrayFields() {
        return arrayFields;
    }

    public Map<String, DateTimeField> getDateTimeFields() {
        return dateTimeFields;
    }

    public void setSource(Class source) {
        this.source = source;
    }

    public void setRequiredRoleNames(String[] requiredRoleNames) {
        this.requiredRoleNames = requiredRoleNames;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public void setWarehouseSchema(String warehouseSchema) {
        this.warehouseSchema = warehouseSchema;
    }

    public void setWarehouse(boolean warehouse) {
        this.warehouse = warehouse;
    }

    public void setInsertText(String insertText) {
        this.insertText = insertText;
    }

    public void setCreateUpdate(boolean createUpdate) {
        this.createUpdate = createUpdate;
    }

    /**
     * Replaces the whole map; passing null makes getStringFields return null afterwards.
     */
    public void setStringFields(Map<String, StringField> stringFields) {
        this.stringFields = stringFields;
    }

    public void setIntegerFields(Map<String, IntegerField> integerFields) {
        this.integerFields = integerFields;
    }

    public void setBooleanFields(Map<String, BooleanField> booleanFields) {
        this.booleanFields = booleanFields;
    }

    public void setArrayFields(Map<String, ArrayField> arrayFields) {
        this.arrayFields = arrayFields;
    }

    public void setDateTimeFields(Map<String, DateTimeField> dateTimeFields) {
        this.dateTimeFields = dateTimeFields;
    }
}
