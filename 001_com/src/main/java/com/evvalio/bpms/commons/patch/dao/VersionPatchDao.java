/*
 * Stores patch version records in table SYS_PATCH and reads them back as VersionPatchModel objects
 * through the inner Mapper. Inserts build a column map and pass it to DBSql's generated insert
 * statement. Updating a whole model is refused, so changes go through the targeted download-id and
 * state updates. Every lookup and update other than insert and the planning list skips rows whose
 * OPSTATE is 'degraded'. A rolled-back patch therefore drops out of lookups by version.
 */
package com.evvalio.bpms.commons.patch.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.patch.model.VersionModel;
import com.evvalio.bpms.commons.patch.model.VersionPatchModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionPatchDao extends DaoObject<VersionModel> {

	private class Mapper implements RowMapper<VersionModel> {

		/**
		 * Returns the concrete VersionPatchModel, reading each SYS_PATCH column by name; OPDATE is
		 * read as a timestamp and the rest as strings.
		 */
		public VersionPatchModel mapRow(ResultSet rset, int rowNum) throws SQLException {

			VersionPatchModel model = new VersionPatchModel();

			model.setId(rset.getString("ID"));

			model.setDownloadid(rset.getString("DOWNLOADID"));

			model.setVersionid(rset.getString("VERSIONID"));

			model.setOpstate(rset.getString("OPSTATE"));

			model.setOpdate(rset.getTimestamp("OPDATE"));

			model.setMd5digest(rset.getString("MD5DIGEST"));

			model.setIsdegrade(rset.getString("ISDEGRADE"));

			model.setReleasetype(rset.getString("RELEASETYPE"));

			return model;
		}
	}

	public int insert(VersionModel model) throws AWSDataAccessException {
		// A model without an id counts as new and gets a UUID and the current time as OPDATE. This
		// branch casts to VersionPatchModel, so any other VersionModel with an empty id fails with
		// ClassCastException. A model that already has an id keeps its own OPDATE.
		if (UtilString.isEmpty(model.getId())) {
			((VersionPatchModel) model).setId(UUIDGener.getUUID());
			((VersionPatchModel) model).setOpdate(new Timestamp(new Date().getTime()));
		}
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("DOWNLOADID", model.getDownloadid());
		paraMap.put("VERSIONID", model.getVersionid());
		paraMap.put("OPSTATE", model.getOpstate());
		paraMap.put("OPDATE", model.getOpdate());
		paraMap.put("MD5DIGEST", model.getMd5digest());
		// ISDEGRADE and RELEASETYPE are stored as short numbers, so both strings must parse as
		// shorts. Null or non-numeric text throws NumberFormatException before anything is
		// written.
		paraMap.put("ISDEGRADE", Short.parseShort(model.getIsdegrade()));
		paraMap.put("RELEASETYPE", Short.parseShort(model.getReleasetype()));
		String sql = DBSql.getInsertStatement(entityName(), paraMap);
		return DBSql.update(sql, paraMap);
	}

	public int update(VersionModel model) throws AWSDataAccessException {
		// Whole-record updates always throw; use updateVersionState or updateVersionDownloadId
		// instead.
		throw new AWSDataAccessException("Not Support Update!");
	}

	public List<VersionModel> queryByVersionid(String versionid) {
		return query(" VERSIONID=? and OPSTATE!='degraded' ", versionid).orderBy("OPDATE").desc().list();
	}

	public List<VersionModel> getPlanningList() {
		// Matches the planning constant and the literal 'deplanning', with the newest OPDATE
		// first.
		return query(" OPSTATE=? or OPSTATE =?", VersionPatchModel.STATE_PLANNING, "deplanning").orderBy("OPDATE").desc().list();
	}

	public String getOpState(String versionid) {
		// This and the next two lookups each read one column of the non-degraded row for the
		// version; OPDATE comes back as a string.
		return DBSql.getString("select OPSTATE from SYS_PATCH where VERSIONID=? and OPSTATE!='degraded'", new Object[] { versionid });
	}

	public String getOpDate(String versionid) {
		return DBSql.getString("select OPDATE from SYS_PATCH where VERSIONID=? and OPSTATE!='degraded'", new Object[] { versionid });
	}

	public String getDownloadid(String versionid) {
		return DBSql.getString("select DOWNLOADID from SYS_PATCH where VERSIONID=? and OPSTATE!='degraded'", new Object[] { versionid });
	}

	public int updateVersionDownloadId(String versionid, String downloadid) {
		String sql = "update SYS_PATCH set DOWNLOADID=:DOWNLOADID where VERSIONID=:VERSIONID and OPSTATE!='degraded'";
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("DOWNLOADID", downloadid);
		fields.put("VERSIONID", versionid);
		return DBSql.update(sql, fields);
	}

	public int updateVersionState(String id, String state, Date date) {
		// A null date means now. Degraded rows are never matched, so a record in the 'degraded'
		// state cannot leave it through this method.
		date = date == null ? new Date() : date;
		String sql = new StringBuilder("UPDATE ").append(entityName())
				.append(" SET OPDATE=:OPDATE,OPSTATE=:OPSTATE  WHERE ID =:ID and OPSTATE!='degraded'").toString();
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("OPDATE", new Timestamp(date.getTime()));
		fields.put("OPSTATE", state);
		fields.put("ID", id);
		return DBSql.update(sql, fields);
	}

	public String entityName() {
		return "SYS_PATCH";
	}

	public RowMapper<VersionModel> rowMapper() {
		return new Mapper();
	}

}
