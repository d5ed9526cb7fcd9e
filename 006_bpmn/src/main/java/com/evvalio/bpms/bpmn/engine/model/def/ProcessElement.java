/*
 * Defines what every process element provides: it is serializable and has an id and a BPMN type
 * name.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

public interface ProcessElement extends java.io.Serializable {
	/** id of the element in its process definition */
	public String getId();

	/** the element type as it is written in BPMN, e.g. userTask */
	public String getProcessElemenetType();
}
