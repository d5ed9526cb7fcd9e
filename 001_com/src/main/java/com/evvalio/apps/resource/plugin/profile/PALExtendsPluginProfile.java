/*
 * Profile of a repository extension, identified only by its class name.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * An extension of the process architecture repository.
 */
public class PALExtendsPluginProfile extends AWSPluginProfile {

	public PALExtendsPluginProfile(String clazzName) {
		super(clazzName);
	}
}
