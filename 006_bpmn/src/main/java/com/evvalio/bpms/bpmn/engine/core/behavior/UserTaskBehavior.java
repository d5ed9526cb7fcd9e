/*
 * Creates the task rows of a user task and hands them to the rest of the engine.
 * createTasksByRoute only works out the participant string and passes it to createTasks.
 * createTasks either inserts one unassigned pool task for a claim prefix, or resolves the ids to
 * performers and inserts a task for each, queueing all but the first in the task MID store when
 * the task is sequential. createNextOfQueue later turns a queued row into a task. newTask fills
 * the fields every task shares, and setTarget with mapRoute fills the performer and its
 * organisation.
 */
package com.evvalio.bpms.bpmn.engine.core.behavior;

import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskMIDModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerHelper;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.commons.performer.HumanPerformerManager;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 人工任务行为：按参与者创建任务
 *
 * A user task gets one task for each performer. Its sequential setting decides how they work:
 * 0 one after another (the others wait in WFC_TASK_MID for their turn), 1 all at once until the
 * completion condition is met, other values all at once and the first who completes closes the
 * others. A claim performer ("RP@role", "DP@department", "TP@team") gives one task in the pool
 * that its members claim.
 */
public class UserTaskBehavior {

	/** claim types of a pool task */
	public static final int CLAIM_DEPARTMENT = 1;
	public static final int CLAIM_ROLE = 2;
	public static final int CLAIM_TEAM = 3;

	/**
	 * Prefix of a per-user process variable: the suffix is the sending user's UID, and the value
	 * is the JSON array of participant ids that createTasks last saw from that user.
	 * getParticipantSessionVar reads it back.
	 */
	private static final String SESSION_VAR = "$participants:";

	/**
	 * Creates the tasks of a user task the engine reached by itself: for the performers the run
	 * passed ("participants" parameter), else for the creator of the instance when it is
	 * starting, else for those the task's route rule gives.
	 */
	public static List<TaskInstance> createTasksByRoute(TaskBehaviorContext ctx, UserTaskModel userTask) {
		ProcessInstance pi = ctx.getProcessInstance();
		// An explicit participants parameter wins; the instance creator and the route rule are
		// only consulted when it is null or empty.
		String participants = (String) ctx.getParameter("participants");
		if (UtilString.isEmpty(participants)) {
			if (ctx.getTaskInstance() == null) {
				participants = pi.getCreateUser();
			} else {
				// The route settings handed to the performer resolver get the instance added, and
				// isSupportMap is set to true only when the definition left it out, so an explicit
				// false is kept.
				JSONObject route = userTask.getRouteJSONObject();
				route.put("processInst", pi);
				if (!route.containsKey("isSupportMap")) {
					route.put("isSupportMap", Boolean.TRUE);
				}
				participants = HumanPerformerManager.getHumanPerformerObject(userTask).getHumanPerformer(ctx.getUserContext(), pi, ctx.getTaskInstance(), userTask, route);
			}
		}
		if (UtilString.isEmpty(participants)) {
			throw new AWSForbiddenException("节点[" + userTask.getName() + "]没有参与者");
		}
		return createTasks(ctx, userTask, participants, pi.getTitle(), 1, 1);
	}

