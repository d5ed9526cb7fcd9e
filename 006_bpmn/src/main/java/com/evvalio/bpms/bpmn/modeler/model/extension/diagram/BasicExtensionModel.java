package com.evvalio.bpms.bpmn.modeler.model.extension.diagram;

/**
 * Designer data of a drawn element: its shape name, its text and title, and the element it is drawn in.
 */
public class BasicExtensionModel {
	private String name = "";
	private String text = "";
	private String title = "";
	private String parent = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

}
