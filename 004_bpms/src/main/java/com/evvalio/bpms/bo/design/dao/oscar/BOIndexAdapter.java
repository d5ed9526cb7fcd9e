/*
 * Creates and drops indexes on a business object's table by building DDL text and passing it to
 * BOUtil.execute, whose ModelCallback runs it through DBSql or an RDSAPI. createIndex first lets
 * setIndexName act on the index model, then combines the model's name, the table name from the
 * BOModel and the column list from getBoItems.
 */
package com.evvalio.bpms.bo.design.dao.oscar;

import com.evvalio.bpms.bo.design.dao.BOIndex;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOIndexAdapter extends BOIndex {
  @Override
  public void createIndex(BOModel boModel, BOIndexModel model) {
    final String tableName = boModel.getName();
    // Runs before the SQL is built, because the statement below reads whatever name setIndexName
    // leaves on the model.
    setIndexName(model);
    final StringBuilder sql = new StringBuilder();
    // Only "INDEX" and "UNIQUE" add text to the statement; they differ solely in the UNIQUE
    // keyword.
    if (model.getType().equals("INDEX")) {
      // For table T, index IDX_A and items "A,B" this yields CREATE INDEX IDX_A ON T(A,B);
      // getBoItems is inserted as it stands, so it must already be a column list.
      sql.append("CREATE INDEX ").append(model.getName()).append(" ON ").append(tableName).append('(').append(model.getBoItems()).append(')');
    } else if (model.getType().equals("UNIQUE")) {
      sql.append("CREATE UNIQUE INDEX ").append(model.getName()).append(" ON ").append(tableName).append('(').append(model.getBoItems()).append(')');
    }
    
    BOUtil.execute(boModel, new ModelCallback<Object>() {
      
      @Override
      public Object doInDBsql() throws SQLException {
        return DBSql.update(sql.toString());
      }
      
      @Override
      public Object doInRDSAPI(RDSAPI api) throws SQLException {
        return api.update(sql.toString());
      }
    });
  }
  
  @Override
  public void dropIndex(BOModel boModel, BOIndexModel model) {
    final StringBuilder sql = new StringBuilder();
    // Dropping uses only the index name, with no table qualifier.
    sql.append("drop index ").append(model.getName());
    
    BOUtil.execute(boModel, new ModelCallback<Object>() {
      
      @Override
      public Object doInDBsql() throws SQLException {
        return DBSql.update(sql.toString());
      }
      
      @Override
      public Object doInRDSAPI(RDSAPI api) throws SQLException {
        return api.update(sql.toString());
      }
    });
  }
}
