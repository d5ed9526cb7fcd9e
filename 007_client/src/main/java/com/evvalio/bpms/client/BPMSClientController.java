/*
 * Maps named client commands to handler methods. Each handler reads its request values, creates a
 * fresh helper for one area (the work list, the form engine, task execution, process start, track
 * pages or printing) and returns that helper's string result unchanged. The controller holds no
 * fields, so requests share nothing through it and may run in any order. The only state shared
 * across requests that is written here is a role choice, stored in TransactSelectRoleCache under a
 * task instance id before the completion dialog is built. A few handlers do their own work:
 * security level updates, process variable saves, favourite handling and a small image page.
 */
package com.evvalio.bpms.client;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.bpmn.modeler.ProcessBPMNDesignerController;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.client.form.UserTaskFormPrintWeb;
import com.evvalio.bpms.client.form.UserTaskFormsWeb;
import com.evvalio.bpms.client.process.exec.ProcessStartWeb;
import com.evvalio.bpms.client.process.exec.URLTaskExecuteWeb;
import com.evvalio.bpms.client.process.exec.UserTaskExecuteWeb;
import com.evvalio.bpms.client.process.track.TrackWebFactory;
import com.evvalio.bpms.client.process.track.main.TrackStyleDefaultDetailWeb;
import com.evvalio.bpms.client.worklist.web.WorkListWeb;
import com.evvalio.bpms.commons.cache.transactselectrole.TransactSelectRoleCache;
import com.evvalio.bpms.commons.cache.transactselectrole.model.TransactSelectRoleModel;
import com.evvalio.bpms.commons.editPermissions.AWSEditPermission;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormExtendToolbar;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.form.engine.helper.iae.excel.exp.ExportExcel;
import com.evvalio.bpms.form.engine.helper.iae.excel.imp.ImportExcel;
import com.evvalio.bpms.maintain.process.ProcessRuntimeMainWeb;
import com.evvalio.bpms.org.addresstree.UserTaskExecuteAddParticipantsAddressTreeWeb;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.ui.adv.xcode.FormUIComponentXcodeImpl;
import com.evvalio.bpms.ui.common.file.FormUIComponentFileImpl;
import com.evvalio.bpms.ui.common.htmleditor.FormUIComponentHtmlEditorImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;

/**
 * Has no fields and no constructor, so one instance can serve every request. Each public method
 * carries a Mapping command name. Its simple parameters (processInstId, taskInstId, openState and
 * so on) are filled from the request by name, and Param supplies a default where one is declared.
 */
@Controller
public class BPMSClientController {
	/**
	 * 以URL方式打开的任务,在用户进入EIP的方式之前，先获取客户端环境
	 * @param me
	 * @param tokenId
	 * @return
	 */
	@Mapping(value = "CLIENT_BPM_WORKLIST_TASK_PORTAL_ENV", session = false, noSessionReason = "处理URL直接打开任务之前，获取客户端环境信息", noSessionEvaluate = "该命令要求一个动态令牌，无潜在安全风险")
	public String urlBeforeTokenOpenTask(UserContext me, String tokenId, String lang, String type) {
		// The user context is not passed on. URLTaskExecuteWeb receives only the token, the
		// language and the type, so the environment it returns cannot depend on a signed-in user.
		URLTaskExecuteWeb web = new URLTaskExecuteWeb();
		return web.getPortalEnv(tokenId,lang,type);
	}
	/**
	 * 以URL方式打开的任务
	 * @param me
	 * @param tokenId
	 * @return
	 */
	@Mapping(value = "CLIENT_BPM_WORKLIST_TASK_URLTOKEN", session = false, noSessionReason = "处理URL直接打开任务", noSessionEvaluate = "该命令要求一个动态令牌，无潜在安全风险")
	public String urlTokenOpenTask(UserContext me, String tokenId, String lang,String deviceType,String clientIp, String ext) {
		// Like the mapping above, this one runs without a session. Only the token and the values
		// the client sends (language, device type, client IP and ext) reach accessPage; me is
		// ignored.
		URLTaskExecuteWeb web = new URLTaskExecuteWeb();
		return web.accessPage(tokenId, lang, deviceType, clientIp, ext);
	}
	@Mapping(value = "CLIENT_BPM_WORKLIST_TASK_CHECKPWD_JSON", session = false, noSessionReason = "处理URL直接打开任务之前，校验口令", noSessionEvaluate = "该命令仅校验口令，返回sid，无潜在安全风险")
	public String checkPwd(UserContext me, String tokenId, String username, String password, String lang,String deviceType) {
		// Checks the username and password against the token before any session exists, and me is
		// not used. The annotation text notes that the reply carries a sid, which a session-bound
		// call such as the overload below can then rely on.
		URLTaskExecuteWeb web = new URLTaskExecuteWeb();
		return web.checkPwd(tokenId,username, password,lang,deviceType);
	}
	/**
	 * This overload of urlTokenOpenTask has no session=false setting, unlike the token mappings
	 * above. It hands the signed-in context me, together with the token, to getFormPage.
	 */
	@Mapping("CLIENT_BPM_WORKLIST_TASK_URLTOKEN_SESSIONID")
	public String urlTokenOpenTask(UserContext me, String tokenId) {
		URLTaskExecuteWeb web = new URLTaskExecuteWeb();
		return web.getFormPage(me,tokenId);
	}
	
	/*****************************************/
	/* 流程设计器 */
	/*****************************************/
	@Mapping("CLIENT_M_PROCESS_DESIGNER_PORTAL")
	public String getBPMNDesignerPortal(UserContext me, RequestParams params) {
		// Creates a new designer controller on every call and forwards the user and the raw
		// request parameters unchanged. No parameter is read at this level.
		ProcessBPMNDesignerController controller = new ProcessBPMNDesignerController();
		return controller.getBPMNDesignerPortal(me, params);
	}
	
	/*****************************************/
	/* 流程任务工作列表 */
	/*****************************************/
	
	@Mapping("CLIENT_BPM_WORKLIST_MAIN")
	public String showWorkList(UserContext me, RequestParams params) {
		WorkListWeb web = new WorkListWeb();
		// processGroupId and boxTitle are passed as read, whether present or not. boxType defaults
		// to the string "2", built with String.valueOf, and the navigation bar is shown unless
		// isShowNav says otherwise.
		String processGroupId = params.get("processGroupId");
		String boxType = params.get("boxType", String.valueOf(2));
		String boxTitle = params.get("boxTitle");
		Boolean isShowNav = params.getBoolean("isShowNav", true);
		return web.showWorkList(me, processGroupId, boxType, boxTitle, isShowNav);
		
	}
	
	@Mapping("CLIENT_BPM_WORKLIST_TASK")
	public String showTaskList(UserContext me, String appId, String boxType,String processGroupId, int start, int pageLimit) {
		WorkListWeb web = new WorkListWeb();
		// boxType arrives as a String and is converted with Integer.valueOf, so a missing or
		// non-numeric value throws NumberFormatException before the list is built. start and
		// pageLimit are already ints when the method is called.
		return web.showTaskList(me, appId,Integer.valueOf(boxType),processGroupId, start, pageLimit);
	}
	@Mapping("CLIENT_BPM_WORKLIST_TASK_SRAECH")
	public String getSearchData(UserContext me, RequestParams params) {
		WorkListWeb web = new WorkListWeb();
		String processGroupId = params.get("processGroupId");
		String appId = params.get("appId");
		// start, limit and boxType are read with getInt and no default. owner, title and the iobd,
		// ior, ios and ioc values are forwarded exactly as read.
		int start = params.getInt("start");
		int limit = params.getInt("limit");
		int boxType = params.getInt("boxType");
		String owner=params.get("owner");
		String title=params.get("title");
		
		String iobd = params.get("iobd");
		String ior = params.get("ior");
		String ios = params.get("ios");
		String ioc = params.get("ioc");
		
		// Only the exact empty string maps to null. Any other value goes to java.sql.Date.valueOf,
		// which accepts only the year-month-day form with dashes and throws
		// IllegalArgumentException otherwise; for example, a value written with slashes fails.
		Date beginTime="".equals(params.get("begin")) ? null : Date.valueOf(params.get("begin"));
		// end is parsed with the same rule. The two bounds are not compared here, so an end before
		// begin is passed on to getSearchData as it is.
		Date endTime="".equals(params.get("end")) ? null :Date.valueOf(params.get("end"));
	
		return web.getSearchData(me, appId, start, limit, processGroupId, boxType,title,owner,beginTime,endTime,iobd,ior,ios,ioc);		
	}
	@Mapping("CLIENT_BPM_WORKLIST_TASK_REMOVE")
	public String removeProcess(UserContext me, RequestParams params) {
		WorkListWeb web = new WorkListWeb();
		// ids is forwarded as one unsplit string; splitting it into single ids is left to
		// removeTask.
		String ids = params.get("ids");
		String processGroupId = params.get("processGroupId");
		String owner=params.get("owner");
		String title=params.get("title");
		// Reads the same title, owner and date filters as the search handler, with the same rule
		// that only an empty string becomes a null date.
		Date beginTime="".equals(params.get("begin")) ? null : Date.valueOf(params.get("begin"));
		Date endTime="".equals(params.get("end")) ? null :Date.valueOf(params.get("end")); 

		return web.removeTask(me, ids, processGroupId, title, owner, beginTime,endTime);
	}
	
