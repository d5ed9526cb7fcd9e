/*
 * Holds a signal's name, empty by default, and its type as a QName, which stays null until setType
 * is called.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import javax.xml.namespace.QName;

/**
 * A signal declared by the process definition.
 */
public class SignalModel implements java.io.Serializable {
	private String name = "";
	private QName type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public QName getType() {
		return type;
	}

	public void setType(QName type) {
		this.type = type;
	}

}
