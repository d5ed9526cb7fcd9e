/*
 * Counts distinct users whose sessions started within the last pull interval and who have not
 * already been counted on the current day of the month. collection clears the set of seen uids
 * when the day of the month changes, asks the base class for a metric and stores the result of cal
 * as its value. Threads whose name contains "Pull For MVC" instead get one static metric, built
 * once by the base class, with no value set. The day marker and that cached metric are static and
 * shared by all instances, while the set of seen uids belongs to each instance.
 */
package com.evvalio.bpms.commons.log.sla.collection.impl.infrastructure;

import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectorAbst;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AccessUsersMetricCollector extends SLACollectorAbst {
    /**
     * Day of month recorded when the class loads; collection compares it with the current day to
     * decide when to start a new counting day.
     */
    private static                    int       NowDay     = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    /**
     * Uids already counted on the current day, so a user adds at most one to the metric per day.
     */
    private                           Set<String>     access     = new HashSet();
    private static MetricData metricData = null;

    public MetricData collection(SLACollectionContext ctx) {
        // "Pull For MVC" threads get a cached metric without a computed value
        if(Thread.currentThread().getName().contains("Pull For MVC")){
            if(metricData==null){
                metricData = super.collection(ctx);
            }
            return metricData;
        }
        int now  = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Example: NowDay is 14 and the clock now reads 15, so the seen set is emptied and NowDay
        // becomes 15.
        if(now != NowDay) {
            access.clear();
            NowDay = now;
        }
        // This local variable shadows the static cached metric, so every non-pull call builds a
        // fresh metric.
        MetricData metricData = super.collection(ctx);
        metricData.setValue(cal());
        return metricData;
    }

    public int cal() {
        // The start of the window is now minus the pull interval, converted from seconds to
        // milliseconds; an interval of 60 gives now - 60000.
        long lastAccess = System.currentTimeMillis() - AWSSLAConf.getPullCollectionInterval() * 1000;
        int realAccess = 0;
        Iterator<SessionModel> e = SessionCache.getCache().iterator();

        // The inner loop skips null entries, and the method returns the count once the session
        // iterator is exhausted.
        while(true) {
            SessionModel model;
            do {
                if(!e.hasNext()) {
                    return realAccess;
                }

                model = e.next();
            } while(model == null);

            // Example: user A has two sessions started inside the window, so only the first adds
            // one and the second finds A's uid already in the set.
            if(model.getStartTime() > lastAccess && !access.contains(model.getUid())) {
                ++realAccess;
                access.add(model.getUid());
            }
        }
    }
}
