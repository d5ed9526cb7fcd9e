/*
 * Installs uploaded packages one by one. Each name is resolved to a file and its app id taken from
 * the file name. The package is then checked (id format, not yet present, readable manifest,
 * platform dependency, purchase), unzipped into the install warehouse, stamped with an install
 * date, validated, offered to the app's install listener, registered, given its install SQL,
 * archived to history, and its upload deleted. A failure after unzipping unregisters the app and
 * removes its folder; each package's outcome goes into the result map without stopping the others.
 */
package com.evvalio.apps.lifecycle;

import com.evvalio.apps.lifecycle.event.AppEventBus;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.apps.resource.AppNaming;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.apps.resource.db.DBScript;
import com.evvalio.bpms.commons.appstore.util.AppStoreHttpRequestUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Installs app packages (.app) from the upload folder apps/upload/ into apps/install/&lt;appId&gt;/.
 */
public final class AppInstaller {

	/**
	 * The last deployment message of each app being installed (navigation entries created ...).
	 */
	public static final Map<String, String> deployMessageMap = new ConcurrentHashMap<String, String>();

	private AppInstaller() {
	}

	/**
	 * The folder app packages are uploaded to before they are installed or upgraded.
	 */
	public static String getUploadPath() {
		File dir = AppArchive.appsDir("upload/");
		dir.mkdirs();
		// The returned path always ends in "/".
		return dir.getPath() + "/";
	}

	/**
	 * Whether a package of this app can be installed: the app is neither installed nor waiting in
	 * the uninstall list.
	 */
	public static boolean isInstall(String appId) {
		return AppsResource.getAppContext(appId) == null;
	}

	static File packageFile(String fileName) {
		File f = new File(fileName);
		// An absolute path, or a relative one that exists from the working directory, is used as
		// given; anything else is looked up in the upload folder.
		if (f.isAbsolute() || f.exists()) {
			return f;
		}
		return new File(getUploadPath(), fileName);
	}

	static String appIdOf(File pkg) {
		String name = pkg.getName();
		// E.g. "com.x.y.app" gives "com.x.y"; a name without ".app" is used whole as the id.
		return name.endsWith(".app") ? name.substring(0, name.length() - 4) : name;
	}

	/**
	 * Reads the manifest of a package without unpacking it.
	 */
	static Document readManifest(File pkg) throws IOException {
		try (ZipFile zip = new ZipFile(pkg)) {
			ZipEntry e = zip.getEntry("manifest.xml");
			if (e == null) {
				throw new IOException("The package [" + pkg.getName() + "] holds no manifest.xml");
			}
			SAXReader reader = new SAXReader();
			// The manifest is parsed without loading external DTDs or expanding external general
			// entities; setFeature failures arrive as SAXException below.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			return reader.read(zip.getInputStream(e));
		} catch (org.dom4j.DocumentException | org.xml.sax.SAXException e) {
			// Parse and feature errors both become IOException, so install reports them as the
			// package's message.
			throw new IOException("The manifest of [" + pkg.getName() + "] is not valid: " + e.getMessage());
		}
	}

	/**
	 * Checks a package before install or upgrade: the platform version it needs and, for an app
	 * of the app store, that it was paid for.
	 *
	 * @return null, or why the package is refused
	 */
	static String check(String appId, Document manifest) {
		String env = null;
		// Every depend element is read but only the last env is kept; with none, null is passed on
		// to the version check.
		for (Element depend : manifest.getRootElement().elements("depend")) {
			env = depend.attributeValue("env");
		}
		if (!AppContextDepend.isDependEnvVersion(env)) {
			return "当前应用依赖平台版本[" + env + "]，需先升级平台";
		}
		String productId = manifest.getRootElement().elementTextTrim("productId");
		// The store is asked only when the manifest names a productId.
		if (!UtilString.isEmpty(productId) && !AppStoreHttpRequestUtil.isPaid(productId)) {
			return "应用[" + appId + "]来自应用商店且未购买，不能安装";
		}
		return null;
	}

	/**
	 * Installs the packages (file names in the upload folder, or paths). The apps are registered
	 * READY; starting them is up to the caller.
	 *
	 * @return app id to "ok" or to why it was not installed
	 */
	public static Map<String, String> install(List<String> fileNames) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String fileName : fileNames) {
			File pkg = packageFile(fileName);
			String appId = appIdOf(pkg);
			try {
				// Results keep the order of the names; two files with the same app id leave only
				// the later result under that key.
				result.put(appId, install(pkg, appId));
			} catch (IOException | RuntimeException e) {
				result.put(appId, ExceptionUtil.getMessage(e));
			}
		}
		return result;
	}

	private static String install(File pkg, String appId) throws IOException {
		// Checks up to the manifest return a message instead of throwing, and nothing has been
		// written yet, so no rollback is needed.
		if (!pkg.exists()) {
			return "安装包[" + pkg.getName() + "]不存在";
		}
		if (!AppNaming.appId(appId)) {
			return "应用ID[" + appId + "]格式不符合要求";
		}
		if (!isInstall(appId)) {
			return "应用[" + appId + "]已安装或在卸载列表中";
		}
		Document manifest = readManifest(pkg);
		String refused = check(appId, manifest);
		if (refused != null) {
			return refused;
		}
		File dir = new File(AppsResource.getWarehouseDir(AppsResource.INSTALL), appId);
		try {
			AppArchive.unzip(pkg, dir);
			Map<String, String> values = new HashMap<String, String>();
			// The install date is written before validateApp so the validated and registered
			// contexts read the stamped manifest.
			values.put("installDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			com.evvalio.apps.resource.ManifestXML.getInstance().saveKeyValue(new File(dir, "manifest.xml"), values);
			AppContext app = AppsResource.validateApp(dir);
			// A refusal comes before registration, so only the unzipped folder has to go.
			if (!AppEventBus.getInstance().before(app, app.getInstallListener())) {
				AppArchive.delete(dir);
				return "安装被安装监听器拒绝";
			}
			// Later steps use the context returned by registration, not the validated one.
			app = AppsResource.appRegister(AppsResource.INSTALL, appId);
			DBScript.getInstance().execute(DBScript.getInstance().getInstallStatement(app));
			AppEventBus.getInstance().after(app, app.getInstallListener());
			AppArchive.toHistory(app, "install", false);
			AppsLogger.info(app, "应用已安装");
			// The upload is removed only after everything succeeded; its return value is ignored.
			pkg.delete();
			return "ok";
		} catch (IOException | RuntimeException e) {
			// Rollback runs for any failure after unzipping, then the exception goes up so the
			// caller's map records its message.
			AppsResource.appUnregister(appId);
			AppArchive.delete(dir);
			throw e;
		}
	}
}
