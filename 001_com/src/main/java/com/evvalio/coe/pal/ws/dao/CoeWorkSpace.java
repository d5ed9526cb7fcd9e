/*
 * Looks up one workspace row by id and maps it to a CoeWorkSpaceModel, and never returns null.
 */
package com.evvalio.coe.pal.ws.dao;

import com.evvalio.bpms.util.DBSql;
import com.evvalio.coe.pal.ws.model.CoeWorkSpaceModel;

import java.util.List;

/**
 * APP_ACT_COE_PAL_WORKSPACE: the workspaces of the process architecture repository.
 */
public class CoeWorkSpace {

	private static final String TABLE = CoeWorkSpaceModel.DATABASE_ENTITY;

	/**
	 * The workspace of that id; a workspace that does not exist is returned as not in use.
	 */
	public CoeWorkSpaceModel getInstance(String id) {
		List<CoeWorkSpaceModel> list = DBSql.query("SELECT ID,WSNAME,ISUSE FROM " + TABLE + " WHERE ID=?", (rs, i) -> {
			CoeWorkSpaceModel m = new CoeWorkSpaceModel();
			m.setId(rs.getString("ID"));
			m.setName(rs.getString("WSNAME"));
			// A NULL ISUSE reads as 0 through getInt.
			m.setIsUse(rs.getInt("ISUSE"));
			return m;
		}, id);
		if (!list.isEmpty()) {
			return list.get(0);
		}
		// For an unknown id the model keeps the id, has a null name and isUse 0, so callers that
		// check isUse treat it as disabled.
		CoeWorkSpaceModel none = new CoeWorkSpaceModel();
		none.setId(id);
		none.setIsUse(0);
		return none;
	}
}
