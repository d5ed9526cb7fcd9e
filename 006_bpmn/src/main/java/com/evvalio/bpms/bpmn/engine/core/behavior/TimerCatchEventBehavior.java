/*
 * Arms and fires timer events. startJob computes the fire time, creates or reuses a waiting
 * "catchEvent" task, and schedules an IntermediateTimerJob keyed by that task's id. The job is
 * expected to lead back to fire, which completes the task and leaves the event. Boundary timers
 * are scheduled per task and boundary event under the key "taskId/eventId", which
 * unscheduleBoundaryTimers must rebuild the same way. fireBoundary cancels the task only for
 * interrupting events.
 */
package com.evvalio.bpms.bpmn.engine.core.behavior;

import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.behavior.jobs.BoundaryTimerJob;
import com.evvalio.bpms.bpmn.engine.core.behavior.jobs.IntermediateTimerJob;
import com.evvalio.bpms.bpmn.engine.core.behavior.jobs.ProcessJobUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.CatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定时捕获事件行为
 *
 * An intermediate timer event waits as a task of type "catchEvent" (ext1 "timer") until its
 * trigger fires; a boundary timer of a task fires while the task is still to do.
 */
public class TimerCatchEventBehavior {

	/**
	 * Arms the timer of the event: its waiting task (a new one when taskInst is null) and the
	 * trigger that fires it.
	 */
	public void startJob(TaskBehaviorContext ctx, TaskInstance taskInst, CatchEventModel event) {
		TimerEventDefModel timer = ProcessJobUtil.timerOf(event.getEventDefinitions());
		if (timer == null) {
			throw new AWSException("event " + event.getId() + " has no timer");
		}
		// @-formulas in the timer extension are evaluated in this run's context; a timer that
		// yields no time is refused.
		Date at = ProcessJobUtil.fireTime(timer.getExtension(), s -> ctx.execAtScript(s));
		if (at == null) {
			throw new AWSException("the timer of event " + event.getId() + " sets no time");
		}
		TaskInstance waiting = taskInst;
		if (waiting == null) {
			TaskInstanceModel t = new TaskInstanceModel();
			t.setTitle(ctx.getProcessInstance().getTitle());
			t.setProcessDefId(ctx.getProcessInstance().getProcessDefId());
			t.setProcessDefVerId(ctx.getProcessDef().getVersionId());
			t.setProcessInstId(ctx.getProcessInstance().getId());
			t.setProcessGroupId(ctx.getProcessInstance().getProcessGroupId());
			t.setActivityDefId(event.getId());
			t.setActivityType("catchEvent");
			t.setExt1("timer");
			// The task that led into the event, if any, becomes the waiting task's parent.
			t.setParentTaskInstId(ctx.getTaskInstance() == null ? "" : ctx.getTaskInstance().getId());
			t.setControlState("active");
			ProcessRuntimeDaoFactory.createTaskInstance().insert(t);
			List<TaskInstance> created = new ArrayList<TaskInstance>();
			created.add(t);
			ctx.trackBehaviorResult(created, "[create]");
			waiting = t;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("processInstId", waiting.getProcessInstId());
		data.put("taskInstId", waiting.getId());
		// The job is keyed by the waiting task's id, and its data carries the ids needed to
		// rebuild the context when it fires.
		ProcessJobUtil.schedule(IntermediateTimerJob.class, waiting.getId(), waiting.getProcessInstId(), at, data);
	}

	/**
	 * The timer of the context's waiting event task fired: the task is done and the process
	 * leaves the event.
	 */
	public void fire(TaskBehaviorContext ctx) {
		TaskInstance t = ctx.getTaskInstance();
		// A timer that fires after its task was closed, or when there is no task, changes nothing.
		if (t == null || t.isHistoryTask()) {
			return;
		}
		ProcessNode event = ctx.getProcessDef().findProcessNode(t.getActivityDefId());
		// The flows into the event itself are closed, since the waiting task stands for the event.
		closeTask(ctx, (TaskInstanceModel) t, "complete", event.getId());
		ctx.setProcessElement(event);
		BehaviorController.getInstance().leave(ctx, event);
	}

	/**
	 * Arms the boundary timers attached to the activity of a new task.
	 */
	public void scheduleBoundaryTimers(TaskBehaviorContext ctx, TaskInstance taskInst) {
		for (BoundaryEventModel be : ProcessDefUtil.getAttachedEvents(ctx.getProcessDef(), taskInst.getActivityDefId())) {
			TimerEventDefModel timer = ProcessJobUtil.timerOf(be.getEventDefinitions());
			// A boundary event without a timer, or one whose timer sets no time, is skipped
			// silently, unlike in startJob.
			Date at = timer == null ? null : ProcessJobUtil.fireTime(timer.getExtension(), s -> ctx.execAtScript(s));
			if (at != null) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("processInstId", taskInst.getProcessInstId());
				data.put("taskInstId", taskInst.getId());
				data.put("eventId", be.getId());
				// For task T1 and event B2 the key is "T1/B2", the same key
				// unscheduleBoundaryTimers removes.
				ProcessJobUtil.schedule(BoundaryTimerJob.class, taskInst.getId() + "/" + be.getId(), taskInst.getProcessInstId(), at, data);
			}
		}
	}

	/**
	 * Removes the boundary timers of a task that is done.
	 */
	public void unscheduleBoundaryTimers(TaskBehaviorContext ctx, TaskInstance taskInst) {
		for (BoundaryEventModel be : ProcessDefUtil.getAttachedEvents(ctx.getProcessDef(), taskInst.getActivityDefId())) {
			if (ProcessJobUtil.timerOf(be.getEventDefinitions()) != null) {
				ProcessJobUtil.unschedule(taskInst.getId() + "/" + be.getId(), taskInst.getProcessInstId());
			}
		}
	}

	/**
	 * A boundary timer of the context's task fired: when the task is still to do, an
	 * interrupting event closes it ("cancel"); the process leaves the event.
	 */
	public void fireBoundary(TaskBehaviorContext ctx, String eventId) {
		TaskInstance t = ctx.getTaskInstance();
		if (t == null || t.isHistoryTask()) {
			return;
		}
		// An unknown id or an event that is not a boundary event is ignored.
		EventModel event = ctx.getProcessDef().getEvents().get(eventId);
		if (!(event instanceof BoundaryEventModel)) {
			return;
		}
		// Only an interrupting event closes the task, as "cancel", with the flows into the task's
		// activity. A non-interrupting one leaves the task to do while the process also leaves the
		// event.
		if (((BoundaryEventModel) event).getCancelActivity()) {
			closeTask(ctx, (TaskInstanceModel) t, "cancel", t.getActivityDefId());
		}
		ctx.setProcessElement(event);
		BehaviorController.getInstance().leave(ctx, event);
	}

	/**
	 * The end time is set and the task moved to history together with closing the flows into
	 * nodeId, and the result is tracked under the given state.
	 */
	private void closeTask(TaskBehaviorContext ctx, TaskInstanceModel t, String controlState, String nodeId) {
		t.setControlState(controlState);
		t.setEndTime(new Timestamp(System.currentTimeMillis()));
		Connection conn = DBSql.open();
		try {
			ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, t);
			ProcessRuntimeDaoFactory.createTransitionInstance().closeByTarget(conn, t.getProcessInstId(), nodeId);
		} finally {
			DBSql.close(conn);
		}
		List<TaskInstance> done = new ArrayList<TaskInstance>();
		done.add(t);
		ctx.trackBehaviorResult(done, "[" + controlState + "]");
	}
}
