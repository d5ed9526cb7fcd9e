/*
 * Throw event adding no state; its two-argument constructor only sets the id and the owning
 * process definition.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * An intermediate throwing event.
 */
public class IntermediateThrowEventModel extends ThrowEventModel {
	public IntermediateThrowEventModel() {
	}

	/** a new element with this id in the given process definition */
	public IntermediateThrowEventModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

}
