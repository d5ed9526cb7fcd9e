/*
 * Quartz job that trims the schedule run log. A grouped query finds each schedule id and job group
 * pair with more rows than the limit. For each such pair a second query reads its ids newest
 * first, and one delete removes the rows older than a cut-off row. Errors from the queries are
 * printed to standard error and not rethrown.
 */
package com.evvalio.bpms.schedule.system;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowCallbackHandler;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ScheduleLogCollectionJob implements IJob {
	
  // 单个组任务执行记录最多保留数量
  private int LIMIT_NUMBER = 300;

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    String sql = "select schedule_id,job_group,count(*) from SYS_SCHEDULE_LOG group by schedule_id,job_group"
            + " having count(*) > " + LIMIT_NUMBER;
    try {
      DBSql.query(sql, new RowCallbackHandler() {
        
        @Override
        public void processRow(ResultSet rs) throws SQLException {
          int scheduleId = rs.getInt("schedule_id");
          String groupName = rs.getString("job_group");
          String sql = "select id from SYS_SCHEDULE_LOG where schedule_id = ? and job_group = ? order by id desc";
          DBSql.query(sql, new ResultSetHandler() {
            @Override
            public void handle(ResultSet rs) throws SQLException {
              int i = 0;
              while (rs.next()) {
                // Ids come newest first and i is incremented after the test, so with 300 the test
                // first passes on the 302nd row. Rows with a smaller id are deleted, leaving that
                // row and the 301 newer ones. The break stops the scan because one delete covers
                // all older rows.
                if (i++ > LIMIT_NUMBER) {
                  String updateSql = "delete from SYS_SCHEDULE_LOG where schedule_id = ? and job_group = ? and id < ?";
                  DBSql.update(updateSql, new Object[]{scheduleId, groupName, rs.getInt("id")});
                  break;
                }
              }
            }
          }, scheduleId, groupName);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
