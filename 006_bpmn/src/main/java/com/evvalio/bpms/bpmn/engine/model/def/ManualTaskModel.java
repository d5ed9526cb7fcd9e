/*
 * Activity subclass with no added state; the two-argument constructor just sets the id and the
 * owning process definition.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A manual task, done outside the engine.
 */
public class ManualTaskModel extends ActivityModel {
	public ManualTaskModel() {
	}

	/** a new element with this id in the given process definition */
	public ManualTaskModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

}
