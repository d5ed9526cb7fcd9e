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

public class DesignConfigDataGrid extends DesignConfig {

	String _sid;
	String processGroupId;
	UserContext _user;

	public DesignConfigDataGrid(UserContext user, String appId, String processGroupName, String processGroupId) {
		super(user, appId, processGroupName, processGroupId);
		_user = user;
		_sid = "<input type=hidden name=sid id=sid value="
				+ user.getSessionId()
				+ " />\n";
		this.processGroupId = processGroupId;
	}
	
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
				// This looks up the entry stored under key 0, not the first in iteration order.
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
	
	private String getCommonGridSettingWeb(DataView view, ConfigUtil cu){
		// Report type 1 starts with the SQL panel shown. A source beginning with "sql" switches to
		// the SQL panel whatever the report type.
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
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		if (dataGrid.getDataSource() != null && dataGrid.getDataSource().trim().length() > 0) {
			String datasource = dataGrid.getDataSource();
			String dsType = DataWindowUtil.getDataSourceType(datasource);
			if (datasource.toLowerCase().startsWith("sql")) {
				sqlDisplayNone = "";
				boDisplayNone = "none";
				// Stored sources have the form "<type>:<value>", and the type prefix plus colon is
				// cut off. For example, type "bo" with source "bo:X" gives "X". The "sql" check
				// ignores case, but the cut uses the length of dsType.
				dataSourceSqlValue = datasource.substring(
						(dsType + ":").length(), datasource.length());
			} else {
				// The SQL reference is only built for non-SQL sources, so it stays empty for SQL.
				sqlReference = DataWindowUtil.getDataWindowSql(getContext(), super.appId, view);
				dataSourceBoValue = datasource.substring((dsType + ":").length(),datasource.length());
			}
			dataSourceTypeBuffer.append(dsType);
		} else {
			// A blank or missing source falls back to "bo", with both source values left empty.
			dataSourceTypeBuffer.append("bo");
		}
		// The default of 15 is kept unless a positive size is configured.
		if (dataGrid.getPageSize() > 0)
		{
			pageSize = String.valueOf(dataGrid.getPageSize());
		}
		
		unitsBuffer.append("<select style=\"width:75px;min-width:65px\" class=\"awsui-select\" id=\"units\" name=\"units\">");
		// The width is split into number and unit. "40px" gives "40" with px selected, and "20%"
		// gives "20" with % selected. Any other value, such as a bare "40", is reset to 40 px.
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

		String behaviorConfig = dataGrid.getRefBehaviorId();
		String behaviorId = behaviorConfig;
		// A non-empty config without "|" is escaped JSON; its "behavior" key gives the id, and
		// without that key the whole string stays the id. Otherwise the id is the part before the
		// first "|".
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
		HashMap extendBehavior = getConfigUtil().getUserExtendBehaviors();
		if (extendBehavior.size() > 0) {
			Object[] keys = extendBehavior.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				// Entries are fetched by Integer index, not by the collected keys, so behaviors
				// must be stored under keys 0..size-1. Any index without an entry is skipped.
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
		
		// Each row is a pair of stored value and display label. A row is selected when its value
		// equals the grid's behavior target.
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
		String layout = view.getLayout().getClassName();
		// The raw SQL section is hidden if the layout is LayoutC or the view is one of the listed
		// system views. Either condition alone is enough.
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
		// Like conditions are also read by Integer index 0..size-1. The result is a quoted list
		// with a trailing comma, for example 'A','B',.
		for(int i=0; i<lcList.size(); i++){
			LikeCondition lc = (LikeCondition)lcList.get(i);
			lcSb.append("'").append(lc.getField()).append("',");
		}

	 	
		//取出隐藏条件范围中的查询条件字段
 		HashMap cList = s.getConditions();
 		int i=0;
 		while(i<cList.size()){
 			Condition c = (Condition)cList.get(i);
 			UtilString us = new UtilString(c.getScope());
 			String r,segament,key,dt,ct,cv,con;
 			segament=r=con=key=dt=ct=cv="";
 			int j =0;
 			// The scope holds numbered segments _1{...}1_, _2{...}2_ and so on. The loop stops at
 			// the first missing or blank segment, so the numbering must run on without gaps. The
 			// field name sits between _F{ and }F_.
 			while(!(segament=us.matchValue("_"+(j+1)+"{", "}"+(j+1)+"_")).trim().equals("")){//取出条件范围中的查询条件
 				UtilString s1 = new UtilString(segament);
 				key = s1.matchValue("_F{", "}F_");
 				// One leading underscore is dropped before the key is added to the list.
 				if(key.startsWith("_")){//去掉前导下划线
 					key = key.substring(1);
 				}
 				if(lcSb.indexOf(key) == -1){
 					lcSb.append("'").append(key).append("',");
 				}
 				j++;
 			}
 			i++;
 		}
 		
		// Value 0 means no columns are frozen. Option N counts only visible columns, so hidden
		// columns never shift the numbering.
		StringBuffer freezeCols = new StringBuffer("<option value='0'>" + I18nRes.findValue("_bpm.platform",  "不执行列锁")+"</option>");
		List<ColumnModel> column = cu.getViewModelById(view.getId()).getDatagrid().getColumn();
		int freezeNum = 1;
		for(ColumnModel cm : column){
			if(cm.isIshidden()){//隐藏列不显示
				continue;
			}
			freezeCols.append("<option "+ (dataGrid.getFreezeCols()==freezeNum?"selected":"") + " value='" + freezeNum + "'>" + I18nRes.findValue("_bpm.platform", "锁定前") +freezeNum +I18nRes.findValue("_bpm.platform",  "列")  +"</option>");
			freezeNum ++;
		}
		
		// Merge options beyond "0" are only offered when a report setting exists.
		StringBuffer mergeRowHtml = new StringBuffer("<option value='0'>"+I18nRes.findValue("_bpm.platform",  "不合并")+"</option>");
		String color = "green";
		String tableAlign = "left";
		String tableWidth = "";
		String scheme = "normal";
		if(!UtilString.isEmpty(view.getReportSetting())){
			// The report setting is stored as escaped JSON. Each missing key keeps its default:
			// green, normal, left, and an empty width.
			String set = JavascriptEscape.unescape(view.getReportSetting());
			JSONObject jo = JSONObject.parseObject(set);
			// A missing mergeRows counts as 0, so the "do not merge" option stays selected.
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
		JSONArray mappingSource = new JSONArray();						
		HashMap likeConditions = view.getSearcher().getLikeConditions();			
		for (int i1 = 0;i1 < likeConditions.size(); i1++) {
			LikeCondition likeCondition = (LikeCondition)likeConditions.get(i1);
			JSONObject item = new JSONObject();
			// The mapping id joins field and condition id inside #[...]. For example, field NAME
			// with id 3 gives #[NAME3].
			item.put("id", "#["+likeCondition.getField()+likeCondition.getId()+"]");
			item.put("text", likeCondition.getLabel()+"("+I18nRes.findValue("_bpm.platform", "条件查询")+")");
			mappingSource.add(item);
		}
		
		// The JSON is escaped before it goes into the dialog template.
		actionMap.put("mappingSource", JavascriptEscape.escape(mappingSource.toString()));
		String categoryOption = DesignConfigBase.getCategoryOptionByApp(super.getContext(), appId, cu.getViewModelById(view.getId()));
		actionMap.put("categoryOption", categoryOption);
		JSONObject source = getActionFormSource(appId);
		actionMap.put("formSource", source.getString("form"));
		actionMap.put("boSource", source.getString("bo"));
		actionMap.put("behavior", behaviorBuffer.toString());
		macroLibraries.put("columnActionDialog", HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.action.htm", actionMap));
		
		String saveBtn = "";
		String hasDBImp = "";
		// The save button and the DB import flag are only set for users with more than read-only
		// authority on the app.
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
		macroLibraries.put("dataGridBehavior", getBehaviorJsonData(view.getCategory(),engineType));
		macroLibraries.put("dataGridBehaviorTarget", getBehaviorTargetJsonData());
		macroLibraries.put("units", unitsBuffer.toString());	
		macroLibraries.put("sqlTextArea", DataWindowUtil.getRawSQL(dataSourceSqlValue));
		macroLibraries.put("countSql", dataGrid.getCountSql());
		macroLibraries.put("whereSqlTextArea", DataWindowUtil.getRawSQL(extendsql));
		macroLibraries.put("dataSourceValue", dataSourceBoValue);
		macroLibraries.put("sqlDatasource", getSelectList(
				dataSourceSqlValue, sqlDisplayNone));
		macroLibraries.put("boDisplayNone", boDisplayNone);
		macroLibraries.put("sqlDisplayNone", sqlDisplayNone);
		StringBuilder dataBaseConn = new StringBuilder();
		appendCCOption(dataBaseConn, (dataGrid.getDataBaseConn()), appId, getContext().getUID());
		macroLibraries.put("dataBaseConn", dataBaseConn);
		macroLibraries.put("sqlReference", sqlReference);
		macroLibraries.put("behaviorConfig", dataGrid.getRefBehaviorId());
		macroLibraries.put("sqlTypeDisplay", sqlTypeDisplay);
		macroLibraries.put("LCList", lcSb.toString());
		macroLibraries.put("engineType", engineType);
		// This is true whenever the grid has at least one order group.
		macroLibraries.put("isHideOrder", dataGrid.getOrderGroups().size()>0);
		macroLibraries.put("dwType", cu.getAwsDwModel().getDwType());
		macroLibraries.put("dwReportType", view.getDwReportType());
		macroLibraries.put("hidden", "none");
		macroLibraries.put("isHighSecurity", HighSecurity.isSecurityLevel());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.report.common.htm", macroLibraries);
	}
	
	
}
