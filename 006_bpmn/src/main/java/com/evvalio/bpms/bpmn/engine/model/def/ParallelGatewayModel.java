/*
 * Parallel gateway with no state of its own; the two-argument constructor only sets the id and the
 * owning process definition.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * Parallel gateway: all outgoing flows are taken, all incoming flows are waited for.
 */
public class ParallelGatewayModel extends GatewayModel {
	public ParallelGatewayModel() {
	}

	/** a new element with this id in the given process definition */
	public ParallelGatewayModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

}
