/*
 * Creates and drops DB2 indexes on a business model's table. Each DDL statement is placed between
 * two reorg calls made through SYSPROC.ADMIN_CMD. The same sequence is given to both the DBSql and
 * the RDSAPI callbacks of BOUtil.execute, so the two paths behave alike.
 */
package com.evvalio.bpms.bo.design.dao.db2;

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
		// This must run before the index name is read below.
		setIndexName(model);
		final StringBuilder sql = new StringBuilder();
		// Only the INDEX and UNIQUE types produce a statement. The column list is the text form of
		// getBoItems, giving for example CREATE UNIQUE INDEX name ON table(cols).
		if (model.getType().equals("INDEX")) { // 普通索引
			sql.append("CREATE INDEX ").append(model.getName()).append(" ON ").append(tableName).append('(')
					.append(model.getBoItems()).append(')');
		} else if (model.getType().equals("UNIQUE")) { // 唯一性约束
			sql.append("CREATE UNIQUE INDEX ").append(model.getName()).append(" ON ").append(tableName).append('(')
					.append(model.getBoItems()).append(')');
		}
		BOUtil.execute(boModel, new ModelCallback<Object>() {

			@Override
			public Object doInDBsql() throws SQLException {
				// DB2 can leave a table in reorg-pending state after structural changes.
				// Reorganizing before and after the DDL keeps the table usable.
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				
				DBSql.update(sql.toString());
				
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				api.update(sql.toString());
				api.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				return null;
			}

		});
	}

	@Override
	public void dropIndex(final BOModel boModel, final BOIndexModel model) {
		BOUtil.execute(boModel, new ModelCallback<Object>() {

			@Override
			public Object doInDBsql() throws SQLException {
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + boModel.getName() + "')");
				StringBuilder sql = new StringBuilder();
				// DB2 drops an index by its name alone, so the table name appears only in the
				// reorg calls.
				sql.append("drop index ").append(model.getName());
				DBSql.update(sql.toString());
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + boModel.getName() + "')");
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update("Call Sysproc.admin_cmd('reorg Table " + boModel.getName() + "')");
				StringBuilder sql = new StringBuilder();
				sql.append("drop index ").append(model.getName());
				api.update(sql.toString());
				api.update("Call Sysproc.admin_cmd('reorg Table " + boModel.getName() + "')");
				return null;
			}

		});
	}

}
