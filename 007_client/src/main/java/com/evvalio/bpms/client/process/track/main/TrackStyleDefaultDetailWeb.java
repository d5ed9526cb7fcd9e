/*
 * Renders the detail panel of a process-tracking view for one node, plus a hover popup for single
 * tasks and a page of predicted participants. getUserTaskTrackInfo loads the process instance and
 * its definition, then calls initTaskDatas to cache every task (history tasks in msh, active tasks
 * in msc), the sibling groups of the node and the recorded transitions. It then fills a list of
 * rows, each mapping "left", "center" and "right" to a DetailTrackNodeModel. User-task rows come
 * from getTaskHistoryInfo, getTaskInfo and the TaskMID records, and call-activity rows come from
 * sub-process instances. setMacroLibrariesStr flattens the rows into three column strings, which
 * are merged into an HTML template. The popup path runs its own task query to build the adhoc and
 * circulation trees.
 */
package com.evvalio.bpms.client.process.track.main;

import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.core.helper.SubProcessInstanceUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.BusinessRuleTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CompensateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ManualTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.ReceiveTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SendTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskMIDModel;
import com.evvalio.bpms.bpmn.engine.model.run.TransitionInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.process.track.main.model.DetailTrackNodeModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.internal.HistoryTaskQueryAPIImpl;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every cache field belongs to one process instance. msh, msc, groupMap and the transition maps
 * are only ever added to, so each tracked process needs a fresh object. Reusing an object would
 * mix in tasks from the earlier process.
 */
public class TrackStyleDefaultDetailWeb extends ActionWeb {
	public TrackStyleDefaultDetailWeb(UserContext me) {
		super(me);
	}

// 节点名称
	private static final String NODE_NAME = "nodeName";
// 执行人节点内容
	private static final String NODES = "nodes";
// 历史任务实例
	private Map<String, HistoryTaskInstance> msh = new LinkedHashMap<String, HistoryTaskInstance>();

// 待办任务实例
	private Map<String, TaskInstance> msc = new LinkedHashMap<String, TaskInstance>();

	/**
	 * Filled only for the tracked node. It maps a parent task id to the ids of its child tasks at
	 * that node, with history ids first (by end time) and active ids after them (by begin time).
	 * getTaskHistoryInfo and getTaskInfo use a task's position in its list to tell the first and
	 * last member of a sibling group. Example: parent P with history children h1, h2 and active
	 * child a1 gives P→[h1, h2, a1], so a1 is the last member and h1 the first.
	 */
	private Map<String, List<String>> groupMap = new LinkedHashMap<String, List<String>>();

// 左侧列内容
	private static final String FIRSTINFO = "firstInfo";
// 中间列内容
	private static final String SECONDINFO = "secondInfo";
// 右侧列内容
	private static final String THIRDINFO = "thirdInfo";

// 会签任务
	List<TaskMIDModel> taskMidList = null;
// 网关模型 <GatewayModel,nodeIdList>
	private Map<String, List<String>> getewaysDatas;

// 流程实例ID
	private String processInstId = null;
// 流程
	private ProcessInstance processInstance = null;
// 评论列表
	private List<TaskCommentModel> taskCommentModelList = null;
	/**
	 * The recorded transitions of the instance. initTaskDatas loads them from the history
	 * transition store when the process has ended and from the running store otherwise. findIsEnd
	 * and excuteNoTargetUser scan this list to see whether a node led into an end event.
	 */
	List<TransitionInstanceModel> tasksTransition = null;

	/**
	 * Transitions grouped by source node id. Each list keeps the order of tasksTransition.
	 */
	Map<String, List<TransitionInstanceModel>> forwardTransition = new HashMap<String, List<TransitionInstanceModel>>();
	/**
	 * The same transitions grouped by target node id.
	 */
	Map<String, List<TransitionInstanceModel>> reverseTransition = new HashMap<String, List<TransitionInstanceModel>>();

	// 父流程的所有历史节点
	private List<HistoryTaskInstance> parentAllTaskList = null;
	// 父流程
	private ProcessInstance parentProcessInstance = null;

	/**
	 * Entry point for the detail panel, and type selects its content. "userTask" builds the
	 * assignee rows and, when the definition enables track forms, adds a button that opens the
	 * form of a task at this node. "callActivityCallingProcess" lists the sub-processes started
	 * from this node. Any other type leaves the three columns empty and the column headers blank.
	 */
	public String getUserTaskTrackInfo(String processInstId, String activityDefId, String type) {
		StringBuilder form = new StringBuilder();
		// processInstId and processInstance are stored first. initTaskDatas, getTaskMIDs and
		// getCommentModelList read these fields instead of taking parameters.
		this.processInstId = processInstId;
		// One entry per rendered row. Each map holds at most the keys "left", "center" and
		// "right", and a missing key is rendered as an empty cell.
		List<Map<String, DetailTrackNodeModel>> listDetail = new ArrayList<Map<String, DetailTrackNodeModel>>();
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		this.processInstance = processInst;
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// findProcessNode is used so that the lookup also works for call activities. The private
		// user-task overload later looks the same id up in getTasks() and casts the result to
		// UserTaskModel.
		ProcessNode userTaskModel = processDef.findProcessNode(activityDefId);
		// Must run before either branch below. It fills msh, msc, groupMap and tasksTransition,
		// and every later lookup scans these.
		initTaskDatas(processInst, userTaskModel);
		// Column headers for the template. For user tasks they label where a task came from and
		// where it went; for sub-processes they label the received time and the state.
		String com = "";
		String go = "";
		if (type.equals("userTask")) {// 用户任务
			com = I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "来自");
			go = I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "去向");
			// Calls the private overload, which fills listDetail with the history rows, active
			// rows and multi-instance rows of this node.
			getUserTaskTrackInfo(activityDefId, listDetail);

