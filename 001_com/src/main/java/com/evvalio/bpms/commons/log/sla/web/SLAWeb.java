/*
 * Serves the SLA monitoring console: getHome maps a menu key to a page builder, and getData maps a
 * type string to chart or table JSON. Alarm rules are edited through confAlarm, and the remaining
 * public methods list, page and show alarm events. Page builders fill a variable map and pass it
 * through merge, which adds session, SID and navigation values before the HTML template is merged.
 * Historical charts share one path: the type's last letter (m, h or d) makes getSLATimeList build
 * the slot keys, and queryMetric or queryMetricValus load stored rows for the current instance and
 * line them up on those keys. ftTime then turns the keys into axis labels. Real-time charts read
 * in-memory collectors instead, and their short series are padded on the left to a fixed length.
 */
package com.evvalio.bpms.commons.log.sla.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.event.AppEventBus;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.cluster.loadbalancer.NodeModel;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.echarts.model.BarSeries;
import com.evvalio.bpms.commons.echarts.model.Legend;
import com.evvalio.bpms.commons.echarts.model.LineSeries;
import com.evvalio.bpms.commons.echarts.model.TextStyle;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.log.sla.SLAUtil;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.MVCCmdCollector;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricData;
import com.evvalio.bpms.commons.log.sla.collection.core.data.MetricWebCollection;
import com.evvalio.bpms.commons.log.sla.collection.util.CollectionUtil;
import com.evvalio.bpms.commons.log.sla.dao.SLAAlarmEventDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataDDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataHDao;
import com.evvalio.bpms.commons.log.sla.dao.SLACollectionDataMDao;
import com.evvalio.bpms.commons.log.sla.model.DBTrackModel;
import com.evvalio.bpms.commons.log.sla.model.SLAAlarmEvent;
import com.evvalio.bpms.commons.log.sla.model.SLACollectionData;
import com.evvalio.bpms.commons.log.sla.model.ThreadTrackModel;
import com.evvalio.bpms.commons.log.sla.sizeof.SizeOf;
import com.evvalio.bpms.commons.log.sla.sys.OSNow;
import com.evvalio.bpms.commons.log.sla.sys.OSNow.OsType;
import com.evvalio.bpms.commons.log.sla.sys.OSPerformanceinfoInterface;
import com.evvalio.bpms.commons.log.sla.sys.OSProcessPerformance;
import com.evvalio.bpms.commons.mvc.dao.IDaoQuery;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;
import com.evvalio.bpms.server.conf.sla.ResourceMetric;
import com.evvalio.bpms.server.conf.sla.SLAAlarm;
import com.evvalio.bpms.server.monitor.ThreadMonit;
import com.evvalio.bpms.server.monitor.ThreadTopModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.ThreadStackTraceInfo;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.framework.io.Exchange;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.SLAAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;

/**
 * Holds no mutable state; every field is a constant. From ActionWeb it uses getContext() for the
 * session id and user language, and getSIDFlag() for the SID value that each template receives.
 */
public class SLAWeb extends ActionWeb {
	/**
	 * Selectors for getI18N: I18N_METRIC looks up the id as it stands, I18N_ALARM prefixes
	 * "SLA-ALARM:" and I18N_RESOURCE prefixes "SLA-RESOURCE:".
	 */
	private static final int I18N_METRIC = 0;
	private static final int I18N_ALARM = 1;
	private static final int I18N_RESOURCE = 2;

	/**
	 * getData keys for the in-memory real-time charts; five_sec reads second samples and one_min
	 * reads minute samples.
	 */
	private static final String MVC_FIVE_SEC = "mvc_five_sec";
	private static final String MVC_ONE_MIN = "mvc_one_min";

	private static final String CPU_FIVE_SEC = "cpu_five_sec";
	private static final String CPU_ONE_MIN = "cpu_one_min";

	private static final String MVC_EXEC_FIVE_SEC = "mvc_exec_five_sec";

	private static final String JVM_FIVE_SEC = "jvm_five_sec";
	private static final String JVM_ONE_MIN = "jvm_one_min";

	private static final String TYPE_METRIC_TREND = "trend";

	/**
	 * Monitor types for getRuntimeMonitor. getData accepts the thread, process and database ones
	 * with an "-info" suffix, and thread-topN and threadAll as they stand.
	 */
	private static final String TRACK_THREAD = "thread";
	private static final String TRACK_THREAD_TOPN = "thread-topN";
	private static final String TRACK_THREAD_ALL = "threadAll";
	private static final String TRACK_PROCESS = "process";
	public static final String TRACK_DATABASE = "database";

	/**
	 * The order of WEB_CMDS sets the series order in getMVCData and the cmdNames1..6 template
	 * variables in getNav2MVC. The order of DB_CMDS sets sla_title1..5 in getNav2Database.
	 */
	private final static String[] WEB_CMDS = new String[] { "MVCFramework.webCmd", "MVCFramework.loginTime", "MVCFramework.dataCmd", "MVCFramework.aslpExecute", "MVCFramework.upfileCmd", "MVCFramework.downfileCmd" };
	private final static String[] DB_CMDS = new String[] { "LocalDatabase.execute", "LocalDatabase.failing", "LocalDatabase.activeSize", "LocalDatabase.idleSize", "LocalDatabase.poolSize" };

	/**
	 * A null or empty menu opens the real-time page. A key with no case falls through to a
	 * placeholder div.
	 */
	public String getHome(String menu) {
		if (UtilString.isEmpty(menu)) {
			menu = "Realtime";
		}
		switch (menu) {
		case "AlarmConf":
			return getAlarmRule();
		case "Realtime":
			return getNav2Realtime();
		case "Trend":
			return getTrend();
		case "MVCFramework":
			return getNav2MVC();
		case "ProcessEngine":
			return getProcessEngine();
		case "FormEngine":
			return getFormEngine();
		case "LocalDatabase":
			return getNav2Database();
		case "CC":
			return getCC();
		case "SecurityRisk":
			return getRisk();
		case "nav_warn":
			return getNav2Alarm();
		case "Infrastructure":
			return getNav2Infrastructure();
		case "Cache":
			return getCache();
		case "AppContainer":
			return getAppContainer();
		case "Diagnosis":
			return getDiagnosis();
		}
		return "<div style='width:80%' align=center><br/><br/>暂未实现</div>";
	}

	/**
	 * Equality checks run before the prefix checks, and each branch writes its own keys into the
	 * same response. For "_swith" types the last letter picks minute (m), hour (h) or day (d)
	 * history. The metric id comes from the text before the first underscore. type must not be
	 * null, because startsWith is called on it once the equality checks fail. A type that no
	 * branch matches returns an OK response with no data.
	 */
	public String getData(String type, String params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// This is the only branch that asks setMVCValue for an x axis. The other two MVC branches
		// send the values alone as the response data.
		if (MVC_EXEC_FIVE_SEC.equals(type)) {
			Map<Long, Long> raw = MVCCmdCollector.getSecondAvgTime();
			setMVCValue(ro, raw, 5, true);
		} else if (MVC_FIVE_SEC.equals(type)) {
			Map<Long, Long> raw = MVCCmdCollector.getSecondData();
			setMVCValue(ro, raw, 5, false);
		} else if (MVC_ONE_MIN.equals(type)) {
			Map<Long, Long> raw = MVCCmdCollector.getMinuteData();
			setMVCValue(ro, raw, 60, false);
		} else if (CPU_FIVE_SEC.equals(type)) {
			// The second set labels its x axis SECOND_INTERVAL seconds apart and the minute set
			// labels it 60 seconds apart. Both series are padded to MetricWebCollection.SIZE
			// points.
			MetricData[] datas = MetricWebCollection.getData("cpu", true);
			ro.put("seria", getCPUValues(datas, MetricWebCollection.SIZE));
			ro.put("xAxis", getTimexAxis(datas, MetricWebCollection.SIZE, MetricWebCollection.SECOND_INTERVAL));
		} else if (CPU_ONE_MIN.equals(type)) {
			MetricData[] datas = MetricWebCollection.getData("cpu", false);
			ro.put("seria", getCPUValues(datas, MetricWebCollection.SIZE));
			ro.put("xAxis", getTimexAxis(datas, MetricWebCollection.SIZE, 60));
		} else if (JVM_FIVE_SEC.equals(type)) {
			MetricData[] maxJVM = getMetricData("maxJVMMemory", true);
			MetricData[] maxPhysical = getMetricData("maxPhysicalMemory", true);
			MetricData[] freePhysical = getMetricData("freePhysicalMemory", true);
			// The client receives three series in a fixed order: physical maximum, physical free,
			// JVM maximum. The x axis is taken from the JVM samples' collection times.
			JSONArray ja = new JSONArray();
			ja.add(getMemValues(maxPhysical, MetricWebCollection.SIZE));
			ja.add(getMemValues(freePhysical, MetricWebCollection.SIZE));
			ja.add(getMemValues(maxJVM, MetricWebCollection.SIZE));
			ro.put("seria", ja);
			ro.put("xAxis", getTimexAxis(maxJVM, MetricWebCollection.SIZE, MetricWebCollection.SECOND_INTERVAL));
		} else if (JVM_ONE_MIN.equals(type)) {
			MetricData[] maxJVM = getMetricData("maxJVMMemory", false);
			MetricData[] maxPhysical = getMetricData("maxPhysicalMemory", false);
			MetricData[] freePhysical = getMetricData("freePhysicalMemory", false);
			JSONArray ja = new JSONArray();
			ja.add(getMemValues(maxPhysical, MetricWebCollection.SIZE));
			ja.add(getMemValues(freePhysical, MetricWebCollection.SIZE));
			ja.add(getMemValues(maxJVM, MetricWebCollection.SIZE));
			ro.put("seria", ja);
			ro.put("xAxis", getTimexAxis(maxJVM, MetricWebCollection.SIZE, 60));
		} else if(type.startsWith("cpu_swith")) {//cpu_swith2m
			getCpuData(ro, type);
		} else if(type.startsWith("mem_swith")) {
			getMemData(ro, type);
		} else if(type.startsWith("mvc_swith")) {
			getMVCData(ro, type);
		} else if(type.startsWith("throughput_swith")) {//MVCFramework.cmd
			getThroughputData(ro, type);
		} else if(type.startsWith("online_swith")) { // MVCFramework.activeUsers
			getOnlineData(ro, type);
		} else if(type.startsWith("loginTime_swith")) { 
			// Example: "loginTime_swith1h" has "loginTime" before its first underscore, so it
			// reads hourly history of "MVCFramework.loginTime". The next five branches build their
			// ids the same way.
			getSlaData(ro, "MVCFramework."+type.substring(0, type.indexOf('_')), type);
		} else if(type.startsWith("webCmd_swith")) {
			getSlaData(ro, "MVCFramework."+type.substring(0, type.indexOf('_')), type);
		} else if(type.startsWith("dataCmd_swith")) {
			getSlaData(ro, "MVCFramework."+type.substring(0, type.indexOf('_')), type);
		} else if(type.startsWith("aslpExecute_swith")) {
			getSlaData(ro, "MVCFramework."+type.substring(0, type.indexOf('_')), type);
		} else if(type.startsWith("upfileCmd_swith")) {
			getSlaData(ro, "MVCFramework."+type.substring(0, type.indexOf('_')), type);
		} else if(type.startsWith("downfileCmd_swith")) {
			getSlaData(ro, "MVCFramework."+type.substring(0, type.indexOf('_')), type);
		} else if(type.startsWith("db_")) {//db_execute_swith
			// Example: "db_execute_swith2m" takes the text from index 3 up to the next underscore,
			// giving "execute", so it reads minute history of "LocalDatabase.execute".
			getDataOfDB(ro, type.substring(3, type.indexOf('_', 3)), type);
		} else if ((TRACK_THREAD + "-info").equals(type)) {
			ro.put("list", getRuntimeMonitor(TRACK_THREAD));
			// Thread tables report the ThreadMonit size, while threadAll below reports
			// Thread.activeCount(), because it lists every JVM thread.
			ro.put("threadCount", ThreadMonit.size());
		} else if (TRACK_THREAD_TOPN.equals(type)) {
			ro.put("list", getRuntimeMonitor(TRACK_THREAD_TOPN));
			ro.put("threadCount", ThreadMonit.size());
		} else if (TRACK_THREAD_ALL.equals(type)) {
			ro.put("list", getRuntimeMonitor(TRACK_THREAD_ALL));
			ro.put("threadCount", Thread.activeCount());
		} else if (type.equals("process-info")) {
			ro.put("list", getRuntimeMonitor(TRACK_PROCESS));
			ro.put("threadCount", ThreadMonit.size());
		} else if (type.equals(TRACK_DATABASE+"-info")) {
			ro.setData(getRuntimeMonitor(TRACK_DATABASE));
		} else if (TYPE_METRIC_TREND.equals(type)) {
			setMetricTrend(ro, params);
		} else if ("Diagnosis".equals(type)) {
			setMetricDiagnosis(ro, params);
		} else if (type.startsWith("container")) {
			// The metric name sits between the first and second underscores. For example
			// "container_x_swith1d" gives t = "x_swith1d" and so the metric "AppContainer.x" by
			// day.
			String t = type.substring(type.indexOf('_') + 1);
			getSlaData(ro, "AppContainer." + t.substring(0, t.indexOf('_')), type);
		} else if (type.startsWith("SecurityRisk")) {
			// Here the whole text before the first underscore is the metric id, so the type has to
			// carry the full dotted id itself. For example "SecurityRisk.x_swith1h" reads
			// "SecurityRisk.x".
			getSlaData(ro, type.substring(0, type.indexOf('_')), type);
		} else if (type.startsWith("ProcessEngine")) {
			getSlaData(ro, type.substring(0, type.indexOf('_')), type);
		} else if (type.startsWith("FormEngine")) {
			getSlaData(ro, type.substring(0, type.indexOf('_')), type);
		} else if (type.startsWith("alarm_evt_")) {
			ro.setData(getAlarmEvts(type));
		} else if (type.equalsIgnoreCase("FreList")) {
			setFreList(ro, params);
		}
		return ro.toString();
	}

