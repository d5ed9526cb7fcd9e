/*
 * Adds and removes foreign-key constraints between business-object tables in PostgreSQL.
 * createConstraint maps numeric delete and update action codes to SQL referential actions and
 * builds an ALTER TABLE on the foreign table. dropConstraint builds a DROP CONSTRAINT on that same
 * table. Both pass their SQL to BOUtil.execute with DBSql and RDSAPI branches running the same
 * text.
 */
package com.evvalio.bpms.bo.design.dao.postgresql;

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
		// Only constraint type 0 creates a foreign key. Other types run nothing and return false.
		if (model.getConstraintType() == 0) {
			String casD = "NO ACTION ";
			// Action codes map as 1 to CASCADE, 2 to SET NULL and 3 to RESTRICT. Any other value
			// keeps NO ACTION.
			if (model.getDeleteAction() == 1) {
				casD = "CASCADE ";
			} else if (model.getDeleteAction() == 2) {
				casD = "SET NULL  ";
			} else if (model.getDeleteAction() == 3) {
				casD = "RESTRICT ";
			}
			String casU = "NO ACTION ";
			if (model.getUpdateAction() == 1) {
				casU = "CASCADE ";
			} else if (model.getUpdateAction() == 2) {
				casU = "SET NULL ";
			} else if (model.getUpdateAction() == 3) {
				casU = "RESTRICT ";
			}
			final StringBuilder sql = new StringBuilder();
			sql.append("ALTER TABLE " + model.getFtable() + " ADD CONSTRAINT " + model.getName());
			// For example, fkey PID referencing P(ID) with codes 1 and 0 gives "FOREIGN
			// KEY(PID)REFERENCES P(ID) ON DELETE CASCADE ON UPDATE NO ACTION".
			sql.append(" FOREIGN KEY(" + model.getFkey() + ")REFERENCES " + model.getPtable() + "(" + model.getPkey()
					+ ") ON DELETE " + casD + "ON UPDATE " + casU);
			BOUtil.execute(boModel, new ModelCallback<Object>() {
				@Override
				public Object doInDBsql() throws SQLException {
					return DBSql.update(sql.toString());
				}

				@Override
				public Object doInRDSAPI(RDSAPI api) throws SQLException {
					return api.update(sql.toString());
				}
			});
			// Success is set after execute returns, so a failure thrown from execute leaves this
			// line unreached.
			success = true;
		}
		return success;
	}

	@Override
	public boolean dropConstraint(final BOModel boModel, final BORelationModel model) {
		// A null or empty constraint name skips the drop, but the method still returns true.
		if (model.getName() != null && !"".equals(model.getName())) {
			BOUtil.execute(boModel, new ModelCallback<Object>() {
				// This field is initialised when the callback is created, so the name and table
				// are read once, before execute runs.
				String sql = "ALTER TABLE " + model.getFtable() + " DROP CONSTRAINT " + model.getName();

				@Override
				public Object doInDBsql() throws SQLException {
					return DBSql.update(sql.toString());
				}

				@Override
				public Object doInRDSAPI(RDSAPI api) throws SQLException {
					return api.update(sql.toString());
				}
			});
		}
		return true;
	}
}
