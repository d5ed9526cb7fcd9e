/*
 * Drives the user-task execution screens of a process portal: opening the completion dialog,
 * validating and routing a task to its next node, and the side actions ad-hoc sign, carbon copy,
 * delegation, claiming, urging, PDF export and copying form data from earlier instances.
 * getCompleteTaskDialog and taskTransact simulate the next path and pick one of several outcomes:
 * auto-complete, a dynamic-jump page, a page of earlier history nodes, or a participant page built
 * by simulationCompleteTaskPage, whose submission ends in completeTaskAndBranch. Results go back
 * in two forms: HTML script snippets that call client functions in client.bpm.task.exec.end.js, or
 * JSON ResponseObject strings for Ajax callers. Several pages share a temporary comment record
 * keyed by task instance id, whose id also keys comment attachments. Some methods read the user
 * from the inherited getContext() rather than from their parameters.
 */
package com.evvalio.bpms.client.process.exec;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.behavior.UserTaskBehavior;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.core.helper.TaskInstanceHelper;
import com.evvalio.bpms.bpmn.engine.core.helper.TaskMIDHelper;
import com.evvalio.bpms.bpmn.engine.core.helper.UrlTokenHelper;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.ProcessInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.ClaimTypeDepartment;
import com.evvalio.bpms.bpmn.engine.performer.ClaimTypeRole;
import com.evvalio.bpms.bpmn.engine.performer.ClaimTypeTeam;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerHelper;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.commons.cluster.GloabLock;
import com.evvalio.bpms.commons.editPermissions.AWSEditPermission;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.commons.mail.TempleteMailHelper;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.performer.HumanPerformerManager;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOCopyAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jodd.util.StringUtil;

/**
 * Extends ActionWeb, which supplies getContext(). Methods such as gotoUsertaskHistoryPage,
 * getCompleteCustomInfo, formExportPdf, claimTask and removeTempInstance read the session or user
 * from getContext() rather than from a parameter, so the instance must be built with the user
 * constructor for those paths.
 */
public class UserTaskExecuteWeb extends ActionWeb {

