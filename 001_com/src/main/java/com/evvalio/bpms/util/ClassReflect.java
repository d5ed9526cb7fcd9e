/*
 * Loads classes and builds instances by reflection through the class loader bound to an app's
 * AppContext, and can run a callback with that loader installed as the thread context class
 * loader. Every lookup path ends in getDefault, so a missing app id, an unknown app or a null
 * context falls back to the calling thread's context class loader. Overloads taking an app id
 * resolve it to an AppContext through AppsAPIManager. Overloads taking a context narrow it to a
 * ClassLoader before the private workers make the Class.forName and constructor calls.
 */
package com.evvalio.bpms.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.apps.AppClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

public class ClassReflect {

	/**
	 * Builds an absolute resource path from the binary name, e.g. com.a.Foo becomes
	 * /com/a/Foo.class, so the lookup is not relative to the class's own package.
	 */
	public static URL getResource(Class<?> c) {
		return c.getResource("/" + c.getName().replace('.', '/') + ".class");
	}

	/**
	 * The previous context loader is saved first and put back in finally, so the thread is
	 * restored even if act() throws; the callback's result is returned as is.
	 */
	public static Object execInAppContext(AppContext appContext, ExecCallback callback) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(appContext.getBindClassLoader());
			return callback.act();
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	public static Class<?> forName(String className, String appId) throws ClassNotFoundException {
		ClassLoader cl = null;
		// A null or empty appId, or an id with no registered context, leaves cl null so that
		// getDefault substitutes the context class loader.
		if (appId != null && !"".equals(appId)) {
			AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
			if (appContext != null) {
				cl = appContext.getBindClassLoader();
			}
		}
		// initialize is false, so static initializers do not run here, unlike getConstructor,
		// which loads with initialization.
		return Class.forName(className, false, getDefault(cl));
	}

	public static Object getInstance(String className, Class<?>[] parameterTypes, Object[] initargs)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalArgumentException,
			InvocationTargetException, InstantiationException, IllegalAccessException {
		return getInstance(className, parameterTypes, initargs, getDefault(null));
	}

	public static Object getInstance(String className, Class<?>[] parameterTypes, Object[] initargs, String appId)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalArgumentException,
			InvocationTargetException, InstantiationException, IllegalAccessException {
		// appId is not checked here; when no context is found, the AppContext overload gets null
		// and falls back to the context class loader.
		return getInstance(className, parameterTypes, initargs, AppsAPIManager.getInstance().getAppContext(appId));
	}

	public static Object getInstance(String className, Class<?>[] parameterTypes, Object[] initargs,
			AppContext appContext) throws ClassNotFoundException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException, InstantiationException, IllegalAccessException {
		return getInstance(getConstructor(className, parameterTypes, getDefault(appContext == null ? null : appContext.getBindClassLoader())),
				initargs);
	}

	public static Constructor getConstructor(String className, Class[] parameterTypes)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException {
		return getConstructor(className, parameterTypes, getDefault(null));
	}

	public static Constructor getConstructor(String className, Class[] parameterTypes, String appId)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException {
		return getConstructor(className, parameterTypes, AppsAPIManager.getInstance().getAppContext(appId));
	}

	@SuppressWarnings("unchecked")
	public static Constructor getConstructor(String className, Class[] parameterTypes, AppContext appContext)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException {
		// Only public constructors are found; a parameterTypes array that matches none throws
		// NoSuchMethodException.
		Class reflectClass = Class.forName(className, true, getDefault(appContext == null ? null : appContext.getBindClassLoader()));
		@SuppressWarnings("unchecked")
		Constructor con = reflectClass.getConstructor(parameterTypes);
		return con;
	}

	private static <T> T getInstance(Constructor<T> cons, Object[] initargs)
			throws IllegalArgumentException, InvocationTargetException, InstantiationException, IllegalAccessException {
		// An exception thrown by the constructor itself arrives wrapped in
		// InvocationTargetException.
		return cons.newInstance(initargs);
	}

	private static Constructor getConstructor(String className, Class[] parameterTypes, ClassLoader classLoader)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException {
		Class reflectClass = Class.forName(className, true, getDefault(classLoader));
		@SuppressWarnings("unchecked")
		Constructor con = reflectClass.getConstructor(parameterTypes);
		return con;
	}

	private static Object getInstance(String className, Class<?>[] parameterTypes, Object[] initargs,
			ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException, SecurityException,
			IllegalArgumentException, InvocationTargetException, InstantiationException, IllegalAccessException {
		return getInstance(getConstructor(className, parameterTypes, getDefault(classLoader)), initargs);
	}

	/**
	 * A loader already resolved is returned unchanged, so calling this twice on one path, as
	 * getInstance does, gives the same result.
	 */
	private static ClassLoader getDefault(ClassLoader now) {
		if (now != null) {
			return now;
		} else {
			return Thread.currentThread().getContextClassLoader();
		}
	}

	/**
	 * Returns a context only for classes defined by an AppClassLoader; classes from any other
	 * loader, including the bootstrap loader's null, yield null.
	 */
	public static AppContext getAppContext(Class<?> c) {
		ClassLoader cl = c.getClassLoader();
		if (cl instanceof AppClassLoader) {
			AppClassLoader appCl = (AppClassLoader) cl;
			return appCl.getAppContext();
		}
		return null;
	}
}
