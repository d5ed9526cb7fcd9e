/*
 * Static entry point for the audit log. log(LogModel) gets the cached settings and drops the
 * record unless the service is on and the rules enable its catalog and operation. It then fills in
 * a missing channel from the settings, and a missing user and IP from the running request, before
 * LogDao inserts it. The four-argument log builds an information-level record and sends it through
 * the same path. The cached settings live in two static fields, which only the synchronized
 * getLgConf reads or writes.
 */
package com.evvalio.bpms.commons.log.auditing;

import com.evvalio.bpms.commons.log.auditing.dao.LogDao;
import com.evvalio.bpms.commons.log.auditing.model.AuditConfModel;
import com.evvalio.bpms.commons.log.auditing.model.AuditModel;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.ConfigConst;
import com.evvalio.bpms.util.UtilString;

import java.io.File;

import javax.xml.bind.JAXBContext;

/**
 * Writes the audit log (SYS_AUDIT_LOG) by the settings of conf/aws-audit.xml: nothing while the
 * audit service is off; with audit rules, only the catalogs and operations a rule enables. The
 * channel of a record without one comes from its catalog.
 */
public final class Auditor {
	private static AuditConfModel conf;
	/**
	 * -1 never equals a real timestamp or the 0 used for a missing file, so the first call always
	 * loads.
	 */
	private static long confModified = -1;

	private Auditor() {
	}

	/**
	 * The settings of conf/aws-audit.xml, read again when the file changes; empty settings (service
	 * off) when the file is missing or broken
	 */
	public static synchronized AuditConfModel getLgConf() {
		File file = new File(ConfigConst.FILE_CONF_LOG);
		// A missing file counts as time 0, so deleting the file also resets the settings once.
		long modified = file.exists() ? file.lastModified() : 0;
		if (conf == null || modified != confModified) {
			AuditConfModel c = null;
			if (modified > 0) {
				try {
					c = (AuditConfModel) JAXBContext.newInstance(AuditConfModel.class).createUnmarshaller().unmarshal(file);
				} catch (Exception e) {
					// The error is only printed; c stays null, so the settings become empty.
					System.err.println("[" + ConfigConst.FILE_CONF_LOG + "] " + e);
				}
			}
			conf = c == null ? new AuditConfModel() : c;
			// The time is recorded even after a failed parse, so a broken file is not parsed again
			// on every call, only once it changes.
			confModified = modified;
		}
		return conf;
	}

	/**
	 * Stores the record if the settings audit its catalog and operation
	 */
	public static void log(LogModel lg) {
		AuditConfModel c = getLgConf();
		// The filter runs before any field is filled in, so a skipped record is left untouched.
		if (!c.isService() || !isAudited(c, lg.getLogCatalog(), lg.getOp())) {
			return;
		}
		if (UtilString.isEmpty(lg.getLogChannel())) {
			lg.setLogChannel(c.getChannel(lg.getLogCatalog()));
		}
		// Outside a request this is null: the user stays empty and the IP becomes "".
		UserContext me = DispatcherRequest.getUserContext();
		if (UtilString.isEmpty(lg.getOpUser()) && me != null) {
			lg.setOpUser(me.getUID());
		}
		if (UtilString.isEmpty(lg.getOpIp())) {
			lg.setOpIp(me == null ? "" : me.getClientIP());
		}
		new LogDao().insert(lg);
	}

	/**
	 * Stores an information record of the user of the running request
	 */
	public static void log(String catalog, String op, String obj, String info) {
		LogModel lg = new LogModel();
		lg.setLogCatalog(catalog);
		lg.setOp(op);
		lg.setLogObj(obj);
		lg.setOpInfo(info);
		lg.setOpLevel(LogModel.LEVEL_INFO);
		log(lg);
	}

	private static boolean isAudited(AuditConfModel c, String catalog, String op) {
		// With the service on and no rules at all, everything is audited.
		if (c.getAudits().isEmpty()) {
			return true;
		}
		boolean audited = false;
		// The last matching rule wins. For example, an enabled "*"/"*" rule followed by a disabled
		// "login"/"*" rule stops login and audits the rest; with no matching rule, nothing is
		// audited.
		for (AuditModel a : c.getAudits()) {
			if (a.matches(catalog, op)) {
				audited = a.isEnabled();
			}
		}
		return audited;
	}
}
