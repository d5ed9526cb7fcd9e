/*
 * Drives the life of process instances. Each operation loads or builds a ProcessInstanceModel and
 * wraps it with the acting user in a TaskBehaviorContext from BehaviorController. It asks EventBus
 * whether the before-event lets it go on, changes the instance and its tasks through DAOs from
 * ProcessRuntimeDaoFactory, then fires the after-event on the same context. Starting, terminating
 * and closing tasks are handed to the process behavior from BPMEngineFactory, and restart and
 * reactivate reuse start and TaskAPIManager. The class keeps no state of its own.
 */
package com.evvalio.bpms.bpmn.engine;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.BPMEngineFactory;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.ProcessInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.api.ProcessExecuteQuery;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程实例的引擎接口：创建、启动、终止、删除及查询
 */
public final class ProcessAPIManager {

	/**
	 * The one shared instance; it holds no fields, so concurrent callers share nothing through it.
	 */
	private static final ProcessAPIManager INSTANCE = new ProcessAPIManager();

	private ProcessAPIManager() {
	}

	public static ProcessAPIManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The process instance with this id, or null.
	 */
	public ProcessInstance getInstance(String processInstId) {
		// A new DAO reads the instance on every call; nothing is cached in this class.
		return ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
	}

	/**
	 * Creates a process instance of the definition, not started yet.
	 *
	 * @param processInstId the id to give it, null for a new one
	 * @param uid the creator
	 * @param departmentId the department the creator acts in, null for his own
	 * @param roleId the role the creator acts in, null for his own
	 * @param vars process variables to set, may be null
	 * @param parentTaskInst the call activity task the instance runs for, null for a main
	 *            process
	 */
	public ProcessInstance createProcessInstance(String processDefId, String processInstId, String uid, String departmentId, String roleId, String title, Map<String, Object> vars, TaskInstance parentTaskInst) {
		// Definition and user are checked before anything is built. A missing or closed one
		// throws, so a returned instance is never null.
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		if (pd == null) {
			throw new AWSIllegalArgumentException("processDefId", "NOTFOUND", processDefId);
		}
		if (pd.isClosed()) {
			throw new AWSForbiddenException("流程[" + pd.getName() + "]已停用");
		}
		UserModel user = UserCache.getModel(uid);
		if (user == null || user.isClosed()) {
			throw new AWSIllegalArgumentException("uid", "NOTFOUND", uid);
		}
		ProcessInstanceModel pi = new ProcessInstanceModel();
		// A null id is stored as an empty string, so the model never holds null here.
		pi.setId(processInstId == null ? "" : processInstId);
		// An empty title falls back to the definition name: a definition named "Leave" with title
		// "" gives the title "Leave".
		pi.setTitle(UtilString.isEmpty(title) ? pd.getName() : title);
		pi.setProcessDefId(processDefId);
		pi.setProcessGroupId(pd.getProcessGroupId());
		pi.setCreateUser(uid);
		// Department and role fall back to the user's own when empty. The company is then taken
		// from that department, or is empty when the department is not in the cache.
		pi.setCreateUserDeptId(UtilString.isEmpty(departmentId) ? user.getDepartmentId() : departmentId);
		pi.setCreateUserRoleId(UtilString.isEmpty(roleId) ? user.getRoleId() : roleId);
		com.evvalio.bpms.org.model.DepartmentModel dept = com.evvalio.bpms.org.cache.DepartmentCache.getModel(pi.getCreateUserDeptId());
		pi.setCreateUserOrgId(dept == null ? "" : dept.getCompanyId());
		pi.setCreateTime(new Timestamp(System.currentTimeMillis()));
		// Security layer and the IOBD, IOR, IOS and IOC values are taken from the definition at
		// creation time.
		pi.setSecurityLayer(pd.getInitSecurityLayer());
		pi.setIOBD(pd.getIOBD());
		pi.setIOR(pd.getIOR());
		pi.setIOS(pd.getIOS());
		pi.setIOC(pd.getIOC());
		// The new instance is active but has no start time; start or createBOProcessInstance sets
		// that later.
		pi.setControlState("active");
		// Only for a call activity are the parent instance and task linked, the profile id set to
		// the parent task's activity, and the sub instance type set to 1.
		if (parentTaskInst != null) {
			pi.setParentProcessInstId(parentTaskInst.getProcessInstId());
			pi.setParentTaskInstId(parentTaskInst.getId());
			pi.setProcessProfileId(parentTaskInst.getActivityDefId());
			pi.setSubInstType(1);
		}
		// The context is built on the unsaved model, so PROCESS_BEFORE_CREATE sees it before
		// insert. A refusal throws and nothing is written.
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(UserContext.fromUID(uid), pi, null, null);
		if (!EventBus.getInstance().handlerInterruptEvent(ctx, "PROCESS_BEFORE_CREATE")) {
			throw new AWSForbiddenException("流程创建被事件阻止");
		}
		// Variables are set after the insert, one by one, and before PROCESS_AFTER_CREATE, so
		// listeners of that event find them.
		ProcessRuntimeDaoFactory.createProcessInstance().insert(pi);
		if (vars != null) {
			for (Map.Entry<String, Object> v : vars.entrySet()) {
				ProcessVariableInstance.getInstance().setVariable(pi, v.getKey(), v.getValue());
			}
		}
		EventBus.getInstance().handlerExecuteEvent(ctx, "PROCESS_AFTER_CREATE");
		return pi;
	}

