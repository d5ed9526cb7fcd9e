/*
 * Maps an id to an integer progress value for organization imports, through static helpers over
 * the instance CacheManager holds for this class.
 */
package com.evvalio.bpms.org.expimp.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;

public final class OrgImpProgressCache extends Cache<String, Integer> {

    public OrgImpProgressCache(CachePluginProfile configuration) {
        super(configuration);
    }

    public static void putProgress(String id, int progress) {
        getCache().put(id, Integer.valueOf(progress));
    }

    public static int getProgress(String id) {
        Integer progress = getCache().get(id);
        // An id with no entry, never stored or already removed, reads as 0.
        return progress != null ? progress.intValue() : 0;
    }

    public static void removeProgress(String id) {
        getCache().remove(id);
    }

    public static OrgImpProgressCache getCache() {
        return CacheManager.getCache(OrgImpProgressCache.class);
    }

    /**
     * Starts empty; values come only from putProgress.
     */
    protected void load() {
    }
}
