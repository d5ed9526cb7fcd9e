/*
 * Holds an extension one app sends to another through an ASLP address and parameters.
 * getParentAppId derives the target app from that address, and setCall records whether the
 * target's service has been called.
 */
package com.evvalio.apps.resource.plugin.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * An extension an app contributes to another app: its name ("Target->Entry"), the ASLP service of
 * the target app that accepts it ("aslp://targetAppId/service") and the parameters of that call.
 * The call is made once the target app is active.
 */
public class AppExtensionProfile extends AWSPluginProfile {

	private String name;
	private String aslp;
	private Map<String, Object> params;
	private boolean call;

	public AppExtensionProfile(String name, String aslp, Map<String, Object> params) {
		// There is no implementation class: the extension is data passed to the target app's
		// service.
		super(null);
		this.name = name;
		this.aslp = aslp;
		// A null map becomes an empty one, so getParams never returns null.
		this.params = params == null ? new HashMap<String, Object>() : params;
	}

	/**
	 * The extension name, unique among all apps.
	 */
	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getAslp() {
		return aslp;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * The app whose ASLP service receives the extension: the host part of the aslp address.
	 */
	public String getParentAppId() {
		String s = aslp == null ? "" : aslp;
		if (s.startsWith("aslp://")) {
			s = s.substring("aslp://".length());
		}
		int i = s.indexOf('/');
		return i > -1 ? s.substring(0, i) : s;
	}

	/**
	 * Marks whether the target app's service was called for this extension.
	 */
	public void setCall(boolean call) {
		this.call = call;
	}
}
