/*
 * Holds everything the container knows about one app: manifest values, its folder on disk, dates,
 * declared listener class names, parameters, dependencies and the live runtime state. The fields
 * are package private with no setters here, so only code in this package (AppsResource, the
 * manifest reader) writes them directly, and other packages go through AppContextWrapper. Icon
 * URLs and notifications are not stored; each call fetches them from AppsAPIManager and
 * AppsLogger. Identity is the app id alone, which lets AppsResource keep one object per id and
 * hand out the same reference across reloads.
 */
package com.evvalio.apps.resource;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.deployment.DeploymentSystem;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.i18n.I18nRes;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The runtime description of one app: what its manifest.xml declares, where it lies
 * (apps/&lt;warehouse&gt;/&lt;appId&gt;/) and its runtime state (READY, ACTIVE, STOPPED, FAILED,
 * OFFLINE, UNINSTALLED). Values are changed only through {@link AppContextWrapper}, the manifest
 * reader and the lifecycle managers.
 */
public class AppContext {

	String id;
	String name;
	/**
	 * These are the starting values before a manifest is read: version 1.0, build 1, the install
	 * warehouse and the READY state.
	 */
	double version = 1.0;
	int buildNo = 1;
	/**
	 * getIcon16FilePath appends a file name straight to this, so the value must end with a
	 * separator.
	 */
	String path;
	String warehouse = "install";
	String runtimeState = "READY";
	/**
	 * This is a Timestamp; AppContextWrapper.setStartTime converts any Date it is given into one.
	 */
	Timestamp startTime;
	Date installDate;
	Date releaseDate;
	Date upgradeDate;
	Date restoreDate;
	boolean categoryVisible = true;
	boolean reloadable;
	boolean suspend;
	/**
	 * Null when the app has no parent; linkParents and updateByFile in AppsResource resolve
	 * parentContext from its app id.
	 */
	AppContextDepend depend;
	/**
	 * Null when there is no depend or when the parent is not in the installed map.
	 */
	AppContext parentContext;
	List<AppContextRequire> requires = new ArrayList<AppContextRequire>();
	/**
	 * Keyed by parameter name and ordered by insertion; AppContextWrapper.setProperty can replace
	 * the whole map.
	 */
	Map<String, AppContextProperty> property = new LinkedHashMap<String, AppContextProperty>();
	String tablePrefix = "";
	String developerId = "";
	String developerName = "";
	String developerUrl = "";
	String productId = "";
	String description = "";
	String details = "";
	String modelAdministrator = "";
	/**
	 * An empty string means not declared; otherwise the field holds the class name given in the
	 * manifest.
	 */
	String installListener = "";
	String startListener = "";
	String stopListener = "";
	String upgradeListener = "";
	String uninstallListener = "";
	String pluginListener = "";
	String iconFontCode = "";
	String iconFontColor = "";
	List<DeploymentSystem> deploymentMenus = new ArrayList<DeploymentSystem>();
	MobileAppProfile mobileAppProfile;
	/**
	 * Null until the app loader sets it; getBindClassLoader then falls back to the loader of this
	 * class.
	 */
	ClassLoader bindClassLoader;
	/**
	 * The modification time of manifest.xml at the last read, in milliseconds as File.lastModified
	 * gives it.
	 */
	long lastModified;

	/**
	 * Package private, so instances come only from code in this package.
	 */
	AppContext() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name in the reader's language, from the app's own i18n resource.
	 */
	public String getNameI18N() {
		return I18nRes.findValue(id, name);
	}

	public double getVersion() {
		return version;
	}

	public int getBuildNo() {
		return buildNo;
	}

	/**
	 * The app folder, ending with "/", e.g. ../apps/install/com.evvalio.apps.demo/
	 */
	public String getPath() {
		return path;
	}

	/**
	 * The apps sub folder holding this app: install or uninstall.
	 */
	public String getWarehouse() {
		return warehouse;
	}

