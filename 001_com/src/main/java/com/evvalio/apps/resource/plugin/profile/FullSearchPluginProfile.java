/*
 * Describes a full text search plugin. It holds the class name kept by AWSPluginProfile, the
 * repository it searches and a description; all three are fixed at construction.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A full text search provider over one repository.
 */
public class FullSearchPluginProfile extends AWSPluginProfile {

	private String repositoryName;
	private String desc;

	public FullSearchPluginProfile(String repositoryName, String clazzName, String desc) {
		super(clazzName);
		this.repositoryName = repositoryName;
		this.desc = desc;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public String getDesc() {
		return desc;
	}
}
