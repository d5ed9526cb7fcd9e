/*
 * Turns an audit LogModel into a JSON document tagged as the audit type and queues it with
 * Log2ESUtil.push, so it is dropped while that queue is not initialized. The document carries the
 * instance, user, IP, operation fields, an append-time timestamp and localized level and status
 * labels. Queries go straight to LogDao.
 */
package com.evvalio.bpms.commons.log.auditing;

import com.evvalio.bpms.commons.log.auditing.dao.LogDao;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.log.logging.Log2ESUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.ADMINType;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

public class Audit2ES implements AuditAppender{

	@Override
	public void append(LogModel log) {
		JSONObject jsonObject=new JSONObject();
		jsonObject.put(Log2ESUtil.FD_DOCTYPE, Log2ESUtil.TYPE_AUDIT);
		jsonObject.put(Log2ESUtil.FD_INST, AWSServerConf.getInstanceName());
		jsonObject.put(Log2ESUtil.FD_USER, log.getOpUser());
		jsonObject.put(Log2ESUtil.FD_IP, log.getOpIp());
		// Outside a dispatched request there is no context, so the trace id is left out.
		if(DispatcherRequest.getContext()!=null) {
			jsonObject.put(Log2ESUtil.FD_TRACEID, DispatcherRequest.getContext().getExchange().getId());
		}
		// The role is written only in high-security mode and only when it differs from the NONE
		// type.
		if(HighSecurity.isON() && log.getAuditRole()!=ADMINType.NONE.getType()) {
			jsonObject.put("role", log.getAuditRole());
		}
		jsonObject.put("channel", log.getLogChannel());
		jsonObject.put("catalog", log.getLogCatalog());
		jsonObject.put("obj", log.getLogObj());
		jsonObject.put("op", log.getOp());
		jsonObject.put("message", log.getOpInfo());
		jsonObject.put(Log2ESUtil.FD_DATE, System.currentTimeMillis());
		// Op level 7 selects the warning label and 9 the error label; every other level stays
		// info.
		String lv="信息";
		if(log.getOpLevel() == 7) {
			lv="警告";
		}else if(log.getOpLevel() == 9) {
			lv="错误";
		}
		// The label language comes from the log2es app's index.lang property and falls back to the
		// current user's language when that is empty.
		String lang=SDK.getAppAPI().getProperty(Log2ESUtil.APP_ES, "index.lang");
		if(UtilString.isEmpty(lang)) {
			lang=I18nRes.getUserLanguage();
		}
		
		jsonObject.put("level", I18nRes.findValue("_bpm.platform", lang, lv));
		// Only level 9 reports failure, so level 7 warnings still count as success.
		jsonObject.put("status", I18nRes.findValue("_bpm.platform", lang, log.getOpLevel() == 9 ? "失败" : "成功"));
		
		Log2ESUtil.push(jsonObject);
	}

	@Override
	public void query(UserContext me,int audittype, JSONObject Q, int start, int limit, ResponseObject responseObject) {
		new LogDao().query(me,audittype, Q, start, limit, responseObject);
	}

}
