/*
 * Builds the editable child-table grid that a form shows for one form item, and serves that grid's
 * rows as JSON. getWidget emits a script block, hidden inputs and an optional search bar. The
 * script block defines a per-BO namespace object and a settings object; getEditGridJavaScript
 * writes the column model and per-field helper functions into it through addFunction.
 * getEditGridDataModelUrl embeds a client function that requests rows, and getPageData answers
 * such a request with paged BO rows, file-field values and per-row attributes. The two sides are
 * joined by the BO name, the form item id and the fieldTableBindId request value.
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
import com.evvalio.bpms.form.engine.buildform.pc.model.editgrid.ColModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.editgrid.DataModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.editgrid.EditGridModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.editgrid.PagingDataModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingEditGridModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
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

public class RuntimeBuildGridEditGridImpl extends AbstFormGridBehavior {

	// editgrid子表例外字段(系统级字段)
	private static String[] BO_ITEM = new String[] { "ID", "BINDID", "PROCESSDEFID" };

	public RuntimeBuildGridEditGridImpl(FormEngineContext context) {
		super(context);
	}

	/**
	 * 输出子表编辑界面布局代码
	 */
	@Override
	public String getWidget(FormEngineContext context, FormItemModel formItemModel) {
		// The output is built in a fixed order: the script block first, then the container div and
		// hidden inputs, then the search toolbar HTML, which is empty when search is off for this
		// form item.
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		StringBuilder js = new StringBuilder();
		// 子表显示
		js.append(getEditGridAllJavaScript(boModel, formItemModel, context));
		// 隐藏域
		js.append(getHTMLTag(boModel, formItemModel));
		// 搜索框Html代码
		js.append(initSearchToolbarHtml(formItemModel));
		return js.toString();
	}

	/**
	 * 返回子表请求处理后返回的数据
	 */
	@Override
	public String getPageData(FormEngineContext context, FormItemModel formItemModel) {
		// Optional override for the bind id. When the request carries a non-empty
		// fieldTableBindId, rows are read under that id instead of the current process instance.
		String fieldTableBindId = "";
		if (context.getExtendParams().containsKey("fieldTableBindId")) {
			fieldTableBindId = context.getExtendParams().get("fieldTableBindId").toString();
		}

		// 读写状态
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context,
				context.getFormModel(), context.getBoModel().getName());

		// Paging is normalised first. A page of 0 or less becomes page 1, and a page limit of 0
		// falls back to getGridMaxPageSize. start is 1-based, so page 3 with a limit of 20 gives
		// start (3-1)*20+1 = 41.
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		// 当前页面
		int currentPage = context.getCurrentPage() <= 0 ? 1 : context.getCurrentPage();
		// 每页数量
		int limit = formItemModel.getPageLimit() == 0 ? getGridMaxPageSize() : formItemModel.getPageLimit();
		// 起始行
		int start = ((currentPage - 1) * limit) + 1;
		if (formItemModel.getPageLimit() > 0) {
			start = ((currentPage - 1) * limit) + 1;
		}
		String bindId = "";
		if (UtilString.isEmpty(fieldTableBindId)) {
			bindId = context.getProcessExecutionContext().getProcessInstance().getId();
		} else {
			bindId = fieldTableBindId;
		}
		// 总数量
		long totalRecords = 0l;
		// The total is taken from a count query over the whole bind id, or from a filtered count
		// when a non-empty gridFilterCondition extend parameter is present. It is not derived from
		// the page that is returned.
		if (context.getExtendParams().get("gridFilterCondition") == null
				|| StringUtil.isEmpty((String) context.getExtendParams().get("gridFilterCondition"))) {
			totalRecords = SDK.getBOAPI().query(boModel.getName(), false).bindId(bindId).count();
		} else {
			if (context.getExtendParams().get("gridFilterCondition") != null
					&& StringUtil.isNotEmpty((String) context.getExtendParams().get("gridFilterCondition")) == true) {
				totalRecords = FormEngineHelper.getInstance().getBOQueryDataCount(boModel.getName(), bindId,
						(String) context.getExtendParams().get("gridFilterCondition"));
			}
		}
		// 构造返回数据对象
		JSONArray jsonDatas = new JSONArray();
		// An optional grid listener can supply both the ORDER BY statement and a per-row
		// look-and-feel. When the listener returns null or an empty string for the order, the
		// order-by configured on the form item is used instead.
		FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(context, boModel,
				formItemModel);
		String diyOrderByStatement = null;
		FormGridRowLookAndFeel diyRowLookAndFeel = null;
		if (filterAdapter != null) {
			diyOrderByStatement = filterAdapter.orderByStatement(context.getProcessExecutionContext());
		}

		if (diyOrderByStatement == null || diyOrderByStatement.equals("")) {
			diyOrderByStatement = formItemModel.getOrderBy();
		}

		List<BO> boDatas = new ArrayList<BO>();
		// Any non-null gridFilterCondition selects the filtered query variant. Both variants
		// receive the same bind id, order, start and limit.
		if (context.getExtendParams().get("gridFilterCondition") == null) {
			// 数据集列表
			boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId, diyOrderByStatement,
					start, limit);
		} else {
			boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId, diyOrderByStatement,
					start, limit, (String) context.getExtendParams().get("gridFilterCondition"));
		}
		// bo 类型元数据列表
		List<BOItemModel> boItemlist = BOCache.getInstance().getBOItemList(boModel);
		// Collects the names of fields whose component is the file component. Their stored values
		// are checked against the attached files for every row below.
		List<String> fileBoItems = new ArrayList<String>();
		FormFileDao fileDao = new FormFileDao();
		for (BOItemModel item : boItemlist) {
			String fieldValue = item.getComponentId();
			if ("AWSUI.File".equals(fieldValue)) {
				fileBoItems.add(item.getName());
			}
		}
		Connection conn = null;

		try {
			// One connection is opened for the whole row loop and handed to the listener through
			// the $CONNECTION process parameter. The finally block closes it even if a listener or
			// update call throws.
			conn = DBSql.open();
			for (BO bo : boDatas) {
				// Each field value is first replaced by getBoItemDefaultValue, which receives the
				// row, field and current value. This happens before the file synchronisation and
				// before the row is turned into JSON.
				for (BOItemModel boItemModel : boModel.getBoItems()) {
					String fieldValue = "";
					fieldValue = FormEngineHelper.getInstance().getBoItemDefaultValue(formItemModel, bo, boItemModel,
							context, fieldValue);
					bo.set(boItemModel.getName(), fieldValue);
				}

				String boId = bo.getId();
				if (fileBoItems.size() > 0) {
					for (String name : fileBoItems) {
						// The attached file names are joined with commas for display and with @@@@
						// for storage. For example, files a.pdf and b.doc give the display value
						// "a.pdf,b.doc" and the stored value "a.pdf@@@@b.doc". With no files, both
						// values are empty.
						List<FormFile> files = fileDao.queryByBoFieldName(boId, name);
						String value = "";
						for (FormFile fileitem : files) {
							value += fileitem.getFileName() + ",";
						}
						if (value.length() > 0) {
							value = value.substring(0, value.length() - 1);
						}
						if (bo.get(name).equals(value.replaceAll(",", "@@@@"))) {
						} else {
							// When the stored value differs from the attached files, a partial BO
							// is written back. It carries only the row id, bind id, update user,
							// process definition id and the file field. The in-memory row then
							// receives the comma-joined display form.
							BO data = new BO();
							data.setBindId(bindId);
							data.setId(bo.getId());
							data.setUpdateUser(bo.getString("UPDATEUSER"));
							data.setProcessDefId(bo.getProcessDefId());
							data.set(name, value.replaceAll(",", "@@@@"));
							SDK.getBOAPI().update(boModel.getName(), data);
							bo.set(name, value);
						}
					}
				}
				// Per-row client attributes. isCreate is always false because these rows come from
				// the database.
				JSONObject attr = new JSONObject();
				attr.put("isCreate", false);
				if (filterAdapter != null) {
					context.getProcessExecutionContext().setParameter("$CONNECTION", conn);
					// The listener is asked again for every row. A null result means default
					// behaviour for that row.
					diyRowLookAndFeel = filterAdapter.acceptRowData(context.getProcessExecutionContext(),
							boModel.getBoItems(), bo);
				}
				// Rows the listener marks as not displayed are left out of the returned data.
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isDisplay()) {
					continue;
				}
				String rowCss = "";
				if (diyRowLookAndFeel != null && diyRowLookAndFeel.getCellCSS() != null
						&& !diyRowLookAndFeel.getCellCSS().equals("")) {
					rowCss = diyRowLookAndFeel.getCellCSS();
					attr.put("rowStyle", rowCss);
				}
				// A row becomes read-only when the listener disables its link. Otherwise it
				// follows the task-level read-only state computed above.
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isLink()) {
					attr.put("readonly", true);
				} else {
					attr.put("readonly", readonly);
				}
				// remove is false only when a listener result exists and forbids removal. With no
				// listener the row is removable.
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isRemove()) {
					attr.put("remove", false);
				} else {
					attr.put("remove", true);
				}
				JSONObject boData = FormEngineHelper.getInstance().getJSONBoDataByBO(context, formItemModel, bo, attr);
				jsonDatas.add(boData);
			}
		} finally {
			DBSql.close(conn);
		}

		// The response carries the visible rows, the normalised current page and the total from
		// the count query.
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", jsonDatas);
		ro.put("curPage", currentPage);
		ro.put("totalRecords", totalRecords);
		return ro.toString();
	}

	/**
	 * 构造子表Form的隐藏内容
	 * 
	 * @param boModel
	 * @param formItemModel
	 * @return
	 */
	private String getHTMLTag(BOModel boModel, FormItemModel formItemModel) {
		// Emits the empty div that hosts the grid, with the BO name as its id, plus hidden inputs.
		// The BO id and form item id inputs are suffixed with the BO name, and the BO name, title
		// and open mode inputs are suffixed with the form item id, so inputs of several grids on
		// one form stay distinct.
		FormItemSettingEditGridModel settings = (FormItemSettingEditGridModel) FormGridHelper.getInstance()
				.getFormItemSettingModel(formItemModel);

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
	 * Sets the page-level lang variable from the user context. It then schedules the client grid
	 * helper's initGrid call for this BO name on document ready, after the _init function has been
	 * defined.
	 */
	private String getInitJavaScript(BOModel boModel) {
		StringBuilder sb = new StringBuilder();
		sb.append("var lang = '").append(getContext().getUserContext().getLanguage()).append("';\n");
		// 加载此方法
		sb.append("\n//初始化grid\n");
		sb.append("$(function(){\n");
		sb.append("AWSGrid.initGrid('").append(boModel.getName()).append("');\n");
		sb.append("});\n");
		return sb.toString();
	}

	/**
	 * Builds the grid settings object and the per-field client functions. The getColumnType,
	 * getColumnConfig, validateGridData, getColumnIndex and getColumnsOrderArray functions are
	 * appended straight into editgridJs through addFunction. The settings assignment is returned
	 * instead, so the caller appends it after those calls.
	 */
	private String getEditGridJavaScript(FormEngineContext context, BOModel boModel, FormItemModel formItemModel,
			StringBuilder editgridJs) {
		FormItemSettingEditGridModel settings = (FormItemSettingEditGridModel) FormGridHelper.getInstance()
				.getFormItemSettingModel(formItemModel);

		String processInstId = getContext().getProcessExecutionContext().getProcessInstance().getId();
		String taskInstId = getContext().getTaskInstanceId();
		String formItemDefId = formItemModel.getId();
		String boId = getContext().getBoId();
		int openState = getContext().getOpenState();

		UserContext uc = getContext().getUserContext();
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		String appId = formModel.getAppId();
		// 读写状态
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(getContext(),
				formModel, boModel.getName());

		// 取得字段显示策略后的结果列表
		List<BOItemModel> boItemList = boModel.getBoItems();

		// Display policy is the ordered list of field names that are visible. It decides both the
		// column order and which fields are hidden below.
		List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(getContext(), formItemModel,
				boItemList);
		// 构造表头
		FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(context, boModel,
				formItemModel);
		// A listener may supply a custom header JSON. When it is non-empty, the column list is
		// rearranged into grouped headers after all columns are built.
		String editGridHeaderJSON = null;
		if (filterAdapter != null) {
			editGridHeaderJSON = filterAdapter.getEditGridHeaderJSON(context.getProcessExecutionContext(),
					formItemModel, displayPolicy);
		}

		StringBuilder sb = new StringBuilder();
		EditGridModel grid = new EditGridModel();
		String defaultLanguage = "";
		// The grid language is the form's default language, or the user's language when the form
		// sets none. With no form model in the context it stays an empty string.
		if (getContext().getFormModel() != null) {
			defaultLanguage = getContext().getFormModel().getDefaultLanguage();
			if (UtilString.isEmpty(defaultLanguage)) {
				defaultLanguage = uc.getLanguage();
			}
		}
		grid.setLanguage(defaultLanguage);
		// 是否显示标题栏
		if (settings.isDisplayTitle()) {
			String title = UtilString.isEmpty(formItemModel.getTitle()) ? boModel.getTitle()
					: formItemModel.getTitle();
			// 编辑中多语言翻译
			grid.setTitle(I18nRes.findValue(formModel.getAppId(), title));
		}

		grid.setRowBorders(true);
		// 添加细边框
		if (settings.getGridStyle().equals("thin")) {
			grid.setColumnBorders(false);
		}
		// 添加粗边框
		if (settings.getGridStyle().equals("bordered")) {
			grid.setColumnBorders(true);
		}

		grid.setEditModel(null);
		grid.setSelectionModel(null);

		// 是否设置自动换行
		grid.setWrap(settings.isWrap());

		if (!UtilString.isEmpty(settings.getWidth())) {
			grid.setWidth(settings.getWidth());
		}
		if (!UtilString.isEmpty(settings.getHeight())) {
			// A height that is not a plain integer, such as "300px", is silently ignored. In that
			// case neither a fixed height nor flexHeight is set.
			try {
				grid.setHeight(Integer.parseInt(settings.getHeight()));
			} catch (NumberFormatException nfe) {

			}
		} else {
			grid.setFlexHeight(true);
		}

		// The frozen column count is incremented by one because the checkbox column always
		// occupies the first position of colList.
		grid.setFreezeCols(settings.getFreezeCols() + 1);

		// 是否分组
		if (!UtilString.isEmpty(settings.getGrouping())) {
			// Grouping takes effect only when the configured field exists on the BO. The generated
			// formatter labels each group as "<translated field title> - <display value>".
			// Grouping also forces flexHeight and copies the form item's order-by into the data
			// model's sortIndx and sortDir arrays.
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(boModel, settings.getGrouping());
			if (boItemModel != null) {
				grid.setGroupRow(true);
				grid.setGroupFileId(settings.getGrouping());
				FunctionModel groupFormatter = new FunctionModel();
				StringBuilder functionRender = new StringBuilder("function(value,firstRowData) {\n");
				functionRender.append("var displayVal = ").append(
						Html.toCallJS("AWSGrid.getGroupDisplayVal", boModel.getName(), boItemModel.getName(),
								Html.toJSObj("value"), Html.toJSObj("firstRowData"))).append("\n");
				functionRender.append("return '");
				functionRender.append(I18nRes.findValue(boModel.getAppId(), boItemModel.getTitle()));
				functionRender.append(" - ' + displayVal;\n");
				functionRender.append("}");
				groupFormatter.setFunction(functionRender.toString());
				grid.setGroupFormatter(groupFormatter);
				grid.setFlexHeight(true);

				if (UtilString.isNotEmpty(formItemModel.getOrderBy())) {
					Map<String, List<String>> orderByField = getOrderByField(formItemModel.getOrderBy());
					List<String> sortIndx = orderByField.get("sortIndx");
					List<String> sortDir = orderByField.get("sortDir");
					grid.getDataModel().setSortIndx(sortIndx.toArray(new String[0]));
					grid.getDataModel().setSortDir(sortDir.toArray(new String[0]));
				}
			}
		}

		GridToolbarModel toolbar = new GridToolbarModel();
		toolbar.setItems(getToolbarButton(boModel, formItemModel, settings.getRenderType()));
		grid.setToolbar(toolbar);

		// 列字段
		List<ColModel> colList = new ArrayList<ColModel>();
		List<ColModel> colHiddenList = new ArrayList<ColModel>();
		// 数据源
		DataModel dataModel = new DataModel();
		PagingDataModel pagingDataModel = new PagingDataModel();
		// A positive page limit selects a paging data model with that rows-per-page value and a
		// URL that sends paging parameters. Otherwise a plain data model loads all rows in one
		// request.
		if (formItemModel.getPageLimit() > 0) {
			pagingDataModel.setrPP(formItemModel.getPageLimit());
			pagingDataModel.setGetUrl(getEditGridDataModelUrl(getContext().getUserContext(), processInstId,
					taskInstId, formItemDefId, boId, openState, 0, "", true));
			pagingDataModel.setGetData(FormGridHelper.getInstance().getEditGridDataModel(true));
			grid.setDataModel(pagingDataModel);
		} else {
			dataModel.setGetUrl(getEditGridDataModelUrl(getContext().getUserContext(), processInstId, taskInstId,
					formItemDefId, boId, openState, 0, "", false));
			dataModel.setGetData(FormGridHelper.getInstance().getEditGridDataModel(false));
			grid.setDataModel(dataModel);
		}
		// 添加CheckBox列
		ColModel checkboxColModel = new ColModel();
		checkboxColModel.setId("_ID");
		checkboxColModel.setTitle(" ");
		checkboxColModel.setCheckbox(true);
		checkboxColModel.setAlign("center");
		checkboxColModel.setEditable(!readonly); // 只读时checkbox列不可编辑
		checkboxColModel.setWidth("30");
		checkboxColModel.setHidden(readonly);

		FunctionModel checkboxRender = new FunctionModel();
		StringBuilder chekboxRenderFn = new StringBuilder("function(ui) {\n");
		chekboxRenderFn.append("if(ui.rowData.isSummary){return '' \n}else{\n");
		chekboxRenderFn.append("return AWSGrid.renderCheckbox(ui,'" + boModel.getName() + "');}\n");
		chekboxRenderFn.append("}");
		checkboxRender.setFunction(chekboxRenderFn.toString());
		checkboxColModel.setRender(checkboxRender);

		colList.add(checkboxColModel);

		StringBuilder columnsTypeJS = new StringBuilder();
		StringBuilder columnsConfigJS = new StringBuilder();
		StringBuilder columnsIndexJS = new StringBuilder();
		StringBuilder columnsValidateJS = new StringBuilder();

		List<BOItemModel> newBoItemModels = new ArrayList<BOItemModel>();
		List<BOItemModel> hiddenBoItemModels = new ArrayList<BOItemModel>();
		Map<String, Boolean> policy = new HashMap<String, Boolean>();
		// Reorders the fields: display-policy fields come first in policy order, followed by every
		// other BO field. policy records true for the visible fields and false for the rest, and
		// it is read for each field in the loop below.
		for (int i = 0; i < displayPolicy.size(); i++) {
			String fieldName = displayPolicy.get(i);
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
			newBoItemModels.add(boItemModel);
			policy.put(fieldName, true);
		}
		for (BOItemModel tmpItemModel : boModel.getBoItems()) {
			if (displayPolicy.contains(tmpItemModel.getName())) {
				continue;
			}
			hiddenBoItemModels.add(tmpItemModel);
			policy.put(tmpItemModel.getName(), false);
		}
		newBoItemModels.addAll(hiddenBoItemModels);

		// 索引
		int colIndex = 1;

		// 是否明细
		boolean isDetail = false;
		// isDetail is true only when the extend parameter's text parses as "true", compared
		// case-insensitively. It makes every column non-editable further down.
		if (getContext().getExtendParams().containsKey("isDetail")) {
			isDetail = Boolean.valueOf(getContext().getExtendParams().get("isDetail").toString());
		}
		List<String> formBeforeLoadSecurityList = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(getContext());

		for (BOItemModel tmpBoItemModel : newBoItemModels) {
			// Each field is handled on a fresh BOItemModel filled from the cached one through
			// setModel. The extension hook and the nullable overrides then apply to that instance.
			// The translated default value, however, is written onto the source item.
			BOItemModel boItemModel = new BOItemModel();
			boItemModel.setModel(tmpBoItemModel);
			// 添加字段编辑扩展
			FormEngineHelper.getInstance().customBoItemModel(context, tmpBoItemModel.getId(), boItemModel);
			// 字段默认值国际化
			String defaultValue = I18nRes.findValue(appId, tmpBoItemModel.getDefaultValue());
			tmpBoItemModel.setDefaultValue(defaultValue);
			// Form-load security entries use the pattern "<BO name>-<field name>-notnull" or
			// "-nullable", for example "ORDER_ITEM-PRICE-notnull". The nullable check runs second,
			// so it wins here when both entries exist.
			if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "notnull")) {
				boItemModel.setNullable(false);
			}

			if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "nullable")) {
				boItemModel.setNullable(true);
			}

			// 获取配置界面输入框value参数
			String value = "";
			FormItemDisplayModel formItemDisplayModel = FormCache.getInstance().getSheetDisplayByFieldName(formItemModel.getId(), boItemModel.getName());
			// A field that the display settings hide but mark as "use value" is still emitted as a
			// hidden, non-editable column, so its value stays in the row data.
			boolean isUseValue = formItemDisplayModel != null &&  !formItemDisplayModel.isDisplay() && formItemDisplayModel.isUseValue();
			// 字段显示策略
			boolean isShow = policy.get(boItemModel.getName());
			// 如果字段为隐藏状态且不属于不显示使用Value字段则跳过
			if (!isShow && !isUseValue) {
				continue;
			}
			// 添加eidtGrid类型
			if (boItemModel.getComponentId().equals("AWSUI.Date")) {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'date';}\n");
			} else if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'datetime';}\n");
			} else if (boItemModel.getComponentId().equals("AWSUI.Time")) {
				// A time component bound to a DATE column is kept, but its component setting is
				// marked as an error. The placeholder text says the component only supports
				// text-typed fields.
				if (boItemModel.getColumnType().equals("DATE")) {
					JSONObject setting = JSONObject.parseObject(boItemModel.getComponentSetting());
					setting.put("placeholder", "[时间]组件仅支持字段类型为[文本]的字段");
					setting.put("error", true);
					boItemModel.setComponentSetting(setting.toString());
				}
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'time';}\n");
			} else if ((boItemModel.getComponentId().equals("AWSUI.Number")
					|| boItemModel.getComponentId().equals("AWSUI.Currency"))
							&& boItemModel.getLength().indexOf(",") == -1) {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'int';}\n");
			} else if ((boItemModel.getComponentId().equals("AWSUI.Number")
					|| boItemModel.getComponentId().equals("AWSUI.Currency"))
							&& boItemModel.getLength().indexOf(",") > -1) {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'float';}\n");
			} else {
				columnsTypeJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return 'string';}\n");
			}

			UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(getContext(), formItemModel,
					boItemModel, "", "", "GRID~" + boModel.getName());
			UIComponent ui = FormUIManager.getInstance(boItemModel, value);

			// The config entry is written even for fields that are later skipped by field
			// security, so getColumnConfig and getColumnType still answer for them.
			columnsConfigJS.append("    if(fieldName=='" + boItemModel.getName() + "'){\n");
			JSONObject config = ui.getConfigJson(boItemModel, uiContext);
			config.put("isNullable", checkIsNullable(getContext(), boItemModel));
			config.put("length", boItemModel.getLength());
			// 国际化 输入框提示信息
			String itemTitle = FormEngineHelper.getInstance().getFieldTitle(getContext(), boItemModel);
			config.put("title", itemTitle);

			columnsConfigJS.append("      return ").append(config.toString()).append(";\n");
			columnsConfigJS.append("    }\n");
			ColModel colModel = new ColModel();
			colModel.setDataIndx(boItemModel.getName());
			// The required marker is added to the header only when the field is not nullable and
			// the grid is not read-only.
			if (checkIsNullable(getContext(), boItemModel) || readonly) {
			} else {
				itemTitle = "<span class='grid-required'>" + itemTitle + "</span>";
			}
			colModel.setTitle(itemTitle);

			// Alignment follows the column type: text types go left, NUMBER goes right and DATE is
			// centred. Other types keep the ColModel default.
			if (boItemModel.getColumnType().equals("TEXT") || boItemModel.getColumnType().equals("BIGTEXT")) {
				colModel.setAlign("left");
			} else if (boItemModel.getColumnType().equals("NUMBER")) {
				colModel.setAlign("right");
			} else if (boItemModel.getColumnType().equals("DATE")) {
				colModel.setAlign("center");
			}
			String extendCode = boItemModel.getComponentExtendCode();
			// When the extension code contains nofit="true" and a width, the pixel value between
			// "width:" and "px" is used with 5 added. For example, "width:120px" gives a column
			// width of "125". A value with spaces or other non-digits falls back to the configured
			// column width.
			if (extendCode.indexOf("nofit=\"true\"") >= 0 && extendCode.indexOf("width") >= 0) {
				String width = StringUtils.substringBetween(boItemModel.getComponentExtendCode(), "width:", "px");
				// 创建 Pattern 对象
				Pattern pattern = Pattern.compile("[0-9]*");
				if (UtilString.isNotEmpty(width) && pattern.matcher(width).matches() == true) {
					colModel.setWidth((Integer.parseInt(width) + 5) + "");
				} else {
					colModel.setWidth(String.valueOf(boItemModel.getColumnWidth()));
				}
			} else {
				colModel.setWidth(String.valueOf(boItemModel.getColumnWidth()));
			}

			// 获取字段组件类型
			String componentId = boItemModel.getComponentId();
			// Field security returns -1 for hidden, 0 for normal and 1 for read-only. Hidden
			// fields get no column at all.
			int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(readonly, getContext().getUserContext(),
					getContext().getUserTaskModel(), formItemModel, boItemModel, getContext());

			// 字段权限检测（-1：隐藏，0：正常，1：只读）
			if (boItemSecurity == -1) {
				continue;
			}
			boolean uiReadonly = (boItemSecurity == 1);
			// 策略不显示时生成隐藏值域/放入不可编辑表格 不生成表格列
			if (isUseValue) {
				colModel.setEditable(false);
			} else if (componentId.equals("AWSUI.Button") || componentId.equals("AWSUI.File")
					|| componentId.equals("AWSUI.HTMLEditor") || componentId.equals("AWSUI.XCode")
					|| componentId.equals("AWSUI.FieldTable") || componentId.equals("AWSUI.BOAC")
					|| componentId.equals("AWSUI.LogoPhoto") || componentId.equals("AWSUI.AWSCachet")) {
				// 组件不可编辑
				colModel.setEditable(false);
			} else {

				// 按字段权限设置组件是否可编辑
				colModel.setEditable(!uiReadonly);
			}
			// A checkbox-group field with at most three options in its config data is made
			// non-editable.
			if (componentId.equals("AWSUI.CheckboxGroups")) {
				JSONArray data = config.getJSONArray("data");
				if (data.size() <= 3) {
					colModel.setEditable(false);
				}
			}
			// 获取组件的校验规则
			if (colModel.isEditable() || componentId.equals("AWSUI.File") || componentId.equals("AWSUI.HTMLEditor")) {
				String validate = ui.getValidateScript(uiContext, uiReadonly);
				if (!UtilString.isEmpty(validate)) {
					if (validate.endsWith("\n")) {
						validate = validate.substring(0, validate.length() - "\n".length());
					}
					columnsValidateJS.append("    if(fieldName=='" + boItemModel.getName() + "'){\n");
					String vName = "validate" + boItemModel.getName();
					String configName = "window.config" + boModel.getName() + boItemModel.getName();
					// For date and date-time fields, a global window.config<BO><field> object is
					// defined once from the column config, before the validation script runs.
					if (boItemModel.getComponentId().equals("AWSUI.Date")
							|| boItemModel.getComponentId().equals("AWSUI.DateTime")) {
						columnsValidateJS.append("      if (").append(configName).append("==undefined){")
								.append(configName).append("=").append(config.toString()).append("}").append("\n");
					}
					columnsValidateJS.append("      var ").append(vName).append(" = ").append(validate).append(";\n");
					JSONObject checkValidateAllParams = new JSONObject();
					checkValidateAllParams.put("boDefName", boModel.getName());
					checkValidateAllParams.put("boItemModel", boItemModel.getName());
					// The value and data entries refer to the cellvalue and record parameters of
					// the generated validateGridData function.
					checkValidateAllParams.put("value", new FuncCustomObj("cellvalue"));
					checkValidateAllParams.put("isGrid", true);
					checkValidateAllParams.put("data", new FuncCustomObj("record"));
					// The generated branch returns false when either the field's own validation or
					// checkValidateAll returns 'break'. Fields without a branch reach the final
					// "return true".
					columnsValidateJS.append("      if (").append(vName).append(" ==  'break') {return false};\n");
					columnsValidateJS.append("     if(checkValidateAll(").append(checkValidateAllParams.toJSONString())
							.append(") == 'break'){return false};\n");
					columnsValidateJS.append("    }\n");
				}
			}

			// 是否隐藏
			colModel.setHidden(isUseValue);
			// 列宽是否可调整
			colModel.setResizable(settings.isColumnResizable());
			// 是否有设置颜色格式
			colModel.setCellStyles(getCellStyles(getContext(), boItemModel, settings));
			// 明细表格不可编辑
			if (isDetail) {
				colModel.setEditable(false);
			}
			// 设置 getEditCellData脚本
			FunctionModel editCellData = new FunctionModel();
			// When the component supplies no edit-cell-data function, the grid helper's default is
			// called with the BO name, field name, component id and the column's config from
			// getColumnConfig.
			StringBuilder functionEditCellData = new StringBuilder("function(ui) {\n");
			String editCellDataFn = ui.getEditGridUIGetEditCellDataFn(uiContext, uiReadonly);
			if (UtilString.isEmpty(editCellDataFn)) {
				functionEditCellData.append("return ");
				functionEditCellData.append(Html.toCallJS("AWSGrid.getEditCellData", Html.toJSObj("ui"),
						boModel.getName(), boItemModel.getName(), boItemModel.getComponentId(),
						Html.toJSObj(boModel.getName() + ".getColumnConfig('" + boItemModel.getName() + "')")));
				functionEditCellData.append("\n");
			} else {
				functionEditCellData.append("return ").append(editCellDataFn).append(";\n");
			}
			functionEditCellData.append("}");
			editCellData.setFunction(functionEditCellData.toString());
			colModel.setGetEditCellData(editCellData);

			// 设置Render脚本
			FunctionModel render = new FunctionModel();
			// The default renderer also receives the field's tooltip after @-expression
			// evaluation, plus the read-only flag from field security.
			String renderFn = ui.getEditGridUIRenderFn(uiContext, uiReadonly);
			StringBuilder functionRender = new StringBuilder("function(ui) {\n");
			if (UtilString.isEmpty(renderFn)) {
				functionRender.append("return ");
				functionRender.append(Html.toCallJS("AWSGrid.render", Html.toJSObj("ui"), boModel.getName(),
						boItemModel.getName(), boItemModel.getComponentId(), boItemModel.getId(), uiReadonly,
						Html.toJSObj(boModel.getName() + ".getColumnConfig('" + boItemModel.getName() + "')"),
						SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), getContext())));
				functionRender.append("\n");
			} else {
				functionRender.append("return ").append(renderFn).append(";\n");
			}
			functionRender.append("}");
			render.setFunction(functionRender.toString());
			colModel.setRender(render);
			// 设置Editor脚本
			if (!uiReadonly) {
				FunctionModel editor = new FunctionModel();
				String editorFn = ui.getEditGridUIEditorFn(uiContext, uiReadonly);
				StringBuilder functionEditor = new StringBuilder("function(ui) {\n");
				if (UtilString.isEmpty(editorFn)) {
					functionEditor.append("return ");
					functionEditor
							.append(Html.toCallJS("AWSGrid.editor", Html.toJSObj("ui"), boModel.getName(),
									boItemModel.getName(), boItemModel.getComponentId(),
									Html.toJSObj(boModel.getName() + ".getColumnConfig('" + boItemModel.getName() + "')"),
									getExtendCode(getContext(), boItemModel, uiReadonly),
									SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), getContext())));
					functionEditor.append("\n");
				} else {
					functionEditor.append("return ").append(editorFn).append(";\n");
				}
				functionEditor.append("}");
				editor.setFunction(functionEditor.toString());
				colModel.setEditor(editor);
			}

			// Only visible columns are numbered, in order starting from 1. getColumnIndex
			// therefore returns undefined for hidden fields.
			if (colModel.isHidden()) {
				colHiddenList.add(colModel);
			} else {
				columnsIndexJS.append("    if(fieldName=='" + boItemModel.getName() + "'){return " + colIndex++ + ";}\n");
				colList.add(colModel);
			}
		}
		if (StringUtil.isNotEmpty(editGridHeaderJSON) == true) {
			// Rebuilds the visible column list from the custom header. The selection column stays
			// first. Each JSON object becomes a parent header whose nested "colModel" entries are
			// resolved by getColModelSubList, and each plain string selects an existing column by
			// field name. Columns not named in the header are dropped and unknown names are
			// skipped. For example, [{"title":"Amount","colModel":["PRICE","QTY"]},"NOTE"] gives
			// the selection column, an "Amount" group over PRICE and QTY, then NOTE.
			List<ColModel> newColList = new ArrayList<ColModel>();
			for (ColModel c : colList) {
				if (c.getId().equals("_ID")) {
					newColList.add(c);
					break;
				}
			}
			JSONArray colModels = JSONArray.parseArray(editGridHeaderJSON);
			for (Object o : colModels) {
				ColModel colparent = new ColModel();
				if (o instanceof JSONObject) {
					JSONObject colModel = (JSONObject) o;
					colparent.setTitle(colModel.getString("title"));
					if (colModel.containsKey("align") == true) {
						colparent.setAlign(colModel.getString("align"));
					}
					if (colModel.containsKey("width") == true) {
						colparent.setWidth(colModel.getString("width"));
					}
					if (colModel.containsKey("colModel") == true) {
						JSONArray colModelSubs = colModel.getJSONArray("colModel");
						getColModelSubList(colparent, colModelSubs, colList);
					}
					newColList.add(colparent);
				} else {
					String item = (String) o;
					for (ColModel c : colList) {
						if (item.equals(c.getDataIndx()) == true) {
							colparent = c;
							newColList.add(colparent);
							break;
						}
					}
				}
			}
			colList = newColList;
		}
		// System columns are added after the use-value columns, and both sit at the end of colList
		// whatever the custom header did.
		initSystemColModel(colHiddenList, boModel, readonly);
		colList.addAll(colHiddenList);
		grid.setColModel(colList);
		// Generated functions without a matching branch return undefined. Only validateGridData
		// has a final return, which is true.
		StringBuilder columnsTypeJSFnBody = new StringBuilder();
		columnsTypeJSFnBody.append("function (fieldName){\n");
		columnsTypeJSFnBody.append(columnsTypeJS);
		columnsTypeJSFnBody.append("  }");
		this.addFunction(boModel, formItemModel, editgridJs, "getColumnType", columnsTypeJSFnBody.toString());

		StringBuilder columnsConfigJSFnBody = new StringBuilder();
		columnsConfigJSFnBody.append("function (fieldName){\n");
		columnsConfigJSFnBody.append(columnsConfigJS);
		columnsConfigJSFnBody.append("  }");
		this.addFunction(boModel, formItemModel, editgridJs, "getColumnConfig", columnsConfigJSFnBody.toString());

		StringBuilder columnsValidateJSFnBody = new StringBuilder();
		columnsValidateJSFnBody.append("function (boDefName, fieldName, cellvalue, record){\n");
		columnsValidateJSFnBody.append(columnsValidateJS);
		columnsValidateJSFnBody.append("    return true; \n");
		columnsValidateJSFnBody.append("  }");
		this.addFunction(boModel, formItemModel, editgridJs, "validateGridData", columnsValidateJSFnBody.toString());

		StringBuilder columnsIndexJSFnBody = new StringBuilder();
		columnsIndexJSFnBody.append("function (fieldName){\n");
		columnsIndexJSFnBody.append(columnsIndexJS);
		columnsIndexJSFnBody.append("  }");
		this.addFunction(boModel, formItemModel, editgridJs, "getColumnIndex", columnsIndexJSFnBody.toString());

		StringBuilder columnsOrderJSFnBody = new StringBuilder();
		// Lists the dataIndx of the top-level entries of colList, hidden and system columns
		// included. Group parent headers have no dataIndx and are skipped, and their nested
		// columns are not visited.
		JSONArray arr = new JSONArray();
		for (ColModel col : colList) {
			if (!UtilString.isEmpty(col.getDataIndx())) {
				arr.add(col.getDataIndx());
			}
		}
		columnsOrderJSFnBody.append("function (){\n");
		columnsOrderJSFnBody.append("    return ").append(arr.toString()).append(";\n");
		columnsOrderJSFnBody.append("  }");
		this.addFunction(boModel, formItemModel, editgridJs, "getColumnsOrderArray", columnsOrderJSFnBody.toString());

		sb.append("//子表配置开始\n");
		// Assigns the settings object inside the _init function. The summary hooks added by the
		// caller later attach render and refresh to it, so this assignment must come before them.
		sb.append(boModel.getName()).append("_setting").append(" = ");
		sb.append(grid.toString());
		return sb.toString();
	}

	/**
	 * Resolves whether a field may be empty. A notnull security entry returns false first, then a
	 * nullable entry returns true. Otherwise the result is true for nullable fields and for the
	 * listed components, and false for all others.
	 */
	private boolean checkIsNullable(FormEngineContext formEngineContext, BOItemModel boItemModel) {
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		List<String> formBeforeLoadSecurityList = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(formEngineContext);
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "notnull")) {
			return false;
		}
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "nullable")) {
			return true;
		}
		if (boItemModel.isNullable() == true || boItemModel.getComponentId().equals("AWSUI.XCode")
				|| boItemModel.getComponentId().equals("AWSUI.LogoPhoto")
				|| boItemModel.getComponentId().equals("AWSUI.FieldTable")
				|| boItemModel.getComponentId().equals("AWSUI.RelatedProcessTask")
				|| boItemModel.getComponentId().equals("AWSUI.BOAC")) {
			return true;
		} else {
			return boItemModel.isNullable();
		}
	}

	/**
	 * Evaluates @-expressions in the field's extension code. Inline style attributes are removed
	 * unless the code contains "nofit". The security entries "<BO>-<field>-true" and "-false" are
	 * then checked, and the "-false" check runs last. Only when the final state comes from a
	 * "-false" entry are disabled and readonly markers stripped from the code.
	 */
	private String getExtendCode(FormEngineContext context, BOItemModel boItemModel, boolean uiReadonly) {
		String extendCode = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentExtendCode(), context);
		if (extendCode.indexOf("style") >= 0 && extendCode.indexOf("nofit") < 0) {
			String REGEX = "style=\"(.*?)\"";
			extendCode = extendCode.replaceAll(REGEX, "");
		}
		List<String> formBeforeLoadSecurityList = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);
		boolean eventCheck = false;
		boolean eventControl = false;
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + true)) {
			eventCheck = true;
			eventControl = true;
			uiReadonly = true;
		}
		if (formBeforeLoadSecurityList != null && formBeforeLoadSecurityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + false)) {
			eventCheck = true;
			eventControl = false;
			uiReadonly = false;
		}
		if (eventCheck == true && eventControl == false) {
			extendCode = extendCode.replaceAll("disabled='disabled'", "").replaceAll("readonly='readonly'", "");
			extendCode = extendCode.replaceAll("disabled=\"disabled\"", "").replaceAll("readonly=\"readonly\"", "");
			extendCode = extendCode.replaceAll("disabled='true'", "").replaceAll("readonly='true'", "");
			extendCode = extendCode.replaceAll("disabled=\"true\"", "").replaceAll("readonly=\"true\"", "");
			extendCode = extendCode.replaceAll("disabled", "").replaceAll("readonly", "");
			extendCode = extendCode.replaceAll("disable", "");
		}

		return extendCode;
	}

	/**
	 * Builds an inline CSS string for one field from the configured colour lists. All matching
	 * font colours come first, then background colours. For example, a field AMOUNT with font
	 * colour red and background #eee gives "color:red;background-color:#eee;".
	 */
	private String getCellStyles(FormEngineContext context, BOItemModel boItemModel,FormItemSettingEditGridModel settings) {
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
	 * 输出js代码
	 * 
	 * @param boModel
	 * @param formItemModel
	 * @return
	 */
	private String getEditGridAllJavaScript(BOModel boModel, FormItemModel formItemModel, FormEngineContext context) {
		// Emits the script block. It registers the BO name with the client grid helper and
		// declares a global namespace variable and a settings variable named after the BO. It then
		// defines <BO>_init, which creates the namespace with addFunction. Because addFunction
		// throws on a repeated name, each generated function may be registered only once per init.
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
		// getEditGridJavaScript is given editgridJs itself and appends its addFunction calls while
		// the argument is evaluated. Its returned settings assignment is therefore appended after
		// them.
		editgridJs.append(this.getEditGridJavaScript(context, boModel, formItemModel, editgridJs)).append("\n");

		boolean isFormDataSummary = FormEngineHelper.getInstance().isFormItemDataSummary(formItemModel);
		// With data summary enabled, the initial totals come from getSummaryJson. The render hook
		// inserts a summary container at the bottom of the grid. The refresh hook recomputes the
		// totals on the client, marks them as a read-only, non-new summary row, and draws them as
		// a one-row table labelled '合计'.
		if (isFormDataSummary) {
			String summaryJson = getSummaryJson(context, formItemModel, "grid");
			editgridJs.append(" var summaryData_" + boModel.getName() + " = " + summaryJson + "; var $summary;\n");
			editgridJs.append(boModel.getName()).append("_setting");
			editgridJs.append(".render = function (evt, ui) {\n");
			editgridJs.append(
					"$summary = $(\"<div class='aws-grid-summary'></div>\").prependTo($(\".aws-grid-bottom\", this));\n};\n");
			editgridJs.append(boModel.getName()).append("_setting");
			editgridJs
					.append(".refresh = function (evt, ui) {\n")
					.append(" summaryData_" + boModel.getName() + " = AWSGrid.getDataSummary('"+boModel.getName()+"');summaryData_" + boModel.getName()
							+ ".FORM_EDITGRID_DATA_ATTR_COLUMN  = {isCreate :false,readonly:true,remove:true};summaryData_" + boModel.getName()
							+ ".isSummary = true;\n var data = [summaryData_" + boModel.getName()
							+ "];\n var obj = { data: data, $cont: $summary,cellTitle:'合计',isCount:true}\n AWSGrid.getGrid('"+boModel.getName()+"').awsGrid(\"createTable\", obj);\nAWSGrid.getGrid('"+boModel.getName()+"').awsGrid(\"setInnerGridHeight\");\n}");

		}
		editgridJs.append("}\n");
		editgridJs.append(this.getInitJavaScript(boModel)).append("\n");
		// A form-item validation rule is published as formValidateRule.<BO name> after
		// @-expression evaluation of the formatted rule. This is done outside _init, at script
		// load.
		if (!UtilString.isEmpty(formItemModel.getValidate())) {
			String validateAt = SDK.getRuleAPI().executeAtScript(formItemModel.getFormatValidate(),
					context.getProcessExecutionContext());
			editgridJs.append("formValidateRule.").append(boModel.getName()).append("=").append(validateAt)
					.append("\n");
		}
		editgridJs.append("</script>\n");
		return editgridJs.toString();
	}

	/**
	 * Writes a line of the form "  <BO>.addFunction('<name>',<body>);". It must be appended inside
	 * _init, after the namespace object has been created.
	 */
	private void addFunction(BOModel boModel, FormItemModel formItemModel, StringBuilder editgridJS, String fnName,
			String fnBody) {
		editgridJS.append("  ").append(boModel.getName()).append(".addFunction('").append(fnName).append("',");
		editgridJS.append(fnBody);
		editgridJS.append("").append(");").append("\n");
	}

	/**
	 * Adds hidden, non-editable columns for ID, BINDID, PROCESSDEFID and
	 * FORM_EDITGRID_DATA_ATTR_COLUMN. The summary refresh script sets that last key to an object
	 * with isCreate, readonly and remove, the same keys getPageData builds for each row.
	 */
	private void initSystemColModel(List<ColModel> colList, BOModel boModel, boolean readonly) {
		for (int i = 0; i < BO_ITEM.length; i++) {
			String name = BO_ITEM[i];
			ColModel colModel = new ColModel();
			colModel.setId(name);
			colModel.setTitle(name);
			colModel.setDataIndx(name);
			colModel.setHidden(true);
			colModel.setEditable(false);
			colList.add(colModel);
		}
		ColModel colModel = new ColModel();
		String columnName = "FORM_EDITGRID_DATA_ATTR_COLUMN";
		colModel.setId(columnName);
		colModel.setTitle(columnName);
		colModel.setDataIndx(columnName);
		colModel.setHidden(true);
		colModel.setEditable(false);
		colList.add(colModel);

	}

	/**
	 * 初始化表单搜索框
	 * 
	 * @param formItemModel
	 * @return
	 */
	private String initSearchToolbarHtml(FormItemModel formItemModel) {
		// Returns an empty string unless search is enabled for the form item. The search fields
		// are the BO fields whose names are keys of the condition-control JSON, taken in BO field
		// order rather than JSON key order. Each field contributes a label and an input part.
		StringBuffer searchToolbarHtml = new StringBuffer();
		if (FormEngineHelper.getInstance().isFormItemDataSearch(formItemModel)) {
			JSONObject conditionControl = JSONObject.parseObject(formItemModel.getConditionControl());
			String conditionHtml = "";
			List<StringBuffer[]> conditionLike = new ArrayList<StringBuffer[]>();
			BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);
			for (int i = 0, size = boItems.size(); i < size; i++) {
				BOItemModel bi = boItems.get(i);
				if (conditionControl.containsKey(bi.getName())) {
					conditionLike.add(new StringBuffer[] { FormGridHelper.getInstance().getConditionLikeLeft(bi.getTitle()),
							FormGridHelper.getInstance().getConditionLikeRight(getContext(), formItemModel, bi) });
				}
			}
			conditionHtml = FormGridHelper.getInstance().getConditionContent(formItemModel, conditionLike, "grid");
			searchToolbarHtml.append(conditionHtml);
		}
		return searchToolbarHtml.toString();
	}

	/**
	 * Recursively builds the children of one header group. Objects become new sub-headers, and
	 * strings reuse the existing ColModel with that field name, so naming one field twice places
	 * the same column object twice. Unknown names are skipped. The children are set on the parent
	 * and also returned.
	 */
	public List<ColModel> getColModelSubList(ColModel parentcolModel, JSONArray colModelSubs, List<ColModel> colList) {
		List<ColModel> colListSub = new ArrayList<ColModel>();
		for (Object o : colModelSubs) {
			ColModel colModel = new ColModel();
			if (o instanceof JSONObject) {
				JSONObject colModelSub = (JSONObject) o;
				colModel.setTitle(colModelSub.getString("title"));
				if (colModelSub.containsKey("align") == true) {
					colModel.setAlign(colModelSub.getString("align"));
				}
				if (colModelSub.containsKey("width") == true) {
					colModel.setWidth(colModelSub.getString("width"));
				}
				if (colModelSub.containsKey("colModel") == true) {
					getColModelSubList(colModel, colModelSub.getJSONArray("colModel"), colList);
				}
				colListSub.add(colModel);
			} else {
				String itemName = (String) o;
				for (ColModel c : colList) {
					if (itemName.equals(c.getDataIndx()) == true) {
						colModel = c;
						colListSub.add(colModel);
						break;
					}
				}
			}
		}
		parentcolModel.setColModel(colListSub);
		return colListSub;
	}

	public String getSummaryJson(FormEngineContext context, FormItemModel formItemModel, String renderType) {
		StringBuilder summaryJson = new StringBuilder();
		// Only the grid render type on a non-mobile client produces output; every other case
		// returns an empty string. summaryControl is the comma-separated list of fields to total.
		List<String> summaryControl = Arrays.asList(formItemModel.getSummaryControl().split(","));
		UserContext uc = context.getUserContext();
		if (renderType.equals("grid") && uc.isMobileClient() == false) {
			String fieldTableBindId = getFieldTableBindId(context);
			String bindId = "";
			if (UtilString.isEmpty(fieldTableBindId)) {
				bindId = context.getProcessExecutionContext().getProcessInstance().getId();
			} else {
				bindId = fieldTableBindId;
			}
			BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
			List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(context, formItemModel,boItemList);
			String diyOrderByStatement = null;
			int limit = 0, start = 0;
			FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(context, boModel, formItemModel);
			List<BO> boDatas = new ArrayList<BO>();
			if (context.getExtendParams().get("gridFilterCondition") == null) {
				// The query is issued with no order, start 0 and limit 0, under the same bind id
				// and filter rules as getPageData.
				boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId, diyOrderByStatement, start, limit);
			} else {
				boDatas = FormEngineHelper.getInstance().getBOQueryData(boModel.getName(), bindId, diyOrderByStatement, start, limit,(String) context.getExtendParams().get("gridFilterCondition"));
			}

			Map<String, Object> summary = new HashMap<String, Object>();
			FormGridRowLookAndFeel diyRowLookAndFeel = null;
			for (BO data : boDatas) {
				if (filterAdapter != null) {
					diyRowLookAndFeel = filterAdapter.acceptRowData(context.getProcessExecutionContext(),boModel.getBoItems(), data);

				}
				// Rows the listener hides are left out of the totals, just as they are left out of
				// the page data.
				if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isDisplay()) {
					continue;
				}
				for (int i = 0; i < displayPolicy.size(); i++) {
					String fieldName = displayPolicy.get(i);
					BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
					// Only number-component fields listed in summaryControl are summed, and empty
					// cells are skipped. A length with a non-zero decimal part, such as "10,2",
					// sums as double. Other lengths sum as long, so "3" and "4" give 7.
					if (model.getComponentId().equals("AWSUI.Number") && summaryControl.contains(fieldName)) {
						//长度 10,2 
						String length = model.getLength();
						if (UtilString.isEmpty(data.getString(fieldName))) {
							continue;
						}
						if (length.contains(",") && !"0".equals(length.split(",")[1])) {
							if (summary.containsKey(fieldName)) {
								double s = Double.parseDouble(data.getString(fieldName));
								summary.put(fieldName, (Double) summary.get(fieldName) + s);
							} else {
								summary.put(fieldName, Double.parseDouble(data.getString(fieldName)));
							}
						} else {
							if (summary.containsKey(fieldName)) {
								long s = Long.parseLong(data.getString(fieldName));
								summary.put(fieldName, (Long) summary.get(fieldName) + s);
							} else {
								summary.put(fieldName, Long.parseLong(data.getString(fieldName)));
							}
						}
					}
				}
			}
			// Emits a JavaScript object literal with one single-quoted entry per display-policy
			// field, and no comma after the last entry. Decimal totals are formatted with as many
			// zeros as the declared scale: length "10,2" uses "######0.00", so 1.5 + 2.25 is
			// written as '3.75'. Non-summed fields get ''. An empty policy gives "{}".
			summaryJson.append("{");
			for (int i = 0; i < displayPolicy.size(); i++) {
				String fieldName = displayPolicy.get(i);
				BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
				String length = model.getLength();
				if (i == displayPolicy.size() - 1) {
					if (model.getComponentId().equals("AWSUI.Number") && summaryControl.contains(fieldName)) {
						if (length.contains(",") && !"0".equals(length.split(",")[1])) {
							int pointLen = Integer.parseInt(length.split(",")[1]);
							String decimalFormat = "######0.";
							for (int j = 0; j < pointLen; j++) {
								decimalFormat+="0";
							}
							DecimalFormat df = new DecimalFormat(decimalFormat);
							String value=summary.get(fieldName)==null?"":df.format(summary.get(fieldName));
							summaryJson.append(fieldName + ":'" + value + "'");
						} else {
							summaryJson.append(
									fieldName + ":'" + (summary.get(fieldName) == null ? "" : summary.get(fieldName)) + "'");
						}
					} else {
						summaryJson.append(fieldName + ":''");
					}

				} else {

					if (model.getComponentId().equals("AWSUI.Number") && summaryControl.contains(fieldName)) {
						if (length.contains(",") && !"0".equals(length.split(",")[1])) {
							int pointLen = Integer.parseInt(length.split(",")[1]);
							String decimalFormat = "######0.";
							for (int j = 0; j < pointLen; j++) {
								decimalFormat+="0";
							}
							DecimalFormat df = new DecimalFormat(decimalFormat);
							String value=summary.get(fieldName)==null?"":df.format(summary.get(fieldName));
							summaryJson.append(fieldName + ":'" + value + "'");
							summaryJson.append(",");
						} else {
							summaryJson.append(
									fieldName + ":'" + (summary.get(fieldName) == null ? "" : summary.get(fieldName)) + "'");
							summaryJson.append(",");
						}
					} else {
						summaryJson.append(fieldName + ":''");
						summaryJson.append(",");
					}
				}
			}
			summaryJson.append("}");
		}
		return summaryJson.toString();
	}

	/**
	 * Returns a client function that yields the request URL and query string for grid data. The
	 * query string is a JavaScript expression: a single-quoted literal joined with the local
	 * condition and fieldTableBindId variables at call time. The fieldTableBindId parameter has
	 * the same name as the extend parameter getPageData reads.
	 */
	public FunctionModel getEditGridDataModelUrl(UserContext me, String processInstId, String taskInstId,
			String formItemDefId, String boId, int openState, int start, String condition, boolean isPaging) {
		StringBuilder dataUrl = new StringBuilder();
		dataUrl.append("'sid=").append(me.getSessionId());
		dataUrl.append("&cmd=").append("CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_DATA_JSON");
		dataUrl.append("&processInstId=").append(processInstId);
		dataUrl.append("&taskInstId=").append(taskInstId);
		dataUrl.append("&formItemDefId=").append(formItemDefId);
		dataUrl.append("&boId=").append(boId);
		dataUrl.append("&condition=").append("' + condition + '");
		dataUrl.append("&fieldTableBindId=").append("' + fieldTableBindId + '");
		dataUrl.append("&openState=").append(openState);
		// In paging mode, currentPage and start both take this.curPage and limit takes this.rPP,
		// read from this when the function runs. The string therefore ends in an expression rather
		// than a closing quote. In non-paging mode a closing quote ends the literal.
		if (isPaging) {
			dataUrl.append("&currentPage='+this.curPage+'");
			dataUrl.append("&start='+this.curPage+'");
			dataUrl.append("&limit='+this.rPP");
		} else {
			dataUrl.append("'");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("function() {\n");
		// The condition is fetched from the client grid helper by form item id, and the bind id
		// from the same helper, each time the function runs.
		sb.append("  var condition = ").append(Html.toCallJS("AWSGrid.getGridCondition", formItemDefId)).append(";\n");
		sb.append("  var fieldTableBindId = AWSGrid.getFieldTableBindId();\n");
		sb.append("  return {\n");
		sb.append("    url:'./jd', \n");
		sb.append("    data:").append(dataUrl).append("\n");
		sb.append("  };\n");
		sb.append("}");
		FunctionModel fn = new FunctionModel();
		fn.setFunction(sb.toString());
		return fn;
	}
}
