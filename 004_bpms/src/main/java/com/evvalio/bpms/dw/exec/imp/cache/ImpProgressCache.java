/*
 * Keeps an integer progress value per string id in a cache that CacheManager returns for this
 * class. Each static helper fetches that cache again on every call, so callers never hold a
 * reference to it.
 */
package com.evvalio.bpms.dw.exec.imp.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

import java.io.Serializable;

public final class ImpProgressCache extends Cache<String, Integer> implements Serializable {

	public ImpProgressCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Loads nothing, so entries exist only after putProgress has stored them.
	 */
	@Override
	protected void load() {
		// do nothing
	}

	public static void putProgress(String id, int progress){
		getCache().put(id, progress);
	}

	/**
	 * An id that was never put, or has been removed, reads as 0, the same as a stored 0.
	 */
	public static int getProgress(String id){
		Integer progress = getCache().get(id);
		return progress != null ? progress : 0;
	}

	public static void removeProgress(String id){
		getCache().remove(id);
	}

	public static ImpProgressCache getCache() {
		return CacheManager.getCache(ImpProgressCache.class);
	}
}
