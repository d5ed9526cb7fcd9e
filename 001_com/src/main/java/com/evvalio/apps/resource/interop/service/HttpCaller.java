/*
 * Runs an ASLP service for a caller from outside the server. callASLP checks, in this order, that
 * the calling app exists, that the service exists and declares an HTTP entry, and that the
 * credential fits that entry. It then parses the JSON parameters and hands them to the ASLP
 * executer. Each refusal is returned as the text of an error response rather than thrown, and the
 * class keeps no state between calls.
 */
package com.evvalio.apps.resource.interop.service;

import com.alibaba.fastjson.JSON;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLPExecuter;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

/**
 * ASLP calls from outside the server over HTTP. Only services that declare an {@link HttpASLP}
 * are reachable, and only with the authentication it names.
 */
public class HttpCaller {

	/**
	 * Created eagerly when the class loads and shared by all callers.
	 */
	private static final HttpCaller INSTANCE = new HttpCaller();

	private HttpCaller() {
	}

	public static HttpCaller getInstance() {
		return INSTANCE;
	}

	/**
	 * @param sourceAppId the app the call is made for
	 * @param aslp aslp://appId/service
	 * @param params the parameters as a JSON object
	 * @param authentication the session id (sid), the access key (key) or the signature (rsa)
	 * @return the answer as JSON
	 */
	public String callASLP(String sourceAppId, String aslp, String params, String authentication, String clientIp) {
		// The app the call is made for; an unknown id stops the call before any service lookup.
		AppContext caller = AppsAPIManager.getInstance().getAppContext(sourceAppId);
		if (caller == null) {
			return ResponseObject.newErrResponse("App[" + sourceAppId + "]不存在").toString();
		}
		ASLPPluginProfile profile = ASLPExecuter.createService().getProfile(aslp);
		if (profile == null) {
			return ResponseObject.newErrResponse("ASLP服务[" + aslp + "]不存在").toString();
		}
		// A profile without an HttpASLP can only be called inside the server, so HTTP callers are
		// refused even though the service exists.
		HttpASLP http = profile.getHttpService();
		if (http == null) {
			return ResponseObject.newErrResponse("ASLP服务[" + aslp + "]不允许HTTP调用").toString();
		}
		// authenticate returns null on success, or the message to send back.
		String denied = authenticate(http, authentication, clientIp);
		if (denied != null) {
			return ResponseObject.newErrResponse(denied).toString();
		}
		Map<String, Object> map = new HashMap<String, Object>();
		// Null or empty params leave the map empty, so the service is called with no arguments.
		if (!UtilString.isEmpty(params)) {
			try {
				// Malformed text makes parsing throw; the exception is caught and answered as an
				// error instead of reaching the service.
				map.putAll(JSON.parseObject(params));
			} catch (RuntimeException e) {
				return ResponseObject.newErrResponse("参数不是JSON对象").toString();
			}
		}
		return ASLPExecuter.createService().call(caller, profile.getServiceName(), map).toString();
	}

	/**
	 * Checks the credential against the type the service declares. A session id must resolve to a
	 * user context, and a key must equal the configured parameter. Any other type is refused.
	 */
	private String authenticate(HttpASLP http, String authentication, String clientIp) {
		// An empty credential is refused before the type is read, whatever the type.
		if (UtilString.isEmpty(authentication)) {
			return "缺少鉴权参数";
		}
		String type = http.getAuthenticationType();
		if (HttpASLP.AUTH_AWS_SID.equals(type)) {
			try {
				// Only success counts here: the context created is discarded, and any runtime
				// exception means the session is invalid.
				UserContext.fromSessionId(authentication, clientIp);
				return null;
			} catch (RuntimeException e) {
				return "会话无效";
			}
		}
		if (HttpASLP.AUTH_KEY.equals(type)) {
			// Exact, case-sensitive comparison with the key configured on the service.
			return authentication.equals(http.getAuthenticationParam()) ? null : "访问密钥不正确";
		}
		// Signed calls need a verifier this server does not hold; they are refused.
		return "不支持的鉴权方式[" + type + "]";
	}
}
