/*
 * Renders the manual task properties page. It parses extendParamJson, gets the task model through
 * ProcessDefPropertiesUtil.getModel, and puts the process and element identifiers plus the
 * incoming and branch gateway types into the template map. The inherited helpers
 * initStealthyGateway and initExtendAttr add their entries before the HTML template is merged.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ManualTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 人工活动 Web端的属性设置器.  
 * 
 */
public class ManualTaskPropertiesWeb extends BasePropertiesWeb {

	public ManualTaskPropertiesWeb(UserContext me) {
		super(me); 
    }
	
	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		
		ProcessDefinition pd = new ProcessDefinition(); 
		JSONObject json = JSONObject.parseObject(extendParamJson);
		
		ManualTaskModel manualTaskModel = (ManualTaskModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("sid", super.getSIDFlag());  
		macroLibraries.put("appId", pd.getAppId());
		// The model is used without a null check, so getModel must return a ManualTaskModel for
		// elementId.
		macroLibraries.put("incomingGatewayType", manualTaskModel.getIncomingGatewayType());
		macroLibraries.put("branchGatewayType", manualTaskModel.getBranchGatewayType());
		
		// Both helpers write into macroLibraries, so they have to run before the merge below to
		// reach the page.
		initStealthyGateway(manualTaskModel, macroLibraries); 
		initExtendAttr(pd,manualTaskModel, macroLibraries);
		
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.manualtask.properties.htm", macroLibraries);
	}

}
