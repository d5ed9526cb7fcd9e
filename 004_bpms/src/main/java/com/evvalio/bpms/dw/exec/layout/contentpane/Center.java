/*
 * Decides whether the central data area sits inside a tab strip, then renders the matching HTML
 * and startup script. The constructor settles isShowTab once, from the device, the layout class, a
 * global setting, the grid's behavior targets and the print state. toString reads that flag to
 * choose a tab-wrapped container or a plain one, or a script-free container for mobile report
 * views.
 */
package com.evvalio.bpms.dw.exec.layout.contentpane;

import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class Center extends AbstractContentPane {
	public Center(DataView view) {
		super(view);
		this.title = view.getLabel();
		int configShowTab = DWGlobalConfigCache.getModel().getShowTap();
		// Mobile report views and layouts C, D and E never use tabs; the layout check is a
		// substring match on the layout class name.
		if (DataWindowUtil.isMobile(view.getMe())&& DataWindowUtil.isShowMobileForReport(view.getDw().getDwType())||
              view.getLayout().getClassName().indexOf("com.evvalio.bpms.dw.exec.layout.LayoutE")>-1||
              view.getLayout().getClassName().indexOf("com.evvalio.bpms.dw.exec.layout.LayoutD")>-1||
              view.getLayout().getClassName().indexOf("com.evvalio.bpms.dw.exec.layout.LayoutC")>-1){
			this.isShowTab=false;
		}else if (configShowTab == -1) {
			AbstractDataGrid datagrid = view.getDatagrid();
			isShowTab = false;
			int targetCount = 0;
			String target = datagrid.getBehaviorTarget();
			String behaviorConfig = datagrid.getBehaviorConfig();
			if (UtilString.isNotEmpty(behaviorConfig)) {
				// A non-empty behaviorConfig is unescaped and parsed as JSON, and its "target"
				// field replaces the grid's own target.
				JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
				target = json.getString("target");
			}
			if (target != null && !target.equals("")) {
				targetCount++;
				if (target.equals("tab")) {
					isShowTab = true;
				}
			}

			if (!isShowTab) {
				HashMap columns = datagrid.getColumns();
				int columnCount = columns.size();
				// Columns are looked up by Integer keys 0 to size-1, so the map is expected to be
				// keyed that way; each non-empty column target adds to the count.
				for (int i = 0; i < columnCount; i++) {
					Column c = (Column)columns.get(i);
					if (c.getColBehaviorTarget().equals("tab")) {
						isShowTab = true;
						break;
					}
					if (!c.getColBehaviorTarget().equals("")) {
						targetCount++;
					}
				}
			}
			/**
			 * 未配置任何行为执行容器且显示新建按钮时，使用标签页
			 */
			if ((!isShowTab) && (targetCount == 0) && (view.getToolbar().isShowNewButton())) {
				// Reached only when no target is set anywhere; for example, a grid target "dialog"
				// with no column targets gives targetCount 1, so tabs stay off even with the new
				// button.
				isShowTab = true;
			}
		}
		else if(configShowTab == 0){
			isShowTab = false;
		}else if(configShowTab == 1){
			isShowTab = true;
		}
		//如果dw是打印状态，则一直不显示标签
		if(view.getDw().isPrinting()) {
			isShowTab = false;
		}
		this.region = "center";
		this.style = "";
	}

	@Override
	public String toString(UserContext me) {
		if (DataWindowUtil.isMobile(me)&& DataWindowUtil.isShowMobileForReport(view.getDw().getDwType())){
			// Mobile report views skip the tab markup and the script entirely.
			return toMobileString(me);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<div id=\"simple-right\"  ");
		sb.append(">\n");
		if (this.isShowTab) {
			sb.append("<div id=\"awsui-tabs\" class=\"awsui-tabs\"></div>\n");
		}
		sb.append("<div id=\"awsui-tabs-content\" >\n");
		sb.append("<script>");
		sb.append("$(document).ready(function (){");
		if (this.isShowTab) {
			// Builds the tab strip over the content panel; closing a tab removes the parent of any
			// iweboffice element inside that tab's iframe, and refocusing the first tab resizes
			// the grid.
			sb.append("	navtab = awsui.tabs.init($('#awsui-tabs'),{contentPanel:$('#awsui-tabs-content'),");
			sb.append("onCloseTab : function(obj) {try{$('iframe[index=' + $(obj).attr('index') + ']').contents().find('#iweboffice').parent().remove();}catch(e){}},");
			sb.append("focusShowAfter:function(item){if(item.index=='firstmainid'){");
			if ("tile".equals(view.getSearcher().getLayoutType())) {
				sb.append(" showConditionToTop.resize();");
			}
			sb.append("setTimeout(function(){resizeDwGrid();initSelectView();},1);}}});\n");
			sb.append("var setting2 = {item:{index:'firstmainid',");
			// The first tab's title is the view label, localised for the user's language and
			// JavaScript-encoded because it sits inside a quoted literal.
			sb.append("title:'").append(Html.encodeForJavaScript(I18nRes.findValue(this.view.getAppId(), me.getLanguage(), this.title))).append("'}};\n");
			sb.append("$('#firstmainid').appendTo(navtab.tabContentPanel);\n");
			sb.append("navtab.addTab(setting2);\n");
		} else {
			// Without tabs, only the select view is initialised, still deferred by a timeout.
			sb.append("setTimeout(function(){initSelectView();},1);\n");
		}
		sb.append("});");
		sb.append("</script>\n");
		sb.append("<div id='firstmainid' index='firstmainid' class='awsui-layout-iframe'");
		//开启标题显示且为LayoutA/B样式时，控制工具条与table视图的间距
		if (this.view.getDw().getTitle().getIsShow()
				&& (this.view.getLayout().getClassName().indexOf("com.evvalio.bpms.dw.exec.layout.LayoutA") > -1|| this.view.getLayout().getClassName().indexOf("com.evvalio.bpms.dw.exec.layout.LayoutB") > -1)) {
			sb.append("style=\"padding-top: 2px;\"");
		}
		sb.append(">\n");
		sb.append("<#ContentPaneCenter>\n");
		sb.append("</div>\n");
		sb.append("</div>\n");
		sb.append("</div>\n");
		return sb.toString();
	}

	//移动端只返回表格的容器
	private String toMobileString(UserContext me) {
		StringBuffer sb = new StringBuffer();
		sb.append("<div id=\"simple-right\">\n");
		sb.append("<div id=\"awsui-tabs-content\" >\n");
		sb.append("<div id='firstmainid' index='firstmainid' class='awsui-layout-iframe' >\n");
		sb.append("<#ContentPaneCenter>\n");
		sb.append("</div>\n");
		sb.append("</div>\n");
		sb.append("</div>\n");
		return sb.toString();
	}
}
