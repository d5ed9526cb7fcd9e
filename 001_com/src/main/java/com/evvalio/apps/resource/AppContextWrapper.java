/*
 * Gives code outside this package write access to the package-private fields of AppContext,
 * AppContextDepend and AppContextPropertyImpl. Each wrapper holds exactly one target, and the
 * constructor chosen decides which group of setters works. A setter from another group throws
 * IllegalStateException through the app(), depend() and property() guards. Setters write straight
 * into the shared object, so every holder of that context sees the change at once; nothing here
 * takes a lock, and AppsResource may refill the same object from the manifest.
 */
package com.evvalio.apps.resource;

import java.util.Date;
import java.util.Map;

/**
 * Writes the values of an app context, of its depend or of one of its parameters. Only the
 * container and the console change them; everyone else reads the objects.
 */
public class AppContextWrapper {

	/**
	 * Only one of these three fields is set per wrapper; the others stay null, and their guards
	 * reject any use.
	 */
	private AppContext app;
	private AppContextDepend depend;
	private AppContextPropertyImpl property;

	public AppContextWrapper(AppContext app) {
		this.app = app;
	}

	public AppContextWrapper(AppContextDepend depend) {
		this.depend = depend;
	}

	/**
	 * Private, so parameter wrappers come only through createAppContextProperty, which checks the
	 * type.
	 */
	private AppContextWrapper(AppContextPropertyImpl property) {
		this.property = property;
	}

	public static AppContextWrapper createWrapper(AppContext app) {
		return new AppContextWrapper(app);
	}

	/**
	 * Wraps a parameter created by {@link AppContextPropertyImpl} or read from a manifest.
	 */
	public static AppContextWrapper createAppContextProperty(AppContextProperty property) {
		// Only the concrete class has writable fields, so null and any other implementation of
		// AppContextProperty are rejected with IllegalArgumentException.
		if (!(property instanceof AppContextPropertyImpl)) {
			throw new IllegalArgumentException("Unsupported app property " + property);
		}
		return new AppContextWrapper((AppContextPropertyImpl) property);
	}

	/**
	 * All app-group setters share this guard; e.g. a wrapper built on a depend throws here on
	 * setName.
	 */
	private AppContext app() {
		if (app == null) {
			throw new IllegalStateException("Not an app context wrapper");
		}
		return app;
	}

	private AppContextPropertyImpl property() {
		if (property == null) {
			throw new IllegalStateException("Not an app property wrapper");
		}
		return property;
	}

	private AppContextDepend depend() {
		if (depend == null) {
			throw new IllegalStateException("Not an app depend wrapper");
		}
		return depend;
	}


	public void setName(String name) {
		app().name = name;
	}

	public void setVersion(double version) {
		app().version = version;
	}

	public void setBuildNo(int buildNo) {
		app().buildNo = buildNo;
	}

	public void setCategoryVisible(boolean categoryVisible) {
		app().categoryVisible = categoryVisible;
	}

	public void setDeveloperName(String developerName) {
		app().developerName = developerName;
	}

	public void setDeveloperUrl(String developerUrl) {
		app().developerUrl = developerUrl;
	}

	public void setDescription(String description) {
		app().description = description;
	}

	public void setDetails(String details) {
		app().details = details;
	}

	public void setProductId(String productId) {
		app().productId = productId;
	}

	public void setReloadable(boolean reloadable) {
		app().reloadable = reloadable;
	}

	public void setTablePrefix(String tablePrefix) {
		app().tablePrefix = tablePrefix;
	}

	public void setModelAdministrator(String modelAdministrator) {
		app().modelAdministrator = modelAdministrator;
	}

	public void setInstallListener(String listener) {
		app().installListener = listener;
	}

	public void setStartListener(String listener) {
		app().startListener = listener;
	}

	public void setStopListener(String listener) {
		app().stopListener = listener;
	}

	public void setUninstallListener(String listener) {
		app().uninstallListener = listener;
	}

	public void setPluginListener(String listener) {
		app().pluginListener = listener;
	}

	public void setParentContext(AppContext parent) {
		app().parentContext = parent;
	}

	/**
	 * Replaces the map reference itself, so code still holding the old map keeps seeing the old
	 * parameters.
	 */
	public void setProperty(Map<String, AppContextProperty> properties) {
		app().property = properties;
	}

	public void setLastModified(long lastModified) {
		app().lastModified = lastModified;
	}

	/**
	 * The states used elsewhere are READY, ACTIVE, STOPPED, FAILED, OFFLINE and UNINSTALLED; this
	 * setter does not check the value.
	 */
	public void setRuntimeState(String runtimeState) {
		app().runtimeState = runtimeState;
	}

	public void setStartTime(Date startTime) {
		// Stores a new Timestamp with the same milliseconds instead of the caller's Date, so later
		// changes to that Date do not reach the context; null clears the start time.
		app().startTime = startTime == null ? null : new java.sql.Timestamp(startTime.getTime());
	}





	/**
	 * Set by the app loader once the app's classes and libraries are loaded.
	 */
	public void setBindClassLoader(ClassLoader classLoader) {
		// Passing null makes getBindClassLoader fall back to AppContext's own loader again.
		app().bindClassLoader = classLoader;
	}

	public void setDependAppId(String appId) {
		depend().appId = appId;
	}

	public void setDependVersions(String versions) {
		// Takes the rule format of AppContextDepend: one minimum version, a comma list, or entries
		// ending in +.
		depend().versions = versions;
	}

	public void setValue(String value) {
		// The value is not checked against the declared type or the ref options.
		property().value = value;
	}

	public void setAction(String action) {
		property().action = action;
	}

	public void setPropertyName(String name) {
		property().name = name;
	}

	public void setPropertyGroup(String group) {
		property().group = group;
	}

	public void setPropertyTitle(String title) {
		property().title = title;
	}

	public void setPropertyType(String type) {
		property().type = type;
	}

	public void setPropertyDesc(String desc) {
		property().desc = desc;
	}

	public void setPropertySystem(boolean system) {
		property().system = system;
	}

	public void setPropertyRef(String ref) {
		property().ref = ref;
	}
}
