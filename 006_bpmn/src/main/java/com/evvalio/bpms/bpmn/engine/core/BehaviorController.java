package com.evvalio.bpms.bpmn.engine.core;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.behavior.CallActivityBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.ProcessBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.SequenceFlowBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.ServiceTaskBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.TimerCatchEventBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.UserTaskBehavior;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateCatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ParallelGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.TerminateEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.TransitionInstanceModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 流程行为控制器：引擎的推进
 *
 * The engine moves a process instance by tokens: taking a sequence flow records it (a row of
 * WFC_TRANSITION, active while its target runs) and enters the flow's target node. A user task
 * creates its tasks and waits for them; an automatic task, an intermediate throw event and an
 * exclusive or splitting gateway run at once and leave through their outgoing flows; a parallel
 * join waits for all its incoming flows, an inclusive join for the branches still running; an
 * end event closes the process when nothing runs any more (a terminate end event at once). What
 * each step did is recorded in the context's tracks: "[create]" tasks created, "[complete]" a
 * task done, "[pass]" a join passed, "[through]" a node passed through, "[deny]" a join still waiting, "[end]" an end event reached,
 * "[process end]" the instance closed.
 */
public final class BehaviorController {

	private static final BehaviorController INSTANCE = new BehaviorController();

	/** how deep a run may go through automatic nodes before it is taken for a loop */
	private static final int MAX_DEPTH = 500;

	private BehaviorController() {
	}

	public static BehaviorController getInstance() {
		return INSTANCE;
	}

	/**
	 * A context for the user, the instance and the task (which may be null), with the
	 * definition and the task's activity.
	 */
	public TaskBehaviorContext initTaskContextFromValue(UserContext me, ProcessInstance processInst, TaskInstance taskInst, Map<String, Object> params) {
		TaskBehaviorContext ctx = BPMEngineFactory.getInstance().createTaskBehaviorContext();
		ctx.setUserContext(me);
		ctx.setProcessInstance(processInst);
		ctx.setTaskInstance(taskInst);
		if (processInst != null) {
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			ctx.setProcessDef(pd);
			if (pd != null && taskInst != null) {
				ctx.setProcessElement(pd.findProcessNode(taskInst.getActivityDefId()));
			}
		}
		if (params != null) {
			ctx.getParameters().putAll(params);
		}
		return ctx;
	}

	/**
	 * The same for an instance and a task given by id (the task may be empty).
	 */
	public TaskBehaviorContext initTaskContextFromValue(String processInstId, String taskInstId, UserContext me, Map<String, Object> params) {
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		TaskInstance taskInst = taskInstId == null || taskInstId.length() == 0 ? null : ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		return initTaskContextFromValue(me, processInst, taskInst, params);
	}

	/**
	 * The same from ids: definition, activity, instance, task and the uid of the user (whose
	 * session, if any, is not needed). The connection argument is kept for callers that run in a
	 * transaction; the context opens its own.
	 */
	public TaskBehaviorContext initTaskContextFromValue(Connection conn, String processDefId, String activityDefId, String processInstId, String taskInstId, String uid, Map<String, Object> params) {
		UserContext me = uid == null || uid.length() == 0 ? null : UserContext.fromUID(uid);
		TaskBehaviorContext ctx = initTaskContextFromValue(processInstId, taskInstId, me, params);
		if (ctx.getProcessDef() == null) {
			ctx.setProcessDef(ProcessDefCache.getInstance().getModel(processDefId));
		}
		if (ctx.getProcessDef() != null && ctx.getProcessElement() == null) {
			ctx.setProcessElement(ctx.getProcessDef().findProcessNode(activityDefId));
		}
		return ctx;
	}

	/**
	 * Takes a sequence flow: records it and enters its target.
	 */
	public void performBehavior(TaskBehaviorContext ctx, SequenceFlowModel seq) {
		performBehavior(ctx, seq, 0);
	}

	private void performBehavior(TaskBehaviorContext ctx, SequenceFlowModel seq, int depth) {
		SequenceFlowBehavior flow = BPMEngineFactory.getInstance().createSequenceFlowBehavior();
		flow.openTransitionToken(ctx, seq);
		enter(ctx, seq.getTarget(), seq, depth + 1);
	}

	/**
	 * Runs a node reached by the flow (null when a start event or a restart enters it).
	 */
	public void enter(TaskBehaviorContext ctx, ProcessNode node, SequenceFlowModel from) {
		enter(ctx, node, from, 0);
	}

	private void enter(TaskBehaviorContext ctx, ProcessNode node, SequenceFlowModel from, int depth) {
		if (node == null) {
			throw new AWSException("sequence flow " + (from == null ? "" : from.getId()) + " has no target");
		}
		if (depth > MAX_DEPTH) {
			throw new AWSException("the process runs in a loop at " + node.getId());
		}
		ctx.setProcessElement(node);
		if (node instanceof UserTaskModel) {
			UserTaskBehavior.createTasksByRoute(ctx, (UserTaskModel) node);
		} else if (node instanceof ServiceTaskModel) {
			if (new ServiceTaskBehavior().run(ctx, (ServiceTaskModel) node)) {
				leave(ctx, node, depth);
			}
		} else if (node instanceof ScriptTaskModel) {
			new ServiceTaskBehavior().runScript(ctx, (ScriptTaskModel) node);
			leave(ctx, node, depth);
		} else if (node instanceof CallActivityModel) {
			BPMEngineFactory.getInstance().createCallActivityBehavior().execute(ctx);
		} else if (node instanceof ActivityModel) {
			// manual, send and receive tasks and other activities have nothing to wait for here
			ctx.trackBehaviorResult(null, "[through]");
			leave(ctx, node, depth);
		} else if (node instanceof GatewayModel) {
			enterGateway(ctx, (GatewayModel) node, depth);
		} else if (node instanceof EndEventModel) {
			endEvent(ctx, (EndEventModel) node);
		} else if (node instanceof IntermediateCatchEventModel && hasTimer((EventModel) node)) {
			TimerCatchEventBehavior timer = BPMEngineFactory.getInstance().createIntermediateTimerCatchEventBehavior();
			timer.startJob(ctx, null, (IntermediateCatchEventModel) node);
		} else {
			// start, throw and catch events without a timer pass on
			ctx.trackBehaviorResult(null, "[through]");
			leave(ctx, node, depth);
		}
	}

