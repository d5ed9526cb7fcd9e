/*
 * Quartz job that deletes old rows from each table named in the audit configuration's purge list.
 * For each entry it builds a delete on that table and field with a cut-off a number of whole
 * months back. It binds the cut-off as epoch milliseconds or as a Date, depending on the field
 * type. A failing table is logged and the loop moves on to the next entry.
 */
package com.evvalio.bpms.schedule.system;

import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.model.AuditConfModel;
import com.evvalio.bpms.commons.log.auditing.model.PurgeModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DataPurgeJob implements Job {

	/**
	 * Compared with PurgeModel.getFieldtype(): "long" binds the cut-off as milliseconds, and any
	 * other value binds the Date itself.
	 */
	public static final String FIELDTYPE_LONG="long";
	public static final String FIELDTYPE_DATE="date";
	private static final Logger log = LogAPI.getLogger(DataPurgeJob.class);
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
    AuditConfModel conf = Auditor.getLgConf();
    if (conf == null) return;
    List<PurgeModel> purges = conf.getPurges();
    for(PurgeModel purge:purges){
    	// The audit log table is skipped while high security is on.
    	if("SYS_AUDIT_LOG".equals(purge.getTable()) && HighSecurity.isON()) {
    		continue;
    	}
    	String t = purge.getTable();
    	String fn = purge.getField();
    	int expire =purge.getExpire();
    	Date deleteBefore = getDate(expire);
    	String sql = new StringBuilder("delete from ").append(t).append(" where ").append(fn).append(" < ?").toString();
    	try{
    		DBSql.update(sql,new Object[]{FIELDTYPE_LONG.equals(purge.getFieldtype())?deleteBefore.getTime():deleteBefore});
    	}catch(Exception e){
    		log.error("执行审计清理出错："+purge.getTable(), e);
    	}
    }
	}
	
	/**
	 * Returns the first day of the month that lies expire months before the current one, at
	 * 00:00:00. The out-of-range MONTH is rolled back by the lenient Calendar: with expire 3 on 15
	 * March, index 2 - 3 = -1 gives 1 December of the previous year.
	 */
	private Date getDate(int expire) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.DAY_OF_MONTH,1);
		calendar.set(Calendar.MONTH,(calendar.get(Calendar.MONTH) - expire));
		
		return calendar.getTime();
	}

}
