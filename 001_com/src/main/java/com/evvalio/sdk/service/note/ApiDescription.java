/*
 * JAXB binding of one API entry of the descriptions XML. id and order come from attributes, and
 * each child "method" element becomes a MethodDescription in list. Binding uses the fields, not
 * the getters.
 */
package com.evvalio.sdk.service.note;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The description of one API service: its id (the API name), its place in the list and its methods.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ApiDescription {
	@XmlAttribute
	private String id;

	/**
	 * order is read as a string; no check that it holds a number is made here.
	 */
	@XmlAttribute
	private String order;

	@XmlElement(name = "method")
	private List<MethodDescription> list = new ArrayList<MethodDescription>();

	public String getId() {
		return id;
	}

	public String getOrder() {
		return order;
	}

	public List<MethodDescription> getList() {
		return list;
	}
}
