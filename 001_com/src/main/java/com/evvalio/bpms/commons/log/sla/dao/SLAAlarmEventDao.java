/*
 * Stores the alarm events. insert and update write every column with positional parameters in the
 * order of their SQL, tagRead sets only the read flag, and rowMapper turns a row back into an
 * SLAAlarmEventModel. The read flag is kept as 1 or 0 in ISREAD.
 */
package com.evvalio.bpms.commons.log.sla.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.log.sla.model.SLAAlarmEvent;
import com.evvalio.bpms.commons.log.sla.model.impl.SLAAlarmEventModel;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The alarm events raised by the SLA alarms (SYS_SLA_ALARM)
 */
public class SLAAlarmEventDao extends DaoObject<SLAAlarmEvent> {

	@Override
	public int insert(SLAAlarmEvent model) {
		String sql = "INSERT INTO " + entityName() + "(ID,INSTNAME,ALARMNAME,EVENTTIME,ALARMLEVEL,METRICID,TAKEVALUE,TAKEDETAIL,APPID,RESOURCEID,ISREAD) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
		// A model without an id gets a new UUID for the row, while the model itself keeps its null
		// id.
		String id = model.getId() == null ? UUIDGener.getUUID() : model.getId();
		return DBSql.update(sql, new Object[] { id, model.getInstName(), model.getAlarmName(), model.getEventTime(), model.getAlarmLevel(), model.getMetricId(), model.getTakeValue(), model.getTakeDetail(), model.getAppId(), model.getResourceId(), model.isRead() ? 1 : 0 });
	}

	@Override
	public int update(SLAAlarmEvent model) {
		String sql = "UPDATE " + entityName() + " SET INSTNAME=?,ALARMNAME=?,EVENTTIME=?,ALARMLEVEL=?,METRICID=?,TAKEVALUE=?,TAKEDETAIL=?,APPID=?,RESOURCEID=?,ISREAD=? WHERE ID=?";
		// Rewrites every column except ID, matched by the id given last.
		return DBSql.update(sql, new Object[] { model.getInstName(), model.getAlarmName(), model.getEventTime(), model.getAlarmLevel(), model.getMetricId(), model.getTakeValue(), model.getTakeDetail(), model.getAppId(), model.getResourceId(), model.isRead() ? 1 : 0, model.getId() });
	}

	/**
	 * Marks the event read
	 */
	public int tagRead(String id) {
		// Touches only ISREAD, so it needs just the id, not a loaded model.
		return DBSql.update("UPDATE " + entityName() + " SET ISREAD=1 WHERE ID=?", new Object[] { id });
	}

	@Override
	public String entityName() {
		return "SYS_SLA_ALARM";
	}

	@Override
	public RowMapper<SLAAlarmEvent> rowMapper() {
		return new RowMapper<SLAAlarmEvent>() {
			@Override
			public SLAAlarmEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
				SLAAlarmEventModel model = new SLAAlarmEventModel();
				model.setId(rs.getString("ID"));
				model.setInstName(rs.getString("INSTNAME"));
				model.setAlarmName(rs.getString("ALARMNAME"));
				// EVENTTIME is read as a timestamp; TAKEVALUE reads as 0 when NULL.
				model.setEventTime(rs.getTimestamp("EVENTTIME"));
				model.setAlarmLevel(rs.getInt("ALARMLEVEL"));
				model.setMetricId(rs.getString("METRICID"));
				model.setTakeValue(rs.getDouble("TAKEVALUE"));
				model.setTakeDetail(rs.getString("TAKEDETAIL"));
				model.setAppId(rs.getString("APPID"));
				model.setResourceId(rs.getString("RESOURCEID"));
				// Any value other than 1, NULL included, reads as unread.
				model.setRead(rs.getInt("ISREAD") == 1);
				return model;
			}
		};
	}
}
