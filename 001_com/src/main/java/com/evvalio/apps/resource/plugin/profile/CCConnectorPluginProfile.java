/*
 * Describes a connector type; PluginMetas routes it to static regist and unregist methods instead
 * of the default names.
 */
package com.evvalio.apps.resource.plugin.profile;

/**
 * A connector type of the connection center: the connector class (may be null for a type that
 * only stores connection settings) and the type name, e.g. "ws".
 */
public class CCConnectorPluginProfile extends AWSPluginProfile {

	private String type;

	public CCConnectorPluginProfile(String clazzName, String type) {
		super(clazzName);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
