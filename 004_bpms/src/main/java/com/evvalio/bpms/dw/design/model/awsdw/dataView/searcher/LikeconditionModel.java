/*
 * JAXB-bound bean for one "like" search condition of a data view; each setter carries
 * @XmlAttribute, so every property is read from and written to an XML attribute. The constructor
 * gives a new id from UUIDGener, sets relationship to "AND", orderIndex to 0 and every other
 * string to empty text. The class only holds values and runs no logic on them.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Order of properties for the XML mapping; "orderindex" is the property name from
 * getOrderindex/setOrderindex, not the field name orderIndex, so renaming either side breaks the
 * match.
 */
@XmlType(propOrder = { "id", "field", "extend1", "label", "comparetype", "uiname", "relationship", "uidefault", "uicomponent", "uiref", "security", "orderindex",
        "event" })
public class LikeconditionModel implements Serializable {

    private String id;

    private String field;

    private String extend1;

    private String label;

    private String comparetype;

    private String uiname;

    private String uidefault;

    // How this condition joins the others; it is the only string that does not start empty.
    private String relationship;

    private String uicomponent;

    private String uiref;

    private String security;

    // Boxed Integer that starts at 0 but can become null through the setter.
    private Integer orderIndex;

    private String event;

    // A fresh condition needs only a field and label before use: the id is generated, relationship
    // is "AND" and no string is null.
    public LikeconditionModel() {
        this.id = UUIDGener.getObjectId();
        this.field = "";
        this.extend1 = "";
        this.label = "";
        this.comparetype = "";
        this.uiname = "";
        this.uidefault = "";
        // "AND" is set here so a condition unmarshalled without a relationship attribute still
        // holds a join word.
        this.relationship = "AND";
        this.uicomponent = "";
        this.uiref = "";
        this.security = "";
        this.orderIndex = 0;
        this.event = "";
    }

    public String getId() {
        return id;
    }

    @XmlAttribute
    public void setId(String id) {
        this.id = id;
    }

    public String getField() {
        return field;
    }

    @XmlAttribute
    public void setField(String field) {
        this.field = field;
    }

    public String getExtend1() {
        return extend1;
    }

    @XmlAttribute
    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    public String getLabel() {
        return label;
    }

    @XmlAttribute
    public void setLabel(String label) {
        this.label = label;
    }

    public String getComparetype() {
        return comparetype;
    }

    @XmlAttribute
    public void setComparetype(String comparetype) {
        this.comparetype = comparetype;
    }

    public String getUiname() {
        return uiname;
    }

    @XmlAttribute
    public void setUiname(String uiname) {
        this.uiname = uiname;
    }

    public String getRelationship() {
        return relationship;
    }

    @XmlAttribute
    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getUidefault() {
        return uidefault;
    }

    @XmlAttribute
    public void setUidefault(String uidefault) {
        this.uidefault = uidefault;
    }

    public String getUicomponent() {
        return uicomponent;
    }

    @XmlAttribute
    public void setUicomponent(String uicomponent) {
        this.uicomponent = uicomponent;
    }

    public String getUiref() {
        return uiref;
    }

    @XmlAttribute
    public void setUiref(String uiref) {
        this.uiref = uiref;
    }

    public String getSecurity() {
        return security;
    }

    @XmlAttribute
    public void setSecurity(String security) {
        this.security = security;
    }

    // Reads orderIndex under the lower-case property name listed in propOrder.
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
}
