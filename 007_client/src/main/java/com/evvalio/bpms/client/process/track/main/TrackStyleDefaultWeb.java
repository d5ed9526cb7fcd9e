/*
 * Builds the HTML page that shows how far one process instance has progressed over its BPMN
 * diagram. getProcessTrack loads the process definition, the runtime and history transitions, the
 * active and finished tasks, the dispatch points and the approval comments. It then walks the
 * diagram in a fixed order: sequence flows, start and end events, gateways, activities, other
 * events and call activities. Each step appends generated script snippets to several builders, and
 * collects per-node states that the two ranking helpers merge by preferring the most active state.
 * The builders, an iframe pointing at the designer portal, labels for the creator and the state,
 * and an optional form link are merged into a page template. One database connection is held for
 * the whole call and closed in the finally block.
 */
package com.evvalio.bpms.client.process.track.main;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ThrowEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskMIDModel;
import com.evvalio.bpms.bpmn.engine.model.run.TransitionInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.process.track.main.model.TrackNodeStyleList;
import com.evvalio.bpms.client.process.track.main.model.TrackNodeStyleModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Action view whose entry point getProcessTrack renders the track page for the user context given
 * to the constructor. The formInfo text supplied at construction decides whether the page offers a
 * way back to a form.
 */
public class TrackStyleDefaultWeb extends ActionWeb {
	public String ccStr = "";
	/**
	 * JSON text that holds taskInstId and openState, used to build the form URL. When empty, the
	 * page gets an empty JSON object and the back-to-form control is hidden with display:none.
	 */
	private String formInfo = "";

	public TrackStyleDefaultWeb(UserContext userContext, String formInfo) {
		super(userContext);
		this.formInfo = formInfo;
	}

