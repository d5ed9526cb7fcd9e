/*
 * Profile of a modelling method, pairing a method id with the class that implements it.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A modelling method of the process architecture repository: its method id and class.
 */
public class PALMethodPluginProfile extends AWSPluginProfile {

	private String methodId;

	public PALMethodPluginProfile(String methodId, String clazzName) {
		super(clazzName);
		this.methodId = methodId;
	}

	public String getMethodId() {
		return methodId;
	}
}
