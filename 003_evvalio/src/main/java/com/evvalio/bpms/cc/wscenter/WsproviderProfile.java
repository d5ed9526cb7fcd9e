/*
 * Builds the console create and edit pages for a web service provider connector. Each page fills a
 * template map from the cached CCModel and adds helper output: a JSON list of provider-side
 * policies, option lists for the service type and for the proxy target among "ws" connectors, and
 * on edit a read-only WSDL address field. The string constants name keys and values in the
 * connector's JSON properties.
 */
package com.evvalio.bpms.cc.wscenter;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WsproviderProfile extends CCPropertiesWeb {

	public static final String PROFILE_SERVICEINTERTYPE = "serviceInterType";
	public static final String PROFILE_SERVICEIMPLTYPE = "serviceImplType";
	public static final String PROFILE_SERVICESTRATYPE = "policy";
	public static final String PROFILE_SERVICETRANTYPE = "serviceTranType";
	public static final String PROFILE_SV_TYPE= "svType";
	public static final String PROFILE_SV_PROXY= "svProxy";
	/**
	 * svType values: "sr" is service registration and "soap" is service proxy. svProxy holds the
	 * id of the proxied "ws" connector.
	 */
	public static final String PROFILE_SV_TYPE_REGISTE="sr";
	public static final String PROFILE_SV_TYPE_PROXY="soap";

	/**
	 * Builds a policy select that lists every wspolicy connector whose serviceType is not "call"
	 * and marks the one whose id equals s. s must be non-null because s.equals is called on it.
	 */
	private String getPolicy(String s) {
		StringBuilder sb = new StringBuilder();
		sb.append("<select name=\"policy\" id=\"policy\"  class=\"awsui-select\" style='width:160px;'>");
		sb.append("<option value=\"\">请选择</option>");
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("wspolicy");
		if (list != null) {
			for (CCModel policy : list.values()) {
				String policyType = policy.optString("serviceType");
				if (!WspolicyProfile.TYPE_CONSUMER.equals(policyType)) {
					sb.append("<option value=\"" + policy.getId() + "\"" + (s.equals(policy.getId()) ? " selected" : "")
							+ ">" + policy.getName() + "</option>");
				}
			}
		}
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Same filter as getPolicy, but returns a JSON array of {id, text} objects for the page to
	 * render itself.
	 */
	private JSONArray getPolice() {
		JSONArray arrays = new JSONArray();
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("wspolicy");
		if (list != null) {
			for (CCModel policy : list.values()) {
				String policyType = policy.optString("serviceType");
				if (!WspolicyProfile.TYPE_CONSUMER.equals(policyType)) {
					JSONObject jsObject = new JSONObject();
					jsObject.put("id", policy.getId());
					jsObject.put("text", policy.getName());
					arrays.add(jsObject);
				}
			}
		}
		return arrays;
	}
	private String getSVType(String sv){
		// The LinkedHashMap keeps "sr" before "soap" in the output. For sv "soap", only the second
		// option gets selected, and sv must be non-null.
		Map<String,String> kvs = new LinkedHashMap<String,String>();
		kvs.put(PROFILE_SV_TYPE_REGISTE, "服务注册");
		kvs.put(PROFILE_SV_TYPE_PROXY, "服务代理");
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String,String> e : kvs.entrySet()){
			sb.append("<option "+(sv.equals(e.getKey())?"selected ":"")+"value=\""+e.getKey()+"\">"+e.getValue()+"</option>");
		}
		return sb.toString();
	}
	private String getProxyList(String cur) {
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("ws");
		List<CCModel> connectors = new ArrayList<CCModel>(list.values());
		// Sorting by appId puts each app's connectors next to each other, so a single pass can
		// open one optgroup per app.
		Collections.sort(connectors, new Comparator<CCModel>() {
			@Override
			public int compare(CCModel o1, CCModel o2) {
				return o1.getAppId().compareTo(o2.getAppId());
			}

		});
		StringBuilder sb = new StringBuilder();
		sb.append("<option value =\"\">请选择</option>");
		String appid = null;
		for (CCModel m : connectors) {
			// A new group starts whenever appId changes. For connectors with app ids a, a, b, this
			// gives two groups holding two connectors and one connector.
			if(!m.getAppId().equals(appid)){
				appid=m.getAppId();
				AppContext c = SDK.getAppAPI().getAppContext(appid);
				// The label is "name(id)" from the app context, or the raw appId when no context
				// is found.
				sb.append("<optgroup label=\""+(c==null?m.getAppId():c.getName()+"("+c.getId()+")")+"\">");
			}
			// The comparison is made on m.getId(), so a null cur simply selects nothing.
			sb.append("<option " + (m.getId().equals(cur) ? "selected " : "") + "value =\"" + m.getId() + "\">"
					+ m.getName() + "</option>");
		}
		return sb.toString();
	}

	@Override
	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("name", "");
		macroLibraries.put("group", "");
		macroLibraries.put("desc", "");
		macroLibraries.put("serviceInterType", "");
		macroLibraries.put("serviceImplType", "");
		macroLibraries.put("policylist", this.getPolice());
		macroLibraries.put("policyVal", "");
		macroLibraries.put(PROFILE_SERVICETRANTYPE, "");
		macroLibraries.put("id", "");
		macroLibraries.put("serviceId", "");
		macroLibraries.put("group", "");
		macroLibraries.put("sei", "");
		macroLibraries.put("serviceImpl", "");
		macroLibraries.put("appId", appId);
		macroLibraries.put("audit", true);
		macroLibraries.put("properties","{}");
		macroLibraries.put("wsdl","");
		// New providers default to service registration, and an empty proxy id leaves the proxy
		// list with nothing selected.
		macroLibraries.put("svTypeVal", PROFILE_SV_TYPE_REGISTE);
		macroLibraries.put("svType", getSVType(PROFILE_SV_TYPE_REGISTE));
		macroLibraries.put("proxylist", getProxyList(""));
		macroLibraries.put("proxyVal", "");
		macroLibraries.put("debug", true);
		macroLibraries.put("type", "wsprovider");
		setManagedInfo(appId, null, macroLibraries);
		String ccPage = "console.i.cc.wsprovider.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		CCModel model = CCCache.getInstance().getModel(id);
		String dd = model.optString("diyData");
		// A missing diyData property is sent to the page as an empty JSON array.
		if(UtilString.isEmpty(dd)) dd = "[]";
		macroLibraries.put("diyData",dd);
		macroLibraries.put("name", model.getName());
		macroLibraries.put("group", model.getGroup());
		macroLibraries.put("desc", model.getDesc());
		macroLibraries.put(PROFILE_SERVICEINTERTYPE, model.optString(PROFILE_SERVICEINTERTYPE));
		macroLibraries.put(PROFILE_SERVICEIMPLTYPE, model.optString(PROFILE_SERVICEIMPLTYPE));
		macroLibraries.put("policylist", this.getPolice());
		macroLibraries.put("policyVal", model.optString(PROFILE_SERVICESTRATYPE));
		macroLibraries.put(PROFILE_SERVICETRANTYPE, model.optString(PROFILE_SERVICETRANTYPE));
		macroLibraries.put("serviceId", model.optString("serviceId"));
		// This put replaces the group set earlier from model.getGroup() with the "group" value
		// from the properties.
		macroLibraries.put("group", model.optString("group"));
		macroLibraries.put("sei", model.optString("sei"));
		macroLibraries.put("debug", model.isLog());
		macroLibraries.put("audit", model.optBoolean("audit"));
		macroLibraries.put("proxylist", getProxyList(model.optString(PROFILE_SV_PROXY)));
		macroLibraries.put("proxyVal", model.optString(PROFILE_SV_PROXY));
		macroLibraries.put("serviceImpl", model.optString("serviceImpl"));
		macroLibraries.put("svType",  getSVType(model.optString(PROFILE_SV_TYPE)));
		macroLibraries.put("svTypeVal", model.optString(PROFILE_SV_TYPE));
		// The WSDL address is looked up by the serviceId property and shown inside a read-only
		// text input.
		String address = WsServer.getWsdl(model.optString("serviceId"));
		String s = "<input type=\"text\" class =\"txt\"  readonly style='border:0px;padding-left:12px;font-size:13px;' value=\"Wsdl Address: "
				+ address + "\"/>";
		macroLibraries.put("wsdl", s);
		macroLibraries.put("debug", model.isLog());
		macroLibraries.put("id", id);
		macroLibraries.put("type", "wsprovider");
		macroLibraries.put("appId", appId);
		macroLibraries.put("properties", model.getProperties());
		setManagedInfo(appId, model, macroLibraries);
		String ccPage = "console.i.cc.wsprovider.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}
}
