/*
 * Creates and drops PostgreSQL indexes on a business-object table. Each method builds one DDL
 * string and hands it to BOUtil.execute as a callback with a local DBSql branch and an RDSAPI
 * branch, both running the same text. createIndex reads the table name from the BO model and the
 * index name and columns from the index model. dropIndex needs only the index name.
 */
package com.evvalio.bpms.bo.design.dao.postgresql;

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
		String tableName = boModel.getName();
		// This call must stay before the SQL is built, because the model's name is read right
		// after it as the index name.
		setIndexName(model);
		final StringBuilder sql = new StringBuilder();
		// Any type other than "INDEX" or "UNIQUE" leaves the builder empty, and the empty string
		// is still passed to execute.
		if (model.getType().equals("INDEX")) {
			// The column list is inserted verbatim, so items "A,B" on table T give "CREATE INDEX
			// idx ON T(A,B)".
			sql.append("CREATE INDEX ").append(model.getName()).append(" ON ").append(tableName).append('(')
					.append(model.getBoItems()).append(')');
		} else if (model.getType().equals("UNIQUE")) {
			sql.append("CREATE UNIQUE INDEX ").append(model.getName()).append(" ON ").append(tableName).append('(')
					.append(model.getBoItems()).append(')');
		}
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
	}

	@Override
	public void dropIndex(final BOModel boModel, final BOIndexModel model) {
		final StringBuilder sql = new StringBuilder();
		// No table is named, because in PostgreSQL an index name alone identifies it within its
		// schema.
		sql.append("drop index ").append(model.getName());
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
	}
}
