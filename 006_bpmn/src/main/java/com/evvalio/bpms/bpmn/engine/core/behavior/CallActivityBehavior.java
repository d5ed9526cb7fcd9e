/*
 * Runs a call activity across its life. execute gets or creates the parent's waiting task and then
 * calls createAction once, once for each loop element, or for the first element only. createAction
 * starts one sub instance with that task as its parent. When a sub instance closes,
 * ProcessBehavior.closeAs calls subProcessEnded. That method either starts the next sequential
 * element or, when no sibling is still open, completes the task and moves the parent on. Between
 * calls, the only shared state is the stored task and its list of loop elements.
 */
package com.evvalio.bpms.bpmn.engine.core.behavior;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 调用活动（子流程）行为
 *
 * A call activity waits as a task of type "callActivity" while its sub process instances run.
 * Without a loop array it starts one sub instance; with one it starts one for each element,
 * all at once, or one after another when it is sequential (the elements still to run are kept
 * in the task's variable "loopElement"). Each sub instance gets its element in the variable the
 * call activity names (arrayTarget). When the last sub instance ends the task is done and the
 * parent process leaves the call activity.
 */
public class CallActivityBehavior {

	/**
	 * Starts the sub processes of the context's call activity (its waiting task is the
	 * context's task when that is a call activity task, else a new one).
	 */
	public void execute(TaskBehaviorContext ctx) {
		CallActivityModel activity = (CallActivityModel) ctx.getProcessElement();
		CallActivityUtil util = new CallActivityUtil(activity);
		TaskInstance task = ctx.getTaskInstance();
		// The context's task is reused only when it is a call activity task of this same activity.
		// Any other task, or none, gets a new waiting task, recorded as created.
		if (task == null || !"callActivity".equals(task.getActivityType()) || !activity.getId().equals(task.getActivityDefId())) {
			TaskInstanceModel t = UserTaskBehavior.newTask(ctx, activity, "callActivity", ctx.getProcessInstance().getTitle(), 1, 1);
			ProcessRuntimeDaoFactory.createTaskInstance().insert(t);
			List<TaskInstance> created = new ArrayList<TaskInstance>();
			created.add(t);
			ctx.trackBehaviorResult(created, "[create]");
			task = t;
		}
		// This must happen before createAction, which passes the context's task as the parent of
		// every sub instance it starts.
		ctx.setTaskInstance(task);
		EventBus.getInstance().handlerExecuteEvent(ctx, "CALLACTIVITY_BEFORE_SUBPROCESS_START");
		// Without a loop array, elements stays null and one sub instance starts with a null
		// element, so no array variable is set.
		List<String> elements = UtilString.isEmpty(util.getLoopArray()) ? null : CallActivityUtil.resolveNrOfInstances(ctx, util.getLoopArray(), util.getSeperator());
		if (elements == null || elements.isEmpty()) {
			createAction(ctx, null, util);
		} else if (util.isSequential()) {
			// For elements [a, b, c], [b, c] is stored and a starts now; subProcessEnded later
			// takes b, then c. The copy keeps the stored list apart from the resolved one.
			List<String> rest = new ArrayList<String>(elements.subList(1, elements.size()));
			CallActivityUtil.setLoopEl(ctx.getProcessInstance(), task, CallActivityUtil.LOOP_ELEMENT, rest);
			createAction(ctx, elements.get(0), util);
		} else {
			for (String element : elements) {
				createAction(ctx, element, util);
			}
		}
	}

	/**
	 * Starts one sub process instance of the call activity for a loop element (null without a
	 * loop).
	 */
	public ProcessInstance createAction(TaskBehaviorContext ctx, String element, CallActivityUtil util) {
		// The definition is looked up by id first, then among the run definitions of the parent's
		// app. If both fail, no instance is created.
		ProcessDefinition sub = ProcessDefCache.getInstance().getModel(util.getSubProcessDefId());
		if (sub == null && ctx.getProcessDef() != null) {
			sub = ProcessDefCache.getInstance().getRunDefsOfVersion(ctx.getProcessDef().getAppId(), util.getSubProcessDefId());
		}
		if (sub == null) {
			throw new AWSException("sub process [" + util.getSubProcessDefId() + "] not found");
		}
		// The creator comes from the @-formula setting. When that is empty, it falls back to the
		// current user, or else to the parent instance's creator.
		String creator = ctx.execAtScript(util.getCreateUser());
		if (UtilString.isEmpty(creator)) {
			creator = ctx.getUserContext() != null ? ctx.getUserContext().getUID() : ctx.getProcessInstance().getCreateUser();
		}
		String title = ctx.execAtScript(util.getTitle());
		if (UtilString.isEmpty(title)) {
			title = sub.getName();
		}
		ProcessInstance pi = ProcessAPIManager.getInstance().createProcessInstance(sub.getId(), null, creator.trim(), null, null, title, null, ctx.getTaskInstance());
		// The element is set before start, so the sub process can read it from its first node on.
		if (element != null && !UtilString.isEmpty(util.getArrayTarget())) {
			ProcessVariableInstance.getInstance().setVariable(pi, util.getArrayTarget(), element);
		}
		List<Object> started = new ArrayList<Object>();
		started.add(pi);
		ProcessAPIManager.getInstance().start(pi, null, ctx.getUserContext());
		ctx.getProcessExecutionTracks().add(new com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack(ctx.getProcessElement(), "[create]", started));
		return pi;
	}

	/**
	 * Whether the sub processes of a call activity task run one after another.
	 */
	public static boolean getSequential(TaskInstance taskInst) {
		// This returns false when the definition is not cached or the task's node is not a call
		// activity.
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
		ProcessNode node = pd == null ? null : pd.findProcessNode(taskInst.getActivityDefId());
		return node instanceof CallActivityModel && new CallActivityUtil((CallActivityModel) node).isSequential();
	}

	/**
	 * A sub instance ended: the next loop element starts (sequential), or when no sub instance
	 * of the call activity runs any more, its task is done and the parent goes on.
	 */
	public void subProcessEnded(TaskBehaviorContext subCtx, ProcessInstance sub) {
		// Null means the parent task is no longer active, for example because it was already
		// completed; the ended sub instance then changes nothing.
		TaskInstance task = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(sub.getParentTaskInstId());
		if (task == null) {
			return;
		}
		ProcessInstance parent = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(sub.getParentProcessInstId());
		// The parent's context is rebuilt from the sub run's user, so leaving and tracking happen
		// in the parent instance.
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(subCtx.getUserContext(), parent, task, null);
		CallActivityModel activity = (CallActivityModel) ctx.getProcessElement();
		CallActivityUtil util = new CallActivityUtil(activity);
		// With [b, c] stored, the end of a removes b, stores [c] and starts b. The end of c finds
		// the list empty and falls through to the count below.
		if (util.isSequential()) {
			List<String> rest = CallActivityUtil.getLoopEl(parent, task);
			if (rest != null && !rest.isEmpty()) {
				String next = rest.remove(0);
				CallActivityUtil.setLoopEl(parent, task, CallActivityUtil.LOOP_ELEMENT, rest);
				createAction(ctx, next, util);
				return;
			}
		}
		// This counts the open sub instances under the same parent task. The ending one is
		// excluded by id, so it is never counted as still running.
		int running = DBSql.getInt("SELECT COUNT(ID) FROM WFC_PROCESS WHERE PARENTTASKINSTID=? AND ISEND=0 AND ID<>?", new Object[] { task.getId(), sub.getId() });
		if (running > 0) {
			return;
		}
		// The task is closed and the flows into the activity are closed on one connection, before
		// leaving. This way the parent never goes on with its call activity still open.
		TaskInstanceModel t = (TaskInstanceModel) task;
		t.setControlState("complete");
		t.setEndTime(new Timestamp(System.currentTimeMillis()));
		Connection conn = DBSql.open();
		try {
			ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, t);
			ProcessRuntimeDaoFactory.createTransitionInstance().closeByTarget(conn, parent.getId(), activity.getId());
		} finally {
			DBSql.close(conn);
		}
		List<TaskInstance> done = new ArrayList<TaskInstance>();
		done.add(t);
		ctx.trackBehaviorResult(done, "[complete]");
		EventBus.getInstance().handlerExecuteEvent(ctx, "CALLACTIVITY_AFTER_SUBPROCESS_COMPLETE");
		BehaviorController.getInstance().leave(ctx, activity);
		// The parent's tracks are copied into the sub run's context, so the caller that ended the
		// sub instance sees what the parent did.
		subCtx.getProcessExecutionTracks().addAll(ctx.getProcessExecutionTracks());
	}
}
