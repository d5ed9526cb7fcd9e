/*
 * Builds and runs queries over running and finished processes and tasks for maintenance views,
 * using the SDK's task, history-task and process query builders. The append*SearchCondition
 * methods narrow a builder by request type (root, app, category, process group, definition or
 * definition version). They turn the user's app permissions or the process definition cache into
 * process-group filters. The stat methods run builders narrowed this way and reuse a builder's
 * generated SQL to count rows per CONTROLSTATE. When a lookup yields no groups, the never-true
 * condition "1 <> 1" is added, so the query returns no rows instead of every row.
 */
package com.evvalio.bpms.maintain.process.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.query.AbstQuery;
import com.evvalio.bpms.commons.query.Query;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessRuntimeUtil {
	/**
	 * Only an empty or "root" requestType adds a filter here: the process groups of apps the user
	 * may manage or read. Other request types run the query as given. Either branch then sorts by
	 * begin time, newest first, and hands start and lineNumber to listPage. A query of any other
	 * type gives an empty list.
	 */
	public static List<TaskInstance> getTaskInstanceRecords(Query query,int start, int lineNumber,String uid,String requestType) {
		List<TaskInstance> list=new ArrayList<TaskInstance>();
		if  (query instanceof TaskQueryAPI) {
			TaskQueryAPI taskQueryAPI = (TaskQueryAPI) query;
			if ("".equals(requestType) || "root".equals(requestType)) {
				List<String> processGroupIdList = getProcessGroupListByAppManageRead(uid);
				if (processGroupIdList != null && !processGroupIdList.isEmpty()) {
					taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
				}  else {
					// The user can see no group, so this clause makes the query match nothing;
					// leaving the query unfiltered would list tasks from every app.
					taskQueryAPI= taskQueryAPI.addQuery("1 <> 1", null);
				}
			}
			return taskQueryAPI.orderByBeginTime().desc().listPage(start, lineNumber);
		} else if  (query instanceof HistoryTaskQueryAPI) {
			HistoryTaskQueryAPI historyTaskQueryAPI = (HistoryTaskQueryAPI) query;
			//如果来源为空或者流程根节点
            if ("".equals(requestType) || "root".equals(requestType)) {
                List<String> processGroupIdList = getProcessGroupListByAppManageRead(uid);
                if (processGroupIdList != null && !processGroupIdList.isEmpty()) {
                    historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(processGroupIdList);
                }else {
                    historyTaskQueryAPI = historyTaskQueryAPI.addQuery("1 <> 1", null);
                }
            }
            List<HistoryTaskInstance> historyTaskInstanceModels = historyTaskQueryAPI.orderByBeginTime().desc().listPage(start, lineNumber);
            // Copied into the TaskInstance list, which compiles because HistoryTaskInstance is a
            // TaskInstance type.
            list.addAll(historyTaskInstanceModels);
			return list;
		}else {
			return list;
		}
	}
	
	/**
	 * Runs the caller's query unchanged, with no permission filter and no ordering added here.
	 */
	public static List<TaskInstance> getClaimInstanceRecords(TaskQueryAPI taskQueryAPI,int start, int lineNumber) {
		return taskQueryAPI.listPage(start, lineNumber);
	}

	public static List<ProcessInstance> getProcessInstanceRecords(ProcessQueryAPI processQueryAPI,int start, int lineNumber) {
		return processQueryAPI.listPage(start, lineNumber);
	}
	
	/**
	 * Lists the direct child processes of the given instance. When a partition id is stored for
	 * the parent, only that partition is searched.
	 */
	public static List<ProcessInstance> getSubProcessInstanceRecords(String processInstId) {
		ProcessQueryAPI processQueryAPI = SDK.getProcessQueryAPI().parentProcessInstId(processInstId);
		String pt = SDK.getSADAPI().queryPartitionIdByProcessInstId(processInstId);
		if (!UtilString.isEmpty(pt)){
			processQueryAPI.partition(new String[]{pt});
		}
		return processQueryAPI.list();
	}
	
	/**
	 * Gathers the history tasks of every direct child process of the given parent, newest first
	 * within each child. Children are concatenated in the order the child query returns them. With
	 * a known partition, both the child query and each task query stay in that partition;
	 * otherwise each task query uses supportUnion instead.
	 */
	public static List<TaskInstance> getSubTaskInstanceRecords(String processParentInstId) {
		ProcessQueryAPI processQueryAPI = SDK.getProcessQueryAPI().parentProcessInstId(processParentInstId);
		String pt = SDK.getSADAPI().queryPartitionIdByProcessInstId(processParentInstId);
		boolean sad = false;
		if (!UtilString.isEmpty(pt)){
			sad = true;
			processQueryAPI.partition(new String[]{pt});
		}
		List<ProcessInstance> subProcessInstanceModels = processQueryAPI.list();
		List<TaskInstance> list = new ArrayList<TaskInstance>();
		for(ProcessInstance subProcessInstanceModel:subProcessInstanceModels) {
			// A new builder is made per child so that each child's processInstId condition does
			// not pile onto the previous ones.
			HistoryTaskQueryAPI historyTaskQueryAPI= SDK.getHistoryTaskQueryAPI().orderByBeginTime().desc();
			if (sad) {
				list.addAll(historyTaskQueryAPI.processInstId(subProcessInstanceModel.getId()).partition(new String[]{pt}).list());
			}else {
				list.addAll(historyTaskQueryAPI.processInstId(subProcessInstanceModel.getId()).supportUnion().list());
			}			
		}
		return list;
	}
	
	/**
	 * Returns 0 for any query that is neither a task nor a history-task query, matching the empty
	 * list from getTaskInstanceRecords.
	 */
	public static long getTaskInstanceCount(Query query) {
		if (query instanceof TaskQueryAPI) 
			return ((TaskQueryAPI) query).count();
		 else if (query instanceof HistoryTaskQueryAPI) 
			return ((HistoryTaskQueryAPI) query).count();
		else 
			return 0;
	}
	
	/**
	 * Every process state key starts at 0, so states with no rows still appear. A grouped count
	 * then overwrites the key of each CONTROLSTATE value found, and any state value not listed
	 * here is added as a new key.
	 */
	public static JSONObject statProcessInstByState(String appId,String requestType,String param,String uid){
		JSONObject jo = new JSONObject();
		jo.put("active", 0);
		jo.put("suspend", 0);
		jo.put("end", 0);
		jo.put("terminate", 0);
		jo.put("cancel", 0);
		ProcessQueryAPI processQueryAPI = SDK.getProcessQueryAPI();
		appendProcessSearchCondition(appId,requestType,param,processQueryAPI,uid);
		// The builder is never run itself; only its SQL and bound parameters are read, so the
		// grouped count uses exactly the same conditions.
		String sql = ((AbstQuery)processQueryAPI).getSql();
		Map params = ((AbstQuery)processQueryAPI).getSqlParameters();
		// Everything before the first "FROM" is replaced. For example, "SELECT * FROM T WHERE G IN
		// (...)" becomes "SELECT CONTROLSTATE, COUNT(*) AS C FROM T WHERE G IN (...) GROUP BY
		// CONTROLSTATE". The generated SQL must contain an upper-case "FROM", or substring(-1)
		// throws.
		sql = "SELECT CONTROLSTATE, COUNT(*) AS C "+sql.substring(sql.indexOf("FROM"))+" GROUP BY CONTROLSTATE";
		List<RowMap> list = DBSql.getMaps(sql, params);
		for (RowMap rp : list){
			jo.put(rp.getString("CONTROLSTATE"), rp.getInt("C"));
		}		
		return jo;
	}
	
	/**
	 * Combines counts from several separately built queries, each given the same search
	 * conditions. "active" counts every matching running task with no state filter. "suspend" and
	 * "noperson" count running tasks, and "error" counts history tasks over the union. The
	 * remaining history states come from a grouped SQL count.
	 */
	public static JSONObject statTaskInstByState(String appId,String requestType,String param,String uid){
		JSONObject jo = new JSONObject();
		
		//Task 部分，按照Task API模型的状态查询（含：活动、挂起、错误）
		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI();
		appendTaskSearchCondition(appId,requestType,param,taskQueryAPI,uid);		
		jo.put("active", taskQueryAPI.count());
		
		// A fresh builder is needed here: adding controlState to the first builder would have
		// narrowed it as well.
		TaskQueryAPI suspendQueryAPI = SDK.getTaskQueryAPI();
		appendTaskSearchCondition(appId,requestType,param,suspendQueryAPI,uid);		
		jo.put("suspend", suspendQueryAPI.controlState("suspend").count());
		
		HistoryTaskQueryAPI historyTaskQueryAPI = SDK.getHistoryTaskQueryAPI().supportUnion();
		appendHistoryTaskSearchCondition(appId,requestType,param,historyTaskQueryAPI,uid);
		jo.put("error", historyTaskQueryAPI.controlState("error").count());
		// Defaults for history states; the grouped count below overwrites any state that has rows.
		jo.put("complete", 0);
		jo.put("cancel", 0);
		jo.put("compensate", 0);
		jo.put("delete", 0);
		jo.put("terminate", 0);
		
		//HistoryTask 部分，按照history task API模型的状态查询
		HistoryTaskQueryAPI historyStateQueryAPI = SDK.getHistoryTaskQueryAPI();
		appendHistoryTaskSearchCondition(appId,requestType,param,historyStateQueryAPI,uid);
		String sql = ((AbstQuery)historyStateQueryAPI).getSql();
		Map params = ((AbstQuery)historyStateQueryAPI).getSqlParameters();
		sql = "SELECT CONTROLSTATE, COUNT(*) AS C "+sql.substring(sql.indexOf("FROM"))+" GROUP BY CONTROLSTATE";
		List<RowMap> list = DBSql.getMaps(sql, params);
		for (RowMap rp : list){
			jo.put(rp.getString("CONTROLSTATE"), rp.getInt("C"));
		}	
		
		//已完成
		jo.put("complete", historyStateQueryAPI.controlState("complete").count());
		
		//任务无人处理
		TaskQueryAPI noPersonQueryAPI = SDK.getTaskQueryAPI().claimToAdministrator();
		appendTaskSearchCondition(appId,requestType,param,noPersonQueryAPI,uid);		
		jo.put("noperson", noPersonQueryAPI.count());
		
		return jo;
	}
	
	/**
	 * Filters reach the caller only through the builder object it passed in, because assigning to
	 * the parameter changes nothing outside. An empty or "root" requestType filters by the process
	 * groups of apps the user manages. BMApp and BMCategory take groups from the definition cache.
	 * BMPDGroup, BMPD and BMPDV filter by param directly. A null or unknown requestType adds no
	 * condition.
	 */
	public static void appendHistoryTaskSearchCondition (String appId,String requestType,String param,HistoryTaskQueryAPI historyTaskQueryAPI,String uid){
		 if ("".equals(requestType) || "root".equals(requestType)) {
			List<String> processGroupIdList = getProcessGroupListByAppPerm(uid);
			if (processGroupIdList != null && !processGroupIdList.isEmpty()) {
				historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(processGroupIdList);
			}  else {
				historyTaskQueryAPI= historyTaskQueryAPI.addQuery("1 <> 1", null);
			}
		} else {
			if ("BMApp".equals(requestType)) {
				String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);
				if (processGroupIds == null || processGroupIds.length == 0) {
					historyTaskQueryAPI= historyTaskQueryAPI.addQuery("1 <> 1", null);
				} else {
					historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
	
			} else if ("BMCategory".equals(requestType)) {
				Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId,param);
				// getGroupsOfCategory results are keyed by process group id, so the keys are the
				// ids to filter on.
				String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
				if (processGroupIds == null || processGroupIds.length == 0) {
					historyTaskQueryAPI= historyTaskQueryAPI.addQuery("1 <> 1", null);
				} else {
					historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMPDGroup".equals(requestType)){
				historyTaskQueryAPI = historyTaskQueryAPI.processGroupId(param);
			} else if ("BMPD".equals(requestType)) {
				historyTaskQueryAPI = historyTaskQueryAPI.processDefId(param);
			} else if ("BMPDV".equals(requestType)) {
				historyTaskQueryAPI = historyTaskQueryAPI.processDefVerId(param);
			}		
		} 
	}
	
	/**
	 * Same branches as appendTaskSearchCondition, applied to a running-task query.
	 */
	public static void appendActiveTaskSearchCondition (String appId,String requestType,String param,TaskQueryAPI taskQueryAPI,String uid){
		if ("".equals(requestType) || "root".equals(requestType)) {
			List<String> processGroupIdList = getProcessGroupListByAppPerm(uid);
			if (processGroupIdList != null && !processGroupIdList.isEmpty()) {
				taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
			}  else {
				taskQueryAPI= taskQueryAPI.addQuery("1 <> 1", null);
			}
		} else {
			if ("BMApp".equals(requestType)) {
				String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);
				if (processGroupIds == null || processGroupIds.length == 0) {
					taskQueryAPI= taskQueryAPI.addQuery("1 <> 1", null);
				} else {
					taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
	
			} else if ("BMCategory".equals(requestType)) {
				Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId,param);
				String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
				if (processGroupIds == null || processGroupIds.length == 0) {
					taskQueryAPI= taskQueryAPI.addQuery("1 <> 1", null);
				} else {
					taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMPDGroup".equals(requestType)){
				taskQueryAPI = taskQueryAPI.processGroupId(param);
			} else if ("BMPD".equals(requestType)) {
				taskQueryAPI = taskQueryAPI.processDefId(param);
			} else if ("BMPDV".equals(requestType)) {
				taskQueryAPI = taskQueryAPI.processDefVerId(param);
			}		
		} 
	}
	
	public static void appendTaskSearchCondition (String appId,String requestType,String param,TaskQueryAPI taskQueryAPI,String uid){
		if ("".equals(requestType) || "root".equals(requestType)) {
			List<String> processGroupIdList = getProcessGroupListByAppPerm(uid);
			if (processGroupIdList != null && !processGroupIdList.isEmpty()) {
				taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
			}  else {
				taskQueryAPI= taskQueryAPI.addQuery("1 <> 1", null);
			}
		} else {
			if ("BMApp".equals(requestType)) {
				String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);
				if (processGroupIds == null || processGroupIds.length == 0) {
					taskQueryAPI= taskQueryAPI.addQuery("1 <> 1", null);
				} else {
					taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
	
			} else if ("BMCategory".equals(requestType)) {
				Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId,param);
				String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
				if (processGroupIds == null || processGroupIds.length == 0) {
					taskQueryAPI= taskQueryAPI.addQuery("1 <> 1", null);
				} else {
					taskQueryAPI = taskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMPDGroup".equals(requestType)){
				taskQueryAPI = taskQueryAPI.processGroupId(param);
			} else if ("BMPD".equals(requestType)) {
				taskQueryAPI = taskQueryAPI.processDefId(param);
			} else if ("BMPDV".equals(requestType)) {
				taskQueryAPI = taskQueryAPI.processDefVerId(param);
			}		
		} 
	}
	
	/**
	 * Reads the platform property isStatShowDW, which defaults to true when blank. Boolean.valueOf
	 * makes any text other than "true" (in any case) false. When false, group lookups keep only
	 * definitions with engine type 0, through getWorkflowProcessGroupListByAppPerm,
	 * getProcessGroupIds and getGroupsOfCategory. When true, the cache's own group lookups are
	 * used.
	 */
	public static void appendProcessSearchCondition (String appId,String requestType,String param,ProcessQueryAPI processQueryAPI,String uid){
		String isStatShowDWStr = SDK.getAppAPI().getProperty("_bpm.platform", "isStatShowDW");
		boolean isStatShowDW = true;
		if (!UtilString.isEmpty(isStatShowDWStr)){
			isStatShowDW = Boolean.valueOf(isStatShowDWStr);
		}
		if ("".equals(requestType) || "root".equals(requestType)) {
			List<String> processGroupIdList ;
			if (isStatShowDW){
				processGroupIdList = getProcessGroupListByAppPerm(uid);
			} else {
				processGroupIdList = getWorkflowProcessGroupListByAppPerm(uid);
			}
			
			if (processGroupIdList != null && !processGroupIdList.isEmpty()) {
				processQueryAPI = processQueryAPI.processGroupIds(processGroupIdList);
			}  else {
				processQueryAPI= processQueryAPI.addQuery("1 <> 1", null);
			}
		} else {
			if ("BMApp".equals(requestType)) {
				String[] processGroupIds;
				if (isStatShowDW){
					processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);
				} else {
					processGroupIds = getProcessGroupIds(appId);
				}
				
				if (processGroupIds == null || processGroupIds.length == 0) {
					processQueryAPI= processQueryAPI.addQuery("1 <> 1", null);
				} else {
					processQueryAPI = processQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
	
			} else if ("BMCategory".equals(requestType)) {
				Map<String, String> processGroups;
				if (isStatShowDW){
					processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId,param);
				} else {
					processGroups = getGroupsOfCategory(appId,param);
				}
				
				String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
				if (processGroupIds == null || processGroupIds.length == 0) {
					processQueryAPI= processQueryAPI.addQuery("1 <> 1", null);
				} else {
					processQueryAPI = processQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
				}
			} else if ("BMPDGroup".equals(requestType)){
				processQueryAPI = processQueryAPI.processGroupId(param);
			} else if ("BMPD".equals(requestType)) {
				processQueryAPI = processQueryAPI.processDefId(param);
			} else if ("BMPDV".equals(requestType)) {
				processQueryAPI = processQueryAPI.processDefVerId(param);
			}		
		} 
	}

	/**
	 * 获取查询指定流程定义节点中活动任务节点的活动任务的数量
	 * @param activityId 活动节点的ID
	 */
	public static long getActiveTaskCountOfProcessInst(String processInstId, String activityId) {
		// Counts running user tasks of one instance at one activity, limited to active tasks with
		// taskState 1.
		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI().activityType("userTask").activeTask().taskState(1).processInstId(processInstId)
		.activityDefId(activityId);
		return taskQueryAPI.count();
	}
	
	public static String getNewList(String jsonArrayText){
		
		// replaceAll takes regular expressions, hence the escaped brackets. For example, ["a","b"]
		// becomes "a b": brackets and quotes are dropped, and each comma turns into a space.
		return jsonArrayText.replaceAll("\\[", "").replaceAll("\\]","").replaceAll("\"","").replaceAll(",", " ");
		
	}

	/**
	 * 超级管理员直接返回，其他用户目前也不附加条件
	 * @param api
	 * @param uid
	 */
	public static void setProcessDefCondition(TaskQueryAPI api, String uid) {
		// Adds no condition on either path, so the api is left as it was.
		if(GradeSecurityUtil.isSuperMaster(uid)){
			return;
		}
	}
	
	/**
	 * Builds a quoted, comma-separated id list, for example 'p1','p2' for definitions p1 and p2.
	 * The trailing comma is trimmed, and an empty list gives "".
	 */
	public static String getPrcessDefIdConditionByAppPerm(List<ProcessDefinition> list,String uid) {
		StringBuilder sb = new StringBuilder();
		for (ProcessDefinition pd:list) {
			sb.append("'").append(pd.getId()).append("'").append(",");
		}
		if (sb.toString().endsWith(",")) {
			sb.setLength(sb.length()-1);
		}
		return sb.toString();
	}

	/**
	 * Collects the process group ids of every visible installed management app that
	 * isManagementApp confirms for this user. The list is never null and is empty when no app
	 * qualifies.
	 */
	public static List<String> getProcessGroupListByAppPerm(String uid) {
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledManagementApps(uid);
		List<String>  list = new ArrayList<String>();
		for (AppContext appContext:apps){
			if (AMCAPIManager.isManagementApp(appContext.getId(),uid)){
				String[] processGroupIds =  ProcessDefCache.getInstance().getGroupIds(appContext.getId());
				list.addAll(Arrays.asList(processGroupIds));
			}
		}
		return list;
	}
	
	/**
	 * Wider than getProcessGroupListByAppPerm: apps the user may develop, manage or only read are
	 * considered, and an app counts if it is either a management or a read-only app for the user.
	 */
	public static List<String> getProcessGroupListByAppManageRead(String uid) {
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManageAndReadApps(uid);
		List<String>  list = new ArrayList<String>();
		for (AppContext appContext:apps){
			if (AMCAPIManager.isManagementApp(appContext.getId(),uid) || AMCAPIManager.isReadonlyApp(appContext.getId(),uid)){
				String[] processGroupIds =  ProcessDefCache.getInstance().getGroupIds(appContext.getId());
				list.addAll(Arrays.asList(processGroupIds));
			}
		}
		return list;
	}
	
	/**
	 * Like getProcessGroupListByAppPerm, but the groups are limited to definitions with engine
	 * type 0 through getProcessGroupIds.
	 */
	public static List<String> getWorkflowProcessGroupListByAppPerm(String uid) {
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledManagementApps(uid);
		List<String>  list = new ArrayList<String>();
		for (AppContext appContext:apps){
			if (AMCAPIManager.isManagementApp(appContext.getId(),uid)){
				String[] processGroupIds =  getProcessGroupIds(appContext.getId());
				list.addAll(Arrays.asList(processGroupIds));
			}
		}
		return list;
	}
	
	/**
	 * Uses the HashMap keys as a set, so a group shared by several definitions appears once. The
	 * array order follows the HashMap, not the definitions. Definitions with an empty group id or
	 * a non-zero engine type are skipped.
	 */
	public static String[]  getProcessGroupIds(String appId) {
		Map<String, String> groups = new HashMap<String, String>();
		for (ProcessDefinition processDefinition : ProcessDefCache.getInstance().getListByApp(appId).values()) {
			if (!UtilString.isEmpty(processDefinition.getProcessGroupId()) && processDefinition.getEngineType()==0){
				groups.put(processDefinition.getProcessGroupId(), "");
			}
		}
		String[]  list = new String[groups.size()];
		return groups.keySet().toArray(list);
	}
	
	/**
	 * Maps group id to group name for definitions with engine type 0 whose category name equals
	 * category exactly. When two definitions share a group id, the name of the later one is kept.
	 */
	public static Map<String, String> getGroupsOfCategory(String appId, String category) {
		Map<String, String> groups = new HashMap<String, String>();
		
		for (ProcessDefinition processDefinition : ProcessDefCache.getInstance().getListOfCategory(appId, category)) {
			if (processDefinition.getEngineType()==0&&processDefinition.getCategoryName() != null && processDefinition.getCategoryName().equals(category)) {
				groups.put(processDefinition.getProcessGroupId(), processDefinition.getProcessGroupName());
			}
		}
		return groups;
	}
}