			if (processDef.isTrackForm()) {
				// History tasks of the node, with the tasks in "delete" state first. Element 0
				// supplies the task id that the form button opens.
				List<HistoryTaskInstance> taskHistory = getTaskInstanceHistoryModelByActivityId(activityDefId);
				List<TaskInstance> taskList;
				if (taskHistory.size() > 0) {
					String taskId = taskHistory.get(0).getId();
					// The button's onclick calls parent.openForm with the instance id, node id and
					// task id. It then returns false so the button's default action does not run.
					form.append(
							"<button style=\"button\" id=\"showInfo\" class=\"button\"  onclick=\"parent.openForm(frmMain,'")
							.append(processInstId).append("','").append(activityDefId).append("','").append(taskId)
							.append("');return false;\">")
							.append(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "查看数据"))
							.append("</button>");
				} else {
					// Only when the node has no history task does the button fall back to the
					// first active task, which is the earliest by begin time. With neither kind of
					// task, no button is rendered.
					taskList = getTaskInstanceByActivityId(activityDefId);

					if (taskList.size() > 0) {
						String taskId = taskList.get(0).getId();
						form.append(
								"<button type=\"button\" id=\"showInfo\" class=\"button\"  onclick=\"parent.openForm(frmMain,'")
								.append(processInstId).append("','").append(activityDefId).append("','").append(taskId)
								.append("');return false;\">")
								.append(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "查看数据"))
								.append("</button>");
					}
				}
			}
		} else if (type.equals("callActivityCallingProcess")) {// 子流程
			com = I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "接收时间");
			go = I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "状态");
			// The rows come only from sub-process instances whose profile id equals this node's
			// id.
			getCallActivityTrackInfo(processInstId, activityDefId, listDetail);
		}

		// The column HTML, the headers, the node name and the form button become template
		// variables. "sid" carries the session flag that ActionWeb provides.
		Map<String, Object> macroLibraries = new HashMap<>();
		setMacroLibrariesStr(listDetail, macroLibraries);
		macroLibraries.put("form", form.toString());
		macroLibraries.put("com", com);
		macroLibraries.put("go", go);
		macroLibraries.put(NODE_NAME, userTaskModel.getName());
		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.track.style.default.detail.htm",
				macroLibraries);
	}

	/**
	 * Turns the row list into three parallel HTML strings, one per column. Every row appends
	 * exactly one fragment to each column: the node's toString for that column, or
	 * DetailTrackNodeModel.getNullNode when the key is missing. The nth fragment in each column
	 * therefore belongs to the same row. Example: rows [{left, center}, {center, right}] give left
	 * = [node, null], center = [node, node] and right = [null, node].
	 */
	private void setMacroLibrariesStr(List<Map<String, DetailTrackNodeModel>> listDetail,
			Map<String, Object> macroLibraries) {
		StringBuilder left = new StringBuilder();
		StringBuilder center = new StringBuilder();
		StringBuilder right = new StringBuilder();
		for (Map<String, DetailTrackNodeModel> d : listDetail) {
			if (d.get("left") != null) {
				left.append(d.get("left").toString("left"));
			} else {
				left.append(DetailTrackNodeModel.getNullNode("left"));
			}
			if (d.get("center") != null) {
				center.append(d.get("center").toString("center"));
			} else {
				center.append(DetailTrackNodeModel.getNullNode("center"));
			}
			if (d.get("right") != null) {
				right.append(d.get("right").toString("right"));
			} else {
				right.append(DetailTrackNodeModel.getNullNode("right"));
			}
		}
		macroLibraries.put(FIRSTINFO, left);
		macroLibraries.put(SECONDINFO, center);
		macroLibraries.put(THIRDINFO, right);
	}

	/**
	 * 用户任务悬停查看
	 */
	public String getUserTaskPopboxInfo(String processInstId, String activityDefId, String targetUser,
			String taskInstId) {
		// Builds the hover popup for one task. It contains the adhoc (state 11) tree under the
		// task and every circulation (state 2) chain under the task and under its adhoc tasks. The
		// result is an OK ResponseObject whose "message" is the combined HTML. This path queries
		// tasks directly and does not use the msh and msc caches.
		ResponseObject json = ResponseObject.newOkResponse();
		// The hovered task is read from the active task store, and its id and assignee form the
		// root of the adhoc tree.
		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		List<TaskInstance> listAll = new ArrayList<>();
		List<HistoryTaskInstance> historyListAll = new ArrayList<>();

		// The query spans both the current and the history task tables and is narrowed to this
		// instance and node. The raw SQL condition keeps only state 11 and state 2 tasks.
		HistoryTaskQueryAPIImpl taskListQuery = (HistoryTaskQueryAPIImpl) SDK.getHistoryTaskQueryAPI().supportUnion()
				.processInstId(processInstId).activityDefId(activityDefId);
		List<HistoryTaskInstance> taskList = (taskListQuery
				.addQuery(" (TASKSTATE = 11 OR TASKSTATE = 2)", null)).list();
		// isHistoryTask splits the union result. Finished rows go to historyListAll, and the rest
		// go to listAll while still typed as HistoryTaskInstance.
		for (HistoryTaskInstance t : taskList) {
			if (t.isHistoryTask()) {
				historyListAll.add(t);
			} else {
				listAll.add(t);
			}
		}

		// 该节点所有的会签任务
		List<TaskInstance> list = new ArrayList<>();
		List<HistoryTaskInstance> historyList = new ArrayList<>();
		// Only state 11 tasks feed the adhoc tree. The state 2 tasks stay in listAll and
		// historyListAll for the circulation search.
		for (TaskInstance t : listAll) {
			if (t.getState() == 11) {
				list.add(t);
			}
		}
		for (HistoryTaskInstance t : historyListAll) {
			if (t.getState() == 11) {
				historyList.add(t);
			}
		}
		// Returns an empty string when the node has no state 11 task at all, active or finished.
		String adhoc = getUserTaskPopboxInfoAdHocList(taskInst, list, historyList);
		StringBuilder circulateStr = new StringBuilder();
		// Circulation chains are collected first under the hovered task and then under every adhoc
		// task, so copies sent on by adhoc participants also appear. Each call appends at most one
		// block to circulateStr.
		getUserTaskTrackInfoCCList(processInstId, taskInst.getId(), circulateStr, listAll, historyListAll);
		for (TaskInstance t : list) {
			getUserTaskTrackInfoCCList(processInstId, t.getId(), circulateStr, listAll, historyListAll);
		}

		for (HistoryTaskInstance t : historyList) {
			getUserTaskTrackInfoCCList(processInstId, t.getId(), circulateStr, listAll, historyListAll);
		}
		// TrackStyleDefaultHelper combines the adhoc table and the circulation blocks into the
		// popup text.
		String title = TrackStyleDefaultHelper.getInstance().getTitle(adhoc, circulateStr.toString());
		json.put("message", title);
		return json.toString();
	}

	/**
	 * 获取子流程实例跟踪数据
	 * 
	 * @param processInstId
	 * @param activityDefId
	 * @param listDetail
	 */
	public void getCallActivityTrackInfo(String processInstId, String activityDefId,
			List<Map<String, DetailTrackNodeModel>> listDetail) {
		// Both values are declared outside the loop. endTime is read only when isComp is true, and
		// isComp becomes true only after endTime has been set for the current sub-process, so no
		// stale value is shown.
		String beginTime = "";
		String endTime = "";
		ProcessDefinition mainProcessDef = ProcessDefCache.getInstance().getModel(processInstance.getProcessDefId());
		// Lists every sub-process whose parent is this instance, newest first. When the SAD API
		// returns a non-empty partition id, the query is restricted to that partition.
		ProcessQueryAPI api = SDK.getProcessQueryAPI().parentProcessInstId(processInstId);
		String pt = SDK.getSADAPI().queryPartitionIdByProcessInstId(processInstId);
		if (!UtilString.isEmpty(pt)) {
			api.partition(pt);
		}

		// Sub-processes of every node are returned here, and the loop keeps only those started
		// from activityDefId.
		List<ProcessInstance> subProcessInstances = api.orderByCreateTime().desc().list();
		// Any exception ends the loop and prints its stack trace. The rows already added stay in
		// listDetail and are rendered.
		try {
			for (ProcessInstance subProcessInstance : subProcessInstances) {
				// isComp marks a finished sub-process, meaning it has an end time, and selects
				// what the right column shows.
				boolean isComp = false;
				// 该子流程不是从此节点启动的，跳过
				if (!activityDefId.equals(subProcessInstance.getProcessProfileId())) {
					continue;
				}

				ProcessDefinition processDef = ProcessDefCache.getInstance()
						.getModel(subProcessInstance.getProcessDefId());
				DetailTrackNodeModel dtnmCenter = new DetailTrackNodeModel(getContext());
				String owner = "";
				// The owner in the center is taken from two levels up: the sub-process's parent
				// task, then that task's parent, both looked up in msc and then msh. On an event
				// node the event name is shown, on a user task the assignee, and on any other task
				// type the task name. The two non-user cases show only the message.
				TaskInstance taskp = getTaskInstanceById(subProcessInstance.getParentTaskInstId());
				if (taskp != null) {
					TaskInstance task = getTaskInstanceById(taskp.getParentTaskInstId());
					if (task != null) {
						if (mainProcessDef.getEvents().get(task.getActivityDefId()) != null) {
							// 事件节点
							owner = mainProcessDef.getEvents().get(task.getActivityDefId()).getName();
							dtnmCenter.setOnlyMsg(true);
						} else {
							if (mainProcessDef.getTasks().get(task.getActivityDefId()) != null) {
								if (mainProcessDef.getTasks()
										.get(task.getActivityDefId()) instanceof UserTaskModel) {
									owner = task.getTarget();

								} else {
									owner = mainProcessDef.getTasks()
											.get(task.getActivityDefId())
											.getName();
									dtnmCenter.setOnlyMsg(true);
								}
							}
						}
					}
				}

				if (subProcessInstance.getEndTime() != null) {
					endTime = UtilDate.datetimeFormat(subProcessInstance.getEndTime());
					isComp = true;
				}
				beginTime = UtilDate.datetimeFormat(subProcessInstance.getStartTime());

				// The default click opens the sub-process's track view by its id.
				String onclick = "parent.openTrack('" + subProcessInstance.getId() + "');return false;";

				// 传统子流程可以直接跳转
				// 新子流程不能直接跳转，必须确定好具体用户
				// 如果是新子流程类型
				if (subProcessInstance.getSubInstType() == 4) {
					// Type 4 sub-processes need a user for the track object. The creator is used,
					// with the current user as the fallback when the creator is empty. The call is
					// built by Html.toCallJS and the whole handler is passed through Html.escape.
					String user = subProcessInstance.getCreateUser();
					if (UtilString.isEmpty(user)) {
						user = getContext().getUID();
					}
					onclick = Html.toCallJS("parent.openTrack",
							new Object[] { subProcessInstance.getId(),
									Html.toJSObj(SubProcessInstanceUtil.getTrackObject(subProcessInstance, user)) });
					onclick += "return false;";
					onclick = Html.escape(onclick);
				}
				// The row map is appended first and populated afterwards. listDetail holds the
				// same map object, so the later puts show up in the rendered row.
				Map<String, DetailTrackNodeModel> msd = new HashMap<String, DetailTrackNodeModel>();
				listDetail.add(msd);
				// 设置左侧数据
				DetailTrackNodeModel dtnmLeft = new DetailTrackNodeModel(getContext());
				// The left column holds only the sub-process start time, flagged as a sub-process
				// cell.
				dtnmLeft.setSub(true);
				dtnmLeft.setTime(beginTime);
				msd.put("left", dtnmLeft);
				// 设置中间数据
				String pn = "";
				// Type 4 instances take their display name from SubProcessInstanceUtil. Other
				// instances use the versioned name of the sub-process definition in the request
				// user's language.
				if (subProcessInstance.getSubInstType() == 4) {// 新子流程节点

					pn = SubProcessInstanceUtil.getLocalProcessName(subProcessInstance);
				} else {
					pn = ProcessDefVersionUtil.getProcessNameOfVersion(
							DispatcherRequest.getUserContext().getLanguage(), processDef);
				}
				// 子标题为流程名称
				dtnmCenter.setProcessName(pn);
				dtnmCenter.setProcessTitle(subProcessInstance.getTitle());
				dtnmCenter.setControlState(subProcessInstance.getControlState());
				dtnmCenter.setUserId(owner);
				dtnmCenter.setClick(onclick);
				dtnmCenter.setSub(true);
				msd.put("center", dtnmCenter);
				// 设置右侧数据
				DetailTrackNodeModel dtnmRight = new DetailTrackNodeModel(getContext());
				// A finished sub-process shows its end time. A running one shows the first working
				// user task of the sub-process, from a query restricted to a fixed parent task id,
				// or an empty node when there is none.
				if (isComp) {
					dtnmRight.setTime(endTime);
					dtnmRight.setSub(true);
				} else {
					TaskInstance first = null;
					dtnmRight.setTime(null);
					List<HistoryTaskInstance> ltask = SDK.getHistoryTaskQueryAPI().supportUnion().processInstId(subProcessInstance.getId())
							.parentTaskInstId("00000000-0000-0000-0000-000000000000").userTaskOfWorking().list();
					if (ltask != null && ltask.size() > 0) {
						first = ltask.get(0);
					}
					// 头像和姓名
					if (first != null) {
						// Shows the current handler of the sub-process. The center gets a
						// horizontal right line because a right-side node now exists.
						dtnmRight.setUrlPhoto(
								TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), first.getTarget()));
						dtnmRight.setUserId(first.getTarget());
						dtnmRight.setPartTimeInfo(first);
						dtnmCenter.setIsrightHline(true);
						// The task's node is looked up in the sub-process definition, not in the
						// main definition.
						ActivityModel utm = processDef.getTasks().get(first.getActivityDefId());
						dtnmRight.setNodeName(utm.getNameI18N());
						dtnmRight.setTopMsg(
								I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "转到子流程任务"));
					}
				}
				msd.put("right", dtnmRight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取Adhoc任务
	 * 
	 * @param taskInst
	 * @param list
	 * @return
	 */
	public String getUserTaskPopboxInfoAdHocList(TaskInstance taskInst, List<TaskInstance> list,
			List<HistoryTaskInstance> historyList) {
		// The JSON object is a shared accumulator for getAdhocHtmlJson. count is the number of
		// table rows and starts at 1 for the root. level is the number of columns. isEnd stays
		// true until an active adhoc task is found anywhere in the tree.
		JSONObject json = new JSONObject();
		json.put("count", 1);
		json.put("level", 1);
		json.put("isEnd", true);
		// With no adhoc tasks at all, the popup gets no adhoc section.
		if (UtilString.isEmpty(list) && UtilString.isEmpty(historyList))
			return "";
		getAdhocHtmlJson(taskInst.getId(), list, historyList, json);
		return getAdhocTableData(taskInst, json, list, historyList);
	}

	/**
	 * 获取会签人员数据
	 * 
	 * @param taskInstIds
	 * @param list
	 * @param json
	 */
	public void getAdhocHtmlJson(String taskInstIds, List<TaskInstance> list, List<HistoryTaskInstance> historyList,
			JSONObject json) {
		// Breadth-first walk of the adhoc tree. taskInstIds is a comma-joined list of the current
		// level's task ids, and every history or active task whose parent is in that list becomes
		// a child entry, while the child ids become the next level. A parent with n children adds
		// n-1 rows, because its first child shares the parent's row. Example: a root with children
		// a, b, c adds 2 rows (count 3); if a then has two children, one more row is added (count
		// 4).
		JSONArray levelChilds = new JSONArray();
		String ids = "";
		int count = json.getIntValue("count");
		int level = json.getIntValue("level");
		int allChild = 0;
		String[] taskInstIdArr = taskInstIds.split(",");
		for (String taskInstId : taskInstIdArr) {
			int childCount = 0;
			for (HistoryTaskInstance his : historyList) {
				// For each parent, history children are listed before active ones. This order
				// fixes their top-to-bottom order in the table.
				if (his.getParentTaskInstId().equals(taskInstId)) {
					JSONObject child = new JSONObject();
					String title = getAdhocTitle(his);
					if ("".equals(ids)) {
						ids = his.getId();
					} else {
						ids += "," + his.getId();
					}
					// rowspan and childCount start at 0 in a scratch object. getRowSpanByParent
					// and getChildCountByParent then write the leaf-based span and the number of
					// direct children into it.
					JSONObject rowspanJson = new JSONObject();
					String targetName = SDK.getORGAPI().getUserNames(his.getTarget());
					rowspanJson.put("rowspan", 0);
					rowspanJson.put("childCount", 0);
					getRowSpanByParent(rowspanJson, his.getId(), list, historyList);
					getChildCountByParent(rowspanJson, his.getId(), list, historyList);
					child.put("rowspan", rowspanJson.getIntValue("rowspan"));
					child.put("childCount", rowspanJson.getIntValue("childCount"));
					child.put("title", title);
					// A history task with a delegate user is drawn as taken back (takeBack) and
					// not as an end node. getAdhocTitle also names the delegate in the hover text.
					if (!UtilString.isEmpty(his.getDelegateUser())) {
						child.put("isEnd", false);
						child.put("takeBack", true);
					} else {
						child.put("isEnd", true);
					}
					child.put("src", TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), his.getTarget()));
					child.put("stateHtml", targetName);
					child.put("parentId", taskInstId);
					child.put("id", his.getId());
					levelChilds.add(child);
					childCount++;
				}
			}
			for (TaskInstance inst : list) {
				if (inst.getParentTaskInstId().equals(taskInstId)) {
					JSONObject child = new JSONObject();
					String title = getAdhocTitle(inst);
					if ("".equals(ids)) {
						ids = inst.getId();
					} else {
						ids += "," + inst.getId();
					}
					childCount++;
					JSONObject rowspanJson = new JSONObject();
					String targetName = SDK.getORGAPI().getUserNames(inst.getTarget());
					rowspanJson.put("rowspan", 0);
					rowspanJson.put("childCount", 0);
					getChildCountByParent(rowspanJson, inst.getId(), list, historyList);
					getRowSpanByParent(rowspanJson, inst.getId(), list, historyList);
					child.put("rowspan", rowspanJson.getIntValue("rowspan"));
					child.put("childCount", rowspanJson.getIntValue("childCount"));
					child.put("title", title);
					// Active children are never end nodes. Finding one also marks the root JSON as
					// not ended, which affects the root's arrow.
					child.put("isEnd", false);
					child.put("src", TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), inst.getTarget()));
					child.put("stateHtml", targetName);
					child.put("parentId", taskInstId);
					child.put("id", inst.getId());
					levelChilds.add(child);
					json.put("isEnd", false);
				}
			}
			if (childCount > 1) {
				allChild += childCount - 1;
			}
		}
		// A new column is recorded under data<level> only when this level produced children, and
		// only then is the next level walked. The root is level 1, so the first children land in
		// data2 and the recursion stops at the first empty level.
		if (!"".equals(ids)) {
			if (allChild > 0) {
				count += allChild;
			}
			level++;
			json.put("level", level);
			json.put("count", count);
			json.put("data" + level, levelChilds);
			getAdhocHtmlJson(ids, list, historyList, json);
		}
	}

	/**
	 * 获取父节点下子节点数量
	 * 
	 * @param json
	 * @param taskInstId
	 * @param list
	 * @return
	 */
	public boolean getRowSpanByParent(JSONObject json, String taskInstId, List<TaskInstance> list,
			List<HistoryTaskInstance> historyList) {
		// Returns true for a leaf, meaning a task with no sub tasks in either list. For an inner
		// task it recurses into each child and, for every child that is a leaf, adds one to the
		// rowspan value read on entry, then writes it back to json. Example: a task with two leaf
		// children moves rowspan from 0 to 1 to 2.
		int rowspan = json.getIntValue("rowspan");
		List<TaskInstance> lt = findSubNode(taskInstId, list, historyList);
		if (lt.size() == 0) {
			return true;
		}
		for (TaskInstance t : lt) {
			boolean isLeaf = getRowSpanByParent(json, t.getId(), list, historyList);
			if (isLeaf) {
				rowspan++;
				json.put("rowspan", rowspan);
			}
		}
		return false;
	}

	/**
	 * Direct children of a task from the two supplied lists, history first. History entries are
	 * returned as TaskInstance, which is their supertype.
	 */
	private List<TaskInstance> findSubNode(String taskInstId, List<TaskInstance> list,
			List<HistoryTaskInstance> historyList) {
		List<TaskInstance> subList = new ArrayList<>();
		for (HistoryTaskInstance his : historyList) {
			if (his.getParentTaskInstId().equals(taskInstId)) {
				subList.add((TaskInstance) his);
			}
		}
		for (TaskInstance inst : list) {
			if (inst.getParentTaskInstId().equals(taskInstId)) {
				subList.add(inst);
			}
		}
		return subList;
	}

	/**
	 * 获取父节点下子节点数量
	 * 
	 * @param json
	 * @param taskInstIds
	 * @param list
	 */
	public void getChildCountByParent(JSONObject json, String taskInstIds, List<TaskInstance> list,
			List<HistoryTaskInstance> historyList) {
		// Counts the direct children of each id and stores the count in json.childCount. With
		// several ids each pass overwrites the value, and every caller here passes a single id.
		String ids = "";
		String[] taskInstIdArr = taskInstIds.split(",");
		for (String taskInstId : taskInstIdArr) {
			int childCount = 0;
			for (HistoryTaskInstance his : historyList) {
				if (his.getParentTaskInstId().equals(taskInstId)) {
					if ("".equals(ids)) {
						ids = his.getId();
					} else {
						ids += "," + his.getId();
					}
					childCount++;
				}
			}
			for (TaskInstance inst : list) {
				if (inst.getParentTaskInstId().equals(taskInstId)) {
					if ("".equals(ids)) {
						ids = inst.getId();
					} else {
						ids += "," + inst.getId();
					}
					childCount++;
				}
			}
			json.put("childCount", childCount);
		}
	}

	/**
	 * 获取会签table数据
	 * 
	 * @param inst
	 * @param json
	 * @param list
	 * @return
	 */
	public String getAdhocTableData(TaskInstance inst, JSONObject json, List<TaskInstance> list,
			List<HistoryTaskInstance> historyList) {
		// Lays the tree out as an HTML table of count rows by level columns. Column 0 holds the
		// root in row 0, spanning all rows. "Occupying" marks cells covered by a rowspan above and
		// is skipped on output. For each later level, every child takes the first free cell of its
		// column.
		StringBuilder table = new StringBuilder();
		table.append("<table border='0' cellpadding='0' cellspacing='0'>\n");

		int level = json.getIntValue("level");
		int count = json.getIntValue("count");
		int ends = 0, sum = 0;

		JSONObject jsonRoot = new JSONObject();
		jsonRoot.put("root", true);
		// The root spans all count rows. getProcessUserhtml writes the rowspan attribute only when
		// the value exceeds 1.
		jsonRoot.put("rowspan", count);
		jsonRoot.put("src", TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), inst.getTarget()));
		String targetName = SDK.getORGAPI().getUserNames(inst.getTarget());
		jsonRoot.put("stateHtml", targetName);
		jsonRoot.put("isEnd", json.getBooleanValue("isEnd"));
		// The root's childCount comes from its direct children, history and active together.
		getChildCountByParent(jsonRoot, inst.getId(), list, historyList);
		jsonRoot.put("childCount", jsonRoot.getIntValue("childCount"));
		// Indexed as tdArr[row][column]. A null cell is free, and an "Occupying" cell is covered
		// by a rowspan from above.
		String[][] tdArr = new String[count][level];

		for (int i = 0; i < count; i++) {
			if (i == 0) {
				tdArr[i][0] = getProcessUserhtml(jsonRoot);
			} else {
				tdArr[i][0] = "Occupying";
			}
		}
		// Columns are filled left to right from data2 up to data<level>, matching the numbering
		// used by getAdhocHtmlJson.
		for (int i = 2; i <= level; i++) {
			JSONArray childs = json.getJSONArray("data" + i);
			int childsize = childs.size();
			for (int k = 0; k < childsize; k++) {
				JSONObject obj = childs.getJSONObject(k);
				int rowspan = obj.getIntValue("rowspan");
				int childCount = obj.getIntValue("childCount");
				// A child with rowspan 0 has no leaf below it, so it is itself a leaf and takes
				// exactly one row.
				if (rowspan == 0) {
					for (int j = 0; j < count; j++) {
						if (tdArr[j][i - 1] == null) {
							tdArr[j][i - 1] = getProcessUserhtml(obj);
							// ends counts children flagged isEnd and sum counts every child.
							// Together they form the "(ends/sum)" figure in the section title.
							if (obj.getBooleanValue("isEnd")) {
								ends++;
							}
							sum++;
							if (childCount == 0) {
								// A leaf without children ends its row, so every column to its
								// right gets a blank td and the row keeps full width.
								for (int kk = i; kk < level; kk++) {
									tdArr[j][kk] = "<td>&nbsp;</td>";
								}
							}
							break;
						}
					}
				} else {
					for (int j = 0; j < count; j++) {
						if (tdArr[j][i - 1] == null) {
							tdArr[j][i - 1] = getProcessUserhtml(obj);
							sum++;
							if (obj.getBooleanValue("isEnd")) {
								ends++;
							}
							// The r-1 cells below the child are reserved so that later children in
							// the same column skip them. Deeper columns stay free for the child's
							// descendants.
							for (int jj = 1; jj < rowspan; jj++) {
								tdArr[j + jj][i - 1] = "Occupying";
							}
							break;
						}
					}
				}
			}
		}
		// Output skips both null and "Occupying" cells, so each tr contains only the cells that
		// start in that row.
		for (int i = 0; i < count; i++) {
			table.append("<tr>\n");
			for (int j = 0; j < level; j++) {
				if (tdArr[i][j] != null && !tdArr[i][j].equals("Occupying")) {
					table.append(tdArr[i][j]);
				}
			}
			table.append("</tr>\n");
		}
		table.append("</table>");
		StringBuilder bq = new StringBuilder();
		// With the accumulator built by getUserTaskPopboxInfoAdHocList, count starts at 1 and only
		// grows, so this section is emitted. Its title shows ended over total adhoc participants,
		// for example (1/3).
		if (count > 0) {
			bq.append("<div class=\"bqzone\">");
			bq.append("<div class=\"title\">").append(
					I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "沟通"))
					.append("（" + ends + "/" + sum + "）</div>");
			bq.append("<div class=\"nodes\">");
			bq.append(table);
			bq.append("</div>");
			bq.append("</div>");
		}
		return bq.toString();
	}

	/**
	 * 获取用户展示头像
	 * 
	 * @param json
	 * @return
	 */
	public String getProcessUserhtml(JSONObject json) {
		// Renders one td for a tree node. A non-root node gets an arrow image, bqleft when isEnd
		// and bqright otherwise; the class "back" is added when the task was taken back, and a
		// pidFlag attribute holds the parent id. Every node then shows a photo and its name. The
		// hover title uses "title" when present and falls back to the name.
		StringBuilder table = new StringBuilder();
		boolean isEnd = json.getBooleanValue("isEnd");
		int rowspan = json.getIntValue("rowspan");
		json.getIntValue("childCount");
		String rowspanHtml = "";
		if (rowspan > 1) {
			rowspanHtml = "rowspan='" + rowspan + "'";
		}
		table.append("<td class='inTd' ").append(rowspanHtml).append(">\n");
		if (!json.getBooleanValue("root")) {
			table.append("<div class=\"cqimg " + (json.getBooleanValue("takeBack") ? "back" : "") + "\"   pidFlag=\""
					+ UtilJson.optString(json, "parentId") + "\" >");
			if (isEnd) {
				table.append("<img src=\"../commons/img/worklist/flowTracing/bqleft.png\">");
			} else {
				table.append("<img src=\"../commons/img/worklist/flowTracing/bqright.png\">");
			}
			table.append("</div>");
		}
		table.append("<div   class=\"node\" title=\"").append(
				UtilString.isEmpty(UtilJson.optString(json, "title")) ? UtilJson.optString(json, "stateHtml")
						: UtilJson.optString(json, "title"))
				.append("\">");
		table.append("<div class=\"photo\">");
		table.append("<img src=\"").append(UtilJson.optString(json, "src")).append("\"/>");
		table.append("</div>");
		table.append("<div>").append(UtilJson.optString(json, "stateHtml")).append("</div>");
		table.append("</div>");
		table.append("</td>\n");
		return table.toString();
	}

	/**
	 * 获取Adhod Title
	 * 
	 * @param li
	 * @return
	 */
	public String getAdhocTitle(TaskInstance li) {
		// Multi-line hover text for an active adhoc task: begin time, read time, sender, assignee,
		// an optional state text and the type label from getTaskADHOC. Unlike the history
		// overload, it has no completion time and no take-back line.
		StringBuilder title = new StringBuilder();
		title.append("任务开始时间：").append(UtilDate.datetimeFormat(li.getBeginTime()));
		title.append("</br>阅读时间：").append(UtilDate.datetimeFormat(li.getReadTime()));
		title.append("</br>来自：").append(SDK.getORGAPI().getUserNames(li.getOwner()));
		title.append("</br>办理人：").append(SDK.getORGAPI().getUserNames(li.getTarget()));
		String st = TrackStyleDefaultHelper.getInstance().getState2(li.getControlState());
		if (!UtilString.isEmpty(st)) {
			title.append("</br>状态：").append(st);
		}
		title.append("</br>类型：").append(getTaskADHOC(li.getState(), li.getTitle())).append("<br>");
		return title.toString();
	}

	/**
	 * 获取Adhod Title
	 * 
	 * @param li
	 * @return
	 */
	public String getAdhocTitle(HistoryTaskInstance li) {
		// The same text as the active-task overload, plus the completion time and, when a delegate
		// user is set, a line naming who took the task back.
		StringBuilder title = new StringBuilder();
		title.append("任务开始时间：").append(UtilDate.datetimeFormat(li.getBeginTime()));
		title.append("</br>阅读时间：").append(UtilDate.datetimeFormat(li.getReadTime()));
		title.append("</br>办理时间：").append(UtilDate.datetimeFormat(li.getEndTime()));
		title.append("</br>来自：").append(SDK.getORGAPI().getUserNames(li.getOwner()));
		title.append("</br>办理人：").append(SDK.getORGAPI().getUserNames(li.getTarget()));
		String st = TrackStyleDefaultHelper.getInstance().getState2(li.getControlState());
		if (!UtilString.isEmpty(st)) {
			title.append("</br>状态：").append(st);
		}
		String type = getTaskADHOC(li.getState(), li.getTitle());
		title.append("</br>类型：").append(type).append("<br>");
		if (!UtilString.isEmpty(li.getDelegateUser())) {
			title.append("已被").append(SDK.getORGAPI().getUserNames(li.getDelegateUser())).append("收回<br>");
		}
		return title.toString();
	}

	/**
	 * 会签任务类型
	 * 
	 * @param state
	 * @param title
	 * @return
	 */
	private String getTaskADHOC(int state, String title) {
		// Returns a red type label only for state 11; any other state gives an empty string. The
		// label depends on which bracketed prefix the title starts with, and a blank title or an
		// unknown prefix is labelled (加签). Example: "(会签)Review" gives (会签), and "Review" gives
		// (加签).
		String s = "";
		if (state == 11) {
			if (title.trim().length() > 0) {
				if (title.indexOf("(阅办)") == 0) {
					s = "<font color=red>(阅办)</font>";
				} else if (title.indexOf("(会签)") == 0) {
					s = "<font color=red>(会签)</font>";
				} else if (title.indexOf("(协同)") == 0) {
					s = "<font color=red>(协同)</font>";
				} else {
					s = "<font color=red>(加签)</font>";
				}
			} else {
				s = "<font color=red>(加签)</font>";
			}
		}
		return s;
	}

	/**
	 * 获取用户传阅列表
	 * 
	 * @param processInstId
	 * @param pid
	 * @param circulate
	 * @param listAll
	 * @param historyListAll
	 */
	private void getUserTaskTrackInfoCCList(String processInstId, String pid, StringBuilder circulate,
			List<TaskInstance> listAll, List<HistoryTaskInstance> historyListAll) {
		// Collects the whole circulation subtree under task pid and appends its HTML block.
		// Nothing is appended when there is no circulation, so callers may call it for many
		// parents in a row.
		List<TaskInstance> list = new ArrayList<>();
		List<HistoryTaskInstance> historyList = new ArrayList<>();
		recursionCirculate(list, historyList, processInstId, pid, listAll, historyListAll);
		if ((list != null && list.size() > 0) || (historyList != null && historyList.size() > 0)) {
			circulate.append(getCCHtmlList(processInstId, list, historyList, listAll, historyListAll));
		}

	}

	/**
	 * 根据父任务获取传阅任务
	 * 
	 * @param taskList
	 * @param historyList
	 * @param pid
	 * @param taskAllList
	 * @param historyAllList
	 */
	public void getActiveUserTasksByCirculate(List<TaskInstance> taskList, List<HistoryTaskInstance> historyList,
			String pid, List<TaskInstance> taskAllList, List<HistoryTaskInstance> historyAllList) {
		// Direct circulation children of pid: state 2 tasks whose parent is pid, taken from both
		// the active and the history list. The results are appended to the caller's lists.
		for (TaskInstance t : taskAllList) {
			if (t.getState() == 2 && t.getParentTaskInstId().equals(pid)) {
				taskList.add(t);
			}
		}
		for (HistoryTaskInstance t : historyAllList) {
			if (t.getState() == 2 && t.getParentTaskInstId().equals(pid)) {
				historyList.add(t);
			}
		}
	}

	/**
	 * 递归获取传阅人员
	 * 
	 * @param list
	 *            传阅任务
	 * @param hlist
	 *            传阅历史
	 * @param processInstId
	 *            实例ID
	 * @param pid
	 *            父任务ID
	 * @param listAll
	 * @param historyListAll
	 */
	private void recursionCirculate(List<TaskInstance> list, List<HistoryTaskInstance> hlist, String processInstId,
			String pid, List<TaskInstance> listAll, List<HistoryTaskInstance> historyListAll) {
		// Depth-first collection. It adds pid's direct circulation children and then recurses into
		// each child, so a copy forwarded by a recipient is included too. Example: A sent to B and
		// B sent to C puts B and then C into the lists. The recursion ends at a task with no
		// circulation children.
		List<TaskInstance> ccList = new ArrayList<>();
		List<HistoryTaskInstance> ccHistoryList = new ArrayList<>();
		getActiveUserTasksByCirculate(ccList, ccHistoryList, pid, listAll, historyListAll);
		if (ccList.size() == 0 && ccHistoryList.size() == 0)
			return;
		list.addAll(ccList);
		hlist.addAll(ccHistoryList);
		for (TaskInstance t : ccList) {
			recursionCirculate(list, hlist, processInstId, t.getId(), listAll, historyListAll);
		}
		for (TaskInstance t : ccHistoryList) {
			recursionCirculate(list, hlist, processInstId, t.getId(), listAll, historyListAll);
		}
	}

	/**
	 * 获取传阅数据
	 * 
	 * @param processInstId
	 * @param list
	 * @param historyList
	 * @param taskAllList
	 * @param historyAllList
	 * @return
	 */
	private String getCCHtmlList(String processInstId, List<TaskInstance> list, List<HistoryTaskInstance> historyList,
			List<TaskInstance> taskAllList, List<HistoryTaskInstance> historyAllList) {
		// Renders the circulation recipients. Read recipients are history entries with a read
		// time; unread recipients are active entries without one; the title shows read over total.
		// The block is rendered only when the inputs, extended by getReadMessageList, are
		// non-empty.
		StringBuilder circulate = new StringBuilder();
		List<TaskInstance> instanceList = new ArrayList<>();
		List<HistoryTaskInstance> hisList = new ArrayList<>();
		if (!UtilString.isEmpty(list)) {
			instanceList.addAll(list);
		}
		if (!UtilString.isEmpty(historyList)) {
			hisList.addAll(historyList);
		}
		getReadMessageList(list, historyList, instanceList, hisList, taskAllList, historyAllList);
		if (instanceList.size() > 0 || hisList.size() > 0) {
			int readnum = 0;
			int all = 0;
			StringBuilder readStr = new StringBuilder();
			// Example: two read history copies and one unread active copy give the title (2/3).
			for (HistoryTaskInstance histroy : historyList) {
				if (histroy.getReadTime() != null) {
					readnum++;
					all++;
					getDelegateInfo(readStr, true, histroy);
				}
			}
			StringBuilder noReadStr = new StringBuilder();
			for (TaskInstance li : list) {
				if (li.getReadTime() == null) {
					all++;
					getDelegateInfo(noReadStr, false, li);
				}
			}
			circulate.append("<div class=\"cyzone\">");
			circulate.append("<div class=\"title\">")
					.append(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "传阅"))
					.append("（" + readnum + "/" + all + "）</div>");
			circulate.append("  <div class=\"nodes\">");
			circulate.append(readStr);
			// A line break separates read and unread names only when both groups are present.
			if (readnum < all && readnum != 0) {
				circulate.append("<br/>");
			}
			// 未阅传阅
			circulate.append(noReadStr);
			circulate.append("</div>");
			circulate.append("</div>");
		}
		return circulate.toString();
	}

	/**
	 * Fills listDetail for a user-task node. It first indexes every gateway's outgoing targets
	 * into getewaysDatas, which excuteNoTargetUser and findIsEnd need, and then picks a layout. A
	 * sequential node (getSequential 0) whose tasks are not claim tasks goes to
	 * getUserTaskTrackInfoStringSign; every other case goes to getUserTaskTrackInfoAndSign.
	 */
	private void getUserTaskTrackInfo(String activityDefId, List<Map<String, DetailTrackNodeModel>> listDetail) {
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例不存在：processInstId:" + processInstId);
		}
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// The cast needs the node to be a user task. The public entry calls this overload only for
		// type "userTask".
		UserTaskModel userTaskModel = (UserTaskModel) processDef.getTasks().get(activityDefId);
		List<HistoryTaskInstance> taskHistory = getTaskInstanceHistoryModelByActivityId(activityDefId);
		List<TaskInstance> taskWork = getTaskInstanceByActivityId(activityDefId);
		// taskWorks holds every active task of the instance whose state is not 2, 11 or 9, across
		// all nodes. taskWork holds only the active tasks of this node.
		List<TaskInstance> taskWorks = getTaskInstancesList();
		// 获得网关表
		Map<String, GatewayModel> geteways = processDef.getGateways();
		// Rebuilt on every call as a map from gateway id to the ids of the nodes reached by its
		// outgoing flows. Flows without a target are skipped.
		getewaysDatas = new HashMap<String, List<String>>();
		for (GatewayModel gateway : geteways.values()) {
			List<String> ls = new ArrayList<String>();
			for (SequenceFlowModel sequenceflow : gateway.getOutgoing()) {
				ProcessNode ss = sequenceflow.getTarget();
				if (ss != null) {
					ls.add(ss.getId());
				}
			}
			getewaysDatas.put(gateway.getId(), ls);
		}
		// 取首个待办或已办任务的认领属性
		boolean isClaim = taskWork.size() > 0 ? taskWork.get(0).getClaimType() != 0
				: (taskHistory.size() > 0 ? taskHistory.get(0).getClaimType() != 0 : false);
		// isClaim comes from the first active task of the node, or else from the first history
		// task, and is false when the node has neither.
		if (userTaskModel.getSequential() == 0 && !isClaim) {
			getUserTaskTrackInfoStringSign(processInst, processDef, userTaskModel, taskHistory, taskWorks, listDetail);
		} else {
			getUserTaskTrackInfoAndSign(processInst, processDef, userTaskModel, taskHistory, taskWork, taskWorks,
					listDetail);
		}
	}

	// 串签
	private void getUserTaskTrackInfoStringSign(ProcessInstance processInst, ProcessDefinition processDef,
			UserTaskModel userTaskModel, List<HistoryTaskInstance> taskHistory, List<TaskInstance> taskWorks,
			List<Map<String, DetailTrackNodeModel>> listDetail) {
		// Sequential layout. History rows come first, through getTaskHistoryInfo. Then every
		// active task of the node is checked for state 9 or 2, and finally rows are added for
		// TaskMID records. If the first active task has claim type -1 and no target,
		// noTransactorWaring throws and the whole render stops.
		String activityDefId = userTaskModel.getId();
		boolean f = true;
		String waring = "";
		boolean isCq = userTaskModel.getSequential() == 0;
		getTaskHistoryInfo(taskHistory, taskWorks, processDef, userTaskModel, f, processInst, listDetail);
		List<TaskInstance> taskInsts = getTaskInstanceByActivityId(activityDefId);
		boolean isCqAllOk = true;
		int tsize = taskInsts.size();
		for (int i = 0; i < tsize; i++) {
			TaskInstance taskInst = taskInsts.get(i);
			if (i == 0 && taskInst.getClaimType() == -1 && taskInst.getTarget().equals("")) {
				noTransactorWaring();
			}
			// 存在未完成的任务
			if (isCq && taskInst.getState() != 9 && taskInst.getState() != 2) {
				isCqAllOk = false;
				break;
			}
		}
		// 串签全部完成时，最后一个中间节点改为横线连接
		if (isCq) {
			// When every sequential task is done, the last row's center switches from a vertical
			// to a horizontal right line. If the last row has no center, or holds a filler added
			// by excuteNoTargetUser (showToParentProcessNode), the search walks back to the
			// nearest real center.
			int size = listDetail.size();
			for (int i = 0; i < size; i++) {
				Map<String, DetailTrackNodeModel> nodeMap = listDetail.get(i);
				if (size - 1 == i) {
					if (isCqAllOk) {
						DetailTrackNodeModel centerNode = nodeMap.get("center");
						int k = i;
						while ((centerNode == null || centerNode.getExtendParam().containsKey("showToParentProcessNode"))
								&& k > -1) {
							centerNode = listDetail.get(k).get("center");
							k--;
						}
						centerNode.setIsrightVline(false);
						centerNode.setIsrightHline(true);
					}
				}
			}
		}

		// 补充会签表中的任务
		if (waring.equals("")) {
			// 获取该节点的会签记录
			List<TaskMIDModel> activeTasks = getTaskMIDActiveTask(activityDefId);
			// The TaskMID records of this node supply the participants of the sequence, including
			// those whose task has not been created yet.
			if (activeTasks.size() > 0) {
				String prevOwner = "";
				// 取最后一个左侧节点的任务ID作为父ID
				String parentTaskId = "";
				// parentTaskId becomes the task id of the last left-column node that has a parent
				// id. A record whose task has this task as its parent gets no new left node, which
				// avoids repeating the same source cell.
				for (int i = listDetail.size() - 1; i > -1; i--) {
					DetailTrackNodeModel detailTrackNodeModel = listDetail.get(i).get("left");
					if (detailTrackNodeModel != null
							&& UtilString.isNotEmpty(detailTrackNodeModel.getParentTaskInstId())) {
						parentTaskId = detailTrackNodeModel.getTaskInstId();
						break;
					}
				}
				int asize = activeTasks.size();
				for (int i = 0; i < asize; i++) {
					TaskMIDModel taskMultiDispatchPointModel = activeTasks.get(i);
					// 跳过状态为2的会签记录
					if (taskMultiDispatchPointModel.getState() != 2) {
						// A record whose task exists in msc or msh is drawn from that task.
						// Otherwise the record's own target and state are used.
						TaskInstance taskInstance = getTaskInstanceById(
								taskMultiDispatchPointModel.getTaskInstId());
						String beginTime = "<p></p>";
						String owner = "";
						String targetUser = "";
						String controlState = "";
						String targetUserName = "";
						String nodeName = userTaskModel.getName();
						Map<String, DetailTrackNodeModel> msd = new HashMap<String, DetailTrackNodeModel>();
						if (taskInstance != null) {// 当前任务已经产生
							listDetail.add(msd);
							beginTime = UtilDate.datetimeFormat(taskInstance.getBeginTime());
							owner = taskInstance.getOwner();
							targetUser = taskInstance.getTarget();
							targetUserName = targetUser;
							controlState = taskInstance.getControlState();
							// A left node is drawn only when the task's parent differs from
							// parentTaskId. With the all-zero parent id it shows this node's name
							// and the task's begin time. Otherwise the parent comes from msh: a
							// task parent shows its node name, an event parent shows its event
							// name and icon with no user, and the time is the parent's end time.
							if (!UtilString.isEmpty(taskInstance.getParentTaskInstId()) && !taskInstance.getParentTaskInstId().equals(parentTaskId)) {// 如果不是第一次
								DetailTrackNodeModel dtnm = new DetailTrackNodeModel(this.getContext());
								dtnm.setUserId(owner);
								dtnm.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), owner));
								if (taskInstance.getParentTaskInstId()
										.equals("00000000-0000-0000-0000-000000000000")) {
									dtnm.setTaskInstId("00000000-0000-0000-0000-000000000000");
									dtnm.setParentTaskInstId("00000000-0000-0000-0000-000000000000");
									dtnm.setNodeName(nodeName);
									dtnm.setTime(beginTime);
									dtnm.setPartTimeInfo(taskInstance);
								} else {
									HistoryTaskInstance h = msh.get(taskInstance.getParentTaskInstId());
									if (h != null) {
										dtnm.setTaskInstId(h.getId());
										dtnm.setParentTaskInstId(h.getParentTaskInstId());
										if (processDef.getTasks().get(h.getActivityDefId()) != null) {
											dtnm.setPartTimeInfo(h);
											dtnm.setNodeName((processDef.getTasks()
													.get(h.getActivityDefId())).getName());
										} else {
											dtnm.setNodeName((processDef.getEvents()
													.get(h.getActivityDefId())).getName());
											dtnm.setUserId("");
											dtnm.setUrlPhoto(getEventUrl(processDef.getEvents()
													.get(h.getActivityDefId())));
										}
										dtnm.setTime(UtilDate.datetimeFormat(h.getEndTime()));
									}
								}
								msd.put("left", dtnm);
							}
							DetailTrackNodeModel dtnm = new DetailTrackNodeModel(this.getContext());
							dtnm.setTaskInstId(taskInstance.getId());
							dtnm.setParentTaskInstId(taskInstance.getParentTaskInstId());
							dtnm.setUserId(targetUserName);
							dtnm.setPartTimeInfo(taskInstance);
							dtnm.setControlState(controlState);
							dtnm.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), targetUser));
							// The click handler is attached only when the task has circulation or
							// adhoc children at this node. In that case the border style becomes
							// "mult".
							String onclick = "clickPop(this,'" + processInstId + "','" + activityDefId + "','"
									+ taskInstance.getId() + "','" + targetUser + "')";
							// A completed task gets a horizontal right line and the finish border.
							// Any other task carries its task state and the running border.
							if (controlState.equals("complete")) {
								dtnm.setIsrightHline(true);
								dtnm.setBorderStyle("finish");
							} else {
								dtnm.setTaskState(taskInstance.getState());
								dtnm.setBorderStyle("runing");
							}
							if (isHasCirculationByADefId(activityDefId, taskInstance.getId())
									|| isHasADHOCByADefId(activityDefId, taskInstance.getId())) {
								dtnm.setClick(onclick);
								dtnm.setBorderStyle("mult");
							}
							dtnm.setIsleftVline(true);
							// 串签保持竖线连接
							if (isCq && i != (asize - 1)) {
								dtnm.setIsrightVline(true);
							}
							msd.put("center", dtnm);
							if (!prevOwner.equals(owner)) {
								prevOwner = owner;
							}
						} else {// 当前会签任务还未产生
							// For a record without a task, the TaskMID state is written as the
							// control state and also chooses the border style.
							listDetail.add(msd);
							targetUser = taskMultiDispatchPointModel.getTarget();
							targetUserName = targetUser;
							int state = taskMultiDispatchPointModel.getState();
							DetailTrackNodeModel dtnm = new DetailTrackNodeModel(this.getContext());
							dtnm.setIsleftVline(true);
							dtnm.setUserId(targetUserName);
							dtnm.setControlState(String.valueOf(state));
							dtnm.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), targetUser));
							if (state == 2) {
								dtnm.setBorderStyle("finish");
							} else {
								dtnm.setBorderStyle("runing");
							}
							// 串签保持竖线连接
							if (isCq && i != (asize - 1)) {
								dtnm.setIsrightVline(true);
							}
							msd.put("center", dtnm);
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the TaskMID records of processInstId once and caches them. A null result becomes an
	 * empty list so callers can iterate without checks.
	 */
	private List<TaskMIDModel> getTaskMIDs() {
		if (taskMidList == null) {
			taskMidList = ProcessRuntimeDaoFactory.createTaskMID().getListByProcessInstId(processInstId);
			if (taskMidList == null) {
				taskMidList = new ArrayList<TaskMIDModel>();
			}
		}
		return taskMidList;
	}

	/**
	 * Filters the cached records by node id and keeps their load order.
	 */
	private List<TaskMIDModel> getTaskMIDActiveTask(String activityDefId) {
		List<TaskMIDModel> ltmd = new ArrayList<TaskMIDModel>();
		for (TaskMIDModel tmd : getTaskMIDs()) {
			if (tmd.getActivityDefId().equals(activityDefId)) {
				ltmd.add(tmd);
			}
		}
		return ltmd;
	}

	/**
	 * Active tasks of one node in msc order, which is ascending begin time.
	 */
	private List<TaskInstance> getTaskInstanceByActivityId(String activityDefinitionId) {
		List<TaskInstance> list = new ArrayList<TaskInstance>();
		for (Map.Entry<String, TaskInstance> entry : msc.entrySet()) {
			if (entry.getValue().getActivityDefId().equals(activityDefinitionId)) {
				list.add(entry.getValue());
			}
		}
		return list;
	}

	/**
	 * Every active task of the instance except those in states 2, 11 and 9, in begin-time order.
	 */
	private List<TaskInstance> getTaskInstancesList() {
		List<TaskInstance> list = new ArrayList<TaskInstance>();
		for (Map.Entry<String, TaskInstance> entry : msc.entrySet()) {
			if (entry.getValue().getState() != 2
					&& entry.getValue().getState() != 11
					&& entry.getValue().getState() != 9) {
				list.add(entry.getValue());
			}
		}
		return list;
	}

	/**
	 * 根据父任务ID获取子待办任务ID
	 * 
	 * @param taskId
	 *            父任务ID
	 * @return
	 */
	private String getSubHistoryIdByTaskId(String taskId) {
		// Returns the id of the first active task, in begin-time order, whose parent is taskId, or
		// null if there is none. Only msc is searched.
		for (Map.Entry<String, TaskInstance> entry : msc.entrySet()) {
			if (entry.getValue().getParentTaskInstId().equals(taskId)) {
				return entry.getValue().getId();
			}
		}
		return null;
	}

	/**
	 * Linear search of the cached TaskMID records by task id. Returns null when no record matches.
	 */
	private TaskMIDModel getTaskMultiDispatchPointALLById(String taskId) {
		for (TaskMIDModel tmd : getTaskMIDs()) {
			if (tmd.getTaskInstId().equals(taskId)) {
				return tmd;
			}
		}
		return null;
	}

	/**
	 * 获取子节点
	 * 
	 * @param taskInst
	 * @return
	 */
	private List<TaskInstance> findTasksOfSub(TaskInstance taskInst) {
		// Returns the tasks that followed taskInst on other nodes. A task cancelled with a "跳过"
		// comment is treated as transparent: the followers of its own parent are used instead,
		// recursively, minus cancelled ones. Otherwise the children come from active tasks and
		// from history tasks that were not skipped, and children on taskInst's own node are
		// dropped.
		List<TaskInstance> list = new ArrayList<>();
		if (isJumpIgnore(taskInst) && msh.get(taskInst.getParentTaskInstId()) != null) {
			List<TaskInstance> parentList = findTasksOfSub(msh.get(taskInst.getParentTaskInstId()));
			for (TaskInstance t : parentList) {
				if (!t.getControlState().equals("cancel")) {
					list.add(t);
				}
			}
			return list;
		}
		for (Map.Entry<String, TaskInstance> entry : msc.entrySet()) {
			if (entry.getValue().getParentTaskInstId().equals(taskInst.getId())) {
				list.add(entry.getValue());
			}
		}
		for (Map.Entry<String, HistoryTaskInstance> entry : msh.entrySet()) {
			if (entry.getValue().getParentTaskInstId().equals(taskInst.getId()) && !isJumpIgnore(entry.getValue())) {
				list.add(entry.getValue());
			}
		}
		List<TaskInstance> newList = new ArrayList<>();
		for (TaskInstance t : list) {
			if (!t.getActivityDefId().equals(taskInst.getActivityDefId())) {
				newList.add(t);
			}
		}
		return newList;
	}

	/**
	 * 判断是否跳过的任务
	 * 
	 * @param taskInst
	 * @return
	 */
	private boolean isJumpIgnore(TaskInstance taskInst) {
		// A task counts as skipped only when its control state is "cancel" and one of its comments
		// has the action name "跳过". getCommentModelList loads the comments once per object.
		if (taskInst.getControlState().equals("cancel")) {
			// 根据任务ID查询任务评论
			List<TaskCommentModel> tcmlList = getCommentModelList();
			for (TaskCommentModel tcm : tcmlList) {
				if (tcm.getTaskInstId().equals(taskInst.getId())) {
					if ("跳过".equals(tcm.getActionName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 初始化任务
	 * 
	 * @param processInst
	 * @param activityModel
	 */
	private void initTaskDatas(ProcessInstance processInst, ProcessNode activityModel) {

		// When SADUtil returns an archive partition for the instance, the query is pinned to that
		// partition. Otherwise the query unions the current and history tables.
		HistoryTaskQueryAPI api = SDK.getHistoryTaskQueryAPI().processInstId(processInstId);
		String archive = SADUtil.getArchive(processInstId);
		if (UtilString.isEmpty(archive)) {
			api.supportUnion();
		} else {
			api.partition(archive);
		}
		// 所有的任务
		List<HistoryTaskInstance> taskList = api.list();
		List<HistoryTaskInstance> taskAllHistory = new ArrayList<>();
		List<TaskInstance> taskAllActive = new ArrayList<>();

		for (HistoryTaskInstance t : taskList) {
			if (t.isHistoryTask()) {
				taskAllHistory.add(t);
			} else {
				taskAllActive.add(t);
			}
		}
		// Active tasks are sorted by begin time and history tasks by end time before they are
		// inserted. This keeps msc, msh and the groupMap lists in chronological order.
		Collections.sort(taskAllActive, new Comparator<TaskInstance>() {
			@Override
			public int compare(TaskInstance o1, TaskInstance o2) {
				return o1.getBeginTime().compareTo(o2.getBeginTime());
			}
		});
		Collections.sort(taskAllHistory, new Comparator<HistoryTaskInstance>() {
			@Override
			public int compare(HistoryTaskInstance o1, HistoryTaskInstance o2) {
				return o1.getEndTime().compareTo(o2.getEndTime());
			}
		});

		// groupMap collects siblings only for the tracked node, with history ids before active
		// ids, while msh and msc receive every task of the instance. Example: history h1 and
		// active a1 under parent P at this node give P→[h1, a1].
		for (HistoryTaskInstance ht : taskAllHistory) {
			if (activityModel.getId().equals(ht.getActivityDefId())) {
				if (groupMap.containsKey(ht.getParentTaskInstId())) {
					groupMap.get(ht.getParentTaskInstId()).add(ht.getId());
				} else {
					List<String> ls = new ArrayList<String>();
					ls.add(ht.getId());
					groupMap.put(ht.getParentTaskInstId(), ls);
				}
			}
			msh.put(ht.getId(), ht);
		}

		for (TaskInstance t : taskAllActive) {
			if (activityModel.getId().equals(t.getActivityDefId())) {
				if (groupMap.containsKey(t.getParentTaskInstId())) {
					groupMap.get(t.getParentTaskInstId()).add(t.getId());
				} else {
					List<String> ls = new ArrayList<String>();
					ls.add(t.getId());
					groupMap.put(t.getParentTaskInstId(), ls);
				}
			}
			msc.put(t.getId(), t);
		}

		// The transition list is read from the history store for an ended process and from the
		// running store otherwise. The connection is closed in finally in both cases.
		Connection conn = null;
		try {
			conn = DBSql.open();
			if (processInst.isEnd()) {
				tasksTransition = ProcessRuntimeDaoFactory.createTransitionInstance()
						.getHistoryTransitionByProcessInstId(conn, processInstId);
			} else {
				tasksTransition = ProcessRuntimeDaoFactory.createTransitionInstance()
						.getTransitionByProcessInstId(conn, processInstId);
			}
		} catch (Exception e) {
		} finally {
			DBSql.close(conn);
		}
		List<TransitionInstanceModel> endEventTransitionList = new ArrayList<>();
		for (TransitionInstanceModel tm : tasksTransition) {
			if (tm.getTargetType().equals("endEvent")) {
				endEventTransitionList.add(tm);
			}
			// Builds two indexes, forwardTransition by source node and reverseTransition by target
			// node. Each list keeps tasksTransition order.
			if (forwardTransition.get(tm.getSourceDefId()) == null) {
				List<TransitionInstanceModel> tmList = new ArrayList<>();
				tmList.add(tm);
				forwardTransition.put(tm.getSourceDefId(), tmList);
			} else {
				forwardTransition.get(tm.getSourceDefId()).add(tm);
			}
			if (reverseTransition.get(tm.getTargetDefId()) == null) {
				List<TransitionInstanceModel> tmList = new ArrayList<>();
				tmList.add(tm);
				reverseTransition.put(tm.getTargetDefId(), tmList);
			} else {
				reverseTransition.get(tm.getTargetDefId()).add(tm);
			}
		}
	}

	/**
	 * History tasks of the node: every task in "delete" state first, then the rest, each part in
	 * end-time order. Callers read element 0, so a deleted task is preferred when one exists.
	 */
	private List<HistoryTaskInstance> getTaskInstanceHistoryModelByActivityId(String activityDefinitionId) {
		List<HistoryTaskInstance> hTaskOrderDelete = new ArrayList<HistoryTaskInstance>();
		for (Map.Entry<String, HistoryTaskInstance> entry : msh.entrySet()) {
			if (entry.getValue().getActivityDefId().equals(activityDefinitionId)
					&& entry.getValue().getControlState().equals("delete")) {
				hTaskOrderDelete.add(entry.getValue());
			}
		}
		for (Map.Entry<String, HistoryTaskInstance> entry : msh.entrySet()) {
			if (entry.getValue().getActivityDefId().equals(activityDefinitionId)
					&& !entry.getValue().getControlState().equals("delete")) {
				hTaskOrderDelete.add(entry.getValue());
			}
		}
		return hTaskOrderDelete;
	}

	/**
	 * Looks a task up by id, first among active tasks and then among history tasks. Returns null
	 * when neither cache has it.
	 */
	private TaskInstance getTaskInstanceById(String Id) {
		for (Map.Entry<String, TaskInstance> entry : msc.entrySet()) {
			if (entry.getValue().getId().equals(Id)) {
				return entry.getValue();
			}
		}
		for (Map.Entry<String, HistoryTaskInstance> entry : msh.entrySet()) {
			if (entry.getValue().getId().equals(Id)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Parallel and claim layout: the history rows first, then one row per active task of the node.
	 */
	private void getUserTaskTrackInfoAndSign(ProcessInstance processInst, // 并签
			ProcessDefinition processDef, UserTaskModel userTaskModel, List<HistoryTaskInstance> taskHistory,
			List<TaskInstance> taskWork, List<TaskInstance> taskWorks, List<Map<String, DetailTrackNodeModel>> listDetail) {
		UserTaskModel activityModel = userTaskModel;
		getTaskHistoryInfo(taskHistory, taskWorks, processDef, userTaskModel, true, processInst, listDetail);
		getTaskInfo(taskWork, processInst, processDef, activityModel, listDetail);
	}

	/**
	 * 获取历史节点
	 * 
	 * @param taskHistory
	 * @param taskWorks
	 * @param processDef
	 * @param userTaskModel
	 * @param flag
	 * @param processInst
	 * @param listDetail 
	 */
	private void getTaskHistoryInfo(List<HistoryTaskInstance> taskHistory, List<TaskInstance> taskWorks,
			ProcessDefinition processDef, UserTaskModel userTaskModel, boolean flag, ProcessInstance processInst, List<Map<String, DetailTrackNodeModel>> listDetail) {
		// Builds one row per history task of the node whose state is not 2, 11 or 9. Each row has
		// a left source node when the parent changes, the task in the center, and right nodes for
		// whatever followed. Sequential mode (0), mode -1 and parallel mode (1) decide how the
		// rows of a sibling group are linked.
		String activityDefId = userTaskModel.getId();
		int count = 0;
		boolean isCq = userTaskModel.getSequential() == 0;
		boolean isMulti_none = userTaskModel.getSequential() == -1;
		boolean isBq = userTaskModel.getSequential() == 1;
		String beginTime = "";
		String owner = "";
		String targetUser = "";
		String target = "";
		String endTime = "";
		String controlState = "";
		String nodeName = userTaskModel.getName();
		int lastIndex = 0;
		HistoryTaskInstance taskInstanceHistoryModelFirst = null;
		String parentTaskId = "";
		int size = taskHistory.size();
		// lastIndex ends as the index of the last history task that gets a row, and
		// excuteNoTargetUser treats that row as the final one. Example: states [5, 2, 5, 11] give
		// lastIndex 2.
		for (int k = 0; k < size; k++) {
			HistoryTaskInstance taskInstanceHistoryModel = taskHistory.get(k);
			if (taskInstanceHistoryModel.getState() != 2
					&& taskInstanceHistoryModel.getState() != 11
					&& taskInstanceHistoryModel.getState() != 9) {
				lastIndex = lastIndex < k ? k : lastIndex;
			}
		}
		int size1 = taskHistory.size();
		for (int k = 0; k < size1; k++) {
			HistoryTaskInstance taskInstanceHistoryModel = taskHistory.get(k);
			target = "";
			// In mode -1 every task counts as the last of its group and as part of a complete
			// group. Otherwise groupLast is true when the task is the last id in groupMap under
			// its parent. groupAllComplete is true when every id of that group is among the node's
			// history tasks. Example: P→[h1, h2, a1] makes neither h1 nor h2 the last, and the
			// group is incomplete.
			boolean groupLast = isMulti_none;
			boolean groupAllComplete = isMulti_none;
			if (!isMulti_none) {
				int finds = 0;
				List<String> tasksId = groupMap.get(taskInstanceHistoryModel.getParentTaskInstId());
				int sizel = tasksId.size();
				for (int l = 0; l < sizel; l++) {
					if (tasksId.get(l).equals(taskInstanceHistoryModel.getId()) && l == 0) {
					}
					if (tasksId.get(l).equals(taskInstanceHistoryModel.getId()) && l == sizel - 1) {
						groupLast = true;
					}
					int tifindex_size = taskHistory.size();
					for (int tifindex = 0; tifindex < tifindex_size; tifindex++) {
						HistoryTaskInstance hti = taskHistory.get(tifindex);
						if (hti.getId().equals(tasksId.get(l))) {
							finds++;
						}
					}
				}
				if (finds == tasksId.size()) {
					groupAllComplete = true;
				}
			}
			if (taskInstanceHistoryModel.getState() != 2
					&& taskInstanceHistoryModel.getState() != 11
					&& taskInstanceHistoryModel.getState() != 9) {
				Map<String, DetailTrackNodeModel> msd = new HashMap<String, DetailTrackNodeModel>();
				listDetail.add(msd);
				beginTime = UtilDate.datetimeFormat(taskInstanceHistoryModel.getBeginTime());
				owner = taskInstanceHistoryModel.getOwner();
				targetUser = taskInstanceHistoryModel.getTarget();
				endTime = UtilDate.datetimeFormat(taskInstanceHistoryModel.getEndTime());
				controlState = taskInstanceHistoryModel.getControlState();
				// The first rendered history task is remembered. When a later task is that first
				// task's parent and its owner is the first task's assignee, the begin time, owner
				// and assignee shown are taken from the first task.
				if (taskInstanceHistoryModelFirst == null) {
					taskInstanceHistoryModelFirst = taskInstanceHistoryModel;
				}
				if (taskInstanceHistoryModelFirst.getTarget().equals(taskInstanceHistoryModel.getOwner())
						&& taskInstanceHistoryModel.getId()
								.equals(taskInstanceHistoryModelFirst.getParentTaskInstId())) {
					beginTime = UtilDate.datetimeFormat(taskInstanceHistoryModelFirst.getBeginTime());
					owner = taskInstanceHistoryModelFirst.getOwner();
					targetUser = taskInstanceHistoryModelFirst.getTarget();
				}

				// A left source node is drawn only when the parent id differs from the previous
				// row's parent, so consecutive siblings share one source cell. A parent found in
				// msh shows its node name and end time; an event parent shows its event icon with
				// no user; a parent on a node missing from the definition shows "节点被删除".
				if (!UtilString.isEmpty(taskInstanceHistoryModel.getParentTaskInstId()) && !taskInstanceHistoryModel
						.getParentTaskInstId().equals(parentTaskId)) {// 如果不是第一次
					DetailTrackNodeModel dtnm = new DetailTrackNodeModel(this.getContext());
					dtnm.setUserId(owner);
					dtnm.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), owner));
					// With the all-zero parent id, the source shows this node's name, the owner
					// and the timing of the first rendered task.
					if (taskInstanceHistoryModel.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")) {
						dtnm.setTaskInstId("00000000-0000-0000-0000-000000000000");
						dtnm.setParentTaskInstId("00000000-0000-0000-0000-000000000000");
						dtnm.setNodeName(nodeName);
						dtnm.setTime(beginTime);
						dtnm.setPartTimeInfo(taskInstanceHistoryModelFirst);
					} else {
						HistoryTaskInstance h = msh.get(taskInstanceHistoryModel.getParentTaskInstId());
						if (h != null) {
							dtnm.setTaskInstId(h.getId());
							dtnm.setParentTaskInstId(h.getParentTaskInstId());
							ProcessNode processNode = processDef.findProcessNode(h.getActivityDefId());
							if (processNode != null) {
								if (processNode instanceof ActivityModel) {
									dtnm.setPartTimeInfo(h);
									dtnm.setNodeName((processDef.getTasks().get(h.getActivityDefId()))
											.getName());
								} else if (processNode instanceof EventModel) {
									dtnm.setNodeName(processDef.getEvents().get(
											h.getActivityDefId()).getName());
									dtnm.setUserId("");
									dtnm.setUrlPhoto(getEventUrl(processDef.getEvents()
											.get(h.getActivityDefId())));
								}
							} else {// 节点不存在
								dtnm.setNodeName("节点被删除");
							}
							dtnm.setTime(UtilDate.datetimeFormat(h.getEndTime()));
						}

					}
					msd.put("left", dtnm);
				}
				// Remembered for the next row, so only a change of parent opens a new source cell.
				parentTaskId = taskInstanceHistoryModel.getParentTaskInstId();
				DetailTrackNodeModel dtnm = new DetailTrackNodeModel(this.getContext());
				dtnm.setTaskInstId(taskInstanceHistoryModel.getId());
				dtnm.setParentTaskInstId(taskInstanceHistoryModel.getParentTaskInstId());
				dtnm.setUserId(targetUser);
				dtnm.setPartTimeInfo(taskInstanceHistoryModel);
				dtnm.setTime(endTime);
				// delegateUser is passed to the renderer through the extend params.
				dtnm.getExtendParam().put("delegateUser", taskInstanceHistoryModel.getDelegateUser());
				dtnm.setControlState(controlState);
				// A task cancelled with a "跳过" comment shows only that comment's message instead
				// of the user.
				if (controlState.equals("cancel")) {// 跳过
					// 根据任务ID查询任务评论
					List<TaskCommentModel> tcmlList = getCommentModelList();
					for (TaskCommentModel tcm : tcmlList) {
						if (tcm.getTaskInstId().equals(taskInstanceHistoryModel.getId())) {
							if ("跳过".equals(tcm.getActionName())) {
								dtnm.setMsg(tcm.getMsg());
								dtnm.setOnlyMsg(true);
							}
						}
					}
				}
				dtnm.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), targetUser));
				String onclick = "clickPop(this,'" + processInstId + "','" + activityDefId + "','"
						+ taskInstanceHistoryModel.getId() + "','" + targetUser + "')";
				// A completed task gets the finish border and any other gets the running border.
				// Circulation or adhoc children at this node override both with "mult" and attach
				// the popup click.
				if (controlState.equals("complete")) {
					dtnm.setBorderStyle("finish");
				} else {
					dtnm.setBorderStyle("runing");
				}
				if (isHasCirculationByADefId(activityDefId, taskInstanceHistoryModel.getId())
						|| isHasADHOCByADefId(activityDefId, taskInstanceHistoryModel.getId())) {// 是否有传阅或加签
					dtnm.setClick(onclick);
					dtnm.setBorderStyle("mult");
				}
				dtnm.setIsleftVline(true);
				// The last task of a group gets a horizontal right line. In parallel mode with the
				// whole group finished, it also draws the convergence line. Other tasks in
				// sequential mode keep a vertical line to the next row.
				if (groupLast) {
					dtnm.setIsrightHline(true);
					if (isBq && groupAllComplete) {// 如果是并签汇总
						dtnm.setConvergenceHLine(true);
						dtnm.setConvergenceLast(true);
					}
				}
				else if (isCq) {
					dtnm.setIsrightVline(true);
				}
				msd.put("center", dtnm);
				// The right nodes are the followers found by findTasksOfSub whose state is not 2,
				// 11 or 9. target collects their assignees, or their activity type when the owner
				// is empty.
				List<TaskInstance> rightTasks = new ArrayList<>();
				List<TaskInstance> taskList = findTasksOfSub(taskInstanceHistoryModel);
				for (TaskInstance taskInst : taskList) {
					if ((taskInst.getState() != 2
							&& taskInst.getState() != 11
							&& taskInst.getState() != 9)) {
						rightTasks.add(taskInst);
						if (taskInst.getOwner().equals("")) {
							target += taskInst.getActivityType() + " ";
						} else {
							target += taskInst.getTarget() + " ";
						}
					}
				}
				// 没有后续任务时，从会签表或待办中查找
				if (target.equals("") && rightTasks.size() == 0) {
					// 串签的话去会签表拿下一个目标节点的信息
					if (userTaskModel.getSequential() == 0) {
						// In sequential mode, when no follower was found, the next participants
						// come from TaskMID. The active child of this task is located, its record
						// gives the node, and every record of that node is listed, using the task
						// itself when it exists.
						String taskId = getSubHistoryIdByTaskId(taskInstanceHistoryModel.getId());
						if (!UtilString.isEmpty(taskId)) {
							TaskMIDModel mo = getTaskMultiDispatchPointALLById(taskId);
							if (mo != null) {
								// 根据会签点子任务ID查询子任务
								List<TaskMIDModel> activeTasks = getTaskMIDActiveTask(mo.getActivityDefId());
								for (TaskMIDModel taskMultiDispatchPointModel : activeTasks) {
									TaskInstance taskInstance = getTaskInstanceById(
											taskMultiDispatchPointModel.getTaskInstId());
									if (taskInstance != null) {
										rightTasks.add(taskInstance);
										beginTime = UtilDate.datetimeFormat(taskInstance.getBeginTime());
										target += taskInstance.getTarget() + " ";
									} else {
										target += taskMultiDispatchPointModel.getTarget() + " ";
									}
								}
							}
						}
					} else {
						// In the other modes, an active task from any node whose parent is this
						// task and whose state is not 2 counts as a follower.
						if (taskWorks.size() > 0) {
							for (TaskInstance taskInst : taskWorks) {
								if (taskInstanceHistoryModel.getId().equals(taskInst.getParentTaskInstId())) {
									// 非传阅任务
									if (taskInst.getState() != 2) {
										rightTasks.add(taskInst);
										target += taskInst.getTarget() + " ";
									}
								}
							}
						}
					}
				}
				// The first follower goes into this row's right column. Each further follower gets
				// its own row with a connector-only center and convergence lines, so several
				// targets fan out below. The connector keeps a left vertical line unless this is
				// the last rendered history row, and keeps a vertical convergence line unless it
				// is the last follower.
				if (rightTasks.size() != 0) {
					int dqsize = rightTasks.size();
					for (int dq = 0; dq < dqsize; dq++) {
						TaskInstance taskInst = rightTasks.get(dq);
						// 显示时间
						DetailTrackNodeModel dt = new DetailTrackNodeModel(this.getContext());
						dt.setTime(null);
						ProcessNode processNode = processDef.findProcessNode(taskInst.getActivityDefId());
						if (processNode != null) {
							if (processNode instanceof ActivityModel) {
								ActivityModel activityModel = processDef.getTasks()
										.get(taskInst.getActivityDefId());
								dt.setUserId(taskInst.getTarget());
								dt.setPartTimeInfo(taskInst);
								// 按节点类型设置图标
								if ((activityModel instanceof CallActivityModel)) {
									dt.setUrlPhoto(
										"../apps/_bpm.coe/img/method/process.bpmn2/shape/callActivityCallingProcess.png");
								} else if (activityModel instanceof UserTaskModel) {
									dt.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(),
											taskInst.getTarget()));
								} else {
									dt.setUrlPhoto(getTaskUrl(activityModel));
								}
								dt.setNodeName(activityModel.getName());
								// 串签时改为横线连接
								if (isCq) {
									msd.get("center").setIsrightHline(true);
									msd.get("center").setIsrightVline(false);
								}
							} else if (processNode instanceof EventModel) {
								EventModel event = processDef.getEvents().get(taskInst.getActivityDefId());
								dt.setNodeName(event.getName());
								dt.setUserId("");
								dt.setUrlPhoto(getEventUrl(event));
							}
						} else {
							dt.setUserId(taskInst.getTarget());
							dt.setPartTimeInfo(taskInst);
							dt.setUrlPhoto("");
							dt.setNodeName("节点被删除");
						}

						// A right node already exists, so this follower starts an extra row
						// instead of overwriting it.
						if (msd.get("right") != null) {
							// 已有去向节点，另起一行绘制
							msd.get("center").setConvergenceHLine(true);
							msd.get("center").setConvergenceVLine(true);
							msd.get("center").setConvergenceLast(true);
							Map<String, DetailTrackNodeModel> msd2 = new HashMap<>();
							listDetail.add(msd2);
							dt.setConvergenceLast(true);
							msd2.put("right", dt);
							DetailTrackNodeModel dt2 = new DetailTrackNodeModel(this.getContext());
							dt2.setNode(false);
							dt2.setIsrightHline(true);
							dt2.setConvergenceLast(true);
							if (k != lastIndex) {
								dt2.setIsleftVline(true);
								dt2.setLeftTimeNode(false);
							}
							if (dqsize - 1 != dq) {
								dt2.setConvergenceVLine(true);
							}
							msd2.put("center", dt2);

						} else {
							msd.put("right", dt);
						}
					}
				} else {
					// With no follower, a task that is neither complete nor active gets a status
					// text in the right column; suspend and compensate keep the default text. A
					// "跳过" comment instead continues the path through excuteNoTargetUser. A
					// complete or active task that ends its group is checked for a process end.
					if (!controlState.equals("complete") && !controlState.equals("active")) {
						boolean putRight = true;
						String stateText = "已经由其他任务指定";
						if (!controlState.equals("suspend") && !controlState.equals("compensate")) {
							if (controlState.equals("delete")) {
								// A deleted task whose delegate user starts with
								// ##ParallelReceiveTask## gets an empty status text.
								if (taskInstanceHistoryModel.getDelegateUser().startsWith("##ParallelReceiveTask##")) {
									stateText = "";
								} else {
									stateText = "流程已删除，无执行人";
								}
							} else if (controlState.equals("error")) {
								stateText = "流程错误，无执行人";
							} else if (controlState.equals("cancel")) {// 跳过
								stateText = "已取消，无执行人";
								// 根据任务ID查询任务评论
								List<TaskCommentModel> tcmlList = getCommentModelList();
								for (TaskCommentModel tcm : tcmlList) {
									if (tcm.getTaskInstId().equals(taskInstanceHistoryModel.getId())) {
										// For a take-back (收回) comment, the right column shows the
										// comment's message with everything from "，原因" onward
										// removed. Example: "X收回，原因：Y" becomes "X收回".
										if ("收回".equals(tcm.getActionName())) {
											// 截掉原因部分
											stateText = tcm.getMsg().replaceAll("，原因.*", "");
										}
										if ("跳过".equals(tcm.getActionName())) {
											putRight = false;
											// 跳过
											excuteNoTargetUser(taskInstanceHistoryModel, userTaskModel, processDef, msd,
												dtnm, processInst, listDetail, k == lastIndex);
										}
									}
								}
							} else if (controlState.equals("terminate")) {
								stateText = "已终止，无执行人";
							}
						}
						if (putRight) {
							DetailTrackNodeModel dt = new DetailTrackNodeModel(this.getContext());
							dt.setTime(null);
							// stateText is used as an i18n key, so the Chinese text above is
							// looked up in the _bpm.portal resources.
							dt.setNodeName(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), stateText));
							msd.put("right", dt);
						}
					} else if (groupLast) {
						// 汇聚处，判断是否结束
						excuteNoTargetUser(taskInstanceHistoryModel, userTaskModel, processDef, msd, dtnm, processInst, listDetail, k == lastIndex);
					}
					getTaskADHOC(taskInstanceHistoryModel.getState(),
						taskInstanceHistoryModel.getTitle());
					if (count == 0) {
						processDef.isTrackForm();
						count++;
						List<HistoryTaskInstance> historyList = ProcessRuntimeDaoFactory.createTaskInstance()
								.getHistoryTasksByThePlusSign(processInstId, taskInstanceHistoryModel.getTarget(),
										activityDefId);

						for (HistoryTaskInstance taskInstanceHistoryModel2 : historyList) {
							if (taskInstanceHistoryModel2.getState() != 2
									&& taskInstanceHistoryModel2.getState() != 11
									&& taskInstanceHistoryModel.getState() != 9) {
								beginTime = UtilDate.datetimeFormat(taskInstanceHistoryModel2.getBeginTime());
								owner = taskInstanceHistoryModel2.getOwner();
								targetUser = taskInstanceHistoryModel2.getTarget();
								SDK.getORGAPI().getUserNames(targetUser);
								endTime = UtilDate.datetimeFormat(taskInstanceHistoryModel2.getEndTime());
								controlState = taskInstanceHistoryModel2.getControlState();
								controlState = TrackStyleDefaultHelper.getInstance().getTaskControlState(controlState);
								getTaskADHOC(taskInstanceHistoryModel2.getState(),
										taskInstanceHistoryModel2.getTitle());
								target = "";
								TrackStyleDefaultHelper.getInstance()
										.getState2(taskInstanceHistoryModel2.getControlState());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds one row per active task of the node whose state is not 2, 11 or 9. A task with claim
	 * type -1 and no assignee makes noTransactorWaring throw, which ends the whole render.
	 */
	private void getTaskInfo(List<TaskInstance> taskWork, ProcessInstance processInst, ProcessDefinition processDef,
							 UserTaskModel userTaskModel, List<Map<String, DetailTrackNodeModel>> listDetail) {
		boolean isMulti_none = userTaskModel.getSequential() == -1;

		for (TaskInstance taskInst : taskWork) {
			// 待办任务
			if ((taskInst.getState() != 2 &&
					taskInst.getState() != 11 &&
					taskInst.getState() != 9)) {
				String beginTime = UtilDate.datetimeFormat(taskInst.getBeginTime());
				String owner = taskInst.getOwner();
				String targetUser = taskInst.getTarget();
				String controlState = taskInst.getControlState();
				int claimType = taskInst.getClaimType();
				String taskInstId = taskInst.getId();
				if (claimType == -1 && targetUser.equals("")) {
					noTransactorWaring();
					continue;
				}
				// groupFirst is true for every task in mode -1, and otherwise only for the first
				// id in groupMap under the task's parent. Only the first task of a group gets a
				// left source node. Because groupMap lists history ids first, an active task is
				// first only when its parent has no history child at this node.
				boolean groupFirst = isMulti_none;
				if (!isMulti_none) {
					int finds = 0;
					List<String> tasksId = groupMap.get(taskInst.getParentTaskInstId());
					int sizel = tasksId.size();
					for (int l = 0; l < sizel; l++) {
						if (tasksId.get(l).equals(taskInst.getId()) && l == 0) {
							groupFirst = true;
						}
						if (tasksId.get(l).equals(taskInst.getId()) && l == sizel - 1) {
						}
						int tifindex_size = taskWork.size();
						for (int tifindex = 0; tifindex < tifindex_size; tifindex++) {
							TaskInstance hti = taskWork.get(tifindex);
							if (hti.getId().equals(tasksId.get(l))) {
								finds++;
							}
						}
					}
					if (finds == tasksId.size()) {
					}
				}
				Map<String, DetailTrackNodeModel> msdt = new HashMap<String, DetailTrackNodeModel>();
				listDetail.add(msdt);
				if (groupFirst) {
					DetailTrackNodeModel d = new DetailTrackNodeModel(this.getContext());
					d.setTaskInstId(taskInst.getId());
					d.setParentTaskInstId(taskInst.getParentTaskInstId());
					d.setTime(beginTime);
					// With the all-zero parent id, the source shows this node's name, the task's
					// begin time and the process creator.
					if (taskInst.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")) {
						d.setNodeName(processDef.getTasks().get(userTaskModel.getId()).getName());
						d.setTime(UtilDate.datetimeFormat(taskInst.getBeginTime()));
						d.setUrlPhoto(TrackStyleDefaultHelper.getInstance()
								.getPhoto(getContext(), processInst.getCreateUser()));
						d.setUserId(processInst.getCreateUser());
						d.setPartTimeInfo(taskInst);
					} else {
						// Otherwise the parent is read from msh. A parent that is still active is
						// not in msh, so the left node keeps only its ids and time.
						HistoryTaskInstance h = msh.get(taskInst.getParentTaskInstId());
						if (h != null) {
							// 父任务所在节点
							ProcessNode processNode = processDef.findProcessNode(h.getActivityDefId());
							if (processNode != null) {
								if (processNode instanceof ActivityModel) {
									ActivityModel taskModel = processDef.getTasks().get(h.getActivityDefId());
									d.setUserId(owner);
									d.setUrlPhoto(
											TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), owner));
									d.setNodeName(taskModel.getName());
									d.setPartTimeInfo(h);
								} else if (processNode instanceof EventModel) {
									EventModel event = processDef.getEvents().get(h.getActivityDefId());
									if (event != null) {
										d.setUrlPhoto(getEventUrl(event));
										d.setNodeName(event.getName());
									}
								}
							} else {// 节点不存在
								d.setUserId(taskInst.getTarget());
								d.setPartTimeInfo(taskInst);
								d.setUrlPhoto("");
								d.setNodeName("节点被删除");
							}
						}
					}
					msdt.put("left", d);
				}
				DetailTrackNodeModel d = new DetailTrackNodeModel(this.getContext());
				d.setTaskInstId(taskInst.getId());
				d.setParentTaskInstId(taskInst.getParentTaskInstId());
				// An unassigned claim task shows a waiting message instead of a user.
				if (UtilString.isEmpty(targetUser) && TaskAPIManager.getInstance().isClaimTask(taskInst)) {
					d.setUserId("暂无执行人");
					d.setMsg("等待认领...");
					d.setOnlyMsg(true);
				} else {
					d.setUserId(targetUser);
					d.setPartTimeInfo(taskInst);
				}
				d.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), targetUser));
				d.setControlState(controlState);
				String click = "clickPop(this,'" + processInst.getId() + "','" + userTaskModel.getId() + "','" + taskInstId + "','" + targetUser
					+ "')";
				// Circulation or adhoc children at this node attach the popup click and the "mult"
				// border. Any other active task gets the running border.
				if (isHasCirculationByADefId(taskInst.getActivityDefId(), taskInst.getId())
					|| isHasADHOCByADefId(taskInst.getActivityDefId(), taskInst.getId())) {// 是否有传阅或加签
					// 节点点击动作
					d.setClick(click);
					d.setBorderStyle("mult");
				} else {
					d.setBorderStyle("runing");
				}
				d.setIsleftVline(true);
				msdt.put("center", d);
			}

		}
	}

	/**
	 * Decides what the right column shows after a task with no follower: "流程结束" with an end icon
	 * when the process ended there, otherwise "分支结束". The last rendered row of a node that no
	 * gateway leads to counts as the end directly. For other rows, tasksTransition is searched for
	 * a path from this node to an end event. When an end is found and this instance has a parent
	 * task, rows pointing into the parent process are added.
	 */
	private void excuteNoTargetUser(HistoryTaskInstance taskInstanceHistoryModel, UserTaskModel userTaskModel,
			ProcessDefinition processDef, Map<String, DetailTrackNodeModel> msd, DetailTrackNodeModel dtnm,
			ProcessInstance processInst, List<Map<String, DetailTrackNodeModel>> listDetail, boolean isLastIndex) {
		taskInstanceHistoryModel.getControlState();
		// Example: on the last row, a node that is not a gateway target counts as the end, while a
		// node reached through a gateway must prove it through the recorded transitions.
		boolean isFindEnd = isLastIndex && getewaysChildrenNoeByNodeId(userTaskModel.getId()) == null;
		if (!isFindEnd) {
			List<TransitionInstanceModel> historyTasksTransition = tasksTransition;
			// findIsEnd already writes the end node into msd when it finds one, following
			// gateways. The loop below checks the direct transitions from this node.
			isFindEnd = findIsEnd(userTaskModel.getId(), processDef.getEndEvents(), msd);
			for (TransitionInstanceModel his : historyTasksTransition) {
				// 有结束节点的情况
				if (his.getSourceDefId().equals(userTaskModel.getId())) {
					for (EndEventModel ends : processDef.getEndEvents()) {
						if (ends.getId().equals(his.getTargetDefId())) {
							DetailTrackNodeModel dt = new DetailTrackNodeModel(this.getContext());
							dt.setTime(null);
							dt.setUrlPhoto("../commons/img/worklist/flowTracing/end.png");
							dt.setNodeName(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "流程结束"));
							msd.put("right", dt);
							isFindEnd = true;
							break;
						}
					}
				}
				if (isFindEnd) {
					break;
				}
			}
		} else {
			DetailTrackNodeModel dt = new DetailTrackNodeModel(this.getContext());
			dt.setTime(null);
			dt.setUrlPhoto("../commons/img/worklist/flowTracing/end.png");
			dt.setNodeName(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "流程结束"));
			msd.put("right", dt);
		}
		if (!isFindEnd) {
			String stateText = "分支结束";
			DetailTrackNodeModel dt = new DetailTrackNodeModel(this.getContext());
			dt.setTime(null);
			dt.setNodeName(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), stateText));
			msd.put("right", dt);
		} else if (!"00000000-0000-0000-0000-000000000000".equals(processInst.getParentTaskInstId()) &&
				UtilString.isNotEmpty(processInst.getParentTaskInstId())) {
			// The parent process's working user tasks are loaded once. A parent task whose ext1 is
			// "JUMPTO:" followed by this task's id marks a jump back into the parent, and the last
			// such match in the list is kept.
			List<HistoryTaskInstance> parentAllTask = getParentAllTaskList(processInst.getParentProcessInstId());
			List<HistoryTaskInstance> ptaskList = new ArrayList<>();
			HistoryTaskInstance jumpToTask = null;
			for (HistoryTaskInstance ptask : parentAllTask) {
				// 是否存在跳转任务
				if (ptask.getExt1().equals("JUMPTO:" + taskInstanceHistoryModel.getId())) {
					jumpToTask = ptask;
				}
			}
			//  非跳转任务
			if (jumpToTask == null) {
				// Without a jump, parent tasks created under the same parent task and without a
				// JUMPTO marker are listed one per row. The first such row turns on this row's
				// vertical convergence line. Each filler center is tagged showToParentProcessNode
				// so getUserTaskTrackInfoStringSign skips it when looking for the last center.
				for (HistoryTaskInstance ptask : parentAllTask) {
					// 非跳转任务
					if (ptask.getExt1().indexOf("JUMPTO:") == -1 &&
							processInst.getParentTaskInstId().equals(ptask.getParentTaskInstId())) {
						ptaskList.add(ptask);
					}
				}
				// 获取父实例
				ProcessInstance ppin = getParentProcessInstance(processInst.getParentProcessInstId());
				ProcessDefinition pDef = ppin != null ?
						ProcessDefCache.getInstance().get(ppin.getProcessDefId()) : null;

				int size_j = ptaskList.size();
				for (int j = 0; j < size_j; j++) {
					HistoryTaskInstance hti = ptaskList.get(j);
					DetailTrackNodeModel dthti = new DetailTrackNodeModel(getContext());
					dthti.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), hti.getTarget()));
					dthti.setUserId(hti.getTarget());
					dthti.setPartTimeInfo(hti);
					if (pDef != null) {
						if (pDef.getTasks().get(hti.getActivityDefId()) != null) {
							dthti.setNodeName(pDef.getTasks().get(hti.getActivityDefId()).getName());
						} else {
							// A parent task that is not a task node is treated as an event and
							// shown with its event icon and no user.
							dthti.setNodeName(pDef.getEvents().get(hti.getActivityDefId()).getName());
							dthti.setUserId("");
							dthti.setUrlPhoto(
									getEventUrl(pDef.getEvents().get(hti.getActivityDefId())));
						}
						dthti.setTime(null);
						dthti.setTopMsg(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "转到父流程：") +
								I18nRes.findValue("_bpm.portal", getContext().getLanguage(), pDef.getName()));
					}
					Map<String, DetailTrackNodeModel> msdPto = new HashMap<>();
					listDetail.add(msdPto);
					msdPto.put("right", dthti);
					if (j == 0) {
						msd.get("center").setConvergenceVLine(true);
					}
					DetailTrackNodeModel dthticenter = new DetailTrackNodeModel(getContext());
					if (j < size_j - 1) {
						dthticenter.setConvergenceVLine(true);
					}
					dthticenter.setIsrightHline(true);
					dthticenter.setConvergenceLast(true);
					dthticenter.setNode(false);
					dthticenter.getExtendParam().put("showToParentProcessNode", true);
					msdPto.put("center", dthticenter);
				}
			} else {
				// 获取父实例
				ProcessInstance ppin = getParentProcessInstance(processInst.getParentProcessInstId());
				ProcessDefinition pDef = null;
				if (ppin != null) {
					pDef = ProcessDefCache.getInstance().get(ppin.getProcessDefId());
				}
				// With a jump, the right node written above is relabelled as the jump target in
				// the parent process, with that task's assignee and timing.
				DetailTrackNodeModel dt = msd.get("right");
				dt.setUrlPhoto(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), jumpToTask.getTarget()));
				if (pDef.getTasks().get(jumpToTask.getActivityDefId()) != null) {
					dt.setNodeName(pDef.getTasks().get(jumpToTask.getActivityDefId()).getName());
				}
				dt.setUserId(jumpToTask.getTarget());
				dt.setPartTimeInfo(jumpToTask);
				dt.setTopMsg(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "转到父流程：") +
						I18nRes.findValue("_bpm.portal", getContext().getLanguage(), pDef.getName()));
			}
		}
	}

	/**
	 * 递归收集传阅任务
	 * 
	 * @param list
	 * @param historyList
	 * @param instanceList
	 * @param hisList
	 * @param taskAllList
	 * @param historyAllList
	 */
	private void getReadMessageList(List<TaskInstance> list, List<HistoryTaskInstance> historyList,
			List<TaskInstance> instanceList, List<HistoryTaskInstance> hisList, List<TaskInstance> taskAllList,
			List<HistoryTaskInstance> historyAllList) {
		// Extends instanceList and hisList with further circulation hops. For each unread active
		// entry and each read history entry, it adds that entry's direct state 2 children. It then
		// recurses only on the history children, passing null for the active side.
		if (!UtilString.isEmpty(list)) {
			for (TaskInstance li : list) {
				if (li.getReadTime() == null) {
					List<TaskInstance> ccList = new ArrayList<>();
					List<HistoryTaskInstance> ccHistoryList = new ArrayList<>();
					getActiveUserTasksByCirculate(ccList, ccHistoryList, li.getId(), taskAllList, historyAllList);
					if (!UtilString.isEmpty(ccList)) {
						instanceList.addAll(ccList);
					}
					if (!UtilString.isEmpty(ccHistoryList)) {
						hisList.addAll(ccHistoryList);
					}
					getReadMessageList(null, ccHistoryList, instanceList, hisList, taskAllList, historyAllList);
				}
			}
		}

		if (!UtilString.isEmpty(historyList)) {
			for (HistoryTaskInstance his : historyList) {
				if (his.getReadTime() != null) {
					List<TaskInstance> ccList = new ArrayList<>();
					List<HistoryTaskInstance> ccHistoryList = new ArrayList<>();
					getActiveUserTasksByCirculate(ccList, ccHistoryList, his.getId(), taskAllList, historyAllList);
					if (!UtilString.isEmpty(ccList)) {
						instanceList.addAll(ccList);
					}
					if (!UtilString.isEmpty(ccHistoryList)) {
						hisList.addAll(ccHistoryList);
					}
					getReadMessageList(null, ccHistoryList, instanceList, hisList, taskAllList, historyAllList);
				}
			}
		}
	}

	/**
	 * 获取节点信息
	 * 
	 * @param circulate
	 * @param isRead
	 *            是否阅读
	 * @param model
	 *            节点数据
	 */
	private void getDelegateInfo(StringBuilder circulate, boolean isRead, TaskInstance model) {
		// Appends one circulation recipient. The hover text holds the alias names and read or
		// unread, followed by the read time for read copies or the begin time for unread ones. The
		// badge image is complete.png or waiting.png.
		String targetUser = SDK.getORGAPI().getUserNames(model.getTarget());
		circulate.append("<div class=\"node\" title=\"" + SDK.getORGAPI().getUserAliasNames(model.getTarget()) + "（")
				.append(isRead ? I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "已读")
						: I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "未读"))
				.append("）");
		if (isRead) {
			// 阅读时间
			circulate.append("<br/>").append(UtilDate.datetimeFormat(model.getReadTime()));
		} else {
			// 发送时间
			circulate.append("<br/>").append(UtilDate.datetimeFormat(model.getBeginTime()));
		}
		circulate.append("\">");
		circulate.append("<div class=\"photo\">");
		circulate.append("<img src=\"")
				.append(TrackStyleDefaultHelper.getInstance().getPhoto(getContext(), model.getTarget()))
				.append("\"/>");
		circulate.append("<div class=\"tipimg\">");
		circulate.append("<img src=\"../commons/img/worklist/flowTracing/").append(isRead ? "complete" : "waiting")
				.append(".png\">");
		circulate.append("</div>");
		circulate.append("</div>");
		circulate.append("<div>")
				.append(targetUser + TrackStyleDefaultHelper.getInstance().getState2(model.getControlState()))
				.append("</div>");
		circulate.append("</div>");
	}

	/**
	 * 传阅生成
	 * 
	 * @param readType
	 *            传阅信息头部
	 * @param readMessage
	 *            传阅信息主体
	 * @return
	 */
	private String getCirculate(String readType, String readMessage) {
		// Wraps a bold heading and a full-size body div in two table rows.
		StringBuilder circulate = new StringBuilder();
		circulate.append("<tr>");
		circulate.append("<td>");
		circulate.append("<b>" + readType + "</b>");
		circulate.append("</td>");
		circulate.append("</tr>");
		circulate.append("<tr>");
		circulate.append("<td>");
		circulate.append("<div style='width:100%;height:100%;'>");
		circulate.append(readMessage);
		circulate.append("</div>");
		circulate.append("</td>");
		circulate.append("</tr>");
		return circulate.toString();
	}

	/**
	 * 抛出异常
	 */
	private void noTransactorWaring() {
		// Throws, so the caller's rendering stops. The message is looked up in _bpm.portal by its
		// Chinese key without a language argument.
		throw new AWSObjectNotFindException(
				I18nRes.findValue("_bpm.portal", "未找到执行人，请联系管理员"));
	}

	/**
	 * Appends three floating blocks with fixed widths of 260, 120 and 260 pixels. The left block
	 * holds the begin time and owner, the middle block the assignee's photo, name and state, and
	 * the right block the end time and target.
	 */
	private void getTaskPicInfo(String target, String beginTime, String owner, String targetUser, String endTime,
			String controlState, StringBuilder table, String title) {
		table.append("<div style='width:260px;float:left; height:60px; text-align:center'>").append("<span>")
				.append(beginTime).append("</span>").append("<span>")
				.append("<img src='../apps/_bpm.portal/img/track.default/red.png'/>").append("</span>").append("<div>")
				.append(owner).append("</div></div>");
		table.append("<div style='width:120px;float:left; height:60px;  text-align:center'>");
		table.append("<div>");
		table.append("<img style='width:48px;height:48px;' src='").append(TrackStyleDefaultHelper.getInstance()
				.getPhoto(getContext(), targetUser)).append("' />");
		table.append("</div>");
		table.append("<div>");
		table.append(targetUser);
		table.append("</div>");
		table.append("<div style=' width:100%;text-align:right;'>");
		table.append(controlState);
		table.append("</div>");
		table.append("</div>");

		table.append("<div style='width:260px; height:60px; float:left; text-align:center'>");
		table.append("<span>");
		table.append(endTime);
		table.append("</span>");
		table.append("<span>");
		table.append("<img src='../apps/_bpm.portal/img/track.default/green.png'/>");
		table.append("</span>");
		table.append("<span>");
		table.append(target);
		table.append("</span>");
		table.append("</div>");
	}

	/**
	 * 查询传阅数据
	 * 
	 * @param activityDefId
	 *            节点ID
	 * @param pid
	 *            父任务ID
	 */
	public List<TaskInstance> getCirculationTaskActive(String activityDefId, String pid) {
		// Active state 2 tasks of the node whose parent is pid.
		List<TaskInstance> lt = new ArrayList<>();
		Set<String> set = msc.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			TaskInstance t = msc.get(key);
			if (t.getActivityDefId().equals(activityDefId) && pid.equals(t.getParentTaskInstId())
					&& t.getState() == 2) {
				lt.add(t);
			}
		}
		return lt;
	}

	/**
	 * 查询传阅数据
	 * 
	 * @param activityDefId
	 *            节点ID
	 * @param pid
	 *            父任务ID
	 */
	public List<TaskInstance> getCirculationTaskHistory(String activityDefId, String pid) {
		// Works like getCirculationTaskActive but also scans msh, so finished copies count too.
		List<TaskInstance> lt = new ArrayList<>();
		Set<String> set = msc.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			TaskInstance t = msc.get(key);
			if (t.getActivityDefId().equals(activityDefId) && pid.equals(t.getParentTaskInstId())
					&& t.getState() == 2) {
				lt.add(t);
			}
		}
		set = msh.keySet();
		it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			TaskInstance t = msh.get(key);
			if (t.getActivityDefId().equals(activityDefId) && pid.equals(t.getParentTaskInstId())
					&& t.getState() == 2) {
				lt.add(t);
			}
		}
		return lt;
	}

	/**
	 * 查询adhoc数据
	 * 
	 * @param activityDefId
	 *            节点ID
	 * @param pid
	 *            父任务ID
	 */
	public List<TaskInstance> getADHOCTaskActive(String activityDefId, String pid) {
		// State 11 tasks of the node whose parent is pid, taken from both msc and msh.
		List<TaskInstance> lt = new ArrayList<>();
		Set<String> set = msc.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			TaskInstance t = msc.get(key);
			if (t.getActivityDefId().equals(activityDefId) && pid.equals(t.getParentTaskInstId())
					&& t.getState() == 11) {
				lt.add(t);
			}
		}
		set = msh.keySet();
		it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			TaskInstance t = msh.get(key);
			if (t.getActivityDefId().equals(activityDefId) && pid.equals(t.getParentTaskInstId())
					&& t.getState() == 11) {
				lt.add(t);
			}
		}
		return lt;
	}

	/**
	 * 查询adhoc数据
	 * 
	 * @param activityDefId
	 *            节点ID
	 * @param pid
	 *            父任务ID
	 */
	public List<TaskInstance> getADHOCTaskHistory(String activityDefId, String pid) {
		// Only msc is scanned here.
		List<TaskInstance> lt = new ArrayList<>();
		Set<String> set = msc.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			TaskInstance t = msc.get(key);
			if (t.getActivityDefId().equals(activityDefId) && pid.equals(t.getParentTaskInstId())
					&& t.getState() == 11) {
				lt.add(t);
			}
		}
		return lt;
	}

	/**
	 * 判断本节点本参数，是否加签
	 * 
	 * @param activityDefId
	 *            节点ID
	 * @param pid
	 *            父任务ID
	 * @return
	 */
	private boolean isHasADHOCByADefId(String activityDefId, String pid) {
		// True when pid has at least one state 11 child at this node in either cache.
		if (getADHOCTaskActive(activityDefId, pid).size() > 0) {
			return true;
		}
		if (getADHOCTaskHistory(activityDefId, pid).size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 判断本节点本参数，是否传阅
	 * 
	 * @param activityDefId
	 *            节点ID
	 * @param pid
	 *            任务ID
	 * @return
	 */
	private boolean isHasCirculationByADefId(String activityDefId, String pid) {
		// True when pid has at least one state 2 child at this node. The history-inclusive scan
		// runs first.
		if (getCirculationTaskHistory(activityDefId, pid).size() > 0) {
			return true;
		}
		if (getCirculationTaskActive(activityDefId, pid).size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取事件Url
	 * 
	 * @param em
	 * @return
	 */
	private String getEventUrl(EventModel em) {
		// Chooses an icon from the first event definition. Timer and compensate events get one
		// icon each. Message and signal events get different icons for intermediate throw events,
		// which are detected from the model's class name. No definition, or any other kind, gives
		// an empty string.
		List<EventDefModel> eventDefList = em.getEventDefinitions();
		String name = em.getClass().getName();
		boolean isThrowEvent = false;
		if (name.indexOf("IntermediateThrowEventModel") > -1) {
			isThrowEvent = true;
		}
		Object obj = null;
		if (eventDefList.size() > 0) {
			obj = eventDefList.get(0);
		}
		if (obj instanceof TimerEventDefModel) {
			return "../commons/img/worklist/trackDetail/ceted.png";
		} else if (obj instanceof MessageEventDefModel) {
			if (isThrowEvent) {
				return "../commons/img/worklist/trackDetail/temed.png";
			} else {
				return "../commons/img/worklist/trackDetail/cemed.png";
			}
		} else if (obj instanceof SignalEventDefModel) {
			if (isThrowEvent) {
				return "../commons/img/worklist/trackDetail/tesed.png";
			} else {
				return "../commons/img/worklist/trackDetail/cesed.png";
			}
		} else if (obj instanceof CompensateEventDefModel) {
			return "../commons/img/worklist/trackDetail/teced.png";
		}
		return "";
	}

	/**
	 * 获取节点UTL
	 * 
	 * @param activityModel
	 * @return
	 */
	private String getTaskUrl(ActivityModel activityModel) {
		// Icon for each activity subtype. Callers handle user tasks and call activities before
		// calling this, and any other type gets an empty string.
		if ((activityModel instanceof ServiceTaskModel)) {
			return "../commons/img/worklist/trackDetail/serviceTask.png";
		} else if (activityModel instanceof ScriptTaskModel) {
			return "../commons/img/worklist/trackDetail/scriptTask.png";
		} else if (activityModel instanceof ManualTaskModel) {
			return "../commons/img/worklist/trackDetail/manualTask.png";
		} else if (activityModel instanceof BusinessRuleTaskModel) {
			return "../commons/img/worklist/trackDetail/businessruleTask.png";
		} else if (activityModel instanceof SendTaskModel) {
			return "../commons/img/worklist/trackDetail/sendTask.png";
		} else if (activityModel instanceof ReceiveTaskModel) {
			return "../commons/img/worklist/trackDetail/receiveTask.png";
		}
		return "";
	}

	/**
	 * Renders the predicted-participant page without using the task caches. getParticipants
	 * returns user ids separated by spaces, and each id is drawn with its photo and name. When it
	 * returns nothing, a fixed explanation is shown instead. The column variables are set only
	 * when participants exist, and they are empty because listDetail has no rows.
	 */
	public String getEstimateUserInfo(String processInstId, String activityDefId, String type) {
		List<Map<String, DetailTrackNodeModel>> listDetail = new ArrayList<Map<String, DetailTrackNodeModel>>();
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		ActivityModel userTaskModel = processDef.getTasks().get(activityDefId);
		String participants = SDK.getTaskAPI().getParticipants(getContext().getUID(), processInstId, "", activityDefId);
		StringBuilder node = new StringBuilder();
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put(NODE_NAME, userTaskModel.getName());
		macroLibraries.put("sid", super.getSIDFlag());
		if (UtilString.isNotEmpty(participants)) {
			setMacroLibrariesStr(listDetail, macroLibraries);
			List<String> uidList = new UtilString(participants).split(" ");
			for (String uid : uidList) {
				String imgsrc = SDK.getPortalAPI().getUserPhoto(getContext(), uid);
				String userName = SDK.getORGAPI().getUserNames(uid);
				node.append("<div  class=\"node\" >");
				node.append("<div class=\"photo\">");
				node.append("<img src=\"").append(imgsrc).append("\">");
				node.append("</div>");
				node.append("<div class=\"usernametext\">");
				node.append("<span userid=\"").append(uid).append("\" class=\"awsui-user-profile owner\">")
						.append(userName).append("</span>");
				node.append("</div>");
				node.append("</div>");
			}
		} else {
			node.append("<div class='no-participants'>");
			node.append("暂时无法找到执行人<br/>");
			node.append("可能的原因：<br/>");
			node.append("1.节点设置的路由方案需要依赖真实的业务数据，可能业务数据还没填写<br/>");
			node.append("2.节点设置的路由方案需要依赖实际运行的任务实例，预判中不产生任务实例<br/>");
			node.append("</div>");
		}
		macroLibraries.put(NODES, node.toString());
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.track.style.estimate.detail.htm",
				macroLibraries);
	}

	/**
	 * 根据节点ID获取所在网关的出口节点列表
	 * 
	 * @param id
	 * @return
	 */
	private List<String> getewaysChildrenNoeByNodeId(String id) {
		// Returns the outgoing-target list of the first gateway that leads to id, or null when no
		// gateway does. getewaysDatas must have been built by the private getUserTaskTrackInfo
		// first.
		for (List<String> ls : getewaysDatas.values()) {
			for (String s : ls) {
				if (s.equals(id)) {
					return ls;
				}
			}
		}
		return null;
	}

	/**
	 * 迭代子节点，判断是否结束
	 * 
	 * @param userModelId
	 * @param list
	 *            结束节点
	 * @param msd
	 *            详细类
	 * @return
	 */
	private boolean findIsEnd(String userModelId, List<EndEventModel> list, Map<String, DetailTrackNodeModel> msd) {
		// Scans the transitions that leave userModelId. When one targets an end event, it writes
		// the end node into msd and returns true. When one leads to a gateway instead, the search
		// continues from that gateway and returns that result at once, so later transitions from
		// the same source are not examined. Example: task → gateway G → end E finds E through the
		// recursive call on G.
		List<TransitionInstanceModel> historyTasksTransition = tasksTransition;
		boolean isFindEnd = false;
		for (TransitionInstanceModel his : historyTasksTransition) {
			// 有结束节点的情况
			if (his.getSourceDefId().equals(userModelId)) {
				for (EndEventModel ends : list) {
					if (ends.getId().equals(his.getTargetDefId())) {
						DetailTrackNodeModel dt = new DetailTrackNodeModel(this.getContext());
						dt.setTime(null);
						dt.setUrlPhoto("../commons/img/worklist/flowTracing/end.png");
						dt.setNodeName(I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "流程结束"));
						msd.put("right", dt);
						isFindEnd = true;
						break;
					}
				}
				// 目标为网关时继续向后查找
				if (!isFindEnd && getewaysDatas.get(his.getTargetDefId()) != null) {
					return findIsEnd(his.getTargetDefId(), list, msd);
				}
				if (isFindEnd) {
					break;
				}
			}
		}
		return isFindEnd;
	}

	/**
	 * 获取评论
	 * 
	 * @return
	 */
	private List<TaskCommentModel> getCommentModelList() {
		// Loads the comments of processInstance once and reuses them. processInstance must already
		// have been set by getUserTaskTrackInfo.
		taskCommentModelList = taskCommentModelList == null ? ProcessRuntimeDaoFactory.createTaskComment()
				.getListByProcess(processInstance) : taskCommentModelList;
		return taskCommentModelList;
	}

	/**
	 * The list is cached on the first call. This class only ever passes the current instance's
	 * parent process id.
	 */
	private List<HistoryTaskInstance> getParentAllTaskList(String id) {
		if (parentAllTaskList == null) {
			parentAllTaskList = SDK.getHistoryTaskQueryAPI().supportUnion().processInstId(id)
					.userTaskOfWorking().list();
		}
		return parentAllTaskList;
	}

	/**
	 * Cached on the first call, and always called with the current instance's parent process id.
	 */
	private ProcessInstance getParentProcessInstance(String id) {
		if (parentProcessInstance == null) {
			parentProcessInstance = SDK.getProcessQueryAPI().detailById(id);
		}
		return parentProcessInstance;
	}

}
