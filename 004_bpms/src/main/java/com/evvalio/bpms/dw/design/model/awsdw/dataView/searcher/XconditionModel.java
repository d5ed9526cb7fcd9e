/*
 * A JAXB-mapped bean whose four properties are XML attributes, annotated on the setters, with an
 * id generated for each instance.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An advanced condition of a data view searcher: its label, whether it is shown and the script
 * that opens it.
 */
@XmlType(propOrder = { "id", "label", "isshow", "event" })
public class XconditionModel implements Serializable {

	private String id = UUIDGener.getObjectId();
	private String label = "";
	// New conditions are shown by default, and an XML element without isshow keeps true.
	private boolean isshow = true;
	private String event = "";

	public String getId() {
		return id;
	}

	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	@XmlAttribute
	public void setLabel(String label) {
		this.label = label;
	}

	// The getter uses get rather than is, so the property named by the getter and setter pair is
	// isshow, matching propOrder.
	public boolean getIsshow() {
		return isshow;
	}

	@XmlAttribute
	public void setIsshow(boolean isshow) {
		this.isshow = isshow;
	}

	public String getEvent() {
		return event;
	}

	@XmlAttribute
	public void setEvent(String event) {
		this.event = event;
	}

}
