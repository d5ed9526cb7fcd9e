/*
 * Maps SOAP connector page and WSDL requests to handler methods. Each one builds a new WSConnector
 * for the calling user and returns the string that the matching WSConnector method produces from
 * the request parameters. No state is kept between requests.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * SOAP连接器的功能控制器
 */
@Controller
public class SoapController {

	/**
	 * 请求CC，获取soap主页面
	 * @param me
	 * @param params
	 */
	@Mapping("com.evvalio.apps.cc.connector.soap_home_page")
	public String homePage(UserContext me,RequestParams params ) {
		// A new connector is made per request, so it holds only this user's context.
		WSConnector web = new WSConnector(me);
		return web.homePage(params);
	}
	
	/**
	 * 请求CC，获取soap信息
	 * @param me
	 * @param params
	 */
	@Mapping("com.evvalio.apps.cc.connector.soap_get_info")
	public String getSoapInfo(UserContext me,RequestParams params ) {
		WSConnector web = new WSConnector(me);
		return web.getSoapInfo(params);
	}
	
	/**
	 * Each WSDL lookup (service, port, operation) follows the same pattern: it delegates straight
	 * to the WSConnector method with the same name.
	 */
	@Mapping("com.evvalio.apps.cc.connector.soap_get_wsdl_service_info")
	public String getWSDLServiceInfo(UserContext me,RequestParams params ) {
		WSConnector web = new WSConnector(me);
		return web.getWSDLServiceInfo(params);
	}
	
	@Mapping("com.evvalio.apps.cc.connector.soap_get_wsdl_port_info")
	public String getWSDLPortInfo(UserContext me,RequestParams params ) {
		WSConnector web = new WSConnector(me);
		return web.getWSDLPortInfo(params);
	}
	
	
	@Mapping("com.evvalio.apps.cc.connector.soap_get_wsdl_operate_info")
	public String getWSDLOperateInfo(UserContext me,RequestParams params ) {
		WSConnector web = new WSConnector(me);
		return web.getWSDLOperateInfo(params);
	}

}
