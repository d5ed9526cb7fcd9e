/*
 * Holds the error code of an error event definition, which is "" until set.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * An error event definition.
 */
public class ErrorEventDefModel extends EventDefModel {
	private String errorCode = "";

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

}
