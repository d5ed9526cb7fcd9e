package com.evvalio.bpms.server.bind.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose {@link Mapping} methods are web commands. An app may publish a controller
 * as an API: it is then listed under apiName with its description.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Controller {

	/**
	 * Name of the API group in the list of services; empty if the controller is no API
	 */
	String apiName() default "";

	/**
	 * Description of the API group
	 */
	String desc() default "";

	/**
	 * true if the controller is shown in the list of APIs
	 */
	boolean visible() default false;
}
