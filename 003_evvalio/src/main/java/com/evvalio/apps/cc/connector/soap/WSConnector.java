/*
 * Backs the settings screens and runtime hooks of a SOAP connector that handles two definition
 * types: "ws", which calls an operation of an external WSDL, and "wsprovider", which publishes a
 * service. settingPage hands the UI a JSON descriptor that points at the home page command, and
 * homePage renders the HTML template with policy options and feature flags.
 * getSoapInfo(RequestParams) and the getWSDL*Info methods feed cascading service, port and
 * operation dropdowns. Each step passes back the value picked in the one before it, in the string
 * form the getWSDL*Array helpers produce. call dispatches named lifecycle events to WsServer,
 * WSHandler and WsdlUtils, so that published registrations and cached WSDL definitions follow
 * saves and deletes.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.PropertiesUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.connector.ws.WSHandler;
import com.evvalio.bpms.cc.connector.ws.WSProfile;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.plugin.AbstCCConnector;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.at.web.FormulaUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;
import com.evvalio.bpms.server.ws.ProxyInvoker;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.SOAPAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.AnnotatedElement;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.xml.namespace.QName;

/**
 * Each instance is bound to one user context through the superclass; getContext() supplies the
 * session id, session scope and uid used below for URLs and permission checks.
 */
public class WSConnector extends AbstCCConnector {

	public WSConnector(UserContext me) {
		super(me);
	}

	@Override
	public String settingPage(String defId, JSONObject properties,
			boolean isReadOnly) {
		ResponseObject result = ResponseObject.newOkResponse();
		// properties 为NULL是新建，NOT NULL是编辑
		String type;
		String url = "";
		UserContext me = getContext();
		if(properties != null){
			type = properties.getString("type");
			if(type.equals("wsprovider")){
				String cmd = "com.evvalio.apps.cc.connector.soap_home_page";
				result.put("cmd", cmd);
				// The type parameter in the url later selects homePage's branch: "wsprovider"
				// here, "ws" for a new definition.
				url = "./w?sid=" + me.getSessionId() + "&cmd=" + cmd
					+ "&type=wsprovider&defId=" + defId;//wsprovider调用时传进的properties为NOT NULL
				result.put("url", url);
				result.put("showTestConnector", false);
				result.put("docUrl", "");
			}
		} else {
			String cmd = "com.evvalio.apps.cc.connector.soap_home_page";
			url = "./w?sid=" + me.getSessionId() + "&cmd=" + cmd
					+ "&type=ws&defId=" + defId;
			result.put("cmd", cmd);
			result.put("url", url);
			result.put("showTestConnector", false);
			//帮助文档地址
			result.put("docUrl", "https://docs.vendor.example/reference-guide/cc/soap.html");
		}
		
		return result.toString();
	}

	@Override
	public ResponseObject testConnector(String defId, JSONObject properties) {
		ResponseObject ro = ResponseObject.newOkResponse("暂不支持");
		if (UtilString.isEmpty(defId)) {
			ro.info("请先保存配置");
			return ro;
		}
		return ro;
	}

	@Override
	public SOAPAPI getAPI(Object[] target) {
		return new SOAPAPIImpl((String) target[0]);
	}

