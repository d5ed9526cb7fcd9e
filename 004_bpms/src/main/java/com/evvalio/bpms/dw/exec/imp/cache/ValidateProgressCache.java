/*
 * Keeps an integer validation progress value per string id in a cache looked up through
 * CacheManager by this class, which is separate from ImpProgressCache. Each helper fetches the
 * cache again on every call rather than holding a reference.
 */
package com.evvalio.bpms.dw.exec.imp.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.io.Serializable;

public final class ValidateProgressCache extends Cache<String, Integer> implements Serializable {

	public ValidateProgressCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Loads nothing, so ids have no entry until putProgress stores one.
	 */
	@Override
	protected void load() {
		// do nothing
	}

	public static void putProgress(String id, int progress){
		getCache().put(id, progress);
	}

	/**
	 * An unknown or removed id reads as 0, so a missing entry can't be told apart from a stored 0.
	 */
	public static int getProgress(String id){
		Integer progress = getCache().get(id);
		return progress != null ? progress : 0;
	}

	public static void removeProgress(String id){
		getCache().remove(id);
	}

	public static ValidateProgressCache getCache() {
		return CacheManager.getCache(ValidateProgressCache.class);
	}
}
