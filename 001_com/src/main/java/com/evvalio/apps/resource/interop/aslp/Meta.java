/*
 * Runtime-retained annotation on ASLP call methods that lists each parameter as one key:value
 * string, so the list can be read by reflection.
 */
package com.evvalio.apps.resource.interop.aslp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the parameters of an ASLP call method, one entry per parameter, e.g.
 * "name:'id',required:true,allowEmpty:false,maxLen:36,desc:'connection id'".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Meta {

	/**
	 * Has no default, so every annotated method must give this element, even if only as an empty
	 * array.
	 */
	String[] parameter();
}
