/*
 * Describes one column of a data grid for JAXB binding, with every property written through the
 * annotated setters as an XML attribute and no child elements. JAXB names each attribute after the
 * accessor pair rather than the field, so renaming a getter or setter changes the XML while
 * renaming a field does not. Unmarshalling first runs the implicit no-argument constructor, so the
 * defaults below stand for every attribute the XML omits. The setters then overwrite only the
 * attributes that are present.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Each name here must match a property JAXB derives from an accessor pair; renaming an accessor
 * without updating this list makes JAXB reject the class when it builds its context.
 */
@XmlType(propOrder = { "id","sort","isfilter","bgcolor","fontcolor","fontsize","width" ,
		"colALias","colTableAlias","colTable","length","required","align" ,"showrule" ,"upshowrule",
		"upDataClassName","extend1","extend2","security","securityLevel","event" ,"field" ,
		"label" ,"orderindex","colbehaviortarget" ,"ishidden","export","backHide","isusedvalue",
		"tableheadsort","colrefbehaviorid","columnAction","datatype","handleType","boType"})

public class ColumnModel implements Serializable {
	// Each new instance gets a fresh generated id, and an id attribute in the XML replaces it.
	private String id = UUIDGener.getObjectId();
	private String sort = "";
    // Strings default to empty and numbers to 0, so a column read from sparse XML has no null
    // field unless code later passes null to a setter.
    private boolean isfilter = false;
    private String bgcolor = "";
    private String fontcolor = "";
    private String fontsize = "";
    private String width = "";
    private String align = "";
    private String showrule = "";
    private String upshowrule = "";
    private String upDataClassName = "";
    private String extend1 = "";
    private String extend2 = "";
    private String security = "";
    private int securityLevel = 0;
    private String event = "";
    private String field = "";
    private String label = "";
    private String colALias = "";
    private String colTable = "";

    private String colTableAlias = "";
    // This field is boxed rather than an int, so setOrderindex accepts null and getOrderindex then
    // returns null; callers that unbox it would throw a NullPointerException.
    private Integer orderIndex = 0;
    private String colbehaviortarget = "";
    private boolean ishidden = false;
    // These three flags default to true, so an omitted export, isusedvalue or tableheadsort
    // attribute leaves that feature on; the other flags here default to false.
    private boolean export = true;
    private boolean isCount = false;
    private boolean isusedvalue = true;
    private boolean tableheadsort = true;

    private String colrefbehaviorid = "";
	private String datatype = "";
    
	private String length = "";
	private String boType = "";
	private int required = 0;
	
	private boolean backHide = false;
	private int handleType = 0;
	private String columnAction="";
	
	public String getId() {
		return id;
	}

	  @XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

        public String getSort() {
		return sort;
	}
		  @XmlAttribute
	public void setSort(String sort) {
		this.sort = sort;
	}

	
	// Accessors named isIsfilter and setIsfilter give the property and attribute the name
	// isfilter; the same pattern holds for ishidden and isusedvalue.
	public boolean isIsfilter() {
		return isfilter;
	}
	  @XmlAttribute
	public void setIsfilter(boolean isfilter) {
		this.isfilter = isfilter;
	}

	
	public String getBgcolor() {
		return bgcolor;
	}
	  @XmlAttribute
	public void setBgcolor(String bgcolor) {
		this.bgcolor = bgcolor;
	}

		
	public String getFontcolor() {
		return fontcolor;
	}
		 @XmlAttribute
	public void setFontcolor(String fontcolor) {
		this.fontcolor = fontcolor;
	}

	
	public String getFontsize() {
		return fontsize;
	}
		 @XmlAttribute
	public void setFontsize(String fontsize) {
		this.fontsize = fontsize;
	}

		
	public String getWidth() {
		return width;
	}
	 @XmlAttribute
	public void setWidth(String width) {
		this.width = width;
	}

