/*
 * Creates the SQL Server table for a business-object model and stores the model title as the
 * table's MS_Description extended property. createTable builds one CREATE TABLE statement and
 * passes it, with the description statement, to BOUtil.execute. The callback's two methods issue
 * the same SQL, one through DBSql and one through an RDSAPI handle.
 */
package com.evvalio.bpms.bo.design.dao.sqlserver;

import com.evvalio.bpms.bo.design.dao.XBO;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOAdapter extends XBO{

	@Override
	public boolean createTable(final BOModel model) {
		// The length check runs before any SQL is built, so a 31-character name throws and nothing
		// reaches the database.
		if(model.getName().length()>30){	
			//创建数据库表 超出30个字符			
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		// Only the entity type TABLE produces statements; any other type skips all SQL but the
		// method still returns true.
		if(model.getEntityType().equals("TABLE")){
			// Every table gets ID char(36) as its primary key plus fixed system columns.
			// CREATEDATE and UPDATEDATE default to getdate(), and ISEND defaults to 0.
			sql.append("create table ").append(model.getName()).append("(ID char(36)  NOT NULL,")
			.append("ORGID nvarchar(36) default ''")
			.append(" ,BINDID char(36)  default ''  ,CREATEDATE datetime DEFAULT getdate()")
			.append(" NOT NULL,CREATEUSER nvarchar(36) default ''  ,UPDATEDATE datetime DEFAULT getdate()")
			.append(" NOT NULL,UPDATEUSER nvarchar(36)  default ''  ,PROCESSDEFID char(36)  default '' ,ISEND NUMERIC(1) default 0 NOT NULL,")					
			.append("PRIMARY KEY(ID)")	
			.append(")");
		// 标题作为 SQL 字符串字面量，单引号需转义
		final String title = model.getTitle() == null ? null : model.getTitle().replace("'", "''");
		BOUtil.execute(model, new ModelCallback<Object>() {
			public Object doInDBsql() throws SQLException {
				DBSql.update(sql.toString());	
				// The CREATE must run first because the description targets the new table. Any
				// existing MS_Description is dropped before the new one is added, since
				// sp_addextendedproperty fails when the property already exists.
				DBSql.update("IF exists(SELECT 1 FROM fn_listextendedproperty('MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+model.getName()+"', NULL, NULL) WHERE name = 'MS_Description') EXEC sp_dropextendedproperty 'MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+model.getName()+"' ;EXEC sp_addextendedproperty 'MS_Description', '"+title+"', 'SCHEMA', 'dbo', 'TABLE', '"+model.getName()+"';");	
				return null;
			}
			
			public Object doInRDSAPI(RDSAPI rds) throws SQLException {
				rds.update(sql.toString (), new Object[0]);
				rds.update("IF exists(SELECT 1 FROM fn_listextendedproperty('MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+model.getName()+"', NULL, NULL) WHERE name = 'MS_Description') EXEC sp_dropextendedproperty 'MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+model.getName()+"' ;EXEC sp_addextendedproperty 'MS_Description', '"+title+"', 'SCHEMA', 'dbo', 'TABLE', '"+model.getName()+"';", new Object[0]);	
				return null;
			}
		});
		}
		return true;
	}

}
