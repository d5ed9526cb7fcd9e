/*
 * Holds one catalog element read by JAXB from its id, channel and name attributes; each stays null
 * when its attribute is missing.
 */
package com.evvalio.bpms.commons.log.auditing.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A catalog of the audit log declared in conf/aws-audit.xml, with the channel it belongs to
 */
public class CatalogModel {
	private String id;
	private String channel;
	private String name;

	@XmlAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
