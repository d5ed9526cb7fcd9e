/*
 * Describes a document center repository and its processor class. Two flags set how it is used:
 * whether a signed-in session is required, and whether the repository is global or belongs to the
 * declaring app.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A file repository of the document center: its name, the processor class that checks and
 * serves its files, a description, whether access needs a signed-in session, and whether the
 * repository may be shared by all apps (global) or belongs to the declaring app.
 */
public class DCPluginProfile extends AWSPluginProfile {

	private String repositoryName;
	private String desc;
	private boolean sessionCheck;
	/**
	 * Defaults to true; only the five-argument constructor can make a repository private to its
	 * app.
	 */
	private boolean global = true;

	public DCPluginProfile(String repositoryName, String clazzName, String desc, boolean sessionCheck) {
		super(clazzName);
		this.repositoryName = repositoryName;
		this.desc = desc;
		this.sessionCheck = sessionCheck;
	}

	public DCPluginProfile(String repositoryName, String clazzName, String desc, boolean sessionCheck, boolean global) {
		// Delegates to the four-argument constructor, then overrides the default.
		this(repositoryName, clazzName, desc, sessionCheck);
		this.global = global;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isSessionCheck() {
		return sessionCheck;
	}

	public boolean isGlobal() {
		return global;
	}
}
