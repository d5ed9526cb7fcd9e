/*
 * Carries out the operations on tasks. Most of them load the task to do through active, which
 * throws when it is gone, then update the TaskInstanceModel or move it to history with an end time
 * and a state. Work that creates tasks or leaves a node goes through a TaskBehaviorContext and
 * UserTaskBehavior, and EventBus before-events can stop completion and undo. completeTask is the
 * central path: close the task, turn its draft into a comment, fire the after-event, then decide
 * from the task's state and its siblings whether the user task is done and the process moves on.
 */
package com.evvalio.bpms.bpmn.engine;

import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BPMEngineFactory;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.behavior.UserTaskBehavior;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.performer.HumanPerformerManager;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务的引擎接口：办理、创建、签收、转办、加签、传阅、审批意见
 *
 * Completing a user task closes it; the others of the same user task close too when one
 * performer completes (competitive performers), or wait for their performers (parallel, until
 * the completion condition is met), or the next performer in the queue gets his task
 * (sequential). When the user task is done, the process leaves it through its sequence flows,
 * unless the caller creates the next tasks itself (manual).
 */
public final class TaskAPIManager {

	/**
	 * A single stateless instance shared by all callers.
	 */
	private static final TaskAPIManager INSTANCE = new TaskAPIManager();

	/** state of a task waiting for its ad-hoc tasks */
	private static final int STATE_ADHOC_WAIT = 4;

	/** state of a CC (read) task */
	private static final int STATE_CC = 2;

	private TaskAPIManager() {
	}

	public static TaskAPIManager getInstance() {
		return INSTANCE;
	}

	/** the task, to do or done, or null */
	public TaskInstance getInstance(String taskInstId) {
		return ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
	}

