/*
 * A JAXB-mapped bean whose four properties are XML attributes, annotated on the setters. It stores
 * the layout settings without checking them, so classname is not verified here to name a real
 * class.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The layout of a data view: classname names the layout class that arranges title, toolbar,
 * searcher and grid (for example com.evvalio.bpms.dw.exec.layout.LayoutC).
 */
@XmlType(propOrder = { "id", "label", "classname", "event" })
public class LayoutModel implements Serializable {

	// Each new instance gets a fresh value from UUIDGener.getObjectId(), which is replaced when
	// the XML carries an id.
	private String id = UUIDGener.getObjectId();
	private String label = "";
	private String classname = "";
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

	public String getClassname() {
		return classname;
	}

	@XmlAttribute
	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getEvent() {
		return event;
	}

	@XmlAttribute
	public void setEvent(String event) {
		this.event = event;
	}

}
