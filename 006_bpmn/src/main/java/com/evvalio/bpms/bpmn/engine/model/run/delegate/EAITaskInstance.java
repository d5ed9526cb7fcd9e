/*
 * A finished task the engine ran, plus its JSON run parameters.
 */
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

public interface EAITaskInstance extends HistoryTaskInstance {
	/** the parameters the engine ran the task with, JSON text */
	public String getActionParameter();
}
