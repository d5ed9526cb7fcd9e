/*
 * Plain holder for one deployment entry's attributes, shared by the system, directory and function
 * levels; ManifestXML fills it from the manifest and writes it back. The icon getters take an app
 * id and resolve bare file names through iconPath, and passing null returns the stored value.
 */
package com.evvalio.apps.resource.deployment;

/**
 * One navigation entry an app deploys (manifest deployment: system, directory or function).
 */
public class NavTpl {

	private String id;
	private String name;
	/**
	 * Icons and the other string fields start as "", while id and name start as null.
	 */
	private String icon16 = "";
	private String icon64 = "";
	private String icon96 = "";
	private String notifier = "";
	private String target = "";
	private String url = "";
	/**
	 * 1: the entry is created by the app, 2: the entry refers to an existing navigation entry
	 */
	private String deployType = "1";
	/**
	 * 0: taken from the platform navigation, 1: defined locally by the app
	 */
	private int source;
	/**
	 * Read back as 0 when missing or invalid; ManifestXML numbers new batch entries from 1 when
	 * this is not positive.
	 */
	private int orderIndex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The icon as a web path: an icon file name alone is taken from the app's own resource folder.
	 */
	public String getIcon16(String appId) {
		return iconPath(icon16, appId);
	}

	public void setIcon16(String icon16) {
		this.icon16 = icon16;
	}

	public String getIcon64(String appId) {
		return iconPath(icon64, appId);
	}

	public void setIcon64(String icon64) {
		this.icon64 = icon64;
	}

	public String getIcon96(String appId) {
		return iconPath(icon96, appId);
	}

	public void setIcon96(String icon96) {
		this.icon96 = icon96;
	}

	/**
	 * A bare name with an app id becomes an app path: "a.png" for app "x" gives "../apps/x/a.png".
	 * Values containing "/" or ":", empty values and any value with a null app id come back
	 * unchanged, and null becomes "".
	 */
	private static String iconPath(String icon, String appId) {
		if (icon == null || icon.length() == 0 || icon.indexOf('/') > -1 || icon.indexOf(':') > -1 || appId == null) {
			return icon == null ? "" : icon;
		}
		return "../apps/" + appId + "/" + icon;
	}

	public String getNotifier() {
		return notifier;
	}

	public void setNotifier(String notifier) {
		this.notifier = notifier;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDeployType() {
		return deployType;
	}

	public void setDeployType(String deployType) {
		this.deployType = deployType;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
}
