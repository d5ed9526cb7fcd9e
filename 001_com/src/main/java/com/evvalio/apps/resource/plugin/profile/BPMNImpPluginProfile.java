/*
 * Names a BPMN importer class and the title shown for it; both are stored as given.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * An importer of process models of another format into BPMN: its title and importer class.
 */
public class BPMNImpPluginProfile extends AWSPluginProfile {

	private String title;

	public BPMNImpPluginProfile(String title, String clazzName) {
		super(clazzName);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
