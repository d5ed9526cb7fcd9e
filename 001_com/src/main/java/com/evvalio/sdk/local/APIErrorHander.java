/*
 * Maps any throwable to the single exception type of the local API.
 */
package com.evvalio.sdk.local;

import com.evvalio.exception.AWSAPIException;

/**
 * Turns the errors raised behind the API into the one exception the API throws, with its API
 * error code.
 */
public final class APIErrorHander {

	private APIErrorHander() {
	}

	/**
	 * An AWSAPIException is passed on as it is; any other error is wrapped in one, which takes the
	 * code of the error (an AWSException's own code, 550 for a BPMN error, else 500).
	 */
	public static AWSAPIException causeThrowable(Throwable e) {
		if (e instanceof AWSAPIException) {
			// Returned as it is, so an exception that was already converted is never wrapped
			// twice.
			return (AWSAPIException) e;
		}
		return new AWSAPIException(e);
	}
}
