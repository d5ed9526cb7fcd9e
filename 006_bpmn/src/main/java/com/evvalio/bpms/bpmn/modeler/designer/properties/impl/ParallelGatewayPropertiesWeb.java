/*
 * Produces the properties panel for a parallel gateway. It loads the process definition from the
 * process definition cache by id and fills only the shared identity and context keys before
 * merging the gateway template.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 并行网关的Web属性面板
 *
 */
public class ParallelGatewayPropertiesWeb extends BasePropertiesWeb {

    public ParallelGatewayPropertiesWeb(UserContext me) {
        super(me);
    }

    @Override
    public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
        // Unlike the event panels, the definition comes from the cache, so processDefId must name
        // a cached definition. The extendParamJson argument is not read here.
        ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("processDefId", pd.getId());
        macroLibraries.put("elementId", elementId);
        macroLibraries.put("propertyType", this.getPropertyType());
        macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
        macroLibraries.put("operateType", this.getOperateType());
        macroLibraries.put("sid", super.getSIDFlag());

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.parallel.gateway.properties.htm", macroLibraries);
    }
}
