package com.evvalio.bpms.maintain.process;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.BPMEngineFactory;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.behavior.SequenceFlowBehavior;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.maintain.process.util.ProcessRuntimeUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSEngineException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* 流程实例监控主界面视图
*/
public class ProcessRuntimeMainWeb extends ActionWeb {
	
	/**
	 * 沿指定连线补发<br/>
	 * 参数{@link processInstId} 流程实例ID<br/>
	 * 参数{@link otherDataJOStr} 连线定义ID<br/>
	 * 
	 * @param processInstId
	 * @param otherDataJOStr
	 */
	public ResponseObject takeProcessInst(String processInstId, String otherDataJOStr) {
		ResponseObject ro = ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "补发成功"));
		ProcessInstance processInst =  SDK.getProcessQueryAPI().detailById(processInstId);
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		SequenceFlowModel seq = pd.getSequenceFlows().get(otherDataJOStr);
		ProcessNode pn = seq.getSource();
		List<String> insts = null;
		String taskInstId = null;
		if(pn instanceof ActivityModel){
			insts = DBSql.getList("SELECT ID FROM WFH_TASK WHERE ACTIVITYDEFID=? AND PROCESSINSTID=?", String.class,seq.getSource().getId(),processInstId);
		}else if(pn instanceof EventModel){
			if( !(pn instanceof StartEventModel) && !(pn instanceof EndEventModel)){
				insts = DBSql.getList("SELECT ID FROM WFH_TASK WHERE ACTIVITYDEFID=? AND PROCESSINSTID=?", String.class,seq.getSource().getId(),processInstId);
			}
		}else if(pn instanceof GatewayModel){
			insts = DBSql.getList("SELECT DISTINCT TASKINSTID FROM WFC_TRANSITION WHERE TARGETDEFID=? AND PROCESSINSTID=?",String.class, seq.getSource().getId(),processInstId);
		}else{
			ro.err(I18nRes.findValue("_bpm.platform", "未知的开始节点类型：" + otherDataJOStr));
			return ro;
		}
		if(insts!=null && UtilString.isEmpty(insts)){
			ro.err(I18nRes.findValue("_bpm.platform", "连线开始节点没有历史任务，不允许补发"));
			return ro;
		}
		boolean hasTransition = false;
		if(!UtilString.isEmpty(insts)){
			List<String> tmp = DBSql.getList("SELECT DISTINCT TASKINSTID FROM WFC_TRANSITION WHERE SEQUENCEFLOWDEFID=? AND PROCESSINSTID=?",String.class, seq.getId(),processInstId);
			for(String inst : insts){
				if( !tmp.contains(inst)){
					taskInstId = inst;
					break;
				}else{
					List tp = SDK.getTaskQueryAPI().activityDefId(seq.getTarget().getId()).processInstId(processInstId).userTaskOfWorking().list();
					if(!UtilString.isEmpty(tp)){
						continue;
					}else{
						tp = SDK.getHistoryTaskQueryAPI().activityDefId(seq.getTarget().getId()).processInstId(processInstId).userTaskOfWorking().list();
						if(UtilString.isEmpty(tp)){
							taskInstId = inst;
							hasTransition = true;
							break;
						}
					}
				}
			}
			if(UtilString.isEmpty(taskInstId)){
				ro.err(I18nRes.findValue("_bpm.platform", "没有满足条件的开始节点"));
				return ro;
			}
		}
		TaskInstance taskInst = null;
		if(!UtilString.isEmpty(taskInstId)){
			taskInst = SDK.getTaskQueryAPI().detailById(taskInstId);
		}
		TaskBehaviorContext context = BehaviorController.getInstance().initTaskContextFromValue(getContext(), processInst, taskInst, null);
		SequenceFlowBehavior sequenceFlowBehavior = BPMEngineFactory.getInstance().createSequenceFlowBehavior();
		if(!hasTransition){
			sequenceFlowBehavior.openTransitionToken(context, seq);
		}
		BehaviorController.getInstance().performBehavior(context, seq);
		
		return ro;
	}
	/**
	 * 参数{@link processInstId} 流程实例ID<br/>
	 * 参数{@link otherDataJOStr} json字串，内容如下：<br/>
	 * { "isCancelProcessSetting":"false", "processResetReason":"Testset" }<br/>
	 * 参数解释：<br/>
	 * 1.isCancelProcessSetting，是否不执行重置实例前的设置。如果true;不执行;默认为false <br/>
	 * 2.processResetReason，重置原因 <br/>
	 * 
	 * @param processInstId
	 * @param otherDataJOStr
	 */
	public String restartProcessInst(String processInstId,String otherDataJOStr) {
		try {
			JSONObject otherDataJO = JSON.parseObject(otherDataJOStr);
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			String restartReason = otherDataJO.getString("processResetReason") + "&nbsp;["+ I18nRes.findValue("_bpm.platform", "重置人")+":"
					+ SDK.getORGAPI().getUserAliasNames(getContext().getUID()) + "]";
			
			//将是否取消流程重置设置写入当前请求参数
			try{
				DispatcherRequest.getContext().getExchange().getParameters().put("isCancelProcessSetting",otherDataJO.getBoolean("isCancelProcessSetting")+"");
			}catch(Exception e){
				//忽略
			}
			SDK.getProcessAPI().restart(processInst, restartReason);
			
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", processInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "重置流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
			
		} catch (Exception e) {
			e.printStackTrace();
			return  ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		return ResponseObject.newOkResponse().toString();
	}
	public String reactiveProcessInst(String processInstId,String targetActivityId,boolean isClearHistory,String targetUser,String reactivateReason){
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		SDK.getProcessAPI().reactivate(processInst, targetActivityId, isClearHistory, getContext().getUID(), targetUser, reactivateReason);
		
		JSONObject auditObjJO = new JSONObject();
		auditObjJO.put("processInstId", processInstId);
		SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "复活流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		return ResponseObject.newOkResponse().toString();
	}
	
	public String getSubProcessPage(String processInstId,String subProcessPath){
		ProcessInstance processInst = null;
		try{
			processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		}catch(AWSEngineException e){
			e.printStackTrace(System.err);
		}
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		try {
			if(subProcessPath.equals("")){
				subProcessPath = "<a href='./w?sid="+getContext().getSessionId()+"&cmd=CONSOLE_PRM_MAIN_SUBPROCESSINST_DATA_HTML&processInstId="+processInst.getId()+"&subProcessPath="+
									URLEncoder.encode(subProcessPath,"UTF-8")+"' target='_self'>"+processInst.getTitle()+"</a>";
			}else{
				subProcessPath = subProcessPath + "&nbsp;<span style='color:#0066cc;'>&raquo;</span>&nbsp;<a href=\"" + "./w?sid="+getContext().getSessionId()+"&cmd=CONSOLE_PRM_MAIN_SUBPROCESSINST_DATA_HTML&processInstId="+processInst.getId()+"&subProcessPath="+
												URLEncoder.encode(subProcessPath,"UTF-8")+ "\" target=\"_self\">"+processInst.getTitle()+"</a>";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.err);
		}
		String processHtml = (String) getSubProcessInstProcess(processInstId,subProcessPath).get("processHtml");
		String taskHtml = (String) getSubProcessInstTask(processInstId).get("taskHtml");
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("processHtml", processHtml);
		macroLibraries.put("taskHtml", taskHtml);
		macroLibraries.put("processInstId", processInstId);
		macroLibraries.put("subProcessPath", subProcessPath);
		return HtmlPageTemplate.merge("_bpm.platform", "console.prm.subprocess.htm", macroLibraries);
	}
	
	public ResponseObject getSubProcessInstProcess(String processInstId,String subProcessPathSpan){
		List<ProcessInstance> processRecords = ProcessRuntimeUtil.getSubProcessInstanceRecords(processInstId);
		StringBuilder processHtml = new StringBuilder();
		ProcessInstance processInst = null;
		int size = processRecords.size();
		for(int i = 0 ; i < size ; i++){
			processInst = processRecords.get(i);
			processHtml.append("<tr class=\"file_item list_item "+processInst.getControlState()+"\" height=\"28\">");
			processHtml.append("<td class=\"title\"><span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getProcessControlStateChinese(processInst.getControlState()) 
					+ "\" class=\"icon process_icon_" +processInst.getControlState()+"\"></span>");
			getSubProcessInstanceTitle(processHtml,processInst,subProcessPathSpan);
			processHtml.append("<td class=\'createTime\'>" + processInst.getCreateTime().toString().substring(0,19) + "</td>");
			getProcessInstanceOperation(processHtml,processInst,SADUtil.isArchive(processInst));
			processHtml.append("</td></tr>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("processHtml", processHtml.toString());
		return ro;
	}
	
	public ResponseObject getSubProcessInstTask(String processInstId){
		List<TaskInstance> taskRecords = ProcessRuntimeUtil.getSubTaskInstanceRecords(processInstId);
		StringBuilder taskHtml = new StringBuilder();
		TaskInstance taskInst = null;
		int size = taskRecords.size();
		for(int i = 0 ; i < size ; i++){
			taskInst = taskRecords.get(i);
			taskHtml.append("<tr class=\"file_item list_item "+taskInst.getControlState()+"\" height=\"28\">");
			taskHtml.append("<td class=\"title\"><span style=\"display:block;float:left;margin-top:5px;\" title=\"" + getTaskControlStateChinese(taskInst.getControlState()) 
					+ "\" " + "  class=\"icon task_icon_"+taskInst.getControlState()+"\"></span>");
			getTaskInstanceTitle(taskHtml,taskInst);
			taskHtml.append("</td>");
			taskHtml.append("<td class=\'createTime\'>" + taskInst.getBeginTime().toString().substring(0,19) + "</td>");
			taskHtml.append("<td class=\"operate\" nowrap>");
			getTaskInstanceOperation(taskHtml,taskInst);
			taskHtml.append("</td></tr>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("taskHtml", taskHtml.toString());
		return ro;
	}
	
	public String getProcessReactiveHtml(String processInstId){
		StringBuilder html = new StringBuilder();
		try{
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			html.append("<tr height=\"28\"><td class=\"awsui-ux-title\">"+I18nRes.findValue("_bpm.platform", "节点")+"</td><td>");
			html.append("<select id=\"activitySelect\" onchange=\"activitySelectChange()\" class='awsui-select' >");
			List<ActivityModel> activityModels = processDefinition.getTaskList();
			Collections.sort(activityModels);

			for( ActivityModel activityModel : activityModels){
				if(activityModel instanceof UserTaskModel || activityModel instanceof ServiceTaskModel || activityModel instanceof CallActivityModel){
					String activityType = "";
					if(activityModel instanceof UserTaskModel){
						activityType = "userTask";
					}
					html.append("<option value=\"" + activityModel.getId() + "\"" + "  type=\""+activityType+"\">");
					html.append(activityModel.getNo()).append(".").append(activityModel.getName());
					html.append("</option>");
				}
			}
			html.append("</select>");
			html.append("</td></tr>");
			html.append("<tr height=\"28\"><td class=\"awsui-ux-title\">"+I18nRes.findValue("_bpm.platform", "执行人")+"</td><td>");
			html.append("<span class=\"required\"><input type=\"text\" class='awsui-input' name=\"targetUser\" id=\"targetUser\"  /></span>");
			html.append("</td></tr>");
			html.append("<tr height=\"28\"><td class=\"awsui-ux-title\">"+I18nRes.findValue("_bpm.platform", "清空历史处理过程")+"</td><td>");
			html.append("<input  type=\"checkbox\" class=\"awsui-checkbox small\" id=\"isClearHistory\"/>");
			html.append("</td></tr>");
			html.append("<tr height=\"28\"><td class=\"awsui-ux-title\">"+I18nRes.findValue("_bpm.platform", "复活原因")+"</td><td>");
			html.append("<span class=\"required\"><textarea id=\"reactiveReason\" class=\"awsui-textarea\"  style=\"height:65px\"></textarea></span>");
			html.append("</td></tr>");
		}catch(Exception ex){
			ex.printStackTrace(System.err);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", html.toString());
		return ro.toString();
	}
	
	public String checkCompensationClazz(String className){
		ResponseObject ro = ResponseObject.newOkResponse().msg("");
		if("".equals(className)){
			ro.msg("");
		}
		Class cls;
		try {
			cls = Class.forName(className);
			if(!ValueListenerInterface.class.isAssignableFrom(cls)){
				ro.msg("<font color = red>" + I18nRes.findValue("_bpm.platform", "请实现") + "：" + ValueListenerInterface.class.getName() + "</font>");
			}else{
				ro.msg(I18nRes.findValue("_bpm.platform", "实现类正确"));
			}
		} catch (ClassNotFoundException e) {
			ro = ResponseObject.newErrResponse();
			ro.msg("<font color = red>" + I18nRes.findValue("_bpm.platform", "类不存在") + "</font>");
			e.printStackTrace(System.err);
		}
		return ro.toString();
	}
	
	/**
	 * 参数说明：
	 * processInstIds：流程实例ID,可以用逗号分隔传多个值
	 * @param processInstIds
	 * @return
	 */
	public String cancelProcessInst(String processInstIds){
		List<String> list = Arrays.asList(processInstIds.split(","));
		for(String processInstId:list){
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			SDK.getProcessAPI().cancel(processInst, getContext());
			
			JSONObject auditObjJO = new JSONObject();
			auditObjJO.put("processInstId", processInstId);
			SDK.getLogAPI().auditClient("prm", getContext().getUID(), "update", auditObjJO.toString(), I18nRes.findValue("_bpm.platform", "取消流程实例")+"："+processInst.getTitle(), DispatcherRequest.getContext().getIp(), Level.INFO);
		}
		
		return ResponseObject.newOkResponse().toString();
	}
}
