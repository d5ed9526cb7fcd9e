/*
 * Builds the platform console dashboard: one method renders the main HTML page from a map of
 * template values, and the others return serialized ResponseObject data with process and task
 * counts, online-user shares, team-qualified users and team sizes, recent upgrade/patch/app
 * operations, and developer news. openDashboardPage fills its map in stages: server name, app
 * state counts, connection-pool sizes, and memory figures from either Sigar or OS performance
 * data. getResources and getServices then add design-resource and integration counts before the
 * template merge. Most figures come from in-memory caches and SDK query APIs; getRecentOperation
 * alone opens a database connection and closes it in finally.
 */
package com.evvalio.bpms.commons.portal.console.dashboard.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.database.DBPoolsManager;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.log.sla.sys.OSNow;
import com.evvalio.bpms.commons.log.sla.sys.OSPerformance;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.commons.portal.console.dashboard.cache.DeveloperNewsCache;
import com.evvalio.bpms.commons.portal.console.dashboard.model.DeveloperModel;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.session.model.OnlineUserModel;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.monitor.ThreadMonit;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mdm.DeviceManager;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;

/**
 * Each instance is bound through ActionWeb to the caller's UserContext; getContext().getUID()
 * supplies the user for the permission check and for the app-state query.
 */
public class ConsoleDashboardWeb extends ActionWeb {

	public ConsoleDashboardWeb(UserContext uc) {
		super(uc);
	}

	/**
	 * Totals are sums, not separate queries: for example, 12 unfinished and 30 finished processes
	 * give totalProcess 42. Active tasks come from the task query and finished ones from the
	 * history-task query.
	 */
	public ResponseObject getInstData() {
		ResponseObject r = ResponseObject.newOkResponse();
		Long activeProcess = SDK.getProcessQueryAPI().unfinished().count();
		Long finishedProcess = SDK.getProcessQueryAPI().finished().count();
		Long totalProcess = activeProcess + finishedProcess;
		r.put("totalProcess", totalProcess);
		r.put("activeProcess", activeProcess);
		r.put("finishedProcess", finishedProcess);
	
		Long activeTask = SDK.getTaskQueryAPI().count();
		Long finishedTask = SDK.getHistoryTaskQueryAPI().count();
		Long totalTask = activeTask + finishedTask;
		r.put("totalTask", totalTask);
		r.put("activeTask", activeTask);
		r.put("finishedTask", finishedTask);

		return r;
	}

