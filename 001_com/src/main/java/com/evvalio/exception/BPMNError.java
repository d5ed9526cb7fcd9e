/*
 * An unchecked error carrying a BPMN errorCode, with its own API error code 550; it does not
 * extend AWSException.
 */
package com.evvalio.exception;

/**
 * A business error raised by a process (a BPMN error event, a service fault or a listener).
 * It carries the BPMN errorCode that an error boundary event of the process may catch.
 */
public class BPMNError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public BPMNError(String errorCode) {
		this(errorCode, "");
	}

	public BPMNError(String errorCode, String description) {
		// BPMNError("E01", "stock low") has the message "stock low (errorCode='E01')"; a null
		// description leaves " (errorCode='E01')".
		super((description == null ? "" : description) + " (errorCode='" + errorCode + "')");
		this.errorCode = errorCode;
	}

	/**
	 * The BPMN errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * {@link APIErrorCode}
	 */
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_550;
	}
}
