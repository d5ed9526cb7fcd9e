/*
 * Builds the toolbar buttons and the browser-side scripts for a form's sub-table item, plus the
 * mobile add/reference header and a collapsed summary row. getToolbarButton decides which buttons
 * appear from the open state, the read-only check, the add/remove authorizations and the per-BO
 * permission checks, and hands the add, copy, save and reference buttons to setButtons. Each
 * button's script comes from getButtonFn or getRefButtonFn, chosen by the suffix of the button id,
 * and getButtonModel wraps it into a render function. The engine context given at construction is
 * shared state, and permission checks reuse the "perBufferData" map kept in its extend params.
 * getMobileTableHeader reuses getToolbarButton only to collect its reference buttons.
 */
package com.evvalio.bpms.form.engine.buildform.grid;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.GridToolbarButtonModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.AbstFormItemSettingModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingMultiColumnModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the engine context given at construction; getToolbarButton and the script builders read
 * the user task, form, process definition and user language from this stored context, even where a
 * method also takes a context argument.
 */
public abstract class AbstFormGridBehavior implements FormGridBehaviorInterface {

	private FormEngineContext context = null;

	public AbstFormGridBehavior(FormEngineContext context) {
		this.context = context;
	}

	public FormEngineContext getContext() {
		return context;
	}

	/**
	 * The default returns 0 without reading the context or storing anything.
	 */
	@Override
	public int saveRow(FormEngineContext context) {
		return 0;
	}

	/**
	 * The default returns 0 without reading the context or removing anything.
	 */
	@Override
	public int removeRow(FormEngineContext context) {
		return 0;
	}

	/**
	 * Two-step lookup: it first reads the field name under "fieldTableFieldName", then looks up
	 * "fieldTableBindId" followed by that name, so fieldTableFieldName "ITEMS" reads key
	 * "fieldTableBindIdITEMS". If the name is absent it reads plain "fieldTableBindId". If the
	 * final key is missing the result is "".
	 */
	public String getFieldTableBindId(FormEngineContext context) {
		String fieldTableBindId = "";
		String fieldTableFieldName = "";
		if (context.getExtendParams().containsKey("fieldTableFieldName")) {
			fieldTableFieldName = context.getExtendParams().get("fieldTableFieldName").toString();
		}
		if (context.getExtendParams().containsKey("fieldTableBindId" + fieldTableFieldName)) {
			fieldTableBindId = context.getExtendParams().get("fieldTableBindId" + fieldTableFieldName).toString();
		}
		return fieldTableBindId;
	}

	/**
	 * Same as the six-argument form with an empty extra-attribute string.
	 */
	private GridToolbarButtonModel getButtonModel(String id, String label, String groupId, String cls, String fn) {
		return getButtonModel(id, label, groupId, cls, fn, "");
	}

	/**
	 * attr holds extra HTML attributes, such as " id='...'". fn becomes both the body of a
	 * "function() {...}" render function and, unwrapped, the button's event text.
	 */
	private GridToolbarButtonModel getButtonModel(String id, String label, String groupId, String cls, String fn,
			String attr) {
		StringBuilder function = new StringBuilder();
		GridToolbarButtonModel btn = new GridToolbarButtonModel();
		btn.setId(id);
		btn.setLabel(label);
		btn.setGroup(groupId);
		btn.setCls(cls);
		btn.setAttr(attr);
		function = new StringBuilder("function() {\n");
		function.append(fn);
		function.append("}");
		FunctionModel newFn = new FunctionModel();
		// The unwrapped script is kept as the event because getMobileTableHeader reads it back and
		// embeds it directly as an onclick attribute.
		newFn.setEvent(fn);
		newFn.setFunction(function.toString());
		btn.setRender(newFn);
		return btn;
	}

	@Deprecated
	private GridToolbarButtonModel getButtonModelD(String id, String label, String groupId, String cls, String fn) {
		StringBuilder function = new StringBuilder();
		GridToolbarButtonModel btn = new GridToolbarButtonModel();
		btn.setId(id);
		btn.setLabel(label);
		btn.setGroup(groupId);
		btn.setCls(cls);
		function = new StringBuilder("function() {\n");
		function.append(fn);
		function.append("}");
		FunctionModel newFn = new FunctionModel();
		newFn.setFunction(function.toString());
		btn.setRender(newFn);
		return btn;
	}

	/**
	 * renderType is "grid", "common" or "multicolumn". The list order is refresh, then whatever
	 * setButtons adds (add, copy, save, reference), then edit, remove, export, import with
	 * template, and search. The detail-view filter runs last.
	 */
	protected List<GridToolbarButtonModel> getToolbarButton(BOModel boModel, FormItemModel formItemModel,
			String renderType) {
		List<GridToolbarButtonModel> list = new ArrayList<GridToolbarButtonModel>();
		AbstFormItemSettingModel setting = FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);

