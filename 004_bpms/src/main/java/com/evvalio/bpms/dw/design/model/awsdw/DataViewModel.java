/*
 * Holds the design of one data view as a JAXB bean: scalar settings such as label, ordering,
 * security and event hooks, plus optional toolbar, searcher, navigation tree, layout and grid
 * sub-models. Annotations on the setters set the XML shape. Most scalars become attributes, while
 * the sub-models and the longer text settings become child elements in propOrder order. The
 * process group id is kept out of the XML. Each instance starts with a freshly generated id, which
 * a constructor argument or a later setId call replaces.
 */
package com.evvalio.bpms.dw.design.model.awsdw;

import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.LayoutModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.NavTreeModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.ToolbarModel;
import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Each name here must match a JavaBeans property taken from the accessors, so "URL" stays
 * uppercase (getURL) and "isDefault" keeps its prefix (getIsDefault). Renaming an accessor without
 * updating this list breaks the JAXB binding.
 */
@XmlType(propOrder = { "id", "label", "showType", "orderIndex", "dwReportType", "isDefault", "category",
		"implClassName", "security", "showHighSecurity", "dataParams", "event", "layoutECategoryType",
		"layoutECategoryTypeLast", "URL", "afterLoadEventCall", "afterLoadEventScript", "toolbar", "searcher",
		"navTree", "layout", "datagrid", "reportSetting", "chartSetting", "userExtendJs" })
public class DataViewModel implements Serializable {
	// The initializer runs for every instance, including the no-arg constructor that JAXB uses, so
	// each object has an id even when the XML carries none. An id attribute in the XML overwrites
	// it through setId.
	private String id = UUIDGener.getObjectId();
	// Never round-trips: because setProcessGroupId is transient, the value is neither written nor
	// read, and it comes back as the empty default after unmarshalling.
	private String processGroupId = "";
	private String label = "";
	private String showType = "";
	// Boxed, so setOrderIndex(null) is accepted and getOrderIndex then returns null to callers
	// that unbox it.
	private Integer orderIndex = 0;
	private boolean isDefault = false;
	// Not listed in propOrder, yet still bound as the attribute "show" through isShow/setShow. It
	// defaults to true when the attribute is absent.
	private boolean isShow = true;
	private String category = "";
	private String implClassName = "";
	private String security = "";
	private String event = "";
	private String URL = "";
	private boolean showHighSecurity = false;
	private String layoutECategoryType = "";
	private String layoutECategoryTypeLast = "";

	private String afterLoadEventCall = "";
	private String afterLoadEventScript = "";
	// All five sub-models start as null and nothing here creates them, so each getter returns null
	// until a setter or the unmarshaller supplies that element.
	private ToolbarModel toolbar = null;
	private SearcherModel searcher = null;
	private NavTreeModel navTree = null;
	private LayoutModel layout = null;
	private DataGridModel datagrid = null;
	private String userExtendJs = "";

	private String chartSetting = "";
	private String reportSetting = "";
	private String dataParams = "";
	
	// Starts at 1 and is written as an attribute; this class gives the number no further meaning.
	private int dwReportType = 1;
	
	// The field initializer still generates an id first; this constructor then overwrites it with
	// the caller's value.
	public DataViewModel(String id) {
		this.id = id;
	}

	public DataViewModel() {
	}

	public String getId() {
		return id;
	}

	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

	public String getProcessGroupId() {
		return processGroupId;
	}

	@XmlTransient
	public void setProcessGroupId(String processGroupId) {
		this.processGroupId = processGroupId;
	}

	public String getLabel() {
		return label;
	}

	@XmlAttribute
	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getOrderIndex() {
		return orderIndex;
	}

