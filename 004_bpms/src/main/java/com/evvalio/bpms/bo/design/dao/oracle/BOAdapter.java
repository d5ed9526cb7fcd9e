/*
 * Builds and runs Oracle DDL that creates a business-object table with a fixed set of system
 * columns, then attaches the model's title as the table comment. createTable rejects names over 30
 * characters and assembles the CREATE TABLE text once. It passes that text to BOUtil.execute
 * inside a callback offering a DBSql path and an RDSAPI path, and each path issues the create
 * statement before the comment.
 */
package com.evvalio.bpms.bo.design.dao.oracle;

import com.evvalio.bpms.bo.design.dao.XBO;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

//Oracle 下创建 BO 表结构的类
public class BOAdapter extends XBO {
	
	@Override
	public boolean createTable(BOModel model) {
		// The length check runs before any SQL is built, so an over-long name leaves the database
		// untouched.
		if(model.getName().length()>30){
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();		
		
		// Only the TABLE entity type produces SQL; other types skip execution, yet the method
		// still returns true.
		if (model.getEntityType().equals("TABLE")) {
			sql.append("create table ").append(model.getName())
					.append("(ID char(36) ")
					.append(",ORGID nvarchar2(36) default ''  ")
					.append(",BINDID char(36) default ''   ")
					.append(",CREATEDATE date DEFAULT sysdate NOT NULL")
					.append(",CREATEUSER nvarchar2(36) default ''  ")
					.append(",UPDATEDATE date DEFAULT sysdate NOT NULL")
					.append(",UPDATEUSER nvarchar2(36) default '' ")
					.append(",PROCESSDEFID char(36) default ''  ").append(",ISEND number(1) default 0 NOT NULL,")
					.append("PRIMARY KEY(ID))");
		    
		    BOUtil.execute(model, new ModelCallback<Object>(){
				@Override
				public Object doInDBsql() throws SQLException {
					DBSql.update(sql.toString());
					// The title sits inside a SQL string literal, so each single quote is doubled;
					// a null title becomes the text null through String.valueOf.
					DBSql.update("COMMENT ON TABLE " + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
					return null;
				}
				
				@Override
				public Object doInRDSAPI(RDSAPI api) throws SQLException {
					api.update(sql.toString(), new Object[0]);
					api.update( "COMMENT ON TABLE " + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'", new Object[0]);
					return null;
				}
				
			});
		}
	
		return true;
	}
	
}
