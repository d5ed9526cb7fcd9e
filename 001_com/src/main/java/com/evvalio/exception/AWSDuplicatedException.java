/*
 * An AWSException subclass whose getAPIErrorCode returns 502 (duplicate request). The
 * single-argument constructors pass null for the missing message or cause.
 */
package com.evvalio.exception;

public class AWSDuplicatedException extends AWSException {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_502;
	}
	
	public AWSDuplicatedException(String message) {
		this(message, null);
	}

	public AWSDuplicatedException(Throwable cause) {
		this(null, cause);
	}

	public AWSDuplicatedException(String message, Throwable cause) {
		super(message, cause);
	}
}
