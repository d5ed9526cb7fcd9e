/*
 * Wraps calls to the reporting relationship app. Each method builds a parameter map and calls one
 * named service of that app through AppAPI.callASLP, returning its ResponseObject unchanged. The
 * shared sourceAppId picks the app context for every call.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.util.HashMap;
import java.util.Map;

public class MReportUtil {
	/**
	 * Public and not final, so reassigning it redirects every later call in this class.
	 */
	public static String sourceAppId = "com.evvalio.apps.addons.mreporter";//应用注册号
	
	//根据USERID得到汇报关系(USERID--汇报经理)
	public static ResponseObject getReportByUserId(UserContext me,String userId){
		String aslp = "aslp://com.evvalio.apps.addons.mreporter/myReport";
		Map params = new HashMap();
		// The session id is sent by getReportByUserId and saveReport only.
		params.put("sid", me.getSessionId());
		params.put("reporter", userId);//汇报人
		AppAPI appAPI = SDK.getAppAPI();
		return appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
	}
	
	//根据USERID得到汇报关系(USERID--下属)
	public static ResponseObject getReportToUserId(String userId){
		String aslp = "aslp://com.evvalio.apps.addons.mreporter/reporteToMe";
		Map params = new HashMap();
		params.put("reporteTo", userId);//汇报经理的ID
		AppAPI appAPI = SDK.getAppAPI();
		return appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
	}

	//保存汇报关系
	public static ResponseObject saveReport(UserContext me,String id,String reportName,String reporter,String reporteTo,String remark){
		String aslp = "aslp://com.evvalio.apps.addons.mreporter/saveReport";
		Map params = new HashMap();
		params.put("sid", me.getSessionId());
		params.put("id", id);//关系的ID编号
		// reportName travels under the key reportNO, so the service receives it as the relation
		// number.
		params.put("reportNO", reportName);//关系名编号
		params.put("reporter", reporter);//汇报人
		params.put("reporteTo", reporteTo);//汇报经理
		params.put("remark", remark);//备注
		
		AppAPI appAPI = SDK.getAppAPI();
		return appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
	}
	
	//删除已有的汇报关系
	public static ResponseObject deleteReport(UserContext me,String ids){
		String aslp = "aslp://com.evvalio.apps.addons.mreporter/deleteReport";
		Map params = new HashMap();
		params.put("ids", ids);//汇报关系的ID
		AppAPI appAPI = SDK.getAppAPI();
		return appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
	}
	
	//通过汇报关系的关系编号和汇报人查询相应的信息
	public static ResponseObject getUserByMNameAndReporter(UserContext me,String mNo,String reporter){
		String aslp = "aslp://com.evvalio.apps.addons.mreporter/getUserByMNameAndReporter";
		Map params = new HashMap();
		params.put("mNo", mNo);//关系编号
		params.put("reporter", reporter);//汇报人
		AppAPI appAPI = SDK.getAppAPI();
		return appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
	}
}
