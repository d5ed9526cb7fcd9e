/*
 * Holds a parsed BPMN data association as plain mutable state: several source refs, one target
 * ref, the transformation text and an ordered list of assignments. The subclasses only mark the
 * direction.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据关联（BPMN dataInputAssociation/dataOutputAssociation）：源、目标、转换表达式及赋值
 */
public abstract class AbstractDataAssociation {

	/**
	 * The getters hand out these live lists, so callers can add to them directly. The lists
	 * themselves are never replaced.
	 */
	private final List<String> sourceRefs = new ArrayList<String>();
	private String targetRef = "";
	private String transformation = "";
	private final List<Assignment> assignments = new ArrayList<Assignment>();

	public void addSourceRef(String sourceRef) {
		sourceRefs.add(sourceRef);
	}

	public List<String> getSourceRefs() {
		return sourceRefs;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	/** the transformation expression (its XML text) */
	public String getTransformation() {
		return transformation;
	}

	public void setTransformation(String transformation) {
		this.transformation = transformation;
	}

	public void addAssignment(Assignment assignment) {
		assignments.add(assignment);
	}

	public List<Assignment> getAssignments() {
		return assignments;
	}
}