	/**
	 * Creates a process instance of the definition for the user in his own post.
	 */
	public ProcessInstance createProcessInstance(String processDefId, String uid, String title) {
		return createProcessInstance(processDefId, null, uid, null, null, title, null, null);
	}

	/**
	 * Creates a process instance of the definition for the user in a post, with variables.
	 */
	public ProcessInstance createProcessInstance(String processDefId, String uid, String departmentId, String roleId, String title, Map<String, Object> vars) {
		return createProcessInstance(processDefId, null, uid, departmentId, roleId, title, vars, null);
	}

	/**
	 * Creates the instance of a business object (data window) process: it holds the data of
	 * one record and has no tasks; it counts as started at once.
	 */
	public ProcessInstance createBOProcessInstance(String processDefId, String uid, String title) {
		// Runs the full create, events included. It then clears the process flag and sets the
		// start time to the create time in a second update.
		ProcessInstanceModel pi = (ProcessInstanceModel) createProcessInstance(processDefId, null, uid, null, null, title, null, null);
		pi.setProcess(false);
		pi.setStartTime(pi.getCreateTime());
		ProcessRuntimeDaoFactory.createProcessInstance().update(pi);
		return pi;
	}

	/**
	 * Starts the instance as its creator; the query gives the tracks of the run.
	 */
	public ProcessExecuteQuery start(ProcessInstance processInst, String startEventId) {
		// Runs as the creator (null user). The tracks are computed now; fetch only hands back the
		// same list.
		final List<ProcessExecutionTrack> tracks = start(processInst, startEventId, null);
		return new ProcessExecuteQuery() {
			public List<ProcessExecutionTrack> fetch() {
				return tracks;
			}
		};
	}

	/**
	 * Suspends a running instance: its tasks wait until it is resumed. False when it is not
	 * running.
	 */
	public boolean suspend(ProcessInstance processInst) {
		return setRunState(processInst, "active", "suspend", "PROCESS_SUSPEND");
	}

	/**
	 * Resumes a suspended instance. False when it is not suspended.
	 */
	public boolean resume(ProcessInstance processInst) {
		return setRunState(processInst, "suspend", "active", "PROCESS_RESUME");
	}

	/**
	 * Reloads by id so the check uses the stored state, not the caller's object. A missing or
	 * ended instance, or one not in from, gives false with no change.
	 */
	private boolean setRunState(ProcessInstance processInst, String from, String to, String eventName) {
		ProcessInstanceModel pi = (ProcessInstanceModel) getInstance(processInst.getId());
		if (pi == null || pi.isEnd() || !from.equals(pi.getControlState())) {
			return false;
		}
		pi.setControlState(to);
		ProcessRuntimeDaoFactory.createProcessInstance().update(pi);
		// Only tasks whose own state equals from are switched. A task suspended on its own stays
		// suspended when the process is suspended, and resume then makes every suspended task
		// active, that one included.
		for (TaskInstance t : ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(pi.getId())) {
			com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel m = (com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel) t;
			if (from.equals(m.getControlState())) {
				m.setControlState(to);
				ProcessRuntimeDaoFactory.createTaskInstance().update(m);
			}
		}
		// The event context carries no user.
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(null, pi, null, null);
		EventBus.getInstance().handlerExecuteEvent(ctx, eventName);
		return true;
	}

