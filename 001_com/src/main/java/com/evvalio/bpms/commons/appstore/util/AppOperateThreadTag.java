/*
 * Carries out the operation recorded in an AppDownLog, on its own thread as a Runnable or directly
 * through doOpterate. The package is downloaded to the app id plus .app in the upload folder, with
 * percent progress and a cancel check passed to the downloader. It is then verified and handed to
 * AppUpgrader or AppInstaller. Every outcome ends as a status on the log, and a package that fails
 * a check or throws is deleted.
 */
package com.evvalio.bpms.commons.appstore.util;

import com.evvalio.apps.lifecycle.AppInstaller;
import com.evvalio.apps.lifecycle.AppUpgrader;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.appstore.model.AppDownLog;
import com.evvalio.exception.ExceptionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Downloads the package of an app store product into the upload folder, checks its size and
 * checksum, then installs (and starts) or upgrades the app. The progress is kept in the
 * operation's {@link AppDownLog}.
 */
public class AppOperateThreadTag implements Runnable {

	private final AppDownLog log;
	private final String storeSid;

	public AppOperateThreadTag(AppDownLog log, String storeSid) {
		this.log = log;
		this.storeSid = storeSid;
	}

	public void run() {
		doOpterate();
	}

	private boolean cancelled() {
		// Cancel is a status another thread sets on the shared log. The downloader polls it, and
		// it is checked again once the download returns.
		return "cancel".equals(log.getStatus());
	}

	private void fail(String status, String msg) {
		log.setStatus(status);
		log.setErrorMsg(msg);
	}

	/**
	 * Runs the operation in the calling thread.
	 */
	public void doOpterate() {
		String appId = log.getAppId();
		File pkg = new File(AppInstaller.getUploadPath(), appId + ".app");
		try {
			boolean done = AppStoreHttpRequestUtil.download(AppStoreURLCreateUtil.getAppDownloadUrl(storeSid, log.getProductId()), pkg, log::setPercent, this::cancelled);
			// A download that stops early or is cancelled deletes the partial file and ends as
			// cancel, not as an error.
			if (!done || cancelled()) {
				pkg.delete();
				log.setStatus("cancel");
				return;
			}
			if (log.getFilesize() != null && log.getFilesize().intValue() > 0 && pkg.length() != log.getFilesize().intValue()) {
				pkg.delete();
				fail("loaderr", "应用包大小不符");
				return;
			}
			if (log.getAppMd5() != null && log.getAppMd5().length() > 0 && !log.getAppMd5().equalsIgnoreCase(FileMD5Util.getMD5(pkg))) {
				pkg.delete();
				fail("loaderr", "应用包校验失败");
				return;
			}
			List<String> files = new ArrayList<String>();
			files.add(pkg.getName());
			// An app that is already installed is upgraded even when the operation asked for an
			// install.
			boolean upgrade = "upgrade".equals(log.getOperateType()) || AppsAPIManager.getInstance().isInstalled(appId);
			if (upgrade) {
				log.setStatus("uping");
				Map<String, String> r = AppUpgrader.upgrade(files);
				String msg = r.get(appId);
				if ("ok".equals(msg)) {
					log.setStatus("upover");
				} else {
					fail("uperr", msg);
				}
			} else {
				log.setStatus("insting");
				Map<String, String> r = AppInstaller.install(files);
				String msg = r.get(appId);
				if ("ok".equals(msg)) {
					AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
					// Only a fresh install starts the app here; an upgrade does not call start.
					AppsAPIManager.getInstance().start(app);
					log.setStatus("instover");
				} else {
					fail("insterr", msg);
				}
			}
		} catch (Exception e) {
			// Any exception, including one thrown by install or upgrade, deletes the package and
			// ends as loaderr with the exception's message.
			pkg.delete();
			fail("loaderr", ExceptionUtil.getMessage(e));
		}
	}
}