	/**
	 * Renders one editable row for each configured alarm and then one blank row for adding a new
	 * alarm. The metric drop-down follows getMetricsOfSort order, and each option is labelled by
	 * getMetricFullName. The global SLA switch is pre-checked when AWSSLAConf.isService() is true.
	 */
	private String getAlarmRule() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder();
		List<SLAAlarm> alarms = AWSSLAConf.getAlarms();
		List<ResourceMetric> metrics = AWSSLAConf.getMetricsOfSort();
		List<String[]> metricStr = new ArrayList<String[]>();
		for (ResourceMetric metric : metrics) {
			metricStr.add(new String[] { metric.getId(), getMetricFullName(metric.getId()) });
		}
		for (SLAAlarm alarm : alarms) {
			String s = getAlarmItem(alarm, metricStr, false);
			sb.append(s);
		}
		String create = getAlarmItem(new SLAAlarm(), metricStr, true);
		sb.append(create);
		macroLibraries.put("list", sb);
		macroLibraries.put("isSLA", AWSSLAConf.isService() ? "checked" : "");
		return merge("console.sla.rule.htm", macroLibraries);
	}

	/**
	 * In create mode the name is a free text box. An existing alarm keeps its name in a hidden
	 * input, so the name goes back with save or delete, and shows the translated alarm name beside
	 * it. The tid values add, save and delete are the op names that confAlarm accepts.
	 */
	private String getAlarmItem(SLAAlarm alarm, List<String[]> metricStr, boolean create) {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("isService", alarm.isService() ? "checked" : "");
		vars.put("name", (create ? "<input type=\"text\" class=\"txt\"/>" : "<input type=\"hidden\" class=\"txt\" value='" + alarm.getName() + "'/>" + getI18N(alarm.getName(), I18N_ALARM)));
		// The metric list is 180 px wide, the condition and level lists are 45 px, and the rest
		// use the 80 px default of the two-argument overload.
		String metric = getSelect(alarm.getWhen(), metricStr.toArray(new String[0][0]), 180);
		vars.put("metric", metric);
		String happen = getSelect(alarm.getHappen(), new String[][] { { "realtime", "即时" }, { "5minute", "5分钟" }, { "1hour", "1小时" }, { "1day", "1天" } });
		vars.put("happen", happen);
		String scope = getSelect(alarm.getScope(), new String[][] { { "max", "最大值" }, { "avg", "平均值" }, { "min", "最小值" }, { "count", "次数" } });
		vars.put("scope", scope);
		String condition = getSelect(alarm.getCondition(), new String[][] { { "is greater than", "大于" }, { "is less than", "小于" } }, 45);
		vars.put("condition", condition);
		vars.put("continuous", alarm.getContinuous());
		vars.put("value", alarm.getValue());
		// Level 0 maps to info and 2 to err. Every other number, including an unset level, is
		// shown as warn.
		String l = alarm.getLevel() == 0 ? "info" : (alarm.getLevel() == 2 ? "err" : "warn");
		String level = getSelect(l, new String[][] { { "warn", "warn" }, { "info", "info" }, { "err", "err" } }, 45);
		vars.put("level", level);
		String ops = (create ? "<button tid='add' type=\"button\" class=\"button green\">添加</button>" : "<button tid='save' type=\"button\" class=\"button\">保存</button><button tid='delete' type=\"button\" class=\"button red\">删除</button>");
		vars.put("ops", ops);
		return merge("console.sla.rule.item.htm", vars);
	}

	/**
	 * metricJson maps each translated metric name to its unit. When two metrics translate to the
	 * same name, the later one replaces the earlier.
	 */
	private String getTrend() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("clusterNodes", getNodeSelect());
		JSONObject jo = new JSONObject();
		List<ResourceMetric> metrics = SDK.getSLAAPI().getMetrics();
		for (ResourceMetric mt : metrics) {
			jo.put(getI18N(mt.getId(), I18N_METRIC), mt.getUnit());
		}
		macroLibraries.put("metricJson", jo);
		return merge("console.sla.trend.htm", macroLibraries);
	}

	private String getDiagnosis() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("clusterNodes", getNodeSelect());
		return merge("console.sla.diagnosis.htm", macroLibraries);
	}

	/**
	 * An option is marked selected only when its value equals v exactly. A null v or an unknown
	 * value leaves the browser on the first option.
	 */
	private String getSelect(String v, String[][] ops, int width) {
		StringBuilder sb = new StringBuilder();
		sb.append("<select style=\"width:" + width + "px;\" class=\"awsui-select\">");
		for (String[] op : ops) {
			sb.append("<option value=\"" + op[0] + "\"" + (op[0].equals(v) ? " selected" : "") + ">" + op[1] + "</option>");
		}
		sb.append("</select>");
		return sb.toString();
	}

	private String getSelect(String v, String[][] ops) {
		return getSelect(v, ops, 80);
	}

	private String getAppContainer() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		return merge("console.sla.container.htm", macroLibraries);
	}

	private String getProcessEngine() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		return merge("console.sla.process.htm", macroLibraries);
	}

	private String getFormEngine() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		return merge("console.sla.form.htm", macroLibraries);
	}

	private String getCC() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		return merge("console.sla.cc.htm", macroLibraries);
	}

	private String getRisk() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		return merge("console.sla.risk.htm", macroLibraries);
	}

	/**
	 * The instance list starts with the local instance and then adds the online cluster nodes from
	 * getServerNodes. Each entry is a value/title pair with the same text in both fields.
	 */
	private String getCache() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		List<String> nodes = getServerNodes();
		JSONArray ja = new JSONArray();
		JSONObject jo = new JSONObject();
		jo.put("value", AWSServerConf.getInstanceName());
		jo.put("title", AWSServerConf.getInstanceName());
		ja.add(jo);
		for (String i : nodes) {
			JSONObject t = new JSONObject();
			t.put("value", i);
			t.put("title", i);
			ja.add(t);
		}
		macroLibraries.put("insts", ja.toString());
		return merge("console.sla.cache.htm", macroLibraries);
	}

	/**
	 * Only nodes with STATUS_ONLINE are kept. A null server list gives an empty list, so callers
	 * never get null back.
	 */
	private List<String> getServerNodes() {
		List<String> s = new ArrayList<String>();
		List<NodeModel> list = ClusterAPI.getSERVERS();
		if (list != null) {
			for (NodeModel n : list) {
				if (n.getStatus() == NodeModel.STATUS_ONLINE) {
					s.add(n.getId());
				}
			}
			return s;
		}
		return s;
	}

	/**
	 * The page gets both an HTML node selector (clusterNodes) and a JSON id list (cluster_nodes),
	 * and the database-track table is already rendered into the list variable.
	 */
	private String getNav2Database() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		for (int i = 0; i < DB_CMDS.length; i++) {
			macroLibraries.put("sla_title" + (i + 1), getI18N(DB_CMDS[i], I18N_METRIC));
		}
		macroLibraries.put("clusterNodes", getNodeSelect());
		setClusterNodes(macroLibraries);
		macroLibraries.put("list", (getRuntimeMonitor(TRACK_DATABASE)));
		macroLibraries.put("sid", getSIDFlag());
		return merge("console.sla.database.htm", macroLibraries);
	}

	/**
	 * Builds flat tree data. Each distinct resource name, in first-seen order, becomes an open
	 * parent node, followed by its metrics with pid set to that name. The selector comes from
	 * getNodeSelect(true), so it opens on a placeholder option. getNav2MVC and getNav2Realtime
	 * build the same tree.
	 */
	private String getNav2Alarm() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		JSONArray jo = new JSONArray();
		List<ResourceMetric> metrics = SDK.getSLAAPI().getMetrics();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < metrics.size(); i++) {
			if (!names.contains(metrics.get(i).getResourceName())) {
				names.add(metrics.get(i).getResourceName());
			}
		}
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			JSONObject treeNode = new JSONObject();
			treeNode.put("id", name);
			treeNode.put("name", name);
			treeNode.put("open", true);
			jo.add(treeNode);
			for (int j = 0; j < metrics.size(); j++) {
				if (metrics.get(j).getResourceName().equals(name)) {
					JSONObject met = new JSONObject();
					met.put("id", metrics.get(j).getId());
					met.put("name", metrics.get(j).getName());
					met.put("pid", name);
					met.put("checked", false);
					jo.add(met);
				}
			}
		}
		macroLibraries.put("clusterNodes", getNodeSelect(true));
		macroLibraries.put("metric_tree_data", jo);
		macroLibraries.put("sid", getSIDFlag());
		return merge("console.sla.alarm.htm", macroLibraries);
	}

	private String getNav2MVC() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		JSONArray jo = new JSONArray();
		List<ResourceMetric> metrics = SDK.getSLAAPI().getMetrics();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < metrics.size(); i++) {
			if (!names.contains(metrics.get(i).getResourceName())) {
				names.add(metrics.get(i).getResourceName());
			}
		}
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			JSONObject treeNode = new JSONObject();
			treeNode.put("id", name);
			treeNode.put("name", name);
			treeNode.put("open", true);
			jo.add(treeNode);
			for (int j = 0; j < metrics.size(); j++) {
				if (metrics.get(j).getResourceName().equals(name)) {
					JSONObject met = new JSONObject();
					met.put("id", metrics.get(j).getId());
					met.put("name", metrics.get(j).getName());
					met.put("pid", name);
					met.put("checked", false);
					jo.add(met);
				}
			}
		}
		macroLibraries.put("clusterNodes", getNodeSelect());
		macroLibraries.put("metric_tree_data", jo);
		macroLibraries.put("sid", getSIDFlag());
		// cmdNames goes to the template as a JSON array. The same translated names are also set
		// one per variable, numbered from 1.
		JSONArray cmdNames = new JSONArray();
		for (int i = 0; i < WEB_CMDS.length; i++) {
			cmdNames.add(getI18N(WEB_CMDS[i], I18N_METRIC));
			macroLibraries.put("cmdNames" + (i + 1), getI18N(WEB_CMDS[i], I18N_METRIC));
		}
		macroLibraries.put("cmdNames", cmdNames.toString());
		return merge("console.sla.mvc.htm", macroLibraries);
	}

	/**
	 * use may carry a numeric suffix: "ALL_1" keeps metrics whose unit is not "times", and "ALL_2"
	 * keeps only "times" metrics. A bare "ALL" leaves units at -1, which skips every metric. A
	 * non-numeric suffix makes parseInt throw. Any other use keeps only resources and metrics that
	 * have an alarm rule.
	 */
	public String getMetricList(String check, String use) {
		int units = -1;
		String useWithSuffix = use;
		if (useWithSuffix.indexOf('_') != -1) {
			use = useWithSuffix.substring(0, useWithSuffix.indexOf('_'));
			units = Integer.parseInt(useWithSuffix.substring(useWithSuffix.indexOf('_') + 1));
		}
		List<Map<String, Object>> jo = new ArrayList<Map<String, Object>>();
		List<ResourceMetric> metrics = SDK.getSLAAPI().getMetrics();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < metrics.size(); i++) {
			if (!names.contains(metrics.get(i).getResourceName())) {
				names.add(metrics.get(i).getResourceName());
			}
		}
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			// The resource test matches rule metrics by the prefix "name.", so a resource is
			// skipped unless some alarm's when value begins with its name and a dot.
			if (!"ALL".equalsIgnoreCase(use) && !isResourceExistAlarm(name)) {
				continue;
			}
			Map<String, Object> treeNode = null;
			for (int j = 0; j < metrics.size(); j++) {
				if (metrics.get(j).getResourceName().equals(name)) {
					if (!"ALL".equalsIgnoreCase(use)) {
						if (!isMetricAlarm(metrics.get(j).getId())) {
							continue;
						}
					} else {
						boolean ok = false;
						if (units == 1) {
							if (!metrics.get(j).getUnit().equalsIgnoreCase("times")) {
								ok = true;
							}
						} else if (units == 2) {
							if (metrics.get(j).getUnit().equalsIgnoreCase("times")) {
								ok = true;
							}
						}
						if (!ok) {
							continue;
						}
					}
					// A parent node is created lazily with the first metric that passes, so a
					// resource with no passing metric does not appear at all.
					if (treeNode == null) {
						treeNode = new HashMap<String, Object>();
						treeNode.put("id", name);
						treeNode.put("mid", name);
						treeNode.put("resourceName", true);
						treeNode.put("name", getTitle(name, name, true));
						treeNode.put("open", false);
						// check is tested by substring containment. An id that is part of a longer
						// id in the check string is therefore marked as checked as well.
						treeNode.put("checked", check.contains(name));
						jo.add(treeNode);
					}
					Map<String, Object> met = new HashMap<String, Object>();
					// Node ids are fresh UUIDs so that tree ids stay unique; the metric id itself
					// travels in mid.
					met.put("id", UUIDGener.getUUID());
					met.put("name", getTitle(metrics.get(j).getName(), metrics.get(j).getId(), false));
					met.put("mid", metrics.get(j).getId());
					met.put("pid", name);
					if (check.contains(metrics.get(j).getId())) {
						met.put("checked", true);
						treeNode.put("open", true);
					}
					jo.add(met);
				}
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The list of maps goes through a JSON string and back so that the template receives a
		// fastjson JSONArray.
		macroLibraries.put("data", JSONArray.parseArray(JSON.toJSONString(jo)));
		macroLibraries.put("sid", getSIDFlag());
		return merge("console.sla.metrictree.htm", macroLibraries);
	}

	/**
	 * filter must not be null. Once it is upper-cased it is matched without regard to case against
	 * the app id, app name and cache name, and an empty filter keeps every cache. Only active apps
	 * are scanned, and only their CachePluginProfile entries count. Rows are sorted by entry
	 * count, largest first.
	 */
	public String getCacheData(String filter) {
		filter = filter.toUpperCase();
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray caches = new JSONArray();
		List<AppContext> list = AppsAPIManager.getInstance().getInstalledApps();
		SizeOf sizeof = SizeOf.newInstance();
		for (AppContext app : list) {
			if (AppsAPIManager.getInstance().isActive(app)) {
				List<AWSPluginProfile> pluginProfile = AppEventBus.getInstance().handlePluginEvent(app);
				if (pluginProfile != null) {
					for (AWSPluginProfile p : pluginProfile) {
						if (p instanceof CachePluginProfile) {
							CachePluginProfile cp = (CachePluginProfile) p;
							if (UtilString.isEmpty(filter) || app.getId().toUpperCase().contains(filter) || app.getName().toUpperCase().contains(filter) || cp.getName().toUpperCase().contains(filter)) {
								JSONObject jo = new JSONObject();
								jo.put("inst", AWSServerConf.getInstanceName());
								jo.put("app", app.getName());
								jo.put("cache", cp.getName());
								Cache<?, ?> c = CacheManager.getCache(cp.getName());
								// A cache name that CacheManager does not know still produces a
								// row, with size and sizeof set to -1 and lastUpdate left blank.
								jo.put("size", c == null ? -1 : c.size());
								// deepSizeOf gives bytes, and dividing twice by 1024 gives MB to
								// one decimal. For example 3,145,728 bytes shows as 3.0.
								jo.put("sizeof", c == null ? -1 : UtilNumber.fixPoint((sizeof.deepSizeOf(c) + 0.0) / 1024 / 1024, 1));
								long ut = c == null ? -1 : c.getUpdateTime();
								jo.put("lastUpdate", ut == -1 ? "" : UtilDate.datetimeFormat(new Date(ut)));
								List<String> traceLines = new ArrayList<String>();
								List<String> opsTrace = c == null ? new ArrayList<String>() : c.getOpsTrace().get();
								for (String s : opsTrace) {
									// Each trace entry is split on "|" into three fields: a time,
									// an operation and a key. The operation "add" gets one label
									// and any other operation gets the second label. The list is
									// then reversed, so the last entry recorded is shown first.
									String[] fields = s.split("\\|");
									traceLines.add(fields[0] + ", " + (fields[1].equals("add") ? "更新" : "删除") + ": " + fields[2]);
								}
								Collections.reverse(traceLines);
								String s = ("<button type=\"button\" class=\"button green\" " + Html.toHtmlJSEvent("onclick", "openStactTraceInfo", new Object[] { traceLines }) + " border='0'>详细</button>");
								jo.put("lastOps", s);
								caches.add(jo);
							}
						}
					}
				}
			}
		}
		List<JSONObject> tlist = new ArrayList<JSONObject>();
		for (Object o : caches) {
			tlist.add((JSONObject) o);
		}
		Collections.sort(tlist, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				return o2.getIntValue("size") - o1.getIntValue("size");
			}
		});
		ro.setData(tlist);
		return ro.toString();
	}

	/**
	 * The trailing dot stops a short resource name from matching a longer one that merely starts
	 * with it. For example "MVC" does not match "MVCFramework.cmd".
	 */
	private boolean isResourceExistAlarm(String res) {
		for (SLAAlarm alarm : AWSSLAConf.getAlarms()) {
			if (alarm.getWhen().startsWith(res + ".")) {
				return true;
			}
		}
		return false;
	}

	private boolean isMetricAlarm(String metric) {
		for (SLAAlarm alarm : AWSSLAConf.getAlarms()) {
			if (alarm.getWhen().equals(metric)) {
				return true;
			}
		}
		return false;
	}

	private String getNav2Infrastructure() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("clusterNodes", getNodeSelect());
		macroLibraries.put("sid", getSIDFlag());
		setClusterNodes(macroLibraries);
		// When OSNow.supportOS() is false, the OS-specific block of the template is hidden through
		// an inline style.
		macroLibraries.put("style", OSNow.supportOS() ? "" : "display:none;");
		return merge("console.sla.infrastructure.htm", macroLibraries);
	}

	/**
	 * The HashSet removes the local instance if it also appears among the nodes. The JSON order is
	 * the set's iteration order, not a sorted order.
	 */
	private void setClusterNodes(Map<String, Object> macroLibraries) {
		Set<String> instIds = new HashSet<String>();
		instIds.add(AWSServerConf.getInstanceName());
		List<String> list = getServerNodes();
		for (String serverNode : list) {
			instIds.add(serverNode);
		}
		macroLibraries.put("cluster_nodes", JSONArray.parseArray(JSON.toJSONString(instIds)));
	}

	private String getNav2Realtime() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		JSONArray jo = new JSONArray();
		List<ResourceMetric> metrics = SDK.getSLAAPI().getMetrics();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < metrics.size(); i++) {
			if (!names.contains(metrics.get(i).getResourceName())) {
				names.add(metrics.get(i).getResourceName());
			}
		}
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			JSONObject treeNode = new JSONObject();
			treeNode.put("id", name);
			treeNode.put("name", name);
			treeNode.put("open", true);
			jo.add(treeNode);
			for (int j = 0; j < metrics.size(); j++) {
				if (metrics.get(j).getResourceName().equals(name)) {
					JSONObject met = new JSONObject();
					met.put("id", metrics.get(j).getId());
					met.put("name", metrics.get(j).getName());
					met.put("pid", name);
					met.put("checked", false);
					jo.add(met);
				}
			}
		}
		macroLibraries.put("clusterNodes", getNodeSelect());
		macroLibraries.put("metric_tree_data", jo);
		macroLibraries.put("sid", getSIDFlag());
		return merge("console.sla.htm", macroLibraries);
	}

	private String getNodeSelect() {
		return getNodeSelect(false);
	}

	/**
	 * Outside cluster mode this returns an empty string, so pages show no instance selector. With
	 * selectpls the first option is an empty-valued placeholder and the local instance is not
	 * preselected.
	 */
	private String getNodeSelect(boolean selectpls) {
		StringBuilder sb = new StringBuilder();
		if (AWSServerConf.isClusterService()) {
			sb.append("<select id='SEL-InstId' onchange=\"changeCluster(this);return false;\" class='sla-select'>");
			if (!selectpls) {
				sb.append("<option value='" + AWSServerConf.getInstanceName() + "' SELECTED>" + AWSServerConf.getInstanceName() + "</option>");
			} else {
				sb.append("<option value=''>请选择</option>");
				sb.append("<option value='" + AWSServerConf.getInstanceName() + "'>" + AWSServerConf.getInstanceName() + "</option>");
			}
			List<String> nodes = getServerNodes();
			if (nodes != null) {
				for (String sn : nodes) {
					sb.append("<option value='" + sn + "'>" + sn + "</option>");
				}
			}
			sb.append("</select>");
		}
		return sb.toString();
	}

	/**
	 * params "1", "2" or "3" read the distinct VTIME keys of the minute, hour or day table. Any
	 * other value gives an empty option list. The keys are sorted newest first by their numeric
	 * value and labelled with ftTime.
	 */
	private void setFreList(ResponseObject ro, String params) {
		List<RowMap> list = null;
		if ("1".equals(params)) {
			list = DBSql.getMaps("select distinct VTIME from " + new SLACollectionDataMDao().entityName());
		} else if ("2".equals(params)) {
			list = DBSql.getMaps("select distinct VTIME from " + new SLACollectionDataHDao().entityName());
		} else if ("3".equals(params)) {
			list = DBSql.getMaps("select distinct VTIME from " + new SLACollectionDataDDao().entityName());
		}
		List<String> t = new ArrayList<String>();
		if (list != null) {
			for (RowMap r : list) {
				t.add(r.getString("VTIME"));
			}
		}
		Collections.sort(t, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return (int) (Long.parseLong(o2) - Long.parseLong(o1));
			}
		});
		StringBuilder sb = new StringBuilder();
		for (String s : t) {
			sb.append("<option value=\"" + s + "\">" + ftTime(s) + "</option>");
		}
		ro.put("ops", sb.toString());
	}

	/**
	 * type is "alarm_evt_" followed by a level, or by "group:level". The level "all" returns the
	 * five newest events of this instance, filtered to METRICID starting with the group when one
	 * is given, with no time limit. Any other level is limited to the past seven days.
	 */
	private String getAlarmEvts(String type) {
		String t = type.substring("alarm_evt_".length());
		String level = t;
		String metricGroup = null;
		if (t.indexOf(':') != -1) {
			metricGroup = t.split(":")[0];
			level = t.split(":")[1];
		}
		String inst = AWSServerConf.getInstanceName();
		SLAAlarmEventDao dao = new SLAAlarmEventDao();
		List<com.evvalio.bpms.commons.log.sla.model.SLAAlarmEvent> evts = new ArrayList<SLAAlarmEvent>();
		String LV = "";
		if ("all".equals(level)) {
			if (metricGroup != null) {
				// The Oracle and non-Oracle queries differ only in the order of their conditions,
				// and the bound arguments are reordered to match.
				if (AWSServerConf.isOracle()) {
					evts = dao.query("METRICID like ? AND INSTNAME=?", metricGroup + "%", inst).orderBy("EVENTTIME").desc().list(0, 5);
				} else {
					evts = dao.query("INSTNAME=? AND METRICID like ?", inst, metricGroup + "%").orderBy("EVENTTIME").desc().list(0, 5);
				}
			} else {
				evts = dao.query("INSTNAME=?", inst).orderBy("EVENTTIME").desc().list(0, 5);
			}
		} else {
			// The level number comes from searching the whole type string, group included:
			// "notify" gives 0, "warn" gives 1, and anything else gives 2.
			int lv = 2;
			LV = "错误";
			if (type.indexOf("notify") != -1) {
				lv = 0;
				LV = "通知";
			} else if (type.indexOf("warn") != -1) {
				lv = 1;
				LV = "警告";
			}
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.WEEK_OF_MONTH, -1);
			if (metricGroup != null) {
				if (AWSServerConf.isOracle()) {
					evts = dao.query("METRICID like ? AND ALARMLEVEL=? AND INSTNAME=? AND EVENTTIME>?", metricGroup + "%", lv, inst, calendar.getTime()).orderBy("EVENTTIME").desc().list(0, 5);
				} else {
					evts = dao.query("INSTNAME=? AND ALARMLEVEL=? AND METRICID like ? AND EVENTTIME>?", inst, lv, metricGroup + "%", calendar.getTime()).orderBy("EVENTTIME").desc().list(0, 5);
				}
			} else {
				evts = dao.query("INSTNAME=? AND ALARMLEVEL=? AND EVENTTIME>?", inst, lv, calendar.getTime()).orderBy("EVENTTIME").desc().list(0, 5);
			}
		}
		Map<Integer, String> styles = new HashMap<Integer, String>();
		styles.put(2, "evt-type-err");
		styles.put(0, "evt-type-info");
		styles.put(1, "evt-type-warn");
		StringBuilder sb = new StringBuilder();
		if (!UtilString.isEmpty(evts)) {
			for (SLAAlarmEvent evt : evts) {
				sb.append("<tr onclick='openDetail(\"" + evt.getId() + "\",this);return false;'>");
				String levelName = "通知";
				if (evt.getAlarmLevel() == 2) {
					levelName = "错误";
				} else if (evt.getAlarmLevel() == 1) {
					levelName = "警告";
				}
				sb.append("<td class=\"evt-col-info\"><span class=\"evt-type " + styles.get(evt.getAlarmLevel()) + "\">" + levelName + "</span><span" + (evt.isRead() ? "" : " class='noreadStyle'") + ">" + getI18N(evt.getAlarmName(), I18N_ALARM) + "</span></td>");
				sb.append("<td class= \"evt-col-date font-style\" align=\"right\">" + UtilDate.datetimeFormat(evt.getEventTime()) + "</td>");
				sb.append("</tr>");
			}
		} else {
			sb.append("<tr>");
			sb.append("<td class=\"evt-col-info\">近一周没有" + LV + "告警</td>");
			sb.append("</tr>");
		}
		return sb.toString();
	}

	public static void main(String[] args) throws ParseException {
		new SimpleDateFormat("yyyyMMddHHmm");
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.add(Calendar.DATE, -365);
		System.out.println(UtilDate.dateFormat(c.getTime()));
	}

	/**
	 * raw entries become mm:ss labels and values in the map's iteration order. When there are
	 * fewer than 12 entries, blank values are put in front, stepping back intevel seconds from
	 * now. For example 9 entries get 3 blanks. With xaxis set, the axis comes from
	 * getTimexAxis(12, 5) rather than from the raw timestamps.
	 */
	private void setMVCValue(ResponseObject ro, Map<Long, Long> raw, int intevel, boolean xaxis) {
		List<String> x = new ArrayList<String>();
		List<Object> y = new ArrayList<Object>();
		String format = "mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date first = null;
		for (Entry<Long, Long> e : raw.entrySet()) {
			if (first == null) {
				first = new Date(e.getKey());
			}
			x.add(sdf.format(new Date(e.getKey())));
			y.add(e.getValue());
		}
		int nowSize = x.size();
		if (nowSize < 12) {
			Calendar c = Calendar.getInstance();
			for (int i = 0; i < 12 - nowSize; i++) {
				c.add(Calendar.SECOND, -intevel);
				x.add(0, sdf.format(c.getTime()));
				y.add(0, "");
			}
		}
		if (xaxis) {
			ro.put("xAxis", getTimexAxis(12, 5));
			ro.put("seria", y);
		} else {
			ro.setData(y);
		}
	}
	
	/**
	 * One series is added per WEB_CMDS id, and every series is aligned to the same slot list ts.
	 * Series, xAxis and legend therefore share one index order.
	 */
	private void getMVCData(ResponseObject ro, String type) {
		JSONArray seria = new JSONArray();
		List<String> ts = getSLATimeList(type);
		for (String metricId : WEB_CMDS) {
			List value = queryMetric(ts, metricId, type);
			seria.add(value);
		}
		ro.put("seria", seria);
		ro.put("xAxis", ftTime(ts));
		ro.put("legend", getLegend(WEB_CMDS));
	}
	
	private List<String> getLegend(String[] metrics) {
		List<String> list = new ArrayList<>();
		for (String metric : metrics) {
			list.add(getI18N(metric, I18N_METRIC));
		}
		return list;
	}

	/**
	 * Stored rows are keyed by VTIME, and the value is unit-converted by getUnitValue. Walking the
	 * slot list then gives exactly one entry per slot, with "" for a slot that has no row. When
	 * two rows share a VTIME, the later one wins.
	 */
	private static List<Object> queryMetric(List<String> slaTime, String metricId, String type) {
		List list = queryMetric(metricId, type);
		ResourceMetric metric = SDK.getSLAAPI().getMetric(metricId);
		Map<String, Object> value = new HashMap<>();
		if (list != null) {
			for (Object obj : list) {
				SLACollectionData sLACollectionDataOfMinute = (SLACollectionData) obj;
				value.put(sLACollectionDataOfMinute.getvTime(), getUnitValue(sLACollectionDataOfMinute, metric));
			}
		}
		List<Object> r = new ArrayList<>();
		Object o = null;
		for (String s : slaTime) {
			o = value.get(s);
			r.add(o == null ? "" : o);
		}
		return r;
	}

	/**
	 * The history is always read for the local instance. A type ending in a letter other than m, h
	 * or d returns null, which callers treat as having no rows.
	 */
	private static List queryMetric(String metricId, String type) {
		List list = null;
		String inst = AWSServerConf.getInstanceName();
		if (type.endsWith("m")) {
			list = SDK.getSLAAPI().queryMinuteDataByMetricId(inst, metricId);
		} else if (type.endsWith("h")) {
			list = SDK.getSLAAPI().queryHourDataByMetricId(inst, metricId);
		} else if (type.endsWith("d")) {
			list = SDK.getSLAAPI().queryDayDataByMetricId(inst, metricId);
		}
		return list;
	}

	/**
	 * A "times" metric yields one series of counts. Any other metric, including one unknown to the
	 * SLA API, yields three series: max, avg, min. Values are rounded to one decimal and missing
	 * slots are "". Callers add each array element as its own series.
	 */
	private static Object[] queryMetricValus(List<String> slaTime, String metricId, String type) {
		List list = queryMetric(metricId, type);
		Map<String, SLACollectionData> value = new HashMap<>();
		if (list != null) {
			for (Object obj : list) {
				SLACollectionData sLACollectionDataOfMinute = (SLACollectionData) obj;
				value.put(sLACollectionDataOfMinute.getvTime(), sLACollectionDataOfMinute);
			}
		}
		ResourceMetric metric = SDK.getSLAAPI().getMetric(metricId);
		if (metric != null && metric.getUnit().equals("times")) {
			List<Object> c = new ArrayList<>();
			SLACollectionData o = null;
			for (String s : slaTime) {
				o = value.get(s);
				c.add(o == null ? "" : UtilNumber.fixPoint(o.getvCount(), 1));
			}
			return new Object[] { c };
		} else {
			List<Object> max = new ArrayList<>();
			List<Object> avg = new ArrayList<>();
			List<Object> min = new ArrayList<>();
			SLACollectionData o = null;
			for (String s : slaTime) {
				o = value.get(s);
				max.add(o == null ? "" : UtilNumber.fixPoint(o.getvMax(), 1));
				avg.add(o == null ? "" : UtilNumber.fixPoint(o.getvAvg(), 1));
				min.add(o == null ? "" : UtilNumber.fixPoint(o.getvMin(), 1));
			}
			return new Object[] { max, avg, min };
		}
	}

	/**
	 * startKey is the current slot key for the chosen granularity, and sf parses it. Stepping back
	 * objC times and prepending each key gives objC + 1 keys, oldest first and ending at startKey.
	 * m steps 288 times by 5 minutes (one day), h steps 360 hours (15 days), and d steps 365 days.
	 * type must end in m, h or d, or sf stays null and parsing throws.
	 */
	private static List<String> getSLATimeList(String type) {
		String startKey = null;
		SimpleDateFormat sf = null;
		List<String> s = null;
		{
			int objC = 0;
			if (type.endsWith("m")) {
				startKey = CollectionUtil.getMinuteDataZone(System.currentTimeMillis());
				sf = new SimpleDateFormat("yyyyMMddHHmm");
				objC = 24 * 12;
			} else if (type.endsWith("h")) {
				startKey = CollectionUtil.getHourDataZone(System.currentTimeMillis());
				sf = new SimpleDateFormat("yyyyMMddHH");
				objC = 24 * 15;
			} else if (type.endsWith("d")) {
				startKey = CollectionUtil.getDayDataZone(System.currentTimeMillis());
				sf = new SimpleDateFormat("yyyyMMdd");
				objC = 365;
			}
			s = new ArrayList<String>(objC);
			s.add(startKey);
			Date d = null;
			try {
				d = sf.parse(startKey);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			for (int i = 0; i < objC; i++) {
				if (type.endsWith("m")) {
					c.add(Calendar.MINUTE, -5);
				} else if (type.endsWith("h")) {
					c.add(Calendar.HOUR_OF_DAY, -1);
				} else if (type.endsWith("d")) {
					c.add(Calendar.DATE, -1);
				}
				// A stored row is matched only when its VTIME string equals one of these formatted
				// keys, so the patterns here must match how VTIME is written.
				s.add(0, sf.format(c.getTime()));
			}
		}
		return s;
	}
	
	private void getThroughputData(ResponseObject ro, String type) {
		String[] metrics = { "MVCFramework.cmd" };
		JSONArray seria = new JSONArray();
		List<String> ts = getSLATimeList(type);
		for (String metricId : metrics) {
			List value = queryMetric(ts, metricId, type);
			seria.add(value);
		}
		ro.put("seria", seria);
		ro.put("xAxis", ftTime(ts));
		ro.put("legend", getLegend(metrics));
	}
	
	private void getDataOfDB(ResponseObject ro, String id, String type) {
		JSONArray seria = new JSONArray();
		String metricId = "LocalDatabase."+id;
		List<String> ts = getSLATimeList(type);
		Object[] list = queryMetricValus(ts, metricId, type);
		for (Object o : list) {
			seria.add(o);
		}
		ro.put("seria", seria);
		ro.put("xAxis", ftTime(ts));
	}
	
	private void getSlaData(ResponseObject ro, String metricId, String type) {
		JSONArray seria = new JSONArray();
		List<String> ts = getSLATimeList(type);
		Object[] list = queryMetricValus(ts, metricId, type);
		for (Object o : list) {
			seria.add(o);
		}
		ro.put("seria", seria);
		ro.put("xAxis", ftTime(ts));
	}
	
	/**
	 * Two series, for active users and active sessions, share one slot axis; the metric id strings
	 * are used exactly as spelled.
	 */
	private void getOnlineData(ResponseObject ro, String type) {
		//MVCFramework.activeSesssion MVCFramework.activeUsers
		String[] metrics = { "MVCFramework.activeUsers", "MVCFramework.activeSesssion" };
		JSONArray seria = new JSONArray();
		List<String> ts = getSLATimeList(type);
		for (String metricId : metrics) {
			List<Object> list = queryMetric(ts, metricId, type);
			seria.add(list);
		}
		ro.put("seria", seria);
		ro.put("xAxis", ftTime(ts));
		ro.put("legend", getLegend(metrics));
	}

	/**
	 * Four series in a fixed order: physical maximum, physical free, JVM maximum, JVM free. No
	 * legend is sent.
	 */
	private void getMemData(ResponseObject ro, String type) {
		String[] metrics = { "Infrastructure.maxPhysicalMemory", "Infrastructure.freePhysicalMemory", "Infrastructure.maxJVMMemory", "Infrastructure.freeJVMMemory" };
		JSONArray seria = new JSONArray();
		List<String> ts = getSLATimeList(type);
		for (String metricId : metrics) {
			List<Object> list = queryMetric(ts, metricId, type);
			seria.add(list);
		}
		ro.put("seria", seria);
		ro.put("xAxis", ftTime(ts));
	}
	
	/**
	 * Unlike the other history loaders, seria here is the single value list itself, not an array
	 * of series.
	 */
	private void getCpuData(ResponseObject ro, String type) {
		String metricId = "Infrastructure.cpu";
		List<String> ts = getSLATimeList(type);
		List<Object> seria = queryMetric(ts, metricId, type);
		ro.put("seria", seria);
		ro.put("xAxis", ftTime(ts));
	}
	

	/**
	 * Each sample is multiplied by 100 and kept to one decimal; 0.257 becomes 25.7. A null slot
	 * becomes "-", and short lists are left-padded to length.
	 */
	private static Object getCPUValues(MetricData[] metricDatas, int length) {
		List<Object> list = new ArrayList<>();
		if (metricDatas != null) {
			for (MetricData metricData : metricDatas) {
				if (metricData != null) {
					list.add(UtilNumber.fixPoint(metricData.getValue() * 100, 1));
				} else {
					list.add("-");
				}
			}
		}
		pad(list, length);
		return list;
	}

	private static Object getMemValues(MetricData[] metricDatas, int length) {
		List<Object> list = new ArrayList<>();
		if (metricDatas != null) {
			for (MetricData metricData : metricDatas) {
				if (metricData != null) {
					list.add(UtilNumber.fixPoint(metricData.getValue(), 2));
				} else {
					list.add("-");
				}
			}
		}
		pad(list, length);
		return list;
	}

	/**
	 * Padding goes at the front, so real samples stay at the right, newest end of the chart. Lists
	 * that are already long enough are left unchanged.
	 */
	private static void pad(List<Object> list, int length) {
		int len = list.size();
		if (len < length) {
			for (int i = 1; i <= length - len; i++) {
				list.add(0, "-");
			}
			return;
		}
	}

	/**
	 * Labels come only from non-null samples. When fewer than length exist, extra labels are put
	 * in front at the latest sample's time (or now) minus i × interval seconds. For example, 10
	 * samples at interval 5 gain labels 10 s and 5 s before that time, in that order.
	 */
	private static String[] getTimexAxis(MetricData[] metricDatas, int length, int interval) {
		String format = "mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		List<String> axis = new ArrayList<>();
		if (metricDatas != null) {
			for (MetricData metricData : metricDatas) {
				if (metricData != null) {
					axis.add(sdf.format(new Date(metricData.getCollectionTime())));
				}
			}
		}
		int nowAxisLength = axis.size();
		if (nowAxisLength < length) {
			Long metricLastTime = null;
			if (metricDatas != null) {
				for (int i = metricDatas.length; i > 0; i--) {
					if (metricDatas[i - 1] != null) {
						metricLastTime = metricDatas[i - 1].getCollectionTime();
						break;
					}
				}
			}
			long start = metricLastTime != null ? metricLastTime : System.currentTimeMillis();
			for (int i = 1; i <= length - nowAxisLength; i++) {
				axis.add(0, sdf.format(new Date(start - i * interval * 1000)));
			}
		}
		return axis.toArray(new String[0]);
	}

	/**
	 * The list starts empty, so this always returns exactly length labels. With (12, 5) they run
	 * from 60 s before now to 5 s before now, oldest first.
	 */
	private static String[] getTimexAxis(int length, int interval) {
		String format = "mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		List<String> axis = new ArrayList<>();
		int nowAxisLength = axis.size();
		if (nowAxisLength < length) {
			Long metricLastTime = null;
			long start = metricLastTime != null ? metricLastTime : System.currentTimeMillis();
			for (int i = 1; i <= length - nowAxisLength; i++) {
				axis.add(0, sdf.format(new Date(start - i * interval * 1000)));
			}
		}
		return axis.toArray(new String[0]);
	}

	private static MetricData[] getMetricData(String metricName, boolean sec) {
		return MetricWebCollection.getData(metricName, sec);
	}

	/**
	 * 修改告警
	 * @param data
	 * @param op
	 * @return
	 * @throws DocumentException
	 * @throws IOException
	 */
	public String confAlarm(String data, String op) throws DocumentException, IOException {
		ResponseObject ro = ResponseObject.newOkResponse("操作成功");
		if ("SwitchSla".equals(op)) {
			boolean stat = Boolean.parseBoolean(data);
			AWSSLAConf.setSLAService(stat);
		} else if ("SwitchAlarm".equals(op)) {
			JSONObject jo = JSONArray.parseObject(data);
			String name = UtilJson.optString(jo, "name");
			boolean stat = jo.getBooleanValue("stat");
			AWSSLAConf.setAlarmService(name, stat);
		} else {
			JSONObject jo = JSONArray.parseObject(data);
			String name = UtilJson.optString(jo, "name");
			String when = UtilJson.optString(jo, "metric");
			String happen = UtilJson.optString(jo, "happen");
			String continuous = UtilJson.optString(jo, "continuous");
			String scope = UtilJson.optString(jo, "scope");
			String condition = UtilJson.optString(jo, "condition");
			String value = UtilJson.optString(jo, "value");
			String level = UtilJson.optString(jo, "level");
			String service = UtilJson.optString(jo, "stat");
			if ("delete".equals(op)) {
				AWSSLAConf.removeAlerm(name);
			} else if ("save".equals(op)) {
				AWSSLAConf.addOrUpdateAlarmXML(false, name, level, when, condition, continuous, value, happen, scope, service);
			} else if ("add".equals(op)) {
				// add requires a name and a value. It refuses a name that is already taken, or a
				// rule equal to an existing one in value, metric, condition, happen, continuous
				// and scope; level and on/off state are not compared. continuous must be numeric
				// when any alarm already exists, or parseInt throws.
				if (UtilString.isEmpty(name)) {
					ro.warn("请填写：告警名称");
					return ro.toString();
				}
				if (UtilString.isEmpty(value)) {
					ro.warn("请填写：告警值");
					return ro.toString();
				}
				List<SLAAlarm> alarms = AWSSLAConf.getAlarms();
				for (SLAAlarm alarm : alarms) {
					if (alarm.getName().equals(name)) {
						ro.warn("告警名称已存在，请重设");
						return ro.toString();
					}
					if (alarm.getValue().equals(value) && alarm.getWhen().equals(when) && alarm.getCondition().equals(condition) && alarm.getHappen().equals(happen) && alarm.getContinuous() == Integer.parseInt(continuous) && alarm.getScope().equals(scope)) {
						ro.warn("告警指标已存在，请重设");
						return ro.toString();
					}
				}
				AWSSLAConf.addOrUpdateAlarmXML(true, name, level, when, condition, continuous, value, happen, scope, service);
			}
		}
		return ro.toString();
	}

	/**
	 * Formats a thread as "[group][id] name", the cell text used by both thread tables.
	 */
	private String getThread(String g, long id, String name) {
		return "[" + g + "][" + id + "] " + name;
	}

	/**
	 * Replaces the five HTML-special characters with entities, and returns null for null. In the
	 * tables below it is applied only to top-N titles.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Returns table rows as HTML for the given monitor type. In a cluster, each row number is
	 * prefixed with the instance name so that rows from several nodes can be told apart. A type
	 * with no other branch is read as a database track list.
	 */
	private String getRuntimeMonitor(String monitorType) {
		StringBuilder sb = new StringBuilder();
		int index = 0;
		String token = SDK.getPlatformAPI().isCluster() ? "<font>" + AWSServerConf.getInstanceName() + "</font>." : "";
		if (TRACK_THREAD_TOPN.equals(monitorType)) {
			List<ThreadTopModel> list = ThreadMonit.getTopN();
			StringBuilder html = new StringBuilder();
			int t = SLAUtil.getMonitThreshold();
			Exchange ex = null;
			for (ThreadTopModel model : list) {
				// Optime is in milliseconds, and integer division gives whole seconds: 1999 ms
				// counts as 1. Entries below the SLAUtil threshold are skipped and take no row
				// number.
				long op = model.getOptime() / 1000;
				if (op < t) {
					continue;
				}
				index++;
				html.append("<tr>");
				html.append("<td>" + token + index + "</td>");
				String title = model.getTitle();
				// Type 1 takes an Exchange from info[0] and shows its parameters without clientIp
				// and serverName, plus User-Agent and SID when present. Type 2 shows the whole
				// info array. Type 3 shows every info element except the first.
				if (model.getType() == 1) {
					ex = (Exchange) model.getInfo()[0];
					if (ex != null) {
						JSONObject json = new JSONObject();
						if (!UtilString.isEmpty(ex.getParameters())) {
							json.putAll(ex.getParameters());
							// 去掉无用显示的参数
							json.remove("clientIp");
							json.remove("serverName");
						}
						if (ex.getHeader() != null && !UtilString.isEmpty(ex.getHeader().get("User-Agent"))) {
							json.put("User-Agent", ex.getHeader().get("User-Agent"));
						}
						if (!UtilString.isEmpty(ex.getSid())) {
							json.put("SID", ex.getSid());
						}
						title = model.getTitle() + " -> " + json;
					}
				} else if (model.getType() == 2) {
					title = "JOB -> " + JSONObject.toJSONString(model.getInfo());
				} else if (model.getType() == 3) {
					Object[] ar = model.getInfo();
					Object[] rest = new Object[ar.length - 1];
					System.arraycopy(ar, 1, rest, 0, ar.length - 1);
					title = "SR -> " + JSONObject.toJSONString(rest);
				}
				html.append("<td class=\"thread-col\">" + escapeHtml(title) + "</td>");

				html.append("<td><button type=\"button\" class=\"button green\"    border='0'>" + op + "</button></td>");
				html.append("</tr>");
			}
			sb.append(html);
		} else if (TRACK_THREAD.equals(monitorType)) {
			List<ThreadTrackModel> list = (List<ThreadTrackModel>) SLAUtil.getTrack(monitorType);
			StringBuilder html = new StringBuilder();
			for (ThreadTrackModel threadTrackModel : list) {
				// The thread that is rendering this page is left out of the table.
				if (threadTrackModel.getId() == Thread.currentThread().getId()) {
					continue;
				}
				index++;
				html.append("<tr>");
				html.append("<td>" + token + index + "</td>");
				html.append("<td class=\"thread-col\">" + getThread(threadTrackModel.getThreadGroup(), threadTrackModel.getId(), threadTrackModel.getName()) + "</td>");
				long op = threadTrackModel.getOptime() / 1000;
				List<String> stackLines = threadTrackModel.getStackTraceElements();
				// The heading line is inserted at index 0 of the list returned by the model before
				// the list becomes the argument of the client's stack popup.
				stackLines.add(0, "调用该线程的代码栈层次：");
				html.append("<td><button type=\"button\" class=\"button green\" " + Html.toHtmlJSEvent("onclick", "openStactTraceInfo", new Object[] { stackLines }) + "   border='0'>" + op + "</button></td>");
				html.append("<td>" + threadTrackModel.getState().name() + "</td>");

				html.append("</tr>");
			}
			sb.append(html);
		} else if (TRACK_THREAD_ALL.equals(monitorType)) {
			Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
			List<Entry<Thread, StackTraceElement[]>> list = new ArrayList(all.entrySet());
			// Threads are sorted by Thread.State declaration order and then by name, so threads in
			// the same state stay together.
			Collections.sort(list, new Comparator<Entry<Thread, StackTraceElement[]>>() {
				@Override
				public int compare(Entry<Thread, StackTraceElement[]> o1, Entry<Thread, StackTraceElement[]> o2) {
					int t = o1.getKey().getState().compareTo(o2.getKey().getState());
					if (t != 0) {
						return t;
					}
					return o1.getKey().getName().compareTo(o2.getKey().getName());
				}
			});
			StringBuilder html = new StringBuilder();
			for (Entry<Thread, StackTraceElement[]> threadTrackModel : list) {
				if (threadTrackModel.getKey().getId() == Thread.currentThread().getId()) {
					continue;
				}
				index++;
				Thread t = threadTrackModel.getKey();
				String bgcolor = "#eeeeee";
				if (t.getState().name().equals("RUNNABLE")) {
					bgcolor = "#66B3FF";
				}
				if (t.getState().name().equals("BLOCKED")) {
					bgcolor = "yellow";
				}
				html.append("<tr>");
				html.append("<td>" + token + index + "</td>");
				html.append("<td class=\"thread-col\">" + getThread(t.getThreadGroup().getName(), t.getId(), t.getName()) + "</td>");
				// A terminated thread gets an empty cell instead of a stack button.
				if (t.getState() == Thread.State.TERMINATED) {
					html.append("<td></td>");
				} else {
					List<String> stackLines = ThreadStackTraceInfo.getStackArray(all, t);
					stackLines.add(0, "调用该线程的代码栈层次：");
					html.append("<td><button type=\"button\" class=\"button green\" " + Html.toHtmlJSEvent("onclick", "openStactTraceInfo", new Object[] { stackLines }) + " border='0'>栈</button></td>");
				}
				html.append("<td>" + t.getState().name() + "</td>");
				html.append("</tr>");
			}
			sb.append(html);
		} else if (monitorType.startsWith(TRACK_PROCESS)) {
			OSPerformanceinfoInterface osPerformance = OSNow.getPerformance();
			OSProcessPerformance[] array = osPerformance.getOSPerformance().getOSProcessUseageSortCPU();
			// The type "process_order_mem" switches from the CPU-sorted list to the memory-sorted
			// list. Plain "process" keeps the CPU order.
			if (monitorType.endsWith("_order_mem")) {
				array = osPerformance.getOSPerformance().getOSProcessUseageSortMemory();
			}
			if (array != null) {
				for (int i = 0; i < array.length; i++) {
					index++;
					OSProcessPerformance process = array[i];
					sb.append("<tr>");
					sb.append("<td>" + token + index + "</td>");
					sb.append("<td class='thread-col'>" + process.getProcessName() + "</td>");
					sb.append("<td>" + process.getProcessCPUUsage() + "</td>");
					if (OSNow.getSystemOsType() == OsType.WINDOWS) {
						// On Windows, memory is shown as a percentage of total physical memory:
						// 204800 / 1024 = 200, and 200 / 1600 × 100 = 12.5. Processor time is
						// divided by 1,000,000 with no decimals. Linux shows both raw, and on
						// other systems both cells are left out.
						double musage = (process.getProcessMemoryUsage() / 1024.0) / osPerformance.getOSPerformance().getOSTotalPhysicalMemory() * 100;
						sb.append("<td>" + UtilNumber.fixPoint(musage, 2) + "</td>");
						sb.append("<td>" + UtilNumber.div(process.getPercentProcessorTime(), "1000000", 0) + "</td>");
					} else if (OSNow.getSystemOsType() == OsType.LINUX) {
						sb.append("<td>" + process.getProcessMemoryUsage() + "</td>");
						sb.append("<td>" + process.getPercentProcessorTime() + "</td>");
					}
					sb.append("<td>" + process.getProcessId() + "</td>");
					sb.append("</tr>");
				}
			}
		} else {
			List<DBTrackModel> dbTrackModels = (List<DBTrackModel>) SLAUtil.getTrack(monitorType);
			for (DBTrackModel dbTrackModel : dbTrackModels) {
				index++;
				sb.append("<tr>");
				sb.append("<td>" + token + index + "</td>");
				sb.append("<td>" + dbTrackModel.getName() + "</td>");
				// The stack is split on the literal line separator, and the heading is added only
				// when there are more than two lines. The button shows optime unconverted.
				String[] str = dbTrackModel.getStack().split(Pattern.quote(ThreadStackTraceInfo.lineSeparator));
				List<String> stackLines = new ArrayList<>(Arrays.asList(str));
				if (str != null && str.length > 2) {
					stackLines.add(0, "调用该线程的代码栈层次：");
				}
				sb.append("<td><button type='button' class='button green' " + Html.toHtmlJSEvent("onclick", "openStactTraceInfo", new Object[] { stackLines }) + ">" + dbTrackModel.getOptime() + "</button></td>");
				sb.append("</tr>");
			}
		}
		return sb.toString();
	}

	/**
	 * params holds fre (1 minute, 2 hour, 3 day), vtype (1 or absent for avg, 2 for max, 3 for
	 * min) and vtime. One column is read for every instance and metric at that slot, and the rows
	 * are grouped by instance. An unknown fre reads nothing but still sends the y-axis names.
	 */
	private void setMetricDiagnosis(ResponseObject ro, String params) {
		JSONObject paJsonObject = JSONArray.parseObject(params);
		int fre = paJsonObject.getIntValue("fre");
		int vtype = !paJsonObject.containsKey("vtype") ? 1 : paJsonObject.getIntValue("vtype");
		String vtime = UtilJson.optString(paJsonObject, "vtime");
		String field = "VAVG";
		if (vtype == 2) {
			field = "VMAX";
		} else if (vtype == 3) {
			field = "VMIN";
		}
		List<RowMap> rows = null;
		if (fre == 1) {
			rows = DBSql.getMaps("select  INSTNAME,METRICID," + field + " from " + new SLACollectionDataMDao().entityName() + " where VTIME=?", vtime);
		} else if (fre == 2) {
			rows = DBSql.getMaps("select  INSTNAME,METRICID," + field + " from " + new SLACollectionDataHDao().entityName() + " where VTIME=?", vtime);
		} else if (fre == 3) {
			rows = DBSql.getMaps("select  INSTNAME,METRICID," + field + " from " + new SLACollectionDataDDao().entityName() + " where VTIME=?", vtime);
		}
		Map<String, Map<String, Double>> valuesByInst = new HashMap();
		if (rows != null) {
			for (RowMap row : rows) {
				String inst = row.getString("INSTNAME");
				String metric = row.getString("METRICID");
				double v = row.getDouble(field);
				Map<String, Double> tl = valuesByInst.get(inst);
				if (tl == null) {
					tl = new HashMap<>();
					valuesByInst.put(inst, tl);
				}
				tl.put(metric, v);
			}
		}
		// Only metrics whose unit is "ms" are compared, in getMetricsOfSort order until they are
		// sorted.
		List<String> mts = new ArrayList<>();
		for (ResourceMetric m : AWSSLAConf.getMetricsOfSort()) {
			if ("ms".equals(m.getUnit())) {
				mts.add(m.getId());
			}
		}
		List<Object> sers = new ArrayList<>();
		Legend lg = new Legend();
		lg.setX("center");
		lg.setY("bottom");
		TextStyle ts = new TextStyle();
		ts.setFontSize(14);
		ts.setColor("white");
		lg.setTextStyle(ts);
		boolean hasSort = false;
		if (!UtilString.isEmpty(valuesByInst)) {
			List<String> insts = new ArrayList(valuesByInst.keySet());
			Collections.sort(insts);
			for (String inst : insts) {
				Map<String, Double> tl = valuesByInst.get(inst);
				if (tl == null) {
					continue;
				}
				// The metric order is sorted once, by the first instance in name order, with
				// smaller values first and missing values counted as 0. Every instance's bar
				// series then uses that shared order, and missing values become "".
				if (!hasSort) {
					Collections.sort(mts, new Comparator<String>() {
						@Override
						public int compare(String o2, String o1) {
							Double oo1 = tl.get(o1);
							Double oo2 = tl.get(o2);
							if (oo1 == null)
								oo1 = 0.0;
							if (oo2 == null)
								oo2 = 0.0;
							return oo2 > oo1 ? 1 : (oo2 == oo1 ? 0 : -1);
						}
					});
					hasSort = true;
				}
				List<Object> datas = new ArrayList<>();
				for (String t : mts) {
					Double o = tl.get(t);
					datas.add(o == null ? "" : getUnitValue("ms", o));
				}
				BarSeries ser = new BarSeries();
				ser.setName(inst);
				ser.setData(datas);
				sers.add(ser.getJson());
				lg.getData().add(inst);
			}
		}
		ro.put("yAxis", getMetricNameList(mts));
		ro.put("series", sers);
		ro.put("legend", lg.getJson());
	}

	private List<String> getMetricNameList(List<String> ids) {
		List<String> t = new ArrayList<>();
		for (String id : ids) {
			t.add(getMetricFullName(id));
		}
		return t;
	}

	/**
	 * metrics is a comma-separated id list and defaults to "Infrastructure.cpu". Rows of all
	 * instances are loaded, so rows for the same metric and VTIME from different instances
	 * overwrite one another. Each id must be known to the SLA API, because its unit is read
	 * without a null check.
	 */
	private void setMetricTrend(ResponseObject ro, String params) {
		JSONObject paJsonObject = JSONArray.parseObject(params);
		int fre = paJsonObject.getIntValue("fre");
		int vtype = !paJsonObject.containsKey("vtype") ? 1 : paJsonObject.getIntValue("vtype");
		String metrics = UtilJson.optString(paJsonObject, "metrics");
		String[] ms = { "Infrastructure.cpu" };
		if (!UtilString.isEmpty(metrics)) {
			ms = metrics.split(",");
		}
		List list = getSLACollectionData(ms, fre);
		Map<String, Map<String, Double>> md = new HashMap<>();
		List<String> vtimes = new ArrayList<>();
		for (Object o : list) {
			SLACollectionData cd = (SLACollectionData) o;
			Map<String, Double> valuesByTime = md.get(cd.getMetricId());
			if (valuesByTime == null) {
				valuesByTime = new HashMap<>();
				md.put(cd.getMetricId(), valuesByTime);
			}
			valuesByTime.put(cd.getvTime(), getSLACollectionDataVal(cd, vtype));
			if (!vtimes.contains(cd.getvTime())) {
				vtimes.add(cd.getvTime());
			}
		}
		// fre 1 maps to minute slots and 2 to hour slots; every other value maps to day slots,
		// matching the table chosen in getSLACollectionData.
		vtimes = getSLATimeList(fre == 1 ? "m" : (fre == 2 ? "h" : "d"));
		List<Object> sers = new ArrayList<>();
		List<String> lg = new ArrayList<>();
		if (ms != null) {
			for (String s : ms) {
				Map<String, Double> mdata = md.get(s);
				String unit = SDK.getSLAAPI().getMetric(s).getUnit();
				List<Object> datas = new ArrayList<>();
				for (String vtime : vtimes) {
					datas.add(mdata == null ? "" : getUnitValue(unit, mdata.get(vtime)));
				}
				LineSeries ser = new LineSeries();
				String name = getI18N(s, I18N_METRIC);
				ser.setName(name);
				ser.setData(datas);
				lg.add(name);
				Map<String, Object> json = ser.getJson();
				// metricId is attached only to series whose metric has an alarm rule.
				if (isMetricAlarm(s)) {
					json.put("metricId", s);
				}
				sers.add(json);
			}
		}
		ro.put("legend", lg);
		ro.put("xAxis", ftTime(vtimes));
		ro.put("series", sers);
	}

	/**
	 * A "times" metric yields the raw count. Otherwise the average is converted by unit, and a
	 * null metric gives a null unit and therefore "".
	 */
	private static Object getUnitValue(SLACollectionData sLACollectionDataOfMinute, ResourceMetric metric) {
		boolean vcount = metric != null && metric.getUnit().equals("times");
		return vcount ? sLACollectionDataOfMinute.getvCount() : getUnitValue(metric == null ? null : metric.getUnit(), sLACollectionDataOfMinute.getvAvg());
	}

	/**
	 * "%" multiplies by 100 and keeps two decimals (0.4567 becomes 45.67), "g" keeps two decimals,
	 * and "ms" rounds to a whole number. Other units pass unchanged, and a null value or empty
	 * unit gives "".
	 */
	private static Object getUnitValue(String unit, Double v) {
		if (v == null || UtilString.isEmpty(unit)) {
			return "";
		} else {
			if (unit.equals("%")) {
				v = UtilNumber.fixPoint(v * 100, 2);
			} else if (unit.equals("g")) {
				v = UtilNumber.fixPoint(v, 2);
			} else if (unit.equals("ms")) {
				v = UtilNumber.fixPoint(v, 0);
			}
			return v;
		}
	}

	private static List<String> ftTime(List<String> list) {
		List<String> t = new ArrayList<>();
		for (String vtime : list) {
			t.add(ftTime(vtime));
		}
		return t;
	}

	/**
	 * The key length picks the pattern: 8 characters is a day, 10 an hour and 12 a minute, shown
	 * as yyyy/MM/dd, yyyy/MM/dd HH and yyyy/MM/dd HH:mm. Other lengths have no pattern.
	 */
	private static String ftTime(String vtime) {
		int t = -1;
		if (vtime.length() == 8) {
			t = 1;
		} else if (vtime.length() == 10) {
			t = 2;
		} else if (vtime.length() == 12) {
			t = 3;
		}
		String ft = null;
		String tft = null;
		if (t == 1) {
			tft = "yyyyMMdd";
			ft = "yyyy/MM/dd";
		} else if (t == 2) {
			tft = "yyyyMMddHH";
			ft = "yyyy/MM/dd HH";
		} else if (t == 3) {
			tft = "yyyyMMddHHmm";
			ft = "yyyy/MM/dd HH:mm";
		}
		return UtilDate.datetimeFormat(UtilDate.parse(vtime, tft), ft);
	}

	/**
	 * One placeholder is made per id so that the ids are bound, not concatenated. fre 1 reads the
	 * minute table, 2 the hour table, and any other value the day table.
	 */
	private static List getSLACollectionData(String[] ms, int fre) {
		List<String> st = new ArrayList<>();
		for (int i = 0; i < ms.length; i++) {
			st.add("?");
		}
		String where = "METRICID in(" + UtilString.join(st, ",") + ")";
		List list = null;
		if (fre == 1) {
			list = new SLACollectionDataMDao().query(where, ms).list();
		} else if (fre == 2) {
			list = new SLACollectionDataHDao().query(where, ms).list();
		} else {
			list = new SLACollectionDataDDao().query(where, ms).list();
		}
		return list;
	}

	/**
	 * A "times" metric always returns its count. Otherwise t 2 picks max, 3 picks min, and
	 * anything else picks avg.
	 */
	private static double getSLACollectionDataVal(SLACollectionData cd, int t) {
		ResourceMetric m = SDK.getSLAAPI().getMetric(cd.getMetricId());
		if (m != null && "times".equals(m.getUnit())) {
			return cd.getvCount();
		}
		if (t == 2) {
			return cd.getvMax();
		} else if (t == 3) {
			return cd.getvMin();
		} else {
			return cd.getvAvg();
		}
	}

	/**
	 * These three variables are put in last, so they replace any caller value under the same keys.
	 * The navigation tree is merged separately and embedded.
	 */
	private String merge(String template, Map<String, Object> macroLibraries) {
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("navtree", HtmlPageTemplate.merge("_bpm.platform", "console.sla.nav.htm", new HashMap<String, Object>()));
		return HtmlPageTemplate.merge("_bpm.platform", template, macroLibraries);
	}

	/**
	 * When the lookup for t comes back containing t (no translation), only s is shown; otherwise
	 * the result is "translation-s". For a resource the key gets the "SLA-RESOURCE:" prefix.
	 */
	private String getTitle(String p, String s, boolean resource) {
		String t = resource ? "SLA-RESOURCE:" + s : s;
		String title = getI18N(t, I18N_METRIC);
		return title.contains(t) ? s : title + "-" + s;
	}

	/**
	 * Shows the bare id when it has no translation; otherwise "translation-id".
	 */
	private String getMetricFullName(String metricId) {
		String i18nMetric = getI18N(metricId, I18N_METRIC);
		return i18nMetric.contains(metricId) ? metricId : i18nMetric + "-" + metricId;
	}

	/**
	 * 打开告警详细信息
	 * @param id
	 *            告警id
	 * @return
	 */
	public String openSLADetail(String id) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		SLAAlarmEventDao dao = new SLAAlarmEventDao();
		SLAAlarmEvent sla = dao.queryById(id);
		if (!sla.isRead()) {
			dao.tagRead(id);
		}

		StringBuffer content = new StringBuffer();
		// 实例
		content.append(sla.getInstName() + " - ").append(getI18N(sla.getAlarmName(), I18N_ALARM) + " - ");
		String levelImg = "../apps/_bpm.platform/img/sla/警告信息-通知.png";
		// The default icon is the notify one; levels 1 and 2 replace it, while other levels add no
		// count text.
		if (sla.getAlarmLevel() == 0) {
			content.append("通知1次");
		} else if (sla.getAlarmLevel() == 1) {
			content.append("告警1次");
			levelImg = "../apps/_bpm.platform/img/sla/警告信息-告警.png";
		} else if (sla.getAlarmLevel() == 2) {
			content.append("错误1次");
			levelImg = "../apps/_bpm.platform/img/sla/警告信息-错误.png";
		}
		ResourceMetric metric = SDK.getSLAAPI().getMetric(sla.getMetricId());
		StringBuilder alarmRule = new StringBuilder();
		SLAAlarm sLAAlarm = getAlarms(sla.getAlarmName());
		// The rule line appears only while an alarm with the event's name is still configured. The
		// unit suffix follows the metric: "times" drops a trailing ".0" (12.0 shows as 12), and
		// "ms" adds the millisecond label. A null metric shows the value plainly, and other units
		// add nothing after the threshold.
		if (sLAAlarm != null) {
			alarmRule.append("<tr height='28'>");
			alarmRule.append("<td>规则说明</td>");
			String i18nMetric = getI18N(sLAAlarm.getWhen(), I18N_METRIC);
			String i18nCondition = getI18N(sLAAlarm.getCondition(), I18N_METRIC);
			StringBuilder str = new StringBuilder();
			str.append(i18nMetric + i18nCondition + sLAAlarm.getValue());
			if (metric == null) {
				str.append("。当前：<span style='font-weight:bold;'>" + sla.getTakeValue() + "</span>");
			} else if ("times".equals(metric.getUnit())) {
				String t = Double.toString(sla.getTakeValue());
				str.append("次。当前：<span style='font-weight:bold;'>" + (t.endsWith(".0") ? t.substring(0, t.length() - 2) : t) + "</span>次");
			} else if ("ms".equals(metric.getUnit())) {
				str.append("毫秒。当前：<span style='font-weight:bold;'>" + sla.getTakeValue() + "</span>毫秒");
			}
			alarmRule.append("<td>" + str + "</td>");
			alarmRule.append("</tr>");
		}
		String evtTime = UtilDate.datetimeFormat(sla.getEventTime());
		List<SLAAlarmEvent> evts = null;
		Calendar c = Calendar.getInstance();
		c.setTime(sla.getEventTime());
		c.add(Calendar.WEEK_OF_MONTH, -1);
		// Finds the previous event of the same metric within the seven days before this event,
		// newest first and capped at one row. The connection is closed in finally even when the
		// query fails.
		String sql = "SELECT * FROM " + new SLAAlarmEventDao().entityName() + " WHERE EVENTTIME<? AND EVENTTIME>? AND METRICID = ? order by EVENTTIME desc";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBSql.open();
			ps = DBUtils.createPreparedStatement(conn, sql, new Object[] { sla.getEventTime(), c.getTime(), sla.getMetricId() });
			ps.setMaxRows(1);
			ps.setFetchSize(1);
			evts = DBUtils.query(ps, new SLAAlarmEventDao().rowMapper());
		} catch (SQLException e) {
			throw new AWSException(e);
		} finally {
			DBSql.close(conn, ps, null);
		}
		if (!UtilString.isEmpty(evts)) {
			evtTime += "<span style='margin-left:36px;margin-right:24px;'>上次时间</span>" + UtilDate.datetimeFormat(evts.get(0).getEventTime());
		}
		// The 90-day window counts back from now, not from the event time. Events are counted per
		// formatted date, and the dates are sorted by their digits read as an integer once "-" is
		// removed.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -90);
		Map<String, AtomicInteger> days90 = new HashMap<String, AtomicInteger>();
		for (SLAAlarmEvent e : new SLAAlarmEventDao().query("EVENTTIME>? AND METRICID=?", calendar.getTime(), sla.getMetricId()).list()) {
			days90.computeIfAbsent(UtilDate.dateFormat(e.getEventTime()), k -> new AtomicInteger()).incrementAndGet();
		}
		JSONObject ro = new JSONObject();
		List<Entry<String, AtomicInteger>> list = new ArrayList(days90.entrySet());
		Collections.sort(list, new Comparator<Entry<String, AtomicInteger>>() {
			public int compare(Entry<String, AtomicInteger> o1, Entry<String, AtomicInteger> o2) {
				return Integer.parseInt(o1.getKey().replaceAll("-", "")) - Integer.parseInt(o2.getKey().replaceAll("-", ""));
			}
		});
		List<String> axis = new ArrayList<>();
		List<Integer> counter = new ArrayList<>();
		if (!UtilString.isEmpty(days90)) {
			for (Entry<String, AtomicInteger> e : list) {
				axis.add(e.getKey());
				counter.add(e.getValue().get());
			}
		}
		ro.put("xAxis", axis);
		ro.put("seria", counter);
		macroLibraries.put("levelImg", levelImg);
		macroLibraries.put("metricHis", ro);
		AppContext appContext = SDK.getAppAPI().getAppContext(sla.getAppId());
		if (appContext != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("<tr height=\"28\">");
			sb.append("<td>应用ID</td>");
			sb.append("<td>" + sla.getAppId() + "(" + appContext.getName() + ")" + "</td>");
			sb.append("</tr>");
			macroLibraries.put("app", sb);
		} else {
			macroLibraries.put("app", "");
		}
		macroLibraries.put("alarmrule", alarmRule.toString());
		macroLibraries.put("content", content.toString());
		macroLibraries.put("eventTime", evtTime);
		// An empty detail is replaced by a placeholder word before it reaches the template.
		macroLibraries.put("takeDetail", "".equals(sla.getTakeDetail()) ? "无" : sla.getTakeDetail());
		macroLibraries.put("takeValue", sla.getTakeValue());
		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform", "console.dashboard.sla.detail.htm", macroLibraries);
	}

	/**
	 * Returns the first configured alarm whose name matches exactly, or null.
	 */
	private SLAAlarm getAlarms(String name) {
		for (SLAAlarm alarm : AWSSLAConf.getAlarms()) {
			if (alarm.getName().equals(name)) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * 获取告警信息
	 * @param type
	 * @return
	 */
	public String getSLAAlarm(String type) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String alarmHTML = "";
		SLAAPI slaapi = SDK.getSLAAPI();
		List<SLAAlarmEvent> slaAlarmEvents = slaapi.queryAlarmData(AWSServerConf.getInstanceName(), 0, 5);
		for (SLAAlarmEvent sla : slaAlarmEvents) {
			String fontStyle = "";
			String levelName = "";
			if (sla.getAlarmLevel() == 0) {
				fontStyle = "fontInfoStyle";
				levelName = "通知";
			} else if (1 == sla.getAlarmLevel()) {
				fontStyle = "fontWarnStyle";
				levelName = "警告";
			} else if (2 == sla.getAlarmLevel()) {
				fontStyle = "fontErrStyle";
				levelName = "错误";
			}
			if (!sla.isRead()) {
				fontStyle += " noreadStyle";
			}
			String[] time = sla.getEventTime().toString().substring(0, 19).split(" ");
			String name = getI18N(sla.getAlarmName(), I18N_ALARM);
			alarmHTML += "<section><span class='point-time point-color'></span>" + "<aside><div class='timeRight' id='slaDiv'>" + "<span class='fontStyle " + fontStyle + "' title='[" + levelName + "]" + name + "' onclick=openDetail('" + sla.getId() + "');>";
			alarmHTML += "[" + levelName + "]" + name + "</span><span class='timeStyle'>" + "<span>" + time[0] + "</span></br><span>" + time[1] + "</span></span>" + "<div></aside></section>";
		}
		ro.setData(alarmHTML);
		return ro.toString();
	}

	/**
	 * 
	 * @param metricId
	 * @param i18n_w
	 *            0:metric,1:alarm,2:resource
	 * @return
	 */
	private String getI18N(String metricId, int i18n_w) {
		String key = metricId;
		if (i18n_w == I18N_ALARM) {
			key = "SLA-ALARM:" + metricId;
		} else if (i18n_w == I18N_RESOURCE) {
			key = "SLA-RESOURCE:" + metricId;
		}
		String name = SDK.getSLAAPI().getMetricName(key, this.getContext().getLanguage());
		return name.equals(key) ? metricId : name;
	}

	/**
	 * Joins conditions with " AND ", leaving none before the first. Args must be added in the same
	 * order as the clauses.
	 */
	private void addQ(StringBuilder sb, String q) {
		if (sb.length() > 0) {
			sb.append(" AND " + q);
		} else {
			sb.append(q);
		}

	}

	/**
	 * 获取告警日志
	 * @param property
	 * @return
	 */
	public String getAlermLog(String property) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject params = !UtilString.isEmpty(property) ? JSONArray.parseObject(property) : new JSONObject();
		String evtLevel = UtilJson.optString(params, "evtLevel");
		String instId = UtilJson.optString(params, "instId");
		String q = UtilJson.optString(params, "searchAlarmName");
		String searchMtricId = UtilJson.optString(params, "searchMtricId");
		int timeType = params.getIntValue("timeType");
		StringBuilder where = new StringBuilder();
		List<Object> args = new ArrayList<>();
		if (!UtilString.isEmpty(q)) {
			where.append("(TAKEDETAIL like ? OR APPID like ?)");
			args.add("%" + q + "%");
			args.add("%" + q + "%");
		}
		if (!UtilString.isEmpty(instId)) {
			addQ(where, "INSTNAME =?");
			args.add(instId);
		}
		if (!UtilString.isEmpty(evtLevel)) {
			addQ(where, "ALARMLEVEL =?");
			args.add(Integer.parseInt(evtLevel));
		}

		if (!UtilString.isEmpty(Integer.valueOf(timeType))) {
			Calendar c = Calendar.getInstance();
			if (timeType == 1) {
				c.add(Calendar.WEEK_OF_MONTH, -1);
			} else if (timeType == 2) {
				c.add(Calendar.MONTH, -1);
			} else if (timeType == 3) {
				c.add(Calendar.MONTH, -3);
			} else if (timeType == 4) {
				c.add(Calendar.YEAR, -1);
			}
			addQ(where, "EVENTTIME >?");
			args.add(c.getTime());
		}

		if (!UtilString.isEmpty(searchMtricId)) {
			String[] mids = searchMtricId.split(",");
			List<String> qin = new ArrayList<>();
			for (String mid : mids) {
				qin.add("?");
				args.add(mid);
			}
			addQ(where, "METRICID in(" + UtilString.join(qin, ",") + ")");
		}
		int start = 0;
		int limit = 20;
		String startstr = UtilJson.optString(params, "start");
		String limitstr = UtilJson.optString(params, "limit");
		if (!UtilString.isEmpty(startstr)) {
			start = Integer.parseInt(startstr);
		}
		if (!UtilString.isEmpty(limitstr)) {
			limit = Integer.parseInt(limitstr);
		}
		IDaoQuery<SLAAlarmEvent> dao = new SLAAlarmEventDao().query(where.toString(), args.toArray());
		int count = DBSql.getInt("select count(*) from SYS_SLA_ALARM where " + where, args.toArray());
		List<SLAAlarmEvent> newSlaAlarmEvents = dao.orderBy("EVENTTIME").desc().list(start, limit);
		Map<Integer, String> styles = new HashMap<Integer, String>();
		styles.put(2, "evt-type-err");
		styles.put(0, "evt-type-info");
		styles.put(1, "evt-type-warn");
		JSONArray data = new JSONArray();
		// DecimalFormat("0") prints takeValue as a whole number, so 12.6 shows as "13".
		DecimalFormat f = new DecimalFormat("0");
		SLAAlarmEvent evt;
		for (int i = 0; i < newSlaAlarmEvents.size(); i++) {
			JSONObject slaObject = new JSONObject();
			evt = newSlaAlarmEvents.get(i);
			StringBuilder sb = new StringBuilder();
			String levelName = "通知";
			if (evt.getAlarmLevel() == 2) {
				levelName = "错误";
			} else if (evt.getAlarmLevel() == 1) {
				levelName = "警告";
			}
			sb.append("<span class=\"evt-type " + styles.get(evt.getAlarmLevel()) + "\">" + levelName + "</span><span" + (evt.isRead() ? "" : " class='noreadStyle'") + ">" + getI18N(evt.getAlarmName(), I18N_ALARM) + "</span></td>");
			slaObject.put("id", newSlaAlarmEvents.get(i).getId());
			slaObject.put("alarmName", sb.toString());
			slaObject.put("metric", getI18N(newSlaAlarmEvents.get(i).getMetricId(), I18N_METRIC));
			slaObject.put("instName", newSlaAlarmEvents.get(i).getInstName());
			slaObject.put("metricId", newSlaAlarmEvents.get(i).getMetricId());
			slaObject.put("takeDetail", newSlaAlarmEvents.get(i).getTakeDetail());
			slaObject.put("appId", newSlaAlarmEvents.get(i).getAppId());
			slaObject.put("takeValue", f.format(newSlaAlarmEvents.get(i).getTakeValue()));
			slaObject.put("eventTime", newSlaAlarmEvents.get(i).getEventTime().toString().substring(0, 19));
			data.add(slaObject);
		}
		ro.put("data", data);
		ro.put("count", count);
		return ro.toString();
	}

	/**
	 * 获取控制台告警信息
	 * @return
	 */
	public String getConsoleAlarm() {
		ResponseObject ro = ResponseObject.newOkResponse();
		SLAAlarmEventDao dao = new SLAAlarmEventDao();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.WEEK_OF_MONTH, -1);
		String sql = "SELECT * FROM SYS_SLA_ALARM WHERE EVENTTIME>? ORDER BY EVENTTIME DESC";
		List<SLAAlarmEvent> slaList = Collections.emptyList();
		{
			Connection conn = null;
			PreparedStatement ps = null;
			try {
				conn = DBSql.open();
				ps = DBUtils.createPreparedStatement(conn, sql, new Object[] { calendar.getTime() });
				ps.setMaxRows(8);
				ps.setFetchSize(8);
				slaList = DBUtils.query(ps, dao.rowMapper());
			} catch (SQLException e) {
				throw new AWSException(e);
			} finally {
				DBSql.close(conn, ps, null);
			}
		}
		StringBuffer slaHtml = new StringBuffer();
		for (SLAAlarmEvent sla : slaList) {
			String fontStyle = "";
			String name = getI18N(sla.getAlarmName(), I18N_ALARM);
			if (sla.getAlarmLevel() == 0) {
				fontStyle = "fontInfoStyle";
				name = "[通知]" + name;
			} else if (1 == sla.getAlarmLevel()) {
				fontStyle = "fontWarnStyle";
				name = "[警告]" + name;
			} else if (2 == sla.getAlarmLevel()) {
				fontStyle = "fontErrStyle";
				name = "[错误]" + name;
			}
			if (!sla.isRead()) {
				fontStyle += " noreadStyle";
			}
			slaHtml.append(
					"<section><span class='point-time point-color'></span><aside><div class='timeRight' id='slaDiv'><span class='fontStyle " + fontStyle + "' id='S" + sla.getId() + "' " + "title='" + name + "' onclick=openDetail('" + sla.getId() + "');>" + "[" + sla.getInstName() + "]" + name + "</span><span class='timeStyle'>" + UtilDate.getAliasDate(sla.getEventTime().toString()) + "</span><div></aside></section>");
		}
		ro.put("slaHtml", slaHtml.toString());
		return ro.toString();
	}
}
