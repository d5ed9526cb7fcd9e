/*
 * Represents the JMS messaging domain of a destination as one of three shared instances, QUEUE
 * (1), TOPIC (2) and UNKNOWN (3). The instance is chosen either from a Destination object or from
 * its numeric id.
 */
package com.evvalio.bpms.cc.design.jms;

import javax.jms.Destination;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.commons.beanutils.PropertyUtils;

public class Domain {
	public final static Domain QUEUE = new Domain("QUEUE", 1);
	public final static Domain TOPIC = new Domain("TOPIC", 2);
	public final static Domain UNKNOWN = new Domain("UNKNOWN", 3);

	private String text;
	private int id;

	Domain(String text, int id) {
		this.text = text;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Domain) {
			Domain d = (Domain) other;
			if (d.getId() == id)
				return true;
			return false;
		} else
			return false;
	} 
	/**
	 * A destination implementing both Queue and Topic is ambiguous. Only classes in the
	 * weblogic.jms package are resolved, through their boolean topic bean property; all others,
	 * and any failure, give UNKNOWN.
	 */
	public static Domain getDomain(Destination destination) {
		if ((destination instanceof Queue) && (destination instanceof Topic)) {
			if (destination.getClass().getName().startsWith("weblogic.jms")) {
				try {
					Boolean isTopic = (Boolean) PropertyUtils.getProperty(destination, "topic");
					return isTopic.booleanValue() ? TOPIC : QUEUE;
				} catch (Throwable e) {
					return UNKNOWN;
				}
			}
			return UNKNOWN;
		} 
		if (destination instanceof Queue)
			return QUEUE; 
		// Anything that is not a Queue, including null, is reported as TOPIC.
		return TOPIC;
	} 
	public static Domain getDomain(int value) {
		if (value == 1)
			return QUEUE;
		else if (value == 2)
			return TOPIC;
		else
			return UNKNOWN;
	}
}
