package com.evvalio.bpms.maintain.process;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.maintain.process.util.ProcessRuntimeUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Maintenance actions on running process and task instances. Each change that succeeds writes a
 * "prm" audit entry with the caller's UID and IP.
 */
public class ProcessRuntimeMainWeb extends ActionWeb {

	private HistoryTaskQueryAPI getHistoryTaskQueryAPI(String appId, String requestType, String param, String condition) {
		HistoryTaskQueryAPI historyTaskQueryAPI = SDK.getHistoryTaskQueryAPI();
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();
		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);
			String name = UtilJson.optString(jo, "name");
			String value = "";
			// A value that is only whitespace is kept untrimmed, an empty value skips the
			// condition, and any other value is trimmed before use.
			if (UtilJson.optString(jo, "value").length() > 0 && UtilJson.optString(jo, "value").trim().equals("")) {
				value = UtilJson.optString(jo, "value");
			} else if (UtilJson.optString(jo, "value").trim().equals("")) {
				continue;
			} else {
				value = UtilJson.optString(jo, "value").trim();
			}
			if (name.equals("archives")) {
				historyTaskQueryAPI.partition(SADUtil.toPartition(value));
			} else if (name.equals("taskInstId")) {
				List<String> taskIdList = new ArrayList<String>();
				taskIdList.add(value);
				historyTaskQueryAPI = historyTaskQueryAPI.ids(taskIdList);
			} else if (name.equals("processInstId")) {
				historyTaskQueryAPI = historyTaskQueryAPI.processInstId(value);
			} else if (name.equals("title")) {
				// 按数据库类型转义模糊查询的特殊字符
				String dbSupply = AWSServerConf.getDatabaseProvider();
				if (dbSupply.toLowerCase().equals("oracle")) {
					value = value.replace("%", "/%");
				} else if (dbSupply.toLowerCase().equals("sqlserver")) {
					// The "[" must be escaped first, or the brackets added by the later
					// replacements would be escaped again.
					value = value.replace("[", "[[]");
					value = value.replace("%", "[%]");
					value = value.replace("^", "[^]");
					value = value.replace("_", "[_]");
				} else if (dbSupply.toLowerCase().equals("mysql")) {
					// Example for MySQL: a title of "50%" becomes "50\%", which is searched as
					// "%50\%%".
					value = value.replace("%", "\\%");
					value = value.replace("_", "\\_");
				} else if (dbSupply.toLowerCase().equals("db2")) {
				}
				historyTaskQueryAPI = historyTaskQueryAPI.titleLike("%" + value + "%");
			} 
			