	private boolean hasTimer(EventModel event) {
		for (EventDefModel d : event.getEventDefinitions()) {
			if (d instanceof TimerEventDefModel) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaves a node through its outgoing flows: every flow whose condition holds, else its
	 * default flow. An exclusive gateway takes only the first flow whose condition holds. The
	 * flows into the node close, and every flow taken is recorded before any of their targets runs.
	 */
	public void leave(TaskBehaviorContext ctx, ProcessNode node) {
		leave(ctx, node, 0);
	}

	private void leave(TaskBehaviorContext ctx, ProcessNode node, int depth) {
		if (node instanceof ActivityModel && !EventBus.getInstance().handlerInterruptEvent(ctx, "ACTIVITY_BEFORE_LEAVE")) {
			ctx.trackBehaviorResult(null, "[ACTIVITY_BEFORE_LEAVE-FALSE]");
			return;
		}
		List<SequenceFlowModel> next = selectOutgoing(ctx, node);
		if (next.isEmpty() && !node.getOutgoing().isEmpty()) {
			throw new AWSException("no condition of the flows leaving " + node.getName() + "(" + node.getId() + ") holds");
		}
		if (node instanceof ActivityModel) {
			EventBus.getInstance().handlerExecuteEvent(ctx, "ACTIVITY_AFTER_LEAVE");
		}
		Connection conn = DBSql.open();
		try {
			ProcessRuntimeDaoFactory.createTransitionInstance().closeByTarget(conn, ctx.getProcessInstance().getId(), node.getId());
		} finally {
			DBSql.close(conn);
		}
		SequenceFlowBehavior flow = BPMEngineFactory.getInstance().createSequenceFlowBehavior();
		for (SequenceFlowModel seq : next) {
			flow.openTransitionToken(ctx, seq);
		}
		for (SequenceFlowModel seq : next) {
			enter(ctx, seq.getTarget(), seq, depth + 1);
		}
	}

	/**
	 * The flows a node leaves by, in their order.
	 */
	public List<SequenceFlowModel> selectOutgoing(TaskBehaviorContext ctx, ProcessNode node) {
		List<SequenceFlowModel> flows = new ArrayList<SequenceFlowModel>(node.getOutgoing());
		Collections.sort(flows);
		SequenceFlowBehavior flow = BPMEngineFactory.getInstance().createSequenceFlowBehavior();
		List<SequenceFlowModel> selected = new ArrayList<SequenceFlowModel>();
		SequenceFlowModel defaultFlow = null;
		for (SequenceFlowModel seq : flows) {
			if (seq.getId().equals(node.getDefaultSequenceFlow())) {
				defaultFlow = seq;
				continue;
			}
			if (flow.isConditionTrue(ctx, seq)) {
				selected.add(seq);
				if (node instanceof ExclusiveGatewayModel) {
					break;
				}
			}
		}
		if (selected.isEmpty() && defaultFlow != null) {
			selected.add(defaultFlow);
		}
		return selected;
	}

	private void enterGateway(TaskBehaviorContext ctx, GatewayModel gateway, int depth) {
		ProcessInstance pi = ctx.getProcessInstance();
		if (gateway.getIncoming().size() > 1) {
			boolean ready;
			if (gateway instanceof ParallelGatewayModel) {
				ready = arrivedFlows(pi, gateway) >= gateway.getIncoming().size();
			} else if (gateway instanceof InclusiveGatewayModel) {
				// no task waits and no flow is still on its way to another node
				ready = ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(pi.getId()).isEmpty() && arrivedFlows(pi, gateway) == arrivedFlows(pi, null);
			} else {
				ready = true;
			}
			if (!ready) {
				ctx.trackBehaviorResult(null, "[deny]");
				return;
			}
			// leave closes the flows into the join
			ctx.trackBehaviorResult(null, "[pass]");
		}
		leave(ctx, gateway, depth);
	}

	/**
	 * How many different incoming flows of the node have an active token (of any node when the
	 * node is null).
	 */
	private int arrivedFlows(ProcessInstance pi, ProcessNode node) {
		Connection conn = DBSql.open();
		try {
			java.util.Set<String> flows = new java.util.HashSet<String>();
			for (TransitionInstanceModel t : ProcessRuntimeDaoFactory.createTransitionInstance().getTransitionByProcessInstId(conn, pi.getId())) {
				if (node == null || node.getId().equals(t.getTargetDefId())) {
					flows.add(t.getSequenceFlowDefId());
				}
			}
			return flows.size();
		} finally {
			DBSql.close(conn);
		}
	}

	private void endEvent(TaskBehaviorContext ctx, EndEventModel end) {
		ctx.trackBehaviorResult(null, "[end]");
		boolean terminate = false;
		for (EventDefModel d : end.getEventDefinitions()) {
			if (d instanceof TerminateEventDefModel) {
				terminate = true;
			}
		}
		ProcessBehavior process = BPMEngineFactory.getInstance().createProcessBehavior();
		if (terminate) {
			process.terminate(ctx);
		} else if (ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(ctx.getProcessInstance().getId()).isEmpty()) {
			process.close(ctx);
		}
	}
}
