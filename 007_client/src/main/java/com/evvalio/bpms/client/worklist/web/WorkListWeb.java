/*
 * Builds the HTML and JSON behind the process-group work list page. showWorkList picks the process
 * versions the user may start, ranks them and renders either a single create button or a drop-down
 * menu, and fills the main page template. showTaskList then loads one tab's data through
 * getBoxData or getProcessGroupDocument. The remaining public methods serve the page's actions:
 * deleting, undoing and urging tasks, revoking processes, searching, and discarding a just-created
 * instance that holds no business-object data. All data access goes through the shared WorkList
 * field, the SDK and the caches.
 */
package com.evvalio.bpms.client.worklist.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.process.exec.ProcessStartWeb;
import com.evvalio.bpms.client.worklist.dao.WorkList;
import com.evvalio.bpms.client.worklist.model.WorklistUIConst;
import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.iox.cache.IoXCache;
import com.evvalio.bpms.commons.iox.model.IoXModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.APIErrorHander;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no per-request state apart from the WorkList helper, so every method takes the user
 * context as an argument.
 */
public class WorkListWeb extends ActionWeb {
	private WorkList workList = new WorkList();
	/**
	 * App id of the IOX add-on, used both for the install and active check and for reading its
	 * properties and labels.
	 */
	private String APPID_IOX= "com.evvalio.apps.addons.iox";
	
	/**
	 * Renders the main work list page for one process group. boxTitle is optional, and isShowNav
	 * is only passed through to the template. When the group has no process definition, a
	 * not-found page is returned instead.
	 */
	public String showWorkList(UserContext me,String processGroupId,String boxType,String boxTitle,boolean isShowNav){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		ProcessDefinition pd = ProcessDefCache.getInstance()
				.getFirstProcessByGroupId(processGroupId);
		if(pd==null) {
			return AlertWindow.getNotFoundMessagePage("内容暂不可访问", "找不到流程定义[processGroupId="+processGroupId+"]");
		}
		
		// 取流程分组的名称作为title
		if(UtilString.isEmpty(boxTitle)){
			boxTitle=pd.getProcessGroupName();
			if(boxTitle.endsWith("流程")){

				boxTitle=I18nMetadataUtil.findValue(pd.getAppId(),"PROCESS_GROUPNAME_",pd.getProcessGroupId(),getContext().getLanguage(), boxTitle);
				boxTitle=boxTitle.replaceAll("流程", "");
			}else if (boxTitle.endsWith("流程组") || boxTitle.endsWith("流程組")) {
				boxTitle=I18nMetadataUtil.findValue(pd.getAppId(),"PROCESS_GROUPNAME_",pd.getProcessGroupId(),getContext().getLanguage(), boxTitle);
				boxTitle=boxTitle.replaceAll("流程组", "").replaceAll("流程組", "");
			}else{
				boxTitle=I18nMetadataUtil.findValue(pd.getAppId(),"PROCESS_GROUPNAME_",pd.getProcessGroupId(),getContext().getLanguage(), boxTitle);
			}	
		}else{
			boxTitle=I18nMetadataUtil.findValue(pd.getAppId(),"PROCESS_GROUPNAME_",processGroupId,getContext().getLanguage(), boxTitle);
		}
		String appId = pd.getAppId();
		// Development mode shows every version and disables the fallback to the newest draft
		// further down.
		boolean isDEV = Quota.getEnvType().equals("DEV");
		boolean displayDesignVersionProcess = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "displayDesignVersionProcess", true);
		List<ProcessDefinition> tmpList = ProcessDefCache.getInstance().getVersionListOfGroupId(appId, processGroupId);
		List<ProcessDefinition> processList = new ArrayList<ProcessDefinition>();
		for(ProcessDefinition processDefinition:tmpList){	
			// Versions whose level type is 2 are never offered. Of the rest, only versions the
			// user may start reach the menu.
			if(processDefinition.getProcessLevelType()==2) {
				continue;
			}
			if (SDK.getPermAPI().havingStartProcessPermission(me.getUID(), processDefinition.getVersionId())) {
				processList.add(processDefinition);
			}
		}
		
