/*
 * Holds the activity a compensation refers to, "" until set, and whether to wait for completion,
 * which defaults to true.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A compensation event definition.
 */
public class CompensateEventDefModel extends EventDefModel {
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
