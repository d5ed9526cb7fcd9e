/*
 * Serves the signed-in user's own account commands, each bound to a command name, by passing the
 * work to the portal API fetched from SDK on every call and returning its text result. Password
 * change, profile update and login history forward the request values unchanged. Profile loading
 * wraps the user's record in an OK response. Logout settles the address to return to, renders the
 * logout page from the session's extension parameters and closes the session last.
 */
package com.evvalio.bpms.client;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

@Controller
public class UserInfoController {

	@Mapping("CLIENT_USER_INFO_UPDATEPASSWORD")
	public String updatePassword(UserContext me, RequestParams params,String oldPassword,String password){
		PortalAPI portalApi = SDK.getPortalAPI();
		return portalApi.changePasswd(me, oldPassword, password);
	}
	
	@Mapping("CLIENT_USER_INFO_LOAD_USERINFO")
	public String loadUserInfo(UserContext me, RequestParams params){

		PortalAPI portalApi = SDK.getPortalAPI();
		String curUserId = me.getUID();

		ResponseObject result = ResponseObject.newOkResponse();
		// The portal returns the profile as JSON text; parsing it first makes it nest under
		// userInfo as an object rather than as a quoted string.
		JSONObject userInfo = JSONObject.parseObject(portalApi.getUserInfo(me, curUserId));
		result.put("userInfo", userInfo);
		return result.toString();
	}
	
	@Mapping("CLIENT_USER_INFO_UPDATE_USERINFO")
	public String updateUserInfo(UserContext me, RequestParams params,
			String email, String mobile,String smId,String officeFax,String officeTel) {
		PortalAPI portalApi = SDK.getPortalAPI();
		
		// Only the fields the request holds are changed (a field sent empty is cleared).
		JSONObject data = new JSONObject();
		if (email != null) {
			data.put("email", email);
		}
		if (mobile != null) {
			data.put("mobile", mobile);
		}
		if (smId != null) {
			data.put("smId", smId);
		}
		if (officeFax != null) {
			data.put("officeFax", officeFax);
		}
		if (officeTel != null) {
			data.put("officeTel", officeTel);
		}
		// When no field was sent at all, an empty object is passed to saveUserInfo.
		return portalApi.saveUserInfo(me, data);
	}
	 
	@Mapping("CLIENT_USER_INFO_LOGIN_LOG")
	public String getUserloginLog(UserContext me, RequestParams params,int logCount) {
		ResponseObject result = ResponseObject.newOkResponse();
		PortalAPI portalApi = SDK.getPortalAPI();
		// logCount goes to the portal unchanged, and the returned log sits under userLoginLog in
		// the OK response.
		result.put("userLoginLog", portalApi.getUserLoginLog(me, logCount));
		return result.toString();
	}
	
	@Mapping("CLIENT_USER_INFO_LOGOUT")
	public String logout(UserContext me, String sid) {
		PortalAPI portalApi = SDK.getPortalAPI();
		UserContext userContext = UserContext.fromSessionId(sid);
		Map<String,Object> extParams = userContext.getExtParams();
		// A stored loginUrl is kept but URL-decoded; without one, the session scope picks the
		// default: A gives ../console, C gives ../coe/pal, and anything else gives ../.
		if(!extParams.containsKey("loginUrl")) {
			if("A".equals(userContext.getSessionScope())) {
				extParams.put("loginUrl", "../console");
			} else if("C".equals(userContext.getSessionScope())) {
				extParams.put("loginUrl", "../coe/pal");
			} else {
				extParams.put("loginUrl", "../");
			}
		} else {
			String loginUrl = (String) extParams.get("loginUrl");
			try {
				loginUrl = URLDecoder.decode(loginUrl,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			extParams.put("loginUrl", loginUrl);
		}
		// The page is rendered before closeSession runs, so extParams, taken from the session
		// named by sid, is used while that session still exists.
		String html =  HtmlPageTemplate.merge("_bpm.portal",
				"client.user.sys.logout.htm", extParams);
		portalApi.closeSession(sid);
		return html;

	}
}
