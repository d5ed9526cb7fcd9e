/*
 * Holds one comment action configured on a user task as plain properties, with every string
 * starting empty rather than null. Instances order by orderIndex through compareTo, so sorting a
 * task's actions puts them in that index's order. getActionNameI18N builds a lookup key from the
 * caller's process version and activity ids plus this action's id, and passes the plainly resolved
 * actionName as the fallback.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

/**
 * An audit menu item (comment action) of a user task: its label, the action it stands for and where it leads.
 */
public class CommentModel implements java.io.Serializable, Comparable<CommentModel> {
	private String id = "";
	private String actionName = "";
	private String actionType = "";
	private String defaultMsg = "";
	private String compensateSQL = "";
	private String targetDefId = "";
	private String remindType = "";
	private String remindClazz = "";
	private boolean isDefault;
	private boolean validateForm;
	/**
	 * Sort key read by compareTo; two actions with the same value compare as 0.
	 */
	private int orderIndex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getDefaultMsg() {
		return defaultMsg;
	}

	public void setDefaultMsg(String defaultMsg) {
		this.defaultMsg = defaultMsg;
	}

	public String getCompensateSQL() {
		return compensateSQL;
	}

	public void setCompensateSQL(String compensateSQL) {
		this.compensateSQL = compensateSQL;
	}

	public String getTargetDefId() {
		return targetDefId;
	}

	public void setTargetDefId(String targetDefId) {
		this.targetDefId = targetDefId;
	}

	public String getRemindType() {
		return remindType;
	}

	public void setRemindType(String remindType) {
		this.remindType = remindType;
	}

	public String getRemindClazz() {
		return remindClazz;
	}

	public void setRemindClazz(String remindClazz) {
		this.remindClazz = remindClazz;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isValidateForm() {
		return validateForm;
	}

	public void setValidateForm(boolean validateForm) {
		this.validateForm = validateForm;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	/**
	 * Boxed overload for callers holding a nullable value. A null becomes 0, so such an action
	 * sorts together with any action whose index is 0.
	 */
	public void setOrderIndex(Integer orderIndex) {
		this.orderIndex = orderIndex == null ? 0 : orderIndex.intValue();
	}

	/**
	 * The action name in the user's language: the translation kept for this comment of the task
	 * (process version, activity, comment id), else the app's resource of the name.
	 */
	public String getActionNameI18N(String appId, String processVersionId, String activityDefId) {
		String original = I18nRes.findValue(appId, actionName);
		// The metadata key joins the three ids with underscores. For example, version "v1",
		// activity "a2" and id "c3" give "v1_a2_c3", and an empty id still yields "v1_a2_".
		return I18nMetadataUtil.findValue(appId, "PROCESS_COMMENT", processVersionId + "_" + activityDefId + "_" + id, I18nRes.getUserLanguage(), original);
	}

	/** comments of a task sort by their order index */
	public int compareTo(CommentModel o) {
		// Uses relational operators instead of subtraction, so extreme indexes such as
		// Integer.MIN_VALUE against 1 cannot overflow and flip the sign. For example, 2 against 5
		// gives -1 and 5 against 5 gives 0.
		return orderIndex < o.orderIndex ? -1 : (orderIndex == o.orderIndex ? 0 : 1);
	}
}
