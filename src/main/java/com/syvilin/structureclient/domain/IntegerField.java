package com.syvilin.structureclient.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)

public @interface IntegerField {

    public abstract String description();

    public String type() default "integer";

    /**
     * Whether or not field can be null
     **/
    public boolean required() default true;

    /**
     * Specifies if this field is to store unique values; off by default.
     */
    public boolean unique() default false;

    public boolean primary() default false;

    /**
     * some fields can only be set on creation.. parent id's for instance.
     **/
    public boolean updateable() default true;

    /**
     * create an index on this column
     **/
    public boolean index() default false;

}
