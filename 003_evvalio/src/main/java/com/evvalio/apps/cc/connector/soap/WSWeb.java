/*
 * Serves the console's web-service pages: it switches a cached connector model's service on or
 * off, and it builds the overview of published REST, SOAP and Web API interfaces, either as HTML
 * merged into a page template or as JSON. Switching goes through switchAWSCCServiceSwitch. It
 * registers or unregisters the model with WsServer, stores the status only on a master call,
 * writes an audit entry and, on the master, sends the same operation to the cluster. The listing
 * methods read WsServer's registries, the app loaders and CCCache on every call, and they sort the
 * entries before rendering them. genClientJar runs the CXF WSDL-to-Java tool into a per-model temp
 * directory and then checks that the jar holds compiled classes.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.dao.CC;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.apps.AppController;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.ws.RestRegistModel;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import jodd.io.FileUtil;

import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.tools.common.CommandInterfaceUtils;
import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.wsdlto.WSDLToJava;
import org.apache.cxf.transport.AbstractDestination;
import org.apache.cxf.wsdl.WSDLManager;

/**
 * Links generated for the current session take the session id from getContext().
 */
public class WSWeb extends ActionWeb {

	public WSWeb(UserContext me) {
		super(me);
	}

	/**
	 * Non-master form of the switch: save stores nothing and no cluster operation is sent, so only
	 * the local registration change and the audit entry happen.
	 */
	public String switchAWSCCServiceSwitch(String id, boolean effect){
		return switchAWSCCServiceSwitch(id, false, effect);
	}

	/**
	 * Does nothing unless master is true, so calls made with master false never write the model.
	 * Otherwise a CCModel built through setModel gets the status.effect property and is stored by
	 * CC with auditSave(false).
	 */
	private void save(CCModel ccModel, boolean effect, boolean master) {
		if(!master) {
			return;
		}
		CCModel copy = new CCModel();
		copy.setModel(ccModel);
		copy.getPropertiesJson().put("status.effect", effect);
		new CC().auditSave(false).store(copy);
	}

	/**
	 * Turns one cached model's service on or off and returns the ResponseObject as a string.
	 * Policy-group and Web API models are not touched in WsServer, so only their stored status
	 * changes. Other models are registered with WsServer. A non-empty failure info after
	 * registration makes the answer an error and skips saving. When a service that is not started
	 * is stopped, op stays empty and no audit entry is written, but the cluster broadcast still
	 * goes out when master is true.
	 */
	public String switchAWSCCServiceSwitch(String id, boolean master,boolean effect){
		ResponseObject object = ResponseObject.newOkResponse();
		CCModel ccModel = CCCache.getInstance().get(id);
		String op ="";
		String group = ccModel.getGroup();
		if("policy".equals(group) || CCUtil.isWebAPI(ccModel)) {
			op = effect ? "StartPolicy":"StopPolicy";
			save(ccModel, effect, master);
			object.msg(effect ? "开启成功" : "关闭成功");
		}else {
			if (effect) {
				op = "StartAPI";
				WsServer.getInstance().regiest(ccModel);
				String info=WsServer.getInstance().getFailInfo(id);
				if (!UtilString.isEmpty(info)) {
					object.err("开启失败：" + info);
				} else {
					save(ccModel, true, master);
					object.msg("开启成功");
				}
			} else {
				// Unregistering happens only for a running service. In both cases the answer
				// reports success and the stopped status is saved.
				if (WsServer.getInstance().isStarted(id)) {
					op = "StopAPI";
					WsServer.getInstance().unregiest(ccModel);
				}
				object.msg("关闭成功");
				save(ccModel, false, master);
			}
		}

		if(!UtilString.isEmpty(op)) {
			// The audit user comes from the dispatcher's current request, not from the context
			// passed to the constructor.
			UserContext me= DispatcherRequest.getUserContext();
			SDK.getLogAPI().audit("SYSTEM","cc", me.getUID(),op,ccModel.getId(),CCUtil.getModelAudit(ccModel),me.getClientIP(), Level.INFO);
		}
		if(master) {
			// Other nodes receive the type, id and effect as string pairs, with the flag sent as
			// "true" or "false".
			ClusterAPI.sendClusterOp(new String[]{"type","op_cc","id",id,"effect",String.valueOf(effect)});
		}
		return object.toString();
	}


