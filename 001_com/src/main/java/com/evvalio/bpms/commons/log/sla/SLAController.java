package com.evvalio.bpms.commons.log.sla;

import com.evvalio.bpms.commons.log.console.LogWeb;
import com.evvalio.bpms.commons.log.sla.web.SLAWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.UtilString;

import java.io.IOException;

import org.dom4j.DocumentException;

/**
 * Each handler builds a new LogWeb or SLAWeb per request. Log handlers bind it to the caller's
 * UserContext; SLA handlers take no user context.
 */
@Controller
public class SLAController {

	/**
	 * 获取日志页面首页数据
	 * @param uc
	 * @return
	 */
	@Mapping("CONSOLE_LOG_MAIN")
	public String getLogManager(UserContext uc) {
		return new LogWeb(uc).getWeb();
	}
	/**
	 * 获取审计日志页面
	 * @param uc
	 * @return
	 */
	@Mapping("CONSOLE_LOG_AUDIT")
	public String getAuditWeb(UserContext uc) {
		return new LogWeb(uc).getAudit();
	}

	/**
	 * 获取审计日志数据
	 * @param uc
	 * @param q
	 * @param start
	 * @param limit
	 * @return
	 */
	@Mapping("CONSOLE_LOG_AUDIT_DATA")
	public String getAuditData(UserContext uc, String q, String start, String limit) {
		return new LogWeb(uc).getAuditData(q, start, limit);
	}

	/**
	 * 导出审计日志
	 * @param uc
	 * @param q
	 * @param start
	 * @param limit
	 * @return
	 */
	@Mapping("CONSOLE_LOG_AUDIT_DATA_EXPORT")
	public String getAuditDataExport(UserContext uc, String q, String start, String limit) {
		return new LogWeb(uc).getAuditDataExport(q, start, limit);
	}
	
	/**
	 * 获取审计大图
	 * @param uc
	 * @return
	 */
	@Mapping("CONSOLE_LOG_AUDIT_SHOW_CARTOGRAM")
	public String getAuditShowCartogram(UserContext uc, String startTime, String endTime) {
		// uc is passed again besides the constructor, as the LogWeb method signature requires.
		return new LogWeb(uc).getAuditShowCartogram(uc, startTime, endTime);
	}
	
	/**
	 * 获取审计大图数据
	 * @param uc
	 * @return
	 */
	@Mapping("CONSOLE_LOG_AUDIT_SHOW_CARTOGRAM_DATA")
	public String getAuditCartogramData(UserContext uc, String q) {
		return new LogWeb(uc).getAuditCartogramData(uc, q);
	}

	/**
	 * 导出日志文件
	 * @param uc
	 * @param file
	 * @param type
	 * @param instId
	 * @return
	 */
	@Mapping("CONSOLE_LOG_RT")
	public String getRuntimeLog(UserContext uc, String file, String type, String instId) {
		return new LogWeb(uc).getRtLog(file, type, instId);
	}

	/**
	 * 查看日志文件
	 * @param uc
	 * @param file
	 * @param sort
	 * @param pageSize
	 * @return
	 */
	@Mapping("CONSOLE_LOG_RT_FILE")
	public String getRuntimeLogFile(UserContext uc, String file, String sort, int pageSize) {
		// pageSize arrives as an int, so the request must supply a numeric value.
		return new LogWeb(uc).getFileViewer(file, sort, pageSize);
	}

	/**
	 * 生产ZIP包，用于下载日志文件夹
	 * @param uc
	 * @return
	 * @throws Exception
	 */
	@Mapping("CONSOLE_LOG_GEN_ZIP")
	public String genZip(UserContext uc) throws Exception {
		return new LogWeb(uc).genZip();
	}

	/**
	 * 加载SLA主页，支持获取单个页面，左侧树点击时重新加载定制的页面
	 * @param menu
	 * @return
	 */
	@Mapping("CONSOLE_SLA_HOME")
	public String getHome(String menu) {
		// An empty or missing menu is passed through unchanged; SLAWeb decides what page it
		// yields.
		return new SLAWeb().getHome(menu);
	}
	
	/**
	 * SLA图表数据
	 * @param type
	 * @param params
	 * @return
	 */
	@Mapping("CONSOLE_SLA_JSON_MVCRESOURCE")
	public String getMVCResource(String type, String params) {
		return new SLAWeb().getData(type, params);
	}

	/**
	 * 获取SLA日志表格
	 * @param property
	 * @return
	 */
	@Mapping("CONSOLE_SLA_JSON_ALARMLOG")
	public String getSLAAlarmLog(String property) {
		return new SLAWeb().getAlermLog(property);
	}
	
	
	/**
	 * 列出所有指标
	 * @param check isCheck true：复选框
	 * @param use use 是否已经被使用 true：是
	 * @return
	 */
	@Mapping("CONSOLE_SLA_METRIC_LIST")
	public String getMetricList(String check, String use) {
		return new SLAWeb().getMetricList(check, use);
	}

	/**
	 * 获取缓存计数，数据库连接池等
	 * @param filter
	 * @return
	 */
	@Mapping("CONSOLE_SLA_CACHE_LIST")
	public String getCacheData(String filter) {
		return new SLAWeb().getCacheData(filter);
	}
	
	/**
	 * 查看和编辑告警
	 * @param data
	 * @return
	 * @throws DocumentException
	 * @throws IOException
	 */
	@Mapping("CONSOLE_SLA_ALARM_CONF")
	public String getAlarmConf(String data, String op) throws DocumentException, IOException {
		return new SLAWeb().confAlarm(data,op);
	}
	
	/**
	 * 查看告警，未指定id时列出告警
	 * @param id
	 * @param type
	 * @return
	 */
	@Mapping("CONSOLE_SLA_ALARM")
	public String getSLAAlarmById(String id,String type){
		// With an id, type is ignored and the single alarm detail opens. Without one, alarms are
		// listed by type.
		if(UtilString.isEmpty(id)){
			return new SLAWeb().getSLAAlarm(type);
		}
		return new SLAWeb().openSLADetail(id);
	}
}
