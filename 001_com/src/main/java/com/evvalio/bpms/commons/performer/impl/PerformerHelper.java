/*
 * Finds the human task that comes before a given task instance through the runtime task DAO.
 * Callers reach it through one shared instance that is created eagerly.
 */
package com.evvalio.bpms.commons.performer.impl;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;

public class PerformerHelper {
	private static PerformerHelper instance = new PerformerHelper();

	private PerformerHelper() {
	}

	public static PerformerHelper getInstance() {
		return instance;
	}

	public TaskInstance getPrePathUserTask(TaskInstance taskInst) {
		if (taskInst == null) {
			throw new AWSIllegalArgumentException("任务实例", "EMPT");
		}
		HistoryTaskInstance instance = ProcessRuntimeDaoFactory.createTaskInstance().findUserTaskByPrePath(taskInst);
		// A null lookup result is refused with a forbidden exception. A found result is cast to
		// TaskInstance, so the DAO's result must also implement that type.
		if (instance == null) {
			throw new AWSForbiddenException("没有前置的人工任务，操作被拒绝。");
		} else {
			return (TaskInstance) instance;
		}
	}

}
