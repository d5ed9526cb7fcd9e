/*
 * Reuses every TaskInstanceModel field for a finished task and only marks itself as history in its
 * constructor.
 */
package com.evvalio.bpms.bpmn.engine.model.run;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.EAITaskInstance;

/**
 * A done task: one row of WFH_TASK.
 */
public class HistoryTaskInstanceModel extends TaskInstanceModel implements EAITaskInstance {
	private static final long serialVersionUID = 1L;

	public HistoryTaskInstanceModel() {
		// Set at construction, so isHistoryTask tells done tasks from open ones without a type
		// check.
		setHistoryTask(true);
	}

	/** this done task as an engine-run task, or null when it was a user's */
	public EAITaskInstance toEAITask() {
		return isEAITask() ? this : null;
	}
}
