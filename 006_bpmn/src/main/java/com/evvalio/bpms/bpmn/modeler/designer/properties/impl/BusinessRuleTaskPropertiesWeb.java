/*
 * Builds the HTML properties panel for a business-rule task node in the process designer. The
 * extend JSON is parsed and resolved into the task model, which feeds one macro map. The map holds
 * plain values plus prebuilt HTML: the rule-format options, the gateway disable flags, the
 * inherited auto-task section and a gateway toolbar. The gateway toolbar is merged from this map
 * before the outer template, and initExtendAttr adds its entries last, just before the final
 * merge.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.BusinessRuleTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务规则任务属性面板
 */
@SuppressWarnings("serial")
public class BusinessRuleTaskPropertiesWeb extends AutoTaskPropertiesWeb {
	public BusinessRuleTaskPropertiesWeb(UserContext me) {
		super(me);
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		// The empty definition is handed to getModel. Afterwards it is only read, for its id,
		// history max version and app id.
		ProcessDefinition pd = new ProcessDefinition();
		JSONObject json = JSONObject.parseObject(extendParamJson);
        BusinessRuleTaskModel businessRuleTaskModel = (BusinessRuleTaskModel) ProcessDefPropertiesUtil.getModel(pd,
                json, elementId, getPropertyType());
		StringBuilder ruleFormat = new StringBuilder();
		for (BusinessRuleTaskModel.RuleFormat format : BusinessRuleTaskModel.RuleFormat.values()) {
			boolean selected = false;
			// With no stored rule format, every option stays unselected. Otherwise only the enum
			// value whose name equals the stored format's name is marked selected.
			if (businessRuleTaskModel.getRuleFormat() != null) {
				selected = format.getName().equals(businessRuleTaskModel.getRuleFormat().getName());
			}
			ruleFormat.append("<option value='").append(format.getName()).append("'");
			ruleFormat.append(selected ? " selected" : "").append('>')
					.append(I18nRes.findValue("_bpm.platform", format.getName())).append("</option>");
		}
		boolean isMultiSinkModel = true;
		boolean isMultiBranchModel = true;
		// Zero or one incoming flow disables the incoming-gateway input. For example, 1 flow
		// yields "disabled=disabled" and 2 flows yield an empty attribute. The outgoing count
		// drives the branch-gateway flag in the same way.
		if (businessRuleTaskModel.getIncoming().size() <= 1) {
			isMultiSinkModel = false;
		}
		if (businessRuleTaskModel.getOutgoing().size() <= 1) {
			isMultiBranchModel = false;
		}
		String rules = businessRuleTaskModel.getRules();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", pd.getId());
        macroLibraries.put("isMultiSinkModel", isMultiSinkModel ? "" : "disabled=disabled");
        macroLibraries.put("isMultiBranchModel", isMultiBranchModel ? "" : "disabled=disabled");
		macroLibraries.put("elementId", businessRuleTaskModel.getId());
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("appId", pd.getAppId());
		macroLibraries.put("ruleFormat", ruleFormat.toString());
		macroLibraries.put("rulesetPath", businessRuleTaskModel.getRulesetPath());
		macroLibraries.put("rules", rules);
        macroLibraries.put("inputVariables", businessRuleTaskModel.getInputVariables());
		macroLibraries.put("resultVariable", businessRuleTaskModel.getResultVariable());
		// The parent class builds the auto-task section and chooses the macro key it is stored
		// under.
		macroLibraries.put(getAutoTaskHtmlTAG(), getAutoTaskPropertiesPage(processDefId, pd, businessRuleTaskModel));
		macroLibraries.put("errorStrategyModel",
				businessRuleTaskModel == null ? "{}"
						: JSONObject.parseObject(JSON.toJSONString(businessRuleTaskModel.getErrorStrategyModel())));

        macroLibraries.put("incomingGatewayType", businessRuleTaskModel.getIncomingGatewayType());
        macroLibraries.put("branchGatewayType", businessRuleTaskModel.getBranchGatewayType());
        macroLibraries.put("incomingGatewayTypeList",
                ProcessDefPropertiesUtil.getIncomingGatewayTypeList(getContext(),
                        businessRuleTaskModel.getIncomingGatewayType()));
        macroLibraries.put("branchGatewayTypeList",
                ProcessDefPropertiesUtil.getBranchGatewayTypeList(getContext(),
                        businessRuleTaskModel.getBranchGatewayType()));
        // This template is merged from the map as filled so far, so the gateway types and lists
        // above must already be present. The resulting HTML is stored back into the same map for
        // the outer template.
        macroLibraries.put("toolbar-gateway",
                HtmlPageTemplate.merge("_bpm.platform",
                        "console.m.process.design.usertask.properties.gateway.htm", macroLibraries));

        initExtendAttr(pd, businessRuleTaskModel, macroLibraries);

		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.process.design.businessruletask.properties.htm",
				macroLibraries);
	}

}
