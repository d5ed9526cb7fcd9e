/*
 * Base of every plugin profile. It holds the implementation class name and the declaring app,
 * which subclasses use to derive ids and class loaders and PluginMetas reads when dispatching.
 */
package com.evvalio.apps.resource.plugin.profile;

import com.evvalio.apps.resource.AppContext;

/**
 * A plugin an app declares through its plugin listener (or the platform through its
 * ...PluginsInit): the profile names the implementation class and the values its registry needs.
 * The app container sets the declaring app before the profile is registered.
 */
public abstract class AWSPluginProfile {

	/**
	 * Null until setAppContext; the subclasses shown fall back to other values while it is null.
	 */
	private AppContext appContext;
	private String clazzName;

	protected AWSPluginProfile(String clazzName) {
		this.clazzName = clazzName;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * The full name of the implementation class, loaded through the declaring app's class loader.
	 */
	public String getClazzName() {
		return clazzName;
	}

	@Override
	public String toString() {
		// For example, a cache profile for class a.B prints as CachePluginProfile[a.B].
		return getClass().getSimpleName() + "[" + clazzName + "]";
	}
}
