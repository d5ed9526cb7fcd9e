package com.evvalio.exception;

/**
 * CoE异常
 * 
 */
public class CoEException extends AWSException {

	/**
	 * There is no getAPIErrorCode override, so the code comes from AWSException. The cause
	 * constructor passes the cause straight to the parent.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an instance with the detailed message.
	 * 
	 * @param message
	 *            the detailed message
	 */
	public CoEException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 * 
	 * @param cause
	 *            the cause exception if applicable, <code>null</code> otherwise
	 */
	public CoEException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            the detailed message
	 * @param cause
	 *            the cause exception if applicable, <code>null</code> otherwise
	 */
	public CoEException(String message, Throwable cause) {
		super(message, cause);
	}
}
