/*
 * Builds the edit page for scheduled jobs that call a CC web service definition, registered as the
 * JobGroup of type "webservice". getPage parses the job's user parameter JSON, renders the service
 * select through getWSDef from its "id" key, and passes the start condition, request arguments and
 * trigger rule to the WebService page template.
 */
package com.evvalio.bpms.schedule.util;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WebServiceGroup  extends JobGroup {
	
	public static final String WS_UUID = "wsUuid";

	@Override
	public String getGroupName() {
		return "WebService Job";
	}
	@Override
	public String getJobType() {
		return "webservice";
	}
	/**
	 * Lists the current service first, or a placeholder when none is set or the cache no longer
	 * holds it. The "ws" entries visible to uid follow. When uuid is "", every entry is listed.
	 * Otherwise the current one is skipped, and a null uuid lists all entries because no id equals
	 * null.
	 */
	private String getWSDef(String uuid,String uid) {
		StringBuilder sb = new StringBuilder();
		String uuidAttr = uuid == null ? null : htmlEncode(uuid);
		sb.append("<span class=\"required\"><select id = \"" + WS_UUID + "\"  class='awsui-select' value = \""+uuidAttr+"\" name = \""
				+ WS_UUID + "\">");
		if(uuid!=null&&!"".equals(uuid)){
			CCModel cp = CCCache.getInstance().getModel(uuid);
			if (cp != null) {
				sb.append("<option value=\"" + uuidAttr + "\">" + htmlEncode(CCUtil.getName(cp)) + "</option>");
			} else {
				sb.append("<option value=''>请选择...</option>");
			}
		}else{
			sb.append("<option value=''>请选择...</option>");
		}
		Map<Integer, CCModel> h = CCCache.getInstance().getListByType("ws",uid);
		for (int i = 0; i < h.size(); i++) {
			CCModel cp = h.get(i);
			if("".equals(uuid)) {
				sb.append("<option value='" + cp.getId() + "'>" + htmlEncode(CCUtil.getName(cp)) + "</option>");
			}else {
				if(!cp.getId().equals(uuid)) {
					sb.append("<option value='" + cp.getId() + "'>" + htmlEncode(CCUtil.getName(cp)) + "</option>");
				}
			}
		}
		sb.append("</select></span>");
		return sb.toString();
	}
	@Override
	public String getPage(UserContext me,AWSScheduleModel scheduleModel) {
		String title = "定时任务编辑";
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("title", title);
		macroLibraries.put("appId", scheduleModel.getAppId());
		macroLibraries.put("name", htmlEncode(scheduleModel.getName()));
		macroLibraries.put("desc", htmlEncode(scheduleModel.getDesc()));
		JSONObject jo = new JSONObject();
		// A parse error is ignored, so jo stays the empty object and every optString lookup below
		// reads from it.
		try {
			jo = JSONObject.parseObject(scheduleModel.getUserParam());
		} catch (Exception e) {
		}
		// The select is wrapped by formateCZ under the label "CC SOAP".
		macroLibraries.put(WebServiceGroup.WS_UUID,formateCZ("CC SOAP",getWSDef(UtilJson.optString(jo, "id"),me.getUID())));
		macroLibraries.put("startCondition", htmlEncode(UtilJson.optString(jo, "startCondition")));
		// reqArgs is escaped with Html.escape, unlike the other fields, which use htmlEncode.
		macroLibraries.put("reqArgs", Html.escape(UtilJson.optString(jo, "reqArgs")));
		macroLibraries.put("userParam", htmlEncode(scheduleModel.getUserParam()));
		macroLibraries.put("classz", htmlEncode(scheduleModel.getClassz()));
		macroLibraries.put("triggerRule",
				UtilString.isEmpty(scheduleModel.getId()) ? "[]"
						: JSONArray.parseArray(JSON.toJSONString(scheduleModel.getTriggerRule().split(":")))
								.toString());
		macroLibraries.put("planId", scheduleModel.getId());
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("isSystem", (scheduleModel.isSystem() ? "1" : "0"));
		macroLibraries.put("isDisabled", (scheduleModel.isDisabled() ? "1" : "0"));
		macroLibraries.put("trigger", getTriggerWeb());
		macroLibraries.put("jobGroup", getJobType());
		setManagedInfo(scheduleModel, macroLibraries);
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.job.ws.page.htm", macroLibraries);
	}

}
