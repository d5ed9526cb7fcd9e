/*
 * Holds the view-side properties that diagram elements share, as fastjson containers and plain
 * values. Every container field starts as an empty instance. Each getter returns the live object,
 * so editing a returned JSONObject or JSONArray changes this model directly. Setters replace the
 * reference without copying it or checking for null.
 */
package com.evvalio.bpms.bpmn.modeler.model.extension.diagram;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ElementSchema extends BasicExtensionModel{
	private JSONArray dataAttributes = new JSONArray();
	private JSONObject fontStyle = new JSONObject();
	private String group="";
	private JSONObject lineStyle=new JSONObject();
	private boolean locked=false;
	private JSONObject props=new JSONObject();
	/**
	 * Unlike the other string fields, bpmnName has no initializer and stays null until it is set.
	 */
	private String bpmnName;
	private int orderIndex = 0;

    /**默认连接线*/
    private String defultLine ="";

    public String getDefultLine() {
        return defultLine;
    }

    public void setDefultLine(String defultLine) {
        this.defultLine = defultLine;
    }

    public String getBpmnName() {
		return bpmnName;
	}
	public void setBpmnName(String bpmnName) {
		this.bpmnName = bpmnName;
	}
	public int getOrderIndex() {
		return orderIndex;
	}
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	public JSONArray getDataAttributes() {
		return dataAttributes;
	}
	public void setDataAttributes(JSONArray dataAttributes) {
		this.dataAttributes = dataAttributes;
	}
	public JSONObject getFontStyle() {
		return fontStyle;
	}
	public void setFontStyle(JSONObject fontStyle) {
		this.fontStyle = fontStyle;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public JSONObject getLineStyle() {
		return lineStyle;
	}
	public void setLineStyle(JSONObject lineStyle) {
		this.lineStyle = lineStyle;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public JSONObject getProps() {
		return props;
	}
	public void setProps(JSONObject props) {
		this.props = props;
	}
}
