/*
 * Writes one info-level audit record per step of an integration service into the integration
 * channel under the connection-center catalog. The connection id is the logged object and the step
 * title is the operation. It only builds a LogModel and passes it to Auditor.log, keeping no state
 * of its own.
 */
package com.evvalio.bpms.commons.security.logging;

import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;

/**
 * The run log of the integration services (connection center polling, web services) in the
 * integration channel of the audit log
 */
public final class IntegratedLogger {

	private IntegratedLogger() {
	}

	/**
	 * Logs a step of a connection center service
	 *
	 * @param ccId the id of the connection
	 * @param title what ran (DB Polling, File Polling, ws ...)
	 */
	public static void logCC(String ccId, String title, String msg) {
		LogModel lg = new LogModel();
		lg.setLogChannel(AuditConst.CHANNEL_INTEGERAT);
		lg.setLogCatalog(AuditConst.CATALOG_CC);
		lg.setLogObj(ccId);
		lg.setOp(title);
		lg.setOpInfo(msg);
		lg.setOpLevel(LogModel.LEVEL_INFO);
		Auditor.log(lg);
	}
}