	/**
	 * Cancels the instance (its creator withdraws it): its tasks are closed and it ends as
	 * "cancel".
	 */
	public void cancel(ProcessInstance processInst, UserContext me) {
		// The before-event can stop the cancel with an exception before any task is touched.
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, processInst, null, null);
		if (!EventBus.getInstance().handlerInterruptEvent(ctx, "PROCESS_BEFORE_CANCEL")) {
			throw new AWSForbiddenException("流程取消被事件阻止");
		}
		com.evvalio.bpms.bpmn.engine.core.behavior.ProcessBehavior behavior = BPMEngineFactory.getInstance().createProcessBehavior();
		// Tasks are closed with the cancel state first. The instance then gets its end time and
		// cancel state in one update.
		behavior.closeActiveTasks(ctx, "cancel");
		ProcessInstanceModel pi = (ProcessInstanceModel) ctx.getProcessInstance();
		pi.setEndTime(new Timestamp(System.currentTimeMillis()));
		pi.setControlState("cancel");
		ProcessRuntimeDaoFactory.createProcessInstance().update(pi);
		EventBus.getInstance().handlerExecuteEvent(ctx, "PROCESS_AFTER_CANCEL");
	}

	/**
	 * Runs the instance again from its start: its tasks to do are closed, it is started anew;
	 * the reason is recorded as a comment. Answers the first user task created, or null.
	 */
	public TaskInstance restart(ProcessInstance processInst, String reason) {
		// Reloads by id and acts as the creator; a missing instance fails at getCreateUser.
		ProcessInstanceModel pi = (ProcessInstanceModel) getInstance(processInst.getId());
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(UserContext.fromUID(pi.getCreateUser()), pi, null, null);
		if (!EventBus.getInstance().handlerInterruptEvent(ctx, "PROCESS_BEFORE_RESTART")) {
			throw new AWSForbiddenException("流程重启被事件阻止");
		}
		// The tasks to do are closed as delete. Start and end times are then cleared and the state
		// set back to active before start runs again.
		BPMEngineFactory.getInstance().createProcessBehavior().closeActiveTasks(ctx, "delete");
		pi.setStartTime(null);
		pi.setEndTime(null);
		pi.setControlState("active");
		ProcessRuntimeDaoFactory.createProcessInstance().update(pi);
		TaskInstance first = null;
		// Starts at the stored start activity. The first userTask object across the tracks, in
		// track order, is kept as the answer.
		for (ProcessExecutionTrack track : start(pi, pi.getStartActivityId(), ctx.getUserContext())) {
			for (Object o : track.getObjectList()) {
				if (first == null && o instanceof TaskInstance && "userTask".equals(((TaskInstance) o).getActivityType())) {
					first = (TaskInstance) o;
				}
			}
		}
		// The reason becomes a comment only when a user task was created and the reason is not
		// empty.
		if (first != null && !UtilString.isEmpty(reason)) {
			TaskAPIManager.getInstance().commitComment(first, ctx.getUserContext(), "重启", reason, false);
		}
		EventBus.getInstance().handlerExecuteEvent(ctx, "PROCESS_AFTER_RESTART");
		return first;
	}

	/**
	 * Brings an ended instance back to life at a user task, with a task for the target user;
	 * isClearHistory removes the done tasks first. The reason is recorded as a comment.
	 */
	public TaskInstance reactivate(ProcessInstance processInst, String activityDefId, boolean isClearHistory, String uid, String targetUid, String reason) {
		ProcessInstanceModel pi = (ProcessInstanceModel) getInstance(processInst.getId());
		UserContext me = UserContext.fromUID(uid);
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, pi, null, null);
		if (!EventBus.getInstance().handlerInterruptEvent(ctx, "PROCESS_BEFORE_REACTIVATE")) {
			throw new AWSForbiddenException("流程复活被事件阻止");
		}
		// The task is made with priority 1 and state 1, an empty dispatch id and no sending task,
		// so no flow tokens are recorded for it.
		List<TaskInstance> created = TaskAPIManager.getInstance().createUserTaskInstance(pi, null, me, activityDefId, targetUid, pi.getTitle(), 1, 1, "", null);
		if (isClearHistory) {
			// The delete of the instance's done tasks runs after the new task is created.
			DBSql.update("DELETE FROM WFH_TASK WHERE PROCESSINSTID=?", new Object[] { pi.getId() });
		}
		// Only the end time is cleared; the original start time stays.
		pi.setEndTime(null);
		pi.setControlState("active");
		ProcessRuntimeDaoFactory.createProcessInstance().update(pi);
		TaskInstance first = created.isEmpty() ? null : created.get(0);
		if (first != null && !UtilString.isEmpty(reason)) {
			TaskAPIManager.getInstance().commitComment(first, me, "复活", reason, false);
		}
		EventBus.getInstance().handlerExecuteEvent(ctx, "PROCESS_AFTER_REACTIVATE");
		return first;
	}

	/**
	 * Sends the performers of the instance's tasks to do a reminder mail.
	 */
	public void remindMail(UserContext me, ProcessInstance processInst) {
		com.evvalio.bpms.commons.mail.TempleteMailHelper.getInstance().taskRemind(me, processInst);
	}

	/**
	 * Starts the instance from a start event (null for its default one) and runs it to its
	 * first waiting nodes; the tracks tell what was created.
	 */
	public List<ProcessExecutionTrack> start(ProcessInstance processInst, String startEventId, UserContext me) {
		// Without a user the creator acts. The tracks are read from the context after the behavior
		// returns.
		UserContext user = me != null ? me : UserContext.fromUID(processInst.getCreateUser());
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(user, processInst, null, null);
		BPMEngineFactory.getInstance().createProcessBehavior().start(ctx, startEventId);
		return ctx.getProcessExecutionTracks();
	}

	/**
	 * Ends the instance at once; its tasks to do are closed. The reason, when given, is kept in
	 * the closed tasks' task info.
	 */
	public void terminate(ProcessInstance processInst, UserContext me, String reason) {
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, processInst, null, null);
		// The reason is set as a context parameter only when it is not empty.
		if (!UtilString.isEmpty(reason)) {
			ctx.setParameter("reason", reason);
		}
		BPMEngineFactory.getInstance().createProcessBehavior().terminate(ctx);
	}

	/**
	 * Removes the instance with its tasks, comments, flows and variables; false when a listener
	 * refuses.
	 */
	public boolean delete(ProcessInstance processInst, UserContext me) {
		TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, processInst, null, null);
		// A refusing listener gives false here, where create, cancel and restart throw instead.
		if (!EventBus.getInstance().handlerInterruptEvent(ctx, "PROCESS_BEFORE_DELETE")) {
			return false;
		}
		// All deletes share one connection, tasks first and the instance row last, and the
		// connection is closed in finally. An exception skips PROCESS_AFTER_DELETE.
		Connection conn = DBSql.open();
		try {
			ProcessRuntimeDaoFactory.createTaskInstance().removeTaskByProcessInstance(conn, processInst.getId());
			DBSql.update(conn, "DELETE FROM WFC_COMMENT WHERE PROCESSINSTID=?", new Object[] { processInst.getId() });
			DBSql.update(conn, "DELETE FROM WFC_COMMENT_TEMP WHERE PROCESSINSTID=?", new Object[] { processInst.getId() });
			DBSql.update(conn, "DELETE FROM WFC_TASK_MID WHERE PROCESSINSTID=?", new Object[] { processInst.getId() });
			DBSql.update(conn, "DELETE FROM WFC_TRANSITION WHERE PROCESSINSTID=?", new Object[] { processInst.getId() });
			DBSql.update(conn, "DELETE FROM WFC_VARIABLE WHERE PROCESSINSTID=?", new Object[] { processInst.getId() });
			ProcessRuntimeDaoFactory.createProcessInstance().delete(conn, processInst.getId());
		} finally {
			DBSql.close(conn);
		}
		EventBus.getInstance().handlerExecuteEvent(ctx, "PROCESS_AFTER_DELETE");
		return true;
	}

	/**
	 * The comments of the instance, oldest first.
	 */
	public List<TaskCommentModel> getComments(String processInstId) {
		return getComments(getInstance(processInstId));
	}

	public List<TaskCommentModel> getComments(ProcessInstance processInst) {
		return ProcessRuntimeDaoFactory.createTaskComment().getListByProcess(processInst);
	}

	/**
	 * Who did the activity before in the instance: the targets of its done tasks, each once,
	 * in the order they did it.
	 *
	 * @param onlyCompleted leave out tasks that were not completed (taken back, deleted)
	 * @param withPost write a user who acted in another post as "uid&lt;department|role&gt;"
	 */
	public List<String> getHistoryParticipants(String processInstId, String processDefId, String activityDefId, boolean onlyCompleted, boolean withPost) {
		// The LinkedHashSet keeps first-seen order and drops repeats: targets a, b, a give [a, b].
		Set<String> list = new LinkedHashSet<String>();
		for (HistoryTaskInstance t : ProcessRuntimeDaoFactory.createTaskInstance().getHistoryTasksByProcess(processInstId)) {
			// Tasks of other activities or definitions, and tasks without a target, are skipped.
			if (!activityDefId.equals(t.getActivityDefId()) || !processDefId.equals(t.getProcessDefId()) || UtilString.isEmpty(t.getTarget())) {
				continue;
			}
			if (onlyCompleted && !"complete".equals(t.getControlState())) {
				continue;
			}
			// With withPost the id comes from HumanPerformerUserModel.toID, so a user who acted in
			// two posts can appear twice.
			list.add(withPost ? new com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel(t).toID() : t.getTarget());
		}
		return new ArrayList<String>(list);
	}
}
