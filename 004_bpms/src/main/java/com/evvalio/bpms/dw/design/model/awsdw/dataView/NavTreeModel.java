/*
 * Holds the settings of a data view's navigation tree as a JAXB bean, with all nine properties
 * written as XML attributes in propOrder order. The tree starts hidden because isshow defaults to
 * false, while isexpanded defaults to true.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "id", "isshow", "type", "rootcls", "leafcls",
		"ismultiple", "isexpanded", "orderindex", "event" })
public class NavTreeModel implements Serializable {
	private String id = UUIDGener.getObjectId();
	private boolean isshow = false;
	private String type = "";
	private String rootcls = "";
	private String leafcls = "";
	private boolean ismultiple = false;
	private boolean isexpanded = true;
	private String orderindex = "";
	private String event = "";

	public String getId() {
		return id;
	}

	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

	// The boolean getters use the isIs- form, which still yields the property names isshow,
	// ismultiple and isexpanded named in propOrder.
	public boolean isIsshow() {
		return isshow;
	}

	@XmlAttribute
	public void setIsshow(boolean isshow) {
		this.isshow = isshow;
	}

	public String getType() {
		return type;
	}

	@XmlAttribute
	public void setType(String type) {
		this.type = type;
	}

	public String getRootcls() {
		return rootcls;
	}

	@XmlAttribute
	public void setRootcls(String rootcls) {
		this.rootcls = rootcls;
	}

	public String getLeafcls() {
		return leafcls;
	}

	@XmlAttribute
	public void setLeafcls(String leafcls) {
		this.leafcls = leafcls;
	}

	public boolean isIsmultiple() {
		return ismultiple;
	}

	@XmlAttribute
	public void setIsmultiple(boolean ismultiple) {
		this.ismultiple = ismultiple;
	}

	public boolean isIsexpanded() {
		return isexpanded;
	}

	@XmlAttribute
	public void setIsexpanded(boolean isexpanded) {
		this.isexpanded = isexpanded;
	}

	// Held as a String, so no numeric parsing or range check happens here.
	public String getOrderindex() {
		return orderindex;
	}

	@XmlAttribute
	public void setOrderindex(String orderindex) {
		this.orderindex = orderindex;
	}

	public String getEvent() {
		return event;
	}

	@XmlAttribute
	public void setEvent(String event) {
		this.event = event;
	}
}
