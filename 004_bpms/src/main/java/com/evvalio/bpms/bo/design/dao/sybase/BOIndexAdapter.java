/*
 * Creates and drops indexes on the table named by a business object model. Each method builds one
 * SQL string and passes it, with the model, to BOUtil.execute through a ModelCallback. The
 * callback's two branches run the same text, either via DBSql.update or via an RDSAPI with an
 * empty parameter array.
 */
package com.evvalio.bpms.bo.design.dao.sybase;

import com.evvalio.bpms.bo.design.dao.BOIndex;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOIndexAdapter extends BOIndex
{
  public void createIndex(BOModel boModel, BOIndexModel indexModel)
  {
    final String tableName = boModel.getName();

    // This call runs before the SQL is built, so the statement uses the index name as it stands
    // after the call.
    setIndexName(indexModel);

    final StringBuilder sql = new StringBuilder();

    // The column list is inserted verbatim. For example, a boItems value of A,B on table T with
    // index IX gives CREATE INDEX IX ON T(A,B).
    if (indexModel.getType().equals("INDEX")) {
      sql.append("CREATE INDEX ")
        .append(indexModel.getName())
        .append(" ON ")
        .append(tableName)
        .append('(')
        .append(indexModel.getBoItems())
        .append(')');
    }
    else if (indexModel.getType().equals("UNIQUE")) {
      sql.append("CREATE UNIQUE INDEX ")
        .append(indexModel.getName())
        .append(" ON ")
        .append(tableName)
        .append('(')
        .append(indexModel.getBoItems())
        .append(')');
    }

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

  public void dropIndex(BOModel boModel, BOIndexModel indexModel) {
    String tableName = boModel.getName();

    final StringBuilder sql = new StringBuilder();

    // Uses the table.index form; for example, table T and index IX give drop index T.IX.
    sql.append("drop index ")
      .append(tableName)
      .append(".")
      .append(indexModel.getName());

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
}
