/*
 * Adds no settings to GatewayModel; its two constructors match those of the other element models.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * Event based gateway: the flow of the first event that happens is taken.
 */
public class EventBasedGatewayModel extends GatewayModel {
	public EventBasedGatewayModel() {
	}

	/** a new element with this id in the given process definition */
	public EventBasedGatewayModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

}
