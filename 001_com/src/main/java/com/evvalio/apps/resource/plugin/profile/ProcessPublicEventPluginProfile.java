/*
 * Profile of a process-wide event listener: its class name plus a description.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A listener called on the public events of every process (start, task created, completed ...).
 */
public class ProcessPublicEventPluginProfile extends AWSPluginProfile {

	private String desc;

	public ProcessPublicEventPluginProfile(String clazzName, String desc) {
		super(clazzName);
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
}
