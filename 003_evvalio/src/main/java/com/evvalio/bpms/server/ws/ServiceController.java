/*
 * Exposes the "API_SERVICE_CALL" command without a session. It renames the current thread to show
 * the service name and caller IP, then returns the result of WsServer.getInstance().call with all
 * the arguments.
 */
package com.evvalio.bpms.server.ws;

import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class ServiceController {

  /**
   * session = false lets the command run with no session. The two notes give the reason (external
   * callers of published services) and say that security has to be assessed for each service.
   */
  @Mapping(value = "API_SERVICE_CALL", session = false,
      noSessionEvaluate = "由SOAP服务提供方的鉴权管理进行安全性控制，需要针对具体SOAP进行评估", noSessionReason = "外部直接调用已注册发布的SOAP服务"
  )
  public String serviceCall(String service, String input, String url, String headers, String wsdl, String ip)
      throws Exception {
    // Example: service "orderWs" gives a name starting with "-cmd[API_WS_SOAP:orderWs]". The name
    // replaces the thread's previous name and is not restored afterwards.
    String threadName = "-cmd[API_WS_SOAP:" + service + "]-ip[" + ip + "]";
    Thread.currentThread().setName(threadName);
    return WsServer.getInstance().call(service, input, url, headers, wsdl, ip);
  }
}
