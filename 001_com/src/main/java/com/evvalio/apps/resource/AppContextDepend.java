/*
 * Holds the parent app id and its accepted-versions rule, and checks a version number against such
 * a rule. The same checker tests a package's platform requirement against the running server
 * version. Every version is compared as a double made from major.minor only.
 */
package com.evvalio.apps.resource;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;

/**
 * The parent app an app depends on (manifest element depend, its versions attribute).
 * <p>
 * versions holds one version (the lowest accepted), a comma separated list of accepted versions,
 * or entries ending in "+" meaning that version or higher.
 */
public class AppContextDepend {

	String appId;
	String versions = "";

	public AppContextDepend() {
	}

	public String getAppId() {
		return appId;
	}

	public String getVersions() {
		return versions;
	}

	/**
	 * Whether the installed version of the parent app satisfies versions.
	 */
	public boolean isDependVersion(double installedVersion) {
		return acceptVersion(versions, installedVersion);
	}

	/**
	 * Whether the running platform satisfies the platform version an app package requires. An
	 * empty requirement is always satisfied.
	 */
	public static boolean isDependEnvVersion(String env) {
		if (UtilString.isEmpty(env)) {
			return true;
		}
		double platform = parseVersion(AWSServerConf.getVersion());
		String required = env.trim();
		// A single version without + is read as a minimum, e.g. "6.3" becomes "6.3+", while a list
		// is left alone, so in "6.2,6.3" each entry needs an exact match.
		if (!required.endsWith("+") && required.indexOf(',') < 0) {
			required = required + "+";
		}
		return acceptVersion(required, platform);
	}

	static boolean acceptVersion(String versions, double installed) {
		if (UtilString.isEmpty(versions)) {
			return true;
		}
		String[] list = versions.split(",");
		// A single entry without + is a lower bound: versions "2.0" accepts an installed 2.0 or
		// 3.1 but not 1.5.
		if (list.length == 1 && !list[0].trim().endsWith("+")) {
			return installed >= parseVersion(list[0]);
		}
		for (String v : list) {
			v = v.trim();
			// Skips the empty entries that "1.0,,2.0" or a trailing comma produce.
			if (v.length() == 0) {
				continue;
			}
			// In a list, "+" entries are lower bounds and the other entries must match within a
			// small rounding tolerance; e.g. "1.0,2.0+" accepts 1.0 and 2.5 but not 1.5.
			if (v.endsWith("+")) {
				if (installed >= parseVersion(v.substring(0, v.length() - 1))) {
					return true;
				}
			} else if (Math.abs(installed - parseVersion(v)) < 0.0000001) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads major.minor of a version text, ignoring further parts: "6.3.2" gives 6.3.
	 */
	static double parseVersion(String v) {
		if (v == null) {
			return 0;
		}
		String[] parts = v.trim().split("\\.");
		try {
			if (parts.length >= 2) {
				return Double.parseDouble(parts[0] + "." + parts[1]);
			}
			// With no dot, e.g. "6", this gives 6.0; null or text that is not a number gives 0,
			// which meets only a minimum of 0.
			return Double.parseDouble(parts[0]);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
