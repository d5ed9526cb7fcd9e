/*
 * Write side of the run context: the engine fills the user, definition, element, instance and task
 * through the setters, then behaviors evaluate formulas and append tracks.
 */
package com.evvalio.bpms.bpmn.engine.core.delegate;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessElement;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

import java.util.List;

/**
 * 任务行为上下文
 *
 * The context the engine builds to run a behavior (complete a task, take a sequence flow, start
 * or end the process): the execution context, set up by the engine, and the track of what the
 * run did.
 */
public interface TaskBehaviorContext extends ProcessExecutionContext {

	public void setUserContext(UserContext userContext);

	public void setProcessDef(ProcessDefinition processDef);

	/**
	 * Set before trackBehaviorResult, since TaskBehaviorContextImpl records the element current at
	 * that moment.
	 */
	public void setProcessElement(ProcessElement processElement);

	public void setProcessInstance(ProcessInstance processInstance);

	/**
	 * UserTaskBehavior swaps the task in here for each task it creates and puts the caller's task
	 * back afterwards.
	 */
	public void setTaskInstance(TaskInstance taskInstance);

	/** runs the @-formulas of the text for this context's user, instance and task */
	public String execAtScript(String script);

	/** what the runs of this context did, in order */
	public List<ProcessExecutionTrack> getProcessExecutionTracks();

	/** records the tasks a run created (or closed), with a note of what happened */
	public void trackBehaviorResult(List<TaskInstance> taskInstances, String description);
}
