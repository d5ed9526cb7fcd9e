/*
 * Sets the base class's metric to the value of SLAUtil.getTopNTimeAvg with N fixed at 5, computed
 * anew on every collection.
 */
package com.evvalio.bpms.commons.log.sla.collection.impl.mvc;

import com.evvalio.bpms.commons.log.sla.SLAUtil;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectorAbst;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;

public class Top5ActiveThreadTimeMetricCollector extends SLACollectorAbst {
    public Top5ActiveThreadTimeMetricCollector() {
    }

    public MetricData collection(SLACollectionContext ctx) {
        MetricData metricData = super.collection(ctx);
        // The average is stored as a double, without rounding.
        double d = SLAUtil.getTopNTimeAvg(5);
        metricData.setValue(d);
        return metricData;
    }
}
