/*
 * Holds a comment that has not yet been committed for a task: the process and task instance ids,
 * the action name, the message, and the same attachment and signature strings as TaskCommentModel.
 * It has no author, creation time or activity fields; those exist only in TaskCommentModel.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

/**
 * A comment being written on a task that is not done yet (a draft of a TaskCommentModel).
 */
public class TaskCommentTempModel implements java.io.Serializable {
	/**
	 * Every field starts empty rather than null, and none becomes null unless a setter stores it.
	 */
	private String id = "";
	private String processInstId = "";
	private String taskInstId = "";
	private String actionName = "";
	private String msg = "";
	private String files = "";
	private String digitalSignature = "";
	private String signKey = "";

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
