/*
 * Renders a data window's search bar as HTML plus generated JavaScript, and builds the default
 * search request from configured defaults. getContent walks three sources: the like conditions
 * (advanced search fields), the grid's filterable columns and one condition per group. It returns
 * two strings. The first holds the inline toolbar content and the submit/reset scripts. The second
 * is either a popbox (default layout) or a collapsible panel ("tile" layout), laid out by
 * getTableHtml, and toString wraps both into the searchertoolbar div. The fields isShowAdvSearcher
 * and defaultSerch are set as side effects of these walks, so isLike and later readers depend on
 * which methods ran before. getDefaultCondition rebuilds, on the server side, the same condition
 * objects that the generated submit script sends.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.cache.DWUserProfileCache;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.DWUserProfileModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索栏组件
 */
public class Searcher extends AbstractComponent{

	
	
	protected final int OPTIMIZEINT = 3;
	protected XCondition xCondition = null;
	/**
	 * Advanced-search like conditions. init reads them with get(i) for i from 0 to size-1, so the
	 * keys are expected to be the Integers 0..n-1; conditions below are keyed the same way.
	 */
	protected HashMap likeConditions = new HashMap<>();
	/**
	 * Grouped search conditions; getShowObject keeps only the first displayable one of each group.
	 */
	protected HashMap conditions = new HashMap<>();
	protected String dwViewId = "";
	protected String xconditionEvent = "";
	protected ShowRule showRuleModel;
	/**
	 * Starts at 0. getConditionSubmitScript raises it to 1 when a like condition has a non-empty
	 * default and it is still 0. The toolbar searcher methods set it to 2 each time they emit a
	 * button-positioned condition.
	 */
	protected int defaultSerch = 0;
	/**
	 * Only the value "tile" is tested; any other value takes the popbox layout.
	 */
	protected String layoutType = "";
	/**
	 * In tile layout, whether the panel starts expanded; it picks the panel's display style, the
	 * title visibility and the up or down toggle icon.
	 */
	protected boolean tileOpen = false;
	/**
	 * Items per table row in getTableHtml; getContent overwrites it with 1 for the non-tile
	 * layout.
	 */
	protected int tdGroup = 3;
	protected String textCls = "";
	protected String dwLeftCls = "";
	protected String dwRightCls = "";
	/**
	 * Set to true by getContent as soon as a like condition is displayed, and never reset there.
	 * toString and isLike must therefore run after getContent on the same instance.
	 */
	protected boolean isShowAdvSearcher = false;

	public Searcher(UserContext me) {
		super(me);
	}
	
	public String getXconditionEvent() {
		return xconditionEvent;

	}
	public void setXconditionEvent(String xconditionEvent) {
		this.xconditionEvent = xconditionEvent;
	}
	
	@Override
	public String getDwViewId() {
		return dwViewId;
	}
	@Override
	public void setDwViewId(String dwViewId) {
		this.dwViewId = dwViewId;
	}

	@Override
	public void init(HashMap params){
		super.init(params);
		for(int i=0;i<likeConditions.size();i++){
			LikeCondition lc=(LikeCondition)likeConditions.get(i);
			lc.init(params);
		}
		for(int i=0;i<conditions.size();i++){
			Condition con=(Condition)conditions.get(i);
			con.init(params);
		}
	}

	public XCondition getxCondition() {
		return xCondition;
	}

	public void setxCondition(XCondition xCondition) {
		this.xCondition = xCondition;
	}

	public HashMap getLikeConditions() {
		return likeConditions;
	}

	public void setLikeConditions(HashMap likeConditions) {
		this.likeConditions = likeConditions;
	}

	public HashMap getConditions() {
		return conditions;
	}


