/*
 * Holds one process variable's name, type and default value as plain strings, each starting empty
 * rather than null, so a freshly built instance reads back empty strings until its setters are
 * called.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A process variable: name, type and default value.
 */
public class ProcessVarModel implements java.io.Serializable {
	private String variableName = "";
	private String variableType = "";
	private String defaultValue = "";

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getVariableType() {
		return variableType;
	}

	public void setVariableType(String variableType) {
		this.variableType = variableType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

}
