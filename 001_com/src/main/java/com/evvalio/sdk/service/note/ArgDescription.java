/*
 * Binds one "arg" element: its name attribute, and its text content as desc.
 */
package com.evvalio.sdk.service.note;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * The description of one argument of a method of an API service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArgDescription {
	@XmlAttribute
	private String name;

	@XmlValue
	private String desc;

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}
}
