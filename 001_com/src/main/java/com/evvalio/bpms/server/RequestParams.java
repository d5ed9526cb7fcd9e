package com.evvalio.bpms.server;

/**
 * The named parameters of a request, for a command method that takes them all at once
 */
public interface RequestParams {

	/**
	 * The value of the parameter, null if the request does not hold it
	 */
	String get(String name);

	/**
	 * The value of the parameter, defaultValue if the request does not hold it or holds it empty
	 */
	String get(String name, String defaultValue);

	/**
	 * The value as int, 0 if it is missing or no number
	 */
	int getInt(String name);

	/**
	 * The value as int, defaultValue if it is missing or no number
	 */
	int getInt(String name, int defaultValue);

	/**
	 * true if the value is "true", "1" or "on" (any case), false if it is missing
	 */
	boolean getBoolean(String name);

	/**
	 * true if the value is "true", "1" or "on" (any case), defaultValue if it is missing
	 */
	boolean getBoolean(String name, boolean defaultValue);
}
