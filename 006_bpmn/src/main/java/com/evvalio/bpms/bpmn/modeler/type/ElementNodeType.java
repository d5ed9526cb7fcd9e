/*
 * Holds three strings for a kind of node (palette group, name and node type), each starting empty
 * and replaced by its setter without checks, so a setter may store null.
 */
package com.evvalio.bpms.bpmn.modeler.type;

/**
 * The kind of a drawn node: its group in the palette, its name and its BPMN node type.
 */
public class ElementNodeType {
	private String group = "";
	private String name = "";
	private String nodeType = "";

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

}
