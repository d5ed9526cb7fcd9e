/*
 * Stores one comparison of a sequence flow condition as plain values: names and titles, compare
 * type and value, scope, resource set, group, and position within the group. It only holds these
 * values; nothing here compares anything.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * One condition of a sequence flow: an item (field or variable) compared with a value; items of one group are joined by AND, groups by OR.
 */
public class ConditionItem implements java.io.Serializable {
	/**
	 * Every string field starts as "", so a new item never returns null unless a setter was given
	 * null.
	 */
	private String name = "";
	private String title = "";
	private String itemName = "";
	private String itemTitle = "";
	/**
	 * compareType is free text; no set of allowed values is checked here.
	 */
	private String compareType = "";
	private String compareValue = "";
	private String contextScope = "";
	private String resourceSet = "";
	private String group = "";
	/**
	 * Defaults to 0, so items that were never given an index all share the first position in their
	 * group.
	 */
	private int groupOrderIndex;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public String getCompareValue() {
		return compareValue;
	}

	public void setCompareValue(String compareValue) {
		this.compareValue = compareValue;
	}

	public String getContextScope() {
		return contextScope;
	}

	public void setContextScope(String contextScope) {
		this.contextScope = contextScope;
	}

	public String getResourceSet() {
		return resourceSet;
	}

	public void setResourceSet(String resourceSet) {
		this.resourceSet = resourceSet;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public int getGroupOrderIndex() {
		return groupOrderIndex;
	}

	public void setGroupOrderIndex(int groupOrderIndex) {
		this.groupOrderIndex = groupOrderIndex;
	}

}
