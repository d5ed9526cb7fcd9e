/*
 * Records each platform-database statement twice: as a timed sample of LocalDatabase.execute
 * through the push path and, if slow enough, in SLAUtil's slow-statement list. Failures are
 * counted under LocalDatabase.failing. Every sample goes to the platform app with the fixed
 * resource LocalDatabase and the SQL text as detail.
 */
package com.evvalio.bpms.commons.log.sla.collection.core.collector.push;

import com.evvalio.bpms.commons.log.sla.SLAUtil;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.PushMetricDataCollector;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;

/**
 * Collects the SQL that DBSql runs on the platform database: the time of each statement
 * (LocalDatabase.execute), the failing statements (LocalDatabase.failing), and the statements
 * slower than the tracking threshold for the database monitor of the SLA console. It keeps
 * everything in memory and never touches the database itself.
 */
public final class LocalDatabasePush extends PushMetricDataCollector {
	private static final LocalDatabasePush instance = new LocalDatabasePush();
	private static final String RESOURCE = "LocalDatabase";

	private LocalDatabasePush() {
	}

	public static LocalDatabasePush getInstance() {
		return instance;
	}

	/**
	 * Ends the measurement of a statement
	 */
	public void sqlEnd(SLATimeCollectionContext ctx, String sql) {
		// A null context, which begin() returns while the service is off, skips both the sample
		// and the slow-statement tracking.
		if (ctx == null) {
			return;
		}
		// Read once and handed to trackDB, so the slow-statement check uses this reading while
		// collection takes its own.
		long cost = ctx.getCostTime();
		collection(ctx, "LocalDatabase.execute", MetricData.PLATFORM_APP, RESOURCE, sql, null);
		SLAUtil.trackDB(sql, cost);
	}

	/**
	 * Counts a failing statement
	 */
	public void dbFailing(String sql, Throwable e) {
		// begin() supplies a context only while the service runs, so failures are ignored
		// otherwise; the error text is appended to the SQL in the detail.
		collection(begin(), "LocalDatabase.failing", MetricData.PLATFORM_APP, RESOURCE, sql, e);
	}
}
