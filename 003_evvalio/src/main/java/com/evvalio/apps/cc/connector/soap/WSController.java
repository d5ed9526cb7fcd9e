/*
 * Maps console action names to handlers that build the pages and JSON responses for publishing and
 * calling web services. Each handler creates a fresh WSWeb bound to the caller's UserContext, or a
 * fresh WSProfile or WspolicyProfile, and returns its string output directly, so no state is kept
 * between requests. The three table handlers wrap their data in an OK ResponseObject under the key
 * "data". The other handlers return whatever the delegate produces.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.bpms.cc.connector.ws.WSProfile;
import com.evvalio.bpms.cc.wscenter.WspolicyProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * @ClassName: WSController
 * @Description: web服务发布/调用 控制器
 */
@Controller
public class WSController {

	/**
	 * 获取web服务发布页
	 */
	@Mapping("CONSOLE_I_CC_OVERVIEW")
	public String getOverview(UserContext me) {
		WSWeb app = new WSWeb(me);
		return app.getOverview();
	}

	/**
	 * 获取表格
	 */
	@Mapping("CONSOLE_I_CC_GET_OVERVIEW")
	public String getCCOverview(UserContext me) {
		WSWeb app = new WSWeb(me);
		return app.getCCOverview();
	}
	
	/**
	 * 获取表格
	 */
	@Mapping("CONSOLE_I_CC_GET_RESTAPI_DATA")
	public String getCCRestfulAPI(UserContext me) {
		WSWeb app = new WSWeb(me);
		// The status is fixed as OK before the data is fetched, so an exception from getRestData
		// is the only way this handler can report a failure.
		ResponseObject result = ResponseObject.newOkResponse();
		result.put("data",app.getRestData());
		return result.toString();
	}
	

	/**
	 * 获取表格
	 */
	@Mapping("CONSOLE_I_CC_GET_WEBAPI_DATA")
	public String getCCWebAPI(UserContext me) {
		WSWeb app = new WSWeb(me);
		ResponseObject result = ResponseObject.newOkResponse();
		// Same envelope as the REST table: status OK, with the payload under "data".
		result.put("data",app.getWebAPIData());
		return result.toString();
	}
	
	/**
	 * 获取表格
	 */
	@Mapping("CONSOLE_I_CC_GET_SOAPAPI_DATA")
	public String getCCSoapAPI(UserContext me) {
		WSWeb app = new WSWeb(me);
		ResponseObject result = ResponseObject.newOkResponse();
		// Same envelope again, holding the SOAP service rows.
		result.put("data",app.getSoapAPIData());
		return result.toString();
	}

	/**
	 * 生成客户端jar
	 */
	@Mapping("CONSOLE_I_CC_DESIGN_WS_GEN_CLIENTJAR")
	public String genClientJar(UserContext me, String id, String pkg) {
		WSWeb app = new WSWeb(me);
		return app.genClientJar(id);
	}

	/**
	 * 显示wsdl服务发布的详细信息
	 */
	@Mapping("CONSOLE_I_CC_DESIGN_DETAIL_WS")
	public String detailWSAWSCCDesign(UserContext me, String uuid) {
		// Of the WSProfile calls, only this one also receives the UserContext; the others get only
		// request values.
		return new WSProfile().getDetailInfo(me, uuid);
	}

	/**
	 * AWS CC DESIGN 获取端口信息
	 */
	@Mapping("CONSOLE_I_CC_DESIGN_WS_PORTINFO")
	public String wsPortInfoAWSCCDesign(UserContext me, String id, String sv) {
		// The lookups narrow step by step: port info needs id and sv, and the operation lookup
		// below also needs the chosen port p.
		return new WSProfile().loadPortInfo(id, sv);
	}

	/**
	 * 获取选定端口的方法信息
	 */
	@Mapping("CONSOLE_I_CC_DESIGN_WS_OPERATEINFO")
	public String operateWSInfoAWSCCDesign(UserContext me, String id, String sv, String p) {
		return new WSProfile().loadOperateInfo(id, sv, p);
	}

