/*
 * Holds one EMM_APP_CATEGORY row: the app id that keys AppCategoryCache, and its category text.
 */
package com.evvalio.emm.mam.model;

/**
 * The category (store section) a mobile app is filed under.
 */
public class AppCategoryModel {

	public static final String DATABASE_ENTITY = "EMM_APP_CATEGORY";

	private String appId;
	/**
	 * May be null or empty; AppCategoryCache reads both as no category.
	 */
	private String category;

	public AppCategoryModel() {
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
