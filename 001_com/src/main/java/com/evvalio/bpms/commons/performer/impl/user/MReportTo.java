/*
 * Picks the performer of a user task by asking MReportUtil for the report target of the current
 * user. It uses the "reportSelectSearch" value in the task's params as the lookup value. The
 * "reportTo" string in the response goes through the rule API's @-expression evaluation, and the
 * trimmed result is returned. getSetting builds the settings page. It turns the dictionary entries
 * under "LOB.MR.MNAME" into id/text options and merges them, with the session id, into an HTML
 * template.
 */
package com.evvalio.bpms.commons.performer.impl.user;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.util.MReportUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取汇报对象
 *
 */
public class MReportTo extends HumanPerformerAbst implements HumanPerformerInterface {
	public String getHumanPerformer(UserContext userContext, ProcessInstance processInstance, TaskInstance taskInstance,
			UserTaskModel activity, Map<String, Object> params) {
		// The params map is read as JSON, so a missing "reportSelectSearch" key gives a null
		// lookup value rather than an error here.
		JSONObject json = UtilJson.parseObject(params);
		String mNo = json.getString("reportSelectSearch");
		String currentUserId = userContext.getUID();

		ResponseObject ro = MReportUtil.getUserByMNameAndReporter(userContext, mNo, currentUserId);

		// reportTo stays empty when the lookup returns null or empty data, and that empty string
		// is still passed on to executeAtScript below.
		String reportTo = "";
		if (null != ro) {
			String jodata = ro.toDataString();
			if (!UtilString.isEmpty(jodata)) {
				JSONObject obj = JSONObject.parseObject(jodata);
				reportTo = obj.getString("reportTo");
			}
		}

		// 执行@表达式
		reportTo = SDK.getRuleAPI().executeAtScript(reportTo, userContext, processInstance, taskInstance, null);
		return reportTo.trim();
	}

	public String getSetting(UserContext me, Map<String, Object> map) {

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The template receives the session id as "sid" next to the option list built below.
		macroLibraries.put("sid", me.getSessionId());

		JSONArray select2Data = new JSONArray();
		// Each dictionary row becomes one option: ITEMNO is its id and NAME its text. For example,
		// {ITEMNO:"01", NAME:"Sales"} gives {id:"01", text:"Sales"}.
		JSONArray reportDatas = SDK.getDictAPI().queryValue(MReportUtil.sourceAppId, "LOB.MR.MNAME");
		if (reportDatas.size() > 0) {
			for (int i = 0; i < reportDatas.size(); i++) {
				JSONObject jsonObject = reportDatas.getJSONObject(i);
				String mName = jsonObject.getString("NAME");
				String id = jsonObject.getString("ITEMNO");

				JSONObject option = new JSONObject();
				option.put("id", id);
				option.put("text", mName);

				select2Data.add(option);
			}
		}
		macroLibraries.put("select2Data", select2Data);

		return HtmlPageTemplate.merge("_bpm.platform",
				"console.common.addons.mreportto.setting.htm", macroLibraries);
	}

}