	/**
	 * 导入证书
	 */
	@Mapping("CONSOLE_I_CC_WS_KEYUPLOAD")
	public String wpKeyUpload(UserContext me, String id, String type, String fn) {
		return new WspolicyProfile().getWPKeyUpload(id, type, fn);
	}

	/**
	 * 证书库处理
	 */
	@Mapping("CC_WS_KEYSTORE")
	public String wsKeyStore(UserContext me, String flag1, String flag2, String rootDir, String maxFileSize,
			String maxUpLength, String filesToFilter) {
		// All six request values are forwarded as raw strings, and this handler does no parsing of
		// the size limits itself.
		return new WspolicyProfile().wsKeyStore(flag1, flag2, rootDir, maxFileSize, maxUpLength, filesToFilter);
	}

	/**
	 * WSDL显示模拟调试页面
	 */
	@Mapping("CONSOLE_I_CC_DESIGN_SIMULATE_WS")
	public String simulateWSAWSCCDesign(UserContext me, String id) {
		// Without an input argument, showSimulate builds the debug page rather than a result.
		return new WSProfile().showSimulate(id);
	}

	/**
	 * wsdl配置基础信息/WEB服务调用
	 */
	@Mapping("CONSOLE_I_CC_BASE")
	public String baseAWSCCWS(UserContext me, String id) {
		return new WSProfile().getWSBaseWeb(id);
	}

	/**
	 * wsdl连接配置页面
	 */
	@Mapping("CONSOLE_I_CC_WS_INVOKE")
	public String invokeAWSCCWS(UserContext me, String id) {
		return new WSProfile().getWSInvokeWeb(id);
	}

	/**
	 * 验证wsdl地址的正确性，获取其结构
	 */
	@Mapping("CONSOLE_I_CC_DESIGN_WS_CHECKWSDL")
	public String checkWSDLAWSCCDesignWS(UserContext me, String wsdl) throws Exception {
		// Declared to throw, so a bad WSDL address leaves this handler as an exception instead of
		// being turned into a response here.
		return new WSProfile().checkWsdl(wsdl);
	}

	/**
	 * 保存WEB服务基础信息
	 */
	@Mapping("CONSOLE_I_CC_WS_BASE_SAVE")
	public String saveAWSCCWSBASE(UserContext me, String id, String debug, String group, String name,
			String properties) throws Exception {
		return new WSProfile().getWSBaseSaveWeb(id, debug, name, group, properties);
	}

	/**
	 * 保存SOAP调用配置
	 */
	@Mapping("CONSOLE_I_CC_WS_INVOKE_SAVE")
	public String saveAWSCCWSINVOKE(UserContext me, String id, String forceMtom, String soapActionURI, String input,
			String address) {
		// Each __eol__ marker in the submitted message becomes a CRLF before saving, so
		// "<a>__eol__<b>" is stored as "<a>\r\n<b>".
		input = input.replace("__eol__", "\r\n");
		return new WSProfile().getWSInvokeSaveWeb(id, forceMtom, soapActionURI, input, address);
	}

	/**
	 * 显示SOAP页面须填内容
	 */
	@Mapping("CONSOLE_I_CC_WS_INVOKE_MSG")
	public String msgInvokeAWSCCWS(UserContext me, String id) throws Exception {
		return new WSProfile().getInvokeMsg(id);
	}

	/**
	 * 获取模拟调试结果页面
	 */
	@Mapping("CONSOLE_I_CC_DESIGN_SIMULATE_WS_PARAMS")
	public String paramsAWSCCDesignSimulateWS(UserContext me, String id, String input) {
		// Same name as the page handler, but the extra input argument selects the overload that
		// returns the debug result.
		return new WSProfile().showSimulate(id, input);
	}

	/**
	 * 切换服务开关
	 */
	@Mapping("CONSOLE_I_CC_SERVICE_SWITCH")
	public String switchAWSCCServiceSwitch(UserContext me, String id, boolean effect) {
		WSWeb app = new WSWeb(me);
		// The second argument is always the constant true; only effect comes from the request.
		return app.switchAWSCCServiceSwitch(id, true, effect);
	}

}
