/*
 * Describes one ASLP service. HttpCaller reads getHttpService to decide whether HTTP callers may
 * reach it, and getServiceName to address the call.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * An ASLP service an app offers: its name (called as aslp://appId/name), the class implementing
 * {@link com.evvalio.apps.resource.interop.aslp.ASLP}, a description and, when the service is open
 * to HTTP callers, how they authenticate.
 */
public class ASLPPluginProfile extends AWSPluginProfile {

	private String aslp;
	private String desc;
	private HttpASLP httpService;

	public ASLPPluginProfile(String aslp, String clazzName, String desc, HttpASLP httpService) {
		super(clazzName);
		this.aslp = aslp;
		this.desc = desc;
		this.httpService = httpService;
	}

	public String getAslp() {
		return aslp;
	}

	/**
	 * The full address: aslp://appId/name
	 */
	public String getServiceName() {
		return "aslp://" + (getAppContext() == null ? "" : getAppContext().getId()) + "/" + aslp;
	}

	public String getDesc() {
		return desc;
	}

	public HttpASLP getHttpService() {
		return httpService;
	}
}
