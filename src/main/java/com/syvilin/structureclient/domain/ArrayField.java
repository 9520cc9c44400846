package com.syvilin.structureclient.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * ArrayField is an annotation used to define the a array field/property of an object
 * being maintained by the maintenance utility we're building here
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)

public @interface ArrayField {

	/** Description of field */
	public abstract String description();

	/** Field type.. defaults to "array" */
	public String type() default "array";

	/** Whether or not field can be null **/

	public boolean required() default true;

	/**
	 * Marks the field as a primary key; off unless set.
	 */
	public boolean primary() default false;

	/**
	 * When false the field is meant to be set only on creation.
	 */
	public boolean updateable() default true;
}