	/** the task to do, or null */
	public TaskInstance getInstanceOfActive(String taskInstId) {
		return ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskInstId);
	}

	/**
	 * Whether the task is (or was) a pool task that members claim.
	 */
	public boolean isClaimTask(TaskInstance taskInst) {
		// Any non-zero claim type counts, including the -1 that claimTask sets, so a claimed task
		// still answers true.
		return taskInst != null && taskInst.getClaimType() != 0;
	}

	/**
	 * The user takes a pool task: he becomes its target; the claim type is kept in ext8 for
	 * giving the task back.
	 */
	public TaskInstance claimTask(TaskInstance taskInst, String uid) {
		// Reloads the task to do. A target other than uid throws, while the same uid may claim
		// again.
		TaskInstanceModel t = active(taskInst.getId());
		if (!UtilString.isEmpty(t.getTarget()) && !t.getTarget().equals(uid)) {
			throw new AWSForbiddenException("任务已被" + t.getTarget() + "认领");
		}
		UserModel user = UserCache.getModel(uid);
		// Only a positive claim type is saved into ext8 and replaced by -1: claiming a type 2 task
		// gives ext8 "CLAIMTYPE:2" and claim type -1. A repeat claim by the same user leaves both
		// as they are.
		if (t.getClaimType() > 0) {
			t.setExt8("CLAIMTYPE:" + t.getClaimType());
			t.setClaimType(-1);
		}
		t.setTarget(uid);
		// An unknown user still becomes the target, with empty department, role and company.
		t.setTargetDepartmentId(user == null ? "" : user.getDepartmentId());
		t.setTargetRoleId(user == null ? "" : user.getRoleId());
		DepartmentModel dept = user == null ? null : DepartmentCache.getModel(user.getDepartmentId());
		t.setTargetCompanyId(dept == null ? "" : dept.getCompanyId());
		ProcessRuntimeDaoFactory.createTaskInstance().update(t);
		return t;
	}

	public TaskInstance claimTask(String taskInstId, String uid) {
		return claimTask(active(taskInstId), uid);
	}

	/**
	 * Gives a claimed task back to its pool.
	 */
	public TaskInstance unclaimTask(String taskInstId) {
		TaskInstanceModel t = active(taskInstId);
		// Only a task with claim type -1 and the CLAIMTYPE: marker passes.
		if (t.getClaimType() != -1 || !t.getExt8().startsWith("CLAIMTYPE:")) {
			throw new AWSForbiddenException("任务不是已认领的共享任务");
		}
		// The number after the marker is parsed back: "CLAIMTYPE:2" restores 2. A non-numeric rest
		// throws NumberFormatException.
		t.setClaimType(Integer.parseInt(t.getExt8().substring("CLAIMTYPE:".length())));
		t.setExt8("");
		t.setTarget("");
		t.setTargetDepartmentId("");
		t.setTargetRoleId("");
		t.setTargetCompanyId("");
		ProcessRuntimeDaoFactory.createTaskInstance().update(t);
		return t;
	}

	/**
	 * The user receives a task given to several performers at once: the other performers'
	 * tasks of the same step are removed. True when done.
	 */
	public boolean receiveTask(TaskInstance taskInst, UserContext me) {
		// The siblings are the other state-1 tasks to do of the same step. Each is moved to
		// history as delete on one connection; the received task itself is not changed, and the
		// answer is always true.
		List<TaskInstanceModel> others = siblings(taskInst);
		Connection conn = DBSql.open();
		try {
			for (TaskInstanceModel o : others) {
				o.setControlState("delete");
				o.setEndTime(new Timestamp(System.currentTimeMillis()));
				ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, o);
			}
		} finally {
			DBSql.close(conn);
		}
		return true;
	}

	public void setPriority(String taskInstId, int priority) {
		// Throws through active when the task is no longer to do.
		TaskInstanceModel t = active(taskInstId);
		t.setPriority(priority);
		ProcessRuntimeDaoFactory.createTaskInstance().update(t);
	}

	/**
	 * Records when the target first read the task.
	 */
	public void tagReadTime(TaskInstance taskInst, UserContext me) {
		// Only the target's first read counts: an existing read time, no user, or another user
		// return at once.
		if (taskInst.getReadTime() != null || me == null || !me.getUID().equals(taskInst.getTarget())) {
			return;
		}
		TaskInstanceModel t = active(taskInst.getId());
		t.setReadTime(new Timestamp(System.currentTimeMillis()));
		ProcessRuntimeDaoFactory.createTaskInstance().update(t);
		// The caller's object gets the same time when it is a model, so it sees the read time
		// without a reload.
		if (taskInst instanceof TaskInstanceModel) {
			((TaskInstanceModel) taskInst).setReadTime(t.getReadTime());
		}
	}

	/**
	 * Whether a done task may be taken back: it was completed and every task sent from it is
	 * still to do and unread.
	 */
	public boolean isUndoTask(String taskInstId) {
		// Only a completed task in history qualifies.
		HistoryTaskInstance h = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfHistory(taskInstId);
		if (h == null || !"complete".equals(h.getControlState())) {
			return false;
		}
		List<TaskInstance> sent = new ArrayList<TaskInstance>();
		// One read task sent from it gives false at once. No task sent from it also gives false.
		for (TaskInstance t : ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(h.getProcessInstId())) {
			if (taskInstId.equals(t.getParentTaskInstId())) {
				if (t.getReadTime() != null) {
					return false;
				}
				sent.add(t);
			}
		}
		return !sent.isEmpty();
	}

	/**
	 * Removes a task to do (it is kept as done with the state "delete").
	 */
	public boolean deleteTask(TaskInstance taskInst, UserContext me) {
		// Throws through active if the task is not to do. The answer is true when the move to
		// history touched at least one row.
		TaskInstanceModel t = active(taskInst.getId());
		t.setControlState("delete");
		t.setEndTime(new Timestamp(System.currentTimeMillis()));
		Connection conn = DBSql.open();
		try {
			return ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, t) > 0;
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Completes the task and lets the process go on.
	 */
	public List<ProcessExecutionTrack> completeTask(TaskInstance taskInst, UserContext me, boolean isBranch) {
		return completeTask(taskInst, me, isBranch, false);
	}

	/**
	 * Completes the task; with manual the process does not leave the user task (the caller
	 * creates the next tasks).
	 */
	public List<ProcessExecutionTrack> completeTask(TaskInstance taskInst, UserContext me, boolean isBranch, boolean manual) {
		return completeTask(ProcessRuntimeDaoFactory.createProcessInstance().getInstance(taskInst.getProcessInstId()), taskInst, me, isBranch, manual);
	}

	/**
	 * Completes the task of the instance. isBranch: the process leaves the user task by the
	 * conditions of its flows (else by its first flow that holds). An empty list tells that a
	 * listener refused.
	 */
	public List<ProcessExecutionTrack> completeTask(ProcessInstance processInst, TaskInstance taskInst, UserContext me, boolean isBranch, boolean manual) {
		// The task is reloaded as to do. A refusal of TASK_BEFORE_COMPLETE returns an empty list
		// and changes nothing.
		TaskInstanceModel t = active(taskInst.getId());
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, processInst, t, null);
		// isBranch reaches the rest of the run only as a context parameter.
		ctx.setParameter("isBranch", isBranch);
		if (!EventBus.getInstance().handlerInterruptEvent(ctx, "TASK_BEFORE_COMPLETE")) {
			return new ArrayList<ProcessExecutionTrack>();
		}
		// The task is moved to history before events and routing, so later history and sibling
		// queries already treat it as done.
		t.setControlState("complete");
		t.setEndTime(new Timestamp(System.currentTimeMillis()));
		Connection conn = DBSql.open();
		try {
			ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, t);
		} finally {
			DBSql.close(conn);
		}
		// Boundary timers are cancelled only for userTask activities.
		if ("userTask".equals(t.getActivityType())) {
			BPMEngineFactory.getInstance().createIntermediateTimerCatchEventBehavior().unscheduleBoundaryTimers(ctx, t);
		}
		// the opinion drafted on the task becomes its comment
		TaskCommentTempModel draft = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(t.getId());
		// A draft is committed under its own id as the comment id, and the draft is cleared.
		if (draft != null) {
			commitComment(t, me, draft.getActionName(), draft.getMsg(), draft.getId(), true);
		}
		List<TaskInstance> done = new ArrayList<TaskInstance>();
		done.add(t);
		// The completed task is recorded as a track marked [complete] before any routing.
		ctx.trackBehaviorResult(done, "[complete]");
		EventBus.getInstance().handlerExecuteEvent(ctx, "TASK_AFTER_COMPLETE");
		// An ad-hoc task never leaves the node; it can only release its waiting parent.
		if (t.getState() == TaskInstanceExec.STATE_ADHOC) {
			adHocDone(t);
			return ctx.getProcessExecutionTracks();
		}
		// Only states 1 and 4 go on to routing. A CC task in state 2 ends here after its
		// after-event.
		if (t.getState() != 1 && t.getState() != STATE_ADHOC_WAIT) {
			return ctx.getProcessExecutionTracks();
		}
		ProcessNode node = ctx.getProcessDef().findProcessNode(t.getActivityDefId());
		if (!(node instanceof UserTaskModel)) {
			return ctx.getProcessExecutionTracks();
		}
		UserTaskModel userTask = (UserTaskModel) node;
		// When the user task's queue has a next performer, that task is created and the node is
		// not left.
		if (UserTaskBehavior.createNextOfQueue(ctx, userTask, t.getTitle(), t.getPriority()) != null) {
			return ctx.getProcessExecutionTracks();
		}
		List<TaskInstanceModel> others = siblings(t);
		if (!others.isEmpty()) {
			// When getSequential() is 1 and the completion condition is not yet met, the step
			// waits and a [pass] track is recorded.
			if (userTask.getSequential() == 1 && !completionReached(t, others, userTask)) {
				ctx.trackBehaviorResult(null, "[pass]");
				return ctx.getProcessExecutionTracks();
			}
			conn = DBSql.open();
			try {
				// Otherwise the remaining siblings are closed as delete, so this completion ends
				// the step for all of them.
				for (TaskInstanceModel o : others) {
					o.setControlState("delete");
					o.setEndTime(new Timestamp(System.currentTimeMillis()));
					ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, o);
				}
			} finally {
				DBSql.close(conn);
			}
		}
		conn = DBSql.open();
		try {
			// Transition tokens into this user task are closed before the node is left.
			ProcessRuntimeDaoFactory.createTransitionInstance().closeByTarget(conn, processInst.getId(), userTask.getId());
		} finally {
			DBSql.close(conn);
		}
		// An ext1 of the form BACKTO:<task id> sends the process back. New tasks, state 1, are
		// made at that done task's user task for its performer with post, and the normal leave is
		// skipped. An id not found in history throws, after this task is already closed.
		String ext1 = t.getExt1() == null ? "" : t.getExt1();
		if (ext1.startsWith("BACKTO:")) {
			HistoryTaskInstance back = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfHistory(ext1.substring("BACKTO:".length()));
			if (back == null) {
				throw new AWSIllegalArgumentException("BACKTO", "NOTFOUND", ext1);
			}
			UserTaskModel target = UserTaskDefUtil.getModel(back.getProcessDefId(), back.getActivityDefId());
			UserTaskBehavior.createTasks(ctx, target, new com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel(back).toID(), back.getTitle(), back.getPriority(), 1);
			return ctx.getProcessExecutionTracks();
		}
		// With manual the process stays at the user task, and only the tracks so far are returned.
		if (!manual) {
			BehaviorController.getInstance().leave(ctx, userTask);
		}
		return ctx.getProcessExecutionTracks();
	}

	/**
	 * Creates the tasks of a user task for the participants the sender chose, sent from the
	 * task; params may carry the run's parameters.
	 *
	 * @param dispatchId the task they are sent on from, null for the sending task
	 */
	public List<TaskInstance> createUserTaskInstance(ProcessInstance processInst, TaskInstance taskInst, UserContext me, String activityDefId, String participants, String title, int priority, int state, String dispatchId, Map<String, Object> params) {
		// The user task must exist in the instance's definition. recordFlowTo opens the transition
		// tokens from the sending task's node when a path through gateways leads here.
		UserTaskModel userTask = userTask(processInst, activityDefId);
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, processInst, taskInst, params);
		recordFlowTo(ctx, taskInst, userTask);
		List<TaskInstance> created = UserTaskBehavior.createTasks(ctx, userTask, participants, title, priority, state);
		for (TaskInstance t : created) {
			TaskInstanceModel m = (TaskInstanceModel) t;
			// Dispatch id: the given one, else the sending task's id, else empty. null with
			// sending task T1 gives T1, while reactivate passes "" and keeps it empty.
			m.setDispatchId(dispatchId == null ? (taskInst == null ? "" : taskInst.getId()) : dispatchId);
			ProcessRuntimeDaoFactory.createTaskInstance().update(m);
			// Boundary timers are scheduled for each new task after its dispatch id is saved.
			BPMEngineFactory.getInstance().createIntermediateTimerCatchEventBehavior().scheduleBoundaryTimers(ctx, t);
		}
		return created;
	}

	/**
	 * Adds performers to a running user task (maintenance): a task each, like the others.
	 */
	public List<TaskInstance> addUserTaskInstance(ProcessInstance processInst, TaskInstance taskInst, UserContext me, String activityDefId, String participants, String title, int priority, int state, Map<String, Object> params) {
		UserTaskModel userTask = userTask(processInst, activityDefId);
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, processInst, taskInst, params);
		// createTasks works with the given task's parent in place of the task itself, or with
		// none. No dispatch id, flow tokens or timers are set on this path.
		ctx.setTaskInstance(taskInst == null || UtilString.isEmpty(taskInst.getParentTaskInstId()) ? null : getInstance(taskInst.getParentTaskInstId()));
		return UserTaskBehavior.createTasks(ctx, userTask, participants, title, priority, state);
	}

	/**
	 * Removes the tasks to do of a user task for the participants (maintenance).
	 */
	public void subUserTaskInstance(String processInstId, String processDefId, String activityDefId, String participants) {
		List<String> uids = new ArrayList<String>();
		// Participants are separated by whitespace. Each is reduced to its uid, so a user's tasks
		// are removed whatever post they were made for.
		for (String p : participants.trim().split("\\s+")) {
			uids.add(new com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel(p).getUID());
		}
		Connection conn = DBSql.open();
		try {
			for (TaskInstance t : ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(processInstId)) {
				// Every task to do of that activity for those users matches, whatever its state.
				if (activityDefId.equals(t.getActivityDefId()) && processDefId.equals(t.getProcessDefId()) && uids.contains(t.getTarget())) {
					TaskInstanceModel m = (TaskInstanceModel) t;
					m.setControlState("delete");
					m.setEndTime(new Timestamp(System.currentTimeMillis()));
					ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, m);
				}
			}
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Creates a pool task of a user task: claimType 1 department, 2 role, 3 team; the members of
	 * the resource claim it.
	 */
	public TaskInstance createUserClaimTaskInstance(ProcessInstance processInst, TaskInstance taskInst, UserContext me, String activityDefId, int claimType, String claimResourceId, String title) {
		// The claim type picks the prefix put before the resource id; any other type throws. The
		// task gets priority 1 and state 1, and only the first created task is returned, or null.
		String prefix = claimType == UserTaskBehavior.CLAIM_DEPARTMENT ? "DP@" : claimType == UserTaskBehavior.CLAIM_ROLE ? "RP@" : claimType == UserTaskBehavior.CLAIM_TEAM ? "TP@" : null;
		if (prefix == null) {
			throw new AWSIllegalArgumentException("claimType", "ERROR", String.valueOf(claimType));
		}
		List<TaskInstance> list = createUserTaskInstance(processInst, taskInst, me, activityDefId, prefix + claimResourceId, title, 1, 1, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Sends ad-hoc tasks (state 11) of the task to the participants; type 1 countersign, 2 read,
	 * 3 cooperate, other add a performer. With parentWaits the task waits (state 4) until they
	 * are done.
	 */
	public List<TaskInstance> createUserAdHocTaskInstance(ProcessInstance processInst, TaskInstance taskInst, UserContext me, String participants, int type, String title, boolean parentWaits) {
		// Types other than 1 to 3 share the last prefix. Ad-hoc tasks take the parent's activity
		// and priority, and the parent's id as dispatch id, which adHocDone uses to find the
		// parent again.
		String prefix = type == 1 ? "(会签)" : type == 2 ? "(阅办)" : type == 3 ? "(协同)" : "(加签)";
		List<TaskInstance> created = createUserTaskInstance(processInst, taskInst, me, taskInst.getActivityDefId(), participants, prefix + (title == null ? taskInst.getTitle() : title), taskInst.getPriority(), TaskInstanceExec.STATE_ADHOC, taskInst.getId(), null);
		// The parent is set to wait only when at least one task was created.
		if (parentWaits && !created.isEmpty()) {
			TaskInstanceModel parent = active(taskInst.getId());
			parent.setState(STATE_ADHOC_WAIT);
			ProcessRuntimeDaoFactory.createTaskInstance().update(parent);
		}
		return created;
	}

	/**
	 * Sends CC (read) tasks (state 2) of the task to the participants; without includeSelf the
	 * sender is left out.
	 */
	public List<TaskInstance> createUserCCTaskInstance(ProcessInstance processInst, TaskInstance taskInst, UserContext owner, String participants, String title, boolean includeSelf) {
		// Rebuilds a space-separated list, skipping empty entries and, unless includeSelf, the
		// sender: "a b me" sent by me gives "a b". With no one left, nothing is created.
		StringBuilder p = new StringBuilder();
		for (String s : participants.trim().split("\\s+")) {
			if (s.length() > 0 && (includeSelf || !new com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel(s).getUID().equals(owner.getUID()))) {
				p.append(p.length() > 0 ? " " : "").append(s);
			}
		}
		if (p.length() == 0) {
			return new ArrayList<TaskInstance>();
		}
		return createUserTaskInstance(processInst, taskInst, owner, taskInst.getActivityDefId(), p.toString(), title == null ? taskInst.getTitle() : title, taskInst.getPriority(), STATE_CC, taskInst.getId(), null);
	}

	/**
	 * Transfers the task to another user; the former target is kept as delegate user and the
	 * opinion is recorded as a "转办" comment.
	 */
	public TaskInstance delegateTask(TaskInstance taskInst, UserContext me, String participant, String opinion, String commentId) {
		TaskInstanceModel t = active(taskInst.getId());
		com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel p = new com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel(participant);
		// An invalid participant throws before the task is changed.
		if (!p.isValid()) {
			throw new AWSIllegalArgumentException("participant", "NOTFOUND", participant);
		}
		t.setDelegateUser(t.getTarget());
		t.setTarget(p.getUID());
		t.setTargetDepartmentId(p.getDepartmentId());
		t.setTargetRoleId(p.getRoleId());
		DepartmentModel dept = DepartmentCache.getModel(p.getDepartmentId());
		t.setTargetCompanyId(dept == null ? "" : dept.getCompanyId());
		// The read time is cleared, so tagReadTime records the new target's first read.
		t.setReadTime(null);
		ProcessRuntimeDaoFactory.createTaskInstance().update(t);
		commitComment(t, me, "转办", opinion == null ? "" : opinion, commentId, true);
		return t;
	}

	/**
	 * Records a comment of the user on the task; with clearDraft the task's draft comment is
	 * removed.
	 */
	public TaskCommentModel commitComment(TaskInstance taskInst, UserContext me, String actionName, String msg, boolean clearDraft) {
		return commitComment(taskInst, me, actionName, msg, null, clearDraft);
	}

	/**
	 * The same with the comment's id (null for a new one).
	 */
	public TaskCommentModel commitComment(TaskInstance taskInst, UserContext me, String actionName, String msg, String commentId, boolean clearDraft) {
		// Null action and message become empty. The activity name is empty when the activity is
		// not a user task of the definition.
		TaskCommentModel c = new TaskCommentModel();
		c.setId(commentId == null ? "" : commentId);
		c.setProcessDefId(taskInst.getProcessDefId());
		c.setProcessInstId(taskInst.getProcessInstId());
		c.setTaskInstId(taskInst.getId());
		c.setActivityDefId(taskInst.getActivityDefId());
		UserTaskModel userTask = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
		c.setActivityName(userTask == null ? "" : userTask.getName());
		c.setActionName(actionName == null ? "" : actionName);
		c.setMsg(msg == null ? "" : msg);
		// me is read without a null check, so a null user fails here.
		c.setCreateUser(me.getUID());
		DepartmentModel dept = me.getDepartmentModel();
		c.setDepartmentName(dept == null ? "" : dept.getName());
		UserModel user = UserCache.getModel(me.getUID());
		c.setPositionName(user == null || user.getPositionName() == null ? "" : user.getPositionName());
		ProcessRuntimeDaoFactory.createTaskComment().insert(c);
		// The comment is stored before the draft is removed.
		if (clearDraft) {
			ProcessRuntimeDaoFactory.createTaskCommentTemp().removeByTask(taskInst.getId());
		}
		return c;
	}

	/**
	 * The task the current one would go back to: the user task done before it, or null.
	 */
	public TaskInstance getJumpBackTask(TaskInstance taskInst) {
		return ProcessRuntimeDaoFactory.createTaskInstance().findUserTaskByPrePath(taskInst);
	}

	/**
	 * The performers the route rule of a user task gives for the next step of the task.
	 */
	public String getParticipants(UserContext me, ProcessInstance processInst, TaskInstance taskInst, String activityDefId) {
		return getParticipantsOfPerformer(me, processInst, taskInst, userTask(processInst, activityDefId));
	}

	public String getParticipantsOfPerformer(UserContext me, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTask) {
		// The instance is put into the user task's route object, and isSupportMap defaults to TRUE
		// when absent. The performer object chosen for the user task then computes the list.
		JSONObject route = userTask.getRouteJSONObject();
		route.put("processInst", processInst);
		if (!route.containsKey("isSupportMap")) {
			route.put("isSupportMap", Boolean.TRUE);
		}
		String p = HumanPerformerManager.getHumanPerformerObject(userTask).getHumanPerformer(me, processInst, taskInst, userTask, route);
		// A null result becomes empty; any other result is trimmed.
		return p == null ? "" : p.trim();
	}

	/**
	 * Closes the task as cancelled; the reason is recorded as a comment of the user.
	 */
	public void cancelTask(TaskInstance taskInst, UserContext me, String reason) {
		TaskInstanceModel t = active(taskInst.getId());
		t.setControlState("cancel");
		t.setEndTime(new Timestamp(System.currentTimeMillis()));
		Connection conn = DBSql.open();
		try {
			ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, t);
		} finally {
			DBSql.close(conn);
		}
		// With no user the task is closed without a comment.
		if (me != null) {
			commitComment(t, me, "取消", reason == null ? "" : reason, false);
		}
	}

	/**
	 * Suspends a task to do; false when it is not active.
	 */
	public boolean suspend(TaskInstance taskInst) {
		return setRunState(taskInst, "active", "suspend", "TASK_SUSPEND");
	}

	/**
	 * Resumes a suspended task; false when it is not suspended.
	 */
	public boolean resume(TaskInstance taskInst) {
		return setRunState(taskInst, "suspend", "active", "TASK_RESUME");
	}

	private boolean setRunState(TaskInstance taskInst, String from, String to, String eventName) {
		TaskInstance found = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskInst.getId());
		// The stored task state is compared, not the caller's. The event context below carries no
		// user.
		if (found == null || !from.equals(found.getControlState())) {
			return false;
		}
		TaskInstanceModel t = (TaskInstanceModel) found;
		t.setControlState(to);
		ProcessRuntimeDaoFactory.createTaskInstance().update(t);
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(null, ProcessRuntimeDaoFactory.createProcessInstance().getInstance(t.getProcessInstId()), t, null);
		EventBus.getInstance().handlerExecuteEvent(ctx, eventName);
		return true;
	}

	/**
	 * Takes back a done task while the tasks sent from it are unread: they are removed and the
	 * user gets the task again. The reason is recorded as a comment.
	 */
	public TaskInstance undoTask(String taskInstId, UserContext me, String reason) {
		// isUndoTask runs first, so past this point the task is completed and its sent tasks are
		// unread; the before-event can still throw.
		if (!isUndoTask(taskInstId)) {
			throw new AWSForbiddenException("任务不能收回");
		}
		HistoryTaskInstance h = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfHistory(taskInstId);
		ProcessInstance pi = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(h.getProcessInstId());
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, pi, h, null);
		if (!EventBus.getInstance().handlerInterruptEvent(ctx, "TASK_BEFORE_UNDO")) {
			throw new AWSForbiddenException("任务收回被事件阻止");
		}
		Connection conn = DBSql.open();
		try {
			// Each task sent from it is closed as delete, and transition tokens into its activity
			// are closed, all on one connection.
			for (TaskInstance t : ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(pi.getId())) {
				if (taskInstId.equals(t.getParentTaskInstId())) {
					TaskInstanceModel m = (TaskInstanceModel) t;
					m.setControlState("delete");
					m.setEndTime(new Timestamp(System.currentTimeMillis()));
					ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, m);
					ProcessRuntimeDaoFactory.createTransitionInstance().closeByTarget(conn, pi.getId(), m.getActivityDefId());
				}
			}
		} finally {
			DBSql.close(conn);
		}
		// A new task to do is built from the history record instead of moving it back: the same
		// step fields, state 1, active, undo flag on. Read time, dispatch id and ext fields are
		// not set.
		TaskInstanceModel again = new TaskInstanceModel();
		again.setTitle(h.getTitle());
		again.setProcessDefId(h.getProcessDefId());
		again.setProcessDefVerId(h.getProcessDefVerId());
		again.setProcessInstId(h.getProcessInstId());
		again.setProcessGroupId(ctx.getProcessInstance().getProcessGroupId());
		again.setActivityDefId(h.getActivityDefId());
		again.setActivityType(h.getActivityType());
		again.setParentTaskInstId(h.getParentTaskInstId());
		again.setOwner(h.getOwner());
		again.setTarget(h.getTarget());
		again.setTargetCompanyId(h.getTargetCompanyId());
		again.setTargetDepartmentId(h.getTargetDepartmentId());
		again.setTargetRoleId(h.getTargetRoleId());
		again.setPriority(h.getPriority());
		again.setState(1);
		again.setControlState("active");
		again.setUndo(true);
		ProcessRuntimeDaoFactory.createTaskInstance().insert(again);
		// The comment goes on the new task, and the context is switched to it before
		// TASK_AFTER_UNDO.
		commitComment(again, me, "收回", reason == null ? "" : reason, false);
		ctx.setTaskInstance(again);
		EventBus.getInstance().handlerExecuteEvent(ctx, "TASK_AFTER_UNDO");
		return again;
	}

	/**
	 * The nodes the process may go to when the task is completed now: the targets of the flows
	 * whose conditions hold, through the gateways in between.
	 */
	public List<SimulationPath> simulationNextPath(UserContext me, ProcessInstance processInst, TaskInstance taskInst) {
		// Reads only; nothing is written. An activity not found in the definition gives an empty
		// list.
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, processInst, taskInst, null);
		List<SimulationPath> paths = new ArrayList<SimulationPath>();
		ProcessNode node = ctx.getProcessDef().findProcessNode(taskInst.getActivityDefId());
		if (node != null) {
			collectPaths(ctx, node, paths, new java.util.HashSet<String>());
		}
		return paths;
	}

	private void collectPaths(TaskBehaviorContext ctx, ProcessNode node, List<SimulationPath> paths, java.util.Set<String> seen) {
		// selectOutgoing gives the flows that hold. Gateways are walked through and other targets
		// added. seen stops loops, and a node reached by two flows is listed once.
		for (com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel seq : BehaviorController.getInstance().selectOutgoing(ctx, node)) {
			ProcessNode target = seq.getTarget();
			if (target == null || !seen.add(target.getId())) {
				continue;
			}
			if (target instanceof com.evvalio.bpms.bpmn.engine.model.def.GatewayModel) {
				collectPaths(ctx, target, paths, seen);
			} else {
				paths.add(new SimulationPath(target.getId(), target.getProcessElemenetType()));
			}
		}
	}

	private UserTaskModel userTask(ProcessInstance processInst, String activityDefId) {
		UserTaskModel userTask = UserTaskDefUtil.getModel(processInst.getProcessDefId(), activityDefId);
		if (userTask == null) {
			throw new AWSIllegalArgumentException("activityDefId", "NOTFOUND", activityDefId);
		}
		return userTask;
	}

	/**
	 * Records the flows from the task's activity to the user task when they lead there, directly
	 * or through gateways.
	 */
	private void recordFlowTo(TaskBehaviorContext ctx, TaskInstance taskInst, UserTaskModel target) {
		// No sending task, no definition, or the same node records nothing.
		if (taskInst == null || ctx.getProcessDef() == null) {
			return;
		}
		ProcessNode from = ctx.getProcessDef().findProcessNode(taskInst.getActivityDefId());
		if (from == null || from == target) {
			return;
		}
		List<com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel> path = new ArrayList<com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel>();
		if (pathTo(from, target, path, new java.util.HashSet<String>())) {
			for (com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel seq : path) {
				BPMEngineFactory.getInstance().createSequenceFlowBehavior().openTransitionToken(ctx, seq);
			}
		}
	}

	/**
	 * Puts into path, in their order, the flows that lead from the node to the target through
	 * gateways only; false when none do.
	 */
	private boolean pathTo(ProcessNode node, ProcessNode target, List<com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel> path, java.util.Set<String> seen) {
		// Depth-first over outgoing flows in order, entering each gateway once. The first flow
		// that reaches the target, directly or through gateways, is taken. Flows are prepended
		// while unwinding, so A to G1 to B gives [A to G1, G1 to B].
		for (com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel seq : node.getOutgoing()) {
			ProcessNode next = seq.getTarget();
			if (next == target || (next instanceof com.evvalio.bpms.bpmn.engine.model.def.GatewayModel && seen.add(next.getId()) && pathTo(next, target, path, seen))) {
				path.add(0, seq);
				return true;
			}
		}
		return false;
	}

	private boolean completionReached(TaskInstance done, List<TaskInstanceModel> others, UserTaskModel userTask) {
		// A condition of 0 or less is never reached.
		double condition = userTask.getCompletionCondition();
		if (condition <= 0) {
			return false;
		}
		int completed = 0;
		for (HistoryTaskInstance h : ProcessRuntimeDaoFactory.createTaskInstance().getHistoryTasksByProcess(done.getProcessInstId())) {
			// Counts completed history tasks of the same activity and parent, the task just
			// completed included. String.valueOf makes two null parents equal.
			if (h.getActivityDefId().equals(done.getActivityDefId()) && String.valueOf(h.getParentTaskInstId()).equals(String.valueOf(done.getParentTaskInstId())) && "complete".equals(h.getControlState())) {
				completed++;
			}
		}
		// Values above 1 are percents, others fractions. With 50, 1 completed and 3 others:
		// ceil(0.5 × 4) = 2, so 1 < 2 and the step waits. With 2 completed and 2 others, 2 ≥ 2 and
		// it is reached.
		double fraction = condition > 1 ? condition / 100d : condition;
		return completed >= Math.ceil(fraction * (completed + others.size()));
	}

	private void adHocDone(TaskInstanceModel adHoc) {
		// Without a dispatch id there is no parent to release.
		if (UtilString.isEmpty(adHoc.getDispatchId())) {
			return;
		}
		// While any ad-hoc task of the parent is still to do, the parent keeps waiting.
		if (ProcessRuntimeDaoFactory.createTaskInstance().getCountOfActiveAdHocTaskByParentTask(adHoc.getDispatchId()) > 0) {
			return;
		}
		TaskInstanceModel parent = (TaskInstanceModel) ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(adHoc.getDispatchId());
		// Only a parent still in the waiting state goes back to state 1.
		if (parent != null && parent.getState() == STATE_ADHOC_WAIT) {
			parent.setState(1);
			ProcessRuntimeDaoFactory.createTaskInstance().update(parent);
		}
	}

	/**
	 * The other tasks to do of the same step (activity and sending task) with state 1.
	 */
	private List<TaskInstanceModel> siblings(TaskInstance taskInst) {
		List<TaskInstanceModel> list = new ArrayList<TaskInstanceModel>();
		for (TaskInstance t : ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(taskInst.getProcessInstId())) {
			// Only state-1 tasks count, so CC, ad-hoc and waiting tasks are never siblings.
			// String.valueOf makes two null parents compare equal.
			if (!t.getId().equals(taskInst.getId()) && t.getActivityDefId().equals(taskInst.getActivityDefId()) && t.getState() == 1 && String.valueOf(t.getParentTaskInstId()).equals(String.valueOf(taskInst.getParentTaskInstId()))) {
				list.add((TaskInstanceModel) t);
			}
		}
		return list;
	}

	private TaskInstanceModel active(String taskInstId) {
		// Every mutating operation here uses this lookup, so a task already done or unknown throws
		// instead of being changed.
		TaskInstance t = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskInstId);
		if (t == null) {
			throw new AWSForbiddenException("任务已经办理或不存在");
		}
		return (TaskInstanceModel) t;
	}
}
