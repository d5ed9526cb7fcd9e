/*
 * JAXB-bound bean for one search condition of a data view; each property maps to an XML attribute
 * through the @XmlAttribute on its setter. The constructor gives the object a new id from
 * UUIDGener and sets every other string property to empty text, so a fresh instance has no null
 * strings. Nothing here checks or links the values; they are only carried to and from XML.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder names are the bean property names from the getter and setter pairs, so
 * "orderindex" matches getOrderindex/setOrderindex and not the field orderIndex; renaming an
 * accessor means updating this list too.
 */
@XmlType(propOrder = { "id", "fieldname", "label", "position", "positiontype", "treeConfig", "scope", "group", "security", "orderindex", "event" })
public class ConditionModel implements Serializable {

    private String id;

    private String fieldname;

    private String label;

    private String position;

    private String positiontype;

    private String scope;

    private String group;

    private String security;

    // Boxed Integer, so a setter or unmarshal can leave it null, unlike its constructor value 0.
    private Integer orderIndex;

    private String event;

    private String treeConfig;

    // Defaults are empty text rather than null, so callers can call string methods on a new
    // instance without null checks.
    public ConditionModel() {
        this.id = UUIDGener.getObjectId();
        this.fieldname = "";
        this.label = "";
        this.position = "";
        this.positiontype = "";
        this.scope = "";
        this.group = "";
        this.security = "";
        this.orderIndex = 0;
        this.event = "";
        this.treeConfig = "";
    }

    public String getId() {
        return id;
    }

    @XmlAttribute
    public void setId(String id) {
        this.id = id;
    }

    public String getFieldname() {
        return fieldname;
    }

    @XmlAttribute
    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getLabel() {
        return label;
    }

    @XmlAttribute
    public void setLabel(String label) {
        this.label = label;
    }

    public String getPosition() {
        return position;
    }

    @XmlAttribute
    public void setPosition(String position) {
        this.position = position;
    }

    public String getPositiontype() {
        return positiontype;
    }

    @XmlAttribute
    public void setPositiontype(String positiontype) {
        this.positiontype = positiontype;
    }

    public String getScope() {
        return scope;
    }

    @XmlAttribute
    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getGroup() {
        return group;
    }

    @XmlAttribute
    public void setGroup(String group) {
        this.group = group;
    }

    public String getSecurity() {
        return security;
    }

    @XmlAttribute
    public void setSecurity(String security) {
        this.security = security;
    }

    // Returns the orderIndex field under the lower-case property name that the XML mapping uses.
    public Integer getOrderindex() {
        return orderIndex;
    }

    @XmlAttribute
    public void setOrderindex(Integer orderindex) {
        this.orderIndex = orderindex;
    }

    public String getEvent() {
        return event;
    }

    @XmlAttribute
    public void setEvent(String event) {
        this.event = event;
    }

	public String getTreeConfig() {
		return treeConfig;
	}

	@XmlAttribute
	public void setTreeConfig(String treeConfig) {
		this.treeConfig = treeConfig;
	}
}
