/*
 * Builds printable HTML pages for a process form: one from the live task form and one from a
 * stored form snapshot. getPrintPage works out the user task model from the process definition's
 * engine type. It then collects the form options and print settings as template macros, checks and
 * raises a per-task print count, and merges the print template. After rendering the form page and
 * writing an audit log, it splices the template into the form HTML. The snapshot path loads stored
 * page HTML, rewrites its sid values to the current session id, and splices a viewer template in
 * the same way. Both paths share replaceContent, which needs the form markup to contain a "<form"
 * tag.
 */
package com.evvalio.bpms.client.form;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.helper.FormPrintHelper;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.helper.snapshot.SnapshotControlUtil;
import com.evvalio.bpms.form.engine.helper.snapshot.SnapshotViewer;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Action view bound to the caller's UserContext, which supplies the session id, language and UID
 * used below.
 */
public class UserTaskFormPrintWeb extends ActionWeb {

	public UserTaskFormPrintWeb(UserContext uc) {
		super(uc);
	}
	
	/**
	 * Throws when the process instance or its definition is missing, or when the task instance is
	 * missing for engines other than type 1. Returns an alert page when no default form exists or
	 * the print limit is reached. formDefId chooses which form is rendered and which option is
	 * marked selected.
	 */
	public String getPrintPage(String processInstId, String taskInstId, String formDefId) {
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if(processInst==null) throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", this.getContext().getLanguage(), "流程实例不存在。")+"processInstId："+processInstId);
		//获取事项实例
		TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);
		UserTaskModel userTaskModel = null;
		if (taskInst != null) {
			userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(),taskInst.getActivityDefId());
		} 
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if(pd==null) throw new AWSObjectNotFindException("流程定义模型未发现：ProcessDefId:"+processInst.getProcessDefId());
		// Engine type 1 needs no task instance: it takes DataWindowUtil's default user task and
		// otherwise the definition's first user task, so that list must not be empty.
		if(pd.getEngineType()==1){	//数据窗口引擎
			UserTaskModel us = DataWindowUtil.getDefaultUserTask(processInst,super.getContext());
			if(us!=null){
				userTaskModel=us;
			}else{	//取第一个环节
				userTaskModel= pd.getUserTaskList().get(0);
			}
		}
		else{
			if(taskInst==null) throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", this.getContext().getLanguage(), "任务实例不存在。")+"taskInstId："+taskInstId);
			userTaskModel = ProcessDefUtil.getUserTaskModel(processInst.getProcessDefId(),taskInst.getActivityDefId());
		}
		
		//调出宏数据
		Map<String, Object> macroLibraries = new HashMap<String,Object>();
		//子表单选项
		StringBuilder subForm = new StringBuilder();
		//读取权限子表单列表
		Map<Integer,FormSetModel> subFormList = UserTaskDefUtil.getAccessFormList(processInst.getProcessDefId(), userTaskModel.getId(), super.getContext());
		//取主表单Id
		String formid = UserTaskDefUtil.getUserTaskDefaultFormId(processInst.getProcessDefId(), userTaskModel.getId());
		//读取主表单
		FormModel parentFormModel = FormCache.getInstance().getModel(formid);
		// Returns before any print count is changed when the user task has no cached default form.
		if(parentFormModel==null)return AlertWindow.getWaitMessagePage("打印功能暂不可访问", "未找到可访问表单");
		
		String printConfig = userTaskModel.getPrintConfig();
		// Print settings are optional JSON; an empty string gives an empty object, so the
		// containsKey checks below fall back to "".
		JSONObject printJson = UtilString.isEmpty(printConfig) ? new JSONObject() : UtilSerialize.parseObject(printConfig);
		FormModel formModel = null;
		String printTemplateFormDefId = UserTaskDefUtil.getPrintTemplateFormDefId(userTaskModel);	//取得专用模板表单
		FormModel printFormModel = FormCache.getInstance().getModel(printTemplateFormDefId);
		// The dedicated print template form comes first in the options. Each accessible sub-form
		// follows in the map's iteration order, and forms missing from the cache are skipped.
		if(printFormModel!=null) {
			subForm.append("<option value='").append(printFormModel.getId()).append("'").append(printFormModel.getId().equals(formDefId)?"selected":"")
				.append('>').append(printFormModel.getTitle()).append("</option>\n");	
		}
		if(subFormList!=null && subFormList.size()>0){
			for(FormSetModel formSetModel : subFormList.values()){
				formModel = FormCache.getInstance().getModel(formSetModel.getFormId());
				if(formModel!=null) {
					subForm.append("<option value='").append(formModel.getId()).append("'").append(formModel.getId().equals(formDefId)?"selected":"")
						.append('>').append(formModel.getTitle()).append("</option>\n");	
				}
			}
		}
		macroLibraries.put("printTemplateFormDefId", printTemplateFormDefId);
		// A dedicated template sets the select's display to "none"; otherwise "" leaves the page
		// default.
		macroLibraries.put("isFormSelectShow", UtilString.isEmpty(printTemplateFormDefId) ? "" : "none");
		macroLibraries.put("subForm", subForm.toString());
		macroLibraries.put("isShow", taskInst!=null ? "inline" : "none") ;
		macroLibraries.put("printPageSize", printJson.containsKey("printPageSize") ? printJson.getString("printPageSize") : "");
		
		
		String printCommentControl = printJson.containsKey("printCommentControl") ? printJson.getString("printCommentControl") : "";
		
		StringBuilder sb=new StringBuilder();
		if(!UtilString.isEmpty(printCommentControl)){
			// Each name is looked up in the app's i18n resources and wrapped in commas, e.g. "a|b"
			// gives ",A,B,", where A and B are the looked-up values.
			List<String> list=new UtilString(printCommentControl).split("\\|");
			for(int i=0;i<list.size();i++){
				String string = list.get(i);
				if(i==0)sb.append(",");
				sb.append(I18nRes.findValue(pd.getAppId(), string)).append(",");
			}
		}
		macroLibraries.put("printCommentControl", sb.toString());
		
		if(taskInst!=null) {
			macroLibraries.put("taskTitle", FormEngineHelper.getInstance().getTaskTitle(taskInst));	
		}
		
		if(userTaskModel!=null) {
			// -1 disables the limit; any other value of 0 or less blocks printing outright.
			// Otherwise printing stops once the recorded count reaches the limit, e.g. a limit of
			// 3 with 3 recorded prints returns the warning page.
			if(userTaskModel.getPrintFormMaxTimes()!=-1) {	//表单的打印次数,-1为不控制
				if(userTaskModel.getPrintFormMaxTimes()<=0 || (FormPrintHelper.getInstance().getPrintTimes(processInstId, taskInstId) >= userTaskModel.getPrintFormMaxTimes())) {
					 return AlertWindow.getWarningMessagePage("被禁止的操作", "已经超过打印次数");
				}
			}
			// The count is raised before the page is rendered, so the call is counted even if
			// rendering fails afterwards.
			FormPrintHelper.getInstance().addPrintTimes(this.getContext(),processInstId,taskInstId);	//打印次数加1
		}
		
		//生成打印管理页
		String printHtml = HtmlPageTemplate.merge("_bpm.portal","client.bpm.form.page.print.htm", macroLibraries); 
		//获取指定表单的打印内容
		String formHtml = FormAPIManager.getInstance().getFormPage(this.getContext(), processInst, taskInst, 6, 1, formDefId, "", this.getContext().getLanguage(), false);
		// The audit object names the process instance and adds the task instance when there is
		// one; info uses the task title, otherwise the process title.
		String auditObject = "流程实例："+processInst.getId();
		String info = null;
		if(taskInst!=null){
			auditObject += ",任务实例："+taskInst.getId();
			info = "打印表单，任务标题："+taskInst.getTitle();
		}else{
			info = "打印表单，流程标题："+processInst.getTitle();
		}
		//记录审计接口日志
		FormEngineHelper.getInstance().operateAuditLog("C01", this.getContext(), this.getContext().getUID(), "print", auditObject, info, Level.INFO);
		//返回打印页内容
		return replaceContent(printHtml, formHtml);
	}
	
	/**
	 * formHtml must contain "<form" in any case; with no match indexOf returns -1 and substring(0,
	 * -1) throws.
	 */
	private String replaceContent(String printHtml,String formHtml){
		//在form标签前插入打印页
		String key = "<form";
		int formIndex = formHtml.toLowerCase().indexOf(key);
		StringBuilder sb = new StringBuilder();
		String start = formHtml.substring(0, formIndex);
		// The tag name is cut off and re-added in lowercase, e.g. "<p>a</p><FORM id=x>" becomes
		// "<p>a</p>" + printHtml + "<form id=x>".
		String end = formHtml.substring(formIndex+key.length(), formHtml.length());
		sb.append(start).append(printHtml).append(key).append(end);
		return sb.toString();
	}
	
	/**
	 * Throws when no snapshot exists for the process instance and version.
	 */
	public String getSnapshotPrinterPage(String processInstId, String versionId) {
		//调出宏数据
		Map<String, Object> macroLibraries = new HashMap<String,Object>();
		
		//获取页面快照
		SnapshotViewer viewer = SnapshotControlUtil.getSnapshot(processInstId, versionId);
		if(viewer==null) {
			throw new AWSObjectNotFindException("未发现该表单快照，版本："+versionId);
		}
		//刷新sessionId
		String html = viewer.getPage();
		
		// Only the exact hidden input whose value is the literal "null" is replaced with the
		// current session id; any other form of the input is left for coverURLAndSID.
		html = html.replace("<input type=\"hidden\" id=\"sid\" name=\"sid\" value=\"null\"/>", new StringBuilder("<input type=\"hidden\" id=\"sid\" name=\"sid\" value=\"").append(this.getContext().getSessionId()).append("\"/>").toString());  
		
		html = coverURLAndSID(html);
		
		// Points the viewer at the snapshot URL-content command, using the current session id and
		// the same version.
		String url = new StringBuilder("./w?sid=").append(this.getContext().getSessionId()).append("&cmd=CLIENT_BPM_FORM_PAGE_SNAPSHOT_OPEN_URL").append("&versionId=").append(versionId).toString(); 
		
		macroLibraries.put("urlFormUrlAddress", url);
		
		//生成快照查看页
		String snapshotHtml = HtmlPageTemplate.merge("_bpm.portal",
				"client.bpm.form.page.snapshot.view.htm", macroLibraries);
		return replaceContent(snapshotHtml, html);
	}
	
	/**
	 * Returns the stored URL content of a snapshot version straight from SnapshotControlUtil.
	 */
	public String getSnapshotURLFormURLContent(String versionId) {
		return SnapshotControlUtil.getSnapshotURLContent(versionId);
	}
	
	//正则替换，为sid赋值
	private String coverURLAndSID(String html) {
	    // The value runs up to the next &, quote, whitespace or angle bracket, e.g.
	    // "./w?sid=abc&cmd=x" becomes "./w?sid=<current>&cmd=x". Any text ending in "sid=" matches
	    // too.
	    Pattern pattern = Pattern.compile("sid=([^&\"'\\s<>]*)");  
	    Matcher matcher = pattern.matcher(html);  
	    // quoteReplacement makes any $ or \ in the session id be inserted literally instead of
	    // read as a group reference.
	    html = matcher.replaceAll(Matcher.quoteReplacement(new StringBuilder("sid=").append(this.getContext().getSessionId()).toString()));  
	    return html;
	}

}
