/*
 * Builds the HTML for a data-window page from five content panes: top, left, center, right and
 * bottom. Subclasses supply each pane through the ILayout getters, and each non-empty pane is
 * wrapped in its pane template by replacing that template's placeholder. For a mobile report page,
 * toString hands off to toMobileString. Otherwise it also builds a jQuery ready script that sets
 * up dwLayout with a region for each of top, left and center that produced content, and places
 * that script before the markup. Both paths append the view's event code and, for two specific
 * view implementation classes, a hidden withdraw dialog.
 */
package com.evvalio.bpms.dw.exec.layout;

import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.layout.contentpane.Bottom;
import com.evvalio.bpms.dw.exec.layout.contentpane.Center;
import com.evvalio.bpms.dw.exec.layout.contentpane.Left;
import com.evvalio.bpms.dw.exec.layout.contentpane.Right;
import com.evvalio.bpms.dw.exec.layout.contentpane.Top;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public abstract class AbstractLayout implements ILayout {

	/**
	 * User context of the current request; it is passed to every pane template and to the mobile
	 * check.
	 */
	protected UserContext me;
	/**
	 * View whose pane templates, event code, report type and implementation class name shape the
	 * page.
	 */
	protected DataView view = null;
	protected DataWindow dw = null;

	public AbstractLayout(UserContext me, DataView view, DataWindow dw) {
		this.me = me;
		this.view = view;
		this.dw = dw;
	}
	
	@Override
	public String toString() {
		// Mobile report pages get no dwLayout script and use the plainer toMobileString output.
		if(DataWindowUtil.isMobile(me)&&DataWindowUtil.isShowMobileForReport(this.dw.getDwType())){
			return this.toMobileString();
		}
		StringBuffer layout = new StringBuffer();
		StringBuffer layoutReadyScript = new StringBuffer();//页面就绪后执行的脚本（单独拎出来）
		StringBuffer layoutReadyScriptContext = new StringBuffer();//页面就绪后执行的脚本里面的内容（单独拎出来）
		layoutReadyScript.append("<script type=\"text/javascript\">\n");
		layoutReadyScript.append("$(document).ready(function(){\n");
		layoutReadyScript.append("$(window).dwLayout({\n");
		// Each getter is called once per render; a null or empty result drops both the pane markup
		// and its dwLayout region entry.
		String t = this.getTop();
		if (t != null && !t.equals("")) {
			Top top = new Top(view);
			// A top string ending in the marker is used as-is, minus the marker, and the Top
			// template is skipped; the head region is still registered. Example: "abc<#isHidden>"
			// becomes "abc".
			if(t.endsWith("<#isHidden>")){
				//如果顶部标题为隐藏状态,则重置
				layout.append(t.replaceAll("<#isHidden>$", ""));
			}else{
				layout.append(new UtilString(top.toString(me)).replace("<#ContentPaneTop>", t));
			}
			layoutReadyScriptContext.append("head:{target:\"#simple-head\",height:\"auto\"},");
		}
		String l = this.getLeft();
		if (l != null && !l.equals("")) {
			Left left = new Left(view);
			layout.append(new UtilString(left.toString(me)).replace("<#ContentPaneLeft>", l));
			layoutReadyScriptContext.append("left:{target:\"#simple-left\",closable:false},");
		}
		String c = this.getCenter();
		if (c != null && !c.equals("")) {
			Center center = new Center(view);
			layout.append(new UtilString(center.toString(me)).replace("<#ContentPaneCenter>", c));
			// The center pane is registered as dwLayout's "right" region and ends without a comma,
			// while the right and bottom panes add no region entry.
			layoutReadyScriptContext.append("right:{target:\"#simple-right\"}");
		}
		String r = this.getRight();
		if (r != null && !r.equals("")) {
			Right right = new Right(view);
			layout.append(new UtilString(right.toString(me)).replace("<#ContentPaneRight>", r));
		}
		String b = this.getBottom();
		if (b != null && !b.equals("")) {
			Bottom bottom = new Bottom(view);
			layout.append(new UtilString(bottom.toString(me)).replace("<#ContentPaneBottom>", b));
		}
		layout.append(view.getEventCode());
		layout.append(this.getWorkFlowDialog());
		// The context is non-empty only when top, left or center produced content; otherwise no
		// script is emitted and only the markup is returned.
		if (layoutReadyScriptContext.length() > 0) {
			// 把 context 最后的 ","删掉
			if(layoutReadyScriptContext.lastIndexOf("},")==layoutReadyScriptContext.length() -2){
				layoutReadyScriptContext.deleteCharAt(layoutReadyScriptContext.length() -1);
			}
			layoutReadyScript.append(layoutReadyScriptContext);
			layoutReadyScript.append("\n});\n");
			// Report types 1 and 2 skip the initial resize call but still get the window resize
			// handler below.
			if(view.getDwReportType() != 1 &&  view.getDwReportType() != 2){
				//报表不用resize动作
				layoutReadyScript.append("resizeDwGrid();\n");
			}
			layoutReadyScript.append(
					"$(window).on('resize', function(e) {resizeDwGrid();initSelectView();showConditionToTop.resize();});\n");
			layoutReadyScript.append("});\n");
			layoutReadyScript.append("</script>\n");
			// The script is prepended, so it comes before all pane markup in the result.
			return layoutReadyScript.append(layout).toString();
		}
		return layout.toString();
	}

	/**
	 * 移动端专用方法 重写该方法
	 * @return
	 */
	protected String toMobileString() {
		// Same pane assembly as toString, but with no dwLayout script and no region bookkeeping.
		StringBuffer layout = new StringBuffer();
		String t = this.getTop();
		if (t != null && !t.equals("")) {
			Top top = new Top(view);
			if(t.endsWith("<#isHidden>")){
				//如果顶部标题为隐藏状态,则重置
				layout.append(t.replaceAll("<#isHidden>$", ""));
			}else{
				layout.append(new UtilString(top.toString(me)).replace("<#ContentPaneTop>", t));
			}
		}
		String l = this.getLeft();
		if (l != null && !l.equals("")) {
			Left left = new Left(view);
			layout.append(new UtilString(left.toString(me)).replace("<#ContentPaneLeft>", l));
		}
		String c = this.getCenter();
		if (c != null && !c.equals("")) {
			Center center = new Center(view);
			layout.append(new UtilString(center.toString(me)).replace("<#ContentPaneCenter>", c));
		}
		String r = this.getRight();
		if (r != null && !r.equals("")) {
			Right right = new Right(view);
			layout.append(new UtilString(right.toString(me)).replace("<#ContentPaneRight>", r));
		}
		String b = this.getBottom();
		if (b != null && !b.equals("")) {
			Bottom bottom = new Bottom(view);
			layout.append(new UtilString(bottom.toString(me)).replace("<#ContentPaneBottom>", b));
		}
		layout.append(view.getEventCode());
		layout.append(this.getWorkFlowDialog());
		
		return layout.toString();
	}

	/*
	 * 获取流程实例撤回框
	 */
	private StringBuffer getWorkFlowDialog() {
		// Returns an empty buffer unless the view's implementation class name exactly matches one
		// of the two names checked below.
		StringBuffer wf = new StringBuffer();
		
		// 撤回进行中流程 dialog
		if (view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyCreadeTaskDataView")) {		
			wf.append("<div id=\"revocationProcess\" style=\"width:800px;display:none;\">");
			wf.append("    <div id=\"content\" class=\"dlg-content awsui-ux\">");
			wf.append("<table class=\"awsui-ux delegation\">");
			wf.append("    <tbody>");
			wf.append("<tr>");
			wf.append("    <td class=\"awsui-ux-title\">"+I18nRes.findValue("com.evvalio.apps.workbench", "流程标题")+"</td>");
			wf.append("    <td>");
			wf.append("<input id=\"revocationProcessTitle\" class=\"awsui-input txt\" type=\"text\" disabled=\"disabled\" value=\"\">");
			wf.append("    </td>");
			wf.append("</tr>");
			wf.append("<tr>");
			wf.append("    <td class=\"awsui-ux-title\">"+I18nRes.findValue("com.evvalio.apps.workbench", "撤销原因")+"</td>");
			wf.append(
					"    <td><span class=\"required\"><textarea id=\"revocationReason\" class=\"txt awsui-textarea\"></textarea> </span></td>");
			wf.append("</tr>");

			wf.append("<br/>");
			wf.append("    </tbody>");
			wf.append("    <input type=\"hidden\" id=\"revocationProcessInstId\" name=\"revocationProcessInstId\" value=\"\"/>");
			wf.append("</table>");
			wf.append("    </div>");
			wf.append("    <div class=\"dlg-button\" style=\"text-align:right;\">");
			wf.append(
					"<button id=\"BTN_Default_Action\" class=\"button blue\" onclick=\"WorklistTEDW.okRevocation();return false;\">"+I18nRes.findValue("com.evvalio.apps.workbench", "确定")+"</button>");
			wf.append(
					"<button class=\"button last\" onclick=\"WorklistTEDW.cancelRevocation();return false;\">"+I18nRes.findValue("com.evvalio.apps.workbench", "取消")+"</button>");
			wf.append("    </div>");
			wf.append("</div>");

		}

		// 收回已发出任务 dialog
		if (view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyFinishTaskDataView")) {
			wf.append("<div id=\"undoTask\" style=\"width:800px;display:none;\">");
			wf.append("    <div id=\"content\" class=\"dlg-content awsui-ux\">");
			wf.append("<table class=\"awsui-ux delegation\">");
			wf.append("    <tbody>");
			wf.append("<tr>");
			wf.append("    <td class=\"awsui-ux-title\">"+I18nRes.findValue("com.evvalio.apps.workbench", "任务标题")+"</td>");
			wf.append("    <td>");
			wf.append(
					"    <input id=\"undoTaskTitle\" class=\"awsui-input txt\" type=\"text\" disabled=\"disabled\" value=\"\">");
			wf.append("    </td>");
			wf.append("</tr>");
			wf.append("<tr>");
			wf.append("    <td class=\"awsui-ux-title\">"+I18nRes.findValue("com.evvalio.apps.workbench", "收回原因")+"</td>");
			wf.append(
					"    <td><span class=\"required\"><textarea id=\"undoReason\" class=\"txt awsui-textarea\"></textarea> </span></td>");
			wf.append("</tr>");
			wf.append("<br/>");

			wf.append("    </tbody>");
			wf.append("    <input type=\"hidden\" id=\"undoTaskId\" name=\"undoTaskId\" value=\"\"/>");
			wf.append("</table>");
			wf.append("    </div>");
			wf.append("    <div class=\"dlg-button\" style=\"text-align:right;\">");
			wf.append(
					"<button id=\"BTN_Default_Action\" class=\"button blue\" onclick=\"WorklistTEDW.okRevoke();return false;\">");
			wf.append("    "+I18nRes.findValue("com.evvalio.apps.workbench", "发送"));
			wf.append("</button>");
			wf.append("<button class=\"button last\" onclick=\"WorklistTEDW.cancelRevoke();return false;\">");
			wf.append("    "+I18nRes.findValue("com.evvalio.apps.workbench", "取消"));
			wf.append("</button>");
			wf.append("    </div>");
			wf.append("</div>");
		}
		return wf;
	}

	public String getIframeBottom(boolean isCount) {
		// The minimum grid height is 98, or 150 when isCount is true. It is emitted as the global
		// GRID_MIN_HEIGHT beside a fixed IFRAME_BUTTON_MIN_HEIGHT of 16, after a hidden panel
		// whose iframe first loads the wait page.
		int gridminheight = 98;// 默认grid最小高度
		if (isCount) {
			// 如果有合计则url按显示3行计算(表头 +合计 + 滚动条)
			gridminheight = 150;
		}

		StringBuffer v = new StringBuffer();
		v.append("<div id='InnerPane' style='display:none; position: relative;'>");
		v.append(
				"<div id='dwlayout-separater' class='awsui-layout-separaterrow' style='width: 100%; height: 6px;cursor: row-resize;display:none'></div>");
		v.append("<div class='InnerPaneButton'>");
		v.append("<a class='awsui-linkbutton' style='padding: 1px 0px 1px 2px;' onclick='iframeToClose();' awsui-qtip='"+I18nRes.findValue("com.evvalio.apps.workbench", "关闭")+"'><span class='icon icon-cancel'></span><span class='title'></span></a>");
		v.append(
				"<a id='openNewTab' class='awsui-linkbutton' style='padding: 1px 0px 0px 1px;margin-left: 1px;' awsui-qtip='"+I18nRes.findValue("com.evvalio.apps.workbench", "在新标签页中打开")+"'><span class='icon icon-popup'></span><span class='title'></span></a>");
		v.append("</div>");
		v.append("<div id='innerIframeDiv'>");
		v.append(
				"<iframe id='InnerIframe' name='InnerIframe' src='../commons/wait.htm' width='100%' style='border: 1px solid #dddddd;' height='100%'></iframe>");
		v.append("</div>");
		v.append("</div>\n");
		v.append("<script>var GRID_MIN_HEIGHT = " + gridminheight + ";\nvar IFRAME_BUTTON_MIN_HEIGHT = 16;</script>");
		return v.toString();
	}

	@Override
	public String getTop() {
		// Base getters return null, so any pane a subclass does not override is left out by
		// toString.
		return null;
	}

	@Override
	public String getLeft() {
		return null;
	}

	@Override
	public String getCenter() {
		return null;
	}

	@Override
	public String getRight() {
		return null;
	}

	@Override
	public String getBottom() {
		return null;
	}

	public DataWindow getDw() {
		return dw;
	}

	/**
	 * Replaces the window used by later getter calls and by toString's mobile-report check.
	 */
	public void setDw(DataWindow dw) {
		this.dw = dw;
	}
	
	/**
	 * url自定义参数配置替换
	 * 
	 * @param params
	 * @return
	 */
	protected String buildUrlParamByJSONObject(JSONObject params) {
		// A null object gives an empty string, so the result can always be appended to a URL.
		if (params == null) {
			return "";
		}
		StringBuilder paramStr = new StringBuilder();
		// Each entry becomes "&key=value" using the value's string form, in the object's iteration
		// order; for example {a:1,b:"x"} yields "&a=1&b=x".
		for (Map.Entry<String, Object> keyV : params.entrySet()) {
			paramStr.append("&").append(keyV.getKey()).append("=").append(keyV.getValue());
		}
		return paramStr.toString();
	}

}