	/**
	 * Builds the console overview page. The Web API side-list links, the three counts and the
	 * three rendered lists go into the macro map, which is merged into console.i.cc.overview.htm.
	 * webAPICount is the number of visible API controllers left after getSortApis.
	 */
	public String getOverview(){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		StringBuffer sb = new StringBuffer();
		Map<String, AppLoader> loaders = AppsLoader.getInstance().getAppLoaders();
		List<Map.Entry<String, AppController>> apiControllers = new ArrayList<Map.Entry<String, AppController>>();
		for (Map.Entry<String, AppLoader> e : loaders.entrySet()) {
			AppLoader loader = e.getValue();
			Map<String, AppController> appControllers = loader.getAppController();

			// getSortApis keeps only visible API controllers, so apps without any add nothing to
			// apiControllers.
			appControllers = getSortApis(appControllers);

			if (appControllers.entrySet().size() > 0) {
				apiControllers.addAll(appControllers.entrySet());
			}
		}
		// Sorts the controllers of all apps together by apiName alone, so entries from different
		// apps interleave.
		Collections.sort(apiControllers, new Comparator<Map.Entry<String, AppController>>() {
			@Override
			public int compare(Map.Entry<String, AppController> o1, Map.Entry<String, AppController> o2) {
				Controller c1 = o1.getValue().getController().getAnnotation(Controller.class);
				Controller c2 = o2.getValue().getController().getAnnotation(Controller.class);
				return c1.apiName().compareTo(c2.apiName());
			}
		});
		for(Map.Entry<String, AppController> ec:apiControllers) {
			AppController appController = ec.getValue();
			Class<?> controllerCls = appController.getController();
			Controller controller = controllerCls.getAnnotation(Controller.class);
			// Each link opens the API info command for this session and carries the app id and the
			// controller key as apiCls.
			String url = "./w?cmd=CONSOLE_I_CC_API_INFO&sid=" + getContext().getSessionId() + "&appId=" + appController.getAppLoader().getAppContext().getId() + "&apiCls=" + ec.getKey();
			sb.append("<a child-list id = \"api_"+ec.getKey()+"\" url=\"" + url + "\">" + controller.apiName() + "</a>");
		}

		macroLibraries.put("apilist", sb.toString());
		macroLibraries.put("sid", getContext().getSessionId());
		Map<String, RestRegistModel> restDestinations = WsServer.getInstance().getRestRegst();
		int restCount= restDestinations.size();
		int webApiCount = apiControllers.size();
		// jaxwsCount counts every server WsServer holds. getSoapAPIlist prints only those whose
		// endpoint has both a name and an interface, so the count can be larger than the number of
		// listed rows.
		int jaxwsCount = WsServer.getServers().size();
		macroLibraries.put("restCount",restCount);
		macroLibraries.put("webAPICount",webApiCount);
		macroLibraries.put("jaxwsCount",jaxwsCount);
		macroLibraries.put("restlist",getRestList());
		macroLibraries.put("webapilist",getWebAPIList());
		macroLibraries.put("soapapilist",getSoapAPIlist());
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.overview.htm", macroLibraries);
	}

