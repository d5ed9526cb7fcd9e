/*
 * Holds one provider entry from the JMS provider configuration: its id, display name, icon,
 * plug-in factory class name, description, and two flags for how a connection factory is obtained.
 * The ELEMENT_ constants are the child element names that ProviderFactory reads into each field.
 */
package com.evvalio.bpms.cc.design.jms;

public class PlugInModel {
	public static final String ELEMENT_ID = "id";
	public static final String ELEMENT_NAME = "name";
	public static final String ELEMENT_ICON = "icon";
	public static final String ELEMENT_PLUGIN_FACTORY = "pluginFactory";
	public static final String ELEMENT_DESC = "desc";
	public static final String ELEMENT_CONNFACTORY_JNDI ="jndiFactory";
	public static final String ELEMENT_CONNFACTORY_REFLECT ="reflectFactory";
	private String id;
	private String name;
	private String icon;
	private String pluginFactory;
	private String desc;
	/**
	 * Both flags are filled with Boolean.parseBoolean, so a missing element or any text other than
	 * true leaves them false.
	 */
	private boolean jndiFactory;
	private boolean reflectFactory;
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
	public boolean isJndiFactory() {
		return jndiFactory;
	}
	public void setJndiFactory(boolean jndiFactory) {
		this.jndiFactory = jndiFactory;
	}
	public boolean isReflectFactory() {
		return reflectFactory;
	}
	public void setReflectFactory(boolean reflectFactory) {
		this.reflectFactory = reflectFactory;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getPluginFactory() {
		return pluginFactory;
	}
	public void setPluginFactory(String pluginFactory) {
		this.pluginFactory = pluginFactory;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
}
