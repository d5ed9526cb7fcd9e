/*
 * An AWSException subclass whose getAPIErrorCode returns 404 (not found). The single-argument
 * constructors pass null for whichever of message or cause is absent.
 */
package com.evvalio.exception;

public class AWSObjectNotFindException extends AWSException {

	private static final long serialVersionUID = 1L;

	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_404;
	}
	
	public AWSObjectNotFindException(String message) {
		this(message, null);
	}

	public AWSObjectNotFindException(Throwable cause) {
		this(null, cause);
	}

	public AWSObjectNotFindException(String message, Throwable cause) {
		super(message, cause);
	}
}
