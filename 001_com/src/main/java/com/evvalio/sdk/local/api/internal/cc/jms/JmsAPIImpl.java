/*
 * Exposes the JMS connection factory of a connection model by asking JMSHandler for it on every
 * call with the stored model; nothing is cached here.
 */
package com.evvalio.sdk.local.api.internal.cc.jms;

import javax.jms.ConnectionFactory;

import com.evvalio.bpms.cc.connector.jms.JMSHandler;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.api.cc.JmsAPI;

/**
 * A JMS connection of the connection center: the connection factory its model names (a factory
 * class or a JNDI binding).
 */
public class JmsAPIImpl implements JmsAPI {
	private final CCModel model;

	public JmsAPIImpl(CCModel model) {
		this.model = model;
	}

	public ConnectionFactory getConnectionFactory() throws CCException {
		// The handler result is cast, so a handler that returns another kind of object fails here
		// with ClassCastException.
		return (ConnectionFactory) JMSHandler.getInstance().from(model);
	}
}
