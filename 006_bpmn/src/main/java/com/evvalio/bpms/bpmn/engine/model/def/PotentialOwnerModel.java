/*
 * Serializable bean holding a user task's potential owner as an id and a name, both starting as
 * empty strings.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * The potential owner of a user task.
 */
public class PotentialOwnerModel implements java.io.Serializable {
	private String id = "";
	private String name = "";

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

}
