/*
 * Checks that the SYS_DATA_ARCHIVES table can be queried, and tries to create it when it cannot.
 * existArchivesDB runs a probe query. If that query fails, it calls iniDB and returns false. iniDB
 * picks a branch by the configured database provider, and only the mysql branch runs any
 * statements. forMYSQL runs the create statement on its own connection inside one manual
 * transaction and rolls back if it fails.
 */
package com.evvalio.bpms.maintain.offline;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.sql.Connection;

public class IniProcessOfflineArchivesDB {
    /**
     * Holds no newline, so the split in forMYSQL yields this single statement.
     */
    private static final String FOR_MYSQL_SYS_DATA_ARCHIVES = "create table SYS_DATA_ARCHIVES(ID NUMERIC(12) not null,begintime DATETIME,endtime DATETIME,archivetype numeric(1),status numeric(1),extparam1 varchar(128), extparam2 varchar(128),automemo text,extparam3 varchar(128), primary key(ID))";

    public static boolean existArchivesDB() throws AWSException {
        boolean result = true;
        Connection conn = DBSql.open();
        try {
            // The value read is discarded; any exception from this query counts as a missing
            // table.
            DBSql.getInt(conn, "select id from SYS_DATA_ARCHIVES", "id");
        } catch (Exception e) {
            // Runs while the probe connection is still open, because iniDB opens a second
            // connection for the create.
            iniDB();
            // False is returned whether or not a table was actually created; if creation throws,
            // the AWSException propagates instead.
            result = false;
        } finally {
            DBSql.close(conn);
        }
        return result;
    }

    private static void iniDB() throws AWSException {
        // Only MySQL gets the archive table created automatically
        if (AWSServerConf.getDatabaseProvider().equals("oracle")) {
        } else if (AWSServerConf.getDatabaseProvider().equals("sqlserver")) {
        } else if (AWSServerConf.getDatabaseProvider().equals("mysql")) {
            forMYSQL();
        } else if (AWSServerConf.getDatabaseProvider().equals("db2") || AWSServerConf.getDatabaseProvider().equals("sybase")) {
        }
    }

    private static void forMYSQL() throws AWSException {
        Connection conn = DBSql.open();
        try {

            // Manual commit lets a failure roll back the statements run before it.
            conn.setAutoCommit(false);
            String[] sqls = IniProcessOfflineArchivesDB.FOR_MYSQL_SYS_DATA_ARCHIVES.split("\n");
            for (String sql : sqls) {
                DBSql.update(conn, sql);
            }
            conn.commit();

        } catch (Exception e) {
            try {
                // If the rollback itself fails, that exception is thrown and the original error is
                // lost.
                conn.rollback();
            } catch (Exception ee) {
                throw new AWSException(ee);
            }
            throw new AWSException(e);
        } finally {
            try {
                conn.setAutoCommit(true);
            } catch (Exception ee) {
                throw new AWSException(ee);
            }
            DBSql.close(conn);
        }
    }
}
