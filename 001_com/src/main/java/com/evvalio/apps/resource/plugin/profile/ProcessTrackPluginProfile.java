/*
 * Profile of a track view: an id and title beside the view class name.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A process track view (how a running process is shown): its id, title and view class.
 */
public class ProcessTrackPluginProfile extends AWSPluginProfile {

	/**
	 * The id is kept apart from the class name, so two views may share one class under different
	 * ids.
	 */
	private String id;
	private String title;

	public ProcessTrackPluginProfile(String id, String title, String clazzName) {
		super(clazzName);
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
