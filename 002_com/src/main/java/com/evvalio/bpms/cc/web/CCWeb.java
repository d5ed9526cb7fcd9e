/*
 * Serves the computing-center console and builds the HTML and JSON it displays. Connector
 * configurations held in CCCache are listed, filtered, paged, saved, tested, removed and, for
 * web-service providers, started and stopped. API controllers of loaded apps are documented by
 * reflection: a static block loads note.xml into docs and orders, getApiInfo and sort read them,
 * and getClassMeta describes parameter and return types recursively. getCCRelation passes a
 * configuration id to getCCJdbcRelation or getCCHttpRelation. Both scan BO models, dictionaries,
 * data windows and, for JDBC, process service tasks across the owning app and the apps that depend
 * on it, and return every reference as a JSON row.
 */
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
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.api.common.ApiResponse;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.apps.AppController;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.sdk.service.response.ListMapResponse;
import java.lang.reflect.Type;
import java.util.Collection;
import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.bpms.cc.app.jde.JdeHandler;
import com.evvalio.bpms.cc.app.sap.SapHandler;
import com.evvalio.bpms.cc.connector.db.DBHandler;
import com.evvalio.bpms.cc.connector.ftp.FTPHandler;
import com.evvalio.bpms.cc.connector.http.HTTPHandler;
import com.evvalio.bpms.cc.connector.ldap.LDAPHandler;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.HBaseAPI;
import com.evvalio.sdk.local.api.cc.JmsAPI;
import com.evvalio.sdk.local.api.cc.KafkaAPI;
import com.evvalio.sdk.local.api.cc.MongoDBAPI;
import com.evvalio.sdk.local.api.cc.RedisAPI;
import com.evvalio.sdk.local.api.cc.ZooKeeperAPI;
import com.evvalio.sdk.local.api.cc.jedis.serializer.StringSerializer;
import com.evvalio.sdk.local.api.cc.kafka.DefSer;
import com.evvalio.sdk.local.api.internal.cc.HBaseAPIImpl;
import com.evvalio.sdk.local.api.internal.cc.jms.JmsAPIImpl;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.jms.Connection;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;
import jodd.io.FileUtil;
import org.apache.cxf.BusFactory;
import org.apache.cxf.tools.common.CommandInterfaceUtils;
import org.apache.cxf.tools.common.ToolContext;
import org.apache.cxf.tools.wsdlto.WSDLToJava;
import org.apache.cxf.wsdl.WSDLManager;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.bpms.cc.dao.AWSCCLogDao;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.api.AppAPI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.dictionary.core.base.AdapterData;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import org.dom4j.Element;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.ConditionModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.util.JavascriptEscape;

