/*
 * Base of the schedule model groups: each subclass supplies a display name and a key, and inherits
 * how the runner class is chosen and how the edit page is built. getJobClassName asks
 * JobGroupFactory for a system executor by key and falls back to the model's classz. getPage
 * collects the model's values into a macro map, then merges the platform's job page template.
 * Before merging it encodes free text for HTML, turns the trigger rule into a JSON array and adds
 * the trigger selector and the managed flags. Subclasses change the page mostly by overriding
 * getClasszTip.
 */
package com.evvalio.bpms.schedule.util;

import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * A kind of schedule model (its group): the name shown in the list, the group key stored in the
 * model, the class that runs a model of the group and the page that edits it.
 * <p>
 * The trigger rule of a model is a text of fields joined by ":", the first the type:
 * 0 day (0:HH:mm), 1 week (1:days:HH:mm, days 1=Sunday ... 7=Saturday joined by ","),
 * 2 month (2:day:HH:mm), 3 quarter (3:month of the quarter:day:HH:mm), 4 year (4:month:day:HH:mm),
 * 5 cron (5:expression), 6 repeat (6:interval seconds:repeat count, 0 once, -1 without end),
 * 7 trigger class (7:class implementing ITrigger).
 */
public abstract class JobGroup {

	/**
	 * The name of the group shown in the list of schedules
	 */
	public abstract String getGroupName();

	/**
	 * The group key stored in the schedule model (AWSScheduleModel.getGroup)
	 */
	public abstract String getJobType();

	/**
	 * The class that runs a model of this group: the system executor of the group, or the model's
	 * own class (classz) for the custom jobs
	 */
	public String getJobClassName(AWSScheduleModel scheduleModel) {
		// Example: key "http" yields the SYS_HttpExecute class name and ignores the model's
		// classz; key "DEFAULT" has no executor, so classz is returned.
		String executor = JobGroupFactory.getExecutor(getJobType());
		return executor == null ? scheduleModel.getClassz() : executor;
	}

	/**
	 * The edit page of a model of this group. This page edits the class (or binding) and the user
	 * parameter of the model; groups with more settings give their own page.
	 */
	public String getPage(UserContext me, AWSScheduleModel scheduleModel) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("title", "定时任务编辑");
		macroLibraries.put("groupName", getGroupName());
		macroLibraries.put("classzTip", getClasszTip());
		macroLibraries.put("appId", scheduleModel.getAppId());
		// Name, description, class and user parameter are user text, so they go through
		// htmlEncode; ids, the session id and the flags are put in as they are.
		macroLibraries.put("name", htmlEncode(scheduleModel.getName()));
		macroLibraries.put("desc", htmlEncode(scheduleModel.getDesc()));
		macroLibraries.put("classz", htmlEncode(scheduleModel.getClassz()));
		macroLibraries.put("userParam", htmlEncode(scheduleModel.getUserParam()));
		macroLibraries.put("triggerRule", getTriggerRuleJson(scheduleModel));
		macroLibraries.put("planId", scheduleModel.getId());
		macroLibraries.put("sid", me.getSessionId());
		// System and disabled become "1" or "0"; stateful and concurrent become "checked" or an
		// empty text.
		macroLibraries.put("isSystem", (scheduleModel.isSystem() ? "1" : "0"));
		macroLibraries.put("isDisabled", (scheduleModel.isDisabled() ? "1" : "0"));
		macroLibraries.put("isStateful", scheduleModel.isStateful() ? "checked" : "");
		macroLibraries.put("concurrent", scheduleModel.isConcurrent() ? "checked" : "");
		macroLibraries.put("trigger", getTriggerWeb());
		macroLibraries.put("jobGroup", getJobType());
		setManagedInfo(scheduleModel, macroLibraries);
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.job.page.htm", macroLibraries);
	}

	/**
	 * What the class field of the page holds for this group
	 */
	protected String getClasszTip() {
		return "实现" + org.quartz.Job.class.getName() + "的类";
	}

	/**
	 * The fields of the trigger rule as a JSON array ("[]" for a new model)
	 */
	protected String getTriggerRuleJson(AWSScheduleModel scheduleModel) {
		// Example: rule "1:2,4:08:30" becomes ["1","2,4","08","30"], and "7:" gives ["7"] because
		// split drops trailing empty fields. A model without an id gets "[]" even when its rule is
		// set.
		return UtilString.isEmpty(scheduleModel.getId()) || UtilString.isEmpty(scheduleModel.getTriggerRule()) ? "[]" : JSONArray.parseArray(JSON.toJSONString(scheduleModel.getTriggerRule().split(":"))).toString();
	}

	/**
	 * A value written into an attribute or the text of the page
	 */
	protected String htmlEncode(String s) {
		// Null becomes an empty text, so every encoded macro holds a string.
		return s == null ? "" : Html.encodeForHTMLAttribute(s);
	}

	/**
	 * A labelled row of the page around a field
	 */
	protected String formateCZ(String label, String field) {
		// The label and the field are put in as given, so encoding them is the caller's task.
		return "<tr><td class=\"awsui-form-cell-label\">" + label + "</td><td>" + field + "</td></tr>";
	}

	/**
	 * The fields of the trigger rule: the type and the rule text that the page posts as
	 * "triggerRule" (fields joined by ":")
	 */
	protected String getTriggerWeb() {
		StringBuilder sb = new StringBuilder();
		sb.append("<select id=\"triggerType\" class=\"awsui-select\">");
		// Each pair is the option value (the leading type field of the rule) and its label, and
		// the label shows the field layout of that type.
		String[][] types = { { "0", "天计划 0:时:分" }, { "1", "周计划 1:周几(1=周日…7=周六,逗号分隔):时:分" }, { "2", "月计划 2:日:时:分" }, { "3", "季计划 3:季内第几月:日:时:分" }, { "4", "年计划 4:月:日:时:分" }, { "5", "CRON 5:表达式" }, { "6", "重复 6:间隔秒:次数(0执行一次,-1无限)" }, { "7", "触发器 7:" + com.evvalio.bpms.schedule.ITrigger.class.getName() + "的实现类" } };
		for (String[] t : types) {
			// Only the label is escaped; the values are fixed digits.
			sb.append("<option value=\"").append(t[0]).append("\">").append(Html.escape(t[1])).append("</option>");
		}
		sb.append("</select>");
		// The box starts empty and no option is selected here; the model's current rule reaches
		// the page separately as the triggerRule macro.
		sb.append(" <input type=\"text\" class=\"awsui-textbox\" id=\"triggerRule\" name=\"triggerRule\" size=\"40\" value=\"\">");
		return sb.toString();
	}

	/**
	 * Puts the managed flag of the model into the page ("managed": checked or empty,
	 * "managedDisabled": disabled when this server may not change the managed models of the app)
	 */
	protected void setManagedInfo(AWSScheduleModel scheduleModel, Map<String, Object> macroLibraries) {
		macroLibraries.put("managed", scheduleModel.isManaged() ? "checked" : "");
		// Example: an unmanaged model is always editable; a managed one is editable only when
		// ManagedControl allows changes for its app, otherwise the box is disabled.
		boolean change = !scheduleModel.isManaged() || ManagedControl.getInstance().isManagedChange(scheduleModel.getAppId());
		macroLibraries.put("managedDisabled", change ? "" : "disabled");
	}
}
