/*
 * Renders the inclusive gateway properties page. It parses extendParamJson, gets the gateway model
 * through ProcessDefPropertiesUtil.getModel, and builds one option of the default-flow select for
 * each entry of "array". It then merges the options and the identifiers into an HTML template.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class InclusiveGatewayPropertiesWeb extends BasePropertiesWeb {
	 
	public InclusiveGatewayPropertiesWeb(UserContext me) {
		super(me);  
	}
	
	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
			
		JSONObject json = JSONObject.parseObject(extendParamJson);
		
		ProcessDefinition pd = new ProcessDefinition(); 
	    // Unlike the exclusive gateway there is no fallback model, so getModel must return one
	    // whenever "array" has entries, since the loop reads its default flow.
	    InclusiveGatewayModel gateModel = (InclusiveGatewayModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());
	   
		JSONArray array = (JSONArray)json.get("array");
		StringBuilder defaultSequenceFlow = new StringBuilder(); 
		if(array.size() > 0  ){   //默认配置
			for (int j = 0; j < array.size(); j++) {
				JSONObject obj = (JSONObject)array.get(j);
				String uuid = UtilJson.optString(obj, "uuid");
				int orderIndex = obj.getIntValue("orderIndex");
				String title = UtilJson.optString(obj, "title");
	
				SequenceFlowModel seq = new SequenceFlowModel(uuid, pd);
				seq.setOrderIndex(orderIndex);
				// An empty title falls back to the uuid. The result is then used as an I18nRes
				// key, so a title matching a resource key is shown localized.
				if(title.equals("")) title = uuid;
				seq.setName(title); 
				
		        //更新面板数据
		        if(!gateModel.getDefaultSequenceFlow().equals("")){
			        // Only the option matching the default flow gets selected; with no default
			        // set, all are plain.
			        if(gateModel.getDefaultSequenceFlow().equals(uuid)){
			        	defaultSequenceFlow.append("<option  value='"+escapeHtml(uuid)+"' selected>").append(escapeHtml(I18nRes.findValue("_bpm.platform",title))).append("</option>");
					}else{
						defaultSequenceFlow.append("<option value='"+escapeHtml(uuid)+"'>").append(escapeHtml(I18nRes.findValue("_bpm.platform",title))).append("</option>");
					}
		        }else{
		        	defaultSequenceFlow.append("<option value='"+escapeHtml(uuid)+"'>").append(escapeHtml(I18nRes.findValue("_bpm.platform",title))).append("</option>");
		        } 
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId); 
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("option", defaultSequenceFlow.toString()); 
		// The map holds fewer entries than the exclusive gateway's, with no jsons, sessionId or
		// extendParamJson.
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.inclusive.gateway.properties.htm", macroLibraries);
	}
	
	/**
	 * Same escaping as the exclusive gateway page: "a&b" becomes "a&amp;b" and null stays null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
