package com.evvalio.bpms.maintain.process;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.query.Query;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.maintain.process.util.ProcessRuntimeUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class ProcessRuntimeMainWeb extends ActionWeb {
	
	// 流程分类组的树JSON
	private String getPDGroupJSon(String appId, ProcessDefinition pd, String categoryName, ConfigUtil cu) {
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("id:'AWS_GROUP_").append(pd.getProcessGroupId()).append("',");
		if (pd.getEngineType() == 1) {
			if(cu.getTitle() == null){
				json.append("name:'").append(pd.getProcessGroupName()).append("',");
			} else {
				json.append("name:'").append(cu.getTitle().getLabel()).append("',");
			}
		} else {
			json.append("name:'").append(pd.getProcessGroupName()).append("',");
		}
		if (pd.getEngineType() == 0) {
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#58981;");
			ifj.put("color", "#73abec");
			json.append("iconFont:" + ifj + ",");
		} else {
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#59804;");
			ifj.put("color", "#5bc376");;
			json.append("iconFont:" + ifj + ",");
		}
		json.append("category:'").append(pd.getCategoryName()).append("',");
		json.append("groupId:'").append(pd.getProcessGroupId()).append("',");
		json.append("groupName:'").append(pd.getProcessGroupName()).append("',");
		if (pd.getEngineType() == 0) {
			json.append("open:false,");
		}

		json.append("type:'BMPDGroup',");
		json.append("draggable:false");

		// 获取对应到分类父层的id
		String pid = safeId("AWS_CATEGORY_" + appId + "_" + categoryName);
		
		json.append(",appid:'").append(appId).append("',");
		json.append("pid:'" + pid + "'");
		json.append(",menu:false");

		json.append('}');
		return json.toString();
	}
	
	public String getProcessInstanceData(String appId, String requestType, String param1, String condition, String start, String limit) {
		ProcessQueryAPI processQueryAPI = getProcessQuery(appId, requestType, param1, condition, getContext().getUID());
		
		JSONArray conditionJA = JSON.parseArray(condition);
		int size = conditionJA.size();
		for (int i = 0; i < size; i++) {
			JSONObject jo = conditionJA.getJSONObject(i);
			String name = UtilJson.optString(jo, "name");
			if ("archives".equals(name)) {
				String value = UtilJson.optString(jo, "value");
				processQueryAPI.partition(SADUtil.toPartition(value));
			}
		}
		boolean isReadOnlyAppAuth = false;
		if("root".equals(requestType) || AMCAPIManager.isDevelopApp(appId, getContext().getUID()) || AMCAPIManager.isManagementApp(appId, getContext().getUID())) {
			isReadOnlyAppAuth = false;
		} else {
			isReadOnlyAppAuth = true;
		}
		long sumData = processQueryAPI.count();
		List<ProcessInstance> records = ProcessRuntimeUtil.getProcessInstanceRecords(processQueryAPI.orderByCreateTime().desc(), Integer.parseInt(start), Integer.parseInt(limit));

		StringBuilder html = new StringBuilder();
		ProcessInstance processInst = null ;
		for(int i=0,size1=records.size();i<size1;i++) {
        	processInst = records.get(i);
			html.append("<tr class=\"file_item list_item "+processInst.getControlState()+" "+(i % 2 == 0 ? "even" : "odd")+"\" height=\"28\">");
			html.append("<td class='pchk'><input value='"+processInst.getId()+"' class=\"awsui-checkbox procchk\" type=\"checkbox\" ></td>");
			html.append("<td class=\"title\"><span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getProcessControlStateChinese(processInst.getControlState()) + "\" class=\"icon process_icon_" + processInst.getControlState() + "\"></span>");
			if(i==0){
				html.append("<input type=\"hidden\" id=\"sumData\" value=\""+ sumData +"\"/>");
			}
			getProcessInstanceTitle(html, processInst);
			
			// 流程管理员 Tooltip 数据
			String taskManagerTooltip = "";
			if(!processInst.getControlState().equals("end")) {
				List<TaskInstance> list = SDK.getTaskQueryAPI().processInstId(processInst.getId()).list();
				for(TaskInstance taskInstance : list) {
					taskManagerTooltip += taskInstance.getTarget() + ",";
				}
				if(taskManagerTooltip.length() > 0) {
					taskManagerTooltip = taskManagerTooltip.substring(0, taskManagerTooltip.length() - 1);
				}
			}
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			String name = "[" + I18nRes.findValue("_bpm.platform", "未知") + "]";
			if(pd!=null){
				name = ProcessDefVersionUtil.getProcessNameOfVersion(pd);
			}
			html.append("<td class='processname'>"+Html.escape(name)+"</td>");// 所属流程
			html.append("<td class='processmanager'><span title='" + Html.escape(taskManagerTooltip) + "'>" + Html.escape(taskManagerTooltip) + "</span></td>");// 流程管理员
			html.append("<td class='createTime'>"+processInst.getCreateTime().toString().substring(0,19)+"</td>");// 开始时间
			getProcessInstanceOperation(html, processInst, processQueryAPI.isPartition());
			html.append("</tr>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", html.toString());
		ro.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		return ro.toString();
	}
	
	
	public String getClaimInstanceData(String appId, String requestType, String param, String condition, String start, String limit) {
		/*
		 * 增加代办数据
		 */
		TaskQueryAPI taskQueryAPI = getClaimInstanceQuery(appId, requestType, param, condition);
		if("".equals(requestType) || "root".equals(requestType)){
			List<String> processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppPerm(getContext().getUID());
			if(processGroupIdList != null && !(processGroupIdList.isEmpty())) {
				taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
			} else {
				taskQueryAPI = taskQueryAPI.addQuery("1 <> 1", null);
			}
		}
		boolean isReadOnlyAppAuth = false;
		isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID());
		
		long sumData = taskQueryAPI.count();
		List<TaskInstance> records = ProcessRuntimeUtil.getClaimInstanceRecords(taskQueryAPI, Integer.parseInt(start), Integer.parseInt(limit));
		
		StringBuilder html = new StringBuilder();
		TaskInstance taskInst = null ;
		for(int i=0,size=records.size();i<size;i++) {
        	taskInst = records.get(i);
			html.append("<tr class=\"file_item list_item "+taskInst.getControlState()+" "+(i%2 == 0 ? "even":"odd")+"\" height=\"28\">");

			html.append("<td class=\"title\"><span style=\"display:block;float:left;margin-top:5px;\"  title=\""+ getTaskControlStateChinese(taskInst.getControlState())+"\" class=\"icon task_icon_"+taskInst.getControlState()+"\"></span>");
			if(i==0){
				html.append("<input type=\"hidden\" id=\"sumData\" value=\""+ sumData +"\"/>");
			}
			getClaimTaskInstanceTitle(html,taskInst);
			html.append("</td>");
			html.append("<td class='createTime'>"+taskInst.getBeginTime().toString().substring(0,19)+"</td>");// 生成时间
			html.append("<td class=\"operate\" nowrap>");
			if("root".equals(requestType)) {
				ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
				if(pd!=null){
					isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(pd.getAppId(), getContext().getUID());
				}
			}
			if(!isReadOnlyAppAuth) {
				html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "把无人执行的任务分配为私有任务") +"\" class=\"operation\" onclick=\"openClaimWindow('"+ taskInst.getId()+"');return false;\">"+ I18nRes.findValue("_bpm.platform", "分配") +"</a>");
				html.append("<a  href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "流程跟踪图") +"\" class=\"operation\" style=\"background-color:#4BAD4F;\" onclick=\"openTrack(frmMain,'"+ taskInst.getProcessInstId() +"','CLIENT_BPM_FORM_TRACK_OPEN','delete');return false;\">"+ I18nRes.findValue("_bpm.platform", "跟踪") +"</a>");
			}
			html.append("</td></tr>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", html.toString());
		return ro.toString();
	}
	
	public String getTaskInstanceData(String appId, String requestType, String param, String condition, String start, String limit) {
		Query query = getTaskQuery(appId, requestType, param, condition);
		long sumData = 0;
		if(query instanceof TaskQueryAPI) {//活动实例
			TaskQueryAPI taskQueryAPI = (TaskQueryAPI)query;
			if("".equals(requestType) || "root".equals(requestType)){
				List<String> processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppManageRead(getContext().getUID());
				if(processGroupIdList != null && !(processGroupIdList.isEmpty())) {
					taskQueryAPI = taskQueryAPI.processGroupIds(processGroupIdList);
				} else {
					taskQueryAPI = taskQueryAPI.addQuery("1 <> 1", null);
				}
			}
			sumData = taskQueryAPI.count();
		} else if(query instanceof HistoryTaskQueryAPI) {//历史活动实例
			HistoryTaskQueryAPI historyTaskQueryAPI = (HistoryTaskQueryAPI)query;
			if("".equals(requestType) || "root".equals(requestType)){
				List<String> processGroupIdList = ProcessRuntimeUtil.getProcessGroupListByAppManageRead(getContext().getUID());
				if(processGroupIdList != null && !(processGroupIdList.isEmpty())) {
					historyTaskQueryAPI = historyTaskQueryAPI.processGroupIds(processGroupIdList);
				} else {
					historyTaskQueryAPI = historyTaskQueryAPI.addQuery("1 <> 1", null);
				}
			}
			sumData = historyTaskQueryAPI.count();
		}
		List<TaskInstance> records = ProcessRuntimeUtil.getTaskInstanceRecords(query, Integer.parseInt(start), Integer.parseInt(limit), getContext().getUID(), requestType);

		StringBuilder html = new StringBuilder();
		TaskInstance taskInst = null ;
		for(int i=0,size=records.size();i<size;i++) {
    	taskInst = records.get(i);
			html.append("<tr class=\"file_item list_item "+taskInst.getControlState()+" "+(i%2 == 0 ? "even":"odd")+"\" height=\"28\">");
			html.append("<td class='tdChk'><input class=\"awsui-checkbox taskchk\" value='"+taskInst.getId()+"' type=\"checkbox\" ></td>");

			html.append("<td class=\"title\" >");
			if(taskInst.getActivityType().equals("userTask")) { // 画出节点类型对应的图标
				// 针对特殊节点（公开，单人无人执行类的），图标需要显示与默认状态不一样的样式，因此需要额外处理
				if((taskInst.getTarget() != null && !taskInst.getTarget().equals("")) || taskInst.getClaimType() == -1 || taskInst.getClaimType() == 0) {
					if((taskInst.getState() == 1 && !taskInst.isHistoryTask()) || (taskInst.getState() == 2 || taskInst.getState() == 11 || taskInst.getState() == 9)) {
						html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getTaskStateChinese(taskInst.getState()) + "\"  class=\"stateicon icon_taskstate_" + taskInst.getState() + "\"></span>");
					} else {
						html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getTaskStateChinese(taskInst.getState()) + "\"  class=\"stateicon icon_taskstate_" + taskInst.getState() + "\"></span>");
					}
				} else {
					html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getTaskClaimChinese(taskInst.getClaimType()) + "\"  class=\"stateicon icon_taskstate_pool\"></span>");
				}
			} else {
				String activityType = taskInst.getActivityType();
				if(activityType.equals("catchEvent") || activityType.equals("throwEvent")) {
					if("timer".equals(taskInst.getExt1())) {
						activityType = "intermediateEvent";
					} else {
						activityType = "event";
					}
				} else if(activityType.equals("endEvent")) {
					activityType = "event";
				} else if(activityType.equals("EAI")) {
					activityType = "event";
				}
				html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getActivityTypeChinase(taskInst) + "\"  class=\"stateicon task_icon_activitytype_" + activityType + "\"></span>");
			}
			html.append("<span style=\"display:block;float:left;margin-top:5px;\" title=\""+ getTaskControlStateChinese(taskInst.getControlState())+"\"  class=\"icon task_icon_"+taskInst.getControlState()+"\"></span>");
			if(i==0){
				html.append("<input type=\"hidden\" id=\"sumData\" value=\""+ sumData +"\"/>");
			}
			getTaskInstanceTitle(html,taskInst);
			html.append("</td>");

			String name = "[" + I18nRes.findValue("_bpm.platform", "未知") + "]";
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
			if(pd!=null){
				name = ProcessDefVersionUtil.getProcessNameOfVersion(pd);
			}

			html.append("<td class='processname_2'>"+Html.escape(name)+"</td>");// 所属流程
			String user="";
			//添加代办人
			String ft = SDK.getAppAPI().getProperty("_bpm.portal", "PRM_TARGET_FT");
			int t=-1;
			if(!UtilString.isEmpty(ft)){
				try{
					t=Integer.parseInt(ft);
				}catch(Exception e){}
			}
			if(taskInst.getTarget()!=null){
				user = taskInst.getTarget();
				if(t!=-1){
					UserModel u = UserCache.getModel(taskInst.getTarget());
					if(u!=null){
						if(t==1){
							user = u.getUserName();
						}else if(t==2){
							user = u.getUserNameAlias();
						}
					}
				}
			}
			html.append("<td class='target'>"+Html.escape(user)+"</td>");
			html.append("<td class='createTime'>"+taskInst.getBeginTime().toString().substring(0,19)+"</td>");// 生成时间
			html.append("<td class=\"operate\" nowrap>");
			getTaskInstanceOperation(html, taskInst);
			html.append("</td></tr>");
		}
		
		boolean isReadOnlyAppAuth = false;
		if("root".equals(requestType) || AMCAPIManager.isDevelopApp(appId, getContext().getUID()) || AMCAPIManager.isManagementApp(appId, getContext().getUID())) {
			isReadOnlyAppAuth = false;
		} else {
			isReadOnlyAppAuth = true;
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", html.toString());
		ro.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		return ro.toString();
	}
	
	private String getTaskClaimChinese(int claimType) {
		String chineseClaim = "";
		if(claimType == 0) {
			chineseClaim = I18nRes.findValue("_bpm.platform", "常规无需认领");
		} else if(claimType == 1){
			chineseClaim = I18nRes.findValue("_bpm.platform", "待认领给部门");
		} else if(claimType == 2){
			chineseClaim = I18nRes.findValue("_bpm.platform", "待认领给角色");
		} else if(claimType == 3){
			chineseClaim = I18nRes.findValue("_bpm.platform", "待认领给团队");
		} else if(claimType == -1){
			chineseClaim = I18nRes.findValue("_bpm.platform", "无人执行");
		}
		return chineseClaim;
	}

}
