/*
 * Renders a form's sub-table grid, bound to one business object (BO), as server-side HTML for the
 * desktop and mobile form engines. getWidget reads the header, width and height settings and
 * passes them to getWidgetHtml. getWidgetHtml collects the header from getTableHeadHtml, the rows
 * from getPageData, the pager from getTablePageHtml and the toolbar from getToolbar, then nests
 * them with getTableHtml. getPageData and getTableRowHtml load one page of BO rows, let an
 * optional FormGridFilterListener hide, restyle or unlink rows, and give each cell to
 * getColumnHtml and its UI component. Every query finds its rows by a bind id: the field-table
 * bind id when one is set, otherwise the process instance id.
 */
package com.evvalio.bpms.form.engine.buildform.pc.grid.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.grid.AbstFormGridBehavior;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarButtonModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.AbstFormItemSettingModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingCommonGridModel;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonGroupModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.ui.common.currency.FormUIComponentCurrencyImpl;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.PaginationIndex;
import com.evvalio.bpms.util.PaginationModel;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

/**
 * Renders the common (non-multicolumn) grid view. getGridId returns "CommonGrid", and getTableHtml
 * compares it with that literal, so a subclass that overrides getGridId also loses the scrolling
 * wrapper div.
 */
public class RuntimeBuildGridCommonImpl extends AbstFormGridBehavior {
	public RuntimeBuildGridCommonImpl(FormEngineContext context) {
		super(context);
	}

	@Override
	public String getWidget(FormEngineContext context, FormItemModel formItemModel) {
		// 是否移动设备
		boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(context.getUserContext());
		// On a mobile device the header, width and height settings are ignored and passed as empty
		// strings. getWidgetHtml then forces the width to "100%".
		if (isMobile) { // 移动端
			return getWidgetHtml(context, formItemModel, "", "", "");
		}
		// The cast assumes the item's setting model is the common-grid type. Any other setting
		// type throws ClassCastException here.
		FormItemSettingCommonGridModel setting = (FormItemSettingCommonGridModel) FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		String customHeaderHtml = setting.getHeaderHtml();
		String tableWidthSetting = setting.getWidth();
		String height = setting.getHeight();
		return getWidgetHtml(context, formItemModel, customHeaderHtml, tableWidthSetting, height);
	}

	/**
	 * Builds the whole grid. The width string is chosen in this order: a mobile device always gets
	 * "100%"; an empty setting gives the summed column width in px; a setting ending in "%" is
	 * used as is; any other setting gets "px" appended. For example, "80%" stays "80%", "600"
	 * becomes "600px", and an empty setting with displayed columns of 120 and 80 becomes "300px".
	 */
	protected String getWidgetHtml(FormEngineContext context, FormItemModel formItemModel, String customHeaderHtml, String tableWidthSetting, String height) {
		UserContext uc = context.getUserContext();
		// 是否移动设备
		boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(context.getUserContext());
		String width = "";
		StringBuilder headHtml = new StringBuilder();
		StringBuilder bodyHtml = new StringBuilder();
		StringBuilder pageHtml = new StringBuilder();

		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);

