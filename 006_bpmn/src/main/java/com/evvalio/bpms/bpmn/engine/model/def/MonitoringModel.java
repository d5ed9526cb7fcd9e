/*
 * Plain serializable bean holding the settings of one monitoring rule; it has no logic, so every
 * field is interpreted by code elsewhere. String fields start as empty strings rather than null
 * and int fields start at 0, so a freshly built rule reads as blank and zero-valued until its
 * setters run. No setter validates or converts its input.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A monitoring rule of a task (time limit, action when it is reached, mail to send).
 */
public class MonitoringModel implements java.io.Serializable {
	private String id = "";
	/**
	 * actionType, calcType and score are raw ints starting at 0; no named values or range checks
	 * exist for them here.
	 */
	private int actionType;
	private int calcType;
	private int score;
	/**
	 * duration and advanceDuration are kept as unparsed text, and nothing here checks their
	 * format.
	 */
	private String duration = "";
	private String advanceDuration = "";
	/**
	 * Holds a class name as text only; this bean never loads or checks it.
	 */
	private String advanceEventClazz = "";
	private String advanceRule = "";
	private String excuteSql = "";
	private String mailTemplate = "";
	private String mailTo = "";
	/**
	 * Links the rule to a task node by an id string; no lookup happens here.
	 */
	private String taskNodeId = "";
	private String taskTarget = "";
	/**
	 * Cron expression stored as text, neither parsed nor validated here.
	 */
	private String tiggerCron = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getCalcType() {
		return calcType;
	}

	public void setCalcType(int calcType) {
		this.calcType = calcType;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getAdvanceDuration() {
		return advanceDuration;
	}

	public void setAdvanceDuration(String advanceDuration) {
		this.advanceDuration = advanceDuration;
	}

	public String getAdvanceEventClazz() {
		return advanceEventClazz;
	}

	public void setAdvanceEventClazz(String advanceEventClazz) {
		this.advanceEventClazz = advanceEventClazz;
	}

	public String getAdvanceRule() {
		return advanceRule;
	}

	public void setAdvanceRule(String advanceRule) {
		this.advanceRule = advanceRule;
	}

	public String getExcuteSql() {
		return excuteSql;
	}

	public void setExcuteSql(String excuteSql) {
		this.excuteSql = excuteSql;
	}

	public String getMailTemplate() {
		return mailTemplate;
	}

	public void setMailTemplate(String mailTemplate) {
		this.mailTemplate = mailTemplate;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getTaskNodeId() {
		return taskNodeId;
	}

	public void setTaskNodeId(String taskNodeId) {
		this.taskNodeId = taskNodeId;
	}

	public String getTaskTarget() {
		return taskTarget;
	}

	public void setTaskTarget(String taskTarget) {
		this.taskTarget = taskTarget;
	}

	public String getTiggerCron() {
		return tiggerCron;
	}

	public void setTiggerCron(String tiggerCron) {
		this.tiggerCron = tiggerCron;
	}

}
