/*
 * An AWSException subclass whose getAPIErrorCode returns 800, the quota-limit code. The
 * single-argument constructors fill the missing part with null.
 */
package com.evvalio.exception;

/**
 * 配额超出
 */
public class AWSQuotaException extends AWSException {

	private static final long serialVersionUID = 1L;

	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_800;
	}

	public AWSQuotaException(String message) {
		this(message, null);
	}

	public AWSQuotaException(Throwable cause) {
		this(null, cause);
	}

	public AWSQuotaException(String message, Throwable cause) {
		super(message, cause);
	}
}