	/**
	 * Renders the REST resources as an HTML list. Entries are sorted first by app id, then by key.
	 * The base URL is the portal URL joined to RS_SERVLET with exactly one slash, so portal URLs
	 * ending in /portal/ and in /portal both give /portal/ followed by RS_SERVLET.
	 */
	private String getRestList() {
		List<Map.Entry<String, RestRegistModel>> restEntries = new ArrayList<Map.Entry<String, RestRegistModel>>(WsServer.getInstance().getRestRegst().entrySet());
		Collections.sort(restEntries, new Comparator<Map.Entry<String, RestRegistModel>>() {
			public int compare(Map.Entry<String, RestRegistModel> o1, Map.Entry<String, RestRegistModel> o2) {
				String app1 = o1.getValue().getController().getAppLoader().getAppContext().getId();
				String app2 = o2.getValue().getController().getAppLoader().getAppContext().getId();
				int t = app1.compareTo(app2);
				return (t==0)?o1.getKey().compareTo(o2.getKey()):t;
			}
		});
		String url = AWSPortalConf.getUrl();
		if(url.endsWith("/")){
			url+=WsServer.RS_SERVLET;
		}else{
			url+="/"+WsServer.RS_SERVLET;
		}
		StringBuilder sb=new StringBuilder();
		sb.append("<h2 class=\"title\">接口</h2>");
		sb.append("<ul>");
		List<AppContext> list = AMCUtil.queryAllAppsList();
		boolean empty = true;
		// Only ACTIVE apps are listed. Output follows the order of queryAllAppsList; each app
		// scans the whole sorted list, so within an app the entries keep the app-id/key order.
		appLoop:for(AppContext appContext:list){
			if(!"ACTIVE".equals(appContext.getRuntimeState())){
				continue appLoop;
			}
			for (Map.Entry<String, RestRegistModel> e : restEntries) {
				if (e.getValue().getController().getAppLoader().getAppContext().getId().equals(appContext.getId())) {
					empty=false;
					Controller c = e.getValue().getController().getController().getAnnotation(Controller.class);
					String id = e.getKey();
					// Clicking the left block opens the resource's WADL, url + id + ?_wadl, in a
					// tab named ws_ plus the id.
					String evt=Html.toHtmlJSEvent("onclick", "openTab", "ws_" + id, url +id+ "?_wadl",c.apiName());
					sb.append("<li>");
					sb.append("<div class='left' "+evt+">");
					// The anchor text falls back to the registration key when the controller has
					// no apiName.
					sb.append("<a title='"+url+id+"'>" +(UtilString.isEmpty(c.apiName())?id:c.apiName()) + "</a>");
					AppContext app = e.getValue().getController().getAppLoader().getAppContext();
					String desc = UtilString.isEmpty(c.desc()) ? "NO Desc" : c.desc();
					sb.append("<div class=\"description\">");
					sb.append(desc);
					sb.append("</div>");
					sb.append("</div>");
					sb.append("<div class=\"right\">");
					sb.append(getAppInfo(app.getId(), app.getName(),id,url));
					sb.append("</div>");
					sb.append("</li>");
				}
			}
		}
		// When no active app owns a REST resource, a single placeholder item pointing to the
		// publishing guide is emitted instead.
		if(empty){
			sb.append("<li class='restEmpty'>");
			sb.append("<div class='left'>");
			sb.append("<a style='font-style:italic' target='httpdoc' href='https://docs.platform.example/reference-guide/api-guide/appendix/publish_restful_api.html'>暂无接口，参考接口文档发布一个？</a>");
			sb.append("<div class=\"description\">");
			sb.append("");
			sb.append("</div>");
			sb.append("</div>");
			sb.append("<div class=\"right\">");
			sb.append("</div>");
			sb.append("</li>");
		}
		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * Right-hand cell for a REST entry: the app name and id, then WADL and openapi.json links. The
	 * Swagger UI link is added only when Quota.isPRD() is false. For id orders the links are url +
	 * orders?_wadl and url + orders/openapi.json.
	 */
	private StringBuilder getAppInfo(String appId, String name,String id,String url) {
		StringBuilder sb = new StringBuilder();
		sb.append("<span class=\"right\">");
		sb.append("<label>" + name + "(" + appId + ")</label>");
		sb.append("<div class=\"detail\">");
		String openapi=url +id+ "/openapi.json";
		String wadl=url +id+ "?_wadl";
		StringBuilder links = new StringBuilder();
		links.append("<a href='"+wadl+"' target='_blank'>WADL</a>" +
				"<label class=\"line\">|</label>" +
				"<a href='"+openapi+"' target='_blank'>" +
				" JSON</a>");
		if(!Quota.isPRD()) {
			String swaggerui=url +id+ "/api-docs/?url="+openapi;
			links.append("<label class=\"line\">|</label>");
			links.append("<a href='"+swaggerui+"' target='_blank'>Swagger UI</a>");
		}
		sb.append(links);
		sb.append(" </div>");
		sb.append("</span>");
		return sb;
	}

	//获取总览数据
	public String getCCOverview(){
		// JSON counterpart of getOverview. Here webAPICount is the size of getWebAPIData's array,
		// and the three lists come from the Data methods.
		ResponseObject result = ResponseObject.newOkResponse();
		Map<String, RestRegistModel> restDestinations = WsServer.getInstance().getRestRegst();
		JSONArray webApiArr = this.getWebAPIData();
		int restCount= restDestinations.size();
		int webApiCount = webApiArr.size();
		int jaxwsCount = WsServer.getServers().size();
		JSONObject data=new JSONObject();
		data.put("restCount",restCount);
		data.put("webAPICount",webApiCount);
		data.put("jaxwsCount",jaxwsCount);
		data.put("restData",getRestData());
		data.put("webApiData",webApiArr);
		data.put("soapApiData",getSoapAPIData());
		result.put("data",data);
		return result.toString();
	}

	//获取rest数据
	public JSONArray getRestData(){
		// Uses the same selection, ordering and URLs as getRestList, but each resource becomes a
		// JSON object. swaggerui is an empty string when Quota.isPRD() is true, and no placeholder
		// entry is added when nothing matches.
		JSONArray array=new JSONArray();
		List<Map.Entry<String, RestRegistModel>> restEntries = new ArrayList<Map.Entry<String, RestRegistModel>>(WsServer.getInstance().getRestRegst().entrySet());
		Collections.sort(restEntries, new Comparator<Map.Entry<String, RestRegistModel>>() {
			public int compare(Map.Entry<String, RestRegistModel> o1, Map.Entry<String, RestRegistModel> o2) {
				String app1 = o1.getValue().getController().getAppLoader().getAppContext().getId();
				String app2 = o2.getValue().getController().getAppLoader().getAppContext().getId();
				int t = app1.compareTo(app2);
				return (t==0)?o1.getKey().compareTo(o2.getKey()):t;
			}
		});
		String url = AWSPortalConf.getUrl();
		if(url.endsWith("/")){
			url+=WsServer.RS_SERVLET;
		}else{
			url+="/"+WsServer.RS_SERVLET;
		}
		List<AppContext> list = AMCUtil.queryAllAppsList();
		boolean empty = true;
		// Apps whose runtime state is not ACTIVE contribute nothing, even when their resources are
		// registered.
		appLoop:for(AppContext appContext:list){
			if(!"ACTIVE".equals(appContext.getRuntimeState())){
				continue appLoop;
			}
			for (Map.Entry<String, RestRegistModel> e : restEntries) {
				if (e.getValue().getController().getAppLoader().getAppContext().getId().equals(appContext.getId())) {
					empty=false;
					JSONObject json=new JSONObject();
					Controller c = e.getValue().getController().getController().getAnnotation(Controller.class);
					String id = e.getKey();
					AppContext app = e.getValue().getController().getAppLoader().getAppContext();
					String desc = UtilString.isEmpty(c.desc()) ? "NO Desc" : c.desc();
					String openapi=url +id+ "/openapi.json";
					String wadl=url +id+ "?_wadl";
					String swaggerui="";
					if(!Quota.isPRD()) {
						swaggerui=url +id+ "/api-docs/?url="+openapi;
					}

					json.put("id",id);
					json.put("title",url+id);
					json.put("name",UtilString.isEmpty(c.apiName())?id:c.apiName());
					json.put("desc",desc);
					json.put("appId",app.getId());
					json.put("appName",app.getName());
					json.put("wadl",wadl);
					json.put("openapi",openapi);
					json.put("swaggerui",swaggerui);
					array.add(json);
				}
			}
		}
		if(empty){
			String s = "https://docs.platform.example/reference-guide/api-guide/appendix/publish_restful_api.html";
		}
		return array;
	}

	//获取SOAP API服务列表数据
	public JSONArray getSoapAPIData(){
		// Lists SOAP servers as JSON, each identified by the model's serviceId. The registry is
		// copied into a new map first, so this pass works on a fixed set of keys.
		JSONArray array=new JSONArray();
		Map<String, Server> destinations = new LinkedHashMap<String, Server>(WsServer.getServers());
		List<String> serviceIds = new ArrayList<String>(destinations.keySet());
		// Sorts by app id, then by serviceId. If either model is missing from CCCache, the pair
		// counts as equal.
		Collections.sort(serviceIds, new Comparator<String>() {
			public int compare(String o1, String o2) {
				CCModel c1 = CCCache.getInstance().getModel(o1);
				CCModel c2 = CCCache.getInstance().getModel(o2);
				if (c1 != null && c2 != null) {
					if (c1.getAppId().equals(c2.getAppId())) {
						return c1.getString("serviceId").compareTo(c2.getString("serviceId"));
					} else {
						return c1.getAppId().compareTo(c2.getAppId());
					}
				}
				return 0;
			}
		});
		for (String id : serviceIds) {
			CCModel cc = CCCache.getInstance().getModel(id);
			// Servers whose model is no longer in the cache are skipped.
			if (cc == null) {
				continue;
			}
			AbstractDestination sd = (AbstractDestination) destinations.get(id).getDestination();
			// Only endpoints with both a name and an interface are reported.
			if (null != sd.getEndpointInfo().getName() && null != sd.getEndpointInfo().getInterface()) {

				String svId = cc.getString("serviceId");
				AppContext app = SDK.getAppAPI().getAppContext(cc.getAppId());
				JSONObject json=new JSONObject();
				json.put("id",svId);
				json.put("name",cc.getName()==null?"":cc.getName());
				// The WSDL address is looked up in WsServer by the model's serviceId, not by the
				// registry key.
				json.put("wsdl",WsServer.getWsdl(svId));
				json.put("desc",cc.getDesc()==null?"":cc.getDesc());
				json.put("appId",app.getId());
				json.put("appName",app.getName());
				array.add(json);
			}
		}
		return array;
	}

	//获取WebAPI列表数据
	public JSONArray getWebAPIData(){
		// Collects the visible API controllers of each app and orders them by app, then by
		// apiName. orders numbers the apps 1, 2, 3 in the loaders map's iteration order, so with
		// apps A then B, every A entry comes before any B entry.
		JSONArray array=new JSONArray();
		Map<String, AppLoader> loaders = AppsLoader.getInstance().getAppLoaders();
		Map<String, Integer> orders = new HashMap<String, Integer>();
		List<Map.Entry<String, AppController>> apiControllers = new ArrayList<Map.Entry<String, AppController>>();
		int order = 1;
		for (Map.Entry<String, AppLoader> e : loaders.entrySet()) {
			AppLoader loader = e.getValue();
			orders.put(loader.getAppContext().getId(), order++);
			Map<String, AppController> appControllers = loader.getAppController();
			appControllers = getSortApis(appControllers);
			if (appControllers.entrySet().size() > 0) {
				apiControllers.addAll(appControllers.entrySet());
			}
		}
		Collections.sort(apiControllers, new Comparator<Map.Entry<String, AppController>>() {
			@Override
			public int compare(Map.Entry<String, AppController> o1, Map.Entry<String, AppController> o2) {
				// App contexts are compared first so each app's entries stay together; apiName
				// decides only within one app.
				if(!o1.getValue().getAppLoader().getAppContext().equals(o2.getValue().getAppLoader().getAppContext())) {
					return Integer.compare(orders.get(o1.getValue().getAppLoader().getAppContext().getId()), orders.get(o2.getValue().getAppLoader().getAppContext().getId()));
				}
				Controller c1 = o1.getValue().getController().getAnnotation(Controller.class);
				Controller c2 = o2.getValue().getController().getAnnotation(Controller.class);
				return c1.apiName().compareTo(c2.apiName());
			}
		});
		for (Map.Entry<String, AppController> ec : apiControllers) {
			JSONObject json=new JSONObject();
			AppController appController = ec.getValue();
			Class<?> controllerCls = appController.getController();
			Controller controller = controllerCls.getAnnotation(Controller.class);
			json.put("id",ec.getKey());
			json.put("name",controller.apiName());
			// A null description is sent as an empty string.
			json.put("desc",controller.desc()==null?"":controller.desc());
			json.put("appId",appController.getAppLoader().getAppContext().getId());
			json.put("appName",appController.getAppLoader().getAppContext().getName());
			array.add(json);
		}
		return array;
	}

	/**
	 * HTML version of getSoapAPIData: one item per reported server, which opens its WSDL in a tab
	 * when clicked.
	 */
	private String getSoapAPIlist() {
		Map<String, Server> destinations = new LinkedHashMap<String, Server>(WsServer.getServers());
		List<String> serviceIds = new ArrayList<String>(destinations.keySet());
		// Like getSoapAPIData, keys whose model is no longer cached compare as equal and are skipped.
		Collections.sort(serviceIds, new Comparator<String>() {
			public int compare(String o1, String o2) {
				CCModel c1 = CCCache.getInstance().getModel(o1);
				CCModel c2 = CCCache.getInstance().getModel(o2);
				if (c1 == null || c2 == null) {
					return 0;
				}
				if (c1.getAppId().equals(c2.getAppId())) {
					return c1.getString("serviceId").compareTo(c2.getString("serviceId"));
				} else {
					return c1.getAppId().compareTo(c2.getAppId());
				}
			}
		});
		StringBuilder sb=new StringBuilder();
		for (String id : serviceIds) {
			CCModel cc = CCCache.getInstance().getModel(id);
			if (cc == null) {
				continue;
			}
			AbstractDestination sd = (AbstractDestination) destinations.get(id).getDestination();
			if (null != sd.getEndpointInfo().getName() && null != sd.getEndpointInfo().getInterface()) {

				String svId = cc.getString("serviceId");
				String evt = Html.toHtmlJSEvent("onclick", "openTab", svId,WsServer.getWsdl(svId),cc.getName());
				sb.append("<li "+evt+">");
				// The model description becomes an escaped title tooltip only when it is
				// non-empty; otherwise the anchor shows only the serviceId.
				if(UtilString.isEmpty(cc.getDesc())){
					sb.append("<a>" + svId + "</a>");
				}else{
					sb.append("<a title=\""+Html.escape(cc.getDesc())+"\">"+ svId + "</a>");
				}
				AppContext app = SDK.getAppAPI().getAppContext(cc.getAppId());
				// The WSDL address is HTML-escaped before it is placed as text in the detail
				// block.
				sb.append(getAppInfo(app.getId(), app.getName(),Html.htmlEscape(WsServer.getWsdl(svId))));
				sb.append("<div class=\"description\">");
				sb.append(cc.getName()==null?"":cc.getName());
				sb.append("</div>");
				sb.append("</li>");
			}
		}
		return sb.toString();
	}

	/**
	 * HTML list of the visible Web API controllers, sorted by apiName across all apps. Each item
	 * and its anchor both carry the click handler that opens the API info page.
	 */
	private String getWebAPIList() {
		Map<String, AppLoader> loaders = AppsLoader.getInstance().getAppLoaders();
		List<Map.Entry<String, AppController>> apiControllers = new ArrayList<Map.Entry<String, AppController>>();
		for (Map.Entry<String, AppLoader> e : loaders.entrySet()) {
			AppLoader loader = e.getValue();
			Map<String, AppController> appControllers = loader.getAppController();
			appControllers = getSortApis(appControllers);
			if (appControllers.entrySet().size() > 0) {
				apiControllers.addAll(appControllers.entrySet());
			}
		}
		Collections.sort(apiControllers, new Comparator<Map.Entry<String, AppController>>() {
			@Override
			public int compare(Map.Entry<String, AppController> o1, Map.Entry<String, AppController> o2) {
				Controller c1 = o1.getValue().getController().getAnnotation(Controller.class);
				Controller c2 = o2.getValue().getController().getAnnotation(Controller.class);
				return c1.apiName().compareTo(c2.apiName());
			}
		});
		StringBuilder sb=new StringBuilder();
		for(Map.Entry<String, AppController> ec:apiControllers) {
			AppController appController = ec.getValue();
			Class<?> controllerCls = appController.getController();
			Controller controller = controllerCls.getAnnotation(Controller.class);
			String url = "./w?cmd=CONSOLE_I_CC_API_INFO&sid=" + getContext().getSessionId() + "&appId=" + appController.getAppLoader().getAppContext().getId() + "&apiCls=" + ec.getKey();
			String evt = Html.toHtmlJSEvent("onclick", "openTab", "api_"+ec.getKey(),url,controller.apiName());
			sb.append("<li "+evt+">");
			sb.append("<a href=\"javascript:void(0);\" " + evt + ">" + controller.apiName() + "</a>");
			sb.append(getAppInfo(appController.getAppLoader().getAppContext().getId(), appController.getAppLoader().getAppContext().getName()));
			sb.append("<div class=\"description\">");
			sb.append(controller.desc()==null?"":controller.desc());
			sb.append("</div>");
			sb.append("</li>");
		}
		return sb.toString();
	}

	/**
	 * SOAP form of the right-hand cell: the detail block shows the WSDL text exactly as passed in,
	 * which the caller has already escaped.
	 */
	private StringBuilder getAppInfo(String appId, String name,String wsdl) {
		StringBuilder sb = new StringBuilder();
		sb.append("<span class=\"right\">");
		sb.append("<label>" + name + "(" + appId + ")</label>");
		sb.append("<div class=\"detail\">");
		sb.append(wsdl);
		sb.append(" </div>");
		sb.append("</span>");
		return sb;
	}


	/**
	 * Web API form of the right-hand cell: only the app name and id, with no detail block.
	 */
	private StringBuilder getAppInfo(String appId, String name) {
		StringBuilder sb = new StringBuilder();
		sb.append("<span class=\"right\">");
		sb.append("<label>" + name + "(" + appId + ")</label>");
		sb.append("</span>");
		return sb;
	}

	/**
	 * Generates a client jar for a SOAP model's WSDL. The jar name is the local part of the
	 * serviceName QName; failing that, the first service in the WSDL definition; failing that, the
	 * first port type. With none of these it returns a warning. For example, serviceName
	 * {ns}OrderService gives OrderService.jar.
	 */
	public String genClientJar(String id) {
		CCModel model = CCCache.getInstance().getModel(id);
		String sn = model.getString("serviceName");
		String jarName = null;
		if (!UtilString.isEmpty(sn)) {
			QName q = QName.valueOf(sn);
			jarName = q.getLocalPart();
		}

		Definition d = WsdlUtils.getDefinition(model);
		if (UtilString.isEmpty(jarName)) {
			try {
				Set<?> set;
				set = d.getAllServices().keySet();
				Iterator<?> it = set.iterator();
				if (it.hasNext()) {
					QName q = ((QName) it.next());
					jarName = q.getLocalPart();
				}
				if (UtilString.isEmpty(jarName)) {
					set = d.getPortTypes().keySet();
					it = set.iterator();
					if (it.hasNext()) {
						QName q = ((QName) it.next());
						jarName = q.getLocalPart();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (UtilString.isEmpty(jarName)) {
			return ResponseObject.newWarnResponse("生成失败,无法确定名称").toString();
		}
		String jarFile = jarName + ".jar";
		// Output goes to ./tmp/ plus the model id. That directory is deleted first so files from
		// an earlier run are not mixed in, and a delete failure is rethrown as AWSException.
		File dir = new File("./tmp/" + model.getId());
		if (dir.exists()) {
			try {
				FileUtil.delete(dir);
			} catch (IOException e) {
				throw new AWSException(e);
			}
		}
		// Removes the model's definition from the default bus's WSDLManager before the tool loads
		// the WSDL from WsdlUtils.getUrl.
		WSDLManager m = BusFactory.getDefaultBus().getExtension(WSDLManager.class);
		m.removeDefinition(d);
		// -clientjar makes wsdl2java package the generated classes as the named jar inside the -d
		// directory.
		String[] args = new String[] { "-clientjar", jarFile, "-d", dir.getPath(), WsdlUtils.getUrl(model) };
		// The response starts as a warning and stays one if the tool finishes without producing
		// the jar.
		ResponseObject ro = ResponseObject.newWarnResponse();
		try {
			CommandInterfaceUtils.commandCommonMain();
			WSDLToJava w2j = new WSDLToJava(args);
			ToolContext t = new ToolContext();
			w2j.run(t);
			File jar = new File(dir, jarFile);
			if (jar.exists()) {
				// A jar without .class entries means no classes were compiled, so the message asks
				// for tools.jar to be copied into the running JRE's lib directory.
				if (!hasClass(jar)) {
					return ResponseObject.newErrResponse("无法生成客户端jar。可能找不到编译器，请拷贝[%JDK_HOME%\\lib\\tools.jar]到[" + System.getProperty("java.home") + "\\lib]后重新尝试").toString();
				}
				ro = ResponseObject.newOkResponse("服务客户端已生成。位置：bin/tmp/" + model.getId());
			}
		} catch (Exception e) {
			// Any exception from the tool is reported in the response instead of being thrown.
			ro.err(e);
		}
		return ro.toString();
	}

	/**
	 * Returns true as soon as one non-directory entry ends in .class. An unreadable jar, or one
	 * holding only resources, gives false. The jar is closed in finally, and errors while closing
	 * are ignored.
	 */
	private boolean hasClass(File jar) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			Enumeration<JarEntry> entrys = jarFile.entries();
			while (entrys.hasMoreElements()) {
				JarEntry jarEntry = entrys.nextElement();
				if (!jarEntry.isDirectory() && jarEntry.getName().endsWith(".class")) {
					return true;
				}
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Keeps only controllers that are APIs and whose Controller annotation is visible, and returns
	 * them in a LinkedHashMap ordered by apiName. The name-to-key map keeps the last key seen for
	 * each name, so keys k1 and k2 both named Orders end up as one entry for whichever key the
	 * iteration reached last.
	 */
	private Map<String, AppController> getSortApis(Map<String, AppController> appControllers) {
		Map<String, String> t = new HashMap<>();
		List<String> apis = new ArrayList<String>();
		for(Map.Entry<String, AppController> ec:appControllers.entrySet()) {
			AppController appController = ec.getValue();
			if (appController.isApi()) {
				Class<?> controllerCls = appController.getController();
				Controller controller = controllerCls.getAnnotation(Controller.class);
				if (controller.visible()) {
					String apiName = controller.apiName();
					t.put(apiName, ec.getKey());
					apis.add(apiName);
				}
			}
		}
		Collections.sort(apis);
		Map<String, AppController> sorted = new LinkedHashMap<String, AppController>();
		for(String api:apis) {
			String key=t.get(api);
			sorted.put(key, appControllers.get(key));
		}
		return sorted;
	}
}
