/*
 * A runtime exception that takes its API error code from its cause: the code of an AWSException
 * cause, 550 for a BPMNError, and 500 for anything else. The message-only constructor leaves the
 * code null.
 */
package com.evvalio.exception;

public class AWSAPIException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	private String apiErrorCode;
	
	/**
	 * {@link APIErrorCode}
	 */
	public String getAPIErrorCode() {
		return apiErrorCode;
	}

	public AWSAPIException(String msg) {
		super(msg);
	}
	
	public AWSAPIException(Throwable cause) {
		// cause must not be null; its message becomes this exception's message.
		super(cause.getMessage(), cause);
		if(cause instanceof AWSException) {
			this.apiErrorCode = ((AWSException)cause).getAPIErrorCode();
		}else if(cause instanceof BPMNError){
			this.apiErrorCode = APIErrorCode.ERR_550;
		}else{
			this.apiErrorCode = APIErrorCode.ERR_500;
		}	
	}
}
