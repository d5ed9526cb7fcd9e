/*
 * An AWSException subclass whose getAPIErrorCode returns 521, the transfer-conversion code. Its
 * single-argument constructors pass null for the absent message or cause.
 */
package com.evvalio.exception;

/**
 * 传输转换错误
 */
public class AWSTransferException extends AWSException {

	private static final long serialVersionUID = 1L;

	@Override
	public String getAPIErrorCode() {
		return APIErrorCode.ERR_521;
	}
	
	public AWSTransferException(String message) {
		this(message, null);
	}

	public AWSTransferException(Throwable cause) {
		this(null, cause);
	}

	public AWSTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
