/*
 * Supplies the common provider behaviour. discoverDestinations walks the JNDI context from
 * createContext recursively, turns every bound Destination into a DestinationModel named by its
 * slash-joined path, and adds durable subscriptions for topics. The default createContext returns
 * null, so discovery fails with CCJmsException unless a subclass overrides it.
 * discoverDurableSubscriptions returns an empty list unless overridden.
 */
package com.evvalio.bpms.cc.design.jms;

import com.evvalio.bpms.cc.model.CCModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public abstract class PlugInAbs implements PlugIn {
	protected CCModel model;

	public PlugInAbs(CCModel model) {
		this.model = model;
	}

	protected Context createContext() {
		return null;
	}

	protected Collection discoverDurableSubscriptions(String topicName,String sbscription) throws JMSException {
		return new ArrayList();
	}

	/**
	 * Sub-contexts are searched with the path extended by their name, so entry orders inside
	 * context jms gets the binding jms/orders. A Throwable for one entry is printed and the walk
	 * goes on, while a failure to list the context is wrapped in CCJmsException.
	 */
	private void discoverDestinationConfigsFromContext(String path, Context ctx, Collection rval, Set visited)
			throws JMSException {
		try {
			NamingEnumeration iter = ctx.list("");
			while (iter.hasMore()) {
				NameClassPair entry = (NameClassPair) iter.next();
				try {
					Object object = ctx.lookup(entry.getName());
					DestinationModel config = null;
					if (object instanceof Destination) {
						Domain domain = Domain.getDomain((Destination) object);
						if (domain == Domain.QUEUE) {
							config = new DestinationModel(Domain.QUEUE);
						} else if (domain == Domain.TOPIC) {
							config = new DestinationModel(Domain.TOPIC);
							// The durable-subscription lookup receives both the topic's provider
							// name and its JNDI binding.
							rval.addAll(discoverDurableSubscriptions(getDestinationName((Topic)object),path == null ? entry.getName() : new StringBuilder().append(path).append("/").append(entry.getName()).toString()));
						} else {
							config = new DestinationModel(Domain.UNKNOWN);
						}
					} else if (object instanceof Context) {
						String ctxPath = null;
						if (path == null) {
							ctxPath = entry.getName();
						} else {
							ctxPath = new StringBuilder().append(path).append("/").append(entry.getName()).toString();
						}
						discoverDestinationConfigsFromContext(ctxPath, (Context) object, rval, visited);
					}
					if (config != null) {
						String binding = null;
						if (path == null) {
							binding = entry.getName();
						} else {
							binding = new StringBuilder().append(path).append("/").append(entry.getName()).toString();
						}
						config.setName(binding);
						rval.add(config);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
				} 
			}
		} catch (NamingException e) {
			throw new CCJmsException(e);
		} 
	}

	public Collection discoverDestinations() throws JMSException {
		if (createContext() != null) {
			Collection rval = new ArrayList();
			Context ctx = createContext();
			discoverDestinationConfigsFromContext(null, ctx, rval, new HashSet());
			try {
				// The context is closed after the walk, and close failures are ignored because the
				// collected results are already complete.
				ctx.close();
			} catch (NamingException e) {
			}
			return rval;
		}
		throw new CCJmsException("The default provider extension cannot discover queues or topics on JNDI");
	}

	public static boolean isQueue(Destination destination) {
		if (Domain.getDomain(destination) == Domain.QUEUE)
			return true;
		return false;
	}

	/**
	 * Null gives an empty string, and a JMSException gives its message in place of the name. Every
	 * destination not classed as QUEUE is read as a Topic.
	 */
	public static String getDestinationName(Destination destination) {
		if (destination == null)
			return "";
		try {
			if (isQueue(destination))
				return ((Queue) destination).getQueueName();
			else
				return ((Topic) destination).getTopicName();
		} catch (JMSException ex) {
			return ex.getMessage();
		} 
	}
}
