/*
 * Gives static access to the shared cache of CheckoutModel entries keyed by string id, looked up
 * from CacheManager under this class's name on each call. Nothing is preloaded, so entries exist
 * only once callers put them.
 */
package com.evvalio.bpms.commons.cache.checkout;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;

public class CheckoutCache extends Cache<String, CheckoutModel> {
    public static final String CHECKOUT_TYPE_FORM_MODEL="formModel";
    public static final String CHECKOUT_TYPE_FORM_OPEN_STATE="formOpenState";
    public static final String CHECKOUT_TYPE_PROCESS_DEFINITION="processDefinition";


    /**
     * Casts whatever CacheManager registered under this class name, so that registration must be a
     * CheckoutCache.
     */
    public static CheckoutCache getCache() {
        return (CheckoutCache) CacheManager.getCache(CheckoutCache.class.getName());
    }

    public CheckoutCache(CachePluginProfile configuration) {
        super(configuration);
    }

    @Override
    public void load() {

    }

    public static void putValue(String id,CheckoutModel model) {
        getCache().put(id,model);
    }

    public static CheckoutModel getValue(String id) {
        return  getCache().get(id);
    }

    public static void removeValue(String id) {
        getCache().remove(id);
    }
}
