/*
 * Holds a JSONObject per string key in a cache that CacheManager returns for this class. Only
 * removal has a static helper; other access goes through getInstance.
 */
package com.evvalio.bpms.dw.exec.imp.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class ImportTaskCache extends Cache<String, JSONObject> implements Serializable {
	public ImportTaskCache(CachePluginProfile configuration){
		super(configuration);
	}


	public static void removeImportTask(String key){
		getInstance().remove(key);
	}


	/**
	 * Loads nothing, so the cache starts empty until entries are put.
	 */
	@Override
	protected void load() {
		// do nothing
	}

	public static ImportTaskCache getInstance() {
		return CacheManager.getCache(ImportTaskCache.class);
	}
}
