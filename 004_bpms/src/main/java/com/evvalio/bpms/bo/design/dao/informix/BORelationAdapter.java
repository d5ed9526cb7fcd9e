/*
 * Turns a relation model into an ALTER TABLE ... ADD CONSTRAINT foreign-key statement on the table
 * that holds the key. It executes the statement through BOUtil.execute with a callback pair that
 * sends it via DBSql or via the supplied RDSAPI.
 */
package com.evvalio.bpms.bo.design.dao.informix;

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
		// Returns true only after a foreign-key statement has been handed to BOUtil.execute; other
		// constraint types run nothing and return false.
		boolean success = false;
		// constraint type 0: foreign key
		if (model.getConstraintType() == 0) {
			final StringBuilder sql = new StringBuilder();
			
			sql.append("ALTER TABLE " +model.getFtable()+" ADD CONSTRAINT "+ model.getName());
			// Any delete action other than 1 or 2 leaves the ON DELETE clause out.
			String casD = "";
			// delete action 1: cascade, 2: set null
			if (model.getDeleteAction() == 1) {
				casD = "ON DELETE CASCADE ";
			} else if (model.getDeleteAction() == 2) {
				casD = "ON DELETE SET NULL  ";
			}
			
			// Example: Ftable ORD, name FK1, Fkey CID, Ptable CUST, Pkey ID and action 1 give
			// ALTER TABLE ORD ADD CONSTRAINT FK1 FOREIGN KEY(CID)REFERENCES CUST(ID) ON DELETE
			// CASCADE.
			sql.append(" FOREIGN KEY(" +model.getFkey()+")REFERENCES "+model.getPtable()+"("+model.getPkey()+") "+casD);
			BOUtil.execute(boModel, new ModelCallback<Object>(){
				@Override
				public Object doInDBsql() throws SQLException {
					DBSql.update(sql.toString());
					return null;
				}

				@Override
				public Object doInRDSAPI(RDSAPI RDSAPI) throws SQLException {
					RDSAPI.update(sql.toString());
					return null;
				}});
			success = true;
		}
		return success;
	}

}
