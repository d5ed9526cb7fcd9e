/*
 * The manifest's listener classes are instantiated through the app's bound class loader. The
 * plugin list is cached per app id by handlePluginEvent, used by registerPlugins on start, and
 * removed by destroyPlugins on stop. before() can veto a lifecycle step and throws when a named
 * listener cannot be used, while after() only logs failures. For stop, the listener must be loaded
 * with loadListener before the class loader is released and then passed to after(AppContext,
 * AppListener).
 */
package com.evvalio.apps.lifecycle.event;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.meta.PluginMetas;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls the listeners an app names in its manifest: its plugin listener, which declares the
 * app's plugins, and its lifecycle listeners (install, start, stop, upgrade, uninstall).
 */
public final class AppEventBus {

	private static final AppEventBus INSTANCE = new AppEventBus();

	/**
	 * The plugins each app declared, by app id, while the app is started.
	 */
	private final Map<String, List<AWSPluginProfile>> plugins = new ConcurrentHashMap<String, List<AWSPluginProfile>>();

	private AppEventBus() {
	}

	public static AppEventBus getInstance() {
		return INSTANCE;
	}

	/**
	 * The plugins the app declares through its plugin listener, each bound to the app. The list
	 * is read once and kept until the app stops; an app without plugin listener declares none.
	 */
	public List<AWSPluginProfile> handlePluginEvent(AppContext app) {
		// A cached list is returned as is, so register() runs only once until the app is stopped.
		List<AWSPluginProfile> list = plugins.get(app.getId());
		if (list != null) {
			return list;
		}
		list = new ArrayList<AWSPluginProfile>();
		String listener = app.getPluginListener();
		if (!UtilString.isEmpty(listener)) {
			try {
				// The class needs a no-argument constructor and is initialized in the app's own
				// loader.
				Object o = Class.forName(listener, true, app.getBindClassLoader()).getDeclaredConstructor().newInstance();
				if (!(o instanceof PluginListener)) {
					AppsLogger.err(app, "插件监听器[" + listener + "]不是PluginListener实现类");
				} else {
					List<AWSPluginProfile> declared = ((PluginListener) o).register(app);
					if (declared != null) {
						for (AWSPluginProfile p : declared) {
							// Null entries are skipped; each plugin is bound to this app before it
							// is kept.
							if (p != null) {
								p.setAppContext(app);
								list.add(p);
							}
						}
					}
				}
			} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
				AppsLogger.err(app, "插件监听器[" + listener + "]执行失败", "检查错误日志", e);
			}
		}
		list = Collections.unmodifiableList(list);
		plugins.put(app.getId(), list);
		return list;
	}

	/**
	 * Hands every plugin of the app to the registry of its kind.
	 *
	 * @return the number of plugins a registry refused
	 */
	public int registerPlugins(AppContext app) {
		int fail = 0;
		int ok = 0;
		for (AWSPluginProfile p : handlePluginEvent(app)) {
			// A false result from registerPlugin is counted as a refusal.
			if (PluginMetas.registerPlugin(app, p)) {
				ok++;
			} else {
				fail++;
			}
		}
		if (ok + fail > 0) {
			AppsLogger.info(app, "注册插件[" + ok + "个]" + (fail > 0 ? "[失败" + fail + "个]" : ""));
		}
		return fail;
	}

	/**
	 * Takes the plugins of the app back from their registries and forgets them.
	 */
	public void destroyPlugins(AppContext app) {
		// The list is removed first, so a second call finds nothing and returns.
		List<AWSPluginProfile> list = plugins.remove(app.getId());
		if (list == null) {
			return;
		}
		// Plugins are destroyed in reverse order of registration.
		for (int i = list.size() - 1; i >= 0; i--) {
			PluginMetas.destoryPlugin(app, list.get(i));
		}
	}

	/**
	 * Returns null both when no class is named and when the class cannot be used; in the second
	 * case the reason is logged.
	 */
	private AppListener listener(AppContext app, String clazz) {
		if (UtilString.isEmpty(clazz)) {
			return null;
		}
		try {
			Object o = Class.forName(clazz, true, app.getBindClassLoader()).getDeclaredConstructor().newInstance();
			if (o instanceof AppListener) {
				return (AppListener) o;
			}
			AppsLogger.err(app, "监听器[" + clazz + "]不是AppListener实现类");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			AppsLogger.err(app, "监听器[" + clazz + "]加载失败", "检查错误日志", e);
		}
		return null;
	}

	/**
	 * The listener of a class that the app names, loaded through the app's class loader; null when
	 * it names none. A caller that needs it after the class loader is unbound (stop) loads it first.
	 *
	 * @throws IllegalStateException if the listener class cannot be used
	 */
	public AppListener loadListener(AppContext app, String listenerClass) {
		if (UtilString.isEmpty(listenerClass)) {
			return null;
		}
		// An empty name gives null, but a named listener that cannot be loaded throws.
		AppListener l = listener(app, listenerClass);
		if (l == null) {
			throw new IllegalStateException("监听器[" + listenerClass + "]无法使用");
		}
		return l;
	}

	/**
	 * Calls before() of the listener class; true when there is none.
	 *
	 * @throws IllegalStateException if the listener class cannot be used
	 */
	public boolean before(AppContext app, String listenerClass) {
		AppListener l = loadListener(app, listenerClass);
		// With no listener named, the step proceeds.
		return l == null || l.before(app);
	}

	public void after(AppContext app, String listenerClass) {
		// The listener is loaded without throwing, so a missing or broken class is only logged.
		after(app, listener(app, listenerClass));
	}

	/**
	 * Calls after() of a listener loaded before; errors are logged for the app.
	 */
	public void after(AppContext app, AppListener l) {
		if (l != null) {
			try {
				l.after(app);
			} catch (RuntimeException e) {
				AppsLogger.err(app, "监听器[" + l.getClass().getName() + "]执行出错", "检查错误日志", e);
			}
		}
	}
}
