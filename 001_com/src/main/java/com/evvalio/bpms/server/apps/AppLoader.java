package com.evvalio.bpms.server.apps;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The classes of one app: its class loader, its controllers (by class name) and its commands
 * (by command name).
 */
public class AppLoader {

	private final AppContext appContext;

	private final ClassLoader classLoader;

	private final Map<String, AppController> controllers = new LinkedHashMap<String, AppController>();

	private final Map<String, AppCmd> cmds = new LinkedHashMap<String, AppCmd>();

	public AppLoader(AppContext appContext, ClassLoader classLoader) {
		this.appContext = appContext;
		this.classLoader = classLoader;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * Registers a controller class and its commands. A command name already taken in this app
	 * is reported and keeps its first method.
	 *
	 * @return the controller, null when the class is not annotated Controller
	 */
	public synchronized AppController registerController(String className, String archiveName) {
		AppController controller = new AppController(this, className, archiveName);
		if (!controller.getController().isAnnotationPresent(Controller.class)) {
			return null;
		}
		controllers.put(className, controller);
		for (Map.Entry<String, AppCmd> e : controller.getCmds().entrySet()) {
			AppCmd old = cmds.get(e.getKey());
			if (old != null) {
				ConsolePrinter.warn("[" + appContext.getId() + "]命令[" + e.getKey() + "]重复定义 " + old.getMethod() + " / " + e.getValue().getMethod());
				continue;
			}
			cmds.put(e.getKey(), e.getValue());
		}
		return controller;
	}

	public Map<String, AppController> getAppController() {
		return Collections.unmodifiableMap(controllers);
	}

	public Map<String, AppCmd> getCmds() {
		return Collections.unmodifiableMap(cmds);
	}
}
