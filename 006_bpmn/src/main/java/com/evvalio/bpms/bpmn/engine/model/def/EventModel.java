/*
 * Holds an event's definitions in a list that starts empty. The getter returns that list itself,
 * so adding to it changes the event.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import java.util.ArrayList;
import java.util.List;

/**
 * An event of a process definition with its event definitions (timer, message, signal, error ...).
 */
public abstract class EventModel extends ProcessNode {
	private List<EventDefModel> eventDefinitions = new ArrayList<EventDefModel>();

	public List<EventDefModel> getEventDefinitions() {
		return eventDefinitions;
	}

	public void setEventDefinitions(List<EventDefModel> eventDefinitions) {
		this.eventDefinitions = eventDefinitions;
	}

}
