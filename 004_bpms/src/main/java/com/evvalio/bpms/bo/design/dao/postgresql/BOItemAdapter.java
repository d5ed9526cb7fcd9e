/*
 * Adds, changes and drops columns of a business-object table in PostgreSQL. Each method maps the
 * item's logical column type and length string to PostgreSQL DDL. The add and modify methods then
 * run a second statement that stores the item title as the column comment. SQL is run through
 * BOUtil.execute, which gets both a DBSql branch and an RDSAPI branch. The integer threshold
 * int_length is inherited, so the smallint/integer/bigint boundary depends on it.
 */
package com.evvalio.bpms.bo.design.dao.postgresql;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BOItem;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOItemAdapter extends BOItem {

	@Override
	public boolean alterTableOfAddField(final BOModel boModel, final BOItemModel model) {
		final String tableName = getName(boModel);
		// The 30-character limit applies to the column name and is enforced before any SQL runs.
		if (model.getName().length() > 30) {
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ").append(tableName).append(" ADD ").append(model.getName());
		if (model.getColumnType().equals("TEXT")) {
			sql.append(" VARCHAR(").append(model.getLength()).append(") default '' ");
		} else if (model.getColumnType().equals("NUMBER")) {
			// A length of "0" means no declared precision, giving plain NUMERIC.
			if (model.getLength().equals("0")) {
				sql.append(" NUMERIC default 0 ");
			} else if (model.getLength().indexOf(",") != -1) {
				String fLenth = model.getLength().substring(0, model.getLength().indexOf(","));
				String bLenth = model.getLength().substring(model.getLength().indexOf(",") + 1,
						model.getLength().length());
				sql.append(" NUMERIC(").append(fLenth + "," + bLenth).append(")  default 0 ");
			} else {
				// A plain length picks an integer type. For example, "3" gives smallint, and
				// values at or above int_length give bigint. A non-numeric length throws
				// NumberFormatException here.
				int len = Integer.parseInt(model.getLength());
				if (len < 5) {
					sql.append(" smallint");
				} else if (len < int_length) {
					sql.append(" integer ");
				} else {
					sql.append(" bigint ");
				}
				sql.append(" default 0 ");
			}
		} else if (model.getColumnType().equals("DATE")) {
			sql.append(" TIMESTAMP ");
		} else if (model.getColumnType().equals("BIGTEXT")) {
			// A column type matching none of these branches adds no SQL type, leaving just "ALTER
			// TABLE t ADD col".
			sql.append("  text ");
		}
		BOUtil.execute(boModel, new ModelCallback<Object>() {

			@Override
			public Object doInDBsql() throws SQLException {
				DBSql.update(sql.toString());
				// The comment runs after the column change, so the column already exists. Single
				// quotes in the title are doubled, and a null title becomes the text "null".
				DBSql.update("COMMENT ON COLUMN " + tableName + "." + model.getName() + " IS '"
						+ String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update(sql.toString());
				api.update("COMMENT ON COLUMN " + tableName + "." + model.getName() + " IS '"
						+ String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}
		});

		return true;
	}

	@Override
	public boolean alterTableOfModifyField(final BOModel boModel, final BOItemModel model) {
		final String tableName = getName(boModel);
		if (model.getName().length() > 30) {
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		// Modification reuses one ALTER TABLE statement, appending further ALTER COLUMN clauses
		// with commas.
		sql.append("ALTER TABLE ").append(tableName).append(" ALTER COLUMN ").append(model.getName())
				.append(" TYPE ");
		if (model.getColumnType().equals("TEXT")) {
			sql.append(" VARCHAR(").append(model.getLength()).append(") ");
			// TEXT columns also get their default reset to an empty string in the same statement.
			sql.append(",ALTER COLUMN " + model.getName() + " SET DEFAULT '' ");
		} else if (model.getColumnType().equals("NUMBER")) {
			// This variable holds the cast target for the USING clause. It stays DECIMAL for the
			// "0" and "p,s" cases. For example, "10,2" gives TYPE DECIMAL(10,2) using
			// col::DECIMAL.
			String type = "DECIMAL";
			if (model.getLength().equals("0")) {
				sql.append(" DECIMAL ");
			} else if (model.getLength().indexOf(",") != -1) {
				String fLenth = model.getLength().substring(0, model.getLength().indexOf(","));
				String bLenth = model.getLength().substring(model.getLength().indexOf(",") + 1,
						model.getLength().length());
				sql.append(" DECIMAL(").append(fLenth + "," + bLenth).append(") ");
			} else {
				int len = Integer.parseInt(model.getLength());
				if (len < 5) {
					sql.append(" smallint");
					type = "smallint";
				} else if (len < int_length) {
					sql.append(" integer ");
					type = "integer";
				} else {
					sql.append(" bigint ");
					type = "bigint";
				}
			}
			// USING converts existing values. For example, length "3" on AMOUNT yields "TYPE
			// smallint using AMOUNT::smallint,ALTER COLUMN AMOUNT SET DEFAULT 0".
			sql.append(" using " + model.getName() + "::" + type);
			sql.append(",ALTER COLUMN " + model.getName() + " SET DEFAULT 0 ");
		} else if (model.getColumnType().equals("DATE")) {
			sql.append(" TIMESTAMP ");
			// DATE only casts existing values to TIMESTAMP and leaves the column default
			// unchanged.
			sql.append("using " + model.getName() + "::TIMESTAMP");
		} else if (model.getColumnType().equals("BIGTEXT")) {
			sql.append(" text ");
		}
		BOUtil.execute(boModel, new ModelCallback<Object>() {

			@Override
			public Object doInDBsql() throws SQLException {
				DBSql.update(sql.toString());
				DBSql.update("COMMENT ON COLUMN " + tableName + "." + model.getName() + " IS '"
						+ String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update(sql.toString());
				api.update("COMMENT ON COLUMN " + tableName + "." + model.getName() + " IS '"
						+ String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}
		});
		return true;
	}

	@Override
	public boolean alterTableOfRemoveField(final BOModel boModel, final BOItemModel model) {
		// Removal has no name-length check and does not update any column comment.
		final String tableName = getName(boModel);
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ").append(tableName).append(" DROP COLUMN ").append(model.getName());
		// The statement runs against the model found in BOCache by the item's BO model id, while
		// the table name comes from the boModel argument.
		BOModel bo = BOCache.getInstance().getModel(model.getBoModelId());
		BOUtil.execute(bo, new ModelCallback<Object>() {

			@Override
			public Object doInDBsql() throws SQLException {
				DBSql.update(sql.toString());
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update(sql.toString());
				return null;
			}
		});

		return true;
	}

}
