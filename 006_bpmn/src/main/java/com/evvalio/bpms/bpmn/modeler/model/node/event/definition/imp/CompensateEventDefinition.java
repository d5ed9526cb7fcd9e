/*
 * A plain bean for a compensation event definition. activityRef names the activity to compensate
 * and starts empty, and waitForCompletion starts true and is read through getWaitForCompletion
 * rather than an is-style getter.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;

/**
 * A compensation event definition: the activity to compensate and whether to wait until it is done.
 */
public class CompensateEventDefinition extends EventDefinition {
	private String activityRef = "";
	private boolean waitForCompletion = true;

	public String getActivityRef() {
		return activityRef;
	}

	public void setActivityRef(String activityRef) {
		this.activityRef = activityRef;
	}

	public boolean getWaitForCompletion() {
		return waitForCompletion;
	}

	public void setWaitForCompletion(boolean waitForCompletion) {
		this.waitForCompletion = waitForCompletion;
	}

}
