/*
 * Declares a provider extension that turns a DestinationModel into a live Destination within a
 * session and lists the destinations it can find.
 */
package com.evvalio.bpms.cc.design.jms;

import java.util.Collection;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

public abstract interface PlugIn {
	public abstract Destination resolveDestination(Session session, DestinationModel config) throws Exception;

	public abstract Collection discoverDestinations() throws JMSException;
}
