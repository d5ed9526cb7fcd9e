package com.evvalio.bpms.maintain.process;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.BusinessRuleTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateCatchEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.IntermediateThrowEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ManualTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ReceiveTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SendTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class ProcessRuntimeMainWeb extends ActionWeb {
	
	/**
	 * 获取指定节点的数据数据
	 */
	public String getPRMTreeJsonData(String appId, String requestType, String id, String else_) {
		// The result is a JavaScript array literal, not strict JSON: keys are unquoted and strings
		// use single quotes, so the client must evaluate it as JS. The meaning of id and else_
		// depends on requestType. BMApp reads the app ID from else_. BMCategory takes the category
		// name in id and the app ID in else_. BMPDGroup takes a group ID in id, and BMPD takes a
		// process definition ID.
		StringBuilder jsonStr = new StringBuilder("[");
		// Any request type ending in "root" lists the apps, but only "BMroot" also emits the root
		// node itself.
		if (requestType.endsWith("root")) { // 应用进程分类树的根节点
			if (requestType.equals("BMroot")) {
				jsonStr.append("{id: 'root',nocheck:true,name: '"+I18nRes.findValue("_bpm.platform", "微应用")+"',open: true,iconFont:{code:'&#xe7b2;',color:'#616161'},iconCls:'tree_root',menu:false,type:'root'},");
			}
			List<AppContext> apps = AMCAPIManager.getVisibleInstalledManagementReadApps(super.getContext().getUID());
			AppsAPIManager.getInstance().sortAppByName(apps);
			for (AppContext appContext : apps) {
				String[] categorys = ProcessDefCache.getInstance().getCategorys(appContext.getId(), getContext().getUID());
				String[] dwCategorys = ProcessDefCache.getInstance().getDWCategorys(appContext.getId(), getContext().getUID());
				// Apps with neither process nor DW categories are left out of the tree.
				if ((categorys == null || categorys.length == 0) && (dwCategorys == null || dwCategorys.length == 0)) {
					continue;
				}
				List<AppTeam> appTeams = AppPlatformConfig.getAppTeamsByMember(super.getContext().getUID());
				// 验证应用是否需要隐藏
				boolean hasPermission = false;
				loop: for (AppTeam appTeam : appTeams) {
					Map<String, String> permissions = appTeam.getAppsPermissions();
					for (String perIdentity : permissions.keySet()) {
						String permission = permissions.get(perIdentity);
						// The app is shown only when a team of the user grants it a permission
						// string that contains "B" or "C".
						if ( appContext.getId().equals(perIdentity) && (permission.indexOf("B") > -1 || permission.indexOf("C") > -1)) {
							hasPermission = true;
							break loop;
						}
					}
				}
				if (hasPermission) {
					jsonStr.append(getBizModelAppsJson(appContext)).append(',');
				}
			}
		} else if (requestType.equals("BMApp")) { // 指定应用下的所有分类
			// 应用下的进程分类
			String[] categorys = ProcessDefCache.getInstance().getCategorys(else_,getContext().getUID());
			String[] dwCategorys = ProcessDefCache.getInstance().getDWCategorys(else_,getContext().getUID());
			String[] allCategorys = (String[]) ArrayUtils.addAll(categorys,dwCategorys);
			
			//去重
			Set<String> categorySet = new HashSet<String>(Arrays.asList(allCategorys));
			List<String> categorylist = new ArrayList<String>();
			categorylist.addAll(categorySet);
			//排序
			Collections.sort(categorylist, Collator.getInstance(Locale.CHINA));
			
			for (String categoryName:categorylist) {
				jsonStr.append(getBizModelCategorysJson(appId, categoryName)).append(',');
			}
		} else if (requestType.equals("BMCategory")) {// 指定进程分类下的所有进程节点所属的进程组
			// 指定进程分类下进程组内的所有进程
			Map<String, String> groups = ProcessDefCache.getInstance().getGroupsOfCategory(else_,id);//else_中保存了应用ID
			// Keyed by group ID, so a later put replaces an earlier one. Each group keeps the last
			// definition in processList order after sortByCreateTimeDesc.
			Map<String, ProcessDefinition> groupProcessDefs = new HashMap<String, ProcessDefinition>();
			for (String groupId : groups.keySet()) {
				List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfProcessGroup(appId, groupId);
				ProcessDefCache.getInstance().sortByCreateTimeDesc(processList);
				for (ProcessDefinition processDef : processList) {
					boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(super.getContext().getUID());
					// With HighSecurity on, the 3P sysadmin check replaces the super master
					// result.
					if(HighSecurity.isON()){//如果开启了等保三，需要单独再次处理超级用户的概念
						isSuperMaster=HighSecurity.is3PSysAdmin(getContext());
					}
					if(!isSuperMaster){
						if (processDef != null && !ProcessDefUtil.isProcessDefAdminitrator(processDef,super.getContext().getUID())) {
							continue;
						}
						groupProcessDefs.put(processDef.getProcessGroupId(),processDef);
					}else{
						groupProcessDefs.put(processDef.getProcessGroupId(),processDef);
					}
				}
			}
			Collection<ProcessDefinition> groupProcessDefColl = groupProcessDefs.values();
			List<ProcessDefinition> groupProcessDefList = new ArrayList<ProcessDefinition>();
			groupProcessDefList.addAll(groupProcessDefColl);
			List<ProcessDefinition> groupProcessDefProcessList = new ArrayList<ProcessDefinition>();
			List<ProcessDefinition> groupProcessDefDwList = new ArrayList<ProcessDefinition>();
			// The final order is normal processes first, then engine type 1 (data flow), each part
			// sorted by name.
			Collections.sort(groupProcessDefList,new Comparator<ProcessDefinition>(){	    
		    	public int compare(ProcessDefinition o1, ProcessDefinition o2) {
		    		return o1.getEngineType()-o2.getEngineType();//升序，流程类型按从小到大排序
		    	}
		    });
			for (ProcessDefinition processDef : groupProcessDefList) {
				if(processDef.getEngineType() == 1){
					groupProcessDefDwList.add(processDef);
				}else{
					groupProcessDefProcessList.add(processDef);
				}
			}
			ProcessDefCache.getInstance().sortByName(groupProcessDefDwList);//对数据流程排序
			ProcessDefCache.getInstance().sortByName(groupProcessDefProcessList);//对普通流程排序
			List<ProcessDefinition> newgroupProcessDefList = new ArrayList<ProcessDefinition>();
			newgroupProcessDefList.addAll(groupProcessDefProcessList);
			newgroupProcessDefList.addAll(groupProcessDefDwList);
			ConfigUtil cu = null;
			// If ConfigUtil construction throws, the exception is printed and cu keeps the
			// previous definition's value, or null on the first pass.
			for (ProcessDefinition processDef : newgroupProcessDefList) {
				try{
					cu = new ConfigUtil(getContext(),DWCache.getInstance().getModel(processDef.getAppId(),processDef.getProcessGroupId() ));
				}catch(Exception e){
					e.printStackTrace(System.err);
				}
				jsonStr.append(getPDGroupJSon(appId,processDef,id,cu)).append(',');
			}
		} else if (requestType.equals("BMPDGroup")) {
			String groupId = id;
			List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfProcessGroup(appId, groupId);
			ProcessDefCache.getInstance().sortByCreateTimeDesc(processList);
			for (ProcessDefinition processDef : processList) {
				boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(super.getContext().getUID());
				if(HighSecurity.isON()){//如果开启了等保三，需要单独再次处理超级用户的概念
					isSuperMaster=HighSecurity.is3PSysAdmin(getContext());
				}
				// Type 1 (data flow) definitions are always skipped, even for a super master.
				// Other users only see definitions they administer.
				if ((!isSuperMaster && processDef != null && !ProcessDefUtil.isProcessDefAdminitrator(processDef,super.getContext().getUID())) || processDef.getEngineType() == 1) {
					continue;//不显示数据流程
				}
				jsonStr.append(getPDJson(appId,processDef,groupId)).append(',');
			}
		} else if (requestType.equals("BMPD")) {
			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(id);
			List<ActivityModel> activityModels = processDef.getTaskList();
			// Uses the natural ordering of ActivityModel.
			Collections.sort(activityModels);
			for (ActivityModel task : activityModels) {
				StringBuilder json = new StringBuilder();
				json.append('{');
				// The id is "task_<processDefId>_<taskId>", and pid points back to the process
				// node "AWS_PROCESS_<processDefId>" built in getPDJson.
				json.append("id:'task_").append(jsText(id)).append("_")
						.append(jsText(task.getId())).append("',");
				json.append("name:'").append(jsText(task.getName())).append("',");
				json.append("pid:'AWS_PROCESS_").append(jsText(id)).append("',");
				// The icon depends on the task type. Any unlisted type falls back to the default
				// icon also used for events.
				if(task instanceof UserTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#58939;");
					ifj.put("color", "#4d72b8");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof ServiceTaskModel) {
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#59004;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof BusinessRuleTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe7e4;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof CallActivityModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe7ed;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof ManualTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe7ec;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof ReceiveTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe780;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof ScriptTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#59079;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else if(task instanceof SendTaskModel){
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe773;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}else{
					JSONObject ifj = new JSONObject();
					ifj.put("code", "&#xe6d5;");
					ifj.put("color", "#006633");
					json.append("iconFont:"+ifj+",");
				}
				json.append("appid:'").append(jsText(appId)).append("',");
				json.append("taskId:'").append(jsText(task.getId())).append("',");
				json.append("type:'BMTask'");
				json.append('}');
				jsonStr.append(json.toString()).append(',');
			}
			Collection<EventModel> eventModels = processDef.getEvents().values();
			for(EventModel eventModel: eventModels){
				// Only intermediate catch and throw events are listed. Start, end and other events
				// are left out.
				if (eventModel instanceof IntermediateCatchEventModel || eventModel instanceof IntermediateThrowEventModel) {
					List<EventDefModel> eventDefModels = eventModel.getEventDefinitions();
					// An intermediate event with no definitions still gets one node with the
					// default icon.
					if (eventDefModels.size() < 1) {
						StringBuilder json = new StringBuilder();
						json.append('{');
						json.append("id:'task_").append(jsText(id)).append("_").append(jsText(eventModel.getId())).append("',");
						json.append("name:'").append(jsText(eventModel.getName())).append("',");
						json.append("pid:'AWS_PROCESS_").append(jsText(id)).append("',");
						JSONObject ifj = new JSONObject();
						ifj.put("code", "&#xe6d5;");
						ifj.put("color", "#006633");
						json.append("iconFont:"+ifj+",");
						json.append("appid:'").append(jsText(appId)).append("',");
						json.append("taskId:'").append(jsText(eventModel.getId())).append("',");
						json.append("type:'BMTask'");
						json.append('}');
						jsonStr.append(json.toString()).append(',');
					}
					// Each event definition yields its own node, and all of them share the event's
					// id. An event with several definitions therefore produces duplicate ids.
					for(EventDefModel eventDefModel: eventDefModels){
						StringBuilder json = new StringBuilder();
						json.append('{');
						json.append("id:'task_").append(jsText(id)).append("_").append(jsText(eventModel.getId())).append("',");
						json.append("name:'").append(jsText(eventModel.getName())).append("',");
						json.append("pid:'AWS_PROCESS_").append(jsText(id)).append("',");
						if(eventDefModel instanceof TimerEventDefModel){
							JSONObject ifj = new JSONObject();
							ifj.put("code", "&#58978;");
							ifj.put("color", "#006633");
							json.append("iconFont:"+ifj+",");
						}else{
							JSONObject ifj = new JSONObject();
							ifj.put("code", "&#xe6d5;");
							ifj.put("color", "#006633");
							json.append("iconFont:"+ifj+",");
						}
						json.append("appid:'").append(jsText(appId)).append("',");
						json.append("taskId:'").append(jsText(eventModel.getId())).append("',");
						json.append("type:'BMTask'");
						json.append('}');
						jsonStr.append(json.toString()).append(',');
					}
				}
			}
		}
		// Every node is written with a trailing comma, so the last comma is dropped. When no node
		// was written the buffer is just "[" and the result is "[]".
		if(jsonStr.toString().lastIndexOf(",")>-1){
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');
		return jsonStr.toString();
	}
	
	/**
	 * 获取流程对应的JSON串
	 */
	private String getPDJson(String appId,ProcessDefinition processDef, String groupId) {
		// Builds a process definition node whose parent is "AWS_GROUP_<groupId>". Engine type 0
		// gets one icon and any other type gets the second.
		Map<String, String> groups = ProcessDefCache.getInstance().getGroups(appId);// 流程分组
		String processGroupName = groups.get(groupId);
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("id:'AWS_PROCESS_").append(jsText(processDef.getId())).append("',");
		String processNameStyle = ProcessDefVersionUtil.getProcessNameOfVersionStyle(processDef);
		json.append("name:'").append(jsText(processNameStyle)).append("',");
		json.append("processName:'").append(jsText(ProcessDefVersionUtil.getProcessNameOfVersion(processDef))).append("',");
		if(processDef.getEngineType() == 0){
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#58981;");
			ifj.put("color", "#73abec");
			json.append("iconFont:"+ifj+",");
		}else{
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#59804;");
			ifj.put("color", "#5bc376");
			json.append("iconFont:"+ifj+",");
		}
		json.append("category:'").append(jsText(processDef.getCategoryName())).append("',");
		json.append("groupId:'").append(jsText(processDef.getProcessGroupId())).append("',");
		json.append("groupName:'").append(jsText(processDef.getProcessGroupName())).append("',");
		json.append("type:'BMPD',");
		// groupId and groupName are written twice. In a JS object literal the later pair wins, so
		// the client sees the groupId argument and the name looked up from getGroups.
		json.append("processDefId:'" + jsText(processDef.getId()) + "',");
		json.append("draggable:false");
		String pid = "AWS_GROUP_" + groupId;
		json.append(",appid:'").append(jsText(appId)).append("',");
		json.append("groupId:'").append(jsText(groupId)).append("',");
		json.append("groupName:'").append(jsText(processGroupName)).append("',");
		json.append("pid:'" + jsText(pid) + "'");
		json.append(",menu:false");
		json.append(",open:false");
		json.append('}');
		return json.toString();
	}
	/**
	 * 获取进程分类对应的JSON串
	 */
	private String getBizModelCategorysJson(String appId,String categoryName) {
		// Builds a category node under its app node. leaf:false lets the client expand it with a
		// BMCategory request.
		StringBuilder jsonStr = new StringBuilder();
		// Example: app "com.x.app" and category "Sales Ops" give
		// "AWS_CATEGORY_com_x_app_SalesOps". The pid swaps dots the same way, so it matches the id
		// built in getBizModelAppsJson.
		String id = safeId("AWS_CATEGORY_" + appId + "_" + categoryName);
		String pid = "AWS_APP_" + appId.replace('.', '_');
		jsonStr.append('{');
		jsonStr.append("id:'").append(jsText(id)).append("',name:'").append(jsText(categoryName)).append("',");
		jsonStr.append("appid:'").append(jsText(appId)).append("',");
		jsonStr.append("type:'BMCategory',");
		JSONObject ifj = new JSONObject();
		ifj.put("code", "&#xe728;");
		ifj.put("color", "#2bbb8f");
		jsonStr.append("iconFont:"+ifj+",");
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(",pid:'" + jsText(pid) + "'");
		jsonStr.append(",menu:false");
		jsonStr.append('}');
		return jsonStr.toString();
	}
	
	/**
	 * 获取流程应用对应的JSON串
	 */
	private String getBizModelAppsJson(AppContext appContext) {
		// Builds an app node under "root". leaf:false lets the client expand it with a BMApp
		// request.
		StringBuilder jsonStr = new StringBuilder();
		String text = appContext.getName();
		appContext.getRuntimeState();
		jsonStr.append('{');
		// A stopped app also gets title "已暂停", but the later title key overrides it. jsText keeps
		// the span tags intact as markup once the client decodes the string.
		if ("STOPPED".equals(appContext.getRuntimeState())) {
			text = "<span style=\"color:#999\">" + text + "</span>";
			jsonStr.append("title:\"已暂停").append("\",");
		}
		jsonStr.append("id:'"+"AWS_APP_").append(jsText(appContext.getId().replace('.','_'))).append("',name:'").append(jsText(text)).append("',");
		jsonStr.append("appid:'").append(jsText(appContext.getId())).append("',");
		jsonStr.append("type:'BMApp',");
		jsonStr.append("icon:'"+jsText(appContext.getIcon16Url(getContext()))+"',");
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(",pid:'" + "root" + "'");
		jsonStr.append(",menu:false");
		jsonStr.append(",showTitle:true").append(",title:'"+ jsText(appContext.getId())+"'");
		jsonStr.append('}');
		return jsonStr.toString();
	}
	
	/**
	 * replaceAll takes a regex; this one removes only plain spaces, not tabs or other whitespace.
	 */
	private String safeId(String s) {
		return s.replaceAll(" ", "").replace('.', '_');
	}
	
	private String jsText(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
