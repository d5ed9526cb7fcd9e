/*
 * Small task-record operations: storing a draft approval comment, telling whether a user task is
 * an ignore task, and erasing the comments and draft a task left. isIgnoreActivityLogs is the
 * check and ignoreActivityLogs does the removal.
 */
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.util.DBSql;

/**
 * 任务实例辅助：审批意见草稿及忽略任务记录
 */
public final class TaskInstanceHelper {

	private static final TaskInstanceHelper INSTANCE = new TaskInstanceHelper();

	private TaskInstanceHelper() {
	}

	public static TaskInstanceHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Saves the draft comment of a task (the one saved before for the task is replaced); true
	 * when stored. isCreate is true when the draft was just started in the form.
	 */
	public boolean saveAuditMenuData(TaskCommentTempModel model, boolean isCreate) {
		if (isCreate) {
			// A new draft drops any id the model carries before it is saved.
			model.setId("");
		}
		// True only when the DAO reports at least one row stored.
		return ProcessRuntimeDaoFactory.createTaskCommentTemp().save(model) > 0;
	}

	/**
	 * Whether the user task of the context leaves no record when it is done (ignore task).
	 */
	public boolean isIgnoreActivityLogs(TaskBehaviorContext ctx) {
		// Any element that is not a user task, null included, answers false.
		return ctx.getProcessElement() instanceof UserTaskModel && ((UserTaskModel) ctx.getProcessElement()).isIgnoreTask();
	}

	/**
	 * Removes the record the context's task left: its comments and its draft.
	 */
	public void ignoreActivityLogs(TaskBehaviorContext ctx) {
		// Without a task instance in the context there is nothing to remove.
		if (ctx.getTaskInstance() == null) {
			return;
		}
		// Comments are deleted with direct SQL and drafts through the DAO, as two separate writes
		// keyed by the same task instance id.
		DBSql.update("DELETE FROM WFC_COMMENT WHERE TASKINSTID=?", new Object[] { ctx.getTaskInstance().getId() });
		ProcessRuntimeDaoFactory.createTaskCommentTemp().removeByTask(ctx.getTaskInstance().getId());
	}
}
