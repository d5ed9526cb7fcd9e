/*
 * Captures the design of a data grid as a JAXB bean: its data source and count query, paging and
 * row settings, selection and numbering options, column freezing and wrapping, behavior hooks, and
 * two ordered child lists of column and order-group models. Nearly every scalar is written as an
 * XML attribute. The column and order lists, dynamicRule and dataBaseConn are child elements in
 * propOrder order. No validation takes place: each setter stores its argument as given, and each
 * getter returns the stored reference.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView;

import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroupModel;
import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * "select" names the property formed by isSelect()/setSelect rather than the field isSelect, and
 * "isshow" comes from getIsshow/setIsshow. Every entry must match such an accessor-derived
 * property name.
 */
@XmlType(propOrder = { "id", "isshow", "autoSearch", "customSet", "select",
		"dataBaseConn", "datasource", "countSql", "pagesize", "event",
		"rowDefHeight", "showCheckBox", "ismultiple", "isshownumbercol", "numberCellTotal",  "shownumbercolwidth", 
		"freezeCols", "wrap", "nowrapTitle",
		"refbehaviorid", "behaviortarget", "behaviorConfig", "extendsql",
		"identifier", "extend1", "column", "orderList", "dynamicRule", "multiHeader" })
public class DataGridModel implements Serializable {
	private String id = UUIDGener.getObjectId();
	// Defaults that differ from the type's zero value: isshow, showCheckBox, isshownumbercol,
	// autoSearch and customSet start as true, and rowDefHeight starts at 25. XML that omits these
	// attributes keeps these values after unmarshalling.
	private boolean isshow = true;
	private String datasource = "";
	private String countSql = "";
	// Boxed with a default of 0, so it may be set to null, and a caller that unboxes it would then
	// throw.
	private Integer pagesize = 0;
	private String event = "";
	private int rowDefHeight = 25;
	private boolean showCheckBox = true;
	private boolean ismultiple = false;

	private boolean isshownumbercol = true;
	
	private boolean numberCellTotal = false;
	
	private String shownumbercolwidth = "";
	private String dataBaseConn = "";
	// Both deprecated fields are still bound as attributes through their setters and listed in
	// propOrder, so XML that carries refbehaviorid or behaviortarget still loads and is written
	// back out.
	@Deprecated
	private String refbehaviorid = "";
	@Deprecated
	private String behaviortarget = "";
	private String behaviorConfig = "";
	private String extendsql = "";
	private String identifier = "";
	// Starts at 0 and is stored as given, with no range check against the number of columns.
	private int freezeCols = 0;
	private boolean wrap = false;
	private boolean nowrapTitle = false;

	private String extend1 = "";
	// Exposed to JAXB as the attribute "select", because the JavaBeans name of
	// isSelect()/setSelect drops the prefix.
	private boolean isSelect = false;
	private boolean autoSearch = true;
	private boolean customSet = true;
	private String multiHeader = "";
	private String dynamicRule = "";
	
	
	// Both lists start empty rather than null, so a grid with no column or orderList elements
	// yields empty lists. Passing null to setColumn or setOrderList makes the matching getter
	// return null.
	private List<ColumnModel> column = new ArrayList<ColumnModel>();
	private List<OrderGroupModel> orderList= new ArrayList<OrderGroupModel>();

	public String getId() {
		return id;
	}

	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

	public boolean getIsshow() {
		return isshow;
	}

	@XmlAttribute
	public void setIsshow(boolean isshow) {
		this.isshow = isshow;
	}

	public String getDatasource() {
		return datasource;
	}

	@XmlAttribute
	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public String getCountSql() {
		return countSql;
	}
	
	@XmlAttribute
	public void setCountSql(String countSql) {
		this.countSql = countSql;
	}
	
	
	public Integer getPagesize() {
		return pagesize;
	}

	@XmlAttribute
	public void setPagesize(Integer pagesize) {
		this.pagesize = pagesize;
	}

	public String getEvent() {
		return event;
	}

	@XmlAttribute
	public void setEvent(String event) {
		this.event = event;
	}

	public int getRowDefHeight() {
		return rowDefHeight;
	}

	@XmlAttribute
	public void setRowDefHeight(int rowDefHeight) {
		this.rowDefHeight = rowDefHeight;
	}

