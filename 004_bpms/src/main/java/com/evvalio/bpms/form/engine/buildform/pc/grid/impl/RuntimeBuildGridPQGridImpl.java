/*
 * Builds the runtime parts of an editable sub-table grid on a form, backed by a BO table bound to
 * a process instance. getWidget puts together three pieces: the browser script, a container div
 * with hidden identifier inputs, and an optional search toolbar. The script defines a per-BO
 * JavaScript object, registers column helper functions on it through addFunction, assigns the grid
 * settings built by getEditGridJavaScript, and calls AWSGrid.initGrid when the page is ready.
 * getPageData answers with one page of rows as JSON, and getSummaryJson computes column totals.
 * getEditGridJavaScript fills boColHiddenList, which is read afterwards to decide whether a
 * summary row is rendered.
 */
package com.evvalio.bpms.form.engine.buildform.pc.grid.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.grid.AbstFormGridBehavior;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.ColModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.DataModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.EditGridModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.EditModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarButtonModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GroupModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.PageModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.PagingDataModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.SelectionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingEditGridModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jodd.util.StringUtil;

import org.apache.commons.lang.StringUtils;

public class RuntimeBuildGridPQGridImpl extends AbstFormGridBehavior {

	// 系统字段
	private static String[] BO_ITEM = new String[] { "ID", "BINDID", "PROCESSDEFID" };
	/**
	 * Collects BO items hidden by the display policy while getEditGridJavaScript builds columns.
	 * getEditGridAllJavaScript passes it to isFormItemDataSummary afterwards. It is instance state
	 * and nothing here clears it, so a second build on the same instance keeps appending to it.
	 */
	private List<BOItemModel> boColHiddenList = new ArrayList<BOItemModel>();
	
	public RuntimeBuildGridPQGridImpl(FormEngineContext context) {
		super(context);
	}

	/**
	 * Concatenates three fragments in order: the script block, the container div with its hidden
	 * inputs, and the search toolbar HTML. The toolbar fragment is empty when search is not
	 * enabled.
	 */
	@Override
	public String getWidget(FormEngineContext context, FormItemModel formItemModel) {
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		StringBuilder js = new StringBuilder();
		js.append(getEditGridAllJavaScript(boModel, formItemModel,context));
		js.append(getHTMLTag(boModel, formItemModel));
		js.append(initSearchToolbarHtml(formItemModel));
		return js.toString();
	}

