package com.evvalio.bpms.server.apps;

import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSException;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One {@link Controller} class of an app with its commands by name.
 */
public class AppController {

	private final AppLoader appLoader;

	private final Class<?> controller;

	private final String archiveName;

	private final Map<String, AppCmd> cmds = new LinkedHashMap<String, AppCmd>();

	/**
	 * @param appLoader the app that holds the class
	 * @param className the controller class, loaded through the app's class loader (from its own
	 *            jars when it has them)
	 * @param archiveName the jar the class comes from, null when it comes from a folder
	 */
	public AppController(AppLoader appLoader, String className, String archiveName) {
		this.appLoader = appLoader;
		this.archiveName = archiveName;
		try {
			ClassLoader cl = appLoader.getClassLoader();
			this.controller = cl instanceof AppClassLoader ? ((AppClassLoader) cl).loadOwnClass(className) : Class.forName(className, false, cl);
		} catch (ClassNotFoundException e) {
			throw new AWSException("Controller [" + className + "] not found", e);
		}
		for (Method m : controller.getMethods()) {
			Mapping mapping = m.getAnnotation(Mapping.class);
			if (mapping != null) {
				cmds.put(mapping.value(), new AppCmd(this, m, mapping));
			}
		}
		for (AppCmd cmd : cmds.values()) {
			if (cmd.isNamesMissing()) {
				ConsolePrinter.warn("Controller[" + className + "]的参数名不可读，命令参数无法按名绑定(以-parameters或-g编译)");
				break;
			}
		}
	}

	public AppLoader getAppLoader() {
		return appLoader;
	}

	public Class<?> getController() {
		return controller;
	}

	public String getArchiveName() {
		return archiveName;
	}

	public Map<String, AppCmd> getCmds() {
		return cmds;
	}

	/**
	 * True for a controller that an app publishes as an API (Controller.apiName given).
	 */
	public boolean isApi() {
		Controller c = controller.getAnnotation(Controller.class);
		return c != null && c.apiName().length() > 0;
	}

	/**
	 * True for a controller that is a JAX-RS resource: javax.ws.rs.Path on the class or on one of its
	 * public methods.
	 */
	public boolean isRestful() {
		if (controller.isAnnotationPresent(javax.ws.rs.Path.class)) {
			return true;
		}
		for (java.lang.reflect.Method m : controller.getMethods()) {
			if (m.isAnnotationPresent(javax.ws.rs.Path.class)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new instance of the controller for one request.
	 */
	public Object newInstance() throws ReflectiveOperationException {
		return controller.getDeclaredConstructor().newInstance();
	}
}
