/*
 * Renders the designer pages for a data window's grid and report views, and saves what those pages
 * post back. getSettingWeb picks one of four page builders from the model's dwType and the view's
 * dwReportType. Each builder fills a String-to-Object map and merges it into a named HTML template
 * under _bpm.platform. The saving methods write posted values into the model from
 * getConfigUtil(true) and persist the whole model with saveOrUpdateModel. Grid columns travel to
 * and from the page as JSON rows keyed COLUMN_*: getFieldModelValue builds them,
 * getColumnJsonArrayToHash parses them back, and colour, font size and width are packed into one
 * marker string by getfontStr. updateData writes inline cell edits to the business object table
 * and answers with display values and optional column sums.
 */
package com.evvalio.bpms.dw.design.web;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.config.global.GlobalBehavior;
import com.evvalio.bpms.dw.exec.config.global.GlobalTemplate;
import com.alibaba.fastjson.JSON;
import java.util.Arrays;
import com.evvalio.bpms.bo.design.constant.BOConst;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.repository.smart.modeller.SmartModellerHelper;
import com.evvalio.sdk.local.SDK;
import java.util.ArrayList;
import com.evvalio.bpms.dw.design.dao.DWUserProfileDaoFactory;
import com.evvalio.bpms.dw.design.util.DWSQLParser;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.exception.AWSDataAccessException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import java.text.DecimalFormat;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroup.OrderModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroupModel;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.dw.design.model.awsdw.UserextendbehaviorModel;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.util.DBSql;
import java.sql.PreparedStatement;
import java.sql.Types;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.dw.design.dataview.IDataViewCategory;
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilNumber;
import java.text.NumberFormat;

