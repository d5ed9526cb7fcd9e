/*
 * Holds, for one field of a business object definition, whether a task form shows it and lets it
 * be edited, along with an ACSetting flag and an order index, all as plain bean properties.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

/**
 * Display and modify setting of one business object field in a task form.
 */
public class BOPropertyModel implements java.io.Serializable {
	private String id = "";
	private String boDefId = "";
	private String fieldName = "";
	/**
	 * display and modify start true while ACSetting starts false, so a new entry shows the field
	 * and allows editing until they are turned off.
	 */
	private boolean display = true;
	private boolean modify = true;
	private boolean ACSetting;
	/**
	 * Defaults to 0; this class keeps the value but does not sort by it.
	 */
	private int orderIndex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBoDefId() {
		return boDefId;
	}

	public void setBoDefId(String boDefId) {
		this.boDefId = boDefId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	public boolean isACSetting() {
		return ACSetting;
	}

	public void setACSetting(boolean ACSetting) {
		this.ACSetting = ACSetting;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

}
