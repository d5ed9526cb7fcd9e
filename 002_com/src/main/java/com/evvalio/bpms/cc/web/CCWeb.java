package com.evvalio.bpms.cc.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.api.common.MarshallerUtil;
import com.evvalio.bpms.bpmn.engine.servicetask.util.InjectionUtil;
import com.evvalio.bpms.cc.CCLoader;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.conf.Node;
import com.evvalio.bpms.cc.connector.ws.WSConfUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.util.Pager;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.apps.AppCmd;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.service.note.ApiDescription;
import com.evvalio.sdk.service.note.ArgDescription;
import com.evvalio.sdk.service.note.Descriptions;
import com.evvalio.sdk.service.note.MethodDescription;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.service.model.OperationInfo;
import org.apache.cxf.transport.AbstractDestination;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CCWeb extends ActionWeb {
	public final static String CC_TYPE_CATEGORY = "category";

	public final static String CC_TYPE_SERVICE = "service";

	public final static String CC_TYPE_GROUP = "group";

	public final static String CC_TYPE_PROFILE = "profile";

	public final static String SAMPLE_API_CLIENT = "api";

	public final static String SAMPLE_HTTP = "http";

	public final static String SAMPLE_JS = "js";

	private static Map<String, Map<String, MethodDescription>> docs = null;// 方法备注的代码参考信息
	private static Map<String, String> orders = null;// api服务的显示顺序
	static {
		try {
			String xml = UtilIO.toString(MethodDescription.class.getResourceAsStream("note.xml"));
			Descriptions descriptions = (Descriptions) MarshallerUtil.getMarshaller("xml").unmarshaller(xml, Descriptions.class);// 得到方法的描述信息
			docs = new HashMap<String, Map<String, MethodDescription>>();// 整理方法描述格式
			orders = new HashMap<String, String>();
			List<ApiDescription> list = descriptions.getList();
			for (ApiDescription api : list) {
				String apiName = api.getId();
				Map<String, MethodDescription> doc = docs.get(apiName);
				if (doc == null) {
					doc = new HashMap<String, MethodDescription>();
					docs.put(apiName, doc);
				}
				List<MethodDescription> ms = api.getList();
				for (MethodDescription m : ms) {
					doc.put(m.getName() + m.getArgTypes(), m);
				}
				orders.put(apiName, api.getOrder());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public CCWeb(UserContext me) {
		super(me);
	}

	private static MethodDescription getMethodDescription(String apiName, Method m) {
		// 按方法名和参数的简单类型名匹配方法注释
		List<String> ts = new ArrayList<String>();
		Class[] types = m.getParameterTypes();
		if (types != null) {
			for (Class<?> t : types) {
				ts.add(t.getSimpleName());
			}
		}
		Map<String, MethodDescription> list = docs.get(apiName);// get 说明，匹配参数个数和各个参数的类型，只匹配简单类型
		if (list != null) {
			return list.get(m.getName() + UtilString.join(ts, ","));// 通过方法名称和参数列表获取方法描述
		} else {
			return null;
		}
	}

	private static String getMetaDescript(AppCmd.MethodMeta meta, MethodDescription description) {
		if (meta.getParamAnnotation() == null || UtilString.isEmpty(meta.getParamAnnotation().desc())) {
			if (description != null) {
				List<ArgDescription> list = description.getList();
				if (list != null) {
					for (ArgDescription arg : list) {
						if (arg.getName().equals(meta.getParameterName())) {
							return arg.getDesc() == null ? "" : arg.getDesc();
						}
					}
				}
			}
			return "";
		} else {
			return meta.getParamAnnotation().desc();
		}
	}

	private static String getMethodDescript(AppCmd cmd, MethodDescription description) {
		String methodDescript = UtilString.isEmpty(cmd.getMapping().desc()) ? (description == null ? "" : description.getDesc()) : cmd.getMapping().desc();// 优先使用注解中声明的描述
		return methodDescript;
	}

	private static Class<?> getPropertyType(Class<?> clazz, PropertyDescriptor propertyDescriptor) {
		Class<?> type = propertyDescriptor.getPropertyType();
		if (propertyDescriptor instanceof IndexedPropertyDescriptor) {
			Field stringListField = InjectionUtil.getField(propertyDescriptor.getName(), clazz);
			ParameterizedType stringListType = (ParameterizedType) stringListField.getGenericType();
			type = (Class<?>) stringListType.getActualTypeArguments()[0];
		}
		return type;
	}

	private static boolean filterProperty(PropertyDescriptor propertyDescriptor) {
		String pn = propertyDescriptor.getName();
		if ("class".equals(pn) || "declaringClass".equals(pn) || "errorCode".equals(pn) || "msg".equals(pn) || "success".equals(pn) || propertyDescriptor.getPropertyType() == ClassLoader.class) {
			return true;
		}
		return false;
	}

	public String getList() {
		String gridTitle = "当前位置：列表";
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", this.getContext().getSessionId());
		macroLibraries.put("gridTitle", gridTitle);
		String pageid = "console.i.cc.list.htm";
		return HtmlPageTemplate.merge("_bpm.platform", pageid, macroLibraries);
	}

	public String getSoapList() {
		StringBuilder response = new StringBuilder();
		response.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
		response.append("<link rel=\"stylesheet\" href=\"../commons/css/awsui.css\">");
		response.append("<script type=\"text/javascript\" src=\"../commons/js/jquery/scripts/jquery.js\"></script>");
		response.append("<script type=\"text/javascript\" src=\"../commons/js/awsui.js\"></script>");
		response.append("<HTML><HEAD>");
		response.append("<meta http-equiv=content-type content=\"text/html; charset=UTF-8\">");
		response.append("<title>Service list</title>");
		response.append("</head><body>");
		Map<String, Server> destinations = getServletDestinations();
		if (destinations.size() > 0) {
			writeSOAPEndpoints(response, destinations);
		} else {
			response.append("<span class=\"heading\">No services have been found.</span>");
		}
		response.append("</body></html>");
		return response.toString();
	}

	private void writeSOAPEndpoints(StringBuilder response, Map<String, Server> destinations) {
		response.append("<br/><span class=\"heading\">Available SOAP services:</span><br/><br/>");
		response.append("<table class='table table-thin' cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\">");
		List<String> set = new ArrayList<String>(destinations.keySet());// 按公开服务编号排序
		Collections.sort(set, new Comparator<String>() {
			public int compare(String o1, String o2) {
				CCModel c1 = CCCache.getInstance().getModel(o1);
				CCModel c2 = CCCache.getInstance().getModel(o2);
				return c1.getString("serviceId").compareTo(c2.getString("serviceId"));
			}
		});
		for (String id : set) {
			CCModel cc = CCCache.getInstance().getModel(id);
			AbstractDestination sd = (AbstractDestination) ((Server) destinations.get(id)).getDestination();
			if (sd.getEndpointInfo().getName() != null && sd.getEndpointInfo().getInterface() != null) {
				String svId = cc.getString("serviceId");
				response.append("<tr><td>");
				response.append("<h3>" + svId + "</h3>");
				response.append("<ul>");
				for (OperationInfo oi : sd.getEndpointInfo().getInterface().getOperations()) {
					if (oi.getProperty("operation.is.synthetic") != Boolean.TRUE) {
						response.append("<li>" + oi.getName().getLocalPart() + "</li>");
					}
				}
				response.append("</ul>");
				response.append("</td><td>");
				response.append("<span class=\"field\">Endpoint address:</span> <span class=\"value\"><b>" + WsServer.getAddressOuter(svId, null) + "</b></span>");
				String wsdl = WsServer.getWsdl(svId);
				response.append("<br/><span class=\"field\">WSDL :</span><a href='" + wsdl + "' target='_blank'> " + wsdl + "</a>");
				response.append("<br/><span class=\"field\">Target namespace:</span> <span class=\"value\">" + sd.getEndpointInfo().getService().getTargetNamespace() + "</span>");
				// 策略说明
				response.append("<br/><br/>" + new WSConfUtil(cc).getPolicyDesc());

				response.append("</td></tr>");
			}
		}
		response.append("</table><br/><br/>");
	}

	private Map<String, Server> getServletDestinations() {
		Map<String, Server> destinations = WsServer.getServers();// 公开服务列表
		Map<String, Server> servers = new LinkedHashMap<String, Server>(destinations);
		return servers;
	}

	public String getListDatas(String service, String start, String limit, String filter) {
		int curPage = Integer.parseInt(start); // 当前页
		int pageSize = Integer.parseInt(limit); // 每页数量
		String serviceId = "";
		String searchAppId = "";
		String name = "";
		JSONObject obj = null;
		if (filter != null && !"".equals(filter)) {
			obj = JSONObject.parseObject(filter);
			serviceId = UtilJson.optString(obj, "serviceId").trim();
			searchAppId = UtilJson.optString(obj, "appId").trim();
			name = UtilJson.optString(obj, "name").trim();
		}

		// 得到CC表数据
		List<CCModel> h = new ArrayList<CCModel>();
		// 可以看到的已安装开发和管理应用
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManagementApps(this.getContext().getUID());
		// 所有连接器信息
		Map<String, Map<String, CCModel>> models = CCCache.getInstance().getList();
		for (Map<String, CCModel> ccMap : models.values()) {
			for (CCModel model : ccMap.values()) {
				if (service == null || "".equals(service) || service.equals(model.getType())) {
					if ("".equals(serviceId) || serviceId.equals(model.getType())) {
						if ("".equals(searchAppId) || model.getAppId().equals(searchAppId)) {
							if ("".equals(name) || model.getName().toUpperCase().indexOf(name.toUpperCase()) > -1 || model.getId().toUpperCase().indexOf(name.toUpperCase()) > -1) {
								for (AppContext appContext : apps) {// 属于可以看到的应用内的连接器
									if (appContext.getId().equals(model.getAppId())) {
										h.add(model);
										break;
									}
								}
							}

						}
					}

				}
			}
		}
		// 按最新创建在上排序
		Collections.sort(h, new Comparator<CCModel>() {
			public int compare(CCModel ccModel1, CCModel ccModel2) {
				int rule = ccModel1.getCreateTime().compareTo(ccModel2.getCreateTime());
				if (rule > 0) {
					rule = -1;
				} else if (rule < 0) {
					rule = 1;
				}
				return rule;
			}
		});
		JSONArray profiles = new JSONArray();
		Pager pager = new Pager(curPage, pageSize, h.size());
		for (int i = (pager.getStart_size() - 1) >= 0 ? (pager.getStart_size() - 1) : 0; i < pager.getEnd_size(); i++) {
			CCModel ccModel = h.get(i);
			JSONObject jo = new JSONObject();
			String title = ccModel.getName();
			if (UtilString.isEmpty(ccModel.getName())) {
				title = "空标题";
			} else if (title.length() > 50) {
				title = title.substring(0, 50) + "...";
			}
			jo.put("id", ccModel.getId());
			Node node = CCLoader.getNode(ccModel.getType());
			if (node != null) {
				jo.put("ioc", node.getIcon());
				jo.put("name", Html.escape(title));
				jo.put("tit", Html.escape(ccModel.getName()));
				jo.put("createTime", ccModel.getCreateTime());
				jo.put("type", this.transformType(ccModel.getType()));
				String desc = ccModel.getDesc().replaceAll("\n", "<br>").replaceAll("&gt;", ">").replaceAll("&lt;", "<");
				jo.put("desc", desc);
				String appId = ccModel.getAppId();
				String appName = "";
				jo.put("appId", appId);
				for (AppContext appContext : apps) {
					if (appId.equals(appContext.getId())) {
						appName = appContext.getName();
						break;
					}
				}
				jo.put("appName", appName);
				jo.put("operate", Html.toHtmlJSEvent("onclick", "edit", new Object[] { ccModel.getId(), ccModel.getType(), ccModel.getName() }));
				jo.put("attrid", ccModel.getId());
				StringBuffer str = new StringBuffer();
				if ("wsprovider".equals(ccModel.getType())) {// ws server
					if (WsServer.getInstance().isStarted(ccModel.getId())) {
						str.append("<a class=''  style='float:left;'  onclick=\"changeStatus('on',this,'" + ccModel.getId() + "')\" ><span title='点击关闭服务'><i class='awsui-iconfont' style='font-size:17px;color:#63d966;cursor:pointer;'>&#58968;</i></span></a>");
						str.append("&nbsp;");
					} else {
						String f = "title='点击启动服务'";
						if (WsServer.getInstance().getFailInfo(ccModel.getId()) != null) {
							f = "title='" + WsServer.getInstance().getFailInfo(ccModel.getId()) + "'";
						}
						str.append("<a class='' style='float:left;' onclick=\"changeStatus('off',this,'" + ccModel.getId() + "')\"><span " + f + "><i class='awsui-iconfont' style='font-size:17px;color:#868686;cursor:pointer;'>&#58967;</i></span></a>");
					}
				}
				jo.put("status", str.toString());
				profiles.add(jo);
			}

		}

		// 放进 map
		Map<String, Object> pageMap = new HashMap<String, Object>();
		pageMap.put("ccTotals", h.size());
		pageMap.put("data", profiles);
		pageMap.put("pager", pager);
		return JSONObject.toJSONString(pageMap);
	}

	private String transformType(String type) {
		if (type.equals("jdbc")) {
			return "JDBC";
		} else if (type.equals("ws")) {
			return "WS";
		} else if (type.equals("ldap")) {
			return "LDAP";
		} else if (type.equals("jms")) {
			return "JMS";
		} else if (type.equals("ftp")) {
			return "FTP";
		} else if (type.equals("vfs")) {
			return "VFS";
		} else if (type.equals("nativecall")) {
			return "NativeCall";
		} else if (type.equals("http")) {
			return "HTTP";
		} else if (type.equals("com")) {
			return "COM";
		} else if (type.equals("sap")) {
			return "SAP";
		} else if (type.equals("jde")) {
			return "JDE";
		} else if (type.equals("dbpoll")) {
			return "DBPoll";
		} else if (type.equals("filepoll")) {
			return "FilePoll";
		} else if (type.equals("servicetask")) {
			return "ServiceTask";
		} else if (type.equals("keystore")) {
			return "KeyStore";
		} else if (type.equals("wspolicy")) {
			return "WSPolicy";
		} else if (type.equals("sysidentity")) {
			return "SysIdentity";
		} else if (type.equals("wsprovider")) {
			return "WSProvider";
		} else if (type.equals("login")) {
			return "Login";
		}
		return type;

	}

	public String getGroups(String type) {
		StringBuffer sb = new StringBuffer();
		Set s = new HashSet();
		Map<Integer, CCModel> h = CCCache.getInstance().getListByType(type);
		for (int i = 0; i < h.size(); i++) {
			CCModel cp = h.get(i);
			if (AMCAPIManager.isXModelAccess(cp, getContext().getUID())) {
				s.add(cp.getGroup());
			}
		}

		List l = new ArrayList();
		for (Iterator it = s.iterator(); it.hasNext();) {
			Map m = new HashMap();
			String name = (String) it.next();
			if (name != null && !"".equals(name)) {
				m.put("label", name);
				m.put("value", name);
				l.add(m);
			}
		}
		sb.append(JSONArray.toJSONString(l));
		return sb.toString();
	}

	public String search(String id) {
		CCModel model = CCCache.getInstance().getModel(id);
		if (model != null) {
			return "{id:'" + model.getId() + "',type:'" + model.getType() + "',text:'" + model.getName() + "'}";
		} else {
			return "找不到配置策略：" + Html.escape(id);
		}
	}

	public String getMain(String optType, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		List<String> componts = new ArrayList<String>();
		List<Node> techs = CCLoader.getByGroup("tech");
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (int i = 0; i < techs.size(); i++) {
			Node n = techs.get(i);
			index++;
			this.append(sb, n, index, componts);
		}
		macroLibraries.put("techs", sb);
		List<Node> apps = CCLoader.getByGroup("app");
		StringBuilder appbf = new StringBuilder();
		for (int i = 0; i < apps.size(); i++) {
			Node n = apps.get(i);
			index++;
			this.append(appbf, n, index, componts);
		}
		macroLibraries.put("apps", appbf);

		List<Node> srs = CCLoader.getByGroup("sr");
		StringBuilder srbf = new StringBuilder();
		for (int i = 0; i < srs.size(); i++) {
			Node n = srs.get(i);
			index++;
			this.append(srbf, n, index, componts);
		}
		macroLibraries.put("srs", srbf);
		macroLibraries.put("comps", UtilSerialize.toJSONString(componts));
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("optType", optType);
		macroLibraries.put("targetAppId", appId);
		String ccPage = "console.i.cc.main.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

}
