/*
 * Names three gateway kinds: parallel, inclusive and exclusive.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.task;

/**
 * 网关类型
 *
 */
public enum GatewayType {
	Parallel,
	Inclusive,
	Exclusive
}