	public boolean getIsmultiple() {
		return ismultiple;
	}

	@XmlAttribute
	public void setIsmultiple(boolean ismultiple) {
		this.ismultiple = ismultiple;
	}
	
	public boolean isShowCheckBox() {
		return showCheckBox;
	}

	@XmlAttribute
	public void setShowCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
	}

	public boolean getIsshownumbercol() {
		return isshownumbercol;
	}

	@XmlAttribute
	public void setIsshownumbercol(boolean isshownumbercol) {
		this.isshownumbercol = isshownumbercol;
	}

	public String getShownumbercolwidth() {
		return shownumbercolwidth;
	}

	public boolean isNumberCellTotal() {
		return numberCellTotal;
	}

	@XmlAttribute
	public void setNumberCellTotal(boolean numberCellTotal) {
		this.numberCellTotal = numberCellTotal;
	}

	// The width is kept as a String, so no number format or unit is checked here.
	@XmlAttribute
	public void setShownumbercolwidth(String shownumbercolwidth) {
		this.shownumbercolwidth = shownumbercolwidth;
	}

	public String getRefbehaviorid() {
		return refbehaviorid;
	}

	@XmlAttribute
	public void setRefbehaviorid(String refbehaviorid) {
		this.refbehaviorid = refbehaviorid;
	}

	public String getBehaviortarget() {
		return behaviortarget;
	}

	@XmlAttribute
	public void setBehaviortarget(String behaviortarget) {
		this.behaviortarget = behaviortarget;
	}

	public String getExtendsql() {
		return extendsql;
	}

	@XmlAttribute
	public void setExtendsql(String extendsql) {
		this.extendsql = extendsql;
	}

	public String getIdentifier() {
		return identifier;
	}

	@XmlAttribute
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getExtend1() {
		return extend1;
	}

	@XmlAttribute
	public void setExtend1(String extend1) {
		this.extend1 = extend1;
	}

	// Returns the stored list itself, not a copy, so additions or removals through it change this
	// model directly.
	public List<ColumnModel> getColumn() {
		return column;
	}

	@XmlElement
	public void setColumn(List<ColumnModel> column) {
		this.column = column;
	}
	
	public List<OrderGroupModel> getOrderList() {
		return orderList;
	}
	
	@XmlElement
	public void setOrderList(List<OrderGroupModel> orderList) {
		this.orderList = orderList;
	}
	
	public boolean isSelect() {
		return isSelect;
	}

	@XmlAttribute
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public int getFreezeCols() {
		return freezeCols;
	}

	@XmlAttribute
	public void setFreezeCols(int freezeCols) {
		this.freezeCols = freezeCols;
	}

	public boolean isWrap() {
		return wrap;
	}

	@XmlAttribute
	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}

	public boolean isNowrapTitle() {
		return nowrapTitle;
	}

	@XmlAttribute
	public void setNowrapTitle(boolean nowrapTitle) {
		this.nowrapTitle = nowrapTitle;
	}

	public boolean isAutoSearch() {
		return autoSearch;
	}

	@XmlAttribute
	public void setAutoSearch(boolean autoSearch) {
		this.autoSearch = autoSearch;
	}

	public boolean isCustomSet() {
		return customSet;
	}

	@XmlAttribute
	public void setCustomSet(boolean customSet) {
		this.customSet = customSet;
	}

	public String getMultiHeader() {
		return multiHeader;
	}

	@XmlAttribute
	public void setMultiHeader(String multiHeader) {
		this.multiHeader = multiHeader;
	}

	public String getBehaviorConfig() {
		return behaviorConfig;
	}

	@XmlAttribute
	public void setBehaviorConfig(String behaviorConfig) {
		this.behaviorConfig = behaviorConfig;
	}

	public String getDynamicRule() {
		return dynamicRule;
	}

	// dynamicRule and dataBaseConn are the only scalars in this class bound as child elements;
	// every other scalar is an attribute.
	@XmlElement
	public void setDynamicRule(String dynamicRule) {
		this.dynamicRule = dynamicRule;
	}

	public String getDataBaseConn() {
		return dataBaseConn;
	}

	@XmlElement
	public void setDataBaseConn(String dataBaseConn) {
		this.dataBaseConn = dataBaseConn;
	}
}
