/*
 * A plain base bean whose id, name and properties JSON text all start as empty text and stay
 * non-null unless a setter passes null.
 */
package com.evvalio.bpms.bpmn.modeler.model;

/**
 * Base of the designer model of a BPMN file: an element with its id, its name and its designer properties (JSON text).
 */
public class BaseElement {
	private String id = "";
	private String name = "";
	private String properties = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

}
