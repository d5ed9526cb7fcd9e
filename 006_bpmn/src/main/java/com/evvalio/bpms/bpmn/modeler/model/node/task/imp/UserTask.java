/*
 * A task that carries one implementation string, which stays "##unspecified" until the setter
 * replaces it; nothing checks the value.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.task.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;

/**
 * A user task of the designer model.
 */
public class UserTask extends Task {
	private String implementation = "##unspecified";

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

}