	public String openDashboardPage() {
		// 权限判断
		if (!PermAPIManager.getInstance().havingModelPermission(this.getContext().getUID(), "obj_ce318c5a66d546afbe22db8fa0c2f4eb")) {
			// Without the model permission the method returns the alert page at once, so none of
			// the dashboard figures below are gathered.
			return AlertWindow.getAuthorityMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法访问"), I18nRes.findValue("_bpm.platform", "权限不够"));

		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String AWSName = AWSServerConf.getInstanceName();
		// In a cluster the web node list is appended, giving for example "name(node1,node2)"; an
		// empty node list leaves the plain instance name.
		if (ClusterAPI.isCluster()) {
			List<String> webs = ClusterAPI.getWEBS();
			if (!UtilString.isEmpty(webs)) {
				AWSName = new StringBuilder(String.valueOf(AWSName)).append("(").append(UtilString.join(webs, ",")).append(")").toString();
			}
		}
		macroLibraries.put("AWSName",AWSName);
		Map<String,List<AppContext>> queryAppListState = AppDependencyHelper.queryAppListState(this.getContext().getUID());
		
		// The map returned above is expected to hold ACTIVE, STOPPED and OFFLINE keys; if one were
		// absent, size() would raise a NullPointerException here.
		int activeAppSize = queryAppListState.get("ACTIVE").size();
		int suspendAppSize = queryAppListState.get("STOPPED").size();
		int offLineAppsSize = queryAppListState.get("OFFLINE").size();
		int totalApps = activeAppSize + suspendAppSize + offLineAppsSize;
		macroLibraries.put("totalApps", totalApps);
		macroLibraries.put("activeAppSize", activeAppSize);
		macroLibraries.put("suspendAppSize", suspendAppSize);
		macroLibraries.put("offLineAppsSize", offLineAppsSize);

		// The pool total is derived: 4 active and 6 idle connections give totalPool 10.
		int activePool = DBPoolsManager.getInstance().getActiveSize();
		int idlePool = DBPoolsManager.getInstance().getIdleSize();
		int totalPool = activePool + idlePool;
		macroLibraries.put("totalPool", totalPool);
		macroLibraries.put("activePool", activePool);
		macroLibraries.put("idlePool", idlePool);
		// The platform property sigarService, defaulting to true, selects the memory source: the
		// Sigar library when true, OSNow performance data when false.
		boolean isSigar = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform","sigarService",true);
		if(isSigar){
			Sigar sigar = null;
			try {
				// A new Sigar object is created per request and closed in finally, so its
				// resources are released even when getMem fails.
				sigar = new Sigar();
				Mem mem = sigar.getMem();
				// _1G is 1073741824 bytes; a total of 8589934592 bytes becomes 8.0, and fixPoint
				// keeps two decimals.
				double _1G = 1024 * 1024 * 1024; // 1G 的换算精度
				double totalMem = Double.valueOf(Long.toString(mem.getTotal())) / _1G;
				double totalMemSize = UtilNumber.fixPoint(totalMem, 2);
				
				// usedMemSize is the JVM's current total memory (Runtime.totalMemory), not the
				// operating system's used memory.
				long runtimeTotalMemory = Runtime.getRuntime().totalMemory();
				double jvmUsedMem = Double.valueOf(Long.toString(runtimeTotalMemory)) / _1G;
				double jvmUsedMemSize = UtilNumber.fixPoint(jvmUsedMem, 2);
				
				double freeMem = Double.valueOf(Long.toString(mem.getActualFree())) / _1G;
				double freeMemSize = UtilNumber.fixPoint(freeMem, 2);
				// otherMem is OS actual-used memory minus the JVM total: 6 GB used with a 2 GB JVM
				// gives 4.00, i.e. memory held outside this JVM.
				double otherMem = Double.valueOf(Long.toString(mem.getActualUsed()-Runtime.getRuntime().totalMemory())) / _1G;
				double otherMemSize = UtilNumber.fixPoint(otherMem, 2);
				
				macroLibraries.put("totalMemSize", totalMemSize);
				macroLibraries.put("usedMemSize", jvmUsedMemSize);
				macroLibraries.put("freeMemSize", freeMemSize);
				macroLibraries.put("otherMemSize", otherMemSize);
			} catch (Exception e) {
				System.err.println(e);
				macroLibraries.put("totalMemSize", 0);
				macroLibraries.put("usedMemSize", 0);
				macroLibraries.put("freeMemSize", 0);
				macroLibraries.put("otherMemSize", 0);
			} finally {
				if (sigar != null) {
					sigar.close();
				}

			}	
		}else{
			try {
				OSPerformance per = OSNow.getPerformance().getOSPerformance();
				double _1G = 1024 * 1024 * 1024; // 1G 的换算精度
				// The OSPerformance figures are divided by 1024 while JVM bytes are divided by
				// _1G; the subtraction below mixes both scales.
				double totalMem = per.getOSTotalPhysicalMemory()/ 1024.0;
				double totalMemSize = UtilNumber.fixPoint(totalMem, 2);
				
				long runtimeTotalMemory = Runtime.getRuntime().totalMemory();
				double jvmUsedMem = Double.valueOf(Long.toString(runtimeTotalMemory)) / _1G;
				double jvmUsedMemSize = UtilNumber.fixPoint(jvmUsedMem, 2);
				
				// Free memory is derived as total minus usage from the same OSPerformance object.
				double freeMem = (per.getOSTotalPhysicalMemory()-per.getOSPhysicalMemoryUsage()) / 1024.0;
				double freeMemSize = UtilNumber.fixPoint(freeMem, 2);
				
				double otherMem = per.getOSPhysicalMemoryUsage() / 1024.0 - Runtime.getRuntime().totalMemory() / _1G;
				double otherMemSize = UtilNumber.fixPoint(otherMem, 2);
				
				macroLibraries.put("totalMemSize", totalMemSize);
				macroLibraries.put("usedMemSize", jvmUsedMemSize);
				macroLibraries.put("freeMemSize", freeMemSize);
				macroLibraries.put("otherMemSize", otherMemSize);
			} catch (Exception e) {
				System.err.println(e);
				macroLibraries.put("totalMemSize", 0);
				macroLibraries.put("usedMemSize", 0);
				macroLibraries.put("freeMemSize", 0);
				macroLibraries.put("otherMemSize", 0);
			} 
		}
		
		// Both helpers add further keys to the same map, so they must run before the merge.
		getResources(macroLibraries);
		getServices(macroLibraries);
		// The session id flag is added last so the rendered page can pass it back on later
		// requests.
		macroLibraries.put("sid", super.getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform", "console.dashboard.main.htm", macroLibraries);

	}


	/**
	 * Counts online sessions by device type and derives each type's share of all sessions,
	 * formatted both as a decimal and as a percentage string.
	 */
	public String getActiveUsers() {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<OnlineUserModel> list = SDK.getPortalAPI().getOnlineUserList();
		int totalOnline = list.size();
		int pcNum = 0;
		int tabletNum = 0;
		int mobileNum = 0;
		Set<String> uids = new HashSet<String>();
		// A session whose device type is none of pc, tablet or mobile is counted in totalOnline
		// but in no device bucket.
		for(OnlineUserModel online:list){
			uids.add(online.getUid());
			if("pc".equals(online.getDeviceType())){
				pcNum++;
			} else if("tablet".equals(online.getDeviceType())){
				tabletNum++;
			} else if("mobile".equals(online.getDeviceType())){
				mobileNum++;
			}
		}
		// number of distinct users; shares below are computed over all sessions
		int distinctOnline = uids.size();
		uids.clear();
		uids = null;
		double pcDecimal = 0d;
		double tabletDecimal = 0d;
		double mobileDecimal = 0d;
		// Only types with sessions get a share. A lone type gets exactly 1, and the last non-zero
		// type gets 1 minus the others, rounded to 4 places. Example: 3 pc and 1 mobile of 4
		// sessions give pcDecimal 0.75 and mobileDecimal 0.25.
		if(pcNum == 0){
			//pc:0
			if(tabletNum == 0){
				if(mobileNum == 0){
					//pc/tablet/mobile:0
				} else {
					mobileDecimal = 1d;
				}
			} else {
				// With no pc sessions, tablet takes its computed share and mobile the remainder: 1
				// tablet and 2 mobile give 0.3333 and 0.6667.
				tabletDecimal = UtilNumber.div(tabletNum, totalOnline, 4);
				if(mobileNum == 0){
					if(tabletNum == 0){
						//pc/tablet/mobile:0
					} else {
						tabletDecimal = 1d;
					}
				} else {
					mobileDecimal = UtilNumber.round(1d-tabletDecimal, 4);
				}
			}
		} else {
			// pc takes its share first; with all three types present, 2 pc, 1 tablet and 1 mobile
			// give 0.5, 0.25 and 0.25.
			pcDecimal = UtilNumber.div(pcNum, totalOnline, 4);
			if(tabletNum == 0){
				if(mobileNum == 0){
					pcDecimal = 1d;
				} else {
					mobileDecimal = UtilNumber.round(1d-pcDecimal, 4);
				}
			} else {
				if(mobileNum == 0){
					tabletDecimal = UtilNumber.round(1d-pcDecimal, 4);
				} else {
					tabletDecimal = UtilNumber.div(tabletNum, totalOnline, 4);
					mobileDecimal = UtilNumber.round(1d-pcDecimal-tabletDecimal, 4);
				}
			}
		}
		// A zero share yields an empty string. Otherwise, with a dot decimal separator, 0.75
		// formats as "75.00%" and the replace turns it into "75%", while 0.3333 stays "33.33%".
		NumberFormat nf = NumberFormat.getPercentInstance(); 
		nf.setMinimumFractionDigits(2);
		String pcPercent = pcDecimal==0?"":nf.format(pcDecimal);
		String tabletPercent = tabletDecimal==0?"":nf.format(tabletDecimal);
		String mobilePercent = mobileDecimal==0?"":nf.format(mobileDecimal);
		pcPercent = pcPercent.replace(".00", "");
		tabletPercent = tabletPercent.replace(".00", "");
		mobilePercent = mobilePercent.replace(".00", "");
		ro.put("totalOnline", distinctOnline);
		ro.put("pcNum", pcNum);
		ro.put("tabletNum", tabletNum);
		ro.put("mobileNum", mobileNum);
		ro.put("pcDecimal", pcDecimal);
		ro.put("tabletDecimal", tabletDecimal);
		ro.put("mobileDecimal", mobileDecimal);
		ro.put("pcPercent",pcPercent);
		ro.put("tabletPercent",tabletPercent);
		ro.put("mobilePercent",mobilePercent);
		// concurrent reports ThreadMonit.size() alongside the session figures.
		ro.put("concurrent", ThreadMonit.size());
		return ro.toString();
	}

	/**
	 * Adds counts of design resources, organization entities, permissions and devices to the page
	 * map, together with quota limits and BYOD-dependent layout values.
	 */
	private void getResources(Map<String, Object> macroLibraries) {
		int activeDefSize = ProcessDefCache.getInstance().getActiveDefs().size();
		// The process quota is published next to the active definition count so the page can show
		// both.
		macroLibraries.put("maxDefSize", Quota.getMaxprocess());
		macroLibraries.put("activeDefSize", activeDefSize);

		int formSize = FormCache.getInstance().size();
		macroLibraries.put("formSize", formSize);

		int dwSize = DWCache.getInstance().size();
		macroLibraries.put("dwSize", dwSize);

		int boSize = BOCache.getInstance().size();
		macroLibraries.put("boSize", boSize);

		int xmlDictionarySize = 0;
		int i18nSize = 0;
		List<AppContext> appContexts = new ArrayList<AppContext>();
		appContexts = AMCUtil.queryAllAppsList();
		
		// For each app, the number of i18n resources and the XML dictionary file names returned
		// for both flag values are summed across all apps.
		for (AppContext appContext : appContexts) {
			i18nSize += I18nRes.getResourceMapByApp(appContext.getId()).size();
			xmlDictionarySize += XmlUtil.getFileName(appContext.getId(), true).size() + XmlUtil.getFileName(appContext.getId(), false).size();
		}

		macroLibraries.put("xmlDictionarySize", xmlDictionarySize);

		macroLibraries.put("i18nSize", i18nSize);

		int menuSize = NavigationSystemCache.getCache().size();
		macroLibraries.put("menuSize", menuSize);

		// maxUser stays -1 unless the user quota is positive: a quota of 0 yields -1, a quota of
		// 500 yields 500.
		int maxUser = -1;
		if (Quota.getMaxUser() > 0) {
			maxUser = Quota.getMaxUser();
		}
		int userSize = UserCache.getActiveList().size();
		macroLibraries.put("maxUser", maxUser);
		macroLibraries.put("userSize", userSize);

		int departmentSize = DepartmentCache.getCache().size();
		macroLibraries.put("departmentSize", departmentSize);

		int rolesSize = SDK.getORGAPI().getRoles().size();
		macroLibraries.put("rolesSize", rolesSize);

		int groupSize = TeamCache.getInstance().size();
		macroLibraries.put("groupSize", groupSize);

		int permissionSize = PermissionCache.getCache().size();
		macroLibraries.put("permissionSize", permissionSize);

		int mdSize = Quota.getMaxMobileDevice();
		// Device type codes 1 and 2 are published as mobileSize and tabletSize respectively.
		int mobileSize = DeviceManager.getInstance().getDeviceCountByType(1);
		int tabletSize = DeviceManager.getInstance().getDeviceCountByType(2);
		macroLibraries.put("mdSize", mdSize);
		macroLibraries.put("mobileSize", mobileSize);
		macroLibraries.put("tabletSize", tabletSize);

		// With the BYOD service on, BYODService is the empty string and the heights are
		// 300/324/284px; otherwise it is "none" and the heights are 235/260/210px.
		if (Quota.isBYODService()) {
			macroLibraries.put("BYODService", "");
			macroLibraries.put("resourceSlaHeight1", "300px");
			macroLibraries.put("resourceSlaHeight2", "324px");
			macroLibraries.put("resourceSlaHeight3", "284px");
		} else {
			macroLibraries.put("BYODService", "none");
			macroLibraries.put("resourceSlaHeight1", "235px");
			macroLibraries.put("resourceSlaHeight2", "260px");
			macroLibraries.put("resourceSlaHeight3", "210px");
		}

	}

	/**
	 * Walks every CCModel in the nested CCCache maps and counts it into one of five buckets by its
	 * type string. Types not listed are ignored, and a null type would raise a
	 * NullPointerException at the first equals.
	 */
	private void getServices(Map<String, Object> macroLibraries) {
		Collection<Map<String, CCModel>> list = CCCache.getInstance().getList().values();
		int techCount = 0;
		int appCount = 0;
		int pollCount = 0;
		int serviceChoreCount = 0;
		int serviceSendCount = 0;
		// The schedule count is the cache size and does not depend on the loop below.
		int timeScheduleCount = AWSScheduleCache.getInstance().size();
		for (Map<String, CCModel> map : list) {
			Collection<CCModel> ccList = map.values();
			for (CCModel model : ccList) {
				// The nine types jdbc, ws, http, vfs, jms, ftp, nativecall, login and ldap count
				// toward techCount; sap and jde count toward appCount; dbpoll and filepoll toward
				// pollCount; servicetask toward serviceChoreCount; and wspolicy and wsprovider
				// toward serviceSendCount.
				if (model.getType().equals("jdbc")) {
					techCount++;
				} else if (model.getType().equals("ws")) {
					techCount++;
				} else if (model.getType().equals("http")) {
					techCount++;
				} else if (model.getType().equals("vfs")) {
					techCount++;
				} else if (model.getType().equals("jms")) {
					techCount++;
				} else if (model.getType().equals("ftp")) {
					techCount++;
				} else if (model.getType().equals("nativecall")) {
					techCount++;
				} else if (model.getType().equals("login")) {
					techCount++;
				} else if (model.getType().equals("ldap")) {
					techCount++;
				} else if (model.getType().equals("sap")) {
					appCount++;
				} else if (model.getType().equals("jde")) {
					appCount++;
				} else if (model.getType().equals("dbpoll")) {
					pollCount++;
				} else if (model.getType().equals("filepoll")) {
					pollCount++;
				} else if (model.getType().equals("servicetask")) {
					serviceChoreCount++;
				} else if (model.getType().equals("wspolicy")) {
					serviceSendCount++;
				} else if (model.getType().equals("wsprovider")) {
					serviceSendCount++;
				}
			}
		}
		macroLibraries.put("techCount", techCount);
		macroLibraries.put("appCount", appCount);
		macroLibraries.put("pollCount", pollCount);
		macroLibraries.put("serviceChoreCount", serviceChoreCount);
		macroLibraries.put("serviceSendCount", serviceSendCount);
		macroLibraries.put("timeScheduleCount", timeScheduleCount);

	}

	/**
	 * Collects the UIDs holding any permission on the fixed resource id. Direct user assignments
	 * are added as is, and each assigned role expands to its members from both UserCache and
	 * UserMapCache. The Set drops duplicates, and other assignment types are ignored.
	 */
	private Set<String> getUids() {
		Map<String, String> permissionIds = PermissionListCache
				.getPermissionsByResourceId("obj_ed721d4f4b5e468caa6fb5e0438c9918");
		List<PermissionAssnModel> assignments = PermissionAssnCache.getListByPermission(permissionIds.keySet());
		Set<String> users = new HashSet<String>();
		for (PermissionAssnModel p : assignments) {
			if ("user".equals(p.getAssignmentType())) {
				users.add(p.getAssignmentId());
			} else if ("role".equals(p.getAssignmentType())) {
				String roleId = p.getAssignmentId();
				List<UserModel> us = UserCache.getUserListOfRole(roleId);
				for (UserModel u : us) {
					users.add(u.getUID());
				}
				List<UserMapModel> ums = UserMapCache.getMapListOfRole(roleId);
				for (UserMapModel um : ums) {
					users.add(um.getUID());
				}
			}
		}
		return users;
	}

	/**
	 * Lists users from getUids whose app teams are all valid, then lists every team with its
	 * member count. Iteration follows the HashSet, so the order of consoleJson is not defined.
	 */
	public String getLevelUser() {
		JSONArray consoleArray = new JSONArray();
		ResponseObject ro = ResponseObject.newOkResponse();

		for (String uid : getUids()) {
			List<AppTeam> teams = AppPlatformConfig.getAppTeamsByMember(uid);
			// Users in no app team are skipped, so an empty team list never passes the all-valid
			// check.
			if(teams.size()==0){
				continue;
			}
			boolean isAllValid = true;
			for(AppTeam appTeam:teams){
				if(!appTeam.isValid()){
					isAllValid = false;
					break;
				}
			}
			if(isAllValid){
				UserModel um = UserCache.getModel(uid);
				// UIDs missing from UserCache and closed accounts are left out; each included user
				// gets the same fixed photo path.
				if (um != null) {
					if (um.isClosed()) {
						continue;
					} else {
						JSONObject object = new JSONObject();
						String name = um.getUserName();
						String url = "../commons/img/photo.png";
						object.put("name", name);
						object.put("uid", um.getUID());
						object.put("url", url);
						consoleArray.add(object);
					}

				}
			}
		}
		ro.put("consoleJson", consoleArray);
		List<AppTeam> list = AppPlatformConfig.getTeams();
		JSONArray groupArray = new JSONArray();
		for (AppTeam appTeam : list) {
			JSONObject object = new JSONObject();
			String name = appTeam.getName();
			int count = appTeam.getMembers().size();
			object.put("name", name);
			object.put("count", count);
			groupArray.add(object);
		}
		ro.put("groupJson", groupArray);
		return ro.toString();
	}


	/**
	 * Merges up to five patch records, up to five bootstrap patch records and recent app audit-log
	 * entries into one list, sorted newest first by formatted time.
	 */
	public String getRecentOperation() {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<DashBoardModel> list = null;
		
		Connection conn = null;
		try {
			conn = DBSql.open();
			
			String patchsql = "SELECT * FROM SYS_PATCH ORDER BY OPDATE DESC";
			// The pagination wrapper limits the query to the first five rows of the descending
			// order.
			patchsql = SQLPagination.getPaginitionSQL(patchsql, 0, 5);
			
			List<DashBoardModel> plist = DBSql.query(conn, patchsql, new RowMapper<DashBoardModel>() {
				
				@Override
				public DashBoardModel mapRow(ResultSet rs, int rowNum) throws SQLException {
					DashBoardModel mybean = new DashBoardModel();
					String opp = rs.getString("OPSTATE");	
					String versionid = rs.getString("VERSIONID");
					int releasetype = rs.getInt("RELEASETYPE");
					String text="";
					// The release-type tag is appended only in PaaS cloud mode; other release
					// types add nothing.
					if(Quota.isPaasCloud()){
						if(1==releasetype){
							text = new StringBuilder("[").append(I18nRes.findValue("_bpm.platform","正式版")).append("]").toString();
						}else if(2==releasetype){
							text = new StringBuilder("[").append(I18nRes.findValue("_bpm.platform","预览版")).append("]").toString();
						}
					}
					String operate ="";
					// Each known OPSTATE maps to a localized label; an empty or unknown state
					// leaves operate as "".
					if(!UtilString.isEmpty(opp)){
						if (opp.equals("downloading")) {
							mybean.setOperate(operate);
							operate = I18nRes.findValue("_bpm.platform", "AWS_MAIN_下载中");
						}else if (opp.equals("downloaded")) {
							operate = I18nRes.findValue("_bpm.platform", "AWS_MAIN_下载完成");
						}else if (opp.equals("downloaded")) {
							operate = I18nRes.findValue("_bpm.platform", "AWS_MAIN_计划安装");
						}else if (opp.equals("upgrading")) {
							operate = I18nRes.findValue("_bpm.platform", "AWS_MAIN_升级中");
						}else if (opp.equals("upgraded")) {
							operate = I18nRes.findValue("_bpm.platform", "升级");
						}else if (opp.equals("degraded")) {
							operate = I18nRes.findValue("_bpm.platform", "降级");
						}
					}
					String datetime= UtilDate.datetimeFormat(rs.getTimestamp("OPDATE"));
					mybean.setOperate(operate);
					// String.valueOf turns a null VERSIONID into the text "null" rather than
					// failing.
					mybean.setAppName(new StringBuilder(String.valueOf(versionid)).append(text).toString());
					mybean.setId(rs.getString("ID"));
					// opeDate is "formatted datetime#alias date"; the comparator below relies on
					// the '#' to cut off the alias.
					mybean.setOpeDate(new StringBuilder(String.valueOf(datetime)).append("#").append(UtilDate.getAliasDate(rs.getString("OPDATE"))).toString());
					return mybean;
				}
			});
			
			String databasesql = "SELECT * FROM SYS_PATCH_BOOTSTRAP ORDER BY BEGINTIME DESC";
			databasesql = SQLPagination.getPaginitionSQL(databasesql, 0, 5);
			List<DashBoardModel> dlist = DBSql.query(conn, databasesql, new RowMapper<DashBoardModel>() {
				
				@Override
				public DashBoardModel mapRow(ResultSet rs, int rowNum) throws SQLException {
					DashBoardModel mybean = new DashBoardModel();
					mybean.setOperate(I18nRes.findValue("_bpm.platform", "补丁"));
					// A null PATCHNAME would raise a NullPointerException from toUpperCase.
					mybean.setAppName(rs.getString("PATCHNAME").toUpperCase());
					mybean.setId(rs.getString("ID"));
					String datetime= UtilDate.datetimeFormat(rs.getTimestamp("BEGINTIME"));
					mybean.setOpeDate(new StringBuilder(String.valueOf(datetime)).append("#").append(UtilDate.getAliasDate(rs.getString("BEGINTIME"))).toString());
					return mybean;
				}
			});
			
			// Audit entries are limited to those newer than one month before now, bound as the
			// query parameter.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH,-1);
			
			String sql = "SELECT * FROM SYS_AUDIT_LOG where LOG_CATALOG='amc' AND OP_TIME>? ORDER BY OP_TIME DESC";
			// The audit limit tops the merged list up to 20 rows: 5 patch rows and 3 bootstrap
			// rows leave 12. The limit stays 10 only when plist has at least 10 rows.
			int limit = 10;
			if(plist.size()<10){
				limit = 20  - plist.size() - dlist.size(); 
			}
			sql = SQLPagination.getPaginitionSQL(sql, 0, limit);
			
			list = DBSql.query(conn, sql, new RowMapper<DashBoardModel>() {

				@Override
				public DashBoardModel mapRow(ResultSet rs, int rowNum) throws SQLException {
					DashBoardModel mybean = new DashBoardModel();
					String op = rs.getString("OP");
					if ("upgrade".equals(op)) {
						op = I18nRes.findValue("_bpm.platform", "升级");
					} else if ("install".equals(op)) {
						op = I18nRes.findValue("_bpm.platform", "安装");
					} else if ("uninstall".equals(op)) {
						op = I18nRes.findValue("_bpm.platform", "卸载");
					} else if ("delete".equals(op)) {
						op = I18nRes.findValue("_bpm.platform", "删除");
					} else if ("restore".equals(op)) {
						op = I18nRes.findValue("_bpm.platform", "还原1");
					}
					mybean.setOperate(op);
					String logObj = rs.getString("LOG_OBJECT");
					// An empty LOG_OBJECT becomes "a/a". The text is split at its first '/': "x/y"
					// gives appId x and appName y. With no '/' or a leading '/', the whole text is
					// the appId and OP_INFO becomes the name.
					if(UtilString.isEmpty(logObj)){
						logObj = "a/a";
					}
					int indx = logObj.indexOf("/");
					if(indx>0){
						mybean.setAppName(logObj.substring(indx+1));
						mybean.setAppId(logObj.substring(0,indx));	
					}else{
						mybean.setAppId(logObj);
						mybean.setAppName(rs.getString("OP_INFO"));
					}

					mybean.setId(rs.getString("ID"));
					String datetime= UtilDate.datetimeFormat(rs.getTimestamp("OP_TIME"));
					mybean.setOpeDate(new StringBuilder(String.valueOf(datetime)).append("#").append(UtilDate.getAliasDate(rs.getString("OP_TIME"))).toString());
					return mybean;
				}
			},new Timestamp(calendar.getTimeInMillis()));
		
			list.addAll(plist);
			list.addAll(dlist);
			// Sorting is a descending string comparison on the text before '#', so it matches time
			// order only as far as the datetime text sorts that way.
			Collections.sort(list,new Comparator<DashBoardModel>(){

				@Override
				public int compare(DashBoardModel o1, DashBoardModel o2) {
					String d1 = o1.getOpeDate();
					String d2 = o2.getOpeDate();
					String s1 = d1.substring(0,d1.indexOf("#"));
					String s2 = d2.substring(0,d2.indexOf("#"));
					//递减
					return s2.compareTo(s1);
				}
				
			});			
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
		} finally {
			DBSql.close(conn);	
		}
		ro.put("list", list);
		return ro.toString();
	}

	public String getDeveloperNews() {
		List list = new ArrayList();
		ResponseObject ro = ResponseObject.newOkResponse();
		DeveloperNewsCache.getCache();
		Iterator<DeveloperModel> it = DeveloperNewsCache.getListOfDeveloperNews();
		while (it.hasNext()) {
			DeveloperModel model = it.next();
			String date = model.getPubDate();
			// pubDate must contain a space before the time part. For a time of "14:05:33", par2
			// becomes "14:05", and par1 holds the alias date of the full value.
			String time2 = date.split(" ")[1];
			time2 = time2.substring(0, time2.lastIndexOf(":"));
			String time1 = UtilDate.getAliasDate(date);
			model.setPar2(time2);
			model.setPar1(time1);
			list.add(model);
		}
		// News is ordered by descending pubDate text, compared with a Chinese-locale Collator
		// created for each comparison.
		Collections.sort(list, new Comparator<DeveloperModel>() {
			@Override
			public int compare(DeveloperModel o1, DeveloperModel o2) {
				Collator myCollator = Collator.getInstance(Locale.CHINA);

				return myCollator.compare(o2.getPubDate(), o1.getPubDate());
			}

		});
		ro.put("list", list);
		return ro.toString();

	}

}
