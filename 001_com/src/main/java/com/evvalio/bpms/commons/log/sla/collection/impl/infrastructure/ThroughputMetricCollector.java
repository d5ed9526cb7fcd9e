/*
 * Reports throughput as the sum of the last two per-second counts that MVCCmdCollector holds, or
 * the single count when only one exists. Threads whose name contains "Pull For MVC" instead get
 * one static metric, built once by the base class, with no value set.
 */
package com.evvalio.bpms.commons.log.sla.collection.impl.infrastructure;

import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectorAbst;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.MVCCmdCollector;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;

import java.util.Map;

public class ThroughputMetricCollector extends SLACollectorAbst {

    private static MetricData metricData = null;

    public MetricData collection(SLACollectionContext ctx) {
        // "Pull For MVC" threads get a cached metric without a computed value
        if(Thread.currentThread().getName().contains("Pull For MVC")){
            if(metricData==null){
                metricData = super.collection(ctx);
            }
            return metricData;
        }
        // Without second data, this metric is returned with no value set.
        MetricData metricData = super.collection(ctx);
        //上次收集结果与本次收集数据相加
        Map<Long,Long> secondData = MVCCmdCollector.getSecondData();
        if(secondData!=null && !secondData.isEmpty()) {
            // With one entry, that entry's count becomes the value.
            if(secondData.size()==1){
                Long[] values =secondData.values().toArray(new Long[0]);
                metricData.setValue(values[values.length-1].longValue());
            }else {
                // Sums the last two values in the map's iteration order; values 3 and 5 give 8.
                Long[] values =secondData.values().toArray(new Long[0]);
                metricData.setValue(values[values.length-2]+values[values.length-1]);
            }
        }
        return metricData;
    }


}
