package com.evvalio.bpms.commons.appstore.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one solution package being installed at a time, and the state of each of its apps by
 * product id: "0" to install, "1" installed (or newest already), "2" failed.
 */
public final class AppStoreSolutionPackageInstallState {

	/**
	 * The package being installed, null when none.
	 */
	public static volatile String spId;
	/**
	 * "cancel" once the install was cancelled, else null.
	 */
	public static volatile String state;
	private static final Map<String, String> APPS = new LinkedHashMap<String, String>();

	private AppStoreSolutionPackageInstallState() {
	}

	public static synchronized String getInstallSP() {
		return spId;
	}

	/**
	 * Takes the install slot for a package.
	 *
	 * @return false when another package is being installed
	 */
	public static synchronized boolean setInstallSP(String id) {
		if (spId != null && !spId.equals(id)) {
			return false;
		}
		spId = id;
		state = null;
		APPS.clear();
		return true;
	}

	public static synchronized void setApps(String id, Map<String, String> apps) {
		if (id != null && id.equals(spId)) {
			APPS.clear();
			APPS.putAll(apps);
		}
	}

	public static synchronized void setInstallState(String id, String productId, String appState) {
		if (id != null && id.equals(spId)) {
			APPS.put(productId, appState);
		}
	}

	/**
	 * Frees the install slot.
	 */
	public static synchronized void emptyInstallSP() {
		spId = null;
		APPS.clear();
	}

	/**
	 * successNum, errNum and installedPersent (share of the apps done, 100 when there is nothing
	 * to install).
	 */
	public static synchronized Map<String, Integer> getInstallPersent() {
		int success = 0;
		int err = 0;
		for (String s : APPS.values()) {
			if ("1".equals(s)) {
				success++;
			} else if ("2".equals(s)) {
				err++;
			}
		}
		Map<String, Integer> m = new LinkedHashMap<String, Integer>();
		m.put("successNum", success);
		m.put("errNum", err);
		m.put("installedPersent", APPS.isEmpty() ? 100 : (success + err) * 100 / APPS.size());
		return m;
	}
}
