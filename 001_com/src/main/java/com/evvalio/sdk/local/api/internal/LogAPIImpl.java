/*
 * Writes audit records: each call fills one LogModel and inserts it through a new LogDao, while
 * the client and security methods fix the channel and reuse audit.
 */
package com.evvalio.sdk.local.api.internal;

import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.dao.LogDao;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.api.LogAPI;

/**
 * The log API on the audit log table (SYS_AUDIT_LOG).
 */
public class LogAPIImpl extends LogAPI {

	/**
	 * The stored level of a log level: 9 error, 7 warning, 5 information.
	 */
	private static int toOpLevel(Level level) {
		// ERROR and WARN map to their own stored levels; any other level, null included, is stored
		// as information.
		if (level == Level.ERROR) {
			return LogModel.LEVEL_ERR;
		}
		if (level == Level.WARN) {
			return LogModel.LEVEL_WARN;
		}
		return LogModel.LEVEL_INFO;
	}

	@Override
	public void audit(String channel, String catalog, String uid, String op, String obj, String info, String ip, Level level) {
		LogModel model = new LogModel();
		model.setLogChannel(channel);
		model.setLogCatalog(catalog);
		model.setOpUser(uid);
		model.setOp(op);
		model.setLogObj(obj);
		model.setOpInfo(info);
		// A null IP is stored as an empty string; the other fields are stored as given.
		model.setOpIp(ip == null ? "" : ip);
		model.setOpLevel(toOpLevel(level));
		new LogDao().insert(model);
	}

	@Override
	public void auditClient(String catalog, String uid, String op, String obj, String info, String ip, Level level) {
		audit(AuditConst.CHANNEL_CLIENT, catalog, uid, op, obj, info, ip, level);
	}

	/**
	 * Stored in the security channel, catalog "security", operation "access", with a warning level.
	 */
	@Override
	public void unauthorizedAccess(UserContext me, String info) {
		// With no user context both account and IP become empty; the account is also logged as the
		// object of the access.
		String uid = me == null ? "" : me.getUID();
		String ip = me == null ? "" : me.getClientIP();
		audit(AuditConst.CHANNEL_SECURITY, "security", uid, "access", uid, info, ip, Level.WARN);
	}
}
