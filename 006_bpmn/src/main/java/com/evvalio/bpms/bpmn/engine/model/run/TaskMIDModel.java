/*
 * Serializable holder for one waiting performer of a sequential multi-instance task: the process
 * instance, task and activity it belongs to, the user with the company, department and role he is
 * sent in, his place in the order and a state. It has no logic; each field is read and written
 * only through its own getter and setter.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

/**
 * A performer of a multi-instance (sequential) task waiting for its turn.
 */
public class TaskMIDModel implements java.io.Serializable {
	/**
	 * The string fields start empty rather than null, so a fresh model returns "" from each getter
	 * until a setter stores another value, null included.
	 */
	private String id = "";
	private String processInstId = "";
	private String taskInstId = "";
	private String activityDefId = "";
	private String target = "";
	private String targetCompanyId = "";
	private String targetDepartmentId = "";
	private String targetRoleId = "";
	/**
	 * orderIndex and state start at 0; the class puts no range on either.
	 */
	private int orderIndex;
	private int state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProcessInstId() {
		return processInstId;
	}

	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}

	public String getTaskInstId() {
		return taskInstId;
	}

	public void setTaskInstId(String taskInstId) {
		this.taskInstId = taskInstId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getTargetCompanyId() {
		return targetCompanyId;
	}

	public void setTargetCompanyId(String targetCompanyId) {
		this.targetCompanyId = targetCompanyId;
	}

	public String getTargetDepartmentId() {
		return targetDepartmentId;
	}

	public void setTargetDepartmentId(String targetDepartmentId) {
		this.targetDepartmentId = targetDepartmentId;
	}

	public String getTargetRoleId() {
		return targetRoleId;
	}

	public void setTargetRoleId(String targetRoleId) {
		this.targetRoleId = targetRoleId;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
