/*
 * Builds an Informix-style create table statement for a business-object table with a fixed set of
 * system columns. It then hands the statement to BOUtil.execute in a callback whose two methods
 * send the same SQL, one through DBSql and one through the supplied RDSAPI.
 */
package com.evvalio.bpms.bo.design.dao.informix;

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
	public boolean createTable(BOModel model) {
		// Names over 30 characters are rejected before the entity type is checked, so even a
		// non-TABLE model with a long name throws.
		if(model.getName().length()>30){
		  throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
		// Only the TABLE entity type produces DDL; any other type runs nothing and still returns
		// true.
		if (model.getEntityType().equals("TABLE")) {
			sql.append("create table ");
			sql.append(model.getName());
			sql.append("(");
			// ID has no default and becomes the primary key below, while both date columns default
			// to the current time at second precision.
			sql.append("ID char(36) ,");
			sql.append("ORGID nvarchar(36) default ''  ,");
			sql.append("BINDID char(36) default ''   ,");
			sql.append("CREATEDATE datetime year to second DEFAULT current year to second NOT NULL,");
			sql.append("CREATEUSER nvarchar(36) default ''  ,");
			sql.append("UPDATEDATE datetime year to second DEFAULT current year to second NOT NULL,");
			sql.append("UPDATEUSER nvarchar(36) default '' ,");
			sql.append("PROCESSDEFID char(36) default ''  ,");
			sql.append("ISEND smallint default 0 NOT NULL,");
			sql.append("PRIMARY KEY(ID))");
			BOUtil.execute(model, new ModelCallback<Object>(){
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
		}
		return true;
	}

}