		boolean showButton = true;
		// A multi-column setting with a non-empty template clears showButton, and that hides only
		// the edit and remove buttons below.
		if ((setting instanceof FormItemSettingMultiColumnModel)) {
			if (!UtilString.isEmpty(((FormItemSettingMultiColumnModel) setting).getTemplate())) {
				showButton = false;
			}
		}

		FormEngineContext context = getContext();
		UserTaskModel userTaskModel = getContext().getUserTaskModel();
		int state = getContext().getOpenState();
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());

		// status is false only for open states 2 and 8. It gates remove and import here, and add
		// and copy inside setButtons.
		boolean status = context.getOpenState() != 2 && context.getOpenState() != 8;
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(getContext(),
				formModel, context.getBoModel().getName());

		boolean isAdd = FormEngineHelper.getInstance().isFormDataAdd(userTaskModel, formModel);
		boolean isRemove = FormEngineHelper.getInstance().isFormDataRemove(userTaskModel, formModel);
		// When getOPAByForm returns true for this form with "~", the item-level add and remove
		// authorizations replace the form-level ones computed just above.
		boolean isNew = FormEngineHelper.getInstance().getOPAByForm(userTaskModel.getOperatingAuthorization(),
				formModel.getId(), "~");
		if (isNew) {
			isAdd = FormEngineHelper.getInstance().isFormItemDataAdd(userTaskModel, formModel, formItemModel.getId());
			isRemove = FormEngineHelper.getInstance().isFormItemDataRemove(userTaskModel, formModel,
					formItemModel.getId());
		}
		// The BO permission check runs only when the authorization is already true, so it can
		// narrow isAdd but never grant it. "TA" is checked for add and "TD" for remove, and both
		// calls share the lazily created perBufferData map stored in the context.
		if (isAdd) {
			if (context.getExtendParams().get("perBufferData") == null) {
				context.getExtendParams().put("perBufferData", new HashMap());
			}
			isAdd = SDK.getPermAPI().havingBoModelPermission(context.getUserContext(), boModel.getId(), "TA",
					context.getProcessExecutionContext().getProcessInstance(),
					context.getProcessExecutionContext().getTaskInstance(),
					(HashMap) context.getExtendParams().get("perBufferData"));
		}
		if (isRemove) {
			if (context.getExtendParams().get("perBufferData") == null) {
				context.getExtendParams().put("perBufferData", new HashMap());
			}
			isRemove = SDK.getPermAPI().havingBoModelPermission(context.getUserContext(), boModel.getId(), "TD",
					context.getProcessExecutionContext().getProcessInstance(),
					context.getProcessExecutionContext().getTaskInstance(),
					(HashMap) context.getExtendParams().get("perBufferData"));
		}
		String btnId = "";
		// Refresh is shown only for grid rendering when the form is not read-only and the open
		// state is 0, 1 or 11.
		if ((renderType.equals("grid")) && (!readonly)
				&& ((state == 1) || (state == 0) || (state == 11))) {
			btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Refresh";
			list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "刷新"), "refresh",
					"", getButtonFn(btnId, renderType, boModel, formItemModel), " id='" + btnId + "'"));
		}
		// Called after refresh is added, so those buttons follow refresh in the list. It appends
		// to the same list in place.
		setButtons(boModel, formItemModel, renderType, list, context, userTaskModel, state, formModel, status, isAdd,
				readonly);

		// The edit button starts with the "hide" class. It is the only button built with the
		// context and the row id "-", which getButtonFn passes through as the row to open.
		if ((!readonly) && (showButton)
				&& (renderType.equals("common") || renderType.equals("multicolumn"))) {
			btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Edit";
			list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "编辑"), "db", "hide",
					getButtonFn(btnId, renderType, boModel, formItemModel, context, "-"), " id='" + btnId + "'"));
		}

		// Under item-level authorization, remove depends only on isRemove even when the form is
		// read-only. Otherwise it also needs the form to be writable.
		boolean s = isNew ? isRemove : (isRemove && (!readonly));
		// Beyond s, showButton and status, remove also needs one of these: the process instance's
		// isStart false, open state 1, or ad-hoc modify. The selectShow attribute is added only to
		// this button.
		if ((s) && (showButton)
				&& ((!context.getProcessExecutionContext().getProcessInstance().isStart()) || (context.getOpenState() == 1)
						|| (FormEngineHelper.getInstance().isAdHocModify(context)))
				&& (status)) {
			btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Remove";
			list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "删除"), "db",
					"red hide", getButtonFn(btnId, renderType, boModel, formItemModel),
					" id='" + btnId + "' selectShow = 'true'"));
		}

		// Export is offered for common and grid rendering whenever the task definition enables
		// Excel export for this item. It does not depend on read-only or add rights.
		if (((renderType.equals("common")) || (renderType.equals("grid")))
				&& (UserTaskDefUtil.checkImpExp(getContext().getProcessDefinition().getId(), userTaskModel.getId(),
						formItemModel.getId(), "Export", "Excel"))) {
			btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_ExportExcel";
			list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "导出"), "iae", "",
					getButtonFn(btnId, renderType, boModel, formItemModel), " id='" + btnId + "'"));
		}

		// Import and template download are added together, and only under all of these conditions:
		// add right, a writable form, open state 0 or 1, status true, and Excel import enabled for
		// the item.
		if ((isAdd) && (!readonly)
				&& ((renderType.equals("common")) || (renderType.equals("grid")))
				&& ((context.getOpenState() == 0) || (context.getOpenState() == 1))
				&& (status)
				&& (UserTaskDefUtil.checkImpExp(context.getProcessDefinition().getId(),
						context.getUserTaskModel().getId(), formItemModel.getId(), "Import", "Excel"))) {
			btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_ImportExcel";
			list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "导入"), "iae", "",
					getButtonFn(btnId, renderType, boModel, formItemModel), " id='" + btnId + "'"));

			btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_ExportExcelTpl";
			list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "下载模板"), "iae", "",
					getButtonFn(btnId, renderType, boModel, formItemModel), " id='" + btnId + "'"));
		}

		// Search depends only on the item's own search setting and the render type, not on
		// permissions.
		boolean isFormItemDataSearch = FormEngineHelper.getInstance().isFormItemDataSearch(formItemModel);
		if ((isFormItemDataSearch) && ((renderType.equals("common")) || (renderType.equals("grid")))) {
			btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Search";
			list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "过滤"), "search", "",
					getButtonFn(btnId, renderType, boModel, formItemModel), " id='" + btnId + "'"));
		}

		// a detail view only keeps the export button
		if ((renderType.equals("grid"))
				&& (context.getExtendParams().containsKey("isDetail"))
				&& (Boolean.parseBoolean(context.getExtendParams().get("isDetail").toString()))) {
			// Because this filter runs last, it overrides every earlier decision. If export was
			// not added, a detail grid ends up with an empty toolbar.
			list.removeIf(model -> !model.getId().equals("FormGridTB_" + formItemModel.getId() + "_Btn_ExportExcel"));
		}

		return list;
	}

	/**
	 * Appends in place, in this order: add, copy, save, then the reference buttons. The state,
	 * status, isAdd and readonly values are the ones computed by getToolbarButton.
	 */
	private void setButtons(BOModel boModel, FormItemModel formItemModel, String renderType,
			List<GridToolbarButtonModel> list, FormEngineContext context, UserTaskModel userTaskModel, int state,
			FormModel formModel, boolean status, boolean isAdd, boolean readonly) {
		if (!readonly) {
			// Add needs isAdd and at least one of these: open state 1 with status true, engine
			// type 1 with open state 0, or ad-hoc modify.
			if ((isAdd)
					&& (((context.getOpenState() == 1) && (status))
							|| ((context.getProcessDefinition().getEngineType() == 1)
									&& (context.getOpenState() == 0))
							|| (FormEngineHelper.getInstance().isAdHocModify(context)))) {
				String btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Add";
				list.add(
						getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "新增"), "db", "blue",
								getButtonFn(btnId, renderType, boModel, formItemModel), " id='" + btnId + "'"));
			}
			// Copy is grid-only. It needs add rights, status true, record copy enabled in the task
			// definition, and a copy model for the item's BO.
			if ((renderType.equals("grid")) && (isAdd) && (status)
					&& (UserTaskDefUtil.checkImpExp(getContext().getProcessDefinition().getId(),
							userTaskModel.getId(), formItemModel.getId(), "Copy", "Record"))
					&& (BOUtil.hasCopyBOModel(formItemModel.getBoModelId()))) {
				String btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Copy";
				list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "复制"), "db", "",
						getButtonFn(btnId, renderType, boModel, formItemModel), " id='" + btnId + "'"));
			}
		}
		// Grid rendering always gets a save button, even when the form is read-only. In that case
		// it is hidden by style unless checkFieldEditState returns true for the item.
		if (renderType.equals("grid")) {
			String btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_Save";
			GridToolbarButtonModel save = getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "保存"),
					"db", "", getButtonFn(btnId, renderType, boModel, formItemModel), " id='" + btnId + "'");
			if (readonly) {
				save.setStyle("display:none;");
				if (FormEngineHelper.getInstance().checkFieldEditState(context, formItemModel, readonly)) {
					save.setStyle("");
				}
			}
			list.add(save);
		}
		// Reference buttons need a writable form, either add rights or the item's reference-button
		// authorization, common or grid rendering, and a dictionary setting.
		if ((!readonly)
				&& ((isAdd)
						|| (FormEngineHelper.getInstance().isFormItemRefBtn(userTaskModel, formModel,
								formItemModel.getId())))
				&& ((renderType.equals("common")) || (renderType.equals("grid")))
				&& (UtilString.isNotEmpty(formItemModel.getDictionaryFileName()))) {
			boolean isMulti = true;
			String dictionaryConfig = formItemModel.getDictionaryFileName();
			JSONArray jsonArray = null;
			// The dictionary setting is either a single dictionary file name or a JSON array of
			// {fileName, btnName, orderIndex}. A parse failure is taken to mean a single file
			// name.
			try {
				jsonArray = JSON.parseArray(dictionaryConfig);
			} catch (Exception e) {
				isMulti = false;
			}
			// Reference buttons appear only in open state 1, or in open state 0 when the engine
			// type is 1.
			if ((state == 1)
					|| ((state == 0) && (getContext().getProcessDefinition().getEngineType() == 1))) {
				if (!isMulti) {
					// A single dictionary gives exactly one button, with an id ending in
					// "_Btn_AddRef" and no button name.
					String btnId = "FormGridTB_" + formItemModel.getId() + "_Btn_AddRef";
					DictModel dictModel = Xml2DictUtil.getModel(boModel.getAppId(),
							formItemModel.getDictionaryFileName(), false);
					list.add(getButtonModel(btnId, I18nRes.findValue("_bpm.portal", "参考录入"),
							"db", "",
							getRefButtonFn(btnId, renderType, boModel, formItemModel, dictModel, ""),
							" id='" + btnId + "'"));
				} else if (jsonArray != null) {
					// Sorts by orderIndex as integers, so entries "10" and "2" come out as 2 then
					// 10, where a string sort would reverse them. A missing or non-numeric
					// orderIndex makes Integer.parseInt throw.
					Collections.sort(jsonArray, new Comparator<Object>() {

						@Override
						public int compare(Object o1, Object o2) {
							JSONObject j1 = (JSONObject) o1;
							JSONObject j2 = (JSONObject) o2;
							int i1 = Integer.parseInt(j1.getString("orderIndex"));
							int i2 = Integer.parseInt(j2.getString("orderIndex"));
							return (i1 - i2);
						}
					});
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String fileName = jsonObject.getString("fileName");
						String btnName = jsonObject.getString("btnName");
						String orderIndex = jsonObject.getString("orderIndex");
						// The order index in the id keeps several reference buttons distinct. For
						// example, item "F1" with orderIndex 3 gives "FormGridTB_F1_3_Btn_AddRef",
						// which still ends in "AddRef" for getRefButtonFn and the mobile header.
						String btnId = "FormGridTB_" + formItemModel.getId() + "_" + orderIndex
								+ "_Btn_AddRef";
						DictModel dictModel = Xml2DictUtil.getModel(boModel.getAppId(), fileName, false);
						// The fixed title is used when the dictionary cannot be loaded. An empty
						// btnName falls back to the dictionary title, and the label is then looked
						// up in the form's app resources.
						String dictTitle = "未命名";
						if (dictModel != null) {
							dictTitle = I18nRes.findValue(boModel.getAppId(), dictModel.getTitle());
						}
						if (UtilString.isEmpty(btnName)) {
							btnName = dictTitle;
						}
						list.add(getButtonModel(btnId, I18nRes.findValue(formModel.getAppId(), btnName),
								"db", "",
								getRefButtonFn(btnId, renderType, boModel, formItemModel, dictModel, btnName),
								" id='" + btnId + "'"));
					}
				}
			}
		}
	}

	/**
	 * Passes a null context and an empty row id, so add buttons built through here get an empty
	 * field-table bind id.
	 */
	protected String getButtonFn(String btnId, String renderType, BOModel boModel, FormItemModel formItemModel) {
		return getButtonFn(btnId, renderType, boModel, formItemModel, null, "");
	}

	/**
	 * Handles only ids ending in "AddRef". Grid rendering gets a plain call statement, common
	 * rendering gets a ready onclick attribute, and anything else gets "". A null dictModel gives
	 * an empty file name, isSaveForm false, and the fixed default title.
	 */
	protected String getRefButtonFn(String btnId, String renderType, BOModel boModel, FormItemModel formItemModel,
			DictModel dictModel, String btnName) {
		String fn = "";
		if (btnId.endsWith("AddRef")) {
			String dictionaryFileName = dictModel != null ? dictModel.getFileName() : "";
			boolean isSaveForm = dictModel != null && dictModel.isSaveForm();
			if (renderType.equals("grid")) {
				String dictTitle = "未命名";
				if (dictModel != null) {
					// The title is localized with the stored context's user language, not with an
					// argument.
					dictTitle = I18nMetadataUtil.findValue(boModel.getAppId(), "DD_NAME_", dictModel.getId(),
							context.getUserContext().getLanguage(), dictModel.getTitle());
				}
				fn = Html.toCallJS("AWSGrid.insertData", new Object[] { boModel.getId(), boModel.getName(),
						dictionaryFileName, dictTitle, formItemModel.getId(), isSaveForm });
			}
			if (renderType.equals("common")) {
				String dictTitle = "未命名";
				if (dictModel != null) {
					dictTitle = I18nMetadataUtil.findValue(boModel.getAppId(), "DD_NAME_", dictModel.getId(),
							context.getUserContext().getLanguage(), dictModel.getTitle());
				}
				// Only the common branch has this fallback: if the localized dictionary title is
				// empty, the configured button name is used.
				if (UtilString.isEmpty(dictTitle) && UtilString.isNotEmpty(btnName)) {
					dictTitle = btnName;
				}
				fn = Html.toHtmlJSEvent("onclick", "AWSCommonGrid.insertRowData", new Object[] { boModel.getId(),
						boModel.getName(), dictionaryFileName, dictTitle, formItemModel.getId(), isSaveForm });
			}
		}
		return fn;
	}

	/**
	 * Every branch tests a distinct id suffix ("Add" does not match "AddRef", and "ExportExcel"
	 * does not match "ExportExcelTpl"), so at most one branch sets fn. An unmatched id or render
	 * type returns "". Grid branches produce call statements, and common branches produce onclick
	 * attributes.
	 */
	protected String getButtonFn(String btnId, String renderType, BOModel boModel, FormItemModel formItemModel,
			FormEngineContext context, String boId) {
		UserTaskModel userTaskModel = getContext().getUserTaskModel();
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		String fn = "";
		if (btnId.endsWith("Add")) {
			boolean isSaveMain = FormEngineHelper.getInstance().isFormItemSaveMainWhenAdded(userTaskModel, formModel,
					formItemModel.getId());
			if (renderType.equals("grid")) {
				fn = Html.toCallJS("AWSGrid.addRow", new Object[] { boModel.getId(), boModel.getName(), isSaveMain });
			}
			if ((renderType.equals("common")) || (renderType.equals("multicolumn"))) {
				// context is null when the call comes through the four-argument overload, and the
				// bind id is then "".
				String fieldTableBindId = context == null ? "" : getFieldTableBindId(context);
				AbstFormItemSettingModel setting = FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
				String openMode = setting.getGridOpenMode();
				String args1 = "";
				String args2 = "";
				// Dialog mode passes the dialog width and height. Any other mode passes the side
				// width and side mode in the same two argument positions.
				if (openMode.equals("dialog")) {
					args1 = setting.getDlgWidth();
					args2 = setting.getDlgHeight();
				} else {
					args1 = setting.getGridSideWidth();
					args2 = setting.getGridSideMode();
				}
				// Opens a new row: the row id is empty, the bind id comes from the extend params,
				// and the last argument tells the client whether to save the main form when the
				// row is added.
				fn = Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowData",
						new Object[] { formItemModel.getId(), "", args1, args2, openMode, fieldTableBindId, false, "",
								"", Boolean.valueOf(isSaveMain) });
			}
		}
		if (btnId.endsWith("Edit")) {
			if (renderType.equals("grid")) {
				fn = "";
			}
			if (renderType.equals("common")) {
				String fieldTableBindId = context == null ? "" : getFieldTableBindId(context);
				AbstFormItemSettingModel setting = FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
				String openMode = setting.getGridOpenMode();
				String dlgWidth = "";
				String dlgHeight = "";
				if (openMode.equals("dialog")) {
					dlgWidth = setting.getDlgWidth();
					dlgHeight = setting.getDlgHeight();
				} else {
					dlgWidth = setting.getGridSideWidth();
					dlgHeight = setting.getGridSideMode();
				}
				// Unlike add, the edit call passes boId as the row id (getToolbarButton supplies
				// "-") and omits the trailing arguments.
				fn = Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowData",
						new Object[] { formItemModel.getId(), boId, dlgWidth, dlgHeight, openMode, fieldTableBindId });
			}
		}
		if (btnId.endsWith("Copy")) {
			if (renderType.equals("grid")) {
				fn = Html.toCallJS("AWSGrid.copyData",
						new Object[] { boModel.getId(), boModel.getName(), formItemModel.getId() });
			}
			if (renderType.equals("common")) {
				fn = Html.toHtmlJSEvent("onclick", "AWSGrid.copyRowData", new Object[0]);
			}
		}
		if ((btnId.endsWith("Save")) && (renderType.equals("grid"))) {
			// Clears earlier validation messages before saving. The save call gets two true flags
			// and a callback that shows the info message afterward.
			fn = "UIValidate.clearInfo();\n";
			fn = fn + Html.toCallJS("AWSGrid.saveData",
					new Object[] { boModel.getId(), boModel.getName(), Boolean.valueOf(true), Boolean.valueOf(true),
							Html.toJSObj("{callback:function(){UIValidate.alertInfo('info');}}") });
		}
		if (btnId.endsWith("Remove")) {
			if (renderType.equals("grid")) {
				fn = Html.toCallJS("AWSGrid.removeData",
						new Object[] { boModel.getId(), boModel.getName(), formItemModel.getId() });
			}
			if (renderType.equals("common")) {
				fn = Html.toHtmlJSEvent("onclick", "AWSCommonGrid.removeRowData",
						new Object[] { formItemModel.getId() });
			}
		}
		if ((btnId.endsWith("Refresh")) && (renderType.equals("grid"))) {
			fn = Html.toCallJS("AWSGrid.refreshData", new Object[] { boModel.getId(), boModel.getName(), Boolean.valueOf(true) });
		}
		if (btnId.endsWith("ExportExcel")) {
			if (renderType.equals("grid")) {
				fn = Html.toCallJS("AWSGridUtil.exportData", new Object[] { formItemModel.getId() });
			}
			if (renderType.equals("common")) {
				fn = Html.toHtmlJSEvent("onclick", "AWSGridUtil.exportData", new Object[] { formItemModel.getId() });
			}
		}
		if (btnId.endsWith("ImportExcel")) {
			if (renderType.equals("grid")) {
				fn = "";
			}
			if (renderType.equals("common")) {
				// For common rendering, import gets a position attribute instead of a click
				// handler. Grid import gets "".
				fn = "position='commongrid'";
			}
		}
		if (btnId.endsWith("ExportExcelTpl")) {
			if (renderType.equals("grid")) {
				fn = Html.toCallJS("AWSGridUtil.downloadTpl", new Object[] { formItemModel.getId(), Boolean.valueOf(true) });
			}
			if (renderType.equals("common")) {
				fn = Html.toHtmlJSEvent("onclick", "AWSGridUtil.downloadTpl", new Object[] { formItemModel.getId() });
			}
		}
		if (btnId.endsWith("Search")) {
			if (renderType.equals("grid")) {
				// "#" plus the button id is passed as a selector, so the searcher is tied to this
				// button.
				fn = Html.toCallJS("AWSGrid.popSearcher", new Object[] { formItemModel.getId(), "#" + btnId });
			}
			if (renderType.equals("common")) {
				fn = Html.toHtmlJSEvent("onclick", "AWSCommonGrid.popSearcher",
						new Object[] { formItemModel.getId(), "#" + btnId });
			}
		}
		return fn;
	}

	/**
	 * Builds one summary table row for the item: the optional icon and the evaluated title, then a
	 * value cell showing an aggregate over the item's rows with the given BINDID. Clicking the
	 * value cell opens the row data with bindId in the last argument.
	 */
	protected String getCollapseHTML(String bindId, FormItemModel formItemModel, JSONObject gridControl) {
		StringBuilder tr = new StringBuilder();
		String icon = formItemModel.getIcon();

		tr.append("<tr>\n");
		tr.append("<td>\n");
		tr.append("<table class='aws-mc-row-odd'>\n");
		tr.append("<tr>\n");
		tr.append("<td class='aws-mc-title-odd' style='height:40px;padding-left:12px;'>\n");
		if (!UtilString.isEmpty(icon)) {
			tr.append("<img style='margin: 0px 5px 2px 0px;max-height:40px;' src='").append(icon).append("'/>\n");
		}

		// Missing control keys become "", so an absent stat or field still yields SQL text.
		String title = gridControl.getString("title") == null ? "" : gridControl.getString("title");
		String stat = gridControl.getString("stat") == null ? "" : gridControl.getString("stat");
		String field = gridControl.getString("field") == null ? "" : gridControl.getString("field");
		String unit = gridControl.getString("unit") == null ? "" : gridControl.getString("unit");
		String event = gridControl.getString("event") == null ? "" : gridControl.getString("event");

		// Only title and unit pass through the rule script evaluation. stat and field are used
		// exactly as configured.
		title = SDK.getRuleAPI().executeAtScript(title, getContext());
		unit = SDK.getRuleAPI().executeAtScript(unit, getContext());

		BOModel bom = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		String aggregate = "";
		// If the BO model is missing, aggregate stays empty, so the value cell shows only the arrow.
		if (bom != null) {
			String boName = bom.getName();
			StringBuilder sql = new StringBuilder("SELECT ");
			// For example, stat "sum", field "AMOUNT" and BO name "BO_X" give "SELECT SUM(AMOUNT)
			// FROM BO_X WHERE BINDID=?", and bindId is bound as the only parameter.
			sql.append(stat.toUpperCase()).append("(").append(field).append(")");
			sql.append(" FROM ").append(boName).append(" WHERE BINDID=?");
			// Both callbacks run the same SQL with the same parameter. BOUtil.execute decides
			// which path is used for this model.
			aggregate = BOUtil.execute(bom, new ModelCallback<String>() {
				@Override
				public String doInDBsql() throws SQLException {
					return DBSql.getString(sql.toString(), new Object[] { bindId });
				}

				@Override
				public String doInRDSAPI(RDSAPI api) throws SQLException {
					return api.getString(sql.toString(), new Object[] { bindId });
				}
			});
			// Only an average is rounded, to two decimal places. Sums and counts are shown as
			// returned.
			if (stat.equalsIgnoreCase("avg")) {
				aggregate = UtilNumber.fixPoint(aggregate, 2);
			}
		}

		tr.append(title);
		tr.append("</td>");
		String fn = Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowData",
				new Object[] { formItemModel.getId(), "", "", "", "", "", "", "", bindId });
		tr.append("<td class='aws-mc-content-odd' " + fn + ">");
		// The unit is appended only when an aggregate is present, so an empty result never shows a
		// bare unit.
		if (!UtilString.isEmpty(aggregate)) {
			tr.append(aggregate).append(unit);
		}
		tr.append("<span class='form-mobile-right-arrow'></span>");
		tr.append("</td>\n");
		tr.append("</tr>\n");
		tr.append("</table>\n");
		tr.append("</td>\n");
		tr.append("</tr>\n");
		return tr.toString();
	}

	/**
	 * Returns "" when the form is read-only. Otherwise it returns an add link when adding is
	 * permitted, followed by one block for each reference button that getToolbarButton would
	 * produce for common rendering.
	 */
	protected String getMobileTableHeader(FormEngineContext context, FormItemModel formItemModel,
			UserTaskModel userTaskModel) {
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		StringBuilder toolbarContent = new StringBuilder();
		if (!FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(getContext(), formModel,
				getContext().getBoModel().getName())) {
			BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			boolean isAdd = FormEngineHelper.getInstance().isFormDataAdd(context.getUserTaskModel(), formModel);
			boolean isNew = FormEngineHelper.getInstance().getOPAByForm(userTaskModel.getOperatingAuthorization(),
					formModel.getId(), "~");

			if (isNew) {
				isAdd = FormEngineHelper.getInstance().isFormItemDataAdd(userTaskModel, formModel,
						formItemModel.getId());
			}
			// Here the shared permission map is created before the check, even when add is not
			// authorized.
			if (context.getExtendParams().get("perBufferData") == null) {
				context.getExtendParams().put("perBufferData", new HashMap());
			}
			if (isAdd) {
				// Checks the add permission for the item's BO model id, with the same "TA" code
				// used by getToolbarButton.
				isAdd = SDK.getPermAPI().havingBoModelPermission(context.getUserContext(),
						formItemModel.getBoModelId(), "TA",
						context.getProcessExecutionContext().getProcessInstance(),
						context.getProcessExecutionContext().getTaskInstance(),
						(HashMap) context.getExtendParams().get("perBufferData"));
			}
			if (isAdd) {
				toolbarContent.append("<div class='form-grid-mobile-common-toolbar'>");
				boolean isSaveMain = FormEngineHelper.getInstance().isFormItemSaveMainWhenAdded(userTaskModel,
						formModel, formItemModel.getId());
				// "mobile" goes in the open-mode position, and the size arguments are left empty.
				String onclick = Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowData",
						new Object[] { formItemModel.getId(), "", "", "", "mobile",
								context == null ? "" : getFieldTableBindId(context), false, "", "",
								Boolean.valueOf(isSaveMain) });
				toolbarContent.append("<a href='#' class='form-grid-mobile-mc-add' ").append(onclick).append(">");
				toolbarContent.append("<img src='../commons/img/add1_16.png'/>");
				toolbarContent.append(I18nRes.findValue("_bpm.portal", "增加")).append(boModel.getTitleI18N());
				toolbarContent.append("</a>");
				toolbarContent.append("</div>");
			}

			// The full common toolbar is built only to pick out the buttons whose ids end in
			// "AddRef". All other buttons are discarded, and their permission checks run again
			// against the same perBufferData map.
			List<GridToolbarButtonModel> buttonList = getToolbarButton(boModel, formItemModel, "common");
			List<GridToolbarButtonModel> refButtons = new ArrayList<GridToolbarButtonModel>();
			for (int i = 0; i < buttonList.size(); i++) {
				GridToolbarButtonModel button = buttonList.get(i);
				String id = button.getId();
				if (id.endsWith("AddRef")) {
					refButtons.add(button);
				}
			}
			for (int i = 0; i < refButtons.size(); i++) {
				GridToolbarButtonModel ref = refButtons.get(i);
				toolbarContent.append("<div class='form-grid-mobile-common-toolbar");
				// With two or more reference buttons, the first is marked ref-first and gets the
				// more/hide toggles, and the rest are marked ref-hidden. For example, three
				// buttons give one visible and two hidden. A single button gets neither class.
				if (refButtons.size() > 1) {
					toolbarContent.append(i == 0 ? " ref-first" : " ref-hidden");
				}
				// The event holds the onclick attribute that getRefButtonFn built for common
				// rendering, inserted unchanged into the link.
				String onclick = ref.getRender().getEvent();
				toolbarContent.append("'><a href='#' class='form-grid-mobile-mc-add-ref' ").append(onclick)
						.append(">");
				toolbarContent.append("<img src='../commons/img/max_16.png' style='margin-right:3px;'/>");
				// The label, already translated once in setButtons, is looked up again in the
				// portal resources.
				toolbarContent.append(I18nRes.findValue("_bpm.portal", ref.getLabel()));
				toolbarContent.append("</a>");
				if ((refButtons.size() > 1) && (i == 0)) {
					toolbarContent.append("<a id='moreRef' onclick='AWSCommonGrid.moreRef(this);'>更多</a>");
					toolbarContent.append(
							"<a id='hideRef' class='awsui-iconfont' onclick='AWSCommonGrid.hideRef(this);'>&#xe718;</a>");
				}
				toolbarContent.append("</div>");
			}
		}

		return toolbarContent.toString();
	}

	/**
	 * The default is 100. A missing or non-numeric gridMaxPageSize property makes Integer.parseInt
	 * throw NumberFormatException, which is ignored, so the default stays.
	 */
	protected int getGridMaxPageSize() {
		int gridMaxPageSize = 100;

		String gridMaxPageSizeProperty = SDK.getAppAPI().getProperty("_bpm.portal", "gridMaxPageSize");
		try {
			gridMaxPageSize = Integer.parseInt(gridMaxPageSizeProperty);
		} catch (NumberFormatException ex) {
		}

		return gridMaxPageSize;
	}

	/**
	 * Splits on commas, and then each entry on its first space only. For example, "NAME desc,AGE"
	 * gives sortIndx [NAME, AGE] and sortDir [down, up], and an entry without a direction sorts
	 * ascending.
	 */
	protected Map<String, List<String>> getOrderByField(String orderBy) {
		String[] arr = orderBy.split(",");

		List<String> sortIndx = new ArrayList<String>();
		List<String> sortDir = new ArrayList<String>();
		for (int i = 0; i < arr.length; i++) {
			String each = arr[i];

			String field = "";
			String order = "asc";

			String[] split = each.split(" ", 2);
			if (split.length == 2) {
				field = split[0];
				order = split[1];
			} else {
				field = each;
			}

			sortIndx.add(field);
			// Only "desc", in any case, maps to "down". "asc" or any other word maps to "up".
			sortDir.add(order.equalsIgnoreCase("desc") ? "down" : "up");
		}

		// The two lists are index-aligned and always the same length, one entry per
		// comma-separated part.
		Map<String, List<String>> orderList = new HashMap<String, List<String>>();
		orderList.put("sortIndx", sortIndx);
		orderList.put("sortDir", sortDir);

		return orderList;
	}

}
