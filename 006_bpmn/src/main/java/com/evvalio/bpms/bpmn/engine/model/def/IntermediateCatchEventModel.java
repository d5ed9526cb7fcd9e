/*
 * Catch event with no state of its own; the two-argument constructor only assigns the id and the
 * owning process definition.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * An intermediate catching event (timer, message, signal) on a sequence flow.
 */
public class IntermediateCatchEventModel extends CatchEventModel {
	public IntermediateCatchEventModel() {
	}

	/** a new element with this id in the given process definition */
	public IntermediateCatchEventModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

}
