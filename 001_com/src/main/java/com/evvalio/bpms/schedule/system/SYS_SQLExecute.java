/*
 * Quartz job that runs a list of SQL statements for schedules in the "SQL" group. The user
 * parameter JSON names a connection (ccjdbc), the statements (sqlExc, each an object with a sql
 * string) and whether to run them as one transaction. Each statement is first passed through the
 * rule API's @-expression evaluation. The connection comes from the platform pool when ccjdbc is
 * "_local", otherwise from a DB adapter, and it is closed through the same source it came from.
 */
package com.evvalio.bpms.schedule.system;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SYS_SQLExecute implements IJob {
  @Override
  public void execute(JobExecutionContext context)
    throws JobExecutionException
  {
    JobDataMap dataMap = context.getJobDetail().getJobDataMap();
    AWSScheduleModel scheduleModel = AWSScheduleCache.getInstance().getModel(dataMap.getString("aws_schedule_model_id"));
    if ((scheduleModel == null) || 
      (!"SQL".equals(scheduleModel.getGroup()))) {
      return;
    }

    String userParam = scheduleModel.getUserParam();
    JSONObject json = JSONObject.parseObject(userParam);
    String jdbc = json.getString("ccjdbc");
    JSONArray sqls = json.getJSONArray("sqlExc");
    Connection conn = null;
    Adapter.DB db = null;
    boolean local = "_local".equals(jdbc);
    // The isTransaction key must be present, because its Boolean is unboxed here.
    boolean isTransaction = json.getBoolean("isTransaction").booleanValue();
    if (local)
      conn = DBSql.open();
    else {
      try {
        db = Adapter.DB.binding(jdbc);
        conn = db.open();
      }
      catch (Exception e) {
        throw new JobExecutionException(e);
      }
    }
    try {
      // With a transaction, autocommit is turned off before the first statement so that a failure
      // can undo all of them. Without one, statements run in the connection's current commit mode
      // and earlier ones are not rolled back.
      if (isTransaction)
        conn.setAutoCommit(false);
      for (int i = 0; i < sqls.size(); i++) {
        String sql = sqls.getJSONObject(i).getString("sql");
        sql = SDK.getRuleAPI().executeAtScript(sql);
        DBSql.update(conn, sql);
      }
      if (isTransaction)
        conn.commit();
    } catch (Exception e) {
      if (isTransaction) {
        try {
          // If the rollback itself fails, its SQLException is thrown in place of the original
          // error.
          conn.rollback();
        } catch (SQLException e1) {
          throw new JobExecutionException(e1);
        }
      }
      throw new JobExecutionException(e);
    } finally {
      if (local)
        DBSql.close(conn);
      else
        Adapter.DB.close(conn);
    }
  }
}
