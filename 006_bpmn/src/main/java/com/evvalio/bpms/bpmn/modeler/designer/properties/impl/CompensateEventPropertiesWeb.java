/*
 * Builds the HTML properties panel for a compensation event in the process designer.
 * getPropertiesPage resolves the event element from the request JSON through
 * ProcessDefPropertiesUtil.getModel into a fresh ProcessDefinition and takes the event's first
 * definition as the compensation settings. From those settings it renders two form fragments: an
 * activity drop-down from getActivityRefList and a yes/no radio pair from getWaitForCompletion.
 * The fragments and the definition and element identifiers are then merged into the
 * compensation-event page template. escapeHtml protects the ids and names written into the
 * drop-down.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompensateEventPropertiesWeb extends BasePropertiesWeb {
	public CompensateEventPropertiesWeb(UserContext me) {
		super(me);
	}

	/**
	 * Replaces the five HTML-special characters with entities, so an id or name cannot break out
	 * of a quoted attribute or option text; for example "A&B's" becomes "A&amp;B&#39;s". Null
	 * passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Emits one option per task of the definition, after a leading empty-valued option whose label
	 * comes from I18nRes. A task's option is marked selected when its id equals the definition's
	 * activityRef; when nothing matches, the browser shows the empty option. Options follow the
	 * iteration order of the map returned by getTasks.
	 */
	private String getActivityRefList(ProcessDefinition processDefModel, CompensateEventDefModel cv) {
		Map<String, ActivityModel> activitys = processDefModel.getTasks();
		StringBuilder sb = new StringBuilder();
		sb.append("<select id='activityRef' name='activityRef'>");
		sb.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "全部") + "</option>");
		for (ActivityModel activityModel : activitys.values()) {
			boolean select = cv != null && cv.getActivityRef().equals(activityModel.getId());
			sb.append("<option value='" + escapeHtml(activityModel.getId()) + "'" + (select ? " selected" : "") + ">"
					+ escapeHtml(activityModel.getName()) + "</option>");
		}
		sb.append("</select>");
		return sb.toString();
	}

	private String getWaitForCompletion(CompensateEventDefModel cv) {
		StringBuilder sb = new StringBuilder();
		// Defaults to "yes" when there is no definition, otherwise mirrors getWaitForCompletion.
		// Both radios share the name waitForCompletion, so the form submits exactly one of "true"
		// or "false".
		boolean c = (cv == null || cv.getWaitForCompletion()) ? true : false;
		sb.append("<input class=\"awsui-radio\" type=\"radio\" id=\"radio1\" name=\"waitForCompletion\" value=\"true\" "
				+ (c ? "checked" : "") + " id=\"waitForCompletion_0\"><label class=\"awsui-radio-label\" for=\"radio1\">"
				+ I18nRes.findValue("_bpm.platform", "是") + "</label>");
		sb.append(
				"<input class=\"awsui-radio\" type=\"radio\" id=\"radio2\" name=\"waitForCompletion\" value=\"false\" "
						+ (!c ? "checked" : "")
						+ " id=\"waitForCompletion_1\"><label class=\"awsui-radio-label\" for=\"radio2\">"
						+ I18nRes.findValue("_bpm.platform", "否") + "</label>");
		return sb.toString();
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		ProcessDefinition pd = new ProcessDefinition();
		JSONObject json = JSONObject.parseObject(extendParamJson);
		// pd starts empty and is read only after this call, for its id and history version. The
		// cast requires the resolved element to be an EventModel.
		EventModel throwEventModel = (EventModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId,
				this.getPropertyType());
		// The fresh object is the fallback when the event has no definitions, so the getters below
		// never run on null. Only the first definition is used, and the cast requires it to be a
		// compensation definition.
		CompensateEventDefModel cv = new CompensateEventDefModel();
		List<EventDefModel> evts = throwEventModel.getEventDefinitions();
		if (evts != null && evts.size() > 0) {
			cv = (CompensateEventDefModel) evts.get(0);
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", this.getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", this.getOperateType());

		macroLibraries.put("activityRef", this.getActivityRefList(pd, cv));
		macroLibraries.put("waitForCompletion", this.getWaitForCompletion(cv));
		// The raw boolean is passed alongside the rendered radios, so the template can also use
		// the value directly.
		macroLibraries.put("waitForCompletionVal", cv.getWaitForCompletion());

		macroLibraries.put("sid", super.getSIDFlag());
		// The map keys must match the placeholders in the named template of the _bpm.platform
		// resource group.
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.compensationevent.properties.htm",
				macroLibraries);
	}
}
