/*
 * Holds one submitted task comment. It records the process definition, instance, task and activity
 * it belongs to, the activity and action names, the message, the author, the creation time, the
 * author's department and position names, and the attachment and signature strings. Compared with
 * TaskCommentTempModel it adds the definition and activity ids, the activity name, the author, the
 * creation time, and the department and position names.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

import java.sql.Timestamp;

/**
 * A comment (audit opinion) given on a task: one row of WFC_COMMENT.
 */
public class TaskCommentModel implements java.io.Serializable {
	/**
	 * Every string field starts empty rather than null, so callers can compare them before
	 * anything is set, unless a setter stores null.
	 */
	private String id = "";
	private String processDefId = "";
	private String processInstId = "";
	private String taskInstId = "";
	private String activityDefId = "";
	private String activityName = "";
	private String actionName = "";
	private String msg = "";
	private String createUser = "";
	/**
	 * The only field that starts null.
	 */
	private Timestamp createDate;
	private String departmentName = "";
	private String positionName = "";
	/**
	 * files, digitalSignature and signKey are single strings, and this class neither parses nor
	 * checks what is inside them.
	 */
	private String files = "";
	private String digitalSignature = "";
	private String signKey = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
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

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public String getFiles() {
		return files;
	}

	public void setFiles(String files) {
		this.files = files;
	}

	public String getDigitalSignature() {
		return digitalSignature;
	}

	public void setDigitalSignature(String digitalSignature) {
		this.digitalSignature = digitalSignature;
	}

	public String getSignKey() {
		return signKey;
	}

	public void setSignKey(String signKey) {
		this.signKey = signKey;
	}

}
