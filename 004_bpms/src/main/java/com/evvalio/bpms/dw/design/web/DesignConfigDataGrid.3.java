package com.evvalio.bpms.dw.design.web;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.global.GlobalBehavior;
import com.evvalio.bpms.dw.exec.config.global.GlobalTemplate;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesignConfigDataGrid extends DesignConfig {
	String _sid;
	String processGroupId;
	UserContext _user;
	/**
	 * 生成数据表格设置页面
	 */
	private String getDataGridSettingWeb(DataView view,ConfigUtil cu){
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
		// An empty behavior config falls back to the referenced behavior id. Both forms are parsed
		// the same way below.
		String behaviorConfig = UtilString.isEmpty(dataGrid.getBehaviorConfig())?dataGrid.getRefBehaviorId():dataGrid.getBehaviorConfig();
		int engineType= ProcessDefCache.getInstance().getEngineType(processGroupId);		
		// The data source is stored as "type:value". A null or blank value keeps the BO default
		// with both value fields empty.
		if(dataGrid.getDataSource()!=null && dataGrid.getDataSource().trim().length()>0){
			String datasource = dataGrid.getDataSource();
			String dsType = DataWindowUtil.getDataSourceType(datasource);
			// The SQL check ignores case. It switches the page to the SQL panel and hides the BO
			// panel.
			if(datasource.toLowerCase().startsWith("sql")){
				sqlDisplayNone = "" ;
				boDisplayNone = "none";
				// Drops the type plus its colon, so a three-letter type removes the first four
				// characters. This assumes the stored string begins with exactly the type that
				// getDataSourceType returned.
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
		// Zero or a negative page size keeps the default of 15.
		if(dataGrid.getPageSize()>0){
			pageSize=String.valueOf(dataGrid.getPageSize());
		}
		
		unitsBuffer.append("<select style=\"width:75px;min-width:65px\" class=\"awsui-select\" id=\"units\" name=\"units\">");
		// Splits the stored width into a number and a unit for the select. For example "40px"
		// gives "40" with px selected, and "30%" gives "30" with % selected. A value with no unit
		// is kept as it is, with px selected.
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
		

		behaviorBuffer.append("<option  value='' >"+I18nRes.findValue("_bpm.platform", "请选择")+"</option>");
		String behaviorId = "";
		String behaviorTarget = dataGrid.getBehaviorTarget();
		// A config without "|" is read as escaped JSON. A target found in that JSON overrides the
		// grid's own behavior target. A pipe-separated config only supplies a behavior id, taken
		// from its first segment.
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
		
		HashMap behavior = DWGlobalConfigCache.getModel().getBehaviors();
		if(behavior!=null && behavior.size()>0){
			Object[] keys = behavior.keySet().toArray();
			// Sorting the keys keeps the option order stable between page loads.
			Arrays.sort(keys);
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i].toString();
				GlobalBehavior tmpBehavior =(GlobalBehavior)behavior.get(key);
				// "openmodifyform" is offered only when the engine type is non-zero.
				if(tmpBehavior!=null && (engineType!=0 || !tmpBehavior.getId().equals("openmodifyform") )){
					behaviorBuffer.append("<option ").append(tmpBehavior.getId().equals(behaviorId)?"selected":"")
								  .append(" value='").append(tmpBehavior.getId()).append("' >")
								  .append(I18nRes.findValue( "_bpm.platform", tmpBehavior.getName()))
								  .append("</option>");
				}
			}
		}
		HashMap extendBehavior = getConfigUtil().getUserExtendBehaviors();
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
		// Each row holds an option value at [0] and an i18n label key at [1].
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
		// LayoutC and the listed task and history views hide the SQL tab.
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
		HashMap lcList = s.getLikeConditions();
		StringBuffer lcSb = new StringBuffer();
		// Like conditions are fetched by integer key from 0 to size-1. Their fields are joined as
		// a quoted list with a trailing comma, for example 'A','B',.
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
			
			// Scope segments are numbered from 1, as "_1{...}1_", "_2{...}2_" and so on. Reading
			// stops at the first empty segment, so a gap in the numbering ends the scan.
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
				// This duplicate check is a substring test on the whole list, so a key contained
				// in a name already listed is not added.
				if (lcSb.indexOf(key) == -1)
					lcSb.append("'").append(key).append("',");
			}
		}
		// Offers 0 plus one option per visible column, counted from the view model rather than the
		// grid. For example, five columns with two hidden give options 0 to 3.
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
		
		// This sets localized names directly on the cached template objects before they are
		// serialized to JSON.
		HashMap templates = DWGlobalConfigCache.getTemplate();
		for (Object obj : templates.values()) {
			for(GlobalTemplate g:(List<GlobalTemplate>) obj){
				g.setI18NName(I18nRes.findValue( "_bpm.platform", g.getName()));
			}
		}
		String saveButton = "";
		String btnStyle = "";
		// Only users with more than read-only app access get the save button. Everyone else gets a
		// hidden style instead.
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
		// An empty string shows the import control. "none;" hides it.
		macroLibraries.put("hasDBImp", DataWindowUtil.hasDBImp(_user, dataGrid.getDataSource())?"":"none;");
		macroLibraries.put("isHideOrder", dataGrid.getOrderGroups().size() > 0);
		macroLibraries.put("dwType",cu.getAwsDwModel().getDwType());
		macroLibraries.put("dwReportType", view.getDwReportType());
		macroLibraries.put("dwShowType", "");
		macroLibraries.put("reportShowType", "none");
		macroLibraries.put("dataParams", view.getDataParams());
		macroLibraries.put("isHighSecurity", HighSecurity.isSecurityLevel());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.datagrid.htm", macroLibraries);
	}
	
	/**
	 * Passes no category, and -1 for both dwType and dwReportType, to the full overload.
	 */
	public String saveSetting(String dwViewId,DataGrid tempDataGrid,String columns,Map mapContents){
		return saveSetting(dwViewId, tempDataGrid, columns, null, -1, -1, mapContents);
	}
	
	/**
	 * Passes null for the content map to the full overload.
	 */
	public String saveSetting(String dwViewId,DataGrid tempDataGrid,String columns,String categoryName,int dwType,int dwReportType){
		return saveSetting(dwViewId, tempDataGrid, columns, categoryName, dwType, dwReportType,null);
	}
}
