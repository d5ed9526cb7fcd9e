/*
 * Reads rows of the repository table into PALRepositoryModel objects through one shared row
 * mapper.
 */
package com.evvalio.coe.pal.repository.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.coe.pal.repository.model.PALRepositoryModel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * APP_ACT_COE_PAL_REPOSITORY: the models of the process architecture repository.
 */
public class PALRepository {

	private static final String TABLE = PALRepositoryModel.DATABASE_ENTITY;

	public PALRepository() {
	}

	/**
	 * Stateless, so one instance serves all queries; a NULL ISUSE reads as 0 through getInt, and
	 * so as not in use.
	 */
	private static final RowMapper<PALRepositoryModel> MAPPER = new RowMapper<PALRepositoryModel>() {
		@Override
		public PALRepositoryModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			PALRepositoryModel m = new PALRepositoryModel();
			m.setId(rs.getString("ID"));
			m.setWsId(rs.getString("WSID"));
			m.setName(rs.getString("PLNAME"));
			m.setVersionId(rs.getString("PLVERSIONID"));
			m.setFilePath(rs.getString("FILEPATH"));
			m.setUse(rs.getInt("ISUSE") == 1);
			return m;
		}
	};

	/**
	 * The model of that id, or null.
	 */
	public PALRepositoryModel getInstance(String id) {
		List<PALRepositoryModel> list = DBSql.query("SELECT * FROM " + TABLE + " WHERE ID=?", MAPPER, id);
		// Only the first row is used if the id matches more than one.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The versions of a model (by rid) that are in use.
	 */
	public List<PALRepositoryModel> getCoeUseProcessLevelByRid(String rid) {
		// Holds several models if more than one version is flagged in use, and is empty for an
		// unknown rid.
		return DBSql.query("SELECT * FROM " + TABLE + " WHERE PLVERSIONID=? AND ISUSE=1", MAPPER, rid);
	}
}
