/*
 * Handles the session-less API_SERVICE_CALL command by renaming the worker thread after the
 * request and forwarding the SOAP call to the WsServer singleton.
 */
package com.evvalio.bpms.server.ws;

import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class ServiceController {
    @Mapping(value = "API_SERVICE_CALL", session = false, noSessionEvaluate="由SOAP服务提供方的鉴权管理进行安全性控制，需要针对具体SOAP进行评估", noSessionReason="外部直接调用已注册发布的SOAP服务")
	public String serviceCall(String service,String is,String url,String headers,String wsdl, String ip) throws Exception {
		// E.g. service "s1" and ip "h" give "-cmd[API_WS_SOAP:s1]-ip[h]".
		String tn = ("-cmd[API_WS_SOAP:" + service + "]").concat("-ip[").concat(ip).concat("]");
		Thread.currentThread().setName(tn);
		return WsServer.getInstance().call(service, is, url, headers, wsdl,ip);
	}
}
