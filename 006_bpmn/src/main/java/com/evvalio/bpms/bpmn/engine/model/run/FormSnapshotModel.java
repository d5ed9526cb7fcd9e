/*
 * Carries the ids that tie one form snapshot to its process definition, process instance, task
 * instance, activity and form, together with the author's user id and the time the snapshot was
 * recorded. All ids start as empty strings.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

import java.sql.Timestamp;

/**
 * A snapshot of a form's data taken when a task was done.
 */
public class FormSnapshotModel implements java.io.Serializable {
	private String id = "";
	private String processDefId = "";
	private String processInstId = "";
	private String taskInstId = "";
	private String activityDefId = "";
	private String formId = "";
	private String authorUID = "";
	/**
	 * Null until set, unlike the string fields, which start empty.
	 */
	private Timestamp recordTime;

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

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAuthorUID() {
		return authorUID;
	}

	public void setAuthorUID(String authorUID) {
		this.authorUID = authorUID;
	}

	public Timestamp getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Timestamp recordTime) {
		this.recordTime = recordTime;
	}

	/** the table the snapshots are stored in */
	public static final String DATABASE_ENTITY = "WFC_FORMSNAPSHOT";
}
