/*
 * Creates the physical PostgreSQL table for a business-object model. The DDL includes fixed system
 * columns with ID as the primary key. The name-length check runs before any SQL is built. The same
 * statement is offered to both the local DBSql path and an RDSAPI connection through
 * BOUtil.execute.
 */
package com.evvalio.bpms.bo.design.dao.postgresql;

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
		// Names longer than 30 characters are rejected with an exception, so no DDL is built or
		// run.
		if (model.getName().length() > 30) {
			throw new AWSForbiddenException("在某些特定数据库下，建表的名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		// Only the "TABLE" entity type produces DDL. Any other type runs nothing but still returns
		// true.
		if (model.getEntityType().equals("TABLE")) {
			sql.append("create table ").append(model.getName())
					.append("(ID char(36) NOT NULL,ORGID varchar(36) default '' ,BINDID char(36) default '' ,CREATEDATE timestamp default CURRENT_TIMESTAMP,")
					.append("CREATEUSER varchar(36),UPDATEDATE timestamp,UPDATEUSER varchar(36),PROCESSDEFID char(36) default '' ,ISEND NUMERIC(1) default 0 NOT NULL,")
					.append("PRIMARY KEY(ID))");
			// Both callbacks run the identical statement. BOUtil.execute receives the model, so
			// which path is used depends on it.
			BOUtil.execute(model, new ModelCallback<Object>() {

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
		}
		return true;
	}
}
