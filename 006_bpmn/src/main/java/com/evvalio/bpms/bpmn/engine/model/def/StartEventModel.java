/*
 * Adds only constructors to CatchEventModel; the two-argument constructor sets the id first and
 * then attaches the owning definition.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A start event of a process.
 */
public class StartEventModel extends CatchEventModel {
	public StartEventModel() {
	}

	/** a new element with this id in the given process definition */
	public StartEventModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

}