	/**
	 * Returns the merged HTML page. A null instance or a missing definition is rejected before any
	 * connection is opened. Any exception raised after that point is wrapped in AWSException, and
	 * the connection is still closed.
	 */
	public String getProcessTrack(ProcessInstance processInst) {
		if (processInst == null) {
			throw new AWSIllegalArgumentException("流程实例", "NULL");
		}
		// The label starts as ended or running and is then replaced by the localized label for
		// suspend, cancel or terminate. The comparisons call equals on getControlState(), so the
		// control state must be non-null here.
		String processState = processInst.isEnd() ? I18nRes.findValue("_bpm.portal", "流程已结束")
				: I18nRes.findValue("_bpm.portal", "执行中");
		boolean processIsSuspend = processInst.getControlState().equals("suspend");
		boolean processIsCancel = processInst.getControlState().equals("cancel");
		boolean processIsTerminate = processInst.getControlState().equals("terminate");
		if (processIsSuspend) {
			processState = I18nRes.findValue("_bpm.portal", "流程实例已挂起");
		}
		if (processIsCancel) {
			processState = I18nRes.findValue("_bpm.portal", "流程实例已取消");
		}
		if (processIsTerminate) {
			processState = I18nRes.findValue("_bpm.portal", "流程实例已终止");
		}

		// The definition is looked up in the cache by the instance's definition id. A miss throws
		// AWSObjectNotFindException, so every later step can use processDef without a null check.
		ProcessDefinition processDef = ProcessDefCache.getInstance()
				.getModel(processInst.getProcessDefId());
		if (processDef == null) {
			throw new AWSObjectNotFindException("流程定义不存在：" + processInst.getProcessDefId());
		}
		// The same connection is passed to the transition, dispatch-point and sub-process queries
		// below. It is released in the finally block whether the page builds or fails.
		Connection conn = null;
		try {
			conn = DBSql.open();
			List<ActivityModel> activityModels = processDef.getTaskList();
			// isEnd is passed to every style call. For a finished node it picks "run" when the
			// instance has ended and "finish" while it is still running, so the same history shows
			// differently in the two cases.
			boolean isEnd = processInst.isEnd();

			// Each builder becomes one template macro: style goes to styleJson, state to
			// stateJson, headicon to headIconJson, nodeAction to nodeAction, nodeI18ns to
			// nodeI18ns and tip to tipInfo.
			StringBuilder style = new StringBuilder();// 节点
			StringBuilder state = new StringBuilder();// 状态
			StringBuilder headicon = new StringBuilder();// 画像
			StringBuilder nodeAction = new StringBuilder();// 响应事件
			StringBuilder nodeI18ns = new StringBuilder();// 节点多语配置
			StringBuilder tip = new StringBuilder();// 提示信息
			// Call activities are gathered here only when the activity pass finds a task for them
			// in history or among active tasks. They get their styles in a separate pass after the
			// events.
			List<CallActivityModel> callActivityList = new ArrayList<CallActivityModel>();
			// 存储流向状态 Key为流向ID
			TrackNodeStyleList<TrackNodeStyleModel> styleSequenceflows = new TrackNodeStyleList<TrackNodeStyleModel>();
			// 存储事件状态
			TrackNodeStyleList<TrackNodeStyleModel> styleEventState = new TrackNodeStyleList<TrackNodeStyleModel>();
			// 存储节点状态
			TrackNodeStyleList<TrackNodeStyleModel> stateActivities = new TrackNodeStyleList<TrackNodeStyleModel>();
			// 获取当前流程的所有未办理任务的流向情况
			List<TransitionInstanceModel> tasksTransition = ProcessRuntimeDaoFactory.createTransitionInstance()
					.getTransitionByProcessInstId(conn, processInst.getId());
			// 获取当前流程的所有已办理任务的流向情况
			List<TransitionInstanceModel> historyTasksTransition = ProcessRuntimeDaoFactory.createTransitionInstance()
					.getHistoryTransitionByProcessInstId(conn, processInst.getId());
			// 获取已办节点状态
			List<HistoryTaskInstance> taskHistory = ProcessRuntimeDaoFactory.createTaskInstance()
					.getHistoryTasksByProcess(processInst.getId());
			// 获取待办节点状态
			List<TaskInstance> taskActive = SDK.getTaskQueryAPI().processInstId(processInst.getId()).list();
			// 获取分发任务执行节点
			List<TaskMIDModel> taskMIDList = ProcessRuntimeDaoFactory.createTaskMID()
					.getListByProcessInstId(conn, processInst.getId());
			// 获取审批意见
			List<TaskCommentModel> taskCommentList = ProcessAPIManager.getInstance().getComments(processInst);

			// Snippets are emitted in pass order, so a later snippet for the same element id
			// follows the earlier default in the generated script.
			style.append("\n");
			style.append("//连线\n");
			// 获取所有的连接线
			Map<String, SequenceFlowModel> sequenceflows = processDef.getSequenceFlows();
			// Every sequence flow first gets a "wait" style snippet and a "notrun" entry in
			// styleSequenceflows. Later passes add "run" entries to the same list, and the list is
			// emitted near the end, after every node style.
			for (SequenceFlowModel sequenceflow : sequenceflows.values()) {
				TrackNodeStyleModel m = new TrackNodeStyleModel();
				m.setId(sequenceflow.getId());
				m.setState("notrun");
				styleSequenceflows.add(m);
				style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS("wait", isEnd, sequenceflow.getId()));
			}

			// 获取每一个开始事件
			List<StartEventModel> starts = processDef.getStartEvents();
			// Start events are always styled "start", whatever the runtime data shows, and each
			// one adds a start-event tip.
			for (StartEventModel start : starts) {
				style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS("start", isEnd, start.getId()));
				tip.append(TrackStyleDefaultHelper.getInstance().getStartEventTipInfo(start, processInst));
			}
			// 结束事件：重要
			List<EndEventModel> ends = processDef.getEndEvents();
			// History transitions are searched first and runtime transitions second. Any
			// transition into the end event styles it "run_end" and marks those flows run; no
			// transition gives "notrun_end". For example, a history transition into end1 makes
			// end1 "run_end" even while other branches are still running.
			for (EndEventModel end : ends) {
				List<TransitionInstanceModel> incomings = TrackStyleDefaultHelper.getInstance()
						.findIncomingByProcessNode(historyTasksTransition, end.getId());
				if (incomings.size() == 0) {
					incomings = TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition,
							end.getId());
				}
				setStyleSequenceFlows(styleSequenceflows, incomings);
				style.append(TrackStyleDefaultHelper.getInstance()
						.getNodeStyleJS(incomings.size() > 0 ? "run_end" : "notrun_end", isEnd, end.getId()));
				tip.append(TrackStyleDefaultHelper.getInstance().getEndEventTipInfo(end, processInst));
			}

			// nodes holds the ids of activities that received a finished or waiting style.
			// otherNodes collects the ids of activities whose tasks did not match. The "other
			// nodes" pass styles only the ids found in otherNodes but absent from nodes as
			// "notrun".
			HashMap<String, String> nodes = new HashMap<String, String>();
			HashMap<String, String> otherNodes = new HashMap<String, String>();

			List<TrackNodeStyleModel> styleGeteways = new ArrayList<TrackNodeStyleModel>();
			style.append("\n");
			style.append("//网关\n");
			// 网关，分为 ： 排它网关 （xor），并行网关(and)，包容网关(or),事件网关(event,该类型的网关只能处理catch事件)
			Map<String, GatewayModel> geteways = processDef.getGateways();
			// Incoming transitions are searched in four steps: history, then runtime with flag
			// true, then runtime with flag false, and finally the source lookup. Only the first
			// three steps mark the flows run. The source-lookup result is used only to decide the
			// gateway's own state.
			for (GatewayModel gateway : geteways.values()) {
				TrackNodeStyleModel m = new TrackNodeStyleModel();
				m.setId(gateway.getId());
				m.setState(isEnd ? "run" : "wait");
				styleGeteways.add(m);
				List<TransitionInstanceModel> incomings = TrackStyleDefaultHelper.getInstance()
						.findIncomingByProcessNode(historyTasksTransition, gateway.getId());
				if (incomings.size() > 0) {
					setStyleSequenceFlows(styleSequenceflows, incomings);
				} else {
					incomings = TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition,
							gateway.getId(), true);
					if (incomings.size() > 0) {
						setStyleSequenceFlows(styleSequenceflows, incomings);
					} else {
						incomings = TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition,
								gateway.getId(), false);
						if (incomings.size() > 0) {
							setStyleSequenceFlows(styleSequenceflows, incomings);
						} else if (incomings.size() == 0) {
							incomings = TrackStyleDefaultHelper.getInstance().findSourceByProcessNode(tasksTransition,
									gateway.getId());
						}
					}
				}
				// 网关设置完成状态
				String tmstate = "notrun";
				// A gateway reached from a start event is finished at once. Otherwise it is
				// finished only when every incoming transition's task id, which must be longer
				// than 32 characters, resolves to a history task. Example: two incomings, one
				// finished and one still active, give completeNum 1 of 2, so the gateway stays
				// "notrun".
				if (incomings.size() > 0) {
					int completeNum = 0;
					for (TransitionInstanceModel tm : incomings) {
						if ("startEvent".equals(tm.getSourceType())) {
							tmstate = isEnd ? "run" : "finish";
							break;
						} else {
							if (tm.getTaskInstId().length() > 32) {
								TaskInstance task = TrackStyleDefaultHelper.getInstance().getTaskInstanceById(
										taskActive, taskHistory, tm.getTaskInstId());
								if (task != null && task instanceof HistoryTaskInstance) {
									completeNum++;
								}
							}
						}
					}

					if (completeNum == incomings.size()) {
						tmstate = isEnd ? "run" : "finish";
					}
					// Any incoming whose target type contains "Gateway" also forces the finished
					// state, overriding the count above.
					for (TransitionInstanceModel t : incomings) {
						if (t.getTargetType().indexOf("Gateway") > -1)
							tmstate = isEnd ? "run" : "finish";
					}
				}
				style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS(tmstate, isEnd, gateway.getId()));
			}

			// 逐个处理活动节点
			String stepIds = "";
			// Activities are handled in definition order, and that order also fixes the order of
			// ids in stepIds and of entries in nodeI18ns.
			for (int activityIndex = 0; activityIndex < activityModels.size(); activityIndex++) {
				List<TrackNodeStyleModel> trackNodeStatus = new ArrayList<TrackNodeStyleModel>();
				ActivityModel activity = activityModels.get(activityIndex);
				// User tasks supply their own localized name. Other activities look their name up
				// in the platform resource bundle. Each result is pushed as one nodeI18ns script
				// line.
				JSONObject i18n = new JSONObject();
				i18n.put("id", activity.getId());
				if (activity instanceof UserTaskModel) {
					i18n.put("text", activity.getNameI18N());
				} else {
					i18n.put("text", I18nRes.findValue("_bpm.platform", activity.getName()));
				}
				nodeI18ns.append("\nnodeI18ns.push(").append(i18n.toJSONString()).append(");\n");
				// stepIds is built as a comma-separated list, so activities A and B give "A,B". It
				// is passed to the template as the stepIds macro.
				if ("".equals(stepIds)) {
					stepIds = activity.getId();
				} else {
					stepIds = stepIds + "," + activity.getId();
				}
				// A node becomes clickable when any history task or active task belongs to it.
				// History is checked first, and the active loop exits at once if history already
				// matched.
				boolean isNeedClick = false;
				for (HistoryTaskInstance t : taskHistory) {
					if (t.getActivityDefId().equals(activity.getId())) {
						isNeedClick = true;
						break;
					}
				}

				for (int activeIndex = 0, activeCount = taskActive.size(); activeIndex < activeCount; activeIndex++) {
					if (isNeedClick) {
						break;
					} else {
						if ((taskActive.get(activeIndex)).getActivityDefId().equals(activity.getId())) {
							isNeedClick = true;
							break;
						}
					}
				}

				// Only user tasks and call activities get a click action. Call activities are also
				// queued for the later call-activity pass.
				if (isNeedClick) {
					if (activity instanceof UserTaskModel) {
						nodeAction.append(
								TrackStyleDefaultHelper.getInstance().getNodeAtcionJS(activity.getId(), "userTask", false));
					}

					if (activity instanceof CallActivityModel) {
						nodeAction.append(TrackStyleDefaultHelper.getInstance().getNodeAtcionJS(activity.getId(),
								"callActivityCallingProcess", false));
						callActivityList.add((CallActivityModel) activity);
					}

				} else {
					// Nodes without any task get an estimate click action only when the form
					// runtime parameter isTrackEstimate equals "true", ignoring case. That call
					// passes true as the third argument.
					String isTrackExtimate = FormEngineHelper.getInstance()
							.getFormRuntimeParamVal("isTrackEstimate");
					if ("true".equalsIgnoreCase(isTrackExtimate)) {
						nodeAction.append(TrackStyleDefaultHelper.getInstance()
								.getNodeAtcionJS(activity.getId(), "userTask", true));
					}
				}

				// iconCnt is shared by the history, active and dispatch passes of this one
				// activity. All tip and icon output stops once it reaches 3, and only head-icon
				// appends increase it.
				int iconCnt = 0; // 头像数据量，保持在三组，最多显示3组，否则显示3个头像和紧凑节点
				// 已办节点
				style.append("//已办任务\n");
				// The incoming flows of this activity are taken from history, or from runtime
				// transitions with flag false when history has none. They are marked run even when
				// this activity has no task.
				if (taskHistory != null) {
					List<TransitionInstanceModel> incomings = TrackStyleDefaultHelper.getInstance()
							.findIncomingByProcessNode(historyTasksTransition, activity.getId());
					if (incomings.size() == 0) {
						incomings = TrackStyleDefaultHelper.getInstance()
								.findIncomingByProcessNode(tasksTransition, activity.getId(), false);
					}
					setStyleSequenceFlows(styleSequenceflows, incomings);

					// 处理已办任务标示
					for (int i = 0; i < taskHistory.size(); i++) {
						TaskInstance taskInst = taskHistory.get(i);
						ActivityModel model = processDef.getTasks().get(taskInst.getActivityDefId());
						// History tasks whose state is 9 or 11 are skipped completely: they give
						// no style, no tip and no entry in otherNodes.
						if (taskInst.getState() != 9 && taskInst.getState() != 11) {
							// When a history task's control state is not "complete" and its
							// definition is a user task, that task's incoming flows from the
							// definition are marked run.
							if (!taskInst.getControlState().equals("complete")) {
								if (processDef != null) {
									UserTaskModel us = null;
									if (model != null){
										if (model instanceof UserTaskModel){
											us = (UserTaskModel) model;
											TrackNodeStyleModel m2 = new TrackNodeStyleModel();
											List<SequenceFlowModel> sequs= us.getIncoming();
											for(SequenceFlowModel sequenceFlowModel:sequs){
												m2.setId(sequenceFlowModel.getId());
												m2.setState("run");
												styleSequenceflows.add(m2);
											}
										}
									}
								}
							}
							// A task for another activity, or a task whose definition is a call
							// activity, sends the current activity to otherNodes unless the
							// current activity is itself a call activity. A matching task gives
							// the finished style, records its control state and puts the id into
							// nodes.
							if (!activity.getId().equals(taskInst.getActivityDefId())
									|| model instanceof CallActivityModel) {
								if (!(activity instanceof CallActivityModel)) {
									otherNodes.put(activity.getId(), activity.getId());
								}
							} else {
								style.append(TrackStyleDefaultHelper.getInstance()
										.getNodeStyleJS(isEnd ? "run" : "finish", isEnd, activity.getId()));
								TrackNodeStyleModel m2 = new TrackNodeStyleModel();
								m2.setId(activity.getId());
								m2.setState(taskInst.getControlState());
								trackNodeStatus.add(m2);
								// While fewer than three icons exist, user tasks add a tip, except
								// a tip that contains the no-executor text. Head icons are added
								// only for states 1 and 4, and service tasks add a service tip.
								// Example: four matching history tasks in state 1 give three
								// icons.
								if (iconCnt < 3) {
									if (activity instanceof UserTaskModel) {
										String userTipInfo = TrackStyleDefaultHelper.getInstance().getUserTipInfo(
												activity, taskInst, null, taskCommentList, iconCnt);
										if (!userTipInfo.contains("无执行人")) // --加过滤 未选择不显示
											tip.append(userTipInfo);
									}
									if (activity instanceof UserTaskModel && (taskInst.getState() == 1  || taskInst.getState() == 4)) {
										headicon.append(TrackStyleDefaultHelper.getInstance().getHeadIconJS(
												getContext(), iconCnt, activity, taskInst));
										iconCnt++;
									}
									if (activity instanceof ServiceTaskModel){
										tip.append(TrackStyleDefaultHelper.getInstance().getServiceTipInfo(activity,
												taskInst));
									}
								}
								nodes.put(activity.getId(), activity.getId());
							}
						}
					}
					// 处理已经办理的人工任务标示
					int size = historyTasksTransition.size();
					for (int i = 0; i < size; i++) {
						TransitionInstanceModel transitionInstanceModel = historyTasksTransition.get(i);
						if (transitionInstanceModel.getTargetType().equals("manualTask")) {
							if (activity.getId().equals(transitionInstanceModel.getTargetDefId())) {
								style.append(TrackStyleDefaultHelper.getInstance()
										.getNodeStyleJS(isEnd ? "run" : "finish", isEnd, activity.getId()));
								TrackNodeStyleModel m2 = new TrackNodeStyleModel();
								m2.setId(activity.getId());
								m2.setState("complete");
								trackNodeStatus.add(m2);
								nodes.put(activity.getId(), activity.getId());
							}
						}
					}
				}
				style.append("\n");
				style.append("//待办任务\n");
				// 待办节点
				if (taskActive != null) {
					List<TransitionInstanceModel> incomings = TrackStyleDefaultHelper.getInstance()
							.findIncomingByProcessNode(tasksTransition, activity.getId(), true);
					for (TransitionInstanceModel transitionInstanceModel : incomings) {
						TrackNodeStyleModel m = new TrackNodeStyleModel();
						m.setId(transitionInstanceModel.getSequenceFlowDefId());
						m.setState("run");
						styleSequenceflows.add(m);
					}
					// 处理待办任务标示
					for (int i = 0; i < taskActive.size(); i++) {
						TaskInstance taskInst = taskActive.get(i);
						// An active task counts for this activity only when it belongs to it and
						// its state is 1, 11 or 4. Any other active task sends the activity id to
						// otherNodes. A matching task gives "wait", or "callActivityWait" for call
						// activities.
						if (!activity.getId().equals(taskInst.getActivityDefId())
								|| (taskInst.getState() != 1
								&& taskInst.getState() != 11
								&& taskInst.getState() != 4)) {
							otherNodes.put(activity.getId(), activity.getId());
						} else {
							style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS(
									(activity instanceof CallActivityModel) ? "callActivityWait" : "wait", isEnd,
									activity.getId()));
							TrackNodeStyleModel m2 = new TrackNodeStyleModel();
							m2.setId(activity.getId());
							m2.setState(taskInst.getControlState());
							trackNodeStatus.add(m2);
							if (iconCnt < 3) {
								// Service tasks get the serviceTask model type, a head icon and a
								// service tip. They do not increase iconCnt, so they never use up
								// the three-icon limit.
								if (activity instanceof ServiceTaskModel) {
									m2.setModelType("serviceTask");
									headicon.append(TrackStyleDefaultHelper.getInstance().getHeadIconJS(getContext(),
											iconCnt, activity, taskInst));
									tip.append(
											TrackStyleDefaultHelper.getInstance().getServiceTipInfo(activity, taskInst));
								}
								if (activity instanceof UserTaskModel) {
									String userTipInfo = TrackStyleDefaultHelper.getInstance().getUserTipInfo(activity,
											taskInst, null, taskCommentList, iconCnt);
									if (!userTipInfo.contains("无执行人")) // --加过滤 未选择不显示
										tip.append(userTipInfo);
								}
								if (activity instanceof UserTaskModel && (taskInst.getState() == 1  || taskInst.getState() == 4)) {
									headicon.append(TrackStyleDefaultHelper.getInstance()
											.getHeadIconJS(getContext(), iconCnt, activity, taskInst));
									iconCnt++;
								}
							}
							nodes.put(activity.getId(), activity.getId());
						}
					}

					// 处理分发任务
					List<TaskMIDModel> activeTasks = TrackStyleDefaultHelper.getInstance().findTaskMID(taskMIDList,
							activity.getId());
					for (TaskMIDModel taskMultiDispatchPointModel : activeTasks) {
						TaskInstance taskInstance = findTaskInst(taskActive, taskHistory,
								taskMultiDispatchPointModel.getTaskInstId());
						if (taskMultiDispatchPointModel.getState() != 1 && iconCnt < 3
								&& activity instanceof UserTaskModel) {
							String userTipInfo = TrackStyleDefaultHelper.getInstance().getUserTipInfo(activity,
									taskInstance, taskMultiDispatchPointModel, taskCommentList, iconCnt);
							if (!userTipInfo.contains("无执行人")) // --加过滤 未选择不显示
								tip.append(userTipInfo);
							if (taskInstance != null) {
								headicon.append(TrackStyleDefaultHelper.getInstance().getHeadIconJS(getContext(),
										iconCnt, activity, taskInstance));
								iconCnt++;
							} else {
								headicon.append(TrackStyleDefaultHelper.getInstance().getHeadIconJS(getContext(),
										iconCnt, activity, taskMultiDispatchPointModel));
								iconCnt++;
							}
						}
					}

					// 处理未办理的人工任务标示
					int size = tasksTransition.size();
					for (int i = 0; i < size; i++) {
						TransitionInstanceModel transitionInstanceModel = tasksTransition.get(i);
						if (transitionInstanceModel.getTargetType().equals("manualTask")) {
							if (activity.getId().equals(transitionInstanceModel.getTargetDefId())) {
								style.append(TrackStyleDefaultHelper.getInstance()
										.getNodeStyleJS(isEnd ? "run" : "finish", isEnd, activity.getId()));
								TrackNodeStyleModel m2 = new TrackNodeStyleModel();
								m2.setId(activity.getId());
								m2.setState("complete");
								trackNodeStatus.add(m2);
								nodes.put(activity.getId(), activity.getId());
							}
						}
					}
				}
				// Several status entries for one activity are reduced to the highest-ranked one. A
				// single entry is used as it is, and no entries add nothing to stateActivities.
				if (trackNodeStatus.size() > 1) {
					TrackNodeStyleModel m2 = getTrackNodeStyleModel(trackNodeStatus);
					if (m2 != null) {
						stateActivities.add(m2);
					}
				} else if (trackNodeStatus.size() == 1) {
					TrackNodeStyleModel m2 = trackNodeStatus.get(0);
					stateActivities.add(m2);
				}
			}

			/***************************************
			 * 事件:在这里解析出所有事件属于bpmn文档里边包含的事件，这里边就包括结束事件,用户任务不会包含结束事件
			 ***************************************/
			Map<String, EventModel> events = processDef.getEvents();
			Set<Map.Entry<String, EventModel>> entrySet = events.entrySet();
			Iterator<Map.Entry<String, EventModel>> entryIterator = entrySet.iterator();
			while (entryIterator.hasNext()) {
				Map.Entry e = entryIterator.next();
				EventModel em = (EventModel) e.getValue();
				JSONObject i18n = new JSONObject();
				i18n.put("id", em.getId());
				i18n.put("text", I18nRes.findValue("_bpm.platform", em.getName()));
				nodeI18ns.append("\nnodeI18ns.push(").append(i18n.toJSONString()).append(");\n");
				// 判断是否为边界事件
				if (e.getValue() instanceof BoundaryEventModel) {
					BoundaryEventModel bem = (BoundaryEventModel) e.getValue();
					if ("".equals(bem.getId())) {
						continue;
					}

					// A boundary event starts as "notrun". It becomes finished when a transition
					// leaves from the event itself, or leaves from the task it is attached to
					// along a flow whose defined source is this event. The runtime list is checked
					// first, then history.
					String stickTaskDefId = bem.getAttachedTo();
					String id = (String) e.getKey();
					style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS("notrun", isEnd, id));
					int size = tasksTransition.size();
					for (int i = 0; i < size; i++) {
						TransitionInstanceModel transitionInstanceModel = tasksTransition.get(i);
						if (transitionInstanceModel.getSourceDefId().equals(id)) {
							style.append(TrackStyleDefaultHelper.getInstance()
									.getNodeStyleJS(isEnd ? "run" : "finish", isEnd, id));
						}
						if (transitionInstanceModel.getSourceDefId().equals(stickTaskDefId)) {
							if (sequenceflows.get(transitionInstanceModel.getSequenceFlowDefId()) != null
									&& id.equals(sequenceflows.get(transitionInstanceModel.getSequenceFlowDefId())
											.getSource().getId())) {
								style.append(TrackStyleDefaultHelper.getInstance()
										.getNodeStyleJS(isEnd ? "run" : "finish", isEnd, id));
								break;
							}
						}
					}
					int size1 = historyTasksTransition.size();
					for (int i = 0; i < size1; i++) {
						TransitionInstanceModel transitionInstanceModel = historyTasksTransition.get(i);
						if (transitionInstanceModel.getSourceDefId().equals(id)) {
							style.append(TrackStyleDefaultHelper.getInstance()
									.getNodeStyleJS(isEnd ? "run" : "finish", isEnd, id));
							break;
						} else if (transitionInstanceModel.getSourceDefId().equals(stickTaskDefId)) {
							if (sequenceflows.get(transitionInstanceModel.getSequenceFlowDefId()) != null
									&& id.equals(sequenceflows.get(transitionInstanceModel.getSequenceFlowDefId())
											.getSource().getId())) {
								style.append(TrackStyleDefaultHelper.getInstance()
										.getNodeStyleJS(isEnd ? "run" : "finish", isEnd, id));
								break;
							}
						}
					}
				}
				// 判断是否是抛出事件
				else if (e.getValue() instanceof ThrowEventModel && !(e.getValue() instanceof EndEventModel)) {
					String id = (String) e.getKey();
					style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS("notrun", isEnd, id));
					List<TransitionInstanceModel> incomings = TrackStyleDefaultHelper.getInstance()
							.findIncomingByProcessNode(historyTasksTransition, id);
					if (incomings.size() == 0) {
						incomings = TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition, id,
								false);
					}
					for (TransitionInstanceModel transitionInstanceModel : incomings) {
						TrackNodeStyleModel mm = new TrackNodeStyleModel();
						mm.setId(transitionInstanceModel.getSequenceFlowDefId());
						mm.setState("run");
						styleSequenceflows.add(mm);
						mm = new TrackNodeStyleModel();
						mm.setId(id);
						mm.setState(isEnd ? "run" : "finish");
						styleEventState.add(mm);
						mm = new TrackNodeStyleModel();
						mm.setId(id);
						mm.setModelType("catchEvent");
						mm.setState("complete");
						stateActivities.add(mm);
					}
					// Runtime transitions found with flag true mark the event "wait" with an
					// "active" catchEvent state. The flow entry itself is also added to
					// stateActivities.
					incomings = TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition, id,
							true);
					for (TransitionInstanceModel transitionInstanceModel : incomings) {
						TrackNodeStyleModel m = new TrackNodeStyleModel();
						m.setId(transitionInstanceModel.getSequenceFlowDefId());
						m.setState("run");
						styleSequenceflows.add(m);
						stateActivities.add(m);
						m = new TrackNodeStyleModel();
						m.setId(id);
						m.setState("wait");
						styleEventState.add(m);
						m = new TrackNodeStyleModel();
						m.setModelType("catchEvent");
						m.setId(id);
						m.setState("active");
						stateActivities.add(m);
					}
				} else if (e.getValue() instanceof CatchEventModel && !(e.getValue() instanceof StartEventModel)) {
					String id = (String) e.getKey();
					style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS("notrun", isEnd, id));
					List<TransitionInstanceModel> incomings = TrackStyleDefaultHelper.getInstance()
							.findIncomingByProcessNode(historyTasksTransition, id);
					if (incomings.size() == 0) {
						incomings = TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition, id,
								false);
					}
					for (TransitionInstanceModel transitionInstanceModel : incomings) {
						TrackNodeStyleModel mm = new TrackNodeStyleModel();
						mm.setId(transitionInstanceModel.getSequenceFlowDefId());
						mm.setState("run");
						styleSequenceflows.add(mm);
						mm = new TrackNodeStyleModel();
						mm.setId(id);
						mm.setState(isEnd ? "run" : "finish");
						styleEventState.add(mm);
						mm = new TrackNodeStyleModel();
						mm.setId(id);
						mm.setModelType("catchEvent");
						mm.setState("complete");
						stateActivities.add(mm);
					}
					incomings = TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition, id,
							true);
					for (TransitionInstanceModel transitionInstanceModel : incomings) {
						TrackNodeStyleModel m = new TrackNodeStyleModel();
						m.setId(transitionInstanceModel.getSequenceFlowDefId());
						m.setState("run");
						styleSequenceflows.add(m);
						stateActivities.add(m);
						m = new TrackNodeStyleModel();
						m.setId(id);
						m.setState("wait");
						styleEventState.add(m);
						m = new TrackNodeStyleModel();
						m.setModelType("catchEvent");
						m.setId(id);
						m.setState("active");
						stateActivities.add(m);
					}
				}
			}

			style.append("\n");
			style.append("//其他节点\n");
			// 其他未办理节点
			for (String id : otherNodes.values()) {
				if (!nodes.containsKey(id)) {
					style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS("notrun", isEnd, id));
				}
			}

			style.append("\n");
			style.append("//callActivity\n");

			// 生成内嵌子流程的时候，一个子流程的所有运行态、历史数据都必须是处于结束状态，只要有一个在运行，主流程就必须是运行状态
			// 运行态的流程默认状态就是待办
			// 内嵌子流程 状态显示 待办+ 已办 = 运行状态
			// 内嵌子流程只有已办 = 已办图标
			// 内嵌子流程只有待办= 待办
			// 系统上传的bpmn文件中调用子流程，以子流程为单位，进行显示。
			for (CallActivityModel callActivityModel : callActivityList) {
				String st = "notrun";
				JSONObject extension = callActivityModel.getExtension();
				if (extension.containsKey("subProcessDefId")) {
					extension.getString("subProcessDefId");
				}
				List<HistoryTaskInstance> callActivityTaskHistory = TrackStyleDefaultHelper.getInstance()
						.findHistoryTask(taskHistory, callActivityModel.getId());
				List<TaskInstance> callActivityTaskWork = TrackStyleDefaultHelper.getInstance().findTask(taskActive,
						callActivityModel.getId());
				if (callActivityTaskHistory.size() > 0) {
					if (callActivityTaskWork.size() > 0) {
						st = "callActivityWait";
					} else {
						st = isEnd ? "callActivityrun" : "callActivityfinish";
					}
				} else {
					if (callActivityTaskWork.size() > 0) {
						st = "callActivityWait";
					}
				}
				// All sub-process instances of this parent instance are queried, newest first.
				// Only those whose parent task id matches an active or history task of this call
				// activity add their control state.
				List<ProcessInstance> subProcessInstances = SDK.getProcessQueryAPI().connection(conn)
						.parentProcessInstId(processInst.getId()).orderByStartTime().desc().list();
				List<TrackNodeStyleModel> trackNodeStatus = new ArrayList<TrackNodeStyleModel>();
				TrackNodeStyleModel m2;
				for (ProcessInstance subProcessInst : subProcessInstances) {

					m2 = new TrackNodeStyleModel();
					for (TaskInstance task : taskActive) {
						if (task.getId().equals(subProcessInst.getParentTaskInstId())
								&& task.getActivityDefId().equals(callActivityModel.getId())) {
							m2.setId(callActivityModel.getId());
							m2.setState(subProcessInst.getControlState());
							trackNodeStatus.add(m2);
						}
					}

					for (TaskInstance task : taskHistory) {
						if (task.getId().equals(subProcessInst.getParentTaskInstId())
								&& task.getActivityDefId().equals(callActivityModel.getId())) {
							m2.setId(callActivityModel.getId());
							m2.setState(subProcessInst.getControlState());
							trackNodeStatus.add(m2);
						}
					}
				}
				TrackNodeStyleModel m = null;
				// When the winning sub-process state is "active" or "suspend", st becomes "wait",
				// and "wait" is then turned into "callActivityWait" before the style is emitted.
				if (trackNodeStatus.size() >= 2) {
					m = getTrackNodeStyleModelBySubProcess(trackNodeStatus);
				} else if (trackNodeStatus.size() == 1) {
					m = trackNodeStatus.get(0);
				}
				if (m != null) {
					stateActivities.add(m);
					if (m.getState().equals("active") || m.getState().equals("suspend")) {
						st = "wait";
					}
				}
				// 设置父节点 流向判定是否
				List<TransitionInstanceModel> incomings = TrackStyleDefaultHelper.getInstance()
						.findIncomingByProcessNode(tasksTransition, callActivityModel.getId());
				if (incomings.size() == 0) {
					incomings = TrackStyleDefaultHelper.getInstance()
							.findIncomingByProcessNode(historyTasksTransition, callActivityModel.getId());
					if (incomings.size() == 0) {
						incomings = TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition,
								callActivityModel.getId(), false);
					}
				}
				for (TransitionInstanceModel transitionInstanceModel : incomings) {
					TrackNodeStyleModel mm = new TrackNodeStyleModel();
					mm.setId(transitionInstanceModel.getSequenceFlowDefId());
					mm.setState(st);
					mm.setState("run");
					styleSequenceflows.add(mm);
				}
				if (st.equals("wait")) {
					st = "callActivityWait";
				}

				style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS(st, isEnd, callActivityModel.getId()));
			}

			style.append("\n");
			style.append("//连线\n");
			// 导线
			for (TrackNodeStyleModel nodeStyle : styleEventState) {
				style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS(nodeStyle.getState(), isEnd,
						nodeStyle.getId()));
			}
			for (TrackNodeStyleModel nodeStyle : styleSequenceflows) {
				style.append(TrackStyleDefaultHelper.getInstance().getNodeStyleJS(nodeStyle.getState(), isEnd,
						nodeStyle.getId()));
			}
			// Each collected activity state becomes one line in the state script, built from its
			// id, its state and its model type.
			for (TrackNodeStyleModel nodeState : stateActivities) {
				state.append(TrackStyleDefaultHelper.getInstance().getActivityStateJS(nodeState.getId(),
						nodeState.getState(), nodeState.getModelType()));
				state.append("\n");
			}
			// 画流程状态
			int trackType = 0;// 流程状态
			StringBuilder trackContent = new StringBuilder();

			// trackType is always 2 on this path, and it reaches the template as the text "2".
			trackType = 2;
			//画流程图
			JSONObject extend = new JSONObject();
			extend.put("extendType","track");
			// The iframe loads the designer portal for this definition within the current session.
			// The names are URL-encoded in UTF-8, and the extend parameter carries the encoded
			// JSON {"extendType":"track"}.
			trackContent.append("<iframe id='AWS_PROCESS_TRACK' name='AWS_PROCESS_TRACK' src='");
			trackContent.append("./w?sid=").append(super.getContext().getSessionId()).append("&cmd=CLIENT_M_PROCESS_DESIGNER_PORTAL&processDefId=")
					.append(processDef.getId());
			trackContent.append("&appId=").append(processDef.getAppId());
			trackContent.append("&categoryName=").append(URLEncoder.encode(processDef.getCategoryName(), "UTF-8"));
			trackContent.append("&processName=").append(URLEncoder.encode(processDef.getName(), "UTF-8"));
			trackContent.append("&processGroupId=").append(processDef.getProcessGroupId());
			trackContent.append("&processGroupName=")
					.append(URLEncoder.encode(processDef.getProcessGroupName(), "UTF-8"));
			trackContent.append("&isSupport=").append(true);
			trackContent.append("&extend=").append(URLEncoder.encode(extend.toString(), "UTF-8"));
			trackContent.append("' marginwidth=\"0\" marginheight=\"0\" frameborder=\"0\"  width=\"100%\" height=\"100%\">");
			trackContent.append("</iframe>");
			
			// The macro keys must match the placeholders of the track template. taskTime is always
			// passed as an empty string.
			Map<String, Object> macroLibraries = new HashMap<String, Object>();
			macroLibraries.put("styleJson", style.toString());
			macroLibraries.put("stateJson", state.toString());
			macroLibraries.put("headIconJson", headicon.toString());
			macroLibraries.put("nodeAction", nodeAction.toString());
			macroLibraries.put("nodeI18ns", nodeI18ns.toString());
			macroLibraries.put("tipInfo", tip.toString());
			macroLibraries.put("title", processInst.getTitle());
			macroLibraries.put("taskTime", "");
			macroLibraries.put("trackContent", trackContent.toString());
			macroLibraries.put("createDate", UtilDate.datetimeFormat(processInst.getCreateTime()));
			macroLibraries.put("processGroupId", processInst.getProcessGroupId());
			macroLibraries.put("processGroupName", processDef.getProcessGroupNameI18N());
			macroLibraries.put("processName",
					ProcessDefVersionUtil.getProcessNameOfVersion(getContext().getLanguage(), processDef));
			macroLibraries.put("processInstId", processInst.getId());

			CompanyModel companyModel = CompanyCache.getModel(processInst.getCreateUserOrgId());
			DepartmentModel departmentModel = DepartmentCache.getModel(processInst.getCreateUserDeptId());
			UserModel userModel = UserCache.getModel(processInst.getCreateUser());
			// The creator's location is the company name, then "//", then the department path,
			// then the user name. Any part that is missing becomes empty, so a company X with no
			// department and user Y gives "X//Y".
			String createUserLocationI18N = new StringBuilder(String.valueOf(companyModel == null ? "" : companyModel.getNameI18N()))
					.append("//").append(departmentModel == null ? "" : departmentModel.getPathNameI18NOfCache())
					.append(userModel == null ? "" : userModel.getUserNameI18N()).toString();

			macroLibraries.put("fileFrom", createUserLocationI18N);
			macroLibraries.put("trackType", String.valueOf(trackType));
			macroLibraries.put("sid", getSIDFlag());
			macroLibraries.put("processState", processState);
			macroLibraries.put("stepIds", stepIds);

			// 流程状态
			String fontcolor = "";
			String img = "";
			// The color and the state icon are chosen by comparing processState with the literal
			// state keys. When none of them matches, both stay empty, and the span still renders
			// the localized processState.
			if ("执行中".equals(processState)) {
				fontcolor = "#09c";
				img = "<img src='../commons/img/instance/process/active16.png'/>";
			} else if ("流程实例已挂起".equals(processState)) {
				fontcolor = "#9900cc";
				img = "<img src='../commons/img/instance/process/suspend16.png'/>";
			} else if ("流程已结束".equals(processState)) {
				fontcolor = "#999999";
				img = "<img src='../commons/img/instance/process/end16.png'/>";
			} else if ("流程实例已取消".equals(processState)) {
				fontcolor = "#cccc00";
				img = "<img src='../commons/img/instance/process/cancel16.png'/>";
			} else if ("流程实例已终止".equals(processState)) {
				fontcolor = "#990000";
				img = "<img src='../commons/img/instance/process/terminate16.png'/>";
			}
			String proStateHead = new StringBuilder("<span id='prostateSpan'>").append(img)
					.append("<span style='margin-left:6px;color:").append(fontcolor).append("'>")
					.append(I18nRes.findValue("_bpm.portal", processState)).append("</span></span>").toString();
			macroLibraries.put("proStateHead", proStateHead);

			// A formInfo that does not parse, or a failing URL call, leaves formUrl empty instead
			// of failing the whole page. The URL is built from taskInstId and openState read from
			// the JSON.
			if (!UtilString.isEmpty(formInfo)) {
				macroLibraries.put("formInfo", formInfo);
				macroLibraries.put("goBackForm", "");
				try {
					JSONObject json = JSON.parseObject(formInfo);
					String url = SDK.getFormAPI().getFormURL("", this.getContext().getSessionId(), processInst.getId(),
							json.getString("taskInstId"), json.getIntValue("openState"), "", "", "");
					macroLibraries.put("formUrl", url);
				} catch (Exception e) {
					macroLibraries.put("formUrl", "");
				}
			} else {
				macroLibraries.put("formInfo", "{}");
				macroLibraries.put("goBackForm", "display:none;");
				macroLibraries.put("formUrl", "");
			}

			// The page is produced by merging the macros into the default track template of the
			// portal resources.
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.track.style.default.htm", macroLibraries);

		} catch (Exception e) {
			// Checked exceptions from URL encoding, the DAO calls and the SDK calls all end up
			// here and are rethrown as AWSException.
			throw new AWSException(e);
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * For an ended instance only history transitions are searched, and otherwise only runtime
	 * transitions. Both searches use the helper's two-argument lookup.
	 */
	private List<TransitionInstanceModel> findIncomingByProcessNode(List<TransitionInstanceModel> tasksTransition,
			List<TransitionInstanceModel> historyTasksTransition, ProcessInstance processInst, String activeId) {
		if (processInst.isEnd()) {
			return TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(historyTasksTransition, activeId);
		}
		return TrackStyleDefaultHelper.getInstance().findIncomingByProcessNode(tasksTransition, activeId);
	}

	/**
	 * 先在待办任务中查找，再在已办任务中查找指定ID的任务实例
	 *
	 * @param activeList
	 * @param historyList
	 * @param taskId
	 * @return 找不到时返回null
	 */
	private TaskInstance findTaskInst(List<TaskInstance> activeList, List<HistoryTaskInstance> historyList,
			String taskId) {
		// 待办任务
		for (TaskInstance taskInst : activeList) {
			// The lists are scanned in order, so when an id appears in both lists the active task
			// wins over the history copy.
			if (taskInst.getId().equals(taskId)) {
				return taskInst;
			}
		}
		// 已办任务
		for (TaskInstance historyTaskInst : historyList) {
			if (historyTaskInst.getId().equals(taskId)) {
				return historyTaskInst;
			}
		}
		return null;
	}

	/**
	 * 将流向标记为已运行
	 *
	 * @param styleSequenceflows 流向状态对象
	 * @param incomings          流向实体
	 */
	private void setStyleSequenceFlows(TrackNodeStyleList<TrackNodeStyleModel> styleSequenceflows,
			List<TransitionInstanceModel> incomings) {
		// Adds one new "run" entry for each incoming flow id. An empty list adds nothing.
		TrackNodeStyleModel m2;
		for (TransitionInstanceModel transitionInstanceModel : incomings) {
			m2 = new TrackNodeStyleModel();
			m2.setId(transitionInstanceModel.getSequenceFlowDefId());
			m2.setState("run");
			styleSequenceflows.add(m2);
		}
	}

	/**
	 * 获取主流程调子流程的定制节点样式
	 *
	 * @param trackNodeStatus
	 * @return TrackNodeStyleModel
	 */
	private TrackNodeStyleModel getTrackNodeStyleModelBySubProcess(List<TrackNodeStyleModel> trackNodeStatus) {
		// States are ranked active 1, suspend 2, complete 3, delete 4, cancel 5, terminate 6, and
		// the lowest rank wins. Example: complete, then active, gives active. A tie keeps the
		// first entry with that rank.
		TrackNodeStyleModel model = null;
		String[] stateLevelStr = { "active", "suspend", "complete", "delete", "cancel", "terminate" };
		Map<String, Integer> stateLevel = new HashMap<String, Integer>();
		int size = stateLevelStr.length;
		for (int i = 0; i < size; i++) {
			stateLevel.put(stateLevelStr[i], i + 1);
		}

		if (trackNodeStatus.size() > 0) {
			int m = 0;
			for (TrackNodeStyleModel trackNodeStyleModel : trackNodeStatus) {
				if (stateLevel.get(trackNodeStyleModel.getState()) == null) {
					continue;
				}
				if (m == 0) {
					m = stateLevel.get(trackNodeStyleModel.getState());
					model = trackNodeStyleModel;
					continue;
				}
				if (stateLevel.get(trackNodeStyleModel.getState()) < m) {
					model = trackNodeStyleModel;
					m = stateLevel.get(trackNodeStyleModel.getState());
				}
			}
			// When no entry has a known state, the first entry is returned with its state changed
			// in place to "complete", so the caller's list is modified as well.
			if (model == null){
				model = trackNodeStatus.get(0);
				model.setState("complete");
			}
			return model;
		}
		return model;
	}

	/**
	 * 获取主流程的定制节点样式
	 *
	 * @param trackNodeStatus
	 * @return TrackNodeStyleModel
	 */
	private TrackNodeStyleModel getTrackNodeStyleModel(List<TrackNodeStyleModel> trackNodeStatus) {
		// The ranking is the same as for sub-processes, but when no entry has a known state the
		// first entry is returned unchanged. An empty list returns null.
		TrackNodeStyleModel model = null;
		String[] stateLevelStr = { "active", "suspend", "complete", "delete", "cancel", "terminate" };
		Map<String, Integer> stateLevel = new HashMap<String, Integer>();
		int size = stateLevelStr.length;
		for (int i = 0; i < size; i++) {
			stateLevel.put(stateLevelStr[i], i + 1);
		}

		if (trackNodeStatus.size() > 0) {
			int m = 0;
			for (TrackNodeStyleModel trackNodeStyleModel : trackNodeStatus) {
				if (stateLevel.get(trackNodeStyleModel.getState()) == null) {
					continue;
				}
				if (m == 0) {
					m = stateLevel.get(trackNodeStyleModel.getState());
					model = trackNodeStyleModel;
					continue;
				}
				if (stateLevel.get(trackNodeStyleModel.getState()) < m) {
					model = trackNodeStyleModel;
					m = stateLevel.get(trackNodeStyleModel.getState());
				}
			}
			if (model == null) {
				model = trackNodeStatus.get(0);
			}
			return model;
		}
		return model;
	}

}