	public String getRuntimeState() {
		return runtimeState;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public Date getInstallDate() {
		return installDate;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public Date getUpgradeDate() {
		return upgradeDate;
	}

	public Date getRestoreDate() {
		return restoreDate;
	}

	public boolean isCategoryVisible() {
		return categoryVisible;
	}

	public boolean isReloadable() {
		return reloadable;
	}

	public boolean isSuspend() {
		return suspend;
	}

	public AppContextDepend getDepend() {
		return depend;
	}

	public AppContext getParentContext() {
		return parentContext;
	}

	public List<AppContextRequire> getRequires() {
		// Returns the live list, not a copy, so changes made through it alter the context.
		return requires;
	}

	public Map<String, AppContextProperty> getProperty() {
		// This is the live map as well; to change it from outside, use
		// AppContextWrapper.setProperty.
		return property;
	}

	/**
	 * The value of the named app parameter, or null when the manifest declares none.
	 */
	public String getProperty(String name) {
		AppContextProperty p = property.get(name);
		// An undeclared name gives null, while a declared parameter gives its value, which
		// AppContextPropertyImpl sets to an empty string by default.
		return p == null ? null : p.getValue();
	}

	public AppContextProperty getPropertyObj(String name) {
		return property.get(name);
	}

	public String getTablePrefix() {
		return tablePrefix;
	}

	public String getDeveloperId() {
		return developerId;
	}

	public String getDeveloperName() {
		return developerName;
	}

	public String getDeveloperUrl() {
		return developerUrl;
	}

	public String getProductId() {
		return productId;
	}

	public String getDescription() {
		return description;
	}

	public String getDetails() {
		return details;
	}

	public String getModelAdministrator() {
		return modelAdministrator;
	}

	public String getInstallListener() {
		return installListener;
	}

	public String getStartListener() {
		return startListener;
	}

	public String getStopListener() {
		return stopListener;
	}

	public String getUpgradeListener() {
		return upgradeListener;
	}

	public String getUninstallListener() {
		return uninstallListener;
	}

	public String getPluginListener() {
		return pluginListener;
	}

	/**
	 * True when the manifest gives the app an icon font glyph instead of the icon files.
	 */
	public boolean isIconFont() {
		return iconFontCode != null && iconFontCode.length() > 0;
	}

	public String getIconFontCode() {
		return iconFontCode;
	}

	public String getIconFontColor() {
		return iconFontColor;
	}

	public String getIcon16FilePath() {
		// Built from path, so this is a file system path, unlike the Url getters, which ask
		// AppsAPIManager for a URL for the given user.
		return path + "icon16.png";
	}

	public String getIcon16Url(UserContext me) {
		return AppsAPIManager.getInstance().getIcon16URL(id, me);
	}

	public String getIcon64Url(UserContext me) {
		return AppsAPIManager.getInstance().getIcon64URL(id, me);
	}

	public String getIcon96Url(UserContext me) {
		return AppsAPIManager.getInstance().getIcon96URL(id, me);
	}

	public List<DeploymentSystem> getDeploymentMenus() {
		return deploymentMenus;
	}

	public MobileAppProfile getMobileAppProfile() {
		return mobileAppProfile;
	}

	public ClassLoader getBindClassLoader() {
		// Never null: until the app loader binds a loader, classes are resolved with this class's
		// own loader.
		return bindClassLoader != null ? bindClassLoader : AppContext.class.getClassLoader();
	}

	/**
	 * The messages the app container logged for this app, newest last.
	 */
	public List<AppLogMsg> getNotification() {
		// Read from AppsLogger on every call, keyed by app id; nothing is cached here.
		return AppsLogger.getLogs(id);
	}

	long getLastModified() {
		return lastModified;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode rest on id alone, so the LinkedHashSet and map lookups in
		// AppDependencyHelper treat two objects for the same app as one.
		return o instanceof AppContext && id != null && id.equals(((AppContext) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return name + "[" + id + "]";
	}
}
