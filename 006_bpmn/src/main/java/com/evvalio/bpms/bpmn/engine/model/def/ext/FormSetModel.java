/*
 * Binds one form to a user task together with the list of field settings for its business objects.
 * Instances order by orderIndex through compareTo, so sorting a task's forms puts them in that
 * index's order.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

import java.util.ArrayList;
import java.util.List;

/**
 * A form bound to a user task, with the field settings (display, modify) of its business objects.
 */
public class FormSetModel implements java.io.Serializable, Comparable<FormSetModel> {
	private String id = "";
	private String formId = "";
	private int orderIndex;
	private String copyConfig = "";
	private String historyConfig = "";
	/**
	 * Starts as an empty list, so getBoPropertys never returns null unless setBoPropertys is given
	 * null. The getter hands out this same list, so adding to the result changes the model.
	 */
	private List<BOPropertyModel> boPropertys = new ArrayList<BOPropertyModel>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getCopyConfig() {
		return copyConfig;
	}

	public void setCopyConfig(String copyConfig) {
		this.copyConfig = copyConfig;
	}

	public String getHistoryConfig() {
		return historyConfig;
	}

	public void setHistoryConfig(String historyConfig) {
		this.historyConfig = historyConfig;
	}

	public List<BOPropertyModel> getBoPropertys() {
		return boPropertys;
	}

	public void setBoPropertys(List<BOPropertyModel> boPropertys) {
		this.boPropertys = boPropertys;
	}

	/** forms of a task sort by their order index */
	public int compareTo(FormSetModel o) {
		// Compares with relational operators rather than subtraction, so very large or negative
		// indexes cannot overflow.
		return orderIndex < o.orderIndex ? -1 : (orderIndex == o.orderIndex ? 0 : 1);
	}
}
