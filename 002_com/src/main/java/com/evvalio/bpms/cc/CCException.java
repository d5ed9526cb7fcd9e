/*
 * Two constructors, one with a message and one wrapping a cause; both hand their argument straight
 * to the general connection-center exception and add no state of their own.
 */
package com.evvalio.bpms.cc;

/**
 * An error of a connection center binding: a connection profile that is missing or wrong, or a
 * connector that could not be made. It is an {@link com.evvalio.exception.CCException}, so callers
 * that catch the general connection-center error catch this one too.
 */
public class CCException extends com.evvalio.exception.CCException {

	private static final long serialVersionUID = 1L;

	public CCException(String message) {
		super(message);
	}

	public CCException(Throwable cause) {
		super(cause);
	}
}
