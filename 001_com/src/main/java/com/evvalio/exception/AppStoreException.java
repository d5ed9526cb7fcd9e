/*
 * An AWSException subclass whose getAPIErrorCode returns 540, the app store code. The
 * single-argument constructors delegate with null in place of the missing part.
 */
package com.evvalio.exception;

public class AppStoreException extends AWSException {

	private static final long serialVersionUID = 1L;

	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_540;
	}

	public AppStoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppStoreException(String message) {
		this(message, null);
	}

	public AppStoreException(Throwable cause) {
		this(null, cause);
	}
}
