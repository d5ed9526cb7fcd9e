/*
 * Holds one i18n item: its key and a map from language name to text.
 */
package com.evvalio.i18n.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One item of an app's i18n resource file: its key and its text in each language
 * (language name, e.g. "cn", "en", to text)
 */
public class I18nModel {

	private String key;
	private Map<String, String> languages = new HashMap<String, String>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Map<String, String> getLanguages() {
		return languages;
	}

	public void setLanguages(Map<String, String> languages) {
		// The given map is kept, not copied; null becomes an empty map, so getLanguages never
		// returns null.
		this.languages = languages == null ? new HashMap<String, String>() : languages;
	}
}
