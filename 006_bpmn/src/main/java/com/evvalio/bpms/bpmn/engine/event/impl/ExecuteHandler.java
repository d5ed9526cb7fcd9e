/*
 * Handler for execute events: the factory only names it, and class loading comes from AbstHandler.
 */
package com.evvalio.bpms.bpmn.engine.event.impl;

/**
 * 执行事件处理器
 */
public class ExecuteHandler extends AbstHandler {

	/**
	 * A handler for the event.
	 */
	public static ExecuteHandler create(String eventName) {
		ExecuteHandler handler = new ExecuteHandler();
		handler.setEventName(eventName);
		return handler;
	}
}
