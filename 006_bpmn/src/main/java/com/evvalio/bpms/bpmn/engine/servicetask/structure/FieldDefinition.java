/*
 * Builds trees of mapping items: an object holds named child fields, and each child keeps a back
 * link to its parent. getMetaItem walks that link up to the root to form a typed, dotted path.
 * Only leaves can be mapped, and the root's context type labels the whole tree.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.structure;

import com.evvalio.bpms.util.UUIDGener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 映射字段定义：数据映射两侧的一个对象或字段（流程变量、业务对象及其字段、服务参数）
 */
public class FieldDefinition {

	/** a process variable */
	public static final String TYPE_PV = "PV";

	/** a business object or one of its fields */
	public static final String TYPE_BO = "BO";

	/** a field of a class (a service parameter or a simple value) */
	public static final String TYPE_FIELD_OF_CLASS = "FIELD";

	/**
	 * Each instance gets a new random id, so two definitions with the same name still differ.
	 */
	private final String id = UUIDGener.getUUID();
	private String name = "";
	private String title = "";
	private String icon = "";
	private String dataType = "";
	private String length = "";
	private String contextType = TYPE_FIELD_OF_CLASS;
	private boolean collection;
	private FieldDefinition parent;
	private final Map<String, FieldDefinition> child = new LinkedHashMap<String, FieldDefinition>();

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Name and title never hold null, which keeps getMetaItem from writing "null" into paths.
		this.name = name == null ? "" : name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setContextType(String contextType) {
		this.contextType = contextType;
	}

	/** whether the object is a list (a sub table, an array parameter) */
	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	public FieldDefinition getParent() {
		return parent;
	}

	/** the fields of this object by name, empty for a field */
	public Map<String, FieldDefinition> getChild() {
		return child;
	}

	/** adds a field to this object */
	public void addChild(FieldDefinition field) {
		field.parent = this;
		// Children are keyed by name. Adding a second child with the same name replaces the first
		// in the map at the first one's position, while the replaced field still points here as
		// its parent.
		child.put(field.getName(), field);
	}

	/**
	 * Whether a mapping line may start or end here: a field or variable, not an object made of
	 * fields.
	 */
	public boolean isCanMapping() {
		return child.isEmpty();
	}

	/**
	 * The path the mapping lines name this item by: its kind and its dotted name, e.g.
	 * "BO:BO_ORDER.AMOUNT" or "PV:amount"; a list is marked "[]".
	 */
	public String getMetaItem() {
		// Example: root BO_ORDER of type BO, holding list ITEMS, which holds QTY. The path is
		// "ITEMS[].QTY" after the loop and "BO:BO_ORDER.ITEMS[].QTY" at the end, because the kind
		// comes from the root only.
		StringBuilder path = new StringBuilder(name).append(collection ? "[]" : "");
		for (FieldDefinition p = parent; p != null; p = p.parent) {
			path.insert(0, p.name + (p.collection ? "[]" : "") + ".");
		}
		FieldDefinition root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		return root.contextType + ":" + path;
	}
}
