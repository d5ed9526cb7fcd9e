/*
 * Contract for execute listeners: execute returns nothing and may throw any exception.
 */
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/**
 * 执行事件监听：在事件发生时执行，不影响流程的继续
 */
public interface ExecuteListenerInterface extends BizBeanInterface {

	public void execute(ProcessExecutionContext ctx) throws Exception;
}
