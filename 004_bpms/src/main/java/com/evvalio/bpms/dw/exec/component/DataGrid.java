/*
 * Renders a data grid as an HTML fragment: a container div and several inline script blocks that
 * configure and start a client-side grid widget. toString drives everything, filling four buffers
 * in turn: behavior functions and the customScriptEvents object, the gridobj options, the column
 * model, and the data model with its event bindings. It joins them in that order, so the functions
 * exist before the grid is created. Row and column behaviors are text templates whose $[...]
 * placeholders getBehaviorCall turns into JavaScript variables read from row data.
 * initBehaviorTarget must run first, because the popup size, title and mask values it puts into
 * getTargetParams are read later by getBehaviorCall and getTitle.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.cache.DWUserProfileCache;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.config.global.GlobalBehavior;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataGrid extends AbstractDataGrid
{
	
	public DataGrid(UserContext me) {
    	super(me);
    }
	
	@Override
	public String toString()
	{
		// Fires the customize event before any state is read, so listeners can change visibility,
		// data source or columns first.
		DataWindowEvent.executeCustomizeComponentEvent(me, this);
		DataWindow dw = super.getDw();
		if(!getIsShow()){
			// A hidden grid or a missing data source returns a localized info page and never
			// builds any script.
			return getPage(I18nRes.findValue("_bpm.portal","无法显示"), I18nRes.findValue("_bpm.portal","对不起该数据列表被隐藏无法显示"),"info");
		}
		if("".equals(this.getDataSource()))
			return getPage(I18nRes.findValue("_bpm.portal","数据源不存在"), I18nRes.findValue("_bpm.portal","请确认是否配置数据源"),"info");

		DataView dataview = dw.getViewById(this.getDwViewId());
		
		String className = dataview.getLayout().getClassName();
		
		// The grid buffer is emitted last. It holds the container div, the data model and the
		// event bindings, and it opens the script block that is closed near the end of this
		// method.
		StringBuffer grid = new StringBuffer();
		
		String gridId = "aws_grid_"+this.getId();

		grid.append("<div id=\"").append(gridId).append("\"");
		
		grid.append(" style='margin: 6px 0px 0px 8px;border-radius: 3px;'></div>\n");
		grid.append("<script type=\"text/javascript\">").append("\n");

		// The gridOpt buffer opens its own script block, which stays open until gridlayout appends
		// the column model and closes it.
		StringBuffer gridOpt = new StringBuffer();
		gridOpt.append("<script type=\"text/javascript\">").append("\n");
		// identifier and datass are filled later by the getData callback; datass is what the
		// summary row renders.
		grid.append("var identifier,datass;\n");
		gridOpt.append("var gridobj = { ");
		// dwType 2 lets the grid size itself; any other type uses a fixed width and a height of
		// the window height minus 124 pixels.
		if (dw.getDwType() == 2) {
			gridOpt.append("flexWidth: true,");
			gridOpt.append("flexHeight: true,");
		}
		else
		{
			gridOpt.append("width: \"99.1%\",");
			gridOpt.append("height: $(window).height()-124,");
		}
		
		gridOpt.append("sortable: true,");
		gridOpt.append("topVisible: false,");
		//开启编辑模式
		gridOpt.append("editable:true,");
		//是否选中一行
		if (!getIsMultiple()) {
			// Without multiple selection the grid is restricted to single-row selection.
			gridOpt.append("selectionModel:{mode:'single'},");
		}
		gridOpt.append("editModel: {clicksToEdit:1,saveKey:'13'},");
		
		//记录序号
		if (getIsShowNumbercol()) {
			gridOpt.append("numberCell: true,");
			gridOpt.append("numberCellTotal : ").append(isNumberCellTotal()).append(",");
			if (!"".equals(getShowNumberColWidth().trim())) {
				// The configured width may carry a px suffix, which is stripped so it is emitted
				// as a bare number, for example "40px" becomes 40.
				gridOpt.append("numberCellWidth: ").append(getShowNumberColWidth().replace("px", "")).append(",");
			}
		}else
		{
			gridOpt.append("numberCell: false,");
		}
		
		//换行
		gridOpt.append("wrap:" + this.isWrap() + ",");
		
		gridOpt.append("nowrapTitle:" + this.isNowrapTitle() + ",");
		
		gridOpt.append("scrollModel:{horizontal:true,vertical:true} ,");
		
		// The gridlayout buffer holds the toolbar and the colModel array literal and closes the
		// gridOpt script block.
		StringBuffer gridlayout = new StringBuffer();
		
		//ToolbarJSON
		if(this.getToolbarJSON() != null){
			gridlayout.append("\n gridobj.toolbar = ").append(this.getToolbarJSON().toJSONString()+"\n");
		}
		gridlayout.append("gridobj.colModel").append(" = [").append("\n");

		// ------------------------------列名-------------------------------------
		
		String dsType = DataWindowUtil.getDataSourceType(dataview.getDatagrid().getDataSource());
		// Any data source type other than bo marks the view as not bo, and global behaviors then
		// render as a noSupport2() call.
		boolean notBo = false;
		if(!dsType.equals("bo")){
			notBo = true;
		}
		String gridBehaviorCall = "";
		String gridBehaviorScript = "";
		String gridBehaviorTarget = "";
		
		String colBehaviorCall = "";
		String colBehaviorScript = "";
		String colBehaviorTarget = "";
		
		//基于Grid
		initBehaviorTarget(getRefBehaviorId());
		GlobalBehavior gb = DWGlobalConfigCache.getModel().getBehaviorById(getTargetParams().get("behavior"));
		UserExtendBehavior ueb = DataWindowUtil.getUserExtendBehaviorById(
				dw.getUserExtendBehaviors(),getTargetParams().get("behavior"));
		// Tracks which user-extended behavior ids already had script emitted: "1" means the column
		// behavior script was written, "2" means a refConfig entry was written for button use.
		Map<String,String> ColRefBehaviorIdMap = new HashMap<String,String>();
		
		// A global behavior takes precedence over a user-extended one with the same id; if neither
		// exists the call is empty.
		gridBehaviorCall = gb != null ? (notBo ? "noSupport2()" : gb.getTemplateCall()) : ueb!=null ? ueb.getTemplateCall():"";
		gridBehaviorScript = gb != null ? gb.getTemplateScript() : (ueb!=null ? ueb.getTemplateScript() :"");
		gridBehaviorTarget = getBehaviorTarget().trim();
		//如果Grid的行为本身带有onclick 行为
		//重绘 onclick 行为 
		String colBehaviorCallFunction = getBehaviorCall(gridBehaviorCall,gridBehaviorTarget,true);
		String colBehaviorFunction = getBehaviorScript(gridBehaviorScript);
		
		//保存解析后的function用来实现动态引用
		Map<String,DVScript> formatterFunctionJsMap = new HashMap<String,DVScript>() ;
		List<String> dbclicklist = new ArrayList<String>();
		boolean isRowOndblclick = false;
		StringBuffer formatterFunctionJs = new StringBuffer();
		formatterFunctionJs.append("<script type=\"text/javascript\">").append("\n");
		
		//如果Grid的行为本身带有onclick 行为
		//重绘 onclick 行为 
		if(gridBehaviorCall.indexOf("onclick=") == 0)
		{
			formatterFunctionJs.append(colBehaviorFunction);
			DVScript dvscript = new DVScript();
			dvscript.setFunctionBody(colBehaviorCallFunction);
			formatterFunctionJsMap.put("rowScriptFunction", dvscript);
		}
		//如果Grid的行为本身带有ondblclick 行为
		//重绘 ondblclick 行为 
		else if(gridBehaviorCall.indexOf("ondblclick=") == 0)
		{
			// For a double-click row behavior the trigger prefix is removed, and dbClickToString
			// later inlines the body into the cellDblClick handler.
			isRowOndblclick = true;
			formatterFunctionJs.append(colBehaviorFunction);
			colBehaviorCallFunction = colBehaviorCallFunction.replace("ondblclick=", "");
		}else if(!"".equals(colBehaviorCallFunction)){
			DVScript dvscript = new DVScript();
			dvscript.setFunctionBody(colBehaviorCallFunction);
			formatterFunctionJsMap.put("rowScriptFunction", dvscript);
		}
		
		// User profile settings are applied to the columns before they are sorted, so per-user
		// visibility and order take effect in this render.
		DWUserProfileCache.setUserConfigToColumn(me.getUID(), this.getDwViewId(), this.getColumns(), dataview.getDatagrid().isCustomSet());
		Map.Entry [] set = this.sortHashMap(this.getColumns());
		Map<String,Column> countFieldMap = new HashMap<String,Column>();
		
		StringBuffer customShowRule = new StringBuffer();
		StringBuffer customShowUpRule = new StringBuffer();
		// totalKeyIndex counts only columns that are not skipped, so the summary keys are
		// positions among rendered columns.
		int totalKeyIndex = 0;
		int countColumnShow = 0;
		boolean isNeedEdit = false;

		StringBuffer columnStr = new StringBuffer();
		String nullHeader = I18nRes.findValue("_bpm.portal","此字段无权访问或未配置");
		String nullHeaderStr = "{title:\""+nullHeader+"\",width:90,editable: false, hidden:true, align:'center',cellStyles: 'text-align:left;color:black;font-size:12px;'}";
		String djHeader = this.getMultiHeaderBase();
		if(isMultiHeader())
		{
			djHeader = djHeader.replaceAll("(^\\[)|(\\]$)","");
			djHeader = djHeader + ",";
		}

		for (int i = 0; i < set.length; i++) {
			Column c =  (Column) set[i].getValue();
			
			//最终隐藏并且用户没设置 继续还是隐藏
			if(isFinalHideAndPublicSet(c)){
				continue;
			}
			
			// 如果容器没有行为，从第一列中取
			if ("".equals(gridBehaviorTarget)
					&& !"".equals(c.getColBehaviorTarget())) {
				this.setBehaviorTarget(c.getColBehaviorTarget());
			}
			countColumnShow++;
			// 如果有汇总字段记录一下
			if (c.isCount()) {
				// Summary columns are keyed by their position as a string, for example "0" for the
				// first rendered column; countToStringNew reads these keys back.
				countFieldMap.put(totalKeyIndex + "", c);
			}
			totalKeyIndex++;
			
			// ----列是否可以编辑--------------
			boolean thisColumnIsNeedEdit = false;
			String showUpRule = c.getShowUpRule();
			// showUpRule is JSON; a type that does not start with "rd" makes the column editable
			// and turns on the edit event bindings for the whole grid.
			if(!"".equals(showUpRule)){
				JSONObject j = JSONObject.parseObject(showUpRule);
				if(!j.getString("type").startsWith("rd")){// 如果不是只读
					isNeedEdit = true;
					thisColumnIsNeedEdit = true;
					JSONObject cmconfig = j.getJSONObject("cmconfig");
					if(null != cmconfig){
						String func = DataWindowUtil.jsonNullDef(cmconfig, "func", "");
						customShowUpRule.append(JavascriptEscape.unescape(func));
					}
				}
			}
			
			if(c == null) continue;
			
			//如果此列可被编辑 行行为不生效
			if(!thisColumnIsNeedEdit)//---------列事件------------------------
			{
				gb = DWGlobalConfigCache.getModel().getBehaviorById(c.getColRefBehaviorId());
				ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(),c.getColRefBehaviorId());
				
				colBehaviorCall = gb != null ? (notBo ? "noSupport2()" : gb.getTemplateCall()) : ueb!=null ? ueb.getTemplateCall():"";
				colBehaviorScript = gb != null ? gb.getTemplateScript() : (ueb!=null ? ueb.getTemplateScript() :"");
				colBehaviorTarget = c.getColBehaviorTarget().trim();
				
				getColumnBehaviorFunction(c,colBehaviorCall,colBehaviorScript,colBehaviorTarget,formatterFunctionJsMap,dbclicklist);
				
				// A user-extended column behavior script is written only once per behavior id,
				// however many columns share it.
				if(ueb!=null && ColRefBehaviorIdMap.get(c.getColRefBehaviorId())==null){
					formatterFunctionJs.append(this.getBehaviorScript(colBehaviorScript));
					ColRefBehaviorIdMap.put(c.getColRefBehaviorId(),"1");
				}
			}
			//---------行事件------------------------
			if("".equals(c.getBgColor())){
				//行双击
				if(isRowOndblclick && !thisColumnIsNeedEdit){
					c.setBgColor("#FEFFE7");
				}
			}
			
			// showRule is JSON: cmconfig.func is extra script appended after the grid is built,
			// and uiconfig describes cell UI such as buttons.
			String showRule = c.getShowRule();
			if(!"".equals(showRule))
			{
				JSONObject j = JSONObject.parseObject(showRule);
				JSONObject cmconfig = j.getJSONObject("cmconfig");
				if(null != cmconfig){
					String func = DataWindowUtil.jsonNullDef(cmconfig, "func", "");
					customShowRule.append(JavascriptEscape.unescape(func));
				}
				JSONObject uiconfig = j.getJSONObject("uiconfig");
				if(null != uiconfig){
					switch (DataWindowUtil.jsonNullDef(uiconfig, "uitype")) {
					case "buttons":
						JSONArray buttons = uiconfig.getJSONArray("buttons");
						for(int k =0 ; k < buttons.size(); k ++){
							String refId = DataWindowUtil.jsonNullDef(buttons.getJSONObject(k), "reffun");
							// A button behavior not seen before gets both its script and a
							// refConfig entry holding its call text.
							if(ColRefBehaviorIdMap.get(refId) == null){
								//全新的行为实现 ColRefBehaviorIdMap refId 赋值 2
								ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(),refId);
								if(ueb != null ){
									formatterFunctionJs.append(this.getBehaviorScript(ueb.getTemplateScript()));
									formatterFunctionJs.append("refConfig."+ refId + "=\"" + ueb.getTemplateCall()+"\";\n");
									ColRefBehaviorIdMap.put(refId,"2");
								}
							}else if("1".equals(ColRefBehaviorIdMap.get(refId))){
								//全新的行为实现 ColRefBehaviorIdMap refId 赋值 2
								ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(),refId);
								if(ueb != null ){
									formatterFunctionJs.append("refConfig."+ refId + "=\""+ueb.getTemplateCall().replace("onclick=", "").replace("ondblclick=", "")+"\";\n");
									ColRefBehaviorIdMap.put(refId,"2");
								}
							}

						}
						break;
					default:
						break;
					}
				}
			}
			String ctoStr = c.toString();
			// In multi-header mode a quoted "<#FIELD>" placeholder in the header template is
			// replaced by the column definition without its trailing comma; columns with no
			// placeholder are appended after the template.
			if(isMultiHeader()){
				if(djHeader.indexOf("\"<#"+c.getField()+">\"") >-1){
					djHeader = djHeader.replaceAll("\"<#"+c.getField()+">\"", ctoStr.replaceAll(",$", ""));
				}else{
					djHeader = djHeader + ctoStr;
				}
			}else{
				columnStr.append(ctoStr);
			}
		}
		
		if(isMultiHeader()){
			// Placeholders left over after all columns are processed become hidden columns
			// carrying a localized title, so the header structure still holds.
			djHeader = djHeader.replaceAll("\"<#.*?>\"", nullHeaderStr);
			columnStr.append(djHeader);
		}
		
		// The checkbox column, when present, comes before all data columns, and its width depends
		// on whether any summary column exists.
		gridlayout.append(this.checkBoxColumnJs(dataview, (countFieldMap.size() != 0)).append(columnStr));
		int freeze = this.getUserProFreezeCols();
		// The freeze count is capped below the number of shown columns: freeze 3 with 5 shown
		// columns gives 3, while freeze 3 with 2 shown columns gives 1.
		int freezeFinal = this.listShowColumns.size() > freeze ? freeze :this.listShowColumns.size() - 1;
		//如果没有选择框
		if(className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC") || !this.isShowCheckBox() || dw.getDwType() == 2)
		{
			gridOpt.append("freezeCols:" + freezeFinal);
		} else {
			// With a checkbox column, one more column is frozen so the checkbox stays fixed along
			// with the user's frozen columns.
			gridOpt.append("freezeCols: " + (freezeFinal+1));
		}
		gridOpt.append("};");		
		
		// These empty-column checks run after the buffers are built, but they return only the info
		// page, so the buffers are discarded.
		if(set.length <1)
		{
			return getPage(I18nRes.findValue("_bpm.portal","数据源没有列表字段信息"), I18nRes.findValue("_bpm.portal","请检查数据源配置信息"),"info");
		}
		
		if(countColumnShow == 0)
		{
			return getPage(I18nRes.findValue("_bpm.portal","数据源列表字段无法显示"), I18nRes.findValue("_bpm.portal","列表字段被隐藏或无权限"),"info");
		}
		// The last column definition may end with a comma and newline, which is cut so the array
		// literal closes cleanly.
		if(gridlayout.toString().endsWith(",\n")){
			gridlayout.setLength(gridlayout.length() -",\n".length());
		}
		
		gridlayout.append("\n");
		gridlayout.append("];\n");
		// The colModel is kept as defined, while columnModel is rebuilt client-side by
		// getAllcolumnModel for the header options.
		gridlayout.append("gridobj.columnModel = [];   \n getAllcolumnModel();\n");//表头自定义选项
		
		gridlayout.append("</script>\n");
		
		// Each collected behavior function becomes a member of customScriptEvents, which column
		// formatters and the double-click handler call by name.
		formatterFunctionJs.append(this.applyToJavaScript(formatterFunctionJsMap));
		
		formatterFunctionJs.append("</script>\n");
		
		//------------------------------数据-------------------------------------

		grid.append("gridobj.dataModel = {").append("\n");
		grid.append("location: 'remote',\n");
		grid.append("sorting: 'local',\n");
		grid.append("paging: 'remote',\n");
		grid.append("dataType : 'JSON',\n");
		grid.append("method : 'POST',\n");
		grid.append("curPage: 1, \n");
		
		// Rows per page come from the user's profile; the server is asked for one page at a time
		// with pageNow and limit.
		grid.append("rPP: "+this.getUserProPageSize()+", \n");

		grid.append("getUrl : function() {").append("\n");
		grid.append("return {").append("\n");
		//----------------------------url----------------------------
		String condition = this.getJSCondition("grid");
		// With auto search and defaultSerch 0, a non-empty search condition leaves the URL blank
		// and sets defaultSerch to 1; the condition script appended at the end then runs the first
		// query. With no condition, the grid loads from ./jd directly.
		if (this.isAutoSearch()) {
			if (dataview.getSearcher().getDefaultSerch() == 0) {
				if(!"".equals(condition)){
					grid.append("url : '',\n");
					dataview.getSearcher().setDefaultSerch(1);
				}else{
					grid.append("url : './jd',\n");
				}
			}else{
				grid.append("url : '',\n");
			}
		}else{
			// Without auto search no request is made on creation, and the searcher state is reset
			// to 0.
			grid.append("url : '',\n");
			dataview.getSearcher().setDefaultSerch(0);
		}
		// sessionId, processGroupId and dwViewId are page-level script variables; only appId is
		// embedded from the server side.
		grid.append("data : {cmd : 'CLIENT_DW_DATA_GRIDJSON',sid : sessionId,appId :'"+dw.getAppId()+"',pageNow : this.curPage,processGroupId:processGroupId, dwViewId : dwViewId,limit : this.rPP} \n");
		grid.append("};},").append("\n");

		//----------------------------数据----------------------------
		grid.append("getData : function(json) {").append("\n");
		// A non-ok result shows the server message and returns an empty model; the deferred alert
		// lets the current grid callback finish first.
		grid.append("if(json.result != 'ok'){").append("\n");
		grid.append("setTimeout(function(){$.simpleAlert(json.msg,json.result);},1);console.log(json.data);").append("\n");
		grid.append("return {};").append("\n");
		grid.append("}").append("\n");
		grid.append("jsonArray = json.data.maindata;").append("\n");
		// A maindata of "-1" or an object with an error field is treated as a failed load.
		grid.append("if(jsonArray == \"-1\" || jsonArray.error){\n");
		grid.append("$.simpleAlert(\""+I18nRes.findValue("_bpm.portal","数据加载失败请查看日志信息。或者请检查当前视图是否正确配置了数据源信息 ")+"\", \"error\");\n");
		grid.append("return false;\n");
		grid.append("}\n");
		grid.append("identifier = jsonArray.identifier;\n");
		// The JSON stringify and parse round trip gives defaultData a deep copy of the items that
		// is separate from the rows the grid edits.
		grid.append("var defaultData = new Array();\n");//json拷贝 原始数据用
		grid.append("for(var j in jsonArray.items){\n");//json拷贝 原始数据用
		grid.append("var temp = JSON.stringify(jsonArray.items[j]);\n");//json拷贝 原始数据用
		grid.append("defaultData[j] = JSON.parse(temp);\n");//json拷贝 原始数据用
		grid.append("}\n");//json拷贝 原始数据用
		grid.append("gridobj.defaultData = defaultData;\n");//json拷贝 原始数据用
		//汇总
		if(countFieldMap.size() > 0 && !className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")){
			grid.append("datass = getSumData(jsonArray.pageInfo.totalsum);\n");//汇总
			grid.append("if(jsonArray.items.length == 0){doSumShow(null)};\n");//汇总
		}
		
		// In searcher mode 2 the server returns per-searcher counts in json.data.ls, shown on the
		// toolbar buttons by index.
		if(dataview.getSearcher().getDefaultSerch() == 2 ){//搜索器个数统计
			grid.append("if(json.data.ls){$(\"button[name=DW_toobar_searcher]\").each(function(i) {$(this).find(\"span\").text(\"(\" + json.data.ls[i] + \")\");});}");
		}

		grid.append("return {").append("\n");
		grid.append("data : jsonArray.items,\n");
		grid.append("totalRecords:jsonArray.pageInfo.total,\n");
		grid.append("curPage:jsonArray.pageNow\n};");
		grid.append("}};").append("\n");
		Map<String,String> countEditMaps = new HashMap<String,String>();
		// countEditMaps is filled here and serialized into the edit-save handler below, so this
		// call must come before that handler is emitted.
		if(countFieldMap.size() > 0 && !className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")){
			this.countToStringNew(grid,countFieldMap,countEditMaps);
		}

		//非中文时设置表格语言
		if(!"cn".equals(this.getMe().getLanguage())){
			grid.append("$.awsgrid.defaultLanguage = \"" + this.getMe().getLanguage() + "\";\n");
		}
		grid.append("$grid = $('#").append(gridId).append("').awsGrid(gridobj);\n");
		grid.append("$grid.awsGrid('enableSelection');\n");//启动框选
		//初始化表格高度
		grid.append("$grid.awsGrid('option','dwGridTempHeight',$('.aws-grid-right div.pq-cont').get(0).offsetHeight);\n");
		//监听出初始化完成的时刻
		grid.append(" $grid.on(\"awsgridrefresh\", function (evt, ui) {\n");
		
		grid.append(" if(ui.param&&ui.param.isAjax){\n");
		grid.append("for (var i = 0, size = ui.data.length; i < size; i++) {").append("\n");
		//1.渲染时选中
		grid.append("if(DWGridEvent.isSelect(ui.data[i])){\n");
		// Page-relative indexes are turned into absolute row indexes: on page 3 with 20 rows per
		// page, item 4 is row 4+2*20=44.
		grid.append(" $grid.awsGrid('setSelection',{rowIndx: i+(ui.dataModel.curPage-1)*ui.dataModel.rPP,isCheckAll:true,noBring:true});\n");
		grid.append("}").append("\n");
		grid.append("}").append("\n");
		grid.append("}").append("\n");
		//2.初始化表格结束
		grid.append(" doIsShowButton();\n");
		grid.append(" selectBackgroudAll();\n");
		grid.append(" $(\"#awsui_tooltip\").remove();\n");
		grid.append(" gridOtherRefresh();\n");
		grid.append("});\n");
		//判断是否是可编辑单元格，若可编辑添加其编辑后触发的事件
		if(isNeedEdit){
			grid.append("var beforeValues = {};\n"); //定义一个map存放修改前的值
			grid.append("var beforeStyles = {};\n"); //定义一个map存放修改前的样式
			grid.append("$grid.on(\"awsgridcellclick\", function (evt, ui) {\n");//点击时记录原始值
			// The original value and style are stored under the data index concatenated with the
			// row index, so each edited cell has its own key.
			grid.append("beforeValues[ui.dataIndx+ui.rowIndx] = getGridFieldValue(ui.dataModel.data[getThisPageIndex(ui)],ui.dataIndx);\n");
			grid.append("beforeStyles[ui.dataIndx+ui.rowIndx] = ui.$td.find('span').attr('style');\n");
			grid.append("});\n");
			grid.append(" $grid.on(\"awsgridquiteditmode\", function (evt, ui) {\n");//退出编辑时保存
			
			// Leaving edit mode with key code 27 (Escape) or 9 (Tab) does not save the cell; any
			// other exit saves.
			grid.append("if (evt.keyCode != 27 && evt.keyCode != 9) {\n");
			grid.append("$grid.awsGrid(\"saveEditCell\");\n");
			grid.append("}\n");
			grid.append("$grid.awsGrid('enableSelection');\n");//启动框选
			grid.append("});\n");
			
			//轻量级 单元格编辑保存刷新后触发
			grid.append("$grid.on(\"awsgridsaverefreshafter\", function (evt, ui) {    \n");
			grid.append("    var data = ui.data, rowIndxPage = ui.rowIndxPage, dataIndx = ui.dataIndx, valjson = data[rowIndxPage][dataIndx];\n");
			// The summary column map is embedded as a JSON literal, so updateRuleSave knows which
			// summary positions an edit may affect.
			grid.append("updateRuleSave(ui.$td , valjson, dataIndx, rowIndxPage, data[rowIndxPage], "+ JSON.toJSONString(countEditMaps)+" );\n");
			grid.append("});\n");
			grid.append(customShowUpRule).append("\n");
		}
		grid.append(customShowRule).append("\n");
		// Non-LayoutC views get checkbox selection handlers, while LayoutC views open a single
		// record on cell click and move the grid toolbar into the #toolbar element.
		if(!className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC") ){
			this.checkBoxToString(grid);//checkBox
		}
		if(className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC") ){//单条记录绑定
			grid.append("$grid.on('awsgridcellclick', function(evt, ui){ ").append("\n");
			grid.append("var data = ui.dataModel.data;").append("\n");
			grid.append("var rowData = data[ui.rowIndxPage];").append("\n");
			grid.append(this.getSingleRecordRowCallFunction());
			grid.append("\n});").append("\n");
			//表格工具条绑到上去
			grid.append("$(\".aws-grid-toolbar.ui-grid-toolbar\").eq(0).appendTo($(\"#toolbar\"));").append("\n");
		}
		// The double-click handler is needed when any column has a double-click behavior or the
		// grid's own behavior is one.
		if(dbclicklist.size() > 0 || gridBehaviorCall.indexOf("ondblclick=") == 0){
			this.dbClickToString(grid,dbclicklist,gridBehaviorCall,colBehaviorCallFunction);//双击事件
		}
		grid.append("$grid.on(\"mouseout\", \"tr\", function(evt) {selectBackgroud(true, $(this))});\n");
		grid.append("$grid.on(\"mouseover\", \"tr\", function(evt) {selectBackgroud(false, $(this))});\n");
		
		// The condition script is appended last, after $grid and all handlers exist; it is what
		// starts the automatic query.
		grid.append(condition);//加这句可触发自动查询
		grid.append("</script>\n");
		StringBuffer finalScript = new StringBuffer();
		finalScript.append(formatterFunctionJs.toString());
		// The order is behavior functions, then options and column model, then the grid script, so
		// gridobj is complete before awsGrid(gridobj) runs.
		finalScript.append(gridOpt.append(gridlayout).toString());
		finalScript.append(grid);
		return finalScript.toString();
	}
	
	
	/**
	 * Accepts two formats. A pipe-separated list holds the behavior id, a title between _title{
	 * and }title_ markers, width, height, and optional select width and mask flag. Otherwise the
	 * input is an escaped JSON object with behavior, title, w, h, ih, sw and isMask keys. Percent
	 * sizes are single-quoted so they emit as JavaScript strings, while plain numbers stay bare.
	 */
	private void initBehaviorTarget(String behaviorConfig){
		if(behaviorConfig.indexOf("|") >-1){
			try{
				UtilString us = new UtilString(behaviorConfig);
				List<String> config = us.split("|");
				this.getTargetParams().put("behavior", config.get(0).toString());
				this.getTargetParams().put("title",us.matchValue("_title{","}title_"));
				// Width and height default to 70%; for example "50%" becomes '50%', while "600"
				// stays 600.
				String width = config.get(2).toString().length() !=0 ?config.get(2).toString():"70%";
				this.getTargetParams().put("width",width.indexOf("%")>-1 ? ("'" +width+"'") : width);
				String height = config.get(3).toString().length() !=0 ?config.get(3).toString():"70%";
				this.getTargetParams().put("height",height.indexOf("%")>-1 ? ("'" +height+"'") : height);
				// Select width and mask are read only when more than four segments exist,
				// defaulting to '50%' and false.
				if(config.size()>4){
					String sw = config.get(4).toString();
					sw = sw.indexOf("%")>-1 ? ("'" +sw+"'") : sw;
					this.getTargetParams().put("swidth",sw.length()!=0?sw:"'50%'");
					this.getTargetParams().put("isMask",config.get(5).toString().length() !=0?config.get(5).toString():"false");
				}
			}catch(Exception e){
			}
		}else{
			JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
			//JSON中有如下KEY【behavior,title,w,h,ih,sw,isMask】
			this.getTargetParams().put("behavior", json.getString("behavior"));
			//title
			if(json.containsKey("title")){this.getTargetParams().put("title", json.getString("title"));}
			//width
			if(json.containsKey("w") && !"".equals(json.getString("w")))
			{
				this.getTargetParams().put("width", json.getString("w").indexOf("%")>-1 ? ("'" +json.getString("w")+"'") : json.getString("w"));
			}
			//heigth
			if(json.containsKey("h") && !"".equals(json.getString("h")))
			{
				this.getTargetParams().put("height", json.getString("h").indexOf("%")>-1 ? ("'" +json.getString("h")+"'") : json.getString("h"));
			}
			//iframeh
			if(json.containsKey("ih") && !"".equals(json.getString("ih")))
			{
				this.getTargetParams().put("iheight", json.getString("ih").indexOf("%")>-1 ? ("'" +json.getString("ih")+"'") : json.getString("ih"));
			}
			//selectw
			if(json.containsKey("sw") && !"".equals(json.getString("sw")))
			{
				this.getTargetParams().put("swidth", json.getString("sw").indexOf("%")>-1 ? ("'" +json.getString("sw")+"'") : json.getString("sw"));
			}
			//ismask
			if(json.containsKey("isMask"))
			{
				// The numeric isMask flag becomes the string "true" only when it equals 1.
				this.getTargetParams().put("isMask", (json.getInteger("isMask")==1)+"");
			}
		}
	}
	

	/**
	 * Turns one column's behavior into a named client function stored in formatterFunctionJsMap.
	 * onclick and other calls become FIELDScriptFunction with row index arguments; ondblclick
	 * becomes FIELDScriptDbFunction with ui and rowData arguments, and the field is added to
	 * dbclicklist. Nothing is produced for LayoutC views or when both call and script are empty.
	 */
	private void getColumnBehaviorFunction(Column c,String behaviorCall,String behaviorScript,String behaviorTarget,Map formatterFunctionJsMap,List dbclicklist) {

		DataWindow dw = super.getDw();
		DataView view = dw.getViewById(this.getDwViewId());
		String className = view.getLayout().getClassName();
		if(("".equals(behaviorCall) && "".equals(behaviorScript)) || className.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) return;
		StringBuffer functionBody = new StringBuffer();
		
		DVScript dvscript = new DVScript();
		
		if(behaviorCall.indexOf("onclick=") == 0)
		{
			//设置参数
			dvscript.addFunctionArgsAtEnd("rowIndx");
			dvscript.addFunctionArgsAtEnd("dataIndx");
			dvscript.addFunctionArgsAtEnd("colIndx");
			dvscript.addFunctionArgsAtEnd("e");
			// An empty, non-null function name keeps applyToJavaScript from wrapping this body a
			// second time.
			dvscript.setFunctionName("");
			// The body starts by loading the clicked row and its TASKSTATE value, so the expanded
			// call can read rowData.
			functionBody.append(" var rowData = $grid.awsGrid('getRowData', rowIndx);\n");
			functionBody.append(" var taskstate = getGridFieldValue(rowData,'TASKSTATE');").append("\n");
			behaviorCall = this.getBehaviorCall(behaviorCall.replace("onclick=", ""),behaviorTarget,true);
			functionBody.append(behaviorCall).append("\n");
			dvscript.setFunctionBody(functionBody.toString());
			formatterFunctionJsMap.put(c.getField()+"ScriptFunction", dvscript);
		}//双击
		else if(behaviorCall.indexOf("ondblclick=") == 0){
			//设置参数
			dvscript.addFunctionArgsAtEnd("ui");
			dvscript.addFunctionArgsAtEnd("rowData");
			dvscript.addFunctionArgsAtEnd("e");
			dvscript.setFunctionName("");

			behaviorCall = this.getBehaviorCall(behaviorCall.replace("ondblclick=", ""),behaviorTarget,true);
			functionBody.append(behaviorCall).append("\n");
			dvscript.setFunctionBody(functionBody.toString());
			dbclicklist.add(c.getField());
			// Double-clickable columns get a highlight background unless the column already has
			// one.
			if("".equals(c.getBgColor())){
				c.setBgColor("#FEFFE7");
			}
			formatterFunctionJsMap.put(c.getField()+"ScriptDbFunction", dvscript);
		}else if(!"".equals(behaviorCall)){
			//设置参数
			dvscript.addFunctionArgsAtEnd("rowIndx");
			dvscript.addFunctionArgsAtEnd("dataIndx");
			dvscript.addFunctionArgsAtEnd("colIndx");
			dvscript.addFunctionArgsAtEnd("e");
			dvscript.setFunctionName("");
			functionBody.append(" var rowData = $grid.awsGrid('getRowData', rowIndx);\n");
			functionBody.append(" var taskstate = getGridFieldValue(rowData,'TASKSTATE');").append("\n");
			behaviorCall = this.getBehaviorCall(behaviorCall.replace("onclick=", ""),behaviorTarget,true);
			functionBody.append(behaviorCall).append("\n");
			dvscript.setFunctionBody(functionBody.toString());
			formatterFunctionJsMap.put(c.getField()+"ScriptFunction", dvscript);
		}
	}
	
	
	

	//得到脚本中的行为
	public String getBehaviorScript(String behaviorScript)
	{
		if(!behaviorScript.equals(""))
		{
			DVScript dvs = new DVScript(behaviorScript);
			dvs.addFunctionArgsAtBegin(new String[]{"rowData","target","e"});
			dvs.setFunctionBody(getBehaviorCall(dvs.getFunctionBody(),"",false));
			return dvs.toString();
		}
		
		return "";
	}
	
	
	//替换调用中的变量 
	//获取调用中的行为
	public String getBehaviorCall(String behaviorCall,String behaviorTarget,boolean isNeedExtendParams){
		StringBuffer stateVar = new StringBuffer();
		String trigger  = "";
		if(behaviorCall!=null && !"".equals(behaviorCall)){
			if(behaviorCall.indexOf("onclick=") == 0)
			{
				behaviorCall = behaviorCall.replace("onclick=","");
			}else if(behaviorCall.indexOf("ondblclick=") == 0){
				behaviorCall = behaviorCall.replace("ondblclick=","");
				trigger = "ondblclick=";
			}
		}
		stateVar.append(trigger);
	    String REGEX = "\\$\\[.+?\\]";
	    Matcher matcher = Pattern.compile(REGEX).matcher(behaviorCall);
	    while(matcher.find()){
	    	String $field = matcher.group();
	    	String field = $field.replaceAll("^\\$\\[","").replaceAll("\\]$","");
	    	StringBuffer var = new StringBuffer();
	    	// The fixed title placeholder builds DW_AWS_DW_FIXED_COLUMN_TITLE as a quoted string;
	    	// getTitle writes its own field declarations into stateVar first, so they come before
	    	// this one.
	    	if($field.equals("$[AWS_DW_FIXED_COLUMN_TITLE]") && getTargetParams().get("title").length()>0){
	    		if(getTargetParams().get("title").length()>0){
	    			var.append("  var DW_").append(field).append("='").append(getTitle(stateVar)).append("';\n");
	    		}else{
	    			var.append("  var DW_").append(field).append("= getGridFieldValue(rowData, '").append(field).append("');\n");
	    			var.append("  if(DW_").append(field).append("==null){").append(" DW_").append(field).append("= ''}\n");
	    		}
	    	}else if($field.equals("$[w]")){
	    		var.append("  var DW_w = ").append(getTargetParams().get("width")).append(";\n");
	    	}else if($field.equals("$[h]")){
	    		var.append("  var DW_h = ").append(getTargetParams().get("height")).append(";\n");
	    	}else if($field.equals("$[ih]")){
	    		var.append("  var DW_ih = ").append(getTargetParams().get("iheight")).append(";\n");
	    	}else if($field.equals("$[sw]")){
	    		var.append("  var DW_sw = ").append(getTargetParams().get("swidth")).append(";\n");
	    	}else if($field.equals("$[m]")){
	    		var.append("  var DW_m = ").append(getTargetParams().get("isMask")).append(";\n");
	    	}else if(field.indexOf(".")>-1){
	    		String [] temp = field.split("\\.");
	    		var.append("  var DW_").append(temp[0]).append("= getGridFieldValue(rowData,'").append(temp[0]).append("');");
	    		var.append("  if(DW_").append(temp[0]).append("=='aws_dw_column_value_null'){return;}\n");
	    	}
	    	else{
	    		var.append("  var DW_").append(field).append("= getGridFieldValue(rowData,'").append(field).append("');");
	    		var.append("  if(DW_").append(field).append("==null){").append(" DW_").append(field).append("= ''}\n");
	    	}
	    	//替换参数值为变量
	    	behaviorCall = behaviorCall.replace($field, "DW_"+field);
	    	stateVar.append(var);
	    }
	    // With extended parameters, an empty argument list such as open() becomes
	    // open(rowData,DW_TASKTARGETOPEN); otherwise a leading object argument gets
	    // target:DW_TASKTARGETOPEN added. DW_TASKTARGETOPEN prefers the row's own open-target
	    // column over the configured target.
	    if(isNeedExtendParams && behaviorCall.length() >0){
	    	String bTTarget = "\nvar DW_TASKTARGETOPEN = rowData[\"AWS_DW_FIXED_COLUMN_TASKTARGETOPEN\"] ? rowData[\"AWS_DW_FIXED_COLUMN_TASKTARGETOPEN\"]  : \""+behaviorTarget+"\" ;";
	    	if(behaviorCall.substring(behaviorCall.indexOf("(")+1, behaviorCall.indexOf(")")).trim().length()==0){
	    		behaviorCall = behaviorCall.replace("()", "(rowData,DW_TASKTARGETOPEN)");
	    	}else{
	    		behaviorCall = behaviorCall.replace("({", "(rowData,{target:DW_TASKTARGETOPEN,");
	    	}
	    	behaviorCall = bTTarget + "\n" + behaviorCall;
	    }
	    return stateVar.append(behaviorCall).toString();
	}
	
	//解析标题中的 $[字段] 变量
	private String getTitle(StringBuffer b)
	{
		if(b == null)
			return "";
		String t = this.getTargetParams().get("title");

	    String REGEX = "\\$\\[.+?\\]";
	    Matcher matcher = Pattern.compile(REGEX).matcher(t);
	    while(matcher.find())
	    {
	    	String field = matcher.group();
	    	String realField = field.replaceAll("^\\$\\[", "").replaceAll("\\]$", "");
	    	if(realField.endsWith("_")){
	    		realField = realField.substring(0, realField.length()-1);
	    	}
	    	StringBuffer var = new StringBuffer();
	    	if(realField.indexOf(".")>-1){
	    		String [] temp = realField.split("\\.");
	    		var.append("  var DW_").append(temp[0]).append("= getGridFieldValue(rowData,'").append(temp[0]).append("');\n");
	    		var.append("  if(DW_").append(temp[0]).append("=='aws_dw_column_value_null'){return;}\n");
	    	}else{
	    		var.append("  var DW_").append(realField).append("= getGridFieldValue(rowData,'").append(realField).append("');\n");
	    	}
	    	b.append(var);
	    	String f = "";
	    	f = ("'+DW_"+realField+"+'");
	    	t = t.replace(field, f);
	    }
	    return t;
	}
	
	
	//单条记录绑定 行 事件
	private String getSingleRecordRowCallFunction()
	{
		StringBuffer RecordRowCall = new StringBuffer();
		RecordRowCall.append("var BINDID=getGridFieldValue(rowData, 'BINDID');\n");
		RecordRowCall.append("if(BINDID==''){BINDID=getGridFieldValue(rowData, 'BIND_ID');}\n");
		RecordRowCall.append("if(BINDID=='aws_dw_column_value_null'){return;}\n");
		RecordRowCall.append("openFromById(BINDID);\n");
		return RecordRowCall.toString();
	}
	
	/**
	 * Emits customScriptEvents as an object literal with one member per map key; entries appear in
	 * the map's iteration order. Script functions that still have no name, such as
	 * rowScriptFunction, get the row index arguments and the rowData prelude added here. Keys
	 * beginning with rowScriptDbFunction are left out.
	 */
	private String applyToJavaScript(Map formatterFunctionJsMap)
	{
		StringBuffer tempstr = new StringBuffer("var customScriptEvents = {\n");

		Iterator<String> iter = formatterFunctionJsMap.keySet().iterator();
		while (iter.hasNext()) {
			String functionname = iter.next();
			DVScript dvscript = (DVScript) formatterFunctionJsMap.get(functionname);
			String functionBody = dvscript.getFunctionBody();
			if(functionname.lastIndexOf("ScriptFunction")>0){
				if(dvscript.getFunctionName()==null){
					StringBuffer extendBody = new StringBuffer();
					dvscript.setFunctionName("");
					//设置参数
					dvscript.addFunctionArgsAtEnd("rowIndx");
					dvscript.addFunctionArgsAtEnd("dataIndx");
					dvscript.addFunctionArgsAtEnd("colIndx");
					dvscript.addFunctionArgsAtEnd("e");
					extendBody.append(" var rowData = $grid.awsGrid('getRowData', rowIndx);\n");
					extendBody.append(" var taskstate = getGridFieldValue(rowData,'TASKSTATE');").append("\n");
					extendBody.append(functionBody);
					dvscript.setFunctionBody(extendBody.toString());
				}
			}else if(functionname.indexOf("ScriptDbFunction")>0){
				if(functionname.indexOf("rowScriptDbFunction")==0){
					continue;
				}else{//col DbClick
					// An unnamed column double-click function gets the same ui and rowData
					// arguments that dbClickToString passes when it calls it.
					if(dvscript.getFunctionName()==null){
						dvscript.setFunctionName("");
						//设置参数
						dvscript.addFunctionArgsAtEnd("ui");
						dvscript.addFunctionArgsAtEnd("rowData");
					}
				}
			}
			tempstr.append("\n").append(functionname).append(" : ").append(dvscript.toString());
			// A comma is added only when another key follows, so the last member has no trailing
			// separator.
			if(iter.hasNext())
			{
				tempstr.append(",");
			}
		}
		return tempstr.append("\n}\n").toString();
	}

	
	
	/**
	 * Keeps the hidden $fx1 checkbox field in step with row selection. Selecting toggles it,
	 * unselecting clears it, and single cells are refreshed only when the change did not come from
	 * select-all or paging. In multiple-selection mode a cell click toggles the row's selection
	 * based on selectedRow and stops the event from bubbling.
	 */
	private void checkBoxToString(StringBuffer grid) {
		grid.append("$grid.on('awsgridrowselect', function (evt, ui) {").append("\n");
		grid.append("selectBackgroud(false, ui.$tr)").append("\n");
		grid.append("var rowIndxPage =  getThisPageIndex(ui),").append("\n");
		grid.append("data = ui.dataModel.data;").append("\n");
		grid.append("if(data[rowIndxPage]['$fx1'] == true){").append("\n");
		grid.append("data[rowIndxPage]['$fx1'] = false;").append("\n");
		grid.append("}else{ \n data[rowIndxPage]['$fx1'] = true ;};").append("\n");
		grid.append("if(!ui.isCheckAll){$grid.awsGrid('refreshCell', { rowIndx: ui.rowIndx, dataIndx: '$fx1' });").append("\n");
		grid.append("doIsShowButton();}").append("\n");
		grid.append("DWGridEvent.gridrowselect(evt, ui);").append("\n");
		grid.append("});").append("\n");
		
		grid.append("$grid.on('awsgridrowunselect', function (evt, ui) {").append("\n");
		grid.append("selectBackgroud(true, ui.$tr)").append("\n");
		grid.append("var rowIndxPage = getThisPageIndex(ui),").append("\n");
		grid.append("data = ui.dataModel.data;").append("\n");
		grid.append("data[rowIndxPage]['$fx1'] = false;").append("\n");
		grid.append("if(!ui.isCheckAll && !ui.paging){$grid.awsGrid('refreshCell', { rowIndx: ui.rowIndx, dataIndx: '$fx1' });").append("\n");
		grid.append("doIsShowButton(true);}").append("\n");
		grid.append("DWGridEvent.gridrowunselect(evt, ui);").append("\n");
		grid.append("});").append("\n");
		
		//如果是多选
		if(getIsMultiple()){
			grid.append("$grid.on('awsgridcellclick', function(evt, ui){ ").append("\n");
			 grid.append("var rowIndxPage = ui.rowIndxPage,rowIndx = ui.rowIndx, colIndx = ui.colIndx, ").append("\n");
			 grid.append("column = ui.column, dataModel =\t ui.dataModel,  ").append("\n");
			 grid.append("data = dataModel.data;").append("\n");
			 grid.append(" if(data[rowIndxPage][\"selectedRow\"]){").append("\n");
			 grid.append("\t $grid.awsGrid(\"selection\", { type: 'row', method: 'remove', rowIndx: rowIndx });").append("\n");
			 grid.append("\tdata[rowIndxPage]['$fx1'] = false;").append("\n");
			 grid.append("\t$grid.awsGrid('refreshCell', { rowIndx: ui.rowIndx, dataIndx: '$fx1' });").append("\n");
			 grid.append(" }else{").append("\n");
			 grid.append("\t $grid.awsGrid(\"selection\", { type: 'row', method: 'add', rowIndx: rowIndx });").append("\n");
			 grid.append("\tdata[rowIndxPage]['$fx1'] = true;").append("\n");
			 grid.append("\t$grid.awsGrid('refreshCell', { rowIndx: ui.rowIndx, dataIndx: '$fx1' });").append("\n");
			 grid.append(" }").append("\n");
			 grid.append("\t   evt.stopPropagation();").append("\n");//阻止冒泡
			 grid.append("       return true;").append("\n");
			 grid.append("\n});").append("\n");
		 }
	}

	//checkbox列JS
	private StringBuffer checkBoxColumnJs(DataView dataView,boolean isCount){
		// Engine type 0 is treated as workflow. Workflow grids hide the checkbox unless the view
		// is a MyTaskDataView, isSelect is set, or the data source is SQL.
		boolean isWorkFlow = ProcessDefCache.getInstance().getEngineType(this.getProcessGroupId()) == 0;
		
		boolean condition = isWorkFlow 
				&& !dataView.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyTaskDataView") 
				&& !isSelect() 
				&& this.getDataSource().indexOf("sql:")==-1;
		
		StringBuffer sBu = new StringBuffer();
		if(!dataView.getLayout().getClassName().equals("com.evvalio.bpms.dw.exec.layout.LayoutC") && this.isShowCheckBox() && !condition){
			sBu.append("{title:\"\",dataIndx:'$fx1',checkbox:true,id:\"ck_parent\",align:\"center\",sortable:false,width:");
			// The checkbox column is widened from 25 to 35 when a summary exists and no number
			// column can hold the summary label.
			if(isCount && !this.getIsShowNumbercol()){
				sBu.append("35");
			}else{
				sBu.append("25");
			}
			
			sBu.append(",render:function(ui){\n");
			sBu.append("var rowData = ui.rowData, dataIndx = ui.dataIndx; var val = rowData[dataIndx]; var str = \"\";");
			//流程不支持不可选择
			if(!this.isSelect()){
				sBu.append("var styleInfo = getGridFieldValue(rowData,'AWS_DW_FIXED_COLUMN_STYLE');").append("\n");
				sBu.append("if(styleInfo != null && styleInfo.isCanDelete != null && styleInfo.isCanDelete == 0){\n");
				sBu.append("rowData.AWS_Grid_noCheckbox = true;\n");
				sBu.append("$grid.awsGrid(\"setEditData\", rowData);\n");
				sBu.append("return '';\n");
				sBu.append("}\n");
			}
			sBu.append("var isCheck = (rowData.selectedRow != null && rowData.selectedRow == true) ? true : false;");
			sBu.append("return \"<input pid='ck_parent' \"+ str +\" id='ck_\"+ui.rowIndxPage+\"' type='checkbox' \" + (isCheck ? \"checked=checked\":\"\") +\" />\";");

			sBu.append("}},\n");
		}
		return sBu;
	}
	
	
	/**
	 * Builds the summary footer script. Column positions are stored 1-based in countEditMaps, so
	 * position key "0" for field AMT gives AMT to "1". Fields with handleType 3 are listed for
	 * client-side calculation; for example A and B give ['A','B'] after the trailing comma is
	 * removed. doSumShow merges these results into datass and draws the subtotal and total rows.
	 */
	private void countToStringNew(StringBuffer grid,Map<String, Column> countFieldMap,Map<String,String> countEditMaps){
		StringBuffer sumFields = new StringBuffer("[");
		Set s = countFieldMap.keySet();  
		Iterator iter = s.iterator();
		while(iter.hasNext()){
			int key = Integer.parseInt((String)iter.next());
			Column c = countFieldMap.get(key+"");
			String fieldid = c.getField();
			
			if(c.getHandleType()==3){//运算法则使用 
				sumFields.append("'").append(fieldid).append("',");
			}
			// Every summary column is recorded for the edit handler, whether or not it is
			// calculated on the client.
			countEditMaps.put(fieldid, (key+1)+"");
		}
		
		grid.append("\t\t\tvar $summary;\n");
		grid.append("\t\t\tvar initH = 0;\n");
		grid.append("\t \t    gridobj.render = function (evt, ui) {\n");
		grid.append("\t \t        $summary = $(\"<div id='totalid' class='aws-grid-summary'></div>\")\n");
		grid.append("\t \t        .prependTo($(\".aws-grid-bottom\", this));\n");
		grid.append("\t \t    }\n");
		grid.append("\t\t\tvar doitonce = false;\n");
		grid.append("\t \t    gridobj.refresh = function (evt, ui) {\n");
		grid.append("\t\t\t  doSumShow(ui);");
		grid.append("\t\t\tif(typeof customDMRefreshFun != undefined){try{customDMRefreshFun();}catch(e){}}");
		grid.append("\t\t\t}\n");
		//加一个函数
		grid.append(" function doSumShow(ui){\n");
		// Called with null when a page has no items, so the last known initial height and an empty
		// data set are used.
		grid.append("\t\t\t\tinitH = ui != null ?ui.initH : initH;\n");
		if(sumFields.length() > 1){
			sumFields.deleteCharAt(sumFields.length()-1).append("]");
			grid.append("\t \t        \tvar tos = calculateSummary(ui != null ?ui.data : [],").append(sumFields).append(");\n");
			grid.append("\t \t        \t$.extend(datass[0],tos)\n");
		}
		grid.append("\t\t\t\t//增加一行tr\n");
		grid.append("\t \t        var tobj = { data: datass, $cont: $summary }\n");
		grid.append("\t \t        $grid.awsGrid(\"createTable\", tobj);\n");
		grid.append("\t\t\t\tvar totalobj = $(\"#totalid\");\n");
		grid.append("\t\t\t\tvar totaltable = totalobj.find(\"table\").eq(0);\n");
		grid.append("\t\t\t\tvar totaltabletrs = totaltable.find(\"tr\");\n");
		grid.append("\t\t\t\tvar totaltabletr1 = totaltabletrs.eq(1);\n");
		grid.append("\t\t\t\tvar totaltabletr2 = totaltabletrs.eq(2);\n");
		// With a number column, the first two cells of each summary row are merged so the label
		// spans both.
		if(getIsShowNumbercol()){
			grid.append("\t\t\t\ttotaltabletr1.find(\"td\").eq(0).attr(\"colspan\",\"2\");\n");
			grid.append("\t\t\t\ttotaltabletr1.find(\"td\").eq(1).remove();\n");
			grid.append("\t\t\t\ttotaltabletr2.find(\"td\").eq(0).attr(\"colspan\",\"2\");\n");
			grid.append("\t\t\t\ttotaltabletr2.find(\"td\").eq(1).remove();\n");
		}
		grid.append("\t\t\t\ttotaltabletr1.find(\"td\").eq(0).html(\"<div class='pq-td-div'>").append(I18nRes.findValue("_bpm.portal","合计")).append("</div>\");\n");
		grid.append("\t\t\t\ttotaltabletr2.find(\"td\").eq(0).html(\"<div class='pq-td-div'>").append(I18nRes.findValue("_bpm.portal","总计")).append("</div>\");\n");
		
		// Styling is applied and the grid is refreshed once only; without doitonce each refresh
		// would call doSumShow and refresh again without end.
		grid.append("\t\t\t\tif(!doitonce){\n");
		grid.append("\t\t\t\t\ttotalobj.css(\"background\",\"#ffffff\");\n");
		grid.append("\t\t\t\t\ttotalobj.parent().css(\"border-top\",\"0px\");\n");
		grid.append("\t \t\t\t\tdoitonce = true;\n");
		grid.append("\t \t\t\t\t$grid.data(\"awsGrid\")._refresh();\n");
		grid.append("\t\t\t\t}\n");
		grid.append("\t\t\t\ttotalobj.find(\".dollar,.RMB,.hk_RMB\").each(function(){$(this).parent().parent().removeClass(\"pq-wrap-text\")});");
		grid.append("\t\t\t\ttotaltable.css(\"border-top\",\"1px solid #DDDDDD\");\n");
		grid.append("}\n");
	}


	/**
	 * Installs one cellDblClick handler. It first dispatches to the column double-click function
	 * matching the clicked data index and stops there. Any other cell, except the checkbox, runs
	 * the grid's own double-click body.
	 */
	private void dbClickToString(StringBuffer grid,List<String> dbclicklist,
			String gridBehaviorCall, String colBehaviorCallFunction) {
		grid.append("$grid.awsGrid({cellDblClick : function(evt, ui){ ").append("\n");
		grid.append("var data = ui.dataModel.data;\n");
		grid.append("var rowIndxPage = ui.rowIndxPage;");
		grid.append("var rowData = data[rowIndxPage];\n");
		if(dbclicklist.size() > 0){
			StringBuffer columnstrb = new StringBuffer();
			for(String undorow : dbclicklist)
			{
				columnstrb.append("if( ui.dataIndx == '").append(undorow).append("'){\n");
				columnstrb.append("customScriptEvents.").append(undorow).append("ScriptDbFunction(ui,rowData);\n");
				columnstrb.append("return false;\n");
				columnstrb.append("}");
			}
			grid.append(columnstrb);
		}
		if(gridBehaviorCall.indexOf("ondblclick=") == 0){
			// For dbclicklist [A,B] the test becomes ui.dataIndx != '$fx1' && ui.dataIndx != 'A'
			// && ui.dataIndx != 'B' once the trailing && is cut.
			StringBuffer uncolumnstrb = new StringBuffer("ui.dataIndx != '$fx1' &&");//checkBox
			for(String undorow : dbclicklist)
			{
				uncolumnstrb.append("ui.dataIndx != '").append(undorow).append("' &&");
			}
			if(uncolumnstrb.toString().endsWith("&&")){
				uncolumnstrb.setLength(uncolumnstrb.length()-"&&".length());
			}
			grid.append("if("+uncolumnstrb.toString()+"){ ").append("\n");
			grid.append(colBehaviorCallFunction);
			grid.append("\n;}").append("\n");
		}
		grid.append("\n}});").append("\n");
	}
	

	/**
	 * Delegates statement building, with the same arguments, to the shared implementation in the
	 * parent class.
	 */
	@Override
	public String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		return getStatementString(me, view, condition, dse);
	}

}
