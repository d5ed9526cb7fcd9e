/*
 * Sends e-mail notifications for process tasks: reminders, task arrival, circulation (cc), timeout
 * and task completion. Every method fetches an e-mail template through the notification API and
 * reads its "copyto", "email_title" and "email_content" fields. It expands each field with the
 * rule API's executeAtScript against the process and task, then sends each mail with
 * sendEMailAsync. Recipients come from the user cache or the org API and are skipped when missing,
 * closed or without an e-mail address. Callers get the shared instance from getInstance().
 */
package com.evvalio.bpms.commons.mail;

import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.MonitoringModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempleteMailHelper {
	
	/**
	 * Created lazily on the first call to getInstance() and then reused.
	 */
	private static TempleteMailHelper templeteMailHelper = null;
	private TempleteMailHelper(){
		
	}
	public static TempleteMailHelper getInstance(){
		if( templeteMailHelper == null ){
			templeteMailHelper = new TempleteMailHelper();
		}
		return templeteMailHelper;
	}
	
	/**
	 * Marks the process instance as reminded, increments the remind count of its open tasks, then
	 * mails the assignee of each active user task when the process definition names a mail
	 * template.
	 */
	public void taskRemind(UserContext user, ProcessInstance processInst) {
		if (processInst == null) {
			throw new AWSIllegalArgumentException("processInst", "NULL");
		}
		ProcessDefinition processDef = SDK.getRepositoryAPI().getProcessDefinition(processInst.getProcessDefId());
		if (processDef == null) {
			throw new AWSObjectNotFindException("流程定义(" + processInst.getProcessDefId() + ")未找到");
		}
		if (processInst.isEnd()) { // 流程已经结束，不再提醒
			return;
		}
		// The flag and counter are updated before the template is checked, so they change even
		// when no mail is sent.
		ProcessRuntimeDaoFactory
				.createProcessInstance().setRemind(processInst.getId());

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("PROCESSINSTID", processInst.getId());
		// Only tasks in state 1 for this process instance get their REMINDTIMES incremented.
		DBSql.update("UPDATE WFC_TASK SET REMINDTIMES=REMINDTIMES+1 WHERE PROCESSINSTID=:PROCESSINSTID AND TASKSTATE=1",param);

		// 查询邮件模板
		String mailTemplateId = processDef.getMailNotifyTemplate();
		String mailTemplateJS = null;
		// A null or blank template id leaves mailTemplateJS null, which skips all sending below.
		if (mailTemplateId != null && !mailTemplateId.trim().equals("")) {
			ResponseObject responseObject = SDK.getNotificationAPI()
					.getEmailTemplate(mailTemplateId);
			if (responseObject != null) {
				if (responseObject.isOk()) {
					mailTemplateJS = responseObject.toDataString();
				} else if (responseObject.isWarn()) {

				}
			}
		}

		// 发送邮件提醒
		if (!UtilString.isEmpty(mailTemplateJS)) {
			JSONObject mailTemplateJO = JSONObject.parseObject(mailTemplateJS);
			List<TaskInstance> taskList = ProcessRuntimeDaoFactory
					.createTaskInstance().getActiveUserTasksByProcess(processInst.getId());
			// 获取任务待办人的相关信息
			for (TaskInstance taskInst : taskList) {
				// Only tasks whose control state is "active" and whose state is 1 lead to a mail.
				if (taskInst.getControlState().equals("active")
						&& taskInst.getState() == 1) {
					UserModel u = UserCache.getModel(taskInst.getTarget());
					if (u != null && !u.isClosed()
							&& !UtilString.isEmpty(u.getEmail())) {
						String to = u.getEmail();
						String cc = mailTemplateJO.getString("copyto");
						String title = mailTemplateJO.getString("email_title");
						String content = mailTemplateJO
								.getString("email_content");
						// Expressions are evaluated separately for each task, so every mail
						// resolves them against its own task instance.
						cc = SDK.getRuleAPI().executeAtScript(cc, user,
								processInst, taskInst, null);
						title = SDK.getRuleAPI().executeAtScript(title, user,
								processInst, taskInst, null);
						content = SDK.getRuleAPI().executeAtScript(content,
								user, processInst, taskInst, null);
						SDK.getNotificationAPI().sendEMailAsync("", to, cc,
								title, content);
					}
				}
			}
		}
		return;
	}
	
	/**
	 * 对任务下达邮件进行通知
	 * 
	 * @param user
	 * @param processInst
	 * @param taskInst
	 * @param userTaskModel
	 * @param tokenId
	 */
	public void taskReceivedNotification(UserContext user, ProcessInstance processInst, TaskInstance taskInst,
			UserTaskModel userTaskModel, String tokenId) {
		if (processInst == null) {
			throw new AWSIllegalArgumentException("processInst", "NULL");
		}
		if (taskInst == null) {
			throw new AWSIllegalArgumentException("taskInst", "NULL");
		}
		if (userTaskModel == null) {
			throw new AWSIllegalArgumentException("userTaskModel", "NULL");
		}
		// Delegates are fetched first because the early return below depends on whether any exist.
		List<String> delegateTaskUser = FormEngineHelper.getInstance().getDelegateTaskUser(
				user, taskInst);
		// 任务办理人是自己且没有委托人时，不发送邮件
		if (taskInst.getTarget().equals(user.getUID()) && delegateTaskUser.size() == 0) {
			return;
		}
		// Only notify types 2 and 3 send mail; any other value leaves the method without sending.
		int emailNotifyType = userTaskModel.getEmailNotifyType();
		if (emailNotifyType == 2 || emailNotifyType == 3) {
			String emailNotifyTemplateId = userTaskModel.getEmailNotifyTemplate();
			if (!UtilString.isEmpty(emailNotifyTemplateId)) {
				ResponseObject responseObject = SDK
						.getNotificationAPI().getEmailTemplate(emailNotifyTemplateId);
				if (responseObject != null) {
					if (responseObject.isOk()) {
						JSONObject mailTemplateJO = JSONObject.parseObject(responseObject.toDataString());
						List<UserModel> allUsers = new ArrayList<UserModel>();
						// The original assignee is mailed only when it is not the current user;
						// delegates are always added.
						if (!taskInst.getTarget().equals(user.getUID())) { // 添加原待办人
							UserModel um = UserCache.getModel(taskInst.getTarget());
							allUsers.add(um);
						}
						// 添加委托人
						for (String s : delegateTaskUser) {
							// UserCache may return null for an unknown id; such entries are
							// dropped by the check below.
							allUsers.add(UserCache.getModel(s));
						}
						
						for (UserModel userModel : allUsers) {
							if (userModel != null && !userModel.isClosed() && !UtilString.isEmpty(userModel.getEmail())) {
								String to = userModel.getEmail();
								String cc = mailTemplateJO.getString("copyto");
								String title = mailTemplateJO.getString("email_title");
								String content = mailTemplateJO.getString("email_content");
								cc = SDK.getRuleAPI().executeAtScript(cc, user, processInst, taskInst, null);
								title = SDK.getRuleAPI().executeAtScript(title, user, processInst, taskInst, null);
								content = SDK.getRuleAPI().executeAtScript(content, user, processInst, taskInst, null);
								String host = SDK.getConfAPI().getPortalUrl(); // 取portalUrl地址
								// The link opens the task through the portal using the given
								// tokenId.
								String taskUrl = host + "/r/w?cmd=CLIENT_BPM_WORKLIST_TASK_PORTAL_ENV&tokenId=" + tokenId;
								// %TASK_LINK% is the placeholder in the template content that is
								// replaced with the task URL.
								content = content.replaceAll("%TASK_LINK%", taskUrl);
								SDK.getNotificationAPI().sendEMailAsync("", to, cc, title, content);
							}
						}
					}
				}
			}
		}
	
	}
	
	/**
	 * 对传阅任务进行邮件通知：传阅人（participant，空格分隔的账户）各收一封邮件，邮件中的
	 * %TASK_LINK% 换为打开该任务的链接。当前节点配置了邮件模板时用模板，否则以流程标题和
	 * 任务链接组成邮件。
	 *
	 * @return 没有可发送的收件人时返回错误，错误信息为多语资源的键
	 */
	public ResponseObject ccNotification(UserContext user, ProcessInstance processInst, TaskInstance taskInst, String participant, String tokenId) {
		if (processInst == null) {
			throw new AWSIllegalArgumentException("processInst", "NULL");
		}
		if (taskInst == null) {
			throw new AWSIllegalArgumentException("taskInst", "NULL");
		}
		if (UtilString.isEmpty(participant)) {
			return ResponseObject.newErrResponse("未选择传阅人");
		}
		// A participant may be written as uid<departmentId|roleId>; only the uid names the mailbox.
		List<String> mails = new ArrayList<String>();
		// Whitespace-split, so "u1  u2<d1>" gives the ids u1 and u2.
		for (String p : participant.trim().split("\\s+")) {
			String uid = p.indexOf("<") > -1 ? p.substring(0, p.indexOf("<")) : p;
			UserModel u = UserCache.getModel(uid);
			// Addresses are de-duplicated, so two participants sharing a mailbox produce one mail.
			if (u != null && !u.isClosed() && !UtilString.isEmpty(u.getEmail()) && !mails.contains(u.getEmail())) {
				mails.add(u.getEmail());
			}
		}
		if (mails.size() == 0) {
			return ResponseObject.newErrResponse("传阅人没有设置邮箱");
		}
		// The URL is built before any template is read because the fallback content also uses it.
		String taskUrl = SDK.getConfAPI().getPortalUrl() + "/r/w?cmd=CLIENT_BPM_WORKLIST_TASK_PORTAL_ENV&tokenId=" + tokenId;
		String cc = "";
		String title = null;
		String content = null;
		// The template comes from the user task definition of the task's activity, not from a
		// caller argument.
		UserTaskModel userTaskModel = UserTaskDefUtil.getModel(processInst.getProcessDefId(), taskInst.getActivityDefId());
		if (userTaskModel != null && !UtilString.isEmpty(userTaskModel.getEmailNotifyTemplate())) {
			ResponseObject responseObject = SDK.getNotificationAPI().getEmailTemplate(userTaskModel.getEmailNotifyTemplate());
			if (responseObject != null && responseObject.isOk()) {
				JSONObject mailTemplateJO = JSONObject.parseObject(responseObject.toDataString());
				cc = SDK.getRuleAPI().executeAtScript(mailTemplateJO.getString("copyto"), user, processInst, taskInst, null);
				title = SDK.getRuleAPI().executeAtScript(mailTemplateJO.getString("email_title"), user, processInst, taskInst, null);
				content = SDK.getRuleAPI().executeAtScript(mailTemplateJO.getString("email_content"), user, processInst, taskInst, null);
			}
		}
		if (UtilString.isEmpty(title)) {
			title = processInst.getTitle();
		}
		if (UtilString.isEmpty(content)) {
			content = processInst.getTitle() + "<br/><a href=\"%TASK_LINK%\">%TASK_LINK%</a>";
		}
		content = content.replaceAll("%TASK_LINK%", taskUrl);
		for (String to : mails) {
			// cc may be null when the template has no "copyto" value, so an empty string is passed
			// instead.
			SDK.getNotificationAPI().sendEMailAsync("", to, cc == null ? "" : cc, title, content);
		}
		return ResponseObject.newOkResponse();
	}

	/** 添加超时邮件通知
	 * processInst 流程实例，可以为null
	 * taskInst  任务实例，不可以为null
	 * policy 超时监控策略
	 */
	public void taskTimeoutNotification(ProcessInstance processInst,TaskInstance taskInst,MonitoringModel policy) throws Exception{
		// When processInst is null it is loaded by the task's process instance id, so taskInst
		// must not be null.
		if(processInst == null){
			processInst = SDK.getProcessAPI().getInstanceById(taskInst.getProcessInstId());
		}
		// The template id comes from the monitoring policy.
		ResponseObject responseObject = SDK
				.getNotificationAPI().getEmailTemplate(policy.getMailTemplate());
		if (responseObject != null) {
			if (responseObject.isOk()) {
				JSONObject mailTemplateJO = JSONObject.parseObject(responseObject.toDataString());
								String to = "";
								UserModel user = SDK.getORGAPI().getUser(taskInst.getTarget());
								// A missing or closed user leaves "to" empty, and the mail can
								// then still go to cc only.
								if(user!=null && !user.isClosed())
								to = user.getEmail();								
								String cc = mailTemplateJO.getString("copyto");
								// No user context is passed; the scripts are evaluated against the
								// process and task only.
								cc = SDK.getRuleAPI().executeAtScript(cc, null, processInst, taskInst, null);
								// Returns without sending when there is neither a recipient nor a
								// cc.
								if(UtilString.isEmpty(to) && UtilString.isEmpty(cc)) return;
								
								
								String subject = mailTemplateJO.getString("email_title");
								subject = SDK.getRuleAPI().executeAtScript(subject, null, processInst, taskInst, null);
								String content = mailTemplateJO.getString("email_content");
								content = SDK.getRuleAPI().executeAtScript(content, null,processInst, taskInst, null);
								SDK.getNotificationAPI().sendEMailAsync("",to, cc, subject, content);
							
						}
				}
		}
	
	/**
	 * 任务完成后发邮件通知计划任务中配置的人
	 * @param taskContext
	 * @param templateId
	 * @param toUIDs
	 */
	public void taskCompleteNotification(TaskBehaviorContext taskContext,String templateId,String toUIDs){		
		// Mails the template to the space-separated toUIDs, expanding its fields against the task
		// behavior context.
		ResponseObject responseObject = SDK
				.getNotificationAPI().getEmailTemplate(templateId);
		if (responseObject != null) {
			if (responseObject.isOk()) {
				JSONObject mailTemplateJO = JSONObject.parseObject(responseObject.toDataString());
								// Empty entries, such as those left by repeated spaces, are
								// skipped below.
								List<String> ids = new UtilString(toUIDs).split(" ");
								String to = "";
								for(String uid :ids){
									if(!UtilString.isEmpty(uid)){
										// An entry containing "@" is used as an address as is; any
										// other entry is resolved as a user id, and users without
										// an e-mail are dropped.
										if(uid.indexOf("@") == -1){
											UserModel user = SDK.getORGAPI().getUser(uid);
											if(user!=null && !UtilString.isEmpty(user.getEmail())) {
												to += user.getEmail()+";";
											}
										}else{
											to +=uid+";";
										}
								}
								}
								// Removes the trailing separator, so two resolved addresses m1 and
								// m2 build "m1;m2;" and end as "m1;m2".
								if(to.length() > 0 ){
									to = to.substring(0, to.length() -1);
								}
								
								String cc = mailTemplateJO.getString("copyto");
								// This executeAtScript overload takes the whole task context
								// instead of separate user, process and task arguments.
								cc = SDK.getRuleAPI().executeAtScript(cc, taskContext);
								if(UtilString.isEmpty(to) && UtilString.isEmpty(cc)) return;																
								String subject = mailTemplateJO.getString("email_title");
								subject = SDK.getRuleAPI().executeAtScript(subject, taskContext);
								String content = mailTemplateJO.getString("email_content");
								content = SDK.getRuleAPI().executeAtScript(content, taskContext);
								SDK.getNotificationAPI().sendEMailAsync("",to, cc, subject, content);
							
						}
			}					
	}
	
}
