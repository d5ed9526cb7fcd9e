/*
 * Builds the edit page for scheduled jobs that run SQL against a chosen data source, registered as
 * the JobGroup of type "SQL". getPage reads the job's stored user parameter as JSON, renders the
 * data-source select through getccjdbc, and fills a macro map that HtmlPageTemplate merges into
 * the SQL job page template. The constants are the JSON keys that tie the stored parameter to the
 * form fields.
 */
package com.evvalio.bpms.schedule.util;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SQLGroup extends JobGroup {
	
	/**
	 * Key and form field for the chosen data source id.
	 */
	public static final String JDBC_CONNECTION = "ccjdbc";
	/**
	 * Key holding the JSON array of SQL statements, passed to the page as recoredData.
	 */
	public static final String JDBC_SQL = "sqlExc";
	public static final String JDBC_ISTRANSCATION = "isTransaction";

	/**
	 * Option value that picks the platform's own data source instead of a CC jdbc entry.
	 */
	public static final String JDBC_CONNECTION_LOCAL = "_local";
	
	@Override
	public String getGroupName() {
		return "DB Job";
	}
	@Override
	public String getJobType() {
		return "SQL";
	}

	/**
	 * Puts the current choice first: an empty choice gives a placeholder, "_local" puts the local
	 * source first, and a CC id puts that model first, or a placeholder if the cache no longer
	 * holds it. The CC jdbc models follow. Only the empty branch passes uid to the list query.
	 */
	private String getccjdbc(String jdbc,String uid) {
		StringBuilder sb = new StringBuilder();
		String jdbcAttr = jdbc == null ? null : htmlEncode(jdbc);
		sb.append("<select value = \""+jdbcAttr+"\" class='awsui-select'  id = \"" + JDBC_CONNECTION + "\" name = \""
				+ JDBC_CONNECTION + "\">");
		if (jdbc == null || "".equals(jdbc)) {
			sb.append("<option value=''>请选择...</option>");
			sb.append("<option value='" + JDBC_CONNECTION_LOCAL + "'>当前BPM数据源</option>");
			sb.append("<optgroup label=\"CC数据源\">");
			Map<Integer, CCModel> h = CCCache.getInstance().getListByType("jdbc",uid);
			// Reads the map by index 0 to size-1, so this relies on the keys being consecutive
			// integers starting at 0.
			for (int i = 0; i < h.size(); i++) {
				CCModel cp = h.get(i);
				sb.append("<option value='" + cp.getId() + "'>" + htmlEncode(CCUtil.getName(cp)) + "</option>");
			}
		} else {
			if (jdbc.equals(JDBC_CONNECTION_LOCAL)) {
				sb.append("<option value='" + JDBC_CONNECTION_LOCAL + "'>当前BPM数据源</option>");
				sb.append("<optgroup label=\"CC数据源\">");
				Map<Integer, CCModel> h = CCCache.getInstance().getListByType("jdbc");
				for (int i = 0; i < h.size(); i++) {
					CCModel cp = h.get(i);
					sb.append("<option value='" + cp.getId() + "'>" + htmlEncode(CCUtil.getName(cp)) + "</option>");
				}
			} else {
				CCModel cp = CCCache.getInstance().getModel(jdbc);
				if (cp != null) {
					sb.append("<option value=\"" + jdbcAttr + "\">" + htmlEncode(CCUtil.getName(cp)) + "</option>");
				} else {
					sb.append("<option value=''>请选择...</option>");
				}
				sb.append("<option value='" + JDBC_CONNECTION_LOCAL + "'>当前BPM数据源</option>");
				sb.append("<optgroup label=\"CC数据源\">");
				Map<Integer, CCModel> h = CCCache.getInstance().getListByType("jdbc");
				for (int i = 0; i < h.size(); i++) {
					cp = h.get(i);
					// Skips the model already shown as the first option, so it is not listed
					// twice.
					if (!cp.getId().equals(jdbc)) {
						sb.append("<option value='" + cp.getId() + "'>" + htmlEncode(CCUtil.getName(cp)) + "</option>");
					}
				}
			}
		}
		sb.append("</select>");
		return sb.toString();
	}
	@Override
	public String getPage(UserContext me,AWSScheduleModel scheduleModel) {
		String title = "定时任务编辑";
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("title", title);
		macroLibraries.put("planId", scheduleModel.getId());
		macroLibraries.put("name", htmlEncode(scheduleModel.getName()));
		macroLibraries.put("desc", htmlEncode(scheduleModel.getDesc()));
		String cz = scheduleModel.getUserParam();
		// An empty user parameter means a new job: no source chosen, an empty SQL list "[]" and an
		// unchecked transaction box.
		if (UtilString.isEmpty(cz)) {
			macroLibraries.put("ccjdbc", getccjdbc("",me.getUID()));
			macroLibraries.put("recoredData", "[]");
			macroLibraries.put("classz", "");
			macroLibraries.put("isTransaction",
					"<input type = 'checkbox' class='awsui-checkbox' name = 'isTransaction' id = 'isTransaction'>");
		} else {
			JSONObject jo = JSONObject.parseObject(cz);
			macroLibraries.put("ccjdbc", getccjdbc(jo.getString(JDBC_CONNECTION),me.getUID()));
			macroLibraries.put("recoredData", jo.getJSONArray(JDBC_SQL));
			// The box is checked only when the key exists and holds true; a missing key leaves it
			// unchecked.
			macroLibraries.put("isTransaction", "<input type = 'checkbox' class='awsui-checkbox' name = 'isTransaction' id = 'isTransaction' "
					+ (jo.containsKey(SQLGroup.JDBC_ISTRANSCATION) && jo.getBoolean(SQLGroup.JDBC_ISTRANSCATION) ? "checked" : "") + ">");
			macroLibraries.put("classz", htmlEncode(scheduleModel.getClassz()));
		}
		macroLibraries.put("userParam", htmlEncode(scheduleModel.getUserParam()));
		// A stored rule such as "a:b" becomes ["a","b"]; a job without an id gets "[]".
		macroLibraries.put("triggerRule",
				UtilString.isEmpty(scheduleModel.getId()) ? "[]"
						: JSONArray.parseArray(JSON.toJSONString(scheduleModel.getTriggerRule().split(":")))
								.toString());
		// Sets the same planId value as the earlier put.
		macroLibraries.put("planId", scheduleModel.getId());
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("isSystem", (scheduleModel.isSystem() ? "1" : "0"));
		macroLibraries.put("isDisabled", (scheduleModel.isDisabled() ? "1" : "0"));
		macroLibraries.put("trigger", getTriggerWeb());
		macroLibraries.put("appId", scheduleModel.getAppId());
		macroLibraries.put("jobGroup", getJobType());
		setManagedInfo(scheduleModel, macroLibraries);
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.job.sql.page.htm", macroLibraries);
	}

}