	/**
	 * Creates the tasks of the user task for the participants (ids separated by spaces, or a
	 * claim resource), with the title, priority and state; records them as "[create]".
	 */
	public static List<TaskInstance> createTasks(TaskBehaviorContext ctx, UserTaskModel userTask, String participants, String title, int priority, int state) {
		ProcessInstance pi = ctx.getProcessInstance();
		UserContext me = ctx.getUserContext();
		TaskInstance parent = ctx.getTaskInstance();
		List<TaskInstance> created = new ArrayList<TaskInstance>();
		String p = participants == null ? "" : participants.trim();
		// The three-character prefix picks the claim type, e.g. "RP@r1" gives CLAIM_ROLE with
		// resource id "r1"; any other text gives 0 and is read as a list of user ids.
		int claimType = p.startsWith("DP@") ? CLAIM_DEPARTMENT : p.startsWith("RP@") ? CLAIM_ROLE : p.startsWith("TP@") ? CLAIM_TEAM : 0;
		if (claimType > 0) {
			TaskInstanceModel t = newTask(ctx, userTask, "userTask", title, priority, state);
			t.setClaimType(claimType);
			t.setClaimResourceId(p.substring(3));
			ProcessRuntimeDaoFactory.createTaskInstance().insert(t);
			created.add(t);
		} else {
			List<HumanPerformerUserModel> performers = HumanPerformerHelper.getHumanPerformerUserModelList(me == null ? "" : me.getUID(), p, null);
			if (performers.isEmpty()) {
				throw new AWSForbiddenException("节点[" + userTask.getName() + "]没有有效的参与者");
			}
			// Queueing only happens for setting 0 with at least two performers; a single performer
			// always gets its task at once.
			boolean sequential = userTask.getSequential() == 0 && performers.size() > 1;
			for (int i = 0; i < performers.size(); i++) {
				HumanPerformerUserModel performer = performers.get(i);
				// With performers a, b and c in sequence, a gets a task now while b and c become
				// queue rows with orderIndex 1 and 2; the row's parent is the context's task, not
				// a's new task.
				if (sequential && i > 0) {
					TaskMIDModel mid = new TaskMIDModel();
					mid.setProcessInstId(pi.getId());
					mid.setTaskInstId(parent == null ? "" : parent.getId());
					mid.setActivityDefId(userTask.getId());
					mid.setTarget(performer.getUID());
					mid.setTargetDepartmentId(performer.getDepartmentId());
					mid.setTargetRoleId(performer.getRoleId());
					mid.setOrderIndex(i);
					ProcessRuntimeDaoFactory.createTaskMID().insert(mid);
					continue;
				}
				TaskInstanceModel t = newTask(ctx, userTask, "userTask", title, priority, state);
				setTarget(t, performer, pi);
				ProcessRuntimeDaoFactory.createTaskInstance().insert(t);
				created.add(t);
			}
		}
		// Only list sends made by a known user are remembered, e.g. "u1  u2" is stored as
		// ["u1","u2"], replacing that user's earlier list.
		if (me != null && claimType == 0) {
			ProcessVariableInstance.getInstance().setVariable(pi, SESSION_VAR + me.getUID(), JSON.toJSONString(participantList(p)));
		}
		// The element must be set first, because trackBehaviorResult records whatever element the
		// context holds at that moment.
		ctx.setProcessElement(userTask);
		ctx.trackBehaviorResult(created, "[create]");
		// Each created task becomes the context's task while TASK_AFTER_CREATED runs, so handlers
		// see it; queued performers get no event here, and the caller's task is put back
		// afterwards.
		TaskInstance current = ctx.getTaskInstance();
		for (TaskInstance t : created) {
			ctx.setTaskInstance(t);
			EventBus.getInstance().handlerExecuteEvent(ctx, "TASK_AFTER_CREATED");
		}
		ctx.setTaskInstance(current);
		return created;
	}

	/**
	 * Creates the task of the next performer waiting in the queue of a sequential user task;
	 * null when the queue is empty.
	 */
	public static TaskInstance createNextOfQueue(TaskBehaviorContext ctx, UserTaskModel userTask, String title, int priority) {
		// All queue rows of the instance are read and filtered to this activity; the first
		// matching row, in the order the DAO returns them, becomes the next task.
		List<TaskMIDModel> queue = ProcessRuntimeDaoFactory.createTaskMID().getListByProcessInstId(ctx.getProcessInstance().getId());
		for (TaskMIDModel mid : queue) {
			if (!mid.getActivityDefId().equals(userTask.getId())) {
				continue;
			}
			// The state is always 1 here, and the target comes from the stored row instead of a
			// new performer lookup; mapRoute may still replace department, role and company.
			TaskInstanceModel t = newTask(ctx, userTask, "userTask", title, priority, 1);
			t.setTarget(mid.getTarget());
			t.setTargetDepartmentId(mid.getTargetDepartmentId());
			t.setTargetRoleId(mid.getTargetRoleId());
			mapRoute(t, ctx.getProcessInstance());
			ProcessRuntimeDaoFactory.createTaskInstance().insert(t);
			// Removing the row once its task exists lets the next call move on to the following
			// performer; unlike createTasks, no element is set and no TASK_AFTER_CREATED event
			// fires.
			ProcessRuntimeDaoFactory.createTaskMID().delete(mid.getId());
			List<TaskInstance> created = new ArrayList<TaskInstance>();
			created.add(t);
			ctx.trackBehaviorResult(created, "[create]");
			return t;
		}
		return null;
	}

