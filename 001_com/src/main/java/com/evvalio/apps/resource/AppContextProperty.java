/*
 * Read-only view of one app parameter as the manifest declares it; values change through
 * AppContextWrapper on the implementing class.
 */
package com.evvalio.apps.resource;

/**
 * One app parameter of manifest.xml (properties/property).
 */
public interface AppContextProperty {

	String getName();

	String getGroup();

	String getTitle();

	/**
	 * input, textarea, password, select, checkbox, radio, cc-database ...
	 */
	String getType();

	/**
	 * The current value; AppContextWrapper.setValue changes it in place on the shared object.
	 */
	String getValue();

	/**
	 * Options for choice types ("a|b|c") or the referenced resource.
	 */
	String getRef();

	String getDesc();

	/**
	 * A system parameter cannot be removed in the console.
	 */
	boolean isSystem();

	/**
	 * The action a change of the value triggers (none, restart ...).
	 */
	String getAction();
}
