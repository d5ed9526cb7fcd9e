/*
 * Builds the HTML of the tracking page for one process instance. getInstance binds a user context,
 * and getTrackPage loads the instance and its definition, failing with AWSObjectNotFindException
 * if either is absent. It then picks a renderer from the definition's diagram type, the sourceApp
 * argument and a trackDebugger flag read from formInfo. Either the built-in canvas renderer, the
 * task-path tracking app, or a plugin looked up by template id produces the markup. An unavailable
 * tracking app yields a "temporarily unavailable" message page instead of an exception.
 */
package com.evvalio.bpms.client.process.track;

import com.evvalio.apps.resource.plugin.profile.ProcessTrackPluginProfile;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.client.process.track.main.TrackStyleDefaultWeb;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.track.ProcessTrackInterface;
import com.evvalio.bpms.commons.track.ProcessTrackProfileManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONObject;

public class TrackWebFactory {

	public static final String TRACK_DIAGRAM_TYPE_NONE = "-1";
	
	/**
	 * Diagram-type value that selects the built-in renderers; getTrackPage treats any other value
	 * as a track template id.
	 */
	public static final String TRACK_DIAGRAM_TYPE_DESINGER = "0";

	/**
	 * Set only through getInstance and handed to every renderer and plugin that builds the page.
	 */
	private UserContext _context;

	/**
	 * Each call returns an instance holding its own context, which the page-building methods below
	 * read.
	 */
	public static TrackWebFactory getInstance(UserContext context) {
		TrackWebFactory trackWebFactory = new TrackWebFactory();
		trackWebFactory._context = context;
		return trackWebFactory;
	}

	/**
	 * 根据流程实例ID，画出流程追踪图
	 */
	public String getTrackPage(String processInstId, boolean supportCanvas, String sourceApp, String formInfo) {
		ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例未找到。processInstId：" + processInstId);
		}
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (processDef == null) {
			throw new AWSObjectNotFindException("流程定义模型未找到。processDefId：" + processInst.getProcessDefId());
		}	
		
		//formInfo为JSON，读取其中的trackDebugger标记，解析失败时忽略
		boolean trackDebugger = false;
		// A null or empty formInfo, or JSON that fails to parse, leaves trackDebugger false, so
		// the page still renders. For example, {"trackDebugger":true} forces the built-in path
		// whatever the diagram type is.
		if(UtilString.isNotEmpty(formInfo)){
			try {
				JSONObject conf = JSONObject.parseObject(formInfo);
				trackDebugger = conf.getBooleanValue("trackDebugger");
			} catch (Exception e) {
			}
		}
		
		String trackPage = "";
		// Example: with type "0" and supportCanvas false, the task-path app renders the page; with
		// type "5", sourceApp not "prm" and no debugger flag, plugin "5" renders it.
		if(processDef.getTrackDiagramType().equals(TRACK_DIAGRAM_TYPE_DESINGER) || "prm".equals(sourceApp) || trackDebugger){
			//流程定义的流程跟踪图类型是流程图 或者传递的sourceApp是prm 或者 trackDebugger=true
			if (!supportCanvas) {
				trackPage = this.getTrackTaskPathPage(processInstId, formInfo);
			} else {
				trackPage = new TrackStyleDefaultWeb(_context, formInfo).getProcessTrack(processInst);
			}
		}else{
			//其他类型：按跟踪图模板ID生成跟踪图
			trackPage = this.getProcessTrackPage(processDef.getTrackDiagramType(), processInstId, formInfo);
		}
		
		
		return trackPage;
	}

	/**
	 * 根据跟踪图模板ID获取ProcessTrackInterface，然后调用trackMainPage产生追踪图
	 * 
	 * @param id     跟踪图模板ID
	 * @param processInstId  流程实例ID
	 */
	private String getProcessTrackPage(String id, String processInstId, String formInfo) {
		ProcessTrackInterface processTrackInterface = null;		
		try {
			// A forbidden tracking plugin becomes a message page that includes the exception text,
			// so the caller gets HTML rather than a thrown error.
			processTrackInterface = ProcessTrackProfileManager.getMainPageObject(id);
		} catch (AWSForbiddenException e) {
			return AlertWindow.getWaitMessagePage("内容暂时无法访问", "跟踪图应用不可用[" + e.toString() + "]");
		}		
		return processTrackInterface.trackMainPage(_context, processInstId, formInfo);
	}
	
	/**
	 * 强制使用com.evvalio.apps.track.taskpath
	 */
	private String getTrackTaskPathPage(String processInstId, String formInfo) {
		String trackTaskPathAppId = "com.evvalio.apps.track.taskpath"; // 跟踪图应用ID
		AppAPI appApi = SDK.getAppAPI();
		// The profile is looked up before the activity check, but its id is used only when the app
		// is active.
		ProcessTrackPluginProfile taskPath = ProcessTrackProfileManager.getProfileByAppId(trackTaskPathAppId);
		if (appApi.isActive(trackTaskPathAppId)) {
			return this.getProcessTrackPage(taskPath.getId(), processInstId, formInfo);
		}
		return AlertWindow.getWaitMessagePage("内容暂时无法访问", "跟踪图应用[" + "任务轨迹跟踪图" + "]不可用");
	}

}
