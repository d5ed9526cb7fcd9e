package com.evvalio.bpms.server.mvc;

import java.util.HashMap;
import java.util.Map;

import com.evvalio.bpms.server.RequestParams;

/**
 * The parameters of a web request (or any map of parameters given as a request)
 */
public class WebParams implements RequestParams {

	private final Map<String, String> params;

	public WebParams(Map<String, String> params) {
		this.params = params == null ? new HashMap<String, String>() : params;
	}

	/**
	 * The value of the parameter, null if the request does not hold it
	 */
	@Override
	public String get(String name) {
		return params.get(name);
	}

	/**
	 * The value of the parameter, defaultValue if the request does not hold it or holds it empty
	 */
	@Override
	public String get(String name, String defaultValue) {
		String v = params.get(name);
		return v == null || v.length() == 0 ? defaultValue : v;
	}

	/**
	 * The value as int, 0 if it is missing or no number
	 */
	@Override
	public int getInt(String name) {
		return getInt(name, 0);
	}

	@Override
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
	@Override
	public boolean getBoolean(String name) {
		return getBoolean(name, false);
	}

	@Override
	public boolean getBoolean(String name, boolean defaultValue) {
		String v = params.get(name);
		if (v == null || v.trim().length() == 0) {
			return defaultValue;
		}
		v = v.trim();
		return "true".equalsIgnoreCase(v) || "1".equals(v) || "on".equalsIgnoreCase(v);
	}
}