	/**
	 * The performers the user chose last when sending a task of the instance, or null.
	 */
	public static List<String> getParticipantSessionVar(UserContext me, ProcessInstance processInst) {
		if (me == null || processInst == null) {
			return null;
		}
		Object v = ProcessVariableInstance.getInstance().getVariable(processInst, SESSION_VAR + me.getUID(), null);
		return v == null ? null : JSON.parseArray(v.toString(), String.class);
	}

	/**
	 * Splits on runs of whitespace and drops empty pieces, e.g. "a  b" gives [a, b].
	 */
	private static List<String> participantList(String participants) {
		List<String> list = new ArrayList<String>();
		for (String s : participants.split("\\s+")) {
			if (s.length() > 0) {
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * A new task of the activity for the context's instance, sent by the context's user (the
	 * creator when there is none), its parent the context's task.
	 */
	static TaskInstanceModel newTask(TaskBehaviorContext ctx, ActivityModel activity, String activityType, String title, int priority, int state) {
		ProcessInstance pi = ctx.getProcessInstance();
		UserContext me = ctx.getUserContext();
		TaskInstance parent = ctx.getTaskInstance();
		TaskInstanceModel t = new TaskInstanceModel();
		t.setTitle(UtilString.isEmpty(title) ? pi.getTitle() : title);
		t.setProcessDefId(pi.getProcessDefId());
		t.setProcessDefVerId(ctx.getProcessDef() == null ? "" : ctx.getProcessDef().getVersionId());
		t.setProcessInstId(pi.getId());
		t.setProcessGroupId(pi.getProcessGroupId());
		t.setActivityDefId(activity.getId());
		t.setActivityType(activityType);
		t.setParentTaskInstId(parent == null ? "" : parent.getId());
		// Without a user in the context, the task is sent in the creator's name and department;
		// with a user but no department model, the creator's department is used.
		t.setOwner(me == null ? pi.getCreateUser() : me.getUID());
		t.setOwnerDepartmentId(me == null || me.getDepartmentModel() == null ? pi.getCreateUserDeptId() : me.getDepartmentModel().getId());
		t.setPriority(priority);
		t.setState(state);
		t.setControlState("active");
		t.setIOBD(pi.getIOBD());
		t.setIOR(pi.getIOR());
		t.setIOS(pi.getIOS());
		t.setIOC(pi.getIOC());
		t.setBeginTime(new Timestamp(System.currentTimeMillis()));
		return t;
	}

	static void setTarget(TaskInstanceModel t, HumanPerformerUserModel performer, ProcessInstance pi) {
		t.setTarget(performer.getUID());
		t.setTargetDepartmentId(performer.getDepartmentId());
		t.setTargetRoleId(performer.getRoleId());
		mapRoute(t, pi);
	}

	private static void mapRoute(TaskInstanceModel t, ProcessInstance pi) {
		// The mapping array holds company, department and role at indexes 0, 1 and 2; only
		// non-empty entries replace the performer's values, and null means no mapping.
		String[] post = TaskInstanceExec.takeRouteORGMapping(t.getTarget(), pi.getId());
		if (post != null) {
			if (post[1].length() > 0) {
				t.setTargetDepartmentId(post[1]);
			}
			if (post[2].length() > 0) {
				t.setTargetRoleId(post[2]);
			}
		}
		DepartmentModel dept = DepartmentCache.getModel(t.getTargetDepartmentId());
		// The company comes from the mapping when given, else from the cached model of the final
		// department, else the empty string.
		t.setTargetCompanyId(post != null && post[0].length() > 0 ? post[0] : (dept == null ? "" : dept.getCompanyId()));
	}
}
