/*
 * Renders one data-view list as an HTML container plus generated JavaScript that configures, loads
 * and wires up a client-side grid. toString fills four buffers: behaviour scripts with a
 * customScriptEvents object, grid options (gridobj), the column model, and a data model with load,
 * summary, print, edit and double-click handlers, which are then joined in that order.
 * initBehaviorTarget must run first because it fills the target parameters that getBehaviorCall
 * and getTitle read when they expand $[...] placeholders. getColumnBehaviorFunction adds
 * per-column handlers to a shared map that applyToJavaScript turns into customScriptEvents, and
 * dbClickToString routes double clicks to those entries.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.security.high.HighSecurity;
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

/**
 * DataGrid 列表类型
 * 
 */
public class PQDataGrid extends AbstractDataGrid {
	/**
	 * Keeps the user context in the base class; toString later reads its language and UID from me.
	 */
	public PQDataGrid(UserContext me) {
		super(me);
	}

	/**
	 * Returns an info page instead of a grid when the component is hidden, has an empty data
	 * source, has no columns or shows none; otherwise returns the concatenated script blocks.
	 */
	@Override
	public String toString() {
		// 执行自定义数据列表元素渲染事件
		DataWindowEvent.executeCustomizeComponentEvent(me, this);
		DataWindow dw = super.getDw();
		// The customize event has already been passed this component, so any change it makes is
		// seen by this and every later check.
		if (!getIsShow()) {
			return getPage(I18nRes.findValue("_bpm.portal", "无法显示"), I18nRes.findValue("_bpm.portal", "对不起该数据列表被隐藏无法显示"), "info");
		}

		// Only an exactly empty string matches here; any other value goes on to the view lookup.
		if ("".equals(getDataSource())) {
			return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"), I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}
		DataView dataview = dw.getViewById(getDwViewId());
		String className = dataview.getLayout().getClassName();
		StringBuffer grid = new StringBuffer();
		// The same id names the container div and is passed to DWGrid.initGrid at the end of the
		// data script.
		String gridId = "aws_grid_" + getId();
		grid.append("<div id=\"").append(gridId).append("\"");
		grid.append("></div>\n");
		grid.append("<script type=\"text/javascript\">").append("\n");
		// 初始化js变量
		StringBuffer gridOpt = new StringBuffer();
		// gridOpt opens its own script block, which is closed by the "</script>" appended to
		// gridlayout, because the two are joined before output.
		gridOpt.append("<script type=\"text/javascript\">").append("\n");
		// Declared in the data script and assigned from jsonArray.identifier each time getData
		// receives a successful response.
		grid.append("var identifier;\n");
		gridOpt.append("var gridobj = { ");
		// Type 2 (desktop) lets the grid size itself; any other type gets a near-full width and
		// the window height minus 124 pixels.
		if (dw.getDwType() == 2) { // 桌面数据窗口
			gridOpt.append("flexWidth: true,");
			gridOpt.append("flexHeight: true,");
		} else {// 标准数据窗口
			gridOpt.append("width: \"99.1%\",");
			gridOpt.append("height: $(window).height()-124,");
		}
		gridOpt.append("sortable: true,");// 允许排序
		// The per-column customisation cell is left out in print mode even when custom settings
		// are on.
		if (isCustomSet() && !dw.isPrinting()) {// 显示自定义限制
			gridOpt.append("customSet : {width: 30 ,getHtml: DWGrid.columnCustomHtml} ,");
		}
		gridOpt.append("collapsible: { on: false,collapsed :false,toggle :false} ,");// 配置
		gridOpt.append("showTop: true,");// 显示头部
		gridOpt.append("resizable: false,"); // 不可改变大小
		gridOpt.append("draggable: false,"); // 不可拖动
		gridOpt.append("showTitle: false,"); // 不显示标题
		// 编辑时不强制退出编辑状态
		gridOpt.append("forceQuitEdit: false,");
		gridOpt.append("showBottom: true,");
		gridOpt.append("columnBorders: true,");
		gridOpt.append("rowBorders: true,");
		gridOpt.append("roundCorners:  true,");
		gridOpt.append("hoverMode:  \"row\",");
		gridOpt.append("trackModel: {on:true},");
		// 可编辑选项
		gridOpt.append("editable:true,");
		gridOpt.append("change : DWGrid.ajaxSave,");
		gridOpt.append("editModel: {clicksToEdit:1,saveKey:$.ui.keyCode.ENTER},");
		gridOpt.append("warning:{style : 'padding:3px 7px;'},");

		// 语言环境
		gridOpt.append("language:\"").append(me.getLanguage()).append("\",");

		// 单选或者多选
		if (getIsMultiple()) {
			// Multiple selection adds a select-all checkbox; single selection limits the model to
			// one row.
			gridOpt.append("selectionModel:{type:\"row\",fireSelectChange:true,cbAll:true},");
		} else {
			gridOpt.append("selectionModel:{type:\"row\",fireSelectChange:true,mode:'single'},");
		}
		// 配置左侧 索引列
		gridOpt.append("numberCell: {");
		// A configured width such as "40px" is written as 40 because "px" is stripped; a blank
		// width leaves the grid default.
		if (getIsShowNumbercol()) {
			gridOpt.append("show : true,");
			gridOpt.append("total : ").append(isNumberCellTotal()).append(",");
			if (!"".equals(getShowNumberColWidth().trim())) {// 已定制序号列宽度
				gridOpt.append("width: ").append(getShowNumberColWidth().replace("px", "")).append(",");
			}
			gridOpt.append("resizable : false");
		} else {
			gridOpt.append("show : false");
		}
		gridOpt.append("},");
		gridOpt.append("wrap:" + isWrap() + ",");
		gridOpt.append("nowrapTitle:" + isNowrapTitle() + ",");
		gridOpt.append("scrollModel:{horizontal:true,vertical:true} ,");
		// 分页
		gridOpt.append("pageModel: {type:\"remote\",rPP:").append(getUserProPageSize()).append("},");

		// 构造动态生成的datagrid表格字段
		StringBuffer gridlayout = new StringBuffer();
		
		// 工具条
		if(getToolbarJSON() != null){
			// The toolbar is attached to gridobj before the column model so both are in place when
			// the layout script runs.
			gridlayout.append("\n gridobj.toolbar = ").append(getToolbarJSON().toJSONString() + "\n");
		}
		
		gridlayout.append("gridobj.colModel").append(" = [").append("\n");
		// 判断数据源业务实体还是SQL
		String dsType = DataWindowUtil.getDataSourceType(dataview.getDatagrid().getDataSource());
		boolean notBo = false;
		if (!dsType.equals("bo")) {
			notBo = true;
		}
		String gridBehaviorCall = "";
		String gridBehaviorScript = "";
		String gridBehaviorTarget = "";
		String colBehaviorCall = "";
		String colBehaviorScript = "";
		String colBehaviorTarget = "";
		// 初始化数据列表目标配置
		initBehaviorTarget();

		GlobalBehavior gb = DWGlobalConfigCache.getModel().getBehaviorById(getTargetParams().get("behavior"));
		UserExtendBehavior ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(), getTargetParams().get("behavior"));
		Map<String, String> ColRefBehaviorIdMap = new HashMap();
		// A global behaviour with the id wins over a user extension behaviour; with neither, the
		// call and script stay empty and no row handler is built.
		gridBehaviorCall = gb != null ? (notBo ? "noSupport2()" : gb.getTemplateCall()) : (ueb != null ? ueb.getTemplateCall() : "");
		gridBehaviorScript = gb != null ? gb.getTemplateScript() : (ueb != null ? ueb.getTemplateScript() : "");
		gridBehaviorTarget = getTargetParams().get("target");
		// Expands field placeholders and adds the row-data and open-target arguments; the result
		// is used as a row click handler or inside the double-click handler.
		String colBehaviorCallFunction = this.getBehaviorCall(gridBehaviorCall, gridBehaviorTarget, true);
		String colBehaviorFunction = this.getBehaviorScript(gridBehaviorScript);

		Map<String, DVScript> formatterFunctionJsMap = new HashMap();
		List<String> dbclicklist = new ArrayList();
		boolean isRowOndblclick = false;
		// 图标格式化函数集合
		StringBuffer formatterFunctionJs = new StringBuffer();
		formatterFunctionJs.append("<script type=\"text/javascript\">").append("\n");
		// An "onclick=" call and a plain non-empty call both become rowScriptFunction;
		// "ondblclick=" marks a row double click and gets no map entry, because dbClickToString
		// inlines it.
		if (gridBehaviorCall.indexOf("onclick=") == 0) {
			formatterFunctionJs.append(colBehaviorFunction);
			DVScript dvscript = new DVScript();
			dvscript.setFunctionBody(colBehaviorCallFunction);
			formatterFunctionJsMap.put("rowScriptFunction", dvscript);
		} else if (gridBehaviorCall.indexOf("ondblclick=") == 0) {
			isRowOndblclick = true;
			formatterFunctionJs.append(colBehaviorFunction);
			// getBehaviorCall puts "ondblclick=" back at the start of its result, so it is removed
			// here before the body is placed inside the cellDblClick handler.
			colBehaviorCallFunction = colBehaviorCallFunction.replace("ondblclick=", "");
		} else if (!"".equals(colBehaviorCallFunction)) {
			formatterFunctionJs.append(colBehaviorFunction);
			DVScript dvscript = new DVScript();
			dvscript.setFunctionBody(colBehaviorCallFunction);
			formatterFunctionJsMap.put("rowScriptFunction", dvscript);
		}
		// 设置自定义设置到列表列值中
		DWUserProfileCache.setUserConfigToColumn(me.getUID(), getDwViewId(), getColumns(), dataview.getDatagrid().isCustomSet());
		Map.Entry[] set = sortHashMap(getColumns());

		// Keys are the 0-based positions, as strings, of count columns among the columns that pass
		// the hide check; countToStringNew turns them into 1-based values.
		Map<String, Column> countFieldMap = new HashMap();
		StringBuffer customShowRule = new StringBuffer(); // 用于追加显示规则函数集合
		StringBuffer customShowUpRule = new StringBuffer(); // 用于追加编辑规则函数集合
		int totalKeyIndex = 0;
		int countColumnShow = 0;
		boolean isNeedEdit = false;
		StringBuffer columnStr = new StringBuffer();
		String nullHeader = I18nRes.findValue("_bpm.portal", "此字段无权访问或未配置");
		String nullHeaderStr = "{title:\"" + nullHeader + "\",width:90,editable: false, hidden:true, align:'center',cellStyles: 'text-align:left;color:black;font-size:12px;'}";
		String djHeader = this.getMultiHeaderBase();
		// For example "[a,b]" becomes "a,b," so column definitions can be appended or spliced in
		// as list items and the whole goes into colModel.
		if (isMultiHeader()) { // 多表头情况，清除多表头首尾中括号，并且在尾部添加逗号分割，便于操作
			djHeader = djHeader.replaceAll("(^\\[)|(\\]$)", "");
			djHeader = djHeader + ",";
		}

		for (int i = 0; i < set.length; i++) {
			Column c = (Column) set[i].getValue();

			if (isFinalHideAndPublicSet(c)) { // 最终隐藏判断
				continue;
			}

			// The grid target stays fixed during the loop, so when it is empty each column with
			// its own target overwrites the component target and the last one wins.
			if ("".equals(gridBehaviorTarget) && !"".equals(c.getColBehaviorTarget())) {
				this.setBehaviorTarget(c.getColBehaviorTarget());
			}
			countColumnShow++;
			if (c.isCount()) { // 合计列，记录其在显示列中的位置
				countFieldMap.put(totalKeyIndex + "", c);
			}
			totalKeyIndex++;

			// 编辑初始化
			boolean thisColumnIsNeedEdit = false;
			// 获取列表配置的编辑规则，用于用户编辑过程中的事件响应
			String showUpRule = c.getShowUpRule();
			// A show-up rule whose type does not start with "rd" makes the column editable; its
			// unescaped cmconfig.func is collected and emitted only if some column is editable.
			if (!"".equals(showUpRule)) {
				JSONObject j = JSONObject.parseObject(showUpRule);
				if (!j.getString("type").startsWith("rd")) {// 非rd类型需要编辑响应事件
					isNeedEdit = true;
					thisColumnIsNeedEdit = true;
					JSONObject cmconfig = j.getJSONObject("cmconfig");
					if (null != cmconfig) {
						String func = DataWindowUtil.jsonNullDef(cmconfig, "func", "");
						customShowUpRule.append(JavascriptEscape.unescape(func)); // 函数还原
					}
				}
			}

			// 路由自定义及单击双击事件
			if (c != null) {
				// Editable columns get no column behaviour, so they add no click or double-click
				// handler.
				if (!thisColumnIsNeedEdit) {// 列编辑情况 不处理列表字段事件
					// 获取列目标事件类型
					gb = DWGlobalConfigCache.getModel().getBehaviorById(c.getColRefBehaviorId());
					ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(), c.getColRefBehaviorId());
					colBehaviorCall = gb != null ? (notBo ? "noSupport2()" : gb.getTemplateCall()) : (ueb != null ? ueb.getTemplateCall() : "");
					colBehaviorScript = gb != null ? gb.getTemplateScript() : (ueb != null ? ueb.getTemplateScript() : "");
					colBehaviorTarget = c.getColBehaviorTarget().trim();
					this.getColumnBehaviorFunction(c, colBehaviorCall, colBehaviorScript, colBehaviorTarget, formatterFunctionJsMap, dbclicklist);
					// The script for a behaviour id is emitted once, when a user extension
					// behaviour with that id exists; marking it "1" lets the button handling below
					// add only its refConfig entry.
					if (ueb != null && ColRefBehaviorIdMap.get(c.getColRefBehaviorId()) == null) {// 不存在则构建
						formatterFunctionJs.append(this.getBehaviorScript(colBehaviorScript));
						ColRefBehaviorIdMap.put(c.getColRefBehaviorId(), "1");
					}
				}

				// Under a row double click, display columns with no colour get the same highlight
				// that column double-click handlers receive.
				if ("".equals(c.getBgColor())) {
					if (isRowOndblclick && !thisColumnIsNeedEdit) { // 行双击事件，在没有设置颜色的情况下默认选择一个颜色
						c.setBgColor("#FEFFE7");
					}
				}
				// 构建显示控制函数
				String showRule = c.getShowRule();
				// The show rule's cmconfig.func goes into customShowRule, which is emitted
				// unconditionally; a "buttons" ui config also registers each button's referenced
				// behaviour.
				if (!"".equals(showRule)) {
					JSONObject j = JSONObject.parseObject(showRule);
					JSONObject cmconfig = j.getJSONObject("cmconfig");
					if (null != cmconfig) {
						String func = DataWindowUtil.jsonNullDef(cmconfig, "func", "");
						customShowRule.append(JavascriptEscape.unescape(func)); // 函数还原
					}
					// 处理按钮集合
					JSONObject uiconfig = j.getJSONObject("uiconfig");
					if (null != uiconfig) {
						switch (DataWindowUtil.jsonNullDef(uiconfig, "uitype")) {
						case ("buttons"):
							JSONArray buttons = uiconfig.getJSONArray("buttons");
							for (int k = 0; k < buttons.size(); k++) {
								String refId = DataWindowUtil.jsonNullDef(buttons.getJSONObject(k), "reffun");
								// Map states: absent means emit the script and a refConfig entry;
								// "1" means the script exists, so add only refConfig with the
								// event prefix removed; "2" means nothing is left to do.
								if (ColRefBehaviorIdMap.get(refId) == null) {// 不存在则构建
									ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(), refId);
									if (ueb != null) {
										formatterFunctionJs.append(this.getBehaviorScript(ueb.getTemplateScript()));
										formatterFunctionJs.append("refConfig." + refId + "=\"" + ueb.getTemplateCall() + "\";\n");
										ColRefBehaviorIdMap.put(refId, "2");
									}
								} else if ("1".equals(ColRefBehaviorIdMap.get(refId))) {
									ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(), refId);
									if (ueb != null) {
										formatterFunctionJs.append("refConfig." + refId + "=\"" + ueb.getTemplateCall().replace("onclick=", "").replace("ondblclick=", "") + "\";\n");
										ColRefBehaviorIdMap.put(refId, "2");
									}
								}
							}
							break;
						}
					}
				}
				String ctoStr = c.toString();
				// 合并表头处理
				if (this.isMultiHeader()) {
					// Columns whose placeholder is missing from the header template are appended
					// after the template's items.
					if (djHeader.indexOf("\"<#" + c.getField() + ">\"") > -1) {
						// Each quoted "<#FIELD>" placeholder in the header template is replaced by
						// the column definition, minus its trailing comma, because it sits inside
						// the header structure. The placeholder is used as a regular expression and
						// the definition is inserted as literal text.
						djHeader = djHeader.replaceAll("\"<#" + c.getField() + ">\"", Matcher.quoteReplacement(ctoStr.replaceAll(",$", "")));
					} else {
						djHeader = djHeader + ctoStr;
					}
				} else {
					columnStr.append(ctoStr);
				}
			}
		}
		// 如果启用了多表头，对已经无用的多表头进行处理，一般是没有权限的字段进行处理
		if (this.isMultiHeader()) {
			djHeader = djHeader.replaceAll("\"<#.*?>\"", nullHeaderStr);
			columnStr.append(djHeader);
		}
		// Must run before the freeze calculation below, because it may switch showCheckBox off,
		// which that calculation reads.
		gridlayout.append(checkBoxColumnJs(dataview, countFieldMap.size() != 0).append(columnStr)); // 拼接多选列到最前面

		int freeze = this.getUserProFreezeCols();// 取用户保存的 冻结列
		// The freeze count is capped at one less than listShowColumns: with 4 entries a saved 6
		// becomes 3, while a saved 2 stays 2.
		int freezeFinal = listShowColumns.size() > freeze ? freeze : listShowColumns.size() - 1;// 冻结列数不超过显示列数减一
		if (className.equals(("com.evvalio.bpms.dw.exec.layout.LayoutC"))) { // C 布局
			gridOpt.append("freezeCols:" + freezeFinal);
		} else { // 非C 需要处理是否需要显示CheckBox的情况来计算
			// When a checkbox column is present in a non-C, non-desktop grid it is frozen too, so
			// one is added: a freeze of 2 becomes 3.
			if (!this.isShowCheckBox() || dw.getDwType() == 2) { // 桌面不能冻结checkBox列
				gridOpt.append("freezeCols:" + freezeFinal);
			} else {
				gridOpt.append("freezeCols: " + (freezeFinal + 1));
			}
		}
		gridOpt.append("};");
		// These checks come after the loop, so the buffers built so far are dropped;
		// countColumnShow is 0 when every column failed the hide check.
		if (set.length < 1) {
			return getPage(I18nRes.findValue("_bpm.portal", "数据源没有列表字段信息"), I18nRes.findValue("_bpm.portal", "请检查数据源配置信息"), "info");
		}
		if (countColumnShow == 0) {
			return getPage(I18nRes.findValue("_bpm.portal", "数据源列表字段无法显示"), I18nRes.findValue("_bpm.portal", "列表字段被隐藏或无权限"), "info");
		}
		// Removes the separator left by the last column definition so the array literal ends
		// cleanly; only an exact ",\n" ending is trimmed.
		if (gridlayout.toString().endsWith(",\n")) {
			gridlayout.setLength(gridlayout.length() - ",\n".length());
		}
		gridlayout.append("\n");
		gridlayout.append("];\n");
		// The browser derives gridobj.columnModel from colModel by calling getAllcolumnModel right
		// after the array is defined.
		gridlayout.append("gridobj.columnModel = [];   \n getAllcolumnModel();\n");
		gridlayout.append("</script>\n");

		// Appends the customScriptEvents object after the behaviour functions it may call and
		// closes the first script block.
		formatterFunctionJs.append(applyToJavaScript(formatterFunctionJsMap));
		formatterFunctionJs.append("</script>\n");
		// Rows are keyed by the identifier field, sorted in the browser and fetched page by page
		// with POST requests.
		grid.append("gridobj.dataModel = {").append("\n");
		grid.append("recIndx: '").append(this.getIdentifier()).append("',\n");
		grid.append("sorting: 'local',\n");
		grid.append("paging: 'remote',\n");
		grid.append("dataType : 'JSON',\n");
		grid.append("method : 'POST',\n");
		grid.append("curPage: 1, \n");
		grid.append("getUrl : function(obj) {").append("\n");
		grid.append("return {url : './jd',").append("\n");
		// 获取此表达式 查询条件
		String condition = getJSCondition("grid");
		boolean autoSearchRunTime = false;
		// With auto search on and default search 0, data loads at init only when there is no
		// condition and no calendar plugin; otherwise default search becomes 1. With auto search
		// off it is forced to 0.
		if (this.isAutoSearch()) {// 开启自动查询的情况下
			JSONObject modeConfig = DataWindowUtil.getModeConfig(dataview.getDataParams());
			JSONObject calendar = DataWindowUtil.getDataListPlugin(modeConfig, DataWindowUtil.isMobile(me) ? "mobile" : "pc", "calendar");
			if (dataview.getSearcher().getDefaultSerch() == 0) {
				if ("".equals(condition) && calendar == null) { // 没有查询组件和其他组件触发的情况
					autoSearchRunTime = true;
				} else {
					dataview.getSearcher().setDefaultSerch(1);
				}
			}
		} else {
			dataview.getSearcher().setDefaultSerch(0);// 关闭加载查询信息
		}
		// sessionId, processGroupId and dwViewId are read from page-level script variables, which
		// must already exist when the grid requests data.
		grid.append("data : {cmd : 'CLIENT_DW_DATA_GRIDJSON',sid : sessionId,appId :'" + dw.getAppId() + "',pageNow : obj.pageModel.curPage,processGroupId:processGroupId, dwViewId : dwViewId,limit :  obj.pageModel.rPP,condition:DWGrid.sortRemote(obj)} \n");
		grid.append("};},").append("\n");
		if (autoSearchRunTime) {
			grid.append("location: 'remote',\n");
		}
		grid.append("getData : function(json) {").append("\n");
		// 加入错误方法
		grid.append("if(json.result != 'ok'){").append("\n");
		grid.append("setTimeout(function(){$.simpleAlert(json.msg,json.result);},1);console.log(json.data);").append("\n");
		grid.append("return {};").append("\n");
		grid.append("}").append("\n");
		grid.append("jsonArray = json.data.maindata;").append("\n");
		grid.append("if(jsonArray == \"-1\" || jsonArray.error){\n");
		grid.append("$.simpleAlert(\"" + I18nRes.findValue("_bpm.portal", "数据加载失败请查看日志信息。或者请检查当前视图是否正确配置了数据源信息 ") + "\", \"error\");\n");
		grid.append("return false;\n");
		grid.append("}\n");
		grid.append("identifier = jsonArray.identifier;\n");
		JSONObject op = new JSONObject();
		// Checkboxes are hidden unless the component is in select mode, and high-security display
		// needs both the system level and the view flag.
		op.put("hideCheck", !this.isSelect());
		op.put("isShowHighSecurity", HighSecurity.isSecurityLevel() && dataview.isShowHighSecurity());
		grid.append("var excuteObj = DWGrid.doDatasExcute(json,").append(op).append(");");
		grid.append("gridobj.defaultData = excuteObj.defaultData;\n");
		// 处理合计数据
		if (countFieldMap.size() > 0 && !className.equals(("com.evvalio.bpms.dw.exec.layout.LayoutC"))) {
			grid.append("DWGrid.summary.datas = DWGrid.summary.getSumData(jsonArray.pageInfo.totalsum);\n");
			grid.append("if(jsonArray.items.length == 0){DWGrid.summary.doSumShow(null)};\n");
		}

		// In search mode 2 each toolbar searcher button label shows the count at the same index in
		// json.data.ls.
		if (dataview.getSearcher().getDefaultSerch() == 2) {
			grid.append("if(json.data.ls){$(\"button[name=DW_toobar_searcher]\").each(function(i) {$(this).find(\"span\").text(\"(\" + json.data.ls[i] + \")\");});}");
		}

		grid.append("return {").append("\n");
		grid.append("data : jsonArray.items,\n");
		grid.append("totalRecords:jsonArray.pageInfo.total,\n");
		grid.append("curPage:jsonArray.pageNow\n};");
		grid.append("}};").append("\n");
		JSONObject countEditMaps = new JSONObject();
		if (countFieldMap.size() > 0 && !className.equals(("com.evvalio.bpms.dw.exec.layout.LayoutC"))) {
			countToStringNew(grid, countFieldMap, countEditMaps);
		}
		// Print mode starts at the requested page, then on load removes the pager, switches to
		// local paging, refreshes and unbinds mousedown on the container so column widths cannot
		// be dragged.
		if (dw.isPrinting()) { // 如果是打印模式
			grid.append("gridobj.pageModel.curPage=").append(getExtendParams().get("pageNow")).append(";\n");
			grid.append("gridobj.load = function(){\n");
			// 去掉分页控件
			grid.append("$(\".aws-grid-footer.pq-pager\").remove();\n");
			grid.append("$grid.awsGrid(\"option\",\"pageModel\",{type: 'local'} );\n");
			grid.append("$grid.awsGrid(\"refresh\");\n");
			// 防止拖动列宽
			grid.append("$grid.awsGrid(\"getInstance\").grid.$cont.off(\"mousedown\");");
			grid.append("};");

		}
		// initGrid runs only after gridobj, its column model and data model are fully defined.
		grid.append(" DWGrid.initGrid('").append(gridId).append("');\n");
		grid.append(" DWGrid.countColumn = ").append(countEditMaps).append("\n");
		// Leaving edit mode saves the cell unless the key is Escape (27) or Tab (9), then
		// re-enables selection.
		if (isNeedEdit) {
			grid.append(" $grid.on(\"awsgridquiteditmode\", function (evt, ui) {\n");
			grid.append("if (evt.keyCode != 27 && evt.keyCode != 9) {\n");
			grid.append("$grid.awsGrid(\"saveEditCell\");\n");
			grid.append("}\n");
			grid.append("$grid.awsGrid('enableSelection');\n");
			grid.append("});\n");
			grid.append(customShowUpRule).append("\n");
		}
		grid.append(customShowRule).append("\n");
		// 处理双击事件路由
		if (dbclicklist.size() > 0 || gridBehaviorCall.indexOf("ondblclick=") == 0) {
			dbClickToString(grid, dbclicklist, gridBehaviorCall, colBehaviorCallFunction);
		}
		// 合并查询条件
		grid.append(condition);
		grid.append("</script>\n");
		// Output order is behaviour functions, then options and columns, then the data model and
		// handlers, because each later block uses names defined by the earlier ones.
		StringBuffer finalScript = new StringBuffer();
		finalScript.append(formatterFunctionJs.toString());
		finalScript.append(gridOpt.append(gridlayout).toString());
		finalScript.append(grid);
		return finalScript.toString();
	}

	/**
	 * 初始化数据列表目标配置信息<br/>
	 * 添加至目标参数集合
	 */
	protected void initBehaviorTarget() {
		// Falls back to the referenced behaviour id when no behaviour config is set, and returns
		// without touching the target parameters when both are empty.
		String behaviorConfig = UtilString.isEmpty(getBehaviorConfig()) ? this.getRefBehaviorId() : getBehaviorConfig();
		if (UtilString.isEmpty(behaviorConfig)) { // 路由为空
			return;
		}
		// Pipe format: part 0 is the behaviour, 2 and 3 are width and height, and optional 4 and 5
		// are side width and mask. "b1|x|800|60%" gives width 800 and height '60%'.
		if (behaviorConfig.indexOf("|") > -1) { // 竖线分隔的路由配置信息
			try {
				UtilString us = new UtilString(behaviorConfig);
				List<String> config = us.split("|");
				getTargetParams().put("behavior", config.get(0).toString());
				getTargetParams().put("title", us.matchValue("_title{", "}title_"));
				String width = config.get(2).toString().length() != 0 ? config.get(2).toString() : "70%";
				// Percent values are wrapped in single quotes so getBehaviorCall writes them as
				// JavaScript strings, for example "var DW_w = '70%';", while pixel numbers stay
				// bare.
				getTargetParams().put("width", width.indexOf("%") > -1 ? "'" + width + "'" : width);
				String height = config.get(3).toString().length() != 0 ? config.get(3).toString() : "70%";
				getTargetParams().put("height", height.indexOf("%") > -1 ? "'" + height + "'" : height);
				if (config.size() > 4) { // 含侧边宽度及遮罩配置
					String sw = config.get(4).toString();
					sw = sw.indexOf("%") > -1 ? "'" + sw + "'" : sw;
					getTargetParams().put("swidth", sw.length() != 0 ? sw : "'50%'");
					// Any exception in this block is swallowed, so entries put before the failure
					// remain and later ones, including target, are not set.
					getTargetParams().put("isMask", config.get(5).toString().length() != 0 ? config.get(5).toString() : "false");
				}
				getTargetParams().put("target", this.getBehaviorTarget());
			} catch (Exception e) {
			}
		} else {
			// JSON format, escaped: an empty or missing target falls back to the component target,
			// and isMask becomes "true" only for 1. Blank w, h, ih or sw entries are not stored.
			JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
			getTargetParams().put("behavior", json.getString("behavior"));
			getTargetParams().put("behaviorMobile", json.getString("behaviorMobile"));
			getTargetParams().put("target", UtilString.isEmpty(json.getString("target")) ? this.getBehaviorTarget() : json.getString("target"));
			if (json.containsKey("title")) {
				getTargetParams().put("title", json.getString("title"));
			}
			if (json.containsKey("w") && !"".equals(json.getString("w"))) {
				getTargetParams().put("width", json.getString("w").indexOf("%") > -1 ? "'" + json.getString("w") + "'" : json.getString("w"));
			}
			if (json.containsKey("h") && !"".equals(json.getString("h"))) {
				getTargetParams().put("height", json.getString("h").indexOf("%") > -1 ? "'" + json.getString("h") + "'" : json.getString("h"));
			}
			if (json.containsKey("ih") && !"".equals(json.getString("ih"))) {
				getTargetParams().put("iheight", json.getString("ih").indexOf("%") > -1 ? "'" + json.getString("ih") + "'" : json.getString("ih"));
			}
			if (json.containsKey("sw") && !"".equals(json.getString("sw"))) {
				getTargetParams().put("swidth", json.getString("sw").indexOf("%") > -1 ? "'" + json.getString("sw") + "'" : json.getString("sw"));
			}
			if (json.containsKey("isMask")) {
				getTargetParams().put("isMask", (json.getInteger("isMask") == 1) + "");
			}
		}
	}

	/**
	 * 获取列表路由自定义事件
	 * 
	 * @param c
	 * @param behaviorCall
	 * @param behaviorScript
	 * @param behaviorTarget
	 * @param formatterFunctionJsMap
	 * @param dbclicklist
	 *            双击路由列集合
	 */
	protected void getColumnBehaviorFunction(Column c, String behaviorCall, String behaviorScript, String behaviorTarget, Map formatterFunctionJsMap, List dbclicklist) {
		// Returns early when both call and script are empty or the layout is LayoutC; otherwise
		// builds one entry in the shared map, keyed by field name plus a suffix.
		DataWindow dw = super.getDw();
		DataView dataView = dw.getViewById(this.getDwViewId());
		String className = dataView.getLayout().getClassName();
		if ("".equals(behaviorCall) && "".equals(behaviorScript) || className.equals(("com.evvalio.bpms.dw.exec.layout.LayoutC"))) { // 路由函数为空
			return;
		}
		StringBuffer functionBody = new StringBuffer();
		DVScript dvscript = new DVScript();
		// Click handlers receive the cell position and event, and load rowData and taskstate
		// before the expanded call, so placeholders can read row fields.
		if (behaviorCall.indexOf("onclick=") == 0) { // 单击处理
			dvscript.addFunctionArgsAtEnd("rowIndx");
			dvscript.addFunctionArgsAtEnd("dataIndx");
			dvscript.addFunctionArgsAtEnd("colIndx");
			dvscript.addFunctionArgsAtEnd("e");
			// Setting a function name, even empty, stops applyToJavaScript from wrapping this
			// function a second time, since it only wraps entries whose name is null.
			dvscript.setFunctionName("");
			functionBody.append(" var rowData = getGridRowData(rowIndx);\n");
			functionBody.append(" var taskstate = getGridFieldValue(rowData,'TASKSTATE');").append("\n");
			behaviorCall = this.getBehaviorCall(behaviorCall.replace("onclick=", ""), behaviorTarget, true);
			functionBody.append(behaviorCall).append("\n");
			dvscript.setFunctionBody(functionBody.toString());
			formatterFunctionJsMap.put(c.getField() + "ScriptFunction", dvscript);
		} else if (behaviorCall.indexOf("ondblclick=") == 0) { // 双击处理
			dvscript.addFunctionArgsAtEnd("ui");
			dvscript.addFunctionArgsAtEnd("rowData");
			dvscript.addFunctionArgsAtEnd("e");
			dvscript.setFunctionName("");
			behaviorCall = this.getBehaviorCall(behaviorCall.replace("ondblclick=", ""), behaviorTarget, true);
			functionBody.append(behaviorCall).append("\n");
			dvscript.setFunctionBody(functionBody.toString());
			// The field is listed so dbClickToString emits a branch calling
			// customScriptEvents.<field>ScriptDbFunction, and the cell gets a highlight if it has
			// no colour.
			dbclicklist.add(c.getField());
			if ("".equals(c.getBgColor())) {
				c.setBgColor("#FEFFE7");
			}
			formatterFunctionJsMap.put(c.getField() + "ScriptDbFunction", dvscript);
		} else if (!"".equals(behaviorCall)) { // 普通情况
			dvscript.addFunctionArgsAtEnd("rowIndx");
			dvscript.addFunctionArgsAtEnd("dataIndx");
			dvscript.addFunctionArgsAtEnd("colIndx");
			dvscript.addFunctionArgsAtEnd("e");
			dvscript.setFunctionName("");
			functionBody.append(" var rowData = getGridRowData(rowIndx);\n");
			functionBody.append(" var taskstate = getGridFieldValue(rowData,'TASKSTATE');").append("\n");
			behaviorCall = this.getBehaviorCall(behaviorCall.replace("onclick=", ""), behaviorTarget, true);
			functionBody.append(behaviorCall).append("\n");
			dvscript.setFunctionBody(functionBody.toString());
			formatterFunctionJsMap.put(c.getField() + "ScriptFunction", dvscript);
		}
	}

	/**
	 * 获取数据列表场景触发相关脚本
	 * 
	 * @param behaviorScript
	 *            函数体
	 * @return dvs.toString()
	 */
	public String getBehaviorScript(String behaviorScript) {
		// An empty script yields an empty string; otherwise rowData, target and e are put before
		// the script's own arguments and its body has field placeholders expanded without
		// open-target arguments.
		if (!behaviorScript.equals("")) {
			// 分割参数
			DVScript dvs = new DVScript(behaviorScript);
			dvs.addFunctionArgsAtBegin(new String[] { "rowData", "target", "e" });
			// 变量替换
			dvs.setFunctionBody(getBehaviorCall(dvs.getFunctionBody(), "", false));
			return dvs.toString();
		}
		return "";
	}

	/**
	 * 将路由调用中的字段变量替换为脚本变量，按需追加打开目标参数
	 * 
	 * @param behaviorCall
	 * @param behaviorTarget
	 * @param isNeedExtendParams
	 * @return getBehaviorCall
	 */
	public String getBehaviorCall(String behaviorCall, String behaviorTarget, boolean isNeedExtendParams) {
		// 函数变量
		StringBuffer stateVar = new StringBuffer();
		// An "onclick=" prefix is dropped; "ondblclick=" is dropped from the call but put back at
		// the start of the result so callers can still detect it.
		String trigger = "";
		if (behaviorCall != null && !"".equals(behaviorCall)) {
			if (behaviorCall.indexOf("onclick=") == 0) {
				behaviorCall = behaviorCall.replace("onclick=", "");
			} else if (behaviorCall.indexOf("ondblclick=") == 0) {
				behaviorCall = behaviorCall.replace("ondblclick=", "");
				trigger = "ondblclick=";
			}
		}
		stateVar.append(trigger);
		// 构造正则表达式
		String REGEX = "\\$\\[.+?\\]";
		// The matcher runs over the call as it was before any replacement, so a placeholder
		// repeated in the call is matched again and its declaration is emitted again.
		Matcher matcher = Pattern.compile(REGEX).matcher(behaviorCall);
		while (matcher.find()) {
			String placeholder = matcher.group();
			String field = placeholder.replaceAll("^\\$\\[", "").replaceAll("\\]$", "");
			StringBuffer decl = new StringBuffer();
			// The title declaration calls getTitle while decl is being built, so the field
			// variables getTitle adds to stateVar come before the title variable that concatenates
			// them.
			if (placeholder.equals("$[AWS_DW_FIXED_COLUMN_TITLE]") && getTargetParams().get("title").length() > 0) {// 配置单据标题的情况进行获取
				if (getTargetParams().get("title").length() > 0) {
					decl.append("  var DW_").append(field).append("='").append(getTitle(stateVar)).append("';\n");
				} else {
					decl.append("  var DW_").append(field).append("= getGridFieldValue(rowData, '").append(field).append("');\n");
					decl.append("  if(DW_").append(field).append("==null){").append(" DW_").append(field).append("= ''}\n");
				}
			} else if (placeholder.equals("$[w]")) {
				// Size and mask placeholders copy the stored target parameters as raw script, so
				// quoted percent values become strings and numbers stay numbers.
				decl.append("  var DW_w = ").append(getTargetParams().get("width")).append(";\n");
			} else if (placeholder.equals("$[h]")) {
				decl.append("  var DW_h = ").append(getTargetParams().get("height")).append(";\n");
			} else if (placeholder.equals("$[ih]")) {
				decl.append("  var DW_ih = ").append(getTargetParams().get("iheight")).append(";\n");
			} else if (placeholder.equals("$[sw]")) {
				decl.append("  var DW_sw = ").append(getTargetParams().get("swidth")).append(";\n");
			} else if (placeholder.equals("$[m]")) {
				decl.append("  var DW_m = ").append(getTargetParams().get("isMask")).append(";\n");
			} else {
				// For "$[a.b]" only field a is read into DW_a, and the call ends up using DW_a.b;
				// the handler returns early when the value is 'aws_dw_column_value_null'.
				if (field.indexOf(".") > -1) {// 处理嵌套属性
					String[] temp = field.split("\\.");
					decl.append("  var DW_").append(temp[0]).append("= getGridFieldValue(rowData,'").append(temp[0]).append("');");
					decl.append("  if(DW_").append(temp[0]).append("=='aws_dw_column_value_null'){return;}\n");
				} else {// 非嵌套
					// For example "openForm($[BINDID])" declares DW_BINDID from the row, defaults
					// it to '' when null, and the call becomes "openForm(DW_BINDID)".
					decl.append("  var DW_").append(field).append("= getGridFieldValue(rowData,'").append(field).append("');");
					decl.append("  if(DW_").append(field).append("==null){").append(" DW_").append(field).append("= ''}\n");
				}
			}
			behaviorCall = behaviorCall.replace(placeholder, "DW_" + field);
			stateVar.append(decl);
		}
		if (isNeedExtendParams && behaviorCall.length() > 0) {
			// The row's AWS_DW_FIXED_COLUMN_TASKTARGETOPEN value wins over the configured target
			// when it is present.
			String bTTarget = "\nvar DW_TASKTARGETOPEN = rowData[\"AWS_DW_FIXED_COLUMN_TASKTARGETOPEN\"] ? rowData[\"AWS_DW_FIXED_COLUMN_TASKTARGETOPEN\"]  : \"" + behaviorTarget + "\" ;";
			// 这里控制是否有参数的情况
			if (behaviorCall.substring(behaviorCall.indexOf("(") + 1, behaviorCall.indexOf(")")).trim().length() == 0) {// 不存在参数
				behaviorCall = behaviorCall.replace("()", "(rowData,DW_TASKTARGETOPEN)");
			} else {
				behaviorCall = behaviorCall.replace("({", "(rowData,{target:DW_TASKTARGETOPEN,"); // 对象参数中加入打开目标
			}
			behaviorCall = bTTarget + "\n" + behaviorCall;
		}
		return stateVar.append(behaviorCall).toString();
	}

	/**
	 * Returns the title with each $[X] turned into "'+DW_X+'" so it joins the single-quoted
	 * literal built by getBehaviorCall: "No $[NO]" becomes "No '+DW_NO+'".
	 */
	private String getTitle(StringBuffer stateVar) {
		if (stateVar == null) {
			return "";
		}
		String title = getTargetParams().get("title");
		String REGEX = "\\$\\[.+?\\]";
		Matcher matcher = Pattern.compile(REGEX).matcher(title);
		while (matcher.find()) {
			// 本次匹配到的值
			String field = matcher.group();
			String realField = field.replaceAll("^\\$\\[", "").replaceAll("\\]$", "");
			// "$[NO_]" is read as field NO; the placeholder is still replaced in full.
			if (realField.endsWith("_")) { // 去掉末尾下划线
				realField = realField.substring(0, realField.length() - 1);
			}
			StringBuffer decl = new StringBuffer();
			// 如果是标题配置需要处理标题中的字段信息
			if (realField.indexOf(".") > -1) {// 处理嵌套属性
				String[] temp = realField.split("\\.");
				// As in getBehaviorCall, only the first segment is declared, while the title
				// references DW_a.b.
				decl.append("  var DW_").append(temp[0]).append("= getCurrentTitle(rowData,'").append(temp[0]).append("');\n");
				decl.append("  if(DW_").append(temp[0]).append("=='aws_dw_column_value_null'){return;}\n");
			} else {
				// 非嵌套
				decl.append("  var DW_").append(realField).append("= getCurrentTitle(rowData,'").append(realField).append("');\n");
			}
			stateVar.append(decl);
			String titleValue = "";
			titleValue = "'+DW_" + realField + "+'";
			title = title.replace(field, titleValue);
		}
		return title;
	}

	protected String applyToJavaScript(Map formatterFunctionJsMap) {
		// Property order follows the map's key order, and commas are added between entries by
		// checking whether another key follows.
		StringBuffer tempstr = new StringBuffer("var customScriptEvents = {\n");
		Iterator<String> iter = formatterFunctionJsMap.keySet().iterator();
		while (iter.hasNext()) {
			String functionname = iter.next();
			DVScript dvscript = (DVScript) formatterFunctionJsMap.get(functionname);
			String functionBody = dvscript.getFunctionBody();

			// Keys containing "ScriptFunction" after the first character whose function name is
			// still null, such as rowScriptFunction which only had a body set, get the cell
			// arguments and a rowData and taskstate prelude.
			if (functionname.lastIndexOf("ScriptFunction") > 0) {
				if (dvscript.getFunctionName() == null) {
					StringBuffer extendBody = new StringBuffer();
					dvscript.setFunctionName("");
					dvscript.addFunctionArgsAtEnd("rowIndx");
					dvscript.addFunctionArgsAtEnd("dataIndx");
					dvscript.addFunctionArgsAtEnd("colIndx");
					dvscript.addFunctionArgsAtEnd("e");
					extendBody.append(" var rowData = $grid.awsGrid('getRowData', rowIndx);\n");
					extendBody.append(" var taskstate = getGridFieldValue(rowData,'TASKSTATE');").append("\n");
					extendBody.append(functionBody);
					dvscript.setFunctionBody(extendBody.toString());
				}
			} else if (functionname.indexOf("ScriptDbFunction") > 0) {
				// Keys starting with "rowScriptDbFunction" are left out of the object.
				if (functionname.indexOf("rowScriptDbFunction") == 0) {
					continue;
				}
				if (dvscript.getFunctionName() == null) {
					dvscript.setFunctionName("");
					dvscript.addFunctionArgsAtEnd("ui");
					dvscript.addFunctionArgsAtEnd("rowData");
				}
			}
			tempstr.append("\n").append(functionname).append(" : ").append(dvscript.toString());
			if (iter.hasNext()) {
				tempstr.append(",");
			}
		}
		return tempstr.append("\n}\n").toString();
	}

	// 多选处理
	private void checkBoxToString(StringBuffer grid) {
		// Selecting a row sets the row's '$fx1' flag to the opposite of its current value, and
		// unselecting clears it; outside select-all and paging the checkbox cell is refreshed and
		// button visibility updated.
		grid.append("$grid.on('awsgridrowselect', function (evt, ui) {").append("\n");
		grid.append("selectBackgroud(false, ui.$tr)").append("\n");
		grid.append("var rowIndxPage =  ui.rowIndxPage,").append("\n");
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
		grid.append("var rowIndxPage = ui.rowIndxPage,").append("\n");
		grid.append("data = ui.dataModel.data;").append("\n");
		grid.append("data[rowIndxPage]['$fx1'] = false;").append("\n");
		grid.append("if(!ui.isCheckAll && !ui.paging){$grid.awsGrid('refreshCell', { rowIndx: ui.rowIndx, dataIndx: '$fx1' });").append("\n");
		grid.append("doIsShowButton(true);}").append("\n");
		grid.append("DWGridEvent.gridrowunselect(evt, ui);").append("\n");
		grid.append("});").append("\n");
		// With multiple selection a cell click toggles row selection and the '$fx1' flag, and
		// stops the event from propagating.
		if (getIsMultiple()) {// 存在多选，允许多选改事件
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
			grid.append("\t   evt.stopPropagation();").append("\n");
			grid.append("       return true;").append("\n");
			grid.append("\n});").append("\n");
		}
	}

	private StringBuffer checkBoxColumnJs(DataView dataView, boolean isCount) {
		// Engine type 0 marks a workflow group; for those the checkbox is dropped unless the view
		// is MyTaskDataView, the grid is in select mode or the data source contains "sql:".
		boolean isWorkFlow = ProcessDefCache.getInstance().getEngineType(getProcessGroupId()) == 0;
		// 是流程类型
		boolean condition = isWorkFlow && !dataView.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyTaskDataView") && !this.isSelect() && getDataSource().indexOf("sql:") == -1;
		StringBuffer sBu = new StringBuffer();
		if (dataView.getLayout().getClassName().equals("com.evvalio.bpms.dw.exec.layout.LayoutC") || !this.isShowCheckBox() || condition) {
			// Switching showCheckBox off here is what later tells the freeze calculation not to
			// reserve a checkbox column.
			this.setShowCheckBox(false);
			return sBu;
		}
		sBu.append("{align:\"center\",type:\"checkBoxSelection\",cb: { header: ").append(this.getIsMultiple() ? "true" : "false").append(", all: true },dataIndx:\"$fx1\",editable:false,sortable:false,hidden:false,resizable:false,title:\" \",width:");
		// The checkbox column is 35 wide when there are count columns and no number column,
		// otherwise 25.
		if (isCount && !(this.getIsShowNumbercol())) {
			sBu.append("35");
		} else {
			sBu.append("25");
		}
		sBu.append("},\n");
		return sBu;
	}

	private void countToStringNew(StringBuffer grid, Map<String, Column> countFieldMap, JSONObject countEditMaps) {
		StringBuffer sumFields = new StringBuffer("[");
		Set keys = countFieldMap.keySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			// Keys are parsed back to int so the stored value is 1-based: a count column at
			// position 2 maps its field to 3 in countEditMaps.
			int key = Integer.parseInt((String) iter.next());
			Column c = countFieldMap.get(key + "");
			String fieldid = c.getField();
			// Only handle type 3 columns are passed as summed fields; other count columns only
			// appear in countEditMaps.
			if (c.getHandleType() == 3) {
				sumFields.append("'").append(fieldid).append("',");
			}
			countEditMaps.put(fieldid, key + 1);
		}

		grid.append("\t \t    gridobj.render = function (evt, ui) { DWGrid.summary.summaryRender(evt,ui,this); }\n");
		// 处理实现了合计的情况
		grid.append("\t \t    gridobj.refresh = function (evt, ui) {\n"); // data渲染完成，配置summaryData
		grid.append("\t\t\t \tDWGrid.summary.doSumShow(ui,$(this)");
		// Length 1 means only "[" was written, so no field list is passed; otherwise the trailing
		// comma is swapped for "]", giving "['A','B']".
		if (sumFields.length() > 1) { // 合计
			sumFields.deleteCharAt(sumFields.length() - 1).append("]");
			grid.append("," + sumFields);
		}
		grid.append(");");
		grid.append("\t\t\t\tif(typeof customDMRefreshFun != undefined){try{customDMRefreshFun();}catch(e){}}");
		grid.append("\t\t\t}\n");
	}

	private void dbClickToString(StringBuffer grid, List<String> dbclicklist, String gridBehaviorCall, String colBehaviorCallFunction) {
		// Column branches run first and return false, so a listed column's handler replaces the
		// grid-level one for that cell.
		grid.append("$grid.awsGrid({cellDblClick : function(evt, ui){ ").append("\n");
		grid.append("var rowIndxPage = ui.rowIndxPage;");
		grid.append("var rowData =  ui.rowData;\n");
		if (dbclicklist.size() > 0) {
			StringBuffer columnstrb = new StringBuffer();
			for (String undorow : dbclicklist) {
				columnstrb.append("if( ui.dataIndx == '").append(undorow).append("'){\n");
				columnstrb.append("customScriptEvents.").append(undorow).append("ScriptDbFunction(ui,rowData);\n");
				columnstrb.append("return false;\n");
				columnstrb.append("}");
			}
			grid.append(columnstrb);
		}
		if (gridBehaviorCall.indexOf("ondblclick=") == 0) {
			// The grid-level handler skips the checkbox cell and every listed column: with list
			// [A] the test is "ui.dataIndx != '$fx1' &&ui.dataIndx != 'A' ".
			StringBuffer uncolumnstrb = new StringBuffer("ui.dataIndx != '$fx1' &&");
			for (String undorow : dbclicklist) {
				uncolumnstrb.append("ui.dataIndx != '").append(undorow).append("' &&");
			}
			if (uncolumnstrb.toString().endsWith("&&")) {
				uncolumnstrb.setLength(uncolumnstrb.length() - "&&".length());
			}
			grid.append("if(" + uncolumnstrb.toString() + "){ ").append("\n");
			grid.append(colBehaviorCallFunction);
			grid.append("\n;}").append("\n");
		}
		grid.append("\n}});").append("\n");
	}

	/**
	 * Builds the query statement through the base class's getStatementString with the same
	 * arguments.
	 */
	@Override
	public String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		return getStatementString(me, view, condition, dse);
	}

}
