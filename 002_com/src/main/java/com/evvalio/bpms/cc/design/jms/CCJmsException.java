/*
 * Lets connection-center code raise a JMSException from a text reason or by wrapping another
 * failure.
 */
package com.evvalio.bpms.cc.design.jms;

import javax.jms.JMSException;

/**
 * A JMS error of the connection center; a wrapped cause is also its linked exception.
 */
public class CCJmsException extends JMSException {

	private static final long serialVersionUID = 1L;

	public CCJmsException(String reason) {
		super(reason);
	}

	public CCJmsException(Throwable cause) {
		// A null cause gives a null message and no linked exception; an Error becomes only the
		// cause.
		super(cause == null ? null : cause.toString());
		initCause(cause);
		if (cause instanceof Exception) {
			setLinkedException((Exception) cause);
		}
	}
}
