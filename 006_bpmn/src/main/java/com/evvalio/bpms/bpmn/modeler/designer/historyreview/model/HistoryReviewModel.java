/*
 * Holds one history review entry as a mutable bean: strings for chart, definition, version, update
 * time, remark and user names, a list of message strings and a fastjson array of user ids. Every
 * field starts as an empty value rather than null, so a fresh instance reads as blank until a
 * setter replaces it; the setters store whatever they are given, null included.
 */
package com.evvalio.bpms.bpmn.modeler.designer.historyreview.model;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class HistoryReviewModel {
	private String chartId = "";
	private String updateTime = "";
	private String definitionId = "";
	private String versionId = "";
	private String remark = "";
	/**
	 * getMessages returns this same list object, so a caller that adds to it changes the model
	 * without calling setMessages.
	 */
	private List<String> messages = new ArrayList<String>();
	/**
	 * Kept as an untyped fastjson JSONArray, so elements can be any JSON value; the matching names
	 * are held separately as one string in userNames.
	 */
	private JSONArray userIds = new JSONArray();
	private String userNames = "";
	
	public String getChartId() {
		return chartId;
	}
	public void setChartId(String chartId) {
		this.chartId = chartId;
	}
	public String getDefinitionId() {
		return definitionId;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public void setDefinitionId(String definitionId) {
		this.definitionId = definitionId;
	}
	public String getVersionId() {
		return versionId;
	}
	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}
	public JSONArray getUserIds() {
		return userIds;
	}
	public void setUserIds(JSONArray userIds) {
		this.userIds = userIds;
	}
	public String getUserNames() {
		return userNames;
	}
	public void setUserNames(String userNames) {
		this.userNames = userNames;
	}
	public List<String> getMessages() {
		return messages;
	}
	public void setMessages(List<String> messages) {
		this.messages = messages;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}

}
