/*
 * Builds the DDL that creates a business-object table with a fixed set of system columns, then
 * stores the object's title as a table comment. BOUtil.execute receives a DBSql path and an RDSAPI
 * path that issue the same SQL.
 */
package com.evvalio.bpms.bo.design.dao.dm;

import com.evvalio.bpms.bo.design.dao.XBO;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOAdapter extends XBO {
	@Override
	public boolean createTable(final BOModel model) {
		// Names over 30 characters are rejected before any SQL is built, so a 31-character name
		// throws AWSForbiddenException.
		if(model.getName().length()>30){ 
		   throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		// Any other entity type skips creation yet still returns true.
		if (model.getEntityType().equals("TABLE")) {
			sql.append("create table ").append(model.getName())
			.append("(ID char(36) ,ORGID varchar(36) default ''  ,BINDID char(36) default ''   ,CREATEDATE DATETIME DEFAULT sysdate NOT NULL,CREATEUSER varchar(36) default ''  ,UPDATEDATE DATETIME DEFAULT sysdate NOT NULL,UPDATEUSER varchar(36) default '' ,PROCESSDEFID char(36) default ''  ,ISEND number(1) default 0 NOT NULL,")
			.append("PRIMARY KEY(ID))");
			BOUtil.execute(model, new ModelCallback<Object>() {
				@Override
				public Object doInDBsql() throws SQLException {
					DBSql.update(sql.toString());
					// The comment runs after the table exists; doubling single quotes keeps the
					// title inside the SQL literal.
					DBSql.update("COMMENT ON TABLE " + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
					return null;
				}

				@Override
				public Object doInRDSAPI(RDSAPI api) throws SQLException {
					api.update(sql.toString());
					api.update("COMMENT ON TABLE " + model.getName() + " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
					return null;
				}
			});
		}
		return true;
	}
}