		String gridId = getGridId();
		AbstFormItemSettingModel setting = FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);

		// 根据权限设置的条目显示策略
		List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(context, formItemModel, boItemList);
		// Computed before the mobile override, so it only matters when the configured width is
		// empty on a non-mobile device.
		int tableWidth = this.getTableWidth(boItemList, displayPolicy);
		if (isMobile) {
			tableWidthSetting = "100%";
		}
		StringBuilder tableHtml = new StringBuilder();
		if (UtilString.isEmpty(tableWidthSetting)) {
			width = String.valueOf(tableWidth) + "px";
		} else {
			if (tableWidthSetting.endsWith("%")) {
				width = tableWidthSetting;
			} else {
				width = tableWidthSetting + "px";
			}
		}
		
		// The header is skipped for mobile clients (uc.isMobileClient). This check is separate
		// from the isMobileDevice detection used for the width, so the two can differ.
		if (!uc.isMobileClient()) {// 电脑端
			headHtml.append(getTableHeadHtml(context, formItemModel, formModel, boItemList, displayPolicy, customHeaderHtml));
		}
		// The appended body holds the row markup, an optional summary row and the hidden PageLimit
		// and TotalCount inputs. The client script below reads them.
		bodyHtml.append(getPageData(context, formItemModel)); // 处理分页数据
		if (!uc.isMobileClient()) {
			// The check-all visibility script runs on document ready so that the row checkboxes
			// already exist when it inspects them.
			bodyHtml.append("<script>");
			bodyHtml.append("jQuery(document).ready(function() {");
			bodyHtml.append(Html.toCallJS("AWSCommonGrid.checkHideCheckAll", new Object[] { formItemModel.getId() }));
			bodyHtml.append("});");
			bodyHtml.append("</script>");
		}
		// The multicolumn render type gets no pager, because getPageData loads gridMaxPageSize
		// rows at once for it.
		if (!setting.getRenderType().equals("multicolumn")) {
			pageHtml.append(getTablePageHtml(context, formItemModel, boModel));
		}
		// An empty string comes back when there are no buttons, and getTableHtml then leaves out
		// the toolbar row.
		String toolbar = getToolbar(boModel, formItemModel, "common");
		tableHtml.append(getTableHtml(formItemModel, boModel, headHtml, bodyHtml, pageHtml, toolbar, tableWidthSetting, width, height, gridId, setting));
		// The open mode is written as a hidden input named "OpenMode-<itemId>" so the client knows
		// how rows are opened.
		Map<String, Object> hidden = new HashMap<String, Object>();
		hidden.put("OpenMode-" + formItemModel.getId(), setting.getGridOpenMode());
		tableHtml.append(FormEngineHelper.getInstance().getHiddenHtml(hidden));
		return tableHtml.toString();
	}

	/**
	 * Starts from a fixed base of 100 and adds the column width of each BO item whose name is in
	 * the display policy. Hidden fields add nothing. For example, displayed widths of 120 and 80
	 * give 300.
	 */
	protected int getTableWidth(List<BOItemModel> boItemList, List<String> displayPolicy) {
		int tableWidth = 100;
		for (int i = 0, size = boItemList.size(); i < size; i++) {
			BOItemModel model = boItemList.get(i);
			if (displayPolicy.contains(model.getName())) {
				tableWidth += model.getColumnWidth();
			}
		}
		return tableWidth;
	}

	/**
	 * Used in the element ids "AWS-<gridId>-..." and compared with "CommonGrid" in getTableHtml.
	 */
	protected String getGridId() {
		return "CommonGrid";
	}

	/**
	 * Header sources are chosen in this order: HTML from the filter listener, then the configured
	 * custom header, then the default header generated from the display policy. The listener HTML
	 * is escaped first because every custom header then goes through the same unescape step.
	 */
	protected String getTableHeadHtml(FormEngineContext context, FormItemModel formItemModel, FormModel formModel, List<BOItemModel> boItemList, List<String> displayPolicy, String customHeaderHtml) {
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(getContext(), boModel, formItemModel);
		StringBuilder headHtml = new StringBuilder();
		// 是否移动设备
		boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(getContext().getUserContext());
		String css = "";
		// s caps how many data columns get a header. A mobile device gets exactly one, matching
		// the single cell per row in getTableRowHtml.
		int s = displayPolicy.size();
		if (isMobile) {
			// 移动端表头只显示一列
			s = 1;
			css = "style='white-space: nowrap;'";
		}
		String eventCustomHeaderHtml = "";
		if (filterAdapter != null) {
			eventCustomHeaderHtml = filterAdapter.getCustomeTableHeaderHtml(getContext().getProcessExecutionContext(), formItemModel, displayPolicy);
		}

		// A non-empty listener header replaces the configured customHeaderHtml entirely.
		if (!UtilString.isEmpty(eventCustomHeaderHtml)) {
			customHeaderHtml = JavascriptEscape.escape(eventCustomHeaderHtml);
		}
		if (!UtilString.isEmpty(customHeaderHtml)) {
			customHeaderHtml = JavascriptEscape.unescape(customHeaderHtml);
			// Every occurrence of the literal placeholder [#FormItemId] is replaced with this
			// item's id. The brackets and # are escaped because replaceAll takes a regex.
			customHeaderHtml = customHeaderHtml.replaceAll("\\[\\#FormItemId\\]", formItemModel.getId());
			headHtml.append(customHeaderHtml);
		} else {
			// 自定义表头为空时处理服务器展现的默认表头
			if (!formItemModel.isHiddenHead()) {
				UserContext con = this.getContext().getUserContext();
				// Falls back to "cn" as the language for the index title when there is no user
				// context.
				String language = "cn";
				if (con != null) {
					language = con.getLanguage();
				}
				headHtml.append("<tr>");
				headHtml.append("<th align='center'" + css + " width='50' style='max-width:50px;'>" + I18nRes.findValue("_bpm.portal", language, "序号") + "</th>").append("\n"); // 序号
				// The checkbox column header is always emitted. It holds a check-all box only when
				// rows can be removed; otherwise it is an empty cell, so the columns stay aligned
				// with the per-row checkbox cells.
				if (isRemove(getContext(), formModel, formItemModel)) {
					headHtml.append("<th align='center' width='30' style='max-width:30px;' class='checkboxcolumn'><input type='checkbox' class='awsui-checkbox check-all' id='check-all-").append(formItemModel.getId()).append("'");
					headHtml.append(" ").append(getCallBackFn(formItemModel.getId()));
					headHtml.append(" group='").append(formItemModel.getId()).append("'/></th>").append("\n"); // 全选/取消 checkbox
				} else {
					headHtml.append("<th align='center' width='30' style='max-width:30px;' class='checkboxcolumn'></th>").append("\n");
				}
			}
			// The required marker is only added when the task is not read-only, so read-only forms
			// show plain titles.
			boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context, context.getFormModel(), context.getBoModel().getName());
			// 默认生成表格所有列
			for (int i = 0, size = s; i < size; i++) {
				String fieldName = displayPolicy.get(i);
				BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
				// With a hidden head the loop still runs but appends nothing, which leaves
				// headHtml empty and lets getTableHtml drop the thead.
				if (!formItemModel.isHiddenHead()) {// 如果隐藏表头列则不进行拼接校验
					headHtml.append("<th width='" + model.getColumnWidth() + "'>");
					String title = FormEngineHelper.getInstance().getFieldTitle(getContext(), model);
					if (!readonly) {
						// Fields that are not nullable have their title wrapped in the required
						// span.
						if (!model.isNullable()) { // 必填标注
							title = "<span class=\"table-header-required\">" + title + "</span>";
						}
					}
					headHtml.append(title);
					headHtml.append("</th>").append("\n");
				}
			}

			if (!formItemModel.isHiddenHead()) {
				headHtml.append("</tr>");
			}
		}
		return headHtml.toString();
	}

	/**
	 * Produces an outer table with id "AWS-<gridId>-Zone-<itemId>" and an optional title row. Its
	 * single cell holds an inner table with up to three rows: toolbar, content and pagination. The
	 * BO name and id are written as attributes for client scripts.
	 */
	private String getTableHtml(FormItemModel formItemModel, BOModel boModel, StringBuilder headHtml, StringBuilder rowHtml, StringBuilder pageHtml, String toolbar, String tableWidthSetting, String width, String height, String gridId, AbstFormItemSettingModel setting) {
		StringBuilder sizeCss = new StringBuilder();
		// A width of exactly "0px" (a setting of "0") leaves the width out of sizeCss.
		if (!width.equals("0px")) {
			sizeCss.append("width:").append(width).append(";"); // 设置表格宽度
		}
		StringBuilder tableHtml = new StringBuilder();
		tableHtml.append("\n<!--AWS ").append(gridId).append(" Zone-->\n");
		tableHtml.append("<table id='AWS-").append(gridId).append("-Zone-").append(formItemModel.getId()).append("' commongrid='commongrid' bodefname='").append(boModel.getName()).append("' bodefid='").append(boModel.getId()).append("' formitemid='").append(formItemModel.getId()).append("'").append(getContext().getUserContext().isMobileClient() ? "" : " class='table table-bordered aws-form-common-grid'").append(" style='width: 100% !important;'").append(">\n");
		if (setting.isDisplayTitle() && !getContext().getUserContext().isMobileClient()) {// 网页版
			tableHtml.append("<tr id='TitleContent-").append(formItemModel.getId()).append("'>\n");
			tableHtml.append("<td class='form-commongrid-toolbar-title'>\n");
			tableHtml.append(boModel.getTitleI18N());
			tableHtml.append("</td>\n");
			tableHtml.append("</tr>\n");
		}
		tableHtml.append("<tr>\n");
		tableHtml.append("<td style='padding:0px;'>\n");
		tableHtml.append("<table ").append("id='AWS-").append(gridId).append("-").append(formItemModel.getId()).append("'").append(" border='0' cellspacing='0' cellpadding='0'");
		// The width passed from getWidgetHtml is never empty, so widthType is always 'fixed' here.
		// heightType depends on whether a height was configured.
		if (!UtilString.isEmpty(height)) {
			tableHtml.append(" heightType='fixed'");
		} else {
			tableHtml.append(" heightType='auto'");
		}
		if (!UtilString.isEmpty(width)) {
			tableHtml.append(" widthType='fixed'");
		} else {
			tableHtml.append(" widthType='auto'");
		}
		// Percentage widths go on this inner table as style. Fixed widths go on the scrolling div
		// below instead; the two paths never apply together.
		tableHtml.append(tableWidthSetting.endsWith("%") ? (" style='" + sizeCss + "'") : "").append(">\n"); // 设置表格宽度
		tableHtml.append("<tbody>\n");
		// The toolbar row is emitted only when getToolbar returned markup. Mobile clients get a
		// separator row before it and a mobile toolbar class.
		if (UtilString.isNotEmpty(toolbar)) {
			// 仅移动端显示
			if (getContext().getUserContext().isMobileClient()) {
				tableHtml.append("<tr><td class='form-grid-mobile-separator'></td></tr>");
			}
			tableHtml.append("<tr id='ToolBarContent-").append(formItemModel.getId()).append("'");
			if (getContext().getUserContext().isMobileClient()) {
				tableHtml.append(" class='form-grid-mobile-common-toolbar'");
			}
			tableHtml.append("><td>");
			tableHtml.append(toolbar);
			tableHtml.append("</td></tr>\n");
		}
		tableHtml.append("<tr><td>\n");
		// 内容
		String id = "GridContent-" + formItemModel.getId();
		// For a fixed width, the common grid wraps the content table in a div with overflow:auto.
		// The div width gets "px" unless the setting already ends in px (any case), so "600"
		// becomes "600px". A height ending in "%" is kept as is; any other height gets "px".
		if (!tableWidthSetting.endsWith("%")) {// 不是百分号结尾，即不是自适应宽度,需要多包装一个div来解决表头和内容对不齐的问题
			if (getGridId().equals("CommonGrid")) {// 普通视图
				tableHtml.append("<div id='").append(id).append("-Div' style='overflow:auto;");
				tableHtml.append("width:").append(tableWidthSetting.toLowerCase().endsWith("px") ? tableWidthSetting : (tableWidthSetting + "px")).append(";");
				if (!UtilString.isEmpty(height)) {
					if (height.endsWith("%")) {
						tableHtml.append("height:").append(height).append(";");
					} else {
						tableHtml.append("height:").append(height).append("px;");
					}
				}
				tableHtml.append("'>");
				// table-layout:fixed must be added to sizeCss before it is written onto the
				// content table below. On this path sizeCss has not been used yet.
				sizeCss.append("table-layout:fixed;");
			}
		}
		// A grid style of "bordered" selects table-bordered; any other value selects table-thin.
		// Mobile clients get no table classes at all.
		String gridStyle = setting.getGridStyle();
		String gridCss = "table-thin";
		if (gridStyle.equals("bordered")) {
			gridCss = "table-bordered";
		}
		String css = "";
		if (!getContext().getUserContext().isMobileClient()) { // 网页端
			css = "table " + gridCss + " table-striped table-hover table-condensed";
		}
		tableHtml.append("<table id='").append(id).append("' class='").append(css).append("' style='").append(sizeCss).append("'>\n"); // 设置表格宽度
		// The thead is left out when the header HTML is empty, which happens for mobile clients
		// and for hidden heads.
		if (!UtilString.isEmpty(headHtml)) {
			tableHtml.append("<thead>").append(headHtml).append("</thead>\n");
		}
		tableHtml.append("<tbody>").append(rowHtml).append("</tbody>\n");
		tableHtml.append("</table>\n");
		// These conditions mirror the ones that opened the div, so the div is closed and
		// setGridTableWidth is called only when the div exists.
		if (!tableWidthSetting.endsWith("%")) {
			if (getGridId().equals("CommonGrid")) {// 普通视图
				tableHtml.append("</div>");
				// 动态设置表格列宽不能超过自适应的宽度
				tableHtml.append("<script>").append(Html.toCallJS("AWSCommonGrid.setGridTableWidth", new Object[] { formItemModel.getId(), Html.toJSObj("true") })).append("</script>");
			}
		}
		tableHtml.append("</td></tr>");
		// 分页
		tableHtml.append("<tr id='PaginationContent-").append(formItemModel.getId()).append("'");
		tableHtml.append(UtilString.isEmpty(pageHtml) ? " style='display:none;'" : "").append("><td height='40px'>");
		tableHtml.append(pageHtml);
		tableHtml.append("</td></tr>\n");
		tableHtml.append("</tbody>\n");
		tableHtml.append("</table>\n\n");
		tableHtml.append("</td>\n");
		tableHtml.append("</tr>\n");
		tableHtml.append("</table>\n\n");
		return tableHtml.toString();
	}

	/**
	 * 按照分页对表格刷新
	 */
	@Override
	public String getPageData(FormEngineContext context, FormItemModel formItemModel) {
		// Rows are bound to the field-table bind id when one is set, otherwise to the process
		// instance id. isDetail comes from the "isDetail" extend parameter and defaults to false
		// when the parameter is absent.
		String fieldTableBindId = getFieldTableBindId(context);
		boolean isDetail = false;
		if (context.getExtendParams().containsKey("isDetail")) {
			isDetail = Boolean.valueOf(context.getExtendParams().get("isDetail").toString());
		}
		String bindId = "";
		if (UtilString.isEmpty(fieldTableBindId)) {
			bindId = context.getProcessExecutionContext().getProcessInstance().getId();
		} else {
			bindId = fieldTableBindId;
		}
		AbstFormItemSettingModel setting = FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		StringBuilder bodyHtml = new StringBuilder();
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
		FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(context, boModel, formItemModel);
		List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(context, formItemModel, boItemList);
		// The sort order comes from the listener's orderByStatement when that is non-null and
		// non-empty, otherwise from the form item's order-by.
		String diyOrderByStatement = null;
		FormGridRowLookAndFeel diyRowLookAndFeel = null;
		if (filterAdapter != null) {
			diyOrderByStatement = filterAdapter.orderByStatement(context.getProcessExecutionContext());
		}
		if (diyOrderByStatement == null || diyOrderByStatement.equals("")) {
			diyOrderByStatement = formItemModel.getOrderBy();
		}
		int gridMaxPageSize = getGridMaxPageSize();
		// A page limit of 0 means gridMaxPageSize. The multicolumn view and mobile devices always
		// use gridMaxPageSize, so they show every row up to that cap on one page.
		int limit = formItemModel.getPageLimit() == 0 ? gridMaxPageSize : formItemModel.getPageLimit();
		if (setting.getRenderType().equals("multicolumn")) {
			limit = gridMaxPageSize;
		}
		if (FormEngineHelper.getInstance().isMobileDevice(context.getUserContext())) {// 移动端获取所有行数据
			limit = gridMaxPageSize;
		}
		long totalRecordNum = 0;
		// The total is counted over all rows for the bind id when there is no filter condition,
		// and through the filtered count when "gridFilterCondition" is set. It feeds the hidden
		// TotalCount input.
		if (context.getExtendParams().get("gridFilterCondition") == null || StringUtil.isEmpty((String) context.getExtendParams().get("gridFilterCondition"))) {
			totalRecordNum = SDK.getBOAPI().query(boModel.getName(), false).bindId(bindId).count();
		} else {
			if (context.getExtendParams().get("gridFilterCondition") != null && StringUtil.isNotEmpty((String) context.getExtendParams().get("gridFilterCondition"))) {
				totalRecordNum = FormEngineHelper.getInstance().getBOQueryDataCount(boModel.getName(), bindId, (String) context.getExtendParams().get("gridFilterCondition"));
			}
		}
		// 当前页
		int currentPage = context.getCurrentPage();
		// 起始记录
		int start = (currentPage - 1) * limit;
		List<BO> boDatas = new ArrayList<BO>();
		// A null filter condition selects the unfiltered query; any non-null value, even an empty
		// string, is passed to the filtered overload.
		if (context.getExtendParams().get("gridFilterCondition") == null) {
			boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId, diyOrderByStatement, start, limit);
		} else {
			boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId, diyOrderByStatement, start, limit, (String) context.getExtendParams().get("gridFilterCondition"));
		}

		// Each loaded row is checked against its stored hash. A mismatch adds a warning naming the
		// 1-based row number, but the row is still rendered.
		for (int i = 0; i < boDatas.size(); i++) {
			if (!FormEngineHelper.getInstance().compareHash(boModel, boDatas.get(i))) {
				context.getProcessExecutionContext().addAlertMessageWarn(boModel.getName(), boModel.getTitle() + "第" + (i+1) +"行关键数据被篡改。");
			}
		}
		int rowIndex = 0;
		String eventStart = "";
		String eventEnd = "";
		// One connection serves the whole page. It is passed to the listener as the "$CONNECTION"
		// parameter before every acceptRowData call and closed in finally even if rendering fails.
		Connection conn = null;
		try {
			conn = DBSql.open();
			for (BO data : boDatas) {
				// rowIndex counts only displayed rows, because hidden rows undo their increment.
				// For example, with rows A, B and C where B is hidden, A is numbered 1 and C is
				// numbered 2. The break stops after limit displayed rows.
				rowIndex++;
				if (rowIndex > limit) {
					break;
				}
				String id = data.getId();
				if (filterAdapter != null) {
					context.getProcessExecutionContext().setParameter("$CONNECTION", conn);
					diyRowLookAndFeel = filterAdapter.acceptRowData(context.getProcessExecutionContext(), boItemList, data);
				}
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isDisplay()) {// 不显示行数据
					rowIndex--;
					continue;
				}
				String rowCss = "";

				// CSS from the listener is copied into every cell's attribute text in
				// getTableRowHtml; an empty or null value adds nothing.
				if (diyRowLookAndFeel != null && diyRowLookAndFeel.getCellCSS() != null && !diyRowLookAndFeel.getCellCSS().equals("")) {
					rowCss = diyRowLookAndFeel.getCellCSS();
				}
				String openMode = setting.getGridOpenMode();
				String args1 = "";
				String args2 = "";

				// The "dialog" open mode passes the dialog width and height to openRowData. Any
				// other mode passes the side width and side mode in the same two slots.
				if (openMode.equals("dialog")) {
					args1 = setting.getDlgWidth();
					args2 = setting.getDlgHeight();
				} else {
					args1 = setting.getGridSideWidth();
					args2 = setting.getGridSideMode();
				}
				// The sixth argument is the row's own id when no field-table bind id exists,
				// otherwise the bind id. isDetail is passed through to the client.
				String click = Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowData", new Object[] { formItemModel.getId(), id, args1, args2, openMode, "".equals(fieldTableBindId) ? id : fieldTableBindId, isDetail });
				eventStart = "<a href='javascript:void(0)'" + click + ">";
				eventEnd = "</a>";
				// A listener result with isLink false renders the row without the clickable
				// anchor.
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isLink()) {// 行数据不能够点击
					eventStart = "";
					eventEnd = "";
				}
				bodyHtml.append(getTableRowHtml(formItemModel, boItemList, data, displayPolicy, setting, rowCss, eventStart, eventEnd, rowIndex, diyRowLookAndFeel));
			}
		} finally {
			DBSql.close(conn);
		}
		// The summary render type is read from the item's grid setting JSON. When that JSON is
		// null the type stays "", and getSummaryHtml then returns nothing, since it only handles
		// "common".
		boolean isFormDataSummary = FormEngineHelper.getInstance().isFormItemDataSummary(formItemModel);
		if (isFormDataSummary) {
			StringBuilder summaryHtml = new StringBuilder();
			String renderType = "";
			JSONObject gridSetting = JSONObject.parseObject(formItemModel.getGridSetting());
			if (gridSetting != null) {
				renderType = gridSetting.getString("renderType");
			}
			summaryHtml.append(getSummaryHtml(context, formItemModel, renderType));
			bodyHtml.append(summaryHtml);
		}
		// The client uses these hidden values for paging. PageLimit reflects the effective limit
		// after the multicolumn and mobile overrides.
		bodyHtml.append("<input type='hidden' id='PageLimit-").append(formItemModel.getId()).append("' name='PageLimit-").append(formItemModel.getId()).append("' value='").append(limit).append("'/>\n");
		bodyHtml.append("<input type='hidden' id='TotalCount-").append(formItemModel.getId()).append("' name='TotalCount-").append(formItemModel.getId()).append("' value='").append(totalRecordNum).append("'/>\n");
		return bodyHtml.toString();
	}

	/**
	 * 返回表格行是否可以删除
	 * 
	 * @param context
	 * @param formModel
	 * @param formItemModel
	 */
	public boolean isRemove(FormEngineContext context, FormModel formModel, FormItemModel formItemModel) {
		// Rows are removable when the process instance is not started, or when the user task
		// allows data removal for this item and openState is 1. In both cases openState must be
		// neither 2 nor 8. isAdHocModify grants removal regardless of these conditions.
		boolean remove = ((!context.getProcessExecutionContext().getProcessInstance().isStart()) || (FormEngineHelper.getInstance().isFormItemDataRemove(context.getUserTaskModel(), formModel, formItemModel.getId()) && context.getOpenState() == 1)) && (context.getOpenState() != 2 && context.getOpenState() != 8);
		return remove || FormEngineHelper.getInstance().isAdHocModify(context);
	}

	/**
	 * Builds one <tr>. Desktop clients get the index cell and the checkbox cell, then come the
	 * data cells. rowCss is raw attribute text appended inside each td tag, not a class name.
	 */
	public String getTableRowHtml(FormItemModel formItemModel, List<BOItemModel> boItemList, BO data, List<String> displayPolicy, AbstFormItemSettingModel setting, String rowCss, String eventStart, String eventEnd, int rowIndex, FormGridRowLookAndFeel diyRowLookAndFeel) {
		FormEngineContext context = this.getContext();
		UserContext uc = context.getUserContext();
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		String id = data.getId();
		StringBuilder bodyHtml = new StringBuilder();
		bodyHtml.append("<tr>");
		if (!uc.isMobileClient()) {
			bodyHtml.append("<td align='center' nowrap='nowrap'>"); // 行序号
			bodyHtml.append(rowIndex);
			bodyHtml.append("</td>\n");
		}
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context, context.getFormModel(), context.getBoModel().getName());
		// 电脑端显示checkbox选择列
		if (!uc.isMobileClient()) {
			bodyHtml.append("<td align='center' class='checkboxcolumn'").append(rowCss).append(">");
			// A listener result with isRemove false shows a blank cell instead of a checkbox.
			// Otherwise the checkbox appears only when isRemove allows it, and its id and value
			// are the row's BO id.
			if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isRemove()) { // 行按钮
				bodyHtml.append("&nbsp;");
			} else {
				if (isRemove(context, formModel, formItemModel)) { // checkbox
					bodyHtml.append("<input type='checkbox' class='awsui-checkbox'").append(" rowcheckbox='true'").append(" group='").append(formItemModel.getId()).append("'");
					bodyHtml.append(" ").append(getCallBackFn(formItemModel.getId()));
					bodyHtml.append(" id='").append(id).append("' value='").append(id).append("'/>");
				}
			}
			bodyHtml.append("</td>");
		}
		// For mobile clients the grid control JSON may hold a mobileGridRowDisplay template. Every
		// [fieldName] placeholder, all occurrences, is replaced by that field's grid display HTML.
		// The field value is escaped first, and the raw value is kept when there is no UI
		// component.
		JSONObject json = FormEngineHelper.getInstance().getGridControl(formItemModel);
		// 判断是否是移动客户端，如果是移动端，设计时处理mobileGridRowDisplay字段的情况下，进行json转换操作
		String mobileGridRowDisplay = "";
		if (uc.isMobileClient() && json != null) {
			mobileGridRowDisplay = json.getString("mobileGridRowDisplay");
			if (!UtilString.isEmpty(mobileGridRowDisplay)) {
				// 将mobileGridRowDisplay字段的值转换成相应的html代码
				for (BOItemModel model : boItemList) {
					// 如果包含该boItem则将其替换
					if (mobileGridRowDisplay.contains("[" + model.getName() + "]")) {
						String val = data.getString(model.getName());
						val = convertHtmlTag(model.getComponentId(), val);
						String displayVal = val;
						UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(getContext(), formItemModel, model, data != null ? data.getId() : "", val, "");
						uiContext.getExtendParams().put("BO", data);
						// 获取相对应组件
						UIComponent ui = FormUIManager.getInstance(model, val);
						if (ui != null) {
							displayVal = ui.getGridDisplayHtmlValue(uiContext, readonly, "", "");
						}
						mobileGridRowDisplay = mobileGridRowDisplay.replace("[" + model.getName() + "]", displayVal);
					}
				}
			}
		}
		// Each row opens its own connection for getColumnHtml. Any exception is printed, and the
		// row is still closed with </tr>, so it may hold fewer cells than the header.
		Connection conn = null;
		try {
			conn = DBSql.open();
			for (int i = 0; i < displayPolicy.size(); i++) {
				String fieldName = displayPolicy.get(i);
				BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
				// 是否移动设备
				if (FormEngineHelper.getInstance().isMobileDevice(getContext().getUserContext())) {
					// 移动端只显示一列
					if (i > 0) {
						break;
					}
				}
				String columnWidth = model.getColumnWidth() + "";
				if (FormEngineHelper.getInstance().isMobileDevice(getContext().getUserContext())) {
					columnWidth = "100%";
				}
				// 针对附件组件第二行开始附件展示避免单元格一半显示附件的问题
				if (model.getComponentId().equals("AWSUI.File")) {
					rowCss = rowCss + " valign=\"top\"";
				}
				String align = "";
				if (!uc.isMobileClient()) {// 如果是pc端
					align = "align='" + FormEngineHelper.getInstance().getBOItemAlign(model) + "' ";
				}
				bodyHtml.append("<td " + align + "").append(rowCss).append(uc.isMobileClient() ? " class='form-grid-mobile-common-row'" : "").append(" width=").append(columnWidth).append('>');
				// Removes the anchor prefix from eventStart and then its trailing ">" so the click
				// handler can sit on a span. eventStart and eventEnd are then cleared, so only the
				// first cell of a mobile-client row gets the tap span and arrow.
				String onclick = eventStart.replace("<a href='javascript:void(0)' ", "");
				if (uc.isMobileClient() && !UtilString.isEmpty(onclick)) {
					onclick = onclick.substring(0, onclick.length() - 1);
					eventStart = "";
					eventEnd = "";
					bodyHtml.append("<span class='form-grid-mobile-common-tap'").append(" ").append(onclick).append(">");
				}
				// When a mobile template exists it replaces the per-column HTML in each cell.
				if (uc.isMobileClient() && !UtilString.isEmpty(mobileGridRowDisplay)) {
					bodyHtml.append(mobileGridRowDisplay);
				} else {
					bodyHtml.append(getColumnHtml(formItemModel, model, boItemList, data, eventStart, eventEnd, conn));
				}
				if (uc.isMobileClient() && !UtilString.isEmpty(onclick)) {
					bodyHtml.append("</span>");
					bodyHtml.append("<span class='form-mobile-right-arrow'></span>");
				}
				bodyHtml.append("</td>\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
		bodyHtml.append("</tr>\n");
		return bodyHtml.toString();
	}

	/**
	 * 获布局的表格列内容
	 * 
	 * @param formItemModel
	 * @param boItemModel
	 * @param boItemList
	 * @param data
	 * @param eventStart
	 * @param eventEnd
	 * @param conn
	 */
	public String getColumnHtml(FormItemModel formItemModel, BOItemModel boItemModel, List<BOItemModel> boItemList, BO data, String eventStart, String eventEnd, Connection conn) {
		// Returns "" for a null field model. In detail mode (isDetail true) the row link is
		// removed so the cell is plain. A component setting that is empty or the literal "\"\""
		// leaves json empty.
		String appId = this.getContext().getProcessDefinition().getAppId();
		StringBuilder html = new StringBuilder();
		if (boItemModel == null) {
			return "";
		}
		if (getContext().getExtendParams().containsKey("isDetail")) {
			boolean isDetail = Boolean.valueOf(getContext().getExtendParams().get("isDetail").toString());
			if (isDetail) {
				eventStart = "";
				eventEnd = "";
			}
		}
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyState(getContext(), getContext().getFormModel());
		String currentData = data.getString(boItemModel.getName());
		String componentId = boItemModel.getComponentId();
		String config = boItemModel.getComponentSetting();
		JSONObject json = new JSONObject();
		if (!UtilString.isEmpty(config) && !config.equals("\"\"")) {
			json = UtilSerialize.parseObject(config);
		}
		String dictKey = "";
		// 转换数据源
		if (componentId.equals("AWSUI.ComboBox") || componentId.equals("AWSUI.RadioGroups") || componentId.equals("AWSUI.CheckboxGroups") || componentId.equals("AWSUI.TreeDictionary")) {
			if (json.getString("dataType").equals("dictKey")) {
				dictKey = json.getString("dictKey");
				currentData = UIDictUtil.getDictValueByKV(appId, dictKey, currentData, this.getContext().getUserContext().getLanguage());
			}
		}

		// The value is escaped before any component sees it, except for the time, address and file
		// components.
		currentData = convertHtmlTag(componentId, currentData);
		BOItemModel itemCopy = new BOItemModel();
		itemCopy.setModel(boItemModel);
		FormEngineHelper.getInstance().customBoItemModel(this.getContext(), itemCopy.getId(), boItemModel);
		// The UI context and component are built from itemCopy, not from boItemModel. The shared
		// connection and the row BO are made available to the component through the "conn" and
		// "BO" extend parameters.
		UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(getContext(), formItemModel, itemCopy, data != null ? data.getId() : "", currentData, "");
		uiContext.getExtendParams().put("conn", conn);
		uiContext.getExtendParams().put("BO", data);
		// 获取相对应组件
		UIComponent ui = FormUIManager.getInstance(itemCopy, currentData);
		if (ui != null) {
			// Read-only state here comes from isTaskReadonlyState, while the header and row checks
			// use the BeforeLoadSecurity variant.
			String gridValue = ui.getGridDisplayHtmlValue(uiContext, readonly, eventStart, eventEnd);
			html.append(gridValue);
		}
		return html.toString();
	}

	/**
	 * Escapes a grid cell value for HTML, except for the time, address and file components.
	 */
	private static String convertHtmlTag(String componentId, String currentData) {
		// A null or empty value is returned unchanged whatever the component.
		if (!UtilString.isEmpty(currentData) && !componentId.equals("AWSUI.Time") && !componentId.equals("AWSUI.Address") && !componentId.equals("AWSUI.File")) {
			return Html.encodeForHTML(currentData);
		}
		return currentData;
	}

	/**
	 * Counts every row for the bind id without the grid filter condition and builds a pager only
	 * when that count exceeds the limit. For example, a limit of 10 with 25 rows gives a pager,
	 * and exactly 10 rows gives "".
	 */
	public String getTablePageHtml(FormEngineContext context, FormItemModel formItemModel, BOModel boModel) {
		StringBuilder pageHtml = new StringBuilder();
		int limit = 0;
		long recordsTotalCount = 0;
		limit = (formItemModel.getPageLimit() == 0) ? getGridMaxPageSize() : formItemModel.getPageLimit();
		List<BO> boDatas = new ArrayList<BO>();
		String fieldTableBindId = getFieldTableBindId(context);
		String bindId = "";
		if (UtilString.isEmpty(fieldTableBindId)) {
			bindId = context.getProcessExecutionContext().getProcessInstance().getId();
		} else {
			bindId = fieldTableBindId;
		}
		if (limit > 0) {
			recordsTotalCount = SDK.getBOAPI().query(boModel.getName(), false).bindId(bindId).count();
		}
		if (limit < recordsTotalCount) {
			String id = formItemModel.getId();
			PaginationModel model = new PaginationModel();
			int currentPage = 0;
			// PaginationModel takes a zero-based page, so context page 3 becomes 2. A context page
			// of 0 or less stays 0.
			if (context.getCurrentPage() > 0) {
				currentPage = context.getCurrentPage() - 1;
			}
			model.setCurrentPage(currentPage);
			// The callback is a call to gotoPage with the item id and a raw JS name pageNum, not a
			// quoted string.
			String callback = Html.toCallJS("AWSCommonGrid.gotoPage", new Object[] { formItemModel.getId(), Html.toJSObj("pageNum") });
			model.setCallback(callback);
			PaginationIndex page = new PaginationIndex(id, context.getCurrentPage(), recordsTotalCount, limit, model);
			pageHtml.append(page.toString());
		}
		if (pageHtml.length() > 0) {
			pageHtml.append("\n");
		}
		return pageHtml.toString();
	}

	/**
	 * Sorts the buttons into three left-aligned groups, db, iae and search, always rendered in
	 * that order. An empty button list returns "" before any markup is used, and detail mode
	 * forces an empty result.
	 */
	protected String getToolbar(BOModel boModel, FormItemModel formItemModel, String renderType) {
		FormToolbarButtonGroupModel dbOp = new FormToolbarButtonGroupModel("grid", true);
		dbOp.setAlign("left");
		FormToolbarButtonGroupModel iaeOp = new FormToolbarButtonGroupModel("grid", true);
		iaeOp.setAlign("left");
		FormToolbarButtonGroupModel searchOp = new FormToolbarButtonGroupModel("grid", true);
		searchOp.setAlign("left");
		boolean hasButton = false;
		StringBuilder toolbar = new StringBuilder();
		toolbar.append("<div id='FormCommonGridToolbar-" + formItemModel.getId() + "' class='awsui-toolbar aws-form-common-grid-toolbar'>");
		AbstFormItemSettingModel setting = FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		List<GridToolbarButtonModel> list = getToolbarButton(boModel, formItemModel, renderType);
		if (list.size() == 0) {
			return "";
		}
		for (GridToolbarButtonModel b : list) {
			hasButton = false;
			if (b.getGroup().equals("db")) {
				{
				hasButton = true;
					String a2 = getButtonFn(b.getId(), renderType, boModel, formItemModel, getContext(), "-");
				String a1 = b.getRender().getEvent();
					String a = a1 + a2;
				dbOp.addButton(b.getId(), b.getLabel(), b.getCls(), b.getRender().getEvent());					
				}
			}
			if (b.getGroup().equals("iae")) {
				hasButton = true;
				iaeOp.addButton(b.getId(), b.getLabel(), b.getCls(), b.getRender().getEvent());
			}
			if (b.getGroup().equals("search")) {
				hasButton = true;
				searchOp.addButton(b.getId(), b.getLabel(), b.getCls(), b.getRender().getEvent());
			}
		}
		if (getContext().getExtendParams().containsKey("isDetail")) {
			boolean isDetail = Boolean.valueOf(getContext().getExtendParams().get("isDetail").toString());
			if (isDetail) {
				hasButton = false;
			}
		} 
		// 工具条按钮
		toolbar.append(dbOp.toString()).append(iaeOp.toString()).append(searchOp.toString());
		toolbar.append("</div>");
		// 数据查询
		if (FormEngineHelper.getInstance().isFormItemDataSearch(formItemModel)) {
			JSONObject conditionControl = JSONObject.parseObject(formItemModel.getConditionControl());
			List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
			List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(this.getContext(), formItemModel, boItemList);
			String conditionHtml = "";
			List<StringBuffer[]> conditionLike = new ArrayList<StringBuffer[]>();
			List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);
			// 获取表单显示设置
			List<FormItemDisplayModel> itemDisplays = formItemModel.getItemDisplays();
			// The label lets the inner display-settings loop skip straight to the next BO field.
			boItems:
			for (int i = 0, size = boItems.size(); i < size; i++) {
				BOItemModel bi = boItems.get(i);
				for (FormItemDisplayModel itemDisplay : itemDisplays) {
					if (itemDisplay.getItemName().equals(bi.getName())) {
						if (!itemDisplay.isDisplay() || !bi.isDisplay()) { // 在表单属性中禁用了该字段
							continue boItems;
						}
					}
				}
				String title = FormEngineHelper.getInstance().getFieldTitle(getContext(), bi);
				if (conditionControl.containsKey(bi.getName())) {
					if (displayPolicy.contains(bi.getName())) {
						conditionLike.add(new StringBuffer[] { FormGridHelper.getInstance().getConditionLikeLeft(title),
								FormGridHelper.getInstance().getConditionLikeRight(this.getContext(), formItemModel, bi) });
					}
				}
			}
			conditionHtml = FormGridHelper.getInstance().getConditionContent(formItemModel, conditionLike, "common");
			toolbar.append(conditionHtml);
		}
		return hasButton ? toolbar.toString() : "";
	}

	/**
	 * Produces a callback attribute that calls checkCallback with the checkbox element and the
	 * item id. Header and row checkboxes share it.
	 */
	protected String getCallBackFn(String formItemDefId) {
		String fn = Html.toCallJS("AWSCommonGrid.checkCallback", new Object[] { Html.toJSObj("this"), formItemDefId });
		return "callback=\"" + fn + "\"";
	}

	/**
	 * 合计栏
	 * 
	 * @param context
	 * @param formItemModel
	 * @param renderType
	 */
	public String getSummaryHtml(FormEngineContext context, FormItemModel formItemModel, String renderType) {
		// Returns a summary row only for the "common" render type on desktop clients. The
		// summaryControl field names come from splitting the comma-separated list. Rows are loaded
		// with start 0, limit 0 and no ordering, and rows the listener hides are excluded from the
		// totals.
		StringBuilder summaryHtml = new StringBuilder();
		List<String> summaryControl = Arrays.asList(formItemModel.getSummaryControl().split(","));
		UserContext uc = context.getUserContext();
		if (renderType.equals("common")) { // 普通视图开始,只有普通视图时才有合计栏
			if (!uc.isMobileClient()) { // 只有电脑端才有合计
				String fieldTableBindId = getFieldTableBindId(context);
				String bindId = "";
				if (UtilString.isEmpty(fieldTableBindId)) {
					bindId = context.getProcessExecutionContext().getProcessInstance().getId();
				} else {
					bindId = fieldTableBindId;
				}
				BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
				List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
				List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(context, formItemModel, boItemList);
				String diyOrderByStatement = null;
				int limit = 0;
				int start = 0;
				List<BO> boDatas = new ArrayList<BO>();
				if (context.getExtendParams().get("gridFilterCondition") == null) {
					boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId, diyOrderByStatement, start, limit);
				} else {
					boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId, diyOrderByStatement, start, limit, (String) context.getExtendParams().get("gridFilterCondition"));
				}
				FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(context, boModel, formItemModel);
				Map<String, Object> summary = new HashMap<String, Object>();
				FormGridRowLookAndFeel diyRowLookAndFeel = null;
				for (BO data : boDatas) {
					if (filterAdapter != null) {
						diyRowLookAndFeel = filterAdapter.acceptRowData(context.getProcessExecutionContext(), boModel.getBoItems(), data);
					}
					if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isDisplay()) {// 不显示行数据
						continue;
					}
					for (int i = 0; i < displayPolicy.size(); i++) {
						String fieldName = displayPolicy.get(i);
						BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
						// Only displayed number and currency fields listed in summaryControl are
						// summed. Empty values are skipped, and a non-numeric value throws
						// NumberFormatException.
						if (model.getComponentId().equals("AWSUI.Number") || model.getComponentId().equals("AWSUI.Currency")) { // 只有数字和货币组件才有合计
							if (summaryControl.contains(fieldName)) { // 需要显示合计
								if (UtilString.isEmpty(data.getString(fieldName))) {
									continue;
								}
								String length = model.getLength();
								// The length is "precision,scale". A non-zero scale such as "10,2"
								// sums as Double, so "1.5" plus "2.25" gives 3.75. Otherwise it
								// sums as Long, so "3" plus "4" gives 7. The type chosen for the
								// first value must match later ones, because the map value is cast
								// back to that type.
								if (length.contains(",") && !"0".equals(length.split(",")[1])) { // 如果是小数类型，则求和后，和小数点位数保持一致
									if (summary.containsKey(fieldName)) {
										double s = Double.parseDouble(data.getString(fieldName));
										summary.put(fieldName, ((Double) summary.get(fieldName) + s));
									} else {
										summary.put(fieldName, Double.parseDouble(data.getString(fieldName)));
									}
								} else { // 如果是整型，直接求和即可
									if (summary.containsKey(fieldName)) {
										long s = Long.parseLong(data.getString(fieldName));
										summary.put(fieldName, ((Long) summary.get(fieldName) + s));
									} else {
										summary.put(fieldName, Long.parseLong(data.getString(fieldName)));
									}
								}
							}
						}
					}
				}	
				// 生成合计栏html
				summaryHtml.append("<tr>");
			
				// The label cell sits in the index column and the empty cell in the checkbox
				// column, so summed values line up under their data columns.
				summaryHtml.append("<td align='center' nowrap='nowrap'>"); // 合计栏
				summaryHtml.append("合计");
				summaryHtml.append("</td>\n");
				if (!uc.isMobileClient()) {
					summaryHtml.append("<td align='center' class='checkboxcolumn'></td>");
				}
				for (int i = 0; i < displayPolicy.size(); i++) {
					String fieldName = displayPolicy.get(i);
					BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
					String columnWidth = model.getColumnWidth() + "";
					String align = "align='" + FormEngineHelper.getInstance().getBOItemAlign(model) + "' ";
					// Columns that are not summed get empty cells so the row keeps the same cell
					// count as the header.
					if (!(model.getComponentId().equals("AWSUI.Number") || model.getComponentId().equals("AWSUI.Currency")) || !summaryControl.contains(fieldName)) {
						summaryHtml.append("<td " + align + "").append("").append("").append(" width=").append(columnWidth).append('>');
						summaryHtml.append("");
						summaryHtml.append("</td>\n"); // 合计栏
					} else {
						String length = model.getLength();
						String value = null;
						// 如果组件是数字组件且小数点位数为0时，直接显示summary上的值即可，否则根据小数点位数组成相应的保留位数字符串格式，以便显示小数
						if (length.contains(",") && !"0".equals(length.split(",")[1])) { // 如果是小数类型，则求和后，和小数点位数保持一致
							// The pattern is built from the scale: a scale of 2 gives
							// "######0.00", so a sum of 3.5 is shown as "3.50". A field with no
							// summed values shows "".
							int pointLen = Integer.parseInt(length.split(",")[1]);
							String decimalFormat = "######0.";
							for (int j = 0; j < pointLen; j++) {
								decimalFormat += "0";
							}
							DecimalFormat df = new DecimalFormat(decimalFormat);
							value = summary.get(fieldName) == null ? "" : df.format(summary.get(fieldName));
						} else { // 如果是整型，直接求和即可
							value = summary.get(fieldName) == null ? "" : (summary.get(fieldName)) + "";
						}
						// 如果是货币，需要解析数据
						if (model.getComponentId().equals("AWSUI.Currency")) {
							String componentSetting = model.getComponentSetting();
							if (!componentSetting.equals("")) {
								JSONObject settingJson = UtilSerialize.parseObject(componentSetting);
								String currencySymbol = settingJson.getString("currencySymbol");
								StringBuilder currencyCss = new StringBuilder();
								String currentcyStr = "RMB";
								String style = "";
								if (currencySymbol.equals("￥")) {
									currentcyStr = "RMB";
								} else if (currencySymbol.equals("HK")) {
									currentcyStr = "hk_RMB";
								} else if (currencySymbol.equals("$")) {
									currentcyStr = "dollar";
								} else if (currencySymbol.equals("EUR")) {
									currentcyStr = "EUR";
								} else if (currencySymbol.equals("other")) {
									style = "padding-left: 16px !important;background: transparent url(" + settingJson.getString("symbol") + ") no-repeat left center !important;";
								} else {
									currentcyStr = "NoneSymbol";
								}
								currencyCss.append("<span class='" + currentcyStr + " currency' >" + Html.escape(FormUIComponentCurrencyImpl.getShowValue(model, value, true)) + "</span>");
								value = currencyCss.toString();
							}

						}
						summaryHtml.append("<td " + align + "").append("").append("").append(" width=").append(columnWidth).append('>');
						summaryHtml.append(value);
						summaryHtml.append("</td>\n"); // 合计栏
					}
				}
				summaryHtml.append("</tr>\n");
			} // 普通视图合计栏结束
		}
		return summaryHtml.toString();
	}
}
