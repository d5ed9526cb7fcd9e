/*
 * Serves the pages behind a task link that carries a URL token, letting the task's assigned user
 * open a task form without first logging in to the portal. accessPage and getFormPage(UserContext,
 * String) first run checkToken, which checks that the token exists, is within the validity window,
 * points to a user task, and names an active assignee. The user task's email notify type then
 * picks the path. One path opens a session for the assignee and renders the form straight away.
 * The other serves a credential page, whose credentials checkPwd later verifies against the same
 * token's task.
 */
package com.evvalio.bpms.client.process.exec;

import com.evvalio.bpms.bpmn.engine.core.helper.UrlTokenHelper;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.UrlToken;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.login.control.LoginResult;
import com.evvalio.bpms.commons.login.control.ValidateIdentity;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.I18NAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class URLTaskExecuteWeb extends ActionWeb {

	/**
	 * Validity window in milliseconds, shared by all instances. The default is 259,200,000 (3
	 * days); checkToken compares the token's age against it.
	 */
	static double validateTime = 60 * 60 * 24 * 3 * 1000;//默认3天
	static{
		// The property is a day count and may be fractional. If it is missing, empty or not a
		// number, the 3-day default is kept.
		String urlTokenValidateDay = SDK.getAppAPI().getProperty("_bpm.portal", "urlTokenValidateDay");
		if(UtilString.isNotEmpty(urlTokenValidateDay)){
			try{
				// For example, "0.5" gives 86,400,000 × 0.5 = 43,200,000 ms, which is 12 hours.
				validateTime = (60 * 60 * 24 * 1000) * Double.parseDouble(urlTokenValidateDay);
			}catch(NumberFormatException e){
				
			}
		}
	}
	
	/**
	 * Renders the environment page for a token. It only checks that the token exists, not its age
	 * or task, and passes the trimmed token, language, type and caller IP into the template.
	 */
	public String getPortalEnv(String tokenId, String lang, String type) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		if (UtilString.isEmpty(tokenId)) {
			throw new AWSIllegalArgumentException("令牌", "EMPT");
		}
		tokenId = tokenId.trim();
		UrlToken token = new UrlTokenHelper().getToken(tokenId);
		if (token == null) {
			throw new AWSForbiddenException("链接已经失效，不能办理");
		}
		macroLibraries.put("tokenId", tokenId);
		macroLibraries.put("lang", lang);
		macroLibraries.put("type", type);
		macroLibraries.put("ip", DispatcherRequest.getContext().getIp());
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.env.htm", macroLibraries);
	}

	/**
	 * Entry point for an emailed task link. A non-empty ext marks a copy (cc) link; otherwise the
	 * link is treated as a to-do link.
	 */
	public String accessPage(String tokenId, String lang, String deviceType,  String ip, String ext) {
		if(UtilString.isEmpty(lang)) {
			lang = "cn";
		}
		if(UtilString.isEmpty(deviceType)) {
			deviceType = "pc";
		}
		//检查tokenId的合法性
		checkToken(tokenId);
		
		tokenId = tokenId.trim();
		UrlToken token = new UrlTokenHelper().getToken(tokenId);
		// The token is trimmed again because checkToken trimmed only its own copy. Because
		// checkToken passed, the token, task and user task model are all non-null here.
		TaskInstance taskInst = SDK.getTaskAPI().getTaskInstance(token.getTaskInstId());
		String target = taskInst.getTarget();
		UserTaskModel userTaskModel = SDK.getRepositoryAPI().getUserTaskModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());

		//记录令牌的访问信息
		new UrlTokenHelper().accessToken(token, target,ip, deviceType, lang);

		// ext must be JSON whose "type" is "cc". Any other non-empty ext is rejected with the
		// forbidden exception below.
		if (!UtilString.isEmpty(ext)) {
			JSONObject extJson = JSONObject.parseObject(ext);
			String type = UtilJson.optString(extJson, "type");
			if (type.equals("cc")) {
				// 抄送
				if (userTaskModel.getEmailNotifyType() == 3) {
					// 输入AWS用户名、密码
					return getCheckPwdPage(tokenId, deviceType);
				}
				// Registers a session for the task's target user, not for the visitor, and stores
				// its sid on the exchange so later requests in this exchange use it.
				String sid = new SessionImpl().registerSession("P", target, ip, lang, deviceType, true, null).getSessionId();
				DispatcherRequest.getContext().getExchange().setSid(sid);
				UserContext userContext = UserContext.fromSessionId(sid);
				// Copy recipients always get open state 2, the same value getFormPage forces for
				// history task instances.
				int openstate = 2;
				return SDK.getFormAPI().getFormPage(userContext, taskInst.getProcessInstId(), taskInst.getId(), openstate, 1, null, "", lang, true);
			}
			throw new AWSForbiddenException("无效的连接");
		}

		// 待办
		// 具体取值：2：生成带AWS会话的链接；3：生成需要输入AWS密码的链接
		boolean isMailWork = false;
			// Only types 2 and 3 allow a to-do link. Any other type falls through to the forbidden
			// exception at the end of the method.
			if (userTaskModel.getEmailNotifyType() == 2 || userTaskModel.getEmailNotifyType() == 3) {
				isMailWork = true;
			}

		if (isMailWork) {
			if (userTaskModel.getEmailNotifyType() == 3) {
				// 待办，输入AWS用户名、密码
				return getCheckPwdPage(tokenId, deviceType);
			}
			//直接进入表单
			String sid = new SessionImpl().registerSession("P", target, ip, lang, deviceType, true, null).getSessionId();
			DispatcherRequest.getContext().getExchange().setSid(sid);
			// Unlike the cc path, the open state here comes from the task itself.
			return getFormPage(taskInst, sid, lang);
		} else {
			throw new AWSForbiddenException("任务未设置任务到达邮件通知");
		}
	}

	/**
	 * Runs every precondition before anything is rendered, throwing a forbidden or
	 * illegal-argument exception at the first failure. Later code dereferences these values
	 * without checks, so this order matters.
	 */
	private void checkToken(String tokenId) {
		if (UtilString.isEmpty(tokenId)) {
			throw new AWSIllegalArgumentException("无效的链接", "EMPT");
		}
		tokenId = tokenId.trim();
		UrlToken token = new UrlTokenHelper().getToken(tokenId);
		if (token == null) {
			throw new AWSForbiddenException("链接已经失效，不能办理");
		}
		// The age is measured from the access time stored on the token. For example, with the
		// default window, a token last accessed 4 days ago is rejected.
		long accessTime = token.getAccessTime().getTime();
		if ((System.currentTimeMillis() - accessTime) > validateTime) {
			throw new AWSForbiddenException("链接有效期已失效");
		}
		TaskInstance taskInst = SDK.getTaskAPI().getTaskInstance(token.getTaskInstId());
		if (taskInst == null) {
			throw new AWSForbiddenException("任务已不存在");
		} else {
			// Only user tasks can be handled through a link. Other activity types are rejected
			// before the assignee is looked up.
			if (!taskInst.getActivityType().equals("userTask")) {
				throw new AWSForbiddenException("只支持人工任务的处理");
			}
			String target = taskInst.getTarget();
			if (UtilString.isEmpty(target)) {
				throw new AWSForbiddenException("处理人不合法");
			} else {
				// The assignee must exist in the user cache and must not be closed.
				UserModel user = UserCache.getModel(target);
				if ((user == null) || (user.isClosed())) {
					throw new AWSForbiddenException("身份不合法");
				}

				UserTaskModel userTaskModel = SDK.getRepositoryAPI().getUserTaskModel(
						taskInst.getProcessDefId(),
						taskInst.getActivityDefId());
				if (userTaskModel == null) {
					throw new AWSForbiddenException("流程节点定义不存在");
				}
			}
		}
	}

	/**
	 * Opens the form with the task's own state as the open state. History instances are forced to
	 * state 2.
	 */
	private String getFormPage(TaskInstance taskInst, String sid, String lang) {
		UserContext userContext = UserContext.fromSessionId(sid);
		int openstate = taskInst.getState();
		if (taskInst instanceof HistoryTaskInstance) {
			openstate = 2;
		}
		return SDK.getFormAPI().getFormPage(userContext, taskInst.getProcessInstId(),
				taskInst.getId(), openstate, 1, null, "", lang,true);
	}

	/**
	 * Used after the password check: the form opens in the caller's current session, not in a
	 * newly registered one.
	 */
	public String getFormPage(UserContext userContext, String tokenId) {
		checkToken(tokenId);
		UrlToken token = new UrlTokenHelper().getToken(tokenId);
		TaskInstance taskInst = SDK.getTaskAPI().getTaskInstance(token.getTaskInstId());
		return getFormPage(taskInst, super.getContext().getSessionId(), userContext.getLanguage());
	}

	/**
	 * 用户名密码校验页面
	 */
	public String getCheckPwdPage(String tokenId, String deviceType) {
		// The template receives the portal URL and the token, so the credential page can post to
		// checkPwd.
		String portalUrl = SDK.getConfAPI().getPortalUrl();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("deviceType", deviceType);
		macroLibraries.put("portalUrl", portalUrl);
		macroLibraries.put("tokenId", tokenId);
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.checkpwd.htm",macroLibraries);
	}

	/**
	 * Returns a JSON response string. Account mismatches throw exceptions, while login status
	 * failures come back as error responses.
	 */
	public String checkPwd(String tokenId, String username, String password, String lang,String deviceType) {
		UrlToken token = new UrlTokenHelper().getToken(tokenId);
		TaskInstance taskInst = SDK.getTaskAPI().getTaskInstance(token.getTaskInstId());
		I18NAPI i18NAPI = SDK.getI18NAPI();
		if (taskInst == null) {
			throw new AWSForbiddenException(i18NAPI.findValues("_bpm.platform", "任务实例不存在").getString(lang));
		}

		ValidateIdentity validateIdentity = new ValidateIdentity();
		// Checks the submitted credentials against the caller's IP and device, without creating a
		// session.
		LoginResult loginResult = validateIdentity.validate(null, username, password, lang, DispatcherRequest.getContext().getIp(),deviceType,false, null);
		if (UtilString.isEmpty(loginResult.getLocalUID())) {
			throw new AWSForbiddenException(i18NAPI.findValues("_bpm.platform", "登录适配器未正确设置AWS账户").getString(lang));
		}
		// The identity that logged in must be the task's assignee, so a valid account cannot open
		// another user's task.
		if (!loginResult.getLocalUID().equals(taskInst.getTarget())) {
			throw new AWSForbiddenException(i18NAPI.findValues("_bpm.platform", "任务办理人和登录账户不匹配").getString(lang));
		}

		// Status 99 is the only success path. Codes 1 to 5 map to specific localized errors, and
		// any other code maps to a generic error.
		int loginStatus = loginResult.getStatus();

		ResponseObject responseObject = null;
		if (loginStatus == 1) {
			responseObject = ResponseObject.newErrResponse(i18NAPI.findValues("_bpm.platform", "用户名或密码错误").getString(lang));
		} else if (loginStatus == 2) {
			responseObject = ResponseObject.newErrResponse(i18NAPI.findValues("_bpm.platform", "不允许登录").getString(lang));
		} else if (loginStatus == 3) {
			responseObject = ResponseObject.newErrResponse(i18NAPI.findValues("_bpm.platform", "服务正在启动，请稍后再试").getString(lang));
		} else if (loginStatus == 4) {
			responseObject = ResponseObject.newErrResponse(i18NAPI.findValues("_bpm.platform", "正在例行维护，请稍后再试").getString(lang));
		} else if (loginStatus == 5) {
			responseObject = ResponseObject.newErrResponse(i18NAPI.findValues("_bpm.platform", "系统错误").getString(lang));
		} else if (loginStatus == 99) {
			// Creates a client session with the same credentials. Its JSON result must have
			// "result" equal to "ok", with the new sid under data.sid.
			String sessionResult =SDK.getPortalAPI().createClientSessionByDevice(username, password, lang,DispatcherRequest.getContext().getIp(), deviceType);
			JSONObject sessionResultJO = JSONObject.parseObject(sessionResult);
			if (!UtilString.isEmpty(sessionResultJO.getString("result")) && sessionResultJO.getString("result").equals("ok")) {
				String sid = sessionResultJO.getJSONObject("data").getString("sid");
				responseObject = ResponseObject.newOkResponse();
				responseObject.put("sid", sid);
			} else {
				// A session call that does not return "ok" produces an error response rather than
				// an exception.
				responseObject = ResponseObject.newErrResponse(i18NAPI.findValues("_bpm.platform", "构造sid出错").getString(lang));
			}
		} else {
			responseObject = ResponseObject.newErrResponse(i18NAPI.findValues("_bpm.platform", "未知错误").getString(lang));
		}
		// The sid placed in an ok response is what the client uses for the later
		// getFormPage(UserContext, String) call.
		return responseObject.toString();
	}
}
