/*
 * A JAXB-mapped bean: the annotations sit on the setters, so all four properties are read and
 * written as XML attributes. The id set at construction is replaced only when an unmarshalled
 * element carries an id attribute.
 */
package com.evvalio.bpms.dw.design.model.awsdw;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The title of a data window: its label, extra HTML code shown beside it and the script run on
 * click. Each new instance gets its own id, kept unless the XML carries one.
 */
@XmlType(propOrder = { "id", "label", "extendcode", "event" })
public class TitleModel implements Serializable {

	// Every instance, including each one JAXB creates while reading, first gets a fresh value from
	// UUIDGener.getObjectId().
	private String id = UUIDGener.getObjectId();
	private String label = "";
	private String extendcode = "";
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

}
