package com.evvalio.exception;

/**
 * There is no getAPIErrorCode override, so this reports whatever code AWSException itself returns.
 * The cause constructor passes the cause straight to the parent.
 */
public class AWSClassLoaderException extends AWSException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an instance with the detailed message.
	 * 
	 * @param message
	 *            the detailed message
	 */
	public AWSClassLoaderException(String message) {
		super(message);
	}
	
	/**
	 * Constructor
	 * 
	 * @param cause
	 *            the cause exception if applicable, <code>null</code> otherwise
	 */
	public AWSClassLoaderException(Throwable cause) {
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
	public AWSClassLoaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
