package com.evvalio.bpms.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The named parameters of a request, for a command method that takes them all at once
 */
public class RequestParams {

	private final Map<String, String> params;

	public RequestParams(Map<String, String> params) {
		this.params = params == null ? new HashMap<String, String>() : params;
	}

	/**
	 * The value of the parameter, null if the request does not hold it
	 */
	public String get(String name) {
		return params.get(name);
	}

	/**
	 * The value of the parameter, defaultValue if the request does not hold it or holds it empty
	 */
	public String get(String name, String defaultValue) {
		String v = params.get(name);
		return v == null || v.length() == 0 ? defaultValue : v;
	}

	/**
	 * The value as int, 0 if it is missing or no number
	 */
	public int getInt(String name) {
		return getInt(name, 0);
	}

	public int getInt(String name, int defaultValue) {
		String v = params.get(name);
		if (v == null || v.trim().length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * true if the value is "true" or "1" (any case), false if it is missing
	 */
	public boolean getBoolean(String name) {
		return getBoolean(name, false);
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		String v = params.get(name);
		if (v == null || v.trim().length() == 0) {
			return defaultValue;
		}
		v = v.trim();
		return "true".equalsIgnoreCase(v) || "1".equals(v) || "on".equalsIgnoreCase(v);
	}
}
