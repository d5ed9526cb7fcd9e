/*
 * Serializable record of one sequence flow the engine followed in a process instance. It holds the
 * flow's definition id, the ids and element types of its source and target, the task instance it
 * belongs to, whether it is still active and when it was created. The class only stores values;
 * all reading and writing goes through the getters and setters.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

import java.sql.Timestamp;

/**
 * A sequence flow the engine has taken in a process instance: one row of WFC_TRANSITION.
 */
public class TransitionInstanceModel implements java.io.Serializable {
	private String id = "";
	private String processInstId = "";
	private String taskInstId = "";
	private String sequenceFlowDefId = "";
	/**
	 * Source and target are each a definition id paired with an element type string; the class
	 * does not check that the two halves of a pair agree.
	 */
	private String sourceDefId = "";
	private String sourceType = "";
	private String targetDefId = "";
	private String targetType = "";
	/**
	 * A new record counts as active until setActive(false); createTime, unlike the strings, stays
	 * null until it is set.
	 */
	private boolean active = true;
	private Timestamp createTime;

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

	public String getSequenceFlowDefId() {
		return sequenceFlowDefId;
	}

	public void setSequenceFlowDefId(String sequenceFlowDefId) {
		this.sequenceFlowDefId = sequenceFlowDefId;
	}

	public String getSourceDefId() {
		return sourceDefId;
	}

	public void setSourceDefId(String sourceDefId) {
		this.sourceDefId = sourceDefId;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getTargetDefId() {
		return targetDefId;
	}

	public void setTargetDefId(String targetDefId) {
		this.targetDefId = targetDefId;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

}
