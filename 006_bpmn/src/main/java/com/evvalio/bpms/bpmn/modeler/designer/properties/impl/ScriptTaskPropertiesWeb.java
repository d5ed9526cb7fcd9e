/*
 * Builds the HTML property panel for a script task in the process designer. The JSON parameter
 * string is parsed, and ProcessDefPropertiesUtil.getModel resolves the element into a
 * ScriptTaskModel against a newly created ProcessDefinition, whose id and version are read
 * afterwards. The code then collects template values into one macro map: a script-format option
 * list, enable flags for the gateway selectors, the auto-task section, the error strategy and
 * gateway lists, and the extension properties. A gateway toolbar is rendered from that map first
 * and stored back into it. Then the whole map is merged into the script task template.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ScriptTaskPropertiesWeb extends AutoTaskPropertiesWeb {

    public ScriptTaskPropertiesWeb(UserContext me) {
        super(me);
    }

    @Override
    public String getPropertiesPage(String processDefId, String elementId,
            String extendParamJson) {
        JSONObject json = JSONObject.parseObject(extendParamJson);
        ProcessDefinition pd = new ProcessDefinition();
        // The ProcessDefinition starts empty and is passed in together with the parsed JSON, so
        // its id, version and other values are only read after this call.
        ScriptTaskModel scriptTaskModel = (ScriptTaskModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId,
                getPropertyType());

        StringBuilder scriptFormat = new StringBuilder();
        // One option tag is produced for each ScriptFormat constant, and the one whose name equals
        // the model's format gets "selected". If the model has no format, no option is marked.
        for (ScriptTaskModel.ScriptFormat format : ScriptTaskModel.ScriptFormat.values()) {
            boolean selected = false;
            if (scriptTaskModel.getScriptFormat() != null) {
                selected = format.getName().equals(scriptTaskModel.getScriptFormat().getName());
            }
            scriptFormat.append("<option value='").append(format.getName()).append("'");
            scriptFormat.append(selected ? " selected" : "").append('>').append(format.getName()).append("</option>");
        }

        boolean isMultiSinkModel = true;
        boolean isMultiBranchModel = true;
        // With one incoming flow or none, there is nothing to join, so the incoming-gateway
        // selector is disabled. For example, with two incoming flows the selector stays enabled.
        if (scriptTaskModel.getIncoming().size() <= 1) {
            isMultiSinkModel = false;
        }
        if (scriptTaskModel.getOutgoing().size() <= 1) {
            isMultiBranchModel = false;
        }

        String script = scriptTaskModel.getScript();
        // macro
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        // The template gets either an empty string or the attribute text "disabled=disabled", so
        // each flag works as an HTML attribute.
        macroLibraries.put("isMultiSinkModel", isMultiSinkModel ? "" : "disabled=disabled");
        macroLibraries.put("isMultiBranchModel", isMultiBranchModel ? "" : "disabled=disabled");
        macroLibraries.put("processDefId", pd.getId());
        macroLibraries.put("elementId", scriptTaskModel.getId());
        macroLibraries.put("propertyType", this.getPropertyType());
        macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
        macroLibraries.put("operateType", this.getOperateType());
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("scriptFormat", scriptFormat.toString());
        macroLibraries.put("script", script);

        // The shared auto-task section goes under the key that getAutoTaskHtmlTAG returns.
        macroLibraries.put(this.getAutoTaskHtmlTAG(),
                this.getAutoTaskPropertiesPage(processDefId, pd, scriptTaskModel));
        // 高级属性
        macroLibraries.put("errorStrategyModel",
                scriptTaskModel == null ? "{}" : JSONObject.parseObject(JSON.toJSONString(scriptTaskModel.getErrorStrategyModel())));
        macroLibraries.put("incomingGatewayType", scriptTaskModel.getIncomingGatewayType());
        macroLibraries.put("branchGatewayType", scriptTaskModel.getBranchGatewayType());
        macroLibraries.put("incomingGatewayTypeList",
                ProcessDefPropertiesUtil.getIncomingGatewayTypeList(getContext(), scriptTaskModel.getIncomingGatewayType()));
        macroLibraries.put("branchGatewayTypeList",
                ProcessDefPropertiesUtil.getBranchGatewayTypeList(getContext(), scriptTaskModel.getBranchGatewayType()));
        // The gateway toolbar is merged from the same map, so it sees the gateway values put in
        // above. It must be stored before the final merge so the main template can embed it.
        String actionToolbarHtml = HtmlPageTemplate.merge("_bpm.platform",
                "console.m.process.design.usertask.properties.gateway.htm", macroLibraries);
        macroLibraries.put("toolbar-gateway", actionToolbarHtml);
        // 扩展属性
        macroLibraries.put("extendProperty", scriptTaskModel.getExtendProperty());
        // The same map is handed over before the last merge, with null as the first argument.
        this.initExtendAttr(null, scriptTaskModel, macroLibraries);
        return HtmlPageTemplate.merge("_bpm.platform",
                "console.m.process.design.scripttask.properties.htm", macroLibraries);
    }
}
