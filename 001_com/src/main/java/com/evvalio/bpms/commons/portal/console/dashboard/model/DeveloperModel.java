/*
 * Serializable holder of one developer news item with plain getters and setters. Its text fields
 * start as "" rather than null.
 */
package com.evvalio.bpms.commons.portal.console.dashboard.model;

import java.io.Serializable;

/**
 * A news item of the developer feed shown on the console dashboard. pubDate is
 * "yyyy-MM-dd HH:mm:ss"; par1 is its alias (today, yesterday ...) and par2 its hour and minute,
 * both set when the dashboard lists the news.
 */
public class DeveloperModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * guid has no default and stays null until set, unlike the other fields.
	 */
	private String guid;
	private String title = "";
	private String pubDate = "";
	private String link = "";
	private String par1 = "";
	private String par2 = "";

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPar1() {
		return par1;
	}

	public void setPar1(String par1) {
		this.par1 = par1;
	}

	public String getPar2() {
		return par2;
	}

	public void setPar2(String par2) {
		this.par2 = par2;
	}
}
