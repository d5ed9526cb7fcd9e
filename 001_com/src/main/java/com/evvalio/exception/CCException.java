/*
 * A connection-center AWSException; it keeps the base API error code 500, since it does not
 * override getAPIErrorCode.
 */
package com.evvalio.exception;

/**
 * An error of the connection center: a connection profile that is missing or wrong, or a call to
 * the outside system that failed
 */
public class CCException extends AWSException {

	private static final long serialVersionUID = 1L;

	public CCException(String message) {
		super(message);
	}

	public CCException(Throwable cause) {
		super(cause);
	}

	public CCException(String message, Throwable cause) {
		super(message, cause);
	}
}
