/*
 * Static regular-expression checks for app ids and table prefixes.
 */
package com.evvalio.apps.resource;

import java.util.regex.Pattern;

/**
 * Naming rules of apps.
 */
public final class AppNaming {

	/**
	 * Reverse domain style, at least three parts: com.company.apps.name
	 */
	private static final Pattern APP_ID = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+){2,}$");
	/**
	 * Letters, digits and underscore, starting with a letter, at most 10 characters.
	 */
	private static final Pattern TABLE_PREFIX = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{0,9}$");

	private AppNaming() {
	}

	public static boolean appId(String appId) {
		// Null, or more than 128 characters, fails before the pattern is tried; a.b.c passes,
		// while a.b fails for having only two parts.
		return appId != null && appId.length() <= 128 && APP_ID.matcher(appId).matches();
	}

	/**
	 * An empty prefix is allowed (the app creates no tables of its own).
	 */
	public static boolean tablePrefix(String tablePrefix) {
		// Null counts as empty; "crm_" passes, while "1crm" and any prefix of 11 or more
		// characters fail.
		return tablePrefix == null || tablePrefix.length() == 0 || TABLE_PREFIX.matcher(tablePrefix).matches();
	}
}
