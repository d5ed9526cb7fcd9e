/*
 * Holds the constants of the app platform, at present only the id of the root app.
 */
package com.evvalio.apps;

/**
 * Constants of the app platform.
 */
public final class AppsConst {

	/**
	 * The root app: the platform itself, whose resources (i18n, templates) all apps share.
	 */
	public static final String APPS_ROOT = "_bpm.platform";

	private AppsConst() {
	}
}