	/**
	 * 从已办箱撤销当前任务到待办箱
	 * @param me
	 * @param taskInstId
	 * @param undoReason
	 * @return
	 */
	@Mapping("CLIENT_BPM_WORKLIST_TASK_UNDO")
	public String undoTask(UserContext me, String taskInstId, String undoReason) {
		WorkListWeb web = new WorkListWeb();
		// Starts from an error response, so every path except a non-null result from undoTask
		// reports failure. If undoTask throws AWSAPIException, its message becomes the reply text.
		// If undoTask returns null without throwing, the error reply goes back with no message.
		ResponseObject response = ResponseObject.newErrResponse();
		TaskInstance taskInstance = null;
		try {
			taskInstance = web.undoTask(me, taskInstId, undoReason);
		} catch (AWSAPIException e) {
			response.msg(e.getMessage());
			e.printStackTrace();
		}
		// A new OK response replaces the error one instead of changing it. taskInstance is
		// non-null only when undoTask returned normally, so no exception message can reach the
		// success reply, whose text is fixed.
		if (taskInstance!=null) {
			response = ResponseObject.newOkResponse();
			response.msg("收回成功");
		}
		return response.toString();
	}
	/**
	 * 流程任务催办提醒
	 * @param me
	 * @param processInstId
	 * @return
	 */
	@Mapping("CLIENT_BPM_WORKLIST_PROCESS_REMINDERS")
	public String remindersTask(UserContext me, String processInstId, String type) {
		// The process instance id and type go to remindersTask with the current user, and its
		// string is returned as is.
		WorkListWeb web = new WorkListWeb();
		return web.remindersTask(me, processInstId, type);
	}
	/**
	 * 从待办箱撤销流程到待发箱
	 * @param me
	 * @param processInstId
	 * @return
	 */
	@Mapping("CLIENT_BPM_WORKLIST_PROCESS_REVOCATION")
	public String revocationProcess(UserContext me, String processInstId,String revocationReason) {
		// The revocation reason goes to revocationProcess together with the process instance id
		// and the user.
		WorkListWeb web = new WorkListWeb();
		return web.revocationProcess(me, processInstId,revocationReason);
	}
	
	/**
	 * 删除流程实例前，先检测是否存在关联数据，并给出提示
	 * @param me
	 * @param processInstId
	 * @param taskInstId
	 * @param processDefId
	 * @param userTaskDefId
	 * @param isParallelTask
	 * @param parentProcessInstId
	 * @param parentTaskInstId
	 * @return
	 */
	@Mapping("CLIENT_BPM_WORKLIST_TASK_NOBO_REMOVE")
	public String checkExistBOData(UserContext me, String processInstId, String taskInstId, String processDefId, String userTaskDefId, boolean isParallelTask, String parentProcessInstId ,String parentTaskInstId) {
		// Forwards all identifying values, including the parallel-task flag and the parent process
		// and task ids, to checkExistBOData. Nothing is removed by this handler itself.
		WorkListWeb web = new WorkListWeb();		
		return web.checkExistBOData(me, processInstId, taskInstId, processDefId, userTaskDefId, isParallelTask, parentProcessInstId ,parentTaskInstId);
	}
	/**
	 * 获取授权的列表
	 * @param me
	 * @param term
	 * @return
	 */
	@Mapping("CLIENT_BPM_WORKLIST_TASK_MEMBERLIST")
	public String getApplicationManagementDeploy(UserContext me, String term) {
		WorkListWeb web = new WorkListWeb();
		// Only the search term reaches getUserList. The user context is not passed, so at this
		// level the list does not depend on who is asking.
		return web.getUserList(term);
	}
	/**
	 * This overload of openFormMainPage, chosen by its parameter list, returns whatever
	 * getTaskInstId yields for the process instance and extendParam, not the form page.
	 */
	@Mapping("CLIENT_BPM_WORKLIST_TASK_GET_TASKINSTID")
 	public String openFormMainPage(UserContext me,String processInstId,String extendParam) {
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		return web.getTaskInstId(processInstId,extendParam);
	}
	
