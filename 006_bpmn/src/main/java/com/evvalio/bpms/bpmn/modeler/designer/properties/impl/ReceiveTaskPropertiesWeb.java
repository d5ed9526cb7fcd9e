/*
 * Produces the properties panel for a receive task. It rebuilds the task from the designer JSON
 * into a fresh ProcessDefinition, takes the definition id, version and element id from that
 * rebuilt model, and merges the receive-task template. It overrides the whole page method of
 * AutoTaskPropertiesWeb, so none of that class's page content appears here.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ReceiveTaskModel;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ReceiveTaskPropertiesWeb extends AutoTaskPropertiesWeb {
    public ReceiveTaskPropertiesWeb(UserContext me) {
        super(me);
    }

    @Override
    public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
        ProcessDefinition pd = new ProcessDefinition();
        JSONObject json = JSONObject.parseObject(extendParamJson);
        // The cast requires the JSON element to be a receive task. The ids placed in the map below
        // come from pd and the model, not from the processDefId and elementId arguments.
        ReceiveTaskModel receiveTaskModel = (ReceiveTaskModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("processDefId", pd.getId());
        macroLibraries.put("elementId", receiveTaskModel.getId());
        macroLibraries.put("propertyType", this.getPropertyType());
        macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
        macroLibraries.put("operateType", this.getOperateType());
        macroLibraries.put("sid", super.getSIDFlag());

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.receivetask.properties.htm", macroLibraries);
    }
}
