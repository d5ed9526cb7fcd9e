/*
 * Profile of an organisation-change listener, identified only by its class name.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A listener of organisation changes (companies, departments, users ...), called to keep another
 * system in step.
 */
public class OrgSyncPluginProfile extends AWSPluginProfile {

	public OrgSyncPluginProfile(String clazzName) {
		super(clazzName);
	}
}
