/*
 * Mutable settings bean for the address picker: range, layer bounds, root department, filter
 * class, delimiter, source and target fields, process instance and task ids, form data and a user
 * map model. All fields are set through setters and read back unchanged, except for three readers.
 * getDelimiter and getExcludeUser replace a missing value with a fallback, and isExcludeUser
 * matches a uid as a space-separated token in the exclude list.
 */
package com.evvalio.bpms.ui.dict.address.model;

import com.evvalio.bpms.org.model.UserMapModel;

import java.util.HashMap;
import java.util.Map;

public class AdvancedAddressModel {

	/**
	 * Both display flags default to true, while rootHide and hideSubDeptAsCompany default to
	 * false, so a new model shows everything until a caller turns something off.
	 */
	private boolean isDisplayOtherMap = true;
	private boolean isDisplayMap = true;
	private String range = "";
	private String layerFrom = "";
	private String layerTo = "";
	private String rootDetpId = "";
	private String filterClass = "";
	/**
	 * The space default also serves as the fallback that getDelimiter returns when this field has
	 * been set to null or blank.
	 */
	private String delimiter = " ";
	private String choiceType = "";
	private String sourceField = "";
	private String targetField = "";
	private String ou = "";
	private String instanceId = "";
	private String leafType = "";
	private String taskId = "";
	private boolean rootHide= false;
	private String transType = "";
	private boolean hideSubDeptAsCompany=false;
	private String excludeUser = "";
	
	/**
	 * Starts as an empty HashMap, so callers can read it without a null check; setFormData stores
	 * whatever reference it is given, which may be null.
	 */
	private Map formData= new HashMap();
	/**
	 * Stays null until setUserMapModel is called, so readers must handle the null case.
	 */
	private UserMapModel userMapModel = null;

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getLayerFrom() {
		return layerFrom;
	}

	public void setLayerFrom(String layerFrom) {
		this.layerFrom = layerFrom;
	}

	public String getLayerTo() {
		return layerTo;
	}

	public void setLayerTo(String layerTo) {
		this.layerTo = layerTo;
	}

	public String getRootDetpId() {
		return rootDetpId;
	}

	public void setRootDetpId(String rootDetpId) {
		this.rootDetpId = rootDetpId;
	}

	public String getFilterClass() {
		return filterClass;
	}

	public void setFilterClass(String filterClass) {
		this.filterClass = filterClass;
	}

	public String getChoiceType() {
		return choiceType;
	}

	public void setChoiceType(String choiceType) {
		this.choiceType = choiceType;
	}

	public String getSourceField() {
		return sourceField;
	}

	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public String getTargetField() {
		return targetField;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}
	
	public String getInstanceId() {
		return instanceId;
	}
	
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
	public String getTaskId() {
		return taskId;
	}
	
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	public Map getFormData() {
		return formData;
	}

	public void setFormData(Map formData) {
		this.formData = formData;
	}
	
	public UserMapModel getUserMapModel() {
		return userMapModel;
	}

	public void setUserMapModel(UserMapModel userMapModel) {
		this.userMapModel = userMapModel;
	}

	public String getDelimiter() {
		// Any value that trims to nothing falls back to a single space: for example "\t" trims to
		// "", so " " is returned, while ";" is returned as it is.
		return delimiter != null && delimiter.trim().length() != 0 ? delimiter : " ";
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getOu() {
		return ou;
	}
	
	public void setOu(String ou) {
		this.ou = ou;
	}

	public boolean isDisplayOtherMap() {
		return isDisplayOtherMap;
	}

	public void setDisplayOtherMap(boolean isDisplayOtherMap) {
		this.isDisplayOtherMap = isDisplayOtherMap;
	}

	public boolean isDisplayMap() {
		return isDisplayMap;
	}

	public void setDisplayMap(boolean isDisplayMap) {
		this.isDisplayMap = isDisplayMap;
	}

	public String getLeafType() {
		return leafType;
	}

	public void setLeafType(String leafType) {
		this.leafType = leafType;
	}

	public String getExcludeUser() {
		// Turns a null list into "", so isExcludeUser can append to it without producing the text
		// "null".
		return excludeUser == null ? "" : excludeUser;
	}
	
	public void setExcludeUser(String excludeUser) {
		this.excludeUser = excludeUser;
	}
	
	/**
	 * Looks for a space followed by the uid and then a space or the end, so the list must put a space before every entry,
	 * including the first: " u1 u2" excludes u1 and u2, but "u1 u2" excludes only u2.
	 */
	public boolean isExcludeUser(String uid) {
		// An empty list becomes a single space, which can never contain the space-uid-space
		// pattern, so with no list set no uid is excluded.
		return (getExcludeUser() + " ").indexOf(  " "+uid+" ") > -1;
	}

	public boolean isRootHide() {
		return rootHide;
	}

	public void setRootHide(boolean rootHide) {
		this.rootHide = rootHide;
	}

	public boolean isHideSubDeptAsCompany() {
		return hideSubDeptAsCompany;
	}

	public void setHideSubDeptAsCompany(boolean hideSubDeptAsCompany) {
		this.hideSubDeptAsCompany = hideSubDeptAsCompany;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}
}
