/*
 * Keeps the current developer news entries in a cache keyed by each entry's guid, and registers a
 * guid index when the cache is built. Static helpers get the shared instance from CacheManager.
 * addModel clears the whole cache before inserting, so each call replaces the stored set rather
 * than merging with it.
 */
package com.evvalio.bpms.commons.portal.console.dashboard.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.portal.console.dashboard.model.DeveloperModel;

import java.util.Iterator;
import java.util.List;

public class DeveloperNewsCache extends Cache<String, DeveloperModel> {

    public DeveloperNewsCache(CachePluginProfile configuration) {
        super(configuration);
        registeIndex(DeveloperNewsIndex.class, new DeveloperNewsIndex());
    }

    public static DeveloperNewsCache getCache() {
        return CacheManager.getCache(DeveloperNewsCache.class);
    }

    public static void removeModel(String uid){
        getCache().remove(uid);
    }
    /**
     * removeAll runs first, so an entry from an earlier call is dropped even if it is missing from
     * datas.
     */
    public static void addModel(List<DeveloperModel> datas) {
        removeAll();
        for (DeveloperModel model : datas){
            getCache().put(model.getGuid(), model);
        }
    }

    @Override
    public void destroy(boolean notifyCluster) {
        super.destroy(notifyCluster);
    }

    @Override
    protected void load() {

    }

    /**
     * Passes true for notifyCluster, through the destroy override above.
     */
    public static void removeAll() {
        getCache().destroy(true);
    }

    public static Iterator<DeveloperModel> getListOfDeveloperNews(){
        return getCache().iterator();
    }
}
