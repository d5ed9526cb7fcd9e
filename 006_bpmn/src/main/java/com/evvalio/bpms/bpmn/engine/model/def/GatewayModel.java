/*
 * Holds the direction that all gateway subclasses share; it stays Unspecified until
 * setGatewayDirection is called.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A gateway: splits or joins sequence flows.
 */
public abstract class GatewayModel extends ProcessNode {
	/**
	 * Not null by default, but the setter stores whatever it is given, null included.
	 */
	private GatewayDirection gatewayDirection = GatewayDirection.Unspecified;

	public GatewayDirection getGatewayDirection() {
		return gatewayDirection;
	}

	public void setGatewayDirection(GatewayDirection gatewayDirection) {
		this.gatewayDirection = gatewayDirection;
	}

}
