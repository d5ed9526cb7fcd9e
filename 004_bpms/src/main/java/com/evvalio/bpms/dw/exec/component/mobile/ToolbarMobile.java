/*
 * Builds the mobile toolbar HTML and its button script from a toolbar JSON config. Report-type
 * data windows (dwType 2) get only the report toolbar. Otherwise each button item whose cls is not
 * dw-sbtn-unselect becomes a button in a hidden action sheet, or the floating create icon when its
 * id is dw_nBtn. Each such item registers its render function in DWMobile.toolbar.btnRender.
 * Separator items only change the class of the next divider, and the datagrid's order markup is
 * appended for every non-report window.
 */
package com.evvalio.bpms.dw.exec.component.mobile;

import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ToolbarMobile extends Toolbar{

	public ToolbarMobile(UserContext me) {
		super(me);
	}
	
	public StringBuilder buildToolbarHTMLcode(JSONObject toolbars) {
		StringBuilder toolbar = new StringBuilder();
		//类型为2时只输出报表工具条
		if(getDw().getDwType() == 2) {
			return toolbar.append(getReportToolBar());
		}
		// A null or empty config still produces the order markup.
		if(toolbars != null && toolbars.size() > 0) {
			JSONArray toolbarArray = toolbars.getJSONArray("items");
			StringBuilder btnHtml = new StringBuilder();
			StringBuilder btnScript = new StringBuilder();
			StringBuilder newBtn = new StringBuilder();
			boolean isfirst = true;
			boolean needSep = false;
			int size =  toolbarArray.size();
			for(int i = 0; i < size;i++) {
				JSONObject btn = toolbarArray.getJSONObject(i);
				if("button".equals(btn.getString("type")) && !"dw-sbtn-unselect".equals(btn.getString("cls"))) {
					// Dividers go between buttons, never before the first; e.g. button, separator,
					// button gives one divider with class "sep separ".
					if(isfirst) {
						isfirst = false;
					}else {
						btnHtml.append("<div class=\"sep ").append(needSep?"separ":"").append("\"></div>");
						needSep = false;
					}
					// The default id comes from the item index, e.g. index 3 gives dw_btn_autoId3;
					// an attr.id replaces it.
					String id = "dw_btn_autoId"+i;
					//定义了id的使用用户定义的id
					if(btn.containsKey("attr") && btn.getJSONObject("attr").containsKey("id")){
						id = btn.getJSONObject("attr").getString("id");
					}
					if("dw_nBtn".equals(id)) {
						String iconadd = "<i class=\"awsui-iconfont\" id=\""+id+"\" >&#xe726;</i>";
						newBtn.append("<div id=\"createrBtnDiv\" class=\"newCreate\">").append(iconadd).append("</div>");
					}else {
						btnHtml.append("<div class=\"btnDiv\">");
						btnHtml.append("<button type=\"button\" id=\"")
						.append(id).append("\" class=\"mbtn ").append(btn.getString("cls")).append("\" >")
						.append(btn.getString("label")).append("</button>");
						btnHtml.append("</div>");
					}							
					// Every accepted item, including the create icon, registers its render
					// function under its id; the render value must be a FuncCustomObj or the cast
					// throws.
					btnScript.append("dw_tool_x[\"").append(id).append("\"] = ").append(((FuncCustomObj)btn.get("render")).toJSONString()).append("\n");
				}else if("separator".equals(btn.getString("type"))) {
					needSep = true;
				}
			} 
			// The action sheet and its cancel button appear only with regular buttons; a lone
			// create button emits just the icon and its script.
			if(btnHtml.length() > 0) {
				
				toolbar.append("<div class=\"mtoolbar\" id=\"dw_m_toolbar\" style=\"display:none;\">");
				toolbar.append(btnHtml);
				
				toolbar.append("<div class=\"btnDiv close\"><button type=\"button\" class=\"mbtn\" id=\"dw-toolbar-cancel\">").append(I18nRes.findValue("_bpm.portal",  "取消")).append("</button></div>");
				toolbar.append("</div>");
				toolbar.append(newBtn);
				toolbar.append("\n<script>\n");
				toolbar.append("var dw_tool_x = DWMobile.toolbar.btnRender;\n");
				toolbar.append(btnScript);
				toolbar.append("\n</script>");
			}else if(newBtn.length() > 0) {
				toolbar.append(newBtn);
				toolbar.append("\n<script>\n");
				toolbar.append("var dw_tool_x = DWMobile.toolbar.btnRender;\n");
				toolbar.append(btnScript);
				toolbar.append("\n</script>");
			}
		}
		// Appends the datagrid's order markup after any toolbar output.
		toolbar.append(getDw().getViewById(getDwViewId()).getDatagrid().orderToString());
		return toolbar;
	}
}
