/*
 * Renders a data-window view as a client script that fills DWdataList.dataModel, instead of
 * producing a grid table. toString fires the customize-component event first. It returns an info
 * page when the view is hidden or no data source is configured. Otherwise it resolves row and
 * column behaviors, gathers per-column event functions and extra script text, and reads type,
 * template, width and field from the view's data parameters for the mobile or pc profile. All of
 * this is written into one script block.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.dw.exec.config.global.GlobalBehavior;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCardList extends PQDataGrid {

	public DataCardList(UserContext me) {
		super(me);
	}

	public String toString() {
		DataWindowEvent.executeCustomizeComponentEvent(super.me, this);
		DataWindow dw = super.getDw();
		DataView dataview = dw.getViewById(getDwViewId());
		if (!getIsShow()) {
			return getPage(I18nRes.findValue("_bpm.portal", "无法显示"),
					I18nRes.findValue("_bpm.portal", "对不起该数据列表被隐藏无法显示"), "info");
		}
		if ("".equals(getDataSource())) {
			return getPage(I18nRes.findValue("_bpm.portal", "数据源不存在"),
					I18nRes.findValue("_bpm.portal", "请确认是否配置数据源"), "info");
		}

		String dsType = DataWindowUtil.getDataSourceType(dataview.getDatagrid().getDataSource());
		boolean notBo = false;
		// When the data source type is not "bo", a global behavior's call is replaced by
		// "noSupport2()", both here and for each column, while its script is still emitted.
		if (!dsType.equals("bo")) {
			notBo = true;
		}
		String gridBehaviorCall = "";
		String gridBehaviorScript = "";
		String gridBehaviorTarget = "";
		String colBehaviorCall = "";
		String colBehaviorScript = "";
		String colBehaviorTarget = "";

		initBehaviorTarget();

		Map<String, DVScript> formatterFunctionJsMap = new HashMap<String, DVScript>();

		// The behavior id comes from the target params under "behaviorMobile" for mobile clients,
		// otherwise "behavior". A global behavior with that id takes precedence over a
		// user-extended one. With neither, the call and script are empty strings.
		GlobalBehavior gb = DWGlobalConfigCache.getModel()
				.getBehaviorById(getTargetParams().get(me.isMobileClient() ? "behaviorMobile" : "behavior"));
		UserExtendBehavior ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(),
				getTargetParams().get(me.isMobileClient() ? "behaviorMobile" : "behavior"));
		Map<String, String> ColRefBehaviorIdMap = new HashMap();
		List<String> dbclicklist = new ArrayList<String>();
		StringBuffer formatterFunctionJs = new StringBuffer();
		gridBehaviorCall = gb != null ? (notBo ? "noSupport2()" : gb.getTemplateCall())
				: (ueb != null ? ueb.getTemplateCall() : "");
		gridBehaviorScript = gb != null ? gb.getTemplateScript() : (ueb != null ? ueb.getTemplateScript() : "");
		gridBehaviorTarget = getTargetParams().get("target");
		String colBehaviorCallFunction = getBehaviorCall(gridBehaviorCall, gridBehaviorTarget, true);
		// Column behaviors are collected only for non-mobile rendering. On mobile the map stays
		// empty and DM.columnEvent is written as {}.
		if (!DataWindowUtil.isMobile(me)) {
			Map.Entry[] set = sortHashMap(getColumns());
			for (int i = 0; i < set.length; i++) {
				Column c = (Column) set[i].getValue();
				if (isFinalHideAndPublicSet(c)) {
					continue;
				}
				gb = DWGlobalConfigCache.getModel().getBehaviorById(c.getColRefBehaviorId());
				ueb = DataWindowUtil.getUserExtendBehaviorById(dw.getUserExtendBehaviors(), c.getColRefBehaviorId());
				colBehaviorCall = gb != null ? (notBo ? "noSupport2()" : gb.getTemplateCall())
						: (ueb != null ? ueb.getTemplateCall() : "");
				colBehaviorScript = gb != null ? gb.getTemplateScript() : (ueb != null ? ueb.getTemplateScript() : "");
				colBehaviorTarget = c.getColBehaviorTarget().trim();
				// 动态生成模板中的自定义js函数.
				getColumnBehaviorFunction(c, colBehaviorCall, colBehaviorScript, colBehaviorTarget,
						formatterFunctionJsMap, dbclicklist);
				if (ueb != null) {
					if (ColRefBehaviorIdMap.get(c.getColRefBehaviorId()) == null) {
						formatterFunctionJs.append(getBehaviorScript(colBehaviorScript));
					}
				}
			}
		}
		JSONObject con = DataWindowUtil.getModeConfig(dataview.getDataParams());
		JSONObject config = DataWindowUtil.isMobile(me) ? con.getJSONObject("mobile") : con.getJSONObject("pc");
		String width = config.getString("width");
		String template = config.getString("template");
		String type = config.getString("type");
		String field = config.getString("field");
		StringBuilder htmlCodeTemplateScript = new StringBuilder();
		htmlCodeTemplateScript.append("<script>");
		// With auto search off, the default view's searcher gets default search -1 before the
		// script is built.
		if (!isAutoSearch()) {
			dw.getDefaultView().getSearcher().setDefaultSerch(-1);
		}
		htmlCodeTemplateScript.append("var DM = DWdataList.dataModel;\n");

		htmlCodeTemplateScript.append("DM.type = \"").append(type).append("\";\n");
		htmlCodeTemplateScript.append("DM.multiple = ").append(getIsMultiple()).append(";\n");
		htmlCodeTemplateScript.append("DM.hideCheck = ").append(!isSelect()).append(";\n");
		// Card width is emitted only for type "card", and the time field only for type "timer".
		// Other types get neither.
		if ("card".equals(type)) {
			htmlCodeTemplateScript.append("DM.card.width = \"").append(width).append("\";\n");
		}
		if ("timer".equals(type)) {
			htmlCodeTemplateScript.append("DM.timeIndx = \"").append(field).append("\";\n");
		}
		// The template goes through JavascriptEscape.escape and is decoded on the client with
		// unescape(), so the raw template text is not placed directly in the string literal.
		htmlCodeTemplateScript.append("DM.template = unescape(\"")
				.append(JavascriptEscape.escape(template)).append("\");\n");
		htmlCodeTemplateScript.append("DM.rPP = ").append(super.getPageSize()).append(";\n");

		JSONObject columnEvent = new JSONObject();
		// Each entry pairs a function name with a FuncCustomObj holding the rendered text of its
		// DVScript.
		for (String func : formatterFunctionJsMap.keySet()) {
			columnEvent.put(func, new FuncCustomObj(formatterFunctionJsMap.get(func).toString()));
		}
		htmlCodeTemplateScript.append("\nDM.columnEvent = ").append(columnEvent).append("\n");
		htmlCodeTemplateScript.append("\nDM.rowEvent = unescape(\"")
				.append(JavascriptEscape.escape(colBehaviorCallFunction)).append("\");");
		// Behavior scripts come after the model setup, inside the same script block.
		htmlCodeTemplateScript.append(gridBehaviorScript);
		htmlCodeTemplateScript.append(formatterFunctionJs);
		htmlCodeTemplateScript.append("</script>");
		return htmlCodeTemplateScript.toString();
	}
}
