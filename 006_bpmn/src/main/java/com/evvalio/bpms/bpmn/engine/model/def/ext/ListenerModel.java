/*
 * Pairs an event name with the name of the class to run for that event; both strings start empty
 * rather than null.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

/**
 * A listener of an element event: the event name and the class that runs on it.
 */
public class ListenerModel implements java.io.Serializable {
	private String event = "";
	private String clazz = "";

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

}
