/*
 * Lists the directions a gateway can have; GatewayModel starts every gateway at Unspecified.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

public enum GatewayDirection {
	Unspecified, Converging, Diverging, Mixed;
}
