/*
 * Turns the end of a file transfer into a push sample, with the transfer context's app, repository
 * name and file name as app, resource and detail.
 */
package com.evvalio.bpms.commons.log.sla.collection.core.collector.push;

import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.PushMetricDataCollector;
import com.evvalio.bpms.server.fs.DCContext;

/**
 * Collects the file uploads (MVCFramework.upfileCmd) and downloads (MVCFramework.downfileCmd) of
 * the file service, by app and file repository.
 */
public final class CmdFilePush extends PushMetricDataCollector {
	private static final CmdFilePush instance = new CmdFilePush();

	private CmdFilePush() {
	}

	public static CmdFilePush getInstance() {
		return instance;
	}

	/**
	 * Ends the measurement of a file transfer
	 *
	 * @param upload true: the file was stored, false: it was sent
	 */
	public void end(SLATimeCollectionContext ctx, boolean upload, DCContext dcContext) {
		// Without a transfer context there is nothing to attribute the sample to, so it is
		// dropped.
		if (ctx == null || dcContext == null) {
			return;
		}
		// upload picks the metric: true records MVCFramework.upfileCmd, false
		// MVCFramework.downfileCmd.
		collection(ctx, upload ? "MVCFramework.upfileCmd" : "MVCFramework.downfileCmd", dcContext.getAppId(), dcContext.getRepositoryName(), dcContext.getFileName(), null);
	}
}
