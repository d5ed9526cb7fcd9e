/*
 * Builds audit records for the file service and hands out one shared logger per channel, catalog
 * and audited-object kind. getLogger keys a static map by the three enum names, so repeated calls
 * with the same values return the same instance. logFile fills a LogModel from the file context
 * and its session and passes it to Auditor.log. A refused request without a context goes to the
 * security channel at warning level instead of the client channel.
 */
package com.evvalio.bpms.commons.security.logging;

import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.security.logging.model.AuditObj;
import com.evvalio.bpms.commons.security.logging.model.Catalog;
import com.evvalio.bpms.commons.security.logging.model.Channel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audit logger of a channel, catalog and kind of object, and the audit of the file transfers
 * of the file service
 */
public final class AuditLogger {
	/**
	 * Keyed by the enum names joined with "|", e.g. "CLIENT|MODEL|MODEL_WF"; none of the enums
	 * overrides toString.
	 */
	private static final Map<String, AuditLogger> loggers = new ConcurrentHashMap<String, AuditLogger>();

	private final Channel channel;
	private final Catalog catalog;
	private final AuditObj obj;

	private AuditLogger(Channel channel, Catalog catalog, AuditObj obj) {
		this.channel = channel;
		this.catalog = catalog;
		this.obj = obj;
	}

	/**
	 * The logger of the channel, catalog and kind of object, one per combination
	 */
	public static AuditLogger getLogger(Channel channel, Catalog catalog, AuditObj obj) {
		String key = channel + "|" + catalog + "|" + obj;
		// A miss creates the logger and stores it under the key for later calls.
		AuditLogger logger = loggers.get(key);
		if (logger == null) {
			logger = new AuditLogger(channel, catalog, obj);
			loggers.put(key, logger);
		}
		return logger;
	}

	/**
	 * Audits a file upload or download of the file service (catalog A10)
	 *
	 * @param dcContext the file, null when the request was refused before the file was found (a
	 *            suspicious file name)
	 * @param path the folder of the file, or the reason of a refusal
	 * @param success true if the file was stored or sent
	 * @param upload true for an upload, false for a download
	 */
	public static void logFile(DCContext dcContext, String fileName, String path, boolean success, boolean upload) {
		LogModel lg = new LogModel();
		// Without a file context the request never reached a file, so it is recorded as a security
		// event rather than a client operation.
		lg.setLogChannel(dcContext == null ? AuditConst.CHANNEL_SECURITY : AuditConst.CHANNEL_CLIENT);
		lg.setLogCatalog(AuditConst.CATALOG_FILE);
		lg.setOp(upload ? AuditConst.OP_UPLOAD : AuditConst.OP_DOWNLOAD);
		StringBuilder info = new StringBuilder();
		if (dcContext != null) {
			UserContext me = dcContext.getSession();
			// A context without a session leaves the user and IP of the record unset.
			if (me != null) {
				lg.setOpUser(me.getUID());
				lg.setOpIp(me.getClientIP());
			}
			info.append("[").append(dcContext.getAppId()).append("][").append(dcContext.getRepositoryName()).append("]");
		}
		// Trace: appId "crm", repository "docs", path "/reports/" and fileName "a.pdf" give
		// "[crm][docs]/reports/a.pdf"; a null path or name adds nothing.
		info.append(path == null ? "" : path).append(fileName == null ? "" : fileName);
		lg.setLogObj(fileName);
		lg.setOpInfo(info.toString());
		// Warning for a refusal without context; otherwise info on success and error on failure.
		lg.setOpLevel(dcContext == null ? LogModel.LEVEL_WARN : (success ? LogModel.LEVEL_INFO : LogModel.LEVEL_ERR));
		Auditor.log(lg);
	}

	/**
	 * Joins the getId values with "/", unlike the map key, which uses the enum names.
	 */
	public String toString() {
		return channel.getId() + "/" + catalog.getId() + "/" + obj.getId();
	}
}
