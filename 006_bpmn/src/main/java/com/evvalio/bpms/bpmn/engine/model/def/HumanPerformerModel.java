/*
 * Plain serializable bean for a user task's human performer: an id and a name that start as empty
 * strings, plus an assignment expression.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * The human performer of a user task and its assignment expression.
 */
public class HumanPerformerModel implements java.io.Serializable {
	private String id = "";
	private String name = "";
	/**
	 * Unlike id and name this field has no default, so it is null until set and callers must
	 * handle null.
	 */
	private ResourceAssignmentExpressionModel resourceAssignmentExpressionModel;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ResourceAssignmentExpressionModel getResourceAssignmentExpressionModel() {
		return resourceAssignmentExpressionModel;
	}

	public void setResourceAssignmentExpressionModel(ResourceAssignmentExpressionModel resourceAssignmentExpressionModel) {
		this.resourceAssignmentExpressionModel = resourceAssignmentExpressionModel;
	}

}
