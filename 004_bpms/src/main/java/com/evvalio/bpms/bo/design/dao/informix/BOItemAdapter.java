/*
 * Adds, changes and drops columns of a business-object table by turning a column model's type and
 * length into Informix column DDL. Each statement runs through BOUtil.execute with a callback pair
 * that sends it via DBSql or via the supplied RDSAPI. Add and modify share one mapping: TEXT
 * becomes NVARCHAR or LVARCHAR by length, NUMBER becomes DECIMAL or an integer type, DATE a
 * second-precision DATETIME, and BIGTEXT NVARCHAR(100). Each method returns true once
 * BOUtil.execute returns.
 */
package com.evvalio.bpms.bo.design.dao.informix;

import com.evvalio.bpms.bo.design.dao.BOItem;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOItemAdapter extends BOItem {

	@Override
	public boolean alterTableOfAddField(final BOModel boModel, final BOItemModel model) {
		final String tableName = getName(boModel);
		// Column names over 30 characters are rejected before any SQL is built.
		if(model.getName().length()>30){
			  throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
			}
		final StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ").append(tableName).append(" ADD (").append(
				model.getName());
		if (model.getColumnType().equals("TEXT")) {
		  // The TEXT length must parse as an integer, or parseInt throws NumberFormatException.
		  // Above 4000 throws, 256 to 4000 gives LVARCHAR and up to 255 gives NVARCHAR, e.g. 300
		  // yields LVARCHAR(300).
		  if(Integer.parseInt(model.getLength())>4000){
			  throw new AWSIllegalArgumentException("文本长度最大为4000");
		  }else if(Integer.parseInt(model.getLength())>255){
		     sql.append(" LVARCHAR(").append(model.getLength()).append(") ");
		  }else {
		     sql.append(" NVARCHAR(").append(model.getLength()).append(") ");
		  }
		} else if (model.getColumnType().equals("NUMBER")) {
			// An empty NUMBER length defaults to DECIMAL(17,0).
			if (UtilString.isEmpty(model.getLength())) {
				sql.append(" DECIMAL(17,0) ");
			} else {
				// A length containing a comma is split at the first comma into precision and
				// scale, so "10,2" yields DECIMAL(10,2).
				if (model.getLength().indexOf(",") != -1) {
					String fLenth = model.getLength().substring(0,
							model.getLength().indexOf(","));
					String bLenth = model.getLength().substring(
							model.getLength().indexOf(",") + 1,
							model.getLength().length());

					sql.append(" DECIMAL(").append(fLenth + "," + bLenth).append(
							") ");
				} else {
					// A plain length picks an integer type: below 5 gives smallint, below the
					// inherited int_length gives integer, and anything else gives BIGINT. For
					// example, 3 yields smallint.
					int len = Integer.parseInt(model.getLength());
					if (len < 5) {
						sql.append(" smallint");
					} else if (len < int_length) {
						sql.append(" integer ");
					} else {
						sql.append(" BIGINT ");
					}
				}
			}
		} else if (model.getColumnType().equals("DATE")) {
			sql.append(" DATETIME YEAR TO SECOND ");
		}else if (model.getColumnType().equals("BIGTEXT")){
			sql.append(" NVARCHAR(100) ");
		}
		// Any other column type appends no type clause, leaving only the column name inside the
		// parentheses.
		sql.append(')');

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
		
		return true;
	}

	
	@Override
	public boolean alterTableOfModifyField(final BOModel boModel, final BOItemModel model) {
		// Modify applies the same 30-character name rule as add before building the MODIFY clause.
		if(model.getName().length()>30){
			  throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
			}
		final StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ").append(boModel.getName()).append(
				" MODIFY (").append(model.getName());
		if (model.getColumnType().equals("TEXT")) {
			// TEXT lengths above 255 become LVARCHAR and the rest NVARCHAR; the NUMBER, DATE and
			// BIGTEXT branches below match the add path.
			if(Integer.parseInt(model.getLength())>255){
				sql.append(" LVARCHAR(").append(model.getLength()).append(") ");
			}else {
				sql.append(" NVARCHAR(").append(model.getLength()).append(") ");
			}
		}else if (model.getColumnType().equals("NUMBER")) {
			if (UtilString.isEmpty(model.getLength())) {
				sql.append(" DECIMAL(17,0) ");
			} else {
				if (model.getLength().indexOf(",") != -1) {
					String fLenth = model.getLength().substring(0,
							model.getLength().indexOf(","));
					String bLenth = model.getLength().substring(
							model.getLength().indexOf(",") + 1,
							model.getLength().length());

					sql.append(" DECIMAL(").append(fLenth + "," + bLenth).append(
							") ");
				} else {
					int len = Integer.parseInt(model.getLength());
					if (len < 5) {
						sql.append(" smallint");
					} else if (len < int_length) {
						sql.append(" integer ");
					} else {
						sql.append(" BIGINT ");
					}
				}
			}
		} else if (model.getColumnType().equals("DATE")) {
			sql.append(" DATETIME YEAR TO SECOND ");
		}else if (model.getColumnType().equals("BIGTEXT")){
			sql.append(" NVARCHAR(100) ");
		}
		sql.append(')');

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
		
		return true;
	}

	@Override
	public boolean alterTableOfRemoveField(final BOModel boModel, final BOItemModel model) {
		final String tableName = getName(boModel);
		final StringBuilder sql = new StringBuilder();
		// Dropping needs only the column name, so no type or length checks apply.
		sql.append("ALTER TABLE ").append(tableName).append(" drop ").append(
				model.getName());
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
		return true;
	}

}
