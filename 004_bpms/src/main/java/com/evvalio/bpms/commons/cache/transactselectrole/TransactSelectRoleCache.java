/*
 * Gives static access to the shared cache of TransactSelectRoleModel entries keyed by string id,
 * found in CacheManager under this class name on each call. load is empty, so entries come only
 * from putValue and leave through removeValue.
 */
package com.evvalio.bpms.commons.cache.transactselectrole;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.transactselectrole.model.TransactSelectRoleModel;

import java.io.Serializable;

public class TransactSelectRoleCache extends Cache<String, TransactSelectRoleModel> implements Serializable {
    private static final long serialVersionUID = 1L;

    public TransactSelectRoleCache(CachePluginProfile configuration) {
        super(configuration);
    }

    /**
     * The cast requires the entry registered under this class name to be a
     * TransactSelectRoleCache.
     */
    public static TransactSelectRoleCache getCache() {
        return (TransactSelectRoleCache) CacheManager.getCache(TransactSelectRoleCache.class.getName());
    }

    @Override
    public void load() {}

    /**
     * 按缓存key写入值
     */
    public static void putValue(String id, TransactSelectRoleModel model) {
        getCache().put(id, model);
    }

    public static TransactSelectRoleModel getValue(String id) {
        return getCache().get(id);
    }

    public static void removeValue(String id) {
        getCache().remove(id);
    }
}