		Collections.sort(processList, new Comparator<ProcessDefinition>() {
			@Override
			public int compare(ProcessDefinition o1, ProcessDefinition o2) {
				// 比较器按照拼音方式排序
				java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.CHINA);
				return collator.compare(o1.getName(), o2.getName());
			}
		});
		
		
		// Creates a ProcessStartWeb for this user and group before the menu is built.
		new ProcessStartWeb(me,processGroupId);
	    StringBuilder listHtml = new StringBuilder();
	    StringBuilder newButton = new StringBuilder();
		if(processList!=null && processList.size()>0){
			listHtml.append("<ul id='more-contextmenu' class='awsui-menu'>\n");
			// Only the first permitted version is read here, as a source for the title when the
			// localized title came out empty.
			ProcessDefinition tmpPd = processList.get(0);
			boxTitle = boxTitle.length()==0?I18nMetadataUtil.findValue(tmpPd.getAppId(),"PROCESS_GROUPNAME_",tmpPd.getProcessGroupId(),getContext().getLanguage(), tmpPd.getProcessGroupName()):boxTitle;
			// Super and system masters pass the per-version start check below without needing
			// permission.
			boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(me.getUID()) || GradeSecurityUtil.isSystemMaster(me.getUID());
			
			for(ProcessDefinition versionModel:processList) {
				// Loads every version of this process and ranks them so that the first entry
				// decides the draft fallback below.
				List<ProcessDefinition> processVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, versionModel.getVersionId());
				Collections.sort(processVersionList, new Comparator<ProcessDefinition>() {
					@Override
					public int compare(ProcessDefinition o1, ProcessDefinition o2) {
						// 比较器按照拼音方式排序
						java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.CHINA);
						int i = collator.compare(o1.getName(), o2.getName());
						// 不显示设计版本时:流程名称相同,按版本状态再按版本号倒序排序;否则只按版本号倒序排序
						if (displayDesignVersionProcess == false) {
							if (i == 0) {
								if (isDEV) {
									i = o1.getVersionStatus() - o2.getVersionStatus();
								} else {
									i = o2.getVersionStatus() - o1.getVersionStatus();
								}
								if (i == 0) {
									i = o2.getVersionNo() - o1.getVersionNo();
								}
							}
						} else {
							i = Integer.compare(o2.getVersionNo(),o1.getVersionNo());
						}
						return i;
					}
				});

				List<ProcessDefinition> processVersionListOfUid = new ArrayList<ProcessDefinition>();
				
				// A release anywhere in the list turns the draft fallback off.
				boolean isFindRelease = false;
				ProcessDefinition maxDesignProcess = null;
				int i = 0;
				for (ProcessDefinition processDef : processVersionList) {
					if (processDef.getVersionStatus() == 1) {
						isFindRelease = true;
					}
					
					// 最大的草稿.
					if (i == 0 && processDef.getVersionStatus() == 0) {
						// i=0表示是第一条数据
						maxDesignProcess = processDef;
					}
					i++;
					// 1.isDEV
					// 2.displayDesignVersionProcess
					// 3.release
					if (isDEV || displayDesignVersionProcess || processDef.getVersionStatus() == 1) {
						// 发布状态的有权限
						if (isSuperMaster || SDK.getPermAPI().havingStartProcessPermission(me.getUID(),processDef.getVersionId())
								|| ProcessDefUtil.isProcessDefAdminitrator(processDef, me.getUID())) {
							
							String tplId = processDef.getTplSource();
							// Versions made from a template first ask the template add-on for the
							// template's state. An answer of "false" hides the version, while a
							// failed call leaves it shown.
							if (!UtilString.isEmpty(tplId)) {
								String aslp = "aslp://com.evvalio.apps.addons.processdeftpl/tplState";
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("processDefId", tplId);
								ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.processdeftpl"), aslp, params);
								if (responseObject.isOk()) {
									if ("false".equals(responseObject.get("result"))) {
										continue;
									}
								}
							}
							// Status -1 versions are never listed, even when they pass every check
							// above.
							if (processDef.getVersionStatus() != -1) {
								processVersionListOfUid.add(processDef);
							}
						}
					}
				}
				// When nothing was released and nothing was listed outside DEV, the newest draft
				// is offered so the process can still be started.
				if (!isFindRelease && !isDEV && processVersionListOfUid.size() == 0 && maxDesignProcess != null) {
					// 没有发布~草稿..
					// 不是开发模式下草稿也算发布的话
					processVersionListOfUid.add(maxDesignProcess);
				}

				if (processVersionListOfUid.size() > 0) {
					// A group with one process and one visible version gets a direct create
					// button, and the loop ends there. Any other case gets a generic button that
					// opens the drop-down menu.
					if (processList.size() == 1 && processVersionListOfUid.size() == 1) {
						String processDefId = "";
						ProcessDefinition newPd =null;
						// The button starts versionModel itself unless its status is -1, in which
						// case it starts the single visible version.
						if(versionModel.getVersionStatus()!= -1) {
							newPd = versionModel;
						}else {
							newPd = processVersionListOfUid.get(0);
						}
						processDefId = newPd.getId();
						
						newButton.append("<span type='button' id='newButton' class='button blue' onclick=\"WorklistContentEvent.contentEvent.createProcessInst('"+processGroupId+"','"+processDefId+"','"+newPd.getTaskOpenType()+"');return false;\">")
								.append(I18nRes.findValue("_bpm.portal", "新建"))
								.append("</span>");
						break;
					} else if (processVersionListOfUid.size() >= 1) {
						// The generic button is appended only once, however many processes add
						// items to the menu.
						if(newButton.length()==0){
							newButton.append("<span type='button' id='more'  class='button blue'>").append(I18nRes.findValue("_bpm.portal", "新建")).append("</span>");
						}
						listHtml.append(getListFromProcessGroup(me, processGroupId, processVersionListOfUid));	
					}
				}
			}
			listHtml.append("</ul>\n");
		}
		
		// A title ending in "no" suppresses the header block. Any other title is localized again
		// and used as both the tooltip and the text.
		boxTitle = boxTitle.endsWith("no")?"":"<div class='navBox mainTitle' ><span title='"+I18nRes.findValue(appId,boxTitle)+"'>"+I18nRes.findValue(appId,boxTitle)+"</span></div>";
		macroLibraries.put("new", newButton.toString());
		macroLibraries.put("newProcessInstOpenStyle", SDK.getAppAPI().getProperty("_bpm.portal", "newProcessInstOpenStyle"));
		macroLibraries.put("processMenu", listHtml.toString());
		macroLibraries.put("sid",me.getSessionId() );
		macroLibraries.put("processGroupId",processGroupId);
		macroLibraries.put("navList",getNavList() );
		macroLibraries.put("boxTitle", boxTitle);
		macroLibraries.put("appId", appId);
		macroLibraries.put("boxType", boxType);
		macroLibraries.put("isShowNav", isShowNav);

		// When the IOX add-on is active, each IOX filter flag is parsed from its property into a
		// Boolean. Otherwise the flags are the string "false".
		if(isActiveIOX()) {
			macroLibraries.put("isAvailableIOBD", Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOBD")));
			macroLibraries.put("isAvailableIOR", Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOR")));
			macroLibraries.put("isAvailableIOS", Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOS")));
			macroLibraries.put("isAvailableIOC", Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOC")));
		}else {
			macroLibraries.put("isAvailableIOBD", "false");
			macroLibraries.put("isAvailableIOR", "false");
			macroLibraries.put("isAvailableIOS", "false");
			macroLibraries.put("isAvailableIOC", "false");
		}
		macroLibraries.put("displayCheckBox", SDK.getAppAPI().getProperty("_bpm.portal", "displayCheckBox"));
		// Adds the four IOX option lists to the template values whether or not the add-on is
		// active.
		getIOXData(macroLibraries);
		SADUtil.setTemplate(macroLibraries, 3);
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.worklist.main.htm", macroLibraries);
	}
	
	/**
	 * 获取流程组说明
	 * @param me
	 * @param processGroupId
	 * @return
	 */
	public String getProcessGroupDocument(UserContext me,String processGroupId) {
		// A missing group definition yields an empty app id for the group lookup instead of an
		// exception.
		ProcessDefinition pdf = ProcessDefCache.getInstance().getFirstProcessByGroupId(processGroupId);
		List<ProcessDefinition> tmpProcessList = ProcessDefCache.getInstance().getListOfGroupId(pdf==null?"":pdf.getAppId(), processGroupId);
		List<ProcessDefinition> processReleaseList = new ArrayList<ProcessDefinition>();
		List<ProcessDefinition> processDesignList = new ArrayList<ProcessDefinition>();
		for(ProcessDefinition processDefinition:tmpProcessList){
			if(processDefinition.getVersionStatus()==1) {
				processReleaseList.add(processDefinition);
			}
			if(processDefinition.getVersionStatus()==0) {
				processDesignList.add(processDefinition);
			}
		}
		
		List<ProcessDefinition> processList = new ArrayList<ProcessDefinition>();
		// Released versions are shown when any exist, and draft versions only when none do.
		// Versions with any other status are never shown.
		if(processReleaseList.size()>0) {
			processList.addAll(processReleaseList);
		}else {
			processList.addAll(processDesignList);
		}
		ResponseObject response = ResponseObject.newOkResponse();
		for(int i=0;i<processList.size();i++) {
			ProcessDefinition pd = processList.get(i);
			String document = SDK.getRepositoryAPI().getProcessDocument(pd.getId());
			// Empty documents are skipped. The session id is replaced before @-scripts run, so the
			// scripts see the current sid. Each entry is returned as a document and its versioned
			// name.
			if(document.length()>0){
				document = replaceSessionId(this.getContext(), document);
				document = SDK.getRuleAPI().executeAtScript(document, this.getContext());
				response.addObject().put("document", document).put("name",ProcessDefVersionUtil.getProcessNameOfVersion(pd));
			}
		}
		return response.toString();
		
	}
	   
    /**
     * 替换sessionId
     */
    private static String replaceSessionId(UserContext me,String html) {
    	// Matches "sid=" followed by characters up to the next & or double quote. For example,
    	// "a?sid=old&x" becomes "a?sid=new&x".
    	Pattern pattern = Pattern.compile("sid=([^&\"]*)");
       	Matcher matcher = pattern.matcher(html);
       	if(matcher != null ){
       		while(matcher.find()){
  	        	String tmpFind = matcher.group();
  	        	String tmp ="";
  	        	String sid ="";
  	        	// Without a user context, the sid comes from the current dispatcher exchange, if
  	        	// there is one.
  	        	if(me==null){
  	        		if(DispatcherRequest.getContext()!=null && DispatcherRequest.getContext().getExchange()!=null){
  	        			sid=DispatcherRequest.getContext().getExchange().getSid();
  	        		}
  	    		}else{
  	    			sid=me.getSessionId();
  	    		}
  	        	// When no session id can be found, the html is returned unchanged. Each replace
  	        	// swaps every copy of the matched text, while the matcher keeps scanning the
  	        	// original string.
  	        	if(UtilString.isNotEmpty(sid)){
  	        		tmp = "sid="+sid;
  	        		html = html.replace(tmpFind, tmp);
  	        	}
           }
           return html;
       	}
       	return html;
    }
    
	/**
	 * Case-insensitive substring match on user id or user name over active users only. An empty
	 * key matches everyone. Each hit yields id, label and value fields.
	 */
	public String getUserList(String key) {
		JSONArray userJsonArray = new JSONArray();
		List<UserModel> users = UserCache.getActiveList();
		for (int i = 0; i < users.size(); i++) {
			UserModel user = users.get(i);
			if ((user.getUID().toLowerCase().indexOf(key.toLowerCase()) > -1)
					|| (user.getUserName().toLowerCase().indexOf(key.toLowerCase()) > -1)) {

				JSONObject json = new JSONObject();
				json.put("id", user.getUID());
				json.put("label", user.getUserName());
				json.put("value", user.getUID());
				userJsonArray.add(json);
			}
		}
		return userJsonArray.toString();
	}

	/**
	 * Builds menu items for one process's visible versions. Status -1 and engine type 1 are
	 * dropped, and only statuses 1 and 0 produce an item.
	 */
	private String getListFromProcessGroup(UserContext me, String processGroupId, List<ProcessDefinition> processDefList) {
		StringBuilder listRunHtml = new StringBuilder();
		for(ProcessDefinition model:processDefList) {
			if((model.getVersionStatus()==-1)||(model.getEngineType()==1)){
				continue;
			}			
			if(1==model.getVersionStatus()){			
				genHtml(listRunHtml, model);
			}		
			if(model.getVersionStatus()==0){		
				genHtml(listRunHtml, model);
			}	
		}
		
		return listRunHtml.toString();
	}

	private void genHtml(StringBuilder listRunHtml, ProcessDefinition model) {
		// Released versions get the process-active class and drafts get process-design. The
		// onclick passes group id, definition id and open type to the client-side create handler.
		String liClass = 1==model.getVersionStatus()?"process-active":"";
		liClass = model.getVersionStatus()==0?"process-design":liClass;
		listRunHtml.append("<li class='"+liClass+"' onclick=\"WorklistContentEvent.contentEvent.createProcessInst('"+model.getProcessGroupId()+"','"
															+model.getId()+"','"+model.getTaskOpenType()+"');return false;\"");
		listRunHtml.append("id='"+model.getId()+"' ");
		listRunHtml.append("versionId='"+model.getId()+"' ");
		String name = ProcessDefVersionUtil.getProcessNameOfVersion(this.getContext().getLanguage(),model);
		listRunHtml.append("><a href='#' id='n_edit_"+model.getId()+"'>"+name+"</a>\n");
		listRunHtml.append("</li>\n");
	}
	
	/**
	 * Picks the template and data source by tab type. An unknown type renders the task template
	 * without taskData.
	 */
	public String showTaskList(UserContext me,String appId,int boxType,String processGroupId,int start, int pageLimit) {
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("pageLimit", pageLimit);
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("boxType", boxType);
		if(WorklistUIConst.TAB_TASK_ACTIVE==boxType){
			macroLibraries.put("taskData", getBoxData(me, appId, start, pageLimit, processGroupId, boxType));
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.worklist.task.htm", macroLibraries);
		}else if(WorklistUIConst.TAB_TASK_HISTORY==boxType){			
			macroLibraries.put("taskData", getBoxData(me, appId, start, pageLimit, processGroupId, boxType));
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.worklist.history.htm", macroLibraries);
		}else if(WorklistUIConst.TAB_PROCESS_START==boxType){				
			macroLibraries.put("taskData", getBoxData(me, appId, start, pageLimit, processGroupId, boxType));
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.worklist.send.htm", macroLibraries);
		}else if(WorklistUIConst.TAB_DOCUMENT==boxType){
			macroLibraries.put("taskData", getProcessGroupDocument(me, processGroupId));
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.worklist.document.htm", macroLibraries);
		}else {
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.worklist.task.htm", macroLibraries);
		}
	}
	
	/**
	 * Runs the search with empty title, owner, date and IOX filters, and JSON-encodes the result
	 * so the template can embed it.
	 */
	public String getBoxData(UserContext me, String appId, int start, int limit, String processGroupId, int boxType) {
		return Html.encodeForJSON(workList.getSearchData(me, appId, start, limit, processGroupId, boxType, "", "", null, null,"","","",""));
	}
	
	/**
	 * ids is a space-separated list of task instance ids. begin and end only narrow the total
	 * count returned with the result.
	 */
	public String removeTask(UserContext me,String ids,String processGroupId,String title,String owner,Date begin,Date end) {
		ResponseObject response = ResponseObject.newOkResponse();
		int cnt = 0;
		
		Date endTime=null;
		// The end date is pushed to 23:59:59 of the same day, so tasks from that whole day are
		// counted.
		if(end != null){
			String endTimeString=UtilDate.dateFormat(end);
			endTimeString=endTimeString.replace(endTimeString, endTimeString + " 23:59:59");
			endTime=UtilDate.parseDatetime(endTimeString);
		}

		List<String> list = new UtilString(ids.trim()).split(" ");
		List<Map<String, String>> notDeleteTaskList = new ArrayList<Map<String, String>>();
		Connection conn = null;
		try {
			conn = DBSql.open();
			// Task ids that cannot be found are skipped silently, and they are not counted as
			// deleted.
			for (String taskInstId : list) {
				TaskInstance taskInst = SDK.getTaskQueryAPI().detailById(taskInstId);
				if (taskInst != null) {
					String processInstId = taskInst.getProcessInstId();
					String parentProcessInstId = getParentProcessInstId(conn, processInstId);
					// Tasks that belong to a sub-process are not deleted. They are collected with
					// a reason for the warning message.
					if (!UtilString.isEmpty(parentProcessInstId)) {
						Map<String, String> notDeleteTaskMap = new HashMap<>();
						notDeleteTaskMap.put("taskTitle", taskInst.getTitle());
						notDeleteTaskMap.put("reason", "该任务是子流程任务，不允许删除");
						notDeleteTaskList.add(notDeleteTaskMap);
						continue;
					}
					boolean r = SDK.getTaskAPI().deleteTask(taskInstId, me.getUID());
					if (r) {
						// Counts the instance's history tasks that carry the fixed parent task id.
						// With exactly one, the instance's task rows and the instance itself are
						// deleted. Otherwise the instance is only terminated.
						long count = SDK.getHistoryTaskQueryAPI().processInstId(processInstId).parentTaskInstId("00000000-0000-0000-0000-000000000000").count();
						if (count == 1) {
							// 只有一个任务则删除流程实例,多个主活动时不能删除流程.
							ProcessRuntimeDaoFactory.createTaskInstance().removeTaskByProcessInstance(conn, processInstId);
							SDK.getProcessAPI().deleteById(processInstId, me.getUID());
						} else {
							// 不能完全删除整个流程,只终止流程实例.
							SDK.getProcessAPI().terminateById(taskInst.getProcessInstId(), me.getUID());
						}

						cnt++;
					}
				}
			}
		} catch (Exception e) {
			// An exception stops the remaining deletions. Tasks already deleted stay deleted, and
			// a result is still returned.
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
		if (!notDeleteTaskList.isEmpty()) {
			StringBuilder warnMsg = new StringBuilder();
			for (Map<String, String> notDeleteTaskMap : notDeleteTaskList) {
				warnMsg.append("任务( <span style=\"color:red;\">").append(notDeleteTaskMap.get("taskTitle"))
						.append("</span> )未删除成功，原因：").append(notDeleteTaskMap.get("reason")).append("<br><br>");
			}
			response = ResponseObject.newWarnResponse();
			
			// Strips the trailing separator from the warning text. refresh is false only when
			// every task was refused, so the list does not reload needlessly.
			String wardMsgStr = warnMsg.substring(0,warnMsg.lastIndexOf("<br><br>"));
			if(notDeleteTaskList.size() == list.size()){
				response.put("refresh", false);
			}else{
				response.put("refresh", true);
				wardMsgStr = wardMsgStr + "<br><br>其余任务删除成功";
			}
			response.msg(wardMsgStr);
		} else if (cnt == list.size()) {
			response.msg("删除成功");
		}
		// The unread and total counts are always recomputed, so the client can update its badges
		// after any outcome.
		response.put("count", cnt).put("noread", workList.getNoreadTaskCount(me, processGroupId))
				.put("total", workList.getTaskTotalCount(me, processGroupId, title, owner, begin, endTime));
		return response.toString();
	}
	
	
	/**
	 * Returns the instance's parent process id from WFC_PROCESS, or an empty string when no row
	 * exists. The caller treats a null column the same as empty.
	 */
	private static String getParentProcessInstId(Connection conn, String processInstId) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("select PARENTPROCESSINSTID from WFC_PROCESS where ID=?")) {
			ps.setString(1, processInstId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString("PARENTPROCESSINSTID") : "";
			}
		}
	}
	
	/**
	 * Any API failure from WorkList is rethrown through APIErrorHander.causeThrowable.
	 */
	public TaskInstance undoTask(UserContext me, String taskInstId,String undoReason) throws AWSAPIException {
		TaskInstance taskInstance = null;
		try {
			taskInstance= workList.undoTask(me, taskInstId,undoReason);
		} catch (AWSAPIException e) {
			throw APIErrorHander.causeThrowable(e);
		}
		return taskInstance;
	}
	
	/**
	 * Starts from an error response and switches to OK, with a localized message, only when
	 * WorkList reports success.
	 */
	public String remindersTask(UserContext me, String processInstId,String type) {
		ResponseObject response = ResponseObject.newErrResponse();
		if (workList.remindersTask(me, processInstId, type)) {
			response = ResponseObject.newOkResponse();
			response.msg(I18nRes.findValue("_bpm.portal", "催办成功"));
		}
		return response.toString();
	}
	public String revocationProcess(UserContext me, String processInstId,String revocationReason) {
		ResponseObject response = ResponseObject.newErrResponse();
		if (workList.revocationProcess(me, processInstId, revocationReason)) {
			response = ResponseObject.newOkResponse();
			response.msg(I18nRes.findValue("_bpm.portal", "撤销成功"));
		}
		return response.toString();
	}
	
	/**
	 * Deletes a just-created process instance that still has no business-object data. It also
	 * clears the user's form checkout for sequential, non-claim tasks. The result is always an OK
	 * response; a missing definition or the isAutoDeleteNoBoDataProcessInst property set to false
	 * skips all of the work.
	 */
	public String checkExistBOData(UserContext me, String processInstId,String taskInstId,String processDefId, String userTaskDefId,boolean isParallelTask,String parentProcessInstId,String parentTaskInstId){
		ResponseObject response = ResponseObject.newOkResponse();
		UserTaskModel model = null;
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processDefId);
		if(processDefinition == null) {
			return response.toString();
		}
		boolean isAutoDeleteNoBoDataProcessInst =SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoDeleteNoBoDataProcessInst", true);
		if(!isAutoDeleteNoBoDataProcessInst) {
			return response.toString();
		}
		
		boolean isWorkFlow=processDefinition.getEngineType() == 0;
		// For engine type 0 the first user task is found from the start events. It is either a
		// direct target or reached through an exclusive gateway's default flow, and non-default
		// gateway flows are ignored. Other engines ask DataWindowUtil for the instance's default
		// user task.
		if(isWorkFlow) {
			List<StartEventModel> startList = processDefinition.getStartEvents();
			boolean isFind = false;
			for(StartEventModel startEventModel: startList) {
				List<SequenceFlowModel> sfList = startEventModel.getOutgoing();
				for(SequenceFlowModel sequenceFlowModel :sfList) {
					ProcessNode node = sequenceFlowModel.getTarget();
					if(node instanceof UserTaskModel) {
						model = (UserTaskModel) node;
						isFind = true;
						break;
					} else if(node instanceof ExclusiveGatewayModel) {
						String defaultLine = ((ExclusiveGatewayModel)node).getDefaultSequenceFlow();
						List<SequenceFlowModel> egsfList = node.getOutgoing();
						for(SequenceFlowModel sequenceFlowModel2 :egsfList) {
							if(!sequenceFlowModel2.getId().equals(defaultLine)) {
								continue;
							}
							ProcessNode node2 = sequenceFlowModel2.getTarget();
							if(node2 instanceof UserTaskModel) {
								model = (UserTaskModel) node2;
								isFind = true;
								break;
							}
						}
						if(isFind) {
							break;
						}
					}
				}
				if(isFind) {
					break;
				}
			}
			
		} else {
			model = DataWindowUtil.getDefaultUserTask(SDK.getProcessAPI().getInstanceById(processInstId), me);
		}
		
		if(model==null) {
			return response.toString();
		}
		String formInfo = model.getOperatingAuthorization();
		// Tasks whose operating authorization text is shorter than six characters are left alone.
		if(formInfo.length()<6) {
			return response.toString();
		}
		List<FormModel> lfm = new ArrayList<FormModel>();
		Map<Integer, FormSetModel> mapList = UserTaskDefUtil.getAccessFormList(processDefId, model.getId(), me);
		List<BOModel> lbo = new ArrayList<BOModel>();
		int mvs= mapList.values().size();
		boolean isExistData = false;
		// Reads the access map by keys 0 to size-1. For each form, every item's business object is
		// queried for rows bound to this instance, and the search stops at the first one found.
		for (int i = 0; i < mvs; i++) {
			BOModel boModel = null;
			FormSetModel fs = mapList.get(i);
			FormModel formModel = FormCache.getInstance().get(fs.getFormId());
			if (formModel != null) {
				for (FormItemModel formItemModel : formModel.getFormItems()) {
					String boDefId=formItemModel.getBoModelId();
					boModel=BOCache.getInstance().getModel(boDefId);
					if(boModel==null) {
						continue;
					}
					List<BO> list=SDK.getBOAPI().query(boModel.getName()).bindId(processInstId).list();
					if(list!=null && list.size()>0) {
						isExistData = true;
						break;
					}
				}
				lfm.add(formModel);
				// lbo receives the last business-object model looked up for the form. That is null
				// when the last item's model was missing, and such a form is skipped at deletion.
				lbo.add(boModel);
				if(isExistData) {
					break;
				}
			}
		}
		// Deletion happens only for instances with no data and no parent process. The parent task
		// id must be the fixed value, unless the engine type is not 0. Tasks with sequential value
		// 1 are excluded. When the process instance is deleted, the task's temporary comments are
		// removed too.
		if(!isExistData && UtilString.isEmpty(parentProcessInstId) && (parentTaskInstId.equals("00000000-0000-0000-0000-000000000000")||!isWorkFlow) && model.getSequential()!=1) {
			int lfmsize=lfm.size();
			for(int i=0;i<lfmsize;i++) {
				FormModel formModel = lfm.get(i);
				BOModel boModel = lbo.get(i);
				if(formModel==null || boModel==null) {
					continue;
				}
				boolean r = false;
				ProcessInstance processInstance = SDK.getProcessAPI().getInstanceById(processInstId);
				r = SDK.getProcessAPI().delete(processInstance, me);
				if (r) {
					ProcessRuntimeDaoFactory.createTaskCommentTemp().removeByTask(taskInstId);
				}
			}
			
		}
		
		// 串行任务(非认领任务):移除当前用户对表单的检出状态
		if (isParallelTask) {
			UserTaskModel userTaskModel = UserTaskDefUtil.getModel(processDefId, userTaskDefId);
			if (userTaskModel != null && userTaskModel.getSequential() == 1 && !userTaskModel.isClaimTask()) {
				CheckoutModel checkoutModel = FormEngineHelper.getInstance().getFormPageSelfCheckOutState(me, userTaskModel, processInstId);
				if (checkoutModel != null) {
					CheckoutCache.removeValue(checkoutModel.getId());
				}
			}
		}
		
		return response.toString();
	}
	
	/**
	 * Moves end to 23:59:59 of its own day before searching. A parse failure leaves end as given.
	 */
	public String getSearchData(UserContext me,String appId,int start,int limit,String processGroupId,int boxType,String title,String owner,Date begin,Date end,String iobd,String ior,String ios,String ioc) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		try {
			end = end==null?end:sdf.parse(sf.format(end)+" 23:59:59");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return workList.getSearchData(me, appId, start, limit, processGroupId, boxType, title, owner,begin,end,iobd,ior,ios,ioc);
	}
	
	public String getNavList() {
		StringBuilder navList = new StringBuilder();
		navList.append("<ul class='normal'>");
		// A tab appears only when its localized label is non-blank. The boxType values 2, 5, 1 and
		// 10 tell the client which tab to load.
		if (I18nRes.findValue("_bpm.portal", "待办").trim().length() > 0) {
			navList.append("<li id='lTask' class='active' cmd='CLIENT_BPM_WORKLIST_TASK'  boxType='2'>");
			navList.append("<div class='nav-left'><span class='icon-20 icon-task' ></span><span class='navBox'><I18N#待办></span></div>");
			navList.append("<div class='nav-right'>");
			navList.append("<span class='operation' title='<I18N#未读任务>'></span>");
			navList.append("<span class='icon-20 icon-nav' ></span>");
			navList.append("</div></li>");
		}
		if (I18nRes.findValue("_bpm.portal", "已办").trim().length() > 0) {
			navList.append("<li cmd='CLIENT_BPM_WORKLIST_TASK' boxType='5'>");
			navList.append(
					"<div class='nav-left'><span class='icon-20 icon-history'></span><span class='navBox'><I18N#已办></span></div>");
			navList.append("<div class='nav-right'><span class='icon-20 icon-nav'></span></div></li>");
		}
		if (I18nRes.findValue("_bpm.portal", "发起").trim().length() > 0) {
			navList.append("<li cmd='CLIENT_BPM_WORKLIST_TASK'  boxType='1'>");
			navList.append(
					"<div class='nav-left'><span class='icon-20 icon-send'></span><span class='navBox'><I18N#发起></span></div>");
			navList.append("<div class='nav-right'><span class='icon-20 icon-nav'></span></div></li>");
		}
		if (I18nRes.findValue("_bpm.portal", "说明").trim().length() > 0) {
			navList.append("<li cmd='CLIENT_BPM_WORKLIST_TASK'  boxType='10'>");
			navList.append(
					"<div class='nav-left'><span class='icon-20 icon-document'></span><span class='navBox'><I18N#说明></span></div>");
			navList.append("<div class='nav-right'><span class='icon-20 icon-nav'></span></div></li>");
		}
		navList.append("</ul>");
		return navList.toString();
	}
	
	/**
	 * 判断是否已安装或激活 IOX 应用
	 */
	private boolean isActiveIOX() {
		// Requires the IOX add-on to be both installed and active.
		if(SDK.getAppAPI().isInstalled(APPID_IOX) && SDK.getAppAPI().isActive(APPID_IOX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 取出输入出数据
	 * @param macroLibraries
	 */
	private void getIOXData(Map<String,Object> macroLibraries) {
		// Builds one option list for each IOX type: IOBD, IOR, IOS and IOC. Each option's value is
		// the model id and its text is that id's label in the user's language.
		JSONArray ja = new JSONArray();
		List<IoXModel> list = IoXCache.getListOfType("IOBD");
		for(IoXModel ioXModel :list) {
			JSONObject obj = new JSONObject();
			obj.put("value", ioXModel.getId());
			obj.put("text", I18nRes.findValue(APPID_IOX,getContext().getLanguage(),ioXModel.getId()));
			ja.add(obj);
		}
		macroLibraries.put("iobdData", ja.toString());
		
		ja = new JSONArray();
		list = IoXCache.getListOfType("IOR");
		for(IoXModel ioXModel :list) {
			JSONObject obj = new JSONObject();
			obj.put("value", ioXModel.getId());
			obj.put("text", I18nRes.findValue(APPID_IOX,getContext().getLanguage(),ioXModel.getId()));
			ja.add(obj);
		}
		macroLibraries.put("iorData", ja.toString());
		
		ja = new JSONArray();
		list = IoXCache.getListOfType("IOS");
		for(IoXModel ioXModel :list) {
			JSONObject obj = new JSONObject();
			obj.put("value", ioXModel.getId());
			obj.put("text", I18nRes.findValue(APPID_IOX,getContext().getLanguage(),ioXModel.getId()));
			ja.add(obj);
		}
		macroLibraries.put("iosData", ja.toString());
		
		ja = new JSONArray();
		list = IoXCache.getListOfType("IOC");
		for(IoXModel ioXModel :list) {
			JSONObject obj = new JSONObject();
			obj.put("value", ioXModel.getId());
			obj.put("text", I18nRes.findValue(APPID_IOX,getContext().getLanguage(),ioXModel.getId()));
			ja.add(obj);
		}
		macroLibraries.put("iocData", ja.toString());
	}
}
