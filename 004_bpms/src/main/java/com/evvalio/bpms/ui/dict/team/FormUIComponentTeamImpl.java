/*
 * Renders a team-picker form field whose stored value is one or more team ids joined by a
 * delimiter from the config's "teamSetting". getTeamIdArr splits that value according to
 * choiceType and the delimiter. getUI, getGridDisplayHtmlValue and getDWGridDisplayHtml resolve
 * the ids to team names through TeamCache. getUI shows the names in a read-only visible input and
 * keeps the raw stored value in a hidden input named after the field. The config page is given the
 * names of all fields of the same BO along with the session, user and raw component setting.
 */
package com.evvalio.bpms.ui.dict.team;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormUIComponentTeamImpl extends AbstractUIComponent {

	public FormUIComponentTeamImpl(UIContext context) {
		super(context);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		// @-expressions in the component setting are resolved before encoding. readonly is passed
		// as the quoted string 'true' or 'false'.
		String config = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context);
		initScript.append("UIInit.initUIComponentTeam('" + readonly + "','" + boItemModel.getName() + "'," + Html.encodeForJSON(config) + ");\n");
		return initScript.toString();
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		
		boolean isMobile =isMobile(context.getUserContext());
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject  config = this.getConfigJson(boItemModel, context);
		StringBuilder html = new StringBuilder();
		String type="text";
		// The mobile flag is always passed as false here, even though the input type changes to
		// "search" on mobile.
		String innerClass = getInnerHtml(config,boItemModel,"txt ","mui-input-clear",false,readonly);
		JSONObject teamSetting = (JSONObject)config.get("teamSetting");
		//待显示团队名称的
		String teamid= context.getValue();
		Map<String , Object> map = getTeamIdArr(teamSetting, teamid);
		String[] teamidArr = (String[])map.get("teamidArr");
		String tids ="";
		String tnames = "";
		if(isMobile){
			type="search";
		}
		// Unknown and closed teams are skipped. Each open team appends its id and name followed by
		// the delimiter.
		for(int i=0;i<teamidArr.length;i++){
			TeamModel model = TeamCache.getModel(teamidArr[i]);
			if(model!=null && !model.isClosed()){
				tids+=model.getId()+ map.get("selimiter");
			    tnames +=model.getName() + map.get("selimiter");
			}
		}
		// The last character is dropped to remove the trailing delimiter, e.g. "t1,t2," becomes
		// "t1,t2". This assumes a one-character delimiter.
		if(!tids.equals("") && tids!=null){
			tids= tids.substring(0,tids.length()-1);
		}
		// If no open team was resolved, the raw stored value is shown instead of names.
		if(!UtilString.isEmpty(tnames)){
			tnames = tnames.substring(0,tnames.length()-1);
		}else {
			tnames=context.getValue();	
		}
		if(!readonly){
			if(!boItemModel.isNullable()){
				html.append("<span class='required'>");
			}
			// The visible input, named with a "VAL" suffix, shows names only. The hidden input
			// under the field name keeps context.getValue() unchanged, not the filtered ids.
			html.append("<input readonly='true' type='"+type+"'  value='"+Html.escape(tnames)+"' ").append(innerClass).append(" id='"+boItemModel.getName()+"VAL' name='"+boItemModel.getName()+"VAL' ")
			.append(" title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context)))
			.append("' >");
			html.append("<input type='hidden' componentid ='"+boItemModel.getComponentId()+"'");
			html.append(" id='").append(boItemModel.getName())
			.append("' type='"+type+"' name='").append(boItemModel.getName()).append("' ");
			html.append(" value='").append(Html.escape(context.getValue()))
			.append("' >");
			if(!boItemModel.isNullable()){
				html.append("</span>");
			}
			
		}else{
			// Read-only mode shows the resolved names, or the raw value when none resolved.
			html.append(getReadonlyUI(context,tnames));
		}
		
		return html.toString();
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject  configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if(model!=null){
			boName = model.getName();
		}
		// As in the dictionary field, cellvalue and record must be defined where the client
		// evaluates this expression. boName is "" without a cached model.
		return "UIValidate.validateUITeamUi('"+boName+"','"+boItemModel.getName()+"','"+this.getI18NValue(context, boItemModel.getTitle())+"',"+Html.encodeForJSON(configJson.toString())+",cellvalue, record)\n";
	}

	@Override
	public String getConfigWebPage(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		String boId = boItemModel.getBoModelId();
		BOModel model = BOCache.getInstance().getModel(boId);
		// Every field of the same BO becomes an option whose value and label are both the field
		// name.
		List<BOItemModel> boItemModels = BOCache.getInstance().getBOItemList(model);
		List<Map<String,String>> items = new ArrayList<Map<String,String>>();
		for (BOItemModel item : boItemModels) {
			Map<String,String> map =new HashMap<String,String>();
			map.put("value", item.getName());
			map.put("label", item.getName());
			items.add(map);
		}

		String componentSetting = boItemModel.getComponentSetting();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("fields", JSON.toJSONString(items));
		macroLibraries.put("sid", context.getUserContext().getSessionId());
		macroLibraries.put("uid", context.getUserContext().getUID());
		// The component setting is passed raw, without the @-script evaluation done in
		// getInitScript.
		macroLibraries.put("componentSetting", componentSetting);
		return this.getCommonConfigWebPage(context, macroLibraries);
	}

	@Override
	public String getCustomUIJoinScript(UIContext context) {
		StringBuilder html = new StringBuilder();
		return html.toString();
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly,
			String eventStart, String eventEnd) {
		
		StringBuilder columnHtml = new StringBuilder();
		String teamIds = context.getValue();
		String currentData = "";
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject  config = this.getConfigJson(boItemModel, context);
		JSONObject teamSetting = (JSONObject)config.get("teamSetting");
		Map<String , Object> map = getTeamIdArr(teamSetting, teamIds);
		String[] teamidArr = (String[])map.get("teamidArr");
		for(int i=0;i<teamidArr.length;i++){
			TeamModel model = TeamCache.getModel(teamidArr[i]);
			// Unlike getUI, closed teams are included here. A cached model must also report the
			// same id as the one requested.
			if(model!=null && teamidArr[i].equals(model.getId())){
				currentData +=model.getName() + map.get("selimiter");
			}
		}
		  // Drops the trailing delimiter character that the loop appended after the last name.
		  if(!UtilString.isEmpty(currentData)){
		    	currentData = currentData.substring(0,currentData.length()-1);
		    }
		columnHtml.append(eventStart);
		currentData = new UtilString(currentData).replace("__eol__", "<br>");
		currentData = new UtilString(currentData).replace("\n", "<br>");
		columnHtml.append(currentData);
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}
	
    @Override
	public String getDWGridDisplayHtml(UserContext uc, BOItemModel boItemModel, ProcessInstance processInst, String value, Map<String, Object> params) {
    	// No UIContext is passed in, so the component's own context supplies the config.
    	JSONObject  config = this.getConfigJson(boItemModel, this.getContext());
    	JSONObject teamSetting = (JSONObject)config.get("teamSetting");
		Map<String , Object> map = getTeamIdArr(teamSetting, value);
		String[] teamidArr = (String[])map.get("teamidArr");
		value = "";
		  for(int i=0;i<teamidArr.length;i++){
				TeamModel model = TeamCache.getModel(teamidArr[i]);
				if(model!=null && teamidArr[i].equals(model.getId())){
					value +=model.getName() + map.get("selimiter");
				}
		  }
			
		// The trailing delimiter is kept here, e.g. teams Sales and HR with "," give "Sales,HR,".
		return value;
	}

	/**
	 * Returns a map with keys "choiceType", "selimiter" and "teamidArr", which callers read by
	 * these exact names. With an empty or null choiceType the array is empty whatever the value.
	 * With "," as the delimiter the value is split on commas, with any other delimiter on spaces,
	 * e.g. "t1 t2" with ";" gives ["t1","t2"].
	 */
	public Map<String ,Object> getTeamIdArr(JSONObject teamSetting ,String teamIds ){
		Map<String ,Object> map = new HashMap<String, Object>();
		String choiceType = teamSetting.getString("choiceType");
		String selimiter = teamSetting.getString("selimiter");
		String[] teamidArr = new String[0];
	    if(choiceType!=null && !choiceType.equals("")){
	    	if(selimiter.equals(",")){
	    		teamidArr = teamIds.split(selimiter);
	    	}else{
	    		teamidArr = teamIds.split(" ");
	    	}
			   
		}
		map.put("choiceType", choiceType);
		map.put("selimiter", selimiter);
		map.put("teamidArr", teamidArr);
		return map ;
	}
}
