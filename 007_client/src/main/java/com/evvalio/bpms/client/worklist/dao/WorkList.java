/*
 * Builds the task-center list data for one user and carries out the task and process actions
 * offered from it. getSearchData picks one of three queries by boxType: open tasks, completed
 * history tasks, or processes the user started. It narrows that query with security level, process
 * group, search fields and optional configured default conditions (injectQuery/addQuery), then
 * reads one page. Each row becomes a pair of the instance and a JSON object of display flags, and
 * a summary object with totals goes last in the returned array. The remaining methods wrap single
 * SDK calls for counts, undo, reminders, revocation and sub-process tasks.
 */
package com.evvalio.bpms.client.worklist.dao;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.worklist.model.WorklistUIConst;
import com.evvalio.bpms.client.worklist.util.TaskJsonPropPreFilter;
import com.evvalio.bpms.client.worklist.util.TaskJsonValueFilter;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.query.Query;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.framework.io.Exchange;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.APIErrorHander;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 流程任务中心Delegate<br>
 */
public class WorkList {
	private static final String TAB_TASK_ACTIVE = "todo";// 待办任务

	private static final String TAB_TASK_HISTORY = "history";// 已办任务
	private static final String TAB_PROCESS_START = "track";// 我的发起
	private static final String TAB_TASK_NOTICE_UNREAD = "unreadNotice"; // 未阅知会
	private static final String TAB_TASK_NOTICE = "notice"; // 全部知会
	private static final String TAB_TASK_DRAFT = "draft";// 草稿箱

	/**
	 * 查询列表数据：boxType 2 待办，5 已办，1 我的发起
	 * 
	 * @return 列表数据的JSON数组，最后一项为统计信息
	 */
	public String getSearchData(UserContext me, String appId, int start, int limit, String processGroupId, int boxType,
			String title, String owner, Date begin, Date end, String iobd, String ior, String ios, String ioc) {
		/*--!修复转义字符--*/
		String dbSupply=AWSServerConf.getDatabaseProvider();
		// Escapes LIKE wildcards in the search title for the configured database before it is
		// wrapped in %...%. title and the provider name must be non-null, or replace and
		// toLowerCase throw.
		if("oracle".toLowerCase().equals(dbSupply.toLowerCase())){
			title=title.replace("%", "/%");
		}else if("sqlserver".toLowerCase().equals(dbSupply.toLowerCase())){
			// "[" must be escaped before the other characters, otherwise the brackets added for %,
			// ^ and _ would be escaped again. Example: "5%_" becomes "5[%][_]", not "5[[]%][_]".
			title=title.replace("[", "[[]");
			title=title.replace("%", "[%]");
			title=title.replace("^", "[^]");
			title=title.replace("_", "[_]");
		}else if("mysql".toLowerCase().equals(dbSupply.toLowerCase())){
			title=title.replace("%", "[\\%]");
		}else if("db2".toLowerCase().equals(dbSupply.toLowerCase())){
			//db2 目前未检验,先不转义
		}
		// When false, each row gets a "newTitle" without the task name: the text after ")" for
		// open tasks, or the process title for history tasks.
		boolean titleHasTaskname = Boolean.parseBoolean(SDK.getAppAPI().getProperty("_bpm.portal", "taskTitle-isHasTaskname"));// 是否在标题中包含任务名
		List taskList = new ArrayList();
		JSONObject jo = new JSONObject();
		long sumData = 0L;// 总记录数
		long noReadTaskCount = 0L;// 未阅读任务
		// Counts history rows on this page that were dropped as repeats. It is shown to the user
		// and is not subtracted from sumData.
		int repeativeTaskCount = 0;// 重复过滤的已办任务数
		boolean displaySubProcessTask = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal",
				"displaySubProcessTask", false);// 是否显示子流程的待已办任务
		// Worked out once for every branch. An empty list means the group has no resolvable
		// sub-process groups, and the queries then fall back to the single processGroupId.
		List<String> subProcessList = getSubProcessGroupIds(appId, processGroupId);
		// boxType is compared with the WorklistUIConst numbers, not with the string constants
		// above. Any other value leaves the list empty and all totals at zero, but the summary
		// object is still returned.
		if (WorklistUIConst.TAB_TASK_ACTIVE == boxType) {// 待办
			TaskQueryAPI taskQuery = SDK.getTaskQueryAPI().target(me.getUID());
			// With high security on, tasks whose security level is not below the user's level are
			// excluded.
			if (HighSecurity.isON()) {
				UserModel userModel = me.getUserModel();
				taskQuery.lessThanSecurityLevel(userModel.getSecurityLevel());
			}
			if (displaySubProcessTask) {
				if (subProcessList.isEmpty()) {
					taskQuery.processGroupId(processGroupId);
				} else {
					taskQuery.processGroupIds(subProcessList);
				}
			} else {
				taskQuery.processGroupId(processGroupId);
			}
			// "".endsWith(x) is true only when x is empty, so an empty field adds no condition. A
			// null field would throw here.
			taskQuery = "".endsWith(title) ? taskQuery
					: taskQuery.titleLike(new StringBuilder("%").append(title).append("%").toString());
			taskQuery = "".endsWith(owner) ? taskQuery : taskQuery.owner(owner);
			taskQuery = "".endsWith(iobd) ? taskQuery : taskQuery.IOBD(iobd);
			taskQuery = "".endsWith(ior) ? taskQuery : taskQuery.IOR(ior);
			taskQuery = "".endsWith(ios) ? taskQuery : taskQuery.IOS(ios);
			taskQuery = "".endsWith(ioc) ? taskQuery : taskQuery.IOC(ioc);
			// The begin/end pair is applied only when begin is set. end is passed unchecked.
			taskQuery = begin == null ? taskQuery : taskQuery.beginAfter(end).beginBefore(begin);
			// 是过滤空业务数据的待办
			taskQuery.filterTrash(!SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoDeleteNoBoDataProcessInst", true));
			/*************************************************
			 * 是否显示可认领的任务，默认显示
			 *************************************************/
			boolean showClaim = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "todo-CLAIM-show", true);
			// Adds tasks the user could claim to the result. The setting is on by default.
			if (showClaim) {
				taskQuery = taskQuery.supportClaimTask(me.getUID());
			}

			boolean showSuspended = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "todo-SUSPEND-show", true);
			if (!showSuspended) {
				taskQuery = taskQuery.addQuery("CONTROLSTATE <> 'suspend'", null);
			}

