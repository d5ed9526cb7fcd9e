/*
 * Builds and runs the DDL that creates a business object's table, with a fixed set of system
 * columns and ID as the primary key. The statement is assembled once and handed to BOUtil.execute
 * in a ModelCallback, which runs it through either DBSql or a supplied RDSAPI. Both branches send
 * the same text.
 */
package com.evvalio.bpms.bo.design.dao.oscar;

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
    // Names longer than 30 characters are rejected with AWSForbiddenException before any SQL is
    // built, so a 31-character name never reaches the database.
    if(model.getName().length()>30){
      throw new AWSForbiddenException("在某些特定数据库下，建表的名称不允许超过30个字符");
    }
    final StringBuilder sql = new StringBuilder();
    // Only an entity type of exactly "TABLE" builds and runs a statement; any other type skips
    // execution and still returns true.
    if (model.getEntityType().equals("TABLE")) {
      sql.append("create table ").append(model.getName()).append("(")
          .append("ID char(36) NOT NULL,")
          .append("ORGID varchar(36) default '' ,")
          .append("BINDID char(36) default '' ,")
          .append("CREATEDATE date DEFAULT now() ,")
          .append("CREATEUSER varchar(36) default '',")
          .append("UPDATEDATE date DEFAULT now() ,")
          .append("UPDATEUSER varchar(36) default '',")
          .append("PROCESSDEFID char(36) default '' ,")
          .append("ISEND NUMERIC(1) default 0 NOT NULL,")
          
          .append("PRIMARY KEY(ID))");
      
      // The builder is final so that both anonymous callback methods can read it; the callback's
      // return value is not used.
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
