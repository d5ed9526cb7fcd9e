/*
 * Creates and drops indexes on a business-object table by building the statement text and passing
 * it to BOUtil.execute. The callback's two methods send the same SQL, one via DBSql and one via
 * the supplied RDSAPI.
 */
package com.evvalio.bpms.bo.design.dao.informix;

import com.evvalio.bpms.bo.design.dao.BOIndex;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOIndexAdapter extends BOIndex {

	@Override
	public void createIndex(final BOModel boModel, final BOIndexModel model) {
		final String tableName = boModel.getName();
		// setIndexName runs before any SQL is built because model.getName() is read afterwards as
		// the index name.
		setIndexName(model);
		final StringBuilder sql = new StringBuilder();
		// getBoItems is inserted verbatim between the parentheses, e.g. items "A,B" on table T
		// with index N give CREATE INDEX N ON T(A,B). A type other than INDEX or UNIQUE leaves the
		// builder empty, and that empty text is still passed on for execution.
		if (model.getType().equals("INDEX")) {
			sql.append("CREATE INDEX ").append(model.getName())
					.append(" ON ").append(tableName).append('(')
					.append(model.getBoItems()).append(')');
		} else if (model.getType().equals("UNIQUE")) {
			sql.append("CREATE UNIQUE INDEX ").append(model.getName())
					.append(" ON ").append(tableName).append('(')
					.append(model.getBoItems()).append(')');
		}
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
	}

	@Override
	public void dropIndex(final BOModel boModel, final BOIndexModel model) {
		final StringBuilder sql = new StringBuilder();
		// The statement names only the index; boModel is passed to BOUtil.execute but never
		// written into the SQL.
		sql.append("drop index ").append(model.getName());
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
	}

}
