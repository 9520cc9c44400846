/*
 * Class-level annotation kept at runtime so StructureDefinition can read a structure class's
 * table, call name, roles, insert text and warehouse settings by reflection.
 */
package com.syvilin.structureclient.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Structure {

    public String[] roles() default {""};

    public String table() default "";

    public String callName() default "";

    public boolean warehouse() default false;

    public String warehouseSchemaName() default "warehouse";

    public String insertText() default "";

    public boolean createUpdate() default true;
}
