/*
 * Multi-column mobile grid that renders each data row as a block of fields instead of a table row.
 * getTableRowHtml picks one of two paths. A custom template, renamed with an "_m" suffix, is used
 * when the setting names one and the client is not mobile. Otherwise a title row with an optional
 * remove link is emitted and the fields are laid out by row configuration. Field-table items are
 * taken out of the normal layout and appended afterwards as collapsed sub-grids.
 */
package com.evvalio.bpms.form.engine.buildform.mobile.grid.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridMultiColumnImpl;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.AbstFormItemSettingModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingMultiColumnModel;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuntimeBuildMobileGridMultiColumnImpl extends
		RuntimeBuildGridMultiColumnImpl {

	public RuntimeBuildMobileGridMultiColumnImpl(FormEngineContext context) {
		super(context);
	}

	@Override
	public String getWidget(FormEngineContext context,
			FormItemModel formItemModel) {
		return super.getWidgetHtml(context, formItemModel, "", "", "");
	}

	@Override
	public String getPageData(FormEngineContext context,
			FormItemModel formItemModel) {
		return super.getPageData(context, formItemModel);
	}
	
	@Override
	public String getToolbar(BOModel metaDataModel, FormItemModel formItemModel,String renderType) {
		return getMobileTableHeader(getContext(),formItemModel,getContext().getUserTaskModel());
	}
	
	@Override
	public String getGridId() {
		return "MobileMultiColumnGrid";
	}
	
	@Override
	public String getTableRowHtml(FormItemModel formItemModel,
			List<BOItemModel> boItemList, BO data,
			List<String> displayPolicy,AbstFormItemSettingModel abstSetting, String rowCss, String eventStart,
			String eventEnd, int rowIndex,FormGridRowLookAndFeel diyRowLookAndFeel) {
		FormEngineContext context = getContext();
		FormItemSettingMultiColumnModel setting = null;
		// setting stays null unless the item carries a multi-column setting, which the template
		// path and getRowSetting need.
		if(abstSetting instanceof FormItemSettingMultiColumnModel){
			setting = (FormItemSettingMultiColumnModel)abstSetting;
		}
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		boolean isReadonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(getContext(), formModel, getContext().getBoModel().getName());
		// In read-only state the event wrappers are emptied, so the rendered cells carry no event
		// handlers.
		if(isReadonly){
			eventStart = "";
			eventEnd = "";
		}
		StringBuilder table = new StringBuilder();
		List<BOItemModel> ftList = new ArrayList<BOItemModel>();
		
		// Template name example: "row.htm" becomes "row_m.htm" by inserting "_m" before the last
		// dot.
		if(!context.getUserContext().isMobileClient() && setting != null && !UtilString.isEmpty(setting.getTemplate())){
			String tplName = setting.getTemplate();
			String name = tplName.substring(0,tplName.lastIndexOf("."));
			String ext = tplName.substring(tplName.lastIndexOf("."),tplName.length());
			tplName = name + "_m"+ext;
			getRowHtmlByTpl(formItemModel, boItemList, data, displayPolicy, eventStart, eventEnd, rowIndex, setting, context, formModel, boModel, table, tplName);
		}else{
			List<Map<String,String>> fieldList = null;
			// Field list source: the setting's rows; else, when the grid control's isMultiColumn
			// is "true", one row per BO item; otherwise null, meaning no filter.
			if(setting != null){
				fieldList = setting.getRowSetting();
			}else if("true".equals(FormEngineHelper.getInstance().getGridControlPropertyVal(formItemModel, "isMultiColumn"))){
				fieldList = new ArrayList<Map<String,String>>();
				for(BOItemModel boItemModel : boModel.getBoItems()){
					Map<String,String> map = new HashMap();
					map.put("row", boItemModel.getName());
					fieldList.add(map);
				}
			}
			Map<String,String> fieldsMap = new HashMap<String,String>();
			if(fieldList != null && fieldList.size() > 0){
				for(Map<String,String> map : fieldList){
					String fields = map.get("row");
					if(!UtilString.isEmpty(fields)){
						// A row value such as "name|age" puts both names into fieldsMap, which is
						// used only as a set of allowed names.
						String[] fieldArr = fields.split("\\|");
						for(String str : fieldArr){
							fieldsMap.put(str, str);
						}
					}
				}
			}
			List<Map<String,String>> rowSetting = new ArrayList<Map<String,String>>();
			// Field-table items go to ftList and never into rowSetting. Other items are all kept
			// when fieldsMap is empty, or only those listed. Example: fieldsMap {name} keeps only
			// "name".
			for(BOItemModel boItemModel : boItemList){
				if(boItemModel.getComponentId().equals("AWSUI.FieldTable")){
					ftList.add(boItemModel);
				}else{
					if(!fieldsMap.isEmpty()){
						if(fieldsMap.containsKey(boItemModel.getName())){
							Map<String,String> map = new HashMap<String,String>();
							map.put("row", boItemModel.getName());
							rowSetting.add(map);
						}
					}else{
						Map<String,String> map = new HashMap<String,String>();
						map.put("row", boItemModel.getName());
						rowSetting.add(map);
					}
				}
			}
			
			List<Map<Integer,String>> rows = new ArrayList<Map<Integer,String>>();
			List<Integer> rowFieldCount = new ArrayList<Integer>();
			// Fills rows and rowFieldCount from rowSetting and displayPolicy for
			// getRowHtmlByColConfig below.
			setRowSetting(rowSetting, displayPolicy, rows, rowFieldCount);
			// Row template whose <#Title> and <#Remove> placeholders are replaced below; rowId
			// ties it to the data row.
			String toolbar = "<tr rowId='"+data.getId()+"'><td class='form-grid-mobile-mc-row-toolbar'><span class='form-grid-mobile-mc-subtitle'><#Title></span><#Remove></td></tr>";
			
			StringBuilder title = new StringBuilder();
			if (!UtilString.isEmpty(formItemModel.getIcon())) {
				title.append("<img src='").append(formItemModel.getIcon()).append("'/>");
			}
			
			// Title example: BO title "Orders" at rowIndex 3 gives "Orders(3)", with the icon
			// image first when one is set.
			title.append(boModel.getTitle())
				.append("(").append(rowIndex).append(")");
			toolbar = toolbar.replace("<#Title>", title.toString());
			String onclick = "";
			StringBuilder remove = new StringBuilder();
			// The remove link appears only when removal is allowed and the form is not read-only;
			// it passes the item id and row id to removeRowData.
			if(isRemove(context,formModel,formItemModel) && !FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(getContext(), formModel, context.getBoModel().getName())){
				onclick = Html.toHtmlJSEvent("onclick","AWSCommonGrid.removeRowData",new Object[]{formItemModel.getId(),data.getId()});
				remove.append("<a href='#' class='form-grid-mobile-mc-remove' ").append(onclick).append(">");
				remove.append("<img src='../commons/img/delete1_16.png'/>");
				remove.append("</a>");
			}
			// On a mobile client a separator row is emitted before each row's title row.
			if(context.getUserContext().isMobileClient()){
				table.append("<tr rowId='"+data.getId()+"'><td class='form-grid-mobile-separator'></td></tr>");
			}
			toolbar = toolbar.replace("<#Remove>", remove.toString());
			
			table.append(toolbar);
			
			getRowHtmlByColConfig(formItemModel, boItemList, data, displayPolicy, eventStart, eventEnd, rowIndex, diyRowLookAndFeel, setting, context, formModel, table, rows, rowFieldCount);
		}
		// ftList is filled only in the column-config path, so after the template path this loop
		// adds nothing.
		for (BOItemModel boItemModel : ftList) {
			List<FormItemModel> iH = FormCache.getInstance().getSubFormItemList(formItemModel.getFormId());
			// Finds the form item that the field-table BO item refers to among the form's sub
			// items.
			FormItemModel iModel = FormEngineHelper.getInstance().getRefSheet(boItemModel, iH);
			JSONObject gridControl = FormEngineHelper.getInstance().getGridControl(iModel);
			StringBuilder tr = new StringBuilder();
			if (gridControl != null) {
				String isCollapse = gridControl.getString("isCollapse") == null ? "" : gridControl.getString("isCollapse");
				// Only grids whose isCollapse is "true" are appended, using this row's id as the
				// bind id; a missing value counts as "".
				if (isCollapse.equals("true")) {
					tr.append(getCollapseHTML(data.getId(), iModel, gridControl));
				}
			}
			table.append(tr);
		}
		return table.toString();
	}

	
	
}
