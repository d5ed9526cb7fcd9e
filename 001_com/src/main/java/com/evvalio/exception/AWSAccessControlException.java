/*
 * An AWSException whose API error code is 401 instead of the base 500; every constructor ends in
 * the two-argument one.
 */
package com.evvalio.exception;

/**
 * The caller may not access the resource (access control of a service or an object)
 */
public class AWSAccessControlException extends AWSException {

	private static final long serialVersionUID = 1L;

	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_401;
	}

	public AWSAccessControlException(String message) {
		this(message, null);
	}

	public AWSAccessControlException(Throwable cause) {
		// The null message keeps getMessage null, unlike AWSException(Throwable), which takes the
		// cause's text.
		this(null, cause);
	}

	public AWSAccessControlException(String message, Throwable cause) {
		super(message, cause);
	}
}
