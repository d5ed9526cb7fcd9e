/*
 * Builds the properties panel for a complex gateway. The gateway model is resolved from the
 * request JSON into a fresh ProcessDefinition. The default-flow choice list is built from the JSON
 * "array" entries (uuid and title), not from the model's outgoing flows. The entry whose uuid
 * equals the gateway's default sequence flow is preselected. A single "cancel" option is selected
 * when cancelIncoming is non-empty, and complexImpl and activationCondition are passed to the
 * template as they are.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.ComplexGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexGatewayPropertiesWeb extends BasePropertiesWeb {
	public ComplexGatewayPropertiesWeb(UserContext me) {
		super(me);
	}

	/**
	 * Entity-encodes &, <, >, double and single quotes so that flow ids and titles stay inside
	 * their option markup; null is returned unchanged.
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

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
		JSONObject json = JSONObject.parseObject(extendParamJson);
		ProcessDefinition pd = new ProcessDefinition();
		ComplexGatewayModel gateModel = (ComplexGatewayModel) ProcessDefPropertiesUtil.getModel(pd, json, elementId,
				this.getPropertyType());

		List<SequenceFlowModel> outgongings = gateModel.getOutgoing();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// 对outgongings数组进行排序
		Collections.sort(outgongings);
		// The request JSON must contain an "array" key; without it array is null and the size
		// check below throws.
		JSONArray array = json.getJSONArray("array");
		// option字符串
		StringBuilder defaultSequenceFlow = new StringBuilder();
		if (array.size() > 0) {
			for (int j = 0; j < array.size(); j++) {

				JSONObject obj = (JSONObject) (array.get(j));
				/** 获取连线ID与名称 */
				String uuid = UtilJson.optString(obj, "uuid");
				String title = UtilJson.optString(obj, "title");
				// An untitled flow falls back to its uuid, so every option shows text. The title
				// is used as an I18nRes key, and the translated text is escaped afterwards.
				if (title.equals("")) {
					title = uuid;
				}
				// The branches differ only in the selected marker. For a default flow of "flow_2"
				// and entries flow_1 and flow_2, only the second option is selected. An empty
				// default selects none, and the default must not be null.
				if (!gateModel.getDefaultSequenceFlow().equals("")) {
					if (gateModel.getDefaultSequenceFlow().equals(uuid)) {
						// 拼接好的option参数
						defaultSequenceFlow.append("<option  value='" + escapeHtml(uuid) + "' selected>")
								.append(escapeHtml(I18nRes.findValue("_bpm.platform", title))).append("</option>");
					} else {
						defaultSequenceFlow.append("<option value='" + escapeHtml(uuid) + "'>")
								.append(escapeHtml(I18nRes.findValue("_bpm.platform", title))).append("</option>");
					}
				} else {
					// 拼接好的option参数
					defaultSequenceFlow.append("<option value='" + escapeHtml(uuid) + "'>")
							.append(escapeHtml(I18nRes.findValue("_bpm.platform", title))).append("</option>");
				}
			}
		}
		StringBuilder cancelIncoming = new StringBuilder();
		// An empty cancelIncoming leaves the single option unselected; any non-empty value selects
		// it.
		if (gateModel.getCancelIncoming().equals("")) {
			cancelIncoming.append("<option value='cancel'>"
					+ I18nRes.findValue("_bpm.platform", "取消其他未完成的分支") + "</option>");
		} else {
			cancelIncoming.append("<option value='cancel' selected>"
					+ I18nRes.findValue("_bpm.platform", "取消其他未完成的分支") + "</option>");
		}

		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", this.getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", this.getOperateType());
		macroLibraries.put("option", defaultSequenceFlow.toString());
		macroLibraries.put("cancelIncoming", cancelIncoming);
		// complexImpl and activationCondition go to the template unchanged, without HTML escaping.
		macroLibraries.put("complexImpl", gateModel.getComplexImpl());
		macroLibraries.put("activationCondition", gateModel.getActivationCondition());

		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.complex.gateway.properties.htm",
				macroLibraries);
	}
}
