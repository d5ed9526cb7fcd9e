/*
 * Exposes the API_CALL_ASLP command without a session and forwards the caller's app id, ASLP
 * address, parameters, authentication and client IP to HttpCaller, returning its result as the
 * response.
 */
package com.evvalio.bpms.server;

import com.evvalio.apps.resource.interop.service.HttpCaller;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * <p>
 * ASLP远程服务访问控制
 */
@Controller
public class ASLPServiceController {

	@Mapping(value = "API_CALL_ASLP", session = false, noSessionEvaluate = "被调用方要求遵循ASLP服务提供方的安全标准，如Session鉴权、RSA鉴权", noSessionReason = "外部应用直接调用ASLP服务")
	public String callASLP(String sourceAppId, String aslp, String params, String authentication, String clientIp,
			String responseType) {
		return HttpCaller.getInstance().callASLP(sourceAppId, aslp, params, authentication, clientIp);
	}
}
