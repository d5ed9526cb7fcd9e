/*
 * A plain bean for one sequence flow. Source and target hold node ids as text and start empty, and
 * orderIndex is an int that stays 0 until set.
 */
package com.evvalio.bpms.bpmn.modeler.model.linker;

import com.evvalio.bpms.bpmn.modeler.model.BaseElement;

/**
 * A sequence flow of the designer model, from one node id to another.
 */
public class SequenceFlow extends BaseElement {
	private String sourceRef = "";
	private String targetRef = "";
	private int orderIndex;

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

}
