/*
 * Contract for value listeners: execute answers a string and may throw any exception.
 */
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;

/**
 * 返回值事件监听：返回一个值（如SQL、参与者）给调用方
 */
public interface ValueListenerInterface extends BizBeanInterface {

	public String execute(ProcessExecutionContext ctx) throws Exception;
}