/**
 * Web-side queries for the computing center.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CCWeb extends ActionWeb {
	public final static String CC_TYPE_CATEGORY = "category";

	public final static String CC_TYPE_SERVICE = "service";

	public final static String CC_TYPE_GROUP = "group";

	public final static String CC_TYPE_PROFILE = "profile";

	public final static String SAMPLE_API_CLIENT = "api";

	public final static String SAMPLE_HTTP = "http";

	public final static String SAMPLE_JS = "js";

	// Keyed by API id, then by method name joined directly to the argTypes text from note.xml. For
	// example, name "get" with argTypes "String,int" gives "getString,int". getMethodDescription
	// rebuilds the same key from reflection, so the two spellings must agree exactly.
	private static Map<String, Map<String, MethodDescription>> docs = null;// 方法备注的代码参考信息
	// Holds, per API id, the order text from note.xml. sort places each method by the first
	// position of its name in this text.
	private static Map<String, String> orders = null;// api服务的显示顺序
	static {
		try {
			// The resource name is resolved relative to the package of MethodDescription on its
			// class path.
			String xml = UtilIO.toString(MethodDescription.class.getResourceAsStream("note.xml"));
			Descriptions descriptions = (Descriptions) MarshallerUtil.getMarshaller("xml").unmarshaller(xml, Descriptions.class);// 得到方法的描述信息
			docs = new HashMap<String, Map<String, MethodDescription>>();// 整理方法描述格式
			orders = new HashMap<String, String>();
			List<ApiDescription> list = descriptions.getList();
			for (ApiDescription api : list) {
				String apiName = api.getId();
				// Several ApiDescription entries with the same id share one inner map, so their
				// methods merge. A later method with the same name and argTypes replaces the
				// earlier one.
				Map<String, MethodDescription> doc = docs.get(apiName);
				if (doc == null) {
					doc = new HashMap<String, MethodDescription>();
					docs.put(apiName, doc);
				}
				List<MethodDescription> ms = api.getList();
				for (MethodDescription m : ms) {
					// No separator is placed between name and argument types; the lookup side
					// concatenates the same way.
					doc.put(m.getName() + m.getArgTypes(), m);
				}
				// For a repeated API id the order of the last entry wins.
				orders.put(apiName, api.getOrder());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Passes the user context to ActionWeb. The methods below read the session id and UID back
	// through getContext.
	public CCWeb(UserContext me) {
		super(me);
	}

	// Finds the note.xml description of a reflected method. The key is the method name followed by
	// its parameter simple names joined with commas, so get(String, int) looks up "getString,int".
	// Because simple names are used, List<String> and List<Long> give the same key, and two
	// classes with one simple name in different packages cannot be told apart.
	private static MethodDescription getMethodDescription(String apiName, Method m) {
		// 按方法名和参数的简单类型名匹配方法注释
		List<String> paramTypeNames = new ArrayList<String>();
		Class[] types = m.getParameterTypes();
		if (types != null) {
			for (Class<?> t : types) {
				paramTypeNames.add(t.getSimpleName());
			}
		}
		// An API id with no entry in note.xml gives null, and the callers then fall back to
		// annotation text or empty strings.
		Map<String, MethodDescription> methodDescriptions = docs.get(apiName);// get 说明，匹配参数个数和各个参数的类型，只匹配简单类型
		if (methodDescriptions != null) {
			return methodDescriptions.get(m.getName() + UtilString.join(paramTypeNames, ","));// 通过方法名称和参数列表获取方法描述
		} else {
			return null;
		}
	}

	// Gives the text for one parameter. A non-empty desc on its Param annotation wins. Otherwise
	// it uses the note.xml argument whose name equals the parameter name, compared
	// case-sensitively. With no match the result is an empty string, and a matching argument with
	// a null desc also gives an empty string.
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

	// Prefers the desc of the mapping annotation and falls back to note.xml. With no note entry at
	// all the result is an empty string. A note entry whose desc is null returns null unchanged.
	private static String getMethodDescript(AppCmd cmd, MethodDescription description) {
		String methodDescript = UtilString.isEmpty(cmd.getMapping().desc()) ? (description == null ? "" : description.getDesc()) : cmd.getMapping().desc();// 优先使用注解中声明的描述
		return methodDescript;
	}

	// Resolves the class to document for a bean property. For an indexed property the element
	// class comes from the first generic argument of the same-named field found by
	// InjectionUtil.getField; for example, a List<String> field yields String. Any other
	// descriptor returns its declared property type.
	private static Class<?> getPropertyType(Class<?> clazz, PropertyDescriptor propertyDescriptor) {
		Class<?> type = propertyDescriptor.getPropertyType();
		if (propertyDescriptor instanceof IndexedPropertyDescriptor) {
			Field stringListField = InjectionUtil.getField(propertyDescriptor.getName(), clazz);
			ParameterizedType stringListType = (ParameterizedType) stringListField.getGenericType();
			type = (Class<?>) stringListType.getActualTypeArguments()[0];
		}
		return type;
	}

	// Returns true for properties kept out of the generated type documentation: class,
	// declaringClass, the response fields errorCode, msg and success, and any property typed as
	// ClassLoader.
	private static boolean filterProperty(PropertyDescriptor propertyDescriptor) {
		String pn = propertyDescriptor.getName();
		if ("class".equals(pn) || "declaringClass".equals(pn) || "errorCode".equals(pn) || "msg".equals(pn) || "success".equals(pn) || propertyDescriptor.getPropertyType() == ClassLoader.class) {
			return true;
		}
		return false;
	}

	// Merges the list page template with the session id and grid title, and returns finished HTML.
	public String getList() {
		String gridTitle = "当前位置：列表";
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", this.getContext().getSessionId());
		macroLibraries.put("gridTitle", gridTitle);
		String pageid = "console.i.cc.list.htm";
		return HtmlPageTemplate.merge("_bpm.platform", pageid, macroLibraries);
	}

	// Builds a standalone HTML page of published SOAP services, appended in one pass. When no
	// server is registered, the body holds only the no-services heading.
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
		// The map returned is a copy, so sorting its keys and walking it here does not touch the
		// registry held by WsServer.
		Map<String, Server> destinations = getServletDestinations();
		if (destinations.size() > 0) {
			writeSOAPEndpoints(response, destinations);
		} else {
			response.append("<span class=\"heading\">No services have been found.</span>");
		}
		response.append("</body></html>");
		return response.toString();
	}

	// Writes one table row per service whose endpoint has both a name and an interface. The left
	// cell lists operation names; the right cell shows the endpoint address, the WSDL link, the
	// target namespace and the policy description from WSConfUtil.
	private void writeSOAPEndpoints(StringBuilder response, Map<String, Server> destinations) {
		response.append("<br/><span class=\"heading\">Available SOAP services:</span><br/><br/>");
		response.append("<table class='table table-thin' cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\">");
		List<String> serviceIds = new ArrayList<String>(destinations.keySet());// 按公开服务编号排序
		// Rows follow the serviceId property of each cached model, not the map key. For example,
		// keys k1 and k2 with serviceIds "b" and "a" come out as k2 then k1. Every key needs a
		// cached model with a serviceId for the comparison to work.
		Collections.sort(serviceIds, new Comparator<String>() {
			public int compare(String o1, String o2) {
				CCModel c1 = CCCache.getInstance().getModel(o1);
				CCModel c2 = CCCache.getInstance().getModel(o2);
				return c1.getString("serviceId").compareTo(c2.getString("serviceId"));
			}
		});
		for (String id : serviceIds) {
			CCModel cc = CCCache.getInstance().getModel(id);
			AbstractDestination sd = (AbstractDestination) (destinations.get(id)).getDestination();
			// Endpoints without a name or interface produce no row at all.
			if (sd.getEndpointInfo().getName() != null && sd.getEndpointInfo().getInterface() != null) {
				String svId = cc.getString("serviceId");
				response.append("<tr><td>");
				response.append("<h3>" + svId + "</h3>");
				response.append("<ul>");
				for (OperationInfo oi : sd.getEndpointInfo().getInterface().getOperations()) {
					// Operations whose operation.is.synthetic property is Boolean.TRUE are left
					// out, so the list shows only the operations named in the service interface.
					if (oi.getProperty("operation.is.synthetic") != Boolean.TRUE) {
						response.append("<li>" + oi.getName().getLocalPart() + "</li>");
					}
				}
				response.append("</ul>");
				response.append("</td><td>");
				// The address is taken from WsServer by serviceId, not from the destination
				// object, so it is the outward-facing form that WsServer builds.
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

	// Returns a LinkedHashMap copy of WsServer.getServers() in the order that map gives.
	private Map<String, Server> getServletDestinations() {
		Map<String, Server> destinations = WsServer.getServers();// 公开服务列表
		return new LinkedHashMap<String, Server>(destinations);
	}

	// Returns one page of configurations as JSON: ccTotals with the full match count, data with
	// the rows of the page, and the Pager. start is a page number and limit a page size. Both are
	// parsed with Integer.parseInt, so non-numeric text throws NumberFormatException.
	public String getListDatas(String service, String start, String limit, String filter) {
		int curPage = Integer.parseInt(start); // 当前页
		int pageSize = Integer.parseInt(limit); // 每页数量
		String serviceId = "";
		String searchAppId = "";
		String name = "";
		JSONObject obj = null;
		// Without a filter, the three criteria stay empty and match every configuration.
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
		// Walks every app's map in the cache. The app filter is applied per model below, not by
		// choosing maps.
		for (Map<String, CCModel> ccMap : models.values()) {
			for (CCModel model : ccMap.values()) {
				// A model passes four filters in turn: the service argument, the serviceId filter
				// (both compared with the model's type), the appId filter, and a case-insensitive
				// substring of name or id. For example, name "db" matches a model named "MyDB" as
				// well as one with id "xdb1".
				if (service == null || "".equals(service) || service.equals(model.getType())) {
					if ("".equals(serviceId) || serviceId.equals(model.getType())) {
						if ("".equals(searchAppId) || model.getAppId().equals(searchAppId)) {
							if ("".equals(name) || model.getName().toUpperCase().indexOf(name.toUpperCase()) > -1 || model.getId().toUpperCase().indexOf(name.toUpperCase()) > -1) {
								// A model is kept only when its app is among the visible installed
								// development and management apps of the user, checked by a linear
								// scan.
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
			// Reverses the createTime order so the newest configuration comes first. Equal times
			// compare as 0 and keep their relative order.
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
		// Rows are read from index getStart_size() - 1, never below 0, up to but not including
		// getEnd_size(). So Pager is relied on for a 1-based start and an end no larger than
		// h.size().
		Pager pager = new Pager(curPage, pageSize, h.size());
		for (int i = (pager.getStart_size() - 1) >= 0 ? (pager.getStart_size() - 1) : 0; i < pager.getEnd_size(); i++) {
			CCModel ccModel = h.get(i);
			JSONObject jo = new JSONObject();
			String title = ccModel.getName();
			// An empty name shows a placeholder title. A name over 50 characters is cut to its
			// first 50 and given an ellipsis, so a 60-character name shows 50 characters followed
			// by "...".
			if (UtilString.isEmpty(ccModel.getName())) {
				title = "空标题";
			} else if (title.length() > 50) {
				title = title.substring(0, 50) + "...";
			}
			jo.put("id", ccModel.getId());
			// A configuration whose type has no registered Node is left out of data. It still
			// counts in ccTotals and still uses a place on the page, so such a page can hold fewer
			// rows than limit.
			Node node = CCLoader.getNode(ccModel.getType());
			if (node != null) {
				jo.put("ioc", node.getIcon());
				jo.put("name", Html.escape(title));
				jo.put("tit", Html.escape(ccModel.getName()));
				jo.put("createTime", ccModel.getCreateTime());
				jo.put("type", this.transformType(ccModel.getType()));
				// Stored &gt; and &lt; are turned back into angle brackets before Html.escape
				// runs, so text that was already escaped is not escaped twice. Newlines become
				// <br> only after escaping, so the break tags survive.
				String desc = Html.escape(ccModel.getDesc().replaceAll("&gt;", ">").replaceAll("&lt;", "<")).replaceAll("\n", "<br>");
				jo.put("desc", desc);
				String appId = ccModel.getAppId();
				String appName = "";
				jo.put("appId", appId);
				// The app name comes from the same visible app list. The filter above already
				// required a match, so the name is found for every row written.
				for (AppContext appContext : apps) {
					if (appId.equals(appContext.getId())) {
						appName = appContext.getName();
						break;
					}
				}
				jo.put("appName", appName);
				// operate carries an onclick handler calling edit with the id, type and name of
				// the configuration.
				jo.put("operate", Html.toHtmlJSEvent("onclick", "edit", new Object[] { ccModel.getId(), ccModel.getType(), ccModel.getName() }));
				jo.put("attrid", ccModel.getId());
				StringBuffer str = new StringBuffer();
				// Only wsprovider configurations get a status link. Its onclick passes the current
				// state, 'on' when started and 'off' otherwise, to changeStatus, and the icon
				// colour reflects the same state.
				if ("wsprovider".equals(ccModel.getType())) {// ws server
					if (WsServer.getInstance().isStarted(ccModel.getId())) {
						str.append("<a class=''  style='float:left;'  onclick=\"changeStatus('on',this,'" + ccModel.getId() + "')\" ><span title='点击关闭服务'><i class='awsui-iconfont' style='font-size:17px;color:#63d966;cursor:pointer;'>&#58968;</i></span></a>");
						str.append("&nbsp;");
					} else {
						String titleAttr = "title='点击启动服务'";
						// When WsServer holds failure text for this id, that text becomes the
						// tooltip in place of the start prompt.
						if (WsServer.getInstance().getFailInfo(ccModel.getId()) != null) {
							titleAttr = "title='" + WsServer.getInstance().getFailInfo(ccModel.getId()) + "'";
						}
						str.append("<a class='' style='float:left;' onclick=\"changeStatus('off',this,'" + ccModel.getId() + "')\"><span " + titleAttr + "><i class='awsui-iconfont' style='font-size:17px;color:#868686;cursor:pointer;'>&#58967;</i></span></a>");
					}
				}
				jo.put("status", str.toString());
				profiles.add(jo);
			}

		}

		// 放进 map
		Map<String, Object> pageMap = new HashMap<String, Object>();
		// ccTotals counts all matches across pages, not just the rows in data.
		pageMap.put("ccTotals", h.size());
		pageMap.put("data", profiles);
		pageMap.put("pager", pager);
		return JSONObject.toJSONString(pageMap);
	}

	// Maps a lower-case type id to its display spelling; for example, "dbpoll" becomes "DBPoll".
	// Any unlisted type, such as "redis", is returned as given.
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

	// Returns the distinct non-empty group names of one type's configurations that the user may
	// access, as a JSON array of objects with label and value both set to the name. The HashSet
	// removes duplicates, and its iteration decides the order of the array.
	public String getGroups(String type) {
		StringBuffer sb = new StringBuffer();
		Set s = new HashSet();
		Map<Integer, CCModel> h = CCCache.getInstance().getListByType(type);
		// The map is read with keys 0 up to size - 1, so this relies on getListByType numbering
		// its entries from 0 without gaps.
		for (int i = 0; i < h.size(); i++) {
			CCModel cp = h.get(i);
			// Access is checked per configuration. A group appears if at least one accessible
			// configuration belongs to it.
			if (AMCAPIManager.isXModelAccess(cp, getContext().getUID())) {
				s.add(cp.getGroup());
			}
		}

		List l = new ArrayList();
		for (Iterator it = s.iterator(); it.hasNext();) {
			Map m = new HashMap();
			String name = (String) it.next();
			// A null or empty group name is dropped rather than shown as a blank choice.
			if (name != null && !"".equals(name)) {
				m.put("label", name);
				m.put("value", name);
				l.add(m);
			}
		}
		sb.append(JSONArray.toJSONString(l));
		return sb.toString();
	}

	// For a cached id, returns a JavaScript object literal text with id, type and text. Otherwise
	// returns a plain not-found message carrying the escaped id, so callers tell the two outcomes
	// apart by content.
	public String search(String id) {
		CCModel model = CCCache.getInstance().getModel(id);
		if (model != null) {
			return "{id:'" + model.getId() + "',type:'" + model.getType() + "',text:'" + model.getName() + "'}";
		} else {
			return "找不到配置策略：" + Html.escape(id);
		}
	}

	// Renders the connector-type picker. The nodes of the tech, app and sr groups are written into
	// separate buffers by append and placed into the template under techs, apps and srs.
	public String getMain(String optType, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		List<String> componts = new ArrayList<String>();
		List<Node> techs = CCLoader.getByGroup("tech");
		StringBuilder sb = new StringBuilder();
		// index keeps counting across all three groups. So tile ids and canvas ids such as
		// myCanvas3 stay unique on the one page that shows all groups.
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
		// comps is the JSON list of every node id, in the order the tiles were written.
		macroLibraries.put("comps", UtilSerialize.toJSONString(componts));
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("optType", optType);
		macroLibraries.put("targetAppId", appId);
		String ccPage = "console.i.cc.main.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}


	// Appends one tile for node n. The tile has an outer div whose id is the running index, and a
	// clickable div calling selType with the node id, node name and tile id. Inside are a canvas,
	// the node icon, and the name with its description. The node id is added to componts last.
	private void append(StringBuilder srbf, Node n, int index, List<String> componts) {
		// Element ids are derived from the index and the node id. For example, node id "jdbc" at
		// index 3 gives tile id 3, div_jdbc, divimg_jdbc and myCanvas3.
		String tid = new StringBuilder("").append(index).toString();
		String imgId = new StringBuilder("divimg_").append(n.getId()).toString();
		String divId = new StringBuilder("div_").append(n.getId()).toString();
		String cvId = new StringBuilder("myCanvas").append(index).toString();
		srbf.append("");
		srbf.append(new StringBuilder("	<div id=\"").append(tid)
				.append("\" style=\"width:150px;height:110px;margin:auto auto;\" align=\"center\">\n").toString());
		srbf.append(new StringBuilder("		<div  id=\"").append(divId)
				.append("\"  class=\"div-type\"   align=\"center\"  onclick=\"selType('").append(n.getId())
				.append("','").append(n.getName()).append("','").append(tid).append("").toString());
		srbf.append(new StringBuilder("			<canvas id='").append(cvId)
				.append("' width=\"60\" height=\"55\" class=\"canvas\"></canvas>\n").toString());
		srbf.append(new StringBuilder("			<div class=\"imgSty\" ><i class=\"awsui-iconfont\" style=\"color:#01c595;font-size: 24px;\">")
				.append(n.getIcon()).append("</i></div>\n").toString());
		srbf.append(new StringBuilder("").append(imgId).append("\"></div>\n").toString());
		srbf.append("");
		srbf.append(new StringBuilder("		<div class=\"div-font\" align=\"center\"><strong style=\"font-size: larger;\">")
				.append(n.getName()).append("</strong><br/> <span style=\"font-size: 12px;color: slategray;\">")
				.append(getDesc(n)).append("</span></div>\n").toString());
		srbf.append("	</div>\n");
		srbf.append("");
		// componts grows by one id per tile, so its order matches the order of tiles on the page.
		componts.add(n.getId());
	}

	// Falls back to the node name when the node has no description.
	private String getDesc(Node n) {
		return UtilString.isEmpty(n.getDesc()) ? n.getName() : n.getDesc();
	}

	// Keeps only the controllers flagged as API whose Controller annotation is visible. Returns
	// them in a LinkedHashMap ordered by apiName.
	private Map<String,AppController> getSortApis(Map<String,AppController> appControllers){
		Map<String,String> t = new HashMap<String, String>();
		List<String> apis = new ArrayList<String>();
		for(Map.Entry<String,AppController> ec : appControllers.entrySet()){
			AppController appController = ec.getValue();
			if(appController.isApi()){
				Class<?> controllerCls = appController.getController();
				// Every API controller class must carry @Controller, since its attributes are read
				// without a null check.
				Controller controller = controllerCls.getAnnotation(Controller.class);
				if(controller.visible()){
					String apiName = controller.apiName();
					// Two visible controllers with one apiName share a single entry in t. Only the
					// later key survives, and that controller then appears once in the sorted map.
					t.put(apiName, ec.getKey());
					apis.add(apiName);
				}
			}
		}
		Collections.sort(apis);
		Map<String,AppController> sorted = new LinkedHashMap<String, AppController>();
		for(String api : apis){
			String key =  t.get(api);
			sorted.put(key, appControllers.get(key));
		}
		return sorted;
		
	}
	
	
	// Builds the left-hand API list. Controllers from every loaded app are filtered and sorted per
	// app by getSortApis, merged, and sorted again by apiName across all apps. Each becomes a link
	// whose url opens CONSOLE_I_CC_API_INFO for its app and key.
	public String getOverview() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		StringBuffer sb = new StringBuffer();
	
		
		Map<String, AppLoader> loaders = AppsLoader.getInstance().getAppLoaders();
	
		List<Map.Entry<String,AppController>> apiControllers = new ArrayList<Map.Entry<String,AppController>>();
		for (Map.Entry<String, AppLoader> e : loaders.entrySet()) {
			AppLoader loader = e.getValue();
			Map<String, AppController> appControllers = loader.getAppController();
			// The per-app filtering matters here; the per-app order is replaced by the global sort
			// below.
			appControllers = getSortApis(appControllers);
			if(appControllers.entrySet().size()>0){
				apiControllers.addAll(appControllers.entrySet());
			}
		}
		
		// Collections.sort is stable, so controllers from different apps with the same apiName
		// keep the order in which their apps were iterated.
		Collections.sort(apiControllers, new Comparator<Map.Entry<String,AppController>>(){

			@Override
			public int compare(Map.Entry<String, AppController> o1, Map.Entry<String, AppController> o2) {
				Controller c1 = o1.getValue().getController().getAnnotation(Controller.class);
				Controller c2 = o2.getValue().getController().getAnnotation(Controller.class);
				return c1.apiName().compareTo(c2.apiName());
			}
		});
	
		
		// Each entry's anchor id is "api_" followed by the controller key, and its label is the
		// apiName.
		for (Map.Entry<String, AppController> ec : apiControllers) {
			AppController appController = ec.getValue();
			Class<?> controllerCls = appController.getController();
			Controller controller = controllerCls.getAnnotation(Controller.class);
			String url = new StringBuilder("./w?cmd=CONSOLE_I_CC_API_INFO&sid=").append(getContext().getSessionId())
					.append("&appId=").append(appController.getAppLoader().getAppContext().getId()).append("")
					.append(ec.getKey()).toString();
			sb.append(
					new StringBuilder("<a child-list id = \"api_").append(ec.getKey()).append("\" url=\"").append(url)
							.append("\">").append(controller.apiName()).append("").toString());
		}

		macroLibraries.put("apilist", sb.toString());
		macroLibraries.put("", getContext().getSessionId());

		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.overview.htm", macroLibraries);
	}

	// Orders the commands by the method order configured for the API, if there is one.
	private Map<String, AppCmd> sort(Map<String, AppCmd> apis, String apiName) {
		// Commands are grouped by their Java method. The set drops repeats, so a method bound to
		// several command keys is listed once.
		Collection<Method> methods = new HashSet<Method>();
		final Map<Method, String> keys = new HashMap<Method, String>();
		for (Iterator i = apis.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, AppCmd> e = (Map.Entry<String, AppCmd>) i.next();
			methods.add(e.getValue().getMethod());
			// When two command keys share one method, keys keeps only the key seen later, so only
			// that command appears in the result.
			keys.put(e.getValue().getMethod(), e.getKey());
		}
		List<Method> orderKeys = new ArrayList<Method>(methods);
		// Without order text for the API, the methods keep the iteration order of the HashSet,
		// which is not fixed.
		final String sortStr = orders.get(apiName);
		if (sortStr != null) {
			Collections.sort(orderKeys, new Comparator<Method>() {

				@Override
				public int compare(Method o1, Method o2) {
					// Methods are compared by the first position of their name in the order text.
					// A name absent from the text gets -1 and moves ahead of all listed names. A
					// name that is a prefix of another, such as get and getList, both take the
					// position of the first occurrence of "get".
					return sortStr.indexOf(o1.getName()) - sortStr.indexOf(o2.getName());
				}

			});

		}
		// The LinkedHashMap keeps the sorted order for the two rendering loops in getApiInfo.
		Map<String, AppCmd> sortedApis = new LinkedHashMap<String, AppCmd>();
		for (Method key : orderKeys) {
			String str = keys.get(key);
			sortedApis.put(str, apis.get(str));
		}
		return sortedApis;
	}

	// Renders the documentation page for one API controller. An index table lists command keys
	// with descriptions, then a detail table per command gives inputs with a required flag, type
	// and description, the output type and any auth info. appId must name a loaded app, and apiCls
	// must be a controller key within it.
	public String getApiInfo(final String appId, String apiCls) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		// No null check follows, so an unknown app or controller key fails with an exception.
		AppController appController = AppsLoader.getInstance().getAppLoader(appId).getAppController().get(apiCls);
		Controller controller = appController.getController().getAnnotation(Controller.class);
		Map<String, AppCmd> apis = appController.getCmds();

		// Both tables below walk this sorted map, so the index and the details list commands in
		// the same order.
		apis = sort(apis, controller.apiName());

		StringBuilder content = new StringBuilder();

		content.append("<table>");

		// The index pass gives each command a link to the anchor of its detail block.
		for (Map.Entry<String, AppCmd> e : apis.entrySet()) {
			AppCmd cmd = e.getValue();

			// Descriptions are looked up again in the detail loop below. Both loops use the same
			// inputs, so they show the same text.
			MethodDescription description = getMethodDescription(controller.apiName(), cmd.getMethod());
			String md = getMethodDescript(cmd, description);
			content.append("");
			// Anchor names replace dots in the command key with underscores, so "cc.list" becomes
			// cc_list. The index link and the detail heading use the same name.
			content.append(new StringBuilder("<td style='width:360px;'>" + "<li class=\"apilist\">" + "<a name='"+e.getKey().replace('.', '_')+"' class=\"reference\" href=\"#").append(e.getKey().replace('.', '_'))
					.append("").append("\">").append(e.getKey()).append("").toString());
			 content.append(new
			 StringBuilder("").append(md).append("").toString());
			content.append("");
			
		}
		content.append("</table>");

		content.append("<table class=\"awsui-ux\"><tbody>");

		StringBuilder sb = new StringBuilder();
		// The detail pass writes one nested table per command, opening with the key and the JAVA
		// sample badge from getCodeLink.
		for (Map.Entry<String, AppCmd> e : apis.entrySet()) {
			AppCmd cmd = e.getValue();

			MethodDescription description = getMethodDescription(controller.apiName(), cmd.getMethod());
			AppCmd.MethodMeta[] metas = cmd.getMetas();

			String md = getMethodDescript(cmd, description);

			content.append("<tr><td><table class=\"table table-thin table-bordered\">");
			content.append("");
			boolean noXMLSupport = cmd.getMethod().getReturnType() == ListMapResponse.class ? true : false;
			content.append(new StringBuilder(
					"<td width='120px;' colspan='2'><strong style=\"font-size: larger;\"><a href='#").append(e.getKey().replace('.', '_'))
					.append("").append("' name='"+e.getKey().replace('.', '_')+"'>").append(e.getKey()).append("")
					.append(getCodeLink(appId, cmd))
					.append("</strong>")
					.append(noXMLSupport ? "" : "")
					.append("").toString());
			content.append("");
		

			// The description row is written only when the command has a non-empty description.
			if (!UtilString.isEmpty(md)) {
				content.append("");
				content.append("").append(new StringBuilder("<td colspan='2'>").append(md).append("").toString());
				content.append("");
			}

			content.append("");
			
			content.append("<td style='vertical-align: top;'>输入</td>");
			content.append("");
			// With no parameter metadata, no parameter rows are written.
			if (metas != null && metas.length > 0) {
				content.append("");
				for (int i = 0; i < metas.length; i++) {
					AppCmd.MethodMeta meta = metas[i];
					content.append(new StringBuilder(
							"<tr><td style='width:120px;vertical-align: top;'>").append(meta.getParameterName()).append("").toString());

					// A parameter is marked required when it has no Param annotation or when the
					// annotation says required.
					boolean r = meta.getParamAnnotation() == null || meta.getParamAnnotation().required() ? true : false;
					content.append(new StringBuilder(
							"<td style='width:45px;vertical-align: top;'>").append(r ? "<font color='red'>是</font>" : "").append("").toString());
					// The type cell passes the generic type to getClassMeta, so the element type
					// of a collection parameter is described too.
					content.append(new StringBuilder(
							"<td style='width:120px;'>").append(getClassMeta(meta.getParameterType(), meta.getgType()))
									.append("").toString());
					// A default value is shown only when the annotation declares a non-empty one;
					// otherwise the cell starts directly with the description.
					String def = meta.getParamAnnotation() == null || UtilString.isEmpty(meta.getParamAnnotation().defaultValue()) || "".equals(meta.getParamAnnotation().defaultValue())
							? "" : new StringBuilder("").append(meta.getParamAnnotation().defaultValue())
									.append("] ").toString();

					content.append(new StringBuilder(
							"<td style='vertical-align: top;'>").append(def).append(getMetaDescript(meta, description))
									.append("").toString());

				}
				content.append("</table>");
			} else {
				content.append("");
			}
			content.append("");
			content.append("");
			content.append("");
			content.append("<td style='vertical-align: top;'>输出</td>");
			// A void method is documented as returning ApiResponse, by its full class name. Any
			// other return type is described through getClassMeta with its generic return type.
			String ret = cmd.getMethod().getReturnType() == void.class
					? new StringBuilder("").append(ApiResponse.class.getName()).toString()
					: getClassMeta(cmd.getMethod().getReturnType(), cmd.getMethod().getGenericReturnType());
	
			content.append(new StringBuilder("").append(ret).append("").toString());
			content.append("");
			
			
			// The auth row appears only for mappings with non-empty authInfo.
			if(!UtilString.isEmpty(cmd.getMapping().authInfo())){
				content.append("");
				content.append("");
				content.append(new StringBuilder("").append(cmd.getMapping().authInfo()).append("").toString());
				content.append("");
			}
			
			
			content.append("");

		}
		content.append("</tbody></table>");
		// The page header combines the app icon URL from getIcon64URL with the desc of the
		// controller.
		String icon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
		macroLibraries.put("desc",
				new StringBuilder("<img src=\"").append(icon).append("\"></img> ").append(controller.desc()).toString());
		macroLibraries.put("apis", sb.toString());
		macroLibraries.put("content", content.toString());

		macroLibraries.put("", getContext().getSessionId());

		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.overview.api.htm", macroLibraries);
	}

	// Returns a code sample for a command. Type api gives the Java client sample and http is
	// answered with not supported. One further type value gives the JavaScript sample, and any
	// other type is also not supported. The samples come back as ResponseObject text with the code
	// under "code", while the not-supported answers are bare strings.
	public String getApiCode(String cmd, String type) {
		// Looks the command up by name among all loaded apps.
		AppCmd appCmd = AppsLoader.getInstance().getCmd(cmd);
		if ("api".equals(type)) {
			return getApiClientCode(appCmd);
		}

		if ("http".equals(type)) {
			return "not supported";
		}

		if ("".equals(type)) {
			return getJsCode(appCmd);
		}

		return "not supported";
	}

	// Writes a JavaScript snippet that creates an OpenApiClient for the portal URL plus /openapi
	// and calls jqCall with the mapping value as the method. The access key and secret are left
	// empty, and each parameter gets an args line with no value after the equals sign, for the
	// reader to fill in.
	private String getJsCode(AppCmd appCmd) {
		ResponseObject r = ResponseObject.newOkResponse();
		StringBuffer sb = new StringBuffer();

		// The server URL is the portal URL from AWSPortalConf with "/openapi" appended.
		sb.append(new StringBuilder("var serverUrl = \"").append(AWSPortalConf.getUrl()).append("/openapi\";").toString());
		sb.append("\n");
		sb.append("var access_key = \"\";");
		sb.append("\n");
		sb.append("var secret = \"\";");
		sb.append("\n");
		sb.append("");
		sb.append("\n");
		sb.append("");
		sb.append("\n");
		sb.append(new StringBuilder("var method = \"").append(appCmd.getMapping().value()).append("\";").toString());
		sb.append("\n");
		sb.append("var args = {};");
		sb.append("\n");
		AppCmd.MethodMeta[] ms = appCmd.getMetas();
		// A command without parameter metadata produces no args lines, and the snippet still calls
		// with an empty args object.
		if(ms!=null){
			for (AppCmd.MethodMeta m : ms) {
				sb.append(new StringBuilder("args.").append(m.getParameterName()).append(" = ;").toString());
				sb.append("\n");
			}
		}

		sb.append("");
		sb.append("\n");

		sb.append("var ok = function(r){");
		sb.append("\n");
		sb.append("	//alert(JSON.stringify(r));");
		sb.append("\n");
		sb.append("}");
		sb.append("\n");
		sb.append("var err = function(r){");
		sb.append("\n");
		sb.append("	//alert(r.msg);");
		sb.append("\n");
		sb.append("}");
		sb.append("\n");

		sb.append("");
		sb.append("\n");

		// The ok and err callbacks written above are passed to jqCall with their alert lines
		// commented out.
		sb.append("var api = new OpenApiClient(serverUrl, access_key, secret);");
		sb.append("\n");
		sb.append("api.jqCall(method, args, ok, err);");
		sb.append("\n");

		// The snippet is returned inside an OK ResponseObject under "code", not as bare text.
		r.put("code", sb.toString());
		return r.toString();
	}

	// Writes the Java counterpart of the JavaScript sample: server URL, method name, empty
	// credentials, an args map, a client, and an exec call typed with the result class.
	private String getApiClientCode(AppCmd appCmd) {
		ResponseObject r = ResponseObject.newOkResponse();
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder("String apiServer = \"").append(AWSPortalConf.getUrl()).append("/openapi\";").toString());
		sb.append("\n");
		sb.append(new StringBuilder("String apiMethod = \"").append(appCmd.getMapping().value()).append("\";").toString());
		sb.append("\n");
		sb.append("String accessKey = \"\";");
		sb.append("\n");
		sb.append("String secret = \"\";");
		sb.append("\n");
		sb.append("Map<String, Object> args = new HashMap<String, Object>();");
		sb.append("\n");
		AppCmd.MethodMeta[] ms = appCmd.getMetas();
		if(ms!=null){
			for (AppCmd.MethodMeta m : ms) {
				// One args.put line is written per parameter, in the order of the method metadata.
				sb.append(new StringBuilder("args.put(\"").append(m.getParameterName()).append("").toString());
				sb.append("\n");
			}
		}

		sb.append("OpenApiClient client = new OpenApiClient(apiServer, accessKey, secret);");
		sb.append("\n");

		Class<?> rc = appCmd.getMethod().getReturnType();
		String mcn = ApiResponse.class.getSimpleName();

		// Both Void and void count as no result, so the sample then types the call as ApiResponse.
		if (rc != null && rc != Void.class && rc != void.class) {
			mcn = rc.getSimpleName();
		}

		// For a method returning FooResponse, the generated line reads: FooResponse r =
		// client.exec(apiMethod, args, FooResponse.class);
		sb.append(new StringBuilder(String.valueOf(mcn)).append(" r = client.exec(apiMethod, args, ").append(mcn)
				.append(".class);").toString());
		sb.append("\n");
		r.put("code", sb.toString());
		return r.toString();
	}

	// Builds the green JAVA badge for a command; it passes the mapping value and the sample type
	// "api".
	private String getCodeLink(String appId, AppCmd cmd) {
		StringBuilder s = new StringBuilder();
		s.append(
				new StringBuilder("")
						.append(cmd.getMapping().value()).append("\",\"")
						.append("api")
						.append("\");' style=\"display:inline-block;background-color:green;cursor:pointer;font-size:8px;color:#ffffff\">&nbsp;<b>JAVA</b>&nbsp;</div>")
						.toString());

		return s.toString();
	}

	// Finds the element class of an array or generic collection. An array gives its component
	// type. A parameterized type gives its first type argument, or that argument's raw class when
	// it is itself parameterized, so List<Map<String,Object>> gives Map. Anything else, such as a
	// raw List with no generic information, gives null.
	@SuppressWarnings("rawtypes")
	private Class<?> getArrayListType(Class ptype, Type type) {
		Class<?> arrayType = null;
		if (ptype.isArray()) {
			arrayType = ptype.getComponentType();
		} else if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			// Only the first type argument is read, so for a map type the key type is used.
			Type tps = pt.getActualTypeArguments()[0];
			if (tps instanceof Class) {
				arrayType = (Class) tps;
			} else if (tps instanceof ParameterizedType) {
				arrayType = (Class) ((ParameterizedType) tps).getRawType();
			}
		}
		return arrayType;
	}

	/**
	 * Describes a type as text for display, recursing into collection elements and bean
	 * properties. Void gives an empty string, scalar and date types give their simple name, arrays
	 * give only their simple name, and any other class gives an HTML list of its readable
	 * properties.
	 */
	private String getClassMeta(Class<?> ret, Type gtype) {
		if (ret == Void.class) {
			return "";
		}
		if (InjectionUtil.isPrimitive(ret) || ret == Timestamp.class || ret == Date.class) {
			return ret.getSimpleName();
		}
		if (Collection.class.isAssignableFrom(ret)) {
			StringBuilder sb = new StringBuilder();
			sb.append(new StringBuilder(ret.getName()).append("：").toString());
			// A collection reads "fully.qualified.Name：" followed by the description of its
			// element type, taken from the generic type.
			sb.append(getClassMeta(getArrayListType(ret, gtype), null));
			return sb.toString();
		}
		if (ret.isArray()) {
			StringBuilder sb = new StringBuilder();
			sb.append(ret.getSimpleName());
			return sb.toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<ul>");
		sb.append(new StringBuilder("类型：").append(ret.getName()).toString());
		if (ret != null) {
			BeanInfo beanInfo = null;
			try {
				// With no stop class, introspection reaches Object. That brings in the class
				// property, which filterProperty then drops.
				Class<?> stop = null;
				// For ApiResponse subclasses the introspection stops at ApiResponse, so only
				// properties declared below it are listed.
				if (ApiResponse.class.isAssignableFrom(ret)) {
					stop = ApiResponse.class;
				}
				beanInfo = Introspector.getBeanInfo(ret, stop);
				PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
				if (pds != null) {
					// Each property is handled in the first branch that fits: skipped, scalar or
					// date, collection or array, or nested bean.
					for (PropertyDescriptor propertyDescriptor : pds) {
						String pn = propertyDescriptor.getName();
						if (filterProperty(propertyDescriptor)) {
							continue;
						}
						// Write-only properties are skipped, because documentation lists what a
						// caller can read.
						if (propertyDescriptor.getReadMethod() == null) {
							continue;
						}
						// Skips a property typed as the owning class itself, which would otherwise
						// recurse without end.
						if (ret == propertyDescriptor.getPropertyType()) {
							continue;
						}
						if (ret == ClassLoader.class) {
							continue;
						}
						String desc = "";
						try {
							// getDeclaredField looks only at this class, so an inherited property
							// gets no Param description.
							Field f = ret.getDeclaredField(pn);
							Param param = f.getAnnotation(Param.class);
							if (param != null) {
								desc = param.desc();
							}
						} catch (NoSuchFieldException | SecurityException e) {
						}
						String split = "/";
						// The property type goes through getPropertyType, so an indexed property
						// is described by its element class.
						Class<?> ptype = getPropertyType(ret, propertyDescriptor);
						if (InjectionUtil.isPrimitive(ptype) || Date.class.equals(ptype)) {
							sb.append("<li>");
							sb.append(new StringBuilder("属性：").append(pn).toString());
							sb.append(split);
							sb.append(ptype.getSimpleName());
							if (!UtilString.isEmpty(desc)) {
								sb.append(split);
								sb.append(desc);
							}
							sb.append("</li>");
							continue;
						}
						// Collections and arrays are described by their element type, so a list of
						// beans yields a nested list inside the item.
						if (InjectionUtil.isCollectionOrArray(ptype)) {
							Type type = null;
							if (!ptype.isArray()) {
								// For a non-array collection the getter's generic return type
								// supplies the element type.
								Method m = propertyDescriptor.getReadMethod();
								if (m == null) {
									m = propertyDescriptor.getWriteMethod();
								}
								type = m.getGenericReturnType();
							}
							// A null generic type, as for arrays, is passed on; getArrayListType
							// then takes the component type from the array class.
							Class<?> arrayType = getArrayListType(ptype, type);
							sb.append("<li>");
							sb.append(new StringBuilder("属性(列表)：").append(pn).toString());
							sb.append(split);
							sb.append(getClassMeta(arrayType, null));
							if (!UtilString.isEmpty(desc)) {
								sb.append(split);
								sb.append(desc);
							}
							sb.append("</li>");
							continue;
						}
						// Any other property type is written as a nested bean, labelled with its
						// simple name and described recursively.
						sb.append("<li>");
						sb.append(new StringBuilder("属性(").append(ptype.getSimpleName()).append(")：").append(
								pn)
								.toString());
						sb.append(split);
						sb.append(getClassMeta(ptype, null));
						if (!UtilString.isEmpty(desc)) {
							sb.append(split);
							sb.append(desc);
						}
						sb.append("</li>");

					}
				}
			} catch (Exception e) {
				// Any introspection error is printed, and the properties listed so far are still
				// returned inside a closed list.
				e.printStackTrace();
			}
		}

		sb.append("</ul>");
		return sb.toString();
	}

	/**
	 * Saves a connector configuration. A non-empty id updates the cached model, and an empty id
	 * creates a new one. appId and the creating user are set only on create. Save errors go into
	 * the response rather than being thrown, and the id is returned either way.
	 */
	public String saveCC(String id, String type, String name, boolean log, String properties, String appId, String desc,
			String administrator, String group, boolean isManaged) {
		CCModel model = null;
		// Only a non-empty id counts as an update; null and empty ids both create.
		if (id != null && !UtilString.isEmpty(id)) {
			// The cached model is edited in place, so the id must be present in CCCache.
			model = CCCache.getInstance().getModel(id);
			// The managed-control interceptor runs before any field of an existing model is
			// changed.
			ManagedControl.getInstance().interceptor(model);
			model.setUpdateUser(getContext().getUID());
		} else {
			// A new model gets the current user as creator and takes appId from the argument; on
			// update the existing owner app is kept.
			model = new CCModel();
			model.setCreateUser(getContext().getUID());
			model.setAppId(appId);
		}
		// These fields are overwritten on both paths, so an update replaces type, properties,
		// name, log flag and group with the given values.
		model.setType(type);
		model.setProperties(properties);
		model.setName(name);
		model.setLog(log);
		model.setGroup(group);
		// An empty desc falls back to the model's own "desc" value, read after the new properties
		// are set.
		if (UtilString.isEmpty(desc)) {
			desc = model.optString("desc");
		}
		model.setDesc(desc);
		model.setManaged(isManaged);
		// The response starts as OK with the saved message and becomes an error only if the DAO
		// call throws.
		ResponseObject r = ResponseObject.newOkResponse("保存成功");
		try {
			// Create or store is decided by the model's own id, not by the id argument.
			if (UtilString.isEmpty(model.getId())) {
				CCDaoFactory.createCC().create(model);
			} else {
				CCDaoFactory.createCC().store(model);
			}
		} catch (Exception t) {
			// The exception text becomes the error message, so the caller sees why the save failed
			// without an exception reaching it.
			r.err(ExceptionUtil.getMessage(t));
		}
		r.put("id", model.getId());
		return r.toString();
	}

	/**
	 * Tests a saved configuration by its id, so an unsaved one is answered with an info message.
	 * For types handled by the SDK, reaching the end without an exception is the pass. Exceptions
	 * propagate to the caller.
	 */
	public String testConnect(String id, String type, String properties) throws Exception {
		ResponseObject ro = ResponseObject.newOkResponse("测试通过");
		// Nothing is contacted for an unsaved configuration, because the handlers below look
		// connections up by id.
		if (UtilString.isEmpty(id)) {
			ro.info("请先保存配置");
			return ro.toString();
		}
		boolean bl = false;
		// These six handlers return a verdict in bl, which the check after the chain turns into an
		// error.
		if ("jdbc".equals(type)) {
			bl = DBHandler.getInstance().test(id, properties);
		} else if ("http".equals(type)) {
			bl = HTTPHandler.getInstance().test(id, properties);
		} else if ("ftp".equals(type)) {
			bl = FTPHandler.getInstance().test(id, properties);
		} else if ("ldap".equals(type)) {
			bl = LDAPHandler.getInstance().test(id, properties);
		} else if ("jde".equals(type)) {
			bl = JdeHandler.getInstance().test(id, properties);
		} else if ("sap".equals(type)) {
			bl = SapHandler.getInstance().test(id, properties);
		} else if ("jms".equals(type)) {
			JmsAPI api = SDK.getCCAPI().getJmsAPI(id);
			// For JMS, creating and closing one connection from the factory is the whole test; no
			// session is opened.
			Connection conn = ((JmsAPIImpl) api).getConnectionFactory().createConnection();
			conn.close();
		} else if ("redis".equals(type)) {
			RedisAPI api = SDK.getCCAPI().getRedisAPI(id);
			// A string serializer is set so the probe key and any reply are handled as plain text.
			api.serializer(new StringSerializer());
			// A read on an arbitrary key forces a round trip to the server.
			api.getExpire("mykey");
			api.close();
		} else if ("mongoDB".equals(type)) {

			// MongoDB is only obtained and closed, so the test passes whenever the SDK can build
			// the API for this id.
			MongoDBAPI api = SDK.getCCAPI().getMongoDBAPI(id);
			api.close();
		} else if ("hbase".equals(type)) {
			HBaseAPI api = SDK.getCCAPI().getHBaseAPI(id);
			// The connection settings come from the SDK implementation's configuration, which is
			// why the timeouts below can be changed for this test.
			Configuration conf = ((HBaseAPIImpl) api).getConf();
			// Short timeouts and a single retry make an unreachable cluster fail fast. They are
			// set before open() so the connection is built with them.
			conf.set("zookeeper.session.timeout", "1000");
			conf.set("zookeeper.recovery.retry", "1");
			conf.set("hbase.client.pause", "100");
			conf.set("hbase.client.retries.number", "1");
			// The connection is opened only after the timeouts are set.
			org.apache.hadoop.hbase.client.Connection conn = ((HBaseAPIImpl) api).open();
			Admin admin = conn.getAdmin();
			try {
				// Asking for the descriptor of table t forces a round trip. TableNotFoundException
				// shows the cluster answered, so it is treated as a pass, while any other failure
				// propagates after admin and connection are closed.
				admin.getTableDescriptor(TableName.valueOf("t"));
			} catch (TableNotFoundException e) {

			} finally {
				admin.close();
				conn.close();
			}
		} else if ("zookeeper".equals(type)) {
			ZooKeeperAPI api = SDK.getCCAPI().getZooKeeperAPI(id);
			// The connection state is read first, and the API is closed after an 800 ms pause. The
			// verdict is the state seen before the pause.
			bl = api.isConnected();
			try {
				Thread.sleep(800);
			} catch (Exception e) {
			}
			api.close();
			if (!bl) {
				ro.err("测试不通过，请检查配置");
			}
		} else if ("kafka".equals(type)) {
			// Kafka passes when flush returns. The API is closed even when flush throws, and the
			// exception still reaches the caller.
			KafkaAPI api = SDK.getCCAPI().getKafkaAPI(id, new DefSer(), new DefSer());
			try {
				api.flush();
			} finally {
				api.close();
			}
		} else {
			// An unknown type is reported with a message but the response stays OK.
			ro.msg("待实现");
		}
		// A handler that reached the server but was not satisfied (e.g. a gateway answering other
		// than 200) fails the test like a refused connection.
		if (!bl && ("jdbc".equals(type) || "http".equals(type) || "ftp".equals(type) || "ldap".equals(type) || "jde".equals(type)
				|| "sap".equals(type))) {
			ro.err("测试不通过，请检查配置");
		}
		return ro.toString();
	}

	/**
	 * Removes each id of the comma-separated list. An id with no model is passed over and success is
	 * still reported.
	 */
	public String removeCC(String ids) {
		// The response is OK from the start; only an exception from the interceptor or the DAO
		// ends the call early.
		ResponseObject object = ResponseObject.newOkResponse();
		if (!UtilString.isEmpty(ids)) {
			// Ids are not trimmed, so "a, b" looks up "a" and " b".
			for (String id : ids.split(",")) {
				CCModel model = CCCache.getInstance().getModel(id);
				if (model != null) {
					// The managed-control interceptor sees each model before the DAO removes it.
					// An exception from it stops the loop, leaving the ids before it already
					// removed.
					ManagedControl.getInstance().interceptor(model);
					CCDaoFactory.createCC().remove(id);
				}
			}
		}
		// The success message is set after the loop, whether or not any id matched.
		object.msg("删除成功");
		return object.toString();
	}

	// Toggles the service on this node only, without sending a cluster message.
	public String switchAWSCCServiceSwitch(String id) {
		return switchAWSCCServiceSwitch(id, false);
	}

	/**
	 * Toggles the web service for this configuration: it stops the service if it is running and
	 * starts it otherwise. Start failures are read back through getFailInfo. With cluster set, an
	 * op_cc message carrying the id is also sent through ClusterAPI.
	 */
	public String switchAWSCCServiceSwitch(String id, boolean cluster) {
		ResponseObject object = ResponseObject.newOkResponse();
		// The model comes from the cache's get method and is handed to WsServer for both stopping
		// and starting.
		CCModel ccModel = CCCache.getInstance().get(id);
		// The current state decides the direction, so two calls in a row stop and then start the
		// same service.
		if (WsServer.getInstance().isStarted(id)) {
			WsServer.getInstance().unregiest(ccModel);
			object.msg("关闭成功");
		} else {
			WsServer.getInstance().regiest(ccModel);
			String info = WsServer.getInstance().getFailInfo(id);
			if (!UtilString.isEmpty(info)) {
				object.err(info);
			} else {
				object.msg("开启成功");
			}
		}
		if (cluster) {
			// The cluster message is sent whatever the local outcome was, including when starting
			// reported failure text.
			ClusterAPI.sendClusterOp(new String[] { "type", "op_cc", "id", id });
		}
		return object.toString();
	}

	// Returns the full category node JSON from CCLoader for every request, whatever node is asked
	// for.
	public String getTreeNodeById(String id, String nodeType, String p1, String p2) {
		return CCLoader.getCategoryNodes();
	}

	// Parses the category JSON and serialises it again, so the text is returned only if it parses
	// as a JSON array.
	public String getCCCategory(String appId) {
		JSONArray categorys = JSONArray.parseArray(CCLoader.getCategoryNodes());
		return categorys.toString();
	}

	// Returns the same category array as getCCCategory; appId and cid do not narrow it.
	public String getCCItems(String appId, String cid) {
		JSONArray categorys = JSONArray.parseArray(CCLoader.getCategoryNodes());
		return categorys.toString();
	}

	/**
	 * Generates a web-service client jar under ./tmp/<id>. The jar name is the local part of
	 * serviceName ("{ns}Svc" gives Svc), else of the first service, else of the first port type.
	 */
	public String genClientJar(String id) {
		CCModel model = CCCache.getInstance().getModel(id);
		// serviceName is a QName string. valueOf accepts both "{namespace}local" and a bare local
		// name.
		String sn = model.getString("serviceName");
		String jarName = null;
		if (!UtilString.isEmpty(sn)) {
			jarName = QName.valueOf(sn).getLocalPart();
		}
		// The definition is loaded even when serviceName already gave a name, because it is
		// removed from the WSDLManager further below.
		Definition d = WsdlUtils.getDefinition(model);
		if (UtilString.isEmpty(jarName)) {
			try {
				Iterator<?> it = d.getAllServices().keySet().iterator();
				// Only the first key of each map is used, so with several services the jar is
				// named after whichever the definition lists first.
				if (it.hasNext()) {
					QName q = (QName) it.next();
					jarName = q.getLocalPart();
				}
				if (UtilString.isEmpty(jarName)) {
					it = d.getPortTypes().keySet().iterator();
					if (it.hasNext()) {
						QName q = (QName) it.next();
						jarName = q.getLocalPart();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (UtilString.isEmpty(jarName)) {
			// Without a name, nothing is deleted or generated, and a warning response is returned.
			return ResponseObject.newWarnResponse("生成失败,无法确定名称").toString();
		}
		// For example, a service local name of Svc gives Svc.jar inside ./tmp/<id>.
		String jarFile = new StringBuilder(jarName).append(".jar").toString();
		File dir = new File(new StringBuilder("./tmp/").append(model.getId()).toString());
		// The output directory is cleared first so files from an earlier run are not mixed in.
		if (dir.exists()) {
			try {
				FileUtil.delete(dir);
			} catch (IOException e) {
				throw new AWSException(e);
			}
		}

		WSDLManager m = BusFactory.getDefaultBus().getExtension(WSDLManager.class);
		// Dropping the definition from CXF's WSDLManager makes the generator read the WSDL afresh.
		m.removeDefinition(d);

		// The arguments follow the wsdl2java command line: -clientjar names the jar, -d the output
		// directory, and the WSDL URL of the model comes last.
		String[] args = { "-clientjar", jarFile, "-d", dir.getPath(), WsdlUtils.getUrl(model) };
		ResponseObject ro = ResponseObject.newWarnResponse();
		try {
			CommandInterfaceUtils.commandCommonMain();
			// The generator writes into dir; its result is judged only by the jar file it leaves
			// behind.
			WSDLToJava w2j = new WSDLToJava(args);
			ToolContext t = new ToolContext();
			w2j.run(t);
			// The jar is checked both for existence and for compiled classes before success is
			// reported.
			File jar = new File(dir, jarFile);
			if (jar.exists()) {
				// A jar with no .class entries means compilation did not happen, so the user is
				// told how to provide a compiler.
				if (!hasClass(jar)) {
					return ResponseObject.newErrResponse(
							new StringBuilder("无法生成客户端jar。可能找不到编译器，请拷贝[%JDK_HOME%\\lib\\tools.jar]到[")
									.append(System.getProperty("java.home")).append("\\lib]后重新尝试")
									.toString())
							.toString();
				}
				// If no jar was produced, the warning response with no message is returned.
				ro = ResponseObject
						.newOkResponse(new StringBuilder("服务客户端已生成。位置：bin/tmp/").append(model.getId())
								.toString());
			}
		} catch (Exception e) {
			// Any generator failure goes into the response as an error instead of reaching the
			// caller.
			ro.err(e);
		}
		return ro.toString();
	}

	/**
	 * Returns true on the first .class file entry. An unreadable jar counts as having none.
	 */
	private boolean hasClass(File jar) {
		JarFile jarFile = null;
		try {
			// The jar is opened read-only and closed in the finally block on every path.
			jarFile = new JarFile(jar);
			Enumeration<JarEntry> entrys = jarFile.entries();
			while (entrys.hasMoreElements()) {
				JarEntry jarEntry = entrys.nextElement();
				// Directory entries are skipped, so a jar holding only package folders counts as
				// having no classes.
				if (jarEntry.isDirectory()) {
					continue;
				}
				if (jarEntry.getName().endsWith(".class")) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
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

	// Returns the apps for an application picker as a JSON array of id, label, value and imgs. The
	// purpose decides both which apps are listed and whether a blank first entry is added.
	public String getAppList(String purpose) {
		List<AppContext> appContexts = new ArrayList<AppContext>();
		// "query" and "query1" list only the visible apps that own at least one configuration. The
		// labeled break adds each app once.
		if ("query".equals(purpose) || "query1".equals(purpose)) {
			List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManageAndReadApps(super.getContext().getUID());
			Map<String, Map<String, CCModel>> models = CCCache.getInstance().getList();
			for (AppContext appContext : apps) {
				maps: for (Map<String, CCModel> ccMap : models.values()) {
					for (CCModel ccModel : ccMap.values()) {
						if (appContext.getId().equals(ccModel.getAppId())) {
							appContexts.add(appContext);
							break maps;
						}
					}
				}
			}
			AppsAPIManager.getInstance().sortAppByName(appContexts);
		} else {
			// Any other purpose lists every visible installed development, management or readable
			// app, unfiltered and in the order AMCAPIManager returns.
			appContexts = AMCAPIManager.getVisibleInstalledDevAndManageAndReadApps(super.getContext().getUID());
		}
		boolean isAppList = "query1".equals(purpose);
		JSONArray array = new JSONArray();
		// "query1" puts a blank entry first. It uses a "text" key, while app entries use "label"
		// and "value".
		if (isAppList) {
			JSONObject empty = new JSONObject();
			empty.put("id", "");
			empty.put("text", "");
			empty.put("imgs", "");
			array.add(empty);
		}
		// Every app entry carries its id twice, as id and as value, plus its icon.
		for (AppContext appContext : appContexts) {
			JSONObject json = new JSONObject();
			json.put("id", appContext.getId());
			json.put("label", appContext.getName());
			json.put("value", appContext.getId());
			json.put("imgs", AMCUtil.getAppIconNoClass(appContext.getId()));
			array.add(json);
		}
		return array.toString();
	}

	// Returns ACTIVE apps whose id or name contains appName, ignoring case, after a blank first
	// entry. Each entry carries label, value, id, imgs and text.
	public String getAppListByAppName(String appName) {
		List<AppContext> appContexts = new ArrayList<AppContext>();
		// The marker value CC_CREATE_APPLIST switches the source to development apps and clears
		// the search text, so every active one passes. Any other value searches the development
		// read-only apps.
		if ("CC_CREATE_APPLIST".equals(appName)) {
			appName = "";
			appContexts = AMCAPIManager.getDevApps(getContext().getUID());
		} else {
			appContexts = AMCAPIManager.getDevReadonlyApps(getContext().getUID());
		}
		// Apps are sorted by name before filtering, so the result keeps that order.
		AppsAPIManager.getInstance().sortAppByName(appContexts);
		JSONArray appNames = new JSONArray();
		JSONObject empty = new JSONObject();
		empty.put("id", "");
		empty.put("text", "");
		empty.put("imgs", "");
		appNames.add(empty);

		for (AppContext appContext : appContexts) {
			// The runtime state must be exactly "ACTIVE"; apps in any other state are left out
			// even when their name matches.
			if ((appContext.getRuntimeState().equals("ACTIVE"))
					&& ((appContext.getId().toLowerCase().indexOf(appName.toLowerCase()) > -1)
							|| (appContext.getName().toLowerCase().indexOf(appName.toLowerCase()) > -1))) {
				JSONObject jsObject = new JSONObject();
				String img = AMCUtil.getAppIconNoClass(appContext.getId());
				jsObject.put("label", appContext.getName());
				jsObject.put("value", appContext.getId());
				jsObject.put("id", appContext.getId());
				jsObject.put("imgs", img);
				jsObject.put("text", appContext.getName());
				appNames.add(jsObject);
			}
		}
		return appNames.toString();

	}

	// Pages the configurations of apps the user manages whose name contains query, ignoring case;
	// an empty query matches all. Rows carry tree ids, so the caller can place each result in the
	// category tree.
	public String search(UserContext me, int currentPage, int limit, String query) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Map<String, Object> newJson = new HashMap<String, Object>();
		// currentPage is 1-based, and 0 is read as page 1. For example, page 3 with limit 10 gives
		// start (3 - 1) * 10 = 20.
		int start = (currentPage == 0) ? 1 : currentPage;
		int end = limit;
		start = (start - 1) * end;
		JSONArray result = new JSONArray();
		// 获取开发者管理权限的应用
		List<AppContext> contexts = AMCAPIManager.getManagerApps(me.getUID());
		for (int i = 0; i < contexts.size(); i++) {
			AppContext acContext = contexts.get(i);

			// Apps without any configuration are skipped before iterating.
			Map<String, CCModel> mapCCModel = CCCache.getInstance().getListByApp(acContext.getId());
			if (mapCCModel.size() > 0) {
				Iterator iterator = mapCCModel.entrySet().iterator();
				while (iterator.hasNext()) {
					if (iterator.hasNext()) {
						Map.Entry etry = (Map.Entry) iterator.next();
						CCModel ccModel = (CCModel) etry.getValue();
						// 按名称进行模糊查找
						if (!ccModel.getName().toUpperCase().contains(query.toUpperCase()) && !"".equals(query)) {
							continue;
						}
						JSONObject ccJson = new JSONObject();
						ccJson.put("appName", acContext.getName());
						// Dots in the app id become hyphens for the tree; for example, a.b.c gives
						// a-b-c.
						ccJson.put("appTreeId", acContext.getId().replaceAll("\\.", "\\-"));
						// The category JSON is parsed again for each matching configuration. The
						// last node whose id equals the type supplies categoryId; without a match,
						// nodeType stays empty.
						JSONArray jsons = JSONArray.parseArray(CCLoader.getCategoryNodes());
						String nodeType = "";
						for (int j = 0; j < jsons.size(); j++) {
							JSONObject node = (JSONObject) jsons.get(j);
							if (ccModel.getType().equals(node.get("id"))) {
								ccJson.put("categoryId", node.get("categoryId"));
								nodeType = node.getString("categoryId");
							}
						}
						ccJson.put("name", ccModel.getName());
						ccJson.put("id", ccModel.getId());
						ccJson.put("appId", ccModel.getAppId());
						// For example, app id "a.b", category "c1" and type "jdbc" give the pid
						// "a-b--c1--jdbc".
						ccJson.put("pid",
								ccModel.getAppId().replaceAll("\\.", "\\-") + "--" + nodeType + "--" + ccModel.getType());
						ccJson.put("type", ccModel.getType());
						result.add(ccJson);
					}
				}
			}
		}
		JSONArray returnJson = new JSONArray();
		// The page ends at start + limit or at the last row, whichever comes first; a start past
		// the end gives an empty data array.
		for (int i = start; i < (start + end) && i <= result.size() - 1; i++) {
			returnJson.add(result.get(i));
		}
		newJson.put("totalRecords", result.size());
		// curPage echoes the argument as given, so 0 stays 0 in the response even though it was
		// read as page 1.
		newJson.put("curPage", currentPage);
		newJson.put("data", returnJson);
		responseObject.put("data", UtilJson.parseObject(newJson));
		return responseObject.toString();
	}

	// Lists configurations like getListDatas, with three differences: start is a row offset, not a
	// page number; apps the user may only read are included; and each row also carries ccType and
	// readonlyAppAuth. The result puts totalRecords and ccList into an OK ResponseObject.
	@SuppressWarnings({ "unused" })
	public String getCCListDatas(String service, int start, int size, String filter) {
		ResponseObject result = ResponseObject.newOkResponse();
		String serviceId = "";
		String searchAppId = "";
		String name = "";
		JSONObject obj = null;
		if (filter != null && !"".equals(filter)) {
			obj = JSONObject.parseObject(filter);
			serviceId = UtilJson.optString(obj, "serviceId").trim();
			searchAppId = UtilJson.optString(obj, "appId").trim();// 应用ID
			name = UtilJson.optString(obj, "name").trim();// 名称、ID搜索
		}
		List<CCModel> matchedModels = new ArrayList<CCModel>();// 模型
		List<CCModel> resultList = new ArrayList<CCModel>();// 返回的集合
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManageAndReadApps(super.getContext().getUID());// 所有应用
		Map<String, Map<String, CCModel>> models = CCCache.getInstance().getList();// 缓存
		for (Map<String, CCModel> ccMap : models.values()) {
			for (CCModel model : ccMap.values()) {
				// A null or empty service keeps every type; otherwise only models whose type
				// equals it pass.
				if (service == null || "".equals(service) || (service != null && service.equals(model.getType()))) {
					if (!"".equals(serviceId) && !serviceId.equals(model.getType())) {
						continue;
					}
					if (!"".equals(searchAppId) && !model.getAppId().equals(searchAppId)) {
						continue;
					}
					if (!"".equals(name) && model.getName().toUpperCase().indexOf(name.toUpperCase()) <= -1
							&& model.getId().toUpperCase().indexOf(name.toUpperCase()) <= -1) {
						continue;
					}
					// A model is kept only if its app is among the visible apps, including
					// read-only ones.
					for (AppContext appContext : apps) {
						if (appContext.getId().equals(model.getAppId())) {
							matchedModels.add(model);
							break;
						}
					}
				}
			}
		}

		// 按照创建时间排序
		Collections.sort(matchedModels, new Comparator<CCModel>() {

			@Override
			public int compare(CCModel ccModel1, CCModel ccModel2) {
				int resule = ccModel1.getCreateTime().compareTo(ccModel2.getCreateTime());
				if (resule > 0) {
					resule = -1;
				} else if (resule < 0) {
					resule = 1;
				}
				return resule;
			}
		});

		JSONArray ccJA = new JSONArray();
		int counts = 0;
		// 分页获取
		int resultCounts = matchedModels.size();
		int fromIndex = start;
		int toIndex = start + size;
		// The slice ends at start + size, capped at the match count. For example, start 20 and
		// size 10 with 25 matches gives rows 20 to 24. A start beyond the count leaves resultList
		// empty.
		int end = toIndex > resultCounts ? resultCounts : toIndex;
		if (fromIndex <= end) {
			resultList = matchedModels.subList(fromIndex, end);
		}
		counts = resultCounts;
		for (CCModel ccModel : resultList) {
			JSONObject jo = new JSONObject();
			String title = ccModel.getName();
			if (UtilString.isEmpty(ccModel.getName())) {
				title = "空标题";
			} else {
				if (title.length() > 50) {
					title = title.substring(0, 50) + "...";
				}
			}
			jo.put("id", ccModel.getId());
			Node node = CCLoader.getNode(ccModel.getType());
			// Rows whose type has no Node are dropped from ccList but still counted in
			// totalRecords.
			if (node == null) {
				continue;
			}
			jo.put("ioc", node.getIcon());
			jo.put("name", Html.escape(title));
			jo.put("tit", Html.escape(ccModel.getName()));
			jo.put("createTime", ccModel.getCreateTime());
			jo.put("type", transformType(ccModel.getType()));
			jo.put("ccType", ccModel.getType());
			// Single quotes are also encoded as &#39;, so the description can sit inside
			// single-quoted attributes on the client.
			String desc = Html.escape(ccModel.getDesc().replaceAll("&gt;", ">").replaceAll("&lt;", "<")).replace("'", "&#39;")
					.replaceAll("\n", "<br>");
			jo.put("desc", desc);
			String appId = ccModel.getAppId();
			String appName = "";
			jo.put("appId", appId);
			for (AppContext appContext : apps) {
				if (appId.equals(appContext.getId())) {
					appName = appContext.getName();
					break;
				}
			} // 将appId转有可阅读的appName
			jo.put("appName", appName);
			jo.put("operate",
					Html.toHtmlJSEvent("onclick", "edit", new Object[] { ccModel.getId(), ccModel.getType(), ccModel.getName() }));
			jo.put("attrid", ccModel.getId());
			StringBuffer str = new StringBuffer();
			if ("wsprovider".equals(ccModel.getType())) {
				if (WsServer.getInstance().isStarted(ccModel.getId())) {
					str.append("<a class='hovershow statusa'  style=''  onclick=\"changeStatus('on',this,'"
							+ ccModel.getId() + "')\" ><span title='点击关闭服务'>"
							+ "<i class='awsui-iconfont' style='font-size:17px;color:#63d966;cursor:pointer;'>&#58968;</i>"
							+ "</span></a>");
					str.append("&nbsp;");
				} else {
					String titleAttr = "title='点击启动服务'";
					if (WsServer.getInstance().getFailInfo(ccModel.getId()) != null) {
						// The failure text is escaped and its single quotes encoded, because it is
						// placed inside a single-quoted title attribute.
						titleAttr = "title=" + "'" + Html.escape(String.valueOf(WsServer.getInstance().getFailInfo(ccModel.getId())))
								.replace("'", "&#39;") + "'";
					}
					str.append("<a class='hovershow statusa' style='' onclick=\"changeStatus('off',this,'" + ccModel.getId()
							+ "')\"><span " + titleAttr + ">"
							+ "<i class='awsui-iconfont' style='font-size:17px;color:#868686;cursor:pointer;'>&#58967;</i>"
							+ "</span></a>");
				}
			}
			jo.put("status", str.toString());
			// readonlyAppAuth tells the client whether the user has only read access to the
			// configuration's app.
			jo.put("readonlyAppAuth",
					AMCAPIManager.isJustReadonlyAppAuth(ccModel.getAppId(), super.getContext().getUID()));
			ccJA.add(jo);
		}
		// totalRecords is the number of matches before paging.
		result.put("totalRecords", matchedModels.size());
		result.put("ccList", ccJA);
		return result.toString();
	}

	// Returns a page of computing-center audit entries from the DAO, along with the startFlag that
	// the DAO hands back. start and size are parsed as integers, so non-numeric text throws
	// NumberFormatException.
	public String getAllCcLog(String start, String size, String startTime, String endTime, String dateFlag,
			String ccType, String ccId, String appId) {
		ResponseObject response = ResponseObject.newOkResponse();
		AWSCCLogDao ccLogDao = new AWSCCLogDao();
		int startNum = Integer.parseInt(start);
		int sizeNum = Integer.parseInt(size);
		// 分页查询数据
		Map<String, Object> resultMap = ccLogDao.getAllCcLogs(getContext(), startNum, sizeNum, dateFlag, ccType, ccId);
		// The DAO result map must hold resultList and startFlag; a missing startFlag throws on
		// toString.
		List<LogModel> logModels = (List<LogModel>) resultMap.get("resultList");
		String startFlag = resultMap.get("startFlag").toString();
		JSONArray ja = new JSONArray();
		// One Calendar is reused for every row. day is the day of the month of the operation time,
		// so an entry made on the 7th gives "7".
		final Calendar calendar = new GregorianCalendar();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		for (LogModel logModel : logModels) {
			JSONObject jo = new JSONObject();
			jo.put("type", AuditConst.getOpI18N(logModel.getOp()));
			jo.put("typeOp", logModel.getOp());
			jo.put("rdate", UtilDate.datetimeFormat(logModel.getOpTime()));
			calendar.setTime(logModel.getOpTime());
			jo.put("day", Integer.toString(calendar.get(Calendar.DATE)));
			jo.put("status", logModel.getOpLevel());
			jo.put("info", getInfo(logModel, df));
			// A log whose configuration is no longer cached keeps empty ccName and ccType instead
			// of failing.
			CCModel ccModel = CCCache.getInstance().getModel(logModel.getLogObj());
			jo.put("ccName", ccModel == null ? "" : ccModel.getName());
			String instName = logModel.getInstName();
			jo.put("instName", instName);
			jo.put("ccType", ccModel == null ? "" : transformType(ccModel.getType()));
			ja.add(jo);
		}
		JSONObject result = new JSONObject();
		result.put("success:true", true);
		result.put("root", ja);
		result.put("startFlag", startFlag);
		response.setData(result);
		return response.toString();
	}

	// True only when the model is non-null and its app is among the visible installed development
	// and management apps of the current user.
	@SuppressWarnings("unchecked")
	public boolean chargeHasPermCc(CCModel ccModel) {
		boolean permFlag = false;
		if (ccModel != null) {
			// 判断角色授权应用
			Set<String> authAppIds = getAuthAppIds(getContext().getUID(), false);
			String appId = ccModel.getAppId();
			if (authAppIds.contains(appId)) {
				permFlag = true;
			}
		}
		return permFlag;
	}

	// Collects the ids of the visible installed development and management apps of the user of the
	// current context into a set for membership tests.
	@SuppressWarnings("unchecked")
	private Set<String> getAuthAppIds(String uid, boolean dev) {
		Set<String> authAppIds = new HashSet<String>();
		List<AppContext> list = AMCAPIManager.getVisibleInstalledDevAndManagementApps(getContext().getUID());
		for (AppContext app : list) {
			authAppIds.add(app.getId());
		}
		return authAppIds;
	}

	// Lists one page of log entries for a single configuration id and type. totalRecords is the
	// number of rows on this page, not an overall count.
	@SuppressWarnings("unchecked")
	public String getCcLogs(String start, String size, String startTime, String endTime, String dateFlag,
			String ccType, String serviceType, String ccId, String appId) {
		ResponseObject response = ResponseObject.newOkResponse();
		AWSCCLogDao ccLogDao = new AWSCCLogDao();
		int startNum = Integer.parseInt(start);
		int sizeNum = Integer.parseInt(size);
		List<LogModel> logModels = ccLogDao.getCcLogs(ccId, ccType, startNum, sizeNum);
		JSONArray ja = new JSONArray();
		final Calendar calendar = new GregorianCalendar();
		// The model is read once, outside the loop, and its name and type are used for every row,
		// so ccId must be cached.
		CCModel ccModel = CCCache.getInstance().getModel(ccId);
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		for (LogModel logModel : logModels) {
			JSONObject jo = new JSONObject();
			jo.put("type", AuditConst.getOpI18N(logModel.getOp()));
			jo.put("typeOp", logModel.getOp());
			jo.put("rdate", UtilDate.datetimeFormat(logModel.getOpTime()));
			calendar.setTime(logModel.getOpTime());
			jo.put("day", Integer.toString(calendar.get(Calendar.DATE)));
			jo.put("status", logModel.getOpLevel());
			jo.put("info", getInfo(logModel, df));
			jo.put("ccName", ccModel.getName());
			String instName = logModel.getInstName();
			jo.put("instName", instName);
			jo.put("ccType", transformType(ccModel.getType()));
			ja.add(jo);
		}
		JSONObject result = new JSONObject();
		result.put("success:true", true);
		result.put("root", ja);
		// The page size reported is the number of rows the DAO returned.
		result.put("totalRecords", logModels.size());
		response.setData(result);
		return response.toString();
	}

	// Returns the operation info text stored on the log. The date format argument does not change
	// it.
	public static String getInfo(LogModel logModel, SimpleDateFormat df) {
		return logModel.getOpInfo();
	}

	// Returns objects with id, text and ioc for configurations in visible development or
	// management apps whose name or id contains ccName, ignoring case. Results are newest first,
	// and types without a Node are dropped.
	@SuppressWarnings("unchecked")
	public String getCcListByName(UserContext me, String ccName) {
		JSONArray result = new JSONArray();
		List<CCModel> matchedModels = new ArrayList<CCModel>();
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManagementApps(super.getContext().getUID());// 所有应用
		Map<String, Map<String, CCModel>> models = CCCache.getInstance().getList();
		for (Map<String, CCModel> ccMap : models.values()) {
			for (CCModel model : ccMap.values()) {
				// An empty ccName matches every configuration.
				if (!"".equals(ccName) && model.getName().toUpperCase().indexOf(ccName.toUpperCase()) <= -1
						&& model.getId().toUpperCase().indexOf(ccName.toUpperCase()) <= -1) {
					continue;
				}
				for (AppContext appContext : apps) {
					if (appContext.getId().equals(model.getAppId())) {
						matchedModels.add(model);
						break;
					}
				}
			}
		}
		// 按照创建时间排序
		Collections.sort(matchedModels, new Comparator<CCModel>() {
			@Override
			public int compare(CCModel ccModel1, CCModel ccModel2) {
				int resule = ccModel1.getCreateTime().compareTo(ccModel2.getCreateTime());
				if (resule > 0) {
					resule = -1;
				} else if (resule < 0) {
					resule = 1;
				}
				return resule;
			}
		});
		for (CCModel cm : matchedModels) {
			JSONObject obj = new JSONObject();
			obj.put("id", cm.getId());
			obj.put("text", cm.getName());
			// The icon comes from the Node of the type; without one the configuration is left out.
			Node node = CCLoader.getNode(cm.getType());
			if (node == null) {
				continue;
			}
			obj.put("ioc", node.getIcon());
			result.add(obj);
		}
		return result.toString();
	}

	/**
	 * 获取反向依赖和反向允许的应用列表
	 */
	public List<AppContext> getReverseRequireAndDependApps(String appId) {
		List<AppContext> resultApps = new ArrayList<AppContext>();
		List<AppContext> installApps = AppsAPIManager.getInstance().getInstalledApps();
		// Every installed app except appId itself is examined for a requirement on appId.
		for (AppContext appContext : installApps) {
			if (appContext.getId().equals(appId)) {
				// 跳过本应用
				continue;
			}
			List<AppContextRequire> requires = appContext.getRequires();
			// 获取依赖和可能依赖
			if (requires != null && !requires.isEmpty()) {
				for (AppContextRequire require : requires) {
					// A requirement is matched through the resolved app context, so one that names
					// an uninstalled app is passed over.
					AppContext app = AppsResource.getAppContext(require.getAppId());
					if (app != null && app.getId().equals(appId)) {
						resultApps.add(appContext);
					}
				}
			}
		}
		// 获取下级应用也依赖本应用
		List<AppContext> subAppList = AMCUtil.getReverseDependApps(appId);
		// Apps from getReverseDependApps are appended without checking for ones already added, so
		// the list can hold an app more than once.
		resultApps.addAll(subAppList);
		return resultApps;
	}

	// Adds the app itself at the end, so the relation scans also cover the configuration's own
	// app.
	public List<AppContext> getReverseRequireAndDependAppsContainSelf(String appId) {
		List<AppContext> resultApps = getReverseRequireAndDependApps(appId);
		// The context of the app comes from the SDK and is appended last.
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		resultApps.add(appContext);
		return resultApps;
	}

	// Returns the references to a configuration under modelResultList. Only jdbc and http types
	// are scanned; other types and unknown ids give an empty array. Failures are printed and
	// reported as an error made of the localized prefix and the exception message.
	public String getCCRelation(String ccId) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			String owner = getContext().getUID();
			JSONArray modelResultList = new JSONArray();
			CCModel ccModel = CCCache.getInstance().getModel(ccId);
			if (!UtilString.isEmpty(ccModel)) {
				String appId = ccModel.getAppId();
				// The configuration's own app decides which apps the scans cover.
				if (ccModel.getType().equals("jdbc")) {
					modelResultList = getCCJdbcRelation(ccId, appId, owner);
				} else if (ccModel.getType().equals("http")) {
					modelResultList = getCCHttpRelation(ccId, appId, owner);
				}
			}
			result.put("modelResultList", modelResultList);
		} catch (Exception e) {
			e.printStackTrace();
			// The error text is the localized failure prefix followed directly by the exception
			// message.
			result.err(appApi.i18NValue("_bpm.platform", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

	//获取模型间http接口关系
	public JSONArray getCCHttpRelation(String ccId,String appId,String owner){
		JSONArray modelResultList=new JSONArray();
		List<AppContext> resultApps=new ArrayList<>();
		 // BO and data-window models are merged into maps and seen once. The dictionary loop walks
		 // this list directly, so an app listed twice contributes its dictionaries twice.
		 resultApps= getReverseRequireAndDependAppsContainSelf(appId);
		 
		 //bo
		 Map<String, BOModel> boMap = new HashMap<>();
		 // Models are merged into one map keyed by id, so a model returned for two apps appears
		 // only once, with the later app's entry kept.
		 for(AppContext context:resultApps ) {
			Map<String, BOModel> eachBoMap =	BOCache.getInstance().getListByApp(context.getId());
			boMap.putAll(eachBoMap);
		 }
		List<BOModel> boModelList = new ArrayList<>();
		for (BOModel model : boMap.values()) {
			boModelList.add(model);
		}
		for (BOModel model : boModelList) {
			// Access is checked per model, against the model's own app.
			boolean isDev = AMCAPIManager.isDevelopApp(model.getAppId(), owner);
			boolean isManage = AMCAPIManager.isManagementApp(model.getAppId(), owner);
			// Only BO models pass this access check. The owner must develop or manage the model's
			// app, and must also be a super master or an administrator of the model. Dictionaries
			// and data windows below check only isAdministrator.
			if ((isDev || isManage) && (GradeSecurityUtil.isSuperMaster(owner) || model.isAdministrator(owner))) {
				
				// Each field of the model is inspected, and only the four component kinds tested
				// below can yield a row.
				List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(model);
				for (BOItemModel boItemModel : boItemList) {
					String itemId = boItemModel.getName();
					String componentId = boItemModel.getComponentId();
					String componentSetting = boItemModel.getComponentSetting();

					JSONObject configJson = new JSONObject();
					// A blank setting, a quoted empty string and an empty object all count as "no
					// configuration". configJson stays empty, and the field is skipped just below.
					if (UtilString.isEmpty(componentSetting) || componentSetting.equals("\"\"") || componentSetting.equals("{}")) {

					} else {
						configJson = JSONObject.parseObject(componentSetting);
					}
					if(configJson.isEmpty()){
						continue;
					}
					String dataType="";
					String eachCcId="";
					// ComboBox, RadioGroups and CheckboxGroups follow the same rule. Only a
					// dataType of "json" is matched, and the id is read from jsonDataSource. Any
					// other dataType never produces an entry.
					if("AWSUI.ComboBox".equals(componentId)){//下拉框
						// A field without a dataType key is skipped; the other component branches
						// apply the same rule.
						if (!configJson.containsKey("dataType")) {
							continue;
						}
						dataType=configJson.getString("dataType");
						if(dataType.equals("json")){
							eachCcId=configJson.getString("jsonDataSource");
						}
						// The row is written only when dataType is json and jsonDataSource equals
						// ccId exactly.
						if(dataType.equals("json")&&ccId.equals(eachCcId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							// For example, title "T" and name "N" give moduleName 【T】N, which
							// relationDesc places after the app and category text.
							String moduleName = "【" + model.getTitle() + "】" + model.getName();
							String uiType="列表";
							String modelType = "业务模型分类【" + model.getCategoryName()+"】下的存储模型";
							String appName=appContext.getName();
							String relationname=boItemModel.getName();
							// relationDesc uses the later value of type. The "type" key of the
							// result is still set to "字段" separately.
							String type="字段";
							type="UI组件";
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "BO");
							eachResult.put("modeltype", "存储模型");
							eachResult.put("modelname","["+model.getTitle()+"]"+model.getName());
							eachResult.put("id", boItemModel.getId());
							eachResult.put("type", "字段");
							eachResult.put("name", boItemModel.getName());
							eachResult.put("desc", "列表");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName
									+ "中" + type + "类型为【" + uiType + "】的字段【" + relationname + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}
					}else if("AWSUI.RadioGroups".equals(componentId)){//单选组
						if (!configJson.containsKey("dataType")) {
							continue;
						}
						dataType=configJson.getString("dataType");
						if(dataType.equals("json")){
							eachCcId=configJson.getString("jsonDataSource");
						}
						if(dataType.equals("json")&&ccId.equals(eachCcId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = "【" + model.getTitle() + "】" + model.getName();
							String uiType="单选组";
							String modelType = "业务模型分类【" + model.getCategoryName()+"】下的存储模型";
							String appName=appContext.getName();
							String relationname=boItemModel.getName();
							String type="字段";
							type="UI组件";
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "BO");
							eachResult.put("modeltype", " 存储模型");
							eachResult.put("modelname","["+model.getTitle()+"]"+model.getName());
							eachResult.put("id", boItemModel.getId());
							eachResult.put("type", "字段");
							eachResult.put("name", boItemModel.getName());
							eachResult.put("desc", "单选组");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName
									+ "中" + type + "类型为【" + uiType + "】的字段【" + relationname + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}
					}else if("AWSUI.CheckboxGroups".equals(componentId)){//复选框
						if (!configJson.containsKey("dataType")) {
							continue;
						}
						dataType=configJson.getString("dataType");
						if(dataType.equals("json")){
							eachCcId=configJson.getString("jsonDataSource");
						}
						if(dataType.equals("json")&&ccId.equals(eachCcId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = "【" + model.getTitle() + "】" + model.getName();
							String uiType="复选组";
							String modelType = "业务模型分类【" + model.getCategoryName()+"】下的存储模型";
							String appName=appContext.getName();
							String relationname=boItemModel.getName();
							String type="字段";
							type="UI组件";
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "BO");
							eachResult.put("modeltype", " 存储模型");
							eachResult.put("modelname","["+model.getTitle()+"]"+model.getName());
							eachResult.put("id", boItemModel.getId());
							eachResult.put("type", "字段");
							eachResult.put("name", boItemModel.getName());
							eachResult.put("desc", "复选组");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName
									+ "中" + type + "类型为【" + uiType + "】的字段【" + relationname + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}
					}else if("AWSUI.TreeDictionary".equals(componentId)){//树形数据字典

						if (!configJson.containsKey("dataType")) {
							continue;
						}
						dataType=configJson.getString("dataType");
						// For http, the data value is itself JSON text whose id names the
						// configuration. For example, data holding {"id":"cc1"} matches ccId cc1.
						if(dataType.equals("http")){
							String dataStr=configJson.getString("data");
							JSONObject dataJson=JSONObject.parseObject(dataStr);
							eachCcId=dataJson.getString("id");
						}
						// The tree dictionary row is labelled with its own uiType but otherwise
						// mirrors the other BO field rows.
						if(dataType.equals("http")&&ccId.equals(eachCcId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = "【" + model.getTitle() + "】" + model.getName();
							String uiType="树形数据字典";
							String modelType = "业务模型分类【" + model.getCategoryName()+"】下的存储模型";
							String appName=appContext.getName();
							String relationname=boItemModel.getName();
							String type="字段";
							type="UI组件";
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "BO");
							eachResult.put("modeltype", " 存储模型");
							eachResult.put("modelname","["+model.getTitle()+"]"+model.getName());
							eachResult.put("id", boItemModel.getId());
							eachResult.put("type", "字段");
							eachResult.put("name", boItemModel.getName());
							eachResult.put("desc", "树形数据字典");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName
									+ "中" + type + "类型为【" + uiType + "】的字段【" + relationname + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}

					}

				}
			}
		}
		//dict
		for(AppContext appContext2:resultApps){
		 // The list fetched with true is reported as 字典模型. The one fetched with false, below, is
		 // reported as 参考录入. Apart from those labels, both loops use the same matching.
		 List<DictModel> dicModelList = Xml2DictUtil.getList(appContext2.getId(), true);
		 // Dictionaries count only when the owner administers them; no app development or
		 // management check applies here.
		 for(DictModel oldModel:dicModelList) {
			 if(!oldModel.isAdministrator(owner)) {
				 continue;
			 }
			 String eachCcId="";
			 // A dictionary backed by AWSDBData is never matched. This is checked twice: once by
			 // the data factory's simple class name, then by the text after the last dot of the
			 // data type. For example, "a.b.AWSDBData" gives "AWSDBData". With no dot, lastIndexOf
			 // returns -1, so the whole string is compared.
			 if (oldModel.getDataFactory() != null
						&& !"AWSDBData".equals(((Object) oldModel.getDataFactory()).getClass().getSimpleName())) {
					String dbDataType = oldModel.getDataTye();
					AdapterData adapterData = (AdapterData) (Object) oldModel.getDataFactory();
					if (!"AWSDBData".equals(
							dbDataType.substring(dbDataType.lastIndexOf(".") + 1, dbDataType.length()))) {
						// For the other adapters, the referenced id is the data of the "uuid"
						// element in the adapter's properties.
						Element property = (Element) adapterData.getProperties()
								.get("uuid");
						// String.valueOf turns a null data value into the text "null".
						eachCcId=String.valueOf(property.getData());
					}
				}
			 // The comparison is exact, so the uuid must equal ccId character for character.
			 if(eachCcId.equals(ccId)){
				 AppContext appContext = SDK.getAppAPI().getAppContext(oldModel.getAppId());
					String moduleName = "【" + oldModel.getTitle() + "】";
					String modelType = "业务模型分类【" + oldModel.getCategoryName() +"】下的字典模型";
					String appName=appContext.getName();
					String dictName=oldModel.getTitle();
					JSONObject eachResult = new JSONObject();
					// Dictionary entries have no field, so type, name and desc are set to empty
					// strings.
					eachResult.put("grouptype", "DICT");
					eachResult.put("modeltype", " 字典模型");
					eachResult.put("modelname",dictName);
					eachResult.put("id", oldModel.getId());
					eachResult.put("type", "");
					eachResult.put("name","");
					eachResult.put("desc", "");
					eachResult.put("appname", appContext.getName());
					eachResult.put("appid", appContext.getId());
					String relationDesc = "";
					relationDesc += "应用【" + appName + "】下的"  + modelType + moduleName;
					eachResult.put("relationDesc", relationDesc);
					modelResultList.add(eachResult);
			 }
		 }
		 List<DictModel> referModelList = Xml2DictUtil.getList(appContext2.getId(), false);
		 for(DictModel oldModel:referModelList) {
			 if(!oldModel.isAdministrator(owner)) {
				 continue;
			 }
			 String eachCcId="";
			 if (oldModel.getDataFactory() != null
						&& !"AWSDBData".equals(((Object) oldModel.getDataFactory()).getClass().getSimpleName())) {
					String dbDataType = oldModel.getDataTye();
					AdapterData adapterData = (AdapterData) (Object) oldModel.getDataFactory();
					if (!"AWSDBData".equals(
							dbDataType.substring(dbDataType.lastIndexOf(".") + 1, dbDataType.length()))) {
						Element property = (Element) adapterData.getProperties()
								.get("uuid");
						eachCcId=String.valueOf(property.getData());
					}
				}
			 if(eachCcId.equals(ccId)){
				 
				 AppContext appContext = SDK.getAppAPI().getAppContext(oldModel.getAppId());
					String moduleName = "【" + oldModel.getTitle() + "】";
					String modelType = "业务模型分类【" + oldModel.getCategoryName() +"】下的参考录入";
					String appName=appContext.getName();
					String dictName=oldModel.getTitle();
					JSONObject eachResult = new JSONObject();
					eachResult.put("grouptype", "DICT");
					eachResult.put("modeltype", "参考录入");
					eachResult.put("modelname",dictName);
					eachResult.put("id", oldModel.getId());
					eachResult.put("type", "");
					eachResult.put("name","");
					eachResult.put("desc", "");
					eachResult.put("appname", appContext.getName());
					eachResult.put("appid", appContext.getId());
					String relationDesc = "";
					relationDesc += "应用【" + appName + "】下的"  + modelType + moduleName;
					eachResult.put("relationDesc", relationDesc);
					modelResultList.add(eachResult);
			 }
		 }
		 }
		 //dw
		 Map<String, DWModel> dws = new HashMap<>();
		 // Data windows of every scanned app are merged by id before both passes below.
		 for (AppContext context :resultApps) {
			Map<String, DWModel> eachMaps = DWCache.getInstance().getListByApp(context.getId());
			dws.putAll(eachMaps);
			 
		 }
		 // Two passes run over the same data windows. This pass handles column show rules; the
		 // next handles searcher conditions. So every show-rule entry comes before every searcher
		 // entry in the result, while the order inside each pass follows the HashMap.
		 for (DWModel model : dws.values()) {
				if (!model.isAdministrator(owner)) {
					continue;
				}
				// Every data view of an administered window is visited, and each of its columns
				// with a show rule is checked.
				List<DataViewModel> dvmlist=model.getDataView();
				for(DataViewModel dv:dvmlist) {
					DataGridModel dgm=dv.getDatagrid();
					List<ColumnModel> columns=dgm.getColumn();
					for(ColumnModel column:columns) {
						// Columns without a show rule are skipped before parsing.
						if(UtilString.isEmpty(column.getShowrule())){
							continue;
						}
						JSONObject showRuleObj=JSONObject.parseObject(column.getShowrule());
						// This is a substring test, so any rule type containing "json" is matched
						// against jsonDataSource.
						if(showRuleObj.containsKey("type")&&showRuleObj.getString("type").indexOf("json")>-1) {
							// jsonDataSource holds the configuration id directly, with no nested
							// data object.
							String db=showRuleObj.getString("jsonDataSource");
							
							// The null check comes first, so a rule with no jsonDataSource is
							// skipped instead of failing.
							if(db!=null&&db.equals(ccId)) {
							

								AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
								String moduleName = model.getTitle().getLabel();
								String modelType = "业务模型分类【" + model.getCategoryName()+"】下的数据窗口";
								String appName=appContext.getName();
								String relationname= "【"+column.getField()+"】"+column.getLabel();
								String type="显示规则";
								JSONObject eachResult = new JSONObject();
								eachResult.put("grouptype", "DW");
								eachResult.put("modeltype", "数据窗口");
								String tilte=model.getTitle().getLabel();
								String dvTitle=dv.getLabel();
								// The model name combines the window title and the data view
								// label. The id reported is the data view's id, not the window's.
								eachResult.put("modelname","["+tilte+"]"+dvTitle);
								// The data view id goes into the row, so a window can produce
								// several rows, one per view.
								eachResult.put("id", dv.getId());
								eachResult.put("type", "显示规则");
								eachResult.put("name","[列]["+column.getField()+"]"+column.getLabel() );
								eachResult.put("desc", "");
								eachResult.put("appname", appContext.getName());
								eachResult.put("appid", appContext.getId());
								String relationDesc = "";
								relationDesc += "应用【"+appName+"】下的"+modelType+
										"【"+moduleName+"】配置的"+type+"："+relationname;
								eachResult.put("relationDesc", relationDesc);
								modelResultList.add(eachResult);
							
								
							
							}
						}
					}
					
					
				}
			}
			// The searcher pass. The administrator check is repeated because this loop is separate
			// from the one above.
			for (DWModel model : dws.values()) {
				if (!model.isAdministrator(owner)) {
					continue;
				}
				// Each searcher condition is tested in turn; only conditions with a uiref can
				// match.
				List<DataViewModel> dvmlist=model.getDataView();
				for(DataViewModel dv:dvmlist) {
					SearcherModel searcher=dv.getSearcher();
					List<LikeconditionModel> conditions=searcher.getLikecondition();
					for(LikeconditionModel condition:conditions ) {
						
						JSONObject json=JSONObject.parseObject(condition.getUiref());
						// The emptiness test comes first, and || stops at the first true operand.
						// So json is only used when uiref has text. Conditions with neither "type"
						// nor "dataType" are skipped.
						if(UtilString.isEmpty(condition.getUiref())||(!json.containsKey("type")&&!json.containsKey("dataType"))) {
							continue;
						}
						// When both keys are present, "type" wins and "dataType" is never
						// examined.
						if(json.containsKey("type")) {
							if(json.getString("type").indexOf("json")>-1) {
								String db=json.getString("jsonDataSource");
								if(db!=null&&db.equals(ccId)) {
										
									AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
									String moduleName = model.getTitle().getLabel();
									String modelType = "业务模型分类【" + model.getCategoryName()+"】下的数据窗口";
									String appName=appContext.getName();
									// For example, component "C", field "F" and label "L" give
									// UI组件类型【C】【F】L.
									String relationname="UI组件类型【" + condition.getUicomponent()+"】"+"【"+ condition.getField()+"】"+condition.getLabel();
									String type="【查询器】【条件查询】";
									JSONObject eachResult = new JSONObject();
									eachResult.put("grouptype", "DW");
									eachResult.put("modeltype", "数据窗口");
									String tilte=model.getTitle().getLabel();
									String dvTitle=dv.getLabel();
									eachResult.put("modelname","["+tilte+"]"+dvTitle);
									eachResult.put("id", dv.getId());
									eachResult.put("type", "[查询器][条件查询]");
									eachResult.put("name","[列]["+condition.getField()+"]"+condition.getLabel());
									eachResult.put("desc", condition.getUicomponent());
									eachResult.put("appname", appContext.getName());
									eachResult.put("appid", appContext.getId());
									// The object is added before relationDesc is set. The entry
									// receives relationDesc only through this same reference.
									modelResultList.add(eachResult);
									String relationDesc = "";
									relationDesc += "应用【"+appName+"】下的"+modelType+
											"【"+moduleName+"】配置的"+type+"："+relationname;
									eachResult.put("relationDesc", relationDesc);
									
									
								}
							}
						}else {
							// This branch mirrors the tree dictionary rule. A dataType containing
							// "http" with a "data" key is matched through the "id" of the JSON
							// string stored in "data".
							if(json.containsKey("dataType") ) {
								// Both a dataType containing http and a data key are required
								// before the inner JSON is parsed.
								if(json.getString("dataType").indexOf("http")>-1&&json.containsKey("data")) {
									String dataStr=json.getString("data");
									JSONObject dataJson=JSONObject.parseObject(dataStr);
									String db=dataJson.getString("id");
									if(db!=null&&db.equals(ccId)) {
										AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
										String moduleName = model.getTitle().getLabel();
										String modelType = "业务模型分类【" + model.getCategoryName()+"】下的数据窗口";
										String appName=appContext.getName();
										String relationname="UI组件类型【" + condition.getUicomponent()+"】"+"【"+ condition.getField()+"】"+condition.getLabel();
										String type="【查询器】【条件查询】";
										JSONObject eachResult = new JSONObject();
										eachResult.put("grouptype", "DW");
										eachResult.put("modeltype", "数据窗口");
										String tilte=model.getTitle().getLabel();
										String dvTitle=dv.getLabel();
										eachResult.put("modelname","["+tilte+"]"+dvTitle);
										eachResult.put("id", dv.getId());
										eachResult.put("type", "[查询器][条件查询]");
										eachResult.put("name","[列]["+condition.getField()+"]"+condition.getLabel());
										eachResult.put("desc", condition.getUicomponent());
										eachResult.put("appname", appContext.getName());
										eachResult.put("appid", appContext.getId());
										String relationDesc = "";
										relationDesc += "应用【"+appName+"】下的"+modelType+
												"【"+moduleName+"】配置的"+type+"："+relationname;
										eachResult.put("relationDesc", relationDesc);
										modelResultList.add(eachResult);
									}
								}
							}

						}
					}
				}
				
			}
		return modelResultList;
	}

	// 获取当前计算中心数据源关联的资源列表
	public JSONArray getCCJdbcRelation(String ccId, String appId, String owner) {
		// Collects every reference to a JDBC configuration in this order: BO tables whose target
		// is ccId; BO fields of seven UI components with ccJDBC data; dictionaries and reference
		// inputs whose adapter uuid is ccId; data-window views and reports; column show and edit
		// rules; searcher conditions; tree-SQL scope conditions; and service tasks in process
		// definitions.
		JSONArray modelResultList = new JSONArray();
		// The scan covers the configuration's own app plus every app that requires or depends on
		// it.
		List<AppContext> resultApps = getReverseRequireAndDependAppsContainSelf(appId);

		//===========================================================================获取符合条件的BO列表
		Map<String, BOModel> boMap = new HashMap<>();
		// Merging by BO id means a model returned for more than one app is reported once.
		for(AppContext context : resultApps){
			//业务模型存储模型数据接入
			Map<String, BOModel> eachBoMap = BOCache.getInstance().getListByApp(context.getId());
			boMap.putAll(eachBoMap);
		}
		// Both BO passes walk this one list. Order follows the HashMap and is not fixed between
		// runs.
		List<BOModel> boModelList = new ArrayList<>();
		for (BOModel model : boMap.values()) {
			boModelList.add(model);
		}
		//=======================================================添加 存储模型接入
		for(BOModel model : boModelList){
			// A model is reported only if owner may develop or manage its app, and is also either
			// a super master or the model's administrator. The second pass repeats both checks.
			boolean isDev = AMCAPIManager.isDevelopApp(model.getAppId(), owner);
			boolean isManage = AMCAPIManager.isManagementApp(model.getAppId(), owner);
			if (!isDev && !isManage) {
				continue;
			}
			if(!GradeSecurityUtil.isSuperMaster(owner) && !model.isAdministrator(owner)){
				continue;
			}
			// The target is the data source of the BO table, and a non-local target is compared
			// with ccId.
			String target = model.getTarget();
			// A BO table counts as using the data source when its target is not local and equals
			// ccId. These rows leave id, name and desc empty because they refer to the whole
			// table, not a field.
			if(!BOUtil.isLocal(model.getTarget()) && ccId.equals(target)){
				AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
				String moduleName = "【"+model.getTitle()+"】"+model.getName();
				
				String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
				String appName = appContext.getName();
				String type = "字段";
				type = "BO表";
				JSONObject eachResult = new JSONObject();
				eachResult.put("grouptype", "BO");
				eachResult.put("modeltype", modelType);
				eachResult.put("modelname", moduleName);
				eachResult.put("id", "");
				eachResult.put("type", type);
				eachResult.put("name", "");
				eachResult.put("desc", "");
				eachResult.put("appname", appName);
				eachResult.put("appid", appContext.getId());
				String relationDesc = "";
				relationDesc += "应用【" + appName + "】下的" + modelType + moduleName;
				eachResult.put("relationDesc", relationDesc);
				modelResultList.add(eachResult);
			}
		}
		// The second pass checks fields, so a model can yield both a table row above and field
		// rows here.
		for(BOModel model : boModelList){
			boolean isDev = AMCAPIManager.isDevelopApp(model.getAppId(), owner);
			boolean isManage = AMCAPIManager.isManagementApp(model.getAppId(), owner);
			if (!isDev && !isManage) {
				continue;
			}
			if(!GradeSecurityUtil.isSuperMaster(owner) && !model.isAdministrator(owner)){
				continue;
			}
			//获取该BO模型关联的数据有没有当前数据源的UUID
			List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(model);
			// Each field's component id decides which branch runs; fields of other components add
			// nothing.
			for(BOItemModel boItemModel : boItemList){
				String name = boItemModel.getName();
				String componentId = boItemModel.getComponentId();
				String componentSetting = boItemModel.getComponentSetting();
				JSONObject configJson = new JSONObject();
				// An empty setting, a literal pair of quotes or "{}" leaves configJson empty, so
				// the field is skipped at the next check. The quoted form would parse as a string,
				// not an object, which is why it is excluded before parseObject.
				if(UtilString.isEmpty(componentSetting)||componentSetting.equals("\"\"")||componentSetting.equals("{}")){
					// 为空不进行处理
				}else{
					configJson = JSONObject.parseObject(componentSetting);
				}
				if(configJson.isEmpty()){
					continue;
				}
				//------------------------------------------------------------------------------------单行文本框dataType
				if ("AWSUI.Text".equals(componentId)) {
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = configJson.getString("dataType");
					String eachCcId = "";
					// data.id is read only for the ccJDBC data type. Any other type leaves
					// eachCcId empty, and the next test also demands ccJDBC, so such a field never
					// matches.
					if(dataType.equals("ccJDBC")){
						// When dataType is ccJDBC, data must be an object; its id names the
						// configuration.
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					// A field matches only when it uses ccJDBC and its data id equals ccId
					// exactly.
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "单行";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						String relationDesc = "";
						// For example, app "A", category "C", title "T", name "N", uiType "单行" and
						// field "F" give 应用【A】下的业务模型分类【C】下的存储模型【T】N中UI组件类型为【单行】的字段【F】.
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}		
				}
				//-----多行文本框
				else if ("AWSUI.Textarea".equals(componentId)) {
					// The multi-line text branch repeats the single-line rule word for word, with
					// only its uiType label changed.
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "多行";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("desc", "多行");
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}					
				}
				//---------------------------------------------------下拉框
				else if("AWSUI.ComboBox".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "列表";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());	
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}					
				}
				//---------------------------------------------单选组
				else if("AWSUI.RadioGroups".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "单选组";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());	
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}					
				}
				//----------------------------------------------复选组
				else if("AWSUI.CheckboxGroups".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "复选组";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", "字段");
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}					
				}
				//---------------------------------------------平板数据字典
				else if("AWSUI.FlatDictionary".equals(componentId)){
					// Flat dictionary fields use the same ccJDBC data id as the other components.
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "平板数据字典";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", type);
						eachResult.put("name", relationname);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						eachResult.put("desc", uiType);
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}						
				}
				//-----------------------------------------------树形数据字典
				else if("AWSUI.TreeDictionary".equals(componentId)){
					if(!configJson.containsKey("dataType")){
						continue;
					}
					String dataType = configJson.getString("dataType");
					String eachCcId = "";
					if(dataType.equals("ccJDBC")){
						JSONObject data = configJson.getJSONObject("data");
						eachCcId = data.getString("id");		
					}
					if(dataType.equals("ccJDBC") && ccId.equals(eachCcId)){
						AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
						String moduleName = "【"+model.getTitle()+"】"+model.getName();
						
						String uiType = "树形数据字典";
						String modelType = "业务模型分类【" + model.getCategoryName() + "】下的存储模型";
						String appName = appContext.getName();
						String relationname = boItemModel.getName();
						String type = "字段";
						type = "UI组件";
						JSONObject eachResult = new JSONObject();
						eachResult.put("grouptype", "BO");
						eachResult.put("modeltype", modelType);
						eachResult.put("modelname", moduleName);
						eachResult.put("id", boItemModel.getId());
						eachResult.put("type", "字段");
						eachResult.put("name", relationname);
						eachResult.put("desc", uiType);
						eachResult.put("appname", appName);
						eachResult.put("appid", appContext.getId());
						String relationDesc = "";
						relationDesc += "应用【" + appName + "】下的" + modelType + moduleName + "中" + type + "类型为【" + uiType
								+ "】的字段【" + relationname + "】";
						eachResult.put("relationDesc", relationDesc);
						modelResultList.add(eachResult);
					}
				}
			}
		}//--------------------------数据字典
		// Dictionaries. getList with true gives dictionary models and with false gives reference
		// inputs, as the labels written for each show. Only the owner's administrator right is
		// checked here, with no app development or management check.
		for(AppContext context : resultApps){
			// Dictionaries are read per app with no merging, so an app listed twice in resultApps
			// is scanned twice.
			List<DictModel> dicModelList = Xml2DictUtil.getList(context.getId(), true);
			for (DictModel oldModel : dicModelList) {
				if (!oldModel.isAdministrator(owner)) {
					continue;
				}
				String eachCcId = "";
				// Both the data factory class name and the configured data type must differ from
				// AWSDBData before the uuid is read. Otherwise eachCcId stays empty.
				if (oldModel.getDataFactory() != null && (!"AWSDBData".equals(((Object) oldModel.getDataFactory()).getClass().getSimpleName()))) {
					String dbDataType = oldModel.getDataTye();
					AdapterData adapterData = (AdapterData) (Object) oldModel.getDataFactory();
					// The data type is compared by its last dotted segment. For example,
					// "a.b.AWSDBData" gives "AWSDBData" because the cut starts at lastIndexOf(".")
					// + 1. A value with no dot gives -1 + 1 = 0, so the whole string is compared.
					if(!"AWSDBData".equals(dbDataType.substring(dbDataType.lastIndexOf(".")+1, dbDataType.length()))){
						// The computing-center id of an external dictionary is kept in the
						// adapter's "uuid" property. Adding "" turns a null data value into the
						// text "null".
						Element property = (Element)adapterData.getProperties().get("uuid");
						eachCcId = property.getData() + "";
					}
				}
				// A dictionary row is written when the uuid read above equals ccId.
				if (eachCcId.equals(ccId)) {
					AppContext appContext = SDK.getAppAPI().getAppContext(oldModel.getAppId());
					String moduleName = "【" + oldModel.getTitle() + "】";
					String modelType = "业务模型分类【" + oldModel.getCategoryName() + "】下的字典模型";
					String appName = appContext.getName();
					String dictName = oldModel.getTitle();
					JSONObject eachResult = new JSONObject();
					eachResult.put("grouptype", "DICT");
					eachResult.put("modeltype", " 字典模型");
					eachResult.put("modelname", dictName);
					eachResult.put("id", oldModel.getId());
					eachResult.put("type", "");
					eachResult.put("name", "");
					eachResult.put("desc", "");
					eachResult.put("appname", appContext.getName());
					eachResult.put("appid", appContext.getId());
					String relationDesc = "";
					relationDesc += "应用【" + appName + "】下的" + modelType + moduleName;
					eachResult.put("relationDesc", relationDesc);
					modelResultList.add(eachResult);
				}
			}
			// Reference inputs are matched with the same uuid rule as dictionary models; only
			// their labels differ.
			List<DictModel> referModelList = Xml2DictUtil.getList(context.getId(), false);
			for (DictModel oldModel : referModelList) {
				if (!oldModel.isAdministrator(owner)) {
					continue;
				}
				String eachCcId = "";
				if (oldModel.getDataFactory() != null && (!"AWSDBData".equals(((Object) oldModel.getDataFactory()).getClass().getSimpleName()))) {
					String dbDataType = oldModel.getDataTye();
					AdapterData adapterData = (AdapterData) (Object) oldModel.getDataFactory();
					if(!"AWSDBData".equals(dbDataType.substring(dbDataType.lastIndexOf(".")+1, dbDataType.length()))){
						Element property = (Element)adapterData.getProperties().get("uuid");
						eachCcId = property.getData() + "";
					}
				}				
				if (eachCcId.equals(ccId)) {
					AppContext appContext = SDK.getAppAPI().getAppContext(oldModel.getAppId());
					String moduleName = "【" + oldModel.getTitle() + "】";
					String modelType = "业务模型分类【" + oldModel.getCategoryName() + "】下的参考录入";
					String appName = appContext.getName();
					String dictName = oldModel.getTitle();
					JSONObject eachResult = new JSONObject();
					eachResult.put("grouptype", "DICT");
					eachResult.put("modeltype", "参考录入");
					eachResult.put("modelname", dictName);
					eachResult.put("id", oldModel.getId());
					eachResult.put("type", "");
					eachResult.put("name", "");
					eachResult.put("desc", "");
					eachResult.put("appname", appContext.getName());
					eachResult.put("appid", appContext.getId());
					String relationDesc = "";
					relationDesc += "应用【" + appName + "】下的" + modelType + moduleName;
					eachResult.put("relationDesc", relationDesc);
					modelResultList.add(eachResult);
				}
			}			
		}
		// ====================================================== DW页面********************************************************
		Map<String, DWModel> dws = new HashMap<>();
		// Windows from all scanned apps are merged by id, and every later data-window pass walks
		// this one map.
		for(AppContext context : resultApps){
			Map<String, DWModel> eachMaps = DWCache.getInstance().getListByApp(context.getId());
			dws.putAll(eachMaps);
		}

		// DW views. Only windows where owner is administrator are scanned, here and in the rule
		// and searcher passes below.
		for (DWModel model : dws.values()) {
			// A window counts only when the owner is its administrator; the window's app is not
			// checked for access.
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				// Each data view is classified by the window's dwType; report windows are further
				// split by the view's own report type.
				for(DataViewModel dv : dvmlist){
					DataGridModel dgm = dv.getDatagrid();
					// 数据窗口类型：0 流程视图，1 数据视图，2 报表视图
					if(model.getDwType() == 1 || model.getDwType() == 0){
						// The datagrid source may start with a BO: or SQL: prefix, which is cut
						// off before the check.
						String dataSource = dgm.getDatasource();
						String eachCcId = "";
						// This is a case-insensitive prefix test. The cut uses the prefix length
						// on the original text, so "sql:xyz" becomes "xyz". Only the remainder is
						// checked as a computing-center source.
						if(dataSource.toUpperCase().indexOf("BO:") == 0){
							dataSource = dataSource.substring("BO:".length());
						}else if(dataSource.toUpperCase().indexOf("SQL:") == 0){
							dataSource = dataSource.substring("SQL:".length());
						}
						// isCCDataSource decides whether the remaining text names a configuration,
						// and getCCUuid extracts its id. Any other source leaves eachCcId empty.
						if(DataWindowUtil.isCCDataSource(dataSource)){
							eachCcId = DataWindowUtil.getCCUuid(dataSource);
						}
						
						// The type label reflects the window kind and reads 流程视图 when dwType is 0.
						String type = "数据视图";
						if(model.getDwType() == 0){
							type = "流程视图";
						}
						// The row id is the data view id, not the window id, so one window can
						// yield several rows.
						if(eachCcId.equals(ccId)){
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = model.getTitle().getLabel();
							String modelType = "业务模型分类【" + model.getCategoryName() + "】下的【"+ type + "】类型的数据窗口";
							String appName = appContext.getName();
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "DW");
							eachResult.put("modeltype", "数据窗口");
							String tilte = model.getTitle().getLabel();
							eachResult.put("modelname", tilte);
							eachResult.put("id", dv.getId());
							eachResult.put("type", type);
							eachResult.put("name",dv.getLabel());
							eachResult.put("desc","");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							relationDesc += "应用【" + appName + "】下的" + modelType + moduleName;
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}
					}else if(model.getDwType() == 2){
						// Report windows start with the generic report label and are refined by
						// report type below.
						String type = "报表视图";
						String eachCcId = "";
						// Report types 1 to 4 each get their own label. Any other value keeps the
						// generic report view label and still goes through the report-setting
						// branch.
						if(dv.getDwReportType() == 1){
							type = "普通报表";
						}else if(dv.getDwReportType() == 2){
							type = "交叉报表";
						}else if(dv.getDwReportType() == 3){
							type = "图形报表";
						}else if(dv.getDwReportType() == 4){
							type = "链接报表";
						}
						// Only the plain report (1) and the link report (4) take their source from
						// the datagrid, the same way data and process views do.
						if(dv.getDwReportType() == 1||dv.getDwReportType() == 4){
							// Plain and link reports strip the same BO: and SQL: prefixes as data
							// views before checking the source.
							String dataSource = dgm.getDatasource();
							if(dataSource.toUpperCase().indexOf("BO:") == 0){
								dataSource = dataSource.substring("BO:".length());
							}else if(dataSource.toUpperCase().indexOf("SQL:") == 0){
								dataSource = dataSource.substring("SQL:".length());
							}
							if(DataWindowUtil.isCCDataSource(dataSource)){
								eachCcId = DataWindowUtil.getCCUuid(dataSource);
							}						
						}else{
							// Report types 2 and 3 do not use the datagrid source. Their id is
							// read from sourceConfig.dataSource.ccId in the report setting, which
							// is stored JavaScript-escaped and is unescaped before parsing.
							String reportSetting = dv.getReportSetting();
							JSONObject reportSettingObj = JSONObject.parseObject(JavascriptEscape.unescape(reportSetting));
							if(!UtilString.isEmpty(reportSettingObj)){
								JSONObject sourceConfigObj = reportSettingObj.getJSONObject("sourceConfig");
								if(sourceConfigObj!=null){
									JSONObject dataSource = sourceConfigObj.getJSONObject("dataSource");
									if(dataSource!=null&&dataSource.containsKey("ccId")){
										eachCcId = dataSource.getString("ccId");
									}								
								}
							}
						}
						// Report rows use the same ccId comparison as views; only the wording of
						// relationDesc differs.
						if(eachCcId.equals(ccId)){
							// A matching report view yields one row per data view, with the id
							// taken from the view.
							AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
							String moduleName = model.getTitle().getLabel();
							String modelType = "业务模型分类【" + model.getCategoryName() + "】下的【"+ type + "】类型的报表视图";
							String appName = appContext.getName();
							JSONObject eachResult = new JSONObject();
							eachResult.put("grouptype", "DW");
							eachResult.put("modeltype", "数据窗口");
							String tilte = model.getTitle().getLabel();
							eachResult.put("modelname", tilte);
							eachResult.put("id", dv.getId());
							eachResult.put("type", type);
							eachResult.put("name",dv.getLabel());
							eachResult.put("desc","");
							eachResult.put("appname", appContext.getName());
							eachResult.put("appid", appContext.getId());
							String relationDesc = "";
							// Report rows wrap the window title in brackets at the end of
							// relationDesc; view rows do not.
							relationDesc += "应用【" + appName + "】下的" + modelType +"【"+ moduleName + "】";
							eachResult.put("relationDesc", relationDesc);
							modelResultList.add(eachResult);
						}												
					}
				}
			}
		}
		//=============================================业务模型数据窗口 DW 显示规则配置
		for (DWModel model : dws.values()) {
			// Show rules are checked per column of every view of each administered window.
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					DataGridModel dgm = dv.getDatagrid();
					List<ColumnModel> columns = dgm.getColumn();
					for(ColumnModel column : columns){
						if(UtilString.isEmpty(column.getShowrule())){
							continue;
						}
						// The rule text is parsed as JSON only after the emptiness check above.
						JSONObject showRuleObj = JSONObject.parseObject(column.getShowrule());
						if(!showRuleObj.containsKey("type")){
							continue;
						}
						// Show rules count only when their type contains upper-case "SQL", and the
						// test is case-sensitive. The rule's dbsource must equal ccId itself.
						if(showRuleObj.getString("type").indexOf("SQL")>-1){
							// dbsource holds the configuration id directly and must equal ccId
							// exactly.
							String db = showRuleObj.getString("dbsource");
							if(db!=null&&db.equals(ccId)){
								AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
								String moduleName = model.getTitle().getLabel();
								String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
								String appName = appContext.getName();
								// The column is shown as its field in brackets followed by its
								// label. For example, field "F" with label "L" gives 【F】L.
								String relationname = "【" + column.getField() + "】" + column.getLabel();
								String type = "显示规则";
								JSONObject eachResult = new JSONObject();
								eachResult.put("grouptype", "DW");
								eachResult.put("modeltype", "数据窗口");
								String tilte = model.getTitle().getLabel();
								String dvTitle = dv.getLabel();
								// modelname joins the window title in square brackets with the
								// data view label, so rows from different views of one window stay
								// distinct.
								eachResult.put("modelname", "["+tilte+"]" + dvTitle);
								eachResult.put("id", dv.getId());
								eachResult.put("type", "显示规则");
								eachResult.put("name", relationname);
								eachResult.put("desc", "");
								eachResult.put("appname", appContext.getName());
								eachResult.put("appid", appContext.getId());

								String relationDesc = "";
								relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
										+ type + "：" + relationname;
								eachResult.put("relationDesc", relationDesc);
								modelResultList.add(eachResult);
							}
						}						
					}
				}
			}
		}
		//=============================================业务模型数据窗口 DW 修改规则配置
		for (DWModel model : dws.values()) {
			// Edit rules come from a separate column property, upshowrule, and use the same
			// dbsource test.
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					DataGridModel dgm = dv.getDatagrid();
					List<ColumnModel> columns = dgm.getColumn();
					for(ColumnModel column : columns){
						if(UtilString.isEmpty(column.getUpshowrule())){
							continue;
						}
						// An empty upshowrule skips the column before any parsing.
						JSONObject showRuleObj = JSONObject.parseObject(column.getUpshowrule());
						if(!showRuleObj.containsKey("type")){
							continue;
						}
						// Edit rules count only when their type contains lower-case "sel", and the
						// test is case-sensitive.
						if(showRuleObj.getString("type").indexOf("sel")>-1){
							String db = showRuleObj.getString("dbsource");
							if(db!=null&&db.equals(ccId)){
								AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
								String moduleName = model.getTitle().getLabel();
								String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
								String appName = appContext.getName();
								String relationname = "【" + column.getField() + "】" + column.getLabel();
								String type = "修改规则";
								JSONObject eachResult = new JSONObject();
								eachResult.put("grouptype", "DW");
								eachResult.put("modeltype", "数据窗口");
								String tilte = model.getTitle().getLabel();
								String dvTitle = dv.getLabel();
								eachResult.put("modelname", "["+tilte+"]" + dvTitle);
								eachResult.put("id", dv.getId());
								eachResult.put("type", "修改规则");
								// The name is written as [列][field]label, so field F with label L
								// gives [列][F]L.
								eachResult.put("name", "[列][" + column.getField() + "]" + column.getLabel());
								eachResult.put("desc", "");
								eachResult.put("appname", appContext.getName());
								eachResult.put("appid", appContext.getId());

								String relationDesc = "";
								relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
										+ type + "：" + relationname;
								eachResult.put("relationDesc", relationDesc);
								modelResultList.add(eachResult);
							}
						}						
					}
				}
			}
		}
		//============================================业务模型数据窗口 DW 查询器条件查询配置
		for (DWModel model : dws.values()) {
			// The searcher pass covers condition queries; tree-SQL scope conditions are handled in
			// the next pass.
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					SearcherModel searcher = dv.getSearcher();
					List<LikeconditionModel> conditions = searcher.getLikecondition();
					for(LikeconditionModel condition : conditions){
						// The uiref is parsed before it is tested for emptiness, and the parsed
						// result is used only when the text is non-empty.
						JSONObject json = JSONObject.parseObject(condition.getUiref());
						if(UtilString.isEmpty(condition.getUiref())){
							continue;
						}
						// A uiref with neither key cannot reference a data source.
						if(!json.containsKey("type")&&!json.containsKey("dataType")){
							continue;
						}
						// When a uiref has both "type" and "dataType", only the "type" branch is
						// checked, because the else-if is never reached.
						if(json.containsKey("type")){
							// A type containing upper-case SQL marks a SQL-backed condition, whose
							// dbsource is compared with ccId.
							if(json.getString("type").indexOf("SQL")>-1){
								String db = json.getString("dbsource");
								if(db!=null&&db.equals(ccId)){
									AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
									String moduleName = model.getTitle().getLabel();
									String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
									String appName = appContext.getName();
									String relationname = "UI组件类型【" + condition.getUicomponent() + "】【" + condition.getField() + "】"
										+ condition.getLabel();
									String type = "【查询器】【条件查询】";
									JSONObject eachResult = new JSONObject();
									eachResult.put("grouptype", "DW");
									eachResult.put("modeltype", "数据窗口");
									String tilte = model.getTitle().getLabel();
									String dvTitle = dv.getLabel();
									eachResult.put("modelname", "[" + tilte + "]" + dvTitle);
									eachResult.put("id", dv.getId());
									eachResult.put("type", "[查询器][条件查询]");
									eachResult.put("name", "[列][" + condition.getField() + "]" + condition.getLabel());
									eachResult.put("desc", condition.getUicomponent());
									eachResult.put("appname", appContext.getName());
									eachResult.put("appid", appContext.getId());

									String relationDesc = "";
									relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
											+ type + "：" + relationname;
									eachResult.put("relationDesc", relationDesc);
									modelResultList.add(eachResult);
								}
							}
						}else if(json.containsKey("dataType")){
							// A dataType containing ccJDBC marks a data-source condition whose
							// data holds the configuration id.
							if(json.getString("dataType").indexOf("ccJDBC")>-1){
								if(json.containsKey("data")){
									// "data" is read as a string and parsed again, so it matches
									// whether the setting stores it as a nested object or as JSON
									// text.
									String dataStr = json.getString("data");
									JSONObject dataJson = JSONObject.parseObject(dataStr);
									String db = dataJson.getString("id");
									if(db!=null&&db.equals(ccId)){
										AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
										String moduleName = model.getTitle().getLabel();
										String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
										String appName = appContext.getName();
										String relationname = "UI组件类型【" + condition.getUicomponent() + "】【" + condition.getField() + "】"
											+ condition.getLabel();
										String type = "【查询器】【条件查询】";
										JSONObject eachResult = new JSONObject();
										eachResult.put("grouptype", "DW");
										eachResult.put("modeltype", "数据窗口");
										String tilte = model.getTitle().getLabel();
										String dvTitle = dv.getLabel();
										eachResult.put("modelname", "[" + tilte + "]" + dvTitle);
										eachResult.put("id", dv.getId());
										eachResult.put("type", "[查询器][条件查询]");
										eachResult.put("name", "[列][" + condition.getField() + "]" + condition.getLabel());
										eachResult.put("desc", condition.getUicomponent());
										eachResult.put("appname", appContext.getName());
										eachResult.put("appid", appContext.getId());

										String relationDesc = "";
										relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
												+ type + "：" + relationname;
										eachResult.put("relationDesc", relationDesc);
										modelResultList.add(eachResult);
									}
								}
							}
						}
					}
				}
			}
		}

		//============================================业务模型数据窗口 DW 查询器范围查询（树形SQL）配置
		for (DWModel model : dws.values()) {
			// This pass reads getCondition, the scope conditions, not the like conditions used
			// above.
			if(model.isAdministrator(owner)){
				List<DataViewModel> dvmlist = model.getDataView();
				for(DataViewModel dv : dvmlist){
					SearcherModel searcher = dv.getSearcher();
					// Each scope condition is tested by its scope text; only those starting with
					// treesql can match.
					List<ConditionModel> conditions = searcher.getCondition();
					for(ConditionModel condition : conditions){
						if(condition.getScope().startsWith("treesql")){
							// The scope is expected as "treesql" followed by a colon and a JSON
							// array; everything after the first colon is parsed. For example,
							// "treesql:[{\"DBSOURCE\":\"x\"}]" yields the array text
							// "[{\"DBSOURCE\":\"x\"}]". Only the first element's upper-case
							// DBSOURCE key is compared with ccId.
							String sqlstr = condition.getScope().substring(condition.getScope().indexOf(":")+1,condition.getScope().length());
							JSONArray sqlArray =  JSONArray.parseArray(sqlstr);
							// The array needs at least one element, since only element 0 is
							// examined.
							JSONObject json = (JSONObject)sqlArray.get(0);
							if(UtilString.isEmpty(json)){
								continue;
							}
							if(!json.containsKey("DBSOURCE")){
								continue;
							}
							String db = json.getString("DBSOURCE");
							if(db!=null&&db.equals(ccId)){
								AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
								String moduleName = model.getTitle().getLabel();
								String modelType = "业务模型分类【" + model.getCategoryName() + "】下的数据窗口";
								String appName = appContext.getName();
								String relationname = "【树形SQL】" + condition.getLabel();
								String type = "【查询器】【范围查询】";
								JSONObject eachResult = new JSONObject();
								eachResult.put("grouptype", "DW");
								eachResult.put("modeltype", "数据窗口");
								String tilte = model.getTitle().getLabel();
								String dvTitle = dv.getLabel();
								eachResult.put("modelname", "[" + tilte + "]" + dvTitle);
								eachResult.put("id", dv.getId());
								eachResult.put("type", "[查询器][范围查询]");
								eachResult.put("name", "[列][" + condition.getLabel() + "]" + condition.getLabel());
								eachResult.put("desc", "树形SQL");
								eachResult.put("appname", appContext.getName());
								eachResult.put("appid", appContext.getId());

								String relationDesc = "";
								relationDesc += "应用【" + appName + "】下的" + modelType + "【" + moduleName + "】配置的"
										+ type + "：" + relationname;
								eachResult.put("relationDesc", relationDesc);
								modelResultList.add(eachResult);
							}
						}
					}
				}
			}
		}

		// =====================================================服务任务**********************************************************
		Map<String, Map<String, ProcessDefinition>> maps = ProcessDefCache.getInstance().getList();
		Map<String, String> moduleMaps = new HashMap<>();
		for (Map.Entry<String, Map<String, ProcessDefinition>> e : maps.entrySet()) {
			Map<String, ProcessDefinition> processDefs = e.getValue();
			if (processDefs != null) {
				// The entries are copied into a list first, so the loop walks a snapshot rather
				// than the cache's own entry set.
				List<Map.Entry<String, ProcessDefinition>> entries = new ArrayList<Map.Entry<String, ProcessDefinition>>(processDefs.entrySet());
				Iterator<Map.Entry<String, ProcessDefinition>> it = entries.iterator();
				while (it.hasNext()) {
					Map.Entry<String, ProcessDefinition> entry = it.next();
					ProcessDefinition pd = entry.getValue();
					// Definitions of process level type 1, closed ones, and those with version
					// status -1 are skipped.
					if (pd.getProcessLevelType() == 1 || pd.isClosed()
							|| pd.getVersionStatus() == -1){
						continue;
					}
					// Definitions whose engine type is 1 are skipped as well.
					if(pd.getEngineType() == 1){
						continue;
					}
					
					// Only definitions belonging to one of the scanned apps reach the group scan.
					for(AppContext context : resultApps){
						String eachAppId = context.getId();
						// Only definitions whose app is one of the scanned apps are inspected; all
						// others fall through this loop without output.
						if (!pd.getAppId().equals(eachAppId)) {
							continue;
						}
						String groupId = pd.getProcessGroupId();
						// moduleMaps remembers each app and group pair already scanned, so a group
						// is expanded once even though many definitions belong to it. put returns
						// the previous value, which is non-null for a repeat.
						if (moduleMaps.put(eachAppId + ":" + groupId, groupId) != null) {
							continue;
						}
						// The whole group is then read from the cache. That includes definitions
						// the outer filters would skip; only version status -1 is filtered again
						// below.
						List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupId(eachAppId, groupId);
						// An empty group list produces no rows.
						if(processList.size()>0){
							for(ProcessDefinition model : processList) {
								// Versions with status -1 are skipped inside the group as well.
								if(model.getVersionStatus() == -1) {
									continue;
								}
								List<ActivityModel> taskList = model.getTaskList();
								for(ActivityModel activityModel : taskList) {
									// Only service task activities can hold a CC setting, so other
									// activities are passed over.
									if((Object) activityModel instanceof ServiceTaskModel) {
										String optSetting = ((ServiceTaskModel) (Object) activityModel).getOptSetting();
										// configData must be an object inside the task's option
										// setting. Without it, or without a "CC" key, the task is
										// skipped.
										JSONObject optSettingJson = JSONObject.parseObject(optSetting).getJSONObject("configData");
										if(optSettingJson==null||!optSettingJson.containsKey("CC")){
											continue;
										}
										// The CC value may be of any JSON type; its text form is
										// compared with ccId.
										String cc = optSettingJson.get("CC").toString();
										// The text form of the CC value must equal ccId exactly
										// for a row to be written.
										if(cc.equals(ccId)){
											JSONObject eachResult = new JSONObject();
											eachResult.put("grouptype", "Process");
											eachResult.put("modeltype", "流程模型");
											// modelname holds the definition's category name, and
											// name holds the definition's name.
											eachResult.put("modelname", model.getCategoryName());
											eachResult.put("id", activityModel.getId());
											eachResult.put("type", "系统任务节点");
											eachResult.put("name", model.getName());
											eachResult.put("desc", activityModel.getName());
											AppContext appContext = SDK.getAppAPI().getAppContext(model.getAppId());
											eachResult.put("appname", appContext.getName());
											eachResult.put("appid", appContext.getId());
											modelResultList.add(eachResult);
											// The row is added to the result before relationDesc
											// is set. This put relies on the list holding this
											// same object.
											String relationDesc = "";
											relationDesc += "应用【" + appContext.getName() + "】下的业务模型分类【"
													+ model.getCategoryName() + "】下的流程组【" + model.getProcessGroupName()
													+ "】的流程【" + model.getName() + "】中配置的系统任务节点："
													+ activityModel.getName();
											eachResult.put("relationDesc", relationDesc);
										}
									}
								}
							}
						}
					}
				
				}
			}
		}
		// The rows come back in scan order: BO, dictionaries, data windows, then service tasks.
		return modelResultList;
	}

}
