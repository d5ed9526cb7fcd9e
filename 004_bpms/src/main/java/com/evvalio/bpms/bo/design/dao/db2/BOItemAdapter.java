/*
 * Adds, retypes and drops DB2 columns of a business model's table. Add and modify share the same
 * mapping from column type and length to a DB2 type, enforce the 30-character name limit, and set
 * the column comment after the DDL. Every change sits between reorg calls, and the same sequence
 * is given to both the DBSql and the RDSAPI callbacks of BOUtil.execute.
 */
package com.evvalio.bpms.bo.design.dao.db2;

import com.evvalio.bpms.bo.design.dao.BOItem;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOItemAdapter extends BOItem{

	@Override
	public boolean alterTableOfAddField(final BOModel boModel,
			final BOItemModel model) {
		// The inherited getName supplies the table name for all three operations.
		final String tableName = getName(boModel);
		if (model.getName().length() > 30)
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		final StringBuilder sql =new StringBuilder();
		sql.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ")
		.append(model.getName());
		// The length is a string. For TEXT it becomes the NVARCHAR size, so "50" gives
		// NVARCHAR(50).
		if (model.getColumnType().equals("TEXT")) { // 字符
			sql.append(" NVARCHAR(").append(model.getLength()).append(") ");
		} else if (model.getColumnType().equals("NUMBER")) { // 数字
			// For NUMBER, "0" gives NUMERIC(17) and "10,2" is split at the comma into
			// NUMERIC(10,2). Any other value is parsed as an integer: "3" gives smallint, values
			// below int_length give integer, and the rest give BIGINT. A non-numeric length throws
			// NumberFormatException.
			if (model.getLength().equals("0")) {
				sql.append(" NUMERIC(17) ");
			} else if (model.getLength().indexOf(",") != -1) {
				String fLenth = model.getLength().substring(0,
						model.getLength().indexOf(","));
				String bLenth = model.getLength().substring(
						model.getLength().indexOf(",") + 1,
						model.getLength().length());
				sql.append(" NUMERIC(").append(fLenth + "," + bLenth)
						.append(") ");
			} else {
				int len = Integer.parseInt(model.getLength());
				if (len < 5) 
					sql.append(" smallint");
				else if (len < int_length) 
					sql.append(" integer ");
				else
					sql.append(" BIGINT ");
			}
		} else if (model.getColumnType().equals("DATE")) { // 日期
			sql.append(" TIMESTAMP ");
		} else if (model.getColumnType().equals("BIGTEXT")) {
			sql.append(" NVARCHAR(2000) ");
		} else if (model.getColumnType().equals("LONG")) {
			sql.append(" LONG ");
		}
		BOUtil.execute(boModel, new ModelCallback<Object>() {

			@Override
			public Object doInDBsql() throws SQLException {
				// The order is reorg, add, comment, reorg. The comment needs the column to exist,
				// so it must come after the ALTER.
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				
				DBSql.update(sql.toString());
				DBSql.update("COMMENT ON COLUMN " + tableName
						+ "." + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				api.update(sql.toString());
				api.update("COMMENT ON COLUMN " + tableName
						+ "." + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				api.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				return null;
			}
			
		});
		return true;
	}

	@Override
	public boolean alterTableOfModifyField(final BOModel boModel,
			final BOItemModel model) {
		final String  tableName = getName(boModel);
		if (model.getName().length() > 30)
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		final StringBuilder sql = new StringBuilder();
		// SET DATA TYPE changes the column in place. The type mapping below repeats
		// alterTableOfAddField, so the two must be kept in step.
		sql.append("ALTER TABLE ").append(tableName).append(" ALTER COLUMN ").append(model.getName()).append(" SET DATA TYPE ");
		if (model.getColumnType().equals("TEXT")) { // 字符
			sql.append(" NVARCHAR(").append(model.getLength()).append(") ");
		} else if (model.getColumnType().equals("NUMBER")) { //数字
			if (model.getLength().equals("0")) {
				sql.append(" NUMERIC(17) ");
			} else if (model.getLength().indexOf(",") != -1) {
				String fLenth = model.getLength().substring(0,
						model.getLength().indexOf(","));
				String bLenth = model.getLength().substring(
						model.getLength().indexOf(",") + 1,
						model.getLength().length());
				sql.append(" NUMERIC(").append(fLenth + "," + bLenth)
						.append(") ");
			} else {
				int len = Integer.parseInt(model.getLength());
				if (len < 5) 
					sql.append(" smallint");
				else if (len < int_length)
					sql.append(" integer ");
				else
					sql.append(" BIGINT ");
			}
		} else if (model.getColumnType().equals("DATE")) { //日期
			sql.append(" TIMESTAMP ");
		} else if (model.getColumnType().equals("BIGTEXT")) {
			sql.append(" NVARCHAR(2000) ");
		} else if (model.getColumnType().equals("LONG")) {
			sql.append(" LONG ");
		}
		BOUtil.execute(boModel, new ModelCallback<Object>() {

			@Override
			public Object doInDBsql() throws SQLException {
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				
				DBSql.update(sql.toString());
				// The column comment is rewritten on every modify, so a changed title reaches the
				// database.
				DBSql.update("COMMENT ON COLUMN " + tableName
						+ "." + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				api.update(sql.toString());
				api.update("COMMENT ON COLUMN " + tableName
						+ "." + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				api.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				return null;
			}
			
		});
		return true;
	}

	@Override
	public boolean alterTableOfRemoveField(final BOModel boModel,
			final BOItemModel model) {
		// Removing a column has no name-length check and sets no comment. Only DROP COLUMN runs,
		// between the two reorgs.
		final String tableName = getName(boModel);
		BOUtil.execute(boModel, new ModelCallback<Object>() {

			@Override
			public Object doInDBsql() throws SQLException {
				StringBuilder sql = new StringBuilder();
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				sql.append("ALTER TABLE ").append(tableName)
				.append(" DROP COLUMN ").append(model.getName());
				DBSql.update(sql.toString());
				
				DBSql.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				StringBuilder sql = new StringBuilder();
				api.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				sql.append("ALTER TABLE ").append(tableName)
				.append(" DROP COLUMN ").append(model.getName());
				api.update(sql.toString());
				api.update("Call Sysproc.admin_cmd('reorg Table " + tableName + "')");
				return null;
			}

		});
		return true;
	}

}