	@Override
	public Object call(String evt, Object... data) {
		// On delete, a provider is unregistered from WsServer. A consumer instead has its cached
		// WSDL definition dropped and its handler removed by id. Any other type is left alone.
		if ("afterDelete".equals(evt)) {
			CCModel ccModel = (CCModel) data[0];
			if (ccModel.getType().equals("wsprovider")) {
				WsServer.getInstance().unregiest(ccModel);
			} else if (ccModel.getType().equals("ws")) {
				WsdlUtils.removeDefinition(ccModel);
				WSHandler.unregist(ccModel.getId());
			}
		} else if ("saveBefore".equals(evt)) { //保存前事件
			CCModel ccModel = (CCModel) data[0];
			//清除缓存的WSDL定义
			WsdlUtils.removeDefinition(ccModel);
		}  else if ("saveAfter".equals(evt)) {
			CCModel ccModel = (CCModel) data[0];
			if (data.length > 1) {
				CCModel old = (CCModel) data[1];
				WsServer.getInstance().unregiest(old);
			} else {
				WsServer.getInstance().unregiest(ccModel);
			}
			WsServer.getInstance().regiest(ccModel);
		} else if ("pivkUser".equals(evt)) {
			return ProxyInvoker.get("cc.ws.sysId");
		} else if ("regist".equals(evt)) {
			WSHandler.regist((CCModel) data[0]);
		} else if ("unregist".equals(evt)) {
			WSHandler.unregist((String) data[0]);
		} else if ("wsUnRegiest".equals(evt)) {
			WsServer.getInstance().unregiest((CCModel) data[0]);
		} else if ("getstatus".equals(evt)) {
			CCModel ccModel = (CCModel) data[0];
			StringBuilder str = new StringBuilder();
			if (WsServer.getInstance().isStarted(ccModel.getId())) {
				str.append("<a class='hovershow statusa'  style=''  onclick=\"changeStatus('on',this,'"
						+ ccModel.getId()
						+ "')\" ><span title='点击关闭服务'><i class='awsui-iconfont' style='font-size:17px;color:#63d966;cursor:pointer;'>&#58968;</i></span></a>");
				str.append("&nbsp;");
			} else {
				String titleAttr = "title='点击启动服务'";
				if(WsServer.getInstance().getFailInfo(ccModel.getId())!=null){
					
					titleAttr = "title='"+WsServer.getInstance().getFailInfo(ccModel.getId())+"'";
				}
				
				str.append("<a class='hovershow statusa' style='' onclick=\"changeStatus('off',this,'"
						 + ccModel.getId()  + "')\"><span "+titleAttr+"><i class='awsui-iconfont' style='font-size:17px;color:#868686;cursor:pointer;'>&#58967;</i></span></a>");
				
			}
			return str;
		} else if ("getstatus2".equals(evt)) {
			CCModel ccModel = (CCModel) data[0];
			StringBuilder str = new StringBuilder();
			if (WsServer.getInstance().isStarted(ccModel.getId())) {
				str.append("<a class=''  style='float:left;'  onclick=\"changeStatus('on',this,'"
						+ ccModel.getId()
						+ "')\" ><span title='点击关闭服务'><i class='awsui-iconfont' style='font-size:17px;color:#63d966;cursor:pointer;'>&#58968;</i></span></a>");
				str.append("&nbsp;");
			} else {
				String titleAttr = "title='点击启动服务'";
				if(WsServer.getInstance().getFailInfo(ccModel.getId())!=null){
					
					titleAttr = "title='"+WsServer.getInstance().getFailInfo(ccModel.getId())+"'";
				}
				
				str.append("<a class='' style='float:left;' onclick=\"changeStatus('off',this,'"
						 + ccModel.getId()  + "')\"><span "+titleAttr+"><i class='awsui-iconfont' style='font-size:17px;color:#868686;cursor:pointer;'>&#58967;</i></span></a>");
				
			}
			return str;
		} else if ("isStarted".equals(evt)) {
			String id = (String) data[0];
			return WsServer.getInstance().isStarted(id);
		} else if ("unregiestByAppId".equals(evt)) {
			String appId = (String) data[0];
			// Exceptions are printed and swallowed, so the caller gets null whether or not
			// unregistration succeeded.
			try {
				WsServer.getInstance().unregiestByAppId(appId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ("CCWSServiceSwitch".equals(evt)) {
			String id = (String) data[0];
			// data[1] must be a Boolean; unboxing a null value throws NullPointerException.
			boolean effect = (Boolean) data[1];
			new WSWeb(null).switchAWSCCServiceSwitch(id, effect);
		} else if ("ws.adapter".equals(evt)) {
			String id = (String) data[0];
			return MyAdaptor.binding(id);
		} else if ("getSoapInfo".equals(evt)) {
			CCModel ccModel = (CCModel) data[0];
			return getSoapInfo(ccModel);
		} else if ("getOperName".equals(evt)) {
			CCModel ccModel = (CCModel) data[0];
			WSConfUtil wu = new WSConfUtil(ccModel);
			// Returns the name of the operation nested inside the object from
			// WSConfUtil.getOperation(), whereas getSoapInfo(CCModel) names the outer object.
			return wu.getOperation().getOperation().getName();
		} else if ("getRestPath".equals(evt)) {
			Object o = data[0];
			// Reads the JAX-RS @Path value from a class or method. An element without the
			// annotation gives "", and a non-AnnotatedElement falls through to null.
			if(o instanceof AnnotatedElement){
				Path p = ((AnnotatedElement)o).getAnnotation(Path.class);
				return p==null?"":p.value();
			}
		}
		return null;
	}
	
	
	/**
	 * 输出soap信息
	 */
	private String getSoapInfo(CCModel ccModel) {
		StringBuilder sb = new StringBuilder();
		if (ccModel != null) {
			WSConfUtil util = new WSConfUtil(ccModel);
			sb.append("\t\t服务WSDL:" + util.getWsdl() + "<br>");
			try{
				sb.append("\t\t操作:" + util.getOperation().getName() + "<br>");
			} catch (Exception e) {
				sb.append("\t\t操作:" + errFormat(ExceptionUtil.getMessage(e)) + "<br>");
			}
			
			sb.append("\t\t访问策略:" + (util.getPolicyUtil() == null ? "无" : util.getPolicyUtil().getModel().getName()) + "<br>");
		}
		return sb.toString();
	}

	private String errFormat(Object info) {
		return "<font color='red'>" + info + "</font>";
	}
	
	/**
	 * Returns appId plus the apps it depends on, as listed by queryDependenciesIncludeSelfAndSort.
	 * The sort order is lost in the HashSet because callers only test membership. A null or empty
	 * list gives an empty set.
	 */
	private static Collection<String> getRelateApps(String appId){
		AppContext currentApp = SDK.getAppAPI().getAppContext(appId);
		List<AppContext> listApp = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(currentApp);
		Set<String> appIds = new HashSet<String>();
		if(listApp != null && listApp.size()>0){
			for(AppContext a:listApp){
				appIds.add(a.getId());
			}
		}
		return appIds;
	}
	
	/**
	 * Renders the connector settings page. When defId is set, the model's own appId replaces the
	 * one in the request, so policy filtering and permission checks use the definition's app.
	 */
	public String homePage(RequestParams params){
		Map<String,Object> result = new HashMap<String,Object>();
		String defId = params.get("defId")==null?"":params.get("defId").toString();
    	String appId = params.get("appId")==null?"":params.get("appId").toString();
    	String type = params.get("type")==null?"":params.get("type").toString();
    	
		JSONObject properties = null;
		CCModel model = null;
		if (!UtilString.isEmpty(defId)) {
			model = CCCache.getInstance().getModel(defId);
			appId = model.getAppId();
			properties = JSONObject.parseObject(model.getProperties());
		}
		
		result.put("properties", properties);

		JSONObject settingParam = new JSONObject();
		// Index 0 holds the expression keywords and index 1 the parameters; both go into
		// settingParam and into the top-level map.
		List<String> data = FormulaUtil.getExpressionStr();
		settingParam.put("atExpressKeywords", data.get(0));
		settingParam.put("atExpressParams", data.get(1));
		settingParam.put("appId", appId);
		settingParam.put("sid", getContext().getSessionId());
		settingParam.put("sessionId", getContext().getSessionId());
		// Scope "A" maps to development and "P" to production; any other scope leaves Env empty.
		String sessionScope = getContext().getSessionScope();
		String env = "";
		if (sessionScope.equals("A")) {
			env = "development";
		} else if (sessionScope.equals("P")) {
			env = "production";
		}
		settingParam.put("Env", env);
		result.put("settingParam", settingParam);

		result.put("atExpressKeywords", data.get(0));
		result.put("atExpressParams", data.get(1));
		result.put("ccId", defId);
		result.put("appId", appId);
		
		//WS身份验证策略select选项
		
		Collection<String> c = getRelateApps(appId);
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("wspolicy");
		JSONArray wsPolicyArray = new JSONArray();

		for (CCModel cc : list.values()) {
			if (!c.contains(cc.getAppId())){
				continue;
			}

			JSONObject wsPolicy = new JSONObject();

			wsPolicy.put("label", cc.getName());
			wsPolicy.put("value", cc.getId());

			wsPolicyArray.add(wsPolicy);
		}

		Map<Integer, CCModel> sysIdentityList = CCCache.getInstance().getListByType("acstrategy");

		for (CCModel cc : sysIdentityList.values()) {
			if (!c.contains(cc.getAppId())){
				continue;
			}

			if(!PropertiesUtil.isPolicySupportSOAP(cc)){
				continue;
			}

			// Because of this check, no access strategy is offered for "wsprovider" or an empty
			// type.
			if(!"ws".equals(type)){
				continue;
			}
			
			if (PropertiesUtil.isPolicyPublish(cc)) {
				continue;
			}

			JSONObject sysIdentity = new JSONObject();

			sysIdentity.put("label", cc.getName());
			sysIdentity.put("value", cc.getId());

			wsPolicyArray.add(sysIdentity);
		}

		result.put("wsPolicyArray", wsPolicyArray);

		result.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID()));
		result.put("isShowSLA", AWSSLAConf.isService());
		// The default is api.htm. "ws" switches to connector.htm; "wsprovider" keeps api.htm but
		// adds flags; any other type renders api.htm without the six flags.
		String pageName = "com.evvalio.apps.cc.connector.soap.api.htm";
		
		if(type.equals("ws")){
			//日志
			boolean showLogFlag = PropertiesUtil.isPropertySupport("ws", 1);
			boolean logDefFlag = PropertiesUtil.getPropertyDef("ws", 1);
			//审计
			boolean showAuditFlag = PropertiesUtil.isPropertySupport("ws", 3);
			boolean auditDefFlag = PropertiesUtil.getPropertyDef("ws", 3);
			//服务监控
			boolean showSlaFlag = PropertiesUtil.isPropertySupport("ws", 2);
			boolean slaDefFlag = PropertiesUtil.getPropertyDef("ws", 2);
			
			result.put("showLogFlag", showLogFlag);
			result.put("logDefFlag", logDefFlag);
			result.put("showAuditFlag", showAuditFlag);
			result.put("auditDefFlag", auditDefFlag);
			result.put("showSlaFlag", showSlaFlag);
			result.put("slaDefFlag", slaDefFlag);

			pageName="com.evvalio.apps.cc.connector.soap.connector.htm";
		} else if(type.equals("wsprovider")){
			//日志
			boolean showLogFlag = PropertiesUtil.isPropertySupport("wsprovider", 1);
			boolean logDefFlag = PropertiesUtil.getPropertyDef("wsprovider", 1);
			//审计
			boolean showAuditFlag = PropertiesUtil.isPropertySupport("wsprovider", 3);
			boolean auditDefFlag = PropertiesUtil.getPropertyDef("wsprovider", 3);
			//服务监控
			boolean showSlaFlag = PropertiesUtil.isPropertySupport("wsprovider", 2);
			boolean slaDefFlag = PropertiesUtil.getPropertyDef("wsprovider", 2);
			
			result.put("showLogFlag", showLogFlag);
			result.put("logDefFlag", logDefFlag);
			result.put("showAuditFlag", showAuditFlag);
			result.put("auditDefFlag", auditDefFlag);
			result.put("showSlaFlag", showSlaFlag);
			result.put("slaDefFlag", slaDefFlag);

			pageName="com.evvalio.apps.cc.connector.soap.api.htm";
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.cc.connector.soap", pageName, result);
	}
	/**
	 * Produces the editor's JSON data. An empty defId builds an unsaved CCModel owned by the
	 * current user, and properties stays null. An unknown defId leaves model null, so name is
	 * empty and properties null.
	 */
	public String getSoapInfo(RequestParams params){
		ResponseObject result = ResponseObject.newOkResponse();
		String defId = params.get("defId")==null?"":params.get("defId");
    	String appId = params.get("appId");
		try {
			String name = "";
			JSONObject properties = null;
			CCModel model = null;
			boolean debug = false;
			
			if (UtilString.isEmpty(defId)) {
				model = new CCModel();
				model.setCreateUser(getContext().getUID());
				model.setAppId(appId);
			} else {
				model = CCCache.getInstance().getModel(defId);
				if (model != null) {
					properties = JSONObject.parseObject(model.getProperties());

					name = model.getName();

					debug = model.isLog();

					if (model.getType().equals("ws")) {
						
						String inputP = UtilJson.optString(properties, "input");
						
						String sv = UtilJson.optString(properties, "serviceName");
						String p = UtilJson.optString(properties, "portName");
						
						String op = UtilJson.optString(properties, "operate");
						
						// A failure to load the WSDL is reported in errorMsg, but processing goes
						// on with d null. The service array then holds only its placeholder, and
						// the port and operation arrays are empty.
						Definition d = null;
						try {
							d = WsdlUtils.getDefinition(model);
						} catch (Exception e) {
							result.put("errorMsg", e.getMessage());
						}
						
						JSONArray arrayService = getWSDLServiceArray(d);
						result.put("arrayService", arrayService);
						JSONArray arrayPort = getWSDLPortArray(d,sv);
						result.put("arrayPort", arrayPort);
						JSONArray arrayOperate = getWSDLOperateArray(d,sv,p);
						result.put("arrayOperate", arrayOperate);

						// "operate" is expected to be a JSON string of opName, input and output,
						// matching the option values of getWSDLOperateArray. A missing or non-JSON
						// value leaves all three null, so no binding lookup happens.
						JSONObject opjo = new JSONObject();
						
						if(!UtilString.isEmpty(op)&&UtilJson.mayBeJSON(op)){
							opjo = JSONObject.parseObject(op);
						}
						String opName = opjo.containsKey("opName") ? opjo.getString("opName") : null;
						String input = opjo.containsKey("input") ? opjo.getString("input") : null;
						String output = opjo.containsKey("output") ? opjo.getString("output") : null;
						Port port = null;
						BindingOperation bp = null;
						try{
							if(d!=null&&opName!=null){
								// sv is the full QName string, while the port is looked up by
								// local name only. For example,
								// QName.valueOf("{urn:demo}OrderService") yields namespace
								// urn:demo and local part OrderService.
								port = d.getService(QName.valueOf(sv)).getPort(QName.valueOf(p).getLocalPart());
								if(port!=null){
									bp = port.getBinding().getBindingOperation(opName, input, output);
								}
							}
							// A stored non-empty input is kept, and so is the stored value when no
							// binding operation resolved. A sample XML message is generated only
							// when an operation resolved and the stored input is empty. Any
							// exception resets input to "".
							if((properties.containsKey("input")&&!UtilString.isEmpty(inputP))||bp==null){
								properties.put("input", properties.getString("input"));
							}else{
								//根据操作定义生成输入参数的XML
								String s = Adapter.WS.binding(defId).buildStringMessageFromInput(true);
								properties.put("input", s);
							}
						} catch(Exception e){
							e.printStackTrace();
							result.put("errorMsg", e.getMessage());
							properties.put("input", "");
						}
					}
					
					if(model.getType().equals("wsprovider")){
						// Gives the page a base URL ending in "id=" for provider definitions.
						result.put("apiUrl", AWSPortalConf.getUrl()+"/api?id=");
					}

					// For both types, a missing or empty address is filled with the address
					// WSConfUtil computes for the model.
					String address = UtilJson.optString(properties, "address");
					if (address.equals("")) {
						properties.put("address", WSConfUtil.create(model).getAddress());
					}
					
				}
			}

			
			result.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID()));

			result.put("diyData", new JSONArray());
			
			// The service list uses appId from the request, not from the loaded model.
			JSONArray soapList = CCUtil.findSoapServices(appId);
			result.put("list",soapList);
			
			result.put("properties", properties);
			result.put("ccId", defId);
			result.put("name", name);
			result.put("debug", debug);
			
		} catch (Exception e) {
			// Any exception turns the response into an error that carries its message.
			result.err(e.getMessage());
		}
		return result.toString();
	}
	/**
	 * Loads the WSDL directly from wsdlUrl. On failure, the response is an error but still carries
	 * an array holding just the placeholder.
	 */
	public String getWSDLServiceInfo(RequestParams params){
		ResponseObject result = ResponseObject.newOkResponse();
		String defId = params.get("defId")==null?"":params.get("defId").toString();
    	String wsdlUrl = params.get("wsdlUrl")==null?"":params.get("wsdlUrl").toString();
    	String sv = params.get("serviceName")==null?"":params.get("serviceName").toString();
    	
		Definition d = null;
		try {
			d = WsdlUtils.getDefinition(wsdlUrl);
		} catch (Exception e) {
			result.err(e.getMessage());
		}
		JSONArray array = getWSDLServiceArray(d);
		result.put("array", array);
		return result.toString();
	}
	/**
	 * Index 0 is always the placeholder, so real services start at index 1. Each service shows its
	 * local part and carries the full QName string, which later comes back as serviceName and is
	 * parsed with QName.valueOf.
	 */
	public JSONArray getWSDLServiceArray(Definition d){
		JSONArray array = new JSONArray();
		{
			JSONObject emptyOp = new JSONObject();
			emptyOp.put("label", "");
			emptyOp.put("value", "请选择");
			array.add(emptyOp);
		}
		if(d!=null){
			Iterator it = WSProfile.getAllServices(d);
			while(it.hasNext()){
				QName q = (QName)it.next();
				JSONObject each = new JSONObject();
				each.put("label", q.getLocalPart());
				each.put("value", q.toString());
				array.add(each);
			}
		}
		return array;
	}
	public String getWSDLPortInfo(RequestParams params){
		ResponseObject result = ResponseObject.newOkResponse();
		String defId = params.get("defId")==null?"":params.get("defId").toString();
    	String wsdlUrl = params.get("wsdlUrl")==null?"":params.get("wsdlUrl").toString();
    	String sv = params.get("serviceName")==null?"":params.get("serviceName").toString();
		Definition d = null;
		try {
			d = WsdlUtils.getDefinition(wsdlUrl);
		} catch (Exception e) {
			result.err(e.getMessage());
		}
		JSONArray array = getWSDLPortArray(d, sv);
		result.put("array", array);
		return result.toString();
	}
	/**
	 * A null d or sv gives an empty array; there is no placeholder entry. Only ports that
	 * WSProfile accepts as SOAP ports are listed, using the port name as both label and value. An
	 * exception is printed and the entries collected so far are returned.
	 */
	public JSONArray getWSDLPortArray(Definition d,String sv){
		JSONArray array = new JSONArray();
		if(d!=null&&sv!=null){
			try{
				Iterator it = WSProfile.getPorts(d,QName.valueOf(sv));
				WSProfile wsp = new WSProfile();
				while(it.hasNext()){
					Port port = (Port)it.next();
					if(wsp.isSoapPort(port)){
						JSONObject each = new JSONObject();
						each.put("label", port.getName());
						each.put("value", port.getName());
						array.add(each);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return array;
	}
	public String getWSDLOperateInfo(RequestParams params){
		ResponseObject result = ResponseObject.newOkResponse();
		String defId = params.get("defId")==null?"":params.get("defId").toString();
    	String wsdlUrl = params.get("wsdlUrl")==null?"":params.get("wsdlUrl").toString();
    	String sv = params.get("serviceName")==null?"":params.get("serviceName").toString();
    	String p = params.get("port")==null?"":params.get("port").toString();
		Definition d = null;
		try {
			d = WsdlUtils.getDefinition(wsdlUrl);
		} catch (Exception e) {
			result.err(e.getMessage());
		}
		JSONArray array = getWSDLOperateArray(d, sv, p);
		result.put("array", array);
		return result.toString();
	}
	/**
	 * Any null argument gives an empty array. Each operation's value is its opName/input/output
	 * map serialized to JSON, which getSoapInfo later parses back.
	 */
	public JSONArray getWSDLOperateArray(Definition d,String sv,String p){
		JSONArray array = new JSONArray();
		if(d!=null&&sv!=null&&p!=null){
			try{
				Iterator it = WSProfile.getBindingOperations(d, QName.valueOf(sv), QName.valueOf(p).getLocalPart());
				if(it!=null){
					//按操作名排序
					List<BindingOperation> list = Cache.iteratorToList(it);
					Collections.sort(list, new Comparator<BindingOperation>(){
						@Override
						public int compare(BindingOperation o1, BindingOperation o2) {
							// This is String.compareTo, which orders by character code, so "Zeta"
							// sorts before "alpha".
							return o1.getName().compareTo(o2.getName());
						}
					});
					for(BindingOperation bp : list){
						// Hashtable rejects null values, so input and output are added only when
						// the binding element exists and has a name. For example, getOrder with
						// input getOrderRequest and an unnamed output serializes to
						// {"opName":"getOrder","input":"getOrderRequest"}.
						Map m = new Hashtable();
						m.put("opName",bp.getName());
						if(bp.getBindingInput()!=null&&bp.getBindingInput().getName()!=null){
							m.put("input",bp.getBindingInput().getName());
						}
						if(bp.getBindingOutput()!=null&&bp.getBindingOutput().getName()!=null){
							m.put("output",bp.getBindingOutput().getName());
						}
						JSONObject each = new JSONObject();
						each.put("label", bp.getName());
						each.put("value", JSONObject.toJSON(m).toString());
						array.add(each);
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return array;
	}

}