			else if (name.equals("controlState")) {
				historyTaskQueryAPI = historyTaskQueryAPI.controlState(value);
			} else if (name.equals("taskState")) {
				historyTaskQueryAPI = historyTaskQueryAPI.taskState(Integer.parseInt(value));
			} else if (name.equals("claimType")) {
				// Only claim types 1, 2 and 3 add a filter; any other value is ignored.
				if (value.equals(String.valueOf(1))) {
					// 向部门认领
					historyTaskQueryAPI = historyTaskQueryAPI.claimToDepartment(null);
				} else if (value.equals(String.valueOf(2))) {
					// 向角色认领
					historyTaskQueryAPI = historyTaskQueryAPI.claimToRole(null);
				}else if (value.equals(String.valueOf(3))) {
					// 向人力资源组认领
					historyTaskQueryAPI = historyTaskQueryAPI.claimToTeam(null);
				}
			} else if (name.equals("owner")) {
				// Owner and target arrive as a value that is turned into a user id before
				// filtering.
				String uid = SDK.getORGAPI().getUserId(value);
				historyTaskQueryAPI = historyTaskQueryAPI.owner(uid);
			} else if (name.equals("activityType")) {
				historyTaskQueryAPI = historyTaskQueryAPI.activityType(value);
			} else if (name.equals("target")) {
				String uid = SDK.getORGAPI().getUserId(value);
				historyTaskQueryAPI = historyTaskQueryAPI.target(uid);
			} else if (name.equals("iobd")) {
				historyTaskQueryAPI = historyTaskQueryAPI.IOBD(value);
			} else if (name.equals("ioc")) {
				historyTaskQueryAPI = historyTaskQueryAPI.IOC(value);
			}  else if (name.equals("ior")) {
				historyTaskQueryAPI = historyTaskQueryAPI.IOR(value);
			}  else if (name.equals("ios")) {
				historyTaskQueryAPI = historyTaskQueryAPI.IOS(value);
			} 
			else if (name.equals("dateInterval")) {
				// startDate&endDate
				String interval = value;
				String[] intervals = interval.split("&");
				// String.split drops trailing empty strings, so "&" yields an empty array and
				// "date&" yields one element; "&date" still yields two, the first being empty.
				if (intervals == null || intervals.length == 0) {
					continue;
				}
				// The first part is taken at the start of its day and the second at the end of its
				// day.
				if (!"".equals(intervals[0])) {
					historyTaskQueryAPI = historyTaskQueryAPI.beginBefore(new Date(UtilDate.getTimes(intervals[0] + " 00:00:00", "yyyy-MM-dd HH:mm:ss")));
				}
				if (intervals.length > 1 && !"".equals(intervals[1])) {
					historyTaskQueryAPI = historyTaskQueryAPI.beginAfter(new Date(UtilDate.getTimes(intervals[1] + " 23:59:59", "yyyy-MM-dd HH:mm:ss")));
				}
			}
		}
		if ("BMApp".equals(requestType)) {
			String[] processGroupIds = ProcessDefCache.getInstance().getGroupIds(appId);
			if (processGroupIds == null || processGroupIds.length == 0) {
				// "1 <> 1" forces an empty result when the app has no process groups; leaving out
				// the group filter would instead match tasks of every group.
				historyTaskQueryAPI = (HistoryTaskQueryAPI) historyTaskQueryAPI.addQuery("1 <> 1", null);
			} else {
				historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
			}
		} else if ("BMCategory".equals(requestType)) {
			Map<String, String> processGroups = ProcessDefCache.getInstance().getGroupsOfCategory(appId, param);
			String[] processGroupIds = processGroups.keySet().toArray(new String[0]);
			if (processGroupIds == null || processGroupIds.length == 0) {
				// An empty category matches nothing, for the same reason as the app case.
				historyTaskQueryAPI = (HistoryTaskQueryAPI) historyTaskQueryAPI.addQuery("1 <> 1", null);
			} else {
				historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(Arrays.asList(processGroupIds));
			}
		} else if ("BMPDGroup".equals(requestType)) {
			historyTaskQueryAPI = historyTaskQueryAPI.processGroupId(param);
		} else if ("BMPD".equals(requestType)) {
			historyTaskQueryAPI = historyTaskQueryAPI.processDefId(param);
		} 
		else if ("BMTask".equals(requestType)) {
			historyTaskQueryAPI = historyTaskQueryAPI.activityDefId(param);
		} else if ("BMPDV".equals(requestType)) {
			historyTaskQueryAPI = historyTaskQueryAPI.processDefVerId(param);
		}
		// The union lookup is added only when no archive partition was chosen.
		if (!historyTaskQueryAPI.isPartition()) {
			historyTaskQueryAPI.supportUnion();
		}
		return historyTaskQueryAPI;
	}
	
	/**
	 * Takes comma-separated instance ids. A failed delete does not stop the loop, and only
	 * successful deletes are audited.
	 */
	public String deleteProcsssInst(String processInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(processInstIds.split(","));
		StringBuilder errorInfo=new StringBuilder();
		int errorSize=0;
		for (String processInstId : list) {
			ProcessInstance processInst=ProcessAPIManager.getInstance().getInstance(processInstId);
			boolean result=SDK.getProcessAPI().delete(processInst, getContext());
			if(! result) {
				errorSize++;
				errorInfo.append(processInstId).append(",");
				continue;
			}
			
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", processInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "delete", auditObjJO.toString(), 
					I18nRes.findValue("_bpm.platform", "删除流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		if(errorSize>0) {
			// With several failures, the failed ids, each ending in a comma, come before the
			// message. A single failure returns the message alone.
			if(errorSize>1) {
				errorInfo.append(I18nRes.findValue("_bpm.platform", "有删除前事件不允许该流程实例的删除"));
				ro.put("errorInfo", errorInfo.toString());
			}else {
				ro.put("errorInfo", I18nRes.findValue("_bpm.platform", "有删除前事件不允许该流程实例的删除"));
			}
		}
		return ro.toString();
	}
	
	/**
	 * Takes comma-separated task ids. Skipped and failed ids are collected separately, and the
	 * count of deleted tasks is always returned.
	 */
	public String deleteTaskInst(String taskInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(taskInstIds.split(","));
		String errorInfo="";
		int errorSize=0;
		int warnSize=0;
		int successSize=0;
		String warnInfo="";
		for (String taskInstId : list) {
			TaskInstance taskInst=SDK.getTaskAPI().query().detailById(taskInstId);
			// EAI tasks skip the branch check and are deleted directly.
			if(!taskInst.isEAITask()) {
				String processInstId=taskInst.getProcessInstId();
				long count=ProcessRuntimeUtil.getActiveTaskCountOfProcessInst(processInstId,taskInst.getActivityDefId());
				if(taskInst.getActivityType().equals("userTask")) {
					// An active userTask in state 1 needs at least 2 active tasks on its activity,
					// other userTasks at least 1. Otherwise the id is only warned about and not
					// deleted.
					if(taskInst.getControlState().equals("active")&&taskInst.getState()==1) {
						if(count<2) {
							warnSize++;
							warnInfo=warnInfo + taskInstId + ",";
							continue;
						}
					}else {
						if(count<1) {
							warnSize++;
							warnInfo=warnInfo + taskInstId + ",";
							continue;
						}
					}
				}
			}
			//删除
			boolean result=SDK.getTaskAPI().deleteTask(taskInst, super.getContext());
			if(! result) {	
				errorSize++;
				errorInfo=errorInfo + taskInstId + ",";
				continue;
			}
			successSize++;
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "delete", auditObjJO.toString(), 
					I18nRes.findValue("_bpm.platform", "删除任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		String log="";
		if(warnSize>0) {
			log=I18nRes.findValue("_bpm.platform", "任务实例")+"："+warnInfo+I18nRes.findValue("_bpm.platform", "请确保删除后当前分支至少有一个活动任务以供流程继续执行");
			log+="。";
		}
		if(errorSize>0) {
			log+=I18nRes.findValue("_bpm.platform", "任务实例")+"："+errorInfo+I18nRes.findValue("_bpm.platform", "删除失败");
		}
		// Warnings and failures are joined into one error text; successSize is still set.
		if(log.length()>0) {
			ro.err(log);
		}
		// 成功删除的任务数
		ro.put("successSize", successSize);
		return ro.toString();
	}
	
	/**
	 * Uses the same branch check as deleteTaskInst, but returns a warning and cancels nothing when
	 * the check fails.
	 */
	public String cancelTaskInst(String taskInstId,String cancelReason) {
		ResponseObject ro = ResponseObject.newOkResponse();
		TaskInstance taskInst=SDK.getTaskAPI().query().detailById(taskInstId);
		String processInstId=taskInst.getProcessInstId();
		long count=ProcessRuntimeUtil.getActiveTaskCountOfProcessInst(processInstId,taskInst.getActivityDefId());
		if(taskInst.getActivityType().equals("userTask")) {
			if(taskInst.getControlState().equals("active")&&taskInst.getState()==1) {
				if(count<2) {
					ro.warn(I18nRes.findValue("_bpm.platform", "请确保取消后当前分支至少有一个活动任务以供流程继续执行"));
					return ro.toString();
				}
			}else {
				if(count<1) {
					ro.warn(I18nRes.findValue("_bpm.platform", "请确保取消后当前分支至少有一个活动任务以供流程继续执行"));
					return ro.toString();
				}
			}
		}
		SDK.getTaskAPI().cancelTask(taskInst,getContext().getUID(),cancelReason);
		JSONObject auditObjJO = new JSONObject();
		auditObjJO.put("processInstId", taskInst.getProcessInstId());
		auditObjJO.put("taskInstId", taskInstId);
		SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), 
				I18nRes.findValue("_bpm.platform", "取消任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		return ro.toString();
	}
	
	public String suspendTaskInst(String taskInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(taskInstIds.split(","));
		int errorSize=0;
		int successSize=0;
		StringBuilder errorInfo=new StringBuilder();
		for (String taskInstId : list) {
			TaskInstance taskInst=SDK.getTaskAPI().query().detailById(taskInstId);
			boolean result=SDK.getTaskAPI().suspend(taskInst);
			if(! result) {
				errorInfo.append(taskInstId).append(",");
				errorSize++;
				continue;
			}
			successSize++;
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), 
					I18nRes.findValue("_bpm.platform", "挂起任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
			// Each success sets the same message again, so it shows once however many tasks are
			// suspended.
			ro.msg(I18nRes.findValue("_bpm.platform", "挂起成功"));
		}
		// Failed suspends are reported as a warning next to the success count.
		if(errorSize>0) {
			String info=I18nRes.findValue("_bpm.platform", "任务实例")+"："+errorInfo.toString()+I18nRes.findValue("_bpm.platform", "挂起失败");
			ro.warn(info);
		}
		// 成功挂起的任务数
		ro.put("successSize", successSize);
		return ro.toString();
	}
	
	public String resumeTaskInst(String taskInstIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<String> list = Arrays.asList(taskInstIds.split(","));
		int errorSize=0;
		int successSize=0;
		StringBuilder errorInfo=new StringBuilder();
		for (String taskInstId : list) {
			TaskInstance taskInst=SDK.getTaskAPI().query().detailById(taskInstId);
			boolean result=SDK.getTaskAPI().resume(taskInst);
			if(! result) {
				errorSize++;
				errorInfo.append(taskInstId).append(",");
				continue;
			}
			successSize++;
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", taskInst.getProcessInstId());
			auditObjJO.put("taskInstId", taskInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), 
					I18nRes.findValue("_bpm.platform", "恢复任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		if(errorSize>0) {
			String info=I18nRes.findValue("_bpm.platform", "任务实例")+"："+errorInfo.toString()+I18nRes.findValue("_bpm.platform", "恢复失败");
			ro.warn(info);
		}
		
		// 成功恢复的任务数
		ro.put("successSize", successSize);
		return ro.toString();
	}
	
	/**
	 * The delegation runs as the given user, while the audit entry records the UID of the request
	 * context.
	 */
	public String transferTask(UserContext me, String taskInstId, String participant, String opinion) {
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		TaskAPIManager.getInstance().delegateTask(taskInst, me, participant, opinion,"");
		JSONObject auditObjJO = new JSONObject();
		auditObjJO.put("processInstId", taskInst.getProcessInstId());
		auditObjJO.put("taskInstId", taskInstId);
		SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), 
				I18nRes.findValue("_bpm.platform", "移交任务实例")+"："+taskInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		return ResponseObject.newOkResponse().toString();
	}
	
}
