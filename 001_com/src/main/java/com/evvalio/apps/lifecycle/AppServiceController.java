/*
 * Singleton that starts and stops all installed apps through AppsAPIManager in dependency order,
 * plus a static registry of lifecycle listeners that fireStart notifies. The order is computed
 * fresh on each start or stop: the platform's root app first, and every app after its installed
 * parent. stop walks that order backwards and skips the root app.
 */
package com.evvalio.apps.lifecycle;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.apps.resource.AppsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts and stops the app service as a whole (all installed apps), and tells the registered
 * lifecycle listeners when an app starts.
 */
public final class AppServiceController {

	private static final AppServiceController INSTANCE = new AppServiceController();
	/**
	 * Keys are "appId/name", so unregist can drop all of one app's listeners by prefix; access is
	 * guarded by locking this map, and the LinkedHashMap keeps registration order for
	 * notification.
	 */
	private static final Map<String, LifecycleListener> LISTENERS = new LinkedHashMap<String, LifecycleListener>();

	private AppServiceController() {
	}

	public static AppServiceController getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers a listener under the name, for the app that registers it; a second registration
	 * under the same name replaces the first.
	 */
	public static void regist(AppContext app, String name, LifecycleListener listener) {
		synchronized (LISTENERS) {
			LISTENERS.put(app.getId() + "/" + name, listener);
		}
	}

	/**
	 * Removes the listeners an app registered (when it stops).
	 */
	public static void unregist(AppContext app) {
		synchronized (LISTENERS) {
			// The prefix includes "/" so unregistering app "a" leaves the listeners of app "ab"
			// alone.
			LISTENERS.keySet().removeIf(k -> k.startsWith(app.getId() + "/"));
		}
	}

	/**
	 * Tells every listener that an app started.
	 */
	public static void fireStart(AppContext app) {
		List<LifecycleListener> list;
		synchronized (LISTENERS) {
			// Copied under the lock and called outside it, so a listener may register or
			// unregister while being notified.
			list = new ArrayList<LifecycleListener>(LISTENERS.values());
		}
		for (LifecycleListener l : list) {
			try {
				l.start(app);
			} catch (RuntimeException e) {
				// A failing listener is logged and the remaining ones are still told.
				AppsLogger.err(app, "应用启动通知出错[" + l.getClass().getName() + "]", "检查错误日志", e);
			}
		}
	}

	/**
	 * The installed apps with each parent before the apps that depend on it.
	 */
	private static List<AppContext> startOrder() {
		List<AppContext> ordered = new ArrayList<AppContext>();
		List<AppContext> installed = AppsResource.getInstalledApps();
		AppContext root = AppsAPIManager.getInstance().getRootApp();
		// The root app comes first even when it is not among the installed apps.
		if (root != null) {
			ordered.add(root);
		}
		for (AppContext app : installed) {
			if (!ordered.contains(app)) {
				addWithParents(app, ordered, installed);
			}
		}
		return ordered;
	}

	private static void addWithParents(AppContext app, List<AppContext> ordered, List<AppContext> installed) {
		if (ordered.contains(app)) {
			return;
		}
		ordered.add(app);
		// E.g. installed [C, B, A], C depends on B, B on A: C is added then taken out for B, B
		// taken out for A, A added, then B and C put back, giving [A, B, C]; a parent that is not
		// installed or not found leaves the app where it is.
		int at = ordered.size() - 1;
		AppContext parent = app.getDepend() == null ? null : AppsResource.getAppContext(app.getDepend().getAppId());
		if (parent != null && installed.contains(parent) && !ordered.contains(parent)) {
			ordered.remove(at);
			addWithParents(parent, ordered, installed);
			ordered.add(app);
		}
	}

	/**
	 * Starts every installed app that is not started, not suspended and not offline.
	 */
	public void start() {
		if (AppsResource.getInstalledApps().isEmpty()) {
			// Nothing registered yet, e.g. on the first start, so all apps are loaded before
			// ordering.
			AppsResource.loadAll();
		}
		for (AppContext app : startOrder()) {
			// Offline apps are marked and skipped before their state is looked at.
			if (AppDependencyHelper.isOffline(app)) {
				AppsAPIManager.getInstance().markOffline(app);
				continue;
			}
			// Suspended and already active apps are skipped, so start can be called again safely
			// after a partial run.
			if (app.isSuspend() || "ACTIVE".equals(app.getRuntimeState())) {
				continue;
			}
			AppsAPIManager.getInstance().start(app);
		}
	}

	/**
	 * Stops every started app but the platform itself, the apps depending on others first.
	 */
	public void stop() {
		List<AppContext> order = startOrder();
		Collections.reverse(order);
		AppContext root = AppsAPIManager.getInstance().getRootApp();
		for (AppContext app : order) {
			// The root context is compared by identity; the platform app keeps running.
			if (app != root && "ACTIVE".equals(app.getRuntimeState())) {
				AppsAPIManager.getInstance().stop(app);
			}
		}
	}

	public AppContext restart(AppContext app) {
		AppsAPIManager.getInstance().stop(app);
		// Returns whatever context start gives back.
		return AppsAPIManager.getInstance().start(app);
	}

	public void restart() {
		stop();
		start();
	}
}
