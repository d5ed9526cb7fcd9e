/*
 * Stores one formal expression string, empty by default; this class only holds it and neither
 * parses nor evaluates it.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * The formal expression that assigns a resource (performer) to a task.
 */
public class ResourceAssignmentExpressionModel implements java.io.Serializable {
	private String formalExpression = "";

	public String getFormalExpression() {
		return formalExpression;
	}

	public void setFormalExpression(String formalExpression) {
		this.formalExpression = formalExpression;
	}

}