	/**
	 * Returns one page of grid rows as a ResponseObject JSON string with the keys data, curPage
	 * and totalRecords. The bind id is the fieldTableBindId extend parameter when present,
	 * otherwise the process instance id. Both the count and the rows honour an optional
	 * gridFilterCondition. Each row is then post-processed (default values, file names, listener
	 * look and feel) before it is serialised.
	 */
	@Override
	public String getPageData(FormEngineContext context, FormItemModel formItemModel) {
		String fieldTableBindId = "";
		if (context.getExtendParams().containsKey("fieldTableBindId")) {
			fieldTableBindId = context.getExtendParams().get("fieldTableBindId").toString();
		}
		// Computed once for the whole request; it becomes each row's readonly attribute unless the
		// listener marks that row as not linkable.
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(
				context, context.getFormModel(), formItemModel, context.getBoModel().getName());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		// Pages are 1-based; a current page of zero or below is treated as page 1.
		int currentPage = context.getCurrentPage() <= 0 ? 1 : context.getCurrentPage();

		// A page limit of 0 falls back to getGridMaxPageSize(). start is a 1-based row offset:
		// with page 3 and limit 20, start = (3-1)*20+1 = 41.
		int limit = formItemModel.getPageLimit() == 0 ? getGridMaxPageSize() : formItemModel.getPageLimit();
		int start = (currentPage - 1) * limit + 1;
		if (formItemModel.getPageLimit() > 0) {
			start = (currentPage - 1) * limit + 1;
		}
		String bindId = "";
		if (UtilString.isEmpty(fieldTableBindId)) {
			bindId = context.getProcessExecutionContext().getProcessInstance().getId();
		} else {
			bindId = fieldTableBindId;
		}

		// The total ignores paging. With no filter or an empty filter string, it counts every row
		// of the bind id through the BO query API. Otherwise it counts only the rows that match
		// the filter, through the helper.
		long totalRecords = 0;
		if (context.getExtendParams().get("gridFilterCondition") == null
				|| StringUtil.isEmpty(((String) context.getExtendParams().get("gridFilterCondition")))) {
			totalRecords = SDK.getBOAPI().query(boModel.getName(), false).bindId(bindId)
					.count();
		} else if (context.getExtendParams().get("gridFilterCondition") != null
				&& StringUtil
						.isNotEmpty(((String) context.getExtendParams().get("gridFilterCondition")))) {
			totalRecords = FormEngineHelper.getInstance().getBOQueryDataCount(boModel.getName(), bindId,
					(String) context.getExtendParams().get("gridFilterCondition"));
		}

		JSONArray jsonDatas = new JSONArray();

		// Sort order precedence: the listener's orderByStatement first, then the form item's
		// configured order, then CREATEDATE DESC when the add-sort setting is "top". If all of
		// these are empty, the statement is passed to the query helper as it is.
		FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(context, boModel, formItemModel);
		String diyOrderByStatement = null;
		FormGridRowLookAndFeel diyRowLookAndFeel = null;
		if (filterAdapter != null) {
			diyOrderByStatement = filterAdapter.orderByStatement(context.getProcessExecutionContext());
		}
		if (UtilString.isEmpty(diyOrderByStatement)) {
			diyOrderByStatement = formItemModel.getOrderBy();
		}
		if (UtilString.isEmpty(diyOrderByStatement)) {
			FormItemSettingEditGridModel settings = (FormItemSettingEditGridModel) FormGridHelper
					.getInstance().getFormItemSettingModel(formItemModel);
			if ("top".equals(settings.getAddSort())) {
				diyOrderByStatement = "CREATEDATE DESC";
			}
		}
		List<BO> boDatas = new ArrayList<BO>();
		// Unlike the count above, this branch tests only for null, so an empty filter string still
		// goes to the filtered query overload.
		if (context.getExtendParams().get("gridFilterCondition") == null) {
			boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId,
					diyOrderByStatement, start, limit);
		} else {
			boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId,
					diyOrderByStatement, start, limit, (String) context.getExtendParams().get("gridFilterCondition"));
		}

		// Each row is checked against its stored hash. A mismatch does not drop the row; it only
		// adds a warning naming the BO title and the 1-based row number.
		for (int i = 0; i < boDatas.size(); i++) {
			if (!FormEngineHelper.getInstance().compareHash(boModel, boDatas.get(i))) {
				context.getProcessExecutionContext().addAlertMessageWarn(boModel.getName(),
						boModel.getTitle() + "第" + (i + 1) + "行关键数据被篡改。");
			}
		}

		// Gathers the names of fields whose component is AWSUI.File. For these fields, the stored
		// value is reconciled with the uploaded file records inside the row loop.
		List<BOItemModel> boItemlist = BOCache.getInstance().getBOItemList(boModel);
		List<String> fileBoItems = new ArrayList<String>();
		FormFileDao fileDao = new FormFileDao();
		for (BOItemModel item : boItemlist) {
			String fieldValue = item.getComponentId();
			if ("AWSUI.File".equals(fieldValue)) {
				fileBoItems.add(item.getName());
			}
		}

		// One connection is opened for the whole row loop so the listener can reach it through the
		// $CONNECTION parameter. It is closed in finally even when a row throws.
		Connection conn = null;
		try {
			conn = DBSql.open();
			for (BO bo : boDatas) {
				
				// Every BO item value of the row is replaced by what getBoItemDefaultValue
				// returns, starting from an empty string. This happens before file reconciliation
				// and JSON conversion.
				for(BOItemModel boItemModel:boModel.getBoItems()){
					String fieldValue = "";	
					fieldValue = FormEngineHelper.getInstance().getBoItemDefaultValue(formItemModel, bo, boItemModel, context, fieldValue);
					bo.set(boItemModel.getName(), fieldValue);
				}
				
				String boId = bo.getId();
				if (fileBoItems.size() > 0) {
					// File names are joined with commas for display, while the stored form joins
					// them with @@@@. For files a.pdf and b.doc, the stored value is
					// a.pdf@@@@b.doc and the row shows a.pdf,b.doc. When the stored value differs,
					// a partial BO holding only that field plus the identity fields is written
					// back. The in-memory row then gets the comma form.
					for (String name : fileBoItems) {
						List<FormFile> files = fileDao.queryByBoFieldName(boId,
								name);
						String value = "";
						for (FormFile fileitem : files) {
							value += fileitem.getFileName() + ",";
						}
						if (value.length() > 0)
							value = value.substring(0, value.length() - 1);
						
						if(!bo.get(name).equals(value.replaceAll(",", "@@@@"))){
							BO data = new BO();
							data.setBindId(bindId);
							data.setId(bo.getId());
							data.setUpdateUser(bo.getString("UPDATEUSER"));
							data.setProcessDefId(bo.getProcessDefId());
		
							data.set(name, value.replaceAll(",", "@@@@"));
		
							SDK.getBOAPI().update(boModel.getName(),data);
							bo.set(name, value);
						}
					}
				}
				
				// Per-row flags handed to getJSONBoDataByBO; isCreate is false for every row
				// loaded here.
				JSONObject attr = new JSONObject();
				attr.put("isCreate", false);
				
				// diyRowLookAndFeel is only reassigned when a listener exists. Without a listener
				// it stays null, and every row takes the default flags below.
				if (filterAdapter != null) {
					context.getProcessExecutionContext().setParameter("$CONNECTION",conn);
					diyRowLookAndFeel = filterAdapter.acceptRowData(context.getProcessExecutionContext(), boModel.getBoItems(), bo);
				}
				// A listener can hide a row entirely. The row is skipped after its file write-back
				// has already run.
				if (diyRowLookAndFeel != null&& !diyRowLookAndFeel.isDisplay()) {
					continue;
				}
				
				String rowCss = "";
				// 修改后的系统处理
				if (diyRowLookAndFeel != null && diyRowLookAndFeel.getCellCSS() != null && !diyRowLookAndFeel.getCellCSS().equals("")) {
					// The listener may return a full style attribute. The two regexes strip a
					// leading style=' or style=" and a trailing quote with an optional semicolon,
					// so style="color:red;" becomes color:red; for the rowStyle attribute.
					rowCss = diyRowLookAndFeel.getCellCSS();
					rowCss = rowCss.replaceAll("^style=('|\")", "").replaceAll("['\"];{0,1}$", "");

					attr.put("rowStyle", rowCss);
				}

				// 修改后的 系统处理
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isLink()) {
					// A row the listener marks as not linkable is forced read-only; otherwise the
					// request-level readonly flag applies.
					attr.put("readonly", true);
				} else {
					attr.put("readonly", readonly);
				}

				// 删除处理
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isRemove()) {
					// Rows are removable by default; only a listener result whose isRemove is
					// false turns removal off for that row.
					attr.put("remove", false);
				} else {
					attr.put("remove", true);
				}

				JSONObject boData = FormEngineHelper.getInstance().getJSONBoDataByBO(context, formItemModel,
						bo, attr);
				jsonDatas.add(boData);
			}
		} finally{
			DBSql.close(conn);
		}
			
		
		// curPage echoes the normalised page number, so a request for page 0 reports page 1.
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", jsonDatas);
		ro.put("curPage", currentPage);
		ro.put("totalRecords", totalRecords);
		return ro.toString();
	}

	/**
	 * Emits the container div, whose id is the BO name, plus hidden inputs keyed by BO name or
	 * form item id. These inputs let the page recover the BO definition id, form item id, BO name
	 * and title, and the grid open mode.
	 */
	private String getHTMLTag(BOModel boModel, FormItemModel formItemModel) {
		FormItemSettingEditGridModel settings = (FormItemSettingEditGridModel) FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		StringBuilder tag = new StringBuilder();
		tag.append("<div id=\"").append(boModel.getName()).append("\"></div>\n");
		Map<String, Object> hidden = new HashMap<String, Object>();
		hidden.put("AWSGridBoDefID-" + boModel.getName(), boModel.getId());
		hidden.put("AWSGridFormItemDefID-" + boModel.getName(), formItemModel.getId());
		hidden.put("AWSGridBoDefName-" + formItemModel.getId(), boModel.getName());
		hidden.put("AWSGridBoDefTitle-" + formItemModel.getId(), boModel.getTitle());
		hidden.put("OpenMode-" + formItemModel.getId(), settings.getGridOpenMode());
		tag.append(FormEngineHelper.getInstance().getHiddenHtml(hidden));
		return tag.toString();
	}

	/**
	 * 初始化函数
	 * 
	 * @param boModel
	 * @return
	 */
	private String getInitJavaScript(BOModel boModel) {
		// Writes the user's language into a global lang variable and schedules AWSGrid.initGrid
		// for this BO on jQuery document ready. The script is appended after the <BO>_init
		// function, so that function is already defined when the ready handler runs.
		StringBuilder sb = new StringBuilder();
		sb.append("var lang = '").append(getContext().getUserContext().getLanguage()).append("';\n");
		sb.append("\n//初始化grid\n");
		sb.append("$(function(){\n");
		sb.append("AWSGrid.initGrid('").append(boModel.getName()).append("');\n");
		sb.append("});\n");
		return sb.toString();
	}

	/**
	 * 获取子表JavaScript对象
	 */
	private String getEditGridJavaScript(FormEngineContext context, BOModel boModel, FormItemModel formItemModel, StringBuilder editgridJs) {
		// Builds the grid settings object and appends the column helper functions to editgridJs
		// through addFunction: getColumnType, getColumnConfig, validateGridData, getColumnIndex,
		// getColumnsOrderArray and getRuleControl. The returned string only assigns <BO>_setting.
		// The helpers are written into editgridJs directly while the settings are returned, so the
		// caller places the helpers first.
		FormItemSettingEditGridModel settings = (FormItemSettingEditGridModel) FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		// 子表的定义
		String processInstId = getContext().getProcessExecutionContext().getProcessInstance().getId();
		String taskInstId = getContext().getTaskInstanceId();
		String formItemDefId = formItemModel.getId();
		String boId = getContext().getBoId();
		int openState = getContext().getOpenState();
		UserContext uc = getContext().getUserContext();
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		String appId = formModel.getAppId();
		
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(getContext(),
				formModel, boModel.getName());
		List<BOItemModel> boItemList = boModel.getBoItems();
		List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(getContext(), formItemModel, boItemList);
		StringBuilder sb = new StringBuilder();
		EditGridModel grid = new EditGridModel();
		// The grid language prefers the form's default language and falls back to the user's
		// language. When the context has no form model, it stays an empty string.
		String defaultLanguage = "";
		if (getContext().getFormModel() != null) {
			defaultLanguage = getContext().getFormModel().getDefaultLanguage();
			if (UtilString.isEmpty(defaultLanguage)) {
				defaultLanguage = uc.getLanguage();
			}
		}
		grid.setLanguage(defaultLanguage);
		grid.setTitle(boModel.getTitleI18N());
		if (settings.isDisplayTitle()) {
			grid.setShowTitle(true);
		}
		grid.setRowBorders(true);
		// Style "thin" drops column borders and adds the gridNoBorder class, and "bordered" turns
		// column borders on; any other value keeps the model defaults. getGridStyle() must not be
		// null here, because equals is called on it.
		if (settings.getGridStyle().equals("thin")) {
			grid.setColumnBorders(false);
			grid.setCls("gridNoBorder");
		}
		if (settings.getGridStyle().equals("bordered")) {
			grid.setColumnBorders(true);
		}

		grid.setEditModel(new EditModel());
		grid.setSelectionModel(new SelectionModel());

		grid.setWrap(settings.isWrap());
		if (!UtilString.isEmpty(settings.getWidth())) {
			grid.setWidth(settings.getWidth());
		}
		// A height that does not parse as an integer is ignored, leaving the model default. An
		// empty height instead turns on flexible height.
		if (!UtilString.isEmpty(settings.getHeight())) {
			try {
				grid.setHeight(Integer.parseInt(settings.getHeight()));
			} catch (NumberFormatException localNumberFormatException) {
			}
		} else {
			grid.setFlexHeight(true);
		}

		// The frozen column count is one more than configured because the checkbox selection
		// column always sits first.
		grid.setFreezeCols(settings.getFreezeCols() + 1);

		// The toolbar is shown when at least one button's style lacks display:none. If every
		// button is hidden, the title bar stays when the title is displayed; otherwise the whole
		// top area is hidden.
		List<GridToolbarButtonModel> toolBarItemList = getToolbarButton(boModel, formItemModel, settings.getRenderType());
		boolean showToolbar = false;
		for (GridToolbarButtonModel g : toolBarItemList) {
			if (g.getStyle().indexOf("display:none") > -1) {
			} else {
				showToolbar = true;
				break;
			}
		}
		if (showToolbar) {
			GridToolbarModel toolbar = new GridToolbarModel();
			toolbar.setItems(toolBarItemList);
			grid.setToolbar(toolbar);
		} else if (settings.isDisplayTitle()) {
			grid.setShowToolbar(false);
		} else {
			grid.setShowTop(false);
		}

		// colList holds the visible columns in order. colHiddenList holds value-only columns,
		// which are appended after the visible ones together with the system columns.
		List<ColModel> colList = new ArrayList<ColModel>();
		List<ColModel> colHiddenList = new ArrayList<ColModel>(); // 数据绑定项
		DataModel dataModel = new DataModel();
		PagingDataModel pagingDataModel = new PagingDataModel();

		PageModel pageModel = new PageModel();
		// Rows per page. A page limit of 0 falls back to the gridMaxPageSize property of
		// _bpm.portal. A missing or non-numeric property leaves 0, which turns paging off below.
		int rPP = formItemModel.getPageLimit();
		if (rPP == 0) {
			// 如果是0 取 appsetting中的数据
			String maxSize = SDK.getAppAPI().getProperty("_bpm.portal", "gridMaxPageSize");
			if (UtilString.isNotEmpty(maxSize)) {
				try{
					rPP = Integer.parseInt(maxSize.trim());
				}catch(Exception  nfe){
					rPP =0;
				}
			}
		}

		dataModel.setAddSort(settings.getAddSort());
		// With rPP above 0, a page model is attached and the data URL and request data are built
		// in paged mode. Otherwise both are built unpaged and no page model is set.
		if (rPP > 0) {
			pageModel.setrPP(rPP);
			grid.setPageModel(pageModel);
			dataModel.setGetUrl(FormGridHelper.getInstance().getPQGridDataModelUrl(getContext().getUserContext(), processInstId,
					taskInstId, formItemDefId, boId, openState, 0, "", true));
			dataModel.setGetData(FormGridHelper.getInstance().getPQGridDataModel(true, formItemModel.getPageLimit(), rPP));

		} else {
			dataModel.setGetUrl(FormGridHelper.getInstance().getPQGridDataModelUrl(getContext().getUserContext(), processInstId,
					taskInstId, formItemDefId, boId, openState, 0, "", false));
			dataModel.setGetData(FormGridHelper.getInstance().getPQGridDataModel(false, formItemModel.getPageLimit(), rPP));

		}

		grid.setDataModel(dataModel);

		// The first column is a checkbox selection column with id _ID and data index $fx1, hidden
		// when the grid is read-only. The header rebuild further down finds it by the _ID id.
		ColModel checkboxColModel = new ColModel();
		checkboxColModel.setId("_ID");
		checkboxColModel.setTitle(" ");
		checkboxColModel.setCheckbox(true);
		checkboxColModel.setDataIndx("$fx1");
		checkboxColModel.setType("checkBoxSelection");
		checkboxColModel.setAlign("center");
		checkboxColModel.getEditable().setStr("false");
		checkboxColModel.setWidth("30");
		checkboxColModel.setHidden(readonly);
		colList.add(checkboxColModel);

		StringBuilder columnsTypeJS = new StringBuilder();
		StringBuilder columnsConfigJS = new StringBuilder();
		StringBuilder columnsIndexJS = new StringBuilder();
		StringBuilder columnsValidateJS = new StringBuilder();

		// Columns follow the display policy order first, then every remaining BO item, whose
		// policy entry is false. For items A, B, C with policy [C, A], the loop visits C, A, B.
		List<BOItemModel> newBoItemModels = new ArrayList<BOItemModel>();
		List<BOItemModel> hiddenBoItemModels = new ArrayList<BOItemModel>();
		Map<String, Boolean> policy = new HashMap<String, Boolean>();
		for (int i = 0; i < displayPolicy.size(); i++) {
			String fieldName = displayPolicy.get(i);
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
			newBoItemModels.add(boItemModel);
			policy.put(fieldName, true);
		}
		for (BOItemModel tmpItemModel : boModel.getBoItems()) {
			if (!displayPolicy.contains(tmpItemModel.getName())) {
				hiddenBoItemModels.add(tmpItemModel);
				policy.put(tmpItemModel.getName(), false);
			}
		}
		newBoItemModels.addAll(hiddenBoItemModels);

		int colIndex = 1;
		boolean isDetail = false;
		// isDetail is parsed with Boolean.valueOf, so any value other than "true" (in any case)
		// gives false.
		if (getContext().getExtendParams().containsKey("isDetail")) {
			isDetail = Boolean.valueOf(getContext().getExtendParams().get("isDetail").toString());
		}
		List<String> formBeforeLoadSecurity = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(getContext());
		// customBoItemModel and the nullability overrides act on boItemModel. The i18n-resolved
		// default value, however, is set on tmpBoItemModel, the item taken from boModel.
		for(BOItemModel tmpBoItemModel:newBoItemModels){
			BOItemModel boItemModel = new BOItemModel();
			boItemModel.setModel(tmpBoItemModel);
			FormEngineHelper.getInstance().customBoItemModel(context, tmpBoItemModel.getId(), boItemModel);
			String defaultValue = I18nRes.findValue(appId, tmpBoItemModel.getDefaultValue());
			tmpBoItemModel.setDefaultValue(defaultValue);

			// Before-load security entries named <BO>-<field>-notnull or <BO>-<field>-nullable
			// override nullability. When both exist, nullable wins because it is applied second.
			if (formBeforeLoadSecurity != null) {
				if (formBeforeLoadSecurity
						.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "notnull")) {
					boItemModel.setNullable(false);
				}
				if (formBeforeLoadSecurity
						.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "nullable")) {
					boItemModel.setNullable(true);
				}
			}

			String value = "";

			// isUseValue marks a field configured as not displayed but still carrying its value.
			// Such columns are built and hidden rather than skipped.
			FormItemDisplayModel formItemDisplayModel = FormCache.getInstance()
					.getSheetDisplayByFieldName(formItemModel.getId(), boItemModel.getName());
			boolean isUseValue = formItemDisplayModel != null && !formItemDisplayModel.isDisplay()
					&& formItemDisplayModel.isUseValue();
			boolean isShow = policy.get(boItemModel.getName()).booleanValue();
				
			// Fields outside the display policy go into boColHiddenList. The loop then skips them
			// unless they carry a value.
			if (!isShow) {//控制规则隐藏
				if (!boColHiddenList.contains(boItemModel.getName())) {
					boColHiddenList.add(boItemModel);
				}
				if (!isUseValue) {
					continue;
				}
			}

			// Maps component to client type. Date, DateTime and Time map directly. Number and
			// Currency become int when the length has no comma and float when it has one, such as
			// "10,2". Everything else is string. A Time component on a DATE column gets an error
			// placeholder in its setting.
			if (boItemModel.getComponentId().equals("AWSUI.Date")) {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'date';}\n");
			} else if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'datetime';}\n");
			} else if (boItemModel.getComponentId().equals("AWSUI.Time")) {
				if (boItemModel.getColumnType().equals("DATE")) {
					JSONObject setting = JSONObject.parseObject(boItemModel.getComponentSetting());
					setting.put("placeholder", "[时间]组件仅支持字段类型为[文本]的字段");
					setting.put("error", true);
					boItemModel.setComponentSetting(setting.toString());
				}
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'time';}\n");
			} else if (((boItemModel.getComponentId().equals("AWSUI.Number")
					|| boItemModel.getComponentId().equals("AWSUI.Currency")))
					&& boItemModel.getLength().indexOf(",") == -1) {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'int';}\n");
			} else if ((boItemModel.getComponentId().equals("AWSUI.Number")
					|| boItemModel.getComponentId().equals("AWSUI.Currency"))
					&& boItemModel.getLength().indexOf(",") > -1) {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'float';}\n");
			} else {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'string';}\n");
			}

			// The UI component supplies the per-column config JSON, extended here with
			// nullability, length and title. getColumnConfig returns it, and the render, editor
			// and edit-data functions look it up by field name.
			UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(getContext(), formItemModel,
					boItemModel, "", "", "GRID~" + boModel.getName());
			UIComponent ui = FormUIManager.getInstance(boItemModel, value);
			columnsConfigJS.append("    if(fieldName=='" + boItemModel.getName() + "'){\n");
			JSONObject config = ui.getConfigJson(boItemModel, uiContext);
			config.put("isNullable", checkIsNullable(getContext(), boItemModel));
			config.put("length", boItemModel.getLength());
			String itemTitle = FormEngineHelper.getInstance().getFieldTitle(getContext(), boItemModel);
			config.put("title", itemTitle);
			columnsConfigJS.append("      return " + config.toString() + ";\n");
			columnsConfigJS.append("    }\n");
			ColModel colModel = new ColModel();
			colModel.setDataIndx(boItemModel.getName());
			// Required columns in a writable grid wrap the header title in a grid-required span;
			// the config above keeps the plain title.
			if (!checkIsNullable(getContext(), boItemModel)&&!readonly) {
				itemTitle = "<span class='grid-required'>" + itemTitle + "</span>";
			}
			colModel.setTitle(itemTitle);
			// NUMBER columns and Currency components are right-aligned, typed integer, or float
			// when the length has a comma. Text types are left-aligned strings and DATE columns
			// are centred strings. Other types keep the ColModel defaults.
			if (boItemModel.getColumnType().equals("NUMBER")
					|| boItemModel.getComponentId().equals("AWSUI.Currency")) {
				colModel.setAlign("right");
				colModel.setDataType("integer");
				if (boItemModel.getLength().indexOf(",") > -1) {
					colModel.setDataType("float");
				}
			} else if (boItemModel.getColumnType().equals("TEXT") || boItemModel.getColumnType().equals("BIGTEXT")) {
				colModel.setAlign("left");
				colModel.setDataType("string");
			} else if (boItemModel.getColumnType().equals("DATE")) {
				colModel.setAlign("center");
				colModel.setDataType("string");
			}
			// A width is taken from the extend code only when it contains both nofit="true" and
			// width. The text between width: and px must be all digits and gets 5 added, so
			// width:120px yields 125. In every other case the BO item's column width is used.
			String extendCode = boItemModel.getComponentExtendCode();
			if (extendCode.indexOf("nofit=\"true\"") >= 0 && extendCode.indexOf("width") >= 0) {
				String width = StringUtils.substringBetween(boItemModel.getComponentExtendCode(), "width:", "px");
				Pattern pattern = Pattern.compile("[0-9]*");
				if (UtilString.isNotEmpty(width) && pattern.matcher(width).matches()) {
					colModel.setWidth(Integer.parseInt(width) + 5 + "");
				} else {
					colModel.setWidth(String.valueOf(boItemModel.getColumnWidth()));
				}

			} else {
				colModel.setWidth(String.valueOf(boItemModel.getColumnWidth()));
			}

			String componentId = boItemModel.getComponentId();
			colModel.getExtendedParams().put("componentId", componentId);

			// A result of -1 drops the column entirely, 1 makes it read-only, and any other value
			// leaves it writable.
			int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(readonly, getContext().getUserContext(),
					getContext().getUserTaskModel(), formItemModel, boItemModel, getContext());
			if (boItemSecurity == -1) {
				continue;
			}
			boolean uiReadonly = boItemSecurity == 1;

			boolean editable = false;

			// The components listed here never edit in the cell. They get noGridEditUI, and
			// noGridEditUIEdit tells the client whether the field is writable. Other components
			// are editable unless read-only. The component's own editable state, when not null,
			// overrides both cases.
			if (isUseValue || componentId.equals("AWSUI.Button") || componentId.equals("AWSUI.File")
					|| componentId.equals("AWSUI.HTMLEditor") || componentId.equals("AWSUI.XCode")
					|| componentId.equals("AWSUI.FieldTable") || componentId.equals("AWSUI.BOAC")
					|| componentId.equals("AWSUI.LogoPhoto") || componentId.equals("AWSUI.AWSCachet")) {
				colModel.getExtendedParams().put("noGridEditUI", true);
				colModel.getExtendedParams().put("noGridEditUIEdit", !uiReadonly);
			} else {
				editable = !uiReadonly;
			}

			Boolean editGridUIEditableState = ui.getEditGridUIEditableState(uiContext, readonly);
			if (editGridUIEditableState != null) {
				editable = editGridUIEditableState.booleanValue();
			}

			boolean noEditableButNeedValidate = false;
			// A checkbox group with three or fewer options is not edited through the cell editor
			// but is still validated.
			if (componentId.equals("AWSUI.CheckboxGroups")) {
				JSONArray data = config.getJSONArray("data");
				if (data.size() <= 3) {
					editable = false;
					noEditableButNeedValidate = true;
				}
			}

			// Editable cells defer the final decision to AWSGrid.editorable on the client, passing
			// the component id and the pqGrid ui object.
			if (editable) {
				colModel.getEditable().setStr("function(ui){return AWSGrid.editorable("
						+ editable + ",\"" + boItemModel.getComponentId() + "\",this,ui); }");
			} else {
				colModel.getEditable().setStr("false");
			}

			// 组装校验规则
			if (editable || noEditableButNeedValidate || componentId.equals("AWSUI.File")
					|| componentId.equals("AWSUI.HTMLEditor")) {
				// Validation is generated for editable columns, for the checkbox groups flagged
				// above, and for File and HTMLEditor components. A trailing newline is trimmed so
				// the script fits in a var statement. A result of 'break' from either the
				// component script or checkValidateAll makes validateGridData return false. Date
				// and DateTime columns first define a window-level config copy if it is absent.
				String validate = ui.getValidateScript(uiContext, uiReadonly);
				if (!UtilString.isEmpty(validate)) {
					if (validate.endsWith("\n")) {
						validate = validate.substring(0, validate.length() - "\n".length());
					}
					columnsValidateJS.append("    if(fieldName=='" + boItemModel.getName() + "'){\n");
					String vName = "validate" + boItemModel.getName();
					String configName = "window.config" + boModel.getName() + boItemModel.getName();
					if (boItemModel.getComponentId().equals("AWSUI.Date")
							|| boItemModel.getComponentId().equals("AWSUI.DateTime")) {
						columnsValidateJS.append("      if (" + configName + "==undefined){" + configName + "="
								+ config.toString() + "}").append("\n");
					}
					columnsValidateJS.append("      var ").append(vName).append(" = ").append(validate)
							.append(";\n");
					JSONObject checkValidateAllParams = new JSONObject();
					checkValidateAllParams.put("boDefName", boModel.getName());
					checkValidateAllParams.put("boItemModel", boItemModel.getName());
					checkValidateAllParams.put("value", new FuncCustomObj("cellvalue"));
					checkValidateAllParams.put("isGrid", true);
					checkValidateAllParams.put("data", new FuncCustomObj("record"));
					columnsValidateJS.append("      if (").append(vName).append(" ==  'break') {return false};\n");
					columnsValidateJS.append("     if(checkValidateAll(").append(checkValidateAllParams.toJSONString())
							.append(") == 'break'){return false};\n");
					columnsValidateJS.append("    }\n");
				}
			}

			// Columns that only carry a value are marked hidden; at the end of the loop they move
			// to colHiddenList instead of colList.
			colModel.setHidden(isUseValue);
			colModel.setResizable(settings.isColumnResizable());
			String cellStyle = getCellStyles(getContext(), boItemModel, settings);
			if (UtilString.isNotEmpty(cellStyle)) {
				colModel.getAttr().put("style", cellStyle);
			}

			// Detail mode forces the column non-editable, overriding the editable function set
			// above; an editor is still attached when the column is writable.
			if (isDetail) { // 详细模式下子表不可以编辑
				colModel.getEditable().setStr("false");
			}
			// Each of the three functions (edit-cell data, render, editor) uses the component's
			// own script when it returns one. Otherwise it calls the generic AWSGrid function with
			// the BO name, field name, component id and the column config lookup.
			FunctionModel editCellData = new FunctionModel();
			StringBuilder functionEditCellData = new StringBuilder("function(ui) {\n");
			String editCellDataFn = ui.getEditGridUIGetEditCellDataFn(uiContext, uiReadonly);
			if (UtilString.isEmpty(editCellDataFn)) {
				functionEditCellData.append("return ");
				functionEditCellData.append(Html.toCallJS("AWSGrid.getEditCellData",
						new Object[] { Html.toJSObj("ui"), boModel.getName(), boItemModel.getName(),
								boItemModel.getComponentId(), Html.toJSObj(boModel.getName()
										+ ".getColumnConfig('" + boItemModel.getName() + "')") }));

				functionEditCellData.append("\n");
			} else {
				functionEditCellData.append("return ").append(editCellDataFn).append(";\n");
			}
			functionEditCellData.append("}");
			editCellData.setFunction(functionEditCellData.toString());

			FunctionModel render = new FunctionModel();
			String renderFn = ui.getEditGridUIRenderFn(uiContext, uiReadonly);
			StringBuilder functionRender = new StringBuilder("function(ui) {\n");
			if (UtilString.isEmpty(renderFn)) {
				functionRender.append("return ");
				functionRender.append(Html.toCallJS("AWSGrid.render",
						new Object[] { Html.toJSObj("ui"), boModel.getName(), boItemModel.getName(),
								boItemModel.getComponentId(), boItemModel.getId(), uiReadonly,
								Html.toJSObj(
										boModel.getName() + ".getColumnConfig('" + boItemModel.getName() + "')"),
								SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), getContext()) }));
				functionRender.append("\n");
			} else {
				functionRender.append("return ").append(renderFn).append(";\n");
			}
			functionRender.append("}");
			render.setFunction(functionRender.toString());
			colModel.setRender(render);

			// An editor is attached only when the column is writable; read-only columns just
			// render.
			if (!uiReadonly) {
				com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.column.EditModel editor = new com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.column.EditModel();
				editor.setGetData(editCellData);
				FunctionModel editorType = new FunctionModel();

				String editorFn = ui.getEditGridUIEditorFn(uiContext, uiReadonly);
				StringBuilder functionEditor = new StringBuilder("function(ui) {\n");
				if (UtilString.isEmpty(editorFn)) {
					functionEditor.append("return ");
					functionEditor.append(Html.toCallJS("AWSGrid.editor",
							new Object[] { Html.toJSObj("ui"), boModel.getName(), boItemModel.getName(),
									boItemModel.getComponentId(),
									Html.toJSObj(boModel.getName() + ".getColumnConfig('"
											+ boItemModel.getName() + "')"),
									getExtendCode(getContext(), boItemModel, uiReadonly),
									SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), getContext()) }));
					functionEditor.append("\n");
				} else {
					functionEditor.append("return ").append(editorFn).append(";\n");
				}
				functionEditor.append("}");
				editorType.setFunction(functionEditor.toString());
				editor.setType(editorType);
				colModel.setEditor(editor);
			}

			// Only visible columns get an index in getColumnIndex. Indexes start at 1 because
			// position 0 belongs to the checkbox column.
			if (colModel.isHidden()) {
				colHiddenList.add(colModel);
				continue;
			}
			columnsIndexJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return " + (colIndex++) + ";}\n");
			colList.add(colModel);
		}

		// Grouping fields come from a comma-separated setting. Names with no matching BO item are
		// dropped, and so are fields that are neither shown nor value-carrying.
		if (!UtilString.isEmpty(settings.getGrouping())) {
			String[] groupFields = settings.getGrouping().split(",");
			List<BOItemModel> boItemModelList = new ArrayList<BOItemModel>();
			for (String gField : groupFields) {
				BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(boModel,gField);
				if(boItemModel!=null){
					FormItemDisplayModel formItemDisplayModel = FormCache.getInstance().getSheetDisplayByFieldName(formItemModel.getId(),
							boItemModel.getName());
					boolean isUseValue = formItemDisplayModel != null && !formItemDisplayModel.isDisplay() && formItemDisplayModel.isUseValue();
					boolean isShow = policy.get(boItemModel.getName()).booleanValue();
					if(isShow || isUseValue){
						boItemModelList.add(boItemModel);
					}
				}
			}
			
			int size = boItemModelList.size();
			if (size > 0) {
				List<String> groupDataIndx = new ArrayList<String>();
				List<String> groupTitle = new ArrayList<String>();
				List<Boolean> groupCollapsed = new ArrayList<Boolean>();
				int groupCount = boItemModelList.size();
				for (int i = 0; i < groupCount; i++) {
					BOItemModel boItemModel = boItemModelList.get(i);
					groupDataIndx.add(boItemModel.getName());
					groupTitle.add("function(obj){return AWSGrid.groupTitle(obj,'" + boItemModel.getName() + "','"
							+ boModel.getName() + "');}");
					groupCollapsed.add(false);
				}
				GroupModel groupModel = new GroupModel();
				groupModel.setCollapsed(groupCollapsed);
				groupModel.setDataIndx(groupDataIndx);
				// The group titles are joined into a literal JavaScript array of functions. The
				// trailing comma is removed, which is safe because this branch only runs with at
				// least one group field.
				StringBuilder titleStr = new StringBuilder("[");
				for (String s : groupTitle)
					titleStr.append(s).append(",");
				titleStr.deleteCharAt(titleStr.length() - 1);
				titleStr.append("]");
				groupModel.getTitle().setFunction(titleStr.toString());
				groupModel.setNewGroupTitle(I18nRes.findValue("_bpm.portal", "新建"));
				grid.setGroupModel(groupModel);

				// When grouping is active and an order is configured, the order is turned into
				// parallel sortIndx and sortDir arrays on the data model.
				if (UtilString.isNotEmpty(formItemModel.getOrderBy())) {
					Map<String, List<String>> orderByField = getOrderByField(formItemModel.getOrderBy());
					List<String> sortIndx = orderByField.get("sortIndx");
					List<String> sortDir = orderByField.get("sortDir");

					grid.getDataModel().setSortIndx(sortIndx.toArray(new String[sortIndx.size()]));
					grid.getDataModel().setSortDir(sortDir.toArray(new String[sortDir.size()]));
				}

			}
		}

		// 允许侦听开发人员自行决定哪些要显示和隐藏
		FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(context, boModel, formItemModel);
		// Header grouping JSON comes from the listener when it returns one. Otherwise it comes
		// from the multiheader setting: placeholders "<#FIELD>" are replaced by the quoted field
		// name, and columns not mentioned are collected in unSetCol for appending after the
		// configured header.
		String editGridHeaderJSON = null;
		if (filterAdapter != null) {
			editGridHeaderJSON = filterAdapter.getEditGridHeaderJSON(context.getProcessExecutionContext(),
					formItemModel, displayPolicy);
		}
		JSONArray unSetCol = new JSONArray();
		if (StringUtil.isEmpty(editGridHeaderJSON)) {// 没有全域监听的情况，匹配表头分组
			String multiheader = settings.getMultiheader();
			if (StringUtil.isNotEmpty(multiheader)) {
				multiheader = JavascriptEscape.unescape(multiheader);
				for (ColModel c : colList) {
					if (c.getId().equals("_ID")) {
						continue;
					}
					if (multiheader.indexOf("\"<#" + c.getDataIndx() + ">\"") > -1) {
						multiheader = multiheader.replaceAll("\"<#" + c.getDataIndx() + ">\"", "\"" + c.getDataIndx()
								+ "\"");
					} else {
						unSetCol.add(c.getDataIndx());
					}
				}
				editGridHeaderJSON = multiheader;
			}
		}
		
		// The column list is rebuilt from the header JSON: the checkbox column first, then each
		// entry in order. A JSON object becomes a parent column whose children getColModelSubList
		// resolves. A string is matched to an existing column by data index and dropped if nothing
		// matches.
		if (StringUtil.isNotEmpty(editGridHeaderJSON)) {
			List<ColModel> newColList = new ArrayList<ColModel>();
			for (ColModel c : colList) {
				if (c.getId().equals("_ID")) {
					newColList.add(c);
					break;
				}
			}

			ColModel colparent = null;
			JSONArray colModels = JSONArray.parseArray(editGridHeaderJSON);
			colModels.addAll(unSetCol);
			for (Object o : colModels) {
				colparent = new ColModel();
				if (o instanceof JSONObject) {
					JSONObject colModel = (JSONObject) o;
					colparent.setTitle(colModel.getString("title"));
					if (colModel.containsKey("align")) {
						colparent.setAlign(colModel.getString("align"));
					}
					if (colModel.containsKey("width")) {
						colparent.setWidth(colModel.getString("width"));
					}
					if (colModel.containsKey("colModel")) {
						JSONArray colModelSubs = colModel.getJSONArray("colModel");
						getColModelSubList(colparent, colModelSubs, colList);
					}
					newColList.add(colparent);
				} else {
					String item = (String) o;
					ColModel col = null;
					for (ColModel c : colList) {
						if (c.getDataIndx().equals(item)) {
							col = c;
							colparent = col;
							newColList.add(colparent);
							break;
						}
					}
				}

			}
			colList = newColList;
		}
		
		// Value-only columns and system columns go after the visible ones so they do not shift
		// visible column positions.
		initSystemColModel(colHiddenList, boModel, readonly);
		colList.addAll(colHiddenList);
		grid.setColModel(colList);

		// The per-field snippets are wrapped into function bodies and registered on the per-BO
		// object. Each body returns undefined for an unknown field name, except validateGridData,
		// which ends by returning true.
		StringBuilder columnsTypeJSFnBody = new StringBuilder();
		columnsTypeJSFnBody.append("function (fieldName){\n");
		columnsTypeJSFnBody.append(columnsTypeJS);
		columnsTypeJSFnBody.append("  }");
		addFunction(boModel, formItemModel, editgridJs, "getColumnType", columnsTypeJSFnBody.toString());

		StringBuilder columnsConfigJSFnBody = new StringBuilder();
		columnsConfigJSFnBody.append("function (fieldName){\n");
		columnsConfigJSFnBody.append(columnsConfigJS);
		columnsConfigJSFnBody.append("  }");
		addFunction(boModel, formItemModel, editgridJs, "getColumnConfig", columnsConfigJSFnBody.toString());

		StringBuilder columnsValidateJSFnBody = new StringBuilder();
		columnsValidateJSFnBody.append("function (boDefName, fieldName, cellvalue, record){\n");
		columnsValidateJSFnBody.append(columnsValidateJS);
		columnsValidateJSFnBody.append("    return true; \n");
		columnsValidateJSFnBody.append("  }");
		addFunction(boModel, formItemModel, editgridJs, "validateGridData", columnsValidateJSFnBody.toString());

		StringBuilder columnsIndexJSFnBody = new StringBuilder();
		columnsIndexJSFnBody.append("function (fieldName){\n");
		columnsIndexJSFnBody.append(columnsIndexJS);
		columnsIndexJSFnBody.append("  }");
		addFunction(boModel, formItemModel, editgridJs, "getColumnIndex", columnsIndexJSFnBody.toString());

		StringBuilder columnsOrderJSFnBody = new StringBuilder();
		// Lists the data index of every final column in order, including hidden and system
		// columns; columns with an empty data index are left out.
		JSONArray arr = new JSONArray();
		for (ColModel col : colList) {
			if (!(UtilString.isEmpty(col.getDataIndx()))) {
				arr.add(col.getDataIndx());
			}
		}
		columnsOrderJSFnBody.append("function (){\n")
				.append("    return ").append(arr.toString()).append(";\n").append("  }");
		addFunction(boModel, formItemModel, editgridJs, "getColumnsOrderArray", columnsOrderJSFnBody.toString());

		StringBuilder ruleControlJSFnBody = new StringBuilder();
		// The rule control text is inserted as it is into a return statement, so it must be a
		// valid JavaScript expression.
		ruleControlJSFnBody.append("function (){\n")
				.append("    return ").append(formItemModel.getRuleControl()).append(";\n").append("  }");
		addFunction(boModel, formItemModel, editgridJs, "getRuleControl", ruleControlJSFnBody.toString());

		sb.append("//子表配置开始\n");
		// The returned string only assigns the settings object; the helper functions were already
		// appended to editgridJs.
		sb.append(boModel.getName()).append("_setting").append(" = ").append(grid.toString());
		return sb.toString();
	}

	/**
	 * Decides whether a field may be empty. Here a notnull security entry is checked before
	 * nullable, so notnull wins, the opposite of the override order in getEditGridJavaScript.
	 * Otherwise only a non-nullable item whose component is not XCode, LogoPhoto, FieldTable,
	 * RelatedProcessTask or BOAC counts as required.
	 */
	private boolean checkIsNullable(FormEngineContext formEngineContext, BOItemModel boItemModel) {
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		List<String> formBeforeLoadSecurity = FormEngineHelper.getInstance()
				.getFormBeforeLoadSecurityList(formEngineContext);
		if (formBeforeLoadSecurity != null) {
			if (formBeforeLoadSecurity
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "notnull")) {
				return false;
			}
			if (formBeforeLoadSecurity
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "nullable")) {
				return true;
			}
		}
		if (!boItemModel.isNullable() && !boItemModel.getComponentId().equals("AWSUI.XCode")
				&& !boItemModel.getComponentId().equals("AWSUI.LogoPhoto")
				&& !boItemModel.getComponentId().equals("AWSUI.FieldTable")
				&& !boItemModel.getComponentId().equals("AWSUI.RelatedProcessTask")
				&& !boItemModel.getComponentId().equals("AWSUI.BOAC")) {
			return boItemModel.isNullable();
		} else {
			return true;
		}
	}

	/**
	 * Evaluates @-expressions in the component extend code, then strips style attributes unless
	 * the code mentions nofit. A <BO>-<field>-true security entry returns the code unchanged. A
	 * <BO>-<field>-false entry removes disabled and readonly attributes.
	 */
	private String getExtendCode(FormEngineContext context, BOItemModel boItemModel, boolean uiReadonly) {
		String extendCode = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentExtendCode(), context);
		if (extendCode.indexOf("style") >= 0 && extendCode.indexOf("nofit") < 0) {
			String REGEX = "style=\"(.*?)\"";
			extendCode = extendCode.replaceAll(REGEX, "");
		}
		
		List<String> formBeforeLoadSecurity = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);
		boolean eventCheck = false;
		boolean eventControl = false;
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (formBeforeLoadSecurity != null) {
			if (formBeforeLoadSecurity
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + true)) {
				eventCheck = true;
				eventControl = true;
				uiReadonly = true;
			}
			
			if (formBeforeLoadSecurity
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + false)) {
				eventCheck = true;
				eventControl = false;
				uiReadonly = false;
			}
		}
		if(eventCheck){
			if(eventControl){
				return extendCode;
			}else{
				// The quoted attribute forms are removed first so no dangling ='...' is left
				// behind. The later bare replacements then remove any remaining occurrence of
				// disabled, readonly and disable.
				extendCode = extendCode.replaceAll("disabled='disabled'", "").replaceAll("readonly='readonly'", "");
				extendCode = extendCode.replaceAll("disabled=\"disabled\"", "").replaceAll("readonly=\"readonly\"", "");
				extendCode = extendCode.replaceAll("disabled='true'", "").replaceAll("readonly='true'", "");
				extendCode = extendCode.replaceAll("disabled=\"true\"", "").replaceAll("readonly=\"true\"", "");
				extendCode = extendCode.replaceAll("disabled", "").replaceAll("readonly", "");
				extendCode = extendCode.replaceAll("disable", "");
			}
		}
		
		return extendCode;
	}

	/**
	 * 获取grid的列样式
	 * 
	 * @param context
	 * @param boItemModel
	 * @param settings
	 * @return
	 */
	private String getCellStyles(FormEngineContext context, BOItemModel boItemModel,
			FormItemSettingEditGridModel settings) {
		// Builds an inline style for the column from the font-color and background-color map lists
		// in the settings. Each map containing the field name adds one declaration, font colors
		// first, for example color:#f00;background-color:#ff0;.
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		StringBuilder cellStyles = new StringBuilder();
		String name = boItemModel.getName();
		List<Map<String, String>> colColorList = settings.getColColor();
		List<Map<String, String>> fontColorList = settings.getFontColor();
		for (Map<String, String> map : fontColorList) {
			if (map.containsKey(name)) {
				String fontColor = map.get(name);
				cellStyles.append("color:").append(fontColor).append(";");
			}
		}
		for (Map<String, String> map : colColorList) {
			if (map.containsKey(name)) {
				String bgColor = map.get(name);
				cellStyles.append("background-color:").append(bgColor).append(";");
			}
		}
		return cellStyles.toString();
	}

	/**
	 * 构造子表所有JavaScript脚本
	 */
	private String getEditGridAllJavaScript(BOModel boModel, FormItemModel formItemModel,FormEngineContext context) {
		// Assembles the script block: it registers the BO name with AWSGrid, declares the global
		// grid variable and <BO>_setting, then opens <BO>_init. That function creates the per-BO
		// object with a grid slot and an addFunction that throws on a duplicate name. The column
		// helpers, the settings and the optional summary hooks are all emitted inside its body.
		StringBuilder editgridJs = new StringBuilder();
		editgridJs.append("\n<script type=\"text/javascript\">\n");
		editgridJs.append("AWSGrid.put('").append(boModel.getName()).append("');\n");
		editgridJs.append("var ").append(boModel.getName()).append(";\n");
		editgridJs.append("var ").append(boModel.getName()).append("_setting").append(";\n");
		editgridJs.append("function ").append(boModel.getName()).append("_init() {\n");
		editgridJs.append("  ").append(boModel.getName()).append(" = {").append("\n");
		editgridJs.append("    grid : null,").append("\n");
		editgridJs.append("    addFunction : function(fnName, fnBody){").append("\n");
		editgridJs.append("      if(this[fnName]){").append("\n");
		editgridJs.append("        throw 'Duplicate function name!';").append("\n");
		editgridJs.append("      }else{").append("\n");
		editgridJs.append("        this[fnName] = fnBody;").append("\n");
		editgridJs.append("      }").append("\n");
		editgridJs.append("    }").append("\n");
		editgridJs.append("  };").append("\n");
		editgridJs.append("\n");
		editgridJs.append(getEditGridJavaScript(context, boModel, formItemModel, editgridJs)).append("\n");

		// boColHiddenList is filled by the getEditGridJavaScript call just above, so this check
		// must come after it.
		boolean isFormDataSummary = FormEngineHelper.getInstance().isFormItemDataSummary(formItemModel, boColHiddenList);
		if (isFormDataSummary) {
			// Initial totals cover the stored rows only, since no page data is passed. The render
			// hook prepends a summary container to the grid bottom. The refresh hook hides it for
			// empty data, or recomputes totals through AWSGrid.getDataSummary, gives the row fixed
			// attributes and a blank checkbox cell, and draws it as a one-row table titled with
			// the localised subtotal label.
			String summaryJson = getSummaryJson(context, formItemModel, "grid", "");
			editgridJs.append(
					" var summaryData_" + boModel.getName() + " = " + summaryJson + "; var $summary;\n");
			editgridJs.append(boModel.getName()).append("_setting");
			editgridJs.append(".render = function (evt, ui) {\n");
			editgridJs.append("$summary = $(\"<div class='aws-grid-summary'></div>\").prependTo($(\".aws-grid-bottom\", this));\n};\n");

			editgridJs.append(boModel.getName()).append("_setting");
			editgridJs.append(".refresh = function (evt, ui) {\n");
			editgridJs
					.append("if(ui.dataModel.data == null || ui.dataModel.data.length == 0){if($summary.height() > 0){$summary.hide();$(this).awsGrid(\"getInstance\").grid.iRefresh.setContAndHeaderHeight()}return;}$summary.show();");
			editgridJs.append("\n summaryData_" + boModel.getName() + " = AWSGrid.getDataSummary('"
					+ boModel.getName() + "');\n" + "summaryData_" + boModel.getName() + ""
					+ ".FORM_EDITGRID_DATA_ATTR_COLUMN  = {isCreate :false,readonly:true,remove:true};\n"
					+ "summaryData_" + boModel.getName() + ".$fx1 = \"\";\n" + "summaryData_" + boModel.getName()
					+ " ={forceSummary:true,rowData: summaryData_" + boModel.getName() + ",cellTitle:'"
					+ I18nRes.findValue("_bpm.portal", "小计") + "'};\n" + " var data = [summaryData_"
					+ boModel.getName()
					+ "];\n var obj = { data: data, $cont: $summary,isCount:true}\n$(this).awsGrid(\"createTable\", obj);\n"
					+ "//AWSGrid.getGrid('" + boModel.getName() + "').awsGrid(\"refresh\");\n}");
		}

		// Closes <BO>_init; everything emitted before this point runs only when that function is
		// called.
		editgridJs.append("}\n");
		editgridJs.append(getInitJavaScript(boModel)).append("\n");

		// When the form item has a validation rule, its formatted version is evaluated for
		// @-expressions and assigned to formValidateRule under the BO name.
		if (!UtilString.isEmpty(formItemModel.getValidate())) {
			String validateAt = SDK.getRuleAPI().executeAtScript(formItemModel.getFormatValidate(), context.getProcessExecutionContext());
			// 在特定规则中的函数区域
			editgridJs.append("formValidateRule.").append(boModel.getName()).append("=").append(validateAt)
					.append("\n");
		}
		editgridJs.append("</script>\n");
		return editgridJs.toString();
	}

	/**
	 * Emits <BO>.addFunction('name', body);. The client object throws when the same name is
	 * registered twice in one init.
	 */
	private void addFunction(BOModel boModel, FormItemModel formItemModel, StringBuilder editgridJS, String fnName,
			String fnBody) {
		editgridJS.append("  ").append(boModel.getName()).append(".addFunction('").append(fnName).append("',");
		editgridJS.append(fnBody);
		editgridJS.append("").append(");").append("\n");
	}

	/**
	 * 系统字段
	 * 
	 * @param colList
	 * @param boModel
	 * @param readonly
	 */
	private void initSystemColModel(List<ColModel> colList, BOModel boModel, boolean readonly) {

		// Appends hidden, non-editable columns for ID, BINDID and PROCESSDEFID, then
		// FORM_EDITGRID_DATA_ATTR_COLUMN. The summary script fills that last column with isCreate,
		// readonly and remove, the same keys getPageData puts in each row's attr.
		for (int i = 0; i < RuntimeBuildGridPQGridImpl.BO_ITEM.length; i++) {
			String name = RuntimeBuildGridPQGridImpl.BO_ITEM[i];
			ColModel colModel = new ColModel();
			colModel.setId(name);
			colModel.setTitle(name);
			colModel.setDataIndx(name);
			colModel.setHidden(true);
			colModel.getEditable().setStr("false");
			colList.add(colModel);
		}

		// 列是否可编辑 列是否被修改 行是否可编辑
		ColModel colModel = new ColModel();
		String columnName = "FORM_EDITGRID_DATA_ATTR_COLUMN";
		colModel.setId(columnName);
		colModel.setTitle(columnName);
		colModel.setDataIndx(columnName);
		colModel.setHidden(true);
		colModel.getEditable().setStr("false");
		colList.add(colModel);
	}

	/**
	 * 获取高级查询的字段
	 * 
	 * @param formItemModel
	 * @return
	 */
	private String initSearchToolbarHtml(FormItemModel formItemModel) {
		// Produces the advanced search area only when search is enabled for the form item. A field
		// qualifies when it appears in the condition control JSON and in the display policy, and
		// is hidden neither by a matching item display entry nor by the BO item itself. Each
		// qualifying field adds a title and input pair that getConditionContent renders; otherwise
		// the result is empty.
		StringBuffer searchToolbarHtml = new StringBuffer();
		if (FormEngineHelper.getInstance().isFormItemDataSearch(formItemModel)) {
			JSONObject conditionControl = JSONObject.parseObject(formItemModel.getConditionControl());
			String conditionHtml = "";
			List<StringBuffer[]> conditionLike = new ArrayList<StringBuffer[]>();
			BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);
			
			List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(getContext(), formItemModel, boItems);
			
			List<FormItemDisplayModel> itemDisplays = formItemModel.getItemDisplays();
			// The label lets the inner loop skip the whole BO item as soon as a matching display
			// entry or the item itself is hidden.
			items:
			for (int i = 0, size = boItems.size(); i < size; i++) {
				BOItemModel bi = boItems.get(i);
				for (FormItemDisplayModel itemDisplay : itemDisplays) {
					if (itemDisplay.getItemName().equals(bi.getName())) {
						// 隐藏的字段不参与查询
						if (!itemDisplay.isDisplay() || !bi.isDisplay()) {
							continue items;
						}
					}
				}
				if (conditionControl.containsKey(bi.getName())) {
					if (displayPolicy.contains(bi.getName())) {
						conditionLike
								.add(new StringBuffer[] {
										FormGridHelper.getInstance().getConditionLikeLeft(bi.getTitle()),
										FormGridHelper.getInstance().getConditionLikeRight(getContext(),
												formItemModel, bi) });
					}

				}
			}
			conditionHtml = FormGridHelper.getInstance().getConditionContent(formItemModel, conditionLike,
					"grid");
			searchToolbarHtml.append(conditionHtml);
		}
		return searchToolbarHtml.toString();

	}

	/**
	 * 构造表单表头分组,并返回columnList
	 * 
	 * @param parentcolModel
	 * @param colModelSubs
	 * @param colList
	 * @return
	 */
	public List<ColModel> getColModelSubList(ColModel parentcolModel, JSONArray colModelSubs, List<ColModel> colList) {
		// Recursively resolves a header-group JSON array into child columns of parentcolModel.
		// Objects become nested group columns, and strings pick the existing column with that data
		// index; unmatched names are ignored. A group left with no children is hidden and excluded
		// from its parent, so empty branches collapse upward. The children are set on the parent
		// and also returned.
		List<ColModel> colListSub = new ArrayList<ColModel>();
		for (Object o : colModelSubs) {
			ColModel colModel = new ColModel();
			if (o instanceof JSONObject) {
				JSONObject colModelSub = (JSONObject) o;
				colModel.setTitle(colModelSub.getString("title"));
				if (colModelSub.containsKey("align")) {
					colModel.setAlign(colModelSub.getString("align"));
				}
				if (colModelSub.containsKey("width")) {
					colModel.setWidth(colModelSub.getString("width"));
				}
				if (colModelSub.containsKey("colModel")) {
					JSONArray colModelSubSubs = colModelSub.getJSONArray("colModel");
					getColModelSubList(colModel, colModelSubSubs, colList);
				}
				// A nested group is hidden only when its own recursion found no children, so it is
				// skipped here.
				if (colModel.isHidden()) {
				} else {
					colListSub.add(colModel);
				}
			} else {
				String itemName = (String) o;
				for (ColModel c : colList) {
					if (itemName.equals(c.getDataIndx())) {
						colModel = c;
						colListSub.add(colModel);
						break;
					}
				}
			}
		}
		if (colListSub.size() == 0) {
			parentcolModel.setHidden(true);
		}
		parentcolModel.setColModel(colListSub);
		return colListSub;
	}

	/**
	 * 获取小计JSON
	 * 
	 * @param context
	 * @param formItemModel
	 * @param renderType
	 *            表格类型
	 * @param curPageData
	 *            表格当前页面的数据
	 */
	public String getSummaryJson(FormEngineContext context, FormItemModel formItemModel, String renderType,
			String curPageData) {
		// Builds a JavaScript object literal of per-field totals, such as
		// {AMOUNT:'12.50',QTY:'3',NAME:''}, with one entry per displayed field and an empty string
		// for fields that are not summed. Only the grid render type on a non-mobile client
		// computes anything; every other case returns an empty string.
		StringBuilder summaryJson = new StringBuilder();
		// The summary control is a comma-separated list of the field names to total.
		List<String> summaryControl = Arrays.asList(formItemModel.getSummaryControl().split(","));
		UserContext uc = context.getUserContext();
		if (renderType.equals("grid") && !uc.isMobileClient()) {
			String fieldTableBindId = getFieldTableBindId(context);
			String bindId = "";
			if (UtilString.isEmpty(fieldTableBindId)) {
				bindId = context.getProcessExecutionContext().getProcessInstance().getId();
			} else {
				bindId = fieldTableBindId;
			}
			BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
			List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(context, formItemModel,
					boItemList);

			// Start, limit and order are passed as 0, 0 and null to the query helper, and the
			// listener's order is not consulted here.
			String diyOrderByStatement = null;
			int limit = 0;
			int start = 0;
			FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(
					context, boModel, formItemModel);
			List<BO> boDatas = new ArrayList<BO>();
			if (context.getExtendParams().get("gridFilterCondition") == null) {
				boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId,
						diyOrderByStatement, start, limit);
			} else {
				boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId,
						diyOrderByStatement, start, limit,
						(String) context.getExtendParams().get("gridFilterCondition"));
			}
			List<BO> listFinal = new ArrayList<BO>();
			JSONArray rowDatas = new JSONArray();
			// Current-page rows are converted to BO objects first. With the empty string passed
			// from getEditGridAllJavaScript, this is skipped and only stored rows are totalled.
			if (StringUtil.isNotEmpty(curPageData)) {
				rowDatas = JSONArray.parseArray(curPageData);
				for (Object o : rowDatas) {
					JSONObject rowData = (JSONObject) o;
					Map<String, Object> rowMap = rowData;
					BO bo = new BO();
					bo.setAll(rowMap);
					listFinal.add(bo);
				}
			}

			// A stored row is added only when its ID differs from every current-page row's ID, so
			// edited page rows replace their stored versions in the totals.
			for (BO bo : boDatas) {
				boolean isExist = false;
				for (Object o : rowDatas) {
					JSONObject rowData = (JSONObject) o;
					if (bo.getId().equals(rowData.getString("ID"))) {
						isExist = true;
						break;
					}
				}
				if (isExist) {
				} else {
					listFinal.add(bo);
				}
			}
			Map<String, Object> summary = new HashMap<String, Object>();
			FormGridRowLookAndFeel diyRowLookAndFeel = null;
			// Rows the listener hides are left out of the totals. Without a listener,
			// diyRowLookAndFeel stays null and every row counts.
			for (BO data : listFinal) {
				if (filterAdapter != null) {
					diyRowLookAndFeel = filterAdapter.acceptRowData(context.getProcessExecutionContext(),
							boModel.getBoItems(), data);
				}
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isDisplay()) {
					continue;
				}
				for (int i = 0; i < displayPolicy.size(); i++) {
					String fieldName = displayPolicy.get(i);
					BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
					// Only NUMBER fields listed in the summary control are summed. A length with a
					// non-zero scale, such as "10,2", sums as double and counts empty or unparsable
					// cells as 0. Any other length sums as long, where an empty cell counts as 0 and a
					// non-numeric value throws NumberFormatException.
					if (model.getColumnType().equals("NUMBER") && summaryControl.contains(fieldName)) {
						String length = model.getLength();
						if (length.contains(",") && !"0".equals(length.split(",")[1])) {
							if (summary.containsKey(fieldName)) {
								double s = 0d;
								try {
									String str = data.getString(fieldName);
									s = UtilString.isEmpty(str) ? 0d : Double.parseDouble(str);
								} catch (NumberFormatException localNumberFormatException) {
								}
								summary.put(fieldName, (Double) summary.get(fieldName) + s);
							} else {
								double s = 0d;
								try{
									String str = data.getString(fieldName);
									s = UtilString.isEmpty(str) ? 0d : Double.parseDouble(str);
								} catch (NumberFormatException localNumberFormatException){
									
								}
								summary.put(fieldName, s);
							}
						} else {
							if (summary.containsKey(fieldName)) {
								String str = data.getString(fieldName);
								if (UtilString.isEmpty(str)) {
									str = "0";
								}
								long s = Long.parseLong(str);
								summary.put(fieldName, (Long) summary.get(fieldName) + s);
							} else {
								String s = data.getString(fieldName);
								if (UtilString.isEmpty(s)) {
									s = "0";
								}
								summary.put(fieldName, Long.parseLong(s));
							}
						}
					}
				}
			}

			// Values are formatted per field. Scaled lengths use a DecimalFormat with that many
			// fixed decimals: "10,2" builds ######0.00, and 12.5 prints as 12.50. Integer totals
			// print as they are, and a summed field with no values prints an empty string.
			JSONArray currencyFields = new JSONArray();
			summaryJson.append("{");
			for (int i = 0; i < displayPolicy.size(); i++) {
				String fieldName = displayPolicy.get(i);
				BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
				String length = model.getLength();
				String value = "";
				if (model.getColumnType().equals("NUMBER") && summaryControl.contains(fieldName)) {
					if (length.contains(",") && !"0".equals(length.split(",")[1])) {
						int pointLen = Integer.parseInt(length.split(",")[1]);
						String decimalFormat = "######0.";
						for (int j = 0; j < pointLen; j++) {
							decimalFormat += "0";
						}
						DecimalFormat df = new DecimalFormat(decimalFormat);
						value = summary.get(fieldName) == null ? "" : df.format(summary.get(fieldName));
					} else {
						value = summary.get(fieldName) == null ? "" : summary.get(fieldName) + "";
					}

					// Currency fields are listed under the extra key AWSUI_COMMON_CURRENCY, which
					// is added only when at least one summed Currency field exists.
					if (model.getComponentId().equals("AWSUI.Currency")) {
						currencyFields.add(fieldName);
					}
				}
				// Each entry is written as fieldName:'value', with a comma after every entry
				// except the last.
				summaryJson.append(fieldName + ":'" + value + "'");
				if (i != displayPolicy.size() - 1) {
					summaryJson.append(",");
				}
			}

			if (currencyFields.size() > 0) {
				summaryJson.append(",AWSUI_COMMON_CURRENCY : " + currencyFields.toJSONString());
			}

			summaryJson.append("}");
		}
		return summaryJson.toString();
	}
	
	
	
}
