/*
 * Ends a multi-performer step early for everyone but the acting performer. Active tasks of the
 * instance that are at the same activity and in state 1 are moved to history marked "cancel".
 * After that, the waiting-queue entries of the given user task are deleted, and both counts add up
 * to the result.
 */
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskMIDModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.Timestamp;

/**
 * 多人办理任务的辅助：取消同一步骤中其他人的任务及等待队列
 */
public final class TaskMIDHelper {

	private static final TaskMIDHelper INSTANCE = new TaskMIDHelper();

	private TaskMIDHelper() {
	}

	public static TaskMIDHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Closes ("cancel") the other performers' tasks of the same step as the task and empties the
	 * queue of the user task, so that the task's performer alone decides; reason, when given,
	 * goes into their task info. Answers how many were cancelled.
	 */
	public int cancelOtherTask(UserContext me, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTask, String reason) {
		int n = 0;
		// The reads and history moves share one connection, which is closed in finally even when a
		// step throws.
		Connection conn = DBSql.open();
		try {
			for (TaskInstance t : ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(processInst.getId())) {
				// Skips the acting task itself and tasks of other steps; only tasks in state 1 are
				// cancelled.
				if (!t.getId().equals(taskInst.getId()) && t.getActivityDefId().equals(taskInst.getActivityDefId()) && t.getState() == 1) {
					TaskInstanceModel m = (TaskInstanceModel) t;
					m.setControlState("cancel");
					m.setEndTime(new Timestamp(System.currentTimeMillis()));
					if (reason != null) {
						// Example: task info "Review", uid "u1" and reason "agreed" give
						// "Review->(u1)agreed"; with no user context the result is
						// "Review->()agreed".
						m.setTaskInfo(m.getTaskInfo() + "->(" + (me == null ? "" : me.getUID()) + ")" + reason);
					}
					ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, m);
					n++;
				}
			}
			for (TaskMIDModel mid : ProcessRuntimeDaoFactory.createTaskMID().getListByProcessInstId(conn, processInst.getId())) {
				// A null userTask leaves the queue untouched, so only cancelled tasks are counted.
				if (userTask != null && mid.getActivityDefId().equals(userTask.getId())) {
					// Deleted by id, without the shared connection.
					ProcessRuntimeDaoFactory.createTaskMID().delete(mid.getId());
					n++;
				}
			}
		} finally {
			DBSql.close(conn);
		}
		return n;
	}
}
