/*
 * Describes one user-defined extension button as a JAXB bean. The id, icon, label and tip are
 * written as attributes, while the main, before and after event call and script strings are child
 * elements in propOrder order. Each new instance gets a generated id, which an id attribute
 * overrides on unmarshalling. Every other field defaults to an empty string rather than null.
 */
package com.evvalio.bpms.dw.design.model.awsdw;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "id", "icon", "label", "tip", "eventcall", "eventscript", "beforeeventcall",
		"beforeeventscript", "aftereventcall", "aftereventscript" })
public class UserextendbuttonModel implements Serializable {
	private String id = UUIDGener.getObjectId();
	private String icon  = "";
	private String label = "";
	private String tip   = "";
	// The three event pairs each hold a call and a script. All six are stored as given, with no
	// checking or combining here, and are carried as element content rather than as attribute
	// values.
	private String eventcall = "";
	private String eventscript = "";
	private String beforeeventcall = "";
	private String beforeeventscript = "";
	private String aftereventcall = "";
	private String aftereventscript = "";

	public String getId() {
		return id;
	}
	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}
	
	public String getIcon() {
		return icon;
	}
	@XmlAttribute
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getLabel() {
		return label;
	}
	@XmlAttribute
	public void setLabel(String label) {
		this.label = label;
	}
	
	
	public String getTip() {
		return tip;
	}
	@XmlAttribute
	public void setTip(String tip) {
		this.tip = tip;
	}
	
	public String getEventcall() {
		return eventcall;
	}
	@XmlElement
	public void setEventcall(String eventcall) {
		this.eventcall = eventcall;
	}

	public String getEventscript() {
		return eventscript;
	}
	@XmlElement
	public void setEventscript(String eventscript) {
		this.eventscript = eventscript;
	}
	
	
	public String getBeforeeventcall() {
		return beforeeventcall;
	}
	@XmlElement
	public void setBeforeeventcall(String beforeeventcall) {
		this.beforeeventcall = beforeeventcall;
	}
	
	public String getBeforeeventscript() {
		return beforeeventscript;
	}
	@XmlElement
	public void setBeforeeventscript(String beforeeventscript) {
		this.beforeeventscript = beforeeventscript;
	}

	public String getAftereventcall() {
		return aftereventcall;
	}
	@XmlElement
	public void setAftereventcall(String aftereventcall) {
		this.aftereventcall = aftereventcall;
	}
	
	
	public String getAftereventscript() {
		return aftereventscript;
	}
	@XmlElement
	public void setAftereventscript(String aftereventscript) {
		this.aftereventscript = aftereventscript;
	}
}
