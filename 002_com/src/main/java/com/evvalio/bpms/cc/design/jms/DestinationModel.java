/*
 * Holds a JMS destination's domain, fixed at construction, and its name, which is set afterwards.
 */
package com.evvalio.bpms.cc.design.jms;

/**
 * A queue or topic found on a JMS server: its domain and its name (the JNDI binding, or the
 * destination name).
 */
public class DestinationModel {
	private Domain domain;
	private String name;

	public DestinationModel(Domain domain) {
		this.domain = domain;
	}

	public Domain getDomain() {
		return domain;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Joins domain and name with ':', printing "null" for a name not yet set.
		return domain + ":" + name;
	}
}
