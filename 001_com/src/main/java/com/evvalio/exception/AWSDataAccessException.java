/*
 * An AWSException subclass whose constructors all lead to the (message, cause) one. The cause-only
 * form passes an empty message instead of null.
 */
package com.evvalio.exception;

public class AWSDataAccessException extends AWSException {

	private static final long serialVersionUID = 1L;

	public AWSDataAccessException(String message) {
		this(message, null);
	}

	public AWSDataAccessException(Throwable cause) {
		this("", cause);
	}

	public AWSDataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
