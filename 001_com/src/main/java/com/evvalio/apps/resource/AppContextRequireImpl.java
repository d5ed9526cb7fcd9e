/*
 * Mutable holder for a require entry. Its handler defaults to warning, which
 * AppDependencyHelper.isOffline ignores, so only entries set to error can take an app offline.
 */
package com.evvalio.apps.resource;

public class AppContextRequireImpl implements AppContextRequire {

	private String appId;
	private String notActiveHandler = "warning";

	public AppContextRequireImpl() {
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getNotActiveHandler() {
		return notActiveHandler;
	}

	public void setNotActiveHandler(String notActiveHandler) {
		this.notActiveHandler = notActiveHandler;
	}
}
