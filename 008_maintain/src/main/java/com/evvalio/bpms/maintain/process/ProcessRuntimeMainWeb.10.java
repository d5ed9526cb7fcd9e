package com.evvalio.bpms.maintain.process;

import com.evvalio.bpms.bpmn.engine.JobAPIManager;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BPMEngineFactory;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.behavior.TimerCatchEventBehavior;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.ServiceTaskBehaviorInterface;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.core.helper.EventSubscriptionUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.CatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.run.ProcessInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.schedule.AWSScheduleEngine;
import com.evvalio.bpms.schedule.web.ScheduleDesignWeb;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

public class ProcessRuntimeMainWeb extends ActionWeb {

	public String getLog(String taskInstId) {
		StringBuilder sb = new StringBuilder();
		TaskInstance taskInst = SDK.getTaskQueryAPI().detailById(taskInstId);
		// Only timer catch events and user tasks with attached timer boundary events produce
		// output. Any other task yields an empty string.
		if (taskInst.getActivityType().equals("catchEvent")) {
			if ("timer".equals(taskInst.getExt1())) {
				ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
				sb.append(getJobInfo(taskInst.getId(), taskInst.getProcessInstId(), pd, taskInst.getActivityDefId()));
			}

		} else if (taskInst.getActivityType().equals("userTask")) {
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
			List<BoundaryEventModel> bes = ProcessDefUtil.getAttachedEvents(pd, taskInst.getActivityDefId());
			if (bes.size() > 0) {
				for (BoundaryEventModel be : bes) {
					if (be.getEventDefinitions() != null) {
						if (be.getEventDefinitions() != null && be.getEventDefinitions().size() > 0) {
							// Only the first event definition is checked, so a boundary event is
							// treated as a timer only when its first definition is one.
							if (be.getEventDefinitions().get(0) instanceof TimerEventDefModel) {
								// A boundary timer's job is keyed by the boundary event id within
								// the host task's job group. This differs from the intermediate
								// timer above, which uses the task instance id within the process
								// instance id.
								sb.append(getJobInfo(be.getId(), EventSubscriptionUtil.getJobGroup(taskInst), pd, be.getId()));
							}
						}
					}
				}
			}
		}
		return sb.toString();
	}

	private String getJobInfo(String jobId, String jobGroup, ProcessDefinition pd, String activityDefId) {
		StringBuilder sb = new StringBuilder();
		EventModel evt = pd.getEvents().get(activityDefId);
		sb.append("<div style='font-size:14px;margin:24px 12px 12px 12px;'>" + evt.getName() + "[" + evt.getId() + "]</div>");
		sb.append("<div style='margin:12px;'>" + getTriggerInfo(jobId, jobGroup, pd, activityDefId) + "</div>");
		// Asks for at most 10 log entries starting at offset 0, which matches the "last 10"
		// heading.
		List<LogModel> h = JobAPIManager.getInstance().getJobLogs(jobId, jobGroup, 0, 10);
		if (h != null && h.size() > 0) {
			sb.append("<div style='margin:12px;'>" + I18nRes.findValue("_bpm.platform", "执行") + "（" + I18nRes.findValue("_bpm.platform", "最近") + "10"
					+ I18nRes.findValue("_bpm.platform", "次") + "）：</div>");
			sb.append("<ul style='margin:12px;'>");
			// Log details show only the time of day, while the record time shows the full date and
			// time.
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			for (LogModel logModel : h) {
				sb.append("<li style='font-size:13px;'>");
				sb.append(I18nRes.findValue("_bpm.platform", "记录类型") + "：" + AuditConst.getOpI18N(logModel.getOp()));
				sb.append("，" + I18nRes.findValue("_bpm.platform", "记录时间") + "：" + UtilDate.datetimeFormat(logModel.getOpTime()));
				sb.append("，" + I18nRes.findValue("_bpm.platform", "详细信息") + "：" + ScheduleDesignWeb.getInfo(logModel, df));
				sb.append("</li>");
			}
			sb.append("</ul>");
		}
		return sb.toString();
	}