			/*************************************************
			 * 注入任务默认查询条件 默认关闭状态。开发者要启用的就把
			 * _bpm.portal，isApplyDefaultQueryCondition配置属性设为true
			 *************************************************/
			injectQuery("_bpm.portal", taskQuery, TAB_TASK_ACTIVE);

			// Also lists tasks of users who delegated their work to this user.
			taskQuery = taskQuery.supportDelegateTask();// 支持被授权人办理授权人的待办

			// Newest first. start and limit select the page, and the total comes later from
			// count().
			List taskList1 = taskQuery.orderByBeginTime().desc().listPage(start, limit);

			taskList = new ArrayList();
			Map<String, ProcessDefinition> processDefinitions = new HashMap<String, ProcessDefinition>();
			int taskListSize = taskList1.size();
			for (int i = 0; i < taskListSize; i++) {
				ResponseObject response = ResponseObject.newOkResponse();
				TaskInstance taskInstance = (TaskInstance) taskList1.get(i);
				ProcessAPIManager.getInstance().getInstance(taskInstance.getProcessInstId());
				// 获取流程定义
				String processDefId = taskInstance.getProcessDefId();
				ProcessDefinition processDef = null;
				// Definitions are cached per call so that tasks of the same process look it up
				// once. A null lookup is not cached here, so a missing definition is looked up
				// again for each of its tasks.
				if (processDefinitions.containsKey(processDefId)) {
					processDef = processDefinitions.get(processDefId);
				} else {
					processDef = ProcessDefCache.getInstance().getModel(processDefId);
					if (processDef != null) {
						processDefinitions.put(processDefId, processDef);
					}
				}
				// 任务国际化
				String taskName = I18nRes.findValueByProcessTitle(me.getLanguage(), taskInstance.getTitle(),
						taskInstance.getProcessDefId());
				response.put("i18nTitle", taskName);
				String targetName = SDK.getORGAPI().getUserNames(taskInstance.getTarget());
				// A task can be removed only if its definition allows draft removal and canRemove
				// accepts the task. With no definition it is always false.
				boolean isDraftRemove = (processDef == null ? false
						: (processDef.isDraftRemove() && canRemove(taskInstance)));
				response.put("isDraftRemove", processDef == null ? false : isDraftRemove);// 待办任务是否删除
				response.put("targetName", targetName);// 待办人名称
				// Server time is sent so the page can compute elapsed times against the same
				// clock.
				response.put("currentTimeMillis", System.currentTimeMillis());
				response.put("newTitle", "");// 标题
				response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");// 流程配置的打开任务方式
				if (!titleHasTaskname) {// 标题是否含任务名
					String taskTitle = taskInstance.getTitle();
					// Drops everything up to the first ")". Example: "(Leave)Request A" gives
					// "Request A". With no ")", indexOf returns -1, +1 gives 0, and the whole
					// title is kept.
					String newTitle = taskTitle.substring(taskTitle.indexOf(")") + 1);
					response.put("newTitle", newTitle);
				}
				// The response is reparsed into a fastjson object so the serializer filters below
				// handle it like plain JSON.
				Object[] taskObject = { taskInstance, JSONObject.parse(response.toString()) };
				taskList.add(taskObject);
			}
			// The total is read before read(false) is added, so it counts all matching tasks. The
			// unread count then reuses the same conditions.
			sumData = taskQuery.count();
			noReadTaskCount = taskQuery.read(false).count();
		} else if (WorklistUIConst.TAB_TASK_HISTORY == boxType) {// 已办
			// Archive partitions come from the request's extObj parameter and may be null.
			String[] partition = getSADArchive();
			HistoryTaskQueryAPI historyTaskQueryAPI = SDK.getHistoryTaskQueryAPI().target(me.getUID())
					.controlState("complete");
			historyTaskQueryAPI.partition(partition);
			if (HighSecurity.isON()) {
				UserModel userModel = me.getUserModel();
				historyTaskQueryAPI.lessThanSecurityLevel(userModel.getSecurityLevel());
			}
			if (displaySubProcessTask) {
				if (subProcessList.isEmpty()) {
					historyTaskQueryAPI.processGroupId(processGroupId);
				} else {
					historyTaskQueryAPI.processGroupIds(subProcessList);
				}
			} else {
				historyTaskQueryAPI.processGroupId(processGroupId);
			}

			/*************************************************
			 * 注入任务默认查询条件 默认关闭状态。开发者要启用的就把
			 * _bpm.portal，isApplyDefaultQueryCondition配置属性设为true
			 *************************************************/
			injectQuery("_bpm.portal", historyTaskQueryAPI, TAB_TASK_HISTORY);

			historyTaskQueryAPI = "".endsWith(title) ? historyTaskQueryAPI
					: historyTaskQueryAPI.titleLike(new StringBuilder("%").append(title).append("%").toString());
			historyTaskQueryAPI = "".endsWith(owner) ? historyTaskQueryAPI : historyTaskQueryAPI.owner(owner);
			historyTaskQueryAPI = begin == null ? historyTaskQueryAPI
					: historyTaskQueryAPI.beginAfter(end).beginBefore(begin);

			historyTaskQueryAPI = "".endsWith(iobd) ? historyTaskQueryAPI : historyTaskQueryAPI.IOBD(iobd);
			historyTaskQueryAPI = "".endsWith(ior) ? historyTaskQueryAPI : historyTaskQueryAPI.IOR(ior);
			historyTaskQueryAPI = "".endsWith(ios) ? historyTaskQueryAPI : historyTaskQueryAPI.IOS(ios);
			historyTaskQueryAPI = "".endsWith(ioc) ? historyTaskQueryAPI : historyTaskQueryAPI.IOC(ioc);
			List taskList1 = historyTaskQueryAPI.orderByEndTime().desc().listPage(start, limit);
			taskList = new ArrayList();
			Map<String, ProcessDefinition> processDefinitions = new HashMap<String, ProcessDefinition>();
			int taskListSize = taskList1.size();
			// Holds the latest begin time per dedupe key. Repeats are found only within the
			// current page.
			Map<String, Timestamp> repeativeTaskMap = new HashMap<String, Timestamp>();
			for (int i = 0; i < taskListSize; i++) {
				ResponseObject response = ResponseObject.newOkResponse();
				HistoryTaskInstance taskInstance = (HistoryTaskInstance) taskList1.get(i);

				// Read on every row. A value of "true" selects the stricter per-activity key in
				// the else branch.
				String isHideRepetitiveHistoryTaskOfTask = SDK.getAppAPI().getProperty("_bpm.portal",
						"isHideRepetitiveHistoryTask");
				// Without per-activity dedupe, the per-process setting may still merge rows by
				// process and target.
				if (UtilString.isEmpty(isHideRepetitiveHistoryTaskOfTask)
						|| !isHideRepetitiveHistoryTaskOfTask.equals("true")) {
					String isHideRepetitiveHistoryTaskOfProcess = SDK.getAppAPI().getProperty("_bpm.portal",
							"isHideRepetitiveHistoryTaskOfProcess");
					if (!UtilString.isEmpty(isHideRepetitiveHistoryTaskOfProcess)
							&& isHideRepetitiveHistoryTaskOfProcess.equals("true")) {
						// Example key "P1#u1": a second history task of process P1 for user u1 on
						// this page is skipped and counted.
						String key = new StringBuilder(String.valueOf(taskInstance.getProcessInstId())).append("#")
								.append(taskInstance.getTarget()).toString();
						if (repeativeTaskMap.containsKey(key)) {
							Timestamp beginTime = repeativeTaskMap.get(key);
							// Keeps the later of the two begin times in the map. The row itself is
							// still skipped.
							if (beginTime.compareTo(taskInstance.getBeginTime()) < 0)
								repeativeTaskMap.put(key, taskInstance.getBeginTime());
							repeativeTaskCount++;
							continue;
						}
						repeativeTaskMap.put(key, taskInstance.getBeginTime());
					}
				} else {
					// Key is process#activity#target, so repeated passes through the same step by
					// the same user collapse to the first row on the page, which is the latest
					// ended because of the sort order.
					String key = new StringBuilder(String.valueOf(taskInstance.getProcessInstId())).append("#")
							.append(taskInstance.getActivityDefId()).append("#").append(taskInstance.getTarget())
							.toString();
					if (repeativeTaskMap.containsKey(key)) {
						Timestamp beginTime = repeativeTaskMap.get(key);
						if (beginTime.compareTo(taskInstance.getBeginTime()) < 0)
							repeativeTaskMap.put(key, taskInstance.getBeginTime());
						repeativeTaskCount++;
						continue;
					}
					repeativeTaskMap.put(key, taskInstance.getBeginTime());
				}
				String processDefId = taskInstance.getProcessDefId();
				ProcessDefinition processDef = null;
				if (processDefinitions.containsKey(processDefId)) {
					processDef = processDefinitions.get(processDefId);
				} else {
					processDef = ProcessDefCache.getInstance().getModel(processDefId);
					processDefinitions.put(processDefId, processDef);
				}
				String targetName = SDK.getORGAPI().getUserNames(taskInstance.getTarget());
				String delegateUserName = SDK.getORGAPI().getUserNames(taskInstance.getDelegateUser());
				/*************************************************
				 * 是否可取消任务
				 *************************************************/
				response.put("targetName", targetName).put("delegateUserName", delegateUserName)
						.put("isCancelTask",
								(processDef != null && processDef.isCancelTask() && taskInstance.isUndo()));
				response.put("newTitle", "");// 标题
				response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");
				// Here the track link is allowed when the definition is missing. The
				// started-processes branch denies it in that case.
				response.put("isTrack", (processDef == null || !processDef.getTrackDiagramType().equals("-1")));
				if (!titleHasTaskname) {
					ProcessInstance processInstance = null;
					// Created fresh for each row, so every row runs its own detailById lookup.
					Map<String, ProcessInstance> processInstances = new HashMap();
					if (processInstances.containsKey(taskInstance.getProcessInstId())) {
						processInstance = processInstances.get(taskInstance.getProcessInstId());
					} else {
						processInstance = SDK.getProcessQueryAPI().detailById(taskInstance.getProcessInstId());
						processInstances.put(taskInstance.getProcessInstId(), processInstance);
					}
					if (processInstance != null)
						response.put("newTitle", processInstance.getTitle());
				}
				Object[] taskObject = { taskInstance, JSONObject.parse(response.toString()) };
				taskList.add(taskObject);
			}
			sumData = historyTaskQueryAPI.count();
			// History tasks have no unread state.
			noReadTaskCount = 0L;
		} else if (WorklistUIConst.TAB_PROCESS_START == boxType) {// 流程发起
			// 判断是否有短信模块
			String flag = AWSServerConf.getProperty("sms");
			// The SMS reminder is offered only when the sms flag is true and an adapter class is
			// configured.
			boolean isHaveSms = Boolean.valueOf(flag).booleanValue();
			String smsClass = AWSServerConf.getProperty("sms.adapter");
			if (isHaveSms && (smsClass != null && !"".equals(smsClass)))
				jo.put("isHaveSMS", Boolean.valueOf(true));
			else {
				jo.put("isHaveSMS", Boolean.valueOf(false));
			}
			// ISPROCESS = 1 restricts the list to process instances created by this user in the
			// group.
			ProcessQueryAPI processQueryAPI = SDK.getProcessQueryAPI().processGroupId(processGroupId)
					.createBy(me.getUID()).addQuery("ISPROCESS =", Integer.valueOf(1));
			String[] partition = getSADArchive();
			processQueryAPI.partition(partition);
			if (HighSecurity.isON()) {
				UserModel userModel = me.getUserModel();
				processQueryAPI.lessThanSecurityLevel(userModel.getSecurityLevel());
			}

			// 屏蔽子流程
			if (AWSServerConf.isOracle() && !(AWSServerConf.isDM())) {
				// Oracle stores empty strings as NULL, so top-level processes are matched with IS
				// NULL there and with an empty string elsewhere, including DM.
				processQueryAPI.addQuery("PARENTPROCESSINSTID IS NULL", null);
			} else {
				processQueryAPI.addQuery("PARENTPROCESSINSTID=''", null);
			}

			/*************************************************
			 * 注入任务默认查询条件 注意：默认关闭状态。开发者要启用的把
			 * _bpm.portal，isApplyDefaultQueryCondition配置项为true
			 *************************************************/
			injectQuery("_bpm.portal", processQueryAPI, TAB_PROCESS_START);

			// Title and date filters use the process title and creation time instead of task
			// fields.
			processQueryAPI = "".endsWith(title) ? processQueryAPI
					: processQueryAPI.titleLike(new StringBuilder("%").append(title).append("%").toString());

			// The date filter works on creation time, with begin and end paired as in the task
			// branches.
			processQueryAPI = begin == null ? processQueryAPI : processQueryAPI.createdAfter(end).createdBefore(begin);

			processQueryAPI = "".endsWith(iobd) ? processQueryAPI : processQueryAPI.IOBD(iobd);
			processQueryAPI = "".endsWith(ior) ? processQueryAPI : processQueryAPI.IOR(ior);
			processQueryAPI = "".endsWith(ios) ? processQueryAPI : processQueryAPI.IOS(ios);
			processQueryAPI = "".endsWith(ioc) ? processQueryAPI : processQueryAPI.IOC(ioc);
			List<ProcessInstance> processList1 = (processQueryAPI.orderByCreateTime().desc())
					.listPage(start, limit);
			taskList = new ArrayList();
			int taskListSize = processList1.size();
			/*************************************************
			 * 是否校验发起人撤销流程的权限，默认不开启
			 *************************************************/
			String isValidateTaskCancel = SDK.getAppAPI().getProperty("_bpm.portal", "isValidateTaskCancel");
			// The result is sorted by creation time, newest first.
			for (int i = 0; i < taskListSize; i++) {
				ResponseObject response = ResponseObject.newOkResponse();
				ProcessInstance processInstance = processList1.get(i);
				ProcessDefinition processDef = ProcessDefCache.getInstance()
						.getModel(processInstance.getProcessDefId());
				String firstTaskIdOfProcess = "";
				boolean cancelFlag = false;// 是否可撤销流程

				// Revocation is offered only for running processes whose definition allows cancel.
				if (processDef != null && processDef.isCancelProcess() && !(processInstance.isEnd())) {
					cancelFlag = true;
				}

				// When validation is on, the start task's parent id is read with one SQL query per
				// row, and revocation is turned off if that id equals the fixed constant.
				if ("true".equals(isValidateTaskCancel)) {
					String startTaskInstId = processInstance.getStartTaskInstId();
					String parentTaskInstId = DBSql.getString(
							"SELECT PARENTTASKINSTID FROM wfc_task WHERE ID=?", new Object[] { startTaskInstId });
					if ("00000000-0000-0000-0000-000000000000".equals(parentTaskInstId)) {
						cancelFlag = false;
					}
				}
				// taskId is always empty here. shortProcess marks definitions that have no user
				// task.
				response.put("revocation", cancelFlag).put("taskId", firstTaskIdOfProcess)
						.put("shortProcess", isShortProcess(processInstance));
				// Without a definition, the process cannot be tracked.
				response.put("isTrack", (processDef != null) && (!(processDef.getTrackDiagramType().equals("-1"))));
				response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");
				Object[] processObjects = { processInstance, JSONObject.parse(response.toString()) };
				taskList.add(processObjects);
			}
			sumData = processQueryAPI.count();
		}
		// The summary keys are the same in every branch. The values not set by a branch stay at
		// zero.
		jo.put("sumData", Long.valueOf(sumData));
		jo.put("noReadTaskCount", Long.valueOf(noReadTaskCount));
		jo.put("user", me.getUID());
		jo.put("repeativeTaskCount", Integer.valueOf(repeativeTaskCount));
		jo.put("trackOpenStyle", SDK.getAppAPI().getProperty("_bpm.portal", "trackOpenStyle"));
		jo.put("repeativeTaskCountText", I18nRes.findValue("_bpm.portal", me.getLanguage(), "numRowFilteredI18N",
				new StringBuilder().append(repeativeTaskCount).toString()));
		// Both filters shape every serialized instance and flag object in the same way as
		// getSubTaskInstanceByParentProcessInst does.
		SerializeFilter[] filter = { new TaskJsonValueFilter(), new TaskJsonPropPreFilter() };
		String jsonArrayStr = JSONArray.toJSONString(taskList, filter, new SerializerFeature[0]);
		JSONArray jsonArray = JSONArray.parseArray(jsonArrayStr);
		// The summary is appended after the rows, so clients read the page rows first and the
		// totals from the last element.
		jsonArray.add(jo);
		return jsonArray.toString();
	}

	/**
	 * Collects the process group ids of sub-processes started from call activities of the group's
	 * definitions. The same id may appear more than once.
	 */
	private List<String> getSubProcessGroupIds(String appId, String processGroupId) {
		List<String> subProcessList = new ArrayList();
		// Only call activities whose extension names a subProcessDefId with a cached definition
		// add a group.
		List<ProcessDefinition> list = ProcessDefCache.getInstance().getListOfGroupId(appId, processGroupId);
		for (ProcessDefinition processDefinition : list) {
			List<ActivityModel> activityModels = processDefinition.getTaskList();
			for (ActivityModel activityModel : activityModels) {
				if (activityModel instanceof CallActivityModel) {
					CallActivityModel cam = (CallActivityModel) activityModel;
					JSONObject extension = cam.getExtension();
					if (extension.containsKey("subProcessDefId")) {
						String processDefId = extension.getString("subProcessDefId");
						ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
						if (model != null) {
							subProcessList.add(model.getProcessGroupId());
						}
					}
				}
			}
		}
		// The parent group is added only when at least one sub-process group was found, so the
		// query still covers the group's own tasks. An empty list stays empty.
		if ((subProcessList.size() > 0) && (!(subProcessList.contains(processGroupId)))) {
			subProcessList.add(processGroupId);
		}
		return subProcessList;
	}

	/**
	 * Counts unread open tasks for the user in one group, including claimable and delegated tasks.
	 */
	public Long getNoreadTaskCount(UserContext me, String processGroupId) {
		return SDK.getTaskQueryAPI().processGroupId(processGroupId).target(me.getUID()).supportClaimTask(me.getUID())
				.supportDelegateTask().read(false).count();
	}

	/**
	 * Counts open tasks using the title, owner and date filters of getSearchData, without
	 * escaping, security or sub-process handling.
	 */
	public Long getTaskTotalCount(UserContext me, String processGroupId, String title, String owner, Date begin,
			Date end) {
		TaskQueryAPI task = SDK.getTaskQueryAPI().processGroupId(processGroupId).target(me.getUID());
		task = "".endsWith(title) ? task : task.titleLike(new StringBuilder("%").append(title).append("%").toString());
		task = "".endsWith(owner) ? task : task.owner(owner);
		// The date filter is applied only when begin is non-null, with the same end/begin pairing
		// as the list query.
		task = begin == null ? task : task.beginAfter(end).beginBefore(begin);
		task = task.supportClaimTask(me.getUID()).supportDelegateTask();
		return task.count();
	}

	/**
	 * A null process instance allows removal. Otherwise taskInstance must be non-null, because its
	 * activity id is read.
	 */
	public static boolean canRemove(ProcessInstance processInstance, TaskInstance taskInstance) {
		if (processInstance == null) {
			return true;
		}
		// A task at the process's start activity can always be removed. Otherwise the parent-id
		// check decides.
		if (processInstance.getStartActivityId().equals(taskInstance.getActivityDefId())) {
			return true;
		}
		return canRemove(taskInstance);
	}

	/**
	 * Only a task whose parent task id equals the fixed constant can be removed. Null gives false,
	 * and a null parent id would throw.
	 */
	public static boolean canRemove(TaskInstance taskInstance) {
		if (taskInstance == null) {
			return false;
		}
		if (!(taskInstance.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000"))) {
			return false;
		}
		return true;
	}

	/**
	 * Undoes the task as the current user. An SDK failure is rethrown as the exception
	 * APIErrorHander builds from it.
	 */
	public TaskInstance undoTask(UserContext me, String taskInstId, String undoReason) throws AWSAPIException {
		TaskInstance taskInstance = null;
		try {
			taskInstance = SDK.getTaskAPI().undoTask(taskInstId, me.getUID(), undoReason);
		} catch (AWSAPIException e) {
			throw APIErrorHander.causeThrowable(e);
		}
		return taskInstance;
	}

	/**
	 * Only "email" sends a reminder. "sms" and any other type do nothing.
	 */
	public boolean remindersTask(UserContext me, String processInstId, String type) {
		if ("email".equals(type)) {
			SDK.getProcessAPI().remindMailById(me.getUID(), processInstId);
		} else if ("sms".equals(type)) {
			// 短信催办未实现
		}
		// The result is true whatever type was given.
		return true;
	}

	/**
	 * Restarts the process with the given reason. The result is true only when a task instance
	 * comes back, and SDK failures are rethrown as in undoTask.
	 */
	public boolean revocationProcess(UserContext me, String processInstId, String revocationReason) {
		TaskInstance taskInstance = null;
		try {
			taskInstance = SDK.getProcessAPI().restartById(processInstId, revocationReason);
		} catch (AWSAPIException e) {
			throw APIErrorHander.causeThrowable(e);
		}
		if (taskInstance != null)
			return true;
		return false;
	}

	/**
	 * Reads the archive partitions selected on the page from the current request.
	 */
	public static String[] getSADArchive() {
		RequestContext rc = DispatcherRequest.getContext();
		if (rc != null) {
			Exchange ex = rc.getExchange();
			if (ex != null) {
				// extObj must be a JSON object, because parseObject is applied to it directly.
				String ext = ex.getParameters().get("extObj");
				if (!(UtilString.isEmpty(ext))) {
					String p = JSONObject.parseObject(ext).getString("archives");
					// The archives value may be absent. What toPartition returns then depends on
					// SADUtil.
					return SADUtil.toPartition(p);
				}
			}
		}
		// With no request context, exchange or extObj, the result is null and the history and
		// process queries get a null partition.
		return null;
	}

	/**
	 * True only when the definition is cached and none of its activities is a user task. A missing
	 * definition gives false.
	 */
	private boolean isShortProcess(ProcessInstance processInst) {
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (processDefModel != null) {
			List<ActivityModel> activityModels = processDefModel.getTaskList();
			for (ActivityModel activityModel : activityModels) {
				if (activityModel instanceof UserTaskModel) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Gathers the target user's open tasks from every direct child process of the parent instance,
	 * issuing one query per child.
	 */
	public JSONArray getSubTaskInstanceByParentProcessInst(String parentProcessInstId, String target) {
		List<TaskInstance> taskAll = new ArrayList();
		List<ProcessInstance> list = SDK.getProcessQueryAPI().parentProcessInstId(parentProcessInstId).list();
		for (ProcessInstance processInstance : list) {
			List<TaskInstance> taskList = SDK.getTaskQueryAPI().processInstId(processInstance.getId()).target(target)
					.list();
			taskAll.addAll(taskList);
		}
		// Serialized and reparsed so the result matches the row format that getSearchData
		// produces.
		SerializeFilter[] filter = { new TaskJsonValueFilter(), new TaskJsonPropPreFilter() };
		String jsonArrayStr = JSONArray.toJSONString(taskAll, filter, new SerializerFeature[0]);
		return JSONArray.parseArray(jsonArrayStr);
	}

	/**
	 * Adds configured default conditions to a query, only when the app property
	 * isApplyDefaultQueryCondition is true.
	 */
	public static void injectQuery(String appId, Query query, String boxType) {
		boolean isApplyDefaultQueryCondition = SDK.getAppAPI().getPropertyBooleanValue(appId,
				"isApplyDefaultQueryCondition", false);
		// The setting is off by default, and then the query is left unchanged.
		if (!(isApplyDefaultQueryCondition)) {
			return;
		}

		// Only these three query types get conditions. Any other Query is left as it is.
		if ((query instanceof TaskQueryAPI)) {
			addQuery(appId, query, boxType);
		} else if ((query instanceof HistoryTaskQueryAPI)) {
			addQuery(appId, query, boxType);
		} else if ((query instanceof ProcessQueryAPI)) {
			addQuery(appId, query, boxType);
		}
	}

	private static void addQuery(String appId, Query query, String boxType) {
		String condition = SDK.getAppAPI().getProperty(appId,
				new StringBuilder(String.valueOf(boxType)).append("-DefaultQueryCondition").toString());
		// A missing or empty property adds nothing.
		if (UtilString.isNotEmpty(condition)) {
			try {
				JSONArray objects = UtilSerialize.parseArray(condition);
				for (Iterator it = objects.iterator(); it.hasNext();) {
					Object obj = it.next();
					JSONObject object = (JSONObject) obj;
					String enable = object.getString("enable");
					// An entry without an enable value is enabled by default.
					if (UtilString.isEmpty(enable)) {
						enable = "true";
					}
					// enable is evaluated as an @-script for the current user, and the condition
					// is added only if the result is "true" in any letter case.
					enable = SDK.getRuleAPI().executeAtScript(enable, DispatcherRequest.getUserContext());
					if (enable.equalsIgnoreCase("true")) {
						String compare = object.getString("compare");
						// Date values are parsed to a timestamp. Example: fieldName "F", compare
						// ">=" gives the condition "F >=" with the parsed time.
						if ("date".equals(object.getString("type"))) {
							query.addQuery(new StringBuilder(String.valueOf(object.getString("fieldName"))).append(" ")
									.append(object.getString("compare")).toString(),
									UtilDate.parseTsFromDateTime(object.getString("value")));
						} else if ("%".equals(compare)) {
							// The compare value "%" becomes a contains match. Example: value "ab"
							// gives "F like" with "%ab%".
							query.addQuery(
									new StringBuilder(String.valueOf(object.getString("fieldName")))
											.append(" like ").toString(),
									new StringBuilder("%").append(object.getString("value")).append("%").toString());
						} else {
							// Any other operator is used as written. An empty value is passed as
							// null. If any entry fails, the remaining entries are skipped without
							// notice, and conditions already added stay on the query.
							query.addQuery(new StringBuilder(String.valueOf(object.getString("fieldName"))).append(" ")
									.append(object.getString("compare")).toString(),
									UtilString.isNotEmpty(object.getString("value")) ? object.getString("value")
											: null);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
}
