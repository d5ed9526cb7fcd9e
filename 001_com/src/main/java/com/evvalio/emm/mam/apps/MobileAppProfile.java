/*
 * Wraps the element values of an app's mobile profile, as read by ProfileXML, with typed getters.
 * A missing value reads as "", so callers never see null.
 */
package com.evvalio.emm.mam.apps;

import com.evvalio.apps.resource.AppContext;

import java.util.Map;

/**
 * The mobile side of an app (its mobile/mobile-profile.xml): what kind of mobile app it is
 * (resourceType: package, itunes, h5url, framework, weex, h5plus), for which devices (deviceType
 * 1 phone, 2 tablet) and systems (osType android or iOS), and where its resources are.
 */
public class MobileAppProfile {

	private final AppContext appContext;
	/**
	 * The map is kept, not copied; NativeAppProfile reads its extra values from it.
	 */
	protected final Map<String, String> values;

	MobileAppProfile(AppContext appContext, Map<String, String> values) {
		this.appContext = appContext;
		this.values = values;
	}

	String value(String name) {
		String v = values.get(name);
		return v == null ? "" : v;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public String getResourceType() {
		return value("resourceType");
	}

	public String getResourceURI() {
		return value("resourceURI");
	}

	/**
	 * 1 phone, 2 tablet, 0 not given.
	 */
	public int getDeviceType() {
		try {
			// "" or text such as "phone" fails to parse and gives 0; "2" gives 2.
			return Integer.parseInt(value("deviceType"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isAutoDistribute() {
		// Only the exact text "true" counts; "TRUE" or a missing value gives false.
		return "true".equals(value("autoDistribute"));
	}

	public String getSSOType() {
		return value("ssoType");
	}
}