	@XmlAttribute
	public void setOrderIndex(Integer orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getShowType() {
		return showType;
	}

	@XmlAttribute
	public void setShowType(String showType) {
		this.showType = showType;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	@XmlAttribute
	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getCategory() {
		return category;
	}

	@XmlAttribute
	public void setCategory(String category) {
		this.category = category;
	}

	public String getImplClassName() {
		return implClassName;
	}

	@XmlAttribute
	public void setImplClassName(String implClassName) {
		this.implClassName = implClassName;
	}

	public String getSecurity() {
		return security;
	}

	@XmlAttribute
	public void setSecurity(String security) {
		this.security = security;
	}

	public String getEvent() {
		return event;
	}

	@XmlAttribute
	public void setEvent(String event) {
		this.event = event;
	}

	public String getURL() {
		return URL;
	}

	// The parameter uRL is stored in the field URL. The property name stays "URL" because a name
	// part that begins with two capitals keeps them.
	@XmlAttribute
	public void setURL(String uRL) {
		URL = uRL;
	}


	public String getLayoutECategoryType() {
		return layoutECategoryType;
	}
	
	public int getDwReportType() {
		return dwReportType;
	}

	@XmlAttribute
	public void setDwReportType(int dwReportType) {
		this.dwReportType = dwReportType;
	}

	// From here, layoutECategoryType, the after-load call and script, the setting strings and
	// dataParams are bound as child elements rather than attributes.
	@XmlElement
	public void setLayoutECategoryType(String layoutECategoryType) {
		this.layoutECategoryType = layoutECategoryType;
	}

	public String getLayoutECategoryTypeLast() {
		return layoutECategoryTypeLast;
	}

	@XmlElement
	public void setLayoutECategoryTypeLast(String layoutECategoryTypeLast) {
		this.layoutECategoryTypeLast = layoutECategoryTypeLast;
	}

	public String getAfterLoadEventCall() {
		return afterLoadEventCall;
	}

	@XmlElement
	public void setAfterLoadEventCall(String afterLoadEventCall) {
		this.afterLoadEventCall = afterLoadEventCall;
	}

	public String getAfterLoadEventScript() {
		return afterLoadEventScript;
	}

	@XmlElement
	public void setAfterLoadEventScript(String afterLoadEventScript) {
		this.afterLoadEventScript = afterLoadEventScript;
	}

	public ToolbarModel getToolbar() {
		return toolbar;
	}

	@XmlElement
	public void setToolbar(ToolbarModel toolbar) {
		this.toolbar = toolbar;
	}

	public SearcherModel getSearcher() {
		return searcher;
	}

	@XmlElement
	public void setSearcher(SearcherModel searcher) {
		this.searcher = searcher;
	}

	public NavTreeModel getNavTree() {
		return navTree;
	}

	@XmlElement
	public void setNavTree(NavTreeModel navTree) {
		this.navTree = navTree;
	}

	public LayoutModel getLayout() {
		return layout;
	}

	@XmlElement
	public void setLayout(LayoutModel layout) {
		this.layout = layout;
	}

	public DataGridModel getDatagrid() {
		return datagrid;
	}

	@XmlElement
	public void setDatagrid(DataGridModel datagrid) {
		this.datagrid = datagrid;
	}

	public boolean isShow() {
		return isShow;
	}

	@XmlAttribute
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public String getUserExtendJs() {
		return userExtendJs;
	}

	@XmlAttribute
	public void setUserExtendJs(String userExtendJs) {
		this.userExtendJs = userExtendJs;
	}

	public String getChartSetting() {
		return chartSetting;
	}

	@XmlElement
	public void setChartSetting(String chartSetting) {
		this.chartSetting = chartSetting;
	}

	public String getReportSetting() {
		return reportSetting;
	}

	@XmlElement
	public void setReportSetting(String reportSetting) {
		this.reportSetting = reportSetting;
	}

	public boolean isShowHighSecurity() {
		return showHighSecurity;
	}

	// Unlike isDefault and show, this boolean is bound as an element.
	@XmlElement
	public void setShowHighSecurity(boolean showHighSecurity) {
		this.showHighSecurity = showHighSecurity;
	}

	public String getDataParams() {
		return dataParams;
	}

	@XmlElement
	public void setDataParams(String dataParams) {
		this.dataParams = dataParams;
	}
}
