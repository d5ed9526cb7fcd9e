/*
 * Describes a cloud storage for document files: its id, display name, storage class and scope
 * string, all stored as given.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A cloud storage for document center files: its id and name, the storage class and its scope
 * ("all" for every app, otherwise the app ids it serves).
 */
public class CloudDCPluginProfile extends AWSPluginProfile {

	private String cloudId;
	private String name;
	private String scope;

	public CloudDCPluginProfile(String cloudId, String name, String clazzName, String scope) {
		super(clazzName);
		this.cloudId = cloudId;
		this.name = name;
		this.scope = scope;
	}

	public String getCloudId() {
		return cloudId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returned as given; this class does not parse the scope.
	 */
	public String getScope() {
		return scope;
	}
}
