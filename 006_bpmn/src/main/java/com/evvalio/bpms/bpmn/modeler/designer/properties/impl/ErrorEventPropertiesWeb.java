/*
 * Builds the properties panel for an error event. It resolves the event from the request JSON, and
 * getModel picks the first ErrorEventDefModel among the event's definitions. The error code of
 * that definition is passed to the template as errorRef. Unlike the sibling panels, processDefId
 * comes from the method parameter rather than from the resolved definition.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ErrorEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorEventPropertiesWeb extends BasePropertiesWeb {
	public ErrorEventPropertiesWeb(UserContext me) {
		super(me);
	}

	/**
	 * Returns the first error definition, or null when the event is null or has no error
	 * definition. getEventDefinitions must not return null.
	 */
	private ErrorEventDefModel getModel(EventModel boundaryEventModel) {
		ErrorEventDefModel cv = null;
		if (boundaryEventModel != null) {
			List<EventDefModel> eventDefs = boundaryEventModel.getEventDefinitions();
			for (EventDefModel eventDefModel : eventDefs) {
				if (eventDefModel instanceof ErrorEventDefModel) {
					cv = (ErrorEventDefModel) eventDefModel;
					break;
				}
			}
		}
		return cv;
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		ProcessDefinition pd = new ProcessDefinition();
		JSONObject json = JSONObject.parseObject(extendParamJson);
		EventModel boundaryEventModel = (EventModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId,
				this.getPropertyType());
		ErrorEventDefModel ev = this.getModel(boundaryEventModel);

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", this.getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", this.getOperateType());
		macroLibraries.put("sid", super.getSIDFlag());
		// Falls back to an empty string when no error definition exists, so the template never
		// receives null here.
		macroLibraries.put("errorRef", ev == null ? "" : ev.getErrorCode());

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.errorevent.properties.htm",
				macroLibraries);
	}

	/**
	 * True only when the property type is exactly that string; any other type, including other
	 * error variants, gives false.
	 */
	private boolean isBoundaryEvent() {
		return this.getPropertyType().equals("errorBoundaryInterrputingEvent");
	}
}
