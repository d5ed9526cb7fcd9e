/*
 * An exception that reports API error code "403"; all constructors pass their optional message and
 * cause through the two-argument constructor to AWSException.
 */
package com.evvalio.exception;

public class AWSLockedException extends AWSException {
	private static final long serialVersionUID = 1L;

	public AWSLockedException(String message) {
		this(message, null);
	}

	public AWSLockedException(Throwable cause) {
		this(null, cause);
	}

	public AWSLockedException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String getAPIErrorCode() {
		// The code is returned as a string, not a number.
		return "403";
	}
}