	/**
	 * Localized texts resolved once when the class loads. The alertMessage helpers compare
	 * incoming messages against these exact strings with equals to choose the "info" or "warning"
	 * type, so passing a different string with the same wording does not select that type.
	 */
	public static final String PROCESSINST_NOTFOUND_MSG = I18nRes.findValue("_bpm.platform", "流程实例未找到");
	public static final String TASKINST_END_MSG = I18nRes.findValue("_bpm.platform", "任务结束");
	public static final String TASKINST_INVALID_PARTICIPANT_MSG = I18nRes.findValue("_bpm.platform", "非法的任务执行人");
	public static final String USERTASKMODEL_NOTFOUND_MSG = I18nRes.findValue("_bpm.platform", "节点定义未找到");
	public static final String USER_INVALID_MSG = I18nRes.findValue("_bpm.platform", "参与者存在不合法的用户");
	public static final String USER_INVALID_HIGHSECURITY_MSG = I18nRes.findValue("_bpm.platform", "参与者存在无权限访问的用户");
	public static final String ACTIVITY_BEFORE_LEAVE_FALSE_MSG = I18nRes.findValue("_bpm.platform", "节点离开前事件阻止了后续操作");
	/**
	 * Looked up twice: the inner lookup in _bpm.platform yields a text that is then used as the
	 * key in _bpm.portal. DONE and FAIL are used only by changeToSelfDispose and claimTask.
	 */
	private String DONE = I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "操作成功"));
	private String FAIL = I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "操作失败"));

	public UserTaskExecuteWeb() {
	}

	/**
	 * Hands the user to ActionWeb so that later getContext() calls inside this instance return
	 * that user.
	 */
	public UserTaskExecuteWeb(UserContext me) {
		super(me);
	}

	/**
	 * 进入任务办理页面
	 */
	public String getCompleteTaskDialog(UserContext me, ProcessInstance processInst, TaskInstance taskInst, String selectRole) {
		/* 检查流程实例 */
		if (processInst == null)
			return alertMessageAndCloseWindow(me, "", "", PROCESSINST_NOTFOUND_MSG);

		/* 检查流程模型 */
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// The process definition is taken from the cache by the instance's definition id; if it is
		// gone, the window is closed with an empty task id because the task has not been checked
		// yet.
		if (processDef == null)
			return alertMessageAndCloseWindow(me, processInst.getId(), "", I18nRes.findValue("_bpm.platform", "流程模型不存在"));

		/* 检查任务 */
		if (taskInst == null || (taskInst instanceof HistoryTaskInstance))
			return alertMessageAndCloseWindow(me, processInst.getId(), "", TASKINST_END_MSG);
		
		// The role-selection page comes first only when all four conditions hold: the definition
		// does not ignore mapped roles, no role was passed in, the portal property
		// select.role.complete.task parses to true (Boolean.parseBoolean gives false for a missing
		// value), and the user has at least one concurrent-position mapping.
		boolean isHavingMapping = UserMapCache.getMapListOfUser(me.getUID()).size() > 0;
		boolean isSelectRole = Boolean.parseBoolean(AWSPortalConf.getProperty("select.role.complete.task"));
		if (!processDef.isIgnoreMapRoleSelect()&&UtilString.isEmpty(selectRole) && isSelectRole && isHavingMapping) {
			return getCompleteTaskDialogSelectRolePage(me, processInst, taskInst);
		}
		// When the temporarily saved comment carries a "back to history node" action, routing is
		// skipped entirely and the page listing earlier user-task nodes is shown instead.
		boolean isChoice = isChoiceJumpUserTaskHistoryActionMenu(taskInst);
		if (isChoice) {
			return gotoUsertaskHistoryPage(me, processInst, taskInst);
		}

		try {
			// Model of the node the current task sits on; it is needed later for the isDynamicJump
			// checks, which apply whatever the simulated paths turn out to be.
			UserTaskModel userTaskDef = UserTaskDefUtil.getModel(processInst.getProcessDefId(), taskInst.getActivityDefId());
			if (userTaskDef == null)
				return alertMessageAndCloseWindow(me, processInst.getId(), taskInst.getId(), USERTASKMODEL_NOTFOUND_MSG);

			/* 分析下一个路径 */
			List<SimulationPath> listSimulationPath = SDK.getTaskAPI().simulationNextPath(me, processInst, taskInst);

			// No simulated path means there is nothing to choose, so the task is completed with
			// branching enabled and the engine routes it on its own.
			if (listSimulationPath == null || listSimulationPath.isEmpty())
				return autoCompleteTaskAndBranch(me, processInst, taskInst, true); // 如果没下一条路径,直接执行

			// Holds the id of the first userTask path seen. Traces: [ignore, userTask A] leaves A
			// here and leads to the participant page for A; [userTask A, userTask B] hits the
			// two-node branch on B; [serviceTask X] goes to branchUserTaskPath at once; a "deny"
			// path anywhere completes the task immediately.
			String nextUserTaskActivityDefId = null;
			for (SimulationPath simulationPath : listSimulationPath) {
				if (simulationPath.getType().equals("ignore")) // 忽略路径
					continue;

				if (simulationPath.getType().equals("deny")) // 执行完毕
					return autoCompleteTaskAndBranch(me, processInst, taskInst, true);

				/* 如果找到两个或两个以上的人工节点, 需要用户选择分支 */
				if ((nextUserTaskActivityDefId != null) && simulationPath.getType().equals("userTask")) {
					// A second user-task path means the user would have to choose; nodes with
					// dynamic jump show the free jump page, others let the engine route through
					// branchUserTaskPath.
					if (userTaskDef.isDynamicJump())
						return jumpNextActivity(me, processInst, taskInst);
					else
						return branchUserTaskPath(me, processInst, taskInst);
				}

				// Any path that is neither ignore, deny nor userTask, such as a service task or
				// gateway result, is left to engine routing instead of a participant page.
				if (!simulationPath.getType().equals("userTask"))
					return branchUserTaskPath(me, processInst, taskInst);
				else
					nextUserTaskActivityDefId = simulationPath.getId();
			}

			// Reached when every path was a single userTask or ignored. Dynamic jump still
			// overrides both outcomes; otherwise a found node leads to the participant page and no
			// node leads to automatic completion.
			if (nextUserTaskActivityDefId == null) {
				if (userTaskDef.isDynamicJump())
					return jumpNextActivity(me, processInst, taskInst);

				return autoCompleteTaskAndBranch(me, processInst, taskInst, true);
			} else {
				if (userTaskDef.isDynamicJump())
					return jumpNextActivity(me, processInst, taskInst);

				return simulationCompleteTaskPage(me, processInst, taskInst, nextUserTaskActivityDefId, true);
			}

		} catch (AWSAPIException e) {
			// All three catch blocks answer the same way: the trace is printed and the message is
			// shown without closing the window, so the user can retry from the same task.
			e.printStackTrace();
			return alertMessageNotCloseWindow(me, processInst.getId(), taskInst.getId(), ExceptionUtil.getMessage(e));
		} catch (BPMNError e) {
			e.printStackTrace();
			return alertMessageNotCloseWindow(me, processInst.getId(), taskInst.getId(), ExceptionUtil.getMessage(e));
		} catch (Exception e) {
			e.printStackTrace();
			return alertMessageNotCloseWindow(me, processInst.getId(), taskInst.getId(), ExceptionUtil.getMessage(e));
		}
	}
	/**
	 * Builds a select box of the positions the user may act in. Option values have the form
	 * "companyId|departmentId|roleId"; the main position is listed first, then each mapped
	 * position with a marker label. The option equal to the task's target position is preselected,
	 * for example a task targeting "c1|d1|r1" preselects whichever option has that value.
	 */
	private String getCompleteTaskDialogSelectRolePage(UserContext me, ProcessInstance processInst, TaskInstance taskInst){
		StringBuilder from = new StringBuilder();		
	    // Mobile clients get a bare select; desktop clients also get a warning icon and localized
	    // notice above it plus the awsui-select class.
	    if (me.isMobileClient()) {
	        from.append("<select id='from' name='from' ").append("style='width:100%'").append(">");
	    }else {
	    	from.append("<img src='../commons/img/performance_warn.gif' align='absmiddle'><I18N#"+I18nRes.findValue("_bpm.platform", "_ 注意您有兼任职位")+"><br>");	    	
	        from.append("<select id='from' name='from' ").append("class ='awsui-select' style='width:100%'").append(">");
	    }			
				// Key in the same "company|department|role" form as the option values, so a plain
				// equals picks the preselected option.
				String taskLocal = taskInst.getTargetCompanyId() + "|" + taskInst.getTargetDepartmentId() + "|" + taskInst.getTargetRoleId();
		        String userMasterLocalName = me.getCompanyModel().getNameI18N() + "//" + me.getDepartmentModel().getPathNameI18NOfCache();
		        String userMasterLocal = me.getCompanyModel().getId() + "|" +me.getDepartmentModel().getId() + "|" + me.getRoleModel().getId();
				// Mappings come from UserMapCache; the main position option is written before the
				// loop so it is always present even with no mappings.
				List<?> mapList = UserMapCache.getMapListOfUser(me.getUID());
				from.append("<option value='" + userMasterLocal + "'" +
				          (taskLocal.equals(userMasterLocal) ? " selected" : "") + ">" +
				          userMasterLocalName + ("(" + me.getRoleModel().getCategoryNameI18N() + "/" + me.getRoleModel().getNameI18N() + ")") +
				          "</option>\n");
				if (mapList.size() > 0) {
					for (int i = 0; i < mapList.size(); i++) { 
				       // Each mapping only stores role and department ids; the company is reached
				       // through the department, and the department's full path name is used for
				       // the label.
				       UserMapModel mapModel = (UserMapModel)mapList.get(new Integer(i));
			           RoleModel roleModel = RoleCache.getModel(mapModel.getRoleId());
			           DepartmentModel departmentModel = DepartmentCache.getModel(mapModel.getDepartmentId());
			           CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
			           String userMapLocal = companyModel.getId() + "|" + departmentModel.getId() + "|" + roleModel.getId();
			           String userMapLocalName = companyModel.getNameI18N() + "//" + DepartmentCache.getFullName(departmentModel.getId()) +
			                                 ("(" + roleModel.getCategoryNameI18N() + "/" + roleModel.getNameI18N() + ")");
			            from.append("<option value='" + userMapLocal + "'" +
			                              (taskLocal.equals(userMapLocal) ? " selected" : "") + ">" + "<I18N#"+I18nRes.findValue("_bpm.platform", "兼")+">:" +
			                              userMapLocalName + "</option>\n");
					}
				    // Both branches close the select tag, so the markup is complete whether or not
				    // mappings exist.
				    from.append("</select>");
				}else {
					 from.append("</select>");
				}
			 // Desktop-only macros supply CSS classes and a centered table wrapper; on mobile
			 // these keys stay unset and the template renders without them.
			 Map<String, Object> macroLibraries = new HashMap<String, Object>();
		        if (!me.isMobileClient()) {
		          macroLibraries.put("doctype", "");
		          macroLibraries.put("mobilejs", "");
		          macroLibraries.put("pccss", " class='evvalioTitle'");
		          macroLibraries.put("pctoolbarcss", " class='evvalioToolBar'");
		          macroLibraries.put("table1", "<table width='80%' border='0' align='center'><tr><td>");
		          macroLibraries.put("table2", "</td></tr></table>");
		        }
		        macroLibraries.put("processInstId", processInst.getId());
		        macroLibraries.put("taskInstId", taskInst.getId());
		        // The StringBuilder itself is stored; the template merge is expected to render it
		        // through its toString.
		        macroLibraries.put("from", from);
		        macroLibraries.put("sid", me.getSessionId());
		        // Put for both client types; the template decides where the notice appears.
		        macroLibraries.put("mobileMessage", "<img src='../commons/img/performance_warn.gif' align='absmiddle'>"+"<I18N#"+I18nRes.findValue("_bpm.platform", "_ 注意您有兼任职位请选择合适的职位")+">");
		        return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.select.role.htm", macroLibraries);
		
	}
	/**
	 * 办理任务：通过表单校验后进入流转
	 */
	public String taskTransact(UserContext me, FormEngineContext context, String selectRole, boolean isBatch) {

		// Process and task come from the form engine's execution context rather than from request
		// ids, so they reflect what the form was opened with.
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		/* 检查流程实例 */
		if (processInst == null)
			return alertMessageAndCloseWindow(me, "", "", PROCESSINST_NOTFOUND_MSG);


		/* 检查任务 */
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		if (taskInst == null || (taskInst instanceof HistoryTaskInstance))
			return alertMessageAndCloseWindow(me, "", "", TASKINST_END_MSG);

		String processInstId = processInst.getId();
		String taskInstId = taskInst.getId();
		String boId = context.getBoId();
		ResponseObject ro = null;
		
		
		// Node model of the current task; used below for the comment-position test together with
		// context.getUserTaskModel().
		UserTaskModel userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
		
		
		
		// In batch mode the user may not yet own the task: a shared task is claimed for the user
		// first, and a parallel receive task is received, before validation runs.
		if (isBatch) {
			if (TaskAPIManager.getInstance().isClaimTask(taskInst)) {
				TaskAPIManager.getInstance().claimTask(taskInst, me.getUID());
			}
			boolean parallelReceiveTask = FormEngineHelper.getInstance().isParallelReceiveTask(processInst, taskInst, userTaskModel);
			if (parallelReceiveTask) {
				TaskAPIManager.getInstance().receiveTask(taskInst, me);
			}
		}

		try {
 
			// These parameters are set on the execution context before the FORM_COMPLETE_VALIDATE
			// interrupt event fires, so listeners can read the BO id, BO name and form id; a
			// missing BO or form model yields an empty string rather than null.
			context.getProcessExecutionContext().setParameter("$BOID", boId);
			context.getProcessExecutionContext().setParameter("$BONAME", context.getBoModel() == null ? "" : context.getBoModel().getName());
			context.getProcessExecutionContext().setParameter("$FORMID", context.getFormModel() == null ? "" : context.getFormModel().getId());
			// A false result means an event listener blocked completion; control then goes to the
			// else branch, which reports the validation failure and keeps the window open.
			boolean isReachable = EventBus.getInstance().handlerInterruptEvent((TaskBehaviorContext)context.getProcessExecutionContext(), "FORM_COMPLETE_VALIDATE");
			if (isReachable) {
				boolean isChoice = isChoiceJumpUserTaskHistoryActionMenu(taskInst);
				// The history-node page is shown only when the comment position is not 1. Position
				// 1 on a desktop, non-batch call shows the comment page inside the execution
				// window; every other case falls to the normal completion dialog with the selected
				// role, null mapped to "".
				if (isChoice && userTaskModel.getCommentPosition() != 1) {
					return gotoUsertaskHistoryPage(me, processInst, taskInst);
				} else if (context.getUserTaskModel().getCommentPosition() == 1 && !me.isMobileClient() && !isBatch) {
					// Nodes that do not supply comments have nothing to show in the comment page,
					// so the dialog opens directly without a selected role.
					if (!context.getUserTaskModel().isSupplyComment()) {
						return getCompleteTaskDialog(context.getUserContext(), processInst, taskInst, "");
					}
					UserTaskCommentWeb web = new UserTaskCommentWeb();
					Map<String, Object> macroLibraries = new HashMap<String, Object>();
					// Defaults to false when the extend parameters lack the key; a present value
					// is cast to boolean.
					boolean isInitTaskOpen = context.getExtendParams().get("isInitTaskOpen") == null ? false
							: (boolean)context.getExtendParams().get("isInitTaskOpen");
					TaskCommentTempModel taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
					// The comment HTML is built from the temporary comment of this task; openState
					// 11 is passed as a flag. Empty or blank HTML sends the user straight to the
					// completion dialog.
					String commentWeb = web.getCommentHtml(context.getUserContext(), taskInst, taskCommentTempModel,
							context.getProcessExecutionContext().getTaskInstance().getActivityDefId(), context.getOpenState() == 11, 1,
							-1,isInitTaskOpen);
					if (commentWeb == null || commentWeb.trim().length() == 0)
						return getCompleteTaskDialog(context.getUserContext(), processInst, taskInst, "");

					macroLibraries.put("commentWeb", commentWeb);
					macroLibraries.put("sid", context.getUserContext().getSessionId());
					macroLibraries.put("appId", context.getProcessDefinition().getAppId());
					macroLibraries.put("openState", context.getOpenState());
					macroLibraries.put("boId", boId);
					macroLibraries.put("processInstId", processInstId);
					macroLibraries.put("taskInstId", taskInstId);
					// Number of configured comment models and whether opinion option 1 applies are
					// passed so the page can enforce comment input on the client side.
					macroLibraries.put("commentSize", context.getUserTaskModel().getCommentModels().size());
					macroLibraries.put("opinionOptionRequired", context.getUserTaskModel().getOpinionOption() == 1);
					macroLibraries.put("commentPositionType", context.getUserTaskModel().getCommentPosition());
					macroLibraries.put("formRuntimeParam", FormEngineHelper.getInstance().getFormRuntimeParam());
					return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.comment.in.exec.window.htm", macroLibraries);
					
				} else {
					return getCompleteTaskDialog(context.getUserContext(), processInst, taskInst, selectRole == null ? "" : selectRole);
				}
			} else {
				// Validation refused: the banner message is gathered into a response, and the user
				// sees the fixed "failed validation, business event forbids" text in a window that
				// stays open.
				ro = ResponseObject.newErrResponse();
				FormEngineHelper.getInstance().getBannerMsg(context, ro);
				return alertMessageNotCloseWindow(me, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "未通过有效性校验") + "，" + I18nRes.findValue("_bpm.platform", "业务事件不允许该操作"));
			}
		} catch (BPMNError e) {
			// BPMNError response: the JSON carries BPMNError=true, the exception text and an alert
			// flag that is false when the message starts with " (errorCode=". The process id
			// passed to the client is the real id with "BPMNError" appended, e.g. "p1" becomes
			// "p1BPMNError".
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			FormEngineHelper.getInstance().getBannerMsg(context, ro);
			ro.put("BPMNError", true).put("exceptionMsg", ExceptionUtil.getMessage(e));
			ro.put("alert", !e.getMessage().startsWith(" (errorCode="));
			String newProcessInstId = processInstId + "BPMNError";
			return alertMessageNotCloseWindow(me, newProcessInstId, taskInstId, ro.toString());
		} catch (AWSException e) {
			// Other platform exceptions produce a plain error response with banner and exception
			// text, without the BPMNError flags.
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			FormEngineHelper.getInstance().getBannerMsg(context, ro);
			ro.put("exceptionMsg", ExceptionUtil.getMessage(e));
			return alertMessageNotCloseWindow(me, processInstId, taskInstId, ro.toString());
		}
	}

	/**
	 * Lists earlier user-task nodes the process has passed through, as radio buttons, so the user
	 * can pick one to send back to.
	 */
	private String gotoUsertaskHistoryPage(UserContext me, ProcessInstance processInst, TaskInstance taskInst) {
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());

		UserTaskModel currentUserTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());

		// All history tasks of this process instance; order comes from the DAO.
		List<HistoryTaskInstance> historyTasksByProcess = ProcessRuntimeDaoFactory.createTaskInstance().getHistoryTasksByProcess(taskInst.getProcessInstId());
	
		List<UserTaskModel> activityModelList = new ArrayList<UserTaskModel>();

		Map<String, String> info = new HashMap<String, String>();
		// Keeps only userTask history entries whose node number is lower than the current node's,
		// each node once. Example: current node No 5, history on nodes 2, 3, 3 and 6 gives nodes 2
		// and 3; node 6 is skipped. info maps node id to the target of the first history task met
		// for that node.
		for (HistoryTaskInstance taskInstance : historyTasksByProcess) {
			if (!taskInstance.getActivityType().equals("userTask"))
				continue;

			UserTaskModel model = UserTaskDefUtil.getModel(taskInstance.getProcessDefId(), taskInstance.getActivityDefId());
			if (model == null || model.getNo() >= currentUserTaskModel.getNo())
				continue;

			if (activityModelList.contains(model)) {
				continue;
			}
			info.put(model.getId(), taskInstance.getTarget());
			activityModelList.add(model);
		}
	
		// Sorted by the UserTaskModel natural ordering so the list does not depend on history
		// order.
		Collections.sort(activityModelList);

		StringBuilder nodeHtml = new StringBuilder();

		for (UserTaskModel userTaskModel : activityModelList) {
			String id = userTaskModel.getId();
			// Each radio carries the node id and, in a user attribute, the former target user,
			// which the client can use as the default recipient.
			if (me.isMobileClient()) {
				nodeHtml.append("<div class=\"mui-input-row mui-radio userTaskModel\">");
				nodeHtml.append("<label for='").append(id).append("'>");
				nodeHtml.append(userTaskModel.getNameI18N());
				nodeHtml.append("</label>");
				nodeHtml.append("<input name=\"userTaskModel\" id='").append(id).append("' user='").append(info.get(id)).append("' type=\"radio\">");
				nodeHtml.append("</div>");
			} else {
				nodeHtml.append("<div class='userTaskModel'>");
				nodeHtml.append("<input type='radio' class='awsui-radio' id='").append(id).append("' name='userTaskModel' user='").append(info.get(id)).append("' value='").append(id).append("' ").append(" / > ");
				nodeHtml.append("<label class='awsui-radio-label' for='").append(id).append("'>");
				nodeHtml.append(userTaskModel.getNameI18N());
				nodeHtml.append("</label>");
				nodeHtml.append("</div>");
			}
		}

		// The search box is hidden unless there are more than 10 nodes, e.g. 11 nodes show it and
		// 10 do not.
		String isDisplayFind = activityModelList.size() > 10 ? "" : "display:none;";

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Session id comes from getContext(), not from the me parameter.
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("appId", processDefinition.getAppId());
		macroLibraries.put("processInstId", processInst.getId());
		macroLibraries.put("taskInstId", taskInst.getId());
		macroLibraries.put("taskSelect", nodeHtml.toString());
		macroLibraries.put("isDisplayFind", isDisplayFind);
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.jump.usertask.history.htm", macroLibraries);

	}

	/**
	 * 返回历史节点发送
	 * 
	 * @param userTaskDefId
	 * @param taskInstId
	 * @param processInstId
	 * @return
	 */
	public String taskOpGotoHistorySend(String userTaskDefId, String taskInstId, String processInstId) {
		// Most recent history task (by begin time, descending) of the target node with
		// userTaskOfWorking; only the first element is used.
		List<HistoryTaskInstance> list = SDK.getHistoryTaskQueryAPI().processInstId(processInstId).activityDefId(userTaskDefId).userTaskOfWorking().orderByBeginTime().desc().list();
		TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);

		ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
		try {
			HistoryTaskInstance historyTaskInst = null;
			if (list.size() > 0)
				historyTaskInst = list.get(0);
			// The live task is marked with ext1 "BACKTO:<history task id>" on the same object that
			// is then passed to completeTask, so the marker is present during completion. With no
			// history task nothing is completed and an empty string is returned.
			if (historyTaskInst != null) {
				((TaskInstanceModel)taskInst).setExt1("BACKTO:" + historyTaskInst.getId());
				List<ProcessExecutionTrack> processExecutionTracks = TaskAPIManager.getInstance().completeTask(taskInst, getContext(), true, false);
				boolean isComplete = false;
				boolean isCreate = false;
				// The success message is sent only when the tracks contain both "[complete]" and a
				// "[create]…" entry; otherwise the caller receives an empty string.
				for (ProcessExecutionTrack processExecutionTrack : processExecutionTracks) {
					if (processExecutionTrack.getDescription().equals("[complete]")) {
						isComplete = true;
					} else if (processExecutionTrack.getDescription().startsWith("[create]")) {
						isCreate = true;
					}
				}
				if (isComplete && isCreate) {
					return alertMessageAndCloseWindowAjax(getContext(), processInst.getId(), taskInst.getId(), getCompleteCustomInfo(processInst, taskInst));
				}
				return "";
			} else {
				return "";
			}
		} catch (AWSForbiddenException e) {
			e.printStackTrace();
			return catchAWSForbiddenException(getContext(), processInst, taskInst, e, true);
		} catch (Exception e) {
			e.printStackTrace();
			return alertMessageNotCloseWindowAjax(getContext(), processInst.getId(), taskInst.getId(), ExceptionUtil.getMessage(e));
		}
	}

	/**
	 * 判断暂存意见的动作是否为返回历史节点发送
	 * 
	 * @param taskInst
	 * @return
	 */
	private boolean isChoiceJumpUserTaskHistoryActionMenu(TaskInstance taskInst) {
		// True only when the node supplies comments, a temporary comment exists for the task, and
		// one of the node's comment models has the same action name as that temporary comment and
		// action type BACK_TO_USERTASK_HISTORY. A null task or missing temporary comment gives
		// false.
		if (taskInst == null) {
			return false;
		}
		UserTaskModel model = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());

		if (!model.isSupplyComment()) {
			return false;
		}
		TaskCommentTempModel taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInst.getId());
		if (taskCommentTempModel != null) {
			for (CommentModel commentModel : model.getCommentModels()) {
				if (commentModel.getActionName().equals(taskCommentTempModel.getActionName()) && commentModel.getActionType().equals("BACK_TO_USERTASK_HISTORY")) {
					return true;
				}
			}
		}
		return false;
	}

	public String getUrgePage(UserContext owner, String processInstId, String processDefId, String userTaskDefId, String taskInstId) {

		// Builds the urge/jump page: a list of target nodes, hidden form fields and the attachment
		// list of the temporary comment.
		ProcessInstance model = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if (model == null)
			return alertMessageNotCloseWindow(owner, "_bpm.platform", owner.getLanguage(), PROCESSINST_NOTFOUND_MSG);

		ProcessDefinition pdf = ProcessDefCache.getInstance().getModel(model.getProcessDefId());
		String appId = pdf.getAppId();
		// Only an active task is looked up. A missing task in a started process ends with the
		// "task ended" message; a task present in any state other than 1 is refused with the
		// jump-not-allowed message.
		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskInstId);
		if (taskInst == null && model.isStart()) {
			return alertMessageAndCloseWindow(owner, "_bpm.platform", owner.getLanguage(), TASKINST_END_MSG);
		}
		if (taskInst != null && taskInst.getState() != 1) {
			return alertMessageNotCloseWindow(owner, "_bpm.platform", owner.getLanguage(), I18nRes.findValue("_bpm.platform", "任务不允许执行跳转操作"));
		}

		boolean isMobile = owner.isMobileClient();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		StringBuilder jumpToHtml = new StringBuilder();

		StringBuffer archivesHTML = new StringBuffer();
		// Reuses the task's temporary comment or creates an unsaved one with a fresh UUID;
		// isCreate is sent to the page so the client knows whether the record still has to be
		// stored.
		TaskCommentTempModel tempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
		boolean isCreate = false;
		if (tempModel == null) {
			isCreate = true;
			tempModel = new TaskCommentTempModel();
			tempModel.setId(UUIDGener.getUUID());
		}

		StringBuilder hiddenValue = new StringBuilder();
		if (isMobile) {
			// On mobile, opinion option 5 wraps the attachment label in the required marker span;
			// any other option leaves both markers empty.
			UserTaskModel usertaskModel = ProcessDefUtil.getUserTaskModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
			String requiredFile1 = (usertaskModel.getOpinionOption() == 5) ? "<span class='requiredMobile'>" : "";
			String requiredFile2 = requiredFile1.length() > 0 ? "</span>" : "";
			macroLibraries.put("requiredFile1", requiredFile1);
			macroLibraries.put("requiredFile2", requiredFile2);
		}

		// Every user-task node of the definition except the current one becomes an option whose
		// value is the node id and whose label is "No.Name", e.g. "3.Approve".
		List<ActivityModel> list = ProcessDefUtil.getActivityModels(processDefId);
		if (list.size() != 0) {
			for (ActivityModel workFlowStepModel : list) {
				if (workFlowStepModel instanceof UserTaskModel) {
					UserTaskModel userTaskModel = (UserTaskModel)workFlowStepModel;
					if (!userTaskModel.getId().equals(userTaskDefId)) {
						jumpToHtml.append("<option"
								+ " value=" + userTaskModel.getId()
								+ ">" + userTaskModel.getNo() + "." + userTaskModel.getNameI18N()
								+ "</option>"
						);
					}
				}
			}
		}
		StringBuffer fileNames = new StringBuffer();
		// Attachments are stored under the temporary comment id with field name
		// "commentFilesUrge"; fileNames receives "@@@@name" per file and is written into the
		// hidden files field unchanged.
		archivesHTML.append(getFormArchivesModifyPage(owner, tempModel.getId(), "commentFilesUrge", fileNames));
	
		hiddenValue.append("<input type=hidden id=processInstId name=processInstId value=" + processInstId + ">");
		hiddenValue.append("<input type=hidden id=processDefId name=processDefId value=" + processDefId + ">");
		// Placeholder value; the client fills toStepId with the chosen node before submitting.
		hiddenValue.append("<input type=hidden id=toStepId name=toStepId value='  '>");
		hiddenValue.append("<input type=hidden id=appId name=appId value='" + appId + "'>");
		hiddenValue.append("<input type=hidden id='files' name=files value='" + fileNames.toString() + "'>");

		hiddenValue.append("<input type=hidden id=taskInstId name=taskInstId value=" + taskInstId + ">");
		hiddenValue.append("<input type='hidden' id='commentId' name='commentId' value='" + tempModel.getId() + "'>");
		hiddenValue.append("<input type='hidden' id='commentInfo' name='commentInfo' value=''>");
		hiddenValue.append("<input type='hidden' id='isCreate' name='isCreate' value='" + isCreate + "'>");

		hiddenValue.append("<input type=hidden name=cmd>");
		hiddenValue.append("<input type=hidden id=sid name=sid value=" + owner.getSessionId() + ">");

		macroLibraries.put("jumpToHtml", jumpToHtml.toString());
		macroLibraries.put("hiddenValue", hiddenValue);
		macroLibraries.put("ArchivesHTML", archivesHTML.toString());
		// Mobile and desktop use separate templates fed by the same macros.
		if (isMobile) {
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.urge.mobile.htm", macroLibraries);
		} else {
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.urge.htm", macroLibraries);
		}
	}

	/**
	 * 生成意见附件列表，并把附件文件名追加到 files
	 * 
	 * @param me
	 * @param boid
	 * @param boidFieldName
	 * @param files
	 * @return
	 */
	private String getFormArchivesModifyPage(UserContext me, String boid, String boidFieldName, StringBuffer files) {
		// 查询意见附件
		FormFileDao dao = new FormFileDao();
		// Each attachment name is appended with a "@@@@" prefix, so two files a.pdf and b.doc give
		// "@@@@a.pdf@@@@b.doc"; callers that need a clean list drop the first four characters.
		List<FormFile> list = dao.queryByBoFieldName(boid, boidFieldName);
		if (list != null && list.size() > 0) {
			for (FormFile formFile : list) {
				files.append("@@@@" + formFile.getFileName());
			}
		}
		// The HTML list is produced by UserTaskHistoryOpinionWeb from the same query result, with
		// -1 passed as its last argument.
		UserTaskHistoryOpinionWeb uthow = new UserTaskHistoryOpinionWeb();

		return uthow.getCommentFilesHtml(me, list, -1);
	}

	public String urgeExecuteJumpStep(UserContext me, ProcessInstance processInst, String stepNo, String toStepId, String processDefId, TaskInstance taskInst, String commentInfo, String urgeContent) {
		// The comment is saved before routing, so it is stored even if the following validation
		// rejects the chosen node.
		FormEngine engine = new FormEngine();
		engine.saveComment(me, processInst.getId(), taskInst.getId(), commentInfo);
		// Routes through the four-argument overload, which checks that toStepId is a user-task
		// node before building the participant page.
		return simulationCompleteTaskPage(me, processInst, taskInst, toStepId);

	}

	public String urgeCancel(UserContext me, String taskInstId, String msg) {
		FormEngine engine = new FormEngine();
		// With no temporary comment or an empty stored message there is nothing to keep, and a
		// plain OK response is returned; otherwise msg is saved through the form engine and its
		// result returned.
		TaskCommentTempModel tempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
		if (tempModel == null || UtilString.isEmpty(tempModel.getMsg())) {
			ResponseObject ro = ResponseObject.newOkResponse();
			return ro.toString();
		}
		return engine.saveComment(me, tempModel.getProcessInstId(), taskInstId, msg);
	}

	/*
	 * simulationCompleteTaskPage ()方法只支持单个人工节点的流转
	 */
	public String simulationCompleteTaskPage(UserContext me, ProcessInstance processInst, TaskInstance taskInst, String nextUserTaskActivityDefId) {
		/* 检查流程实例 */
		if (processInst == null)
			return alertMessageAndCloseWindow(me, "", "", PROCESSINST_NOTFOUND_MSG);

		/* 检查任务 */
		if (taskInst == null || (taskInst instanceof HistoryTaskInstance)) {
			// Null or historical tasks close the window with empty ids; otherwise the target node
			// must exist in the process definition before the five-argument overload runs with
			// branching enabled.
			return alertMessageAndCloseWindow(me, "", "", TASKINST_END_MSG);
		} else {
			UserTaskModel userTaskDef = UserTaskDefUtil.getModel(processInst.getProcessDefId(), nextUserTaskActivityDefId);
			if (userTaskDef == null)
				return alertMessageAndCloseWindow(me, processInst.getId(), taskInst.getId(), USERTASKMODEL_NOTFOUND_MSG);
			return simulationCompleteTaskPage(me, processInst, taskInst, nextUserTaskActivityDefId, true);
		}

	}

	/*
	 * simulationCompleteTaskPage ()方法只支持单个人工节点的流转
	 */
	public String simulationCompleteTaskPage(UserContext me, ProcessInstance processInst, TaskInstance taskInst, String nextUserTaskActivityDefId, boolean isBranch) {

		// The target node is fetched from the definition and cast to UserTaskModel, so the id must
		// name a user-task node.
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		UserTaskModel userTaskDefModel = (UserTaskModel)processDef.findProcessNode(nextUserTaskActivityDefId);
		List<String> historyPerformer = null;
		// History participants are fetched only for nodes with history routing; they may later
		// seed the performer page.
		if (userTaskDefModel.isHistoryRoute()) {
			historyPerformer = ProcessAPIManager.getInstance().getHistoryParticipants(processInst.getId(), processInst.getProcessDefId(), nextUserTaskActivityDefId, true, true);
		}
		try {
			// The performer object configured on the node decides the outcome. Role, department
			// and team claim types create a shared task at once; all other performer types render
			// their own selection page.
			HumanPerformerInterface o = HumanPerformerManager.getHumanPerformerObject(userTaskDefModel);
			if (o instanceof ClaimTypeRole || o instanceof ClaimTypeDepartment || o instanceof ClaimTypeTeam) {
				/* 计算参与者 */
				String performers = TaskAPIManager.getInstance().getParticipantsOfPerformer(me, processInst, taskInst, userTaskDefModel);
				String title = "(" + userTaskDefModel.getName() + ")" + processInst.getTitle();
				int claimType = 0;
				String claimResourceId = "";
				// The computed performer string starts with a three-character prefix: "RP@" gives
				// claim type 2, "DP@" 1 and "TP@" 3, and the rest is the resource id. Example:
				// "DP@dept01" gives claimType 1 and claimResourceId "dept01". Any other prefix
				// leaves claimType 0 and an empty resource id.
				if (performers.indexOf("RP@") == 0) {
					claimType = 2;
					claimResourceId = performers.substring(3);
				} else if (performers.indexOf("DP@") == 0) {
					claimType = 1;
					claimResourceId = performers.substring(3);
				} else if (performers.indexOf("TP@") == 0) {
					claimType = 3;
					claimResourceId = performers.substring(3);
				}
				/* 校验完毕，准备发送任务 */
				String response = completeTaskAndBranch(me, processInst, taskInst, nextUserTaskActivityDefId, 1, claimType, claimResourceId, title, isBranch, null);
				// The JSON reply is wrapped in a script that forwards it to
				// parent.AWSTaskExec.handleAjaxRequestResult, because this page is loaded inside a
				// frame of the execution window.
				StringBuilder result = new StringBuilder();
				result.append("<script>\n");
				result.append("var response = ").append(response).append(";\n");
				result.append("parent.AWSTaskExec.handleAjaxRequestResult(response);\n");
				result.append("</script>\n");
				return result.toString();

			} else {

				// historyPerformer is removed first and then set again: participants stored in the
				// process session win, and history participants are used only when there are none
				// and the node uses history routing.
				JSONObject jo = userTaskDefModel.getRouteTxt();
				jo.remove("historyPerformer");
				List<String> sessionUsers = UserTaskBehavior.getParticipantSessionVar(me, processInst);
				if (sessionUsers != null && !sessionUsers.isEmpty()) {
					jo.put("historyPerformer", sessionUsers);
				} else if (userTaskDefModel.isHistoryRoute() && !UtilString.isEmpty(historyPerformer)) {
					jo.put("historyPerformer", historyPerformer);
				}
				// The process instance object is added to the route JSON so the performer page can
				// evaluate rules against it.
				jo.put("processInst", processInst);
				return o.getPage(me, isBranch, processInst, taskInst, userTaskDefModel, jo);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return alertMessageNotCloseWindow(me, processInst.getId(), taskInst.getId(), ExceptionUtil.getMessage(e));
		}

	}

	private String autoCompleteTaskAndBranch(UserContext me, ProcessInstance processInst, TaskInstance taskInst, boolean isBranch) {
		try {

			String type = "ok";
			// Completes the current task; the returned tracks describe what the engine did and
			// drive the message chosen below.
			List<ProcessExecutionTrack> trackList = TaskAPIManager.getInstance().completeTask(taskInst, me, isBranch);

			// Reloaded after completion so the control state read below reflects a termination
			// caused by this completion.
			processInst = ProcessAPIManager.getInstance().getInstance(processInst.getId());

			if (trackList != null && trackList.size() > 0) {
                String msg = I18nRes.findValue("_bpm.platform", "任务完成");
				boolean isProcessEnd = false;
				boolean isProcessTerminate = false;
				boolean isBranchEnd = false;
				boolean isComplete = false;
				boolean isParallelComplete = false;
				boolean isParallelBranchEnd = false;
				boolean isCreate = false;
				boolean isSubProcessCreate = false;
				// Each track description sets one flag: "[process end]", "[end]" and "[complete]"
				// by exact match, "[pass]", "[create]" and "[deny]" by prefix. A "[create]" track
				// whose element is a call activity also marks a sub-process creation.
				for (ProcessExecutionTrack processExecutionTrack : trackList) {

					if (processExecutionTrack.getDescription().equals("[process end]")) {
						isProcessEnd = true;
					} else if (processExecutionTrack.getDescription().equals("[end]")) {
						isBranchEnd = true;
					} else if (processExecutionTrack.getDescription().equals("[complete]")) {
						isComplete = true;
					} else if (processExecutionTrack.getDescription().startsWith("[pass]")) {
						isParallelComplete = true;
					} else if (processExecutionTrack.getDescription().startsWith("[create]")) {
						isCreate = true;
						if (processExecutionTrack.getCurrentElement() instanceof CallActivityModel) {
							isSubProcessCreate = true;
						}
					} else if (processExecutionTrack.getDescription().startsWith("[deny]")) {
						isParallelBranchEnd = true;
					}
				}
				if ("terminate".equals(processInst.getControlState())) {
					isProcessTerminate = true;
				}
				final String activityId = taskInst.getActivityDefId();
				UserTaskModel userTaskModel = UserTaskDefUtil.getModel(processInst.getProcessDefId(), activityId);

				// The checks run in rising priority and each later match overwrites the message:
				// complete, create, sub-process create, parallel deny, parallel pass, branch end,
				// process end, termination. Example: tracks [complete] and [create] on a call
				// activity give the sub-process message; if the process also ended, the
				// process-end message wins.
				if (isComplete) {
					type = "ok";
					   msg = I18nRes.findValue("_bpm.platform", "任务完成");
				}

				if (isComplete && userTaskModel != null && userTaskModel.getSequential() == 1) {
					type = "ok";
                       msg = I18nRes.findValue("_bpm.platform", "任务完成");
				}

				if (isComplete && isCreate) {
					type = "ok";
					msg = I18nRes.findValue("_bpm.platform", "发送成功");
				}

				if (isComplete && isCreate && isSubProcessCreate) {
					type = "ok";
                    msg = I18nRes.findValue("_bpm.platform", "子流程创建成功");
				}

				if (isComplete && isParallelBranchEnd) {
					type = "ok";
                    msg = I18nRes.findValue("_bpm.platform", "任务完成");
				}

				if (isComplete && isParallelComplete) {
					type = "ok";
                    msg = I18nRes.findValue("_bpm.platform", "发送成功");
				}

				if (isBranchEnd) {
					type = "ok";
                    msg = I18nRes.findValue("_bpm.platform", "分支结束");
				}

				if (isProcessEnd) {
					type = "ok";
                    msg = I18nRes.findValue("_bpm.platform", "流程结束");
				}

				if (isProcessTerminate) {
					type = "ok";
                    msg = I18nRes.findValue("_bpm.platform", "流程终止");
				}

				// Custom completion info is evaluated as an @ script and replaces the chosen
				// message: the process-level attribute applies only when the process ended, the
				// node-level one in every other case, including termination.
				String processTaskCompleteCustomInfo = SDK.getRepositoryAPI().getProcessExtendAttribute(processInst.getProcessDefId(), "TASK_COMPLETE_CUSTOM_INFO");
				String nodeTaskCompleteCustomInfo = SDK.getRepositoryAPI().getActivityExtendAttribute(processInst.getProcessDefId(), taskInst.getActivityDefId(), "TASK_COMPLETE_CUSTOM_INFO");

				if (isProcessEnd) {
					if (UtilString.isNotEmpty(processTaskCompleteCustomInfo)) {
						msg = SDK.getRuleAPI().executeAtScript(processTaskCompleteCustomInfo, this.getContext(), processInst, taskInst, null);
					}
				} else {
					if (UtilString.isNotEmpty(nodeTaskCompleteCustomInfo)) {
						msg = SDK.getRuleAPI().executeAtScript(nodeTaskCompleteCustomInfo, this.getContext(), processInst, taskInst, null);
					}
				}

				/** 顺序办理完成后赋完成权限 start */
				if (userTaskModel != null && userTaskModel.getSequential() == 1 && !userTaskModel.isClaimTask()) {
					String formId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, this.getContext());
					final FormModel formModel = FormCache.getInstance().getModel(formId);
					if (formModel != null) {
						final AWSEditPermission awsep = new AWSEditPermission(this.getContext(), taskInst.getProcessInstId() + "~" + userTaskModel.getId() + "~" + formModel.getId());
						awsep.AWSEditPermissionst(4);
					}
				}
				/** 顺序办理完成后赋完成权限 end */

				ProcessExecutionTrack processExecutionTrack = trackList.get(trackList.size() - 1);
				List<?> objectList = processExecutionTrack.getObjectList();
				String newTaskInstId = taskInst.getId();
				if (objectList != null && objectList.size() > 0 && objectList.get(0) instanceof TaskInstance) {
					TaskInstance o = (TaskInstance)objectList.get(0);
					newTaskInstId = o.getId();
				}

				return alertMessageAndCloseWindow(me, processInst.getId(), newTaskInstId, msg, type);

			}
			// An empty or null track list means the engine did not end the task; the window stays
			// open with that message.
			return alertMessageNotCloseWindow(me, processInst.getId(), taskInst.getId(), I18nRes.findValue("_bpm.platform", "当前任务不能结束"));

		} catch (AWSForbiddenException e) {
			// Forbidden errors use the script form with type "error", closing the window.
			return catchAWSForbiddenException(me, processInst, taskInst, e, false);
		} catch (BPMNError e) {
			// BPMNError is returned as JSON with alert and BPMNError flags, in a window that stays
			// open.
			String newProcessInstId = processInst.getId();
			newProcessInstId = newProcessInstId + "";
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.put("alert", true).put("BPMNError", true).put("exceptionMsg", ExceptionUtil.getMessage(e));
			return alertMessageNotCloseWindow(me, newProcessInstId, taskInst.getId(), ro.toString());
		} catch (Exception e) {
			e.printStackTrace();
			String newProcessInstId = processInst.getId();
			String msg = ExceptionUtil.getMessage(e);
			return alertMessageNotCloseWindow(me, newProcessInstId, taskInst.getId(), msg);
		}
	}

	/**
	 * Builds the free-jump page: a select of every task of the definition except the current node,
	 * each labeled with its kind and localized name.
	 */
	private String jumpNextActivity(UserContext me, ProcessInstance processInst, TaskInstance taskInst) {
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		UserTaskModel userTaskDefModel = (UserTaskModel)processDef.findProcessNode(taskInst.getActivityDefId());
		StringBuilder taskSelect = new StringBuilder("<select name='nextActivityDefId' id='nextActivityDefId' style='width:100%;height:28px;'>");
		List<ActivityModel> tasks = processDef.getTaskList();
		for (ActivityModel activityModel : tasks) {
			if (!activityModel.equals(userTaskDefModel)) {
				// Default label is the element type; user, service and call-activity nodes get
				// localized kind names instead.
				String taskType = "(" + activityModel.getProcessElemenetType() + ")";
				if (activityModel instanceof UserTaskModel)
					taskType = "(" + I18nRes.findValue("_bpm.platform", "人工节点") + ")";
				else if (activityModel instanceof ServiceTaskModel)
					taskType = "(" + I18nRes.findValue("_bpm.platform", "服务节点") + ")";
				else if (activityModel instanceof CallActivityModel)
					taskType = "(" + I18nRes.findValue("_bpm.platform", "子流程节点") + ")";

				// A non-empty comma-separated list restricts the choices to the listed activity
				// ids, e.g. "t2,t5" shows only t2 and t5; an empty list allows every other task.
				String dynamicJumpNums = userTaskDefModel.getDynamicJumpNums();

				if (!dynamicJumpNums.equals("")) {
					UtilString u = new UtilString(dynamicJumpNums);
					List<String> v = u.split(",");
					for (int i = 0; i < v.size(); i++) {
						String activityId = v.get(i);
						if (activityId.equals(activityModel.getId())) {
							taskSelect.append("<option value='" + activityModel.getId() + "'>" + taskType + "--->" + activityModel.getNameI18N() + "</option>");
							break;
						} else {
							continue;
						}
					}
				} else {
					taskSelect.append("<option value='" + activityModel.getId() + "'>" + taskType + "--->" + activityModel.getNameI18N() + "</option>");
				}

			}
		}
		taskSelect.append("</select>");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("taskSelect", taskSelect.toString());
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("processInstId", processInst.getId());
		macroLibraries.put("taskInstId", taskInst.getId());
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.jump.htm", macroLibraries);

	}

	private String branchUserTaskPath(UserContext me, ProcessInstance processInst, TaskInstance taskInst) {
		// Engine-side routing: completion with branching lets the engine choose the next path
		// itself.
		return autoCompleteTaskAndBranch(me, processInst, taskInst, true); // 做分支事件路由
	}

	public String completeTaskAndBranch(UserContext me, String processInstId, String taskInstId, String nextUserTaskDefId, int priority, String participants, String title, boolean isBranch, Map<String, Object> param) {
		// Public entry by ids; claim type is fixed to 0, so the full participant validation always
		// runs on this path.
		return completeTaskAndBranch(me, SDK.getProcessAPI().getInstanceById(processInstId), SDK.getTaskAPI().getInstanceById(taskInstId), nextUserTaskDefId, priority, 0,
				participants, title, isBranch, param);

	}

	private String getInvalidParticipant(UserContext me, ProcessInstance processInst, TaskInstance taskInst, String nextUserTaskDefId, String participants) {

		// Super masters skip participant validation entirely.
		if (me != null && GradeSecurityUtil.isSuperMaster(me.getUID())) {
			return null;
		}

		// Validation runs only when the portal property transactValidateParticipant is true;
		// otherwise null is returned and every participant is accepted.
		boolean validate = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "transactValidateParticipant", false);
		if (validate) {
			// The allowed participants string has HTML tags stripped and is padded with spaces, so
			// each uid can be matched as a whole space-delimited word: "u1" does not match inside
			// "u10".
			String ps = TaskAPIManager.getInstance().getParticipants(me, processInst, taskInst, nextUserTaskDefId);
			if (!UtilString.isEmpty(ps)) {
				List<String> userInfoList = new UtilString(participants).split(" ");
				if (!UtilString.isEmpty(userInfoList)) {
					String regEx_ltgt = "<[^>]+>";
					ps = ps.replaceAll(regEx_ltgt, "");
					ps = " " + ps + " ";
					// Each submitted space-separated entry is stripped of tags and parsed into a
					// uid; the first uid not in the allowed list is returned. Example: allowed "u1
					// u2", submitted "u1 u3" returns "u3". An empty allowed list skips the check.
					for (String usr : userInfoList) {
						usr = usr.replaceAll(regEx_ltgt, "");
						HumanPerformerUserModel humanPerformerUserModel = new HumanPerformerUserModel(usr);
						String uid = humanPerformerUserModel.getUID();
						if (!UtilString.isEmpty(uid) && !ps.contains(" " + uid + " ")) {
							return usr; // 有合法性校验，有人不合法
						}

					}
				}
			}

		}
		return null;

	}

	private String completeTaskAndBranch(UserContext me, ProcessInstance processInst, TaskInstance taskInst, String nextUserTaskDefId, int priority, int claimType, String participants, String title,
			boolean isBranch, Map<String, Object> param) {
		/* 检查任务 */
		if (taskInst == null || (taskInst instanceof HistoryTaskInstance))
			return alertMessageAndCloseWindowAjax(me, "", "", TASKINST_END_MSG);

		/* 检查流程实例 */
		if (processInst == null)
			return alertMessageAndCloseWindowAjax(me, "", taskInst.getId(), PROCESSINST_NOTFOUND_MSG);

		// Claim type 0 means a normal task for named users, so four checks run in order:
		// membership in the allowed list, organization validation for DynamicUsers routes, a
		// non-empty resolved performer list, and the node's transfer restriction.
		if (claimType == 0) {

			// 校验是否选中了有效参与者
			String invalid = getInvalidParticipant(me, processInst, taskInst, nextUserTaskDefId, participants);
			if (!UtilString.isEmpty(invalid)) {
				return alertMessageAndCloseWindowAjax(me, "", taskInst.getId(), TASKINST_INVALID_PARTICIPANT_MSG);
			}
			/**
			 * 校验参与者
			 */
			UserTaskModel model = UserTaskDefUtil.getModel(processInst.getProcessDefId(), nextUserTaskDefId);
			JSONObject routeTxt = model.getRouteTxt();
			// Only for nodes whose routeType is DynamicUsers and participants without "|": the
			// organization API validates the user list, and any non-empty result refuses the send.
			if ("com.evvalio.bpms.commons.performer.impl.user.DynamicUsers".equals(UtilJson.optString(routeTxt, "routeType")) && !participants.contains("|")) {
				String s = SDK.getORGAPI().validateUsers(participants);
				if (UtilString.isNotEmpty(s)) {
					return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), USER_INVALID_HIGHSECURITY_MSG);
				}
			}
			// The process instance is added to the route JSON before resolving users so performer
			// rules can use it; an empty resolved list refuses the send.
			routeTxt.put("processInst", processInst);
			List<?> humanPerformerUserModelList = HumanPerformerHelper.getHumanPerformerUserModelList(me.getUID(), participants, routeTxt);
			if (humanPerformerUserModelList.size() == 0) {
				return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), UserTaskExecuteWeb.USER_INVALID_HIGHSECURITY_MSG);
			}

			UserTaskModel userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), nextUserTaskDefId);
			// The restriction is checked only when its type is non-zero and its text non-empty;
			// participantRestrict returns the offending users, which are HTML-escaped into the
			// refusal message.
			if (userTaskModel.getTransferRestrictionType() != 0 && !userTaskModel.getTransferRestriction().equals("")) {
				String isLimit = ProcessDefUtil.participantRestrict(processInst, me, userTaskModel, participants);
				if (!isLimit.equals("")) {
					return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), I18nRes.findValue("_bpm.platform", "目标用户") + Html.escape(isLimit) + I18nRes.findValue("_bpm.platform", "不属于角色限定范围内") + "，" + I18nRes.findValue("_bpm.platform", "发送被终止"));

				}

			}
		}

		try {
			// When the request's "param" value contains both "from" and "PRM", the other tasks of
			// the current node are cancelled before completion.
			if (DispatcherRequest.getContext() != null && DispatcherRequest.getContext().getExchange() != null) { // 按请求参数取消其他任务
				String param1 = DispatcherRequest.getContext().getExchange().getParameters().get("param");
				if (UtilString.isNotEmpty(param1) && param1.contains("from") && param1.contains("PRM")) {
					UserTaskModel model = UserTaskDefUtil.getModel(processInst.getProcessDefId(), taskInst.getActivityDefId());
					TaskMIDHelper.getInstance().cancelOtherTask(me, processInst, taskInst, model, null);
				}
			}
			{ // 非任务执行人不可发送
				// With the same property on, only the task's target user or the uid "admin" may
				// complete it; anyone else gets the invalid-participant message.
				boolean validate = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "transactValidateParticipant", false);
				if (validate) {
					if (me != null && !me.getUID().equals(taskInst.getTarget()) && !me.getUID().equals("admin")) {
						return alertMessageAndCloseWindowAjax(me, "", taskInst.getId(), "非法的任务执行人");
					}
				}
			}

			// The completion happens before the next task is created, so a later failure to create
			// leaves the current task completed.
			List<ProcessExecutionTrack> trackList = TaskAPIManager.getInstance().completeTask(processInst, taskInst, me, isBranch, true);

			if (trackList != null && !trackList.isEmpty()) {
				if (claimType == 0) {
					{
						boolean isNext = true;
						boolean isACTIVITY_BEFORE_LEAVE_FALSE = false;
						// An "[ACTIVITY_BEFORE_LEAVE-FALSE]" track means the node's before-leave
						// event vetoed the move; the next task is not created and the user is told
						// the event blocked it.
						for (ProcessExecutionTrack processExecutionTrack : trackList) {
							if (processExecutionTrack.getDescription().equals("[ACTIVITY_BEFORE_LEAVE-FALSE]")) {
								isNext = false;
								isACTIVITY_BEFORE_LEAVE_FALSE = true;
								break;
							}
						}
						if (isNext) {
							/* 发送任务 */
							String isUrge = (String)param.get("isUrge");
							TaskBehaviorContext ctx = BehaviorController.getInstance().initTaskContextFromValue(me, processInst, taskInst, null);
							if (TaskInstanceHelper.getInstance().isIgnoreActivityLogs(ctx) && !"true".equals(isUrge)) {
								TaskInstanceHelper.getInstance().ignoreActivityLogs(ctx);
							}
							// Creates the next user task(s) on the target node for the given
							// participants, title and priority; the first new task's id goes back
							// to the client with the node's custom completion message.
							List<TaskInstance> taskList = TaskAPIManager.getInstance().createUserTaskInstance(processInst, taskInst, me, nextUserTaskDefId, participants, title, priority, 1, null,
									param);
							if (taskList != null && taskList.size() > 0) {
								TaskInstance newTaskInstance = taskList.get(0);
								return alertMessageAndCloseWindowAjax(me, processInst.getId(), newTaskInstance.getId(), getCompleteCustomInfo(processInst, taskInst));
							} else {
								return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), I18nRes.findValue("_bpm.platform", "没有成功创建下个节点的任务"));
							}
						} else {
							if (isACTIVITY_BEFORE_LEAVE_FALSE)
								return alertMessageAndCloseWindowAjax(me, processInst.getId(), taskInst.getId(), UserTaskExecuteWeb.ACTIVITY_BEFORE_LEAVE_FALSE_MSG);

							return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), I18nRes.findValue("_bpm.platform", "没有成功创建下个节点的任务"));
						}
					}

				} else {
					// 创建共享任务实例
					TaskInstance claimTask = TaskAPIManager.getInstance().createUserClaimTaskInstance(processInst, taskInst, me, nextUserTaskDefId, claimType, participants, title);
					if (claimTask != null)
						return alertMessageAndCloseWindowAjax(me, processInst.getId(), claimTask.getId(), I18nRes.findValue("_bpm.platform", "共享任务创建成功"));
					else
						return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), I18nRes.findValue("_bpm.platform", "没有成功创建下个节点的共享任务"));
				}

			} else {
				// No tracks means business events refused to end the task; the window stays open.
				return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), I18nRes.findValue("_bpm.platform", "发送失败") + "<br/>" + I18nRes.findValue("_bpm.platform", "原因") + "："
						+ I18nRes.findValue("_bpm.platform", "业务事件不允许结束任务"));
			}

		} catch (AWSForbiddenException e) {
			return catchAWSForbiddenException(me, processInst, taskInst, e, true);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), ExceptionUtil.getMessage(e));
		}
	}

	private String getCompleteCustomInfo(ProcessInstance processInst, TaskInstance taskInst) {
		// Default success text, replaced by the node's TASK_COMPLETE_CUSTOM_INFO attribute
		// evaluated as an @ script when that attribute is non-empty.
		String msg = I18nRes.findValue("_bpm.platform", "发送成功");
		String nodeTaskCompleteCustomInfo = SDK.getRepositoryAPI().getActivityExtendAttribute(processInst.getProcessDefId(), taskInst.getActivityDefId(), "TASK_COMPLETE_CUSTOM_INFO");
		if (UtilString.isNotEmpty(nodeTaskCompleteCustomInfo)) {
			msg = SDK.getRuleAPI().executeAtScript(nodeTaskCompleteCustomInfo, this.getContext(), processInst, taskInst, null);
		}
		return msg;
	}

	private String catchAWSForbiddenException(UserContext me, ProcessInstance processInst, TaskInstance taskInst, AWSForbiddenException e, boolean isAjax) {
		e.printStackTrace(System.err);
		String msg = ExceptionUtil.getMessage(e);
		// Both forms use type "error", though the alert helpers still override it when the message
		// equals one of the known constants.
		String type = "error";
		if (isAjax) {
			return alertMessageAndCloseWindowAjax(me, processInst.getId(), taskInst.getId(), msg, type);
		} else {
			return alertMessageAndCloseWindow(me, processInst.getId(), taskInst.getId(), msg, type);
		}
	}

	public String createAdHocTask(UserContext me, String processInstId, String taskInstId, String participant, String title, String commentInfo, int type) {
		try {

			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
			// Only existence is checked here; a historical task is not rejected at this point.
			if (taskInst == null)
				return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, "任务实例不存在");

		    UserTaskModel userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());

			// The task that dispatched this one, if still active; it only decides whether the
			// comment reads as starting an add-sign or as a further add-sign.
			TaskInstance fromTask = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskInst.getDispatchId());

			// Participants are resolved with the node's route configuration; any valid entry equal
			// to the current user refuses the request.
			final List<HumanPerformerUserModel> userModelList = HumanPerformerHelper.getHumanPerformerUserModelList(me.getUID(), participant, userTaskModel.getRouteJSONObject());

			for (HumanPerformerUserModel humanPerformerUserModel : userModelList) {
				if (humanPerformerUserModel.isValid() && humanPerformerUserModel.getUID().equals(me.getUID())) {
					return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, I18nRes.findValue("_bpm.portal", me.getLanguage(), I18nRes.findValue("_bpm.platform", "任务不能发送给自己")));
				}
			}

			// 校验参与者的有效性
			TaskInstance waitTask = findAdHocWaitTask(processInstId);
			if (waitTask != null) {
				String all = " " + participant.trim() + " ";
				String single = " " + waitTask.getTarget() + " ";
				if (all.indexOf(single) > -1) {
					// 任务不能发送给发起加签的人
					return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, I18nRes.findValue("_bpm.portal", me.getLanguage(), I18nRes.findValue("_bpm.platform", "任务不能发送给发起加签的人") + ":{0}",
							SDK.getORGAPI().getUserNames(waitTask.getTarget())));
				}
			}

			// Under high security, and only for type 2, participants are resolved without route
			// rules. The allowed uids are removed from the submitted list by word boundary;
			// anything left is reported. Example: "u1 u2 u3" with u1 and u3 allowed leaves "  u2
			// " and the request is refused.
			if (HighSecurity.isON() && type == 2) {
				Map<String, Object> routeTxt = new HashMap<String, Object>();
				routeTxt.put("processInst", processInst);
				List<HumanPerformerUserModel> humanPerformerUserModelList = HumanPerformerHelper.getHumanPerformerUserModelList(me.getUID(), participant, routeTxt); // 校验发送人是否能加签
				if (humanPerformerUserModelList.size() == 0) {
					return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), USER_INVALID_HIGHSECURITY_MSG + ":" + participant);
				} else {
					String newParticipant = "";
					String lowerLevelUser = "";
					for (HumanPerformerUserModel model : humanPerformerUserModelList) {
						newParticipant = newParticipant + model.getUID() + " ";
					}
					if (!participant.equals(newParticipant.trim())) {
						// 选择中存在不合法的用户
						lowerLevelUser = participant;
						List<String> newParList = Arrays.asList(newParticipant.split(" "));
						for (String str : newParList) {
							lowerLevelUser = lowerLevelUser.replaceAll("\\b" + str + "\\b", " ");
						}

					}
					if (lowerLevelUser.length() > 0) {
						// 选择中存在不合法的用户
						return alertMessageNotCloseWindowAjax(me, processInst.getId(), taskInst.getId(), USER_INVALID_HIGHSECURITY_MSG + ":" + lowerLevelUser);
					}
				}
			}
			
			
			// Ad-hoc tasks of the given type are created before the comment is written, so the
			// comment is recorded only when creation succeeded.
			List<TaskInstance> newTasks = TaskAPIManager.getInstance().createUserAdHocTaskInstance(processInst, taskInst, me, participant, type, title,false);
			if (newTasks == null || newTasks.size() == 0)
				return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "没有创建任务"));
			// commentInfo is JSON with msg and commentId. The message gets a bold red label for
			// the type, 0, 1, 3 or anything else, and a blank message gets the label without the
			// preceding line breaks.
			JSONObject comment = UtilSerialize.parseObject(commentInfo);

			String msg = comment.getString("msg");
			StringBuffer newMsg = new StringBuffer();
			String actionName = "";
			if (type == 0) {
				actionName = "阅办";
				newMsg.append(msg + (UtilString.isEmpty(msg) ? "" : "<br><br>") + "<b><font color=red><I18N#阅办></font></b>");
			} else if (type == 1) {
				actionName = "会签";
				newMsg.append(msg + (UtilString.isEmpty(msg) ? "" : "<br><br>") + "<b><font color=red><I18N#会签></font></b>");
			} else if (type == 3) {
				actionName = "协同";
				newMsg.append(msg + (UtilString.isEmpty(msg) ? "" : "<br><br>") + "<b><font color=red><I18N#协同></font></b>");
			}else {
				actionName = "加签";
				if(fromTask==null)
				    newMsg.append(msg + (UtilString.isEmpty(msg) ? "" : "<br><br>") + "<b><font color=red><I18N#发起加签></font></b>");
				else
				    newMsg.append(msg + (UtilString.isEmpty(msg) ? "" : "<br><br>") + "<b><font color=red><I18N#加签></font></b>");
			}
			// The comment is committed on the current task under the action name matching the
			// type.
			TaskAPIManager.getInstance().commitComment(taskInst, me, actionName, newMsg.toString(), comment.getString("commentId"), true); 
		

			return alertMessageAndCloseWindowAjax(me, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "发送成功"));

		} catch (AWSException we) {
			we.printStackTrace(System.err);
			return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, ExceptionUtil.getMessage(we));
		} catch (AWSAPIException e) {
			e.printStackTrace(System.err);
			return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, ExceptionUtil.getMessage(e));
		}
	}

	/**
	 * Returns the first active task of the process in state 4, in DAO order, or null when none is
	 * in that state.
	 */
	private TaskInstance findAdHocWaitTask(String processInstId) {
		List<TaskInstance> list = ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksByProcess(processInstId);
		for (TaskInstance tmp : list) {
			if (tmp.getState() == 4) {
				return tmp;
			}
		}
		return null;
	}

	/**
	 * 获取协同任务办理页面
	 * 
	 * @param owner
	 * @param processInstId
	 * @param taskInstId
	 * @param appId
	 * @return
	 */
	public String getAdhocOkTaskPage(UserContext owner, String processInstId, String taskInstId, String appId) {
		// Collaboration reply page: hidden fields, the temporary comment and its attachments under
		// field "commentFiles", plus a flag for the comments library.
		ProcessInstance model = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if (model == null)
			return alertMessageNotCloseWindow(owner, "_bpm.platform", owner.getLanguage(), PROCESSINST_NOTFOUND_MSG);

		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskInstId);
		// Same start-state rule as getUrgePage: no active task in a started process means the task
		// has ended.
		if (taskInst == null && model.isStart()) {
			return alertMessageAndCloseWindow(owner, "_bpm.platform", owner.getLanguage(), TASKINST_END_MSG);
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		TaskCommentTempModel tempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
		boolean isCreate = false;
		if (tempModel == null) {
			isCreate = true;
			tempModel = new TaskCommentTempModel();
			tempModel.setId(UUIDGener.getUUID());
		}

		StringBuilder hiddenValue = new StringBuilder();
		StringBuffer fileNames = new StringBuffer();
		StringBuffer archivesHTML = new StringBuffer();
		archivesHTML.append(getFormArchivesModifyPage(owner, tempModel.getId(), "commentFiles", fileNames));
		hiddenValue.append("<input type=hidden id=processInstId name=processInstId value=" + processInstId + ">");
		hiddenValue.append("<input type=hidden id=appId name=appId value='" + appId + "'>");
		hiddenValue.append("<input type=hidden id='files' name=files value='" + fileNames.toString() + "'>");

		hiddenValue.append("<input type=hidden id=taskInstId name=taskInstId value=" + taskInstId + ">");
		hiddenValue.append("<input type='hidden' id='commentId' name='commentId' value='").append(tempModel.getId()).append("'>");
		hiddenValue.append("<input type='hidden' id='isCreate' name='isCreate' value='" + isCreate + "'>");
		hiddenValue.append("<input type=hidden id=sid name=sid value=" + owner.getSessionId() + ">");
		// The server's filesize.max setting is passed so the page can limit uploads.
		hiddenValue.append("<input type=hidden id='fileSizeMax' name='fileSizeMax' value='" + AWSServerConf.getProperty("filesize.max") + "'>");

		macroLibraries.put("hiddenValue", hiddenValue);
		macroLibraries.put("ArchivesHTML", archivesHTML.toString());

		boolean ifOpenComments = false;
		// The comments library is offered only when that add-on app exists, is active and the node
		// enables it.
		AppContext commentsApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.comments");
		// 判断应用是否存在
		if (commentsApp != null && SDK.getAppAPI().isActive(commentsApp.getId())) {
			UserTaskModel usertask = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
			if (usertask.isCommentsLib()) {
				ifOpenComments = true;
			}
		}
		macroLibraries.put("ifOpenComments", ifOpenComments);

		if (owner.isMobileClient()) {
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.adhoc.ok.mobile.htm", macroLibraries);
		}
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.adhoc.ok.htm", macroLibraries);

	}

	/**
	 * 保存意见并完成协同任务
	 * 
	 * @param target
	 * @param processInstId
	 * @param taskInstId
	 * @param commentInfo
	 * @return
	 */
	public String completeAdHocTask(UserContext target, String processInstId, String taskInstId, String commentInfo) {
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if (processInst == null)
			return alertMessageAndCloseWindowAjax(target, processInstId, taskInstId, PROCESSINST_NOTFOUND_MSG);

		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		if (taskInst == null || (taskInst instanceof HistoryTaskInstance))
			return alertMessageAndCloseWindowAjax(target, processInstId, taskInstId, TASKINST_END_MSG);

		FormEngine engine = new FormEngine();
		// The comment is saved first, then the collaboration task completes without branching;
		// success is reported without inspecting the returned tracks.
		engine.saveComment(target, processInstId, taskInstId, commentInfo);

		TaskAPIManager.getInstance().completeTask(taskInst, target, false);

		return alertMessageAndCloseWindowAjax(target, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "发送成功"));
	}

	/**
	 * 收回发出去的协同任务
	 * 
	 * @param target
	 * @param processInstId
	 * @param taskInstId
	 * @return
	 */
	public String takeBackAdHocTask(UserContext target, String processInstId, String taskInstId) {

		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if (processInst == null)
			return alertMessageAndCloseWindowAjax(target, processInstId, taskInstId, PROCESSINST_NOTFOUND_MSG);

		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		if (taskInst == null || (taskInst instanceof HistoryTaskInstance))
			return alertMessageAndCloseWindowAjax(target, processInstId, taskInstId, TASKINST_END_MSG);
		// Collects every descendant ad-hoc task in state 11, comments and deletes each, then
		// returns the current task to state 1 with a direct SQL update.
		List<TaskInstance> adhocIds = new ArrayList<TaskInstance>();

		// Order is depth-first pre-order, so a child is handled before its own children.
		getSubAdhoc(taskInstId, adhocIds);
		for (TaskInstance tmpTaskInst : adhocIds) {
			TaskAPIManager.getInstance().commitComment(tmpTaskInst, target, I18nRes.findValue("_bpm.platform", "收回沟通任务"), "", true);

			TaskAPIManager.getInstance().deleteTask(tmpTaskInst, target);
		}
		HashMap<String, Object> paraMap = new HashMap<String, Object>();

		// State 1 is written straight into WFC_TASK for this task id, bypassing the task API.
		paraMap = new HashMap<String, Object>();
		paraMap.put("ID", taskInst.getId());
		paraMap.put("TASKSTATE", 1);
		String sql = "UPDATE WFC_TASK set TASKSTATE=:TASKSTATE WHERE ID=:ID";
		DBSql.update(sql, paraMap);
		return alertMessageAndCloseWindowAjax(target, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "操作成功"));
	}

	/**
	 * Recursive descent over PARENTTASKINSTID: each child in state 11 is added, then its children.
	 * Example: A has child B, B has child C, so calling with A yields [B, C].
	 */
	private void getSubAdhoc(String parentTaskInstId, List<TaskInstance> adhocIds) {
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("PARENTTASKINSTID", parentTaskInstId);
		paraMap.put("TASKSTATE", 11);
		String sql = "SELECT * FROM WFC_TASK WHERE PARENTTASKINSTID=:PARENTTASKINSTID AND TASKSTATE=:TASKSTATE";
		List<TaskInstance> list = ProcessRuntimeDaoFactory.createTaskInstance().getActiveTasksBySQLPara(sql, paraMap);
		for (TaskInstance taskInstance : list) {
			adhocIds.add(taskInstance);
			getSubAdhoc(taskInstance.getId(), adhocIds);
		}
	}

	public String getCCTaskPage(UserContext me, String processInstId, String taskInstId, String readToType) {
		// Hidden session field and inputs are built as HTML strings; mobile gets width 30, desktop
		// 60.
		String sid = "<input type=hidden name=sid id=sid value=" + me.getSessionId() + ">\n";
		
		String participant = "<input type='text' id='participant' name='participant'  class ='awsui-input' size='" + (me.isMobileClient() ? 30 : 60) + "' >";

		// The title input is prefilled with the localized CC label in parentheses followed by the
		// HTML-encoded process title.
		String titleText = "<input type='text' name='title'  class ='awsui-input' size='" + (me.isMobileClient() ? 30 : 60) + "' value=\"" + "(" + I18nRes.findValue("_bpm.platform", "传阅") + ")"
				+ Html.encodeForHTML(ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId).getTitle()) + "\">";

		Map<String, Object> macroLibraries = new HashMap<String, Object>(8);
		macroLibraries.put("participant", participant);
		macroLibraries.put("title", titleText);
		macroLibraries.put("taskInstId", taskInstId);
		macroLibraries.put("sid", sid);
		macroLibraries.put("processInstId", processInstId);
		
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		taskInst.getActivityDefId();
		UserTaskModel utm = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
		
		// The node's address-book configuration is stored Base64-encoded; an empty decode falls
		// back to the built-in default JSON.
		String addressConfig = Base64Util.base64Decoder(utm.getAddressConfig());
		if("".equals(addressConfig)) {
			addressConfig = "{'filter':{'readonly':false,'addressSetting':{'rootDetpId':'','layerFrom':'','layerTo':'','isDisplayMap':false,'isDisplayOtherMap':false,'range':'department|role|team','filterClass':''}},'forRange':'adr_cc|adr_del|adr_sign|adr_team'}";
		}
		// The configuration is evaluated as an @ script, so it may contain expressions resolved
		// against this user, process and task.
		addressConfig = SDK.getRuleAPI().executeAtScript(addressConfig, me, processInst, taskInst, null);
        
        JSONObject configJson = JSONObject.parseObject(addressConfig);
        if (configJson.containsKey("filter")) {
            JSONObject filter = configJson.getJSONObject("filter");
            if (filter.containsKey("addressSetting")) {
            	
            	JSONObject addressSetting = filter.getJSONObject("addressSetting");
            	// isDisplayMap is overridden from the portal property addressDisplayMap: any value
            	// other than "false", including none, sets it to true.
            	boolean displayMap = !"false".equals( SDK.getAppAPI().getProperty("_bpm.portal","addressDisplayMap")); 
            	addressSetting.put("isDisplayMap", displayMap);
                filter.put("addressSetting", addressSetting);
                
            }
            
            // The modified filter is written back and the JSON serialized again before
            // re-encoding; without a filter key the script result is encoded unchanged.
            configJson.put("filter", filter);
            addressConfig = configJson.toString();
        }
        
		addressConfig = Base64Util.base64Encoder(addressConfig);
		
		macroLibraries.put("addressConfig", addressConfig);

		// A filter class name is passed only when the high-security level is on; otherwise the
		// template receives an empty string.
		macroLibraries.put("filterClass", HighSecurity.isSecurityLevel() ? "com.evvalio.bpms.commons.model.HighSecurityLevelFilter" : "");

		String APP_MAIL = "com.evvalio.apps.addons.mail"; // 邮件应用
		AppAPI appAPI = SDK.getAppAPI();
		AppContext appCtx = appAPI.getAppContext(APP_MAIL);
		// The mail option is offered as "1" only when the mail add-on exists and is active, else
		// "0".
		if (appCtx != null && SDK.getAppAPI().isActive(appCtx)) {
			macroLibraries.put("mailAppCanUse", "1");
		} else {
			macroLibraries.put("mailAppCanUse", "0");
		}
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.cc.htm", macroLibraries);

	}
	public String getNodeCounterSign(UserContext me, String processInstId, String taskInstId, String readToType) {
		String sid = "<input type=hidden name=sid id=sid value=" + me.getSessionId() + ">\n";
		
		String participant = "<input type='text' id='participant' name='participant'  class ='awsui-input' size='" + (me.isMobileClient() ? 30 : 60) + "' >";

		String titleText = "<input type='text' name='title'  class ='awsui-input' size='" + (me.isMobileClient() ? 30 : 60) + "' value=\"" + "(" + I18nRes.findValue("_bpm.platform", "节点会签") + ")"
				+ Html.encodeForHTML(ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId).getTitle()) + "\">";

		Map<String, Object> macroLibraries = new HashMap<String, Object>(8);
		macroLibraries.put("participant", participant);
		macroLibraries.put("title", titleText);
		macroLibraries.put("taskInstId", taskInstId);
		macroLibraries.put("sid", sid);
		macroLibraries.put("userId", me.getUID());
		macroLibraries.put("processInstId", processInstId);

		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		taskInst.getActivityDefId();
		UserTaskModel utm = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
		// Same decode, default and @ script steps as the CC page, but without the isDisplayMap
		// override.
		String addressConfig = Base64Util.base64Decoder(utm.getAddressConfig());
		if("".equals(addressConfig)) {
			addressConfig = "{'filter':{'readonly':false,'addressSetting':{'rootDetpId':'','layerFrom':'','layerTo':'','isDisplayMap':false,'isDisplayOtherMap':false,'range':'department|role|team','filterClass':''}},'forRange':'adr_cc|adr_del|adr_sign|adr_team'}";
		}
		addressConfig = SDK.getRuleAPI().executeAtScript(addressConfig, me, processInst, taskInst, null);
		addressConfig = Base64Util.base64Encoder(addressConfig);
		macroLibraries.put("addressConfig", addressConfig);

		macroLibraries.put("filterClass", HighSecurity.isSecurityLevel() ? "com.evvalio.bpms.commons.model.HighSecurityLevelFilter" : "");

		String instanceControl=SDK.getAppAPI().getProperty("_bpm.portal", "instanceControl");
		// The portal property instanceControl is parsed as JSON; its add and remove entries become
		// booleans through parseBoolean, so a missing key gives false.
		JSONObject instanceControlJson = JSONObject.parseObject(instanceControl);
		UtilJson.optString(instanceControlJson, "isSupport");
		String add = UtilJson.optString(instanceControlJson, "add");
		String remove = UtilJson.optString(instanceControlJson, "remove");
		macroLibraries.put("addFlag",Boolean.parseBoolean(add));
		macroLibraries.put("removeFlag",Boolean.parseBoolean(remove));
		
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.node.countersign.htm", macroLibraries);

	}

	public String createCCTask(UserContext owner, String processInstId, String taskInstId, String participant, String title, String msg, boolean ccFlag, boolean mailFlag) {
		try {
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			/* 检查任务 */
			TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);

			// Under high security, recipients that are invalid or equal to the sender are dropped,
			// and the leftovers of the submitted list, computed by word-boundary removal of the
			// accepted uids, are reported as refused users.
			if (HighSecurity.isON()) {
				Map<String, Object> routeTxt = new HashMap<String, Object>();
				routeTxt.put("processInst", processInst);
				List<HumanPerformerUserModel> humanPerformerUserModelList = HumanPerformerHelper.getHumanPerformerUserModelList(owner.getUID(), participant, routeTxt); // 校验发送人是否能传阅
				if (humanPerformerUserModelList.size() == 0) {
					return alertMessageNotCloseWindowAjax(owner, processInst.getId(), taskInst.getId(), USER_INVALID_HIGHSECURITY_MSG + ":" + participant);
				} else {
					String newParticipant = "";
					String lowerLevelUser = "";
					for (HumanPerformerUserModel model : humanPerformerUserModelList) {
						if (!model.isValid()) // 判断用户是否有效
							continue;
						if (model.getUID().equals(owner.getUID())) // 判断是否自己传阅自己
							continue;
						newParticipant = newParticipant + model.getUID() + " ";
					}
					if (!participant.equals(newParticipant.trim())) {
						// 选择中存在不合法的用户
						lowerLevelUser = participant;
						List<String> newParList = Arrays.asList(newParticipant.split(" "));
						for (String str : newParList) {
							lowerLevelUser = lowerLevelUser.replaceAll("\\b" + str + "\\b", " ");
						}

					}
					if (lowerLevelUser.length() > 0) {
						// 选择中存在不合法的用户
						return alertMessageNotCloseWindowAjax(owner, processInst.getId(), taskInst.getId(), USER_INVALID_HIGHSECURITY_MSG + ":" + lowerLevelUser);
					}
				}
			}

			/* 发送传阅任务 */
			String flag = "0";
			// flag records the outcome: "0" nothing chosen, "1" CC tasks created, "2" none
			// created, "3" mail sent. Mail success overwrites "2", so a failed CC plus a sent mail
			// still reports success.
			if (ccFlag) {
				List<TaskInstance> ccTasks = TaskAPIManager.getInstance().createUserCCTaskInstance(processInst, taskInst, owner, participant, title,false);
				if (ccTasks != null && ccTasks.size() > 0) {
					TaskInstance ccTask = ccTasks.get(0);
					List<String> users = new ArrayList<String>();
					for (TaskInstance task : ccTasks) {
						users.add(SDK.getORGAPI().getUserNames(task.getTarget()));
					}
					// One comment is written on the first CC task: the comma-joined names of all
					// recipients, followed by the message when one was given.
					String userList = StringUtil.join(users.toArray(), ',');
					TaskAPIManager.getInstance().commitComment(ccTask, owner, I18nRes.findValue("_bpm.platform", "传阅"), userList + ((UtilString.isEmpty(msg)) ? "" : " :" + "<br/>" + msg), true);
					flag = "1";
				} else {
					flag = "2";
				}
			}
			if (mailFlag) {
				ResponseObject result = sendCirculationMail(participant, taskInst, processInst);
				// A mail error returns at once, even if CC tasks were already created.
				if (result.isErr()) {
					return alertMessageNotCloseWindowAjax(owner, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", result.getMsg()));
				}
				flag = "3";
			}
			if (flag.equals("1") || flag.equals("3"))
				return alertMessageAndCloseWindowAjax(owner, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "发送成功"));
			else if (flag.equals("2"))
				return alertMessageNotCloseWindowAjax(owner, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "未创建传阅任务"));
			else
				return alertMessageNotCloseWindowAjax(owner, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "未选择传阅方式"));
		} catch (AWSException e) {
			e.printStackTrace(System.err);
			return alertMessageNotCloseWindowAjax(owner, processInstId, taskInstId, ExceptionUtil.getMessage(e));
		}

	}

	public String formExportPdf(UserContext owner, String processInstId, String taskInstId, int openState, int currentPage, String formId) {
		try {
			ResponseObject result = ResponseObject.newOkResponse();
			// Result stays a bare OK response with no URL when the PDF converter app is not
			// active.
			String processDefId = SDK.getProcessAPI().getInstanceById(processInstId).getProcessDefId();

			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);

			TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(taskInstId);
			String taskTitle = "";
			if (taskInstance != null) {
				taskTitle = taskInstance.getTitle() + ".pdf";
			}
			// 将网页转为pdf,依赖于插件
			if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
				String sourceAppId = "com.evvalio.apps.htmltopdf";
				String aslp = "aslp://com.evvalio.apps.htmltopdf/formURLToPdf";
				DCPluginProfile dcp = DCProfileManager.getDCProfile(processDef.getAppId(), "-snapshot-");
				// The PDF is named after the task instance id in the snapshot file profile and
				// shown under the task title; an existing file is deleted first so the conversion
				// writes a fresh one.
				String padName = taskInstId + ".pdf";
				String encryptFileName = DCUtil.encryptFileName(padName);

				DCContext pdfDc = new DCContext(null, dcp, processDef.getAppId(), processInstId, taskInstId, padName);
				pdfDc.setFileNameShow(taskTitle);
				if (pdfDc.existFile()) {
					pdfDc.delete();
				}
				Map params = new HashMap();
				// url为服务器向pdf转化器发起的请求地址
				String url = SDK.getFormAPI().getFormURL(AWSPortalConf.getUrl(), this.getContext().getSessionId(), processInstId, taskInstId, 8, formId, null, null, false);
				try {
					url += "&extParam=" + URLEncoder.encode("{\"html2pdf\":\"true\"}", StandardCharsets.UTF_8.name());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				params.put("url", url);
				params.put("targetFilePath", pdfDc.getFilePath());

				Map<String, String> pdfOptions = new HashMap<String, String>();
				// 开启javascript
				pdfOptions.put("--enable-javascript", "");
				pdfOptions.put("--disable-smart-shrinking", "");
				// javascript执行较慢或页面资源加载出错时不中断
				pdfOptions.put("--no-stop-slow-scripts", "");
				pdfOptions.put("--load-error-handling", "ignore");
				// 等待js执行完毕再进行渲染
				pdfOptions.put("--javascript-delay", "1000");
				// Page size is A4 for devices reported as "pc" and A6 for all others.
				if (getContext().getDeviceType().equals("pc")) {
					pdfOptions.put("--page-size", "A4");
				} else {
					pdfOptions.put("--page-size", "A6");
				}

				params.put("pdfOptions", pdfOptions);
				ResponseObject ro = SDK.getAppAPI().callASLP(
						SDK.getAppAPI().getAppContext(sourceAppId),
						aslp,
						params
						);

				if (ro.isOk()) {
					// 生成的pdf加密后保存的路径
					String path = pdfDc.getPath();
					String encryptedFilePath = path + encryptFileName;
					String sourceFilePath = path + padName;
					encryptFile(pdfDc,encryptedFilePath, sourceFilePath);
					// With the online-document add-on active the client gets a preview URL; a
					// failed preview call replaces the result with an error, and a null reply
					// leaves the OK result without a URL.
					if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {
						String sourceAppIdForPreview = "com.evvalio.apps.addons.onlinedoc";
						Map<String, Object> aslpParams = new HashMap<String, Object>();
						aslpParams.put("sid", this.getContext().getSessionId());
						aslpParams.put("fileNameOriginal", taskTitle);
						aslpParams.put("sourceDc", pdfDc);
						aslpParams.put("isCopy", "true");
						aslpParams.put("isPrint", "true");
						aslpParams.put("isEncrypt", "true");
						aslpParams.put("isDownload", "false");
						aslpParams.put("isShowDefaultToolbar", "true");
						ResponseObject responseObject = SDK.getAppAPI().callASLP(
								SDK.getAppAPI().getAppContext(sourceAppIdForPreview),
								"aslp://com.evvalio.apps.addons.onlinedoc/filePreview",
								aslpParams
								);
						if (responseObject != null) {
							if (responseObject.isOk()) {
								String downloadUrl = responseObject.get("url").toString();
								result.put("url", downloadUrl);
							} else {
								result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
							}
						}
					} else {
						// Without the preview add-on, the file context is rebuilt with the current
						// user context and its download URL is returned.
						pdfDc = new DCContext(this.getContext(), dcp, processDef.getAppId(), processInstId, taskInstId, padName);
						pdfDc.setFileNameShow(taskTitle);
						result.put("downloadUrl", pdfDc.getDownloadURL());
					}
				} else {
					// A converter error is copied into the result and returned without encrypting
					// anything.
					result.err(ro.getMsg());
					return result.toString();
				}
			}

			return result.toString();
		} catch (AWSException e) {
			e.printStackTrace(System.err);
			return alertMessageNotCloseWindowAjax(owner, processInstId, taskInstId, ExceptionUtil.getMessage(e));
		}

	}

	public static int encryptFile(DCContext context, String path, String realPath) {
		int fileSize = 0;
		// The key is derived from the encrypted file's path, so decryption must use the same path.
		String password = DCUtil.getSecurityKey(path);

		FileOutputStream out = null;
		FileInputStream in = null;
		File inFile = new File(realPath);
		File outFile = new File(path);
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			// available() serves as the file size; an empty source writes no ciphertext, though
			// the output file is still created.
			int len = in.available();
			fileSize = len;
			if (len > 0) {
				AES.encrypt(in, out, password);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} finally {
			try {
				in.close();
				in = null;
				out.close();
				out = null;
			} catch (Exception e) {
			}
			// The plain source file is deleted in finally, whether or not encryption succeeded.
			inFile.delete();
		}

		// Size in whole kilobytes by integer division, e.g. 5000 bytes gives 4.
		return fileSize / 1024;
	}
	public ResponseObject sendCirculationMail(String participant, TaskInstance taskInst, ProcessInstance processInst) {
		ResponseObject result = ResponseObject.newOkResponse();
		// A URL token for the task is created before the mail so the notification can carry it; on
		// an exception the trace is printed and the initial OK response is returned.
		String tokenId = new UrlTokenHelper().createToken(taskInst);
		try {
			result = TempleteMailHelper.getInstance().ccNotification(this.getContext(), processInst, taskInst, participant, tokenId);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		} 
		return result;
	}
	public String getDelegateTaskPage(UserContext me, String processInstId, String taskInstId, String appId) {
		boolean isMobile = me.isMobileClient();

		// The temporary comment is reused or created in memory with a fresh UUID; its message and
		// id prefill the delegation form.
		TaskCommentTempModel model = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		if (model == null) {
			model = new TaskCommentTempModel();
			model.setId(UUIDGener.getUUID());
		}
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		taskInst.getActivityDefId();
		UserTaskModel usertaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String addressConfig = Base64Util.base64Decoder(usertaskModel.getAddressConfig());
		if("".equals(addressConfig)) {
			addressConfig = "{'filter':{'readonly':false,'addressSetting':{'rootDetpId':'','layerFrom':'','layerTo':'','isDisplayMap':false,'isDisplayOtherMap':false,'range':'department|role|team','filterClass':''}},'forRange':'adr_cc|adr_del|adr_sign|adr_team'}";
		}
		// Address configuration goes through the same decode, default, @ script and isDisplayMap
		// steps as the CC page.
		addressConfig = SDK.getRuleAPI().executeAtScript(addressConfig, me, processInst, taskInst, null);
        
        JSONObject configJson = JSONObject.parseObject(addressConfig);
        if (configJson.containsKey("filter")) {
            JSONObject filter = configJson.getJSONObject("filter");
            if (filter.containsKey("addressSetting")) {
            	
            	JSONObject addressSetting = filter.getJSONObject("addressSetting");
            	boolean displayMap = !"false".equals( SDK.getAppAPI().getProperty("_bpm.portal","addressDisplayMap")); 
            	addressSetting.put("isDisplayMap", displayMap);
                filter.put("addressSetting", addressSetting);
                
            }
            
            configJson.put("filter", filter);
            addressConfig = configJson.toString();
        }
        
		addressConfig = Base64Util.base64Encoder(addressConfig);
		
		macroLibraries.put("addressConfig", addressConfig);
		String msg = (model == null ? "" : model.getMsg());

		String sid = "<input type=hidden name=sid id=sid value=" + me.getSessionId() + ">\n";
		

		// Desktop title uses the localized delegate label with the encoded process title in an
		// input; mobile gets plain text with the transfer label and no participant input.
		String titleText = "<input type='text' name='title'  class ='txt' size='76' value='" + "(" + I18nRes.findValue("_bpm.platform", "委托") + ")"
				+ Html.encodeForHTML(ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId).getTitle()) + "'>";
		String option = msg;

		if (isMobile) {
			titleText = "(" + I18nRes.findValue("_bpm.platform", "转办") + ")" + Html.encodeForHTML(ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId).getTitle());
		} else {
			macroLibraries.put("participant",
					"<input type='text' id='participant' name='participant'  class ='awsui-input' size='60' >");
		}

		macroLibraries.put("option", option);
		macroLibraries.put("title", titleText);
		macroLibraries.put("sid", sid);
		macroLibraries.put("processInstId", processInstId);
		macroLibraries.put("taskInstId", taskInstId);
		macroLibraries.put("commentId", (model == null ? "" : model.getId()));
		macroLibraries.put("appId", appId);
		StringBuffer fileNames = new StringBuffer();
		macroLibraries.put("attachments", getFormArchivesModifyPage(me, (model == null ? "" : model.getId()), "commentFiles", fileNames));
		// The leading "@@@@" of the attachment names is cut off; four characters or fewer means no
		// attachment and an empty string.
		if (fileNames.length() > 4) {
			macroLibraries.put("files", fileNames.substring(4));
		} else {
			macroLibraries.put("files", "");
		}


		if (isMobile) {
			String opinionFileDisplay = "";
			// Mobile opinion options: 0, 1 and 2 hide the attachment area, 5 marks attachments
			// required, and 1 or 5 marks the message required.
			if (usertaskModel.getOpinionOption() == 2) {
				opinionFileDisplay = "none";
			}
			if (usertaskModel.getOpinionOption() == 1
					|| usertaskModel.getOpinionOption() == 0) {
				opinionFileDisplay = "none";
			}
			String requiredFile1 = (usertaskModel.getOpinionOption() == 5) ? "<span class='requiredMobile'>" : "";
			String requiredFile2 = requiredFile1.length() > 0 ? "</span>" : "";
			String requiredMsg1 = ((usertaskModel.getOpinionOption() == 1)
					|| (usertaskModel.getOpinionOption() == 5)) ? "<span class='requiredMobile'>" : "";
			String requiredMsg2 = requiredMsg1.length() > 0 ? "</span>" : "";

			macroLibraries.put("isShowOpFileByMobile", opinionFileDisplay);
			macroLibraries.put("requiredFile1", requiredFile1);
			macroLibraries.put("requiredFile2", requiredFile2);
			macroLibraries.put("requiredMsg1", requiredMsg1);
			macroLibraries.put("requiredMsg2", requiredMsg2);
			macroLibraries.put("isMobile", true);

			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.delegate.mobile.htm", macroLibraries);
		}

		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.delegate.htm", macroLibraries);
	}

	public String createDelegateTask(UserContext me, String processInstId, String taskInstId, String participant, String opinion,String commentId) {
		try {

			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			/* 获取发送用户id */
			String userId = SDK.getORGAPI().getUserId(participant);
			if (processInst == null)
				return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, PROCESSINST_NOTFOUND_MSG);
			if (me.getUID().equals(userId)) {
				return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, "不能转办给自己");
			}

			/* 检查任务 */
			TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);

			// Delegation passes the opinion and the temporary comment id so the stored comment is
			// attached to the delegation.
			TaskAPIManager.getInstance().delegateTask(taskInst, me, participant, opinion,commentId);

			return alertMessageAndCloseWindowAjax(me, processInstId, taskInstId, I18nRes.findValue("_bpm.platform", "发送成功"));
		} catch (AWSException we) {
			we.printStackTrace(System.err);
			return alertMessageNotCloseWindowAjax(me, processInstId, taskInstId, ExceptionUtil.getMessage(we));
		}
	}


	private String alertMessageNotCloseWindowAjax(UserContext me, String processInstId, String taskInstId, String msg) {
		// I18N tags inside the message are replaced in the user's language, and the JSON warn
		// response carries both ids for the client.
		msg = ReplaceKey.replaceI18NTag("_bpm.platform", me.getLanguage(), msg);
		ResponseObject ro = ResponseObject.newWarnResponse(msg);
		ro.put("processInstId", processInstId).put("taskInstId", taskInstId);
		return ro.toString();
	}

	private String alertMessageAndCloseWindowAjax(UserContext me, String processInstId, String taskInstId, String msg) {
		// Default type "ok", which the five-argument form may still change.
		return alertMessageAndCloseWindowAjax(me, processInstId, taskInstId, msg, "ok");

	}

	private String alertMessageAndCloseWindowAjax(UserContext me, String processInstId, String taskInstId, String msg, String type) {
		// The message's identity overrides the caller's type: the process-not-found constant
		// forces "info", the four task and participant constants force "warning". Example: a
		// forbidden error whose text equals TASKINST_END_MSG is sent as "warning", not "error".
		if (msg.equals(PROCESSINST_NOTFOUND_MSG))
			type = "info";
		if (msg.equals(TASKINST_END_MSG) || msg.equals(USERTASKMODEL_NOTFOUND_MSG) || msg.equals(USER_INVALID_MSG) || msg.equals(ACTIVITY_BEFORE_LEAVE_FALSE_MSG)) { // 这些提示使用 warning 类型
			type = "warning";
		}
		// The text is translated with the portal resource only after the type has been decided,
		// because the comparisons use the untranslated constants.
		msg = I18nRes.findValue("_bpm.portal", me.getLanguage(), msg);
		ResponseObject ro = ResponseObject.newOkResponse(msg);
		
		ro.put("processInstId", processInstId).put("taskInstId", taskInstId).put("type", type);
		return ro.toString();
	}

	private String alertMessageNotCloseWindow(UserContext me, String processInstId, String taskInstId, String msg) {
		// A message that parses as a JSON object is handed to the client as an object literal, any
		// other text as a string argument.
		boolean isRO = false;
		try {
			JSON.parseObject(msg);
			isRO = true;
		} catch (Exception e) {
		}

		msg = I18nRes.findValue("_bpm.portal", me.getLanguage(), msg);

		StringBuilder sb = new StringBuilder();
		// Loads the client script defining alertMessageNotCloseWindow before calling it.
		sb.append("<script type=\"text/javascript\" src=\"../apps/_bpm.portal/js/client.bpm.task.exec.end.js\"></script>");
		sb.append("<script>");
		sb.append(Html.toCallJS("alertMessageNotCloseWindow",
				new Object[] { processInstId, taskInstId, isRO ? Html.toJSObj(msg) : msg }));
		sb.append("</script>");
		return sb.toString();
	}

	private String alertMessageAndCloseWindow(UserContext me, String processInstId, String taskInstId, String msg) {
		String type = "ok";

		// Same type rule as the Ajax variant, decided before the five-argument form translates the
		// message.
		if (msg.equals(PROCESSINST_NOTFOUND_MSG))
			type = "info";
		if (msg.equals(TASKINST_END_MSG) || msg.equals(USERTASKMODEL_NOTFOUND_MSG) || msg.equals(USER_INVALID_MSG) || msg.equals(ACTIVITY_BEFORE_LEAVE_FALSE_MSG)) { // 这些提示使用 warning 类型
			type = "warning";
		}

		return alertMessageAndCloseWindow(me, processInstId, taskInstId, msg, type);
	}

	private String alertMessageAndCloseWindow(UserContext me, String processInstId, String taskInstId, String msg, String type) {
		msg = I18nRes.findValue("_bpm.portal", me.getLanguage(), msg);

		StringBuilder sb = new StringBuilder();
		sb.append("<script type=\"text/javascript\" src=\"../apps/_bpm.portal/js/client.bpm.task.exec.end.js\"></script>");
		sb.append("<script>");
		sb.append("alertMessageAndCloseWindow(");
		sb.append("'").append(processInstId).append("',");
		sb.append("'").append(taskInstId).append("',");
		// Backslashes are doubled before single quotes are escaped, so the backslashes added for
		// quotes are not doubled again: it's a\b becomes it\'s a\\b inside the single-quoted
		// JavaScript argument.
		sb.append("'").append(msg.replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement("\\\\")).replaceAll("'", Matcher.quoteReplacement("\\'"))).append("',"); // 转义msg中的反斜杠和单引号
		sb.append("'").append(type).append("'");
		sb.append(");");
		sb.append("</script>");
		return sb.toString();
	}
	

	public String getCreateAdHocTaskPage(UserContext me, String appId, String processInstId, String taskInstId, int activeType) {
		// Builds the ad-hoc task page; the temporary comment supplies the draft message, its id
		// and its attachments.
		TaskCommentTempModel model = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);

		boolean isCreate = false;
		if (model == null) {
			isCreate = true;
			model = new TaskCommentTempModel();
			model.setId(UUIDGener.getUUID());
		}

		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskInstId);

		// Only an active task may start an ad-hoc task; otherwise the window closes with the
		// task-ended message.
		if (taskInst == null)
			return alertMessageAndCloseWindow(me, processInstId, taskInstId, TASKINST_END_MSG);
		StringBuilder addParticipantsType = new StringBuilder();
		boolean isMobile = me.isMobileClient();
		String titleType = "";
		String requestType = "read";

		Map<String, Object> macroLibraries = new HashMap<String, Object>(8);
		UserTaskModel usertaskModel = null;
		if (taskInst != null) {
		 usertaskModel = ProcessDefUtil.getUserTaskModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());

			if (usertaskModel != null) {
				// The node's dynamic behavior type is a space-separated list of codes 0 to 3 for
				// read, countersign, add-sign and collaboration.
				String dynamicBehaviorType = usertaskModel.getDynamicBehaviorType().trim();
				if (dynamicBehaviorType != null) {
					if (isMobile) {
						// On mobile, a single code gives a fixed label and a hidden input holding
						// the code; several codes give a segmented control built by
						// appendMobileActionType.
						if (dynamicBehaviorType.length() == 1) {
							addParticipantsType.append("\t\t\t<div border=\"0\" class=\"awsui-toolbar\" style=\"padding-left:22px;padding-top:10px;font-family: -webkit-body;background:transparent;height: 42px;font-size: 15px;\">");
							int m = 0;
							if (dynamicBehaviorType.indexOf("0") == 0) {
								titleType = I18nRes.findValue("_bpm.platform", "阅办");
								m = 0;
							} else if (dynamicBehaviorType.indexOf("1") == 0) {
								titleType = I18nRes.findValue("_bpm.platform", "会签");
								m = 1;
							} else if (dynamicBehaviorType.length() == 0 || dynamicBehaviorType.indexOf("2") == 0) {
								titleType = I18nRes.findValue("_bpm.platform", "加签");
								m = 2;
							} else if (dynamicBehaviorType.indexOf("3") == 0) {
								titleType = I18nRes.findValue("_bpm.platform", "协同");
								m = 3;
							}
							
							addParticipantsType.append("<I18N#"+titleType+"><input type='hidden' class='mui-control-item mui-active' value='"+m+"'/>");
							
							
							addParticipantsType.append("\t\t\t</div>");
						} else {

							addParticipantsType.append("\t\t   <div id=\"slider\" class=\"mui-slider\" style=\"font-family: -webkit-body;background:transparent;height: 42px;font-size: 15px;\">");
							addParticipantsType.append("                    <div id=\"sliderSegmentedControl\" class=\"mui-slider-indicator mui-segmented-control mui-segmented-control-inverted\">");
							int m = 0;
							m = appendMobileActionType(addParticipantsType, dynamicBehaviorType, "0", "<I18N#" + I18nRes.findValue("_bpm.platform", "阅办") + ">", m, activeType);
							m = appendMobileActionType(addParticipantsType, dynamicBehaviorType, "1", "<I18N#" + I18nRes.findValue("_bpm.platform", "会签") + ">", m, activeType);
							m = appendMobileActionType(addParticipantsType, dynamicBehaviorType, "2", "<I18N#" + I18nRes.findValue("_bpm.platform", "加签") + ">", m, activeType);
							m = appendMobileActionType(addParticipantsType, dynamicBehaviorType, "3", "<I18N#" + I18nRes.findValue("_bpm.platform", "协同") + ">", m, activeType);

							

							addParticipantsType.append("                    </div>");
							addParticipantsType.append("                <div id=\"sliderProgressBar\" class=\"mui-slider-progress-bar mui-col-xs-4\"></div>");
							addParticipantsType.append("            </div>");
						}
						
						// 当前用户所在部门信息
						DepartmentCache.getCache();
						// Mobile pages need the user's first department; the grandparent
						// department id is passed, replaced by the company id when the grandparent
						// is top-level "0", and "0" itself when the department has no parent.
						DepartmentModel deptModel = DepartmentCache.getListByUser(me.getUID()).get(0);
						macroLibraries.put("deptId", deptModel.getId());
						String pParentDeptId = "";
						if(!"0".equals(deptModel.getParentDepartmentId())) {
							DepartmentModel parentModel = DepartmentCache.getModel(deptModel.getParentDepartmentId());
							pParentDeptId = parentModel.getParentDepartmentId();
							if("0".equals(pParentDeptId)) {
								pParentDeptId = deptModel.getCompanyId();
							}
						}else{
							pParentDeptId = "0";
						}
						macroLibraries.put("pParentDeptId", pParentDeptId);
						DepartmentCache.getCache();
						// Sibling departments under the same parent are joined with "|", e.g. d1
						// and d2 give "d1|d2".
						List<DepartmentModel> dlist = DepartmentCache.getSubDepartments(deptModel.getParentDepartmentId());
						String deptIds = "";
						int i = 0;
						for(int j = dlist.size(); i < j; i++) {
							deptIds += (i == 0?"":"|") + dlist.get(i).getId();
						}
						macroLibraries.put("deptIds", deptIds);
						macroLibraries.put("layer", deptModel.getLayer());
						macroLibraries.put("uid", me.getUID());

					} else {

						// Desktop shows four radio cells, each visible only when its code is
						// listed; the add-sign cell is also visible when the list is empty. A
						// radio is checked when the list starts with its code or activeType equals
						// it.
						addParticipantsType.append("<td width=\"14%\" align=\"left\" valign=\"middle\" nowrap style=\"display:"
								+ (isCheckedCheckbox(dynamicBehaviorType, "0") ? "" : "none") + "\" "
								+ '>');
						addParticipantsType.append("<input type=\"radio\" value=\"0\" class='awsui-radio'  name=\"activeType\" id='rdo1' "
								+ ((dynamicBehaviorType.indexOf("0") == 0 || activeType == 0) ? "checked" : "") + " >");
						addParticipantsType.append("<label class='awsui-radio-label' for='rdo1'><I18N#" + I18nRes.findValue("_bpm.platform", "阅办") + "></label></td>");
						addParticipantsType.append("<td width=\"13%\" align=\"left\" valign=\"middle\" nowrap style=\"display:"
								+ (isCheckedCheckbox(dynamicBehaviorType, "1") ? "" : "none") + "\" "
								+ '>');
						addParticipantsType.append("<input type=\"radio\" value=\"1\" class='awsui-radio' name=\"activeType\" id='rdo2' "
								+ ((dynamicBehaviorType.indexOf("1") == 0 || activeType == 1) ? "checked" : "") + " >");
						addParticipantsType.append("<label class='awsui-radio-label' for='rdo2'><I18N#" + I18nRes.findValue("_bpm.platform", "会签") + "></label></td>");
						addParticipantsType.append("<td width=\"13%\" align=\"left\" valign=\"middle\" nowrap style=\"display:"
								+ ((dynamicBehaviorType.length() != 0) && !isCheckedCheckbox(dynamicBehaviorType, "2") ? "none" : "") + "\">");
						addParticipantsType.append("<input type=\"radio\" value=\"2\" name=\"activeType\" class='awsui-radio' id='rdo3' "
								+ ((dynamicBehaviorType.length() == 0 || dynamicBehaviorType.indexOf("2") == 0 || activeType == 2) ? "checked" : "") + " >");
						addParticipantsType.append(" <label class='awsui-radio-label' for='rdo3'><I18N#" + I18nRes.findValue("_bpm.platform", "加签") + "></label></td>");
						addParticipantsType.append("<td width=\"13%\" align=\"left\" valign=\"middle\" nowrap style=\"display:"
								+ (isCheckedCheckbox(dynamicBehaviorType, "3") ? "" : "none") + "\" "
								+ '>');
						addParticipantsType.append("<input type=\"radio\" value=\"3\" class='awsui-radio' name=\"activeType\" id='rdo4' "
								+ ((dynamicBehaviorType.indexOf("3") == 0 || activeType == 3) ? "checked" : "") + " >");
						addParticipantsType.append("<label class='awsui-radio-label' for='rdo4'><I18N#" + I18nRes.findValue("_bpm.platform", "协同") + "></label></td>");

						// Title label and requestType follow the first listed code: "1 3" gives
						// the countersign title and requestType "Dept"; an empty list gives
						// add-sign with an empty requestType.
						if (dynamicBehaviorType.indexOf("0") == 0) {
							titleType = "(" + I18nRes.findValue("_bpm.platform", "阅办") + ")";
							requestType = "read";
						} else if (dynamicBehaviorType.indexOf("1") == 0) {
							titleType = "(" + I18nRes.findValue("_bpm.platform", "会签") + ")";
							requestType = "Dept";
						} else if (dynamicBehaviorType.length() == 0 || dynamicBehaviorType.indexOf("2") == 0) {
							titleType = "(" + I18nRes.findValue("_bpm.platform", "加签") + ")";
							requestType = "";
						} else if (dynamicBehaviorType.indexOf("3") == 0) {
							titleType = "(" + I18nRes.findValue("_bpm.platform", "协同") + ")";
							requestType = "";
						}
						
					}
				}
			}

		} 
		
		String sid = "<input type=hidden name=\"sid\" id=\"sid\" value=" + me.getSessionId() + ">\n";
		sid += "<input type='hidden' id='filesizeMax' name='filesizeMax' value='" + AWSServerConf.getProperty("filesize.max") + "'>";

		// Draft message of the temporary comment prefills the text area.
		String textarea = model.getMsg();
		macroLibraries.put("textarea", textarea);

		macroLibraries.put("titleType", titleType);
		macroLibraries.put("addParticipantsType", addParticipantsType.toString());
		macroLibraries.put("title", ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId).getTitle());
		macroLibraries.put("sid", sid);
		macroLibraries.put("appId", appId);
		macroLibraries.put("processInstId", processInstId);
		macroLibraries.put("taskInstId", taskInstId);
		macroLibraries.put("commentId", model.getId());
		macroLibraries.put("isCreate", isCreate);
		macroLibraries.put("requestType", requestType);
		macroLibraries.put("isMobile", isMobile);
		StringBuffer fileNames = new StringBuffer();
		
		if (isMobile) {
			String opinionFileDisplay = "";
			if (usertaskModel.getOpinionOption() == 2) {
				opinionFileDisplay = "none";
			}
			if (usertaskModel.getOpinionOption() == 1
					|| usertaskModel.getOpinionOption() == 0) {
				opinionFileDisplay = "none";
			}
			String requiredFile1 = (usertaskModel.getOpinionOption() == 5) ? "<span class='requiredMobile'>" : "";
			String requiredFile2 = requiredFile1.length() > 0 ? "</span>" : "";
			String requiredMsg1 = ((usertaskModel.getOpinionOption() == 1)
					|| (usertaskModel.getOpinionOption() == 5)) ? "<span class='requiredMobile'>" : "";
			String requiredMsg2 = requiredMsg1.length() > 0 ? "</span>" : "";

			macroLibraries.put("isShowOpFileByMobile", opinionFileDisplay);
			macroLibraries.put("requiredFile1", requiredFile1);
			macroLibraries.put("requiredFile2", requiredFile2);
			macroLibraries.put("requiredMsg1", requiredMsg1);
			macroLibraries.put("requiredMsg2", requiredMsg2);
		}

		// Attachment names come back with "@@@@" separators and the first separator is cut off, as
		// in the delegation page.
		macroLibraries.put("attachments", getFormArchivesModifyPage(me, model.getId(), "commentFiles", fileNames));
		if (fileNames.length() > 4) {
			macroLibraries.put("files", fileNames.substring(4));
		} else {
			macroLibraries.put("files", "");
		}
		
		UserTaskModel utm = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
		// Address configuration uses the same decode, default, @ script and isDisplayMap steps as
		// the other participant pages.
		String addressConfig = Base64Util.base64Decoder(utm.getAddressConfig());
		if("".equals(addressConfig)) {
			addressConfig = "{'filter':{'readonly':false,'addressSetting':{'rootDetpId':'','layerFrom':'','layerTo':'','isDisplayMap':false,'isDisplayOtherMap':false,'range':'department|role|team','filterClass':''}},'forRange':'adr_cc|adr_del|adr_sign|adr_team'}";
		}
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		addressConfig = SDK.getRuleAPI().executeAtScript(addressConfig, me, processInst, taskInst, null);
		
        JSONObject configJson = JSONObject.parseObject(addressConfig);
        if (configJson.containsKey("filter")) {
            JSONObject filter = configJson.getJSONObject("filter");
            if (filter.containsKey("addressSetting")) {
            	
            	JSONObject addressSetting = filter.getJSONObject("addressSetting");
            	boolean displayMap = !"false".equals( SDK.getAppAPI().getProperty("_bpm.portal","addressDisplayMap")); 
            	addressSetting.put("isDisplayMap", displayMap);
                filter.put("addressSetting", addressSetting);
                
            }
            
            configJson.put("filter", filter);
            addressConfig = configJson.toString();
        }
        
		addressConfig = Base64Util.base64Encoder(addressConfig);
		
		macroLibraries.put("addressConfig", addressConfig);
		
		macroLibraries.put("filterClass", HighSecurity.isSecurityLevel() ? "com.evvalio.bpms.commons.model.HighSecurityLevelFilter" : "");

		macroLibraries.put("fileSizeMax", AWSServerConf.getProperty("filesize.max"));
		// The requested action type is passed through so the page can restore the selection.
		macroLibraries.put("activeType",activeType);
		if (!isMobile) {
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.adhoc.htm", macroLibraries);
		} else {
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.adhoc.mobile.htm", macroLibraries);
		}

	}

	private int appendMobileActionType(StringBuilder addParticipantsType, String types, String value, String label, int i, int activeType) {

		// Unlisted codes add nothing and keep the counter. A listed code is active when it is the
		// first shown and activeType is 0, or when its position among shown codes equals
		// activeType. Example: codes "0 2", activeType 1: "0" is shown inactive, then "2" at
		// position 1 is active.
		if (isCheckedCheckbox(types, value)) {
			String activeClass = "";
			if (i  == 0 && activeType == 0) {
				activeClass = " mui-active";
			}else if (i != 0 && i == activeType) {
				activeClass = " mui-active";
			}
			addParticipantsType.append("<div class='mui-adhoc-div'><a class=\"mui-control-item" + activeClass + "\" href=\"#\" value=\"" + value + "\">");
			addParticipantsType.append(label);
			addParticipantsType.append("</a>");
			
			addParticipantsType.append("</div>");
			i++;
			
		}
		return i;
	}

	/**
	 * Exact whole-token match on a space-split list: "0 12" contains "0" but not "1". A blank list
	 * always gives false.
	 */
	private boolean isCheckedCheckbox(String types, String value) {
		String split = " ";
		if (types.trim().length() == 0)
			return false;

		String[] v = types.trim().split(split);
		if (v.length > 0) {
			for (int i = 0; i < v.length; i++) {
				if (v[i].equals(value))
					return true;
			}
			return false;
		}
		return false;
	}

	public String removeFile(UserContext me, String uuId, String appId, String groupValue, String fileValue, String fileName, String repositoryName) {

		ResponseObject object = ResponseObject.newOkResponse();
		FormFileDao dao = new FormFileDao();
		DCContext dcContext = null;
		// The database record is deleted only when an id is given, but the stored file is deleted
		// in every case and success is always reported.
		if (uuId != null && !"".equals(uuId)) {
			dao.delete(uuId);
		}
		dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-comment-file-"), appId, uuId, fileValue, fileName);
		dcContext.delete();
		object.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
		return object.toString();
	}

	/**
	 * 取消时删除暂存意见的附件
	 * 
	 * @param me
	 * @param taskInstId
	 * @return
	 */
	public String cancelCCTask(UserContext me, String taskInstId) {
		ResponseObject object = ResponseObject.newOkResponse();

		// Without a temporary comment there are no urge attachments, so OK is returned at once.
		TaskCommentTempModel model = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
		if (model == null) {
			return object.toString();
		}
		FormFileDao dao = new FormFileDao();

		// Only attachments stored under "commentFilesUrge" for this comment are removed; each file
		// is looked up in the "commentFiles" group under its encrypted name and deleted when it
		// exists.
		List<FormFile> list = dao.queryByBoFieldName(model.getId(), "commentFilesUrge");
		if (list != null && list.size() > 0) {
			DCContext dcContext = null;
			for (FormFile formFile : list) {
				String uuId = formFile.getId();
				String appId = formFile.getAppId();
				String fileName = formFile.getFileName();
				if (uuId != null && !"".equals(uuId)) {
					dao.delete(uuId);
					dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-comment-file-"), appId, uuId, "commentFiles", fileName);
					String path = dcContext.getPath() + DCUtil.encryptFileName(fileName);
					File file = new File(path);
					if (file.exists())
						file.delete();
				}

			}

		}

		return object.toString();
	}

	/**
	 * 接收任务
	 * 
	 * @param taskInstId
	 * @return
	 */
	public String changeToSelfDispose(String taskInstId) {
		TaskInstance taskInstanceModel = TaskAPIManager.getInstance().getInstance(taskInstId);
		// A task already moved to history was received by someone else; the reply is still OK,
		// with a history flag the client can test.
		if (taskInstanceModel instanceof HistoryTaskInstance) {
			ResponseObject ro = ResponseObject.newOkResponse();
			ro.put("history", true);
			// 这个任务已被他人抢先接收
			ro.msg(I18nRes.findValue("_bpm.platform", "这个任务已被他人抢先接收"));
			return ro.toString();
		}
		try {
			// receiveTask returns false when deleting the other candidates' tasks failed; the
			// reply then asks the client to close.
			final boolean isDeleted = TaskAPIManager.getInstance().receiveTask(taskInstanceModel, this.getContext());
			if(!isDeleted) {
				ResponseObject ro = ResponseObject.newErrResponse();
				ro.err(I18nRes.findValue("_bpm.platform", "删除其他任务时发生错误"));
				ro.put("close",true);
				return ro.toString();
			}
		} catch (AWSException e) {
			e.printStackTrace(System.err);
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.put("close",true);
			ro.err(FAIL + "\n" + ExceptionUtil.getMessage(e));
			return ro.toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.ok(DONE);
		return ro.toString();
	}

	/**
	 * 认领或退回共享任务
	 */
	public String claimTask(String taskInstId, boolean isClaimTask) {
		// Two locks: the monitor on this instance and a cluster-wide lock keyed by the task id.
		// When the cluster lock is taken elsewhere an exception is thrown rather than a response
		// returned.
		synchronized (this) {
			final String key = taskInstId ;
			boolean lock = GloabLock.tryLock(key);
			if(!lock) throw new AWSException( I18nRes.findValue("_bpm.platform", "认领正在处理") + "，" +I18nRes.findValue("_bpm.platform", "请稍候"));
			ResponseObject ro;
			try {
				// Claiming assigns the shared task to the current user; the false case returns it
				// to the shared pool.
				if(isClaimTask) {
					TaskAPIManager.getInstance().claimTask(taskInstId, getContext().getUID());
				}else {
					TaskAPIManager.getInstance().unclaimTask(taskInstId);
				}
				ro = ResponseObject.newOkResponse();
				ro.ok(DONE);
			}catch(AWSException e) {
	        	ro = ResponseObject.newErrResponse(FAIL + "\n" + ExceptionUtil.getMessage(e));
	        	ro.put("close",true);
	        }finally {
				// Released in finally so a failed claim does not keep the task locked.
				GloabLock.unlock(key);
			}
			return ro.toString();
		}
	}

	/**
	 * 删除临时流程实例
	 * 
	 * @param processInstId
	 * @param taskInstId
	 * @param extend
	 * @return
	 */
	public String removeTempInstance(String processInstId, String taskInstId, String extend) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
			// 实例id以参数方式传入查询
			String parentProcessInstId = DBSql.getString("select PARENTPROCESSINSTID from WFC_PROCESS where ID=?", "PARENTPROCESSINSTID", new Object[] { processInstId });

			if (!UtilString.isEmpty(parentProcessInstId)) {
				ro = ResponseObject.newErrResponse();
				ro.err(I18nRes.findValue("_bpm.platform", "该任务是子流程任务不允许删除"));
				return ro.toString();
			}
			ProcessInstance processInstance = ProcessAPIManager.getInstance().getInstance(processInstId);

			if (processInstance == null) {
				ro = ResponseObject.newErrResponse();
				ro.err(I18nRes.findValue("_bpm.platform", "流程实例不存在"));
				return ro.toString();
			}
			
			// ext6 is set to "DELETE_PORTAL" only when extend is "false", otherwise cleared, on
			// the object then handed to delete or terminate.
			if ("false".equals(extend)) {
				((ProcessInstanceModel)processInstance).setExt6("DELETE_PORTAL");
			} else {
				((ProcessInstanceModel)processInstance).setExt6("");
			}

			// The whole instance is deleted only when the task's parent id equals the constant
			// compared here and its title lacks both marker texts; otherwise a void comment is
			// committed and the process is terminated.
			if (taskInst != null && taskInst.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000") && !taskInst.getTitle().contains("(撤销重办)")
					&& !taskInst.getTitle().contains("(重新激活)")) {
				ProcessAPIManager.getInstance().delete(processInstance, this.getContext());
			} else {
				TaskAPIManager.getInstance().commitComment(taskInst, this.getContext(), I18nRes.findValue("_bpm.platform", "作废"),
						SDK.getORGAPI().getUserNames(this.getContext().getUID()) + I18nRes.findValue("_bpm.platform", "作废了流程"), true);
				ProcessAPIManager.getInstance().terminate(processInstance, this.getContext(), null);
			}
			ro = ResponseObject.newOkResponse();
			ro.ok(DONE);

		} catch (Exception e) {
			ro = ResponseObject.newErrResponse();
			ro.err(ExceptionUtil.getMessage(e));
			return ro.toString();
		}
		return ro.toString();
	}

	
	/**
	 * 选择单据模板
	 * @param me
	 * @param formType
	 * @param processInstId
	 * @param userTaskModelVersionId
	 * @param userTaskProcessActivityId
	 * @param consoleType
	 * @param condition
	 * @param pageIndex
	 * @return
	 */
	public String formCopySelectPage(UserContext me, String formType, String  processInstId, String userTaskModelVersionId, String userTaskProcessActivityId,
			String consoleType, String condition, int pageIndex) {
		
		// pageIndex 0 means first load: page 1 is queried without a condition. The full template
		// is returned only for a first load without a condition; every other call gets JSON for
		// client paging.
		Map<String, Object> macroLibraries= new HashMap<>();
		JSONObject json = new JSONObject();
		if (pageIndex == 0) {
			json = getFormCopySelectPage(me, processInstId, userTaskModelVersionId, userTaskProcessActivityId, consoleType, null, 1);
		} else {
			json = getFormCopySelectPage(me, processInstId, userTaskModelVersionId, userTaskProcessActivityId, consoleType, condition, pageIndex);
		}
		
		String total = UtilJson.optString(json, "total");
		String html = UtilJson.optString(json, "html");
		
		if (pageIndex == 0 && UtilString.isEmpty(condition)) {
			
			macroLibraries.put("total", total);
			macroLibraries.put("selectTmp", html);
			macroLibraries.put("sid", me.getSessionId());
			macroLibraries.put("userTaskModelVersionId", userTaskModelVersionId);
			macroLibraries.put("userTaskProcessActivityId", userTaskProcessActivityId);
			macroLibraries.put("processInstDefId", processInstId);
			macroLibraries.put("consoleType", consoleType);
			macroLibraries.put("fixCopyTmp", formType);
			macroLibraries.put("mobile", me.isMobileClient());
			
			return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.form.copy.select.htm", macroLibraries);
		} else {
			ResponseObject ok = ResponseObject.newOkResponse();
			ok.put("total", total);
			ok.put("selectTmp", html);
			ok.put("sid", me.getSessionId());
			ok.put("userTaskModelVersionId", userTaskModelVersionId);
			ok.put("userTaskProcessActivityId", userTaskProcessActivityId);
			ok.put("processInstDefId", processInstId);
			ok.put("consoleType", consoleType);
			ok.put("fixCopyTmp", formType);
			ok.put("mobile", me.isMobileClient());
			
			return ok.toString();
		}
		
	}

	
	private JSONObject getFormCopySelectPage(UserContext me,String processInstId,  String userTaskModelVersionId, String userTaskProcessActivityId, String consoleType, String condition, int pageIndex){
		JSONObject json = new JSONObject();
		// Page size is 15 for the console and 20 for the client view.
		int pageSize = 15;
		int count = 0;
		
		StringBuilder formTmpHtml = new StringBuilder();
		
		Map<String,Object> singleMap = new HashMap<String,Object>();
		
		// Up to 100 newest history tasks of the node in the given definition version; the client
		// view also restricts them to the current user.
		HistoryTaskQueryAPI historyTaskQueryAPI = SDK.getHistoryTaskQueryAPI().processDefVerId(userTaskModelVersionId).activityDefId(userTaskProcessActivityId);
		List<HistoryTaskInstance> historyTaskInstances = new ArrayList<>();
		if("client".equals(consoleType)) {
			historyTaskInstances = historyTaskQueryAPI.target(me.getUID()).orderByBeginTime().desc().listPage(0, 100);
		}else {
			historyTaskInstances= historyTaskQueryAPI.orderByBeginTime().desc().listPage(0, 100);
		}
		
		if(historyTaskInstances.size()>0) {
			
			// Distinct process instance ids in newest-first order; they fix the order of the
			// listed entries.
			List<String> sortHistoryTaskInstanceProcessInstId = new ArrayList<String>();
			for(HistoryTaskInstance taskInstance: historyTaskInstances) {
				String signProcessInstId = taskInstance.getProcessInstId();
				if(!sortHistoryTaskInstanceProcessInstId.contains(signProcessInstId)) {
					sortHistoryTaskInstanceProcessInstId.add(signProcessInstId);
				}
			}
			
			if("client".equals(consoleType)) {
				pageSize = 20;
				ProcessInstance processInst = SDK.getProcessAPI().getInstanceById(processInstId);
				
				if (processInst == null) {
					json.put("total", count);
					formTmpHtml.append("<span class=\"description\" style=\"display: \">流程实例不存在</span>");
					json.put("html", formTmpHtml.toString());
					return json;
				}
				
				// The node model of the current process supplies the form sets; the first form set
				// with a usable copy configuration decides the list and returns.
				UserTaskModel userTaskDefModel = UserTaskDefUtil.getModel(processInst.getProcessDefId(), userTaskProcessActivityId);
				//获取节点定义复制设置
				List<FormSetModel> formSetModels = userTaskDefModel.getFormSets();
				if (formSetModels.size() > 0) {
					for (int i=0; i<formSetModels.size();i++) {
						
						
						String copyConfig = formSetModels.get(i).getCopyConfig();
						if(copyConfig==null || "".equals(copyConfig)) {
							continue;
						}
						if(!UtilJson.mayBeJSON(copyConfig)) {
							continue;
						}
						JSONObject config = JSON.parseObject(copyConfig);
						
						String copyFormType = config.getString("copyFormType");
						if(copyFormType==null || copyFormType.equals("")) {
							continue;
						}
						
						// The fixed-template mode lists configured entries of the form
						// "id;bindId;title;time"; entries with a different number of parts leave
						// all four values empty.
						if(copyFormType.equals("fixCopyTmp")) {
							String fixForm = config.getString("fixForm");
							JSONObject fixFormJson = JSONObject.parseObject(fixForm);
							
							for(String key: fixFormJson.keySet()) {
								
								
								String[] fixArr = fixFormJson.get(key).toString().split(";");
								String id = "";
								String bindId = "";
								String taskTitle = "";
								String select_time = "";
								if(fixArr.length == 4) {
									id = fixArr[0];
									bindId = fixArr[1];
									taskTitle = fixArr[2];
									select_time = fixArr[3];
								}
								
								boolean isOK = false;
								if (UtilString.isEmpty(condition)) {
									isOK = true;
								} else {
									if (taskTitle.contains(condition)){
										isOK = true;
									}
								}
								
								if (isOK) {
									count++;
									// An entry counts when its title contains the condition, or
									// always without a condition; it is shown only when its count
									// falls in the page. Example: page size 20, pageIndex 2 shows
									// matches 21 to 40, while total still counts all matches.
									if (pageSize*(pageIndex - 1) < count && count <= pageSize*pageIndex) {
										
										if (me.isMobileClient()) {
											formTmpHtml.append("<div class='mui-input-row mui-open-ui mui-radio'>");
											formTmpHtml.append("<label > "+taskTitle+"</label>");
											formTmpHtml.append("<input class='mobile_selected' style='top:10px;' name='client_fixcopytmp' taskTitle='"+taskTitle+"' id='"+bindId+"' value='"+bindId+"' bindId= '"+bindId+"' type='radio' />");
											formTmpHtml.append("</div>");
										}else {
											formTmpHtml.append("<div id='select_tem' style='color:#666;'>");
											formTmpHtml.append("<div class='select_item_left_client' id='select_tem_left'>");
											formTmpHtml.append("<input name='client_fixcopytmp' taskTitle='"+taskTitle+"' class='awsui-radio tmpSelectDef' id='"+id+"' value='"+bindId+"' bindId= '"+bindId+"' type='radio' >");
											formTmpHtml.append("<label style='overflow: hidden; text-overflow:ellipsis' class='awsui-radio-label' for='"+id+"'>");
											formTmpHtml.append(taskTitle + "</lable></div>");
											formTmpHtml.append("<div id='select_tem_right' style='float:right;width:25%;padding-top:12px'>"+select_time+"</div>");
											formTmpHtml.append("</div>");
										}
									}
								}
							}
							
							json.put("total", count);
							json.put("html", formTmpHtml.toString());
							return json;
							
						}
						
						
						// The map keeps the last put per process; since history is newest first,
						// each process shows the title and end time of its oldest listed task.
						if(historyTaskInstances.size()>0) {
							for(HistoryTaskInstance historyTaskInstance:historyTaskInstances) {
								String singleProcessInstId = historyTaskInstance.getProcessInstId();
								String singleProcessTitle = historyTaskInstance.getTitle();
								Timestamp endTime = historyTaskInstance.getEndTime();
								String singleTime = UtilDate.datetimeFormat(endTime);
								singleMap.put(singleProcessInstId, singleProcessTitle+"|"+ singleTime);
							}
							
							for(String sortProcessInstId: sortHistoryTaskInstanceProcessInstId) {
								
								boolean isOK = false;
								
								String bindId = sortProcessInstId;
								if(singleMap.get(sortProcessInstId)==null) {
									continue;
								}
								// Stored value is "title|time", split back at the first "|".
								String[] titleAndTime = singleMap.get(sortProcessInstId).toString().split("\\|");
								String taskTitle = titleAndTime[0];
								String time = titleAndTime[1];
								
								if (UtilString.isEmpty(condition)) {
									isOK = true;
								} else {
									if (taskTitle.contains(condition)){
										isOK = true;
									}
								}
								
								if (isOK) {
									count++;
									if (pageSize*(pageIndex - 1) < count && count <= pageSize*pageIndex) {
										
										if (me.isMobileClient()) {
											formTmpHtml.append("<div class='mui-input-row mui-open-ui mui-radio'>");
											formTmpHtml.append("<label > "+taskTitle+"</label>");
											formTmpHtml.append("<input class='mobile_selected' style='top:10px;' name='client_fixcopytmp' taskTitle='"+taskTitle+"' formCopyTmp='"+singleMap.get(sortProcessInstId)+"' id='"+bindId+"' value='"+bindId+"' bindId= '"+bindId+"' type='radio' />");
											formTmpHtml.append("</div>");
										}else {
											formTmpHtml.append("<div id='select_tem' style='color:#666;'>");
											formTmpHtml.append("<div class='select_item_left_client' id='select_tem_left'>");
											formTmpHtml.append("<input name='client_fixcopytmp' taskTitle='"+taskTitle+"' formCopyTmp='"+singleMap.get(sortProcessInstId)+"' class='awsui-radio tmpSelectDef' id='"+bindId+"' value='"+bindId+"' bindId= '"+bindId+"' type='radio' >");
											
											formTmpHtml.append("<label style='overflow: hidden; text-overflow:ellipsis' class='awsui-radio-label' for='"+bindId+"'>");
											formTmpHtml.append(taskTitle + "</lable></div>");
											formTmpHtml.append("<div id='select_tem_right' style='float:right;width:25%;padding-top:12px'>"+time+"</div>");
											formTmpHtml.append("</div>");
											
										}
									}
								}
							}
						}
						
						json.put("total", count);
						json.put("html", formTmpHtml.toString());
						return json;
					}	
				}
				
			}else if("console".equals(consoleType)) {
				
				// Console mode builds the same title map without a form-set check and renders
				// checkboxes, so several instances can be chosen.
				for(HistoryTaskInstance historyTaskInstance:historyTaskInstances) {
					
					if(historyTaskInstance == null) {
						continue;
					}
					
					String consoleProcessInstId = historyTaskInstance.getProcessInstId();
					String consoleProcessTitle = historyTaskInstance.getTitle();
					Timestamp endTime = historyTaskInstance.getEndTime();
					String consoleTime = UtilDate.datetimeFormat(endTime);
					singleMap.put(consoleProcessInstId, consoleProcessTitle+"|"+consoleTime);
				}

				for(String sortProcessInstId: sortHistoryTaskInstanceProcessInstId) {
					
					boolean isOK = false;
					
					String bindId = sortProcessInstId;
					
					if(singleMap.get(sortProcessInstId)==null) {
						continue;
					}
					String[] titleAndTime = singleMap.get(sortProcessInstId).toString().split("\\|");
					String taskTitle = titleAndTime[0];
					String time = titleAndTime[1];
					
					if (UtilString.isEmpty(condition)) {
						isOK = true;
					} else {
						if (taskTitle.contains(condition)){
							isOK = true;
						}
					}
					
					if (isOK) {
						count++;
						if (pageSize*(pageIndex - 1) < count && count <= pageSize*pageIndex) {
							
							formTmpHtml.append("<div id='select_tem' style='width:100%;color:#666;'>");
							formTmpHtml.append("<div class='select_item_left_console' id='select_tem_left'>");
							formTmpHtml.append("<input select_time='"+time+"' name='"+taskTitle+"' taskTitle='"+taskTitle+"' formCopyTmp='"+taskTitle+"' class='awsui-checkbox tmpSelectDef' id='"+sortProcessInstId+"' value='"+sortProcessInstId+"' bindId= '"+bindId+"' type='checkbox' >");
							
							formTmpHtml.append("<label class='awsui-checkbox-label' for='"+sortProcessInstId+"'>"+taskTitle+"</lable></div>");
							formTmpHtml.append("<div class='select_item_right_console' id='select_tem_right'>"+time+"</div>");
							formTmpHtml.append("</div>");
						}
					}
				}
			}
			
		}
		// Reached when no history exists or no form set returned earlier; total is then 0 and the
		// HTML empty.
		json.put("total", count);
		json.put("html", formTmpHtml.toString());
		return json;
		
	}
	
	
	public String completeFormCopy(UserContext me, String processInstId, String  taskInstId, String processDefId, String userTaskDefId, String formDefId, String temporaryProcessInstId) {
		
	    // Serialized on this instance; copies the BO data of a temporary instance into the target
	    // process, minus fields excluded by the node's copy configuration.
	    synchronized(this) {
	        	    	
	    	ResponseObject ok = ResponseObject.newOkResponse();
	    	
	    	ProcessInstance processInstance = ProcessAPIManager.getInstance().getInstance(processInstId);
	    	UserTaskModel userTaskModel = UserTaskDefUtil.getModel(processInstance.getProcessDefId(), userTaskDefId);
	    	List<FormModel> formModels = ProcessDefUtil.getUserTaskFormModels(processDefId, userTaskDefId);
	    	List<FormSetModel> formSets = userTaskModel.getFormSets();
		
	    	List<BOModel> hasIgnoreBO = new ArrayList<>();
	    	List<BOModel> onIgnoreBO = new ArrayList<>();
	    	List<BOModel> allBO = new ArrayList<>();
	    	
	    	// Every BO bound by a form item of the node's forms is collected, so a BO appears once
	    	// per form item.
	    	for(FormModel formModel: formModels) {
	    		List<FormItemModel> formItemModels = formModel.getFormItems();
	    		for(FormItemModel formItemModel: formItemModels) {
	    			String boId = formItemModel.getBoModelId();
	    			BOModel model = BOCache.getInstance().getModel(boId);
	    			
	    			allBO.add(model);
	    			
	    		}
	    	}
	    	
		
	    	String ignoreField = "";
	    	
	    	Map<String,String> boidMap = new HashMap<String,String>();
	    	
	    	for( FormSetModel formSet: formSets) {
	    		
	    		String copyConfig = formSet.getCopyConfig();
	    		if(copyConfig==null || "".equals(copyConfig)) {
					continue;
				}
				if(!UtilJson.mayBeJSON(copyConfig)) {
					continue;
				}
				
	    		JSONObject config = JSON.parseObject(copyConfig);
	    		
	    		String selectFileds = config.getString("selectField");
	    		if(selectFileds==null || "".equals(selectFileds)) {
					continue;
				}
	    		
	    		String selectFiled = config.getString("selectField");
	    		
	    		if(!UtilJson.mayBeJSON(selectFiled)) {
	    			continue;
	    		}
	    		
	    		JSONObject selectFiledJson = JSONObject.parseObject(selectFiled);
	    		
	    		for(String key:selectFiledJson.keySet()) {
	    			
	    			// Each selectField entry is "…;…;boDefId;fieldName". Excluded fields are
	    			// stored as ";BOName+Field;" tokens, e.g. BO "BO_A" with field "AMOUNT" adds
	    			// ";BO_AAMOUNT;".
	    			String[] selectFiledArr = selectFiledJson.get(key).toString().split(";");
	    			if(selectFiledArr.length == 4) {
	    				String oldFieldName = selectFiledArr[3];
	    				String boDefId = selectFiledArr[2]; //BOid
	    				
	    				BOModel model = BOCache.getInstance().getModel(boDefId);
	    				String boModelName = model.getName();
	    				boidMap.put(boDefId, boDefId);
	    				ignoreField = ignoreField + ";" +  boModelName + oldFieldName + ";";
	    				
	    			}
	    		}
	    		
	    	}

	    	for(String boId: boidMap.keySet()) {
	    		BOModel model = BOCache.getInstance().getModel(boId);
	    		hasIgnoreBO.add(model);
	    	}
	    	
	    	String name = "";
	    	for(BOModel needCopyModel: hasIgnoreBO) {
	    		String needCopyModelName = needCopyModel.getName();
	    		name = name + ";" + needCopyModelName + ";";
	    	}
	    	
	    	// BOs without any excluded field are copied in full; membership is tested by name
	    	// against the ";name;" list.
	    	for(BOModel allBoModel: allBO) {
	    		String allBoModelName = allBoModel.getName();
	    		if(name.contains(";"+allBoModelName+";")) {
	    			continue;
	    		}else {
	    			onIgnoreBO.add(allBoModel);
	    		}
	    		
	    	}
	    	
	    	Iterator<BOModel> hasIgnore_BO = hasIgnoreBO.iterator();
	    	List<BOModel> removeModel = new ArrayList<>();
	    	while(hasIgnore_BO.hasNext()){
	    	    BOModel boModel = hasIgnore_BO.next();
	    	    String boName = boModel.getName();
	    	    List<BOItemModel> boItemModels = BOCache.getInstance().getBOItemList(boModel);
	    	    int ignoreFieldNum = 0;
	    	    for(BOItemModel boItemModel: boItemModels) {
	    	    	String newBoItemModelFile = boItemModel.getName();
	    	    	if(ignoreField.contains(";"+boName+newBoItemModelFile+";")) {
	    	    		ignoreFieldNum++;
	    	    	}
	    	    }
	    	    
	    	    // A BO whose every field is excluded is dropped from both lists, so its target
	    	    // data is neither removed nor copied.
	    	    if(boItemModels.size() == ignoreFieldNum) {
	    	    	removeModel.add(boModel);
	    	    }
	    	    
	    	}
	    	
	    	hasIgnoreBO.removeAll(removeModel);
	    	
	    	
	    	Connection connection = null;
	    	try {
		    	connection = DBSql.open();
		    	
		    	for(BOModel boModel: onIgnoreBO) {
		    		
		    		String boName = boModel.getName();
		    		// Rows are read from the temporary instance in creation order; existing target
		    		// rows are removed before the copy runs, so the target ends up with only the
		    		// copied rows.
		    		BOQueryAPI query = SDK.getBOAPI().query(boName, true).bindId(temporaryProcessInstId).orderByCreated().asc();
			    	BOCopyAPI copyAPI = query.copyTo(boName, processInstId);
			    	SDK.getBOAPI().removeByBindId(boName, processInstId, connection);
			    	copyAPI.exec();
			    	
			    	
		    	}
		    	
		    	for(BOModel boModel: hasIgnoreBO){
		    		
		    		String boName = boModel.getName();
		    		BOQueryAPI query = SDK.getBOAPI().query(boName, true).bindId(temporaryProcessInstId).orderByCreated().asc();
		    		BOCopyAPI copyAPI = query.copyTo(boName, processInstId);
		    		
		    		List<BOItemModel> boItemModels = BOCache.getInstance().getBOItemList(boModel);
		    		for(BOItemModel boItemModel: boItemModels) {
		    			String newBoItemModelFile = boItemModel.getName();
		    	    	if(ignoreField.contains(";"+boName+newBoItemModelFile+";")) {
		    	    		// Excluded fields are removed from the copy mapping, so only the
		    	    		// remaining fields are copied.
		    	    		copyAPI.removeMapping(newBoItemModelFile);
		    	    	}
		    	    }
		    		
		    		SDK.getBOAPI().removeByBindId(boName, processInstId, connection);
			    	copyAPI.exec();
			    	
		    	}
		
	    	}finally {
	    		// The connection opened above serves only the removeByBindId calls and is closed
	    		// in finally; the response is OK whenever no exception escapes.
	    		DBSql.close(connection);
	    	}
	    	
	    	return ok.toString();
	    }
	}
	
}
