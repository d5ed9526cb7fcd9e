/*
 * Names a cache class; PluginMetas registers it through initCache and has no destroy step for it.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A cache: the cache class and the name it is found by.
 */
public class CachePluginProfile extends AWSPluginProfile {

	private String name;

	public CachePluginProfile(String clazzName, String name) {
		super(clazzName);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