	/*****************************************/
	/* 表单主页面 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_MAIN_PAGE_OPEN")
	public String openFormMainPage(UserContext me, RequestParams params) {
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		// The literal text "null" is turned into an empty string, so it is never forwarded as a
		// task instance id. An absent value, or any other text, is left unchanged.
		if (!UtilString.isEmpty(taskInstId) && taskInstId.equals("null")) {
			taskInstId = "";
		}
		// openState defaults to 0 and currentPage to 1 when absent. formDefId and boId default to
		// empty strings rather than null.
		int openState = params.getInt("openState", 0);
		int currentPage = params.getInt("currentPage", 1);
		String formDefId = params.get("formDefId", "");
		String boId = params.get("boId", "");
		String lang = params.get("lang");
		// The language is set on me before getFormPage runs. An empty or absent lang leaves the
		// user's language as it was.
		if (!UtilString.isEmpty(lang)) {
			me.setLanguages(lang);
		}
		String extParam = params.get("extParam");
		JSONObject extParamJO = null;
		// extParam arrives URL-encoded; it is decoded as UTF-8 and then parsed as a JSON object.
		// UTF-8 is a charset every Java platform must support, so the catch branch cannot run in
		// practice. When extParam is empty, extParamJO stays null and getFormPage receives null. A
		// JSON parse error from fastjson is not caught here and leaves the handler.
		if(!UtilString.isEmpty(extParam)){
			try {
				extParamJO = JSONObject.parseObject(URLDecoder.decode(extParam, StandardCharsets.UTF_8.name()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The toolbar is shown unless displayToolbar is sent as false.
		boolean isDisplayToolbar = params.getBoolean("displayToolbar", true);
		return web.getFormPage(processInstId, taskInstId, openState, currentPage, formDefId, boId, isDisplayToolbar, extParamJO);
		
	}
	/*****************************************/
	/* 表单主页面-流程密级设定 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_MAIN_PAGE_SET_SECURITY_LAYER")
	public String setSecurityLayer(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		int securityLayer = params.getInt("securityLayer");
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			// Enforcement applies when high-security mode is on, or when the isUIFileSecurityLevel
			// property of _bpm.platform equals "1". The comparison is written "1".equals(...), so
			// a null or any other property value counts as off.
			String isUIFileSecurityLevel=SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
			if (HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)){ //启用强制密级控制
				// Takes the highest SECURITYLEVEL among this process instance's rows in
				// WFC_FORMFILES; the process level may not be set below it. Example: attachments
				// at levels 1 and 3 give smax 3. A request for 2 then returns a warning carrying 3
				// and changes nothing, while a request for 3 or more goes on to the updates.
				int smax = DBSql.getInt("SELECT MAX(SECURITYLEVEL) AS SMAX FROM WFC_FORMFILES WHERE PROCESSINSTID = ?", new Object[] { processInstId });
				if (smax>securityLayer ){//附件的密级大于流程密级
					// Returns early with a warn response that holds smax. Neither the process nor
					// its tasks are updated, and the caller is told the lowest level it may set.
					return ro.put("smax", smax).warn("密级设置大于附件密级").toString();
				}
			}
			//设置流程密级
			ProcessRuntimeDaoFactory.createProcessInstance().setSecurityLayer(processInstId, securityLayer);
			//设置相关任务密级
			ProcessRuntimeDaoFactory.createTaskInstance().setSecurityLayerByProcessInstId(processInstId, securityLayer);
			// The process level is written first, then the same level is applied to every task of
			// the process. Only after both writes does the unchanged OK response go back.
			return ro.toString();
		} catch (Exception e) {
			// Any exception from the property read, the query or either write becomes an error
			// response carrying ExceptionUtil's message.
			return ro.err(ExceptionUtil.getMessage(e)).toString();
		}
	}
	
	/*****************************************/
	/* 表单主页面-表单附件密级设定 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_SET_FILE_SECURITY_LEVEL")
	public String setFileSecurityLayer(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String id = params.get("id");
		int securityLayer = params.getInt("value");
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			// Loads the process instance because its current security layer decides whether the
			// process must be raised. smax is read before this attachment's new level is written,
			// so it reflects the other attachments plus this one's old value.
			ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
			int smax = DBSql.getInt("SELECT MAX(SECURITYLEVEL) AS SMAX FROM WFC_FORMFILES WHERE PROCESSINSTID = ?", new Object[] { processInstId });
			// The process level is raised only when the new attachment level exceeds both the
			// current attachment maximum and the process level; it is never lowered here. Example:
			// with smax 1 and process level 2, a new value of 3 raises the process to 3, while a
			// new value of 2 leaves it at 2. Task levels are not touched, unlike in the handler
			// above.
			if (smax < securityLayer){//附件密级大于流程密级，同步修改流程密级
				if (processInst.getSecurityLayer()<securityLayer){
					//流程密级
					ProcessRuntimeDaoFactory.createProcessInstance().setSecurityLayer(processInstId, securityLayer);
			}
			}
			//设置表单附件密级
			FormFileDao ffd = new FormFileDao();
			// Writes the level as text through string concatenation, so 3 becomes "3", into the
			// fixed SECURITYLEVEL column of the row selected by id.
			ffd.update(id, "SECURITYLEVEL", securityLayer +"");
			return ro.toString();
		} catch (Exception e) {
			// An exception from the lookup, the query or either update becomes an error response
			// with ExceptionUtil's message.
			return ro.err(ExceptionUtil.getMessage(e)).toString();
		}
		
	
	}
	
	/*****************************************/
	/* 表单主页面-打开流程Track默认样式Track页 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_TRACK_OPEN")
	public String openTrackDefaultPage(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		// supportCanvas defaults to true, and sourceApp and formInfo default to empty strings. The
		// track object comes from TrackWebFactory for me, and its page is returned unchanged.
		boolean supportCanvas = params.getBoolean("supportCanvas", true);
		String sourceApp = params.get("sourceApp", "");
		String formInfo = params.get("formInfo", "");
		return TrackWebFactory.getInstance(me).getTrackPage(processInstId, supportCanvas, sourceApp,formInfo);
		
	}
	/*****************************************/
	/* 表单专用： 返回流程步骤信息页 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_TRACK_STEP_OPEN")
	public String openFormStepPage(UserContext me, RequestParams params) {
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		// Reuses the form page builder with fixed values: openState 2, currentPage 0, empty form
		// definition and business object ids, and no toolbar. Unlike
		// CLIENT_BPM_FORM_MAIN_PAGE_OPEN it passes no extParam, so the seven-argument overload is
		// called.
		return web.getFormPage(processInstId, taskInstId, 2, 0, "", "", false);
	}
	
	/*****************************************/
	/* 流程Track默认样式明细界面 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_TRACK_DEFAULT_DETAIL_OPEN")
	public String openTrackDefaultDetailPage(UserContext me, RequestParams params) {
		TrackStyleDefaultDetailWeb web = new TrackStyleDefaultDetailWeb(me);
		String processInstId = params.get("processInstId");
		String activityDefId = params.get("activityDefId");
		String type = params.get("type");
		// estimate defaults to false. When it is true, getEstimateUserInfo answers; otherwise
		// getUserTaskTrackInfo does, both for the same process, activity and type.
		boolean estimate = params.getBoolean("estimate", false);
		if (estimate) {
			return web.getEstimateUserInfo(processInstId, activityDefId,type); 
		} else {
			return web.getUserTaskTrackInfo(processInstId, activityDefId, type);
		}

	}
	
	/*****************************************/
	/* 流程Track默认样式明细弹出信息界面 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_TRACK_DEFAULT_DETAIL_POPBOX_OPEN")
	public String openTrackDefaultDetailPop(UserContext me, RequestParams params) {
		TrackStyleDefaultDetailWeb web = new TrackStyleDefaultDetailWeb(me);
		String processInstId = params.get("processInstId");
		String activityDefId = params.get("activityDefId");
		String targetUser = params.get("targetUser");
		String taskInstId = params.get("taskInstId");
		// All four values are passed as read, with no defaults.
		return web.getUserTaskPopboxInfo(processInstId, activityDefId, targetUser, taskInstId);
		
	}
	
	/*****************************************/
	/* 表单专用： 初始化表格的默认数据 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_EDITGRID_GET_DEFAULT_ROWDATA")
	public String getGridDefaultRowData(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		String boDefId = params.get("boDefId");
		// Uses the FormGridHelper singleton rather than a FormEngine, so no form context is built.
		// The default row is produced from the business object definition id plus the user,
		// process and task ids.
		return FormGridHelper.getInstance().getEditGridRowDataDefault(me,processInstId,taskInstId,boDefId);
	}
	
	/*****************************************/
	/* 表单专用： 保存数据时候，必须通过此接口，然后到控制器，然后到具体的保存表单数据服务中 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_P_SAVE_DATA")
	public String saveFormData(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		// openState is read with getInt and no default, while currentPage defaults to 1.
		// formDefId, boId and boDefId default to empty strings.
		int openState = params.getInt("openState");
		int currentPage = params.getInt("currentPage", 1);
		String formData = params.get("formData");
		String formDefId = params.get("formDefId", "");
		String boId = params.get("boId", "");
		String boDefId = params.get("boDefId", "");
		// isCreate, isTransact and isValidateForm are read without defaults.
		boolean isCreate = params.getBoolean("isCreate");
		String commentInfo = params.get("commentInfo");
		boolean isTransact = params.getBoolean("isTransact");
		boolean isValidateForm	= params.getBoolean("isValidateForm");
		FormEngine web = new FormEngine(me,processInstId,taskInstId,openState,currentPage);
		// The engine is built from the same process, task, state and page values, and its context
		// is then passed back into saveData next to those raw values. taskInstId reaches the save
		// only through that context.
		return web.saveData(web.getContext(),processInstId, openState, currentPage,formDefId,boId, boDefId, formData, commentInfo, isCreate,isTransact,isValidateForm);
	}
	
	/****************************************/
	/* 表单引擎的批注保存 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_SAVE_COMMENT")
	public String saveCommentInfo(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		String commentInfo = params.get("commentInfo");
		// Built with the no-argument constructor, so no form context is prepared. The user, the
		// ids and the comment text go straight into saveComment.
		FormEngine web = new FormEngine();
		return web.saveComment(me,processInstId,taskInstId,commentInfo);
	}
	
	/*****************************************/
	/* 表单操作列表-保存数据----------------------组件jquery.grid */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_SAVE_DATA")
	public String saveEditGridData(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		int openState = params.getInt("openState");
		int currentPage = params.getInt("currentPage", 1);
		String gridData = params.get("gridData");
		String boDefId = params.get("boDefId");
		String formItemDefId = params.get("formItemDefId"); /* 所属表格itemId */
		String fieldTableBindId = params.get("fieldTableBindId"); /* 字段映射子表的bindId / itemId */
		// The grid save needs an engine bound to this request's process, task, state and page. The
		// grid rows travel unparsed as the gridData string.
		FormEngine web = new FormEngine(me,processInstId,taskInstId,openState,currentPage);
		return web.saveEditGridData(formItemDefId, boDefId, gridData,fieldTableBindId);
	}
	
