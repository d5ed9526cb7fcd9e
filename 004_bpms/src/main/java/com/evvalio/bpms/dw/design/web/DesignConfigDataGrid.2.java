package com.evvalio.bpms.dw.design.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesignConfigDataGrid extends DesignConfig{

	String _sid;

	String processGroupId;

	/**
	 * Builds the settings page for a cross report. Values from the escaped report setting override
	 * the defaults below, and the chosen data source (BO form or SQL with a connection) decides
	 * which fields are filled and shown.
	 */
	private String getCrossGridSettingWeb(DataView view,ConfigUtil cu){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		String dataSourceAcrossValue = "";	
		AbstractDataGrid dataGrid = view.getDatagrid();
		String sqltype = "bo";
		String ccId = "";
		String sql = "";
		String formId = "";
		String extendSql = "";

		// 模板
		String dataSourceSqlValue = "";
		String sqlReference = view.getDatagrid().getStatement(super.getContext(), view,null, new DataSourceEngine());
		// A statement containing the localized data-source label is not shown as a reference.
		if(sqlReference.indexOf(I18nRes.findValue("_bpm.platform","数据源"))>-1){
			sqlReference = "";
		}
		// Caps the reference text at 1000 characters plus "..." for display.
		if(sqlReference.length() > 1000){
			sqlReference = sqlReference.substring(0,1000)+"...";
		}

		// 表格配置信息
		StringBuffer freezeCols = new StringBuffer("<option value='0'>"+I18nRes.findValue("_bpm.platform","不执行列锁")+"</option>");
		// 字段列表
		List<ColumnModel> column = cu.getViewModelById(view.getId()).getDatagrid().getColumn();

		StringBuffer mergeRowHtml = new StringBuffer("<option value='0'>"+I18nRes.findValue("_bpm.platform","不合并")+"</option>");
		//下面的赋默认值
		String color = "green";
		String tableAlign = "left";//表格对齐
		String tableWidth = "";
		String scheme = "normal";
		String subSum = "true";
		String crossSum = "true";
		String setting = JavascriptEscape.unescape(view.getReportSetting());
		if(!UtilString.isEmpty(setting)) {
			JSONObject set = JSONObject.parseObject(setting);
			// mergeRows defaults to 1 when absent. The merge options are built only when a report
			// setting exists, and they count visible columns only: 3 visible columns give options
			// 1 to 3.
			int mergeRows = set.containsKey("mergeRows")?set.getInteger("mergeRows"):1;
			int mergeIndex = 1;
			for(ColumnModel cm:column) {
				if(cm.isIshidden()) continue;
				mergeRowHtml.append("<option "+(mergeRows==mergeIndex?"selected":"")+" value='"+mergeIndex+"'>"+I18nRes.findValue("_bpm.platform","合并前")+mergeIndex+I18nRes.findValue("_bpm.platform","列")+"</option>");
				mergeIndex++;
			}
			color = set.containsKey("color")?set.getString("color"):color;
			scheme = set.containsKey("scheme")?set.getString("scheme"):scheme;
			tableAlign = set.containsKey("tableAlign")?set.getString("tableAlign"):tableAlign;
			tableWidth = set.containsKey("tableWidth")?set.getString("tableWidth"):tableWidth;
			subSum = set.containsKey("subSum")?set.getString("subSum"):subSum;
			crossSum = set.containsKey("crossSum")?set.getString("crossSum"):crossSum;
			// This must run before appendCCOption below, which reads the connection back from the
			// grid to preselect it.
			dataGrid.setDataBaseConn(set.containsKey("dataBaseConn")?set.getString("dataBaseConn"):"");
            JSONObject sourceConfig = set.getJSONObject("sourceConfig");
			if(sourceConfig != null) {
				JSONObject dataSource = sourceConfig.getJSONObject("dataSource");
				if(dataSource != null) {
					sqltype = dataSource.getString("type");
			        // Only the keys belonging to the chosen type are read; the others keep their
			        // empty defaults.
			        if ("bo".equals(sqltype)) {
			        	formId = dataSource.getString("formId");
			        	extendSql = dataSource.containsKey("extendSQL")?dataSource.getString("extendSQL"):"";
					} else if ("sql".equals(sqltype)) {
						ccId = dataSource.getString("ccId");
						sql = dataSource.getString("sql");
					}
			        JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
					// Lock options cover only the first size-1 group columns, so with 4 group
					// columns the choices are 1 to 3; with 0 or 1 group column only the "0" option
					// stays.
					int size = groupColumn.size();
					size=size>1?(size-1):0;
					int freezeNum = 1;
					for(int i=0;i<size;i++) {
						freezeCols.append("<option "+(dataGrid.getFreezeCols()==freezeNum?"selected":"")+" value='"+freezeNum+"'>"+I18nRes.findValue("_bpm.platform","锁定前")+freezeNum+I18nRes.findValue("_bpm.platform","列")+"</option>");
						freezeNum++;
					}					        
				}
			}			

		}



		// 获取模块选择区域字段源
		JSONObject dataParams =new JSONObject();
		dataParams.put("ccId", ccId);
		dataParams.put("type", sqltype);
		dataParams.put("sql", sql);
		dataParams.put("formId", formId);
		dataParams.put("extendSQL", extendSql);
		// The field list is loaded from the same source parameters that the page shows, and it
		// falls back to "[]" when nothing comes back.
		DesignConfigReport  dcr = new DesignConfigReport(super.getContext(),view.getAppId(),view.getId(),view.getProcessGroupId());
		JSONArray ja = dcr.getReportDataColumnByParams(dataParams);
		String columns = "[]";
		if(ja!=null) {
			columns = ja.toJSONString();
		}

		macroLibraries.put("color",color );
		macroLibraries.put("tableAlign",tableAlign );
		macroLibraries.put("tableWidth",tableWidth );
		macroLibraries.put("scheme",scheme );
		macroLibraries.put("subSum",subSum );
		macroLibraries.put("crossSum",crossSum );
		// mergeRowHtml always starts with the "0" option, so it is never empty here.
		macroLibraries.put("mergeRows",UtilString.isEmpty(mergeRowHtml)?"":mergeRowHtml.toString());
		macroLibraries.put("freezeCols",freezeCols.toString());
		macroLibraries.put("sid", _sid);
		macroLibraries.put("appId",appId);

        macroLibraries.put("dwViewId",view.getId());
		macroLibraries.put("processGroupId",processGroupId);
		macroLibraries.put("categoryName", cu.getAwsDwModel().getCategoryName());
		// These defaults stay empty unless the form below resolves to a model.
		macroLibraries.put("formName", "");
		macroLibraries.put("formId", "");

		JSONArray fieldSource = new JSONArray();
		JSONArray statisFieldSource = new JSONArray();
		JSONArray mappingSource = new JSONArray();

 
		if(!UtilString.isEmpty(formId)){
			FormModel formModel =  FormCache.getInstance().getModel(formId);
			if(formModel != null){
				macroLibraries.put("formName", formModel.getTitle());
				macroLibraries.put("formId", formId);
			}
			HashMap likeConditions = view.getSearcher().getLikeConditions() ;
			// Conditions are fetched with keys 0 to size-1, so the map must be keyed by
			// consecutive positions.
			for (int i = 0; i < likeConditions.size(); i++) {
				LikeCondition likeCondition =(LikeCondition) likeConditions.get(i);
				JSONObject item = new JSONObject();
				item.put("id", "#["+likeCondition.getField()+likeCondition.getId()+"]");
				item.put("text", likeCondition.getLabel() + "("+I18nRes.findValue("_bpm.platform","条件查询")+")");
				mappingSource.add(item);
			}
		}
		
		// 动作表单模板
		Map<String,Object> actionMap = new HashMap<String,Object>();
		JSONObject source = getActionFormSource(appId);
		actionMap.put("formSource", source.getString("form"));
		actionMap.put("boSource", source.getString("bo"));
		actionMap.put("mappingSource", JavascriptEscape.escape(mappingSource.toString()));
		String categoryOption = DesignConfigBase.getCategoryOptionByApp(super.getContext(),appId, cu.getViewModelById(view.getId()));
		actionMap.put("categoryOption", categoryOption);
		StringBuffer behaviorBuffer = new StringBuffer();
		behaviorBuffer.append("<select style=\"width:110px\" class=\"awsui-select\" onchange=\"checkBehaviorButton()\" id=\"behavior\" name=\"behavior\">");
		behaviorBuffer.append("<option  value='' >"+I18nRes.findValue("_bpm.platform","空")+"</option>");
		String behaviorConfig =dataGrid.getRefBehaviorId(); 
		String behaviorId =behaviorConfig; 
        // The behavior reference comes in two forms. An escaped JSON object (no "|") holds the id
        // under "behavior"; otherwise the id is the first "|"-separated segment.
        if(!"".equals(behaviorConfig) && behaviorConfig.indexOf("|") <= -1){
        	JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
        	if(json.containsKey("behavior")){
				behaviorId = json.getString("behavior");
        	}
		}else{
			UtilString us = new UtilString(behaviorConfig);
			behaviorId = us.split("|").get(0).toString();	
        }
        
		HashMap extendBehavior =  getConfigUtil().getUserExtendBehaviors();
		if( extendBehavior.size() > 0 ){
			Object[] keys =extendBehavior.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
			UserExtendBehavior tmpBehavior = (UserExtendBehavior)extendBehavior.get(i);
			if(tmpBehavior != null){
			    // The option whose id equals the resolved behavior id is preselected.
			    behaviorBuffer.append("<option ").append(tmpBehavior.getId().equals(behaviorId)?"selected":"").append(" value='").append(tmpBehavior.getId()).append("' >").append(tmpBehavior.getName()).append("</option>");
			}  
		  }
		}
		behaviorBuffer.append("</select>");
		actionMap.put("behavior", behaviorBuffer.toString());
		
		macroLibraries.put("columnActionDialog",HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.action.htm", actionMap));
		
		macroLibraries.put("fieldSource", fieldSource.toString());
		macroLibraries.put("statisFieldSource", statisFieldSource.toString());

		// Both reference placeholders start empty so that only the one matching sqltype receives
		// the statement further down.
		macroLibraries.put("sqlReference_bo", "");
		macroLibraries.put("sqlReference_sql", "");
		StringBuilder dataBaseConn = new StringBuilder();
		appendCCOption(dataBaseConn,dataGrid.getDataBaseConn(),appId,getContext().getUID());
		macroLibraries.put("dataBaseConn", dataBaseConn);
		macroLibraries.put("sqlReference_" + sqltype, sqlReference);
		macroLibraries.put("columns",columns);
		macroLibraries.put("sqlTextArea", DataWindowUtil.getRawSQL(dataSourceAcrossValue));
		macroLibraries.put("whereSqlTextArea", extendSql);
		macroLibraries.put("dataSourceValue", dataSourceAcrossValue);
		// Strips the fixed 120px width from the select markup so the page decides the width.
		macroLibraries.put("sqlDatasource", getDBSourceSelect(ccId, "").replace("120px",""));
		// Any type other than "sql", including a missing one, is shown as the BO source.
		String boCheck = "sql".equals(sqltype) ? "" : "checked";
		String sqlCheck = "sql".equals(sqltype) ? "checked" : "";
		String hideBo = "sql".equals(sqltype) ? "none" : "";
		String hideSql = "sql".equals(sqltype) ? "" : "none";
		macroLibraries.put("sqlTextArea", sql);
		macroLibraries.put("boCheck", boCheck);
		macroLibraries.put("sqlCheck", sqlCheck);
		macroLibraries.put("hideBo", hideBo);
		macroLibraries.put("hideSql", hideSql);
		macroLibraries.put("behaviorConfig", dataGrid.getRefBehaviorId());
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		macroLibraries.put("dataGridBehavior", getBehaviorJsonData(view.getCategory(), engineType));
		macroLibraries.put("dataGridBehaviorTarget", getBehaviorTargetJsonData());
		macroLibraries.put("dwType", cu.getAwsDwModel().getDwType() );
		macroLibraries.put("dwReportType", view.getDwReportType() );
		macroLibraries.put("isShowNumberColChecked", dataGrid.getIsShowNumbercol() ? "checked" : "");

		//只读应用权限时隐藏按钮
		String readonlyStyle="";
		// Users with only read access to the app get the action buttons hidden.
		if(AMCAPIManager.isJustReadonlyAppAuth(appId, super.getContext().getUID())) {
			readonlyStyle="display:none;";
		}
		macroLibraries.put("readonlyStyle", readonlyStyle);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.report.cross.htm",macroLibraries);
	}

	/**
	 * Returns two option lists, under "form" and "bo", each grouped by app across the app and its
	 * dependencies in the order that call returns. Each list starts with a "please choose" option,
	 * and an app with no forms or BOs gets no group.
	 */
	private JSONObject getActionFormSource(String appId) {
		StringBuffer formSb = new StringBuffer("<option value=''>"+I18nRes.findValue("_bpm.platform","请选择")+"...</option>");
		StringBuffer BOSb = new StringBuffer("<option value=''>"+I18nRes.findValue("_bpm.platform","请选择")+"...</option>");
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		List<AppContext> dependencies = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
		for(AppContext context : dependencies){
			String id = context.getId();
			Map<String, FormModel> formList = FormCache.getInstance().getListByApp(id);
			StringBuilder strs = new StringBuilder();
			for(String key : formList.keySet()){
				FormModel form = formList.get(key);
				String formId = form.getId();
				String formName = form.getTitle();
				// Forms are keyed by form id; BOs below are keyed by BO name.
				strs.append("<option value='").append(formId).append("'>").append(formName).append("</option>");
			}
			if(strs.length() > 0){
				formSb.append("<optgroup label='").append(context.getName()).append("'>");
				formSb.append(strs);
				formSb.append("</optgroup>");
			}
				
			Map<String, BOModel> BOList= BOCache.getInstance().getListByApp(id);
			strs = new StringBuilder();
			for(String key : BOList.keySet()){
				BOModel bo = BOList.get(key);
				String boName = bo.getName();
				String boTitle = bo.getTitle();
				strs.append("<option value='").append(boName).append("'>").append(boTitle).append("</option>");
			}
			if(strs.length() > 0){
				BOSb.append("<optgroup label='").append(context.getName()).append("'>");
				BOSb.append(strs);
				BOSb.append("</optgroup>");
			}
		}
		JSONObject json = new JSONObject();
		json.put("form", formSb.toString());
		json.put("bo", BOSb.toString());
		return json;
	}

	/**
	 * Builds the data-source page for a chart report. Unlike the cross report, formId and
	 * extendSql stay null unless the type is "bo".
	 */
	private String getChartGridSettingWeb(DataView view,ConfigUtil cu){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		String extendSql = null;
		String formId = null;
		JSONObject sqlSource = null;
		String sqltype = "bo";
		String ccId = "";
		String sql = "";
		String set = JavascriptEscape.unescape(view.getReportSetting());
		if(!UtilString.isEmpty(set)) {
			JSONObject sourceconfig = JSONObject.parseObject(set);
			sourceconfig = sourceconfig.getJSONObject("sourceConfig");
			if(sourceconfig != null) {
				JSONObject dataSource = sourceconfig.getJSONObject("dataSource");
				if(dataSource != null) {
					sqltype = dataSource.getString("type");
			        if ("bo".equals(sqltype)) {
			        	formId = dataSource.getString("formId");
			        	extendSql = dataSource.getString("extendSQL");
					} else if ("sql".equals(sqltype)) {
						ccId = dataSource.getString("ccId");
						sql = dataSource.getString("sql");
					}
				}
			}

		}

		// 获取模块选择区域字段源
		JSONObject dataParams =new JSONObject();
		dataParams.put("ccId", ccId);
		dataParams.put("type", sqltype);
		dataParams.put("sql", sql);
		dataParams.put("formId", formId);
		dataParams.put("extendSQL", extendSql);
		DesignConfigReport  dcr = new DesignConfigReport(super.getContext(),view.getAppId(),view.getId(),view.getProcessGroupId());
		JSONArray ja = dcr.getReportDataColumnByParams(dataParams);
		String columns = "[]";
		if(ja!=null) {
			columns = ja.toJSONString();
		}

		macroLibraries.put("sid", _sid);
		macroLibraries.put("appId",appId);

		macroLibraries.put("dwViewId",view.getId());
		macroLibraries.put("processGroupId",processGroupId);
		// extendSql is null for non-BO sources or a missing key, so it falls back to empty here.
		macroLibraries.put("whereSqlTextArea", extendSql != null ? extendSql : "");
		macroLibraries.put("columns",columns);
		macroLibraries.put("dwType", cu.getAwsDwModel().getDwType() );
		macroLibraries.put("dwReportType", view.getDwReportType() );
		macroLibraries.put("categoryName", cu.getAwsDwModel().getCategoryName());
		macroLibraries.put("formName", "");
		macroLibraries.put("formId", "");

		macroLibraries.put("sqlDatasource", getDBSourceSelect(ccId, "").replace("120px",""));
		String boCheck = "sql".equals(sqltype) ? "" : "checked";
		String sqlCheck = "sql".equals(sqltype) ? "checked" : "";
		String hideBo = "sql".equals(sqltype) ? "none" : "";
		String hideSql = "sql".equals(sqltype) ? "" : "none";
		macroLibraries.put("sqlTextArea", sql);
		macroLibraries.put("boCheck", boCheck);
		macroLibraries.put("sqlCheck", sqlCheck);
		macroLibraries.put("hideBo", hideBo);
		macroLibraries.put("hideSql", hideSql);

		//只读应用权限时隐藏按钮
		String readonlyStyle="";
		if(AMCAPIManager.isJustReadonlyAppAuth(appId, super.getContext().getUID())) {
			readonlyStyle="display:none;";
		}
		macroLibraries.put("readonlyStyle", readonlyStyle);
		// The form title and id are published only when the form model resolves; otherwise both
		// stay empty.
		if(!UtilString.isEmpty(formId)){
			FormModel formModel =  FormCache.getInstance().getModel(formId);
			if(formModel != null){
				macroLibraries.put("formName", formModel.getTitle());
				macroLibraries.put("formId", formId);
			}
 		}
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.report.datasource.htm",macroLibraries);
	}

}
