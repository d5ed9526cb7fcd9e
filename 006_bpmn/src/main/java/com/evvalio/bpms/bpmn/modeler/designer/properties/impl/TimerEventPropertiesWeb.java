/*
 * Builds the HTML properties panel for a timer event in the process designer. getPropertiesPage
 * parses the extension JSON, resolves the event model through ProcessDefPropertiesUtil, and makes
 * sure it carries a timer definition. It then gathers schedule and runtime trigger text, fills a
 * map of template values and merges it into an HTML template. The type field, set by the
 * constructor or setter before the call, decides which extra fragments go into the page.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.maintain.process.ProcessRuntimeMainWeb;
import com.evvalio.bpms.schedule.web.ScheduleDesignWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class TimerEventPropertiesWeb extends BasePropertiesWeb {
	/**
	 * 定时器边界事件
	 */
	public static final int TYPE_BOUNDARY = 1;
	/**
	 * 定时器中间事件
	 */

	public static final int TYPE_INTERMEDIATE = 2;
	/**
	 * 定时器开始事件
	 */

	public static final int TYPE_START = 3;

	/**
	 * Defaults to TYPE_START, so the one-argument constructor gives start-event rendering. Any int
	 * is accepted; a value other than TYPE_BOUNDARY or TYPE_START gets neither the cancelActivity
	 * input nor the timer text.
	 */
	private int type = TYPE_START;

	public TimerEventPropertiesWeb(UserContext me) {
		super(me);
	}

	public TimerEventPropertiesWeb(UserContext me, int type) {
		super(me);
		this.setType(type);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		ProcessDefinition pd = new ProcessDefinition();

		// The extension JSON, the element id and getPropertyType() together pick the model to
		// edit; the cast assumes the result is an EventModel.
		JSONObject json = JSONObject.parseObject(extendParamJson);
		EventModel timerEventModel = (EventModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId, getPropertyType());

		// An event with no definitions gets an empty TimerEventDefModel with an empty extension
		// object, so the read of element 0 below always finds something.
		if (timerEventModel.getEventDefinitions().size() <= 0) {
			TimerEventDefModel timerEventDefModel = new TimerEventDefModel();
			JSONObject jsonObject = new JSONObject();
			timerEventDefModel.setExtension(jsonObject);
			timerEventModel.getEventDefinitions().add(timerEventDefModel);
		}

		String triggerInfo = ScheduleDesignWeb.getTriggerStatus(elementId, processDefId);
		String runtimeTriggerInfo = ProcessRuntimeMainWeb.getTriggerInfo(elementId, processDefId, pd, elementId);

		// Assumes the first definition is a timer one; a definition of any other kind at index 0
		// throws ClassCastException here.
		JSONObject extend = ((TimerEventDefModel) timerEventModel.getEventDefinitions().get(0)).getExtension();

		Map<String, Object> macroLibraries = new HashMap();
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("sid", super.getSIDFlag());

		// The definitions are serialized with fastjson and parsed back into a JSONArray, so the
		// template receives plain JSON maps and lists rather than model objects.
		macroLibraries.put("eventDefinitions",	JSONArray.parseArray(JSON.toJSONString(timerEventModel.getEventDefinitions())));
		macroLibraries.put("id", timerEventModel.getId());
		macroLibraries.put("branchGatewayType", timerEventModel.getBranchGatewayType());
		macroLibraries.put("incomingGatewayType", timerEventModel.getIncomingGatewayType());
		macroLibraries.put("name", timerEventModel.getName());
		macroLibraries.put("processElemenetType", timerEventModel.getProcessElemenetType());

		macroLibraries.put("extend", extend);
		// Only for TYPE_BOUNDARY is the model cast to BoundaryEventModel, so a boundary type
		// given for another event kind fails here with ClassCastException.
		macroLibraries.put("cancelActivity", this.type == TYPE_BOUNDARY ? "<input id=\"cancelActivity\" name=\"cancelActivity\" type=\"hidden\" value=\"" + ((BoundaryEventModel) timerEventModel).getCancelActivity() + "\"/>" : "");

		// Only start events show trigger status text; other types get an empty string.
		macroLibraries.put("timerInfo", this.type == TYPE_START ? "&nbsp;" + I18nRes.findValue("_bpm.platform", "AWS_Event_当前") + triggerInfo + I18nRes.findValue("_bpm.platform", "AWS_Event_中") + "，" + runtimeTriggerInfo + "" : "");

		// Every key put above is a macro the template can reference; removing one leaves that
		// placeholder unfilled.
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.event.timer.properties.htm", macroLibraries);
	}
}
