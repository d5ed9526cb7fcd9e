/*
 * Profile of a portal skin: a name, the skin class and the portlet-container flag, all fixed at
 * construction.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A portal skin an app provides: its name, the skin class and whether the skin is a portlet
 * container. An app provides one skin; its id is the app id.
 */
public class SkinsPluginProfile extends AWSPluginProfile {

	private String name;
	private boolean portletContainer;

	public SkinsPluginProfile(String name, String clazzName, boolean portletContainer) {
		super(clazzName);
		this.name = name;
		this.portletContainer = portletContainer;
	}

	/**
	 * Takes the id of the attached app; when getAppContext returns null, the class name is used
	 * instead.
	 */
	public String getId() {
		return getAppContext() == null ? getClazzName() : getAppContext().getId();
	}

	public String getName() {
		return name;
	}

	public boolean isPortletContainer() {
		return portletContainer;
	}
}
