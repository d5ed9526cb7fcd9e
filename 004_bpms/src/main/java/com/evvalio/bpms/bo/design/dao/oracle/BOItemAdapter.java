/*
 * Adds, changes and drops columns of a business-object table in Oracle. The add and modify paths
 * share one mapping from the model's column type and length string to an Oracle type, wrap it in
 * ALTER TABLE ... ADD or MODIFY, and then set the column comment from the model title. The remove
 * path issues a bare drop column. Every method resolves the table name through the inherited
 * getName, passes its statements to BOUtil.execute through a callback with a DBSql path and an
 * RDSAPI path, and returns true once that call returns.
 */
package com.evvalio.bpms.bo.design.dao.oracle;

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
	public boolean alterTableOfAddField(BOModel boModel, BOItemModel model) {
		final String tableName = this.getName(boModel);
		if(model.getName().length()>30){
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		
		sql.append("ALTER TABLE ").append(tableName)
		   .append(" ADD (\"").append(model.getName()).append("\"");

		if (model.getColumnType().equals("TEXT")) {
			// The length string must parse as an integer; a non-numeric value throws
			// NumberFormatException, and anything over 4000 is rejected before any SQL runs.
			if (Integer.parseInt(model.getLength()) > 4000) {
				throw new AWSIllegalArgumentException("文本长度最大为4000");
			}
			sql.append(" NVARCHAR2(")
			   .append(model.getLength()).append(") ");
		} else if (model.getColumnType().equals("NUMBER")) {
			// Length maps as follows: "0" gives NUMBER(17), "10,2" gives NUMBER(10,2) with both
			// parts trimmed, and a plain integer gives SMALLINT below 5 ("3") or INT otherwise
			// ("8"); that last branch does not trim, so " 8" fails to parse.
			if (model.getLength().equals("0")) {
				sql.append(" NUMBER(17) ");
			} else if(model.getLength().indexOf(",")!= -1){
				String fLenth=model.getLength().substring(0, model.getLength().indexOf(","));
				String bLenth=model.getLength().substring(model.getLength().indexOf(",")+1,model.getLength().length());
				sql.append(" NUMBER(").append(Integer.parseInt(fLenth.trim())).append(",").append(Integer.parseInt(bLenth.trim())).append(") ");
			} else {
				int len = Integer.parseInt(model.getLength());
				if (len < 5) {
					sql.append(" SMALLINT");
				} else {
					sql.append(" INT ");
				}
			}
		} else if (model.getColumnType().equals("DATE")) {
			sql.append(" DATE ");
		} else if (model.getColumnType().equals("BIGTEXT")) {
			// BIGTEXT is a fixed NVARCHAR2(2000) and ignores the model length.
			sql.append(" NVARCHAR2(2000) ");
		} else if (model.getColumnType().equals("LONG")) {
			sql.append(" LONG ");
		}
		
		// Any column type not listed above adds no type text before this closing parenthesis.
		sql.append(')');

		BOUtil.execute(boModel, new ModelCallback<Object>(){
			@Override
			public Object doInDBsql() throws SQLException {
				DBSql.update(sql.toString());
				// The comment runs after the ALTER, and each single quote in the title is doubled
				// so it stays inside the SQL literal; a null title becomes the text null.
				DBSql.update("COMMENT ON COLUMN " + tableName + "." + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}
		
			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update(sql.toString(), new Object[0]);
				api.update("COMMENT ON COLUMN " + tableName + "." + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'", new Object[0]);
				return null;
			}
		});
		return true;
	}

	@Override
	public boolean alterTableOfModifyField(BOModel boModel, BOItemModel model) {
		final String tableName = this.getName(boModel);
		if(model.getName().length()>30){
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();

		sql.append("ALTER TABLE ").append(tableName)
		   .append(" MODIFY (").append(model.getName());

		if (model.getColumnType().equals("TEXT")) {
			
			// Here the length is trimmed and parsed, so " 200 " becomes NVARCHAR2(200).
			sql.append(" NVARCHAR2(")
			   .append(Integer.parseInt(model.getLength().trim())).append(") ");
		} else if (model.getColumnType().equals("NUMBER")) {
			if (model.getLength().equals("0")) {
				sql.append(" NUMBER(17) ");
			} else if(model.getLength().indexOf(",")!= -1){
				String fLenth=model.getLength().substring(0, model.getLength().indexOf(","));
				String bLenth=model.getLength().substring(model.getLength().indexOf(",")+1,model.getLength().length());
				sql.append(" NUMBER(").append(Integer.parseInt(fLenth.trim())).append(",").append(Integer.parseInt(bLenth.trim())).append(") ");
			} else {
				int len = Integer.parseInt(model.getLength());
				if (len < 5) {
					sql.append(" SMALLINT");
				} else {
					sql.append(" INT ");
				}
			}
		} else if (model.getColumnType().equals("DATE")) {
			sql.append(" DATE ");
		} else if (model.getColumnType().equals("BIGTEXT")) {
			sql.append(" NVARCHAR2(2000) ");
		} else if (model.getColumnType().equals("LONG")) {
			sql.append(" LONG ");
		}

		sql.append(')');

		BOUtil.execute(boModel, new ModelCallback<Object>(){
			@Override
			public Object doInDBsql() throws SQLException {
				DBSql.update(sql.toString());
				DBSql.update("COMMENT ON COLUMN " + tableName + "." + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
				return null;
			}
			
			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update(sql.toString(), new Object[0]);
				api.update("COMMENT ON COLUMN " + tableName + "." + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'", new Object[0]);
				return null;
			}
			
		});
		return true;
	}

	@Override
	public boolean alterTableOfRemoveField(BOModel boModel, BOItemModel model) {
		final String tableName = this.getName(boModel);
		final StringBuilder sql = new StringBuilder();

		// Dropping needs only the table and column names, so no length or type checks apply here.
		sql.append("ALTER TABLE ").append(tableName)
		   .append(" drop column ").append(model.getName());
		BOUtil.execute(boModel, new ModelCallback<Object>(){
			@Override
			public Object doInDBsql() throws SQLException {
				DBSql.update(sql.toString());
				return null;
			}
			
			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update(sql.toString(), new Object[0]);
				return null;
			}
			
		});
		return true;
	}

}
