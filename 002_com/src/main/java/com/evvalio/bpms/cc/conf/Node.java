/*
 * A JAXB-bound entry of the connection-type file, with field access from XML attributes. The
 * string attributes default to empty, except the three switch defaults, which default to null.
 * PropertiesUtil reads those three to decide whether a switch exists and what its default is.
 * toTreeNode turns the entry into the JSON node of the category tree.
 */
package com.evvalio.bpms.cc.conf;

import com.alibaba.fastjson.JSONObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One connection type (or a category) of aws-cc.xml. group names the category the type belongs to
 * ("tech", "app", "sr"); serviceNode marks a type whose models are services, which never has
 * children in the tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Node {
	@XmlAttribute
	private String id = "";
	@XmlAttribute
	private String name = "";
	@XmlAttribute
	private String group = "";
	@XmlAttribute
	private String icon = "";
	@XmlAttribute
	private String desc = "";
	/**
	 * Absent in the XML means false.
	 */
	@XmlAttribute
	private boolean serviceNode;
	/**
	 * Default of the log, service-level and audit switches of the type's models; no value: the type
	 * has no such switch.
	 */
	@XmlAttribute
	private String logDef;
	@XmlAttribute
	private String slaDef;
	@XmlAttribute
	private String auditDef;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		// Guards against the attribute being bound as null, so categoryId in the tree is never
		// null.
		return group == null ? "" : group;
	}

	public String getIcon() {
		return icon;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isServiceNode() {
		return serviceNode;
	}

	public String getLogDef() {
		return logDef;
	}

	public String getSlaDef() {
		return slaDef;
	}

	public String getAuditDef() {
		return auditDef;
	}

	/**
	 * The node of the category tree: id, name, categoryId (its group), icon, desc.
	 */
	public JSONObject toTreeNode() {
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		jo.put("name", name);
		jo.put("categoryId", getGroup());
		jo.put("icon", icon);
		jo.put("desc", desc);
		return jo;
	}
}
