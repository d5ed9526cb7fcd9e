/*
 * Read side of an engine run shared with listeners, rules and forms; TaskBehaviorContext extends
 * it with the setters and tracking the engine itself uses.
 */
package com.evvalio.bpms.bpmn.engine.core.delegate;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessElement;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * 流程执行上下文
 *
 * What a listener, a rule or a form sees while the engine runs an element of a process
 * instance: the user, the definition, the element, the instance, the task and the parameters
 * the caller passed.
 */
public interface ProcessExecutionContext {

	public UserContext getUserContext();

	public ProcessDefinition getProcessDef();

	/** the task, event or gateway being run */
	public ProcessElement getProcessElement();

	public ProcessInstance getProcessInstance();

	public TaskInstance getTaskInstance();

	/**
	 * In TaskBehaviorContextImpl, null both for an absent parameter and for one set to null.
	 */
	public Object getParameter(String name);

	/** the parameter as a boolean: Boolean true or the text "true" */
	public boolean getParameterOfBoolean(String name);

	/**
	 * In TaskBehaviorContextImpl this is the live map, so writes through it act like setParameter.
	 */
	public Map<String, Object> getParameters();

	public void setParameter(String name, Object value);

	/** adds a warning message for a business object (shown above its form part) */
	public void addAlertMessageWarn(String boName, String message);

	/** the warnings of a business object, one a line, "" when there is none */
	public String getAlertMessage(String boName);
}
