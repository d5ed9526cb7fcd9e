/*
 * Adds, changes and drops a single column of a business object's table. The add and modify paths
 * share one mapping from the item's column type and length string to a SQL type. They then differ
 * only in ending with ADD ... NULL versus MODIFY with nothing after the type. The remove path
 * needs no type. Every statement goes to BOUtil.execute with the model, inside a ModelCallback
 * that runs it via DBSql.update or via an RDSAPI with no parameters.
 */
package com.evvalio.bpms.bo.design.dao.sybase;

import com.evvalio.bpms.bo.design.dao.BOItem;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOItemAdapter extends BOItem
{
  public boolean alterTableOfAddField(BOModel boModel, BOItemModel boItemModel)
  {
    // The table name comes from the inherited getName(boModel), not straight from the model's
    // getName.
    final String tableName = getName(boModel);

    // Column names over 30 characters throw before anything is built or run.
    if (boItemModel.getName().length() > 30) {
      throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
    }
    final StringBuilder sql = new StringBuilder();
    sql.append("ALTER TABLE ")
      .append(tableName)
      .append(" ADD ")
      .append(boItemModel.getName());

    if (boItemModel.getColumnType().equals("TEXT")) {
      sql.append(" VARCHAR(")
        .append(boItemModel.getLength())
        .append(") ");
    }
    else if (boItemModel.getColumnType().equals("NUMBER")) {
      // The length is a string. "0" maps to NUMERIC(17), a "p,s" value such as "10,2" maps to
      // NUMERIC(10,2), and a plain number maps to a type chosen by its size.
      if (boItemModel.getLength().equals("0")) {
        sql.append(" NUMERIC(17) ");
      } else {
        if (boItemModel.getLength().indexOf(",") != -1) {
          String fLenth = boItemModel.getLength().substring(0, boItemModel.getLength().indexOf(","));
          String bLenth = boItemModel.getLength().substring(boItemModel.getLength().indexOf(",") + 1, boItemModel.getLength().length());
          sql.append(" NUMERIC(").append(fLenth + "," + bLenth).append(") ");
        } else {
          // A non-numeric length makes Integer.parseInt throw NumberFormatException before any SQL
          // runs. For example, "3" gives smallint, a value from 5 up to below int_length gives
          // integer, and anything larger gives NUMERIC(len).
          int len = Integer.parseInt(boItemModel.getLength());
          if (len < 5) {
            sql.append(" smallint");
          } else if (len < int_length) {
            sql.append(" integer ");
          } else {
            sql.append(" NUMERIC(").append(len).append(") ");
          }
          // The zero default is added only in this plain-number branch, not for "0" or for the
          // precision,scale form.
          sql.append(" default 0 ");
        }
      }
    } else if (boItemModel.getColumnType().equals("DATE")) {
      sql.append(" DATETIME ");
    } else if (boItemModel.getColumnType().equals("BIGTEXT")) {
      // BIGTEXT always becomes VARCHAR(2000), whatever the item's length field holds.
      sql.append(" VARCHAR(2000) ");
    }

    // Adding a TEXT item F of length 50 to table T therefore yields ALTER TABLE T ADD F
    // VARCHAR(50)  NULL.
    sql.append(" NULL");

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
    return true;
  }

  /**
   * Uses the same type mapping as alterTableOfAddField, but emits MODIFY and says nothing about
   * nullability.
   */
  public boolean alterTableOfModifyField(BOModel boModel, BOItemModel boItemModel) {
    String tableName = getName(boModel);

    if (boItemModel.getName().length() > 30) {
      throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
    }
    final StringBuilder sql = new StringBuilder();
    sql.append("ALTER TABLE ")
      .append(tableName)
      .append(" MODIFY ")
      .append(boItemModel.getName());

    if (boItemModel.getColumnType().equals("TEXT")) {
      sql.append(" VARCHAR(")

        .append(boItemModel.getLength())
        .append(") ");
    }
    else if (boItemModel.getColumnType().equals("NUMBER")) {
      if (boItemModel.getLength().equals("0")) {
        sql.append(" NUMERIC(17) ");
      } else {
        if (boItemModel.getLength().indexOf(",") != -1) {
          String fLenth = boItemModel.getLength().substring(0, boItemModel.getLength().indexOf(","));
          String bLenth = boItemModel.getLength().substring(boItemModel.getLength().indexOf(",") + 1, boItemModel.getLength().length());
          sql.append(" NUMERIC(").append(fLenth + "," + bLenth).append(") ");
        } else {
          int len = Integer.parseInt(boItemModel.getLength());
          if (len < 5) {
            sql.append(" smallint");
          } else if (len < int_length) {
            sql.append(" integer ");
          } else {
            sql.append(" NUMERIC(").append(len).append(") ");
          }
          sql.append(" default 0 ");
        }
      }
    } else if (boItemModel.getColumnType().equals("DATE")) {
      sql.append(" DATETIME ");
    } else if (boItemModel.getColumnType().equals("BIGTEXT")) {
      sql.append(" VARCHAR(2000) ");
    }

    sql.append("");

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
    return true;
  }

  public boolean alterTableOfRemoveField(BOModel boModel, BOItemModel boItemModel) {
    String tableName = getName(boModel);

    // Drops the column by name alone; for example, table T and item F give alter table T drop F.
    final String sql = "alter table " + tableName + " drop " + boItemModel.getName();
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
    return true;
  }
}
