package com.evvalio.bpms.server.bind.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a parameter of a {@link Mapping} method to a request parameter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD })
public @interface Param {

	/**
	 * Name of the request parameter; empty means the name of the method parameter
	 */
	String value() default "";

	/**
	 * Value taken when the request does not hold the parameter (or holds it empty)
	 */
	String defaultValue() default "";

	/**
	 * The description of the parameter (or of a field of a parameter's bean) in the API documentation.
	 */
	String desc() default "";

	/**
	 * Whether the API documentation lists the parameter as required.
	 */
	boolean required() default true;
}
