/*
 * Holds one portal language as an immutable value: the constructor sets the three fields once and
 * there are no setters or checks, so a null name or title is kept as given.
 */
package com.evvalio.bpms.server.conf.portal;

/**
 * One language of the portal (a language element of aws-portal.xml): its name (e.g. "cn", "en"),
 * its title shown to users, and whether it is the default language
 */
public class LanguageModel {

	private String name;
	private String title;
	private boolean isDefault;

	public LanguageModel(String name, String title, boolean isDefault) {
		this.name = name;
		this.title = title;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
