/*
 * A single shared instance fronts the static AppsResource registry, and manifest writes go through
 * ManifestXML, after which refresh reloads the registered app. start and stop are synchronized on
 * that instance and recurse: start brings up the parent first, and stop first stops the active
 * dependents in reverse dependency order. Both run the manifest listeners through AppEventBus,
 * register or destroy plugins, bind or unload the app's class loader, and move the runtime state
 * through STARTING or STOPPING. The class loader factory must be set before start can give an app
 * its own loader.
 */
package com.evvalio.apps.lifecycle.api;

import com.evvalio.apps.lifecycle.AppServiceController;
import com.evvalio.apps.lifecycle.AppUninstaller;
import com.evvalio.apps.lifecycle.AppUpgrader;
import com.evvalio.apps.lifecycle.event.AppEventBus;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.apps.resource.ManifestXML;
import com.evvalio.apps.resource.interop.aslp.ASLPExecuter;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.apps.AppClassLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.exception.AppContainerException;
import com.evvalio.i18n.I18nMetadataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The app container's API: the registry of apps (read from apps/install/&lt;appId&gt;/manifest.xml by
 * {@link AppsResource#loadAll()}), their lifecycle (start, stop, uninstall) and their manifest.
 * <p>
 * Runtime states: READY (installed, not started), STARTING, ACTIVE, STOPPING, STOPPED, FAILED,
 * OFFLINE (its parent or a required app is missing), UNINSTALLED.
 */
public final class AppsAPIManager {

	/**
	 * getRootApp looks up the platform app by this id.
	 */
	public static final String ROOT_APP_ID = "_bpm.platform";

	private static final AppsAPIManager INSTANCE = new AppsAPIManager();
	/**
	 * Matches categoryName="X" in group 1, or categoryName>X, optionally inside CDATA, in group 2,
	 * stopping at the next < or ]; for example <categoryName><![CDATA[ Sales ]]> yields " Sales ",
	 * which is trimmed later.
	 */
	private static final Pattern CATEGORY = Pattern.compile("categoryName\\s*(?:=\\s*\"([^\"]+)\"|>\\s*(?:<!\\[CDATA\\[)?([^<\\]]+))");

	/**
	 * Written by setClassLoaderFactory and read by start on other threads; while it is null, apps
	 * keep the loader they are bound to.
	 */
	private volatile Function<AppContext, ClassLoader> classLoaderFactory;

	private AppsAPIManager() {
	}

	public static AppsAPIManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets how the class loader of an app is made when the app starts without one (the app
	 * loader of the server sets this once at start).
	 */
	public void setClassLoaderFactory(Function<AppContext, ClassLoader> factory) {
		this.classLoaderFactory = factory;
	}

	/* ------------------------------------------------------------ registry */

	public AppContext getAppContext(String appId) {
		return AppsResource.getAppContext(appId);
	}

	public AppContext getRootApp() {
		return AppsResource.getAppContext(ROOT_APP_ID);
	}

	public List<AppContext> getInstalledApps() {
		return AppsResource.getInstalledApps();
	}

	public List<AppContext> getUninstalledApps() {
		return AppsResource.getUninstalledApps();
	}

	public boolean isInstalled(String appId) {
		AppContext app = AppsResource.getAppContext(appId);
		return app != null && AppsResource.INSTALL.equals(app.getWarehouse());
	}

	public boolean isActive(String appId) {
		return isActive(AppsResource.getAppContext(appId));
	}

	public boolean isActive(AppContext app) {
		return app != null && AppsResource.INSTALL.equals(app.getWarehouse()) && "ACTIVE".equals(app.getRuntimeState());
	}

	/**
	 * Whether a package of the given version and build would upgrade the installed app.
	 */
	public boolean isUpgrade(String appId, Double version, Integer buildNo) {
		// A missing version or build counts as 0, so with 1.0 build 1 installed, a null version
		// never upgrades.
		return AppUpgrader.isUpgrade(appId, version == null ? 0 : version.doubleValue(), buildNo == null ? 0 : buildNo.intValue());
	}

	/**
	 * Sorts apps by name in the order of the Chinese collation.
	 */
	public void sortAppByName(List<AppContext> apps) {
		final Collator collator = Collator.getInstance(Locale.CHINA);
		// A null name compares as the empty string, so such apps sort first.
		Collections.sort(apps, (a, b) -> collator.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName()));
	}

	public List<AppContext> queryDependencies(AppContext app) {
		return AppDependencyHelper.queryDependencies(app);
	}

	/**
	 * The app followed by the apps depending on it, parents before their dependents.
	 */
	public List<AppContext> queryDependenciesIncludeSelfAndSort(AppContext app) {
		List<AppContext> list = new ArrayList<AppContext>();
		// A null app gives an empty list; stop reverses the same dependency order to stop
		// dependents first.
		if (app != null) {
			list.add(app);
			list.addAll(AppDependencyHelper.queryDependencies(app));
		}
		return list;
	}

	public List<AppContext> queryAppsTree(AppContext app) {
		return AppDependencyHelper.queryAppsTree(app);
	}

	/**
	 * The model categories of an app: those its manifest declares (categorys/category), then
	 * the categoryName values of the models stored under its repository folder.
	 */
	public ArrayList<String> getCategorys(String appId) {
		// Keeps the first-seen order without duplicates, so manifest categories come before those
		// found in the models.
		Set<String> names = new LinkedHashSet<String>();
		AppContext app = getAppContext(appId);
		if (app == null) {
			return new ArrayList<String>();
		}
		try {
			// A manifest that cannot be parsed is only logged; the repository scan below still
			// runs.
			org.dom4j.Element root = new org.dom4j.io.SAXReader().read(new File(app.getPath(), "manifest.xml")).getRootElement();
			org.dom4j.Element cs = root.element("categorys");
			if (cs != null) {
				for (org.dom4j.Element c : cs.elements("category")) {
					if (c.getTextTrim().length() > 0) {
						names.add(c.getTextTrim());
					}
				}
			}
		} catch (org.dom4j.DocumentException e) {
			AppsLogger.warn(app, "读取应用分类失败:" + e.getMessage());
		}
		File repository = new File(app.getPath(), "repository");
		if (repository.isDirectory()) {
			try (Stream<java.nio.file.Path> files = Files.walk(repository.toPath())) {
				// Every .xml and .json file below repository is read whole as UTF-8, and each
				// match in it adds one name.
				files.filter(p -> p.toString().endsWith(".xml") || p.toString().endsWith(".json")).forEach(p -> {
					try {
						Matcher m = CATEGORY.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
						while (m.find()) {
							// Exactly one of the two groups is set, depending on which alternative
							// of CATEGORY matched.
							String v = (m.group(1) != null ? m.group(1) : m.group(2)).trim();
							if (v.length() > 0) {
								names.add(v);
							}
						}
					} catch (IOException e) {
						// an unreadable model file adds no category
					}
				});
			} catch (IOException e) {
				AppsLogger.warn(app, "读取应用模型分类失败:" + e.getMessage());
			}
		}
		return new ArrayList<String>(names);
	}

	/**
	 * The app's name in the user's language.
	 */
	public String getAliasName(String appId, UserContext me) {
		AppContext app = getAppContext(appId);
		if (app == null) {
			return appId;
		}
		// A null user passes a null language to the lookup.
		return I18nMetadataUtil.findValue(appId, "APP_NAME_", appId, me == null ? null : me.getLanguage(), app.getName());
	}

	private String iconURL(String appId, int size) {
		AppContext app = getAppContext(appId);
		// App foo with icon64.png in its folder gives ../apps/foo/icon64.png; otherwise the shared
		// default icon of that size is used.
		if (app != null && new File(app.getPath(), "icon" + size + ".png").exists()) {
			return "../apps/" + appId + "/icon" + size + ".png";
		}
		return "../commons/img/app_" + size + ".png";
	}

	public String getIcon16URL(String appId, UserContext me) {
		return iconURL(appId, 16);
	}

	public String getIcon64URL(String appId, UserContext me) {
		return iconURL(appId, 64);
	}

	public String getIcon96URL(String appId, UserContext me) {
		return iconURL(appId, 96);
	}

	/**
	 * A folder of the app, e.g. getResourceRealpath(appId, "repository/form") gives
	 * ../apps/install/appId/repository/form
	 */
	public String getResourceRealpath(String appId, String folder) {
		AppContext app = getAppContext(appId);
		// For an app that is not registered, the path is built under the install warehouse and
		// ends with "/", so folder can be appended directly.
		String base = app != null ? app.getPath() : AppsResource.getWarehouseDir(AppsResource.INSTALL).getPath() + "/" + appId + "/";
		return folder == null || folder.length() == 0 ? base : base + folder;
	}

	public File getAppManifestXMLFile(String appId) {
		return new File(getResourceRealpath(appId, "manifest.xml"));
	}

	/* ------------------------------------------------------------ manifest */

	/**
	 * After a manifest change the registered app of that manifest reads it again.
	 */
	private void refresh(File manifest) {
		// The app id is taken from the manifest's folder name, and the app is reloaded only when
		// its own manifest is that very file, so copies in staging or history folders leave the
		// registry alone.
		File dir = manifest.getAbsoluteFile().getParentFile();
		AppContext app = dir == null ? null : getAppContext(dir.getName());
		if (app != null && new File(app.getPath(), "manifest.xml").getAbsoluteFile().equals(manifest.getAbsoluteFile())) {
			AppsResource.updateByFile(app, manifest);
		}
	}

	public void saveKeyValue(File manifest, Map<String, String> values) throws AppContainerException {
		ManifestXML.getInstance().saveKeyValue(manifest, values);
		refresh(manifest);
	}

	public void saveAttrValue(File manifest, Map<String, Map<String, String>> tags) throws AppContainerException {
		ManifestXML.getInstance().saveAttrValue(manifest, tags);
		refresh(manifest);
	}

	public void saveProperties(File manifest, List<AppContextProperty> properties) throws AppContainerException {
		ManifestXML.getInstance().saveProperties(manifest, properties);
		refresh(manifest);
	}

	public void delProperties(File manifest, String group, String name) throws AppContainerException {
		ManifestXML.getInstance().delProperties(manifest, group, name);
		refresh(manifest);
	}

	public void saveDepend(File manifest, AppContextDepend depend) throws AppContainerException {
		ManifestXML.getInstance().saveDepend(manifest, depend);
		refresh(manifest);
	}

	public void saveRequires(File manifest, List<AppContextRequire> requires) throws AppContainerException {
		ManifestXML.getInstance().saveRequires(manifest, requires);
		refresh(manifest);
	}

	/**
	 * Adds required apps to a manifest; apps it requires already keep their handler.
	 */
	public void addRequires(File manifest, List<AppContextRequire> requires) throws AppContainerException {
		// Existing requirements come first and a new entry whose app id is already present is
		// dropped; for example, existing [a, b] plus [b, c] gives [a, b, c], with b keeping its
		// old entry.
		AppContext app = AppsResource.getAppContext(manifest.getAbsoluteFile().getParentFile().getName());
		List<AppContextRequire> all = new ArrayList<AppContextRequire>();
		Set<String> ids = new LinkedHashSet<String>();
		if (app != null) {
			for (AppContextRequire r : app.getRequires()) {
				if (ids.add(r.getAppId())) {
					all.add(r);
				}
			}
		}
		for (AppContextRequire r : requires) {
			if (ids.add(r.getAppId())) {
				all.add(r);
			}
		}
		saveRequires(manifest, all);
	}

	/* ------------------------------------------------------------ lifecycle */

	public void markOffline(AppContext app) {
		AppContextWrapper.createWrapper(app).setRuntimeState("OFFLINE");
		AppsLogger.warn(app, "应用已脱机，原因是其依赖的应用未安装或版本不符");
	}

	public AppContext start(UserContext me, AppContext app) {
		if (me != null && app != null) {
			AppsLogger.info(app, "[" + me.getUID() + "]启动应用");
		}
		return start(app);
	}

	/**
	 * Starts an installed app: its parent first, then its start listener's before(), the
	 * registration of its plugins, the state ACTIVE, after() and the lifecycle listeners.
	 *
	 * @return the app, with its new runtime state
	 * @throws AppContainerException if the app is not installed here
	 */
	public synchronized AppContext start(AppContext app) {
		if (app == null) {
			throw new AppContainerException("App not found");
		}
		if (!AppsResource.INSTALL.equals(app.getWarehouse())) {
			throw new AppContainerException("App[" + app.getId() + "] is uninstalled", app);
		}
		// An app that is already active is returned without calling any listener.
		if ("ACTIVE".equals(app.getRuntimeState())) {
			return app;
		}
		if (AppDependencyHelper.isOffline(app)) {
			markOffline(app);
			return app;
		}
		AppContext parent = app.getParentContext();
		// The check parent != app stops an app that names itself as parent from recursing; the
		// nested start re-enters the same lock.
		if (parent != null && parent != app && !isActive(parent)) {
			start(parent);
			if (!isActive(parent)) {
				AppContextWrapper.createWrapper(app).setRuntimeState("FAILED");
				AppsLogger.err(app, "启动失败，原因是父应用[" + parent.getName() + "]未启动");
				return app;
			}
		}
		AppContextWrapper w = AppContextWrapper.createWrapper(app);
		// Kept so a refusal by the start listener restores the earlier state instead of leaving
		// STARTING.
		String before = app.getRuntimeState();
		w.setRuntimeState("STARTING");
		try {
			// The factory is used only while the app is still bound to the container's own loader,
			// so an app that already has a loader keeps it.
			if (classLoaderFactory != null && app.getBindClassLoader() == AppContext.class.getClassLoader()) {
				ClassLoader cl = classLoaderFactory.apply(app);
				if (cl != null) {
					w.setBindClassLoader(cl);
				}
			}
			// An unusable listener class throws IllegalStateException here, which the catch below
			// turns into FAILED.
			if (!AppEventBus.getInstance().before(app, app.getStartListener())) {
				w.setRuntimeState(before);
				AppsLogger.warn(app, "启动被启动监听器拒绝");
				return app;
			}
			AppEventBus.getInstance().registerPlugins(app);
			// An app loader is registered only once per app id, so a restart does not load the app
			// twice.
			if (app.getBindClassLoader() instanceof AppClassLoader && AppsLoader.getInstance().getAppLoader(app.getId()) == null) {
				AppsLoader.getInstance().load(app, app.getBindClassLoader());
			}
			w.setRuntimeState("ACTIVE");
			w.setStartTime(new Date());
			AppEventBus.getInstance().after(app, app.getStartListener());
			AppsLogger.info(app, "应用已启动");
			// The lifecycle listeners run only after the app is ACTIVE and its own after() has
			// run.
			AppServiceController.fireStart(app);
		} catch (RuntimeException | LinkageError e) {
			w.setRuntimeState("FAILED");
			AppsLogger.err(app, "启动失败", "检查错误日志", e);
		}
		return app;
	}

	/**
	 * Stops an app and, first, the started apps depending on it.
	 */
	public synchronized AppContext stop(AppContext app) {
		if (app == null) {
			throw new AppContainerException("App not found");
		}
		// Only ACTIVE or FAILED apps are stopped; every other state is returned unchanged.
		if (!"ACTIVE".equals(app.getRuntimeState()) && !"FAILED".equals(app.getRuntimeState())) {
			return app;
		}
		List<AppContext> dependents = AppDependencyHelper.queryDependencies(app);
		// The dependency list has parents before dependents, so reversing it stops the deepest
		// dependents first; each nested stop also stops its own dependents.
		Collections.reverse(dependents);
		for (AppContext d : dependents) {
			if ("ACTIVE".equals(d.getRuntimeState())) {
				stop(d);
			}
		}
		AppContextWrapper w = AppContextWrapper.createWrapper(app);
		String before = app.getRuntimeState();
		w.setRuntimeState("STOPPING");
		try {
			// loaded while the app's class loader is still bound: after() runs once it is released
			AppListener stopListener = AppEventBus.getInstance().loadListener(app, app.getStopListener());
			if (stopListener != null && !stopListener.before(app)) {
				w.setRuntimeState(before);
				AppsLogger.warn(app, "停止被停止监听器拒绝");
				return app;
			}
			// Plugins and services are withdrawn while the app's class loader is still loaded.
			AppEventBus.getInstance().destroyPlugins(app);
			AppServiceController.unregist(app);
			if (app.getBindClassLoader() instanceof AppClassLoader) {
				AppsLoader.getInstance().unload(app.getId());
				w.setBindClassLoader(null);
			}
			w.setRuntimeState("STOPPED");
			w.setStartTime(null);
			AppEventBus.getInstance().after(app, stopListener);
			AppsLogger.info(app, "应用已停止");
		} catch (RuntimeException | LinkageError e) {
			// FAILED is again accepted by stop, so a failed stop can be retried.
			w.setRuntimeState("FAILED");
			AppsLogger.err(app, "停止失败", "检查错误日志", e);
		}
		return app;
	}

	public AppContext restart(UserContext me, AppContext app) {
		// If the stop listener refuses, the app stays ACTIVE and start returns it unchanged.
		stop(app);
		return start(me, app);
	}

	/**
	 * Uninstalls the app (see {@link AppUninstaller#uninstall}).
	 *
	 * @return app id to "ok" or to the reason of the failure
	 */
	public Map<String, String> uninstall(AppContext app) {
		return AppUninstaller.uninstall(app);
	}

	/**
	 * Calls an ASLP service for the caller app.
	 */
	public ResponseObject callASLP(AppContext caller, String aslp, Map<String, Object> params) {
		// A new ASLP service is created for every call.
		return ASLPExecuter.createService().call(caller, aslp, params);
	}
}
