/*
 * Serves the designer pages of a data window and the calls that change it. Pages are built by
 * filling a macro map and merging it into an HTML template, and text shown on the page is
 * HTML-escaped first. Every save follows one pattern: take the model from getConfigUtil(true),
 * change it in memory, set the update user, then call saveOrUpdateModel and turn a non-null
 * message into an error response. getOrCreateModel makes sure a model exists in DWCache before the
 * other calls look for it, and createAndSaveDW chains it with saveDesignView.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.dw.design.model.DWConfigModel;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.TitleModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.LayoutModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.NavTreeModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.ToolbarModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.ConditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.toolbar.ButtonModel;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.global.GlobalDataViewCategory;
import com.evvalio.bpms.dw.exec.config.global.GlobalLayout;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据窗口设计器主界面：标题、视图列表及视图的新建、复制、排序，按页签打开视图的各项设置，
 * 报表视图的属性和组件的授权标识。模型保存在应用的数据窗口文件中（AWSDW）。
 */
public class DesignWeb extends DesignConfig {

	/**
	 * 设计区的页签：0基本设置 1数据表格 2查询器 3工具栏 4事件 5前端脚本 6图表
	 */
	public static final int TAB_BASE = 0;
	public static final int TAB_DATAGRID = 1;
	public static final int TAB_SEARCHER = 2;
	public static final int TAB_TOOLBAR = 3;
	public static final int TAB_EVENT = 4;
	public static final int TAB_JSEVENT = 5;
	public static final int TAB_CHART = 6;

	/**
	 * Layout class stored in every new view. newView scans the global layouts only to take the
	 * configured label of the entry with this class name.
	 */
	private static final String DEFAULT_LAYOUT = "com.evvalio.bpms.dw.exec.layout.LayoutA";
	/**
	 * Implementation class used when the chosen category is unknown or has no implementation class
	 * of its own.
	 */
	private static final String DEFAULT_VIEW_CLASS = "com.evvalio.bpms.dw.design.dataview.CommonDataView";

	/**
	 * Hidden sid input holding the session id. It is built once in the constructor and placed into
	 * every page as the sid macro.
	 */
	private final String _sid;

	public DesignWeb(UserContext user, String appId, String processGroupName, String processGroupId) {
		super(user, appId, processGroupName, processGroupId);
		_sid = "<input type=hidden name=sid id=sid value=" + user.getSessionId() + " />\n";
	}

	/**
	 * Null becomes an empty string, so an absent label shows as nothing rather than the text null.
	 * The ampersand is replaced first; replacing it later would turn entities just written, such
	 * as &lt;, into &amp;lt;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * 当前的数据窗口模型；不存在时按参数新建并保存（标题为title，没有时用流程组名称）
	 */
	private DWModel getOrCreateModel(String processGroupId, String title, int dwType, String categoryName) {
		// A cached model is returned unchanged, so the parameters only matter when the model is
		// first created.
		DWModel model = DWCache.getInstance().getModel(appId, processGroupId);
		if (model != null) {
			return model;
		}
		model = new DWModel();
		model.setAppId(appId);
		model.setProcessGroupId(processGroupId);
		// The title is used as the name only when the processGroupName field is empty.
		model.setProcessGroupName(UtilString.isEmpty(processGroupName) ? title : processGroupName);
		model.setCategoryName(categoryName == null ? "" : categoryName);
		// A negative type is stored as 1, and zero or positive values are kept: -1 gives 1, 0
		// stays 0.
		model.setDwType(dwType < 0 ? 1 : dwType);
		model.setProcessAdministrator(getContext().getUID());
		model.setCreateUser(getContext().getUID());
		model.setUpdateUser(getContext().getUID());
		TitleModel t = new TitleModel();
		// The text "undefined" counts as an empty title, so the label falls back to the name set
		// above.
		t.setLabel(UtilString.isEmpty(title) || "undefined".equals(title) ? model.getProcessGroupName() : title);
		model.setTitle(t);
		// create returns null on success and a message otherwise. The message is thrown as an
		// IllegalStateException, so no unsaved model is returned.
		String msg = AWSDWDaoFactory.createAwsDw().create(model);
		if (msg != null) {
			throw new IllegalStateException(msg);
		}
		// The model is read back from the cache so callers work on the stored instance, and the
		// inherited configUtil field is reset to null. If the cache still has nothing, the local
		// object is returned.
		dwModel = DWCache.getInstance().getModel(appId, processGroupId);
		configUtil = null;
		return dwModel == null ? model : dwModel;
	}

