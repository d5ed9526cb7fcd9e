/*
 * Builds the HTML property panel for a send task. It parses the JSON parameter string and resolves
 * the element into a SendTaskModel against a new ProcessDefinition. It then fills a macro map with
 * the process and element ids, property type, version, operate type, session flag and application
 * id, and merges the map into the send task template. Unlike the script task page, no gateway,
 * error-strategy or extension values are added.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SendTaskModel;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SendTaskPropertiesWeb extends AutoTaskPropertiesWeb {

    public SendTaskPropertiesWeb(UserContext me) {
        super(me);
    }

    @Override
    public String getPropertiesPage(String processDefId, String elementId,
            String extendParamJson) {
        ProcessDefinition pd = new ProcessDefinition();
        JSONObject json = JSONObject.parseObject(extendParamJson);
        SendTaskModel sendTaskModel = (SendTaskModel) ProcessDefPropertiesUtil.getModel(pd, json,
                elementId, getPropertyType());

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        // The pd values are only filled if getModel populated them, since pd was created empty
        // just above.
        macroLibraries.put("processDefId", pd.getId());
        macroLibraries.put("elementId", sendTaskModel.getId());
        macroLibraries.put("propertyType", this.getPropertyType());
        macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
        macroLibraries.put("operateType", this.getOperateType());
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("appId", pd.getAppId());

        return HtmlPageTemplate.merge("_bpm.platform",
                "console.m.process.design.sendtask.properties.htm", macroLibraries);
    }

}
