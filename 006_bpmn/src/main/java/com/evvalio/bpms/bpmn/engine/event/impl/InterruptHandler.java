/*
 * Handler for interrupt events: the factory only names it, and class loading comes from
 * AbstHandler.
 */
package com.evvalio.bpms.bpmn.engine.event.impl;

/**
 * 中断事件处理器
 */
public class InterruptHandler extends AbstHandler {

	/**
	 * A handler for the event.
	 */
	public static InterruptHandler create(String eventName) {
		InterruptHandler handler = new InterruptHandler();
		handler.setEventName(eventName);
		return handler;
	}
}