	/**
	 * 数据窗口设计主页面
	 */
	public String getDesign(String processGroupId, String title, int dwType, int dtt, String categoryName) {
		// Opening the designer for an unknown group creates and stores its model as a side effect.
		DWModel model = getOrCreateModel(processGroupId, title, dwType, categoryName);
		TitleModel t = model.getTitle();
		// A stored model without a title gets one named after the group, and it is saved at once
		// so later calls see it.
		if (t == null) {
			t = new TitleModel();
			t.setLabel(model.getProcessGroupName());
			model.setTitle(t);
			getConfigUtil(true).saveOrUpdateModel(model);
		}
		// If several views are flagged default, the last one wins. With none flagged the first
		// view is selected, and with no views the id stays empty.
		String defaultSelectedId = "";
		for (DataViewModel v : model.getDataView()) {
			if (v.getIsDefault()) {
				defaultSelectedId = v.getId();
			}
		}
		if (defaultSelectedId.length() == 0 && model.getDataView().size() > 0) {
			defaultSelectedId = model.getDataView().get(0).getId();
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("appId", appId);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("processGroupName", escapeHtml(model.getProcessGroupName()));
		macroLibraries.put("categoryName", escapeHtml(model.getCategoryName()));
		macroLibraries.put("dwType", model.getDwType());
		macroLibraries.put("dtt", dtt);
		macroLibraries.put("titleId", t.getId());
		macroLibraries.put("titleLabel", escapeHtml(t.getLabel()));
		macroLibraries.put("extendCode", escapeHtml(t.getExtendcode()));
		macroLibraries.put("defaultSelectedId", defaultSelectedId);
		// The page receives both the prebuilt list HTML, with defaultSelectedId marked selected,
		// and a JSON array of the same views.
		macroLibraries.put("viewList", getViewListHtml(model, defaultSelectedId));
		macroLibraries.put("views", getViewsJson(model).toString());
		macroLibraries.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID()));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.htm", macroLibraries);
	}

	/**
	 * Builds one JSON object per view, in model order. The layout is an empty string when a view
	 * has no layout, so the page never receives null there.
	 */
	private JSONArray getViewsJson(DWModel model) {
		JSONArray views = new JSONArray();
		for (DataViewModel v : model.getDataView()) {
			JSONObject jo = new JSONObject();
			jo.put("id", v.getId());
			jo.put("label", v.getLabel());
			jo.put("category", v.getCategory());
			jo.put("isDefault", v.getIsDefault());
			jo.put("orderIndex", v.getOrderIndex());
			jo.put("dwReportType", v.getDwReportType());
			jo.put("layout", v.getLayout() == null ? "" : v.getLayout().getClassname());
			views.add(jo);
		}
		return views;
	}

	/**
	 * Each li uses the view id both as its element id and as the openView argument, and it gets
	 * the selected class when its id equals selectedId. The id must be non-null, because equals is
	 * called on it.
	 */
	private String getViewListHtml(DWModel model, String selectedId) {
		StringBuilder sb = new StringBuilder();
		sb.append("<ul id='dwViewList' class='dw-view-list'>");
		for (DataViewModel v : model.getDataView()) {
			sb.append("<li class='dw-view").append(v.getId().equals(selectedId) ? " selected" : "").append("' id='").append(v.getId()).append("'");
			sb.append(" onclick=\"openView('").append(v.getId()).append("')\">");
			sb.append(escapeHtml(v.getLabel()));
			if (v.getIsDefault()) {
				sb.append(" <span class='dw-view-default'>(").append(I18nRes.findValue("_bpm.platform", "默认")).append(")</span>");
			}
			sb.append("</li>");
		}
		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * 新建视图的对话框：可选的视图分类和布局；dwViewId不为空时是复制该视图
	 */
	public String getDesignNew(String processGroupName, String dwViewId) {
		// Category and layout options come from the global configuration. When the configuration
		// or a map is missing, that option list stays empty.
		DWConfigModel config = DWGlobalConfigCache.getModel();
		StringBuilder categories = new StringBuilder();
		if (config != null && config.getViewcategory() != null) {
			for (Object o : config.getViewcategory().values()) {
				// The values are cast without a check, so the map must hold only
				// GlobalDataViewCategory entries.
				GlobalDataViewCategory c = (GlobalDataViewCategory) o;
				categories.append("<option value='").append(escapeHtml(c.getId())).append("'>").append(escapeHtml(I18nRes.findValue("_bpm.platform", c.getCategory()))).append("</option>");
			}
		}
		StringBuilder layouts = new StringBuilder();
		if (config != null && config.getLayouts() != null) {
			for (Object o : config.getLayouts().values()) {
				GlobalLayout l = (GlobalLayout) o;
				layouts.append("<option value='").append(escapeHtml(l.getClassname())).append("'>").append(escapeHtml(I18nRes.findValue("_bpm.platform", l.getLabel()))).append("</option>");
			}
		}
		String copyLabel = "";
		// Copy mode depends on finding the source view. A non-empty dwViewId that matches a view
		// gives the label source label, a dash and the localized copy suffix, and sets isCopy to
		// true. An unknown id leaves a plain new-view dialog.
		if (UtilString.isNotEmpty(dwViewId) && getConfigUtil() != null) {
			DataViewModel source = getConfigUtil().getViewModelById(dwViewId);
			if (source != null) {
				copyLabel = source.getLabel() + "-" + I18nRes.findValue("_bpm.platform", "副本");
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("appId", appId);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("processGroupName", escapeHtml(processGroupName));
		macroLibraries.put("dwViewId", escapeHtml(dwViewId));
		macroLibraries.put("isCopy", UtilString.isNotEmpty(copyLabel));
		macroLibraries.put("label", escapeHtml(copyLabel));
		macroLibraries.put("categoryOptions", categories.toString());
		macroLibraries.put("layoutOptions", layouts.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.new.htm", macroLibraries);
	}

	/**
	 * 报表视图的属性页面
	 */
	public String setReportModelProperties(String dwViewId) {
		// An unknown view id returns an error JSON string instead of a page, so callers receive
		// either HTML or JSON.
		DataViewModel view = getConfigUtil().getViewModelById(dwViewId);
		if (view == null) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "视图不存在")).toString();
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("appId", appId);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("processGroupName", escapeHtml(processGroupName));
		macroLibraries.put("dwViewId", dwViewId);
		macroLibraries.put("label", escapeHtml(view.getLabel()));
		macroLibraries.put("dwReportType", view.getDwReportType());
		// The stored settings go through JavascriptEscape.escape before they reach the template.
		// saveReportModelProperties stores them back exactly as they arrive.
		macroLibraries.put("reportSetting", JavascriptEscape.escape(view.getReportSetting()));
		macroLibraries.put("chartSetting", JavascriptEscape.escape(view.getChartSetting()));
		macroLibraries.put("dataParams", JavascriptEscape.escape(view.getDataParams()));
		macroLibraries.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID()));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.report.properties.htm", macroLibraries);
	}

	/**
	 * 保存报表视图的属性，params为 {"dwViewId","label","dwReportType","reportSetting","chartSetting","dataParams"}，
	 * 各设置按传来的（已转义的）原样保存
	 */
	public String saveReportModelProperties(String params) {
		// A property changes only when its key is present. The label must also be non-empty, so a
		// blank label keeps the old one.
		JSONObject jo = JSONObject.parseObject(params);
		String dwViewId = jo.getString("dwViewId");
		ConfigUtil cu = getConfigUtil(true);
		DataViewModel view = cu.getViewModelById(dwViewId);
		if (view == null) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "视图不存在")).toString();
		}
		if (UtilString.isNotEmpty(jo.getString("label"))) {
			view.setLabel(jo.getString("label"));
		}
		if (jo.containsKey("dwReportType")) {
			// getIntValue reads a present but null value as 0.
			view.setDwReportType(jo.getIntValue("dwReportType"));
		}
		if (jo.containsKey("reportSetting")) {
			view.setReportSetting(jo.getString("reportSetting"));
		}
		if (jo.containsKey("chartSetting")) {
			view.setChartSetting(jo.getString("chartSetting"));
		}
		if (jo.containsKey("dataParams")) {
			view.setDataParams(jo.getString("dataParams"));
		}
		// The view was changed in place inside the model, so saving the whole model persists it.
		DWModel model = cu.getAwsDwModel();
		model.setUpdateUser(getContext().getUID());
		String msg = cu.saveOrUpdateModel(model);
		if (msg != null) {
			return ResponseObject.newErrResponse(msg).toString();
		}
		return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", "保存成功")).toString();
	}

	/**
	 * 视图列表（JSON），ccId为当前选中的视图
	 */
	public String getDesignList(String ccId, String processGroupId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// The cache is read directly and no model is created here. An unknown group returns an
		// empty views array with no html and no selectedId.
		DWModel model = DWCache.getInstance().getModel(appId, processGroupId);
		if (model == null) {
			ro.put("views", new JSONArray());
			return ro.toString();
		}
		ro.put("views", getViewsJson(model));
		ro.put("selectedId", ccId);
		ro.put("html", getViewListHtml(model, ccId));
		return ro.toString();
	}

	/**
	 * 打开视图的某个设置页签
	 */
	public String getDesignZone(String processGroupName, int tabType, String dwViewId, String processGroupId) {
		// Any tab number not listed, including TAB_BASE, opens the base settings page. Each tab
		// builds a new helper for this request, and only the event tab goes through getInstance.
		switch (tabType) {
		case TAB_DATAGRID:
			return new DesignConfigDataGrid(getContext(), appId, processGroupName, processGroupId).getSettingWeb(dwViewId, processGroupId);
		case TAB_SEARCHER:
			return new DesignConfigSearcher(getContext(), appId, processGroupName, processGroupId).getSearcherConditons(dwViewId);
		case TAB_TOOLBAR:
			return new DesignConfigToolbar(getContext(), appId, processGroupName, processGroupId).getToolbarButtons(dwViewId);
		case TAB_EVENT:
			return DesignConfigEventTrigger.getInstance(getContext(), appId, processGroupName, processGroupId).getEventTrigger(dwViewId, processGroupName, processGroupId);
		case TAB_JSEVENT:
			return new DesignConfigJSEvent(getContext(), appId, processGroupName, processGroupId).getSettingWeb(dwViewId, processGroupName, processGroupId);
		case TAB_CHART:
			return new DesignConfigReport(getContext(), appId, dwViewId, processGroupId).getChartSettingWeb(dwViewId);
		default:
			return new DesignConfigBase(getContext(), appId, processGroupName, processGroupId).getSettingWeb(dwViewId, processGroupName, processGroupId);
		}
	}

	/**
	 * 保存数据窗口标题及其扩展代码
	 */
	public String saveDesignTitle(String titleId, String title, String extendCode) {
		ConfigUtil cu = getConfigUtil(true);
		DWModel model = cu.getAwsDwModel();
		TitleModel t = model.getTitle();
		if (t == null) {
			t = new TitleModel();
			model.setTitle(t);
		}
		// An empty titleId keeps the current id, so the id is not blanked.
		if (UtilString.isNotEmpty(titleId)) {
			t.setId(titleId);
		}
		// The label and extension code arrive JavaScript-escaped and are stored unescaped.
		// getDesign HTML-escapes them again when it shows them.
		t.setLabel(JavascriptEscape.unescape(title));
		t.setExtendcode(JavascriptEscape.unescape(extendCode));
		model.setUpdateUser(getContext().getUID());
		String msg = cu.saveOrUpdateModel(model);
		if (msg != null) {
			return ResponseObject.newErrResponse(msg).toString();
		}
		return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", "保存成功")).toString();
	}

	/**
	 * 新建视图（group为视图分类id），或复制dwViewId指定的视图；返回新视图的id
	 */
	public String saveDesignView(String label, String group, String processGroupName, boolean isCopy, String dwViewId, int dwReportType) {
		// The unescaped label must be non-empty and must not equal any existing view label exactly
		// (case-sensitive). Both checks run before anything is copied or created.
		label = JavascriptEscape.unescape(label);
		if (UtilString.isEmpty(label)) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "视图名称不能为空")).toString();
		}
		ConfigUtil cu = getConfigUtil(true);
		DWModel model = cu.getAwsDwModel();
		for (DataViewModel v : model.getDataView()) {
			if (label.equals(v.getLabel())) {
				return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "视图名称已经存在") + "[" + label + "]").toString();
			}
		}
		DataViewModel view;
		// A copy needs both isCopy and a non-empty dwViewId. Otherwise a new view is made even
		// when isCopy is true.
		if (isCopy && UtilString.isNotEmpty(dwViewId)) {
			DataViewModel source = cu.getViewModelById(dwViewId);
			if (source == null) {
				return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "视图不存在")).toString();
			}
			view = new DataViewModel();
			// After copyByDwViewId fills the new view, the implementation class is taken from the
			// source and the label is replaced with the new one.
			cu.copyByDwViewId(view, source, model, model, false);
			view.setImplClassName(source.getImplClassName());
			view.setLabel(label);
			// Unlike the else branch, the copied view is appended to the list here.
			model.getDataView().add(view);
		} else {
			view = newView(model, label, group, dwReportType);
		}
		// The order index is the new list size, so a view added to three existing ones gets 4.
		// orderSave later renumbers all views from 0.
		view.setOrderIndex(model.getDataView().size());
		view.setProcessGroupId(model.getProcessGroupId());
		model.setUpdateUser(getContext().getUID());
		String msg = cu.saveOrUpdateModel(model);
		if (msg != null) {
			return ResponseObject.newErrResponse(msg).toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", "保存成功"));
		// The new id and label are returned so the page can select the new view. createAndSaveDW
		// parses this same JSON.
		ro.put("dwViewId", view.getId());
		ro.put("label", view.getLabel());
		return ro.toString();
	}

	/**
	 * 新建一个空视图加入模型：分类决定视图的实现类，布局用全局配置的第一个布局；
	 * 模型中的第一个视图为默认视图
	 */
	private DataViewModel newView(DWModel model, String label, String group, int dwReportType) {
		// The new view is treated as already in the list: the default flag is true exactly when
		// the list now holds one view.
		DataViewModel view = model.addNewView();
		view.setLabel(label);
		// A report type of 0 or less becomes 1.
		view.setDwReportType(dwReportType <= 0 ? 1 : dwReportType);
		view.setIsDefault(model.getDataView().size() == 1);
		DWConfigModel config = DWGlobalConfigCache.getModel();
		GlobalDataViewCategory category = null;
		if (config != null && config.getViewcategory() != null) {
			for (Object o : config.getViewcategory().values()) {
				GlobalDataViewCategory c = (GlobalDataViewCategory) o;
				// group is compared against both the id and the category name of each category,
				// and the first match wins.
				if (c.getId().equals(group) || c.getCategory().equals(group)) {
					category = c;
					break;
				}
			}
		}
		// Without a match, the raw group text (empty for null) becomes the category and the
		// default class is used. For example, an unknown group "x" gives category "x" and
		// CommonDataView.
		view.setCategory(category == null ? (group == null ? "" : group) : category.getCategory());
		view.setImplClassName(category == null || UtilString.isEmpty(category.getImplclassname()) ? DEFAULT_VIEW_CLASS : category.getImplclassname());
		// The class is always DEFAULT_LAYOUT. The global list can only change the label, which
		// otherwise is the localized fallback.
		LayoutModel layout = new LayoutModel();
		layout.setClassname(DEFAULT_LAYOUT);
		layout.setLabel(I18nRes.findValue("_bpm.platform", "标准布局"));
		if (config != null && config.getLayouts() != null) {
			for (Object o : config.getLayouts().values()) {
				GlobalLayout l = (GlobalLayout) o;
				if (DEFAULT_LAYOUT.equals(l.getClassname())) {
					layout.setLabel(l.getLabel());
				}
			}
		}
		view.setLayout(layout);
		// Empty toolbar, searcher, nav tree and grid models are attached because saveDWAC and
		// other code read these parts without null checks.
		view.setToolbar(new ToolbarModel());
		view.setSearcher(new SearcherModel());
		view.setNavTree(new NavTreeModel());
		view.setDatagrid(new DataGridModel());
		return view;
	}

	/**
	 * 调整视图顺序：把selectDvId（或changeDivId）指定的视图移到位置dvindex（从0开始）；
	 * changeTarget为"default"时同时设为默认视图
	 */
	public String orderSave(String changeDivId, String changeTarget, String dvindex, String selectDvId) {
		ConfigUtil cu = getConfigUtil(true);
		DWModel model = cu.getAwsDwModel();
		// selectDvId takes precedence, and changeDivId is used only when selectDvId is empty.
		String moveId = UtilString.isEmpty(selectDvId) ? changeDivId : selectDvId;
		List<DataViewModel> views = model.getDataView();
		DataViewModel moving = null;
		// The loop has no break, so with duplicate ids the last match is the one that moves.
		for (DataViewModel v : views) {
			if (v.getId().equals(moveId)) {
				moving = v;
			}
		}
		if (moving == null) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "视图不存在")).toString();
		}
		int index;
		try {
			// dvindex must be non-null. A value that is not a number returns an error before the
			// list is touched.
			index = Integer.parseInt(dvindex.trim());
		} catch (NumberFormatException e) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "位置错误") + "[" + dvindex + "]").toString();
		}
		// The view is removed first, so the index is clamped against the shorter list. With 4
		// views, moving one to 9 gives min(9, 3) = 3, the end, and -2 gives 0.
		views.remove(moving);
		index = Math.max(0, Math.min(index, views.size()));
		views.add(index, moving);
		// Default flags are rewritten only when changeTarget is "default". Afterwards exactly the
		// moved view is the default.
		if ("default".equals(changeTarget)) {
			for (DataViewModel v : views) {
				v.setIsDefault(v == moving);
			}
		}
		// Every view is renumbered 0..n-1 in list order, so after a save orderIndex matches the
		// position.
		List<DataViewModel> ordered = new ArrayList<DataViewModel>(views);
		for (int i = 0; i < ordered.size(); i++) {
			ordered.get(i).setOrderIndex(i);
		}
		model.setUpdateUser(getContext().getUID());
		String msg = cu.saveOrUpdateModel(model);
		if (msg != null) {
			return ResponseObject.newErrResponse(msg).toString();
		}
		return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", "保存成功")).toString();
	}

	/**
	 * 一次建立数据窗口模型和它的第一个视图
	 */
	public String createAndSaveDW(String label, String group, String processGroupName, String processGroupId, int dwType, String categoryName, int dwReportType) {
		// Unlike getDesign, this returns an error for an existing model instead of reusing it.
		DWModel model = DWCache.getInstance().getModel(appId, processGroupId);
		if (model != null) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "数据窗口模型已经存在") + "[" + model.getProcessGroupName() + "]").toString();
		}
		// The fields are set first because getOrCreateModel reads the processGroupName field when
		// it names the model, and the later saves work from this object's state.
		this.processGroupName = processGroupName;
		this.processGroupId = processGroupId;
		model = getOrCreateModel(processGroupId, processGroupName, dwType, categoryName);
		// The first view is always a new view, never a copy. Its result JSON, error or not, is
		// enriched with the model's identity, so a failed view save still reports the model that
		// was created.
		String result = saveDesignView(label, group, processGroupName, false, "", dwReportType);
		JSONObject jo = JSONObject.parseObject(result);
		jo.put("processGroupId", processGroupId);
		jo.put("processGroupName", model.getProcessGroupName());
		jo.put("dwType", model.getDwType());
		jo.put("appId", appId);
		return jo.toString();
	}

	/**
	 * 保存组件的授权标识：type为view、button、condition、likecondition、column，
	 * dataViewId是视图id（type为view时即该视图），aboutTypeId是授权标识，写入组件的security
	 */
	public String saveDWAC(String processGroupId, String dataViewId, String aboutTypeId, String type) {
		ConfigUtil cu = getConfigUtil(true);
		DWModel model = cu.getAwsDwModel();
		// dataViewId may have the form "viewId|componentId". The text before the first bar is the
		// view and the rest is the component; "v1|b7" gives view v1 and component b7. Without a
		// bar, both are the whole value.
		String componentId = dataViewId;
		String viewId = dataViewId;
		if (dataViewId != null && dataViewId.indexOf("|") > -1) {
			viewId = dataViewId.substring(0, dataViewId.indexOf("|"));
			componentId = dataViewId.substring(dataViewId.indexOf("|") + 1);
		}
		DataViewModel view = cu.getViewModelById(viewId);
		if (view == null) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "视图不存在")).toString();
		}
		boolean found = false;
		// A null aboutTypeId clears the identifier by storing an empty string.
		String security = aboutTypeId == null ? "" : aboutTypeId;
		if ("view".equals(type)) {
			view.setSecurity(security);
			found = true;
		} else if ("button".equals(type)) {
			// The loop has no break, so every button with a matching id is updated.
			for (ButtonModel b : view.getToolbar().getButton()) {
				if (b.getId().equals(componentId)) {
					b.setSecurity(security);
					found = true;
				}
			}
		} else if ("condition".equals(type)) {
			for (ConditionModel c : view.getSearcher().getCondition()) {
				if (c.getId().equals(componentId)) {
					c.setSecurity(security);
					found = true;
				}
			}
		} else if ("likecondition".equals(type)) {
			for (LikeconditionModel c : view.getSearcher().getLikecondition()) {
				if (c.getId().equals(componentId)) {
					c.setSecurity(security);
					found = true;
				}
			}
		} else if ("column".equals(type)) {
			for (ColumnModel c : view.getDatagrid().getColumn()) {
				if (c.getId().equals(componentId)) {
					c.setSecurity(security);
					found = true;
				}
			}
		}
		// Unknown type values also end up here, because none of the branches set found.
		if (!found) {
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "组件不存在") + "[" + type + ":" + componentId + "]").toString();
		}
		model.setUpdateUser(getContext().getUID());
		String msg = cu.saveOrUpdateModel(model);
		if (msg != null) {
			return ResponseObject.newErrResponse(msg).toString();
		}
		return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", "保存成功")).toString();
	}
}
