/*
 * Root of the platform's unchecked exceptions; subclasses override getAPIErrorCode to give their
 * own code.
 */
package com.evvalio.exception;

/**
 * Base of the platform's unchecked exceptions. Each kind gives the API error code that a caller
 * of the command or API receives (see {@link APIErrorCode}); this base answers 500.
 */
public class AWSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AWSException(String message) {
		super(message);
	}

	public AWSException(Throwable cause) {
		// The message becomes the cause's toString(), as RuntimeException(Throwable) sets it.
		super(cause);
	}

	public AWSException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * {@link APIErrorCode}
	 */
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_500;
	}
}
