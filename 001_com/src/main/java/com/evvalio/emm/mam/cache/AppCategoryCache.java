/*
 * Keeps every app's category in memory, keyed by app id. The table is read on the first call of
 * any method, through a double-checked lock on the volatile flag, so concurrent first calls read
 * it only once. AppCategoryDao then pushes each insert and update in through put.
 */
package com.evvalio.emm.mam.cache;

import com.evvalio.emm.mam.dao.AppCategoryDao;
import com.evvalio.emm.mam.model.AppCategoryModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The categories of the mobile apps, read from EMM_APP_CATEGORY once and kept in step by
 * {@link AppCategoryDao}.
 */
public final class AppCategoryCache {

	private static final Map<String, AppCategoryModel> MODELS = new ConcurrentHashMap<String, AppCategoryModel>();
	private static volatile boolean loaded;

	private AppCategoryCache() {
	}

	/**
	 * Every public method calls this first; once loaded is set, the call costs one volatile read.
	 */
	private static void load() {
		if (!loaded) {
			synchronized (AppCategoryCache.class) {
				if (!loaded) {
					for (AppCategoryModel m : new AppCategoryDao().getAll()) {
						MODELS.put(m.getAppId(), m);
					}
					loaded = true;
				}
			}
		}
	}

	public static AppCategoryModel getModel(String appId) {
		load();
		// ConcurrentHashMap rejects null keys, hence the check; an unknown id also gives null.
		return appId == null ? null : MODELS.get(appId);
	}

	public static void put(AppCategoryModel model) {
		load();
		MODELS.put(model.getAppId(), model);
	}

	public static void removeById(String appId) {
		load();
		MODELS.remove(appId);
	}

	/**
	 * The category of an app, "" when it has none.
	 *
	 * @param lang the reader's language (categories are stored as entered)
	 */
	public static String getCategory(String lang, String appId) {
		AppCategoryModel m = getModel(appId);
		return m == null || m.getCategory() == null ? "" : m.getCategory();
	}

	/**
	 * The distinct categories in use.
	 */
	public static List<String> getAllCategories() {
		load();
		// The set drops duplicates: three apps filed under Office, Office and Sales give two
		// entries. The order follows the map's iteration order, which is unspecified.
		Set<String> set = new LinkedHashSet<String>();
		for (AppCategoryModel m : MODELS.values()) {
			if (m.getCategory() != null && m.getCategory().length() > 0) {
				set.add(m.getCategory());
			}
		}
		return new ArrayList<String>(set);
	}
}
