/*
 * Declares the one callback a service task runs: the engine passes in the execution context and
 * reads the boolean result, where true lets the process go on and false halts it at the task.
 */
package com.evvalio.bpms.bpmn.engine.servicetask;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.BizBeanInterface;

/**
 * 服务任务的执行类：引擎到达服务任务时执行
 *
 * A class a service task runs (its "delegateService" setting names it) or a service type's
 * executor. The context's element is the service task, its instance and task are the running
 * ones. Returning false stops the process at the task (an error to handle in maintenance).
 */
public interface ServiceDelegate extends BizBeanInterface {

	public boolean execute(ProcessExecutionContext ctx) throws Exception;
}
