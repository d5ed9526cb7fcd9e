/*
 * JAXB binding of one "method" element: its name and argTypes attributes, a desc child element,
 * and any number of "arg" children read as ArgDescription.
 */
package com.evvalio.sdk.service.note;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The description of one method of an API service. A method is known by its name and the simple
 * names of its argument types joined by a comma (argTypes).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MethodDescription {
	@XmlAttribute
	private String name;

	@XmlAttribute
	private String argTypes = "";

	@XmlElement
	private String desc;

	@XmlElement(name = "arg")
	private List<ArgDescription> list = new ArrayList<ArgDescription>();

	public String getName() {
		return name;
	}

	public String getArgTypes() {
		// Null is turned into "" anyway, so callers can compare the result without a null check.
		return argTypes == null ? "" : argTypes;
	}

	public String getDesc() {
		return desc;
	}

	public List<ArgDescription> getList() {
		return list;
	}
}
