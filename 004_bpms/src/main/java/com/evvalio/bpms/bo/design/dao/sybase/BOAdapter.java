/*
 * Builds and runs a Sybase-style CREATE TABLE statement for a business object model. The statement
 * is assembled in a StringBuilder. It is then handed, together with the model, to BOUtil.execute
 * inside a ModelCallback. That callback can run the same text either through DBSql.update or
 * through an RDSAPI with no bound parameters.
 */
package com.evvalio.bpms.bo.design.dao.sybase;

import com.evvalio.bpms.bo.design.dao.XBO;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOAdapter extends XBO
{
  public boolean createTable(BOModel boModel) {
    // Names longer than 30 characters are rejected before any SQL is built, so nothing reaches the
    // database.
    if (boModel.getName().length() > 30) {
      throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
    }
    StringBuilder sql = new StringBuilder();
    // Only entity type TABLE creates anything; for any other type no statement runs and the method
    // still returns true.
    if (boModel.getEntityType().equals("TABLE")) {
      // Every table gets the same fixed set of system columns, with ID as the primary key; the
      // model's own business fields are not part of this statement.
      sql.append("create table ").append(boModel.getName()).append("(")
        .append("ID char(36) ")
        .append("NOT NULL,")
        .append("ORGID varchar(36) ")
        .append("default '' ,")
        .append("BINDID char(36) ")
        .append(" default '' ")
        .append(" ,")
        .append("CREATEDATE datetime ").append("DEFAULT getdate() ").append("NOT NULL,")
        .append("CREATEUSER varchar(36) ")
        .append("default '' ")
        .append(" ,")
        .append("UPDATEDATE datetime ").append("DEFAULT getdate() ").append("NOT NULL,")
        .append("UPDATEUSER varchar(36) ")
        .append(" default ''")
        .append(" ,")
        .append("PROCESSDEFID char(36) ")
        .append(" default '' ")
        .append(" ,")
        .append("ISEND SMALLINT(1) ")
        .append("default 0 ")
        .append("NOT NULL,")
        .append("PRIMARY KEY(ID)")
        .append(")");

      BOUtil.execute(boModel, new ModelCallback()
      {
        public Object doInDBsql() throws SQLException {
          DBSql.update(sql.toString());
          return null;
        }

        public Object doInRDSAPI(RDSAPI api) throws SQLException {
          api.update(sql.toString(), new Object[0]);
          return null;
        } } );
    }
    return true;
  }
}