	public static String getTriggerInfo(String jobId, String jobGroup, ProcessDefinition pd, String evtDefId) {
		// A missing trigger, for example a job that has already finished or was never scheduled,
		// is shown as "none" rather than failing.
		Trigger trigger = AWSScheduleEngine.getInstance().getTrigger(jobId, jobGroup);
		StringBuilder sb = new StringBuilder();
		sb.append(I18nRes.findValue("_bpm.platform", "调度") + "：");
		if (trigger != null) {
			if (trigger.getNextFireTime() != null) {
				sb.append("" + I18nRes.findValue("_bpm.platform", "下次调度") + " = " + UtilDate.datetimeFormat(trigger.getNextFireTime()));
			}
			if (trigger.getPreviousFireTime() != null) {
				sb.append("，" + I18nRes.findValue("_bpm.platform", "上次调度") + " = " + UtilDate.datetimeFormat(trigger.getPreviousFireTime()));
			}
			if (trigger.getFinalFireTime() != null) {
				sb.append("，" + I18nRes.findValue("_bpm.platform", "最后调度") + " = " + UtilDate.datetimeFormat(trigger.getFinalFireTime()));
			}
			if (trigger instanceof SimpleTrigger) {
				SimpleTrigger st = (SimpleTrigger) trigger;
				sb.append("，triggered = " + st.getTimesTriggered());
				sb.append("，repeatCount = " + st.getRepeatCount());
				// Quartz stores the interval in milliseconds. Integer division truncates it, so
				// 90500 ms shows as 90 seconds. A repeat count of -1 is Quartz's value for
				// repeating indefinitely.
				sb.append("，repeatInterval = " + (st.getRepeatInterval() / 1000) + I18nRes.findValue("_bpm.platform", "秒"));
			}
		} else {
			sb.append(I18nRes.findValue("_bpm.platform", "无"));
		}
		return sb.toString();
	}

	public String claimTaskInst(String taskInstId, String claimUser) {
		// The claim user string is resolved through the org API into user ids before claiming. The
		// audit entry is written only after the claim returns.
		TaskInstance taskInst = SDK.getTaskAPI().claimTask(taskInstId, SDK.getORGAPI().getUserIds(claimUser));
		//日志
		JSONObject auditObjJO = new JSONObject();
		auditObjJO.put("processInstId", taskInst.getProcessInstId());
		auditObjJO.put("taskInstId", taskInstId);
		SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "认领任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
        return ResponseObject.newOkResponse().toString();
	}

