/*
 * An engine exception whose label is fixed to ENGINE_AT, so it inherits code 520. Its constructors
 * match the parent's without the engineType argument.
 */
package com.evvalio.exception;

public class AWSExpressionException extends AWSEngineException {

	private static final long serialVersionUID = 1L;

	public AWSExpressionException(String message) {
		super(message, AWSEngineException.ENGINE_AT);
	}

	public AWSExpressionException(Throwable cause) {
		super(cause, AWSEngineException.ENGINE_AT);
	}

	public AWSExpressionException(String message, Throwable cause) {
		super(message, cause, AWSEngineException.ENGINE_AT);
	}
}
