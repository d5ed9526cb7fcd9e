/*
 * Holds one operation element read by JAXB from its id and name attributes, each null when
 * missing.
 */
package com.evvalio.bpms.commons.log.auditing.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An operation of the audit log declared in conf/aws-audit.xml
 */
public class OpModel {
	private String id;
	private String name;

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
