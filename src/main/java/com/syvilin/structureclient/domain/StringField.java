package com.syvilin.structureclient.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * StringField is an annotation used to define the a String field/property of an
 * object being maintained by the maintenance utility we're building here.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StringField {

    /**
     * Description of field
     */
    public abstract String description();

    /**
     * Field type, defaults to "string".
     */
    public String type() default "string";

    /**
     * Minimum allowed characters
     */
    public int minLength() default -1;

    /**
     * Maximum allowed chaacters
     */
    public int maxLength() default -1;

    /**
     * Whether or not field can be null
     */
    public boolean required() default true;

    /**
     * Specifies if this field is to store unique values
     */
    public boolean unique() default false;

    /**
     * Specifies if this field is to be identified as the warehouse id field
     **/
    public boolean warehousePrimary() default false;

    /**
     * Specifies if this field is an associated Id for to another entity
     **/
    public boolean association() default false;

    /**
     * specify a value for the generated models on create. Blank by default.
     **/
    public String createValue() default "";

    /**
     * some fields can only be set on creation.. parent id's for instance.
     **/
    public boolean updateable() default true;

    /**
     * informs the scaffolding to create an index for this column
     **/
    public boolean index() default false;

}
