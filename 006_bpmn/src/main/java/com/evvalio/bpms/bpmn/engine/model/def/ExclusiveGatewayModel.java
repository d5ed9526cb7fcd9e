/*
 * Adds no settings to GatewayModel. No flow is chosen in this class, which has only its two
 * constructors.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * Exclusive gateway: the first outgoing flow whose condition holds is taken, else the default flow.
 */
public class ExclusiveGatewayModel extends GatewayModel {
	public ExclusiveGatewayModel() {
	}

	/** a new element with this id in the given process definition */
	public ExclusiveGatewayModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

}
