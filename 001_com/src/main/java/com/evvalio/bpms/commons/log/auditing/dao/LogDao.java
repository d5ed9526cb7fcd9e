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
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;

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
		model.setId(UUIDGener.getUUID());
		if (model.getOpTime() == null) {
			model.setOpTime(new Timestamp(new Date().getTime()));
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(LogModel.ID, model.getId());
		params.put(LogModel.LOG_CHANNEL, model.getLogChannel());
		params.put(LogModel.LOG_CATALOG, model.getLogCatalog());
		params.put(LogModel.LOG_OBJECT, model.getLogObj());
		params.put(LogModel.OP, model.getOp());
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
		
		
		//生成MD5摘要信息，防止日志被篡改
		StringBuilder sb = new StringBuilder();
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
		try {
			r = DBSql.update(sql, params);
		} catch (Exception e) {
			System.err.println(e);
		}
		return r;
	}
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
	
	@Override
	public int update(LogModel model) throws AWSDataAccessException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String entityName() {
		return ENTITYNAME;
	}

	private static boolean INFO_CLOB = false;
	private static int INFO_STR_LIN = 2000;

	static {
		try {
			DBSql.query("select OP_INFO from SYS_AUDIT_LOG where id=?", new ResultSetHandler() {
				@Override
				public void handle(ResultSet rs) throws SQLException {
					int type = rs.getMetaData().getColumnType(1);
					INFO_STR_LIN = rs.getMetaData().getPrecision(1);
					INFO_CLOB = 2005 == type ? true : false;
				}
			}, "1");
		} catch (Exception e) {

		}
	}

	@Override
	public RowMapper<LogModel> rowMapper() {
		return new LogModelMapper();
	}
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
			return lg;
		}

	}
}
