/*
 * Mutable bag of per-query parameters for a data dictionary lookup, read through DictionaryContext
 * and filled through its setters. Most fields default to empty strings and are stored as given.
 * setBoItemSetting, setCondition and setPageIndex normalize their input, so boItemSetting and
 * condition are never null and pageIndex is never below 1. totalRecord is the one value written
 * back during a query: RestfulServiceData's queryChoice sets it to the result total after parsing.
 */
package com.evvalio.bpms.commons.dictionary.core;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

/**
 * 数据字典一次查询的上下文，由DictionaryLoader填写，由字典对象和数据源读取。
 * 数据源查询出记录总数后回写totalRecord。
 */
public class DictionaryContextImpl implements DictionaryContext {

	/**
	 * Stays zero until a data source reports its total.
	 */
	private int totalRecord = 0;
	private JSONObject boItemSetting = new JSONObject();
	private UserContext userContext;
	private String appId = "";
	private String xmlFile = "";
	private String condition = "";
	/**
	 * Pages start at 1; RestfulServiceData sends this value as the page number when paging is on.
	 */
	private int pageIndex = 1;
	/**
	 * processInstance and taskInstance stay null until set, so their getters can return null.
	 */
	private ProcessInstance processInstance;
	private TaskInstance taskInstance;
	private String formItemDefId = "";
	private String boId = "";
	private String bindValue = "";
	private String containerId = "";
	private String containerType = "";
	private String isGrid = "";

	public DictionaryContextImpl() {
	}

	@Override
	public int getTotalRecord() {
		return totalRecord;
	}

	public void setTotalRecord(int totalRecord) {
		this.totalRecord = totalRecord;
	}

	@Override
	public JSONObject getBoItemSetting() {
		return boItemSetting;
	}

	public void setBoItemSetting(JSONObject boItemSetting) {
		// Null becomes an empty JSONObject, so readers can look up settings without a null check.
		this.boItemSetting = boItemSetting == null ? new JSONObject() : boItemSetting;
	}

	@Override
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public String getXmlFile() {
		return xmlFile;
	}

	public void setXmlFile(String xmlFile) {
		this.xmlFile = xmlFile;
	}

	@Override
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition == null ? "" : condition;
	}

	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * 页码从1开始，小于1时按第1页处理
	 */
	public void setPageIndex(int pageIndex) {
		// For example 0 and -3 both become 1; values past the last page are not capped here.
		this.pageIndex = pageIndex < 1 ? 1 : pageIndex;
	}

	@Override
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	@Override
	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	@Override
	public String getFormItemDefId() {
		return formItemDefId;
	}

	public void setFormItemDefId(String formItemDefId) {
		this.formItemDefId = formItemDefId;
	}

	@Override
	public String getBoId() {
		return boId;
	}

	public void setBoId(String boId) {
		this.boId = boId;
	}

	@Override
	public String getBindValue() {
		return bindValue;
	}

	public void setBindValue(String bindValue) {
		this.bindValue = bindValue;
	}

	@Override
	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	@Override
	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	@Override
	public String getIsGrid() {
		return isGrid;
	}

	public void setIsGrid(String isGrid) {
		this.isGrid = isGrid;
	}

}