	public void setConditions(HashMap conditions) {
		this.conditions = conditions;
	}
	public String getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
	}

	public int getTdGroup() {
		return tdGroup;
	}

	public void setTdGroup(int tdGroup) {
		this.tdGroup = tdGroup;
	}
	
	public String getTextCls() {
		return textCls;
	}

	public void setTextCls(String textCls) {
		this.textCls = textCls;
	}
	
	public String getDwLeftCls() {
		return dwLeftCls;
	}

	public void setDwLeftCls(String dwLeftCls) {
		this.dwLeftCls = dwLeftCls;
	}

	public String getDwRightCls() {
		return dwRightCls;
	}

	public void setDwRightCls(String dwRightCls) {
		this.dwRightCls = dwRightCls;
	}

	public int getDefaultSerch() {
		return defaultSerch;
	}

	public void setDefaultSerch(int defaultSerch) {
		this.defaultSerch = defaultSerch;
	}
	public boolean isTileOpen() {
		return tileOpen;
	}

	public void setTileOpen(boolean tileOpen) {
		this.tileOpen = tileOpen;
	}

	/**
	 * Builds both outputs in one pass. Element 0 holds the popup button, the submit/reset script,
	 * the column-filter control, the inline conditions and the reset button; element 1 holds the
	 * search box. Three script buffers are filled in step for each displayed like condition, and
	 * they are only stitched into the page when at least one is shown.
	 */
	public String[] getContent(){
		showRuleModel = new ShowRule(me,this.dw.getAppId());
		DataWindow dw = super.getDw();
		DataView view = dw.getViewById(this.dwViewId);
		String tempdwViewId=dwViewId;
		Map.Entry[] showSet = null;
		StringBuffer search = new StringBuffer();	
		StringBuffer conditionSubmitScript = new StringBuffer();
		conditionSubmitScript.append("<!--查询script-->\n");
		conditionSubmitScript.append("<script type=\"text/javascript\">\n");
		conditionSubmitScript.append("function getAdvancedSearchSubmitFunction(){\n");
		conditionSubmitScript.append(" var advanceCondition = new Array();\n");
		StringBuffer conditionRestScript = new StringBuffer();
		conditionRestScript.append("function advancedSearchRestFunction(){\n");
		StringBuffer advSearchEventJs = new StringBuffer();
		List<StringBuffer[]> listStr = new ArrayList<StringBuffer[]>();
		boolean isTile= "tile".equals(layoutType);

		/**
		 * 高级搜索
		 */
		HashMap likeCs = this.getLikeConditions();
		showSet = sortHashMap(likeCs);
		int lcCount = 0;
		boolean isOptimize =false; 
		// Per-user display profile for this view. A condition whose id equals a profile value
		// takes that profile's display flag, and the last match wins because the loop does not
		// stop early.
		List<DWUserProfileModel> cdp = DWUserProfileCache.getCustomConditionsModel(me.getUID(), dwViewId);
		for(int i=0;i<showSet.length;i++){
			LikeCondition lc=(LikeCondition)showSet[i].getValue();
			// The customize event runs before the access and disable checks, which read the
			// component afterwards.
			DataWindowEvent.executeCustomizeComponentEvent(me,lc);
			if(!SecurityAcUtil.checkAC(me,lc)||lc.isDisable()) continue;
			boolean isConditionShow=true;
			for(DWUserProfileModel model : cdp){
				if(model.getProfileVal().equals(lc.getId()))
					isConditionShow=model.isDisplay();
			}
			// A condition is shown only when it is configured visible and not hidden by the user
			// profile. Each shown condition adds submit, reset and Enter-key script and one
			// label/input pair for the table.
			if(lc.getIsShow()&&isConditionShow ){
				isShowAdvSearcher = true;
				getConditionSubmitScript(conditionSubmitScript, lc);
				getConditionRestScript(conditionRestScript,lc);
				getConditionEnterScript(advSearchEventJs, lc);
				lc.setOptimize(isOptimize);
				// isShowAdvSearcher was set true just above, so this is simply the tile flag.
				lc.setTile(isTile&&isShowAdvSearcher);
				listStr.add(new StringBuffer[]{lc.getLeft(),lc.getRight()});
				lcCount++;
			}
		}
		boolean isResetButton = false;
		String xconContext = "";
		HashMap columns = view.getDatagrid().getColumns();
		StringBuffer xConditionText = new StringBuffer();
		// Labels of filter columns are localized and each is followed by "、". For example, two
		// columns labelled A and B give "A、B、". Any such column also enables the reset button.
		for(int i=0;i<columns.size();i++){
			Column col = (Column)columns.get(i);
			if(col.getIsFilter()){
				xConditionText.append(I18nRes.findValue(getAppId(), me.getLanguage(), col.getLabel())).append("、");
				isResetButton = true;
			}
		}
		// One XCondition with a fresh object id renders the column-filter control. Its tile flag
		// depends on whether any like condition was displayed above.
		if(xConditionText.length()>0){//列增加筛选
			XCondition xc = new XCondition(me);
			xc.setAppId(getAppId());
			xc.setId(UUIDGener.getObjectId());
			xc.setxTitleText(xConditionText.toString());
			xc.setEvent(getXconditionEvent());
			xc.setTile(isTile&&isShowAdvSearcher);
			xconContext  = xc.toString();
		}
		// In the tile panel the column filter becomes the first cell, labelled with the localized
		// "搜索"; otherwise it is appended inline further down.
		if(isTile&&isShowAdvSearcher&&!"".equals(xconContext))
			listStr.add(0, new StringBuffer[]{new StringBuffer(I18nRes.findValue(getAppId(), me.getLanguage(), "搜索")),new StringBuffer(xconContext)});
		HashMap showCondition = getShowObject();
		showSet = sortHashMap(showCondition);
		int countS=0;
		StringBuffer condiStrs = new StringBuffer();  
		// Conditions come one per group from getShowObject, and profile-hidden ones are skipped
		// before any rendering.
		for(int i=0;i<showSet.length;i++){
			Condition c=(Condition)showSet[i].getValue();
			boolean isConditionShow=true;
			for(DWUserProfileModel model : cdp){
				if(model.getProfileVal().equals(c.getId()))
					isConditionShow=model.isDisplay();
			}
			if(!isConditionShow) continue;
			c.setDw(dw);
			// Each condition receives the whole sorted set, not just itself.
			c.setShowSet(showSet);
			c.setTextCls(getTextCls());
			c.setTile(isTile&&isShowAdvSearcher);
			// In the tile panel only conditions with a non-empty right part become cells.
			// Otherwise the whole condition is rendered inline and counted for the width rule
			// below.
			if(isTile&&isShowAdvSearcher) {//平铺模式
				StringBuffer cRight = c.getRight();
				if(cRight.length() > 0)				
					listStr.add(new StringBuffer[]{c.getLeft(),cRight});
			}
			else{
				String ctoStr = c.toString();
				if(!"".equals(ctoStr)){
					condiStrs.append(ctoStr);	
					isResetButton = true;	
					countS++;
				}
					
			}
		}	
		StringBuffer searchbox = new StringBuffer();
		// The popbox or panel and the assembled submit/reset functions are emitted only when at
		// least one like condition is shown.
		if (isShowAdvSearcher){
			if(!isTile){
				// The non-tile layout forces one item per row in getTableHtml.
				tdGroup=1;
				final String style=(DataWindowUtil.isNewGridForDW()?"style='margin-left:3px;' ":"style='vertical-align: top;margin-top: 3px;'");
				search.append("<button  onclick=\"popSearcher(this)\" name=\"popbtn\" "+style+" type='button' class=\"button green\">"+I18nRes.findValue("_bpm.portal", me.getLanguage(), "条件查询")+"</button>\n");
				searchbox.append("<div id=\"popbox\" class=\"awsui-popbox\">\n");
				searchbox.append("<div style=\"margin: 9px 0px 7px 4px;font-size:12px;max-height: 430px;overflow: auto;width:auto;\">\n");
			}else{
				// Tile panel: the header bar with buttons comes first, then the panel body, which
				// is hidden unless tileOpen is set.
				searchbox.append(getLikcButton(isTile));
				if(isTileOpen())
					searchbox.append("<div class='sfdiv'>");
				else
					searchbox.append("<div class='sfdiv' style='display:none;margin-top: 0px;padding-bottom:0px'>");
			}
			searchbox.append(getTableHtml(listStr));
			searchbox.append("<script type=\"text/javascript\">\n");
			if(!isTile){
				searchbox.append("function popSearcher(obj){\n");
					searchbox.append("$(\"#popbox\").popbox({target:obj,width:'auto',height:'auto'});\n");
					searchbox.append("$(\"#popbox\").css(\"z-index\",6);\n");
					searchbox.append("$(\"#popbox\").css(\"position\",'fixed');\n");
					// Pickers inside the popbox are built on its first opening only. The XML
					// pickers are built when no buttonedit search control exists yet. The address
					// and tree-dictionary pickers are built when no address control exists.
					searchbox.append("if($(\"#popbox .awsui-buttonedit-search\").length == 0){for(var i in xmlConfig){initXML(xmlConfig[i][0],xmlConfig[i][1]);}}\n");
					searchbox.append("var addrNotInit = $(\"#popbox .awsui-buttonedit-search.icon-address\").length == 0;\n");
					searchbox.append("if(addrNotInit){for(var i in addressConfig){initAddress(addressConfig[i][0],addressConfig[i][1]);}}\n");
					searchbox.append("if(addrNotInit){for(var i in treeDictConfig){initTreeDict(treeDictConfig[i][0],treeDictConfig[i][1]);}}\n");
				searchbox.append("}\n");
				searchbox.append("function popclose(){\n");
					searchbox.append("$(\"#popbox\").popbox(\"close\");\n");
				searchbox.append("}\n");
			}

			searchbox.append("$(document).ready(function() {\n");
			// In tile layout the pickers are built on document ready instead, because the panel is
			// part of the page. When the panel starts collapsed, showConditionToTop is also
			// executed.
			if(isTile){
				advSearchEventJs.append("for(var i in xmlConfig){initXML(xmlConfig[i][0],xmlConfig[i][1]);}\n");
				advSearchEventJs.append("for(var i in addressConfig){initAddress(addressConfig[i][0],addressConfig[i][1]);}\n");
				searchbox.append("for(var i in treeDictConfig){initTreeDict(treeDictConfig[i][0],treeDictConfig[i][1]);}\n");

				if(!isTileOpen())
					advSearchEventJs.append("showConditionToTop.execute();\n");
			}
			searchbox.append(advSearchEventJs);
			searchbox.append("});\n");
			searchbox.append("</script>\n");
			if(!isTile){
				searchbox.append("</div>\n");
				searchbox.append("</div>\n");
			}
			// The reset function ends by calling resetVal, after the per-condition reset
			// statements.
			conditionRestScript.append("resetVal();\n");
			conditionRestScript.append("}");
			conditionSubmitScript.append(" return {likeC : advanceCondition};\n");
			conditionSubmitScript.append("}\n");
			// The generated function collects conditions through getAdvancedSearchSubmitFunction.
			// A false return, produced by a failed isNotNum check on a numeric field, stops the
			// search before doSearch.
			conditionSubmitScript.append("function advancedSearchSubmitFunction(isClickScope){\n");
			  conditionSubmitScript.append(" var advanceCondition=getAdvancedSearchSubmitFunction();\n");
			  conditionSubmitScript.append("if(advanceCondition === false) return false;");
			  if(isTile){
					// Tile layout also copies qk and xCond from getFixedValAll into the request.
					conditionSubmitScript.append(" var qn = getFixedValAll();\n");
					conditionSubmitScript.append(" advanceCondition.qk = qn.qk;\n");
					conditionSubmitScript.append(" advanceCondition.xCond = qn.xCond;\n");
			  }
			  conditionSubmitScript.append("sType = 0;\n doSearch(advanceCondition,undefined,undefined,isClickScope);\n");
			  if(!isTile)
			  conditionSubmitScript.append("   popclose();\n");
			conditionSubmitScript.append("}\n");
			// The reset function text goes into the same script block, after the submit functions.
			conditionSubmitScript.append(conditionRestScript);
			conditionSubmitScript.append("\n</script>\n");
			search.append(conditionSubmitScript);
		}
		// Outside the tile panel, the column-filter control is shown inline.
		if(xConditionText.length()>0&&(!isTile||!isShowAdvSearcher)){
			search.append(xconContext);
		}
		if (!isTile||!isShowAdvSearcher){
			// Width rule: with at most three inline conditions, each "<#replace:width>"
			// placeholder becomes an auto width style; for example, countS=2 gives
			// style='width:auto;'. With four or more conditions the placeholder is simply removed.
			if(countS<=3){
				search.append(condiStrs.toString().replaceAll("<#replace:width>", "style='width:auto;'"));
			}else{
				search.append(condiStrs.toString().replaceAll("<#replace:width>", ""));
			}
		}
		// The reset button starts disabled. It is only emitted in non-tile layout, when something
		// was rendered and there is a filter column or an inline condition.
		if(search.length()>0&&isResetButton&&!isTile) {//重置按钮
			search.append("<button id=\"DW_srBtn\" type=\"button\" style=\"margin: 3px 0px 0px 5px;vertical-align: top;\" class=\"button disable\" disabled onclick=\"doSearchReset();\">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "重置")).append("</button>");
		}
		return new String[]{search.toString(),searchbox.toString()}; 
	}

	@Override
	public String toString(){
		// The customize event runs first, so a customization can hide the whole searcher through
		// getIsShow.
		DataWindowEvent.executeCustomizeComponentEvent(me,this);
		if(!this.getIsShow())
			return "";
		boolean isTile=("tile").equals(layoutType);
		// getContent must run before the isShowAdvSearcher checks below, because it sets that
		// field.
		String[] conditionAndQuery=getContent();
		StringBuffer searcherToolbar=new StringBuffer();
		StringBuffer searcherToolbarInnerHTML=new StringBuffer();
		if(isTile&&isShowAdvSearcher){
			searcherToolbar.append("<div id=\"searchertoolbar\" class=\"dw-toolbar dw-border\"");
			searcherToolbar.append(" style=\"padding-bottom:0px;margin-top:6px;\"");
			searcherToolbar.append("> ");
		}else{
			searcherToolbar.append("<div id=\"searchertoolbar\" class=\"dw-toolbar\"");
			searcherToolbar.append(" style=\"margin-top:6px;padding-top: 5px;\"");
			searcherToolbar.append("> ");
		}
		searcherToolbarInnerHTML.append(conditionAndQuery[0]);
		// An empty inline part suppresses the whole toolbar, including any search box in element
		// 1.
		if(conditionAndQuery[0].length()==0)
			return "";
		// Tile panel: the panel goes inside the toolbar, ahead of the inline part, and the extra
		// closing divs close the sfdiv opened in getContent. Otherwise the inline part sits in its
		// own sfdiv and the popbox follows the toolbar.
		if(isTile&&isShowAdvSearcher){
			searcherToolbar.append(conditionAndQuery[1]);
			searcherToolbar.append("<div>");
			searcherToolbar.append(searcherToolbarInnerHTML);
			searcherToolbar.append("</div></div></div>\n");
		}else{
			searcherToolbar.append("<div  class='sfdiv'>");
			searcherToolbar.append(searcherToolbarInnerHTML);
			searcherToolbar.append("</div></div>\n");
			searcherToolbar.append(conditionAndQuery[1]);
		}
		return searcherToolbar.toString(); 
	}
	
	/**
	 * Lays out label/input pairs in rows of tdGroup items. A row opens when (i+1)%tdGroup is 1 and
	 * closes when it is 0 or at the last item; a last item in a partial row gets a colspan that
	 * fills the row. Example in tile layout with tdGroup=3 and four items: items 1–3 form one row,
	 * and item 4 has lnum=1, so it gets colspan=(3-1)*1+1=3.
	 */
	private StringBuffer getTableHtml(List<StringBuffer[]> listStr) {
		StringBuffer sb=new StringBuffer();
		if(listStr.size()>0){
			boolean isTile=("tile".equals(layoutType));
			// Non-tile layout uses two cells per item (label and input); tile layout uses one cell
			// holding both divs.
			int tdCol=2;
			if(isTile)
				tdCol=1;
			sb.append("<table id='highSearcherLayout' style='width:");
			if(!isTile)
				sb.append("auto;' class='awsui-ux'>");
			else
				sb.append("100%;padding-bottom:4px;'  tnum=\"").append(getTdGroup()).append("\">");
			int listsize=listStr.size();
			for(int i=0;i<listsize;i++){
				StringBuffer[] sa=listStr.get(i);
				StringBuffer leftHtml=sa[0];
				StringBuffer rightHtml=sa[1];
				int lnum=(i+1)%tdGroup;
				if(lnum==1){
					sb.append("<tr>");
				}
				String colspan="";
				if(listsize==i+1&&lnum!=0)
					colspan="colspan='"+(((tdGroup-lnum)*tdCol)+1)+"'";
				if(isTile){
					sb.append("<td   class='dwSenTdL'").append(colspan).append("><div class='stext "+dwLeftCls+"'>");
					sb.append(leftHtml);
					sb.append("</div><div class='inputDiv "+dwRightCls+"'>");
				}
				else{
					sb.append("<td   class='dwSenTdL "+dwLeftCls+"'>");
					sb.append(leftHtml);
					sb.append("</td>");
					sb.append("<td class='dwSenTdR "+dwRightCls+"' ").append(colspan).append(">");
				}
				sb.append(rightHtml);
				if(isTile)
					sb.append("</div>");
				sb.append("</td>");
				if(lnum==0||listsize==i+1)
					sb.append("</tr>");
			}
			// The non-tile submit/reset row is placed inside this table and spans tdGroup*2
			// columns.
			if(!isTile)
				sb.append(getLikcButton(isTile));
			sb.append("</table>\n");
		}
		return sb;
	}

	/**
	 * Appends JavaScript that pushes condition objects into advanceCondition when the matching
	 * input has a value. The field id is asField when that is non-empty, otherwise field. Dots are
	 * escaped for jQuery selectors: "T.NAME" becomes '#T\\.NAME' in the script, which jQuery reads
	 * as a literal dot.
	 */
	protected void getConditionSubmitScript(StringBuffer conditionSubmitScript, LikeCondition lc) {
		String likeconditionId =  lc.getField();
		String fieldLabel =  lc.getLabel();
		if(lc.getAsField()!=null&&!lc.getAsField().equals(""))
			likeconditionId =  lc.getAsField();
		String type =  lc.getCompareType();
		JSONObject jo = null;
		if(!"".equals(lc.getUiRef())){
			jo = JSONObject.parseObject(lc.getUiRef());
		}
		boolean isNum = lc.getUiName().equals("NUMBER");
		// Checkbox or radio groups: the checked values are joined with commas into one condition
		// tagged 'UT':'ck'.
		if (lc.getUiComponent().equals("复选组") || lc.getUiComponent().equals("单选按钮组")) {
			String id = likeconditionId.replace(".", "\\\\.");
			conditionSubmitScript.append("if($('input[name=").append(id).append("]:checked').length !=0){ \n");
			conditionSubmitScript.append("    var array = [];\n");
			conditionSubmitScript.append("    $('input[name=").append(id).append("]:checked').each(function(){\n");
			conditionSubmitScript.append("    \tarray.push($(this).val());\n    });\n");
			conditionSubmitScript.append("advanceCondition.push(");
			conditionSubmitScript.append("{");
			conditionSubmitScript.append("'UT':'ck', ");
			conditionSubmitScript.append("'Type':'").append(lc.getUiName()).append("',");
			conditionSubmitScript.append("'Compare':'").append(type).append("',");
			conditionSubmitScript.append("'Field':'").append(likeconditionId).append("',");
			conditionSubmitScript.append("'FieldName':'").append(fieldLabel).append("',");
			conditionSubmitScript.append("'ConditionValue':").append("array.join(',')");
			conditionSubmitScript.append("})\n");
			conditionSubmitScript.append("}\n");
		}
		else if(lc.getUiComponent().equals("范围")){
			conditionSubmitScript.append(" if($('#").append(likeconditionId.replace(".", "\\\\.")).append("').val() !=''){ \n");
			conditionSubmitScript.append("  advanceCondition.push(");
			conditionSubmitScript.append("{");
			conditionSubmitScript.append("'Type':'").append(lc.getUiName()).append("',");
			conditionSubmitScript.append("'Compare':").append("$('#").append(likeconditionId.replace(".", "\\\\.")).append("').attr('comparetype'),");
			conditionSubmitScript.append("'Field':'").append(likeconditionId).append("',");
			conditionSubmitScript.append("'FieldName':'").append(fieldLabel).append("',");
			conditionSubmitScript.append("'ConditionValue':").append("$('#").append(likeconditionId.replace(".", "\\\\.")).append("').val()");
			conditionSubmitScript.append("})\n");
			conditionSubmitScript.append("}\n");
			conditionSubmitScript.append(" if($('#").append(likeconditionId.replace(".", "\\\\.")).append("2').val() !=''){ \n");
			conditionSubmitScript.append("  advanceCondition.push(");
			conditionSubmitScript.append("{");
			conditionSubmitScript.append("'Type':'").append(lc.getUiName()).append("',");
			conditionSubmitScript.append("'Compare':").append("$('#").append(likeconditionId.replace(".", "\\\\.")).append("2').attr('comparetype'),");
			conditionSubmitScript.append("'Field':'").append(likeconditionId).append("' + ($('#").append(likeconditionId).append("').val() != '' ? '2' : ''),");
			conditionSubmitScript.append("'FieldName':'").append(fieldLabel).append("',");
			conditionSubmitScript.append("'ConditionValue':").append("$('#").append(likeconditionId.replace(".", "\\\\.")).append("2').val()");
			conditionSubmitScript.append("})\n");
			conditionSubmitScript.append("}\n");
			// The range defaults live in datas[0] and datas[1] of the UI reference JSON.
			if(jo!=null){
				JSONArray ja=jo.getJSONArray("datas");
				JSONObject jao=ja.getJSONObject(0);
				String defVal=DataWindowUtil.jsonNullDef(jao, "UIDEFAULT");
				if(defaultSerch==0&&!UtilString.isEmpty(defVal))
						setDefaultSerch(1);
				 jao=ja.getJSONObject(1);
				 defVal=DataWindowUtil.jsonNullDef(jao, "UIDEFAULT");
				if(defaultSerch==0&&!UtilString.isEmpty(defVal))
					setDefaultSerch(1);
				
			}
		} 
		else if (lc.getUiComponent().equals("级联")) {
			if(jo!=null){
				JSONArray ja=jo.getJSONArray("datas");
				int jasize=ja.size();
				for(int i=0;i<jasize;i++){
					JSONObject datajson = ja.getJSONObject(i);
					String fieldid = DataWindowUtil.jsonNullDef(datajson,"Field");
					if("".equals(fieldid)&&jasize-1!=i)
						continue;
					String typet="";
					String coms="";
					if("".equals(fieldid)){
						typet=lc.getUiName();
						coms=lc.getCompareType();
						fieldid=lc.getField();
					}else{
						typet=DataWindowUtil.jsonNullDef(datajson,"Type");
						coms=DataWindowUtil.jsonNullDef(datajson,"Compare");
					}
					conditionSubmitScript.append(" if($('#").append(lc.getId()+i).append("').val() !=''){ \n");
					conditionSubmitScript.append("  advanceCondition.push(");
					conditionSubmitScript.append("{");
					conditionSubmitScript.append("'Type':'").append(typet).append("',");
					conditionSubmitScript.append("'Compare':'").append(coms).append("',");
					conditionSubmitScript.append("'Field':'").append(lc.getId()+i).append("',");
					conditionSubmitScript.append("'uitype':'").append("级联").append("',");
					conditionSubmitScript.append("'FieldName':'").append(fieldLabel).append("',");
					conditionSubmitScript.append("'ConditionValue':").append("$('#").append(lc.getId()+i).append("').val()");
					conditionSubmitScript.append("})\n");
					conditionSubmitScript.append("}\n");
					String defVal=DataWindowUtil.jsonNullDef(datajson, "UIDEFAULT");
					if(defaultSerch==0&&!UtilString.isEmpty(defVal))
						setDefaultSerch(1);
			    }
			}
		} 
		else{
			conditionSubmitScript.append(" if($('#").append(likeconditionId.replace(".", "\\\\.")).append("').val() !=''){ \n");
			// Numeric fields: the generated code returns false when isNotNum rejects the value,
			// which aborts the whole submission.
			if(isNum)
			    conditionSubmitScript.append(" if(isNotNum($('#").append(likeconditionId.replace(".", "\\\\.")).append("').val(),'").append(I18nRes.findValue(getAppId(), me.getLanguage(), lc.getLabel())).append("')){ return false;}");
			conditionSubmitScript.append("  advanceCondition.push(");
			conditionSubmitScript.append("{");
			conditionSubmitScript.append("'Type':'").append(lc.getUiName()).append("',");
			conditionSubmitScript.append("'Compare':'").append(type).append("',");
			conditionSubmitScript.append("'Field':'").append(likeconditionId).append("',");
			conditionSubmitScript.append("'FieldName':'").append(fieldLabel).append("',");
			// Text values are trimmed before being sent.
			conditionSubmitScript.append("'ConditionValue':").append("$('#").append(likeconditionId.replace(".", "\\\\.")).append("').val().trim()");
			conditionSubmitScript.append("})\n");
			conditionSubmitScript.append("}\n");
			if(defaultSerch==0&&!UtilString.isEmpty(lc.getUiDefault()))
				setDefaultSerch(1);
		}
	}
	
	/**
	 * Appends statements that restore each input to its configured default, after the default has
	 * been evaluated through the rule API's executeAtScript. Most widgets also get a change
	 * trigger.
	 */
	protected void getConditionRestScript(StringBuffer conditionRestScript, LikeCondition lc){
		String f = lc.getField();
		if(lc.getAsField()!=null&&!lc.getAsField().equals(""))
			f = lc.getAsField();
		f=f.replace(".", "\\\\.");
		String value =  lc.getUiDefault();
		value = SDK.getRuleAPI().executeAtScript(value, getMe()); 
		
		String defaultvalue1 = "";
		String defaultvalue2 = "";
		JSONObject jo = null;
		switch (lc.getUiComponent()) {
		case "列表":
			conditionRestScript.append(" $('#").append(f).append("').val(\"");
			conditionRestScript.append(value);
			conditionRestScript.append("\").trigger(\"change\");\n");
			break;
		case "树形数据字典":
			conditionRestScript.append(" $('#").append(f).append("').val(\"");
			conditionRestScript.append(value);
			conditionRestScript.append("\").trigger(\"change\");\n");
			// The tree dictionary also clears the selected items in its companion "dicttree"
			// element.
			conditionRestScript.append(" $('#").append(f+"dicttree").append("').find('.awsui-item').remove();\n");
			break;
		case "复选组":
		case "单选按钮组":
			conditionRestScript.append(" $('#").append(f).append("').val(\"");
			conditionRestScript.append(value);
			conditionRestScript.append("\");\n");
			break;
		case "地址簿":
			conditionRestScript.append(" $(\"#").append(f).append("\").val(\"");
			conditionRestScript.append(value);
			conditionRestScript.append("\").trigger(\"change\");\n");
			if(!"".equals(lc.getUiRef())){
				jo =JSONObject.parseObject(lc.getUiRef());
				String sf=jo.getString("sourceField");
				// When the address book stores user ids, the visible "Show" input gets the user's
				// name, or the raw value when no user model is found.
				if("UID".equals(sf)){
					UserModel userModel = UserCache.getModel(value);
					conditionRestScript.append(" $('#").append(f ).append("Show').val(\"");
					conditionRestScript.append(userModel!=null?userModel.getUserName():value);
					conditionRestScript.append("\").trigger(\"change\");\n");
				}
				if("DEPTID".equals(jo.getString("deptSourceField"))){
					UserModel userModel = UserCache.getModel(value);
					conditionRestScript.append(" $('#").append(f).append("Show').val(\"");
					conditionRestScript.append(userModel!=null?userModel.getUserName():value);
					conditionRestScript.append("\").trigger(\"change\");\n");
				}
			}
			break;
		// Range resets both inputs to the evaluated datas[0] and datas[1] defaults, or to empty
		// when no UI reference is set.
		case "范围":
			if(!"".equals(lc.getUiRef())){
				jo =JSONObject.parseObject(lc.getUiRef());
				JSONArray ja=jo.getJSONArray("datas");
				defaultvalue1=SDK.getRuleAPI().executeAtScript(ja.getJSONObject(0).getString("UIDEFAULT"), me);
		        defaultvalue2=SDK.getRuleAPI().executeAtScript(ja.getJSONObject(1).getString("UIDEFAULT"), me);
			}
			conditionRestScript.append(" $(\"#").append(f).append("\").val(\"");
			conditionRestScript.append(defaultvalue1);
			conditionRestScript.append("\");\n");
			conditionRestScript.append(" $('#").append(f).append("2').val(\"");
			conditionRestScript.append(defaultvalue2);
			conditionRestScript.append("\");\n");
			break;
		// Cascade clears every select of the group, sets the first one to datas[0]'s default and
		// calls doCascade from level 0 to rebuild the rest.
		case "级联":
			String defaultVal="";
			if(!"".equals(lc.getUiRef())){
				jo =JSONObject.parseObject(lc.getUiRef());
				 JSONArray ja=jo.getJSONArray("datas");
				 defaultVal=DataWindowUtil.jsonNullDef(ja.getJSONObject(0), "UIDEFAULT");
			}
			conditionRestScript.append(" $('select[name=").append(lc.getId()).append("]').customSelect('');\n");
			conditionRestScript.append(" $('select[name=").append(lc.getId()).append("]:first').customSelect(\""+defaultVal+"\");\n");
			conditionRestScript.append(" doCascade(\"").append(lc.getId()).append("\",0);\n");
			break;
		default:
			conditionRestScript.append(" $('#").append(f).append("').val(\"");
			conditionRestScript.append(value);
			conditionRestScript.append("\").trigger(\"change\");\n");
			break;
		}
	}
	/**
	 * Binds Enter on the condition's input to submit the advanced search; in the popbox layout it
	 * also closes the popbox.
	 */
	private void getConditionEnterScript(StringBuffer advSearchEventJs,
			LikeCondition lc) {
		String asfield = lc.getAsField();
		String f = lc.getField();
		if(asfield!=null&&!asfield.equals(""))
			f = asfield;
		advSearchEventJs.append(" $(\"#" + f.replace(".", "\\\\.")+ "\").on(\"keydown\", function(event){\n");
		advSearchEventJs.append("var keycode = (event.keyCode ? event.keyCode : event.which); \n ");
		  advSearchEventJs.append("  if(keycode == $.ui.keyCode.ENTER){\n");
		    advSearchEventJs.append("   advancedSearchSubmitFunction();\n");
		    if(!"tile".equals(layoutType))
		    	advSearchEventJs.append("   popclose();\n");
		  advSearchEventJs.append("  }\n");
		 advSearchEventJs.append(" });\n");
	}

	

	/**
	 * Returns the first displayable condition of each group, keyed 0..n-1 in iteration order. A
	 * condition is dropped when it is hidden, fails the access check, is disabled, or is
	 * positioned "tree" on a mobile client. tmp only records the groups already seen.
	 */
	public HashMap getShowObject(){
		HashMap tmp = new HashMap();
		HashMap group = new HashMap();
		HashMap cons = getConditions();

		for(int i=0;i<cons.size();i++){
			Condition c=(Condition)cons.get(i);
		    DataWindowEvent.executeCustomizeComponentEvent(me,c);
			if(!c.getIsShow()||!SecurityAcUtil.checkAC(me,c)||c.isDisable()||( me.isMobileClient()&&c.getPositionType().equals("tree")))	
				continue;
			if(tmp.containsKey(c.getGroup()))
				continue;
			tmp.put(c.getGroup(), c.getGroup());		
			group.put(group.size(), c);	
		}
		tmp=null;
		return group;
	}
	
	/**
	 * Starts with a placeholder div entry. If getToolbarSearcher adds nothing, the size stays 1
	 * and an empty array is returned instead.
	 */
	public JSONArray getToolbarSearcherForGrid(){
		JSONArray tSearcher=new JSONArray();
		JSONObject dwstbdiv = new JSONObject();
		dwstbdiv.put("type", "<div id='dw_stb_div' class='dwQseacherBtn'></div>");
		tSearcher.add(dwstbdiv);
		getToolbarSearcher(tSearcher,true);
		if(tSearcher.size()==1){
			return new JSONArray();
		}
		return tSearcher;
		
	}
	/**
	 * For each group representative, scans all conditions for visible, permitted, enabled ones of
	 * the same group positioned "button", and appends their toolbar objects. Each hit also sets
	 * defaultSerch to 2.
	 */
	public JSONArray getToolbarSearcher(JSONArray tSearcher,boolean showCount){
		Map.Entry[] showSet = null;
		HashMap showCondition = getShowObject();
		showSet = sortHashMap(showCondition);
		for(int i=0;i<showSet.length;i++){
			Condition c=(Condition)showSet[i].getValue();
			HashMap cons = getConditions();
			for(int j=0;j<cons.size();j++){
				Condition cj=(Condition)cons.get(j);
				cj.setDw(dw);
				if(!SecurityAcUtil.checkAC(me,cj)||cj.isDisable()) continue;
				if(!cj.getIsShow()) continue;
				if(!c.getGroup().equals(cj.getGroup())) continue;
				if(cj.getPositionType().equals("button")){
					setDefaultSerch(2);
					tSearcher.add(cj.toToolbarSearcherObject(showCount));
				}
			}
		}
		return  tSearcher;
	}
	/**
	 * Runs the same group scan as getToolbarSearcher but builds HTML, and yields nothing on mobile
	 * clients. isFirst stays true up to and including the first piece containing "dw-sbtn-select";
	 * later pieces get false.
	 */
	public String getReportToolbarSearcherStr(){
		StringBuffer tSearcher=new StringBuffer();
		Map.Entry[] showSet = null;
		HashMap showCondition = getShowObject();
		showSet = sortHashMap(showCondition);
		Boolean isFirst = true;
		for(int i=0;i<showSet.length;i++){
			Condition c=(Condition)showSet[i].getValue();
			HashMap cons = getConditions();
			for(int j=0;j<cons.size();j++){
				Condition cj=(Condition)cons.get(j);
				cj.setDw(dw);
				if(!SecurityAcUtil.checkAC(me,cj)||cj.isDisable()) continue;
				if(!cj.getIsShow()) continue;
				if(getMe().isMobileClient())continue;

				if(!c.getGroup().equals(cj.getGroup())) continue;
				if(cj.getPositionType().equals("button")){
					setDefaultSerch(2);
					String s = cj.toReportToolbarSearcherString(isFirst);
					tSearcher.append(s);
					if(s.indexOf("dw-sbtn-select")>-1){
						isFirst = false;
					}
				}
			}
		}
		return  tSearcher.toString();
	}
	
	/**
	 * True only in tile layout after getContent has displayed a like condition.
	 */
	public boolean isLike(){
		return ("tile".equals(layoutType)&&isShowAdvSearcher);
	}
	/**
	 * Tile layout: a header bar with the localized filter title (visible only when open), submit
	 * and reset buttons that stop event bubbling, and an up or down toggle depending on tileOpen.
	 * Non-tile layout: a table row spanning tdGroup*2 columns, which is 2 here because getContent
	 * sets tdGroup to 1.
	 */
	private StringBuffer getLikcButton(boolean isTile) {
		StringBuffer sx = new StringBuffer();
		if(isTile){
			//平铺模式
			sx.append("<div class=\"searcherTile\">");
			sx.append(" <span class=\"titletext\" "+(isTileOpen()?"":" style=\"display:none\"")+">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "过滤")).append("</span>");
			sx.append("\t\t<button class=\"button blue\" type=\"button\" id=\"advancedSearchSubmitBtn\" onclick=\"advancedSearchSubmitFunction();if(window.event)window.event.cancelBubble= true;else event.stopPropagation();\" style=\"margin-top: 5px;margin-left:10px;\">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "查询")).append("</button>");
			sx.append("\t\t<button class=\"button\" type=\"button\" id=\"advancedSearchResetBtn\" onclick=\"advancedSearchRestFunction();if(window.event)window.event.cancelBubble= true;else event.stopPropagation();\" style=\"margin-top: 6px;\">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "重置")).append("</button>");
			if(isTileOpen())
				sx.append("\t\t<span   id=\"openSearcherBtn\"  onclick=\"openSearcher();return false;\" title=\"").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "收起")).append("\"  style=\"margin:8px 9px 0px 0px;cursor: pointer;float:right;\"><img src=\"../commons/img/up16.png\"/></span>");
			else
				sx.append("\t\t<span   id=\"openSearcherBtn\"  onclick=\"openSearcher();return false;\" title=\"").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "展开")).append("\"  style=\"margin:8px 9px 0px 0px;cursor: pointer;float:right;\"><img src=\"../commons/img/down16.png\"/></span>");
			sx.append("\t</div>");		
		}else{			
			sx.append("<tr><td colspan='"+(tdGroup*2)+"' style='text-align:right;padding-top:10px'>");
			sx.append("<button  class='button blue' style='margin-right: 12px;' type='button' id='advancedSearchSubmitBtn' onclick=\"advancedSearchSubmitFunction();$('button[name=popbtn]').data('popbox','close')\">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "查询")).append("</button>");
			sx.append("<button  class='button' style='margin-right: 0px;' type='button' id='advancedSearchResetBtn'  onclick=\"advancedSearchRestFunction();return false;\">").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "重置")).append("</button>");
			sx.append("</td>\n</tr>\n");
		}
		return sx;
	}
	
	/**
	 * Uses the same keys as the client-side condition objects, so defaults and user input reach
	 * the search in one shape.
	 */
	private JSONObject buildLikeConditionJson(String field,String value, String type,String compare){
		JSONObject jo = new JSONObject();
		jo.put("Type", type);
		jo.put("Compare", compare);
		jo.put("Field", field);
		jo.put("ConditionValue", value);
		return jo;	
	}
	/**
	 * 根据单个组件生成默认值
	 * @param ja
	 * @param lc
	 */
	private void buildConditionByLikeCondition(JSONArray ja,LikeCondition lc){
		// Mirrors the submit script's choice of asField over field.
		String f = lc.getField();		
		if(lc.getAsField()!=null&&!lc.getAsField().equals(""))
			f = lc.getAsField();
		String value = lc.getUiDefault();
		value = SDK.getRuleAPI().executeAtScript(value, getMe()); 
		switch (lc.getUiComponent()) {	
			// Range adds up to two conditions, for fields f and f+"2". Each is added only when its
			// evaluated default is non-empty, with its compare type taken from the datas entry.
			case "范围":
				if(!"".equals(lc.getUiRef())){
					JSONObject jo =JSONObject.parseObject(lc.getUiRef());
					JSONArray tempja=jo.getJSONArray("datas");
					String defaultvalue1=SDK.getRuleAPI().executeAtScript(tempja.getJSONObject(0).getString("UIDEFAULT"), me);
					String defaultvalue2=SDK.getRuleAPI().executeAtScript(tempja.getJSONObject(1).getString("UIDEFAULT"), me);
					if(!UtilString.isEmpty(defaultvalue1))
						ja.add(buildLikeConditionJson(f,defaultvalue1,lc.getUiName(),tempja.getJSONObject(0).getString("Compare")));
					if(!UtilString.isEmpty(defaultvalue2))
						ja.add(buildLikeConditionJson(f+"2",defaultvalue2,lc.getUiName(),tempja.getJSONObject(1).getString("Compare")));
				}
				break;
				
			// Cascade adds one condition per datas entry that has a default, using the same
			// lc.getId()+i ids and 'uitype' tag as the client script.
			case "级联":
				if(!"".equals(lc.getUiRef())){
					JSONObject jo =JSONObject.parseObject(lc.getUiRef());
					JSONArray jatemp=jo.getJSONArray("datas");
					  int size=jatemp.size();
					  for(int i=0;i<size;i++){
							 jatemp.getJSONObject(i);
							 String defaultVal=DataWindowUtil.jsonNullDef(jatemp.getJSONObject(i), "UIDEFAULT");
							 if(!UtilString.isEmpty(defaultVal)){
								 JSONObject joval = buildLikeConditionJson(lc.getId()+i,defaultVal,DataWindowUtil.jsonNullDef(jatemp.getJSONObject(i), "Type"),DataWindowUtil.jsonNullDef(jatemp.getJSONObject(i), "Compare"));
								 joval.put("uitype", "级联");
						         ja.add(joval);
							 }
					  }
				}
				break;
			default:
				  // Other components add one condition only when the evaluated default is
				  // non-empty.
				  if(!UtilString.isEmpty(value))
				        ja.add(buildLikeConditionJson(f,value,lc.getUiName(),lc.getCompareType())); 
				break;
		}
	}
	/**
	 * 增加默认查询条件
	 */
	public JSONObject getDefaultCondition(){
		JSONObject jo =new JSONObject();
		HashMap likeCs = this.getLikeConditions();
		Map.Entry[] showSet = sortHashMap(likeCs);
		int lcCount = 0;
		boolean isOptimize =false;
		DWUserProfileCache.getCustomConditionsModel(me.getUID(), dwViewId);
		JSONArray ja = new JSONArray();
		for(int i=0;i<showSet.length;i++){
			LikeCondition  lc=(LikeCondition)showSet[i].getValue();
			DataWindowEvent.executeCustomizeComponentEvent(me,lc);
			if(!SecurityAcUtil.checkAC(me,lc)||lc.isDisable()) continue;
				buildConditionByLikeCondition(ja,lc);
		}
		jo.put("likeC",ja);
		JSONObject jo2 = new JSONObject();
		jo2.put("cond",jo);
		return ja.size()>0?jo2:null;
	}
}
