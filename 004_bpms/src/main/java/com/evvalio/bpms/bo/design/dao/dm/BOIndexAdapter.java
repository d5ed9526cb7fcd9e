/*
 * Turns an index model into CREATE INDEX, CREATE UNIQUE INDEX or DROP INDEX text for a
 * business-object table and runs it through BOUtil.execute. Each callback sends the same string,
 * either through DBSql or through the supplied RDSAPI, so the statement does not depend on which
 * path is taken.
 */
package com.evvalio.bpms.bo.design.dao.dm;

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
        // This is called before model.getName() is read below, so any name it assigns is the one
        // the statement uses.
        setIndexName(model);
        final StringBuilder sql = new StringBuilder();
        if (model.getType().equals("INDEX")) {
            // getBoItems() goes verbatim between the parentheses; for example, items A,B on table
            // T give CREATE INDEX name ON T(A,B).
            sql.append("CREATE INDEX ").append(model.getName()).append(" ON ").append(tableName).append('(')
                    .append(model.getBoItems()).append(')');
        } else if (model.getType().equals("UNIQUE")) {
            sql.append("CREATE UNIQUE INDEX ").append(model.getName()).append(" ON ").append(tableName).append('(')
                    .append(model.getBoItems()).append(')');
        }
        BOUtil.execute(boModel, new ModelCallback<Object>() {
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

    @Override
    public void dropIndex(BOModel boModel, BOIndexModel model) {
        final StringBuilder sql = new StringBuilder();
        // The statement names only the index, not the table, and setIndexName is not called here,
        // so the model must already carry the index's stored name.
        sql.append("drop index ").append(model.getName());
        BOUtil.execute(boModel, new ModelCallback<Object>() {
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
}
