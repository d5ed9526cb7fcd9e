/*
 * Loads a listener class by name and creates an instance of it for an event handler. The
 * subclasses add a factory that sets the event name, and ValueHandler also calls the listener it
 * loads. The event name is used only to label error messages.
 */
package com.evvalio.bpms.bpmn.engine.event.impl;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSClassLoaderException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 事件处理器基类：按事件名称装载并实例化监听类
 *
 * A handler is created for one event (its name appears in the error messages) and loads the
 * listener classes of that event through the class loader of the app that declares them.
 */
public abstract class AbstHandler {

	/**
	 * Kept non-null, so messages read EventHandler[] rather than EventHandler[null] when no name
	 * was given.
	 */
	private String eventName = "";

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName == null ? "" : eventName;
	}

	/**
	 * A new instance of the class (its public constructor without arguments), loaded by the
	 * app's class loader; a null app loads it with the platform's.
	 *
	 * @throws AWSClassLoaderException when the class is missing or cannot be instantiated
	 */
	public Object getBeans(String clazz, AppContext appContext) throws AWSClassLoaderException {
		// A blank name such as "  " is refused before any lookup. The name is trimmed, so "
		// com.a.B " finds com.a.B.
		if (clazz == null || clazz.trim().length() == 0) {
			throw new AWSClassLoaderException("EventHandler[" + eventName + "] no class given");
		}
		String className = clazz.trim();
		try {
			// The empty parameter array selects the constructor without arguments, and newInstance
			// is then called with no arguments.
			Constructor<?> cons = appContext == null ? ClassReflect.getConstructor(className, new Class[0]) : ClassReflect.getConstructor(className, new Class[0], appContext);
			return cons.newInstance();
		} catch (ClassNotFoundException e) {
			throw new AWSClassLoaderException("EventHandler[" + eventName + "] class not found [" + className + "]");
		} catch (NoSuchMethodException e) {
			throw new AWSClassLoaderException("EventHandler[" + eventName + "] has no public constructor without arguments [" + className + "]");
		} catch (InvocationTargetException e) {
			// getTargetException gives the exception the constructor itself threw, which says more
			// than the reflective wrapper around it.
			throw new AWSClassLoaderException("EventHandler[" + eventName + "] constructor failed [" + className + "]: " + e.getTargetException());
		} catch (Exception e) {
			throw new AWSClassLoaderException("EventHandler[" + eventName + "] cannot create [" + className + "]: " + e);
		}
	}
}
