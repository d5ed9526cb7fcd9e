/*
 * A finished task view that adds the undo flag and a conversion to an engine-run task.
 */
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

public interface HistoryTaskInstance extends TaskInstance {
	/** whether the performer may take the task back */
	public boolean isUndo();

	/** this task as an engine-run task, or null when it is none */
	public EAITaskInstance toEAITask();
}
