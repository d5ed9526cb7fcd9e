/*
 * Each package is resolved to a file and an app id through AppInstaller. Its upgrade runs under a
 * progress entry in percentMap that moves through 1, 20, 40, 60 and 80, and the finally block
 * always sets it to 100, whatever the outcome. The private upgrade refuses before touching
 * anything: the app must be installed, the package present, AppInstaller.check must pass, the
 * manifest version must parse and be newer, and the upgrade listener's before() must agree. After
 * that the steps run in a fixed order: stop, archive, unzip into a staging folder, move it over
 * the app folder, rewrite the dates and kept parameter values in the new manifest, register again,
 * call after(), and restart the app if it was active.
 */
package com.evvalio.apps.lifecycle;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.event.AppEventBus;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.apps.resource.ManifestXML;
import com.evvalio.exception.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;

/**
 * Upgrades installed apps from packages: the current folder is kept in apps/history/upgrade/, the
 * package replaces it, the values of the app parameters are kept, and an app that was started is
 * started again.
 */
public final class AppUpgrader {

	/**
	 * The progress (0-100) of the upgrade of each app.
	 */
	public static final Map<String, Integer> percentMap = new ConcurrentHashMap<String, Integer>();

	private AppUpgrader() {
	}

	/**
	 * Whether a package of this version and build is newer than the installed app.
	 */
	public static boolean isUpgrade(String appId, double version, int buildNo) {
		AppContext app = AppsResource.getAppContext(appId);
		if (app == null || !AppsResource.INSTALL.equals(app.getWarehouse())) {
			return false;
		}
		// Version decides first and the build only breaks a tie; with 1.2 build 5 installed, 1.2
		// build 6 and 1.3 build 1 upgrade, while 1.2 build 5 does not.
		return version > app.getVersion() || (version == app.getVersion() && buildNo > app.getBuildNo());
	}

	/**
	 * @param fileNames package file names in the upload folder, or paths
	 * @return app id to "ok" or to why it was not upgraded
	 */
	public static Map<String, String> upgrade(List<String> fileNames) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String fileName : fileNames) {
			File pkg = AppInstaller.packageFile(fileName);
			String appId = AppInstaller.appIdOf(pkg);
			percentMap.put(appId, 1);
			try {
				// A second package for the same app id overwrites the earlier entry in the result.
				result.put(appId, upgrade(pkg, appId));
			} catch (IOException | RuntimeException e) {
				AppsLogger.err(AppsResource.getAppContext(appId), "升级失败", "检查错误日志", e);
				result.put(appId, ExceptionUtil.getMessage(e));
			} finally {
				// Progress reaches 100 for refusals and failures as well, so only the result map
				// tells whether the upgrade succeeded.
				percentMap.put(appId, 100);
			}
		}
		return result;
	}

	private static String upgrade(File pkg, String appId) throws IOException {
		AppContext app = AppsResource.getAppContext(appId);
		if (app == null || !AppsResource.INSTALL.equals(app.getWarehouse())) {
			return "应用[" + appId + "]未安装";
		}
		if (!pkg.exists()) {
			return "升级包[" + pkg.getName() + "]不存在";
		}
		Document manifest = AppInstaller.readManifest(pkg);
		String refused = AppInstaller.check(appId, manifest);
		if (refused != null) {
			AppsLogger.warn(app, refused);
			return refused;
		}
		double version;
		int buildNo;
		try {
			version = Double.parseDouble(manifest.getRootElement().elementTextTrim("version"));
			String b = manifest.getRootElement().elementTextTrim("buildNo");
			// A missing or empty buildNo counts as 1; a non-numeric one is caught below and
			// refuses the package.
			buildNo = b == null || b.length() == 0 ? 1 : Integer.parseInt(b);
		} catch (RuntimeException e) {
			return "升级包的版本号不正确";
		}
		if (!isUpgrade(appId, version, buildNo)) {
			return "升级包的版本[" + version + "." + buildNo + "]不高于已安装的版本[" + app.getVersion() + "." + app.getBuildNo() + "]";
		}
		AppsLogger.info(app, "开始升级至[" + version + "." + buildNo + "]");
		// Read before the stop below, so the app can be started again at the end only if it was
		// running.
		boolean wasActive = AppsAPIManager.getInstance().isActive(app);
		// Nothing has changed yet when the listener refuses; an unusable listener class throws,
		// and the caller reports that as a failure.
		if (!AppEventBus.getInstance().before(app, app.getUpgradeListener())) {
			return "升级被升级监听器拒绝";
		}
		// The old values are copied now because registering the app again replaces the context
		// they live in.
		List<AppContextProperty> properties = new ArrayList<AppContextProperty>(app.getProperty().values());
		// Stopping first, which also stops the apps depending on it, releases the app before its
		// folder is archived and replaced.
		AppsAPIManager.getInstance().stop(app);
		percentMap.put(appId, 20);
		AppArchive.toHistory(app, "upgrade", true);
		percentMap.put(appId, 40);
		File dir = new File(app.getPath());
		File staging = new File(dir.getPath() + ".upgrade");
		// Any leftover staging folder is removed so old files cannot mix with the new package.
		AppArchive.delete(staging);
		AppArchive.unzip(pkg, staging);
		percentMap.put(appId, 60);
		AppArchive.move(staging, dir);
		File manifestFile = new File(dir, "manifest.xml");
		Map<String, String> values = new HashMap<String, String>();
		// installDate is written back from the old context so the package's manifest cannot reset
		// it.
		values.put("upgradeDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (app.getInstallDate() != null) {
			values.put("installDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(app.getInstallDate()));
		}
		ManifestXML.getInstance().saveKeyValue(manifestFile, values);
		keepValues(manifestFile, properties);
		percentMap.put(appId, 80);
		// Registering again reads the new manifest; the fresh context starts as READY until it is
		// restarted below.
		AppContext upgraded = AppsResource.appRegister(AppsResource.INSTALL, appId);
		AppContextWrapper.createWrapper(upgraded).setRuntimeState("READY");
		AppEventBus.getInstance().after(upgraded, upgraded.getUpgradeListener());
		if (wasActive) {
			AppsAPIManager.getInstance().start(upgraded);
		}
		AppsLogger.info(upgraded, "完成升级");
		// The package is deleted only after a successful upgrade.
		pkg.delete();
		return "ok";
	}

	/**
	 * The parameters the new manifest declares too keep the values set before the upgrade.
	 */
	private static void keepValues(File manifestFile, List<AppContextProperty> old) {
		// The new folder's manifest is read into a context to learn which parameters it declares.
		AppContext fresh = AppsResource.validateApp(manifestFile.getParentFile());
		List<AppContextProperty> keep = new ArrayList<AppContextProperty>();
		for (AppContextProperty p : old) {
			AppContextProperty now = fresh.getPropertyObj(p.getName());
			// A value is kept only when name and group both match; for example, timeout in group
			// db survives only if the new manifest still declares timeout in db.
			if (now != null && now.getGroup().equals(p.getGroup())) {
				AppContextWrapper.createAppContextProperty(now).setValue(p.getValue());
				keep.add(now);
			}
		}
		// When no parameter matches, the manifest is left as the package shipped it.
		if (!keep.isEmpty()) {
			ManifestXML.getInstance().saveProperties(manifestFile, keep);
		}
	}
}
