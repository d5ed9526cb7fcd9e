/*
 * An AWSException subclass whose getAPIErrorCode returns 403. The single-argument constructors
 * fill the missing message or cause with null before delegating.
 */
package com.evvalio.exception;

public class AWSForbiddenException extends AWSException {

	private static final long serialVersionUID = 1L;

	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_403;
	}

	public AWSForbiddenException(String message) {
		this(message, null);
	}

	public AWSForbiddenException(Throwable cause) {
		this(null, cause);
	}

	public AWSForbiddenException(String message, Throwable cause) {
		super(message, cause);
	}
}
