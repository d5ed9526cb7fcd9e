/*
 * Declares a form theme and the layouts it offers. The layout map keeps its keys in the order
 * given, and the id follows the declaring app.
 */
package com.evvalio.apps.resource.plugin.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form theme (style) an app provides: its name, the theme class and the layouts it offers
 * (label to layout key, e.g. "2列" to "columnTwo"). An app provides one theme; its id is the app id.
 */
public class FormThemePluginProfile extends AWSPluginProfile {

	private String name;
	private Map<String, String> columnMap;

	public FormThemePluginProfile(String name, String clazzName, Map<String, String> columnMap) {
		super(clazzName);
		this.name = name;
		// A null map becomes an empty insertion-ordered map; a map that is passed in is kept as
		// is.
		this.columnMap = columnMap == null ? new LinkedHashMap<String, String>() : columnMap;
	}

	/**
	 * Before the app is set, the class name stands in as the id.
	 */
	public String getId() {
		return getAppContext() == null ? getClazzName() : getAppContext().getId();
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getColumnMap() {
		return columnMap;
	}
}
