/*
 * Reads the licence on the first query and answers every quota and service question from it. get
 * loads the signed file once and caches the parsed result in a volatile field with double-checked
 * locking. Expiry is re-checked on every call, so a licence that lapses while the server runs
 * switches the answers to the unlicensed values without a reload. A missing or unverified file is
 * cached as an empty licence, which has no expiry date and so is never valid.
 */
package com.evvalio.bpms.server;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The quotas and services of the server's licence, the file license.dat of the working
 * directory signed by the licence issuer (see {@link SignedFile}). Its content:
 * companyName, envType (DEV, QAS, TEST or PRD), maxUser, maxProcess, maxMobileDevice,
 * expireDate (yyyy-MM-dd) and services, a list of CC, DEVELOPER, SLA, BYOD, XBUS, I18N, PAASCLOUD.
 * <p>
 * Without a valid licence, or after its expiry date, the server runs unlicensed: no environment
 * type, no service, one user, no active process definition and no mobile device.
 */
public final class Quota {

	public static final String LICENCE_FILE = "license.dat";

	public static final String ENV_DEV = "DEV";
	public static final String ENV_QAS = "QAS";
	public static final String ENV_TEST = "TEST";
	public static final String ENV_PRD = "PRD";

	private static final int UNLICENSED_MAX_USER = 1;
	private static final int UNLICENSED_MAX_PROCESS = 0;
	private static final int UNLICENSED_MAX_MOBILE_DEVICE = 0;

	/**
	 * Set once and never cleared, so the file is read at most once per process; a changed licence
	 * needs a restart.
	 */
	private static volatile Licence licence;

	private Quota() {
	}

	private static final class Licence {
		final String companyName;
		final String envType;
		final int maxUser;
		final int maxProcess;
		final int maxMobileDevice;
		final Date expireDate;
		final Set<String> services = new HashSet<String>();

		Licence(JSONObject jo) {
			this.companyName = jo.getString("companyName") == null ? "" : jo.getString("companyName");
			// Environment and services are upper-cased, so "prd" in the file still matches
			// ENV_PRD.
			this.envType = jo.getString("envType") == null ? "" : jo.getString("envType").toUpperCase();
			// getIntValue gives 0 for a missing field, which getMaxUser reads as no limit.
			this.maxUser = jo.getIntValue("maxUser");
			this.maxProcess = jo.getIntValue("maxProcess");
			this.maxMobileDevice = jo.getIntValue("maxMobileDevice");
			Date d = null;
			String exp = jo.getString("expireDate");
			if (exp != null) {
				try {
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
					// Non-lenient parsing rejects impossible values, such as a thirteenth month,
					// instead of rolling them over.
					f.setLenient(false);
					d = f.parse(exp);
				} catch (ParseException e) {
					// an unreadable date ends the licence at once
					d = new Date(0);
				}
			}
			this.expireDate = d;
			JSONArray ss = jo.getJSONArray("services");
			if (ss != null) {
				for (int i = 0; i < ss.size(); i++) {
					services.add(ss.getString(i).toUpperCase());
				}
			}
		}

		/**
		 * A licence without expiry date ends at once: every licence must name its end
		 */
		boolean isValid() {
			// The expiry day itself counts: the date parses to its local midnight, and one day
			// (86,400,000 ms) is added, so the licence lapses at the following midnight. The epoch
			// date set for an unreadable value is long past, so it is never valid.
			return expireDate != null && System.currentTimeMillis() < expireDate.getTime() + 24L * 60 * 60 * 1000;
		}
	}

	/**
	 * The valid licence, null when the server runs unlicensed
	 */
	private static Licence get() {
		Licence l = licence;
		if (l == null) {
			synchronized (Quota.class) {
				l = licence;
				if (l == null) {
					JSONObject jo = SignedFile.read(new File(LICENCE_FILE));
					// An empty object yields a licence with no expiry date. A missing or rejected
					// file is therefore cached too and not read again.
					l = jo == null ? new Licence(new JSONObject()) : new Licence(jo);
					licence = l;
				}
			}
		}
		return l.isValid() ? l : null;
	}

	private static boolean hasService(String service) {
		Licence l = get();
		// Names are compared exactly against the upper-cased set, so callers must pass upper-case
		// names, as the public methods do.
		return l != null && l.services.contains(service);
	}

	private static boolean isEnv(String env) {
		Licence l = get();
		return l != null && env.equals(l.envType);
	}

	/**
	 * The licensee, "" when unlicensed
	 */
	public static String getCompanyName() {
		Licence l = get();
		return l == null ? "" : l.companyName;
	}

	/**
	 * DEV, QAS, TEST or PRD, "" when unlicensed
	 */
	public static String getEnvType() {
		Licence l = get();
		return l == null ? "" : l.envType;
	}

	public static boolean isDEV() {
		return isEnv(ENV_DEV);
	}

	public static boolean isQAS() {
		return isEnv(ENV_QAS);
	}

	public static boolean isTEST() {
		return isEnv(ENV_TEST);
	}

	public static boolean isPRD() {
		return isEnv(ENV_PRD);
	}

	/**
	 * The most users that may be open; 0 or less means no limit
	 */
	public static int getMaxUser() {
		Licence l = get();
		return l == null ? UNLICENSED_MAX_USER : l.maxUser;
	}

	/**
	 * The most process definitions that may be active
	 */
	public static int getMaxprocess() {
		Licence l = get();
		return l == null ? UNLICENSED_MAX_PROCESS : l.maxProcess;
	}

	/**
	 * The most mobile devices that may be bound
	 */
	public static int getMaxMobileDevice() {
		Licence l = get();
		return l == null ? UNLICENSED_MAX_MOBILE_DEVICE : l.maxMobileDevice;
	}

	/**
	 * The connection center
	 */
	public static boolean isCCService() {
		return hasService("CC");
	}

	/**
	 * App development (own apps, developer certificate)
	 */
	public static boolean isDeveloperService() {
		return hasService("DEVELOPER");
	}

	public static boolean isSLAService() {
		return hasService("SLA");
	}

	/**
	 * Own mobile devices of the users
	 */
	public static boolean isBYODService() {
		return hasService("BYOD");
	}

	/**
	 * The enterprise service bus adapters
	 */
	public static boolean isXBusService() {
		return hasService("XBUS");
	}

	/**
	 * More than the default language
	 */
	public static boolean isI18n() {
		return hasService("I18N");
	}

	/**
	 * The server runs as a cloud (PaaS) service
	 */
	public static boolean isPaasCloud() {
		return hasService("PAASCLOUD");
	}
}
