/*
 * A plain bean of designer data for one drawn element. Its texts all start empty, the child id
 * list starts empty, and the node type stays null until set. The element it lies in is kept both
 * as parent and as parentId. childrenElement lists the ids drawn inside it, and its getter returns
 * that list live so callers can add to it directly.
 */
package com.evvalio.bpms.bpmn.modeler.model.extension.diagram;

import com.evvalio.bpms.bpmn.modeler.type.ElementNodeType;
import java.util.ArrayList;
import java.util.List;

/**
 * Designer data of a drawn element: its shape name, its text and title, the element it is drawn in, its node type and the ids of the elements drawn inside it.
 */
public class BasicExtensionModel {
	private String name = "";
	private String text = "";
	private String title = "";
	private String parent = "";
	private String parentId = "";
	private ElementNodeType elementNodeType;
	private List<String> childrenElement = new ArrayList<String>();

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

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public ElementNodeType getElementNodeType() {
		return elementNodeType;
	}

	public void setElementNodeType(ElementNodeType elementNodeType) {
		this.elementNodeType = elementNodeType;
	}

	public List<String> getChildrenElement() {
		return childrenElement;
	}

	public void setChildrenElement(List<String> childrenElement) {
		this.childrenElement = childrenElement;
	}

}
