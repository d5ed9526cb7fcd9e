/*
 * Handler for value events. It loads a listener class through AbstHandler.getBeans, checks that it
 * implements ValueListenerInterface, runs it with the task context and returns its string. Every
 * failure leaves as an exception that names the event and the class.
 */
package com.evvalio.bpms.bpmn.engine.event.impl;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.exception.AWSException;

/**
 * 返回值事件处理器
 */
public class ValueHandler extends AbstHandler {

	/**
	 * A handler for the event.
	 */
	public static ValueHandler create(String eventName) {
		ValueHandler handler = new ValueHandler();
		handler.setEventName(eventName);
		return handler;
	}

	/**
	 * Runs the value listener class for the context and answers its value. The class is loaded
	 * by the app of the context's process definition.
	 *
	 * @throws AWSException when the class is no ValueListenerInterface or fails
	 */
	public String handlerEvent(TaskBehaviorContext ctx, String clazz) throws AWSException {
		// Without a process definition no app is known, so getBeans loads the class without an app
		// context.
		AppContext app = ctx.getProcessDef() == null ? null : AppsAPIManager.getInstance().getAppContext(ctx.getProcessDef().getAppId());
		Object o = getBeans(clazz, app);
		if (!(o instanceof ValueListenerInterface)) {
			throw new AWSException("EventHandler[" + getEventName() + "] [" + clazz + "] must implement " + ValueListenerInterface.class.getName());
		}
		try {
			return ((ValueListenerInterface) o).execute(ctx);
		} catch (AWSException e) {
			throw e;
		} catch (Exception e) {
			throw new AWSException("EventHandler[" + getEventName() + "] [" + clazz + "] failed: " + e.getMessage(), e);
		}
	}
}
