/*
 * JAXB-bound bean for one toolbar button of a data view; every setter is marked @XmlAttribute, so
 * its properties are stored as XML attributes. The constructor gives a new id from UUIDGener and
 * default flags: shown, not select-shown, not mobile-shown. Unlike the other string fields, config
 * starts as null. The class only holds values; it runs no checks.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView.toolbar;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Names in this list are bean property names from the accessors, such as "isshow" from
 * getIsshow/setIsshow and "orderindex" from getOrderindex/setOrderindex; selectShow is not listed
 * here.
 */
@XmlType(propOrder = { "id", "refbuttonid", "cls", "security", "isshow", "orderindex", "config", "mobileShow", "event" })
public class ButtonModel implements Serializable {

    private String id;

    private String refbuttonid;

    private String security;

    // Starts true, so a new button is visible unless set otherwise.
    private boolean isshow;

    private boolean selectShow;
    
    /*手机端工具栏是否显示*/
    private boolean mobileShow;

    private Integer orderIndex;

    // The only string left null by the constructor; callers reading it must allow for null.
    private String config;

    private String event;

    private String cls;

    // Defaults: id generated, isshow true, selectShow and mobileShow false, orderIndex 0, config
    // null, remaining strings empty.
    public ButtonModel() {
        this.id = UUIDGener.getObjectId();
        this.refbuttonid = "";
        this.security = "";
        this.isshow = true;
        this.selectShow = false;
        this.mobileShow = false;
        this.orderIndex = 0;
        this.config = null;
        this.event = "";
        this.cls = "";
    }

    public String getId() {
        return id;
    }

    @XmlAttribute
    public void setId(String id) {
        this.id = id;
    }

    public String getRefbuttonid() {
        return refbuttonid;
    }

    @XmlAttribute
    public void setRefbuttonid(String refbuttonid) {
        this.refbuttonid = refbuttonid;
    }

    public String getSecurity() {
        return security;
    }

    @XmlAttribute
    public void setSecurity(String security) {
        this.security = security;
    }

    // The boolean getter uses the get prefix, and with setIsshow it forms the property "isshow".
    public boolean getIsshow() {
        return isshow;
    }

    @XmlAttribute
    public void setIsshow(boolean isshow) {
        this.isshow = isshow;
    }

    public boolean isSelectShow() {
        return selectShow;
    }

    @XmlAttribute
    public void setSelectShow(boolean selectShow) {
        this.selectShow = selectShow;
    }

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

    public String getCls() {
        return cls;
    }

    @XmlAttribute
    public void setCls(String cls) {
        this.cls = cls;
    }

    public String getConfig() {
        return config;
    }

    @XmlAttribute
    public void setConfig(String config) {
        this.config = config;
    }
    
	public boolean isMobileShow() {
		return mobileShow;
	}

	@XmlAttribute
	public void setMobileShow(boolean mobileShow) {
		this.mobileShow = mobileShow;
	}
}
