/*
 * Renders a "field table": one grid-row field that embeds another subform's grid. On the design
 * side, getConfigWebPage offers a select of data sources, which are the other subtables of the
 * form that holds the current BO's subtable. getConfigJson adds the grid's open mode and sizes. It
 * also writes the field name and bind id into the shared FormEngineContext extend parameters.
 * getUI writes these again right before FormItemRender draws the grid, so rendering sees this
 * field's binding. In grid cells, a stored value "edit|list" supplies the labels of two links that
 * call AWSCommonGrid.openRowData.
 */
package com.evvalio.bpms.ui.adv.fieldtable;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.FormItemRender;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.AbstFormItemSettingModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormUIComponentFieldTableImpl extends AbstractUIComponent {

	public FormUIComponentFieldTableImpl(UIContext context) {
		super(context);
	}

	@Override
	public String getConfigWebPage(UIContext context) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The select markup reaches the common config page under the key dataSoruce, spelled as it
		// stands.
		macroLibraries.put("dataSoruce", getDataSource(context));
		return getCommonConfigWebPage(context, macroLibraries);
	}
	
	/**
	 * Works in two passes over cached subform items, and skips any item whose BO model is missing
	 * from BOCache. The first pass finds a form of the app that has a subtable with the current
	 * BO's name. The second pass lists that form's subtables built on other BOs as options.
	 */
	private String getDataSource(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		JSONObject config = getConfigJson(context.getBoItemModel(), context);

		StringBuilder html = new StringBuilder();
		html.append("<select name='formItemId' id='formItemId' class='awsui-select' style='width:82.3%;' value=''>");
		html.append("<option value=''>请选择...</option>");
		Map<String, FormModel> models = FormCache.getInstance().getListByApp(context.getFormModel().getAppId());
		// 查找包含当前BO子表的表单
		FormModel formModel = new FormModel();
		for (FormModel m : models.values()) {
			List<FormItemModel> itemModels = FormCache.getInstance().getSubFormItemList(m.getId());
			if (itemModels.size() > 0) {
				for (FormItemModel f : itemModels) {
					BOModel subBoModel = BOCache.getInstance().getModel(f.getBoModelId());
					if (subBoModel == null) {
						continue;
					}
					if(!subBoModel.getName().equals(boModel.getName())) {
						continue;
					}
					formModel.setModel(m);
					break;
				}
			}
		}
		// 列出该表单中其他BO的子表作为可选数据源
		List<FormItemModel> itemModels = FormCache.getInstance().getSubFormItemList(formModel.getId());
		if (itemModels.size() > 0) {
			for (FormItemModel f : itemModels) {
				BOModel subBoModel = BOCache.getInstance().getModel(f.getBoModelId());
				if (subBoModel == null) {
					continue;
				}
				if(subBoModel.getName().equals(boModel.getName())) {
					continue;
				}
				// The option value is "itemId|title", for example "f1|Orders". The option is
				// marked selected when its item id equals formItemId in the saved config.
				html.append("<option value='" + f.getId() + "|" + subBoModel.getTitle() + "'" + ((f.getId().equals(config.getString("formItemId"))) ? " selected" : "") + ">" + subBoModel.getTitle() + "(" + subBoModel.getName() + ")</option>");
			}
		}
		return html.toString();
	}
	
	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
		JSONObject obj = super.getConfigJson(boItemModel, context);
		FormItemModel formItemModel = context.getFormItemModel();
		// Without a form item, the base config is returned unchanged and the extend parameters are
		// left alone.
		if (formItemModel != null) {
			AbstFormItemSettingModel settings = FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
			FormEngineContext mainFormEngineContext = context.getFormEngineContext();
			mainFormEngineContext.getExtendParams().put("fieldTableFieldName", context.getBoItemModel().getName());
			// The key carries the field name, for example fieldTableBindIdDETAIL, so several field
			// tables on one form keep separate bind ids.
			mainFormEngineContext.getExtendParams().put("fieldTableBindId" + context.getBoItemModel().getName(), context.getId());
			obj.put("formItemDefId", formItemModel.getId());
			obj.put("openMode", settings.getGridOpenMode()); // 打开方式
			obj.put("sideWidth", settings.getGridSideWidth());
			obj.put("sideMode", settings.getGridSideMode());
			obj.put("dlgWidth", settings.getDlgWidth());
			obj.put("dlgHeight", settings.getDlgHeight());
			obj.put("fieldTableBindId", context.getId());
		}
		return obj;
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String currentData = context.getValue();
		FormItemModel formItemModel = context.getFormItemModel();
		AbstFormItemSettingModel setting = FormGridHelper.getInstance().getFormItemSettingModel(context.getFormItemModel());

		String dlgWidth = setting.getDlgWidth();
		String dlgHeight = setting.getDlgHeight();
		String id = context.getId();
		String edit = "编辑";
		// A readonly cell gets no edit link by default. The detail link stays.
		if (readonly) {
			edit = "";
		}
		String list = "明细";
		// 值格式为 "编辑链接文字|明细链接文字"
		if (!UtilString.isEmpty(currentData) && currentData.indexOf("|") > -1) {
			// The split is limited to two parts, so "A|B|C" gives the edit label "A" and the list
			// label "B|C". A value with "|" sets the edit label even when the cell is readonly.
			String[] arrString = currentData.split("\\|", 2);
			edit = arrString[0];
			list = arrString[1];
		}

		List<FormItemModel> subFormItems = FormCache.getInstance().getSubFormItemList(context.getFormModel().getId());
		FormItemModel refSheetModel = FormEngineHelper.getInstance().getRefSheet(context.getBoItemModel(), subFormItems);
		// When no referenced subform matches this BO item, the cell is returned empty.
		if (refSheetModel != null) {
			String openMode = setting.getGridOpenMode();
			// Dialog mode uses the dialog width and height. Any other mode uses the side width and
			// passes the string "true" in the height slot.
			if (openMode.equals("dialog")) {
				dlgWidth = setting.getDlgWidth();
				dlgHeight = setting.getDlgHeight();
			} else {
				dlgWidth = setting.getGridSideWidth();
				dlgHeight = "true";
			}
			// The edit link needs both a caller-supplied eventStart and a non-empty label. It
			// passes false as the seventh argument, while the detail link passes true.
			if (!UtilString.isEmpty(eventStart) && !UtilString.isEmpty(edit)) {
				eventStart = "<a href='javascript:void(0)' " + Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowData", new Object[] { formItemModel.getId(), id, dlgWidth, dlgHeight, openMode, id, false, context.getBoItemModel().getName() }) + ">";
				// The label is looked up in the _bpm.portal resources and HTML-escaped before it
				// goes between the anchor tags.
				columnHtml.append(eventStart).append(Html.escape(I18nRes.findValue("_bpm.portal", edit))).append(eventEnd);
				columnHtml.append("&nbsp;");
			}
			if (!UtilString.isEmpty(list)) {
				String tmpEventStart = "<a href='javascript:void(0)' " + Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowData", new Object[] { formItemModel.getId(), id, dlgWidth, dlgHeight, openMode, id, true, context.getBoItemModel().getName() }) + ">";
				String tmpEventEnd = "</a>";
				columnHtml.append(tmpEventStart).append(Html.escape(I18nRes.findValue("_bpm.portal", list))).append(tmpEventEnd);
			}
		}
		return columnHtml.toString();
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		return null;
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		// A BO item that cannot be modified renders nothing at all.
		if (!boItemModel.isModify()) {
			return "";
		}
		// Besides reading formItemId, this call also writes the field name and bind id into the
		// engine context.
		JSONObject configJson = this.getConfigJson(boItemModel, context);
		String formItemId = configJson.getString("formItemId");
		if (UtilString.isEmpty(formItemId)) {
			return I18nRes.findValue(context.getUserContext().getLanguage(), "未配置数据源");
		}
		
		if (UtilString.isEmpty(formItemId)) {
			return I18nRes.findValue(context.getUserContext().getLanguage(), "表单数据源不存在：{0}", formItemId);
		}

		FormEngineContext mainFormEngineContext = context.getFormEngineContext();
		// The field table works only inside a grid row. On a main-form field it returns a
		// localized message instead.
		if (!context.getFormItemModel().isGrid()) {
			return I18nRes.findValue("_bpm.portal", "主表字段不能实施字段子表");
		}
		
		List<FormItemModel> subFormItems = FormCache.getInstance().getSubFormItemList(mainFormEngineContext.getFormModel().getId());
		FormItemModel subFormItemModel = FormEngineHelper.getInstance().getRefSheet(boItemModel, subFormItems);

		// These are written again right before rendering, so the render sees this field's binding
		// even if another field table changed the shared parameters.
		mainFormEngineContext.getExtendParams().put("fieldTableFieldName", context.getBoItemModel().getName());
		mainFormEngineContext.getExtendParams().put("fieldTableBindId" + context.getBoItemModel().getName(), context.getId());
		FormItemRender render = new FormItemRender(mainFormEngineContext);
		String content = render.getGridContent(subFormItemModel, 1);
		StringBuilder fieldHtml = new StringBuilder();
		fieldHtml.append(getHiddenUI(context));
		fieldHtml.append(content);
		return fieldHtml.toString();
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		return null;
	}
}
