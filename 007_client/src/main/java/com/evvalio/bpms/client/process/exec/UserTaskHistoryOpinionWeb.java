/*
 * Builds the approval-history view of a process instance: a JSON list of comment rows, an HTML
 * page merged from a template for PC, and a hand-built HTML table for mobile. getOpinionJSON does
 * the core work: it loads the instance's comments, turns each into a JSON row through
 * setOpinionJsonObject, sorts and renumbers the rows, appends rows for user tasks still being
 * handled, then recurses into child process instances. Parent-process rows come from
 * getParentOpinionJSON, which walks up the parent chain or asks a remote node for federated
 * instances. The fields activeList, hisList and dataProcessInstId cache one instance's task lists
 * between calls, so initDatas must run before the cached overload of setOpinionJsonObject reads
 * them.
 */
package com.evvalio.bpms.client.process.exec;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.helper.SubProcessInstanceUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel;
import com.evvalio.bpms.commons.formfile.FormFileUtil;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.plugin.FormCommentExtendsInterface;
import com.evvalio.bpms.form.engine.plugin.FormCommentExtendsManager;
import com.evvalio.bpms.form.engine.plugin.FormCommentExtendsPluginProfile;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTaskHistoryOpinionWeb
{
	/**
	 * Returns an empty string on mobile devices. Otherwise it fills the template variables with
	 * this instance's rows, which include running tasks and child instances, along with the
	 * parent-process rows and the upload size limit. It then merges them into the history list
	 * page of the portal app.
	 */
	public String getOpinionHtml(UserContext me, ProcessInstance processInst)
	{
		if (FormEngineHelper.getInstance().isMobileDevice(me))
		{
			return "";
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("opinionList", getOpinionJSON(me, processInst.getId()));

		String parentOpinionJson = getParentOpinionJSON(me, processInst);
		macroLibraries.put("parentOpinionList", parentOpinionJson);
		// The parent JSON is parsed only to count it. The toggle button for parent records is
		// emitted only when there is at least one parent row; otherwise the variable is an empty
		// string, so the template always receives the key.
		JSONArray parentOpinionJsonJA = JSONArray.parseArray(parentOpinionJson);
		String parentOpinionDiv = "";
		if (parentOpinionJsonJA.size() > 0)
		{
			parentOpinionDiv = "<div id=\"parentOpinionDiv\" style=\"float:right;background-color: #F0ECEC;color: black;\" class=\"button blue\"><I18N#显示父流程审批记录></div>";
		}
		macroLibraries.put("parentOpinionDiv", parentOpinionDiv);
		macroLibraries.put("fileSizeMax", AWSServerConf.getProperty("filesize.max"));
		List<FormCommentExtendsPluginProfile> profiles = FormCommentExtendsManager.getList();
		String scriptExt = "";
		String htmlExt = "";
		// Only the first registered comment-extension plugin contributes script and HTML. With
		// none registered, both values stay empty strings so the template still gets every key it
		// expects.
		if (profiles.size() > 0)
		{
			FormCommentExtendsPluginProfile profile = profiles.get(0);
			FormCommentExtendsInterface formCommentExtends = FormCommentExtendsManager.getObject(profile.getClazzName(), profile.getId());
			scriptExt = formCommentExtends.getJavaScript(false);
			htmlExt = formCommentExtends.getExtHtml(false);
		}
		macroLibraries.put("scriptExt", scriptExt);
		macroLibraries.put("htmlExt", htmlExt);

		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.history.opinion.list.htm", macroLibraries);
	}

	/**
	 * Renders the same page as getOpinionHtml but with an empty own-row list, so only
	 * parent-process records can appear. The mobile check here compares the device type string to
	 * "mobile" instead of asking FormEngineHelper.
	 */
	public String getNoDataOpinionHtml(UserContext me, ProcessInstance processInst)
	{
		if (me.getDeviceType().equals("mobile"))
		{
			return "";
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("opinionList", "[]");

		String parentOpinionJson = getParentOpinionJSON(me, processInst);
		macroLibraries.put("parentOpinionList", parentOpinionJson);
		JSONArray parentOpinionJsonJA = JSONArray.parseArray(parentOpinionJson);
		String parentOpinionDiv = "";
		if (parentOpinionJsonJA.size() > 0)
		{
			parentOpinionDiv = "<div id=\"parentOpinionDiv\" style=\"float:right;background-color: #F0ECEC;color: black;\" class=\"button blue\"><I18N#显示父流程审批记录></div>";
		}
		macroLibraries.put("parentOpinionDiv", parentOpinionDiv);
		macroLibraries.put("fileSizeMax", AWSServerConf.getProperty("filesize.max"));
		List<FormCommentExtendsPluginProfile> profiles = FormCommentExtendsManager.getList();
		String scriptExt = "";
		String htmlExt = "";
		if (profiles.size() > 0)
		{
			FormCommentExtendsPluginProfile profile = profiles.get(0);
			FormCommentExtendsInterface formCommentExtends = FormCommentExtendsManager.getObject(profile.getClazzName(), profile.getId());
			scriptExt = formCommentExtends.getJavaScript(false);
			htmlExt = formCommentExtends.getExtHtml(false);
		}
		macroLibraries.put("scriptExt", scriptExt);
		macroLibraries.put("htmlExt", htmlExt);

		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.history.opinion.list.htm", macroLibraries);
	}
	
	/**
	 * Builds the mobile history table directly as HTML instead of through a template.
	 * Parent-process rows come first, then this instance's rows from getOpinionJSON, so the output
	 * reads from the oldest ancestor down. When both lists are empty, the result is an empty
	 * string and no wrapper markup is written.
	 */
	public String getMobileOpinionHtml(UserContext me,
			String processInstId, int openState) {
		if (DispatcherRequest.getContext() != null
				&& DispatcherRequest.getContext().getAppContext() != null)
			DispatcherRequest.getContext().getAppContext().getId();
		ProcessInstance processInst = ProcessAPIManager.getInstance()
				.getInstance(processInstId);
		StringBuilder html = new StringBuilder();
		String parentOpinionJson = getParentOpinionJSON(me, processInst);
		String opinionJson = getOpinionJSON(me, processInstId);
		JSONArray opinionArray = JSONArray.parseArray(parentOpinionJson);
		// addAll on the parsed parent array keeps the parent rows ahead of the instance's own
		// rows. The second parse creates a separate array, so neither JSON string is changed.
		opinionArray.addAll(JSONArray.parseArray(opinionJson));
		String activityDefId = null;
		if (opinionArray.size() > 0) {
			html.append("<div class='mui-content' style='position:relative'>");
			html.append("<div class='miu-division-mobile-div'></div>");
			html.append("<div class='mui-mobile-check-his'>").append(I18nRes.findValue("_bpm.portal","审批记录"))
					.append("</div>");
			List<FormCommentExtendsPluginProfile> profiles = FormCommentExtendsManager.getList();
			String htmlExt = "";
			String scriptExt = "";
			if (profiles.size() > 0) {
				FormCommentExtendsPluginProfile profile = profiles.get(0);
				FormCommentExtendsInterface formCommentExtends = FormCommentExtendsManager
						.getObject(profile.getClazzName(), profile.getId());
				htmlExt = formCommentExtends.getExtHtml(false);
				scriptExt = formCommentExtends.getJavaScript(false);
			}
			html.append(htmlExt);
			// The plugin HTML is inserted as it is, while its script is wrapped in a script tag
			// only when non-empty, so no empty script element is emitted.
			if (UtilString.isNotEmpty(scriptExt)) {
				html.append("<script>").append(scriptExt).append("</script>");
			}
			html.append(
					"<table border='0' cellpadding='0' cellspacing='0' class='mui-options-table'>")
					.append("<colgroup><col style='width:85px;'/><col/></colgroup>");

			for (int i = 0; i < opinionArray.size(); i++) {
				JSONObject obj = opinionArray.getJSONObject(i);
				// Rows that getOpinionJSON adds for tasks still being handled carry ActionType
				// Transacting and get the orange marker; every other row is drawn as complete with
				// the green marker.
				boolean isComplete = true;
				if (obj.containsKey("ActionType")
						&& "Transacting".equals(obj.getString("ActionType"))) {
					isComplete = false;
				}
				getMobileSingleOpinionHtml(html, null, obj, isComplete, -1, 0);
				// The last comment of an ended process carries its end state as a nested endInfo
				// object, which is drawn as one more completed row directly after it.
				if (obj.containsKey("endInfo")) {
					getMobileSingleOpinionHtml(html, null,
							obj.getJSONObject("endInfo"), true, -1, 0);
				}

			}
			html.append("</table>");
			html.append("</div>");
			if (activityDefId != null) {
				int start = html.indexOf(jointButton(activityDefId));
				if (start != -1
						&& html.indexOf("class='" + activityDefId + "'") == -1) {
					int end = start + jointButton(activityDefId).length();
					html.replace(start, end, "");
				}

			}
		}

		return html.toString();
	}

	/**
	 * 单条审批记录展示
	 * 
	 * @param html
	 * @param obj
	 */
	private void getMobileSingleOpinionHtml(StringBuilder html,
			TaskInstance taskInst, JSONObject obj, boolean isComplete,
			int index, int todoSize) {
		// Appends one table row for a single JSON record. The title is ActivityName, followed by
		// the action in parentheses unless the action is "-". Rows whose action appears in the
		// commentFilter runtime parameter are skipped here as well, because parent-process rows
		// built by the public getParentOpinionJSON were never filtered.
		String taskName = UtilJson.optString(obj, "ActivityName");
		String actionName = UtilJson.optString(obj, "ActionName");
		if (!UtilString.isEmpty(actionName)) {
			String commentFilter = FormEngineHelper.getInstance()
					.getFormRuntimeParamVal("commentFilter");
			// The filter is a "|"-separated list, and appending "|" to both sides makes each entry
			// match as a token ending in "|". For example, filter "A|B" becomes "A|B|", which
			// contains "B|", so a record with action B is skipped.
			if (UtilString.isNotEmpty(commentFilter)
					&& (commentFilter + "|").contains(actionName + "|"))
				return;
			if (!"-".equals(UtilJson.optString(obj, "ActionName")))
				taskName = taskName + "("
						+ UtilJson.optString(obj, "ActionName") + ")";
		}

		// Only the first comment of each instance carries processTitle, so a full-width title row
		// separates the records of successive process instances.
		if (obj.containsKey("processTitle")) {
			html.append("<tr><td colspan=2>");
			html.append("<div class='opinion-processTitle'>");
			html.append(obj.getString("processTitle"));
			html.append("</div>");
			html.append("</td></tr>");
		}
		html.append("<tr style='width:100%;");
		// 非首条记录默认隐藏
		if (taskInst != null && index > 0) {
			// Hidden rows get the activity id as their class so that the button from jointButton
			// can toggle them. With a null task instance, every row stays visible.
			html.append("display:none;' class='")
					.append(taskInst.getActivityDefId()).append("'");
		} else
			html.append("'");
		html.append(">");
		// lastNode draws a bottom border under both cells; records without that key read as false
		// and get no border.
		String lastStyle = obj.getBooleanValue("lastNode") ? "style='border-bottom:1px solid #ececec;'"
				: "";
		html.append("<td class='mui-check-td-left' ").append(lastStyle)
				.append(">");
		if (UtilString.isNotEmpty(UtilJson.optString(obj, "UserPhotoUrl")))
			html.append(
					"<img class='mui-media-object mui-pull-left mui-media-object-img' src='")
					.append(UtilJson.optString(obj, "UserPhotoUrl"))
					.append("'>");
		html.append("<div align='center' class='mui-check-td-left-text'>")
				.append(UtilJson.optString(obj, "UserName")).append("</div>");
		html.append("</td>");
		html.append("<td class='mui-check-td-right' ").append(lastStyle)
				.append(">");
		// 未完成的记录显示为橙色
		html.append("<img src='../apps/_bpm.portal/img/mobileui/")
				.append(isComplete ? "circle-green.png" : "circle-orange.png")
				.append("' class='mui-task-option-img'/>");
		html.append("<div>");
		html.append("<div class='mui-msg-title'>").append(taskName)
				.append("</div>");
		// The first record of a group with more than one pending task gets the toggle button that
		// reveals the rows hidden above.
		if (taskInst != null && index == 0) {
			if (todoSize > 1) {
				html.append(jointButton(taskInst.getActivityDefId()));
			}
		}
		html.append(UtilJson.optString(obj, "CreateDate"));
		String color = "mui-msg-p";
		// An empty message still gets a non-breaking space inside a paragraph with the color-white
		// class, which keeps the row height the same as rows with text.
		if (UtilString.isEmpty(UtilJson.optString(obj, "Msg")))
			color = "mui-msg-p color-white";
		html.append("<p class='").append(color).append("'>");
		html.append("".equals(UtilJson.optString(obj, "Msg")) ? "&nbsp;"
				: UtilJson.optString(obj, "Msg"));
		html.append("</p>");
		html.append("</div>");
		// Files holds the preview objects from getCommentFilesJson; only their downloadBtn markup
		// is used, one per line.
		JSONArray fileJA = obj.getJSONArray("Files");
		if (fileJA != null && fileJA.size() > 0) {
			for (int j = 0; j < fileJA.size(); j++) {
				JSONObject fileJO = fileJA.getJSONObject(j);
				html.append(UtilJson.optString(fileJO, "downloadBtn"))
						.append("<br/>");
			}
		}
		html.append("</td>");
		html.append("</tr>");
	}

	/**
	 * Returns a clickable div that, through jQuery, toggles every element carrying the activity id
	 * as its class, which matches the class given to hidden rows above.
	 */
	private String jointButton(String activityDefId) {
		return "<div style='display:inline-block;float:right;font-size:15px;cursor:pointer;' onclick=\"$('."
				+ activityDefId + "').toggle()\">更多</div>";
	}

	/**
	 * Shortcut for a top-level instance: no child-process tag is added, and the rows for running
	 * tasks are included.
	 */
	public String getOpinionJSON(UserContext me, String processInstId)
	{
		return getOpinionJSON(me, processInstId, false, null);
	}
	
	/**
	 * activeList, hisList and dataProcessInstId cache the working and historical user tasks of the
	 * instance last passed to initDatas. They are shared by every call on this object, including
	 * the recursive calls for child instances, which reload them for each child id.
	 */
	private List<TaskInstance> activeList = null;
	private List<HistoryTaskInstance> hisList = null;
	private String dataProcessInstId = null;

	/**
	 * Returns the rows of one instance as a JSON array string. The steps run in a fixed order:
	 * load and filter comments, build rows, sort by time, renumber, add rows for unfinished user
	 * tasks, then append child-instance rows. When isSubProcessInst is set and subProcessInst is
	 * non-null, each row is tagged with the child's title and id, and the running-task rows are
	 * left out; only the top-level instance adds them.
	 */
	public String getOpinionJSON(UserContext me, String processInstId, boolean isSubProcessInst, ProcessInstance subProcessInst)
	{
		List<TaskCommentModel> opinionLists = ProcessAPIManager.getInstance().getComments(processInstId);	
		
		// Counting first avoids the ordered list query when the instance has no children. When
		// children exist, they are later visited in creation order.
		long subProcessInstCount = SDK.getProcessQueryAPI().parentProcessInstId(processInstId).count();
		List<ProcessInstance> subProcessList = new ArrayList<>();
		if (subProcessInstCount > 0)
		{
			subProcessList = SDK.getProcessQueryAPI().parentProcessInstId(processInstId).orderByCreateTime().asc().list();
		}

		String commentFilter = FormEngineHelper.getInstance().getFormRuntimeParamVal("commentFilter");
		if (UtilString.isNotEmpty(commentFilter))
		{
			// Removing in place shifts the later items left, so both the bound and the index step
			// back. Without that step, the item following each removed one would be skipped.
			int size = opinionLists.size();
			for (int i = 0; i < size; i++)
			{
				TaskCommentModel opinionModel = opinionLists.get(i);
				if (UtilString.isNotEmpty(opinionModel.getActionName()))
				{
					if ((commentFilter + "|").contains(opinionModel.getActionName() + "|"))
					{
						opinionLists.remove(i);
						size--;
						i--;
					}
				}
			}
		}
		JSONArray opinionArr = new JSONArray();
		if (opinionLists != null)
		{
			// The time slots are built from the filtered list before any row is made, because
			// getUserNameByTaskId uses them to decide which adhoc tasks belong to which comment.
			JSONObject adhocTimeSlot = getAdhocTimeSlot(opinionLists);
			for (int i = 0; i < opinionLists.size(); i++)
			{
				JSONObject opinionObj = new JSONObject();

				setOpinionJsonObject(me, opinionLists, i, opinionObj, processInstId, adhocTimeSlot);
			
				if (isSubProcessInst && subProcessInst != null)
				{
					String subProcessTitle = "";
					// subInstType 1 takes its label from the child's process definition name,
					// while 2 and 3 get fixed bracketed labels. The run-state label (ended or
					// running) is appended in every case.
					if (subProcessInst.getSubInstType() == 1)
					{
						ProcessDefinition subFlowModel = ProcessDefCache.getInstance().getModel(subProcessInst.getProcessDefId());
						if (subFlowModel != null)
						{
							subProcessTitle = subFlowModel.getName();
						}
					}
					else if (subProcessInst.getSubInstType() == 2)
					{
						subProcessTitle = "【" + I18nRes.findValue("_bpm.portal", "联邦子流程") + "】";
					} else if (subProcessInst.getSubInstType() == 3)
					{
						subProcessTitle = "【" + I18nRes.findValue("_bpm.portal", "外部系统") + "】";
					}
					if (subProcessInst.isEnd())
					{
						subProcessTitle = subProcessTitle + "【" + I18nRes.findValue("_bpm.portal", "已结束") + "】";
					} else
					{
						subProcessTitle = subProcessTitle + "【" + I18nRes.findValue("_bpm.portal", "正在执行") + "】";
					}
					opinionObj.put("SubProcessTitle", subProcessTitle);
					opinionObj.put("SubProcessInstId", subProcessInst.getId());
				}
				opinionArr.add(opinionObj);
			}
		}
		// Round-tripping through a JSON string yields a plain List of JSONObject that
		// Collections.sort can order.
		List<JSONObject> list = JSONArray.parseArray(opinionArr.toJSONString(), JSONObject.class);

		// Numbering restarts from the first row's No, which setOpinionJsonObject sets to 1, so
		// after sorting the rows read 1, 2, 3 and so on regardless of their new order.
		int first = 0;
		if (list.size()> 0){
			JSONObject jsonObject = list.get(0);
			first = jsonObject.getIntValue("No");
		}
		
		// Rows are ordered by parsed CreateDate. Equal times fall back to the activity number from
		// the task definition, and rows lacking a date or an activity number compare as equal.
		// Collections.sort is stable, so equal rows keep their comment order. For example, two
		// comments stamped in the same second from activities numbered 3 and 1 end with the
		// activity 1 row first.
		Collections.sort(list, new Comparator<JSONObject>()
		{
			@Override
			public int compare(JSONObject o1, JSONObject o2)
			{
				if (o1.containsKey("CreateDate") && o2.containsKey("CreateDate"))
				{
					String time1 = o1.getString("CreateDate");
					String time2 = o2.getString("CreateDate");
					Date d1 = UtilDate.parseDatetime(time1);
					Date d2 = UtilDate.parseDatetime(time2);
					int i = d1.compareTo(d2);
					if (i == 0)
					{
						if (UtilString.isEmpty(o1.getString("ActivityNo")) || UtilString.isEmpty(o2.getString("ActivityNo")))
						{
							return 0;
						} else
						{
							int a = o1.getInteger("ActivityNo");
							int b = o2.getInteger("ActivityNo");
							if (a > b)
							{
								return 1;
							} else if (a == b)
							{
								return 0;
							} else
							{
								return -1;
							}
						}

					} else
					{
						return i;
					}
				}

				return 0;
			}
		});
		
		// 排序后重新编号
		for (JSONObject jsonObject : list)
		{
			jsonObject.put("No", first++);
		}

		opinionArr = UtilJson.parseArray(list);
		// 如果procoess instance正在执行，增加显示当前正在运行的节点
		if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "showCurrentActivityComment", true) && subProcessInst == null)
		{
			// Running-task rows are added after sorting and renumbering, so they always follow the
			// finished comments. Each gets a No equal to the array size plus one at the moment it
			// is added.
			ProcessInstance processInstance = ProcessAPIManager.getInstance().getInstance(processInstId);
			if (!processInstance.isEnd())
			{
				// activeList is the cache last filled by initDatas, which the comment loop above
				// triggers for this instance through setOpinionJsonObject.
				if(activeList != null)
				{
					for (TaskInstance taskInst : activeList)
					{
						if (!taskInst.getActivityType().equals("userTask"))
						{
							continue;
						}
						// Tasks in states 4, 9 and 2 get no row.
						if (taskInst.getState() == 4 || taskInst.getState() == 9 || taskInst.getState() == 2)
						{
							continue;
						}

						UserModel userModel = UserCache.getModel(taskInst.getTarget());
						DepartmentModel departmentModel = DepartmentCache.getModel(taskInst.getTargetDepartmentId());
						RoleModel roleModel = RoleCache.getModel(taskInst.getTargetRoleId());
						UserTaskModel userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());

						JSONObject currentNode = new JSONObject();
						currentNode.put("Msg", "");
						currentNode.put("No", opinionArr.size() + 1);
						currentNode.put("ActionName", I18nRes.findValue("_bpm.portal", "办理中"));
						currentNode.put("ActionType", "Transacting");
						HumanPerformerUserModel humanPerformerUserModel = new HumanPerformerUserModel(taskInst);
						String userInfo = "";
						// The performer text has three cases. An assigned user is shown as a
						// profile span. A claim task shared to a department (claim type 1), role
						// (2) or team (3) is shown as the group name with the shared label and the
						// pending-claim action. Anything else gets the no-performer label and the
						// pending-assignment action.
						if (userModel != null)
						{
							// When the performer model is valid, its toID replaces the raw target
							// in the userid attribute, matching what appendNames does for comment
							// rows.
							userInfo = "<span userid='" + (humanPerformerUserModel.isValid() ? humanPerformerUserModel.toID() : taskInst.getTarget()) + "' class='awsui-user-profile owner'>" + userModel.getUserNameI18N()
									+ "</span>";
						} else if (TaskAPIManager.getInstance().isClaimTask(taskInst) && taskInst.getClaimType() != -1)
						{
							if (taskInst.getClaimType() == 1)
							{
								DepartmentModel model = DepartmentCache.getModel(taskInst.getClaimResourceId());
								userInfo = model.getNameI18N();
							} else if (taskInst.getClaimType() == 2)
							{
								RoleModel model = RoleCache.getModel(taskInst.getClaimResourceId());
								userInfo = model.getNameI18N();
							} else if (taskInst.getClaimType() == 3)
							{
								TeamModel model = TeamCache.getModel(taskInst.getClaimResourceId());
								userInfo = model.getNameI18N();
							}
							userInfo = "(" + userInfo + ")" + I18nRes.findValue("_bpm.portal", "共享");
							currentNode.put("ActionName", I18nRes.findValue("_bpm.portal", "待认领"));
						} else
						{
							userInfo = I18nRes.findValue("_bpm.portal", "无执行人");
							currentNode.put("ActionName", I18nRes.findValue("_bpm.portal", "待分配"));

						}
						currentNode.put("UserName", userInfo);
						currentNode.put("ActivityName", userTaskModel.getNameI18N());
						currentNode.put("UserPhotoUrl", SDK.getPortalAPI().getUserPhoto(me, taskInst.getTarget()));
						currentNode.put("UserPhotoLastModify", userModel != null ? userModel.getPhotoLastModified() : 0L);
						StringBuilder time = new StringBuilder();

						// Only mobile clients get the receive and read times; on PC, CreateDate
						// stays an empty string for these rows.
						if (me.isMobileClient())
						{
							time.append(I18nRes.findValue("_bpm.portal", "接收时间")).append(": ").append(UtilDate.datetimeFormat(taskInst.getBeginTime()));
							if (taskInst.getReadTime() != null)
							{
								time.append("<br/>").append(I18nRes.findValue("_bpm.portal", "阅读时间")).append(": ").append(UtilDate.datetimeFormat(taskInst.getReadTime()));
							}
						}

						currentNode.put("CreateDate", time.toString());

						currentNode.put("UserDepartmentName", departmentModel != null ? departmentModel.getNameI18N() : "");
						// pcCommentSignature selects the signature. positionName uses the user's
						// localized position, falling back to the role name; roleName uses the
						// role name. Any other value, including empty, is run as an @-script whose
						// result becomes CustomInfo, and an empty setting then overwrites
						// CustomInfo with a single space.
						String pcCommentSignature = SDK.getAppAPI().getProperty("_bpm.portal", "pcCommentSignature");
						if (!"positionName".equals(pcCommentSignature) && !"roleName".equals(pcCommentSignature))
						{
							String customInfo = SDK.getRuleAPI().executeAtScript(pcCommentSignature, me, processInstance, taskInst, null);
							currentNode.put("CustomInfo", customInfo);
						} else if ("positionName".equals(pcCommentSignature))
						{
							String positionInfo = I18nRes.findValue("_bpm.platform", userModel != null ? userModel.getPositionName() : "");
							if (UtilString.isEmpty(positionInfo))
							{
								positionInfo = roleModel != null ? roleModel.getNameI18N() : "";
							}
							currentNode.put("UserPositionName", positionInfo);
						} else if ("roleName".equals(pcCommentSignature))
						{
							currentNode.put("UserPositionName", roleModel != null ? roleModel.getNameI18N() : "");
						}
						if (UtilString.isEmpty(pcCommentSignature))
						{
							currentNode.put("CustomInfo", " ");

						}
						opinionArr.add(currentNode);
					}
				}
			}
		}

		// Each child is processed recursively under its own id, so grandchildren are appended too.
		// Each group follows its parent's rows, in creation order, and child groups never receive
		// running-task rows.
		if (subProcessList.size() > 0)
		{
			for (ProcessInstance processInst : subProcessList)
			{
				String subflowArray = getOpinionJSON(me, processInst.getId(), true, processInst);
				JSONArray subProcessArray = JSONArray.parseArray(subflowArray);
				opinionArr.addAll(subProcessArray);
			}
		}

		return opinionArr.toString();
	}

	/**
	 * Reloads the two task lists only when they are missing or were loaded for another instance;
	 * repeated calls for the same id reuse them. Both lists hold user tasks ordered by begin time,
	 * ascending.
	 */
	private void initDatas(String processInstId)
	{
		if (activeList == null || hisList == null || !processInstId.equals(dataProcessInstId))
		{
			activeList = SDK.getTaskQueryAPI().userTaskOfWorking().processInstId(processInstId).orderByBeginTime().asc().list();
			hisList = SDK.getHistoryTaskQueryAPI().userTaskOfWorking().processInstId(processInstId).orderByBeginTime().asc().list();
			dataProcessInstId = processInstId;
		}
	}

	/**
	 * Fills opinionObj for comment i from the given task lists without touching the cached fields,
	 * so it serves both the cached path and parent-instance rows. It also writes back into the
	 * TaskCommentModel: its action name may be replaced and its msg is set to the finished HTML
	 * text, so converting the same model again would start from the rewritten text.
	 */
	private void setOpinionJsonObject(UserContext me, List<TaskCommentModel> opinionLists, int i, JSONObject opinionObj, List<TaskInstance> activeList, List<HistoryTaskInstance> hisList, JSONObject adhocTimeSlot)
	{
		TaskCommentModel opinionModel = opinionLists.get(i);
		ProcessInstance processInstance = ProcessAPIManager.getInstance().getInstance(opinionModel.getProcessInstId());

		ProcessDefinition model = ProcessDefCache.getInstance().getModel(processInstance.getProcessDefId());
		UserModel userModel = UserCache.getModel(opinionModel.getCreateUser());
		// No is the position in the filtered list plus one; getOpinionJSON renumbers the rows
		// after sorting.
		opinionObj.put("No", i + 1);

		UserTaskModel userTaskModel = null;
		// The comment's task is looked up first among working tasks, then among historical ones.
		// If neither list has it, the activity id, number and custom id stay empty strings, and
		// the row sorts by time alone.
		for (TaskInstance taskInstance : activeList)
		{
			if (taskInstance.getId().equals(opinionModel.getTaskInstId()))
			{
				userTaskModel = UserTaskDefUtil.getModel(taskInstance.getProcessDefId(), taskInstance.getActivityDefId());
				break;
			}
		}
		if (userTaskModel == null)
		{
			for (HistoryTaskInstance historyTaskInstance : hisList)
			{
				if (historyTaskInstance.getId().equals(opinionModel.getTaskInstId()))
				{
					userTaskModel = UserTaskDefUtil.getModel(historyTaskInstance.getProcessDefId(), historyTaskInstance.getActivityDefId());
					break;
				}
			}
		}
		// 第一条记录附带流程标题
		if (i == 0)
		{
			ProcessDefinition processDefinition = ProcessDefCache.getInstance().get(processInstance.getProcessDefId());
			opinionObj.put("processTitle", I18nRes.findValue(processDefinition.getAppId(), processInstance.getTitle()));
		}
		// 添加process的最后节点
		if (i == opinionLists.size() - 1 && processInstance.isEnd())
		{
			// endInfo is attached only to the last comment, and only once the instance has ended.
			// Its empty fields let the mobile row builder draw it like any other record.
			JSONObject endInfo = new JSONObject();
			endInfo.put("ActivityName", getProcessEndState(processInstance));
			endInfo.put("ActivityDefId", "");
			endInfo.put("ActivityCustomUniqueId", "");
			endInfo.put("UserName", "");
			endInfo.put("UserPhotoUrl", "");
			endInfo.put("UserPhotoLastModify", 0);
			endInfo.put("UserDepartmentName", "");
			endInfo.put("UserPositionName", "");
			StringBuilder time = new StringBuilder();
			time.append(I18nRes.findValue("_bpm.portal", "结束时间")).append(": ").append(UtilDate.datetimeFormat(processInstance.getEndTime()));
			endInfo.put("CreateDate", time.toString());
			endInfo.put("ActionName", "");
			endInfo.put("Msg", "");
			opinionObj.put("endInfo", endInfo);
		}
		// Activity and action names are localized from the definition of the comment's own
		// instance, which for parent-process rows differs from the page's instance.
		opinionObj.put("ActivityName", getActivityNameI18N(model, opinionModel.getActivityName()));
		opinionObj.put("ActivityDefId", userTaskModel != null ? userTaskModel.getId() : "");
		opinionObj.put("ActivityNo", userTaskModel != null ? userTaskModel.getNo() : "");
		opinionObj.put("ActivityCustomUniqueId", userTaskModel != null ? userTaskModel.getCustomUniqueId() : "");

		String deptName = opinionModel.getDepartmentName();
		String userPosition = opinionModel.getPositionName();
		// A position stored on the comment wins; the user's current position is used only when the
		// comment has none.
		if (userModel != null && UtilString.isEmpty(userPosition))
		{
			userPosition = userModel.getPositionName();
		}

		String pcCommentSignature = SDK.getAppAPI().getProperty("_bpm.portal", "pcCommentSignature");
		TaskInstance taskInst = null;
		for (TaskInstance taskInstance : activeList)
		{
			if (taskInstance.getId().equals(opinionModel.getTaskInstId()))
			{
				taskInst = taskInstance;
				break;
			}
		}
		if (taskInst == null)
		{
			for (HistoryTaskInstance historyTaskInstance : hisList)
			{
				if (historyTaskInstance.getId().equals(opinionModel.getTaskInstId()))
				{
					taskInst = historyTaskInstance;
					break;
				}
			}
		}
		// Any setting other than positionName or roleName, even an empty one, is run as a script
		// against the task instance found above. That instance is null when the task is in neither
		// list.
		if (!"positionName".equals(pcCommentSignature) && !"roleName".equals(pcCommentSignature))
		{
			String customInfo = SDK.getRuleAPI().executeAtScript(pcCommentSignature, me, processInstance, taskInst, null);
			opinionObj.put("CustomInfo", customInfo);
		}

		opinionObj.put("UserName", appendNames(taskInst, "", opinionModel.getCreateUser()));
		opinionObj.put("UserPhotoUrl", SDK.getPortalAPI().getUserPhoto(me, opinionModel.getCreateUser()));
		opinionObj.put("UserPhotoLastModify", userModel != null ? userModel.getPhotoLastModified() : 0L);
		// With a signature setting, department and position come from the comment and are
		// localized through the platform resources; without one, CustomInfo is set to a single
		// space instead.
		if (UtilString.isNotEmpty(pcCommentSignature))
		{
			opinionObj.put("UserDepartmentName", I18nRes.findValue("_bpm.platform", deptName));
			opinionObj.put("UserPositionName", I18nRes.findValue("_bpm.platform", userPosition));
		} else
		{
			opinionObj.put("CustomInfo", " ");

		}

		opinionObj.put("CreateDate", UtilDate.datetimeFormat(opinionModel.getCreateDate()));
		// A null action name is normalized to an empty string, so the equals checks below and
		// later readers always see a string.
		if (opinionModel.getActionName() == null || opinionModel.getActionName().equals(""))
		{
			opinionModel.setActionName("");
		}
		String actionName = opinionModel.getActionName();
		// 将换行标记转换为<br>
		String msg = new UtilString(opinionModel.getMsg().replace("__eol__", "<br>")).toString();
		// 阅办、会签、加签、协同时追加相关执行人
		if ("阅办".equals(actionName) || "会签".equals(actionName) || "加签".equals(actionName) || "协同".equals(actionName))
		{
			// Names of the users who received the adhoc tasks started by this comment are appended
			// as profile spans, for example " (A B)".
			String userNames = getUserNameByTaskId(opinionModel, activeList, hisList, opinionLists, adhocTimeSlot);
			if (!UtilString.isEmpty(userNames))
			{
				msg += userNames;
			}
		}
		// An action of "-" is resolved from the text. The first red adhoc marker found decides the
		// kind, and the stored action becomes that kind's localized name followed by the localized
		// 完毕 label. The marker is then rewritten in green with the owner of the task and the 发起的
		// label.
		if ("-".equals(actionName))
		{
			if (msg.contains("red>阅办"))
			{
				actionName = "阅办";
			} else if (msg.contains("red>会签"))
			{
				actionName = "会签";
			} else if (msg.contains("red>加签"))
			{
				actionName = "加签";
			} else if (msg.contains("red>协同"))
			{
				actionName = "协同";
			}
			if (!"-".equals(actionName))
			{
				opinionModel.setActionName(I18nRes.findValue("_bpm.portal", actionName) + I18nRes.findValue("_bpm.portal", "完毕"));
			}
			String taskInstId = opinionModel.getTaskInstId();
			// getTaskOwner reads only the history list, and it counts an owner only if that task
			// ended after the comment was created.
			String userName = getTaskOwner(taskInstId, opinionModel, hisList);
			msg = msg.replace("red>" + actionName,
					"green>" + userName + I18nRes.findValue("_bpm.portal", "发起的") + I18nRes.findValue("_bpm.portal", actionName) + I18nRes.findValue("_bpm.portal", "完毕"));

		}
		opinionObj.put("ActionName", getActionNameI18N(model, opinionModel.getActionName()));
		String style = "";
		if (!UtilString.isEmpty(style))
		{
			msg = "<span style='" + style + "'>" + msg + "</span>";
		}
		// Fixed message fragments are localized before the end state is appended, so the state
		// markup never passes through those replacements.
		msg = getI18NMsg(actionName, msg);
		// process的结束标记
		if (opinionLists.size() - 1 == i && processInstance.isEnd() && me.getDeviceType().equals("pc"))
		{
			// Only PC sessions get the end state inside the message text; mobile shows it through
			// the separate endInfo row.
			if (UtilString.isNotEmpty(msg))
			{
				msg += "<br/>";
			}
			msg += "<span class='aws-form-opinion-history-list-process-end-state'>";
			msg += getProcessEndState(processInstance);
			msg += "</span>";
		}
		opinionModel.setMsg(msg);
		// 传阅且不显示传阅人时，只取消息的第二行
		if ("传阅".equals(opinionModel.getActionName()) && !(SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "showCCUser", true)))
		{
			// Splitting on <br/> and taking index 1 yields the second line, and a single-line
			// message gives an empty string. For example, "x<br/>y" shows only y.
			String[] commentsMsg = opinionModel.getMsg().split("<br/>");
			opinionObj.put("Msg", I18nRes.findValue("_bpm.portal", commentsMsg.length > 1 ? commentsMsg[1] : ""));
		} else
			opinionObj.put("Msg", I18nRes.findValue("_bpm.portal", opinionModel.getMsg()));

		// The Files key is set only when at least one attachment exists, so readers must treat its
		// absence as having no files.
		JSONArray files = getCommentFilesJson(me, opinionModel.getTaskInstId(), opinionModel.getId());
		if (files.size() > 0)
		{
			opinionObj.put("Files", files);
		}
	}

	/**
	 * Overtime takes precedence over the control state. An ended instance with any other control
	 * state yields an empty string.
	 */
	private String getProcessEndState(ProcessInstance processInstance)
	{
		String state = "";
		if (processInstance.isOvertime())
		{
			state = "<span class='overtime'>过期终止</span>";
		} else if ("end".equals(processInstance.getControlState()))
		{
			state = "<span class='end'>结束</span>";
		} else if ("terminate".equals(processInstance.getControlState()))
		{
			state = "<span class='terminate'>终止</span>";
		}
		return state;
	}

	/**
	 * Maps each user task's comment action names to their localized forms, scanning every user
	 * task on each call. When two tasks share an action name, the later one in iteration order
	 * wins. Names not found fall back to the portal resource bundle.
	 */
	private String getActionNameI18N(ProcessDefinition processDefinition, String actionName)
	{
		Map<String, String> actionNameI18NMap = new HashMap<String, String>();
		for (ActivityModel activityModel : processDefinition.getTasks().values())
		{
			if (activityModel instanceof UserTaskModel)
			{
				UserTaskModel userTaskModel = (UserTaskModel) activityModel;
				for (CommentModel commentModel : userTaskModel.getCommentModels())
				{
					actionNameI18NMap.put(commentModel.getActionName(), commentModel.getActionNameI18N(processDefinition.getAppId(), processDefinition.getVersionId(), userTaskModel.getId()));
				}
			}
		}
		if (actionNameI18NMap.containsKey(actionName))
		{
			return actionNameI18NMap.get(actionName);
		}
		return I18nRes.findValue("_bpm.portal", actionName);
	}

	/**
	 * Performs the same lookup for activity names across all activities of the definition, again
	 * falling back to the portal bundle.
	 */
	private String getActivityNameI18N(ProcessDefinition processDefinition, String activityName)
	{
		Map<String, String> activityNameI18NMap = new HashMap<String, String>();
		for (ActivityModel activityModel : processDefinition.getTasks().values())
		{
			activityNameI18NMap.put(activityModel.getName(), activityModel.getNameI18N());
		}
		if (activityNameI18NMap.containsKey(activityName))
		{
			return activityNameI18NMap.get(activityName);
		}
		return I18nRes.findValue("_bpm.portal", activityName);
	}

	/**
	 * Swaps known fixed fragments of system-generated messages for their localized text; the 收回
	 * fragments are replaced only for that action. For each of the two three-character labels,
	 * only the last occurrence is replaced, by cutting the string around its index. Any remaining
	 * <I18N# tags are resolved in the user's language at the end.
	 */
	private String getI18NMsg(String actionName, String msg)
	{
		if ("收回".equals(actionName))
		{
			msg = msg.replace("被(", I18nRes.findValue("_bpm.portal", "被("));
			msg = msg.replace(")收回，原因：", I18nRes.findValue("_bpm.portal", ")收回，原因："));
		}
		msg = msg.replace(")的任务被(", I18nRes.findValue("_bpm.portal", ")的任务被("));
		msg = msg.replace(")转办给(", I18nRes.findValue("_bpm.portal", ")转办给("));
		msg = msg.replace(")处理，原因：", I18nRes.findValue("_bpm.portal", ")处理，原因："));
		msg = msg.replace("任务转办给(", I18nRes.findValue("_bpm.portal", "任务转办给("));
		msg = msg.replace(")处理，原因：", I18nRes.findValue("_bpm.portal", ")处理，原因："));

		int indx = msg.lastIndexOf("操作人");
		if (indx > -1 && indx + 3 <= msg.length())
		{
			msg = msg.substring(0, indx) + I18nRes.findValue("_bpm.portal", "操作人") + msg.substring(indx + 3, msg.length());
		}
		indx = msg.lastIndexOf("代理人");
		if (indx > -1 && indx + 3 <= msg.length())
		{
			msg = msg.substring(0, indx) + I18nRes.findValue("_bpm.portal", "代理人") + msg.substring(indx + 3, msg.length());
		}
		if (msg.contains("<I18N#"))
		{
			msg = ReplaceKey.replaceI18NTag("_bpm.portal", I18nRes.getUserLanguage(), msg, "<I18N#");
		}
		return msg;
	}

	private void setOpinionJsonObject(UserContext me, List<TaskCommentModel> opinionLists, int i, JSONObject opinionObj, String processInstId, JSONObject adhocTimeSlot)
	{
		// Cached path: makes sure the task lists belong to processInstId, then delegates to the
		// overload that takes them as arguments.
		initDatas(processInstId);
		setOpinionJsonObject(me, opinionLists, i, opinionObj, activeList, hisList, adhocTimeSlot);
	}

	private boolean findUserMapManager(TaskInstance taskInstance, UserModel userModel)
	{
		List<UserMapModel> mapListOfUser = UserMapCache.getMapListOfUser(userModel.getUID());
		if (mapListOfUser.size() == 0)
		{
			return false;
		}
		for (UserMapModel userMapModel : mapListOfUser)
		{
			if (userMapModel.getDepartmentId().equals(taskInstance.getTargetDepartmentId()) && userMapModel.getRoleId().equals(taskInstance.getTargetRoleId()))
			{
				if (userMapModel.isManager())
				{
					return true;
				}
			}
		}
		return false;
	}

	private String getParentOpinionJSON(UserContext me, ProcessInstance processInstance)
	{
		// Collects the rows of all ancestor instances into one array, with the nearest parent
		// last, and returns it as a JSON string; a top-level instance yields an empty array.
		JSONArray jsonArray = new JSONArray();

		getParentOpinionJSON(me, processInstance, jsonArray);

		return jsonArray.toJSONString();
	}

	private void getParentOpinionJSON(UserContext me, ProcessInstance processInstance, JSONArray datas)
	{
		// Instances that are not children contribute nothing.
		if (processInstance.isSubProcess())
		{
			if (processInstance.getSubInstType() == 2)
			{
				// A federated child (type 2) asks the remote node through callMatrix for its
				// parent's rows. Any failure is printed and leaves the array as it was, so the
				// page still renders without those rows.
				String matrixId = SubProcessInstanceUtil.getMatrixId(processInstance);
				try
				{
					ResponseObject response = (ResponseObject) SubProcessInstanceUtil.callMatrix("getOpinioJson", matrixId, processInstance.getParentProcessInstId());
					JSONArray matrixDatas = response.getData(JSONArray.class);
					if (matrixDatas != null)
					{
						datas.addAll(matrixDatas);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else
			{
				if (!"00000000-0000-0000-0000-000000000000".equals(processInstance.getParentProcessInstId()) && UtilString.isNotEmpty(processInstance.getParentProcessInstId()))
				{
					// Recursing into the parent first means the grandparent's rows are added
					// before the parent's own, which keeps the oldest ancestor on top.
					ProcessInstance parentProcessInst = ProcessAPIManager.getInstance().getInstance(processInstance.getParentProcessInstId());
					getParentOpinionJSON(me, parentProcessInst, datas);
				}
				getParentOpinionJSON(datas, me, processInstance.getParentProcessInstId());
			}
		}
	}

	public void getParentOpinionJSON(JSONArray jsonArray, UserContext me, String parentProcessInstId)
	{
		// Appends rows for the comments of one instance, using its working tasks and completed
		// history tasks rather than the cached fields. An empty id or a null comment list adds
		// nothing. Unlike getOpinionJSON, no filter, sorting or renumbering is applied, so rows
		// keep the comment-list order and numbering restarts at 1 for each instance.
		if (UtilString.isEmpty(parentProcessInstId))
		{
			return;
		}
		List<TaskCommentModel> opinionLists = ProcessAPIManager.getInstance().getComments(parentProcessInstId);
		if (opinionLists == null)
		{
			return;
		}
		HistoryTaskQueryAPI hisTask = SDK.getHistoryTaskQueryAPI().userTaskOfWorking().controlState("complete").processInstId(parentProcessInstId);
		TaskQueryAPI task = SDK.getTaskQueryAPI().userTaskOfWorking().processInstId(parentProcessInstId);

		List activeList = task.list();
		List hisList = hisTask.list();

		JSONObject adhocTimeSlot = getAdhocTimeSlot(opinionLists);
		for (int i = 0; i < opinionLists.size(); i++)
		{
			JSONObject opinionObj = new JSONObject();
			setOpinionJsonObject(me, opinionLists, i, opinionObj, activeList, hisList, adhocTimeSlot);
			jsonArray.add(opinionObj);
		}
	}

	public String getSubProcessOpinionJSON(UserContext me, ProcessInstance subProcessInstance)
	{
		// Only type 1 children are handled; for any other type the result is an empty string
		// rather than a JSON array.
		if (subProcessInstance.getSubInstType() != 1)
		{
			// 此方法不支持联邦子流程、外部子流程
			return "";
		}
		return getOpinionJSON(me, subProcessInstance.getId());
	}

	public JSONArray getCommentFilesJson(UserContext userContext, String taskInstId, String commentId)
	{
		// Looks up the files attached to one comment by task instance id and comment id, and
		// converts each into the preview object used by the form file component. The result is an
		// empty array when there are none.
		FormFileDao dao = new FormFileDao();
		List<FormFile> list = dao.queryCommentFiles(taskInstId, commentId);
		JSONArray files = new JSONArray();
		if (list.size() > 0)
		{
			for (FormFile formFile : list)
			{
				JSONObject file = FormFileUtil.getInstance().getFileModelJSONObjectPreview(userContext, formFile, "!form-comment-file-", formFile.getId(), "__AWSCommentFile__");
				files.add(file);
			}
			return files;
		}
		return files;
	}

	public String getCommentFilesInputValue(UserContext me, List<FormFile> list)
	{
		// Joins file names with "@@@@" and trims the trailing separator. For example, files a.txt
		// and b.pdf give "a.txt@@@@b.pdf", and an empty list gives an empty string.
		StringBuilder fileValue = new StringBuilder();
		if (list.size() > 0)
		{
			for (FormFile formFile : list)
			{
				fileValue.append(formFile.getFileName()).append("@@@@");
			}
			fileValue.setLength(fileValue.length() - 4);
		}
		return fileValue.toString();
	}

	public String getCommentFilesHtml(UserContext me, List<FormFile> list, int num)
	{
		// Renders attachment tables. num == -1 selects the full layout with size, uploader and
		// upload time; any other num shows only the download and remove links. num is written into
		// each row's num attribute, and uploader names fall back to the stored creator id when no
		// user is found.
		StringBuilder files = new StringBuilder();
		if (me.isMobileClient())
		{
			// On mobile, the wrapper div is always written, with larger padding when files exist.
			// Each file gives a row with the download button and a remove cell spanning two rows,
			// followed by a row for uploader and time.
			files.append("<div id=\"DOM_AWS_OPINION_MSG_FilesDiv\" style='padding:").append(list.size() > 0 ? "10" : "4").append("px;'>");
			if (list.size() > 0)
			{

				files.append("<table id='DOM_AWS_OPINION_MSG_FilesTable'  style=\"table-layout:fixed;width:100%\"  >");
				if (num == -1)
				{
					files.append("<col align='left' style='width:90%;'/>");
					files.append("<col align='left' style='width:10%;'/>");
				}
				for (FormFile formFile : list)
				{
					JSONObject jsonFile = FormFileUtil.getInstance().getFileModelJSONObjectPreview(me, formFile, "!form-comment-file-", formFile.getId(), "__AWSCommentFile__");
					files.append("<tr  name='tr").append(formFile.getId()).append("' num='").append(num).append("'>").append("\n");
					files.append("<td>").append(jsonFile.getString("downloadBtn")).append("</td>");

					files.append("<td align='right' rowspan=\"2\">").append(jsonFile.getString("removeUrl")).append("&nbsp;</td>");
					files.append("<tr  name='tr").append(formFile.getId()).append("' num='").append(num).append("'>").append("\n");
					if (num == -1)
					{
						String createUserName = formFile.getCreateUser();
						UserModel user = SDK.getORGAPI().getUser(formFile.getCreateUser());
						if (user != null)
						{
							createUserName = user.getUserNameI18N();
						}
						files.append("<td align='left' style='padding-bottom:4px;color: #666;'>")
								.append(createUserName + "&nbsp;&nbsp;&nbsp;" + UtilDate.getAliasDatetime(formFile.getCreateDate())).append("</td>");
					}

					files.append("</tr>");
				}
				files.append("</table>");
			}
			files.append("</div>");
		} else
		{
			// On PC, nothing is written for an empty list. The other columns have fixed widths, so
			// long file names wrap in the first, auto-width column.
			if (list.size() > 0)
			{
				String colDate = "style='width:150px;min-width:150px;max-width:150px;'";
				String colOther = "style='width:100px;min-width:100px;max-width:100px;'";
				files.append("<table id='DOM_AWS_OPINION_MSG_FilesTable' width='100%' class='table table-bordered table-striped' >");
				files.append("<col align='left' style='width:auto;'/>");
				if (num == -1)
				{
					files.append("<col align='center' ").append(colOther).append("/>");
					files.append("<col align='center' ").append(colOther).append("/>");
					files.append("<col align='center' ").append(colDate).append("/>");
				}

				files.append("<col align='center' style='width:80px;min-width:80px;max-width:80px;'/>");
				// table header
				if (num == -1)
				{
					files.append("<thead><tr>");
					files.append("<th>").append("<I18N#文件名>").append("</a></td>");
					files.append("<th>").append("<I18N#大小>").append("</td>");
					files.append("<th>").append("<I18N#上传人>").append("</td>");
					files.append("<th>").append("<I18N#上传时间>").append("</td>");
					files.append("<th>").append("<I18N#操作>").append("</td>");
					files.append("</tr></thead>");
				}
				files.append("<tbody>");
				for (FormFile formFile : list)
				{
					JSONObject jsonFile = FormFileUtil.getInstance().getFileModelJSONObjectPreview(me, formFile, "!form-comment-file-", formFile.getId(), "__AWSCommentFile__");
					files.append("<tr id='tr").append(formFile.getId()).append("' num='").append(num).append("'>").append("\n");
					files.append("<td>").append(jsonFile.getString("downloadBtn")).append("</td>");
					if (num == -1)
					{
						files.append("<td align='center'>").append(formFile.getFileSize()).append("</td>");
						String createUserName = formFile.getCreateUser();
						UserModel user = SDK.getORGAPI().getUser(formFile.getCreateUser());
						if (user != null)
						{
							createUserName = user.getUserNameI18N();
						}
						files.append("<td align='center'>").append(createUserName).append("</td>");
						files.append("<td align='center'>").append(UtilDate.getAliasDatetime(formFile.getCreateDate())).append("</td>");
					}

					files.append("<td align='center'>").append(jsonFile.getString("removeUrl")).append("</td>");
					files.append("</tr>");
				}
				files.append("</tbody>");
				files.append("</table>");
			}
		}
		return files.toString();
	}
	
	/**
	 * 用于存储阅办、加签、会签的时间范围
	 * @param opinionLists
	 * @return
	 */
	private JSONObject getAdhocTimeSlot(List<TaskCommentModel> opinionLists)
	{
		// The result maps each task instance id to its adhoc comments in list order, each stored
		// as a time in milliseconds plus the comment id. For example, two such comments on task T
		// at times 100 and 200 give {T:[{time:100,opinionId:a},{time:200,opinionId:b}]}.
		JSONObject adhocTimeSlot = new JSONObject();
		for (int i = 0; i < opinionLists.size(); i++)
		{
			TaskCommentModel opinionModel = opinionLists.get(i);
			String actionName = opinionModel.getActionName();
			// 阅办、加签、会签、协同时
			if ("阅办".equals(actionName) || "会签".equals(actionName) ||
					   "加签".equals(actionName) || "协同".equals(actionName))
			{
				JSONObject param = new JSONObject();
				param.put("time", opinionModel.getCreateDate().getTime());
				param.put("opinionId", opinionModel.getId());
			
				JSONArray js = null;
				if(adhocTimeSlot.get(opinionModel.getTaskInstId()) != null)
				{
					js = adhocTimeSlot.getJSONArray(opinionModel.getTaskInstId());
				}
				else
				{
					js = new JSONArray();
					adhocTimeSlot.put(opinionModel.getTaskInstId(), js);
				}
				js.add(param);
			}
		}
		return adhocTimeSlot;
	}
	
	/**
	 * 判断，task instance在不在审批意见所属的阅办、加签、会签的时间范围内
	 * @param task
	 * @param opinionModel
	 * @param adhocTimeSlot
	 * @return
	 */
	private boolean isADHOCAtTimeSlot(TaskInstance task,TaskCommentModel opinionModel, JSONObject adhocTimeSlot)
	{
		// With no adhoc comment or only one on the task, every child task belongs to it. Otherwise
		// the comment owns the window from its own time up to the next comment's time, and the
		// last window is open-ended. With times 100 and 200, a task beginning at 150 belongs to
		// the first comment, one at 250 to the second, and one at 50 to neither.
		JSONArray js = adhocTimeSlot.getJSONArray(opinionModel.getTaskInstId());
		if(js != null && js.size() > 1)
		{
			int size = js.size();
			for(int i = 0 ; i < size; i++)
			{
				JSONObject param = js.getJSONObject(i);
				if(!param.getString("opinionId").equals(opinionModel.getId()))
				{
					continue;
				}
				long begin = param.getLong("time");
				long end = 0 ;
				if(i != (size - 1))
				{
					JSONObject paramend = js.getJSONObject(i+1);
					end = paramend.getLong("time");
				}
				if(begin <= task.getBeginTime().getTime())
				{
					if(end == 0 || task.getBeginTime().getTime() < end)
					{
						return true;
					}
				}
				
			}
			return false;
		}
		return true;
	}

	/**
	 * 获取阅办、会签、加签、协同节点的执行人
	 * 
	 * @param opinionModel
	 * @param activeList
	 * @param hisList
	 * @return
	 */
	private String getUserNameByTaskId(TaskCommentModel opinionModel, List activeList, List hisList, List<TaskCommentModel> opinionLists, JSONObject adhocTimeSlot)
	{  
		// Collects child tasks of the comment's task from history first, then from working tasks.
		// A task qualifies when its title starts with the action in parentheses and its begin time
		// falls within the comment's slot.
		String taskInstId = opinionModel.getTaskInstId();
		String actionName = opinionModel.getActionName();
		String userNames = "";
		if (hisList != null && hisList.size() > 0)
		{
			for (int i = 0; i < hisList.size(); i++)
			{
				HistoryTaskInstance hisTaskInstance = (HistoryTaskInstance) hisList.get(i);
				String target = hisTaskInstance.getTarget();
				String parentTaskInstId = hisTaskInstance.getParentTaskInstId();
				String taskTitle = hisTaskInstance.getTitle();

				if (taskInstId.equals(parentTaskInstId) && taskTitle.startsWith("(" + actionName + ")") && isADHOCAtTimeSlot(hisTaskInstance, opinionModel, adhocTimeSlot))
				{
					userNames = appendNames(hisTaskInstance, userNames, target);
				}
			}
		}
		if (activeList != null && activeList.size() > 0)
		{
			for (int i = 0; i < activeList.size(); i++)
			{
				TaskInstance taskInstance = (TaskInstance) activeList.get(i);
				String target = taskInstance.getTarget();
				String parentTaskInstId = taskInstance.getParentTaskInstId();
				String taskTitle = taskInstance.getTitle();
				if (taskInstId.equals(parentTaskInstId) && taskTitle.startsWith("(" + actionName + ")") && isADHOCAtTimeSlot(taskInstance, opinionModel, adhocTimeSlot))
				{
					userNames = appendNames(taskInstance, userNames, target);
				}
			}
		}
		// Each name carries a leading space from appendNames, so dropping the first character and
		// wrapping gives, for example, " (<span…>A</span> <span…>B</span>)".
		if (!UtilString.isEmpty(userNames))
			userNames = " (" + userNames.substring(1) + ")";
		return userNames;
	}

	/**
	 * 办结节点的执行人
	 * 
	 * @param taskInstId
	 * @param opinionModel
	 * @param hisList
	 * @return
	 */
	private String getTaskOwner(String taskInstId, TaskCommentModel opinionModel, List hisList)
	{
		// If several history records share the id and ended after the comment, the last one wins;
		// the leading space from appendNames is then removed.
		String userNames = "";
		if (hisList != null && hisList.size() > 0)
		{
			for (int i = 0; i < hisList.size(); i++)
			{
				HistoryTaskInstance hisTaskInstance = (HistoryTaskInstance) hisList.get(i);
				String owner = hisTaskInstance.getOwner();

				String id = hisTaskInstance.getId();
				if (taskInstId.equals(id) && opinionModel.getCreateDate().getTime() < hisTaskInstance.getEndTime().getTime())
				{
					userNames = appendNames(null, "", owner);
				}
			}
		}
		if (!UtilString.isEmpty(userNames))
			userNames = userNames.substring(1);
		return userNames;
	}

	private String getUserNameByUserId(String userId)
	{
		// Resolves a user id through HumanPerformerUserModel; an empty id or an unknown user gives
		// an empty string.
		String userName = "";
		if (!UtilString.isEmpty(userId))
		{
			HumanPerformerUserModel humanPerformerUserModel = new HumanPerformerUserModel(userId);
			UserModel user = humanPerformerUserModel.getUserModel();
			if (user != null)
			{
				userName = user.getUserNameI18N();
			}
		}
		return userName;
	}

	private String appendNames(TaskInstance taskInst, String names, String target)
	{
		// Appends one profile span for target to names. When the task's performer model is valid
		// and its UID equals target, target is swapped for the performer's toID, which then feeds
		// both the userid attribute and the name lookup. The displayed name is the localized
		// metadata value, falling back to the resolved user name. If no user name resolves, the
		// system-processing label is returned in place of names.
		if (taskInst != null)
		{
			HumanPerformerUserModel humanPerformerUserModel = new HumanPerformerUserModel(taskInst);
			if (humanPerformerUserModel.isValid() && humanPerformerUserModel.getUID().equals(target))
			{
				target = humanPerformerUserModel.toID();
			}
		}

		String userName = getUserNameByUserId(target);
		if (!UtilString.isEmpty(userName))
		{
			names += " <span userid='" + target + "' class='awsui-user-profile owner'>" + I18nMetadataUtil.findValue("_bpm.platform", "USER_NAME_", target, I18nRes.getUserLanguage(), userName)
					+ "</span>";
			return names;
		} else
		{
			return I18nRes.findValue("_bpm.portal", "系统处理");
		}
	}

}
