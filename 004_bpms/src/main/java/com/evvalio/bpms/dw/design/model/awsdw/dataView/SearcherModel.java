/*
 * Describes a data view's search panel as a JAXB bean, holding layout and style settings plus
 * three lists of condition models. Every scalar is written as an attribute. The xcondition,
 * likecondition and condition lists become repeated child elements in propOrder order. The getters
 * return the stored lists directly, so callers can add conditions in place.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView;

import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.ConditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.XconditionModel;
import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "id", "isshow", "layoutType", "tdGroup", "textCls", "dwLeftCls", "dwRightCls", "extendcode",
		"event", "xconditionEvent", "xcondition", "likecondition", "condition" })
public class SearcherModel implements Serializable {
	private String id = UUIDGener.getObjectId();
	private boolean isshow = true;
	private String extendcode = "";
	private String event = "";
	private String xconditionEvent = "";
	// layoutType defaults to "tile" and tdGroup to 3. Both are attributes, so XML that omits them
	// keeps these values after unmarshalling.
	private String layoutType = "tile";
	// Not in propOrder, yet still bound as an attribute through setTileOpen. It defaults to false.
	private boolean tileOpen = false;
	private int tdGroup = 3;
	private String dwLeftCls = "";
	private String textCls = "";
	private String dwRightCls = "";

	// All three lists start empty, never null, until a setter replaces them. Passing null to a
	// setter makes the matching getter return null.
	private List<XconditionModel> xcondition = new ArrayList<XconditionModel>();
	private List<LikeconditionModel> likecondition = new ArrayList<LikeconditionModel>();
	private List<ConditionModel> condition = new ArrayList<ConditionModel>();

	public String getId() {
		return id;
	}

	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

	public boolean getIsshow() {
		return isshow;
	}

	@XmlAttribute
	public void setIsshow(boolean isshow) {
		this.isshow = isshow;
	}

	public String getExtendcode() {
		return extendcode;
	}

	@XmlAttribute
	public void setExtendcode(String extendcode) {
		this.extendcode = extendcode;
	}

	public String getEvent() {
		return event;
	}

	@XmlAttribute
	public void setEvent(String event) {
		this.event = event;
	}

	public String getXconditionEvent() {
		return xconditionEvent;
	}

	@XmlAttribute
	public void setXconditionEvent(String xconditionEvent) {
		this.xconditionEvent = xconditionEvent;
	}

	public List<XconditionModel> getXcondition() {
		return xcondition;
	}

	@XmlElement
	public void setXcondition(List<XconditionModel> xcondition) {
		this.xcondition = xcondition;
	}

	public List<LikeconditionModel> getLikecondition() {
		return likecondition;
	}

	@XmlElement
	public void setLikecondition(List<LikeconditionModel> likecondition) {
		this.likecondition = likecondition;
	}

	public List<ConditionModel> getCondition() {
		return condition;
	}

	@XmlElement
	public void setCondition(List<ConditionModel> condition) {
		this.condition = condition;
	}

	// Stored as given; the value is not checked against "tile" or any other set of layout names.
	public String getLayoutType() {
		return layoutType;
	}

	@XmlAttribute
	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
	}

	public int getTdGroup() {
		return tdGroup;
	}

	@XmlAttribute
	public void setTdGroup(int tdGroup) {
		this.tdGroup = tdGroup;
	}

	public String getDwLeftCls() {
		return dwLeftCls;
	}

	@XmlAttribute
	public void setDwLeftCls(String dwLeftCls) {
		this.dwLeftCls = dwLeftCls;
	}

	public String getDwRightCls() {
		return dwRightCls;
	}

	@XmlAttribute
	public void setDwRightCls(String dwRightCls) {
		this.dwRightCls = dwRightCls;
	}

	public boolean isTileOpen() {
		return tileOpen;
	}

	@XmlAttribute
	public void setTileOpen(boolean tileOpen) {
		this.tileOpen = tileOpen;
	}

	public String getTextCls() {
		return textCls;
	}

	@XmlAttribute
	public void setTextCls(String textCls) {
		this.textCls = textCls;
	}
}
