/*
 * Indexes developer news models by their guid, the same value DeveloperNewsCache uses as the cache
 * key.
 */
package com.evvalio.bpms.commons.portal.console.dashboard.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.commons.portal.console.dashboard.model.DeveloperModel;

public class DeveloperNewsIndex extends ListValueIndex<String, DeveloperModel> {
    @Override
    public String key(DeveloperModel t) {
        return t.getGuid();
    }
}
