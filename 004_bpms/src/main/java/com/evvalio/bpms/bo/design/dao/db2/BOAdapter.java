/*
 * Creates DB2 tables for TABLE business models. The name is checked against the 30-character
 * limit, then a CREATE TABLE with fixed system columns and a table comment runs through
 * BOUtil.execute. The same two statements are given to both the DBSql and the RDSAPI callbacks.
 */
package com.evvalio.bpms.bo.design.dao.db2;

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

		// The length check runs for every entity type, before the TABLE test.
		if (model.getName().length() > 30)
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");

		final StringBuilder sql = new StringBuilder();
		// Other entity types run no SQL but still return true, so XBO.create goes on to save their
		// metadata.
		if (model.getEntityType().equals("TABLE")) {
			sql.append("create table ")
					.append(model.getName())
					.append("(ID char(36) not null,ORGID nvarchar(36) default '',BINDID char(36) default '' ,CREATEDATE timestamp DEFAULT "
							+ DBSql.getDBDateFunction()
							+ " NOT NULL,CREATEUSER nvarchar(36) default '' ,UPDATEDATE timestamp DEFAULT "
							+ DBSql.getDBDateFunction()
							+ " NOT NULL,UPDATEUSER nvarchar(36) default '' ,")
					.append("PROCESSDEFID char(36) default ''  ,ISEND NUMERIC(1) default 0 NOT NULL,")
					.append("PRIMARY KEY(ID))");
			BOUtil.execute(model, new ModelCallback<Object>() {

				@Override
				public Object doInDBsql() throws SQLException {
					DBSql.update(sql.toString());
					// String.valueOf turns a null title into the text null, and doubling the
					// quotes keeps the literal closed.
					DBSql.update("COMMENT ON TABLE " + model.getName()
							+ " IS '" + String.valueOf(model.getTitle()).replace("'", "''") + "'");
					return null;
				}

				@Override
				public Object doInRDSAPI(RDSAPI api) throws SQLException {
					api.update(sql.toString());
					api.update("COMMENT ON TABLE " + model.getName() + " IS '"
							+ String.valueOf(model.getTitle()).replace("'", "''") + "'");
					return null;
				}

			});
		}
		return true;
	}

}