	/*****************************************/
	/* 表单网格复制行 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_COPY_DATA")
	public String copyEditGridRowData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String sourceRowBoId, int cpCount,
			@Param(defaultValue = "") String fieldTableBindId) {
		// fieldTableBindId defaults to an empty string when it is not sent. sourceRowBoId and
		// cpCount are passed on unchanged.
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		return web.copyEditGridRowData(me, formItemDefId, sourceRowBoId, cpCount,fieldTableBindId);
	}

	/*****************************************/
	/* 表单操作列表-获取json数据----------------------组件jquery.grid */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_DATA_JSON")
	public String getEditGridJson(UserContext me, String processInstId, String taskInstId, String formItemDefId,
			String boId, int openState, @Param(defaultValue = "1") String currentPage,
			@Param(defaultValue = "0") String start, String condition,
			@Param(defaultValue = "") String fieldTableBindId) {
		// currentPage and start are received as strings, defaulting to "1" and "0", and are
		// converted here. A non-numeric value throws NumberFormatException before the engine is
		// created.
		int curPage = Integer.parseInt(currentPage);
		int startRow = Integer.parseInt(start);
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, curPage);
		return web.getEditGridData(web.getContext(), formItemDefId, startRow, condition, fieldTableBindId);

	}

	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_GRID_FILE")
	public String getEditGridFileJson(UserContext me, String boId, boolean readonly, String boItemName, String boDefId,String uiSetting, String rowIndx,String processInstId, String taskInstId) {
		// The file component is created with a null argument. The grid cell's business object id,
		// field name, read-only flag, settings, row index and the process and task ids all go to
		// getEditGridFileJson directly.
		FormUIComponentFileImpl uiFile = new FormUIComponentFileImpl(null);
		return uiFile.getEditGridFileJson(boId, boItemName, readonly, boDefId, uiSetting,rowIndx,processInstId, taskInstId);
	}
	/*****************************************/
	/* 表单操作列表-获取HTML编辑器json数据----------------------组件jquery.grid */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_GRID_HTML")
	public String getEditGridHTMLJson(UserContext me, String boId, boolean readonly, String boItemName, String boDefName, String rowIndx) {
		// Works like the file cell above, except that me is forwarded and the table is identified
		// by a business object definition name rather than an id.
		FormUIComponentHtmlEditorImpl uiFile = new FormUIComponentHtmlEditorImpl(null);
		return uiFile.getEditGridHTMLJson(me, boId, boItemName, readonly, boDefName, rowIndx);
	}
	
	/*****************************************/
	/* 表单操作列表-获取Xcode json数据----------------------组件jquery.grid */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_GRID_XCODE")
	public String getEditGridXcodeJson(UserContext me, String boId, String value, String boItemName, String boDefName) {
		// The cell's current value is passed ahead of boId in this call.
		FormUIComponentXcodeImpl uiFile = new FormUIComponentXcodeImpl(null);
		return uiFile.getEditGridXcodeJson(me, value, boId, boItemName, boDefName);
	}
		
	/*****************************************/
	/* 表单操作列表-条件删除数据----------------------组件jquery.grid */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_REMOVE_DATA")
	public String removeEditGridData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String ids) {
		
		// Removal builds the engine the same way as the save. ids is forwarded as one string.
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		return web.removeEditGridData(me, formItemDefId, ids);
	}
	
	
	/*************************************/
	/** 流式任务交办操作 **/
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_TRANSACT")
	public String taskOpTransact(UserContext me, RequestParams params) {
		
		String processInstId = params.get("processInstId");
		String selectRole = params.get("selectRole");
		String taskInstId = params.get("taskInstId");
		int openState = params.getInt("openState");
		int currentPage = params.getInt("currentPage", 1);
		boolean isBatch = params.getBoolean("isBatch",false);
		// The engine is built only to obtain its context for this process, task, state and page.
		// taskTransact receives that context, selectRole and the batch flag, which defaults to
		// false.
		FormEngine formEngine = new FormEngine(me,processInstId,taskInstId,openState,currentPage);
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		return web.taskTransact(me, formEngine.getContext(), selectRole,isBatch);
	}
	
	/*************************************/
	/** 任务的步骤跳转 **/
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_SPECIFY_STEP")
	public String taskOpSpecifyStep(UserContext me, String processInstId, String taskInstId, String nextActivityDefId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// The process and task instances are looked up through the SDK and passed as objects, not
		// ids. nextActivityDefId names the step to simulate.
		return web.simulationCompleteTaskPage(me, SDK.getProcessAPI().getInstanceById(processInstId), SDK.getTaskAPI().getInstanceById(taskInstId),nextActivityDefId);
	}
	
	/*************************************/
	/** 任务的步骤跳转 **/
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_GOTO_HISTORY_STEP")
	public String taskOpGotoHistoryStep(UserContext me, String processInstId,String taskInstId, String nextActivityDefId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// Makes the same simulationCompleteTaskPage call with the same arguments as
		// CLIENT_BPM_TASK_SPECIFY_STEP.
		return web.simulationCompleteTaskPage(me, SDK.getProcessAPI().getInstanceById(processInstId), SDK.getTaskAPI().getInstanceById(taskInstId),nextActivityDefId);
	}
	
	/*************************************/
	/** 回退发送**/
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_GOTO_HISTORY_SEND")
	public String taskOpGotoHistorySend(UserContext me, String userTaskDefId, String taskInstId, String processInstId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// The handler receives userTaskDefId, taskInstId and processInstId and forwards them in
		// that order, unlike the process-first order used elsewhere in this class.
		return web.taskOpGotoHistorySend(userTaskDefId, taskInstId, processInstId);
	}
	
	/*************************************************/
	/** 任务分支跳转前先打开下一步参与者选择的参与者树状图 **/
	/*************************************************/
	@Mapping("CLIENT_BPM_TASK_GOTO_EXEC_PAGE")
	public String gotoExecDlg(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		/* 从转交走流程，selectRole不为空 */
		String selectRole = params.get("selectRole", "");
		// Starts from the caller's own company, department and role ids. These are replaced only
		// when selectRole names a different assignment.
		String companyId = me.getCompanyModel().getId();
		String deptId = me.getDepartmentModel().getId();
		String roleId = me.getRoleModel().getId();
		
		/* 当前待办中的任务归属信息 */
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		// The task's target company, department and role, joined with "|", form the key that is
		// compared with selectRole. Example: targets c1, d1 and r1 give "c1|d1|r1".
		String taskLocal = taskInst.getTargetCompanyId()+"|"+taskInst.getTargetDepartmentId()+"|"+taskInst.getTargetRoleId();
		if (!UtilString.isEmpty(selectRole)){
			// Splitting with a limit of 3 gives at most three parts, so any further "|" stays
			// inside the role part. A value with fewer than two separators gives fewer parts and
			// is ignored.
			String[] arr = selectRole.split("\\|",3);
			if (arr.length == 3){
					//待办中的任务的归属与指定的归属不一致，需要切换角色和部门
					if (!taskLocal.equals(selectRole)){
						companyId = arr[0];
						deptId = arr[1];
						roleId = arr[2];								
						TransactSelectRoleModel tsr = new TransactSelectRoleModel(companyId,deptId,roleId);
						TransactSelectRoleCache.putValue(taskInstId, tsr);
					}
			}
		}
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// selectRole is forwarded whether or not it matched the task. The process instance comes
		// from the SDK, while the task instance comes from TaskAPIManager above.
		return web.getCompleteTaskDialog(me, SDK.getProcessAPI().getInstanceById(processInstId), taskInst, selectRole);
	}

	/*************************************/
	/* 任务分支跳转 2 */
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_TRANSACT_COMPLETE_TASK")
	public String taskOpTransactCompleteTask(UserContext me, String processInstId, String taskInstId, int priority,
			String activityDefId, String participants, String title, String isBranchValue, String param) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// Only the exact string "1" turns branching on; null, "0", "true" or any other value keep
		// it false.
		boolean isBranch = false;/* 是否走分支，isBranchValue为"1"时为true */
		if (isBranchValue != null && isBranchValue.equals("1"))
			isBranch = true;
		try {
			// param is URL-decoded once as UTF-8 and then parsed by UtilSerialize into a fastjson
			// object. Example: "%7B%22a%22%3A1%7D" decodes to {"a":1}. The catch cannot run in
			// practice, since UTF-8 is always supported.
			param = java.net.URLDecoder.decode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		com.alibaba.fastjson.JSONObject json = UtilSerialize.parseObject(param);
		// priority, participants and title are passed exactly as received, together with the
		// branch flag and the parsed JSON.
		return web.completeTaskAndBranch(me, processInstId, taskInstId, activityDefId, priority, participants, title,
				isBranch, json);
	}

	/*************************************/
	/* 接收交办操作 */
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_RECEIVE_TRANSACT")
	public String taskOpReceiveTransact(UserContext me, RequestParams params) {
		
		String taskInstId = params.get("taskInstId");
		// Unlike most task handlers here, UserTaskExecuteWeb is created with me, so
		// changeToSelfDispose takes only the task id as an argument.
		UserTaskExecuteWeb web = new UserTaskExecuteWeb(me);
		return web.changeToSelfDispose(taskInstId);
	}

	/*****************************************/
	/* 任务签认操作 */
	/*****************************************/
	@Mapping("CLIENT_BPM_TASK_CLAIMTASK")
	public String taskOpClaimTask(UserContext me, RequestParams params) {
		String taskInstId = params.get("taskInstId");
		UserTaskExecuteWeb web = new UserTaskExecuteWeb(me);
		// Claim and unclaim share claimTask and differ only in the flag, which is true here.
		return web.claimTask(taskInstId,true);
	}
	
	/*****************************************/
	/* 任务取消签认操作 */
	/*****************************************/
	@Mapping("CLIENT_BPM_TASK_UNCLAIMTASK")
	public String taskOpUnClaimTask(UserContext me, RequestParams params) {
		String taskInstId = params.get("taskInstId");
		UserTaskExecuteWeb web = new UserTaskExecuteWeb(me);
		// Passes false to the same claimTask call used for claiming.
		return web.claimTask(taskInstId,false);
	}
	
	/*************************************/
	/** 获取与会意见fram内容 **/
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_ADHOC_TASK_OK_PAGE")
	public String adhocOkTaskPage(UserContext me, String processInstId, String taskInstId, String appId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// The app id is forwarded with the process and task ids to build the page.
		return web.getAdhocOkTaskPage(me,processInstId,taskInstId,appId);
	}
	
	/*************************************/
	/** 执行与会 **/
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_ADHOC_TASK_OK")
	public String taskOpADHocTaskOK(UserContext me, String processInstId, String taskInstId, String commentInfo) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// The comment text goes to completeAdHocTask with the user and the two ids.
		return web.completeAdHocTask(me, processInstId, taskInstId, commentInfo);
	}

	/*************************************/
	/** 与会在提单人环节再次拿回流程 **/
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_ADHOC_TASK_TAKEBACK")
	public String taskOpADHocTaskTakeBack(UserContext me, String processInstId, String taskInstId,
			String commentInfo) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		return web.takeBackAdHocTask(me, processInstId, taskInstId);
	}

	/*************************************************/
	/** 删除任务实例(暂为删除任务实例，包括串、本、会、借等) */
	/*************************************************/
	@Mapping("CLIENT_BPM_TASK_DEL_TASK")
	public String taskOpDelTask(UserContext me, String processInstId, String taskInstId, String extend) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb(me);
		// Created with me; removeTempInstance receives the process id, the task id and the extend
		// string.
		return web.removeTempInstance(processInstId, taskInstId, extend);
	}
	
	/*************************************************/
	/** 节点阅办弹出页 **/
	/*************************************************/
	@Mapping("CLIENT_BPM_TASK_NODE_COUNTERSIGN_PAGE")
	public String nodeCounterSign(UserContext me, String processInstId, String taskInstId, String readToType) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// readToType is forwarded unchanged to getNodeCounterSign.
		return web.getNodeCounterSign(me, processInstId, taskInstId, readToType);
	}
	
	/*************************************************/
	/** 任务输出参与者的接口获取明文内容 **/
	/*************************************************/
	@Mapping("CLIENT_BPM_MAIN_TASKINST_GETTARGET")
	public String getTaskInstTarget(UserContext me,String taskInstId){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// ProcessRuntimeMainWeb is created for me, and only the task instance id is passed to it.
		return web.getTaskInstTarget(taskInstId);
	}
	
	/*************************************************/
	/** 修改任务实例的参与者 **/
	/*************************************************/
	@Mapping("CLIENT_BPM_MAIN_TASKINST_CHANGETARGET")
	public String changeTaskInstTarget(UserContext me,String taskInstId,String operate,String targets){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// operate and targets are passed as plain strings, and changeTaskInstTarget interprets
		// their format.
		return web.changeTaskInstTarget(taskInstId,operate,targets);
	}

	/***************************************/
	/** 显示加签界面的Web展示模块 **/
	/***************************************/
	@Mapping("CLIENT_BPM_TASK_CC_TASK_PAGE")
	public String ccTaskPage(UserContext me, String processInstId, String taskInstId, String readToType) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// readToType is forwarded unchanged, as in the counter-sign page handler.
		return web.getCCTaskPage(me, processInstId, taskInstId, readToType);
	}

	/** 创建加签任务 */
	@Mapping("CLIENT_BPM_TASK_CC_TASK")
	public String createCCTask(UserContext me, String processInstId, String taskInstId, String participant,
			String title, String msg,boolean ccFlag, boolean mailFlag) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// ccFlag and mailFlag are passed unchanged along with the participant, title and message.
		return web.createCCTask(me, processInstId, taskInstId, participant, title, msg,ccFlag,mailFlag);
	}

	/***************************************/
	/** 表单打印PDF**/
	/***************************************/
	@Mapping("CLIENT_BPM_TASK_FORM_EXPORT_PDF")
	public String formExportPdf(UserContext me, String processInstId, String taskInstId, int openState,int currentPage,String formId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// The PDF export takes the same openState and currentPage values the form page uses, plus
		// formId.
		return web.formExportPdf(me, processInstId, taskInstId, openState, currentPage, formId);
	}

	/***************************************/
	/** 取消加签任务 **/
	/***************************************/
	@Mapping("CLIENT_BPM_TASK_CC_CANCEL")
	public String cancelCCTask(UserContext me, String boId, String taskInstId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		return web.cancelCCTask(me, taskInstId);
	}
	
	/***************************************/
	/** 显示转办界面的Web展示模块 **/
	/***************************************/
	@Mapping("CLIENT_BPM_TASK_DELEGATE_TASK_PAGE")
	public String delegateTaskPage(UserContext me, String processInstId,String taskInstId, String appId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// The app id goes along with the process and task ids to build the page.
		return web.getDelegateTaskPage(me,processInstId,taskInstId,appId);
	}

	/***************************************/
	/** 创建转办任务 */
	/***************************************/
	@Mapping("CLIENT_BPM_TASK_DELEGATE_TASK")
	public String createDelegateTask(UserContext me, String processInstId, String taskInstId, String participant,
			String opinion, String commentId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// opinion and commentId are forwarded with the participant.
		return web.createDelegateTask(me, processInstId, taskInstId, participant,opinion, commentId);
	}
	
	/***************************************/
	/** 执行串签、本签、会签、借签 **/
	/***************************************/
	@Mapping("CLIENT_BPM_TASK_ADHOC_TASK_PAGE")
	public String adhocTaskPage(UserContext me, String appId,String processInstId, String taskInstId, int activeType) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// activeType is an int passed through unchanged.
		return web.getCreateAdHocTaskPage(me,appId,processInstId, taskInstId, activeType);
	}
	
	/***************************************/
	/** 显示催办通知的Web展示模块 **/
	/***************************************/
	@Mapping("CLIENT_BPM_TASK_URGE_TASK_PAGE")
	public String urgePage(UserContext me, String taskInstId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// Reads the task through the query API and throws AWSObjectNotFindException with the id
		// when nothing is found, so the page is never built for an unknown task.
		TaskInstance taskInstanceModel = SDK.getTaskQueryAPI().detailById(taskInstId);
		ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		if (taskInstanceModel == null) {
			throw new AWSObjectNotFindException("任务实例未发现：" + taskInstId);
		}
		// The activity model is looked up from the task's own process definition and activity ids,
		// not from request input, and a missing definition also throws. The page then receives the
		// task's process instance and definition ids, the activity id and the original task id.
		ActivityModel activityModel = ProcessDefUtil.getActivityModel(taskInstanceModel.getProcessDefId(),taskInstanceModel.getActivityDefId());
		if (activityModel == null) {
			throw new AWSObjectNotFindException("流程节点定义未发现：" + taskInstanceModel.getActivityDefId() );
		}
		return web.getUrgePage(me, taskInstanceModel.getProcessInstId(),
				taskInstanceModel.getProcessDefId(), activityModel.getId(),taskInstId);
	}
	
	/**
	* 执行催办
	* @param me 请求的用户
	* @param taskInstId 任务实例id
	* @param processInstId 流程实例id
	* @param stepNo
	* @param toStepId
	* @param processDefId 流程定义id
	* @param commentInfo 批注
	* @param urgeContent 催办内容
	* @return
	*/
	@Mapping("CLIENT_BPM_TASK_URGE_TASK")
	public String urgeExecute(UserContext me, String taskInstId,String processInstId, String stepNo,String toStepId,String processDefId, String commentInfo, String urgeContent) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// Both instances are loaded through the SDK. stepNo and toStepId are passed as strings,
		// and the task instance comes after processDefId in the argument list.
		return web.urgeExecuteJumpStep(me,SDK.getProcessAPI().getInstanceById(processInstId),stepNo, toStepId, processDefId,SDK.getTaskAPI().getInstanceById(taskInstId),commentInfo, urgeContent);
	}
	
	/***************************************/
	/** 取消催办 **/
	/***************************************/
	@Mapping("CLIENT_BPM_TASK_URGECANCEL_TASK_PAGE")
	public String urgeCancle(UserContext me, String taskInstId, String commentInfo) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// urgeCancel takes only the user, the task id and the comment.
		return web.urgeCancel(me, taskInstId, commentInfo);
	}
	
	/** 创建与会任务 */
	@Mapping("CLIENT_BPM_TASK_ADHOC_TASK")
	public String createAdHocTask(UserContext me, String processInstId, String taskInstId, String participant,String title,
			String commentInfo, int type) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// type is passed as an int with the participant, title and comment.
		return web.createAdHocTask(me, processInstId, taskInstId, participant, title,commentInfo, type);
	}
	/*************************************/
	/** 获取与会的Tree结构json字符串 */
	/*************************************/
	@Mapping("CLIENT_BPM_TASK_ADHOC_TASK_JSONTREE")
	public String getAdHocJsonTree(UserContext me, String requestType, String param1, String param2, String param3, String condition) {
		UserTaskExecuteAddParticipantsAddressTreeWeb web = new UserTaskExecuteAddParticipantsAddressTreeWeb(me);
		// A null condition becomes an empty string before the tree is built. requestType and the
		// three generic parameters are passed unchanged.
		return web.getAddParticipantsJsonTree(me, requestType, param1, param2, param3, condition == null ? "" : condition);
	}

	/*****************************************/
	/**表单附加表单删除附件*/
	/*****************************************/
	@Mapping("CLIENT_BPM_TASK_FILE_ROVEME")
	public String removeFile(UserContext me, String uuId, String appId, String boId, String boItemName, String fileName, String repositoryName) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// The file is identified by uuId, app id, business object id, field name, file name and
		// repository name together.
		return web.removeFile(me, uuId, appId, boId,boItemName,fileName,repositoryName);
	}

	/*****************************************/
	/* 流程发起 */
	/*****************************************/
	@Mapping("CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_PREPARE")
	public String createProcessPrePage(UserContext me, String processGroupId,String processDefId, boolean isAjax) {
		ProcessStartWeb web = new ProcessStartWeb(me, processGroupId);
		// A null or empty processDefId is replaced with "0" before startProcessDialog runs.
		if (processDefId == null || processDefId.equals("")) {
			processDefId = "0";
		}
		return web.startProcessDialog(processDefId, isAjax);
	}
	
	@Mapping("CLIENT_BPM_WORKLIST_PROCESSINST_CREATE")
	public String processInstCreate(UserContext me, String processGroupId, String processDefId, String title,
			String createUserLocation, String startEventId, int transferPriority) {
		ProcessStartWeb web = new ProcessStartWeb(me, processGroupId);
		// The non-Ajax start passes false as the fifth argument. The Ajax mapping below makes the
		// same call with true, so the two commands differ only in that flag.
		return web.startProcessAction(processDefId, title, createUserLocation, startEventId, false, transferPriority);
	}
	
	@Mapping("CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX_PREPAGE")
	public String createProcessInstAjaxPrePage(UserContext me, String processGroupId, String processDefId, String title, 
			String createUserLocation, String startEventId) {
		ProcessStartWeb web = new ProcessStartWeb(me, processGroupId);
		return web.getStartPageUrl(processDefId);
	}
	
	@Mapping("CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX")
	public String createProcessInstAjax(UserContext me, String processGroupId, String processDefId, String title,
			String createUserLocation, String startEventId, int transferPriority) {
		ProcessStartWeb web = new ProcessStartWeb(me, processGroupId);
		// Same call as CLIENT_BPM_WORKLIST_PROCESSINST_CREATE, with the flag set to true.
		return web.startProcessAction(processDefId, title, createUserLocation, startEventId, true, transferPriority);
	}
	
	@Mapping("CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX_INFOPAGE")
	public String createProcessInstAjaxInfoPage(UserContext me, String info) {
		// Uses the one-argument constructor, so no process group is set; info goes to getInfoPage
		// as it is.
		ProcessStartWeb web = new ProcessStartWeb(me);
		return web.getInfoPage(info);
	}

	/*****************************************/
	/* 表单公用列表控件操作打开 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_COMMONGRID_OPEN_ROWDATA")
	public String openCommonGridRowData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String rowBoId,
			@Param(defaultValue = "") String fieldTableBindId, 
			@Param(defaultValue = "") String prevFormItemDefId,
			@Param(defaultValue = "") String prevBoId,
			boolean isDetail,
			String fieldTableBoItemName,
			@Param(defaultValue = "") String bindId, 
			@Param(defaultValue = "") String mainFormData,
			@Param(defaultValue = "false") boolean openByBOUrl) {
		// Built with the seven-argument constructor and a fixed page of 1, passing formItemDefId
		// and rowBoId, so the engine context is tied to the row being opened.
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, 1,formItemDefId,rowBoId);
		return web.openCommonGridRowData(me, formItemDefId, rowBoId, fieldTableBindId,prevFormItemDefId,prevBoId,isDetail,fieldTableBoItemName,bindId,mainFormData,openByBOUrl);
	}

	/*****************************************/
	/* 表单公用列表操作-获取分页数据 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_COMMONGRID_PAGE_GET_DATA_HTML")
	public String getCommonGridPageData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String condition, String formItemDefId,
			@Param(defaultValue = "") String fieldTableBindId, boolean isDetail) {
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		// The filter condition is stored in the context's extend params under
		// "gridFilterCondition" before getCommonGridPageData runs. It is not an argument of that
		// call, so this write must stay ahead of it.
		web.getContext().getExtendParams().put("gridFilterCondition", condition);
		return web.getCommonGridPageData(me, formItemDefId,fieldTableBindId,isDetail);
	}
	
	/****************************************/
	/* 表单公用列表操作数据 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_COMMONGRID_SAVE_DATA")
	public String saveCommonGridRowData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String rowBoId, String formData, boolean isCreate,
			@Param(defaultValue = "") String fieldTableBindId,
			@Param(defaultValue = "") String prevFormItemDefId,
			@Param(defaultValue = "") String prevBoId,
			@Param(defaultValue = "") boolean isMulti) {
		// The row arrives as the formData string. isCreate and isMulti are passed as received, and
		// the prev ids default to empty strings.
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		return web.saveCommonGridRowData(web.getContext(), formItemDefId, rowBoId, formData, isCreate,
				fieldTableBindId,prevFormItemDefId,prevBoId,isMulti);
	}

	/*****************************************/
	/* 表单公用列表操作-复制行数据 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_COMMONGRID_COPY_DATA")
	public String copyCommonGridRowData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String sourceRowBoId, int cpCount,
			@Param(defaultValue = "") String fieldTableBindId,
			@Param(defaultValue = "") String prevFormItemDefId,
			@Param(defaultValue = "") String prevBoId) {
		// Works like the edit grid copy, but also forwards the previous form item id and the
		// previous business object id.
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		return web.copyCommonGridRowData(me, formItemDefId, sourceRowBoId, cpCount,fieldTableBindId,prevFormItemDefId,prevBoId);
	}

	/*****************************************/
	/* 表单公用列表操作-删除数据 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_COMMONGRID_REMOVE_ROWDATA")
	public String removeCommonGridRowData(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String ids) {
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		// Removal builds the engine the same way as the save, and ids goes on as one string.
		return web.removeCommonGridRowData(me, formItemDefId, ids);
	}
	
	/*****************************************/
	/* 表单执行自定义toolbar按钮JS事件 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_EXTENDBUTTON_EXEC")
	public String extendButtonExec(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		int openState = params.getInt("openState");
		int currentPage = params.getInt("currentPage", 1);
		String btnId = params.get("btnId");
		String buttonName = params.get("btnName");
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		FormExtendToolbar toolbar = new FormExtendToolbar();
		// The engine serves only to build the request's context. The toolbar executor receives
		// that context, the user, and the button id and name.
		return toolbar.execOnClickEvent(me,web.getContext(),btnId,buttonName);
	}
	
	/*****************************************/
	/* 表单打印 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_PRINT")
	public String printFormPage(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		String formDefId = params.get("formDefId");
		
		// formDefId has no default and is forwarded as read.
		return new UserTaskFormPrintWeb(me).getPrintPage(processInstId, taskInstId, formDefId);
	}
	
	/** 留痕的表单（快照）打印--，-- 首页 */
	@Mapping("CLIENT_BPM_FORM_PAGE_SNAPSHOT_OPEN")
	public String snapshotOpen(UserContext me, RequestParams params) {
		String processInstId = params.get("processInstId");
		String versionId = params.get("versionId");
		return new UserTaskFormPrintWeb(me).getSnapshotPrinterPage(processInstId,versionId);
	}
	/** 留痕的表单（快照）URL打印--，-- 首页 */
	@Mapping("CLIENT_BPM_FORM_PAGE_SNAPSHOT_OPEN_URL")
	public String snapshotOpenUrl(UserContext me, RequestParams params) {
		String versionId = params.get("versionId");
		// Only the version id reaches the snapshot URL content call.
		return new UserTaskFormPrintWeb(me).getSnapshotURLFormURLContent(versionId);
	}
	/*****************************************/
	/* 表单提供的导出功能 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_GRID_EXPDATA")
	public String expGridData(UserContext me, String processInstId, String taskInstId, String formItemDefId,
			String bindId, String config) {
		// Export goes straight to the static ExportExcel helper, and config is passed as a raw
		// string.
		return ExportExcel.exportExcelData(me,processInstId,taskInstId,formItemDefId,bindId,config);
	}

	/*****************************************/
	/* 表单提供的导入功能 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_GRID_IMPDATA")
	public String impGridData(UserContext me, String processInstId, String taskInstId, String formItemDefId,
			String fieldTableBindId, String groupValue, String fileName, String originalFileName) {
		// fileName and originalFileName are passed unchanged with the grid and process
		// identifiers.
		return ImportExcel.importExcelData(me, processInstId, taskInstId, formItemDefId, fieldTableBindId, groupValue,
				fileName, originalFileName);
	}
	
	/******************************************/
	/* 表单提供的导入导出功能-异步申请码检测 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_GRID_IAECHECK")
	public String checkState(UserContext me, String cacheId, String order, String type) {
		// The helper singleton checks the state held for cacheId; order and type are passed
		// unchanged.
		return ImpExpHelper.getInstance().checkIAECacheState(cacheId, order, type);
	}
	
	/*****************************************/
	/* 表单提供的下载导入模板 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_GRID_DLTPL")
	public String downloadTpl(UserContext me, String processInstId, String taskInstId, String formItemDefId,
			String bindId, String config) {
		// Makes exactly the same ExportExcel call, with the same five arguments, as
		// CLIENT_BPM_FORM_PAGE_GRID_EXPDATA.
		return ExportExcel.exportExcelData(me,processInstId,taskInstId,formItemDefId,bindId,config);
	}
	/*****************************************/
	/* 表单主页面：获取文档编辑信息 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_GET_CHECKOUT_INFO")
	public String getCheckoutInfo(UserContext me,String appId,String processInstId, String userTaskDefId, String formDefId) {
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		// formDefId moves to the first position in this call.
		return web.getFormPageCheckoutInfo(formDefId,processInstId, userTaskDefId);
	}
	
	/*****************************************/
	/* 表单主页面：获取文档编辑权限 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_GET_CHECKOUT_RIGHT")
	public String getCheckoutRight(UserContext me,String appId,String processInstId, String userTaskDefId, String formDefId) {
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		// Same argument order as the checkout info handler above.
		return web.getFormPageCheckoutRight(formDefId,processInstId, userTaskDefId);
	}
	
	/*****************************************/
	/* 表单流式执行引擎：保存最新的流程变量值 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PROCESSVAR_SAVE")
	public String saveProcessVar(UserContext me, String processInstId, String processVarName, String processVarValue) {
		// The process instance is fetched outside the try, so only failures from setVariable are
		// turned into an error response. The value is stored as the received string, and success
		// returns an OK response with no message.
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		try {
			ProcessVariableInstance.getInstance().setVariable(processInst, processVarName, processVarValue);
		} catch (Exception e) {
			return ResponseObject.newErrResponse(ExceptionUtil.getMessage(e)).toString();
		}
		return ResponseObject.newOkResponse().toString();
	}
	
	/*****************************************/
	/* BPM范围内操作文件编辑权限校验接口 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_EDITOR_PERMISSIONS")
	public String AWSEditPermissions(UserContext me,String id,int type){
		// The permission object is built for the user and id, and type selects the check made in
		// AWSEditPermissionst.
		AWSEditPermission permission = new AWSEditPermission(me, id);
		return permission.AWSEditPermissionst(type);
	}
	
	/*****************************************/
	/* 表单主页面：设置当前流程收藏或取消收藏 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_MAIN_PAGE_FAVORITE")
	public String favoriteFormMainPage(UserContext me, RequestParams params) {
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		String processInstId = params.get("processInstId");
		String taskInstId = params.get("taskInstId");
		String formDefId = params.get("formDefId", "");
		String lang = params.get("lang");
		String title = params.get("title");
		// The request's title is only a fallback. When processInstId is given and the query API
		// finds the instance, the stored title replaces it.
		if(!UtilString.isEmpty(processInstId)){
			ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(processInstId);
			if(processInst!=null){
				title = processInst.getTitle();
			}
		}
		Boolean isCancel = params.getBoolean("isCancel");
		// true selects the cancel call; otherwise the favourite is set, with the same five
		// arguments either way.
		if(isCancel){
			return web.getCancelFavoriteResult(processInstId,taskInstId,formDefId,lang, title);
		}else{
			return web.getFavoriteResult(processInstId,taskInstId,formDefId,lang, title);
		}
		
	}
	/*****************************************/
	/* 表单常用语批注库：获取常用语批注列表 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_COMMENTS_LIB_JSON")
	public String getCommentsLibJson(UserContext me,RequestParams params) {
		UserTaskCommentWeb web = new UserTaskCommentWeb();
		String taskInstId = params.get("taskInstId");
		String type = params.get("type");
		// A missing keyWord becomes an empty string, so the library lookup always receives a
		// non-null term.
		String keyWord = params.get("keyWord")==null?"":params.get("keyWord");
		return web.getCommentsLib(me,taskInstId,keyWord,type);
	}
	
	/*****************************************/
	/* -- BASEBAR -- 移动端表单的常用语批注库 */
	/*****************************************/
	@Mapping("CLIENT_MOBILE_COMMENTSLIB_OPEN")
	public String getCommentsLibMobileHtml(UserContext me, RequestParams params) {
		UserTaskCommentWeb web = new UserTaskCommentWeb();
		String taskInstId = params.get("taskInstId");
		// Applies the same null-to-empty rule for keyWord as the desktop comment library.
		String keyWord = params.get("keyWord")==null?"":params.get("keyWord");
		return web.openMobileCommentsLib(me,taskInstId,keyWord);
	}
	
	/*****************************************/
	/* -- AJAX -- 移动端表单的常用语批注库 */
	/*****************************************/
	@Mapping("CLIENT_MOBILE_COMMENTSLIB_OPEN_AJAX")
	public String getCommentsLibMobileAjax(UserContext me, RequestParams params) {
		UserTaskCommentWeb web = new UserTaskCommentWeb();
		String taskInstId = params.get("taskInstId");
		String keyWord = params.get("keyWord")==null?"":params.get("keyWord");
		// Passes only the user id, not the full context, and fixes the mode string to "ajax".
		return web.commonGetCommentsLib(me.getUID(),taskInstId,keyWord,"ajax");
	}
	
	/*****************************************/
	/* -- BASEBAR -- 根据表单业务对象id，移除常用语批注库信息Controller */
	/*****************************************/
	@Mapping("CLIENT_MOBILE_COMMENTSLIB_REMOVE_BY_BOID")
	public String removeCommentsByBoId(UserContext me, RequestParams params) {
		UserTaskCommentWeb web = new UserTaskCommentWeb();
		String boId = params.get("boId");		
		// Removal is keyed by the business object id alone; this method makes no user check.
		return web.removeCommentsByBoId(boId);
	}
	
	
	@Mapping("CLIENT_BPM_FORM_MAIN_PAGE_GET_QRCODE")
	public String getFormURLQRCode(UserContext me, RequestParams params) {
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		// The whole request parameter set is forwarded to getFormUrlQRCode.
		return web.getFormUrlQRCode(params);
	}
	/*****************************************/
	/* 获取JQuery Grid的合计信息 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_DATA_SUMMARY")
	public String getEditGridSummary(UserContext me, String processInstId, String taskInstId,
			String formItemDefId, @Param(defaultValue = "1") int openState, String condition, String fieldTableBindId,
			String curPageData) {
		// The engine is built with currentPage 0, and openState defaults to 1 when it is not sent.
		FormEngine web = new FormEngine(me,processInstId,taskInstId,openState,0);
		return web.getEditGridSummary(formItemDefId,condition,fieldTableBindId,curPageData);
	}
	
	/*****************************************/
	/* 查看图片 */
	/*****************************************/
	@Mapping("CLIENT_MOBILE_VIEW_IMG")
	public String mobielViewImg(UserContext me,String url) {
		/* url写入HTML属性前转义，防止脚本注入 */
		String safeUrl = String.valueOf(url).replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
		// The escaping above replaces & first, so the entities it adds later are not escaped
		// again. Single quotes must be escaped because the src value is delimited by '. A null url
		// becomes the text "null" through String.valueOf. Example: a"b<c becomes a&quot;b&lt;c.
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>");
		html.append("<html>");
		html.append("	<head>");
		html.append("		<title>图片</title>");
		html.append("		<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"/>");
		html.append("	</head>");
		html.append("	<body>");
		html.append("<img style='width:100%;' src='" + safeUrl +"'/>");
		html.append("	</body>");
		html.append("</html>");
		return html.toString();
	}
	
	
	/*****************************************/
	/*	执行at格式的服务端js脚本 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_RULE_EXECUTE_ATSCRIPT")
	public String executeAtScript(UserContext me, String processInstId, String taskInstId, String script) {
		// Uses the FormEngineHelper singleton; the script text and the ids go straight to
		// executeAtScript.
		FormEngineHelper web = FormEngineHelper.getInstance();
		return web.executeAtScript(me,processInstId,taskInstId,script);
	}
	
	/*****************************************/
	/* 表单计算规则公式执行-EditGrid */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_RULE_CALC_EXECUTE_GRID_FUNCTION")
	public String executeGridFunction(UserContext me,String boDefName,String processInstId,String column, String curPageData) {
		// An engine built with only the user context has no process or task context. The function
		// works from boDefName, processInstId, the column and the page data string.
		FormEngine web = new FormEngine(me);
		return web.executeGridFunction(boDefName,processInstId,column,curPageData);
	}
	/*****************************************/
	/* 批量执行表单计算规则。适用Grid内指定列 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_RULE_CALC_BATCH_EXECUTE_GRID_RULE")
	public String batchExecuteGridRule(UserContext me,String boDefName,String processInstId,String taskInstId,
			String targetField,
			String formula,
			String fields,
			String calcField,
			String curPageData){
		FormEngine web = new FormEngine(me);
		// Uses the same user-only engine; the formula, the field lists and the target and calc
		// field names are passed as strings.
		return web.batchExecuteGridRule(boDefName,processInstId,taskInstId,targetField,formula,fields,calcField,curPageData);
	}
	/*****************************************/
	/* 表单操作列表：删除未保存数据的附件 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_PAGE_S_EDITGRID_REMOVE_UNSAVEDATA")
	public String removeEditGridDataFile(UserContext me, String processInstId, String taskInstId, int openState,
			int currentPage, String formItemDefId, String ids,String boDefName, String processDefId) {
		
		FormEngine web = new FormEngine(me, processInstId, taskInstId, openState, currentPage);
		// processDefId is forwarded before boDefName, the reverse of the handler's own parameter
		// order.
		return web.removeEditGridDataFile(me, processInstId, ids,processDefId, boDefName);
	}
	
	/*****************************************/
	/* 打开关联表单主页面 */
	/*****************************************/
	@Mapping("CLIENT_BPM_FORM_OPEN_RELATE_FORM")
	public String openRelateForm(UserContext me,String boDefId, String boItemDefId, String value, String formDefId, boolean isSplit) {
		UserTaskFormsWeb web = new UserTaskFormsWeb(me);
		// isSplit is passed through unchanged along with the definition ids and the value.
		return web.openRelateForm(boDefId, boItemDefId, value, formDefId,isSplit);
	}
	
	
	/*****************************************/
	/* 流式复制完成任务接口 */
	/*****************************************/
	@Mapping("CLIENT_COMMON_FORM_COMPLETE_COPY")
	public String completeFormCopy(UserContext me, String processInstId, String taskInstId, String processDefId,
			String userTaskDefId, String formDefId,String temporaryProcessInstId) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// temporaryProcessInstId is forwarded with the process, task, definition and form ids.
		return web.completeFormCopy(me, processInstId, taskInstId, processDefId, userTaskDefId, formDefId,temporaryProcessInstId);
	}
	
	/*****************************************/
	/* 表单复制：打开复制查询页面 */
	/*****************************************/
	@Mapping("CLIENT_COMMON_FORM_COPY_PAGE")
	public String formCopySelectPage(UserContext me,String formType, String processInstId,
			String userTaskModelVersionId, String userTaskProcessActivityId,String consoleType,String condition, int pageIndex) {
		UserTaskExecuteWeb web = new UserTaskExecuteWeb();
		// pageIndex is an int, passed unchanged with the condition and the console type.
		return web.formCopySelectPage(me, formType, processInstId, userTaskModelVersionId, userTaskProcessActivityId,consoleType,condition,pageIndex);
	}

}
