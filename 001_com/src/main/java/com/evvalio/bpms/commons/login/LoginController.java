/*
 * Turns the sign-in commands into a credentials check and a new session. Both login commands go
 * through login with a session scope, P for the client and A for the console. login takes the
 * caller's IP from the dispatcher context and asks ValidateIdentity for a LoginResult. Only on
 * status 99 does it register a session and answer with its sid and uid; every other status becomes
 * an error reply with a localized message from the _bpm.platform resources.
 */
package com.evvalio.bpms.commons.login;

import com.evvalio.bpms.commons.login.control.LoginResult;
import com.evvalio.bpms.commons.login.control.ValidateIdentity;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.i18n.I18nRes;

/**
 * Sign-in and sign-out. A sign-in checks the account and password against the organisation and
 * opens a session; its answer carries the session id (sid) that every later request passes.
 */
@Controller
public class LoginController {

	/**
	 * session = false lets the command run before any session exists.
	 */
	@Mapping(value = "CLIENT_USER_LOGIN", session = false, noSessionReason = "用户登录", noSessionEvaluate = "该命令校验账户口令，通过后才建立会话")
	public String clientLogin(String userid, String pwd, String lang, String deviceType) {
		return login("P", userid, pwd, lang, deviceType);
	}

	@Mapping(value = "CONSOLE_USER_LOGIN", session = false, noSessionReason = "管理控制台登录", noSessionEvaluate = "该命令校验账户口令，通过后才建立会话")
	public String consoleLogin(String userid, String pwd, String lang) {
		// The console always signs in as a PC device.
		return login("A", userid, pwd, lang, UserContext.DEVICE_PC);
	}

	@Mapping("CLIENT_USER_LOGOUT")
	public String logout(UserContext me) {
		// Closes the session the request came with.
		new SessionImpl().closeSession(me.getSessionId());
		return ResponseObject.newOkResponse().toString();
	}

	private String login(String sessionScope, String userid, String pwd, String lang, String deviceType) {
		// Without a dispatcher context, the address is empty text.
		String ip = DispatcherRequest.getContext() == null ? "" : DispatcherRequest.getContext().getIp();
		LoginResult r = new ValidateIdentity().validate(sessionScope, userid, pwd, lang, ip, deviceType, false, null);
		switch (r.getStatus()) {
		case LoginResult.STATUS_OK:
			SessionModel session = new SessionImpl().registerSession(sessionScope, r.getLocalUID(), ip, lang, deviceType, false, null);
			ResponseObject ro = ResponseObject.newOkResponse();
			ro.put("sid", session.getSessionId());
			// uid comes from the new session, not from the LoginResult.
			ro.put("uid", session.getUid());
			return ro.toString();
		case LoginResult.STATUS_PWD_ERROR:
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "用户名或密码错误")).toString();
		case LoginResult.STATUS_FORBIDDEN:
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "不允许登录")).toString();
		case LoginResult.STATUS_STARTING:
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "服务正在启动，请稍后再试")).toString();
		case LoginResult.STATUS_PAUSING:
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "正在例行维护，请稍后再试")).toString();
		default:
			// STATUS_ERROR and any unlisted status land here, with the result's message appended
			// in brackets.
			return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "系统错误") + "[" + r.getMsg() + "]").toString();
		}
	}
}
