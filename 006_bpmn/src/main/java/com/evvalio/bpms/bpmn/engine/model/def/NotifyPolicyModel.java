/*
 * Serializable bean for one notification policy, with no logic of its own. String fields start as
 * empty strings, so an unset policy reads as blank rather than null, and messagePolicy starts at
 * 0. The RANGE_TYPE constants name the values that say how range is to be read: as users, tasks,
 * ad-hoc participants or an event class. Nothing here ties rangeType to those constants or checks
 * that range matches its type.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A notification policy: whom (range) to notify how (type, templates) when the element runs.
 */
public class NotifyPolicyModel implements java.io.Serializable {
	private String id = "";
	private String notifyType = "";
	private String notifyTitle = "";
	/**
	 * Free text whose meaning depends on rangeType; the setter stores any value unchecked.
	 */
	private String range = "";
	/**
	 * Read together with range; the setter accepts any string, not only the RANGE_TYPE values.
	 */
	private String rangeType = "";
	/**
	 * Holds a class name as text; this bean never loads it.
	 */
	private String className = "";
	private String mailTemplate = "";
	private String msgTemplate = "";
	private String auditMenuName = "";
	/**
	 * Raw int with no named values here; it defaults to 0.
	 */
	private int messagePolicy;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public String getNotifyTitle() {
		return notifyTitle;
	}

	public void setNotifyTitle(String notifyTitle) {
		this.notifyTitle = notifyTitle;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getRangeType() {
		return rangeType;
	}

	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMailTemplate() {
		return mailTemplate;
	}

	public void setMailTemplate(String mailTemplate) {
		this.mailTemplate = mailTemplate;
	}

	public String getMsgTemplate() {
		return msgTemplate;
	}

	public void setMsgTemplate(String msgTemplate) {
		this.msgTemplate = msgTemplate;
	}

	public String getAuditMenuName() {
		return auditMenuName;
	}

	public void setAuditMenuName(String auditMenuName) {
		this.auditMenuName = auditMenuName;
	}

	public int getMessagePolicy() {
		return messagePolicy;
	}

	public void setMessagePolicy(int messagePolicy) {
		this.messagePolicy = messagePolicy;
	}

	/** the range lists user ids */
	public static final String RANGE_TYPE_USERS = "users";
	/** the range lists task ids whose performers are notified */
	public static final String RANGE_TYPE_TASKS = "tasks";
	/** the range lists ad-hoc participants */
	public static final String RANGE_TYPE_ADHOC = "adhoc";
	/** the range is computed by an event class */
	public static final String RANGE_TYPE_EVENT = "event";
}
