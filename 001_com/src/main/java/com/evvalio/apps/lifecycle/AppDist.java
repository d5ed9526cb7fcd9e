/*
 * Packs an installed app's folder into <appId>.app at the file path the document center gives for
 * the platform's app resource profile. Progress per app id goes into percentMap for a caller to
 * poll. Because packing is a single zip call, the value only steps 1, 10, 100, or drops to 0 on
 * failure and stays there until the next packing.
 */
package com.evvalio.apps.lifecycle;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.exception.AppContainerException;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packs an installed app into a distributable package &lt;appId&gt;.app, stored in the app resource
 * repository of the document center (group appId, file "distFile") for download.
 */
public final class AppDist {

	/**
	 * The progress (0-100) of the packing of each app.
	 */
	public static final Map<String, Integer> percentMap = new ConcurrentHashMap<String, Integer>();

	private AppDist() {
	}

	public static String makeApp(AppContext app) throws AppContainerException {
		return makeApp(app, false);
	}

	/**
	 * @param withSource whether the app's src folder goes into the package
	 * @return the path of the package
	 */
	public static String makeApp(AppContext app, boolean withSource) throws AppContainerException {
		if (app == null) {
			throw new AppContainerException("App not found");
		}
		percentMap.put(app.getId(), 1);
		try {
			// Only getFilePath of this context is used; the zip is written straight to that path.
			DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("_bpm.platform", "!appresource"), app.getId(), "distFile", app.getId(), app.getId() + ".app");
			File target = new File(dc.getFilePath());
			percentMap.put(app.getId(), 10);
			if (withSource) {
				AppArchive.zip(new File(app.getPath()), target);
			} else {
				// Without source, the top-level src folder is left out of the package.
				AppArchive.zip(new File(app.getPath()), target, "src");
			}
			percentMap.put(app.getId(), 100);
			AppsLogger.info(app, "已生成安装包[" + target.getName() + "]");
			return target.getPath();
		} catch (IOException | RuntimeException e) {
			// 0 marks the failure for pollers; the cause is wrapped with the app.
			percentMap.put(app.getId(), 0);
			throw new AppContainerException(e, app);
		}
	}
}
