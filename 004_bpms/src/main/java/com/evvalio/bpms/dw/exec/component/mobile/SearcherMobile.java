/*
 * Renders the mobile search panel for a data window view as HTML plus an inline script. getContent
 * builds a filter-summary block from filterable columns, then adds like-conditions and other
 * display conditions that pass the security and per-user display checks. These go into a hidden
 * pop-up with cancel, reset and query buttons, and toolbar searchers follow as equal-width tab
 * buttons. It also emits JavaScript that collects or resets condition values and starts the
 * search. toString wraps the first returned string in the toolbar container and appends the
 * second.
 */
package com.evvalio.bpms.dw.exec.component.mobile;

import com.evvalio.bpms.dw.design.cache.DWUserProfileCache;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.DWUserProfileModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.dw.exec.component.XCondition;
import com.evvalio.bpms.dw.exec.component.mobile.searcher.ConditionMobile;
import com.evvalio.bpms.dw.exec.component.mobile.searcher.LikeConditionMobile;
import com.evvalio.bpms.dw.exec.component.mobile.searcher.XconditionMobile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearcherMobile extends Searcher{
	
	public SearcherMobile(UserContext me) {
		super(me);
	}
	
	@Override
	public String toString() {
		// The customize event runs before the visibility check, so a handler can still hide the
		// component.
		DataWindowEvent.executeCustomizeComponentEvent(me, this);
		if(!getIsShow())return "";
		String[] conditionAndQuery = getContent();
		StringBuffer searcherToolbar = new StringBuffer();
		StringBuffer searcherToolbarInnerHTML = new StringBuffer();
		searcherToolbar.append("<div id=\"searchertoolbar\" class=\"dw-toolbar\"> ");	
		searcherToolbarInnerHTML.append(conditionAndQuery[0]);
		DataWindow dw = super.getDw();
		DataView view = dw.getViewById(dwViewId);
		// Returns empty only when there is no searcher markup and no order groups; with order
		// groups the container is kept even if it holds nothing.
		if(conditionAndQuery[0].length()==0&&view.getDatagrid().getOrderGroups().size()==0)return "";
		searcherToolbar.append("<div  class='sfdiv'>");
		searcherToolbar.append(searcherToolbarInnerHTML);
		searcherToolbar.append("</div></div>\n");
		// getContent here always returns an empty second element, so this adds output only when a
		// subclass returns one.
		searcherToolbar.append(conditionAndQuery[1]);
		return searcherToolbar.toString();
	}
	@Override
	public String[] getContent() {
		setTileOpen(true);
		String icon = "<svg  class=\"icon icon-searcherMore\" ><use xlink:href=\"#icon-searcherMore\"/></svg>";
		showRuleModel = new ShowRule(me,dw.getAppId());
		DataWindow dw =  super.getDw();
		DataView view = dw.getViewById(dwViewId);
		Map.Entry[] showSet = null;
		StringBuffer search = new StringBuffer();
		//构建所有条件的查询获取参数的脚本
		StringBuffer conditionSubmitScript = new StringBuffer();
		conditionSubmitScript.append("<!--查询script-->\n");
		conditionSubmitScript.append("<script type=\"text/javascript\">\n");
		conditionSubmitScript.append("function getAdvancedSearchSubmitFunction(){\n");
		conditionSubmitScript.append(" var advanceCondition = new Array();\n");
		//构建重置查询条件的脚本
		StringBuffer conditionRestScript = new StringBuffer();
		conditionRestScript.append("function advancedSearchRestFunction(){\n");
		List<StringBuffer[]> listStr = new ArrayList<StringBuffer[]>();
		StringBuilder firstSearcher = new StringBuilder();	
		String  xconContext = "";
		// Columns are keyed by index 0..size-1, so get(i) autoboxes to the Integer key; filterable
		// labels are joined with a separator, e.g. columns A and B give "A、B、".
		HashMap columns = view.getDatagrid().getColumns();
		StringBuffer xConditionText = new StringBuffer();
		for(int i=0;i<columns.size();i++){
			Column col = (Column) columns.get(i);
			if(col.getIsFilter())xConditionText.append(I18nRes.findValue(getAppId(),me.getLanguage(),col.getLabel())).append("、");
		}
			
		// The summary condition is rendered only when at least one column is filterable, and it
		// always comes first in the pop-up.
		if(xConditionText.length() > 0){
			XCondition xc = new XconditionMobile(me);
			xc.setAppId(getAppId());
			xc.setId(UUIDGener.getObjectId());
			xc.setxTitleText(xConditionText.toString());
			xc.setEvent(getXconditionEvent());
			xc.setTile(true);
			firstSearcher.append(xc.toString());
		}
		HashMap likeCs = getLikeConditions();
		showSet = sortHashMap(likeCs);	
		// A condition with no matching profile entry is shown; if several entries match its id,
		// the last one decides.
		List<DWUserProfileModel> cdp =  DWUserProfileCache.getCustomConditionsModel(me.getUID(), dwViewId);
		for(int i=0;i<showSet.length;i++){
			LikeConditionMobile lc = (LikeConditionMobile) showSet[i].getValue();
			//执行组件输出控制
			DataWindowEvent.executeCustomizeComponentEvent(me, lc);
			lc.setTile(true);
			// The access check and the disabled flag are applied before the user's profile setting
			// is consulted.
			if(SecurityAcUtil.checkAC(me, lc)&&!lc.isDisable()){
				boolean isConditionShow = true;
				for(DWUserProfileModel model : cdp){
					if(model.getProfileVal().equals(lc.getId())){
						isConditionShow = model.isDisplay();
					}
				}
				// Only shown like-conditions add submit and reset script, and each adds one
				// label/body pair to the pop-up.
				if(lc.getIsShow()&&isConditionShow){
					super.getConditionSubmitScript(conditionSubmitScript, lc);
					super.getConditionRestScript(conditionRestScript, lc);
					listStr.add(new StringBuffer[]{lc.getLeft(),lc.getRight()});
				}
			}
		}
		HashMap showCondition = getShowObject();
		showSet =sortHashMap(showCondition);
		for(int i=0;i<showSet.length;i++){
			ConditionMobile c = (ConditionMobile) showSet[i].getValue();
			// Button-positioned conditions are skipped; the rest add markup but no submit or reset
			// script here.
			if(!c.getPositionType().equals("button")){
				boolean isConditionShow = true;
				for(DWUserProfileModel model : cdp){
					if(model.getProfileVal().equals(c.getId())){
						isConditionShow = model.isDisplay();
					}
				}
				if(isConditionShow){
					c.setDw(dw);
					c.setShowSet(showSet);
					c.setTextCls(getTextCls());				
					c.setTile(true);
					listStr.add(new StringBuffer[]{c.getLeft(),c.getRight()});
				}
			}
		}
		// The pop-up is built only when there is a summary block or at least one condition pair.
		if(listStr.size()>0||firstSearcher.length()>0){
			search.append("<div id=\"popSearch\" class=\"popSearch\" style=\"display:none;\">");
			search.append("<div class=\"search-title\">");
			search.append("<div class=\"s-left-Btn\"><button id=\"search_cancel\" class=\"button p-s-t\" type=\"button\">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(),"取消")).append("</button></div>");
			search.append("<div class=\"s-center-Btn\">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(),"筛选")).append("</div>");
			search.append("<div class=\"s-right-Btn\"><button id=\"DW_srBtn\" class=\"button p-s-t\"  type=\"button\">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(),"重置")).append("</button></div>");
			search.append("</div>");
			search.append("<div class=\"contents\">");
			search.append(firstSearcher);
			for(StringBuffer[] ss : listStr){
				search.append("<div class=\"slabel\">").append(ss[0]).append("</div>");
				search.append(ss[1]);
			}
			search.append("</div>");
			search.append("<div class=\"sbtns\">");
			search.append("<button  id='submitBtn'  class='button search'  type='button' >").append(I18nRes.findValue("_bpm.portal", me.getLanguage(),"查询")).append("</button>");
			search.append("</div>");
			search.append("</div>");
		}
		// The reset function ends by calling resetVal after each condition's own reset code.
		conditionRestScript.append("resetVal();\n");
		conditionRestScript.append("}");
		conditionSubmitScript.append(" return {likeC : advanceCondition};\n");
		conditionSubmitScript.append("}\n");
		// Merges the like-condition array with qk and xCond from getFixedValAll, sets sType to 0
		// and calls doSearch with the click-scope flag.
		conditionSubmitScript.append("function advancedSearchSubmitFunction(isClickScope){\n");
		conditionSubmitScript.append(" var advanceCondition=getAdvancedSearchSubmitFunction();\n");
		conditionSubmitScript.append(" var qn = getFixedValAll();\n");
		conditionSubmitScript.append(" advanceCondition.qk = qn.qk;\n");
		conditionSubmitScript.append(" advanceCondition.xCond = qn.xCond;\n");
		conditionSubmitScript.append("sType = 0;\n doSearch(advanceCondition,undefined,undefined,isClickScope);\n");//发起dw的查询
		conditionSubmitScript.append("}\n");
		conditionSubmitScript.append(conditionRestScript);
		conditionSubmitScript.append("\n</script>\n");
		JSONArray tabSearcher = new JSONArray();
		getToolbarSearcher(tabSearcher,false);
		if(tabSearcher.size()>0){
			// Double division avoids integer truncation: 3 tabs give 33.333…% each instead of 33%.
			double dv = 100/ Double.valueOf(tabSearcher.size());
			// Drops the top margin when no summary block precedes the tabs.
			search.append("<div id=\"tabSearch\" class=\"tabSearch\" ").append(firstSearcher.length()==0?" style=\"margin-top:0px\" ":"").append(">");
			int size = tabSearcher.size();
			for(int i= 0;i<size;i++){
				String cls = i==0?"first":"";
				// With a single tab, "last" overrides "first", so the class is "last".
				cls = i==(size-1)?"last":cls;
				JSONObject item = tabSearcher.getJSONObject(i);
				String label = item.getString("label");
				boolean isNewGridForDW = DataWindowUtil.isNewGridForDW();
				String value = "";
				// In new-grid mode the value sits under the nested attr object; otherwise it is a
				// top-level field.
				if(isNewGridForDW) {
					value = item.getJSONObject("attr").getString("value");
				}else {
					value = item.getString("value");
				}
				search.append("<button type=\"button\" style=\"width:").append(dv).append("%\" class=\"button ").append(cls).append("\" name=\"DW_toobar_searcher\" value=\"").append(value).append("\">")
				.append(item.getString("label"));
				search.append("</button>");
			}
			search.append("</div>");
		}
		// The script is appended only when markup exists, so an empty searcher yields two empty
		// strings and no script.
		if(search.length()==0)return new String[] { "", ""};
		search.append(conditionSubmitScript);
		return new String[] { search.toString(), ""} ;
	}
}
