/*
 * Serializable bean pairing a message name, which ProcessDefinition.addMessageModel uses as its
 * map key, with the qualified name of its item.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import javax.xml.namespace.QName;

/**
 * A message declared by the process definition.
 */
public class MessageModel implements java.io.Serializable {
	private String name = "";
	private QName itemRef;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public QName getItemRef() {
		return itemRef;
	}

	public void setItemRef(QName itemRef) {
		this.itemRef = itemRef;
	}

}
