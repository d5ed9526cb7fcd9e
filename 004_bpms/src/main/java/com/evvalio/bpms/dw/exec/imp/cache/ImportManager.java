/*
 * Holds BatchImport objects keyed by import id in a cache that CacheManager returns for this
 * class. Only removal has a static shortcut; other reads and writes go through getInstance.
 */
package com.evvalio.bpms.dw.exec.imp.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.dw.exec.imp.BatchImport;

import java.io.Serializable;

public class ImportManager extends Cache<String, BatchImport> implements Serializable {
	public ImportManager(CachePluginProfile configuration){
		super(configuration);
	}

	public static void removeImport(String importId){
		getInstance().remove(importId);
	}

	/**
	 * Loads nothing, so the cache starts empty and fills only through explicit puts.
	 */
	@Override
	protected void load() {
		// do nothing
	}

	public static ImportManager getInstance() {
		return CacheManager.getCache(ImportManager.class);
	}
}