/**
 * 数据视图-列表
 * 数据窗口设计器，实现datagrid相关的设计配置操作
 * Design configuration of data grid views: syncs grid columns with business object items,
 * loads columns from a datasource and builds the identifier option list.
 * Builds data grid column configuration: turns column models and grid columns into
 * key/value maps and computes column widths, alignment and font styling strings.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class DesignConfigDataGrid extends DesignConfig {

	// Hidden input markup carrying the session id. It is built once in the constructor and placed
	// under the sid key of several templates.
	String _sid;
	// Process group id used for engine-type lookups, the empty-group check in saveSetting and
	// display-value formatting in updateData.
	String processGroupId;
	// User whose UID is stamped as update user in saveSetting and who is passed to
	// DataWindowUtil.hasDBImp.
	UserContext _user;

	// Passes all four arguments to the superclass and keeps the user, the session markup and the
	// group id for use by the page builders.
	public DesignConfigDataGrid(UserContext user, String appId, String processGroupName, String processGroupId) {
		super(user, appId, processGroupName, processGroupId);
		_user = user;
		_sid = "<input type=hidden name=sid id=sid value="
				+ user.getSessionId()
				+ " />\n";
		this.processGroupId = processGroupId;
	}
	
	// Chooses the settings page for a view. When dwViewId matches no view, the map from
	// getAllViews is read under key 0, and an empty map yields a not-found message page. For
	// dwType 2, report type 2 goes to the cross page, 3 to the chart page and any other type to
	// the common report page. Every other dwType uses the plain data grid page. Example: dwType 2
	// with dwReportType 1 renders getCommonGridSettingWeb.
	public String getSettingWeb(String dwViewId, String processGroupId) {
		ConfigUtil cu = getConfigUtil();

		// 找到数据视图，也就是数据窗口的配置
		DataView view = cu.getViewById(dwViewId);
		if (view == null) { // 未找到指定视图时取第一个视图
			HashMap views = cu.getAllViews();
			if (views.size() <= 0) {
				return AlertWindow.getNotFoundMessagePage(
						I18nRes.findValue("_bpm.platform", "暂无可用的模型配置"),
						I18nRes.findValue("_bpm.platform", "请点击左侧新建按钮进行操作"));
			} else {
				// The fallback is whatever view is stored under the integer key 0 of the views
				// map.
				view = (DataView) views.get(0);
			}
		}

		// 数据视图的类型
		boolean isReport = (cu.getAwsDwModel().getDwType() == 2);

		int dwReportType = view.getDwReportType();
		if (isReport) {
			if (dwReportType == 2) {
				return getCrossGridSettingWeb(view, cu);
			} else if (dwReportType == 3) {
				return getChartGridSettingWeb(view, cu);
			}
			return getCommonGridSettingWeb(view, cu);
		}
		return getDataGridSettingWeb(view, cu);
	}
	
	// Builds the common report settings page and returns an empty string when the view has no
	// grid. It derives the BO or SQL data source panel from the grid's "type:value" datasource. It
	// splits the row-number column width into a number and a unit. It renders option lists for
	// behaviours, open targets, frozen columns and merged rows, and collects the fields used by
	// search conditions. Everything is merged into console.m.dw.design.report.common.htm.
	private String getCommonGridSettingWeb(DataView view, ConfigUtil cu){
		// Report type 1 starts with the SQL panel visible and the BO panel hidden. A stored
		// datasource can still switch the panels below.
		boolean isReportSQL = view.getDwReportType() == 1;
		AbstractDataGrid dataGrid = view.getDatagrid();
		if (dataGrid == null) {
			return "";
		}	
		String sqltype="bo";		
		Map<String, Object> macroLibraries = new HashMap<>();
				
		StringBuffer dataSourceTypeBuffer = new StringBuffer();
		String dataSourceBoValue = "";
		String dataSourceSqlValue = "";
		String pageSize = "15";
		String isWrap = "";
		String isNowrapTitle = "";	
		StringBuffer iDentifierBuffer = new StringBuffer();
		StringBuffer behaviorBuffer = new StringBuffer();
		StringBuffer behaviorTargetBuffer = new StringBuffer();		
		String showNumberColWidth = "40";	
		StringBuffer unitsBuffer = new StringBuffer();
		
		String extendsql = "";
		String boDisplayNone = isReportSQL ? "none":"";
		String sqlDisplayNone = isReportSQL ? "":"none" ;
		String sqlReference = "";
		// The engine type of the process group is passed both to the behaviour list and to the
		// template.
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		// The datasource has the form prefix:value. A value starting with "sql" (any case) shows
		// the SQL panel, and the text after the prefix goes to the SQL text area. Any other prefix
		// keeps the panel state, fetches the generated SQL as a read-only reference and uses the
		// remainder as the BO value. Example: "bo:ORDERS" with dsType "bo" strips the three
		// characters "bo:" and leaves ORDERS. An empty datasource selects type bo.
		if (dataGrid.getDataSource() != null && dataGrid.getDataSource().trim().length() > 0) {
			String datasource = dataGrid.getDataSource();
			String dsType = DataWindowUtil.getDataSourceType(datasource);
			if (datasource.toLowerCase().startsWith("sql")) {
				sqlDisplayNone = "";
				boDisplayNone = "none";
				dataSourceSqlValue = datasource.substring(
						(dsType + ":").length(), datasource.length());
			} else {
				sqlReference = DataWindowUtil.getDataWindowSql(getContext(), super.appId, view);
				dataSourceBoValue = datasource.substring((dsType + ":").length(),datasource.length());
			}
			dataSourceTypeBuffer.append(dsType);
		} else {
			dataSourceTypeBuffer.append("bo");
		}
		// Page size stays at 15 when the stored size is zero or negative.
		if (dataGrid.getPageSize() > 0)
		{
			pageSize = String.valueOf(dataGrid.getPageSize());
		}
		
		unitsBuffer.append("<select style=\"width:75px;min-width:65px\" class=\"awsui-select\" id=\"units\" name=\"units\">");
		// The stored width looks like "40px" or "30%". The suffix is cut off and the matching unit
		// option is preselected. Any other text is reset to 40 with px preselected. Example: "30%"
		// becomes "30" with the percent option selected.
		showNumberColWidth = dataGrid.getShowNumberColWidth().trim();
		//分隔数字和单位
		if(showNumberColWidth.endsWith("px"))
		{
			showNumberColWidth = showNumberColWidth.substring(0, showNumberColWidth.lastIndexOf("px"));
			unitsBuffer.append("<option value=\"px\" selected>"+I18nRes.findValue("_bpm.platform", "像素")+"</option>");
			unitsBuffer.append("<option value=\"%\" >"+I18nRes.findValue("_bpm.platform", "百分比")+"</option>");
			
		}
		else if(showNumberColWidth.endsWith("%"))
		{
			showNumberColWidth = showNumberColWidth.substring(0, showNumberColWidth.lastIndexOf("%"));
			unitsBuffer.append("<option value=\"px\" >"+I18nRes.findValue("_bpm.platform", "像素")+"</option>");
			unitsBuffer.append("<option value=\"%\" selected >"+I18nRes.findValue("_bpm.platform", "百分比")+"</option>");			
		}else{
			showNumberColWidth ="40";
			unitsBuffer.append("<option value=\"px\" selected >"+I18nRes.findValue("_bpm.platform", "像素")+"</option>");
			unitsBuffer.append("<option value=\"%\" >"+I18nRes.findValue("_bpm.platform", "百分比")+"</option>");			
		}
		unitsBuffer.append("</select>");
		
		behaviorBuffer.append("<select style=\"width:110px\" class=\"awsui-select\" onchange=\"checkBehaviorButton()\" id=\"behavior\" name=\"behavior\">");
		behaviorBuffer.append("<option  value='' >"+I18nRes.findValue("_bpm.platform", "空")+"</option>");

		// The behaviour config is either escaped JSON or a "|"-separated string. A non-empty
		// config without "|" is parsed as JSON, and its "behavior" key, when present, names the
		// behaviour. Otherwise, including the empty config, the first item of the split is taken
		// as the id. The id only decides which option is preselected.
		String behaviorConfig = dataGrid.getRefBehaviorId();
		String behaviorId = behaviorConfig;
		if(!"".equals(behaviorConfig) && behaviorConfig.indexOf("|") <= -1){//JSON格式的行为配置
			JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
			if(json.containsKey("behavior")){
				behaviorId = json.getString("behavior");
			}
		}else{//以"|"分隔的行为配置
			 UtilString us = new UtilString(behaviorConfig);
			 List itemVector = us.split("|");
			 behaviorId  = ((String) itemVector.get(0)).toString();
		}
		// User extension behaviours are read under integer keys 0 to size-1, and keys with no
		// entry are skipped. The one whose id equals behaviorId gets "selected".
		HashMap extendBehavior = getConfigUtil().getUserExtendBehaviors();
		if (extendBehavior.size() > 0) {
			Object[] keys = extendBehavior.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				UserExtendBehavior tmpBehavior = (UserExtendBehavior)extendBehavior.get(i);
				if (tmpBehavior == null) {
					continue;
				}				
				behaviorBuffer.append("<option ")
						.append(tmpBehavior.getId().equals(behaviorId) ? "selected" : "").append(" value='")
						.append(tmpBehavior.getId()).append("' >")
						.append(tmpBehavior.getName()).append("</option>");
			}
		}
		behaviorBuffer.append("</select>");
		
		// Open targets are [value, label] pairs from DWConfigConst.OPEN_TARGET. The pair whose
		// value equals the grid's stored target is preselected. Labels are written untranslated
		// here, whereas the data grid page translates them.
		String[][] behaviorTargetValues = DWConfigConst.OPEN_TARGET;
		behaviorTargetBuffer.append("<select style=\"width:110px\" class=\"awsui-select\" id=\"behaviortarget\" name=\"behaviortarget\" onchange='changeBehaviorTargetDesign(this.value)'>");
		behaviorTargetBuffer.append("<option  value=''>"+I18nRes.findValue("_bpm.platform", "空")+"</option>");
		if(behaviorTargetValues != null){
			for(int i=0; i<behaviorTargetValues.length; i++){
				behaviorTargetBuffer.append("<option ")
							.append(behaviorTargetValues[i][0].equals(dataGrid.getBehaviorTarget()) ? "selected" : "")
							.append(" value='").append(behaviorTargetValues[i][0]).append("'>")
							.append(behaviorTargetValues[i][1]).append("</option>");
			}
		}
		behaviorTargetBuffer.append("</select>");
		
		extendsql = dataGrid.getExtendSql();
		
		//如果是LayoutC布局，则原始SQL隐藏
		String sqlTypeDisplay = "";
		// The raw SQL tab is hidden for the LayoutC layout class and for the four fixed view
		// categories checked below.
		String layout = view.getLayout().getClassName();
		if(layout.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")){
			sqlTypeDisplay = "none";
		}
		//如果是待办、跟踪、已办或历史消息视图，则原始SQL隐藏
		if(view.getCategory().equals("我的待办视图") || view.getCategory().equals("发起跟踪视图") || view.getCategory().equals("我的已办视图") || view.getCategory().equals("MyHistroyMessageView")){
			sqlTypeDisplay = "none";
		}
		
		Searcher s = view.getSearcher();
		
		//取出模糊查询条件的字段
		HashMap lcList = s.getLikeConditions();
		StringBuffer lcSb = new StringBuffer();
		for(int i=0; i<lcList.size(); i++){
			LikeCondition lc = (LikeCondition)lcList.get(i);
			lcSb.append("'").append(lc.getField()).append("',");
		}

	 	
		//取出隐藏条件范围中的查询条件字段
 		HashMap cList = s.getConditions();
 		// Each condition scope holds numbered segments delimited as _1{...}1_, _2{...}2_ and so
 		// on. The inner loop reads them in order and stops at the first blank segment. Inside a
 		// segment the field sits between _F{ and }F_, and one leading underscore is dropped.
 		int i=0;
 		while(i<cList.size()){
 			Condition c = (Condition)cList.get(i);
 			UtilString us = new UtilString(c.getScope());
 			String r,segament,key,dt,ct,cv,con;
 			segament=r=con=key=dt=ct=cv="";
 			int j =0;
 			while(!(segament=us.matchValue("_"+(j+1)+"{", "}"+(j+1)+"_")).trim().equals("")){//取出条件范围中的查询条件
 				UtilString s1 = new UtilString(segament);
 				key = s1.matchValue("_F{", "}F_");
 				if(key.startsWith("_")){//去掉前导下划线
 					key = key.substring(1);
 				}
 				// Duplicates are detected by a substring search over the quoted list text built so
 				// far.
 				if(lcSb.indexOf(key) == -1){
 					lcSb.append("'").append(key).append("',");
 				}
 				j++;
 			}
 			i++;
 		}
 		
		// Freeze options start with 0, meaning no freezing, followed by one option per visible
		// column numbered from 1. Hidden columns are skipped, so the numbers count only visible
		// columns. Example: columns A, hidden B and C give options 0, 1 and 2, and a stored
		// freezeCols of 2 preselects the last one.
		StringBuffer freezeCols = new StringBuffer("<option value='0'>" + I18nRes.findValue("_bpm.platform",  "不执行列锁")+"</option>");
		// Columns come from the design-time view model, not from the runtime DataView.
		List<ColumnModel> column = cu.getViewModelById(view.getId()).getDatagrid().getColumn();
		int freezeNum = 1;
		for(ColumnModel cm : column){
			if(cm.isIshidden()){//隐藏列不显示
				continue;
			}
			freezeCols.append("<option "+ (dataGrid.getFreezeCols()==freezeNum?"selected":"") + " value='" + freezeNum + "'>" + I18nRes.findValue("_bpm.platform", "锁定前") +freezeNum +I18nRes.findValue("_bpm.platform",  "列")  +"</option>");
			freezeNum ++;
		}
		
		StringBuffer mergeRowHtml = new StringBuffer("<option value='0'>"+I18nRes.findValue("_bpm.platform",  "不合并")+"</option>");
		String color = "green";
		String tableAlign = "left";
		String tableWidth = "";
		String scheme = "normal";
		// Report settings are stored as escaped JSON. When they are present, mergeRows (default 0)
		// picks among one option per visible column. color, scheme, tableAlign and tableWidth
		// override their defaults green, normal, left and empty. Without settings only the
		// no-merge option is rendered.
		if(!UtilString.isEmpty(view.getReportSetting())){
			String set = JavascriptEscape.unescape(view.getReportSetting());
			JSONObject jo = JSONObject.parseObject(set);
			int mergeRows = jo.getInteger("mergeRows")==null?0:jo.getInteger("mergeRows");
			int mergeIndex = 1;
			
			for(ColumnModel cm : column){
				if(cm.isIshidden()){//隐藏列不显示
					continue;
				}
				mergeRowHtml.append("<option "+ (mergeRows==mergeIndex?"selected":"") + " value='" + mergeIndex + "'>" + I18nRes.findValue("_bpm.platform", "合并前") +mergeIndex +I18nRes.findValue("_bpm.platform",  "列")  +"</option>");
				mergeIndex ++;
			}
			
			color = jo.containsKey("color")?jo.getString("color"):color;
			scheme = jo.containsKey("scheme")?jo.getString("scheme"):scheme;
			tableAlign = jo.containsKey("tableAlign")?jo.getString("tableAlign"):tableAlign;
			tableWidth = jo.containsKey("tableWidth")?jo.getString("tableWidth"):tableWidth;

		}
		macroLibraries.put("color", color);
		macroLibraries.put("tableAlign", tableAlign);
		macroLibraries.put("tableWidth", tableWidth);
		macroLibraries.put("scheme", scheme);
		macroLibraries.put("mergeRows", UtilString.isEmpty(mergeRowHtml)?"":mergeRowHtml.toString());
		
		// 添加列的设置信息，内容为html
		Map<String, Object> actionMap = new HashMap<>();
		// Each like condition becomes {id: "#[" + field + conditionId + "]", text: label plus a
		// localised suffix}. Example: field NAME with condition id 3 gives "#[NAME3]". The array
		// is escaped and handed to the column action dialog template.
		JSONArray mappingSource = new JSONArray();						
		HashMap likeConditions = view.getSearcher().getLikeConditions();			
		for (int i1 = 0;i1 < likeConditions.size(); i1++) {
			LikeCondition likeCondition = (LikeCondition)likeConditions.get(i1);
			JSONObject item = new JSONObject();
			item.put("id", "#["+likeCondition.getField()+likeCondition.getId()+"]");
			item.put("text", likeCondition.getLabel()+"("+I18nRes.findValue("_bpm.platform", "条件查询")+")");
			mappingSource.add(item);
		}
		
		actionMap.put("mappingSource", JavascriptEscape.escape(mappingSource.toString()));
		// Category options for the app and this view model, used by the action dialog.
		String categoryOption = DesignConfigBase.getCategoryOptionByApp(super.getContext(), appId, cu.getViewModelById(view.getId()));
		actionMap.put("categoryOption", categoryOption);
		JSONObject source = getActionFormSource(appId);
		actionMap.put("formSource", source.getString("form"));
		actionMap.put("boSource", source.getString("bo"));
		actionMap.put("behavior", behaviorBuffer.toString());
		// The column action dialog is rendered as its own template, and the resulting HTML is
		// embedded in the outer page as one string.
		macroLibraries.put("columnActionDialog", HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.action.htm", actionMap));
		
		String saveBtn = "";
		String hasDBImp = "";
		// Users with only read-only app authority get no save button, and hasDBImp stays empty for
		// them. For other users hasDBImp is "" when DataWindowUtil.hasDBImp reports true and
		// "none;" when it reports false.
		if(!AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID())){
			saveBtn = "<button id=\"saveBtn\" class=\"awsui-btn awsui-btn-green\" type=\"button\" move=\"false\">"+I18nRes.findValue("_bpm.platform", "保存")+"</button>";
			hasDBImp = DataWindowUtil.hasDBImp(_user,dataGrid.getDataSource()) ? "" : "none;";
		}
		macroLibraries.put("hasDBImp", hasDBImp);
		
		macroLibraries.put("saveBtn", saveBtn);
		macroLibraries.put("sid", _sid);
		macroLibraries.put("appId", appId);
		macroLibraries.put("dataSourceType", dataSourceTypeBuffer.toString());
		macroLibraries.put("pageSize", pageSize);
		macroLibraries.put("isSelect", dataGrid.isSelect() ? "checked" : "");
		macroLibraries.put("isShowNumberColChecked", dataGrid.getIsShowNumbercol() ? "checked" : "");
		macroLibraries.put("numberCellTotal", dataGrid.isNumberCellTotal() ? "checked" : "");
		macroLibraries.put("customSet", dataGrid.isCustomSet() ? "checked" : "");
		macroLibraries.put("wrap", dataGrid.isWrap() ? "checked" : "");
		macroLibraries.put("nowrapTitle", dataGrid.isNowrapTitle() ? "checked" : "");
		macroLibraries.put("showNumberColWidth", showNumberColWidth);
		macroLibraries.put("rowDefHeight", dataGrid.getRowDefHeight());
		macroLibraries.put("freezeCols", freezeCols.toString());
		macroLibraries.put("iDentifier", iDentifierBuffer.toString());
		macroLibraries.put("behaviortarget", behaviorTargetBuffer.toString());
		macroLibraries.put("ccId", dataGrid != null ? dataGrid.getId() : "");				
		macroLibraries.put("dwViewId", view.getId());
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("processGroupId", processGroupId);
		// Client-side [id, label] arrays of behaviours and open targets, supplied next to the HTML
		// selects.
		macroLibraries.put("dataGridBehavior", getBehaviorJsonData(view.getCategory(),engineType));
		macroLibraries.put("dataGridBehaviorTarget", getBehaviorTargetJsonData());
		macroLibraries.put("units", unitsBuffer.toString());	
		// getRawSQL converts the stored SQL value for display in the text areas. The extend SQL
		// goes through the same conversion.
		macroLibraries.put("sqlTextArea", DataWindowUtil.getRawSQL(dataSourceSqlValue));
		macroLibraries.put("countSql", dataGrid.getCountSql());
		macroLibraries.put("whereSqlTextArea", DataWindowUtil.getRawSQL(extendsql));
		macroLibraries.put("dataSourceValue", dataSourceBoValue);
		// Database source select for the SQL panel. getSelectList preselects a CC source when the
		// SQL value refers to one.
		macroLibraries.put("sqlDatasource", getSelectList(
				dataSourceSqlValue, sqlDisplayNone));
		macroLibraries.put("boDisplayNone", boDisplayNone);
		macroLibraries.put("sqlDisplayNone", sqlDisplayNone);
		// Connection options: "local" first, then the CC JDBC sources, with the grid's stored
		// connection preselected.
		StringBuilder dataBaseConn = new StringBuilder();
		appendCCOption(dataBaseConn, (dataGrid.getDataBaseConn()), appId, getContext().getUID());
		macroLibraries.put("dataBaseConn", dataBaseConn);
		macroLibraries.put("sqlReference", sqlReference);
		macroLibraries.put("behaviorConfig", dataGrid.getRefBehaviorId());
		macroLibraries.put("sqlTypeDisplay", sqlTypeDisplay);
		macroLibraries.put("LCList", lcSb.toString());
		macroLibraries.put("engineType", engineType);
		// True when the grid already has order groups.
		macroLibraries.put("isHideOrder", dataGrid.getOrderGroups().size()>0);
		macroLibraries.put("dwType", cu.getAwsDwModel().getDwType());
		macroLibraries.put("dwReportType", view.getDwReportType());
		macroLibraries.put("hidden", "none");
		macroLibraries.put("isHighSecurity", HighSecurity.isSecurityLevel());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.report.common.htm", macroLibraries);
	}


	// Builds the cross-table report page. The data source is read from
	// reportSetting.sourceConfig.dataSource, not from the grid datasource: bo with formId and
	// extendSQL, or sql with ccId and sql. These parameters go to DesignConfigReport to list the
	// available columns as JSON. subSum and crossSum default to "true". Freeze options are counted
	// from the groupColumn entries.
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
		// The grid's generated statement is shown as a reference. It is blanked when it contains
		// the localised data-source word, and cut to 1000 characters plus "..." when longer.
		String sqlReference = view.getDatagrid().getStatement(super.getContext(), view,null, new DataSourceEngine());
		if(sqlReference.indexOf(I18nRes.findValue("_bpm.platform","数据源"))>-1){
			sqlReference = "";
		}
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
			// mergeRows defaults to 1 here when the key is absent, where the common page uses 0.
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
			// This overwrites the in-memory grid's database connection from the report settings,
			// or with empty text when the key is absent. The connection select built later
			// therefore reflects the report setting.
			dataGrid.setDataBaseConn(set.containsKey("dataBaseConn")?set.getString("dataBaseConn"):"");
            JSONObject sourceConfig = set.getJSONObject("sourceConfig");
			if(sourceConfig != null) {
				JSONObject dataSource = sourceConfig.getJSONObject("dataSource");
				if(dataSource != null) {
					sqltype = dataSource.getString("type");
			        if ("bo".equals(sqltype)) {
			        	formId = dataSource.getString("formId");
			        	extendSql = dataSource.containsKey("extendSQL")?dataSource.getString("extendSQL"):"";
					} else if ("sql".equals(sqltype)) {
						ccId = dataSource.getString("ccId");
						sql = dataSource.getString("sql");
					}
			        // Freeze options number the groupColumn entries minus one, never below zero.
			        // Example: 4 group columns give options 1 to 3 after the 0 option, and 0 or 1
			        // group columns give none.
			        JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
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
		// A report designer helper for the same app, view and process group resolves the column
		// list from these parameters. A null result leaves "[]".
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
		macroLibraries.put("mergeRows",UtilString.isEmpty(mergeRowHtml)?"":mergeRowHtml.toString());
		macroLibraries.put("freezeCols",freezeCols.toString());
		macroLibraries.put("sid", _sid);
		macroLibraries.put("appId",appId);

        macroLibraries.put("dwViewId",view.getId());
		macroLibraries.put("processGroupId",processGroupId);
		macroLibraries.put("categoryName", cu.getAwsDwModel().getCategoryName());
		macroLibraries.put("formName", "");
		macroLibraries.put("formId", "");

		JSONArray fieldSource = new JSONArray();
		JSONArray statisFieldSource = new JSONArray();
		JSONArray mappingSource = new JSONArray();

 
		// Form title, form id and like-condition mappings are added only when a formId was
		// configured. Otherwise formName and formId stay empty and the mapping array stays empty.
		if(!UtilString.isEmpty(formId)){
			FormModel formModel =  FormCache.getInstance().getModel(formId);
			if(formModel != null){
				macroLibraries.put("formName", formModel.getTitle());
				macroLibraries.put("formId", formId);
			}
			HashMap likeConditions = view.getSearcher().getLikeConditions() ;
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
        // Same JSON-or-"|" parsing of the behaviour config as on the common report page.
        if(!"".equals(behaviorConfig) && behaviorConfig.indexOf("|") <= -1){
        	JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
        	if(json.containsKey("behavior")){
				behaviorId = json.getString("behavior");
        	}
		}else{
			UtilString us = new UtilString(behaviorConfig);
			behaviorId = us.split("|").get(0).toString();	
        }
        
		// User extensions read under integer keys. The option whose id equals behaviorId is
		// preselected.
		HashMap extendBehavior =  getConfigUtil().getUserExtendBehaviors();
		if( extendBehavior.size() > 0 ){
			Object[] keys =extendBehavior.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
			UserExtendBehavior tmpBehavior = (UserExtendBehavior)extendBehavior.get(i);
			if(tmpBehavior != null){
			    behaviorBuffer.append("<option ").append(tmpBehavior.getId().equals(behaviorId)?"selected":"").append(" value='").append(tmpBehavior.getId()).append("' >").append(tmpBehavior.getName()).append("</option>");
			}  
		  }
		}
		behaviorBuffer.append("</select>");
		actionMap.put("behavior", behaviorBuffer.toString());
		
		macroLibraries.put("columnActionDialog",HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.action.htm", actionMap));
		
		macroLibraries.put("fieldSource", fieldSource.toString());
		macroLibraries.put("statisFieldSource", statisFieldSource.toString());

		// Both reference keys are preset to empty, then the key for the current sqltype is
		// overwritten with the statement. Example: sqltype "sql" fills sqlReference_sql and leaves
		// sqlReference_bo empty.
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
		// getDBSourceSelect writes a 120px inline width, and that text is removed from the markup
		// here.
		macroLibraries.put("sqlDatasource", getDBSourceSelect(ccId, "").replace("120px",""));
		// sqltype "sql" checks the SQL radio and shows its panel. Any other value, including bo or
		// a missing type, checks BO.
		String boCheck = "sql".equals(sqltype) ? "" : "checked";
		String sqlCheck = "sql".equals(sqltype) ? "checked" : "";
		String hideBo = "sql".equals(sqltype) ? "none" : "";
		String hideSql = "sql".equals(sqltype) ? "" : "none";
		// This replaces the earlier sqlTextArea entry, so the page shows the SQL from the report
		// settings.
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
		if(AMCAPIManager.isJustReadonlyAppAuth(appId, super.getContext().getUID())) {
			readonlyStyle="display:none;";
		}
		macroLibraries.put("readonlyStyle", readonlyStyle);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.report.cross.htm",macroLibraries);
	}

	// Builds two option lists, one of forms and one of business objects, across the app and its
	// dependencies in the order of queryDependenciesIncludeSelfAndSort. Each app with at least one
	// entry gets an optgroup labelled with the app name; apps with none are left out. Form options
	// use the form id as value and the title as text. BO options use the BO name as value and the
	// title as text. Both lists begin with an empty "please choose" option and are returned under
	// the keys form and bo.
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

	// Builds the chart report page. Like the cross page, it reads the data source only from
	// reportSetting.sourceConfig.dataSource, lists the available columns through
	// DesignConfigReport and sets the bo/sql radio state. It renders no behaviour, freeze or merge
	// options. formId and extendSql stay null unless a bo source is configured, and
	// whereSqlTextArea turns null into empty text.
	private String getChartGridSettingWeb(DataView view,ConfigUtil cu){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		String extendSql = null;
		String formId = null;
		JSONObject sqlSource = null;
		String sqltype = "bo";
		String ccId = "";
		String sql = "";
		// Settings are unescaped first. Empty settings keep the bo defaults with no form.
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
		// The form title is filled in only when the form is found in FormCache.
		if(!UtilString.isEmpty(formId)){
			FormModel formModel =  FormCache.getInstance().getModel(formId);
			if(formModel != null){
				macroLibraries.put("formName", formModel.getTitle());
				macroLibraries.put("formId", formId);
			}
 		}
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.report.datasource.htm",macroLibraries);
	}
	/**
	 * 生成数据表格设置页面
	 */
	private String getDataGridSettingWeb(DataView view,ConfigUtil cu){
		// Builds the plain data grid page and returns an empty string when the view has no grid.
		// Unlike the report pages, behaviorConfig takes precedence over refBehaviorId, and global
		// behaviours are listed before user extensions. Global templates get translated names, and
		// freeze options are bare numbers. The result is merged into
		// console.m.dw.design.datagrid.htm.
		AbstractDataGrid dataGrid = view.getDatagrid();
		if(dataGrid==null){
			return "";
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		StringBuffer dataSourceTypeBuffer = new StringBuffer();
		String dataSourceBoValue="";
		String dataSourceSqlValue="";
		String pageSize="15";
			
		String isMultiple = "";

		StringBuffer iDentifierBuffer = new StringBuffer();
		StringBuffer behaviorBuffer = new StringBuffer();
		StringBuffer behaviorTargetBuffer = new StringBuffer();

		String showNumberColWidth="40";
		StringBuffer unitsBuffer= new StringBuffer();
		
		String extendsql="";
		 
		String boDisplayNone = "";
		String sqlDisplayNone = "none";
		String sqlReference="";
		// behaviorConfig falls back to refBehaviorId when empty. The chosen text is also echoed to
		// the page under behaviorConfig.
		String behaviorConfig = UtilString.isEmpty(dataGrid.getBehaviorConfig())?dataGrid.getRefBehaviorId():dataGrid.getBehaviorConfig();
		int engineType= ProcessDefCache.getInstance().getEngineType(processGroupId);		
		// Same prefix handling as the common report page, but the BO panel starts visible here
		// because no report type applies.
		if(dataGrid.getDataSource()!=null && dataGrid.getDataSource().trim().length()>0){
			String datasource = dataGrid.getDataSource();
			String dsType = DataWindowUtil.getDataSourceType(datasource);
			if(datasource.toLowerCase().startsWith("sql")){
				sqlDisplayNone = "" ;
				boDisplayNone = "none";
				dataSourceSqlValue =  datasource.substring((dsType+":").length());
			}else{
				sqlReference = DataWindowUtil.getDataWindowSql(getContext(), appId,view);
				dataSourceBoValue = datasource.substring((dsType+":").length());
			}
			dataSourceTypeBuffer.append(dsType);
		}else{
			//默认bo
			dataSourceTypeBuffer.append("bo");
		}
		if(dataGrid.getPageSize()>0){
			pageSize=String.valueOf(dataGrid.getPageSize());
		}
		
		unitsBuffer.append("<select style=\"width:75px;min-width:65px\" class=\"awsui-select\" id=\"units\" name=\"units\">");
		showNumberColWidth=dataGrid.getShowNumberColWidth().trim();
		if(showNumberColWidth.endsWith("px")){
			showNumberColWidth=showNumberColWidth.substring(0, showNumberColWidth.lastIndexOf("px"));
			unitsBuffer.append("<option value=\"px\" selected>"+I18nRes.findValue("_bpm.platform", "像素")+"</option>");
			unitsBuffer.append("<option value=\"%\" >"+I18nRes.findValue("_bpm.platform", "百分比")+"</option>");
		}
		else if(showNumberColWidth.endsWith("%")){
			showNumberColWidth=showNumberColWidth.substring(0, showNumberColWidth.lastIndexOf("%"));
			unitsBuffer.append("<option value=\"px\" >"+I18nRes.findValue("_bpm.platform", "像素")+"</option>");
			unitsBuffer.append("<option value=\"%\" selected >"+I18nRes.findValue("_bpm.platform", "百分比")+"</option>");
		}
		else{
			unitsBuffer.append("<option value=\"px\" selected >"+I18nRes.findValue("_bpm.platform", "像素")+"</option>");
			unitsBuffer.append("<option value=\"%\" >"+I18nRes.findValue("_bpm.platform", "百分比")+"</option>");
		}
		
		unitsBuffer.append("</select>");
		

		// Only option elements are built for the behaviour and target lists, each starting with an
		// empty "please choose" entry.
		behaviorBuffer.append("<option  value='' >"+I18nRes.findValue("_bpm.platform", "请选择")+"</option>");
		String behaviorId = "";
		String behaviorTarget = dataGrid.getBehaviorTarget();
		// A JSON config can carry both behavior and target. Its target replaces the grid's stored
		// target when choosing which target option is preselected.
		if(!"".equals(behaviorConfig) && behaviorConfig.indexOf("|")<=-1){
			 JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
			 if(json.containsKey("behavior")){
				 behaviorId = json.getString("behavior");
			 }
			 if(json.containsKey("target")){
				 behaviorTarget = json.getString("target");
			 } 
		}else{
			UtilString us = new UtilString(behaviorConfig);
			behaviorId = us.split("|").get(0).toString();
		}
		
		// Global behaviours are listed in sorted key order, with names translated through I18nRes.
		// When the engine type is 0, the openmodifyform behaviour is left out.
		HashMap behavior = DWGlobalConfigCache.getModel().getBehaviors();
		if(behavior!=null && behavior.size()>0){
			Object[] keys = behavior.keySet().toArray();
			Arrays.sort(keys);
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i].toString();
				GlobalBehavior tmpBehavior =(GlobalBehavior)behavior.get(key);
				if(tmpBehavior!=null && (engineType!=0 || !tmpBehavior.getId().equals("openmodifyform") )){
					behaviorBuffer.append("<option ").append(tmpBehavior.getId().equals(behaviorId)?"selected":"")
								  .append(" value='").append(tmpBehavior.getId()).append("' >")
								  .append(I18nRes.findValue( "_bpm.platform", tmpBehavior.getName()))
								  .append("</option>");
				}
			}
		}
		HashMap extendBehavior = getConfigUtil().getUserExtendBehaviors();
		// User extensions follow the global ones, read under integer keys. This block runs only
		// when the global behaviour map is non-null.
		if(behavior!=null && extendBehavior.size()>0){
			Object[] keys = extendBehavior.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				UserExtendBehavior tmpBehavior =(UserExtendBehavior)extendBehavior.get(i);
				if(tmpBehavior!=null){		
					behaviorBuffer.append("<option ").append(tmpBehavior.getId().equals(behaviorId)?"selected":"")
								  .append(" value='").append(tmpBehavior.getId()).append("' >")
								  .append(I18nRes.findValue( "_bpm.platform", tmpBehavior.getName()))
								  .append("</option>");
				}
			}
		}
		// Target labels are translated here.
		String[][] behaviorTargetValues=DWConfigConst.OPEN_TARGET;
		
		behaviorTargetBuffer.append("<option  value=''>"+I18nRes.findValue("_bpm.platform", "请选择")+"</option>");
		if(behaviorTargetValues!=null){
			for (int i = 0; i < behaviorTargetValues.length; i++) {
				behaviorTargetBuffer.append("<option ").append(behaviorTargetValues[i][0].equals(behaviorTarget)?"selected":"")
				  .append(" value='").append(behaviorTargetValues[i][0]).append("'>")
				  .append(I18nRes.findValue( "_bpm.platform", behaviorTargetValues[i][1]))
				  .append("</option>");
			}
		}
		
		extendsql =dataGrid.getExtendSql();
		String sqlTypeDisplay="";
		
		/**
		 * 如果是自定义列表布局C，就不展示这个页签
		 */
		String layout = view.getLayout().getClassName();
		if (layout.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
			sqlTypeDisplay = "none";
		}
		/**
		 * 如果是我的代办、我的已办、发起跟踪等，就不展示这个页签
		 */
		if (view.getCategory().equals("我的待办视图") 
				|| view.getCategory().equals("发起跟踪视图")
				|| view.getCategory().equals("我的已办视图")
				|| "MyHistroyMessageView".equals(view.getCategory())) {
			sqlTypeDisplay = "none";
		}
		/**
		 * 获取模糊查询条件
		 */
		Searcher s = view.getSearcher();
		// Like-condition fields and the fields named in condition scopes are gathered into lcSb
		// exactly as on the common report page.
		HashMap lcList = s.getLikeConditions();
		StringBuffer lcSb = new StringBuffer();
		for (int i = 0; i < lcList.size(); i++) {
			LikeCondition lc = (LikeCondition)lcList.get(i);
			lcSb.append("'").append(lc.getField()).append("',");
		}
		/**
		 * 获取预定义条件
		 */
		HashMap cList = s.getConditions();
		for (int i = 0; i < cList.size(); i++) {
			Condition c = (Condition)cList.get(i);
			UtilString us = new UtilString(c.getScope());
			String segament = "";
			String con = "";
			String key = "";
			String dt = "";
			String ct = "";
			String cv = "";
			String r = "";
			
			// The loop ends at the first numbered segment that is blank. A scope with no _1{
			// segment adds nothing.
			for (int j = 0; ; j++) {
				segament = us.matchValue("_"+(j+1)+"{", "}"+(j+1)+"_");
				if (segament.trim().equals("")) {
					break;
				}
				//获取key
				key = new UtilString(segament).matchValue("_F{", "}F_");
				if (key.startsWith("_")) {
					key = key.substring(1);
				}
				if (lcSb.indexOf(key) == -1)
					lcSb.append("'").append(key).append("',");
			}
		}
		// Freeze options are plain numbers: 0, then 1 to n for the n visible columns.
		StringBuffer freezeCols = new StringBuffer("<option value='0'>0</option>");
		List<ColumnModel> column = cu.getViewModelById(view.getId()).getDatagrid().getColumn();
		int freezeNum=1;
		for(ColumnModel cm:column){
			if(!cm.isIshidden()){
				freezeCols.append("<option "+(dataGrid.getFreezeCols()==freezeNum?"selected":"")+" value='"+(freezeNum)+"'>"+(freezeNum)+"</option>");
				freezeNum++;
			}
		}
		
		macroLibraries.put("sid", _sid);
		
		macroLibraries.put("appId", appId);
		
		// Each global template gets its translated name set before the whole template map is
		// serialised to JSON for the page.
		HashMap templates = DWGlobalConfigCache.getTemplate();
		for (Object obj : templates.values()) {
			for(GlobalTemplate g:(List<GlobalTemplate>) obj){
				g.setI18NName(I18nRes.findValue( "_bpm.platform", g.getName()));
			}
		}
		String saveButton = "";
		String btnStyle = "";
		// Read-only users get no save button and a display:none button style.
		if (!AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID())) {
			saveButton = "<button id=\"saveBtn\" class=\"awsui-btn awsui-btn-green\" type=\"button\"move=\"false\" >"+I18nRes.findValue( "_bpm.platform", "保存")+"</button>";
		} else {
			btnStyle = "display:none"; 
		}
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("saveButton", saveButton);
		macroLibraries.put("templates", JSON.toJSON(templates));
		macroLibraries.put("dataSourceType", dataSourceTypeBuffer.toString());

		macroLibraries.put("pageSize", pageSize);
			
		macroLibraries.put("isMultiple",dataGrid.getIsMultiple()?(isMultiple="checked"):"");
		macroLibraries.put("isSelect", dataGrid.isSelect()?"checked":"");
		macroLibraries.put("isShowNumberColChecked", dataGrid.getIsShowNumbercol()?"checked":"");
		macroLibraries.put("numberCellTotal", dataGrid.isNumberCellTotal()?"checked":"");
		macroLibraries.put("customSet", dataGrid.isCustomSet()?"checked":"");
		macroLibraries.put("wrap", dataGrid.isWrap()?"checked":"");
		macroLibraries.put("nowrapTitle", dataGrid.isNowrapTitle()?"checked":"");

		macroLibraries.put("showNumberColWidth", showNumberColWidth);
		macroLibraries.put("rowDefHeight", dataGrid.getRowDefHeight());
		macroLibraries.put("freezeCols", freezeCols.toString());

		macroLibraries.put("iDentifier", iDentifierBuffer.toString());
		macroLibraries.put("behavior", behaviorBuffer.toString());
		macroLibraries.put("behaviortarget", behaviorTargetBuffer.toString());

		macroLibraries.put("ccId", dataGrid!=null?dataGrid.getId():"");
		macroLibraries.put("dwViewId", view.getId());
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("dataGridBehavior", getBehaviorJsonData(view.getCategory(),engineType));
		macroLibraries.put("dataGridBehaviorTarget", getBehaviorTargetJsonData());
		macroLibraries.put("units", unitsBuffer.toString());

		macroLibraries.put("sqlTextArea",  DataWindowUtil.getRawSQL(dataSourceSqlValue));
		macroLibraries.put("countSql", dataGrid.getCountSql());
		macroLibraries.put("whereSqlTextArea", DataWindowUtil.getRawSQL(extendsql));
		macroLibraries.put("dataSourceValue", dataSourceBoValue);
		// Database source select; a CC SQL source preselects its uuid.
		macroLibraries.put("sqlDatasource", getSelectList(dataSourceSqlValue, sqlDisplayNone));
		StringBuilder dataBaseConn = new StringBuilder();
		appendCCOption(dataBaseConn, dataGrid.getDataBaseConn(), appId, getContext().getUID());
		macroLibraries.put("dataBaseConn", dataBaseConn);
		
		macroLibraries.put("boDisplayNone", boDisplayNone);
		macroLibraries.put("sqlDisplayNone", sqlDisplayNone);
		macroLibraries.put("sqlReference", sqlReference);
		macroLibraries.put("behaviorConfig", behaviorConfig);
		macroLibraries.put("sqlTypeDisplay", sqlTypeDisplay);
		macroLibraries.put("LCList", lcSb.toString());
		macroLibraries.put("engineType", engineType);
		macroLibraries.put("hasDBImp", DataWindowUtil.hasDBImp(_user, dataGrid.getDataSource())?"":"none;");
		macroLibraries.put("isHideOrder", dataGrid.getOrderGroups().size() > 0);
		macroLibraries.put("dwType",cu.getAwsDwModel().getDwType());
		macroLibraries.put("dwReportType", view.getDwReportType());
		macroLibraries.put("dwShowType", "");
		macroLibraries.put("reportShowType", "none");
		// Data params stored on the view, passed through unchanged.
		macroLibraries.put("dataParams", view.getDataParams());
		macroLibraries.put("isHighSecurity", HighSecurity.isSecurityLevel());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.datagrid.htm", macroLibraries);
	}
	
	// Saves grid settings plus optional extras. A null category and -1 for dwType make the full
	// overload leave the model's category and type unchanged.
	public String saveSetting(String dwViewId,DataGrid tempDataGrid,String columns,Map mapContents){
		return saveSetting(dwViewId, tempDataGrid, columns, null, -1, -1, mapContents);
	}
	
	// Variant without the extras map, so report settings and data params stay untouched.
	public String saveSetting(String dwViewId,DataGrid tempDataGrid,String columns,String categoryName,int dwType,int dwReportType){
		return saveSetting(dwViewId, tempDataGrid, columns, categoryName, dwType, dwReportType,null);
	}

	// Applies posted grid settings to the stored view and persists the whole data window model. In
	// order it: updates category and dwType when given; merges reportExtend into the report
	// settings; stores dataParams; parses the posted columns; refuses BO sources in to-do style
	// categories under one condition; recreates the grid when the datasource changes as described
	// below; copies every grid property from tempDataGrid; saves. The JSON response carries ids,
	// msg and oldColumnsList, plus notifyData for a new grid or isCreate and boname for an
	// existing one.
	public String saveSetting(String dwViewId, DataGrid tempDataGrid, String columns, String categoryName, int dwType, int dwReportType, Map mapContents)
	{
		String reportExtend = null;
		String dataParams = null;

		List<ColumnModel> oldColumnsList = new ArrayList<ColumnModel>();
		// mapContents may supply reportExtend (JSON text) and dataParams. Absent keys leave them
		// null, which skips both steps.
		if(mapContents != null){
			reportExtend = (String)mapContents.get("reportExtend");
			dataParams = (String)mapContents.get("dataParams");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ConfigUtil cu = this.getConfigUtil(true);		
		DWModel awsdw = cu.getAwsDwModel();

		if(null != categoryName) awsdw.setCategoryName(categoryName);
		if(-1 != dwType) awsdw.setDwType(dwType);

		// The type prefix and the resolved value of the posted datasource. For a BO source the
		// value is the BO name used in the checks and notifications below.
		String dsType = DataWindowUtil.getDataSourceType(tempDataGrid.getDataSource());
		String boname = DataWindowUtil.getDataSourceValue(getContext(),tempDataGrid.getDataSource());
		String info = "";
		// An empty process group id with a BO source is reported as msg "-2", but the save still
		// goes ahead.
		if(dsType.equals("bo")){
			if(processGroupId.equals("")) info="-2";
		}
		
		DataViewModel dvModel = cu.getViewModelById(dwViewId);
		
		// Report settings are stored escaped. Keys from reportExtend overwrite same-named keys of
		// the existing settings, and all other keys are kept. Example: existing {color: green,
		// scheme: normal} merged with {color: red} gives {color: red, scheme: normal}.
		if(awsdw.getDwType() == 2 && !UtilString.isEmpty(reportExtend)){
			
			String set = JavascriptEscape.unescape(dvModel.getReportSetting());
			if(UtilString.isEmpty(set)){
				dvModel.setReportSetting(JavascriptEscape.escape(reportExtend));
			}else{
				JSONObject jo = JSONObject.parseObject(set);
				jo.putAll(JSONObject.parseObject(reportExtend));
				dvModel.setReportSetting(JavascriptEscape.escape(jo.toJSONString()));
			}
		}
		
		if(dataParams != null){
			dvModel.setDataParams(dataParams);
		}
		/**** 解析从客户端传过来的dataWindow列信息 ****/
		List<ColumnModel> columnsList = getColumnJsonArrayToHash(columns);
		DataGridModel dataGrid = dvModel.getDatagrid();
		boolean isCreate = false;
		//新建智能模型
		if (dataGrid.getColumn() != null && dataGrid.getColumn().size() == 0) {
			isCreate = true;
		}
		String oldDataSource = dataGrid.getDatasource();
		// The posted autoSearch and showCheckBox are replaced by the stored values first, so the
		// later copies from tempDataGrid keep those two settings as stored.
		tempDataGrid.setAutoSearch(dataGrid.isAutoSearch());
		tempDataGrid.setShowCheckBox(dataGrid.isShowCheckBox());
		if(dsType.equals("bo")){
			
			DataView view = cu.getViewById(dwViewId);
			// For BO sources in the three fixed to-do, done and tracking categories, the save is
			// refused with ids "-1" and the category as msg. This happens when any form of the
			// process group has a grid item bound to this BO.
			if(view.getCategory().equals("我的待办视图")||view.getCategory().equals("我的已办视图")||view.getCategory().equals("发起跟踪视图")){
				List<FormModel> formModelList = DataWindowUtil.getFormModels(appId,this.processGroupId);
				for(FormModel fromModel : formModelList){
					BOModel mdm = BOCache.getInstance().getModelByEntityName(boname);
					List<FormItemModel> items = fromModel.getFormItems();
					if(items != null){
						for (FormItemModel sm : items){
							if(sm.getBoModelId().equals(mdm.getId()) && sm.isGrid()){
								//该业务对象在表单中被点亮为数据列表,不能被设置为视图类型为待办视图：-1
								ro.put("ids", "-1");
								ro.put("msg", view.getCategory());
								return ro.toString();
							}
						}
					}
				}
			}
			ro.put("hasDBImp", DataWindowUtil.hasDBImp(_user,tempDataGrid.getDataSource()));
		}
		// These checks run only when a previous datasource exists. A different datasource string
		// deletes and recreates the grid through deleteDataGridByViewId while keeping its event.
		// For SQL sources the grid is also recreated when the old and new sources differ in being
		// CC sources. It is recreated too when the SQL text before the first "where" differs,
		// compared lowercase and trimmed. Example: "select a from t where x=1" and "SELECT a FROM
		// t where y=2" both reduce to "select a from t" and compare equal.
		if(oldDataSource != null && !"".equals(oldDataSource) && oldDataSource.trim().length()>0){
			if(!tempDataGrid.getDataSource().equals(oldDataSource)){
				//数据源发生了改变，则需要重新读取DW，保存设置
				String event = dataGrid.getEvent();
				dataGrid = cu.deleteDataGridByViewId(dwViewId);
				dataGrid.setEvent(event);
			}
		
			if(dsType.equals("sql"))
			{
				//若标识之前是配置中心，确又不是，或相反，则重新生成DataGrid
				boolean tmpiscc = DataWindowUtil.isCCDataSource(DataWindowUtil.getDataSourceValue(getContext(), oldDataSource));
				boolean iscc = DataWindowUtil.isCCDataSource(DataWindowUtil.getDataSourceValue(getContext(), tempDataGrid.getDataSource()));
				if(	tmpiscc != iscc)
				{
					dataGrid = cu.deleteDataGridByViewId(dwViewId);
				}			
							
				//如果SQL修改了，则删除后重来
				String oldSql = "";
				oldSql = DataWindowUtil.getRawSQL(DataWindowUtil.getDataSourceValue(getContext(),oldDataSource));
				oldSql = oldSql.trim();
				if(oldSql.toLowerCase().indexOf("where")>-1) oldSql = oldSql.substring(0,oldSql.toLowerCase().indexOf("where"));
				oldSql = oldSql.trim();
				oldSql = oldSql.toLowerCase();
				String newSql = "";
				newSql = DataWindowUtil.getRawSQL(DataWindowUtil.getDataSourceValue(getContext(),tempDataGrid.getDataSource()));
				newSql = newSql.trim();
				if(newSql.toLowerCase().indexOf("where")>-1) newSql = newSql.substring(0,newSql.toLowerCase().indexOf("where"));
				newSql = newSql.trim();
				newSql = newSql.toLowerCase();

				if(oldSql.length()!= newSql.length()||!oldSql.equals(newSql))
				{
					dataGrid = cu.deleteDataGridByViewId(dwViewId);
				}			
			}
		}
		// Read after any recreation above, and returned as oldColumnsList for smartUpdateDWModel.
		oldColumnsList = dataGrid.getColumn();
		dataGrid.setPagesize(tempDataGrid.getPageSize());
		dataGrid.setIsmultiple(tempDataGrid.getIsMultiple());
		dataGrid.setShowCheckBox(tempDataGrid.isShowCheckBox());
		dataGrid.setIsshownumbercol(tempDataGrid.getIsShowNumbercol());
		dataGrid.setShownumbercolwidth(tempDataGrid.getShowNumberColWidth());

		dataGrid.setDataBaseConn(tempDataGrid.getDataBaseConn());
		dataGrid.setRowDefHeight(tempDataGrid.getRowDefHeight());
		dataGrid.setNumberCellTotal(tempDataGrid.isNumberCellTotal());
		dataGrid.setFreezeCols(tempDataGrid.getFreezeCols());
		dataGrid.setAutoSearch(tempDataGrid.isAutoSearch());
		dataGrid.setCustomSet(tempDataGrid.isCustomSet());
		dataGrid.setWrap(tempDataGrid.isWrap());
		dataGrid.setNowrapTitle(tempDataGrid.isNowrapTitle());
		dataGrid.setDatasource(tempDataGrid.getDataSource());
		dataGrid.setCountSql(tempDataGrid.getCountSql());
		dataGrid.setExtendsql(tempDataGrid.getExtendSql());
		dataGrid.setIdentifier(tempDataGrid.getIdentifier());
        dataGrid.setRefbehaviorid(tempDataGrid.getRefBehaviorId());
        dataGrid.setBehaviorConfig(tempDataGrid.getBehaviorConfig());
        dataGrid.setBehaviortarget(tempDataGrid.getBehaviorTarget());
        dataGrid.setSelect(tempDataGrid.isSelect());
		// The stored column list is replaced as a whole by the parsed posted columns.
		dataGrid.setColumn(columnsList);
		String datasource = "";
		String datasourcetype = "";
		if(dataGrid!=null)
		{
			datasource = dataGrid.getDatasource();
			if(!datasource.equals("")&&datasource.indexOf(":")>-1)
			{
				datasourcetype = datasource.split(":")[0];
			}
		}
		// Stamps the current user as updater and persists the whole model.
		awsdw.setUpdateUser(_user.getUID());
		cu.saveOrUpdateModel(awsdw);
		List<JSONObject> notifyData = new ArrayList<JSONObject>();
		// For a new grid, the platform property updateDWSmartRelateDW (default true) decides
		// whether associated smart models are looked up now. For an existing grid, isCreate and
		// boname are returned instead; these are the inputs smartUpdateDWModel takes together with
		// oldColumnsList.
		if(isCreate){
			boolean updateDWSmartRelateDW = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform","updateDWSmartRelateDW", true);
			if(updateDWSmartRelateDW){
				notifyData = SmartModellerHelper.findDWModelAssociated(getContext(),awsdw,dataGrid,boname,isCreate,dvModel.getLabel(),"");
				ro.put("notifyData",notifyData);
			}
		}else{
			ro.put("isCreate",isCreate);
			ro.put("boname",boname);
		}
		ro.put("oldColumnsList",oldColumnsList);
		ro.put("ids", dataGrid.getId());
		ro.put("msg", info);
		return ro.toString();
	}

	/**
	 * 查找与该数据窗口视图关联的智能模型，返回需要通知的数据
	 */
	public String smartUpdateDWModel(String dwViewId,String boname,boolean isCreate,String oldColumnsList){
		// Second step after saving an existing grid. It rereads the saved view and, unless
		// updateDWSmartRelateDW is false, asks SmartModellerHelper for the notify data from the BO
		// name, the create flag and the old column list text.
		ResponseObject rs = ResponseObject.newOkResponse();
		List<JSONObject> notifyData = new ArrayList<JSONObject>();

		ConfigUtil cu = this.getConfigUtil(true);
		DataViewModel dvModel = cu.getViewModelById(dwViewId);
		DWModel awsdw = cu.getAwsDwModel();
		DataGridModel dataGrid = dvModel.getDatagrid();
		boolean updateDWSmartRelateDW = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform","updateDWSmartRelateDW", true);
		if(updateDWSmartRelateDW){
			notifyData = SmartModellerHelper.findDWModelAssociated(getContext(),awsdw,dataGrid,boname,isCreate,dvModel.getLabel(),oldColumnsList);
			rs.put("notifyData",notifyData);
		}
		return rs.toString();
	}


	//按列类型读取列数据：1为数据库字段，0为配置列
	public String getDataColumnJSONData(String ccId,String dwViewId,String dataSourceType,String dataSource,int columnType,String dataBaseConn)
	{
		// Column type 1 reads columns from the datasource, 0 returns the stored configuration, and
		// other values leave both arrays empty. The result has gridData (visible rows),
		// sysHideRows (rows flagged BACKHIDE) and sysRows. A message from the database path is
		// returned as an error response instead.
		JSONArray columnJA = new JSONArray();
		JSONArray columnJH = new JSONArray();
		String msg = null;
		if(columnType == 1)//数据库中的字段
		{
			msg = getDatabaseColumnJSONData(dwViewId,columnJA,columnJH,dataSource,dataSourceType,dataBaseConn);
		}
		else if(columnType == 0)
		{
			getConfigColumnJSONData(columnJA,columnJH,ccId,dwViewId);
		}
		if(msg != null)return ResponseObject.newErrResponse(msg).toString();
		JSONObject jo = new JSONObject();
		JSONArray columnSys = new JSONArray();
		// For BO sources, rows whose field, with underscores removed, equals BOConst.BO_COLUMN[0]
		// or [2] are moved into sysRows. Visible rows moved this way are flagged BACKHIDE 1.
		if(dataSourceType.equals("bo"))//如果是业务对象	
		{
			// After remove(i), both the size and the index step back, so the element shifted into
			// position i is checked next. Example: size 3 with a removal at index 1 checks index 1
			// again with size 2.
			int hsize = columnJH.size();
			for(int i=0;i<hsize;i++){
				JSONObject col = columnJH.getJSONObject(i);
				String field = DataWindowUtil.jsonNullDef(col, "COLUMN_FIELD").replace("_","");
				if(field.equals(BOConst.BO_COLUMN[0])||field.equals(BOConst.BO_COLUMN[2])){
					columnSys.add(col);
					columnJH.remove(i);
					hsize--;
					i--;
				}
			}

			// The BO table name is the dataSource with "bo:" removed. Each visible row gets BOTYPE
			// from the BO item's component id when the item exists.
			String tableName = dataSource.replace("bo:", "");
			int asize = columnJA.size();
			for(int i=0;i<asize;i++){
				JSONObject col = columnJA.getJSONObject(i);
				BOItemModel mm = BOCache.getInstance().getBOItemModelByBOName(tableName,col.getString("COLUMN_FIELD"));
				if(mm != null){
					col.put("BOTYPE",mm.getComponentId());
				}
				String field = DataWindowUtil.jsonNullDef(col, "COLUMN_FIELD").replace("_","");
				if(field.equals(BOConst.BO_COLUMN[0])||field.equals(BOConst.BO_COLUMN[2])){
					col.put("BACKHIDE","1");
					columnSys.add(col);
					columnJA.remove(i);
					asize--;
					i--;
				}
			}

			// When no system rows were found, a fixed pair of hidden rows for fields _ID and
			// _BINDID, both flagged BACKHIDE 1, is used. sysRows is therefore never empty for BO
			// sources.
			if(columnSys.size()==0){
				columnSys = JSONArray.parseArray("[{\"COLUMN_ISFILTER\":\"false\",\"COLUMN_SHOWRULE\":\"\",\"COLUMN_ISCOUNT\":\"false\",\"COLUMN_TABLEHEADSORT\":\"false\",\"COLUMN_UPSHOWRULECLASSNAME\":\"\",\"COLUMN_ID\":\"obj_cc64014d336249cd85c6d453c046d59e\",\"COLUMN_ALIGN\":\"left\",\"ORDERINDEX\":\"011\",\"HANDLETYPE\":\"1\",\"COLUMN_EVENT\":\"\",\"COLUMN_SECURITY\":\"\",\"ID\":\"obj_cc64014d336249cd85c6d453c046d59e\",\"DISPLACE\":\"\",\"COLUMN_LABEL\":\"业务表ID\",\"COLUMN_BEHAVIOR\":\"\",\"COLUMN_DATATYPE\":\"TEXT\",\"COLUMN_LENGTH\":\"36\",\"COLUMN_ISREQUIRED\":\"0\",\"COLUMN_ISHIDDEN\":\"true\",\"COLUMN_BEHAVIORTARGET\":\"\",\"COLUMN_FIELD\":\"_ID\",\"COLUMN_SORT\":\"\",\"COLUMN_UPSHOWRULE\":\"\",\"COLUMN_FONTCOLOR\":\"_backgroundColor{}backgroundColor__fontColor{}fontColor__fontSize{12px}fontSize__colWidth{120}colWidth__colWidthUnits{px}colWidthUnits_\",\"COLUMN_EXPORT\":\"false\",\"rowid\":\"obj_cc64014d336249cd85c6d453c046d59e\",\"COLUMN_ISUSEDVALUE\":\"true\",\"BACKHIDE\":\"1\"}, {\"COLUMN_ISFILTER\":\"false\",\"COLUMN_SHOWRULE\":\"\",\"COLUMN_ISCOUNT\":\"false\",\"COLUMN_TABLEHEADSORT\":\"false\",\"COLUMN_UPSHOWRULECLASSNAME\":\"\",\"COLUMN_ID\":\"obj_6efe557a8e8247de8217fa19ea382055\",\"COLUMN_ALIGN\":\"left\",\"ORDERINDEX\":\"012\",\"HANDLETYPE\":\"1\",\"COLUMN_EVENT\":\"\",\"COLUMN_SECURITY\":\"\",\"ID\":\"obj_6efe557a8e8247de8217fa19ea382055\",\"DISPLACE\":\"\",\"COLUMN_LABEL\":\"流程实例ID\",\"COLUMN_BEHAVIOR\":\"\",\"COLUMN_DATATYPE\":\"TEXT\",\"COLUMN_LENGTH\":\"36\",\"COLUMN_ISREQUIRED\":\"0\",\"COLUMN_ISHIDDEN\":\"true\",\"COLUMN_BEHAVIORTARGET\":\"\",\"COLUMN_FIELD\":\"_BINDID\",\"COLUMN_SORT\":\"\",\"COLUMN_UPSHOWRULE\":\"\",\"COLUMN_FONTCOLOR\":\"_backgroundColor{}backgroundColor__fontColor{}fontColor__fontSize{12px}fontSize__colWidth{120}colWidth__colWidthUnits{px}colWidthUnits_\",\"COLUMN_EXPORT\":\"false\",\"rowid\":\"obj_6efe557a8e8247de8217fa19ea382055\",\"COLUMN_ISUSEDVALUE\":\"true\",\"BACKHIDE\":\"1\"}]");
			}
		}
		jo.put("gridData", columnJA);
		jo.put("sysHideRows", columnJH);
		jo.put("sysRows", columnSys);
		return jo.toString();
	}
	/**
	 * 同步实体字段，主要同步实体字段改变时引起的
	 * 		----字段类型改变（由BO变为虚拟字段 或者 由虚拟字段变为BO）
	 * 		----字段数据类型改变
	 * 		----字段长度改变
	 * 		----删除了字段需要更新userprofile的相关配置信息
	 */
	public String checkBOColumnChange(String dwViewId){
		// Reconciles a BO-backed grid's stored columns with the current BO items. For each BO item
		// with a matching column (handleType 3 skipped), the first applicable change is applied:
		// entity to virtual (handleType 2), virtual to entity (handleType 0), data type, or length
		// for non-virtual items. Each change also copies the BO length and adds a message line.
		// Columns whose field no longer exists in the BO are removed together with their user
		// profile entries, and order indexes are renumbered from 1. The model is saved only when
		// something changed, and the messages return in msg.
		DWModel awsdw = getConfigUtil(true).getAwsDwModel();
		DataGridModel dataGrid = this.getConfigUtil().getViewModelById(dwViewId).getDatagrid() ;
		String dsType = DataWindowUtil.getDataSourceType(dataGrid.getDatasource());
		String dsValue = DataWindowUtil.getDataSourceValue(this.getContext(), dataGrid.getDatasource());
		
		StringBuffer message = new StringBuffer("");
		boolean flagChange = false;
		boolean flagIsDel = false;
		if(dsType.toLowerCase().equals("bo")){
			BOModel boModel = BOCache.getInstance().getModelByEntityName(dsValue);
	      	List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);
	      	List<ColumnModel> columnList = null;
			if(dataGrid!=null){
				columnList = dataGrid.getColumn() ;
				for (BOItemModel boItem : boItems) {
					//查找实体字段对应的页面列
			      	ColumnModel col = DataWindowUtil.getColumnObjectByColumnName(columnList, boItem.getName());
					if(col!=null){
						if(col.getHandleType()==3) continue;//层级固定列不做处理
						if(col.getHandleType()!=2 && "VIRTUAL".equals(boItem.getPersistenceType())){
							message.append(I18nRes.findValue("_bpm.platform","字段")+":"+col.getLabel()+","+I18nRes.findValue("_bpm.platform","类型发生变化由 实体字段 变为 虚拟字段 ")+" </br>");
							col.setHandleType(2);
							col.setLength(boItem.getLength());
							if(dataGrid!=null)
								flagChange = true;
						}else if(col.getHandleType()==2 && !"VIRTUAL".equals(boItem.getPersistenceType())){
							message.append(I18nRes.findValue("_bpm.platform","字段")+":"+col.getLabel()+","+I18nRes.findValue("_bpm.platform","类型发生变化由 虚拟字段 变为 实体字段 ")+" </br>");
							col.setHandleType(0);
							col.setLength(boItem.getLength());
							if(dataGrid!=null)
								flagChange = true;
						}else if(!boItem.getColumnType().equals(col.getDatatype())){
							message.append(I18nRes.findValue("_bpm.platform","字段")+":"+col.getLabel()+","+I18nRes.findValue("_bpm.platform","类型发生变化由")+"'"+col.getDatatype()+"',"+I18nRes.findValue("_bpm.platform","变为")+"'"+boItem.getColumnType()+"'</br>");
							col.setDatatype(boItem.getColumnType());
							col.setLength(boItem.getLength());
							if(dataGrid!=null)
								flagChange = true;
						}else if(!boItem.getLength().equals(col.getLength()) && !"VIRTUAL".equals(boItem.getPersistenceType())){
							message.append(I18nRes.findValue("_bpm.platform","字段")+":"+col.getLabel()+","+I18nRes.findValue("_bpm.platform","长度发生变化由")+" "+col.getLength()+" ,"+I18nRes.findValue("_bpm.platform","变为")+" "+boItem.getLength()+" </br>");
							col.setLength(boItem.getLength());
							if(dataGrid!=null)
								flagChange = true;
						}
					}
				}
				//删除实体中已经删除的字段，保证页面实体字段和实体中一致
				for(int i =0;i<columnList.size();i++){
					ColumnModel col = columnList.get(i);
					// Fields starting with an underscore and handleType 3 columns are never
					// removed.
					if(col.getField().startsWith("_"))continue;//层次类型指定字段忽略
					if(col.getHandleType()==3) continue;//层级固定列不做处理
					BOItemModel boItem = BOCache.getInstance().getBOItemModelByBOName(dsValue, col.getField());
					if(boItem==null){//实体中不存在该字段了
						flagIsDel = true;
						// The index steps back after a removal so the column shifted into its
						// place is still checked.
						columnList.remove(i);
						i--;
						DWUserProfileDaoFactory.createDWUserProfileDao().removeByViewIdAndField(dwViewId, col.getField());
						message.append(I18nRes.findValue("_bpm.platform","删除了列")+":"+col.getLabel()+"</br>");
					}
				}
				//重新排序
				if(flagIsDel){
					// Example: after deleting the second of three columns, the remaining two get
					// order indexes 1 and 2.
					for (int i =0;i<columnList.size();i++) {
						ColumnModel col = columnList.get(i);
						int orderIndex =  i+1;
						col.setOrderindex(orderIndex);
					}
				}
				if(flagChange || flagIsDel)
					getConfigUtil().saveOrUpdateModel(awsdw);
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse().msg(message.toString());
		return ro.toString();
	}

	/**
	 * 获取数据源字段信息--动态生成列-以json返回
	 * @param dwViewId 视图Id
	 * @param columnJA 收集显示的列
	 * @param columnJH 收集隐藏的列
	 * @param dataSource
	 * @param dataSourceType
	 * @return 出错时的提示信息，否则为null
	 */
	public String getDatabaseColumnJSONData(String dwViewId,JSONArray columnJA,JSONArray columnJH,String dataSource,String dataSourceType,String dataBaseConn){
			//获取当前表格所有字段
		if(dataSourceType.equals("bo")){
			// BO path. It sets the posted datasource and connection on the in-memory view's grid
			// and asks DataWindowUtil for the generated columns. Each GridColumn becomes a row map
			// through getFieldModelValue with a 1-based order index. ID is the running 0-based
			// index and rowid the column name. Rows flagged BACKHIDE go to columnJH, the others to
			// columnJA. The changed grid is not saved here.
			DataView view = this.getConfigUtil().getViewById(dwViewId);
			if(dataSource.trim().length()!=0){
				//先调用下接口重新生成sql，并实体全配置一下信息
				view.getDatagrid().setDataSource(dataSource);
				view.getDatagrid().setDataBaseConn(dataBaseConn);
				List columns = DataWindowUtil.getDataWindowColumn(this.getContext(), super.appId, view);
				String key = "";
				String value = "";
				if(columns!=null && columns.size()>0){
					int i=0;
					for(Iterator iterator = columns.iterator();iterator.hasNext();){
						GridColumn gc  = (GridColumn)iterator.next();
						if(gc!=null){
							Map itemJO = new HashMap();
							itemJO.put("ID", i);
							HashMap ht = getFieldModelValue(gc,(i+1), dwViewId,view.getDatagrid().getDataSource(),super.appId) ;//根据列名是否为系统字段确认来确定是否为系统字段，并且默认赋一些值
							Iterator it =ht.keySet().iterator();
							while(it.hasNext()){
								key = (String)it.next();
								value = (String)ht.get(key);
								itemJO.put(key, value);
							}
							itemJO.put("rowid", gc.getColumnName());
							//隐藏的列单独放入columnJH
							if(ht.get("BACKHIDE")!=null && "1".equals(ht.get("BACKHIDE"))){
								columnJH.add(itemJO);
							}else{
								columnJA.add(itemJO);
							}
							i+=1;
						}
					}
				}
			}
		}else if(dataSourceType.equals("sql")){
			// SQL path. The raw SQL has "&&&" removed and every "1=1" turned into "1=2" before it
			// runs, so the query returns no rows while still giving column metadata. An empty SQL
			// returns a localised message.
			if(dataSource.trim().length()!=0){  
				dataSource = DataWindowUtil.getDataSourceValue(this.getContext(), dataSource);
				String sql = DataWindowUtil.getRawSQL(dataSource);
				String sqlDataSource = ("sql:"+dataSource);
				if("".equals(sql))
					return "["+I18nRes.findValue("_bpm.platform","SQL语句")+"]"+I18nRes.findValue("_bpm.platform","不能为空");
				sql = sql.replaceAll("&&&", "");
				sql = sql.replaceAll("1=1", "1=2");
				Connection conn = null;
				Statement stat = null;
				ResultSet rset = null;
				try {
					// The connection is resolved from the datasource value, so a CC source queries
					// its own database.
					conn  = DataWindowUtil.getConnection(dataSource);
					stat = conn.createStatement();
					rset = stat.executeQuery(sql);
					if(rset != null){
					  	List<String []> tableAndAlias = new ArrayList<String[]>() ;
		    			List<GridColumn> columnsInfo = new ArrayList<GridColumn>() ;
		    			List<List<String>> starColumnInfo = new ArrayList<List<String>>();
						// DWSQLParser fills three lists from the SQL text: table/alias pairs, one
						// GridColumn per select item, and the column list that each star item
						// expands to. The loop then walks the result columns and keeps m (current
						// select item), t (current star item) and k (result index where the
						// current star expansion began) in step.
						DWSQLParser.getTablesStructureBySqlAndConn(tableAndAlias, columnsInfo, starColumnInfo, sql, dataSource);
						ResultSetMetaData rsmd = rset.getMetaData();
						String columnName = "";
						String key = "";
						String value = "";
						HashMap ht = new HashMap();  
						int m = 0;//循环到starColumnInfo
						int t = 0;
						int k = -1;//起始位置，*时为动态长度，需要取第一个* 和 最后一个*  差值
						for(int i = 0; i < rsmd.getColumnCount(); i++){
							columnName = rsmd.getColumnLabel(i + 1).toUpperCase() ;
							GridColumn gc = new GridColumn() ;
			        		gc.setColumnType(DataWindowUtil.getTypeByDBDate(rsmd.getColumnType(i + 1)));
			        		gc.setColumnName(columnName);
			        		gc.setColumnTitle(columnName) ;
			        		// Single table. The table is the upper-cased name when the first entry
			        		// has no space, otherwise its alias entry. A plain select item copies
			        		// its alias, replaces a differing label with the parsed name, and
			        		// advances m. A star item advances t and m only at its last expanded
			        		// column. Example: "select a, *, b" with * expanding to 3 columns:
			        		// result 0 is a (m becomes 1); results 1 to 3 are the star (k=1, and
			        		// at i=3 = 3+1-1, t and m advance); result 4 is b.
			        		if(tableAndAlias.size()==1){
			        			gc.setColumnTable(tableAndAlias.get(0)[0].trim().indexOf(" ")==-1?tableAndAlias.get(0)[0].toUpperCase():tableAndAlias.get(0)[1]);
			        			gc.setColumnTableAlias(tableAndAlias.get(0)[1]);
			        			GridColumn c = columnsInfo.get(m);
			        			gc.setColumnAlias(c.getColumnAlias());
			        			if(c.getColumnName().indexOf("*")==-1){
			        				if(!c.getColumnName().equals(columnName)){
			        					gc.setColumnName(c.getColumnName().toUpperCase());
			        				}
				        			m++;
			        			}else{
			        				if(k==-1)
			        					k=i;
			        				if(i==starColumnInfo.get(t).size()+k-1){
			        					t++;
			        					m++;
			        					k=-1;
			        				}
			        			}
			        		}else if(tableAndAlias.size()>1){
			        			GridColumn c = columnsInfo.get((m>=columnsInfo.size())?(columnsInfo.size()-1):m);
			        			if(c.getColumnName().indexOf("*")==-1){
			        				gc.setColumnTable(c.getColumnTable());
				        			gc.setColumnTableAlias(c.getColumnTableAlias());
				        			gc.setColumnAlias(c.getColumnAlias());
				        			gc.setColumnName(c.getColumnName());
				        			m++;
			        			}else{
			        				if(k==-1)
			        					k=i;
			        				if(UtilString.isEmpty(c.getColumnTable())){
			        					gc.setColumnTable(tableAndAlias.get(t)[0]);
			        					gc.setColumnTableAlias(tableAndAlias.get(t)[1]);
			        				}else{
			        					gc.setColumnTable(c.getColumnTable());
			        					gc.setColumnTableAlias(c.getColumnTableAlias());
			        				}
			        				if(i==starColumnInfo.get(t).size()+k-1){
			        					t++;
			        					m++;
			        					k=-1;
			        				}
			        			}
			        		}
			        		// The driver's display size becomes the column width.
			        		// getFieldModelValue and setWidthPxByConfig later treat it as the data
			        		// length.
			        		gc.setColumnWidth(rsmd.getColumnDisplaySize(i + 1)+"") ;
							if(gc!=null){
								Map itemJO = new HashMap();
								itemJO.put("ID", i);
								// Rows are built against the "sql:"-prefixed datasource. Every SQL
								// row goes to columnJA whatever its BACKHIDE value.
								ht = getFieldModelValue(gc,(i+1), dwViewId, sqlDataSource,super.appId) ;//根据列名是否为系统字段确认来确定是否为系统字段，并且默认赋一些值
								Iterator it =ht.keySet().iterator();
								while(it.hasNext()){
									key = (String)it.next();
									value = (String)ht.get(key);
									itemJO.put(key, value);
								}
								itemJO.put("rowid", gc.getColumnName());
								columnJA.add(itemJO);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(e.getMessage()!=null && e.getMessage().indexOf("00942")>-1)//ORA-00942: 表或视图不存在(oracle针对此错误编码)
						return "sql"+I18nRes.findValue("_bpm.platform","语句")+"："+sql+I18nRes.findValue("_bpm.platform","出现错误不存在此表或视图请检查");
					else
						return "sql"+I18nRes.findValue("_bpm.platform","语句")+"："+sql+I18nRes.findValue("_bpm.platform","出现错误请检查");
				}finally{
					DataWindowUtil.dbClose(conn,dataSource);
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取对应数据源的唯一标识
	 * @param dwViewId 视图Id
	 * @param dataSource 
	 * @param dataSourceType 
	 * @return
	 */
	public String getIdentifierData(String dwViewId,String dataSource,String dataSourceType,String dataBaseConn){
		// Builds the option list for choosing the grid's unique identifier column, returned under
		// iDentifierSelect, plus sqlReference for BO sources. An empty posted dataSource is taken
		// from the stored grid, upper-cased, with a leading BO: or SQL: removed.
		StringBuffer iDentifierBuffer = new StringBuffer();
		ConfigUtil cu = this.getConfigUtil();
		ResponseObject ro = ResponseObject.newOkResponse();
		DataView view = cu.getViewById(dwViewId);//获取视图配置信息
		AbstractDataGrid dataGrid = view.getDatagrid();
		String identifier = dataGrid.getIdentifier() ;
		if(dataSource.trim().length() == 0 && dataGrid != null){
			dataSource=dataGrid.getDataSource().trim().toUpperCase();
			if(dataSource.trim().length() > 0){
				if(dataSource.indexOf("BO:") == 0){
					//去掉实体数据源前缀
					dataSource = dataSource.substring("BO:".length());
	    		}else if(dataSource.indexOf("SQL:") == 0){
	    			//得到sql语句
	    			dataSource = dataSource.substring("SQL:".length());
	    		}
			}
		}
		String selected = "" ;
		String dsValue = DataWindowUtil.getDataSourceValue(this.getContext(), dataSource);
		if(dataSourceType.toUpperCase().equals("BO")){
			if(dsValue.length()!=0){
				//先调用下接口重新生成sql，并实体全配置一下信息
				view.getDatagrid().setDataSource(dataSource);
				view.getDatagrid().setDataBaseConn(dataBaseConn);
				List columns = DataWindowUtil.getDataWindowColumn(this.getContext(), super.appId, view);
				
				if(columns!=null && columns.size()>0){
					boolean isSelect = false;
					for(Iterator iterator = columns.iterator();iterator.hasNext();){
						GridColumn gc  = (GridColumn)iterator.next();
						if(gc!=null){
							String columnName = gc.getColumnName().toUpperCase();
							
							// An option is selected when its name equals the stored identifier.
							// Otherwise _ID is selected and sets isSelect, and _TASKID is selected
							// only if nothing before it set isSelect. The check against identifier
							// below reselects the stored column. Example: columns _TASKID then _ID
							// with no stored identifier both get " selected".
							selected = ((dataGrid!=null && dataGrid.getIdentifier().toUpperCase().equals(columnName))?" selected":"");
							if(selected.equals("")){
								if(columnName.equals("_ID")){
									//维护_id默认唯一标识
									selected = " selected";
									isSelect = true;
								}else{
									selected = "";
								}
								if(columnName.equals("_TASKID")&&!isSelect){  
									selected = " selected";
								}
							}else{
								isSelect = true ;
							}
							if(identifier.toUpperCase().equals(columnName)){
								selected = " selected";
							}
							iDentifierBuffer.append("<option value=\"").append(columnName).append("\"").append(selected).append(">").append(
									gc.getColumnTitle()).append("</option>\n");
						}
					}
				}
			}
			// The reference SQL is returned for BO sources even when the value was empty and no
			// options were built.
			String sqlReference = DataWindowUtil.getDataWindowSql(this.getContext(), super.appId, view);
			ro.put("sqlReference", sqlReference);
		}else if(dataSourceType.toUpperCase().equals("SQL") && dsValue.length()!= 0){
			dataSource = DataWindowUtil.getDataSourceValue(this.getContext(), dataSource);
			String sql = DataWindowUtil.getRawSQL(dataSource);
			//将"???"换为" 1=1 "，去掉"&&&"
			sql = sql.replaceAll("\\u003F\\u003F\\u003F", " 1=1 "); 
	    	sql = sql.replaceAll("&&&", "");
	    	
	    	Connection conn = null;
	    	Statement st = null;
	    	ResultSet rs = null;
		    ResultSetMetaData rsmd = null;
		    
		    String columnName = "";
		    try{   
		    	conn = DataWindowUtil.getConnection(dataSource);
		        st = conn.createStatement();	     
		        // "???" was turned into " 1=1 " above, and this run turns every 1=1 into 1=2, so
		        // only metadata is read. Each result column becomes an option labelled with its
		        // own name.
		        rs = st.executeQuery(sql.replaceAll("1=1", "1=2")); 
		        if(rs!=null){
		        	rsmd = rs.getMetaData();
		        	for(int i=0;i<rsmd.getColumnCount();i++){
		        		columnName = rsmd.getColumnLabel(i+1).toUpperCase() ;
		    			selected = ((dataGrid!=null && dataGrid.getIdentifier().toUpperCase().equals(columnName))?" selected":"");
		    			iDentifierBuffer.append("<option value=\"").append(columnName).append("\"").append(selected).append(">");
		    			iDentifierBuffer.append(columnName) ;
		    		    iDentifierBuffer.append("</option>\n");
		        	}	        	
		        }
	        }catch(SQLException e){
	            // SQL errors are rethrown as AWSDataAccessException, and the connection is closed
	            // in finally.
	            throw new AWSDataAccessException(e);
	        }finally{
	        	DataWindowUtil.dbClose(conn,dataSource);
	        }	        
		}
		// With no options at all, a single empty-valued "no identifier" option is returned.
		if(iDentifierBuffer.length()==0)
			iDentifierBuffer.append("<option value=''>"+I18nRes.findValue("_bpm.platform","无唯一标识")+"</option>");
		ro.put("iDentifierSelect", iDentifierBuffer.toString());
		return ro.toString();
	}
	
	// Validates the chosen identifier column. A plain OK is returned when the engine type is 0,
	// for SQL sources, or when the resolved BO value is empty. For a BO source, one leading
	// underscore is stripped, and an empty result gives a message asking to check the data source.
	// Example: "_" becomes "" and yields the message, while "_ID" becomes "ID" and passes. The
	// posted connection is also set on the in-memory grid.
	public String checkIDentifier(String columnName,String dwViewId,String dataSource,String dataSourceType,String dataBaseConn){
		ResponseObject ro = ResponseObject.newOkResponse();
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		if(engineType==0)
			return ro.toString();
		DataView dataView = this.getConfigUtil().getViewById(dwViewId);
		AbstractDataGrid dataGrid = dataView.getDatagrid();
		dataGrid.setDataBaseConn(dataBaseConn);
		if(dataSource.trim().length() == 0 && dataGrid != null){
			dataSource=dataGrid.getDataSource().trim().toUpperCase();
			if(dataSource.trim().length() > 0){
				if(dataSource.indexOf("BO:") == 0){
					//去掉实体数据源前缀
					dataSource = dataSource.substring("BO:".length());
	    		}else if(dataSource.indexOf("SQL:") == 0){
	    			//得到sql语句
	    			dataSource = dataSource.substring("SQL:".length());
	    		}
			}
		}
		String dsValue = DataWindowUtil.getDataSourceValue(this.getContext(), dataSource);
		if(dataSourceType.toUpperCase().equals("BO")){
			if(dsValue.length()!=0){
				//去掉唯一列开头的"_"
				if(columnName.indexOf("_")==0)
					columnName = columnName.replaceAll("^_", "");
				if(columnName==null || "".equals(columnName)){
					return ro.msg("["+I18nRes.findValue("_bpm.platform","唯一标识列")+"]"+I18nRes.findValue("_bpm.platform","为空")+"，"+I18nRes.findValue("_bpm.platform","请检查数据源是否正确")).toString();
				}
			}
		}else if(dataSourceType.toUpperCase().equals("SQL")){
			return ro.toString();
		}
		return ro.toString();
	}

	// Returns stored columns as row maps only when the view's grid id equals ccId. Otherwise, or
	// when the column list is null, the arrays stay untouched. ID and rowid are the column id, and
	// rows flagged BACKHIDE go to columnJH.
	private void getConfigColumnJSONData(JSONArray columnJA,JSONArray columnJH,String ccId, String dwViewId) {
		getConfigUtil().getAwsDwModel();
		DataGridModel dataGridModel = getConfigUtil().getViewModelById(dwViewId).getDatagrid();
		if (dataGridModel == null || !dataGridModel.getId().equals(ccId))
			return;
		List<ColumnModel> columnList = dataGridModel.getColumn();
		if (columnList == null)
			return;
		String key = "";
		String value = "";
		for (int i = 0; i < columnList.size(); i++) {
			ColumnModel column = columnList.get(i);
			if (column != null) {
				Map itemJO = new HashMap<String, String>();
				itemJO.put("ID", column.getId());
				HashMap<String, String> ht = getFieldModelValue(column, i + 1, dwViewId,dataGridModel.getDatasource(), super.getAppId());
				Iterator it = ht.keySet().iterator();
				while (it.hasNext()) {
					key = (String) it.next();
					value = ht.get(key);
					itemJO.put(key, value);
				}        
				itemJO.put("rowid", column.getId());
				if(ht.get("BACKHIDE")!=null && "1".equals(ht.get("BACKHIDE"))){
					columnJH.add(itemJO);
				} else {
					columnJA.add(itemJO);
				}
			}
		}
	}
	// Produces the COLUMN_* string map for one grid row, from either a stored ColumnModel or a
	// freshly read GridColumn; null input returns null. A GridColumn whose field matches a stored
	// column (handleType not 3) keeps the stored settings and refreshes only length, table, alias,
	// required flag, order, data type and handleType. A column seen for the first time gets
	// defaults for label, show rule, width, alignment, 12px font and header sorting.
	private HashMap<String, String> getFieldModelValue(Object obj,int orderIndex,String dwViewId,String dataSource,String appId) {
		if (obj == null)
			return null;
		// Columns named in this list keep the driver-reported width. Membership is tested by
		// substring search in the comma-separated text.
		String proCol="_PRIORITY,_OWNER,_TASKTITLE,_BEGINTIME,_COSTTTIME,_TRACK,_ISUNDO";
		HashMap<String, String> value = new HashMap<String, String>();
		List<ColumnModel> columnBefore = null;
		// Stored columns of the view, used to find a previous setting for a freshly read column.
		if (dwViewId != null)
			columnBefore = getConfigUtil().getViewModelById(dwViewId).getDatagrid().getColumn();
		if (obj instanceof ColumnModel) {
			ColumnModel col = (ColumnModel) obj;
			value.put("COLUMN_FIELD",col.getField() == null ? "" : col.getField());
			value.put("COLUMN_LABEL", col.getLabel() == null ? "" : I18nRes.findValue(appId, col.getLabel()));
			// Filtering is kept only for text columns; every other data type sends false.
			if (col.getDatatype().equals("文本") || col.getDatatype().equals("TEXT")) {
				value.put("COLUMN_ISFILTER", String.valueOf(col.isIsfilter()));
			} else {
				value.put("COLUMN_ISFILTER", String.valueOf(false));
			}
			value.put("COLUMN_ISCOUNT", String.valueOf(col.isCount()));				
			value.put("COLUMN_EXPORT", String.valueOf(col.isExport()));	
			value.put("COLUMN_LENGTH", col.getLength());			
			value.put("COLUMN_TABLEALIAS", col.getColTableAlias());
			value.put("COLUMN_ALIAS", col.getColALias());
			value.put("COLUMN_TABLE", col.getColTable());
			value.put("COLUMN_ISREQUIRED", col.getRequired()+"");
			value.put("COLUMN_SORT", col.getSort()==null?"":col.getSort());
			value.put("COLUMN_TABLEHEADSORT", String.valueOf(col.isTableheadsort()));
			value.put("COLUMN_FONTCOLOR", this.getfontStr(col));
			value.put("COLUMN_ACTION", col.getColumnAction());
			value.put("COLUMN_ALIGN", col.getAlign()==null?"":col.getAlign());
			value.put("COLUMN_BEHAVIOR", col.getColrefbehaviorid()==null?"":col.getColrefbehaviorid());
			value.put("COLUMN_BEHAVIORTARGET", col.getColbehaviortarget()==null?"":col.getColbehaviortarget());
			value.put("COLUMN_ISHIDDEN", String.valueOf(col.isIshidden()));
			value.put("COLUMN_ISUSEDVALUE", String.valueOf(col.isIsusedvalue()));
			value.put("COLUMN_SHOWRULE", col.getShowrule()==null?"":col.getShowrule());
			value.put("COLUMN_UPSHOWRULE", col.getUpshowrule()==null?"":col.getUpshowrule());
			value.put("COLUMN_UPSHOWRULECLASSNAME", col.getUpDataClassName()==null?"":col.getUpDataClassName());
			// Security for a stored column comes from SecurityAcUtil by column id, whereas
			// setColumnHashMap copies the column's own security value.
			String ac=SecurityAcUtil.getACList(col.getId());
			value.put("COLUMN_SECURITY", ac);
			value.put("COLUMN_SECURITYLEVEL", col.getSecurityLevel()+"");
			value.put("COLUMN_EVENT", col.getEvent()==null?"":col.getEvent());			
			value.put("COLUMN_ID", col.getId()==null?"":col.getId());	
			// The order index is zero-padded to three digits, e.g. 7 becomes "007".
			value.put("ORDERINDEX", new DecimalFormat("000").format(col.getOrderindex()));			
			value.put("COLUMN_DATATYPE", col.getDatatype());		
			value.put("HANDLETYPE", col.getHandleType()+"");
			value.put("BACKHIDE", col.isBackHide()?"1":"0");
			// DISPLACE carries the BO item's component id when the field is a BO item, and is
			// empty otherwise.
			BOItemModel mdmm  = BOCache.getInstance().getBOItemModelByBOName(DataWindowUtil.getDataSourceValue(getContext(), dataSource), col.getField());
			String displace = "";
			if (mdmm!=null){
				 displace= mdmm.getComponentId();
			}
			value.put("DISPLACE",displace);
		}else if (obj instanceof GridColumn) {
			// Width rules are rebuilt for each GridColumn, so a change to the app property
			// configDWWidth takes effect on the next load.
			JSONObject colWidthConfig=buildWidthConfig(getAppId());
			GridColumn gc = (GridColumn) obj;
			if (gc != null) {
				ColumnModel cm = getBeforeCMByField(columnBefore,gc.getColumnName());
				if(cm!=null){	
					//保持原设置
					setColumnHashMap(value,cm,appId);	
					value.put("COLUMN_LENGTH", gc.getColumnLength());	
					value.put("COLUMN_TABLE", gc.getColumnTable());	
					value.put("COLUMN_TABLEALIAS", gc.getColumnTableAlias());	
					value.put("COLUMN_ISREQUIRED", gc.getColumnRequired()+"");	
					value.put("ORDERINDEX", new DecimalFormat("000").format(orderIndex));						
					value.put("COLUMN_DATATYPE", gc.getColumnType());
					value.put("HANDLETYPE", gc.getHandleType()+"");		
					value.put("COLUMN_ALIAS", gc.getColumnAlias());	
					return value;
				}
				
				//首次加载进行字段配置默认值处理
				value.put("COLUMN_FIELD", gc.getColumnName() == null ? "" : gc.getColumnName());				
				String title = gc.getColumnTitle() == null ? "" : gc.getColumnTitle();
				// When the title equals the column name, a system field title from DWConfigConst
				// is used if one exists. Quotes are removed before translation.
				if (gc.getColumnName().equals(gc.getColumnTitle())){
					title = getColumnTitle(gc.getColumnName());
				}
				value.put("COLUMN_LABEL",  I18nRes.findValue(appId,title.replaceAll("['\"]", "")));
				value.put("COLUMN_LENGTH", gc.getColumnLength());	
				//添加表名
				value.put("COLUMN_TABLE", gc.getColumnTable());	
				value.put("COLUMN_TABLEALIAS", gc.getColumnTableAlias());	
				value.put("COLUMN_ALIAS", gc.getColumnAlias());	
				value.put("COLUMN_TABLE", gc.getColumnTable());	
				value.put("COLUMN_ISREQUIRED", gc.getColumnRequired()+"");	
				
				value.put("ORDERINDEX", new DecimalFormat("000").format(orderIndex));
				// _ORGID gets no COLUMN_SHOWRULE key at all. The four user-related system fields
				// get an org/user selector rule, and all others an empty rule.
				if(!gc.getColumnName().equals("_ORGID")){
					if(gc.getColumnName().equals("_UPDATEUSER") || gc.getColumnName().equals("_CREATEUSER") || gc.getColumnName().equals("_OWNER") || gc.getColumnName().equals("_TARGET")){
						//条件选择器默认配置
						value.put("COLUMN_SHOWRULE", "{\"type\": \"org\",\"orgtype\": \"user\"}");
					}else{
						value.put("COLUMN_SHOWRULE", "");
					}					
				}
				value.put("COLUMN_UPSHOWRULECLASSNAME", "");
				value.put("HANDLETYPE", gc.getHandleType()+"");	
				value.put("COLUMN_ISHIDDEN", String.valueOf(gc.isHidden()));

				value.put("COLUMN_EXPORT", String.valueOf(gc.isExport()));
				// A scratch ColumnModel used only to compute the width and the style marker string
				// for the new row.
				ColumnModel col=new ColumnModel();
				String displace="";
				// Columns outside proCol start at 135 for date types and 120 otherwise. For BO
				// columns of a BO datasource, the component decides: Date or Time 90, DateTime
				// 135, editor, file or textarea 60, slider 100. With a driver width, other
				// components and non-BO datasources use setWidthPxByConfig. Without one, other
				// components get 120, and non-BO datasources keep the starting width.
				if (proCol.indexOf(gc.getColumnName())==-1){
					//判断是否有字段长度，有则根据字段类型和字段长度计算列宽度，没有则给个默认宽度
					if (!"".equals(gc.getColumnWidth())) {
						if (gc.getColumnType().equals("日期") || gc.getColumnType().equals("DATE") ){
							col.setWidth("135");
						}else{							
							col.setWidth("120");
						}
						//判断是否BO字段，并在BO里取相应类型	
						if(DataWindowUtil.getDataSourceType(dataSource).equals("bo")){
							if (gc.isBoColumn()){
								BOItemModel mdmm  = BOCache.getInstance().getBOItemModelByBOName(DataWindowUtil.getDataSourceValue(getContext(), dataSource), gc.getColumnName());
								if (mdmm!=null){														
									displace= mdmm.getComponentId();
									switch (mdmm.getComponentId()) {
										case "AWSUI.Date":											
										case "AWSUI.Time":
											col.setWidth("90");
											break;
										case "AWSUI.DateTime":
											col.setWidth("135");
											break;
										case "AWSUI.HTMLEditor":
										case "AWSUI.File":
										case "AWSUI.Textarea":
											col.setWidth("60");
											break;
										case "AWSUI.Slider":
											col.setWidth("100");
											break;
										default:
											setWidthPxByConfig(colWidthConfig,col,gc.getColumnType(),gc.getColumnWidth());
											break;
									}
								}	
							}	

						}else{
							setWidthPxByConfig(colWidthConfig,col,gc.getColumnType(),gc.getColumnWidth());
						}
					}else{
						if (gc.getColumnType().equals("日期") || gc.getColumnType().equals("DATE") ){
							col.setWidth("135");
						}else{							
							col.setWidth("120");
						}
						if(DataWindowUtil.getDataSourceType(dataSource).equals("bo")){
							if (gc.isBoColumn()){
								BOItemModel mdmm  = BOCache.getInstance().getBOItemModelByBOName(DataWindowUtil.getDataSourceValue(getContext(), dataSource), gc.getColumnName());
								if (mdmm!=null){														
									displace= mdmm.getComponentId();
									switch (mdmm.getComponentId()) {
										case "AWSUI.Date":
										case "AWSUI.Time":
											col.setWidth("90");
											break;
										case "AWSUI.DateTime":
											col.setWidth("135");
											break;
										case "AWSUI.HTMLEditor":
										case "AWSUI.File":
										case "AWSUI.Textarea":
											col.setWidth("60");
											break;	
										case "AWSUI.Slider":
											col.setWidth("100");
											break;
										default:
											col.setWidth("120");
											break;
									}
								}	
							}
						}
					}
				}else {
					col.setWidth(gc.getColumnWidth());
				} 
				//设置对齐方式
				String align="left";
				if (gc.getColumnType().equals("日期") || gc.getColumnType().equals("DATE") || gc.getColumnName().equals("_PRIORITY")
						|| gc.getColumnName().equals("_STATUS_IMG") || gc.getColumnName().equals("_TRACK") || gc.getColumnName().equals("_PRESS")
						|| gc.getColumnName().equals("_REVOKE")){
					align="center";
				}else if(gc.getColumnType().equals("数值") || gc.getColumnType().equals("NUMBER")){
					align="right";
				}
				value.put("COLUMN_ALIGN",align);
				// New rows default to a 12px font; the scratch model's width and font go into the
				// marker string.
				col.setFontsize("12px");
				value.put("COLUMN_FONTCOLOR", this.getfontStr(col));
				// Header sorting defaults to on only for BO columns.
				value.put("COLUMN_TABLEHEADSORT", gc.isBoColumn()?"true":"false");
				value.put("COLUMN_ISUSEDVALUE", String.valueOf(gc.isUsedValue()));					
				value.put("COLUMN_DATATYPE", gc.getColumnType());					
				value.put("DISPLACE", displace);
				value.put("BACKHIDE", gc.isBackHide()?"1":"0");
			}	
		}	
		return value;
	}

	// Default width rules: NUMBER 80, DATE 90, and a TEXT list of length thresholds checked in
	// order (up to 10 gives 60, 32 gives 70, 36 gives 110, 128 gives 150, anything longer 200).
	// When the app property configDWWidth is set, it is parsed as JSON and its top-level keys
	// replace these. A parse failure is logged and the defaults are kept.
	public JSONObject buildWidthConfig(String appId) {
		JSONObject colWidthConfig = new JSONObject();
		colWidthConfig.put("NUMBER", 80);//数字
		colWidthConfig.put("DATE", 90);//日期
		JSONArray textArrayDefault = new JSONArray();
		textArrayDefault.add(JSONObject.parseObject("{\"le\":10,\"width\":60}"));
		textArrayDefault.add(JSONObject.parseObject("{\"le\":32,\"width\":70}"));
		textArrayDefault.add(JSONObject.parseObject("{\"le\":36,\"width\":110}"));
		textArrayDefault.add(JSONObject.parseObject("{\"le\":128,\"width\":150}"));
		textArrayDefault.add(JSONObject.parseObject("{\"else\":true,\"width\":200}"));//其他字符宽度
		colWidthConfig.put("TEXT", textArrayDefault);
		String configStr = SDK.getAppAPI().getProperty(appId, "configDWWidth"); 
		if(!UtilString.isEmpty(configStr)) {
			try {
				colWidthConfig.putAll(JSONObject.parseObject(configStr));
			}catch(Exception e) {
				System.err.println(I18nRes.findValue("_bpm.platform","数据窗口字段默认宽度规则参数错误")+"："+configStr);
			}
		}
		return colWidthConfig;
	}
	// Applies the rules from buildWidthConfig by data type; other types leave the width unchanged.
	// The length is parsed as an int before the switch, so non-numeric text throws. For TEXT, the
	// first "le" entry the length fits sets the width and returns. An "else" entry sets its width
	// provisionally, and a later matching "le" entry overwrites it. Example: length 36 gives 110,
	// length 200 gives 200.
	public void setWidthPxByConfig(JSONObject colWidthConfig,ColumnModel col,String type,String dataLength){
		int numWidth = colWidthConfig.getInteger("NUMBER");
		int dateWidth = colWidthConfig.getInteger("DATE");
		JSONArray textWidthArray =colWidthConfig.getJSONArray("TEXT");
		int cwidth = Integer.parseInt(dataLength);
		switch (type) {
			case "NUMBER":
				col.setWidth(numWidth + "");
				break;
			case "DATE":
				col.setWidth(dateWidth + "");
				break;
			case "TEXT":
				boolean isMatching=false;
				int size_i = textWidthArray.size();
				for(int i = 0; i < size_i; i++) {
					JSONObject t = textWidthArray.getJSONObject(i);
					if(t.containsKey("le") && cwidth <= t.getInteger("le")) {
						col.setWidth(t.getString("width"));
						isMatching=true;
						return;
					}else if(t.containsKey("else") && !isMatching) {
						col.setWidth(t.getString("width"));
					}
				}
			default:
				break;
		}
	}

	/**
	 * 根据字段名获取字段配置
	 */
	private ColumnModel getBeforeCMByField(List<ColumnModel> columnBefore,String columnName){
		// Returns the first stored column whose field equals the name, ignoring handleType 3
		// columns. Returns null when there is none or no list.
		if (columnBefore != null) {
			for(ColumnModel cm : columnBefore){
				 if(cm.getField().equals(columnName) && cm.getHandleType()!=3){
					return cm;
				 }
			}
		}
		return null;
	}
	/**
	 * 在表格初始化增加字段项
	 */
	public void setColumnHashMap(HashMap<String, String> value,ColumnModel cm,String appId){
		// Copies a stored column's presentation and behaviour settings into the row map, with ID
		// and rowid set to the column id. Values are put as they are, so null getters leave null
		// entries.
		value.put("COLUMN_FIELD", cm.getField());	
		value.put("COLUMN_LABEL", I18nRes.findValue(appId,cm.getLabel()));
		value.put("COLUMN_SHOWRULE", cm.getShowrule());
		value.put("COLUMN_UPSHOWRULE",cm.getUpshowrule());
		value.put("COLUMN_UPSHOWRULECLASSNAME", cm.getUpDataClassName());	
		value.put("COLUMN_ISHIDDEN", cm.isIshidden()+"");
		value.put("COLUMN_ALIGN", cm.getAlign());	
		value.put("COLUMN_FONTCOLOR", this.getfontStr(cm));
		value.put("COLUMN_TABLEHEADSORT", cm.isTableheadsort()+"");
		value.put("COLUMN_ISUSEDVALUE", cm.isIsusedvalue()+"");			
		value.put("COLUMN_SECURITY", cm.getSecurity());
		value.put("COLUMN_SECURITYLEVEL", cm.getSecurityLevel()+"");
		value.put("COLUMN_EVENT", cm.getEvent());	
		value.put("COLUMN_ISCOUNT", cm.isCount()+"");	
		value.put("COLUMN_EXPORT", cm.isExport()+"");
		value.put("COLUMN_BEHAVIOR", cm.getColrefbehaviorid());
		value.put("COLUMN_BEHAVIORTARGET", cm.getColbehaviortarget());
		value.put("COLUMN_ISFILTER", cm.isIsfilter()+"");
		value.put("COLUMN_SORT", cm.getSort());
		value.put("COLUMN_ID", cm.getId());	
		value.put("ID", cm.getId());
		value.put("rowid", cm.getId());
	}
	/**
	 * 根据字段名获取字段标题
	 */
	public String getColumnTitle(String columnName){
		// Looks the name up in the system field title table and otherwise returns it unchanged.
		if(DWConfigConst.DATASOURCE_SYSTEM_FIELD.containsKey(columnName))
			return (String) DWConfigConst.DATASOURCE_SYSTEM_FIELD.get(columnName);
		return columnName;
	}
	
	// Encodes a column's style as the marker string read by getColumnJsonArrayToHash and
	// getFontConfigWeb. Each non-null value becomes _name{value}name_, in the order background
	// colour, font colour, font size, width, units. Width is split into number and unit: a
	// unitless width counts as px, and an empty width gives an empty colWidth with px. Example:
	// font size 12px with width 150px gives
	// _fontSize{12px}fontSize__colWidth{150}colWidth__colWidthUnits{px}colWidthUnits_.
	public String getfontStr(ColumnModel col){
		StringBuffer fontStr=new StringBuffer();
		if(col!=null){
			if(col.getBgcolor()!=null)
			   fontStr.append("_backgroundColor{").append(col.getBgcolor()).append("}backgroundColor_");
			if(col.getFontcolor()!=null)
			   fontStr.append("_fontColor{").append(col.getFontcolor()).append("}fontColor_");
			if(col.getFontsize()!=null)
			   fontStr.append("_fontSize{").append(col.getFontsize()).append("}fontSize_");
			if(col.getWidth()!=null){
				String width=col.getWidth();
				if(width.trim().length()>0){
					if(width.endsWith("px")){
						 fontStr.append("_colWidth{").append(width.substring(0,width.lastIndexOf("px"))).append("}colWidth_");
				         fontStr.append("_colWidthUnits{").append("px").append("}colWidthUnits_");
					}else if(width.endsWith("%")){
						 fontStr.append("_colWidth{").append(width.substring(0,width.lastIndexOf("%"))).append("}colWidth_");
				         fontStr.append("_colWidthUnits{").append("%").append("}colWidthUnits_");
					}else{
						fontStr.append("_colWidth{").append(width).append("}colWidth_");
				        fontStr.append("_colWidthUnits{").append("px").append("}colWidthUnits_");
					}
				}else{
					fontStr.append("_colWidth{").append("}colWidth_");
			        fontStr.append("_colWidthUnits{").append("px").append("}colWidthUnits_");
				}
			}	
		}
		return fontStr.toString();
	}

	// Builds a tree node for a BO as an object literal with unquoted keys and single-quoted
	// values. The node's cls depends on whether the entity is a BO view, a common view or a core
	// object. It returns an empty string when the entity type is null.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String getBOJson(BOModel metaDataModel, boolean isTemplateNode,String templateType) {
		StringBuffer json = new StringBuffer();
	    json.append("{");
		json.append("id:'AWS_NODE_BO_ID_").append(metaDataModel.getId()).append("',");
		json.append("text:'").append(metaDataModel.getTitle()).append("',");
		if(metaDataModel.getEntityType()==null){
		    return "";
		}else if(metaDataModel.getEntityType().equals("VIEW")&&metaDataModel.getViewType().equals("BOVIEW")){
			//业务视图数据对象
			json.append("cls:'treeBMBOVBOView',");
		}else if(metaDataModel.getEntityType().equals("VIEW")&&metaDataModel.getViewType().equals("COMMON")){
            json.append("cls:'treeBMBOVCommon',");
        }else{
			//核心数据对象
			json.append("cls:'treeBMBO',");
		}
		json.append("qtip:'").append(metaDataModel.getName()).append("',");
		json.append("leaf:true,");
		json.append("templateNode:true,");
		json.append("category:'").append(metaDataModel.getCategoryName()).append("',");
		json.append("type:'BMBO',");
		json.append("draggable:false");
	    json.append("}");
	    return json.toString();
	}

	/**
	 * 获取行为下拉
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String getBehaviorJsonData(String viewClassName,int engineType){
		// Produces a JavaScript array literal of [id, label] pairs. A leading empty "please
		// choose" pair comes first. Global behaviours follow in sorted key order, except when the
		// model's dwType is 2, and openmodifyform is left out for engine type 0. User extensions
		// come last, read under integer keys. engineType -1 means look the type up from the
		// process group, and "[[]]" is returned when either behaviour map is null.
		ConfigUtil cu = getConfigUtil();
		boolean isReport = cu.getAwsDwModel().getDwType() == 2;
		if(engineType == -1){
			engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		}
		HashMap befaviors    = DWGlobalConfigCache.getModel().getBehaviors();
		HashMap extBefaviors    = getConfigUtil().getUserExtendBehaviors();

		if(befaviors == null || extBefaviors == null){
			return "[[]]";
		}else{
			Object[] keys = befaviors.keySet().toArray();
			Arrays.sort(keys);


			StringBuffer json = new StringBuffer();
			json.append("[");
			json.append("['','"+I18nRes.findValue("_bpm.platform", "请选择")+"']").append(",");
			if(!isReport){
				for(int i=0;i<keys.length;i++){
					String key = keys[i].toString();
					GlobalBehavior tmpBehavior = (GlobalBehavior)befaviors.get(key);
					if(tmpBehavior != null){

						if(engineType == 0 && tmpBehavior.getId().equals("openmodifyform"))
						{
							continue;
						}
						json.append("[");
						json.append("'").append(tmpBehavior.getId()).append("'");
						json.append(",");
						json.append("'").append(I18nRes.findValue("_bpm.platform", tmpBehavior.getName())).append("'");
						json.append("]").append(",");
					}
				}
			}

			/**加入扩展行为*/
			for (int i = 0; i < extBefaviors.size(); i++) {
				UserExtendBehavior tmpBehavior = (UserExtendBehavior) extBefaviors.get(i);
				if (tmpBehavior != null) {
					json.append("[");
					json.append("'").append(tmpBehavior.getId()).append("'");
					json.append(",");
					json.append("'").append(tmpBehavior.getName()).append("'");
					json.append("]").append(",");
				}
			}
			// Drops the trailing comma; the leading pair means there is always at least one entry.
			if(json.length()>1){
				json.setLength(json.length()-1);
			}

			json.append("]");

			return json.toString();
		}
	}

	/**
	 * 获取行为目标下拉项
	 */
	private String getBehaviorTargetJsonData(){
		// Same [value, label] array format for open targets, with translated labels and a leading
		// empty pair. A null table gives "[[]]".
		String[][] behaviorTargetValues = DWConfigConst.OPEN_TARGET;
		if(behaviorTargetValues == null){
			return "[[]]";
		}else{
			StringBuffer json = new StringBuffer();
			json.append("[");
			json.append("['','"+I18nRes.findValue("_bpm.platform", "请选择")+"']").append(",");
			for(int i=0;i<behaviorTargetValues.length;i++){
				json.append("[");
				json.append("'").append(behaviorTargetValues[i][0]).append("'");
				json.append(",");
				json.append("'").append(I18nRes.findValue("_bpm.platform", behaviorTargetValues[i][1])).append("'");
				json.append("]").append(",");
			}
			if(json.length()>1){
				json.setLength(json.length()-1);
			}
			json.append("]");
			return json.toString();
		}

	}

	// Parses posted grid rows back into ColumnModel objects in array order, skipping null entries.
	// String settings are set only when present and non-blank, so the model defaults stay
	// otherwise. ISREQUIRED, SECURITYLEVEL, ORDERINDEX and HANDLETYPE are read with
	// Integer.parseInt and throw on non-numeric text. Missing boolean flags become false.
	@SuppressWarnings("unused")
	public static List<ColumnModel> getColumnJsonArrayToHash(String columns) {
		List<ColumnModel> columnList = new ArrayList<ColumnModel>();
		JSONObject json;
		JSONArray array = JSONArray.parseArray(columns);
		int j = 0;
		for (int i = 0; i < array.size(); i++) {
			json = array.getJSONObject(i);
			if (json != null) {
				ColumnModel column = new ColumnModel();
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_FIELD") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_FIELD").trim().length() > 0) {
					column.setField(DataWindowUtil.jsonNullDef(json, "COLUMN_FIELD"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_LABEL") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_LABEL").trim().length() > 0) {
					column.setLabel(DataWindowUtil.jsonNullDef(json, "COLUMN_LABEL"));
				}

				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ISFILTER") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ISFILTER").trim().length() > 0) {
					column.setIsfilter(json.getBoolean("COLUMN_ISFILTER"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_SORT") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_SORT").trim().length() > 0) {
					column.setSort(DataWindowUtil.jsonNullDef(json, "COLUMN_SORT"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_LENGTH") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_LENGTH").trim().length() > 0) {
					column.setLength(DataWindowUtil.jsonNullDef(json, "COLUMN_LENGTH"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_TABLE") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_TABLE").trim().length() > 0) {
					column.setColTable(DataWindowUtil.jsonNullDef(json, "COLUMN_TABLE"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ALIAS") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ALIAS").trim().length() > 0) {
					column.setColALias(DataWindowUtil.jsonNullDef(json, "COLUMN_ALIAS"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_TABLEALIAS") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_TABLEALIAS").trim().length() > 0) {
					column.setColTableAlias(DataWindowUtil.jsonNullDef(json, "COLUMN_TABLEALIAS"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ISREQUIRED") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ISREQUIRED").trim().length() > 0) {
					column.setRequired(Integer.parseInt(DataWindowUtil.jsonNullDef(json, "COLUMN_ISREQUIRED")));
				}
				column.setTableheadsort(json.getBoolean("COLUMN_TABLEHEADSORT") == null ? false : json.getBoolean("COLUMN_TABLEHEADSORT"));

				//解析字段对应的css值
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_FONTCOLOR") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_FONTCOLOR").trim().length() > 0) {
					String fontStr = DataWindowUtil.jsonNullDef(json, "COLUMN_FONTCOLOR");
					UtilString util = new UtilString(fontStr);
					String bgColor = util.matchValue("_backgroundColor{", "}backgroundColor_");
					String fontColor = util.matchValue("_fontColor{", "}fontColor_");
					String fontSize = util.matchValue("_fontSize{", "}fontSize_");
					String width = util.matchValue("_colWidth{", "}colWidth_");
					String units = util.matchValue("_colWidthUnits{", "}colWidthUnits_");
					if (bgColor.trim().length() > 0) {
						column.setBgcolor(bgColor);
					}
					if (fontColor.trim().length() > 0) {
						column.setFontcolor(fontColor);
					}
					if (fontSize.trim().length() > 0) {
						column.setFontsize(fontSize);
					} else {
						column.setFontsize("12px");
					}
					if (width.trim().length() > 0 && units.trim().length() > 0) {
						column.setWidth(width + units);
					} else {
						column.setWidth("120px");
					}
				} else {
					column.setFontsize("12px");
					column.setWidth("120px");
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ALIGN") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ALIGN").trim().length() > 0) {
					column.setAlign(DataWindowUtil.jsonNullDef(json, "COLUMN_ALIGN"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIOR") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIOR").trim().length() > 0) {
					column.setColrefbehaviorid(DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIOR"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ACTION") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ACTION").trim().length() > 0) {
					column.setColumnAction(DataWindowUtil.jsonNullDef(json, "COLUMN_ACTION"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIORTARGET") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIORTARGET").trim().length() > 0) {
					column.setColbehaviortarget(DataWindowUtil.jsonNullDef(json, "COLUMN_BEHAVIORTARGET"));
				}
				column.setIshidden(json.getBoolean("COLUMN_ISHIDDEN") == null ? false : json.getBoolean("COLUMN_ISHIDDEN"));
				column.setExport(DataWindowUtil.jsonNullDef(json, "COLUMN_EXPORT", false));
				column.setCount(DataWindowUtil.jsonNullDef(json, "COLUMN_ISCOUNT", false));
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_SHOWRULE") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_SHOWRULE").trim().length() > 0) {
					column.setShowrule(DataWindowUtil.jsonNullDef(json, "COLUMN_SHOWRULE"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULE") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULE").trim().length() > 0) {
					column.setUpshowrule(DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULE"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULECLASSNAME") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULECLASSNAME").trim().length() > 0) {
					column.setUpDataClassName(DataWindowUtil.jsonNullDef(json, "COLUMN_UPSHOWRULECLASSNAME"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITY") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITY").trim().length() > 0) {
					column.setSecurity(DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITY"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITYLEVEL") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITYLEVEL").trim().length() > 0) {
					column.setSecurityLevel(Integer.parseInt(DataWindowUtil.jsonNullDef(json, "COLUMN_SECURITYLEVEL")));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_EVENT") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_EVENT").trim().length() > 0) {
					column.setEvent(DataWindowUtil.jsonNullDef(json, "COLUMN_EVENT"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_ID") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_ID").trim().length() > 0) {
					column.setId(DataWindowUtil.jsonNullDef(json, "COLUMN_ID"));
				}
				if (DataWindowUtil.jsonNullDef(json, "COLUMN_DATATYPE") != null && DataWindowUtil.jsonNullDef(json, "COLUMN_DATATYPE").trim().length() > 0) {
					column.setDatatype(DataWindowUtil.jsonNullDef(json, "COLUMN_DATATYPE"));
				}
				if (DataWindowUtil.jsonNullDef(json, "ORDERINDEX") != null && DataWindowUtil.jsonNullDef(json, "ORDERINDEX").trim().length() > 0) {
					column.setOrderindex(Integer.parseInt(DataWindowUtil.jsonNullDef(json, "ORDERINDEX")));
				}
				if (DataWindowUtil.jsonNullDef(json, "HANDLETYPE") != null && DataWindowUtil.jsonNullDef(json, "HANDLETYPE").trim().length() > 0) {
					column.setHandleType(Integer.parseInt(DataWindowUtil.jsonNullDef(json, "HANDLETYPE")));
				}
				if (DataWindowUtil.jsonNullDef(json, "BACKHIDE") != null && DataWindowUtil.jsonNullDef(json, "BACKHIDE").trim().length() > 0) {
					// BACKHIDE is true only for the text "1".
					column.setBackHide("1".equals(DataWindowUtil.jsonNullDef(json, "BACKHIDE")));
				}
				column.setIsusedvalue(DataWindowUtil.jsonNullDef(json, "COLUMN_ISUSEDVALUE", false));
				columnList.add(column);
				j++;
			}
		}
		return columnList;
	}

	// The stored multi-header rule is escaped. It is unescaped for the template, or "[]" is used
	// when empty. The configUtil field is assigned as a side effect.
	public String openDatagridMultiheader(String dwViewId){
		if (UtilString.isEmpty(dwViewId))throw new AWSIllegalArgumentException("dwViewId", I18nRes.findValue("_bpm.platform",  "视图未传入"));
		configUtil = this.getConfigUtil();
		DWModel dw = configUtil.getAwsDwModel();
		DataGridModel dg = dw.getViewById(dwViewId).getDatagrid();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("MRule", UtilString.isEmpty(dg.getMultiHeader())?"[]":JavascriptEscape.unescape(dg.getMultiHeader()));
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.multiHeader.htm",
				macroLibraries);
	}
	// Serialises the stored order groups to a JSON array of {id, name, orderIndex, orderText,
	// orderList}. Each orderList holds the items' id, field, sort, handleType and orderIndex.
	public String openDatagridOrder(String dwViewId){
		if (UtilString.isEmpty(dwViewId))throw new AWSIllegalArgumentException("dwViewId", I18nRes.findValue("_bpm.platform",  "视图未传入"));
		configUtil = this.getConfigUtil();
		DWModel dw = configUtil.getAwsDwModel();
		DataGridModel dg = dw.getViewById(dwViewId).getDatagrid();
		JSONArray jaAll = new JSONArray();
		for(OrderGroupModel ogm:dg.getOrderList()){
			JSONObject jo = new JSONObject();
			jo.put("id", ogm.getId());
			jo.put("name", ogm.getName());
			jo.put("orderIndex", ogm.getOrderIndex());

			JSONArray ja = new JSONArray();
			for(OrderModel o3:ogm.getOrderModelList()){
				JSONObject j = new JSONObject();
				j.put("id", o3.getId());
				j.put("field", o3.getField());
				j.put("sort", o3.getSort());
				j.put("handleType", o3.getHandleType());
				j.put("orderIndex", o3.getOrderIndex());
				ja.add(j);
			}
			jo.put("orderText", ogm.getOrderText());
			jo.put("orderList", ja);
			jaAll.add(jo);
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("orderRule", jaAll.toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.order.htm",
				macroLibraries);
	}
	// Lays out one checkbox per posted row in a table four columns wide, with field and label
	// HTML-escaped. The last cell of a short final row spans the remaining columns. Example: 6
	// rows put cells 4 and 5 in the second row, and the last gets colspan 4 - 5%4 = 3.
	public String openDatagridBatchsetting(String dwViewId,String gridData){
		int col = 4;
		JSONArray ja = JSONArray.parseArray(gridData);
		StringBuffer fieldHtmls = new StringBuffer();
		int j = ja.size();
		for(int i=0;i<j;i++){
			JSONObject jo = ja.getJSONObject(i);
			String field = DataWindowUtil.jsonNullDef(jo, "COLUMN_FIELD");
			String name = DataWindowUtil.jsonNullDef(jo, "COLUMN_LABEL");
			if(i%col == 0){
				fieldHtmls.append("<tr>");
			}
			fieldHtmls.append("<td");
			// the last cell of an incomplete row spans the remaining columns
			if((i+1) == j && (i+1)%col != 0){

				fieldHtmls.append(" colspan='").append(col-i%col).append("' ");
			}
			fieldHtmls.append("><input id=\"").append(escapeHtml(field)).append("\" type=\"checkbox\" name=\"fields\" class=\"awsui-checkbox\" /><label for=\"").append(escapeHtml(field)).append("\">").append(escapeHtml(name)).append("</label></td>");
			if((i+1)%col == 0){
				fieldHtmls.append("</tr>");
			}
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("gridData", gridData);
		macroLibraries.put("fieldHtmls", fieldHtmls);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.dw.design.batchSetting.htm",
				macroLibraries);
	}

	// Replaces &, <, >, double quote and single quote with HTML entities; null stays null.
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Stores the posted multi-header rule text as it is. The value "delete" returns OK without
	// touching the model. A non-empty message from saveOrUpdateModel becomes an error response.
	public String savemultHeader(String dwViewId,String multHeaderRule) {
		ResponseObject ro = ResponseObject.newOkResponse(); 
		/* 1.校验参数*/
		if (UtilString.isEmpty(dwViewId)) {
			throw new AWSIllegalArgumentException("dwViewId", I18nRes.findValue("_bpm.platform", "视图未传入"));
		}
		if("delete".equals(multHeaderRule)){
			return ro.toString();
		}
		/* 2.调用方法设置参数到ConfigUtil */
		configUtil = getConfigUtil(true);
		DWModel dw = configUtil.getAwsDwModel();
		DataViewModel dwView = dw.getViewById(dwViewId);
		dwView.getDatagrid().setMultiHeader(multHeaderRule);
		String msg = configUtil.saveOrUpdateModel(dw);
		if(!UtilString.isEmpty(msg)){
			return ro.err(msg).toString(); 
		} 
		return ro.toString();
	}
	
	// Rebuilds the order groups from posted JSON and replaces the stored list. Group and item
	// order indexes come from array position. A group with non-empty orderText stores only that
	// text. Otherwise its orderList items become OrderModels, with handleType defaulting to 0 and
	// ids kept only when non-empty. "delete" returns OK without changes.
	public String saveDatagridOrder(String dwViewId,String orderJson) {
		ResponseObject ro = ResponseObject.newOkResponse(); 
		/* 1.校验参数*/
		if (UtilString.isEmpty(dwViewId)) {
			throw new AWSIllegalArgumentException("dwViewId", I18nRes.findValue("_bpm.platform", "视图未传入"));
		}
		if("delete".equals(orderJson)){
			return ro.toString();
		}
		/* 2.调用方法设置参数到ConfigUtil */
		configUtil = getConfigUtil(true);
		DWModel dw = configUtil.getAwsDwModel();
		DataViewModel dwView = dw.getViewById(dwViewId);
		JSONArray jaAll = JSONArray.parseArray(orderJson);
		List<OrderGroupModel> ogmList = new ArrayList<OrderGroupModel>();
		int jasize = jaAll.size();
		for (int i=0;i<jasize;i++) {
			JSONObject joAll = jaAll.getJSONObject(i);
			OrderGroupModel ogm = new OrderGroupModel(); 
			ogm.setName(joAll.getString("name"));
			if(!UtilString.isEmpty(DataWindowUtil.jsonNullDef(joAll, "id"))){
				ogm.setId(joAll.getString("id"));
			}
			ogm.setOrderIndex(i);
			String orderText = DataWindowUtil.jsonNullDef(joAll,"orderText");
			if(UtilString.isEmpty(orderText)){
				List<OrderModel> omList = new ArrayList<OrderModel>();
				JSONArray ja = joAll.getJSONArray("orderList");
				int jsize = ja.size();
				for (int j=0;j<jsize;j++){
					JSONObject jo = ja.getJSONObject(j);
					OrderModel o = new OrderModel();
					if(!UtilString.isEmpty(DataWindowUtil.jsonNullDef(jo, "id"))){
						o.setId(jo.getString("id"));
					}
					o.setBackHide(DataWindowUtil.jsonNullDef(jo,"backHide",false));
					o.setField(jo.getString("field"));
					o.setHandleType(jo.getInteger("handleType")!=null?jo.getInteger("handleType"):0);
					o.setOrderIndex(j);
					o.setSort(jo.getString("sort"));
					omList.add(o);
				}
				ogm.setOrderModelList(omList);
			}else{
				ogm.setOrderText(orderText);
			}
			ogmList.add(ogm);
		}
		dwView.getDatagrid().setOrderList(ogmList);
		String msg = configUtil.saveOrUpdateModel(dw);
		if(!UtilString.isEmpty(msg)){
			return ro.err(msg).toString(); 
		} 
		return ro.toString();
	}
	
	
	/**
	 * 获得页面
	 * @param fontStr
	 * @return
	 */
	public String getFontConfigWeb(String fontStr) {
		// Unpacks an escaped style marker into the font and width dialog. The unit select
		// preselects px or %. The font size select offers 8px to 23px, with the stored size, or
		// 12px when none, preselected. colWidth defaults to 120, and the width and colours are
		// HTML-encoded before templating.
		fontStr = JavascriptEscape.unescape(fontStr);
		StringBuffer unitsBuffer = new StringBuffer();// 存放下尺寸单位
		StringBuffer fontSizeBuffer = new StringBuffer();// 存放下字体的大小
		UtilString util = new UtilString(fontStr);
		String bgColor = util.matchValue("_backgroundColor{", "}backgroundColor_");
		String fontColor = util.matchValue("_fontColor{", "}fontColor_");
		String fontSize = util.matchValue("_fontSize{", "}fontSize_");
		String width = util.matchValue("_colWidth{", "}colWidth_");
		String units = util.matchValue("_colWidthUnits{", "}colWidthUnits_");
		
		unitsBuffer.append("<select style=\"width:65px;min-width:10px\" class=\"awsui-select\" style=\"width:30px;min-width: 40px;\" id=\"colWidthUnits\" name=\"colWidthUnits\"> \n");
		unitsBuffer.append("<option value=\"px\" ").append((units.equals("px") ? "selected" : "")).append(" >" + I18nRes.findValue("_bpm.platform", "像素") + "</option> \n");
		unitsBuffer.append("<option value=\"%\"  ").append((units.equals("%") ? "selected" : "")).append(" >" + I18nRes.findValue("_bpm.platform", "百分比") + "</option> \n");
		unitsBuffer.append("</select> \n");
		fontSizeBuffer.append("<select style=\"width:110px\" class=\"awsui-select\" style=\"width:100px;min-width: 100px;\" id=\"fontSize\" name=\"fontSize\"> \n");

		for (int i = 8; i < 24; i++) {
			String selected = "";
			if (fontSize.trim().length() != 0) {
				selected = fontSize.equals(i + "px") ? "selected" : "";
			} else {
				selected = "12px".equals(i + "px") ? "selected" : "";
			}
			fontSizeBuffer.append("<option ").append(selected).append(" value=\"").append(i).append("px\" >").append(i).append("px").append("</option>\n");
		}
		fontSizeBuffer.append("</select> \n");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _sid);
		macroLibraries.put("colWidth", width.trim().length() > 0 ? encodeHtml(width) : "120");
		macroLibraries.put("fontColor", fontColor.trim().length() > 0 ? encodeHtml(fontColor) : "");
		macroLibraries.put("backgroundColor", bgColor.trim().length() > 0 ? encodeHtml(bgColor) : "");
		macroLibraries.put("units", unitsBuffer.toString());
		macroLibraries.put("fontSize", fontSizeBuffer.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.griddata.fontconfig.htm", macroLibraries);
	}

	// Same entity mapping as escapeHtml; null stays null.
	private static String encodeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 列表
	 * @param rawSql
	 * @param sqlDisplayNone
	 * @return
	 */
	private String getSelectList(String rawSql, String sqlDisplayNone) {
		// A CC-based SQL source preselects its uuid and marks the hidden type field awscc.
		// Otherwise the select preselects local and carries the display style, and the type is
		// awsdf.
		StringBuffer sb = new StringBuffer();
		String uuid = "";
		if (DataWindowUtil.isCCDataSource(rawSql)) { // CC数据源
			uuid = DataWindowUtil.getCCUuid(rawSql);
			sb.append(getDBSourceSelect(uuid, ""));
			sb.append("<input type=hidden name=sqlDataSourceType id = 'sqlDataSourceType' value=\"awscc\">\n");
		} else {
			sb.append(getDBSourceSelect(uuid, "display:" + sqlDisplayNone));
			sb.append("<input type=hidden name=sqlDataSourceType id = 'sqlDataSourceType' value=\"awsdf\">\n");
		}
		return sb.toString();
	}
	// A null or empty uuid becomes "local". hiddenStr is appended to the inline style, and the
	// uuid is also written as the select's value attribute.
	public String getDBSourceSelect(String ccUuid,String hiddenStr){
		if(ccUuid==null||"".equals(ccUuid)){
			ccUuid="local";
		}
		StringBuilder sb=new StringBuilder();
		sb.append("<select class='awsui-select' name='ccUUID' style='width:120px;"+hiddenStr+"' id = 'ccUUID' value='"+(ccUuid==null?"":ccUuid)+"'  onchange='changeCC(this)'>");
		appendCCOption(sb,ccUuid,appId,super.getContext().getUID());
		sb.append("</select>");
		return sb.toString();
	}
	// Writes the "local" option first, then opens an optgroup for CC data sources and fills it
	// through appendCC.
	private void appendCCOption(StringBuilder sb, String ccUuid,String appId,String uid) {
	    sb.append("<option value='local'" + ("local".equals(ccUuid) ? " selected=true" : "") + ">" + I18nRes.findValue("_bpm.platform", "当前数据源") + "</option>");
		sb.append("<optgroup label='CC" + I18nRes.findValue("_bpm.platform", "数据源") + "'>");
		appendCC(sb,ccUuid,appId,uid);
	}
	
	// Runs only when the CC service quota allows. It lists the JDBC CC models visible to the user
	// from each dependency and then from the app itself, and marks the one equal to ccUuid as
	// selected.
	private void appendCC(StringBuilder sb, String ccUuid,String appId,String uid) {
		if (Quota.isCCService()) {
			AppContext app = SDK.getAppAPI().getAppContext(appId);
			List<AppContext> apps = AppDependencyHelper.queryDependencies(app);
			apps.add(app);
			for (AppContext appContext : apps) {
				List<CCModel> ccModels = CCCache.getInstance().getList(appContext.getId(), "jdbc",uid);
				for (CCModel model : ccModels) {
					sb.append("<option value='" + model.getId() + "'" + (model.getId().equals(ccUuid) ? " selected=true" : "") + ">" + CCUtil.getName(model) + "</option>");
				}
			}

		}
	}
	
	/**
	 * 获取自定义行为页面
	 * @return
	 */
	public String getCustomBehaviourHtml(String btId,String rowindex,String dwViewId){
		// For a non-empty id, loads the behaviour's name, call and script. A call of the form
		// trigger=code is split at the first "=", with ondblclick recognised and any other trigger
		// treated as onclick. Example: "ondblclick=doIt()" gives trigger ondblclick and call
		// doIt(). The ondblclick option is offered only when the data window's type is not 2.
		String btname = "";
		String eventcall = "";
		String eventscript = "";
		String triggerType = "onclick";
		if(!btId.equals("")){
		    UserExtendBehavior extBehavior = DataWindowUtil.getUserExtendBehaviorById(getConfigUtil().getUserExtendBehaviors(), btId);
			btname = extBehavior.getName();
			eventcall = extBehavior.getTemplateCall();
			if(eventcall.contains("=")){
				if("ondblclick".equals(eventcall.substring(0,eventcall.indexOf("=")))) triggerType = "ondblclick";
				eventcall = eventcall.substring(eventcall.indexOf("=")+1,eventcall.length());
			}
			eventscript = extBehavior.getTemplateScript();
		}
		String selectcontent = "<option value=\"onclick\" "+ (triggerType.equals("onclick") ? "selected=\"selected\"" : "") + "  >onclick</option>";
		DataWindow dw = getConfigUtil().getDataWindow(dwViewId);
		if(dw.getDwType()!=2){
			selectcontent = selectcontent + "<option value=\"ondblclick\" "+ (triggerType.equals("ondblclick") ? "selected=\"selected\"" : "") + ">ondblclick</option>";
		}
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("btname", btname);
		macroLibraries.put("selectContent", selectcontent);
		macroLibraries.put("eventcall", eventcall);
		macroLibraries.put("eventscript", eventscript);
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("btid", encodeHtml(btId));
		macroLibraries.put("appId", this.appId);
		macroLibraries.put("rowIndexs", encodeHtml(rowindex));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.custom.behaviour.htm", macroLibraries);
	}
	
	/**
	 * 保存自定义行为
	 * @return
	 */
	public String getCustomBehaviourSave(String btId,String btname,String eventcall,String eventscript){
		// Creates a new user extension with escaped call and script. An empty returned id means
		// "error", otherwise "success". The refreshed behaviour array and the new id are returned.
		UserextendbehaviorModel uebe = new UserextendbehaviorModel();
		uebe.setName(btname);
		uebe.setTemplatecall(JavascriptEscape.escape(eventcall));
		uebe.setTemplatescript(JavascriptEscape.escape(eventscript));
		String msg  = getConfigUtil(true).createUserExtendBehavior(uebe);
		ResponseObject ro = ResponseObject.newOkResponse().msg("".equals(msg)?"error":"success");
		ro.put("behaviorJsonData", getBehaviorJsonData("",-1));
		ro.put("id", msg);
		return ro.toString();
	}
	
	/**
	 * 修改自定义行为
	 * @return
	 */
	public String getCustomBehaviourUpdate(String btId,String btname,String eventcall,String eventscript){
		// Updates an extension by id. An empty result means "error", otherwise "success", and the
		// refreshed behaviour array is returned.
		String msg = getConfigUtil(true).updateUserExtendBehaviorById(btname, eventcall, eventscript, btId);
		ResponseObject ro = ResponseObject.newOkResponse().msg("".equals(msg)?"error":"success");
		ro.put("behaviorJsonData", getBehaviorJsonData("",-1));
		ro.put("id", msg);
		return ro.toString();
	}
	
	/**
	 * 删除自定义行为
	 * @return
	 */
	public String getCustomBehaviourDelete(String btId, String dwViewId){
		// Clears references to the behaviour before deleting it. This covers the grid-level
		// behaviour config and per-column behaviour, action and target. It also covers column
		// action text containing the id at an index above 0, and, for report type 2, group-column
		// COLUMN_ACTION entries whose eventValue matches. Any exception while rewriting the report
		// settings leaves them unchanged. The model is saved only when the deletion succeeded, and
		// success returns the refreshed behaviour array.
		ConfigUtil config = getConfigUtil(true);
		DWModel awsdw = config.getAwsDwModel();
		DataViewModel view = getConfigUtil().getViewModelById(dwViewId);
		DataGridModel dg = view.getDatagrid();
		if(dg.getRefbehaviorid().equals(btId)){
			dg.setBehaviortarget("");
			dg.setRefbehaviorid("");
			dg.setBehaviorConfig("");
		}
		List<ColumnModel> columns = dg.getColumn();
		for(ColumnModel culumn : columns){
			if(btId.equals(culumn.getColrefbehaviorid())){
				culumn.setColrefbehaviorid("");
				culumn.setColumnAction("");
				culumn.setColbehaviortarget("");
			}
			if(culumn.getColumnAction().indexOf(btId)>0){
				culumn.setColumnAction("");
			}
		}
		if (view.getDwReportType() == 2) {
			try {
				JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));
				JSONObject sourceConfig = set.getJSONObject("sourceConfig");
				JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
				for (int i = 0; i < groupColumn.size(); i++) {
					JSONObject column = groupColumn.getJSONObject(i);
					if(column.containsKey("COLUMN_ACTION")){
						JSONObject item = column.getJSONObject("COLUMN_ACTION");
						if (item != null && item.containsKey("eventValue")) {
							if (btId.equals(item.getString("eventValue"))) {
								column.put("COLUMN_ACTION", "");
							}
						}
					}
				}
				view.setReportSetting(JavascriptEscape.escape(set.toJSONString()));
			} catch (Exception e) {
			}
		}
		boolean back = getConfigUtil().deleteUserExtendBehaviorById(btId);
		if(back){
			back = getConfigUtil().saveOrUpdateModel(awsdw)==null;
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		if(back){
			ro.put("behaviorJsonData", getBehaviorJsonData("",-1));
			ro.ok();
		}else{
			ro.err();
		}
		return ro.toString();
	}
	
	/**
	 * 检验要删除的行为 在grid视图里的列中是否有存在
	 * @param btId
	 * @return
	 */
	public String getCustomBehaviourExist(String btId, final String dwViewId){
		// Reports "isExist" in msg when any runtime grid column's behaviour id equals btId, and
		// "notExist" otherwise.
		Boolean existResult = false;
		String returnIsExist = "notExist";
		DataView view = getConfigUtil().getViewById(dwViewId);
        AbstractDataGrid dg =  view.getDatagrid();
        HashMap<String, Column>  columns = dg.getColumns();
        
        Iterator<String> it = columns.keySet().iterator();
        while (it.hasNext()) {
        	Column culumn = columns.get(it.next());
			if(btId.equals(culumn.getColRefBehaviorId())){
				returnIsExist = "isExist";
			}
		}
        ResponseObject ro = ResponseObject.newOkResponse().msg(returnIsExist);
        return ro.toString();
	}

	// Builds the display-rule dialog. Key/value display is turned off when the BO item's display
	// rule is JSON of type org. Request-supplied values are HTML-encoded, and rowIndx "-1" sets
	// reportHide to "none;".
	public String getColumnShowRulesPage(String rule,String rowIndx,String boName,String boItemName,String dataType,String length,String valueType) {
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		BOItemModel mm =BOCache.getInstance().getBOItemModelByBOName(boName,boItemName);
		macroLibraries.put("isShowKeyVal", true);
		if(mm!=null&&!"".equals(mm.getDisplayRule())){
			JSONObject jo = JSONObject.parseObject(mm.getDisplayRule());
			if("org".equals(DataWindowUtil.jsonNullDef(jo, "type"))){
				macroLibraries.put("isShowKeyVal", false);
			}
		}
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("rule", encodeHtml(rule));
		macroLibraries.put("appId", appId);
		macroLibraries.put("rowIndx", encodeHtml(rowIndx));
		macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(appId));
		macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
		macroLibraries.put("isValue", "value".equals(valueType));
		macroLibraries.put("dataType", encodeHtml(dataType));
		macroLibraries.put("length", encodeHtml(length));
		macroLibraries.put("dataSource", DataWindowUtil.getComboxUISettingDBSource(null, "395px", appId, getContext().getUID()));
		macroLibraries.put("jsonDataSource", UIJsonDataSourceUtil.getDataSourceSelect("", appId, getContext().getUID()));
		macroLibraries.put("reportHide", "-1".equals(rowIndx)?"none;":"");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.showrules.htm", macroLibraries);
	}
	
	// Builds the update-rule dialog. When the rule JSON has selecttype KEYDICT, its keydict value
	// prefills the key field. In the dictionary key markup, the width text 83.2% is replaced by
	// 362px.
	public String getColumnShowUpdateRulesPage(String rule,String javaeventinterface,String rowIndx) {
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		JSONObject jsono = null;
		if(UtilString.isNotEmpty(rule)){
			jsono= JSONObject.parseObject(JavascriptEscape.unescape(rule));
		}
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("javaEventInterface", encodeHtml(javaeventinterface));
		macroLibraries.put("rule", encodeHtml(rule)); 
		macroLibraries.put("rowIndx", encodeHtml(rowIndx));
		macroLibraries.put("dataSource", DataWindowUtil.getComboxUISettingDBSource(null, "290px", super.appId, getContext().getUID()));
		macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
		macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(appId).replaceAll("83.2%","362px"));
		macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(getContext(), "", appId));
		String key="";
		if(jsono!=null){
			if("KEYDICT".equals(jsono.getString("selecttype"))){
				key= DataWindowUtil.jsonNullDef(jsono, "keydict");
			}
		}
		macroLibraries.put("key", encodeHtml(key));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.showupdaterules.htm", macroLibraries);
	}

	// Writes inline grid edits. Each posted row gives the identifier column (IDName, IDValue) and
	// comma-separated fieldName and fieldValue lists paired by position; before-values are taken
	// from beforeUpdateDatas at the same index. For each cell, a configured before-change event
	// may veto, replace the value or report a result. BO sources run a parameterised UPDATE, or
	// use the BO API for file-storage items, and add "<column>showValue" display text. Other
	// sources rely only on the event result.
	public String updateData(String dwViewId, String updateDatas,String beforeUpdateDatas, String condition,String extendParam) {
		JSONObject extendObj = UtilString.isEmpty(extendParam) ? new JSONObject() :JSONObject.parseObject(extendParam);
		ConfigUtil cu = getConfigUtil();
		UserContext me = getContext();
		DataView view = cu.getViewById(dwViewId);
		String dataSource = view.getDatagrid().getDataSource();
		// A fresh parameter map per request; getSqlValue fills it for each cell and JQueryParser
		// binds from it.
		view.getDatagrid().setSqlParams(new HashMap());
		// The BO name is everything after the first colon, e.g. "bo:ORDERS" gives ORDERS.
		String boName = dataSource.substring(dataSource.indexOf(":") + 1, dataSource.length());
		ResponseObject data = ResponseObject.newOkResponse();
		JSONArray ja = JSONArray.parseArray(updateDatas);
		JSONArray beforeDatas = JSONArray.parseArray(beforeUpdateDatas);
		int jasize = ja.size();
		BOItemModel boItemModel = null;
		for (int i = 0; i < jasize; i++) {// 获取JSON 的id 　列名 值 用"," 进行分割
			JSONObject jsonO = ja.getJSONObject(i);
			JSONObject jsonObe = beforeDatas.getJSONObject(i);
			String identifier = jsonO.getString("IDName");
			jsonObe.put("DV_IDENTIFIER", identifier);// 增加DV_IDENTIFIER
														// 标识，便于在事件中获取
			String identifierValues = jsonO.getString("IDValue");
			String[] columnNames = jsonO.getString("fieldName").split(",");
			String[] values = jsonO.getString("fieldValue").split(",");
			// The identifier column's data type decides how IDValue is bound.
			Column idC = DataWindowUtil.getColumnObjectByColumnName(
					view.getDatagrid().getColumns(), identifier, me); // 查找当前列所对应
																		// 的信息
			String idType = idC.getDataType();
			// Example: "_ID" becomes "ID", and "A_B_C" becomes "B_C".
			if (identifier.indexOf("_") > -1) {// 判断ID ID如果含有"_" 需要过滤
												// 如果不存在超过了一次"_" 只会截取第一个"_"之后的内容
				identifier = identifier.substring(identifier.indexOf("_") + 1,
						identifier.length());
			}
			int cnlength = columnNames.length;
			for (int j = 0; j < cnlength; j++) { // 开始处理每一列的内容更新
				String columnName = columnNames[j];
				String value = values[j];
				// Typographic left double quotes in the value are turned into plain double quotes.
				if (value.indexOf("“") > -1) {
					value = value.replaceAll("“", "\"");
				}
				Column column = cu.getColumnByField(dwViewId, columnName);
				String updateMessages = "";
				String isSuccess = "0";
				// The before-change event gets the before-row and a one-entry map, and the value
				// is reread from the map afterwards so the event can replace it. Its return text
				// steers the outcome: true runs the update, false fails validation, "1" counts as
				// saved without updating, "0" fails, and anything else becomes the message.
				if (!"".equals(column.getUpDataClassName())) {
					Map<String, String> mp = new HashMap<String, String>();
					mp.put(columnName, value);
					updateMessages = DataWindowEvent
							.executeQuickChangedBeforeEvent(
									column.getUpDataClassName(), appId, me,
									columnName, dataSource, jsonObe, mp);
					value = mp.get(columnName);
				}
				if (dataSource.indexOf("bo:") == 0) { // bo数据更新
					Connection conn = null;
					PreparedStatement ps = null;
					int m = -255;
					try {
						conn = DataWindowUtil
								.getConnectionByDWDataSource(view.getDatagrid());
						// :column and :identifier are named placeholders that JQueryParser binds
						// from sqlParams.
						String sql = "UPDATE " + boName + " SET " + columnName
								+ '=' + ':' + columnName + " WHERE "
								+ identifier + '=' + ':' + identifier;
						if (!updateMessages.equals("")) {// 更新前事件返回了结果
							if (updateMessages.equalsIgnoreCase("true")) {// 执行beforeupdatam
																			// 成功则执行改动
								Column c = DataWindowUtil
										.getColumnObjectByColumnName(view
												.getDatagrid().getColumns(),
												columnName, me);
								String type = c.getDataType();
								this.getSqlValue(type, value, columnName, view
										.getDatagrid().getSqlParams());
								this.getSqlValue(idType, identifierValues,
										identifier, view.getDatagrid()
												.getSqlParams());
								JQueryParser jQueryParser = new JQueryParser(
										sql);
								ps = jQueryParser.buildStatement(conn, view
										.getDatagrid().getSqlParams());
								// An empty value for a date column is bound as SQL NULL at
								// parameter 1, the SET placeholder.
								if ("".equals(value)
										&& (type.equals(I18nRes
												.findValue("_bpm.platform", "日期")) || type
												.equals("DATE"))) {
									ps.setNull(1, Types.DATE, columnName);
								}

								m = ps.executeUpdate();
								if (m > 0) {
									isSuccess = "1";

									boItemModel = BOCache.getInstance()
											.getBOItemModelByBOName(boName,
													columnName);
									// File-storage items are saved again through the BO API with
									// ID, PROCESSDEFID and BINDID read from the row. A BO API
									// result of 0 is counted as 1.
									if (boItemModel != null
											&& boItemModel.isFileStorage()) {// 如果是文件存储需要自行处理更新流程

										String querysql = "SELECT ID,PROCESSDEFID,BINDID FROM "
												+ boName
												+ " WHERE "
												+ identifier
												+ "=?";
										Map<String, Object> map = DBSql.getMap(
												querysql, new Object[] { identifierValues });
										map.put(columnName, value);
										BO updateBoData = new BO();
										updateBoData.setAll(map);
										m = SDK.getBOAPI().update(boName,
												updateBoData);
										m = (m == 0 ? 1 : m);
									}

									// Currency items answer with an object from getMoneyFormatVal;
									// all others go through getShowRuleValueToName.
									boolean isCurrency = false;
									if (boItemModel != null
											&& boItemModel
													.getComponentId()
													.equals("AWSUI.Currency")) {
										isCurrency = true;
										dataPutShowValue(
												data,
												columnName,
												getMoneyFormatVal(value,
														boItemModel, false));
									}
									if (!isCurrency) {
										dataPutShowValue(
												data,
												columnName,
												this.getShowRuleValueToName(
														boItemModel,
														columnName, value,
														processGroupId, view));
									}
								} else {
									isSuccess = "0";
								}
							} else if (updateMessages.equalsIgnoreCase("false")) {
								isSuccess = I18nRes.findValue(
										"_bpm.platform", "校验失败")
										+ "！";
							} else if (updateMessages.equalsIgnoreCase("1")) {
								isSuccess = "1";
								dataPutShowValue(
										data,
										columnName,
										this.getShowRuleValueToName(
												boItemModel, columnName, value,
												processGroupId, view));
							} else if (updateMessages.equalsIgnoreCase("0")) {
								isSuccess = "0";
							} else {
								isSuccess = updateMessages;
							}
						} else {// 数据为空
							Column c = DataWindowUtil
									.getColumnObjectByColumnName(view
											.getDatagrid().getColumns(),
											columnName, me);
							String type = c.getDataType();
							boItemModel = BOCache.getInstance()
									.getBOItemModelByBOName(boName, columnName);

							if (boItemModel != null
									&& boItemModel.isFileStorage()) {// 如果是文件存储需要自行处理更新流程

								String querysql = "SELECT ID,PROCESSDEFID,BINDID FROM "
										+ boName
										+ " WHERE "
										+ identifier
										+ "=?";
								Map<String, Object> map = DBSql.getMap(querysql,
										new Object[] { identifierValues });
								map.put(columnName, value);
								BO updateBoData = new BO();
								updateBoData.setAll(map);
								m = SDK.getBOAPI().update(boName, updateBoData);
								m = (m == 0 ? 1 : m);
							}

							if (m == -255) {
								this.getSqlValue(type, value, columnName, view
										.getDatagrid().getSqlParams());
								this.getSqlValue(idType, identifierValues,
										identifier, view.getDatagrid()
												.getSqlParams());
								JQueryParser jQueryParser = new JQueryParser(
										sql);
								ps = jQueryParser.buildStatement(conn, view
										.getDatagrid().getSqlParams());
								if ("".equals(value)
										&& (type.equals(I18nRes
												.findValue("_bpm.platform", "日期")) || type
												.equals("DATE"))) {
									ps.setNull(1, Types.DATE, columnName);
								}
								m = ps.executeUpdate();
							}
							if (m > 0) {
								isSuccess = "1";
								boolean isCurrency = false;
								if (boItemModel != null
										&& boItemModel.getComponentId()
												.equals("AWSUI.Currency")) {
									isCurrency = true;
									dataPutShowValue(
											data,
											columnName,
											getMoneyFormatVal(value,
													boItemModel, false));
								}

								if (!isCurrency) {
									dataPutShowValue(
											data,
											columnName,
											this.getShowRuleValueToName(
													boItemModel, columnName,
													value, processGroupId, view));
								}
							} else {
								isSuccess = "0";
							}

						}
					} catch (SQLException e) {
						e.printStackTrace();
						throw new AWSDataAccessException(e.toString(), e);
					} finally {
						DBSql.close(conn, ps, null);
					}
					// Any outcome other than "1" ends the whole request. "0" becomes the localised
					// save-failed text, and other text is sent as the error.
					if (!"1".equals(isSuccess)) {
						isSuccess = "0".equals(isSuccess) ? I18nRes.findValue(
								"_bpm.platform", "保存失败") : isSuccess;
						data.err(isSuccess);
						return data.toString();
					}
				} else { // 数据源为接口
					// For non-BO sources, a column without an event class cannot be edited, and a
					// warning returns at once.
					if (column.getUpDataClassName().equals("")) {
						updateMessages = I18nRes
								.findValue("_bpm.platform",
										"该数据窗口模型数据源为数据源如果要修改规则请实现事件");
						data.warn(updateMessages);
						return data.toString();
					}
					// Non-BO outcomes come only from the event: true adds a success message and
					// the display value, false or other text warns, "0" is an error.
					if (updateMessages.equalsIgnoreCase("false")) {
						isSuccess = I18nRes.findValue("_bpm.platform", "校验失败");
						data.warn(isSuccess);
					} else if (updateMessages.equalsIgnoreCase("true")) {
						isSuccess = I18nRes.findValue("_bpm.platform", "保存成功");
						data.ok(isSuccess);
						dataPutShowValue(
								data,
								columnName,
								this.getShowRuleValueToName(null, columnName,
										value, processGroupId, view));
					} else if (updateMessages.equalsIgnoreCase("1")) {
						isSuccess = "1";
						dataPutShowValue(
								data,
								columnName,
								this.getShowRuleValueToName(null, columnName,
										value, processGroupId, view));
					} else if (updateMessages.equalsIgnoreCase("0")) {
						isSuccess = "0";
						data.err(I18nRes.findValue("_bpm.platform", "保存失败"));
					} else {
						isSuccess = updateMessages;
						data.warn(isSuccess);
					}
				}

			}
		}
		// Totals are computed only when extendParam has isCount true, using countName and the page
		// sums under "sum". The BO item passed is the last one looked up in the loop.
		if (extendObj.getBoolean("isCount") != null && extendObj.getBoolean("isCount")) {
			data.put("totalnum", sumDataByColumn(me,view,condition, boItemModel,extendObj));
		}
		return data.toString();
	}
	
	
	/**
	 * @Description [修改直接对BO进行操作]
	 */
	@Deprecated
	public String updateBO(String dwViewId, String updateDatas,String beforeUpdateDatas, String countName, boolean isCount, String condition,String limit, String page) {
		// Deprecated variant of updateData. Currency values are turned into text with
		// getMoneyFormatText before display rules. With no event result, the BO API path is used
		// for BIGTEXT column types instead of file-storage items. Totals come from sumByColumn
		// with page and limit when isCount is true.
		ConfigUtil cu = getConfigUtil();
		UserContext me = getContext();
		DataView view = cu.getViewById(dwViewId);
		String dataSource = view.getDatagrid().getDataSource();
		view.getDatagrid().setSqlParams(new HashMap());
		String boName = dataSource.substring(dataSource.indexOf(":") + 1, dataSource.length());
		ResponseObject data = ResponseObject.newOkResponse();
		JSONArray ja = JSONArray.parseArray(updateDatas);
		JSONArray beforeDatas = JSONArray.parseArray(beforeUpdateDatas);
		int jasize = ja.size();
		BOItemModel boItemModel = null;
		for (int i = 0; i < jasize; i++) {// 获取JSON 的id 　列名 值 用"," 进行分割
			JSONObject jsonO = ja.getJSONObject(i);
			JSONObject jsonObe = beforeDatas.getJSONObject(i);
			String identifier = jsonO.getString("IDName");
			jsonObe.put("DV_IDENTIFIER", identifier);//增加DV_IDENTIFIER 标识，便于在事件中获取
			String identifierValues = jsonO.getString("IDValue");
			String[] columnNames = jsonO.getString("fieldName").split(",");
			String[] values = jsonO.getString("fieldValue").split(",");
			Column idC = DataWindowUtil.getColumnObjectByColumnName(view.getDatagrid().getColumns(),identifier, me); // 查找当前列所对应的信息
			String idType = idC.getDataType();
			if (identifier.indexOf("_") > -1) {// 判断ID ID如果含有"_" 需要过滤 如果不存在超过了一次"_" 只会截取第一个"_"之后的内容
				identifier = identifier.substring(identifier.indexOf("_") + 1,identifier.length());
			}
			int cnlength = columnNames.length;
			for (int j = 0; j < cnlength; j++) { // 开始处理每一列的内容更新
				String columnName = columnNames[j];
				String value = values[j];
				if(value.indexOf("“") > -1) {
					value = value.replaceAll("“", "\"");
				}
				Column column = cu.getColumnByField(dwViewId, columnName);
				String updateMessages = "";
				String isSuccess = "0";
				if (!"".equals(column.getUpDataClassName())) {
					Map<String, String> mp = new HashMap<String, String>();
					mp.put(columnName, value);
					updateMessages = DataWindowEvent.executeQuickChangedBeforeEvent(column.getUpDataClassName(), appId, me, columnName,dataSource, jsonObe, mp);
					value = mp.get(columnName);
				}
				if (dataSource.indexOf("bo:") == 0) { // bo数据更新
					Connection conn = null;
					PreparedStatement ps = null;
					int m = -255;
					try {
						conn = DataWindowUtil.getConnectionByDWDataSource(view.getDatagrid());
						String sql = "UPDATE " + boName + " SET " + columnName + '=' + ':' + columnName + " WHERE " + identifier + '=' + ':' + identifier;
						if(!updateMessages.equals("")){//更新前事件返回了结果
							if(updateMessages.equalsIgnoreCase("true")){//执行beforeupdatam 成功则执行改动	               		 
								Column c = DataWindowUtil.getColumnObjectByColumnName(view.getDatagrid().getColumns(), columnName, me);
								String type = c.getDataType();
								this.getSqlValue(type, value, columnName, view.getDatagrid().getSqlParams());
								this.getSqlValue(idType, identifierValues, identifier, view.getDatagrid().getSqlParams());
								JQueryParser jQueryParser = new JQueryParser(sql);
								ps = jQueryParser.buildStatement(conn,view.getDatagrid().getSqlParams());                			
								if("".equals(value) && (type.equals(I18nRes.findValue("_bpm.platform", "日期")) || type.equals("DATE"))){
									ps.setNull(1, Types.DATE, columnName);
								}
								
								m = ps.executeUpdate();
								if (m > 0) {
									isSuccess = "1";
									
									boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName, columnName);
									if (boItemModel != null && boItemModel.isFileStorage()) {// 如果是文件存储需要自行处理更新流程
										
										String querysql = "SELECT ID,PROCESSDEFID,BINDID FROM " + boName + " WHERE " + identifier + "=?";
										Map<String, Object> map = DBSql.getMap(querysql, new Object[] { identifierValues });
										map.put(columnName, value);
										BO updateBoData = new BO();
										updateBoData.setAll(map);
										m = SDK.getBOAPI().update(boName, updateBoData);
										m = (m == 0 ? 1 : m);
									}
									
									if(boItemModel!=null && boItemModel.getComponentId().equals("AWSUI.Currency")){
										value = getMoneyFormatText(value,boItemModel,false);
									}
									dataPutShowValue(data,columnName,this.getShowRuleValueToName(boItemModel,columnName,value,processGroupId,view));
								}else{
									isSuccess = "0";
								}
	                       } else if (updateMessages.equalsIgnoreCase("false") ) {
	    	                    isSuccess = I18nRes.findValue("_bpm.platform", "校验失败") + "！";
	    	                } else if (updateMessages.equalsIgnoreCase("1")) {
	    	                    isSuccess = "1";
	    	                    dataPutShowValue(data,columnName,this.getShowRuleValueToName(boItemModel,columnName,value,processGroupId,view));
	    	                } else if (updateMessages.equalsIgnoreCase("0")) {
	    	                    isSuccess = "0";
	    	                } else {
	    	                    isSuccess = updateMessages;
	    	                }
	                    }else {//数据为空
	                    	Column c = DataWindowUtil.getColumnObjectByColumnName(view.getDatagrid().getColumns(), columnName, me);
							String type = c.getDataType();
							boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName, columnName);
	                    	
	                    	// BIGTEXT columns are written through the BO API. The -255 sentinel
	                    	// below then skips the plain UPDATE.
	                    	if(boItemModel != null && boItemModel.getColumnType().equals("BIGTEXT")){//如果是BigText 需要单独处理 特殊处理
	                			String querysql = "SELECT ID,PROCESSDEFID,BINDID FROM "+ boName +" WHERE "+identifier+"=?";
	                			Map<String, Object> map = DBSql.getMap(querysql,new Object[]{ identifierValues });
	                			map.put(columnName, value);
	                			BO updateBoData = new BO();
	                			updateBoData.setAll(map);
	                			m = SDK.getBOAPI().update(boName, updateBoData);
	                			m = (m==0?1:m);
	                		}
	                		
                        	if(m == -255){
	                    		this.getSqlValue(type, value, columnName, view.getDatagrid().getSqlParams());
								this.getSqlValue(idType, identifierValues, identifier, view.getDatagrid().getSqlParams());
								JQueryParser jQueryParser = new JQueryParser(sql);
								ps = jQueryParser.buildStatement(conn,view.getDatagrid().getSqlParams());                			
								if("".equals(value) && (type.equals(I18nRes.findValue("_bpm.platform", "日期")) || type.equals("DATE"))){
									ps.setNull(1, Types.DATE, columnName);
								}
								m = ps.executeUpdate();
							}                    			
	                    	if (m > 0) {
		                        isSuccess = "1";  
		                        if(boItemModel!=null && boItemModel.getComponentId().equals("AWSUI.Currency")){
									value = getMoneyFormatText(value,boItemModel,false);
								}
		                        dataPutShowValue(data,columnName,this.getShowRuleValueToName(boItemModel,columnName,value,processGroupId,view));
		                    }else{
		                    	isSuccess = "0";
		                    }

	                    }
					} catch (SQLException e) {
						e.printStackTrace();
						throw new AWSDataAccessException(e.toString(), e);
					} finally {
						DBSql.close(conn, ps, null);
					}
					if (!"1".equals(isSuccess)) {
						isSuccess = "0".equals(isSuccess) ? I18nRes.findValue("_bpm.platform", "保存失败") : isSuccess;
	            		data.err(isSuccess);
	            		return data.toString();
					}
				}else{  //数据源为接口
					if( column.getUpDataClassName().equals("")){
						updateMessages = I18nRes.findValue("_bpm.platform", "该数据窗口模型数据源为数据源如果要修改规则请实现事件");
						data.warn(updateMessages);
						return data.toString();
					}
					if(updateMessages.equalsIgnoreCase("false")){
						isSuccess = I18nRes.findValue("_bpm.platform", "校验失败");
						data.warn(isSuccess);
					}else if(updateMessages.equalsIgnoreCase("true")){
						isSuccess =  I18nRes.findValue("_bpm.platform", "保存成功");
						data.ok(isSuccess);
						dataPutShowValue(data,columnName,this.getShowRuleValueToName(null,columnName,value,processGroupId,view));
					}else if (updateMessages.equalsIgnoreCase("1")) {
						isSuccess = "1";
						dataPutShowValue(data,columnName,this.getShowRuleValueToName(null,columnName,value,processGroupId,view));
					} else if (updateMessages.equalsIgnoreCase("0")) {
						isSuccess = "0";
						data.err(I18nRes.findValue("_bpm.platform", "保存失败"));
					}else{
						isSuccess = updateMessages;
						data.warn(isSuccess);
					}
				}
				
			}
		}
		if (isCount) {
			data.put("totalnum",sumByColumn(me,view,condition, countName, limit,page, boItemModel));
		}
		return data.toString();
	}

    // For each column in countName, returns a JSON string with sum (within the requested page) and
    // total (over the whole filtered query). A name that is not a grid field returns an empty map
    // before any SQL is built. The view query from getStatement is wrapped as a derived table,
    // aliased "as t" on MySQL, SQL Server and Sybase. On SQL Server its ORDER BY tail is cut off.
    @Deprecated
    private Map sumByColumn(UserContext me, DataView view, String condition, String countName,String limit,String page, BOItemModel boim) {
    	// The message heading for display-rule formatting is built from the first process of the
    	// group, the model title and the view label.
    	ProcessDefinition pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(view.getProcessGroupId());
    	String msgTitle =  ShowRule.makeMsgHead(pdf.getCategoryName(),
    			I18nRes.findValue("_bpm.platform","数据窗口"),
    			getConfigUtil().getAwsDwModel().getTitle().getLabel(),
    			view.getLabel());
        Map<String, String> mp = new HashMap<String, String>();
        String[] columnNames = countName.split(",");
        for (String columnName : columnNames) {
            if (!isViewColumn(view, columnName)) {
                return mp;
            }
        }
        DataSourceEngine dse = new DataSourceEngine();
        JSONObject cond = null;
        if (!UtilString.isEmpty(condition)) {
            cond = JSONObject.parseObject(condition);
        }
        String sqlc = getStatement(me, view, cond, dse);
        String as = "";
        String dbSupply = AWSServerConf.getDatabaseProvider();
        if(dbSupply.toLowerCase().equals("mysql") || dbSupply.toLowerCase().equals("sqlserver")|| dbSupply.toLowerCase().equals("sybase")){
        	as = "as t";
		}
        if(dbSupply.toLowerCase().equals("sqlserver") && sqlc.toUpperCase().indexOf("ORDER BY") != -1){
        	if(sqlc.toUpperCase().indexOf("ORDER BY") > -1){
        		sqlc = sqlc.substring(0,sqlc.toUpperCase().indexOf("ORDER BY")).trim();
        	}
		}
        Connection conn = null;
        conn = DBSql.open();
        try {
            for (String columnName : columnNames) {
                // Example for column AMT: "select sum(AMT) as AMT from (<query>) as t" gives the
                // total.
                String sumF = "select sum(" + columnName + ") as " + columnName;
                String sqlcount = sumF + " from (" + sqlc + ") "+as;
                String sqlpagec = "select "+columnName+" from (" + sqlc + ") "+as;
                // The page sum paginates a single-column select, then replaces its "SELECT *" with
                // the sum expression, so the sum covers only that page's rows.
                String sqlcountPage = SQLPagination.getPaginitionSQL(dbSupply, sqlpagec, Integer.parseInt(page), Integer.parseInt(limit));
                sqlcountPage = sqlcountPage.replace("SELECT *", sumF).replace("select *",sumF);
                String total="";
                String sum= "";
                sum = DBSql.getString(conn, sqlcountPage, columnName, dse.getSqlParams());
                total = DBSql.getString(conn, sqlcount, columnName, dse.getSqlParams());
                // Blank results are reported as "0".
                if(total == null || total.equals("")){
                	total = "0";
                }
                if(sum == null || sum.equals("")){
                	sum = "0";
                }
                JSONObject jo = new JSONObject();
                Column col = getConfigUtil().getColumnByField(view.getId(), columnName);
				// A column display rule formats both numbers as NUMBER. Otherwise a currency BO
				// item formats them as text, or they are returned raw.
				if (!"".equals(col.getShowRule())) {
					JSONObject sr = JSONObject.parseObject(col.getShowRule());
					jo.put("sum", ShowRule.getColumnDfValue(view.getAppId(), msgTitle, me, sr, sum, "NUMBER"));
					jo.put("total", ShowRule.getColumnDfValue(view.getAppId(), msgTitle, me, sr, total, "NUMBER"));
				}else if(boim != null && boim.getComponentId().equals("AWSUI.Currency")){
					jo.put("sum", getMoneyFormatText(sum, boim, false));
					jo.put("total", getMoneyFormatText(total, boim, false));
				}else{
					jo.put("sum", sum);
					jo.put("total", total);
				}
                mp.put(columnName, jo.toString());
            }
        } catch (Exception e) {
        	e.printStackTrace(System.err);
        	return mp;
        } finally {
            DBSql.close(conn);
        }
        return mp;
    }

	// Formats a number with the default-locale currency format and drops the currency sign. For
	// negative results the leading "-" is kept and the next character dropped; otherwise the first
	// character is dropped. Example: a locale rendering 1234.5 as "$1,234.50" gives "1,234.50".
	// Unparseable input is formatted as 0, and isDwDf true returns the input unchanged.
	@Deprecated
	private String getMoneyFormatText(String columnValue, BOItemModel mdm, boolean isDwDf) {
		String value = columnValue;
		if (!isDwDf) {
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			String strValue = columnValue;
			if (strValue != null && strValue.trim().length() > 0) {
				double number = 0D;
				try {
					number = Double.parseDouble(columnValue);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				value = currencyFormat.format(number);
				if (value.indexOf("-") == 0) {
					value = "-" + value.substring(2, value.length());
				} else {
					value = value.substring(1, value.length());
				}
			}
		}
		return value;
	}

	// Same formatting, then uses the BO item's component setting. A setting containing CASCADE is
	// cut to its second ">"-separated part and written back into the item model. A non-empty
	// setting is parsed as JSON and returned with "value" added; otherwise the formatted string is
	// returned.
	private Object getMoneyFormatVal(String columnValue, BOItemModel mdm, boolean isDwDf) {
		String value = columnValue;
		if (!isDwDf) {
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			String strValue = columnValue;
			if (strValue != null && strValue.trim().length() > 0) {
				double number = 0D;
				try {
					number = Double.parseDouble(columnValue);
				} catch (Exception e) {
					e.printStackTrace();
				}
				value = currencyFormat.format(number);
				if (value.indexOf("-") == 0) {
					value = "-" + value.substring(2, value.length());
				} else {
					value = value.substring(1, value.length());
				}
			}
		}
		if (mdm.getComponentSetting().toUpperCase().indexOf("CASCADE") > -1) {
			mdm.setComponentSetting(mdm.getComponentSetting().split("\\>")[1]);
		} else {
			mdm.setComponentSetting(mdm.getComponentSetting());
		}
		String moneyType = (mdm.getComponentSetting() == null || mdm.getComponentSetting().trim().length() == 0) ? "" : mdm.getComponentSetting();
		if (value.length() > 0 && moneyType != null && moneyType.length() > 0) {
			JSONObject jo = JSONObject.parseObject(moneyType);
			jo.put("value", value);
			return jo;
		} else {
			columnValue = value;
			return columnValue;
		}
	}

	
	// Stores val under columnName + "showValue". A String containing AWS_OBJ_ is parsed as JSON
	// first.
	private void dataPutShowValue(ResponseObject data,String columnName,Object val){
		String valstr = "";
		if(val instanceof String ){
			valstr = (String) val;
		}
		if(valstr.indexOf("AWS_OBJ_") > -1){
			data.put(columnName+"showValue", JSONObject.parseObject(valstr));
		}else{
			data.put(columnName+"showValue", val);
		}
		
	}
	
    // Converts a cell value into the typed parameter JQueryParser binds. Numbers: empty becomes 0,
    // a value with a dot becomes a Double, otherwise a Long, e.g. "12.5" gives 12.5 and "7" gives
    // 7L. Text is passed unchanged. Dates of up to 10 characters are parsed as dates, with empty
    // kept as an empty string. Longer dates containing a space and a colon are parsed as
    // yyyy-MM-dd HH:mm:ss. Other values add nothing to the map.
    public void getSqlValue(String type,String value,String columnName,Map<String,Object> map){
    	if(type.equals("数值") || type.equals("NUMBER")){
    		if (UtilString.isEmpty(value))
                value = "0";
            if (value.indexOf(".") > -1){
            	map.put(columnName, (Double.parseDouble(value)));
            }else{
            	map.put(columnName, (Long.parseLong(value)));
            }
    	}else if(type.equals("文本") || type.equals("TEXT")){
    		map.put(columnName, value);
    	}else if(type.equals("日期") || type.equals("DATE")){
    		if(value.length() <= 10){
    			if(!value.equals("")){
    				map.put(columnName, UtilDate.parseTsFromDate(value));
    			}else{
    				map.put(columnName, "");
    			}
    		}else if(value.indexOf(" ")> -1 && value.indexOf(":") > -1){
    			map.put(columnName, UtilDate.parseTs(value, "yyyy-MM-dd HH:mm:ss"));
    		}
    	}
    }

    // Turns a stored value into display text. A non-empty value of an HTML editor item shows a
    // fixed "details" label. With a column display rule, the value is first formatted by ShowRule
    // using the BO type, or the column type when there is no BO item. A BO display value that
    // differs is then preferred, and otherwise the rule's own show value is returned. Without a
    // rule, the BO display value is returned, or the raw value when that is empty.
    public String getShowRuleValueToName(BOItemModel boItemModel, String columnName, String value, String processGroupId,DataView view) {
    	ProcessDefinition pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(view.getProcessGroupId());
    	String msgTitle =  ShowRule.makeMsgHead(pdf.getCategoryName(),
    			I18nRes.findValue("_bpm.platform","数据窗口"),
    			getConfigUtil().getAwsDwModel().getTitle().getLabel(),
    			view.getLabel());
        String showrule = "";
        String val = "";
        if (view != null) {
            HashMap columns = view.getDatagrid().getColumns();
            for (int i = 0; i < columns.size(); i++) {
                // Runtime columns are read under integer keys 0 to size-1, and the first whose
                // field matches supplies the rule.
                Column c = (Column) columns.get(i);
                if (c.getField().equals(columnName)) {
                    showrule = c.getShowRule();
                    break;
                }
            }
            if (!"".equals(value)&& boItemModel!=null && "AWSUI.HTMLEditor".equals(boItemModel.getComponentId())) {
                return I18nRes.findValue("_bpm.platform","详细信息");
            } else if (!showrule.equals("")) {
                ShowRule showRuleModel = new ShowRule(getContext(), appId);
                if (boItemModel == null) {
                    HashMap cs = view.getDatagrid().getColumns();
                    String type = "TEXT";
                    int size = cs.size();
                    for (int i = 0; i < size; i++) {
                        Column c = (Column) cs.get(i);
                        if (columnName.equals(c.getField())) {
                            type = c.getDataType();
                            break;
                        }
                    }
                    value = ShowRule.getColumnDfValue(view.getAppId(), msgTitle, getContext(), JSONObject.parseObject(showrule), value, type);
                } else {
                    value = ShowRule.getColumnDfValue(view.getAppId(), msgTitle, getContext(), JSONObject.parseObject(showrule), value, boItemModel.getColumnType());
                }
                if (boItemModel != null) {
                    val = FormEngineHelper.getInstance().getBoItemDisplayValue(getContext(),processGroupId, boItemModel, value);
                }
                if (!"".equals(val) && !val.equals(value)) {
                    return val;
                }
                val = showRuleModel.getColumnShowRuleValue(getContext(), JSONObject.parseObject(showrule), columnName, value, null);
                return val;
            } else {
                if (boItemModel != null) {
                    val = FormEngineHelper.getInstance().getBoItemDisplayValue(getContext(), processGroupId, boItemModel, value);
                }
                if("".equals(val)){
                	val = value;
                }
                return val;
            }
        }
        return val;
    }

    // Single-query variant used by updateData. It builds SELECT SUM(a) AS a, SUM(b) AS b over the
    // filtered query and takes the first row as totals, while page sums come from the client's
    // "sum" object. Example: countName "A,B" builds "SELECT ,SUM(A) AS A,SUM(B) AS B", and
    // replaceFirst removes the first comma. Values are formatted by display rule, as a currency
    // object, or with fixed decimals.
    private JSONObject sumDataByColumn(UserContext me, DataView view, String condition, final BOItemModel boim,JSONObject extendParam) {
    	final String countName = extendParam.getString("countName");
    	final JSONObject sumObj = JSONObject.parseObject(extendParam.getString("sum"));
    	ProcessDefinition pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(view.getProcessGroupId());
    	String msgTitle =  ShowRule.makeMsgHead(pdf.getCategoryName(),
    			I18nRes.findValue("_bpm.platform","数据窗口"),
    			getConfigUtil().getAwsDwModel().getTitle().getLabel(),
    			view.getLabel());
    	JSONObject mp = new JSONObject();
        String[] columnNames = countName.split(",");
        for (String columnName : columnNames) {
            if (!isViewColumn(view, columnName)) {
                return mp;
            }
        }
        DataSourceEngine dse = new DataSourceEngine();
        JSONObject cond = null;
        if (!UtilString.isEmpty(condition)) {
            cond = JSONObject.parseObject(condition);
        }
        String sqlc = getStatement(me, view, cond, dse);
        String as = "";
        String dbSupply = AWSServerConf.getDatabaseProvider();
        if(dbSupply.toLowerCase().equals("mysql") || dbSupply.toLowerCase().equals("sqlserver")|| dbSupply.toLowerCase().equals("sybase")){
        	as = "as t";
		}
        if(dbSupply.toLowerCase().equals("sqlserver") && sqlc.toUpperCase().indexOf("ORDER BY") != -1){
        	if(sqlc.toUpperCase().indexOf("ORDER BY") > -1){
        		sqlc = sqlc.substring(0,sqlc.toUpperCase().indexOf("ORDER BY")).trim();
        	}
		}
        Connection conn = null;
        conn = DBSql.open();
        try {
            String sumF = "SELECT ";
            for(String columnName : columnNames){
            	sumF += ","+"SUM(" + columnName + ") AS " + columnName;
            }
            String sqlcount = sumF.replaceFirst(",", "") + " FROM (" + sqlc + ") "+as;
            List<RowMap> lrm = DBSql.getMaps(conn, sqlcount, dse.getSqlParams());
            RowMap rm = lrm.get(0);
            for (String columnName : columnNames) {
            	String total= rm.getString(columnName);
                String sum = sumObj.getString(columnName);
                total = UtilString.isEmpty(total) ? "0" : total;
                sum = UtilString.isEmpty(sum) ? "0" : sum;
                JSONObject jo = new JSONObject();
                Column col = getConfigUtil().getColumnByField(view.getId(), columnName);
                if(!"".equals(col.getShowRule())){
                	JSONObject sr = JSONObject.parseObject(col.getShowRule());
                	jo.put("sum", ShowRule.getColumnDfValue(view.getAppId(), msgTitle, me, sr, sum, "NUMBER"));
                	jo.put("total", ShowRule.getColumnDfValue(view.getAppId(), msgTitle, me, sr, total, "NUMBER"));
                }else if(boim != null && boim.getComponentId().equals("AWSUI.Currency")){
                	jo.put("sum", getMoneyFormatVal(sum, boim, false));
                	jo.put("total", getMoneyFormatVal(total, boim, false));
                }else{
                	// Decimals come from the BO length after its comma, e.g. length "18,2" gives 2
                	// places. A length without a comma leaves the values unformatted.
                	int point = 0;
                	if(boim != null && boim.getLength().indexOf(",") > -1){
                		point = Integer.parseInt(boim.getLength().substring(boim.getLength().indexOf(",") + 1, boim.getLength().length()));
                	}
                	jo.put("sum",  point > 0 ? UtilNumber.fixPoint(sum,point) : sum);
                	jo.put("total",point > 0 ? UtilNumber.fixPoint(total,point) : total);
                }
                mp.put(columnName, jo);
            }
        } catch (Exception e) {
        	e.printStackTrace(System.err);
        	return mp;
        } finally {
            DBSql.close(conn);
        }
        return mp;
	}
    
    // True when any grid column's field equals the name exactly. Sum requests check every name
    // this way before the names are concatenated into SQL.
    private boolean isViewColumn(DataView view, String columnName) {
        HashMap columns = view.getDatagrid().getColumns();
        for (Object o : columns.values()) {
            Column c = (Column) o;
            if (c != null && c.getField() != null && c.getField().equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    // Rebuilds the grid's query with the user's search conditions. The view category class
    // supplies the SQL, and only the part before "!sql_count!" is used. BO sources append the
    // where clause, while other sources replace the "???" marker with it. A non-blank extend SQL
    // is evaluated as an @-script and appended as " and (...)". An empty string is returned when
    // the category class cannot be obtained. dse collects the bind parameters the callers pass to
    // DBSql.
    private String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
        AbstractDataGrid datagrid = view.getDatagrid();
        String implClassName = view.getImplClassName();
        IDataViewCategory vc = null;
        vc = DataWindowUtil.getViewCategoryInstance(implClassName);
        if (vc == null) {
            return "";
        }
        StringBuffer sql = new StringBuffer();
        HashMap cols = datagrid.getColumns();
        String statements = vc.getViewSQL(view);
        String whereStr = dse.getSQLWhereConditionAll(me, cols, condition,view);
        boolean isBo =  view.getDatagrid().getDataSource().indexOf("bo:") == 0;
        // 只取计数语句之前的查询部分
        String[] statementArray = statements.split("!sql_count!");
        String statement = statementArray[0];
        if (isBo) {
            sql.append(statement);
            sql.append(whereStr);
        } else {
            sql.append(statement.replaceAll("\\u003F\\u003F\\u003F", whereStr));
        }
        /** 增加扩展条件 **/
        String extendsql = datagrid.getExtendSql();
        if (!extendsql.trim().equals("")) {
            new FormEngine(me);
            sql.append(" and (").append(SDK.getRuleAPI().executeAtScript(extendsql, me) + ") ");
        }
        return sql.toString();
    }
    
    /** 
     * 打开动态规则设置窗口
     */
    public String openDynamicRule(String dwViewId){
    	// Passes the stored dynamic rule, escaped, to the template.
    	Map<String, Object> macroLibraries = new HashMap<String, Object>();
    	getConfigUtil();
    	DWModel dw = getConfigUtil().getAwsDwModel();
   	    DataGridModel dg = dw.getViewById(dwViewId).getDatagrid();
   	    macroLibraries.put("sid", getContext().getSessionId());
   	    macroLibraries.put("dynamicrule",JavascriptEscape.escape(dg.getDynamicRule()));	
   	    return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.dynamicrule.htm", macroLibraries);
    }

    /** 
     * 保存动态规则
     */
    public String saveDynamicRule(String rule,String dwViewId){
    	// Stores the posted rule unescaped, which reverses the escaping done by openDynamicRule,
    	// and saves the model.
    	ResponseObject ro = ResponseObject.newOkResponse();
    	DWModel dw = getConfigUtil().getAwsDwModel();
   	    DataGridModel dg = dw.getViewById(dwViewId).getDatagrid();
   	    dg.setDynamicRule(JavascriptEscape.unescape(rule));
        getConfigUtil().saveOrUpdateModel(dw);
        return ro.toString();
    }
}
