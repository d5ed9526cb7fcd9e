/*
 * Reports an active thread count from ThreadMonit, choosing between two counting calls according
 * to a platform property.
 */
package com.evvalio.bpms.commons.log.sla.collection.impl.mvc;

import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectorAbst;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;
import com.evvalio.bpms.server.monitor.ThreadMonit;
import com.evvalio.sdk.local.SDK;

public class ActiveThreadsMetricCollector extends SLACollectorAbst {
    public ActiveThreadsMetricCollector() {
    }

    public MetricData collection(SLACollectionContext ctx) {
        MetricData metricData = super.collection(ctx);
        // The property is read again on every collection, and it defaults to false when it is not
        // set.
        boolean with = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "sla.threads.withJob", false);
        // In the default false case the count comes from size(1); the size() call with no argument
        // is used only when the property is true.
        if(!with) {
            metricData.setValue(ThreadMonit.size(1));
        } else {
            metricData.setValue(ThreadMonit.size());
        }

        return metricData;
    }
}
