/*
 * Generates ALTER TABLE statements that add, change or drop a column of a business-object table,
 * mapping the item's column type and length string to a SQL type. Add and modify share the same
 * mapping, and both follow the ALTER with a COMMENT ON COLUMN carrying the item title; remove
 * issues only the drop. Every statement goes through BOUtil.execute, whose DBSql and RDSAPI
 * callbacks send identical SQL.
 */
package com.evvalio.bpms.bo.design.dao.dm;

import com.evvalio.bpms.bo.design.dao.BOItem;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOItemAdapter extends BOItem {
	@Override
	public boolean alterTableOfAddField(final BOModel boModel, final BOItemModel model) {
		// The table name comes from the inherited getName rather than straight from
		// boModel.getName().
		final String tableName = getName(boModel); 
		// Column names over 30 characters are rejected before any SQL is built.
		if(model.getName().length()>30){ 
		   throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ").append(tableName).append(" ADD ").append(model.getName());
		if (model.getColumnType().equals("TEXT")) {
			// The length must parse as an integer here or a NumberFormatException is thrown. For
			// example, "4001" throws AWSIllegalArgumentException, while "4000" gives
			// varchar(4000).
			if(Integer.parseInt( model.getLength())>4000){
				  throw new AWSIllegalArgumentException("文本长度最大为4000");
			}
			sql.append(" varchar(").append(model.getLength()).append(") ");
		} else if (model.getColumnType().equals("NUMBER")) {
			// NUMBER lengths take three forms: "0" means NUMBER(17), a comma pair keeps precision
			// and scale, and a plain integer picks an integer type by size.
			if (model.getLength().equals("0")) {
				sql.append(" NUMBER(17) ");
			} else if (model.getLength().indexOf(",") != -1) {
				// Splits at the first comma, so "10,2" gives NUMBER(10,2).
				String fLenth = model.getLength().substring(0,
						model.getLength().indexOf(","));
				String bLenth = model.getLength().substring(
						model.getLength().indexOf(",") + 1,
						model.getLength().length());
				sql.append(" NUMBER(").append(fLenth + "," + bLenth)
						.append(") ");
			} else {
				int len = Integer.parseInt(model.getLength());
				// Lengths of 1 or 2 give TINYINT and 3 or 4 give SMALLINT. Anything below the
				// inherited int_length gives INT, and everything else gives BIGINT.
				if (len < 3) {
					sql.append(" TINYINT ");
				} else if (len < 5) {
					sql.append(" SMALLINT");
				} else if (len < int_length) {
					sql.append(" INT ");
				} else {
					sql.append(" BIGINT ");
				}
			}
		} else if (model.getColumnType().equals("DATE")) {
			sql.append(" DATETIME ");
		} else if (model.getColumnType().equals("BIGTEXT")) {
			sql.append(" varchar(2000) ");
		} else if (model.getColumnType().equals("LONG")) {
			sql.append(" LONG ");
		}
		BOUtil.execute(boModel, new ModelCallback<Object>() {
			@Override
			public Object doInDBsql()  throws SQLException {
				DBSql.update(sql.toString());
				// The comment runs after the ALTER so the column already exists. Doubled single
				// quotes keep the title inside the literal, and String.valueOf turns a null title
				// into the text null.
				DBSql.update("COMMENT ON COLUMN " + tableName + "."
						+ model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}
			@Override
			public Object doInRDSAPI(RDSAPI api)  throws SQLException {
				api.update(sql.toString());
				api.update("COMMENT ON COLUMN " + tableName + "."
						+ model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}
		});
		return true;
	}

	@Override
	public boolean alterTableOfModifyField(final BOModel boModel, final BOItemModel model) {
		final String tableName = getName(boModel); 
		if(model.getName().length()>30){ 
		   throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		// Mirrors the add path's type mapping, so a change to how types or lengths map must be
		// made in both methods to keep them in step.
		sql.append("ALTER TABLE ").append(tableName).append(" MODIFY ")
				.append(model.getName());
		if (model.getColumnType().equals("TEXT")) {
			sql.append(" varchar(").append(model.getLength()).append(") ");
		} else if (model.getColumnType().equals("NUMBER")) {
			// NUMBER handling matches the add path; for example, length "4" gives SMALLINT and
			// "10,2" gives NUMBER(10,2).
			if (model.getLength().equals("0")) {
				sql.append(" NUMBER(17) ");
			} else if (model.getLength().indexOf(",") != -1) {
				String fLenth = model.getLength().substring(0,
						model.getLength().indexOf(","));
				String bLenth = model.getLength().substring(
						model.getLength().indexOf(",") + 1,
						model.getLength().length());
				sql.append(" NUMBER(").append(fLenth + "," + bLenth)
						.append(") ");
			} else {
				int len = Integer.parseInt(model.getLength());
				if (len < 3) {
					sql.append(" TINYINT ");
				} else if (len < 5) {
					sql.append(" SMALLINT");
				} else if (len < int_length) {
					sql.append(" INT ");
				} else {
					sql.append(" BIGINT ");
				}
			}
		} else if (model.getColumnType().equals("DATE")) {
			sql.append(" DATETIME ");
		} else if (model.getColumnType().equals("BIGTEXT")) {
			sql.append(" varchar(2000) ");
		} else if (model.getColumnType().equals("LONG")) {
			sql.append(" LONG ");
		}
		BOUtil.execute(boModel, new ModelCallback<Object>() {
			@Override
			public Object doInDBsql()  throws SQLException {
				DBSql.update(sql.toString());
				DBSql.update("COMMENT ON COLUMN " + tableName + "."
						+ model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}
			@Override
			public Object doInRDSAPI(RDSAPI api)  throws SQLException {
				api.update(sql.toString());
				api.update("COMMENT ON COLUMN " + tableName + "."
						+ model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}
		});
		return true;
	}

	@Override
	public boolean alterTableOfRemoveField(final BOModel boModel, final BOItemModel model) {
		final String tableName = getName(boModel); 
		final StringBuilder sql = new StringBuilder();
		// There is no name-length check or column comment here; the column is dropped by name
		// only.
		sql.append("ALTER TABLE ").append(tableName).append(" drop column ")
				.append(model.getName());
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
		return true;
	}

}
