/*
 * Contract for interrupt listeners: execute answers a boolean and may throw any exception.
 */
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/**
 * 中断事件监听：在操作之前执行，返回false时操作被阻止
 */
public interface InterruptListenerInterface extends BizBeanInterface {

	public boolean execute(ProcessExecutionContext ctx) throws Exception;
}
