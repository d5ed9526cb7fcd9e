/*
 * Restores apps from history packages. The app id comes from the package name; a known app is
 * stopped and its current folder archived. The package is unzipped into a staging folder beside
 * the target and moved into place, the manifest stamped with a restore date, the app registered
 * again in its former warehouse, and started again if it was active. Progress per app goes through
 * percentMap, which isRestore reads to tell whether a restore is running.
 */
package com.evvalio.apps.lifecycle;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.exception.AppContainerException;
import com.evvalio.exception.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Restores an app from a package of its history (apps/history/&lt;warehouse&gt;/&lt;file&gt;). The
 * current folder is kept first in apps/history/restore/ (as a "_bak" package).
 */
public final class AppRestorer {

	/**
	 * The progress (0-100) of the restore of each app.
	 */
	public static final Map<String, Integer> percentMap = new ConcurrentHashMap<String, Integer>();

	private AppRestorer() {
	}

	/**
	 * Whether the app can be restored now: no restore of it is running.
	 */
	public static boolean isRestore(String appId) {
		Integer p = percentMap.get(appId);
		// Absent or 0 means never run, 100 or more means finished; only 1 to 99 counts as running.
		return p == null || p.intValue() == 0 || p.intValue() >= 100;
	}

	/**
	 * @param restoreApps history packages as "warehouse/file name", the file named
	 *            &lt;appId&gt;.v&lt;version&gt;_&lt;buildNo&gt;...zip
	 */
	public static void restore(List<String> restoreApps) {
		for (String item : restoreApps) {
			File pkg = AppArchive.appsDir("history/" + item);
			String name = pkg.getName();
			// The last ".v" splits the name, e.g. "com.x.y.v2_5.zip" gives "com.x.y".
			int v = name.lastIndexOf(".v");
			if (v < 0) {
				// A bad name stops the whole list; items before it stay restored.
				throw new AppContainerException("还原文件名不正确[" + name + "]");
			}
			String appId = name.substring(0, v);
			percentMap.put(appId, 1);
			try {
				restore(pkg, appId);
			} catch (IOException | RuntimeException e) {
				AppsLogger.err(AppsResource.getAppContext(appId), "还原失败", "检查错误日志", e);
				// The first failure is logged and ends the list; later items are not tried.
				throw new AppContainerException(ExceptionUtil.getMessage(e));
			} finally {
				// Set to 100 on success and failure alike, so isRestore allows another try.
				percentMap.put(appId, 100);
			}
		}
	}

	private static void restore(File pkg, String appId) throws IOException {
		if (!pkg.exists()) {
			throw new AppContainerException("还原的备份文件不存在");
		}
		AppContext app = AppsResource.getAppContext(appId);
		// An app the container does not know goes into the install warehouse.
		String warehouse = app == null ? AppsResource.INSTALL : app.getWarehouse();
		// Read before stop, so an app that was running is started again at the end.
		boolean wasActive = app != null && AppsAPIManager.getInstance().isActive(app);
		File dir = new File(AppsResource.getWarehouseDir(warehouse), appId);
		if (app != null) {
			AppsLogger.info(app, "开始还原");
			AppsAPIManager.getInstance().stop(app);
			// The current folder is kept as a "_bak" package under restore before anything
			// replaces it.
			AppArchive.toHistory(app, "restore", true);
		}
		percentMap.put(appId, 40);
		// Unzipping into a staging folder first means a package with no manifest or with entries
		// outside fails before the app folder is touched; a staging folder from an earlier run is
		// cleared first.
		File staging = new File(dir.getPath() + ".restore");
		AppArchive.delete(staging);
		AppArchive.unzip(pkg, staging);
		percentMap.put(appId, 70);
		// move deletes the current app folder, then puts the staging folder in its place.
		AppArchive.move(staging, dir);
		Map<String, String> values = new HashMap<String, String>();
		values.put("restoreDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		com.evvalio.apps.resource.ManifestXML.getInstance().saveKeyValue(new File(dir, "manifest.xml"), values);
		AppContext restored = AppsResource.appRegister(warehouse, appId);
		// An app restored in the uninstall warehouse stays UNINSTALLED; otherwise it is READY and
		// is started only if it was active.
		AppContextWrapper.createWrapper(restored).setRuntimeState(AppsResource.UNINSTALL.equals(warehouse) ? "UNINSTALLED" : "READY");
		if (wasActive) {
			AppsAPIManager.getInstance().start(restored);
		}
		AppsLogger.info(restored, "完成还原");
	}
}
