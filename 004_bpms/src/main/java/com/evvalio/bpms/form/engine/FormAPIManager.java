package com.evvalio.bpms.form.engine;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.FormSnapshotModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.form.UserTaskFormsWeb;
import com.evvalio.bpms.client.process.exec.UserTaskHistoryOpinionWeb;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormExtendToolbar;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormToolbar;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonGroupModel;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

/**
 * Entry point for form pages, toolbar buttons, comment options and snapshot files. Each method
 * validates its inputs and delegates to UserTaskFormsWeb, FormToolbar, FormExtendToolbar or
 * UserTaskHistoryOpinionWeb.
 */
public class FormAPIManager {
	
	private static FormAPIManager _formAPIManager = null;
	
	private FormAPIManager() {

	}

	/**
	 * The class holds no instance fields, so one shared instance serves every caller.
	 */
	public static FormAPIManager getInstance() {
		if (_formAPIManager == null) {
			_formAPIManager = new FormAPIManager();
		}
		return _formAPIManager;
	}
	
	/**
	 * 获取表单主附件网页，用于在OM中打开展示<p>
	 * @param me 当前操作者用户账号上下文
	 * @param processInstId 流程实例ID
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * 
	 * @return 网页代码
	 */
	public String getDWFormMainPage(UserContext me,String processInstId,int openState){
		// Resolves the id first, so an unknown instance raises a not-found error rather than the
		// argument error of the object overload.
		ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例不存在。processInstId:" + processInstId);
		}
		return getDWFormMainPage(me,processInst,openState);
	}
	
	/**
	 * 获取表单主附件网页，用于在OM中打开展示<p>
	 * @param me 当前操作者用户账号上下文
	 * @param processInst 流程实例
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * 
	 * @return 网页代码
	 */
	public String getDWFormMainPage(UserContext me,ProcessInstance processInst,int openState){
		if (processInst == null) {
			throw new AWSIllegalArgumentException("processInst","NULL");
		}
		UserTaskFormsWeb utf = new UserTaskFormsWeb(me);
		// Renders with no task instance, starting at page 1, with null form and BO ids, and with
		// the toolbar shown.
		return utf.getFormPage(processInst, null, openState, 1, null, null, true);
	}
	
	/**
	 * 获取表单主附件(含子表单)网页，用于在OM中打开展示<p>
	 * @param me 当前操作者用户账号上下文
	 * @param processInstId 流程实例ID
	 * @param taskInstId 任务实例ID
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * 
	 * @return 网页代码
	 */
	public String getFormMainPage(UserContext me,String processInstId, String taskInstId,int openState){
		return "";
	}
	
	/**
	 * 获取表单主附件(含子表单)网页，用于在OM中打开展示<p>
	 * @param me 当前操作者用户账号上下文
	 * @param processInst 流程实例
	 * @param taskInst 任务实例
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * 
	 * @return 网页代码
	 */
	public String getFormMainPage(UserContext me,ProcessInstance processInst, TaskInstance taskInst, int openState){
		return "";
	}
	
	/**
	 * 获取表单网页，用于在OM中打开展示<p>
	 * @param me 当前操作者用户账号上下文
	 * @param processInstId 流程实例ID
	 * @param taskInstId 任务实例ID
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @param currentPage 表单页码
	 * @param formDefId 表单定义ID。可选，不传时自动默认为该节点配置的第一个表单。
	 * @param boId 表单数据。可选，不传时根据BD自动从数据库中获取对应的BO数据
	 * @param lang 表单渲染的语种
	 * @param displayToolbar 是否渲染表单工具条
	 * @return 网页代码
	 */
	public String getFormPage(UserContext me,String processInstId, String taskInstId,Integer openState,Integer currentPage,String formDefId,String boId,String lang,boolean displayToolbar){
		if (currentPage == null) {
			currentPage = 1;//如果不传值，则默认为表单的第一页
		}
		ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例不存在。processInstId:" + processInstId);
		}
		// The definition is only checked for existence here, so an instance that points to an
		// unknown definition is reported before any rendering starts.
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd == null) {
			throw new AWSObjectNotFindException("流程定义不存在。processInstId:" + processInstId);
		}
		// Sets the language on the caller's UserContext, so the change outlasts this call and
		// applies to later use of the same context. me must be non-null whenever lang is given.
		if(!UtilString.isEmpty(lang)){
			me.setLanguages(lang);
		}
		UserTaskFormsWeb utf = new UserTaskFormsWeb(me);
		return utf.getFormPage(processInstId, taskInstId, openState, currentPage,formDefId,boId,displayToolbar);
	}
	
	/**
	 * 获取表单网页，用于在OM中打开展示<p>
	 * @param me 当前操作者用户账号上下文
	 * @param processInst 流程实例
	 * @param taskInst 任务实例
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @param currentPage 表单页码
	 * 
	 * @return 网页代码
	 */
	public String getFormPage(UserContext me,ProcessInstance processInst, TaskInstance taskInst, int openState,int currentPage){
		UserTaskFormsWeb utf = new UserTaskFormsWeb(me);
		// Fixes formDefId and boId to null and always shows the toolbar.
		return utf.getFormPage(processInst, taskInst, openState, currentPage,null,null,true);
	}
	/**
	 * 获取表单网页，用于在OM中打开展示，是否初始化任务表单数据<p>
	 * @param me 当前操作者用户账号上下文
	 * @param processInst 流程实例
	 * @param taskInst 任务实例
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @param currentPage 表单页码
	 * @param isInitTaskOpen 是否初始化任务表单数据
	 * @return 网页代码
	 */
	public String getFormPage(UserContext me,ProcessInstance processInst, TaskInstance taskInst, int openState,int currentPage,boolean isInitTaskOpen){
		UserTaskFormsWeb utf = new UserTaskFormsWeb(me);
		// Same as the previous overload, but forwards isInitTaskOpen to the form builder.
		return utf.getFormPage(processInst, taskInst, openState, currentPage,null,null,true,isInitTaskOpen);
	}
	
	/**
	 * 获取表单网页，用于在OM中打开展示<p>
	 * @param me 当前操作者用户账号上下文
	 * @param processInst 流程实例
	 * @param taskInst 任务实例
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @param currentPage 表单页码
	 * @param formDefId 表单定义ID，不传时自动默认为该节点配置的第一个表单
	 * @param boId 表单数据。可选，不传时根据BD自动从数据库中获取对应的BO数据
	 * @param lang 表单渲染的语种（此方法中未使用）
	 * @param displayToolbar 是否渲染表单工具条
	 * 
	 * @return 网页代码
	 */
	public String getFormPage(UserContext me,ProcessInstance processInst, TaskInstance taskInst, int openState,int currentPage,String formDefId,String boId,String lang,boolean displayToolbar){
		UserTaskFormsWeb utf = new UserTaskFormsWeb(me);
		return utf.getFormPage(processInst, taskInst, openState, currentPage,formDefId,boId,displayToolbar);
	}
	
	/**
	 * 获取办理意见
	 * @param processDefId 流程定义id
	 * @param taskInstId 任务实例id
	 * @param activityDefId 当前节点id
	 * @return 意见列表的JSON字符串
	 */
	public String getUserTaskCommentList(String processDefId,String taskInstId,String activityDefId){
		JSONArray jaCommentList = new JSONArray();
		JSONObject joComment = new JSONObject();
		// A stored draft for the task is reused. Otherwise a fresh model with a new id and no task
		// instance id is used, which lets the default options be preselected below.
		TaskCommentTempModel model = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
	
		if (model == null) {// 不存在草稿数据，则生成默认值
			model = new TaskCommentTempModel();
			model.setId(UUIDGener.getUUID());
		}
		UserTaskModel usertask = UserTaskDefUtil.getModel(processDefId, activityDefId);
		if(usertask==null){
			throw new AWSObjectNotFindException("节点定义不存在。activityDefId:" + activityDefId);
		}
		List<CommentModel> opinionList = UserTaskDefUtil.getOpinionList(processDefId, usertask.getId());
		// When the node does not collect comments, or has no opinion options, the result is the
		// empty array "[]".
		if (usertask != null && usertask.isSupplyComment()) {
			StringBuilder sb = new StringBuilder();
			sb.append("<span id='EvvalioFormToolbarCommentZone' class='align-right'>");
			StringBuilder commentSelect = new StringBuilder();
			if (opinionList.size() > 0) {
				commentSelect.append("<span style='margin: 0 5px;'>");
				commentSelect.append("<span class='required'>");
		
				for (CommentModel commentModel : opinionList) {
					boolean selected = false;
					// An option is selected when there is no draft and it is marked default, or
					// when its action name matches the draft's action name. The && binds tighter
					// than the ||.
					if ((UtilString.isEmpty(model.getTaskInstId())) && commentModel.isDefault()// 当前任务实例id为空，且为默认选中状态，则选中
							|| model.getActionName().equals(commentModel.getActionName())) {

						selected = true;
					}
					
					// Round-trips the option through a JSON string to get a separate JSONObject,
					// so the extra "selected" flag never touches the CommentModel.
					joComment = JSONObject.parseObject(JSON.toJSONString(commentModel));
					
					joComment.put("selected",selected);
					jaCommentList.add(joComment);
				}
			}
			
			return jaCommentList.toString();
		}
		return jaCommentList.toString();
	}
	
		
	/**
	 * 获取审批意见历史记录列表
	 * @param me 用户上下文
	 * @param processInstId 流程实例ID
	 * @return String
	 */
	public String getHistoryOpinionJSON(UserContext me, String processInstId) {
		// Each history opinion method creates a new UserTaskHistoryOpinionWeb per call and returns
		// its output unchanged.
		UserTaskHistoryOpinionWeb opinion=new UserTaskHistoryOpinionWeb();
		return opinion.getOpinionJSON(me, processInstId);
	}
	
	/**
	 * 获取审批意见历史记录列表html代码
	 * @param me 用户上下文
	 * @param processInst 流程实例
	 * @return String
	 */
	public String getHistoryOpinionHTML(UserContext me, ProcessInstance processInst) {
		UserTaskHistoryOpinionWeb opinion=new UserTaskHistoryOpinionWeb();
		return opinion.getOpinionHtml(me, processInst);
	}
	
	/**
	 * 获取没有审批意见数据时的文案提醒html代码
	 * @param me 用户上下文
	 * @param processInst 流程实例
	 * @return String
	 */
	public String getNoDataHistoryOpinionHTML(UserContext me, ProcessInstance processInst) {
		UserTaskHistoryOpinionWeb opinion=new UserTaskHistoryOpinionWeb();
		return opinion.getNoDataOpinionHtml(me, processInst);
	}
	
	/**
	 * 获取移动端历史审批意见html代码
	 * @param me  用户上下文
	 * @param processInstId 流程实例ID
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @return 网页代码String
	 */
	public String getMobileHistoryOpinionHTML(UserContext me, String processInstId, int openState){
		UserTaskHistoryOpinionWeb opinion=new UserTaskHistoryOpinionWeb();
		return opinion.getMobileOpinionHtml(me, processInstId,openState);
	}
	/**
	 * 获取流程表单系统按钮json<p>
	 * @param userContext 用户上下文
	 * @param processInstId 流程实例ID
	 * @param taskInstId 任务实例ID
	 * @param userTaskDefId 节点定义ID，为空时取任务实例所在节点
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @return String
	 */
	public String getFormSysButtonsJSON(UserContext userContext, String processInstId, String taskInstId,String userTaskDefId, int openState){
		ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例不存在。processInstId:" + processInstId);
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd == null) {
			throw new AWSObjectNotFindException("流程定义不存在。processInstId:" + processInstId);
		}
		TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);
		// A task instance is required only for engine type 0, the same rule the object overload
		// applies.
		if( (pd.getEngineType() == 0) && (taskInst == null)){
			throw new AWSObjectNotFindException("任务实例不存在。taskInstId:" + taskInstId);
		}
		if(UtilString.isEmpty(userTaskDefId)){
			userTaskDefId = taskInst.getActivityDefId(); 
		}
		UserTaskModel userTaskDefModel = UserTaskDefUtil.getModel(processInst.getProcessDefId(), userTaskDefId);
		if(userTaskDefModel ==null){
			throw new AWSObjectNotFindException("节点定义不存在。userTaskDefId:" + userTaskDefId);
		}
		
		return getFormSysButtonsJSON(userContext, processInst, taskInst, userTaskDefModel, openState);
	}
	
	/**
	 * 获取流程表单系统按钮json<p>
	 * @param userContext 用户上下文
	 * @param processInst 流程实例
	 * @param taskInst 任务实例
	 * @param userTaskDefModel 节点定义模型
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @return String
	 */
	public String getFormSysButtonsJSON(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, int openState){
		if (processInst == null) {
			throw new AWSIllegalArgumentException("processInst","NULL");
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd == null) {
			throw new AWSObjectNotFindException("流程定义不存在。processInstId:" + processInst.getProcessDefId());
		}
		// A missing task instance is rejected only when the engine type is 0. Other engine types
		// reach the toolbar with taskInst null.
		if( (pd.getEngineType() == 0) && (taskInst == null)){
			throw new AWSIllegalArgumentException("taskInst","NULL");
		}
		if(userTaskDefModel ==null){
			throw new AWSIllegalArgumentException("userTaskDefModel","NULL");
		}
		
		//获取当前节点的系统按钮列表信息
		FormToolbar toolbar = new FormToolbar(userContext, processInst, taskInst, userTaskDefModel, new HashMap<String, Object>());
		List<FormToolbarButtonModel> groups = toolbar.getButtons(userContext, processInst, taskInst, userTaskDefModel, openState);
		JSONArray ja = new JSONArray();
		for (FormToolbarButtonModel entry : groups) {
			// Every top-level toolbar entry is cast to a button group, so a plain button at this
			// level raises ClassCastException. The result is an array of arrays, with one inner
			// array per group in toolbar order.
			FormToolbarButtonGroupModel group = (FormToolbarButtonGroupModel) entry;
			List<FormToolbarButtonModel> btnList = group.getButtons();
			JSONArray jaGroup = new JSONArray();
			for(FormToolbarButtonModel formToolbarButtonModel : btnList){
				String btnId = formToolbarButtonModel.getId();
				// Buttons with an empty id are left out. A group whose buttons all lack ids still
				// adds an empty inner array.
				if(btnId.equals("")){
					continue;
				}
				String event="";
				// Clears the click event on the button model itself before it is added, so the
				// JSON carries no client-side event code.
				formToolbarButtonModel.setEvent(event);
				jaGroup.add(formToolbarButtonModel);
			}
			ja.add(jaGroup);
		}

		return ja.toString();
	}
	/**
	 * 将以空格分隔的动态行为编号（如"0 3 2"）转换为带动态行为名称的格式，首段不参与转换
	 * @param behaviorStr 
	 * @return String 格式如"3|协同 2|加签"
	 */
	public String getdynamicBehavior(String behaviorStr){
		// Drops the first space-separated token and renders each remaining code as "code|name",
		// joined by single spaces. Example: "1 0 3" gives "0|阅办 3|协同". Input without a space is
		// kept whole, so "2" gives "2|加签" and "" gives "|". behaviorStr must not be null.
		StringBuilder str =new StringBuilder();
		if(behaviorStr.indexOf(" ")>-1){
			// String.split keeps inner empty tokens, so "0  2" yields an empty code first and the
			// result is "| 2|加签".
			String [] types=behaviorStr.split(" ");
			for(int i=1;i<types.length;i++){
				String type=types[i];
				if(i==1){
					str.append(type).append("|").append(getType(type));
				}else{
					str.append(" ").append(type).append("|").append(getType(type));
				}
			}
		}else{
			str.append(behaviorStr).append("|").append(getType(behaviorStr));
		}
		return str.toString();
	}
	
	/**
	 * Maps the codes "0" to "3" to behavior names, and any other code gives an empty name. type
	 * must not be null.
	 */
	public String getType(String type){
		String name="";
		if(type.equals("0")){
			name="阅办";
		}else  if(type.equals("1")){
			name="会签";
		}else  if(type.equals("2")){
			name="加签";
		}else  if(type.equals("3")){
			name="协同";
		}
		return name;
	}
	
	/**
	 * 获取流程表单系统按钮html<p>
	 * @param userContext 用户上下文
	 * @param processInstId 流程实例ID
	 * @param taskInstId 任务实例ID
	 * @param userTaskDefId 节点定义ID
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @return String
	 */
	public String getFormSysButtonsHTML(UserContext userContext, String processInstId, String taskInstId,String userTaskDefId, int openState){
		ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例不存在。processInstId:" + processInstId);
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd == null) {
			throw new AWSObjectNotFindException("流程定义不存在。processInstId:" + processInstId);
		}
		TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);
		if( (pd.getEngineType() == 0) && (taskInst == null)){
			throw new AWSObjectNotFindException("任务实例不存在。taskInstId:" + taskInstId);
		}
		// Unlike the JSON variant, an empty userTaskDefId is not replaced by the task's node, so
		// the node lookup uses the id exactly as given.
		UserTaskModel userTaskDefModel = UserTaskDefUtil.getModel(processInst.getProcessDefId(), userTaskDefId);
		if(userTaskDefModel ==null){
			throw new AWSObjectNotFindException("节点定义不存在。userTaskDefId:" + userTaskDefId);
		}
		
		return getFormSysButtonsHTML(userContext, processInst, taskInst, userTaskDefModel, openState);
	}
	
	/**
	 * 获取流程表单系统按钮html<p>
	 * @param userContext 用户上下文
	 * @param processInst 流程实例
	 * @param taskInst 任务实例
	 * @param userTaskDefModel 节点模型
	 * @param openState 打开状态<br>
	 * 1：待办打开<br>
	 * 2：待阅打开<br>
	 * 3：监控打开<br>
	 * 4：阅读打开<br>
	 * 5：更多已办打开<br>
	 * 6：更多在办打开<br>
	 * 7：根据权限打开<br>
	 * 8：允许编辑<br>
	 * 9：允许保存，不允许关闭<br>
	 * 10：不允许编辑<br>
	 * 21：新建表单及办理打开<br>
	 * @return String
	 */
	public String getFormSysButtonsHTML(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, int openState){
		if (processInst == null) {
			throw new AWSIllegalArgumentException("processInst","NULL");
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd == null) {
			throw new AWSObjectNotFindException("流程定义不存在。processInstId:" + processInst.getProcessDefId());
		}
		if( (pd.getEngineType() == 0) && (taskInst == null)){
			throw new AWSIllegalArgumentException("taskInst","NULL");
		}
		if(userTaskDefModel ==null){
			throw new AWSIllegalArgumentException("userTaskDefModel","NULL");
		}
		
		//获取当前节点的系统按钮列表信息
		FormToolbar toolbar = new FormToolbar(userContext,processInst, taskInst, userTaskDefModel, null);

		return toolbar.getButtonsHtml(userContext, processInst, taskInst, userTaskDefModel, openState);
	}
	
	/**
	 * 获取流程表单拓展按钮html
	 * @param userContext 用户上下文
	 * @param processInst 流程实例
	 * @param taskInst 任务实例
	 * @param userTaskModel 节点模型
	 * @return String
	 */
	public String getFormExtendsButtonsHTML(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskModel){
		
		StringBuilder extendButtons = new StringBuilder();
		FormExtendToolbar extendToolbar= new FormExtendToolbar();
		extendButtons.append(extendToolbar.getExtendButtonsHtml(userContext, processInst, taskInst, userTaskModel, 1));
		
		return extendButtons.toString();
	}
	
	/**
	 * 获取流程表单拓展按钮json
	 * @param userContext 用户上下文
	 * @param processInstId 流程实例ID
	 * @param taskInstId 任务实例ID
	 * @param userTaskDefId 节点定义ID，为空时取任务实例所在节点
	 * @return String
	 */
	public String getFormExtendsButtonsJSON(UserContext userContext, String processInstId, String taskInstId,String userTaskDefId){
		ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例不存在。processInstId:" + processInstId);
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd == null) {
			throw new AWSObjectNotFindException("流程定义不存在。processInstId:" + processInstId);
		}
		TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);
		if( (pd.getEngineType() == 0) && (taskInst == null)){
			throw new AWSObjectNotFindException("任务实例不存在。taskInstId:" + taskInstId);
		}
		if(UtilString.isEmpty(userTaskDefId)){
			userTaskDefId = taskInst.getActivityDefId(); 
		}
		
		UserTaskModel userTaskDefModel = UserTaskDefUtil.getModel(processInst.getProcessDefId(), userTaskDefId);
		if(userTaskDefModel ==null){
			throw new AWSObjectNotFindException("节点定义不存在。userTaskDefId:" + userTaskDefId);
		}
		
		return getFormExtendsButtonsJSON(userContext, processInst, taskInst, userTaskDefModel);
	}
	
	
	/**
	 * 获取流程表单拓展按钮json
	 * @param userContext 用户上下文
	 * @param processInst 流程实例
	 * @param taskInst 任务实例
	 * @param userTaskModel 节点模型
	 * @return String
	 */
	public String getFormExtendsButtonsJSON(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskModel){
		
		FormExtendToolbar extendToolbar= new FormExtendToolbar();
		
		List<ButtonModel> btnList = extendToolbar.getButtons(userContext, processInst, taskInst, userTaskModel);
		
		JSONArray ja = new JSONArray();
		// Produces one JSON object per extension button, in the order the toolbar returns them. No
		// buttons yields "[]".
		for (ButtonModel buttonModel : btnList) {
			JSONObject jo = new JSONObject();
			JsonConfig jc = new JsonConfig();
			jc.registerJsonValueProcessor(String.class,new JsonValueProcessor(){
				@Override
				public Object processObjectValue(String key, Object value, JsonConfig config){
					if(key.equals("features")){
						return JavascriptEscape.unescape(value.toString());
					}
					return value.toString();
				}
				
				@Override
				public Object processArrayValue(Object value, JsonConfig config){
					return value.toString();
				}
			});
			jo = JSON.parseObject(JSON.toJSONString(buttonModel));
			ja.add(jo);
		} 
		return ja.toString();
	}
	
	/**
	 * 获取最后生成的快照文件<br>
	 * 注意:1.需要流程配置了快照<br>
	 * 2.系统需要安装并激活应用[HTML转PDF]<br>
	 * @param processInstId 流程实例
	 * @param processDefId 流程定义ID
	 * @param userTaskDefId 节点ID
	 * @return 文件句柄
	 */
	public File getLastSnapshotPDFFile(String processInstId,String processDefId,String userTaskDefId){
		// A missing definition or node returns null. The PDF app check comes after these, so it
		// only throws once both inputs resolve.
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
		if(processDef==null){
			return null;
		}
		UserTaskModel utm = UserTaskDefUtil.getModel(processDefId, userTaskDefId);
		if(utm==null){
			return null;
		}
		
		if(!SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")){
			throw new AWSAPIException("当前环境未安装或未激活应用[HTML转PDF(com.evvalio.apps.htmltopdf)]，请检查");
		}
		String defaultFormDefId = "";
		
		// 获取节点打印模板定义表单ID
		defaultFormDefId = UserTaskDefUtil.getPrintTemplateFormDefId(utm);
		if (UtilString.isEmpty(defaultFormDefId)) {
			// 未配置打印模板时，取节点的默认表单
			defaultFormDefId = UserTaskDefUtil.getUserTaskDefaultFormId(processDefId, userTaskDefId);
		}
		Map<Integer, FormSnapshotModel> snapshots = ProcessRuntimeDaoFactory.createFormSnapshot().getSnapshotListOfFormByProcess(defaultFormDefId, processInstId);
		// Only the snapshot stored under key 0 is read. Any other keys in the map are ignored.
		if(snapshots.size()>0){//取键为0的快照
			FormSnapshotModel formSnapshotModel = snapshots.get(0);
			DCPluginProfile dcp = DCProfileManager.getDCProfile(processDef.getAppId(),"-snapshot-");
			// The PDF lives in the app's "-snapshot-" DC area under the process instance and is
			// named after the snapshot id, for example id "s1" gives "s1.pdf".
			DCContext pdfDc = new DCContext(null,dcp,processDef.getAppId(),processInstId,formSnapshotModel.getId(),formSnapshotModel.getId()+".pdf");
			File file = new File(pdfDc.getFilePath());
			// Returns null when the snapshot record exists but its PDF file is not on disk.
			if(file.exists()){
				return file;
			}
		}
		return null;
	
	}
	
	
	
	public static void main(String[] args){
		SDK.getPlatformAPI().getAWSEngine().startup(null);
		
		
		
		String processDefId="0edd2944-d64e-4e31-bd99-da16acd3b8ae";
		String taskInstId="412aff1b-08b2-46d8-aa11-b87936f4b661";
		String activityDefId ="obj_c65627adce400001a5ad1610180bdba0";
		System.out.println(getInstance().getHistoryOpinionJSON(null, processDefId));
		System.out.println(getInstance().getUserTaskCommentList(processDefId, taskInstId,activityDefId));
	}
	
	

	
}
