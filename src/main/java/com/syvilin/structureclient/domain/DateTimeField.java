/*
 * Runtime-retained field annotation that StructureDefinition reads by reflection to mark a
 * date-time property; unless overridden, the field's type is "datetime" and it is required,
 * updateable and not primary.
 */
package com.syvilin.structureclient.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateTimeField {

    public abstract String description();

    public String type() default "datetime";


    public boolean required() default true;

    public boolean updateable() default true;

    public boolean primary() default false;

}
