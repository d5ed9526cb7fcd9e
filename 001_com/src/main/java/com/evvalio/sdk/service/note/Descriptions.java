/*
 * Root of the descriptions XML: JAXB field binding reads each "api" child of the "descriptions"
 * element into a list of ApiDescription.
 */
package com.evvalio.sdk.service.note;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The descriptions of the API services (note.xml next to this class): one entry per API.
 */
@XmlRootElement(name = "descriptions")
@XmlAccessorType(XmlAccessType.FIELD)
public class Descriptions {
	/**
	 * Starts as an empty list, so a document with no api elements gives an empty list rather than
	 * null.
	 */
	@XmlElement(name = "api")
	private List<ApiDescription> list = new ArrayList<ApiDescription>();

	public List<ApiDescription> getList() {
		return list;
	}
}
