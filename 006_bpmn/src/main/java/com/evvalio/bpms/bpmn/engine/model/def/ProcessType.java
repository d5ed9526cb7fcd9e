/*
 * The three process kinds, None, Public and Private, with no other state or behavior.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

public enum ProcessType {
	None, Public, Private;
}
