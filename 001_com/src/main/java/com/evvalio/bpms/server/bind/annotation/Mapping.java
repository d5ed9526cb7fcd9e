package com.evvalio.bpms.server.bind.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a web command name (the cmd parameter) to a method of a {@link Controller}.
 * The parameters of the method are the caller's UserContext and the request parameters by name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mapping {

	/**
	 * The command name
	 */
	String value();

	/**
	 * false if the command runs without a signed-in session; such a command must give
	 * noSessionReason and noSessionEvaluate, which the console shows in the list of unsafe commands
	 */
	boolean session() default true;

	/**
	 * Why the command runs without a session
	 */
	String noSessionReason() default "";

	/**
	 * How the command without a session is kept safe
	 */
	String noSessionEvaluate() default "";

	/**
	 * How a caller of the command as an API is authorised, shown in the API documentation
	 */
	String authInfo() default "";

	/**
	 * The description of the command in the API documentation.
	 */
	String desc() default "";
}
