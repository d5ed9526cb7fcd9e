/*
 * A serializable bean for a BPMN item definition. The id starts as empty text, the structure
 * reference stays null until set, and the collection flag defaults to false.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data;

import javax.xml.namespace.QName;

/**
 * 数据项定义（BPMN itemDefinition）：数据的结构类型及是否为集合
 */
public class ItemDefinition implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String id = "";
	private QName structureRef;
	private boolean collection;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public QName getStructureRef() {
		return structureRef;
	}

	public void setStructureRef(QName structureRef) {
		this.structureRef = structureRef;
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}
}
