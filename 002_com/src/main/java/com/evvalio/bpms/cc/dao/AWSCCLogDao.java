/*
 * Reads operation logs of catalog "cc" through LogDao, newest first, either for one CC object or
 * as a filtered page for the log view. getAllCcLogs fetches one page, then keeps records whose CC
 * is cached, lies in a day window chosen by dateFlag, passes the CCWeb permission check, matches
 * ccId and fits the level filter ccType. When a page keeps nothing but still reaches into the
 * window, it recurses to the next page.
 */
package com.evvalio.bpms.cc.dao;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.web.CCWeb;
import com.evvalio.bpms.commons.log.auditing.dao.LogDao;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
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

public class AWSCCLogDao {


	/*
	 * 根据ccId查询日志信息
	 */
	public List<LogModel> getCcLogs(String ccId,String ccType,int start,int end){
		String whereClause = "LOG_CATALOG=? AND LOG_OBJECT = ?";
		Object[] params = new Object[] { "cc",ccId };
		return new LogDao().query(whereClause, params).orderBy("OP_TIME").desc().list(start,end);
	}
	
	
	/**
	 * Returns resultList, the kept records, and startFlag, the next offset start + size (start 40,
	 * size 20 gives 60). Paging runs over all cc logs and the filters apply in memory afterwards,
	 * so a page can return fewer than size records.
	 */
	public Map<String, Object> getAllCcLogs(UserContext me,int start,int size,String dateFlag,String ccType,String ccId){
		List<LogModel> result = new ArrayList<LogModel>();
		String sql = "LOG_CATALOG=? ";
		Object[] params = new Object[]{"cc"};
		Map<String, Object> resultMap = new HashMap<String, Object>();
		LogDao dao = new LogDao();
		List<LogModel> list = dao.query(sql, params).orderBy("OP_TIME").desc().list(start,size);
		String startTime = "";
		String endTime = "";
		Timestamp time1Stamp = null;
		Timestamp time2Stamp = null;
       // dateFlag picks the window: 1 today, 2 yesterday, 3 fourteen days ago through today, 4
       // thirty days ago through today, from 00:00:00 on the first day to 23:59:59 on the last.
       if(dateFlag.equals("1")){
    	   startTime = UtilDate.dateFormat(new Date())+" 00:00:00";
    	   endTime =  UtilDate.dateFormat(new Date())+" 23:59:59";
    	   time1Stamp = UtilDate.parseTsFromDateTime(startTime);
    	   time2Stamp =  UtilDate.parseTsFromDateTime(endTime);
       }else if(dateFlag.equals("2")){
    	   Date yesterdayDate =  addDate(new Date(),Calendar.DATE,-1);
    	   startTime = UtilDate.dateFormat(yesterdayDate)+" 00:00:00";
    	   endTime =  UtilDate.dateFormat(yesterdayDate)+" 23:59:59";
    	   time1Stamp = UtilDate.parseTsFromDateTime(startTime);
    	   time2Stamp =  UtilDate.parseTsFromDateTime(endTime);
    		   
       }else if(dateFlag.equals("3")){
    	   Date twoWeekStart =  addDate(new Date(),Calendar.DATE,-14);
    	   startTime = UtilDate.dateFormat(twoWeekStart)+" 00:00:00";
    	   endTime =  UtilDate.dateFormat(new Date())+" 23:59:59";
    	   time1Stamp = UtilDate.parseTsFromDateTime(startTime);
    	   time2Stamp =  UtilDate.parseTsFromDateTime(endTime);
       }else if(dateFlag.equals("4")){
    	   Date aMonthStart =  addDate(new Date(),Calendar.DATE,-30);
    	   startTime = UtilDate.dateFormat(aMonthStart)+" 00:00:00";
    	   endTime =  UtilDate.dateFormat(new Date())+" 23:59:59";
    	   time1Stamp = UtilDate.parseTsFromDateTime(startTime);
    	   time2Stamp =  UtilDate.parseTsFromDateTime(endTime);
       }
		for(LogModel model:list){
			boolean appFlag = false;
		    CCWeb web = new CCWeb(me);
			// The log object holds the CC id; a record whose CC is not in CCCache is dropped.
			CCModel ccModel = CCCache.getInstance().getModel(model.getLogObj());
			if(ccModel != null){
				// An empty ccId keeps logs of every CC; otherwise only the matching CC passes.
				if(!UtilString.isEmpty(ccId) && ccId.equals(ccModel.getId())){
					appFlag = true;
				}else if(UtilString.isEmpty(ccId)){
					appFlag = true;
				}
				// Both bounds are strict, so a record stamped exactly 00:00:00 on the first day is
				// left out.
				boolean check = time1Stamp.before(model.getOpTime()) && model.getOpTime().before(time2Stamp);
				if(check && web.chargeHasPermCc(ccModel) && appFlag){
					// ccType 2 keeps records below warning and error level, 3 keeps only warnings
					// and errors, any other value keeps all.
					if(ccType.equals("2")){
						if(model.getOpLevel() != LogModel.LEVEL_WARN && model.getOpLevel() != LogModel.LEVEL_ERR){
							result.add(model);
						}
					}else if(ccType.equals("3")){
						if(model.getOpLevel() == LogModel.LEVEL_WARN || model.getOpLevel() == LogModel.LEVEL_ERR){
							result.add(model);
						}
					}else{
						result.add(model);
					}
				}
			}
		}
		// The page is newest first, so its last record is the oldest fetched.
		if(!UtilString.isEmpty(list)){
			LogModel model = list.get(list.size() - 1);
			// 本页无匹配记录且仍在时间范围内时继续查询下一页
			if(model.getOpTime().after(time1Stamp) && result.size() == 0){
				start = start + size;
				resultMap.put("resultList", result);
				resultMap.put("startFlag", start);
				// The recursive result replaces this map, so the caller gets the first later page
				// with matches, or the page where logs run out or reach back past the window
				// start.
				resultMap =  getAllCcLogs(me,start,size,dateFlag,ccType,ccId);
			}else{
				start = start + size;
				resultMap.put("resultList", result);
				resultMap.put("startFlag", start);
			}
		}else{
			start = start + size;
			resultMap.put("resultList", result);
			resultMap.put("startFlag", start);
		}
		return resultMap;
	}
	/**
	 * 获取在指定日期上增加间隔后的日期
	 * @param date 指定的日期
	 * @param flag Calendar字段
	 * @param amount 间隔时间
	 * @return  返回计算后的日期
	 */
	public Date addDate(Date date,int flag,int amount){
		// Calendar.add carries over month and year boundaries, so minus fourteen days from the 5th
		// lands in the previous month.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(flag, amount);
    	return cal.getTime();
	}
	
	
}
