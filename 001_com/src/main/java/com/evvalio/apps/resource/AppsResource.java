package com.evvalio.apps.resource;

import com.evvalio.bpms.server.ClusterFilesHelper;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.exception.AppContainerException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of the apps on this server, read from the app folders:
 * apps/install/&lt;appId&gt;/manifest.xml for the installed apps and apps/uninstall/&lt;appId&gt;/ for the
 * apps uninstalled but not deleted yet.
 */
public final class AppsResource {

	public static final String INSTALL = "install";
	public static final String UNINSTALL = "uninstall";

	private static final String[] HISTORIES = { "install", "uninstall", "upgrade", "restore" };

	private static final Map<String, AppContext> INSTALLED = new LinkedHashMap<String, AppContext>();
	private static final Map<String, AppContext> UNINSTALLED = new LinkedHashMap<String, AppContext>();
	private static volatile boolean loaded;

	private AppsResource() {
	}

	/**
	 * The folder of a warehouse: ../apps/install/ or ../apps/uninstall/
	 */
	public static File getWarehouseDir(String warehouse) {
		return new File(ClusterFilesHelper.getAppLocal() + warehouse + "/");
	}

	/**
	 * Reads every app folder of both warehouses again; a folder whose manifest cannot be read is
	 * skipped and reported on the console. Contexts of apps already known are kept (their values
	 * are read again), so references held elsewhere stay valid.
	 *
	 * @return the installed apps
	 */
	public static synchronized List<AppContext> loadAll() {
		// a lookup of another thread waits until both warehouses are read
		loaded = true;
		// the history warehouses that installing, upgrading, uninstalling and restoring fill, and
		// that the console lists for a restore
		for (String history : HISTORIES) {
			new File(ClusterFilesHelper.getAppLocal() + "history/" + history + "/").mkdirs();
		}
		load(INSTALL, INSTALLED);
		load(UNINSTALL, UNINSTALLED);
		return getInstalledApps();
	}

	// called by loadAll alone, under its lock
	private static void load(String warehouse, Map<String, AppContext> target) {
		File dir = getWarehouseDir(warehouse);
		File[] folders = dir.listFiles();
		Map<String, AppContext> found = new LinkedHashMap<String, AppContext>();
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				if (!folder.isDirectory() || isIgnoreResource(folder) || !new File(folder, "manifest.xml").exists()) {
					continue;
				}
				try {
					AppContext app = ManifestXML.getInstance().parse(folder, warehouse);
					AppContext old = target.get(app.getId());
					if (old != null) {
						updateByFile(old, new File(folder, "manifest.xml"));
						app = old;
					}
					found.put(app.getId(), app);
				} catch (AppContainerException e) {
					System.err.println("App[" + folder.getName() + "] " + e.getMessage());
				}
			}
		}
		target.clear();
		target.putAll(found);
		linkParents();
	}

	/**
	 * Points each app's parent context at the installed app it depends on.
	 */
	private static void linkParents() {
		for (AppContext app : INSTALLED.values()) {
			app.parentContext = app.depend == null ? null : INSTALLED.get(app.depend.getAppId());
		}
	}

	/**
	 * An installed app, else an uninstalled one, else null.
	 */
	public static synchronized AppContext getAppContext(String appId) {
		if (appId == null) {
			return null;
		}
		if (!loaded) {
			loadAll();
		}
		AppContext app = INSTALLED.get(appId);
		return app != null ? app : UNINSTALLED.get(appId);
	}

	/**
	 * The installed apps; the warehouses are read at the first call when nobody loaded them yet.
	 */
	public static List<AppContext> getInstalledApps() {
		if (!loaded) {
			loadAll();
		}
		synchronized (AppsResource.class) {
			return new ArrayList<AppContext>(INSTALLED.values());
		}
	}

	public static synchronized List<AppContext> getUninstalledApps() {
		if (!loaded) {
			loadAll();
		}
		return new ArrayList<AppContext>(UNINSTALLED.values());
	}

	/**
	 * Reads and checks an app folder without registering it.
	 *
	 * @throws AppContainerException if the folder holds no valid manifest or the app id is not valid
	 */
	public static AppContext validateApp(File appDir) throws AppContainerException {
		if (appDir == null || !appDir.isDirectory()) {
			throw new AppContainerException("App folder not found: " + appDir);
		}
		if (!AppNaming.appId(appDir.getName()) && !appDir.getName().startsWith("_bpm.")) {
			throw new AppContainerException("App id [" + appDir.getName() + "] is not valid");
		}
		AppContext app = ManifestXML.getInstance().parse(appDir, appDir.getParentFile() == null ? INSTALL : appDir.getParentFile().getName());
		if (app.getName() == null || app.getName().trim().length() == 0) {
			throw new AppContainerException("App [" + appDir.getName() + "] has no name", app);
		}
		return app;
	}

	/**
	 * Reads the app folder apps/&lt;warehouse&gt;/&lt;appId&gt;/ and registers (or refreshes) its context
	 * in that warehouse, removing it from the other one.
	 */
	public static AppContext appRegister(String warehouse, String appId) throws AppContainerException {
		File folder = new File(getWarehouseDir(warehouse), appId);
		AppContext app = validateApp(folder);
		synchronized (AppsResource.class) {
			Map<String, AppContext> target = UNINSTALL.equals(warehouse) ? UNINSTALLED : INSTALLED;
			Map<String, AppContext> other = UNINSTALL.equals(warehouse) ? INSTALLED : UNINSTALLED;
			AppContext old = target.get(appId);
			if (old == null) {
				old = other.get(appId);
			}
			if (old != null) {
				// keep the object others hold, with its runtime values
				old.warehouse = warehouse;
				old.path = app.path;
				updateByFile(old, new File(folder, "manifest.xml"));
				app = old;
			} else if (app.installDate == null) {
				app.installDate = new Date();
			}
			other.remove(appId);
			target.put(appId, app);
			linkParents();
		}
		return app;
	}

	/**
	 * Forgets an app (after it was deleted).
	 */
	public static synchronized void appUnregister(String appId) {
		INSTALLED.remove(appId);
		UNINSTALLED.remove(appId);
		linkParents();
	}

	/**
	 * Reads the manifest again into the app's context.
	 */
	public static void updateByFile(AppContext app, File manifest) throws AppContainerException {
		ManifestXML xml = ManifestXML.getInstance();
		org.dom4j.Element root = xml.read(manifest).getRootElement();
		synchronized (app) {
			app.lastModified = manifest.lastModified();
			xml.fill(app, root);
			app.mobileAppProfile = MobileAppsResource.load(app, manifest.getAbsoluteFile().getParentFile());
		}
		synchronized (AppsResource.class) {
			app.parentContext = app.depend == null ? null : INSTALLED.get(app.depend.getAppId());
		}
	}

	/**
	 * Files the app container never reads as app resources: hidden files and folders and the
	 * files version control and operating systems leave.
	 */
	public static boolean isIgnoreResource(File file) {
		if (file == null) {
			return true;
		}
		String name = file.getName();
		return name.startsWith(".") || name.equals("Thumbs.db") || name.equals("desktop.ini") || name.equals("CVS") || name.endsWith("~") || name.endsWith(".bak");
	}
}
