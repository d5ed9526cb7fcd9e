/*
 * Adds to a throw event the notify settings for the end of the process. There are two flags, both
 * false until set, and two strings, notifyRange and notifyUsers, both "". The class only stores
 * these values.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * An end event, with who is told when the process ends there.
 */
public class EndEventModel extends ThrowEventModel {
	private boolean notifyAll;
	private boolean notifyInstanceOwner;
	private String notifyRange = "";
	private String notifyUsers = "";

	/**
	 * Leaves the id empty and sets no process definition until setters fill them.
	 */
	public EndEventModel() {
	}

	/** a new element with this id in the given process definition */
	public EndEventModel(String id, ProcessDefinition processDefinition) {
		setId(id);
		setProcessDefinition(processDefinition);
	}

	/**
	 * These flags use the is prefix, unlike boolean getters such as getCancelActivity in other
	 * models.
	 */
	public boolean isNotifyAll() {
		return notifyAll;
	}

	public void setNotifyAll(boolean notifyAll) {
		this.notifyAll = notifyAll;
	}

	public boolean isNotifyInstanceOwner() {
		return notifyInstanceOwner;
	}

	public void setNotifyInstanceOwner(boolean notifyInstanceOwner) {
		this.notifyInstanceOwner = notifyInstanceOwner;
	}

	public String getNotifyRange() {
		return notifyRange;
	}

	public void setNotifyRange(String notifyRange) {
		this.notifyRange = notifyRange;
	}

	public String getNotifyUsers() {
		return notifyUsers;
	}

	public void setNotifyUsers(String notifyUsers) {
		this.notifyUsers = notifyUsers;
	}

}
