/*
 * Group artifact holding one category value reference, stored as a plain string that starts empty
 * rather than null.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A group artifact.
 */
public class GroupModel extends ArtifactModel {
	private String categoryValueRef = "";

	public String getCategoryValueRef() {
		return categoryValueRef;
	}

	public void setCategoryValueRef(String categoryValueRef) {
		this.categoryValueRef = categoryValueRef;
	}

}
