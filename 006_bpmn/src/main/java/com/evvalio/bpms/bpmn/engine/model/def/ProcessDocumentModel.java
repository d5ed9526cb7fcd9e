/*
 * Serializable bean for a documentation entry, an id and its text; both start as empty strings, so
 * unset values read as blank.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A documentation entry of a process definition.
 */
public class ProcessDocumentModel implements java.io.Serializable {
	private String id = "";
	private String document = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

}
