package com.evvalio.bpms.maintain.process;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.core.helper.SubProcessInstanceUtil;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ProcessRuntimeMainWeb extends ActionWeb {
	
	private String getTaskStateChinese(int taskState) {
		String chineseState = "";
		
		if (taskState == 1) {
			chineseState = I18nRes.findValue("_bpm.platform", "常规任务");
		} else if (taskState == 2) {
			chineseState = I18nRes.findValue("_bpm.platform", "传阅任务");
		} else if (taskState == 3) {
			chineseState = I18nRes.findValue("_bpm.platform", "待办任务");
		} else if (taskState == 4) {
			chineseState = I18nRes.findValue("_bpm.platform", "等待任务");
		} else if (taskState == 9) {
			chineseState = I18nRes.findValue("_bpm.platform", "通知任务");
		} else if (taskState == 11) {
			chineseState = I18nRes.findValue("_bpm.platform", "加签任务");
		}
		return chineseState;
	}
	
	private String getActivityTypeChinase(TaskInstance taskInst) {
		
		
		String chineseState = "";
		String activityType = taskInst.getActivityType();
		
		if ("userTask".equals(activityType)) {
			chineseState = "人工任务";
		} else if ("serviceTask".equals(activityType)) {
			chineseState = "服务任务";
		} else if ("manualTask".equals(activityType)) {
			chineseState = "手工任务";
		} else if ("scriptTask".equals(activityType)) {
			chineseState = "脚本任务";
		} else if ("businessRuleTask".equals(activityType)) {
			chineseState = "业务规则任务";
		} else if ("sendTask".equals(activityType)) {
			chineseState = "发送任务";
		} else if ("receiveTask".equals(activityType)) {
			chineseState = "接收任务";
		} else if ("callActivity".equals(activityType)) {
			chineseState = "调用子流程";
		} else if ("catchEvent".equals(activityType)) {
			EventModel evt = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId()).getEvents().get(taskInst.getActivityDefId());
			boolean boundaryEvtModel = BoundaryEventModel.class.isInstance(evt);
			boolean startEvtModel = StartEventModel.class.isInstance(evt);
			if ("timer".equals(taskInst.getExt1())) {
				if (boundaryEvtModel) {
					chineseState = "边界时间事件";
				} else if (startEvtModel) {
					chineseState = "时间开始事件";
				} else {
					chineseState = "捕获时间事件";
				}
			} else if ("message".equals(taskInst.getExt1())) {
				if (boundaryEvtModel) {
					chineseState = "边界消息事件";
				} else if (startEvtModel) {
					chineseState = "消息开始事件";
				} else {
					chineseState = "捕获消息事件";
				}
			} else if ("signal".equals(taskInst.getExt1())) {
				if (boundaryEvtModel) {
					chineseState = "边界信号事件";
				} else if (startEvtModel) {
					chineseState = "信号开始事件";
				} else {
					chineseState = "捕获信号事件";
				}
			} else {
				if (boundaryEvtModel) {
					chineseState = "边界事件";
				} else if (startEvtModel) {
					chineseState = "开始事件";
				} else {
					chineseState = "捕获中间事件";
				}
			}

		} else if ("throwEvent".equals(activityType)) {
			if ("compensate".equals(taskInst.getExt1())) {
				chineseState = "抛出补偿事件";
			} else if ("message".equals(taskInst.getExt1())) {
				chineseState = "抛出消息事件";
			} else if ("signal".equals(taskInst.getExt1())) {
				chineseState = "抛出信号事件";
			} else {
				chineseState = "抛出中间事件";
			}
		} else if ("endEvent".equals(activityType)) {
			chineseState = "结束事件";
		} else if ("EAI".equals(activityType)) {
			chineseState = "EAI" + I18nRes.findValue("_bpm.platform", "任务");
		} else {
			chineseState = I18nRes.findValue("_bpm.platform", "其他事件");
		}
		
		return chineseState;
	}
	
	private void getProcessInstanceTitle(StringBuilder html ,ProcessInstance processInst){
		html.append("<div style=\"width:80%; white-space:nowrap;overflow:hidden;text-overflow:ellipsis;float:left;\"><span style='cursor: pointer'  titletip=\" ");
		String title = processInst.getTitle(); 		
		title = titleCharOperation(title);
		html.append("<b style='font-size:18px;padding-bottom:10px;'>"+title+"</b>");
		html.append("<ul style='line-height:25px'>");
		
		
		if(processInst.getSubInstType() == 4){
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "子流程类型")+"</span>"+I18nRes.findValue("_bpm.platform", "远程子流程本地实例")+"</li>");
		}else if(processInst.getSubInstType() == 4){
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "子流程类型")+"</span>"+I18nRes.findValue("_bpm.platform", "远程子流程实例")+"</li>");
		}	
		
		if(processInst.getSubInstType() == 4){
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "应用名称")+"</span>"+SubProcessInstanceUtil.getLocalProcessAppName(processInst)+"</li>");

			html.append("<li class=monospaced ><span>"+I18nRes.findValue("_bpm.platform", "流程实例")+"ID</span><span class='processInstId'>" +processInst.getId()+"</span></li>");
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+SubProcessInstanceUtil.getLocalProcessName(processInst)+"</li>");

		}else{
			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			if (processDef != null) {
				AppContext appContext = SDK.getAppAPI().getAppContext(processDef.getAppId());
				html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "应用名称")+"</span>"+appContext.getName()+"</li>");
				html.append("<li class=monospaced ><span>"+I18nRes.findValue("_bpm.platform", "流程实例")+"ID</span><span class='processInstId'>" +processInst.getId()+"</span></li>");
				html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+ProcessDefVersionUtil.getProcessNameOfVersion(processDef)+"</li>");
			} else {
				html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "应用名称")+"</span></li>");
				html.append("<li class=monospaced ><span>"+I18nRes.findValue("_bpm.platform", "流程实例")+"ID</span><span class='processInstId'>" +processInst.getId()+"</span></li>");
				html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+I18nRes.findValue("_bpm.platform", "流程模型不存在")+"</li>");
			}
		
		}
		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "状态")+ "</span>"+ getProcessControlStateChinese(processInst.getControlState())+"</li>");
		try {
			html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建时间")+ "</span>"+ processInst.getCreateTime().toString().substring(0, 19) +"</li>");
		} catch (Exception e) {
			html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建时间")+ "</span>"+ processInst.getCreateTime().toString().substring(0, 19)  +"</li>");
		}	
		String startName = I18nRes.findValue("_bpm.platform", "无"); 
		if (processInst.getCreateUser() != null && !"".equals(processInst.getCreateUser())) {
			UserModel startUser = UserCache.getModel(processInst.getCreateUser());
			if (startUser != null) {
				if (startUser.isClosed()) {
					startName =processInst.getCreateUser() + " " + I18nRes.findValue("_bpm.platform", " 注此账户已注销");
				} else {
					startName = "".equals(startUser.getUserName()) ? startUser.getUID() : startUser.getUserName();
				}
			} else {
				startName = processInst.getCreateUser();
			}
		}
		
		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建者") + "</span>"+ startName +"</li>");
		
		if(processInst.isEnd()){
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "结束时间")+"</span>"+processInst.getEndTime().toString().substring(0,19)+"</li>");
		}
		
		if(processInst.isExistSubProcess()){			
			
			html.append("</ul>\"><a href='#' onclick=\"openSubProcessWindow('"+processInst.getId()+"');return false;\">"+title+"</a></span></div>");
		}else{
			html.append("</ul>\">"+title+"</span></div>");
		}	
		html.append("</td>");
	}
	
	private void getSubProcessInstanceTitle(StringBuilder html ,ProcessInstance processInst,String subProcessPath){
		html.append("<div style=\"width:80%; white-space:nowrap;overflow:hidden;text-overflow:ellipsis;float:left;\"><span titletip=\" ");
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		
		
		String title = processInst.getTitle(); 
		
		title = titleCharOperation(title);

		html.append("<b style='font-size:18px;padding-bottom:10px;'>"+title+"</b>");
		
		html.append("<ul style='line-height:25px'><li><span class=monospaced >"+I18nRes.findValue("_bpm.platform", "流程实例")+"ID</span><span class='processInstId'>" +processInst.getId()+"</span></li>");
		if (processDef != null) {
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+ProcessDefVersionUtil.getProcessNameOfVersion(processDef)+"</li>");
		} else {
			html.append("<li><span>"+I18nRes.findValue("_bpm.platform", "流程名称")+"</span>"+I18nRes.findValue("_bpm.platform", "流程模型不存在")+"</li>");
		}
		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "状态")+ "</span>"+ getProcessControlStateChinese(processInst.getControlState()) +"</li>");
		
		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建时间") + "</span>" + processInst.getCreateTime() +"</li>");

		html.append("<li><span>" + I18nRes.findValue("_bpm.platform", "创建者") + "</span>" + SDK.getORGAPI().getUserAliasNames(processInst.getCreateUser()) + "</li>");

		if(processInst.isExistSubProcess()){			
			try {
				html.append("</ul>\"><a href=\"./w?sid=" + getContext().getSessionId() + "&cmd=CONSOLE_PRM_MAIN_SUBPROCESSINST_DATA_HTML&processInstId="+ processInst.getId() +"&subProcessPath="+URLEncoder.encode(subProcessPath,"UTF-8")+"\" target=\"_self\">"+title+"</a></span></div>");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace(System.err);
			}
		}else{
			html.append("</ul>\">"+title+"</span></div>");
		}
		html.append("</td>");
	}
}
