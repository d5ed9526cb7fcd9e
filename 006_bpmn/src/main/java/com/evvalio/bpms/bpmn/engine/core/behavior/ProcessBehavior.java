/*
 * Starts, ends and terminates a process instance. start picks a start event, persists the instance
 * as active and hands control to the BehaviorController. close and terminate both go through
 * closeAs, which marks the instance ended and closes every open flow. For sub instances, closeAs
 * also notifies the call activity in the parent. terminate first closes the instance's tasks to
 * do, then the instance itself.
 */
package com.evvalio.bpms.bpmn.engine.core.behavior;

import com.evvalio.bpms.bpmn.engine.core.BPMEngineFactory;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.run.ProcessInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.TransitionInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程实例行为：启动、结束、终止
 */
public class ProcessBehavior {

	/**
	 * Starts the instance of the context from a start event (the given one, else the start
	 * event without a trigger, else the first): sets its start time and runs the process to its
	 * first waiting nodes.
	 */
	public void start(TaskBehaviorContext ctx, String startEventId) {
		ProcessInstanceModel pi = (ProcessInstanceModel) ctx.getProcessInstance();
		// An instance can be started only once.
		if (pi.isStart()) {
			throw new AWSForbiddenException("流程实例已经启动");
		}
		StartEventModel start = null;
		// A matching id wins at once. Otherwise the first start event is kept, unless no id was
		// given and a later one has no event definitions. For [timer start, plain start] with no
		// id, the plain one is chosen.
		for (StartEventModel s : ctx.getProcessDef().getStartEvents()) {
			if (s.getId().equals(startEventId)) {
				start = s;
				break;
			}
			if (start == null || (UtilString.isEmpty(startEventId) && start.getEventDefinitions().size() > 0 && s.getEventDefinitions().isEmpty())) {
				start = s;
			}
		}
		if (start == null) {
			throw new AWSException("process " + ctx.getProcessDef().getId() + " has no start event");
		}
		long begin = System.currentTimeMillis();
		pi.setStartTime(new Timestamp(begin));
		pi.setStartActivityId(start.getId());
		pi.setControlState("active");
		// The active state is saved before entering, so nodes reached during the run see a started
		// instance.
		ProcessRuntimeDaoFactory.createProcessInstance().update(pi);
		EventBus.getInstance().handlerExecuteEvent(ctx, "PROCESS_START");
		ctx.trackBehaviorResult(null, "[start]");
		BehaviorController.getInstance().enter(ctx, start, null);
		// Measures the synchronous run from the start up to the first waiting nodes; the second
		// update stores this value.
		pi.setExecuteCostTime(System.currentTimeMillis() - begin);
		ProcessRuntimeDaoFactory.createProcessInstance().update(pi);
	}

	/**
	 * Closes the instance of the context as ended: end time, state "end", its flows closed. A
	 * sub process ends its call activity in the parent instance, which then goes on.
	 */
	public void close(TaskBehaviorContext ctx) {
		closeAs(ctx, "end");
	}

	/**
	 * Ends the instance at once: its tasks to do are closed and the instance is closed as
	 * "terminate".
	 */
	public void terminate(TaskBehaviorContext ctx) {
		// A vetoing listener stops termination before any task or state has changed.
		if (!EventBus.getInstance().handlerInterruptEvent(ctx, "PROCESS_BEFORE_TERMINATE")) {
			throw new AWSForbiddenException("流程终止被事件阻止");
		}
		// Tasks are closed before the instance, so no task to do outlives a terminated instance.
		closeActiveTasks(ctx, "terminate");
		closeAs(ctx, "terminate");
		EventBus.getInstance().handlerExecuteEvent(ctx, "PROCESS_AFTER_TERMINATE");
	}

	/**
	 * Moves every task to do of the instance to the done tasks with the control state.
	 */
	public void closeActiveTasks(TaskBehaviorContext ctx, String controlState) {
		TaskInstanceExec dao = ProcessRuntimeDaoFactory.createTaskInstance();
		List<TaskInstance> closed = new ArrayList<TaskInstance>();
		Connection conn = DBSql.open();
		try {
			for (TaskInstance t : dao.getActiveTasksByProcess(ctx.getProcessInstance().getId())) {
				TaskInstanceModel m = (TaskInstanceModel) t;
				m.setControlState(controlState);
				dao.moveToHistory(conn, m);
				closed.add(m);
			}
		} finally {
			DBSql.close(conn);
		}
		// A track is recorded only when at least one task was actually closed.
		if (!closed.isEmpty()) {
			ctx.trackBehaviorResult(closed, "[" + controlState + "]");
		}
	}

	private void closeAs(TaskBehaviorContext ctx, String controlState) {
		ProcessInstanceModel pi = (ProcessInstanceModel) ctx.getProcessInstance();
		// Closing an already ended instance does nothing, so repeated close or terminate calls are
		// harmless.
		if (pi.isEnd()) {
			return;
		}
		// Only a normal end can be vetoed here; terminate has its own check.
		if ("end".equals(controlState) && !EventBus.getInstance().handlerInterruptEvent(ctx, "PROCESS_BEFORE_COMPLETE")) {
			throw new AWSForbiddenException("流程结束被事件阻止");
		}
		// An end time that is already set is kept.
		if (pi.getEndTime() == null) {
			pi.setEndTime(new Timestamp(System.currentTimeMillis()));
		}
		pi.setControlState(controlState);
		ProcessRuntimeDaoFactory.createProcessInstance().update(pi);
		Connection conn = DBSql.open();
		try {
			// Every flow the instance recorded is closed through its target, so no active
			// transition remains.
			for (TransitionInstanceModel t : ProcessRuntimeDaoFactory.createTransitionInstance().getTransitionByProcessInstId(conn, pi.getId())) {
				ProcessRuntimeDaoFactory.createTransitionInstance().closeByTarget(conn, pi.getId(), t.getTargetDefId());
			}
		} finally {
			DBSql.close(conn);
		}
		ctx.trackBehaviorResult(null, "[process end]");
		if ("end".equals(controlState)) {
			EventBus.getInstance().handlerExecuteEvent(ctx, "PROCESS_AFTER_COMPLETE");
		}
		// This runs for terminate too, so a terminated sub instance counts as ended for its call
		// activity.
		if (pi.isSubProcess() && !UtilString.isEmpty(pi.getParentTaskInstId())) {
			BPMEngineFactory.getInstance().createCallActivityBehavior().subProcessEnded(ctx, pi);
		}
	}
}
