/*
 * A plain bean for one lane. parent holds the enclosing pool or lane as text, and flowReferences
 * lists the ids of its flow elements; that list starts empty and is returned live.
 */
package com.evvalio.bpms.bpmn.modeler.model.node;

import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import java.util.ArrayList;
import java.util.List;

/**
 * A lane: the pool or lane it lies in and the ids of the flow elements it holds.
 */
public class Lane extends BaseElement {
	private String parent = "";
	private List<String> flowReferences = new ArrayList<String>();

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public List<String> getFlowReferences() {
		return flowReferences;
	}

	public void setFlowReferences(List<String> flowReferences) {
		this.flowReferences = flowReferences;
	}

}
