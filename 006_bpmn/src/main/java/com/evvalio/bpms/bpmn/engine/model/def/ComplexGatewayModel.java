/*
 * Adds three strings to a gateway: the activation condition, cancelIncoming and complexImpl, each
 * "" until set. This class only stores them and evaluates nothing.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * Complex gateway with an activation condition.
 */
public class ComplexGatewayModel extends GatewayModel {
	private String activationCondition = "";
	/**
	 * cancelIncoming is kept as text, not as a boolean, so its value is whatever the setter was
	 * given.
	 */
	private String cancelIncoming = "";
	private String complexImpl = "";

	public ComplexGatewayModel() {
	}

	/** a new element with this id in the given process definition */
	public ComplexGatewayModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

	public String getActivationCondition() {
		return activationCondition;
	}

	public void setActivationCondition(String activationCondition) {
		this.activationCondition = activationCondition;
	}

	public String getCancelIncoming() {
		return cancelIncoming;
	}

	public void setCancelIncoming(String cancelIncoming) {
		this.cancelIncoming = cancelIncoming;
	}

	public String getComplexImpl() {
		return complexImpl;
	}

	public void setComplexImpl(String complexImpl) {
		this.complexImpl = complexImpl;
	}

}
