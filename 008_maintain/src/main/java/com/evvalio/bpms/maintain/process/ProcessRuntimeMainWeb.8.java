package com.evvalio.bpms.maintain.process;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.query.Query;
import com.evvalio.bpms.maintain.process.util.ProcessRuntimeUtil;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProcessRuntimeMainWeb extends ActionWeb {
	// 查询流程
	private ProcessQueryAPI getProcessQuery(String appId, String requestType, String param, String condition, String meUId) {
		ProcessQueryAPI processQueryAPI = SDK.getProcessQueryAPI();
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();

		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);

			String name = UtilJson.optString(jo, "name");
			String value = "";
			// A value of only whitespace is kept untrimmed, an empty or absent value skips the
			// entry, and any other value is trimmed. For example, "  " stays as two spaces and " x
			// " becomes "x". The other three builders repeat this rule.
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}

			if (name.equals("processInstId")) {
				List<String> ids = new ArrayList<String>();
				ids.add(value);
				processQueryAPI = processQueryAPI.ids(ids);
			} else if (name.equals("title")) {
				String dbSupply = AWSServerConf.getDatabaseProvider();
				if (dbSupply.toLowerCase().equals("oracle")) {
					// On Oracle, % and _ get a "/" prefix. For example, "50%" becomes "50/%".
					value = value.replace("%", "/%");
					value = value.replace("_", "/_");
				} else if (dbSupply.toLowerCase().equals("sqlserver")) {
					// "[" must be escaped before the other characters, or the brackets added for
					// %, ^ and _ would be escaped again. For example, "a_b" becomes "a[_]b" and
					// "[" becomes "[[]".
					value = value.replace("[", "[[]");
					value = value.replace("%", "[%]");
					value = value.replace("^", "[^]");
					value = value.replace("_", "[_]");
				} else if (dbSupply.toLowerCase().equals("mysql")) {
					value = value.replace("%", "[\\%]");
					value = value.replace("_", "/_");
				} else if (dbSupply.toLowerCase().equals("db2")) {

				}
				// DB2 and any provider not listed here pass the value through unchanged.
				processQueryAPI = processQueryAPI.titleLike(value);
			} else if (name.equals("controlState")) {
				// 流程状态：active、suspend、terminate、cancel、end
				if (value.equals("active")) {
					processQueryAPI = processQueryAPI.activeProcess();
				} else if (value.equals("suspend")) {
					processQueryAPI = processQueryAPI.suspendedProcess();
				} else if (value.equals("terminate")) {
					processQueryAPI = processQueryAPI.terminatedProcess();
				} else if(value.equals("cancel")){//撤销类型的
					processQueryAPI = processQueryAPI.canceledProcess();
				}else if (value.equals("end")) {
					processQueryAPI = processQueryAPI.finished();
				}

			} else if (name.equals("iobd")) {
				// 拥有某个BO定义标识的流程
				processQueryAPI = processQueryAPI.IOBD(value);
			} else if (name.equals("ioc")) {
				// 拥有某个Context XML标识的流程
				processQueryAPI = processQueryAPI.IOC(value);
			} else if (name.equals("ior")) {
				// 拥有某个BO实例唯一标识的流程
				processQueryAPI = processQueryAPI.IOR(value);
			} else if (name.equals("ios")) {
				// 拥有某个Context XML实例唯一标识的流程
				processQueryAPI = processQueryAPI.IOS(value);
			} else if (name.equals("createUser")) {
				// 流程某个创建者
				String uid = SDK.getORGAPI().getUserId(value);
				processQueryAPI = processQueryAPI.createBy(uid);
			} else if (name.equals("dateInterval")) {
				// 指定日期范围内创建的流程
				String interval = value;
				// The value has the form "start&end". Only when both halves are present does split
				// return two items, since a trailing empty end is dropped ("start&" gives one
				// item). Only the two-item case adds a date filter here.
				String[] intervals = interval.split("&");
				if (intervals != null && intervals.length == 2) {
					if (!("").equals(intervals[0])) {
						// The first date is extended to the start of its day (00:00:00) and the
						// second to the end of its day (23:59:59), so whole days are covered.
						processQueryAPI = processQueryAPI.createdBefore(new Date(
								UtilDate.getTimes(intervals[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss")));
					}
					if (!("").equals(intervals[1])) {
						processQueryAPI = processQueryAPI.createdAfter(new Date(
								UtilDate.getTimes(intervals[1] + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
					}
				}
			} else if (name.equals("businessKey")) {
				// 业务主键
				List<String> businessKeys = new ArrayList<String>();
				businessKeys.add(value);
				processQueryAPI = processQueryAPI.keys(businessKeys);
			}
		}

		String isProcessListShowDWStr = SDK.getAppAPI().getProperty("_bpm.platform", "isProcessListShowDW");
		boolean isProcessListShowDW = true;
		if(!UtilString.isEmpty(isProcessListShowDWStr)) {
			// Boolean.valueOf gives true only for "true", ignoring case, so any other non-empty
			// text turns the setting off. An unset property keeps the default of true.
			isProcessListShowDW = Boolean.valueOf(isProcessListShowDWStr);
		}

		if ((!("").equals(requestType) && !("root").equals(requestType))) {
			if ("BMApp".equals(requestType)) {// 根据应用的查询
				String[] processGroupIds;
				// The setting picks where group ids come from: the process definition cache, or
				// ProcessRuntimeUtil.
				if (isProcessListShowDW) {
					processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);// 根据应用ID获取应用下的流程组
				} else {
					processGroupIds = ProcessRuntimeUtil.getProcessGroupIds(appId);
				}
				if (processGroupIds == null || processGroupIds.length == 0) {
					// With no process groups in the app, this always-false clause makes the query
					// return nothing rather than leaving it without a group restriction.
					processQueryAPI = (ProcessQueryAPI) processQueryAPI.addQuery("1 <> 1",null);
				} else {
					processQueryAPI = processQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMCategory".equals(requestType)) {// 根据流程分类查询
				Map<String, String> processGroups;
				if (isProcessListShowDW) {
					processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId, param);
				} else {
					processGroups = ProcessRuntimeUtil.getGroupsOfCategory(appId, param);
				}
				// The map keys are used as the process group ids.
				String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
				if (processGroupIds.length == 0) {
					processQueryAPI = (ProcessQueryAPI) processQueryAPI.addQuery("1 <> 1",null);
				} else {
					processQueryAPI = processQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMPDGroup".equals(requestType)) {// 根据流程组的查询
				processQueryAPI = processQueryAPI.processGroupId(param);
			} else if ("BMPD".equals(requestType)) {// 根据流程的查询
				processQueryAPI = processQueryAPI.processDefId(param);
			} else if ("BMPDV".equals(requestType)) {// 根据流程的指定版本号查询
				processQueryAPI = processQueryAPI.processDefVerId(param);
			}
		} else {
			List<String> processGroupIdList;
			if (isProcessListShowDW) {
				// An empty or "root" requestType restricts the query to process groups taken from
				// the current user's permissions.
				processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppManageRead(getContext().getUID());
			} else {
				processGroupIdList = ProcessRuntimeUtil.getWorkflowProcessGroupListByAppPerm(getContext().getUID());
			}
			
			if (processGroupIdList == null || processGroupIdList.isEmpty()) {
				// If the user may see no process groups, the always-false clause yields an empty
				// result instead of every process.
				processQueryAPI = (ProcessQueryAPI) processQueryAPI.addQuery("1 <> 1",null);
			} else {
				processQueryAPI = processQueryAPI.processGroupIds(processGroupIdList);
			}

		}
		return processQueryAPI;
	}

	/**
	 * This builds a task query for the administrator claim list, using the same condition format
	 * and requestType handling as getProcessQuery. It adds a "BMTask" type for filtering by
	 * activity definition.
	 */
	private TaskQueryAPI getClaimInstanceQuery(String appId, String requestType, String param, String condition) {
		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI();
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();

		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);

			String name = UtilJson.optString(jo, "name");
			String value = "";
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}

			if (name.equals("processInstId")) {// 通过流程编号查询相关活动实例
				taskQueryAPI = taskQueryAPI.processInstId(value);
			} else if (name.equals("title")) {
				value = value.replace("[", "[[]");
				value = value.replace("%", "/%");
				value = value.replace("^", "[^]");
				value = value.replace("_", "[_]");
				// The title is wrapped in % on both sides, so it matches anywhere in the task
				// title.
				taskQueryAPI = taskQueryAPI.titleLike("%" + value + "%");

			} else if (name.equals("controlState")) {
				// controlState:active、suspend、error
				if (value.equals("active")) {// 流程活动实例为激活状态
					taskQueryAPI = taskQueryAPI.activeTask();
				} else if (value.equals("suspend")) {// 流程活动实例为暂停状态
					taskQueryAPI = taskQueryAPI.suspendedTask();
				} else if (value.equals("error")) {// 流程活动实例为错误状态
					taskQueryAPI = taskQueryAPI.erroredTask();
				}
			} else if (name.equals("iobd")) {// 根据指定的BO定义标识查询
				taskQueryAPI = taskQueryAPI.IOBD(value);
			} else if (name.equals("ioc")) {// 根据指定的Context XML定义标识
				taskQueryAPI = taskQueryAPI.IOC(value);
			} else if (name.equals("ior")) {// 根据指定的BO实例ID查询
				taskQueryAPI = taskQueryAPI.IOR(value);
			} else if (name.equals("ios")) {// 根据指定的Context XML实例ID查询
				taskQueryAPI = taskQueryAPI.IOS(value);
			} else if (name.equals("owner")) {
				// 查询某个所有者的活动实例
				String uid = SDK.getORGAPI().getUserId(value);
				taskQueryAPI = taskQueryAPI.owner(uid);
			} else if (name.equals("dateInterval")) {// 指定日期范围内创建的活动实例
				String interval = value;
				// Here a lone start date ("start&") still applies. "&end" gives ["", "end"], which
				// applies only the end bound.
				String[] intervals = interval.split("&");
				if (intervals != null && intervals.length != 0) {
					if (!("").equals(intervals[0])) {
						taskQueryAPI = taskQueryAPI.beginBefore(
								new Date(UtilDate.getTimes(intervals[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss")));
					}
					// split drops a trailing empty end date
					if (intervals.length > 1 && !("").equals(intervals[1])) {
						taskQueryAPI = taskQueryAPI.beginAfter(
								new Date(UtilDate.getTimes(intervals[1] + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
					}
				}
			}
		}

		if ((!("").equals(requestType) && !("root").equals(requestType))) {
			if ("BMApp".equals(requestType)) {// 根据应用的查询
				String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);// 根据应用ID获取应用下的流程组
				if (processGroupIds == null || processGroupIds.length == 0) {
					taskQueryAPI = (TaskQueryAPI) taskQueryAPI.addQuery("1 <> 1",null);
				} else {
					taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMCategory".equals(requestType)) {// 根据流程分类查询
				Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId, param);
				String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
				if (processGroupIds == null || processGroupIds.length == 0) {
					taskQueryAPI = (TaskQueryAPI) taskQueryAPI.addQuery("1 <> 1",null);
				} else {
					taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMPDGroup".equals(requestType)) {// 根据流程组的查询
				taskQueryAPI = taskQueryAPI.processGroupId(param);
			} else if ("BMPD".equals(requestType)) {// 根据流程的查询
				taskQueryAPI = taskQueryAPI.processDefId(param);
			} else if ("BMPDV".equals(requestType)) {// 根据流程的指定版本号查询
				taskQueryAPI = taskQueryAPI.processDefVerId(param);
			} else if ("BMTask".equals(requestType)) {// 根据活动的查询
				taskQueryAPI = taskQueryAPI.activityDefId(param);
			}
		} else {
			List<String> processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppPerm(getContext().getUID());
			if (processGroupIdList == null || processGroupIdList.isEmpty()) {
				taskQueryAPI = (TaskQueryAPI) taskQueryAPI.addQuery("1 <> 1",null);
			} else {
				taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
			}
		}
		// Every result is limited to tasks claimed to the administrator, newest begin time first.
		return (TaskQueryAPI) taskQueryAPI.claimToAdministrator().orderByBeginTime().desc();
	}

	/**
	 * condition is a JSON array of {name, value} objects. Only the first taskState entry with a
	 * value decides the source: "1" selects running tasks, anything else selects history tasks.
	 * Without such an entry, history tasks are queried.
	 */
	private Query getTaskQuery(String appId, String requestType, String param, String condition) {
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();
		Query q = null;
		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);

			String name = UtilJson.optString(jo, "name");
			String value = "";
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}

			if (name.equals("taskState")) {
				// taskState 为 1 时查询运行中的任务，否则查询历史任务
				if (value != null && value.equals(String.valueOf(1))) {
					// The same condition array is passed on unchanged, so taskState is read again
					// by the chosen builder.
					q = getTaskQueryAPI(appId, requestType, param, condition);
				} else {
					q = getHistoryTaskQueryAPI(appId, requestType, param, condition);
				}
				return q;
			}
		}

		return getHistoryTaskQueryAPI(appId, requestType, param, condition);
	}

	/**
	 * This builds the running-task query. It accepts more condition names than the claim list,
	 * such as taskInstId, claimType, activityType and target.
	 */
	private TaskQueryAPI getTaskQueryAPI(String appId, String requestType, String param, String condition) {
		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI();
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();

		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);

			String name = UtilJson.optString(jo, "name");
			String value = "";
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}

			if (name.equals("taskInstId")) {
				List<String> taskIdList = new ArrayList<String>();
				taskIdList.add(value);
				taskQueryAPI = taskQueryAPI.ids(taskIdList);
			} else if (name.equals("processInstId")) {// 流程实例ID
				taskQueryAPI = taskQueryAPI.processInstId(value);
			} else if (name.equals("title")) {
				String dbSupply = AWSServerConf.getDatabaseProvider();
				if (dbSupply.toLowerCase().equals("oracle")) {
					value = value.replace("%", "/%");
				} else if (dbSupply.toLowerCase().equals("sqlserver")) {
					value = value.replace("[", "[[]");
					value = value.replace("%", "[%]");
					value = value.replace("^", "[^]");
					value = value.replace("_", "[_]");
				} else if (dbSupply.toLowerCase().equals("mysql")) {
					value = value.replace("%", "[\\%]");
					value = value.replace("_", "\\_");
				} else if (dbSupply.toLowerCase().equals("db2")) {

				}
				// % is added on both sides for a match anywhere in the title. On MySQL, _ gets a
				// backslash prefix here.
				taskQueryAPI = taskQueryAPI.titleLike("%" + value + "%");
			} else if (name.equals("controlState")) {
				// controlState:active、suspend、error
				if (value.equals("active")) { // activity
					taskQueryAPI = taskQueryAPI.activeTask();
				} else if (value.equals("suspend")) {// suspended
					taskQueryAPI = taskQueryAPI.suspendedTask();
				} else if (value.equals("error")) {// errored
					taskQueryAPI = taskQueryAPI.erroredTask();
				}
			} else if (name.equals("taskState")) {
				// Integer.parseInt throws NumberFormatException when the value is not an integer.
				taskQueryAPI = taskQueryAPI.taskState(Integer.parseInt(value));
			} else if (name.equals("claimType")) {
				// claimType 1, 2 and 3 select department, role and team claims with no specific
				// target. Other values add no filter.
				if (value.equals(String.valueOf(1))) {
					taskQueryAPI = taskQueryAPI.claimToDepartment(null);
				} else if (value.equals(String.valueOf(2))) {
					taskQueryAPI = taskQueryAPI.claimToRole(null);
				} else if (value.equals(String.valueOf(3))) {
					taskQueryAPI = taskQueryAPI.claimToTeam(null);
				}
			} else if (name.equals("owner")) {
				String uid = SDK.getORGAPI().getUserId(value);
				taskQueryAPI = taskQueryAPI.owner(uid);
			} else if (name.equals("activityType")) { // 活动类型
				taskQueryAPI = taskQueryAPI.activityType(value);
			} else if (name.equals("target")) {
				String uid = SDK.getORGAPI().getUserId(value);
				taskQueryAPI = taskQueryAPI.target(uid);
			} else if (name.equals("iobd")) {
				taskQueryAPI = taskQueryAPI.IOBD(value);
			} else if (name.equals("ioc")) {
				taskQueryAPI = taskQueryAPI.IOC(value);
			} else if (name.equals("ior")) {
				taskQueryAPI = taskQueryAPI.IOR(value);
			} else if (name.equals("ios")) {
				taskQueryAPI = taskQueryAPI.IOS(value);
			} else if (name.equals("dateInterval")) { // 日期范围
				String interval = value;
				String[] intervals = interval.split("&");
				if (intervals != null && intervals.length != 0) {
					if (!("").equals(intervals[0])) {
						taskQueryAPI = taskQueryAPI.beginBefore(
								new Date(UtilDate.getTimes(intervals[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss")));
					}
					// split drops a trailing empty end date
					if (intervals.length > 1 && !("").equals(intervals[1])) {
						taskQueryAPI = taskQueryAPI.beginAfter(
								new Date(UtilDate.getTimes(intervals[1] + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
					}
				}
			}
		}

		// Unlike the other builders, there is no "root" branch here. An empty, "root" or
		// unrecognized requestType adds no process-group restriction.
		if ("BMApp".equals(requestType)) {// 根据应用的查询
			String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);// 根据应用ID获取应用下的流程组
			if (processGroupIds == null || processGroupIds.length == 0) {
				taskQueryAPI = (TaskQueryAPI) taskQueryAPI.addQuery("1 <> 1",null);
			} else {
				taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
			}
		} else if ("BMCategory".equals(requestType)) {// 根据流程分类查询
			Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId, param);
			String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
			if (processGroupIds == null || processGroupIds.length == 0) {
				taskQueryAPI = (TaskQueryAPI) taskQueryAPI.addQuery("1 <> 1",null);
			} else {
				taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
			}
		} else if ("BMPDGroup".equals(requestType)) {// 根据流程组的查询
			taskQueryAPI = taskQueryAPI.processGroupId(param);
		} else if ("BMPD".equals(requestType)) {// 根据流程的查询
			taskQueryAPI = taskQueryAPI.processDefId(param);
		} else if ("BMTask".equals(requestType)) {// 根据活动的查询
			taskQueryAPI = taskQueryAPI.activityDefId(param);
		}
		return taskQueryAPI;
	}
}
