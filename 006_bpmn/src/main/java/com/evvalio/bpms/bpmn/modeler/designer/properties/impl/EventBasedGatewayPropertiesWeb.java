/*
 * Builds the properties panel for an event-based gateway. It resolves the element through
 * ProcessDefPropertiesUtil into a fresh ProcessDefinition, then passes only the definition and
 * element identifiers, the version, the operation type and the SID to the template. No
 * gateway-specific setting is placed in the map.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ComplexGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class EventBasedGatewayPropertiesWeb extends BasePropertiesWeb {
	public EventBasedGatewayPropertiesWeb(UserContext me) {
		super(me);
	}
	@Override
	public String getPropertiesPage(String processDefId, String elementId,String extendParamJson) {
		JSONObject json = JSONObject.parseObject(extendParamJson);
		ProcessDefinition pd = new ProcessDefinition();
		// The cast requires the resolved element to be a ComplexGatewayModel; any other model type
		// throws a ClassCastException.
		ComplexGatewayModel gateModel = (ComplexGatewayModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId,this.getPropertyType());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// pd is read only after getModel has run, so its id and history version are taken after
		// the element has been resolved.
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", this.getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", this.getOperateType());
		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.eventbased.gateway.properties.htm", macroLibraries);
	}
}
