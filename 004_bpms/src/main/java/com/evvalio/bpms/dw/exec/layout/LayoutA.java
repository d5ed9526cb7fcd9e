/*
 * Lays out a data window with its title on top and flat left-positioned search conditions on the
 * left. The center holds, in order, the searcher, toolbar, data grid or URL iframe, any calendar
 * or card/timer toolbar extras and an iframe panel. Right and bottom return empty strings, so
 * AbstractLayout.toString leaves them out. LayoutB reuses getCenter by delegating to a fresh
 * instance.
 */
package com.evvalio.bpms.dw.exec.layout;

import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractComponent;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.component.mobile.ToolbarMobile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LayoutA extends AbstractLayout {

	public LayoutA(UserContext me, DataView view, DataWindow dw) {
		super(me, view, dw);
	}

	@Override
	public String getTop() {
		// The window's Title is bound to the user and window, then initialised with the show type,
		// all views and this view's id before rendering; the Searcher in getCenter gets the same
		// three parameters.
		DataWindow dw = super.getDw();
		Title title = dw.getTitle();
		title.setMe(me);
		title.setDw(dw);
		HashMap params = new HashMap();
		params.put("ShowType", view.getShowType());
		params.put("AllViews", dw.getViews());
		params.put("DwViewId",view.getId());
		title.init(params);
		return title.toString();
	}

	@Override
	public String getLeft() {
		StringBuffer left = new StringBuffer("");
		Map.Entry[] set = null;
		// sortHashMap gives the conditions as an ordered entry array. Only conditions that are
		// shown, pass the access check for this user, are "flat" and are positioned "left" are
		// rendered, each followed by "<br>". If none qualify, the empty result drops the left
		// pane.
		HashMap showCondition = view.getSearcher().getShowObject();
		set = view.getSearcher().sortHashMap(showCondition);
		for (int i = 0; i < set.length; i++) {
			Condition c = (Condition) set[i].getValue();
			if (c.getIsShow() && SecurityAcUtil.checkAC(me, c) && c.getPositionType().equals("flat")) {
				if (c.getPosition().equals("left")) {
					c.setShowSet(set);
					// Each rendered condition receives the whole sorted array, not only the left
					// ones.
					left.append(c.toString() + "<br>");
				}
			}
		}
		return left.toString();
	}

	@Override
	public String getCenter() {
		StringBuffer v = new StringBuffer();
		DataWindow dw = super.getDw();
		// con is read from the default view and is used only for the mobile check below; window
		// type 2 forces a non-null config, so reports are never rejected there.
		JSONObject con = DataWindowUtil.getModeConfig(dw.getDefaultView().getDataParams());
		if(dw.getDwType() == 2){
			//报表类型
			con = new JSONObject();
		}
		// On mobile with no mode config, the center becomes an error page and no other center
		// content is built.
		if(DataWindowUtil.isMobile(me) && con == null){
			return AbstractComponent.getPage(I18nRes.findValue("_bpm.portal", "未配置"), I18nRes.findValue("_bpm.portal", "请联系管理员配置移动页面"), "error", true);
		}
		//初始化单据模式查询出多条记录标识
		v.append("<script language=\"javascript\">var isSingleRecord=false;</script>\n");
		v.append("<!--条件区开始-->\n");
		Searcher s = view.getSearcher();
		s.setMe(me);
		HashMap params = new HashMap();
		params.put("ShowType", view.getShowType());
		params.put("AllViews", dw.getViews());
		params.put("DwViewId",view.getId());
		s.init(params);
		s.setDw(dw);
		v.append(s.toString());
		v.append("<!--条件区结束-->\n");
		Toolbar t = view.getToolbar();
		t.setMe(me);
		t.setDw(dw);
		// When toObject returns null, no toolbar HTML is added and toobarScript stays null, which
		// disables the independent-toolbar wrapper and is passed as null to the grid.
		JSONObject tStr = t.toObject();
		JSONObject toobarScript=null;
		if(tStr!=null){
			toobarScript=tStr.getJSONObject("toolbars");
			v.append(tStr.getString("htmlCode"));
		}
		AbstractDataGrid datagrid = view.getDatagrid();
		datagrid.setMe(me);
		datagrid.setDw(dw);
		v.append("<!--grid区域-->\n");
		//页面返回的url地址
		v.append("<div id='backUrlDiv'></div>");
		// 卡片、甘特、日历等其他模式下拼接的操作栏按钮
		JSONObject modeConfig = DataWindowUtil.getModeConfig(view.getDataParams());
		StringBuffer pcOtherModeToolbar = new StringBuffer();//非列表模式下使用
		if(modeConfig!=null){
			JSONObject conf = DataWindowUtil.isMobile(me)?modeConfig.getJSONObject("mobile"):modeConfig.getJSONObject("pc");
			//日历模式处理
			JSONObject calendar = DataWindowUtil.getDataListPlugin(modeConfig, DataWindowUtil.isMobile(me)?"mobile":"pc", "calendar");
			if(calendar != null){
				v.append("<div class=\"dwcalendar\"></div>");
				v.append("<script>var DW_Calendar_Conf = "+calendar.toJSONString()+"</script>");
			}
			// The "pc" object is dereferenced directly, so a non-null mode config must contain it.
			String pcType = modeConfig.getJSONObject("pc").getString("type");
			// Desktop card and timer modes get a standalone toolbar container whose script assigns
			// the toolbar JSON to DWPC.toolbars.
			if(!DataWindowUtil.isMobile(me) && ("card".equals(pcType) || "timer".equals(pcType))){
				pcOtherModeToolbar.append("<div id='independent_toolbar' class='dw_independent_toolbar '>");
				pcOtherModeToolbar.append("<div class='ui-grid-toolbar pq-toolbar t_content'></div>");
				pcOtherModeToolbar.append("</div>\n");
				pcOtherModeToolbar.append("<script>\n");
				pcOtherModeToolbar.append("DWPC.toolbars="+toobarScript);
				pcOtherModeToolbar.append("\n</script>\n");
			}
			// The wrapper opens only when that toolbar has at least one item; the identical test
			// before the closing div must stay in step with this one.
			if(pcOtherModeToolbar.length() >0 && toobarScript != null && toobarScript.containsKey("items") && toobarScript.getJSONArray("items").size()>0){
				v.append("<div id=\"DW_Mode_Data_Div\">");
				v.append(pcOtherModeToolbar);
			}
		}
		v.append("<div id = \"dw_centerGrid\" class=\"centerGrid\">");
		if (view.getDwReportType() == 4) {
			// URL类型报表
			String url = view.getURL();
			// The URL is run through the rule API's at-script evaluation for this user; an empty
			// result shows a static alert page and skips the extra parameters.
			url =SDK.getRuleAPI().executeAtScript(url, me);
			if (url.equals("")) {
				url ="../aws_html/sys_alert_no_url.htm";
			} else{
				try{
					// Any failure reading the nested urlConfig map leaves the URL without extra
					// parameters. Example: rUrlParam {id:5} turns url into url+"&id=5".
					JSONObject urlConfig = (JSONObject)((HashMap)view.getDw().getExtendParams().get("urlConfig")).get("urlConfig");
					url += this.buildUrlParamByJSONObject(urlConfig.getJSONObject("st").getJSONObject("rUrlParam"));
				}catch(Exception e){}
			}
			
			v.append("<script>var DWReportBaseUrl = \"").append(url).append("\";</script>");
			v.append(
					"<iframe id='pageFrame' name='pageFrame' width='100%' height='99%' allowfullscreen='true' webkitallowfullscreen='true' src='"
							+ url +"' frameborder='0' style='width:100%;height:100%'></iframe>");

		} else {
			v.append(datagrid.toString(toobarScript));
		}
		v.append("</div>");
		// 右下角窗口
		boolean isCount = false;
		// The summary flag is found by searching the markup built so far for "calculateSummary(".
		if (v.indexOf("calculateSummary(") > -1) {
			// grid中有合计
			isCount = true;
		}
		// The iframe panel is left out only when the user is on mobile and the window type is a
		// mobile-shown report.
		if (!DataWindowUtil.isShowMobileForReport(super.getDw().getDwType())||!DataWindowUtil.isMobile(me)) {
			//仅移动端报表去除下部分的内容
			v.append(this.getIframeBottom(isCount));
		}
		if(pcOtherModeToolbar.length() >0 && toobarScript != null && toobarScript.containsKey("items") && toobarScript.getJSONArray("items").size()>0){
			v.append("</div>");
		}
		//显示移动端报表地址单独处理
		if(DataWindowUtil.isMobile(me)&&DataWindowUtil.isShowMobileForReport(super.getDw().getDwType())){ 
			// In this case the toolbar is cast to ToolbarMobile and its HTML is added after the
			// grid.
			v.append(((ToolbarMobile)t).buildToolbarHTMLcode(toobarScript));
		}
		return v.toString();
	}

	@Override
	public String getRight() {
		return "";
	}

	@Override
	public String getBottom() {
		return "";
	}
}