	public String getColTable() {
		return colTable;
	}
	  @XmlAttribute
	public void setColTable(String colTable) {
		this.colTable = colTable;
	}
	
    
	public String getAlign() {
		return align;
	}
		  @XmlAttribute
	public void setAlign(String align) {
		this.align = align;
	}


	
	public String getShowrule() {
		return showrule;
	}
		 @XmlAttribute
	public void setShowrule(String showrule) {
		this.showrule = showrule;
	}

		
	public String getExtend1() {
		return extend1;
	}
@XmlAttribute
	public void setExtend1(String extend1) {
		this.extend1 = extend1;
	}

	
	public String getExtend2() {
		return extend2;
	}
	@XmlAttribute
	public void setExtend2(String extend2) {
		this.extend2 = extend2;
	}

	
	public String getSecurity() {
		return security;
	}
@XmlAttribute
	public void setSecurity(String security) {
		this.security = security;
	}

	
	public int getSecurityLevel() {
		return securityLevel;
	}
		 @XmlAttribute
	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	
	public String getEvent() {
		return event;
	}
@XmlAttribute
	public void setEvent(String event) {
		this.event = event;
	}

	
	public String getField() {
		return field;
	}
	@XmlAttribute
	public void setField(String field) {
		this.field = field;
	}

	
	public String getLabel() {
		return label;
	}
	@XmlAttribute
	public void setLabel(String label) {
		this.label = label;
	}

	
	// The accessors spell orderindex in lower case, so the attribute is orderindex even though the
	// field is orderIndex.
	public Integer getOrderindex() {
		return orderIndex;
	}
		 @XmlAttribute
	public void setOrderindex(Integer orderindex) {
		this.orderIndex = orderindex;
	}

	
	public String getColbehaviortarget() {
		return colbehaviortarget;
	}
	@XmlAttribute
	public void setColbehaviortarget(String colbehaviortarget) {
		this.colbehaviortarget = colbehaviortarget;
	}

	
	public boolean isIshidden() {
		return ishidden;
	}
	  @XmlAttribute
	public void setIshidden(boolean ishidden) {
		this.ishidden = ishidden;
	}

	
	public boolean isExport() {
		return export;
	}
	   // Boolean attributes accept the XML Schema forms true, false, 1 and 0.
	   @XmlAttribute
	public void setExport(boolean export) {
		this.export = export;
	}

	public boolean isIsusedvalue() {
		return isusedvalue;
	}
	@XmlAttribute
	public void setIsusedvalue(boolean isusedvalue) {
		this.isusedvalue = isusedvalue;
	}

	
	public boolean isTableheadsort() {
		return tableheadsort;
	}
	@XmlAttribute
	public void setTableheadsort(boolean tableheadsort) {
		this.tableheadsort = tableheadsort;
	}

	
	public String getColrefbehaviorid() {
		return colrefbehaviorid;
	}
	  @XmlAttribute
	public void setColrefbehaviorid(String colrefbehaviorid) {
		this.colrefbehaviorid = colrefbehaviorid;
	}

	
	public String getDatatype() {
		return datatype;
	}
	  @XmlAttribute
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	// Because these accessors are isCount and setCount, the bean property is named count rather
	// than isCount, and the attribute carries that name.
	public boolean isCount() {
		return isCount;
	}
	   @XmlAttribute
	public void setCount(boolean isCount) {
		this.isCount = isCount;
	}

	public String getUpshowrule() {
		return upshowrule;
	}
	    @XmlAttribute
	public void setUpshowrule(String upshowrule) {
		this.upshowrule = upshowrule;
	}
	
	public String getUpDataClassName() {
		return upDataClassName;
	}

	@XmlAttribute
	public void setUpDataClassName(String upDataClassName) {
		this.upDataClassName = upDataClassName;
	}

	public String getLength() {
		return length;
	}

	@XmlAttribute
	public void setLength(String length) {
		this.length = length;
	}

	public int getRequired() {
		return required;
	}

	@XmlAttribute
	public void setRequired(int required) {
		this.required = required;
	}
	// handleType is a plain int, so unlike orderIndex it cannot be null and reads as 0 until it is
	// set.
	public int getHandleType() {
		return handleType;
	}
	@XmlAttribute
	public void setHandleType(int handleType) {
		this.handleType = handleType;
	}
	public boolean isBackHide() {
		return backHide;
	}
	// backHide and handleType also appear on OrderModel with the same defaults, false and 0.
	@XmlAttribute
	public void setBackHide(boolean backHide) {
		this.backHide = backHide;
	}
	public String getBoType() {
		return boType;
	}
	@XmlAttribute
	public void setBoType(String boType) {
		this.boType = boType;
	}
	public String getColALias() {
		return colALias;
	}
	@XmlAttribute
	public void setColALias(String colALias) {
		this.colALias = colALias;
	}
	public String getColTableAlias() {
		return colTableAlias;
	}
	@XmlAttribute
	public void setColTableAlias(String colTableAlias) {
		this.colTableAlias = colTableAlias;
	}
	public String getColumnAction() {
		return columnAction;
	}
	
	// As with every setter here, the annotation sits on the setter, and JAXB takes it to bind the
	// whole get/set pair as one attribute property.
	@XmlAttribute
	public void setColumnAction(String columnAction) {
		this.columnAction = columnAction;
	}
	
	
	
}
