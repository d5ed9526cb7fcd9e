/*
 * Inclusive gateway with no fields of its own; the two-argument constructor only sets the id and
 * the owning process definition.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * Inclusive gateway: every outgoing flow whose condition holds is taken, else the default flow.
 */
public class InclusiveGatewayModel extends GatewayModel {
	public InclusiveGatewayModel() {
	}

	/** a new element with this id in the given process definition */
	public InclusiveGatewayModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

}
