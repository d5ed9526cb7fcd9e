/*
 * Adds a foreign-key constraint between two business-object tables via BOUtil.execute, with
 * identical SQL on its DBSql and RDSAPI paths.
 */
package com.evvalio.bpms.bo.design.dao.dm;

import com.evvalio.bpms.bo.design.dao.BORelation;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BORelationAdapter extends BORelation {
	@Override
	public boolean createConstraint(final BOModel boModel, final BORelationModel model) {
		boolean success = false;
		int c_type = model.getConstraintType();
		// Only constraint type 0 produces SQL; any other type returns false without touching the
		// database.
		if (c_type == 0) {
			final StringBuilder sql = new StringBuilder();
			sql.append("ALTER TABLE " + model.getFtable() + " ADD CONSTRAINT "
					+ model.getName());
			String casD = "";
			// Delete action 1 adds ON DELETE CASCADE and 2 adds ON DELETE SET NULL; any other
			// value adds no delete clause.
			if (model.getDeleteAction() == 1) {
				casD = "ON DELETE CASCADE ";
			} else if (model.getDeleteAction() == 2) {
				casD = "ON DELETE SET NULL  ";
			}
			// The constraint sits on the child table ftable, tying its fkey column to the pkey
			// column of ptable.
			sql.append(" FOREIGN KEY(" + model.getFkey() + ")REFERENCES "
					+ model.getPtable() + "(" + model.getPkey() + ") "
					+ casD);
			BOUtil.execute(boModel, new ModelCallback<Object>() {
				@Override
				public Object doInDBsql()  throws SQLException {
					DBSql.update(sql.toString());
					return null;
				}
				@Override
				public Object doInRDSAPI(RDSAPI api)  throws SQLException {
					api.update(sql.toString());
					return null;
				}
			});
			// Set only once BOUtil.execute has returned.
			success = true;
		}
		return success;
	}
}
