/*
 * An AWSException subclass that reports API error code 520 and records a free-form label naming
 * the failing engine. The ENGINE_* strings are ready-made labels; AWSExpressionException, for
 * example, passes ENGINE_AT. Both shorter constructors go through the three-argument one, which
 * calls super and then stores the label.
 */
package com.evvalio.exception;

/**
 * 
 * 引擎异常
 *
 */
public class AWSEngineException extends AWSException {

	private static final long serialVersionUID = 1L;

	public static String ENGINE_BPMN = "BPMN Engine";
	public static String ENGINE_FORM = "Form Engine";
	public static String ENGINE_REPORT = "Report Engine";
	public static String ENGINE_DW = "DW Engine";
	public static String ENGINE_BO = "BO Engine";
	public static String ENGINE_CC = "CC Engine";
	public static String ENGINE_AT = "AT Engine";
	public static String ENGINE_JOB = "JOB Engine";

	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_520;
	}

	/**
	 * Starts as empty, but every constructor overwrites it with the argument it receives,
	 * including null.
	 */
	private String engineType = "";

	public AWSEngineException(String message, String engineType) {
		this(message, null, engineType);
	}

	public AWSEngineException(Throwable cause, String engineType) {
		this(null, cause, engineType);
	}

	public AWSEngineException(String message, Throwable cause, String engineType) {
		super(message, cause);
		this.engineType = engineType;
	}

	public String getEngineType() {
		return engineType;
	}
}
