/*
 * Holds the error code of an error event definition as a string that starts empty and whose setter
 * accepts any value, null included.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;

/**
 * An error event definition with its error code.
 */
public class ErrorEventDefinition extends EventDefinition {
	private String errorCode = "";

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

}
