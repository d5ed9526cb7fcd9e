/*
 * Immutable description of one plugin kind, which PluginMetas builds and reads while dispatching
 * profiles.
 */
package com.evvalio.apps.resource.plugin.meta;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

/**
 * One kind of plugin: its profile class, its name and the registry that takes its profiles (a
 * class implementing {@link com.evvalio.apps.resource.plugin.AWSPlugin}, or a class with static
 * register and destroy methods taking the app and the profile).
 */
public class PluginMeta {

	private final Class<? extends AWSPluginProfile> profile;
	private final String name;
	/**
	 * Fully qualified class name, resolved only at dispatch. Null means profiles of this kind are
	 * kept with no registry.
	 */
	private final String registry;
	/**
	 * Names of static methods, used only when the registry does not implement AWSPlugin. When the
	 * name for the current direction is null, dispatch reports success without calling anything.
	 */
	private final String registerMethod;
	private final String destroyMethod;

	/**
	 * Package-private, so only PluginMetas creates entries.
	 */
	PluginMeta(Class<? extends AWSPluginProfile> profile, String name, String registry, String registerMethod, String destroyMethod) {
		this.profile = profile;
		this.name = name;
		this.registry = registry;
		this.registerMethod = registerMethod;
		this.destroyMethod = destroyMethod;
	}

	public Class<? extends AWSPluginProfile> getProfile() {
		return profile;
	}

	public String getName() {
		return name;
	}

	String getRegistry() {
		return registry;
	}

	String getRegisterMethod() {
		return registerMethod;
	}

	String getDestroyMethod() {
		return destroyMethod;
	}
}
