/*
 * Writes audit entries to SYS_AUDIT_LOG and reads pages of them back. insert fills in the id and
 * the time, and stores OP_INFO either as a CLOB or cut to the column width, depending on what the
 * static initializer read from the column metadata. Under high security it also stamps an audit
 * role, and it stores an MD5 digest of the fields that LogModel.checkLogDistort recomputes later.
 * query turns a JSON filter into a parameterized WHERE clause and fills a ResponseObject with a
 * total count and one page of rows built by LogModelMapper. update is not supported, so rows are
 * never changed once written.
 */
package com.evvalio.bpms.commons.log.auditing.dao;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.database.SqlLobValue;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.ADMINType;
import com.evvalio.bpms.commons.security.logging.model.Channel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;

import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogDao extends DaoObject<LogModel> {
	public final static String ENTITYNAME = "SYS_AUDIT_LOG";

	@Override
	public int insert(LogModel model) throws AWSDataAccessException {
		// The id is always replaced with a fresh UUID, even when the caller has already set one.
		model.setId(UUIDGener.getUUID());
		// The default time is written back onto the model so that the stored row and the digest
		// below use the same value.
		if (model.getOpTime() == null) {
			model.setOpTime(new Timestamp(new Date().getTime()));
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(LogModel.ID, model.getId());
		params.put(LogModel.LOG_CHANNEL, model.getLogChannel());
		params.put(LogModel.LOG_CATALOG, model.getLogCatalog());
		params.put(LogModel.LOG_OBJECT, model.getLogObj());
		params.put(LogModel.OP, model.getOp());
		// INFO_CLOB and INFO_STR_LIN come from the static initializer. Without a CLOB column, the
		// text is cut to the column precision so the insert fits.
		if (INFO_CLOB) {
			params.put(LogModel.OP_INFO, SqlLobValue.getInstance(model.getOpInfo(), true));
		} else {
			params.put(LogModel.OP_INFO, trimMax(model.getOpInfo(),INFO_STR_LIN));
		}
		params.put(LogModel.OP_IP, model.getOpIp());
		params.put(LogModel.OP_LEVEL, model.getOpLevel());
		params.put(LogModel.OP_TIME, model.getOpTime());
		params.put(LogModel.OP_USER, model.getOpUser());
		params.put(LogModel.EXT1, model.getExt1());
		// The role changes only in high-security mode, for SYSTEM or SECURITY entries written by a
		// logged-in user who is a security admin or an auditor; otherwise the role on the model is
		// kept.
		if (HighSecurity.isON()) {
			String user = null;
			if (DispatcherRequest.getUserContext() != null) {
				user = DispatcherRequest.getUserContext().getUID();
			}
			if (user != null && (Channel.SYSTEM.getId().equals(model.getLogChannel())
					|| Channel.SECURITY.getId().equals(model.getLogChannel()))) {
				if (HighSecurity.is3PSecAdmin(SDK.getORGAPI().getUserId(user))) {
					model.setAuditRole(ADMINType.SECADMIN.getType());
				} else if (HighSecurity.is3PAuditor(SDK.getORGAPI().getUserId(user))) {
					model.setAuditRole(ADMINType.AUDITOR.getType());
				}
			}
		}
		params.put(LogModel.AUDIT_ROLE, model.getAuditRole());
		// An empty instance name is replaced with this server's name, so every row records the
		// node that wrote it.
		if (UtilString.isEmpty(model.getInstName())) {
			model.setInstName(AWSServerConf.getInstanceName());
		}
		params.put(LogModel.INST_NAME, model.getInstName());
		
		
		//生成MD5摘要信息，防止日志被篡改
		StringBuilder sb = new StringBuilder();
		// The order of the fields here must match LogModel.checkLogDistort exactly. Adding,
		// removing or reordering a field makes every existing row read as altered.
		sb.append(model.getId())
		.append(model.getLogChannel())
		.append(model.getLogCatalog())
		.append(model.getLogObj())
		.append(model.getOp())

		.append(model.getOpInfo())
		.append(model.getOpIp())
		.append(model.getOpLevel())
		.append(UtilDate.datetimeFormat(model.getOpTime()))
		.append(model.getOpUser())
		.append(model.getExt1())
		.append(model.getAuditRole());
		String summary = MD5.toDigestUTF8(sb.toString());
		params.put(LogModel.LOG_SUMMARY, summary);
		
		
		String sql = DBSql.getInsertStatement(this.entityName(), params);
		int r = 0;
		// A failed insert is printed to stderr and returns 0 instead of throwing, so callers have
		// to check the return value to detect it.
		try {
			r = DBSql.update(sql, params);
		} catch (Exception e) {
			System.err.println(e);
		}
		return r;
	}
	/**
	 * Returns "" for null. A value whose length reaches len keeps its first len-10 characters plus
	 * "...". With len 2000, a 2500-character value becomes 1990 + 3 = 1993 characters, and a value
	 * of exactly 2000 is cut as well. len must be at least 10, or substring throws.
	 */
	private String trimMax(String value,int len) {
		if(value == null) {
			return "";
		}else {
			if(value.length() >= len) {
				return value.substring(0, len - 10) + "...";
			}else {
				return value;
			}
		}
	}
	
	/**
	 * Always throws UnsupportedOperationException, so stored rows cannot be edited through this
	 * DAO.
	 */
	@Override
	public int update(LogModel model) throws AWSDataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String entityName() {
		return ENTITYNAME;
	}

	/**
	 * These defaults, a plain string column of width 2000, stay in effect if the metadata query
	 * below fails.
	 */
	private static boolean INFO_CLOB = false;
	private static int INFO_STR_LIN = 2000;

	static {
		// Runs once, when the class loads. Any exception is swallowed and leaves the defaults in
		// place.
		try {
			DBSql.query("select OP_INFO from SYS_AUDIT_LOG where id=?", new ResultSetHandler() {
				@Override
				public void handle(ResultSet rs) throws SQLException {
					// Column type 2005 is java.sql.Types.CLOB. The column's precision becomes the
					// length used by trimMax.
					int type = rs.getMetaData().getColumnType(1);
					INFO_STR_LIN = rs.getMetaData().getPrecision(1);
					INFO_CLOB = 2005 == type ? true : false;
				}
			}, "1");
		} catch (Exception e) {

		}
	}

	/**
	 * The page of the audit log that the conditions of Q select (startTime and endTime as
	 * yy-MM-dd, user, auditobj, info, ip, catalog as a prefix, lv as levels separated by commas),
	 * newest first: "count" gets the number of matching rows and "data" the rows of the page
	 */
	public void query(UserContext me, int audittype, JSONObject Q, int start, int limit, ResponseObject responseObject) {
		// where and args grow together, one ? per argument, so the order in which conditions are
		// added must match the order of their values.
		List<String> where = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		// Example: endTime "24-03-05" gives the upper bound midnight of 24-03-06 (one day is
		// added), so the end day is included; startTime is included from its midnight.
		SimpleDateFormat day = new SimpleDateFormat("yy-MM-dd");
		try {
			if (!UtilString.isEmpty(Q.getString("startTime"))) {
				where.add(LogModel.OP_TIME + ">=?");
				args.add(new Timestamp(day.parse(Q.getString("startTime")).getTime()));
			}
			if (!UtilString.isEmpty(Q.getString("endTime"))) {
				where.add(LogModel.OP_TIME + "<?");
				args.add(new Timestamp(day.parse(Q.getString("endTime")).getTime() + 24L * 60 * 60 * 1000));
			}
		} catch (java.text.ParseException e) {
			// A date that does not parse in this format turns into AWSIllegalArgumentException
			// instead of a ParseException.
			throw new AWSIllegalArgumentException("startTime/endTime", "FORMAT");
		}
		// The user must match exactly; object, info and ip match anywhere in the column.
		addLike(where, args, LogModel.OP_USER, Q.getString("user"), false);
		addLike(where, args, LogModel.LOG_OBJECT, Q.getString("auditobj"), true);
		addLike(where, args, LogModel.OP_INFO, Q.getString("info"), true);
		addLike(where, args, LogModel.OP_IP, Q.getString("ip"), true);
		// The catalog is matched as a prefix, so "org" also selects catalogs such as "org.x".
		if (!UtilString.isEmpty(Q.getString("catalog"))) {
			where.add(LogModel.LOG_CATALOG + " LIKE ?");
			args.add(Q.getString("catalog") + "%");
		}
		// Example: lv "5, 9" adds OP_LEVEL IN(?,?) with the values 5 and 9. A part that is not a
		// number throws NumberFormatException.
		if (!UtilString.isEmpty(Q.getString("lv"))) {
			List<String> marks = new ArrayList<String>();
			for (String lv : Q.getString("lv").split(",")) {
				marks.add("?");
				args.add(Integer.parseInt(lv.trim()));
			}
			where.add(LogModel.OP_LEVEL + " IN(" + UtilString.join(marks, ",") + ")");
		}
		String w = UtilString.join(where, " AND ");
		Object[] a = args.toArray();
		// With no conditions the unfiltered query is used, which avoids joining an empty WHERE
		// clause.
		IDaoQuery<LogModel> q = where.isEmpty() ? query() : query(w, a);
		// The count covers every matching row, not just the page returned below.
		responseObject.put("count", q.count());
		JSONArray data = new JSONArray();
		for (LogModel lm : q.orderBy(LogModel.OP_TIME).desc().list(start, limit)) {
			JSONObject o = new JSONObject();
			o.put("id", lm.getId());
			o.put("channel", lm.getLogChannel());
			o.put("catalog", lm.getLogCatalog());
			o.put("auditObject", lm.getLogObj());
			o.put("op", lm.getOp());
			o.put("date", UtilDate.datetimeFormat(lm.getOpTime()));
			o.put("ip", lm.getOpIp());
			o.put("info", lm.getOpInfo());
			o.put("level", lm.getOpLevel());
			o.put("source", lm.getOpUser());
			o.put("instName", lm.getInstName());
			data.add(o);
		}
		responseObject.put("data", data);
	}

	private static void addLike(List<String> where, List<Object> args, String column, String value, boolean like) {
		if (UtilString.isEmpty(value)) {
			return;
		}
		where.add(column + (like ? " LIKE ?" : "=?"));
		args.add(like ? "%" + value + "%" : value);
	}

	@Override
	public RowMapper<LogModel> rowMapper() {
		return new LogModelMapper();
	}
	/**
	 * Reads every column, including LOG_SUMMARY, so checkLogDistort can be run on loaded rows.
	 * getInt returns 0 for a SQL NULL in OP_LEVEL or AUDIT_ROLE.
	 */
	private class LogModelMapper implements RowMapper<LogModel> {
		@Override
		public LogModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			LogModel lg = new LogModel();
			lg.setId(rs.getString(LogModel.ID));
			lg.setLogChannel(rs.getString(LogModel.LOG_CHANNEL));

			lg.setLogCatalog(rs.getString(LogModel.LOG_CATALOG));
			lg.setLogObj(rs.getString(LogModel.LOG_OBJECT));
			lg.setOp(rs.getString(LogModel.OP));
			lg.setOpTime(rs.getTimestamp(LogModel.OP_TIME));
			lg.setOpIp(rs.getString(LogModel.OP_IP));
			lg.setOpLevel(rs.getInt(LogModel.OP_LEVEL));
			lg.setOpUser(rs.getString(LogModel.OP_USER));
			lg.setOpInfo(rs.getString(LogModel.OP_INFO));
			lg.setExt1(rs.getString(LogModel.EXT1));
			lg.setAuditRole(rs.getInt(LogModel.AUDIT_ROLE));
			lg.setLogSummary(rs.getString(LogModel.LOG_SUMMARY));
			lg.setInstName(rs.getString(LogModel.INST_NAME));
			return lg;
		}

	}
}
