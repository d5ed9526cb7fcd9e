/*
 * Immutable record of a declared security processor. The class name is passed to AWSPluginProfile,
 * while the id, display name and common flag are kept here and only read back through getters.
 */
package com.evvalio.bpms.commons.security.processor;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

/**
 * A security processor an app declares: the id the platform property SecurityProcessorId names,
 * the name shown in the security add-ons profile, and the class (an AbstractSecurityProcessor). A
 * common processor is offered to all apps, and its id must be unique.
 */
public class SecurityProcessorProfile extends AWSPluginProfile {
	private final String securityId;
	private final String name;
	private final boolean common;

	/**
	 * All four values are fixed here; this class does not check a common id for uniqueness.
	 */
	public SecurityProcessorProfile(String securityId, String name, String clazzName, boolean common) {
		super(clazzName);
		this.securityId = securityId;
		this.name = name;
		this.common = common;
	}

	public String getSecurityId() {
		return securityId;
	}

	public String getName() {
		return name;
	}

	public boolean isCommon() {
		return common;
	}
}
