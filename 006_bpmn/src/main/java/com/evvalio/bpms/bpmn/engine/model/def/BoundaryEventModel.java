/*
 * Adds to a catch event the id of the activity it is attached to and whether it cancels that
 * activity, which defaults to true.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * An event attached to the border of an activity.
 */
public class BoundaryEventModel extends CatchEventModel {
	private String attachedTo = "";
	private boolean cancelActivity = true;

	/**
	 * Leaves the id empty and sets no process definition until setters fill them.
	 */
	public BoundaryEventModel() {
	}

	/** a new element with this id in the given process definition */
	public BoundaryEventModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

	public String getAttachedTo() {
		return attachedTo;
	}

	public void setAttachedTo(String attachedTo) {
		this.attachedTo = attachedTo;
	}

	public boolean getCancelActivity() {
		return cancelActivity;
	}

	public void setCancelActivity(boolean cancelActivity) {
		this.cancelActivity = cancelActivity;
	}

}
