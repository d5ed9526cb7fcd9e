/*
 * Read-only view of one required-app entry: which app it names and how a missing app is handled.
 */
package com.evvalio.apps.resource;

/**
 * An app this app needs at runtime (manifest requires/require).
 */
public interface AppContextRequire {

	String getAppId();

	/**
	 * What to do when the required app is not active: warning or error.
	 */
	String getNotActiveHandler();
}
