/*
 * Reads scheduled-job entries from the audit log store. getJobLogs returns one job's entries,
 * newest first. getAllJobLogs reads every "job" entry one page at a time and filters each page in
 * memory. It keeps entries inside a date window chosen by dateFlag, whose schedule the user may
 * see, that match the app and level filters. If a page yields nothing but may still reach the
 * window, it recurses to the next page. addDate shifts a date by a calendar field.
 */
package com.evvalio.bpms.schedule.dao;

import com.evvalio.bpms.commons.log.auditing.dao.LogDao;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.schedule.JobsUtil;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.schedule.web.ScheduleDesignWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AWSScheduleJobLogDao {
	
    public List<LogModel> getJobLogs(final String jobId, final String jobGroup,int start, int end) {
    	String whereClause = "LOG_CHANNEL=? AND LOG_CATALOG=? AND LOG_OBJECT = ?";
		// Entries are matched by channel "APP", catalog "job" and the log object that JobsUtil
		// builds from the job id and group.
		Object[] params = new Object[] { "APP", "job", JobsUtil.getJobLogObject(jobId, jobGroup) };
		return new LogDao().query(whereClause,params).orderBy( "OP_TIME").desc().list(start,end);
    }
    
    public Map<String, Object> getAllJobLogs(final UserContext me,int start, int size,String dateFlag,String jobType,String appId) {
    	List<LogModel> result = new ArrayList<>();
    	String sql = "LOG_CATALOG=? ";
		Object[] params = new Object[] { "job" };
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// Only the catalog is filtered in the query. Date, app, permission and level are applied
		// in memory below, so a page may yield fewer than size matches.
		List<LogModel> list = new LogDao().query(sql,params).orderBy( "OP_TIME").desc().list(start,size);
		String startTime = "";
		String endTime = "";
		Timestamp time1Stamp = null ;
		Timestamp time2Stamp = null ;
		// dateFlag picks the window: "1" is today, "2" is yesterday, "3" runs from 14 days ago
		// through today and "4" from 30 days ago through today. Each bound spans whole days,
		// 00:00:00 to 23:59:59.
		if(dateFlag.equals("1")) {
			startTime =UtilDate.dateFormat(new Date())+" 00:00:00";
			endTime = UtilDate.dateFormat(new Date())+" 23:59:59";
			time1Stamp = UtilDate.parseTsFromDateTime(startTime);
			time2Stamp = UtilDate.parseTsFromDateTime(endTime);
		}else if(dateFlag.equals("2")) {
			Date yesterdayDate = addDate(new Date(),Calendar.DAY_OF_MONTH,-1);
			startTime =UtilDate.dateFormat(yesterdayDate)+" 00:00:00";
			endTime = UtilDate.dateFormat(yesterdayDate)+" 23:59:59";
			time1Stamp = UtilDate.parseTsFromDateTime(startTime);
			time2Stamp = UtilDate.parseTsFromDateTime(endTime);
		}else if(dateFlag.equals("3")) {
			Date twoWeekStart = addDate(new Date(),Calendar.DAY_OF_MONTH,-14);
			startTime =UtilDate.dateFormat(twoWeekStart)+" 00:00:00";
			endTime = UtilDate.dateFormat(new Date())+" 23:59:59";
			time1Stamp = UtilDate.parseTsFromDateTime(startTime);
			time2Stamp = UtilDate.parseTsFromDateTime(endTime);
		}else if(dateFlag.equals("4")) {
			Date aMonthStart = addDate(new Date(),Calendar.DAY_OF_MONTH,-30);
			startTime =UtilDate.dateFormat(aMonthStart)+" 00:00:00";
			endTime = UtilDate.dateFormat(new Date())+" 23:59:59";
			time1Stamp = UtilDate.parseTsFromDateTime(startTime);
			time2Stamp = UtilDate.parseTsFromDateTime(endTime);
		}
		for(LogModel model:list) {
			ScheduleDesignWeb web = new ScheduleDesignWeb(me);
			// The log object is used as the schedule cache key; entries with no cached schedule
			// are dropped.
			AWSScheduleModel scheduleModel = AWSScheduleCache.getInstance(). getModel(model.getLogObj());
			if(scheduleModel != null) {
				boolean appFlag = false;
				// An empty appId matches any app; otherwise the schedule's app id must equal it.
				if(!UtilString.isEmpty(appId) && appId.equals(scheduleModel.getAppId())) {
					appFlag = true;
				}else if(UtilString.isEmpty(appId)) {
					appFlag = true;
				}
				// Both time bounds are strict, so an entry stamped exactly at the window's first
				// or last second is left out.
				if(time1Stamp.before(model.getOpTime()) && model.getOpTime().before(time2Stamp) && web.chargeHasPermSchedule(scheduleModel) && appFlag) {
					//前端展示的结果根据查询条件过滤
					if(jobType.equals("2")) {
						if(model.getOpLevel() != LogModel.LEVEL_WARN && model.getOpLevel() != LogModel.LEVEL_ERR) {
							result.add(model);
						}
					}else if(jobType.equals("3")) {
						if(model.getOpLevel() == LogModel.LEVEL_WARN || model.getOpLevel() == LogModel.LEVEL_ERR) {
							result.add(model);
						}
					}else {
						result.add(model);
					}
				}
			}
		}
		//根据本页最后一条日志的时间判断是否继续向后查询
		if(!UtilString.isEmpty(list)) {
			LogModel model = list.get(list.size()-1);
			// The page is sorted newest first, so a last entry later than the window start means
			// older pages may still hold matches. The next page is fetched only then, and only
			// when this page matched nothing. Example: start 0, size 20, no matches gives a call
			// with start 20.
			if(model.getOpTime().after(time1Stamp) && result.size() == 0) {
				//进行分页递归查询
				start += size;
				resultMap.put("resultList", result);
				resultMap.put("startFlag", start);
				// The recursive call's map replaces this one, so the next page's results and
				// startFlag are what the caller receives.
				resultMap = getAllJobLogs(me,start,size,dateFlag,jobType,appId);
			}else {
				// startFlag tells the caller where the next page begins; with start 40 and size 20
				// it is 60.
				start += size;
				resultMap.put("resultList", result);
				resultMap.put("startFlag", start);
			}
		}else {
			start += size;
			resultMap.put("resultList", result);
			resultMap.put("startFlag", start);
		}
		return resultMap;
	}
    
    /**
     * Called with Calendar.DAY_OF_MONTH and negative amounts to step back whole days; Calendar
     * carries the change across month and year boundaries.
     */
    public Date addDate(Date date,int field,int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);     
        cal.add(field, amount);
        return cal.getTime();
    }
}