	public String retryTaskInst(String taskInstId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		TaskInstance taskInst = SDK.getTaskAPI().query().detailById(taskInstId);
		boolean isRetry = false;
		TaskBehaviorContext taskContext = null;
		if (taskInst.getActivityType().equals("serviceTask")) { // 重新调度自动任务
			ServiceTaskBehaviorInterface serviceTaskBehavior = BPMEngineFactory.getInstance().createServiceTaskBehavior();
			taskContext = BehaviorController.getInstance().initTaskContextFromValue(null, taskInst.getProcessDefId(), taskInst.getActivityDefId(), taskInst.getProcessInstId(), taskInst.getId(), getContext().getUID(), null);
			taskContext.setUserContext(getContext());
			List<TaskInstance> newList = new ArrayList<TaskInstance>();
			newList.add(taskInst);
			// Seeds the context's execution track with the retried task as "[create]", so the
			// service task behavior runs from this task instance.
			taskContext.trackBehaviorResult(newList, "[create]");
			serviceTaskBehavior.execute(taskContext);
			isRetry = true;
		} else if (taskInst.getActivityType().equals("catchEvent")) { // 重新调度时间任务
			if ("timer".equals(taskInst.getExt1())) {
				TimerCatchEventBehavior te = (TimerCatchEventBehavior) BPMEngineFactory.getInstance().createIntermediateTimerCatchEventBehavior();
				taskContext = BehaviorController.getInstance().initTaskContextFromValue(null, taskInst.getProcessDefId(), taskInst.getActivityDefId(), taskInst.getProcessInstId(), taskInst.getId(), getContext().getUID(), null);
				taskContext.setUserContext(getContext());
				CatchEventModel ce = (CatchEventModel) taskContext.getProcessElement();
				// Boundary timers are tied to their host task and are not restarted here. Only
				// intermediate timer events get a new job, are set back to active, and get a
				// "->(uid|time)" trace appended to their task info.
				if (!(ce instanceof BoundaryEventModel)) { // 针对边界事件进行简单过滤
					te.startJob(taskContext, taskInst, ce);
					ProcessRuntimeDaoFactory.createTaskInstance().setControlState(taskInst.getId(), "active", taskInst.getTaskInfo() + "->(" + getContext().getUID() + "|" + UtilDate.datetimeFormat(new Date()) + ")" + I18nRes.findValue("_bpm.platform", "重新调度成功"));
					isRetry = true;
				}
			}
		} else if (taskInst.getActivityType().equals("callActivity")) {
			taskContext = BehaviorController.getInstance().initTaskContextFromValue(null, taskInst.getProcessDefId(), taskInst.getActivityDefId(), taskInst.getProcessInstId(), taskInst.getId(), getContext().getUID(), null);
			taskContext.setUserContext(getContext());
			BPMEngineFactory.getInstance().createCallActivityBehavior().execute(taskContext);
			isRetry = true;
		}
		// taskContext is non-null only when a branch set isRetry. Other activity types do nothing
		// and still return an OK response.
		if (isRetry) {
			checkAutomaticResult(taskContext, taskInst.getEndTime());
			//日志
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "重试执行任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		
		return ro.toString();
	}

	private void checkAutomaticResult(TaskBehaviorContext tContext, Timestamp endTime) {
		final List<ProcessExecutionTrack> tracks = tContext.getProcessExecutionTracks();
		if (tracks != null) {
			boolean isEndEventThrow = false;
			// Scans from the newest track backwards and stops at the first event track described
			// as "[end]". Only an end event counts, so a retried task that runs the flow to its
			// end also closes the process.
			for (int i = tracks.size() - 1; i > -1; i--) {
				ProcessExecutionTrack track = tracks.get(i);
				if (track.getCurrentElement() instanceof EventModel) {
					if (track.getDescription().equalsIgnoreCase("[end]")) {// 仅用endEvent判断
						isEndEventThrow = true;
						break;
					}
				}
			}
			if (isEndEventThrow) {
				// Keeps the task's recorded end time, if any, as the process end time instead of
				// whatever close would otherwise use.
				if (endTime != null) {
					((ProcessInstanceModel) tContext.getProcessInstance()).setEndTime(endTime);
				}
				BPMEngineFactory.getInstance().createProcessBehavior().close(tContext);
			}
		}
	}

	public String ignoreTaskInst(String taskInstId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		TaskInstance taskInst = SDK.getTaskAPI().query().detailById(taskInstId);
		// Only service and script tasks can be skipped. Other types return OK without any change
		// or audit entry.
		if (taskInst.getActivityType().equals("serviceTask") || taskInst.getActivityType().equals("scriptTask")) { // 忽略自动任务
			// Cancels every instance of this activity in the process before advancing. The flow
			// then always continues along the first outgoing sequence flow, even when the activity
			// has several.
			SDK.getTaskAPI().cancelTaskAll(taskInst.getProcessInstId(), taskInst.getActivityDefId(), super.getContext().getUID(), I18nRes.findValue("_bpm.platform", "在后台运维取消了该任务执行"));
			TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(null, taskInst.getProcessDefId(), taskInst.getActivityDefId(), taskInst.getProcessInstId(), taskInst.getId(), getContext().getUID(), null);
			SequenceFlowModel nextSeq = (SequenceFlowModel) SDK.getRepositoryAPI().getActivityModel(taskInst.getProcessDefId(), taskInst.getActivityDefId()).getOutgoing().get(0);
			BehaviorController.getInstance().performBehavior(taskContext, nextSeq);
			//日志
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "忽略任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		return ro.toString();
	}

	public String suspendProcsssInst(String processInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Ids are comma-separated. Each instance is suspended independently, so one failure does
		// not stop the rest.
		List<String> list = Arrays.asList(processInstIds.split(","));
		StringBuilder errorInfo = new StringBuilder();
		int errorSize = 0;
		for (String processInstId : list) {
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			boolean result = SDK.getProcessAPI().suspend(processInst);
			if (!result) {
				errorSize++;
				errorInfo.append(processInstId).append(",");
			} else {
				//日志
				JSONObject auditObjJO = new JSONObject();
				auditObjJO.put("processInstId", processInstId);
				SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "挂起流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
			}
		}
		// Partial failure still returns an OK response carrying a warning. For "a,b,c" with b
		// failing, the failed list reads "b,".
		if (errorSize > 0) {
			String log = I18nRes.findValue("_bpm.platform", "流程实例") + "：" + errorInfo.toString() + I18nRes.findValue("_bpm.platform", "挂起失败");
			ro.warn(log);
		}
		return ro.toString();
	}

	public String resumeProcessInst(String processInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Same per-id handling as suspension: failures are collected into a warning and only
		// successes are audited.
		List<String> list = Arrays.asList(processInstIds.split(","));
		StringBuilder errorInfo = new StringBuilder();
		int errorSize = 0;
		for (String processInstId : list) {
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			boolean result = SDK.getProcessAPI().resume(processInst);
			if (!result) {
				errorSize++;
				errorInfo.append(processInstId).append(",");
			} else {
				//日志
				JSONObject auditObjJO = new JSONObject();
				auditObjJO.put("processInstId", processInstId);
				SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "恢复流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
			}
		}
		if (errorSize > 0) {
			String log = I18nRes.findValue("_bpm.platform", "流程实例") + "：" + errorInfo.toString() + I18nRes.findValue("_bpm.platform", "恢复失败");
			ro.warn(log);
		}
		return ro.toString();
	}

	public String terminateProcessInst(String processInstIds) {
		List<String> list = Arrays.asList(processInstIds.split(","));
		// Termination results are not checked, so every id is audited and the response is always
		// OK.
		for (String processInstId : list) {
			ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(processInstId);
			SDK.getProcessAPI().terminate(processInst, getContext());
			//日志
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", processInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "终止流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		return ResponseObject.newOkResponse().toString();
	}
}
