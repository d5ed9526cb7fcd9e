/*
 * Builds the settings page for a JMS connector and defines the property keys that JMSHandler
 * reads. Creating a connector reuses the edit path with an empty id, which starts from a fresh
 * model bound to the given app. The page is filled with several dropdowns: vendor plug-ins, cached
 * connectors of type "ldap" for JNDI, the two factory modes, and installed apps. Most dropdowns
 * are supplied both as markup from getSelect and as a JSON list of id/text objects with a separate
 * selected value. The diyData pairs and the raw properties text are also passed to the template.
 */
package com.evvalio.bpms.cc.connector.jms;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.design.jms.PlugInModel;
import com.evvalio.bpms.cc.design.jms.ProviderFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JMSProfile extends CCPropertiesWeb {

	// JMS当前支持的模式
	public static final String MODE_NEW = "new";// 通过ConnectionFactory类
	public static final String MODE_JNDI = "jndi";// 通过JNDI

	public static final String VENDOR = "vendor";// jms服务器厂商
	/**
	 * Holds the id of another connector, one of the "ldap" type listed on the page, whose JNDI
	 * context JMSHandler uses.
	 */
	public static final String JNDI_CC = "cf.cc";

	public static final String CONNFACTORY_MODE = "cf.mode";// 连接工厂模式,目前只支持new与jndi
	public static final String JNDI_CONNFACTORY = "cf.binding";// (如果jndi的情况下)jndi绑定的连接工厂名字
	public static final String CONNFACTORY_CLAZZ = "cf.clazz";// JMS连接工厂类名

	/**
	 * Id of an installed app, passed to the factory class instantiation when not empty.
	 */
	public static final String CF_APP = "cf.app";

	// Session配置参数
	public static final String PROFILE_SESSION_TRANSACTED = "transacted";// true：开启事物
																			// false：不开启事物
	public static final String PROFILE_SESSION_ACKNOWLEDGEMODE = "acknowledgeMode";// 确认模式

	@Override
	public String getCreateWeb(String appId) {
		// An empty id sends getEditWeb down its new-model branch.
		return getEditWeb("", appId);
	}

	@Override
	public String getEditWeb(String id, String appId) {

		CCModel ccModel = new CCModel();
		// With an id the cached model replaces the fresh one, so the appId shown comes from the
		// stored model, not from the parameter.
		if (!UtilString.isEmpty(id)) {
			ccModel = CCCache.getInstance().getModel(id);
		} else {
			ccModel.setAppId(appId);
		}
		Map<String, Object> macroLibraries = new HashMap<>();
		Collection<PlugInModel> it = ProviderFactory.plugInList();
		// A HashMap, so vendor options carry no guaranteed order.
		Map<String, String> jo = new HashMap<>();
		for (PlugInModel model : it) {
			jo.put(model.getId(), model.getName());
		}
		macroLibraries.put(VENDOR, getSelect(jo, ccModel.optString(VENDOR), "id=\"vendor\" name='vendor'", true));
		macroLibraries.put("id", id);
		macroLibraries.put("name", ccModel.getName());
		macroLibraries.put("appId", ccModel.getAppId());
		macroLibraries.put("desc", ccModel.getDesc());
		// Each cached "ldap" connector goes both into the map for getSelect and into a JSON list
		// with id and text fields.
		Map<Integer, CCModel> list = CCCache.getInstance().getListByType("ldap");
		Map<String, String> jndis = new HashMap<String, String>();
		JSONArray jndislist = new JSONArray();
		for (CCModel cc : list.values()) {
			jndis.put(cc.getId(), cc.getName());
			JSONObject jsObject = new JSONObject();
			jsObject.put("id", cc.getId());
			jsObject.put("text", cc.getName());
			jndislist.add(jsObject);
		}
		macroLibraries.put("jndilist", jndislist);
		macroLibraries.put("jndiSelectVal", ccModel.optString(JNDI_CC));
		macroLibraries.put(JNDI_CC, getSelect(jndis, ccModel.optString(JNDI_CC), "id=\"cf.cc\" name='cf.cc'", true));
		// LinkedHashMap keeps "new" before "jndi" in the rendered select.
		Map<String, String> cf = new LinkedHashMap<>();
		cf.put(MODE_NEW, "通过工厂类");
		cf.put(MODE_JNDI, "通过JNDI查找");
		// Repeats the same two modes as JSON; the literal ids must stay equal to MODE_NEW and
		// MODE_JNDI for the stored mode to match.
		JSONArray modelist = new JSONArray();
		JSONObject newObject = new JSONObject();
		newObject.put("id", "new");
		newObject.put("text", "通过工厂类");
		modelist.add(newObject);
		JSONObject jndiObject = new JSONObject();
		jndiObject.put("id", "jndi");
		jndiObject.put("text", "通过JNDI查找");
		modelist.add(jndiObject);

		macroLibraries.put("cfmodelist", modelist);
		macroLibraries.put("cfmodeSelectVal", ccModel.optString(CONNFACTORY_MODE));
		macroLibraries.put(CONNFACTORY_MODE,
				getSelect(cf, ccModel.optString(CONNFACTORY_MODE), "id=\"cf.mode\" name='cf.mode'", false));

		putTxt(macroLibraries, JNDI_CONNFACTORY, ccModel);
		putTxt(macroLibraries, CONNFACTORY_CLAZZ, ccModel);
		List<AppContext> all = AppsAPIManager.getInstance().getInstalledApps();
		Map<String, String> apps = new HashMap<String, String>();
		JSONArray appNames = new JSONArray();
		// A leading blank entry lets the app be left empty, which makes newCf instantiate the
		// class without an app id.
		JSONObject empty = new JSONObject();
		empty.put("id", "");
		empty.put("text", "");
		empty.put("imgs", "");
		appNames.add(empty);
		for (AppContext app : all) {
			apps.put(app.getId(), app.getName());
			JSONObject jsObject = new JSONObject();
			// Each app entry carries its icon plus label/value and id/text pairs for the page's
			// list widgets.
			String img = AMCUtil.getAppIconNoClass(app.getId());
			jsObject.put("label", app.getName());
			jsObject.put("value", app.getId());
			jsObject.put("id", app.getId());
			jsObject.put("imgs", img);
			jsObject.put("text", app.getName());
			appNames.add(jsObject);
		}
		macroLibraries.put("cfapplist", appNames);
		macroLibraries.put("cfappSelectVal", ccModel.optString(CF_APP));
		macroLibraries.put(CF_APP, getSelect(apps, ccModel.optString(CF_APP), "id=\"cf.app\" name='cf.app'", true));

		// Receives the appId parameter, which on edit may differ from the model's own appId used
		// above.
		setManagedInfo(appId, ccModel, macroLibraries);
		macroLibraries.put("properties", ccModel.getProperties());
		String p = ccModel.optString("diyData");
		// Empty diyData falls back to "[]" so the page always gets JSON array text.
		if (UtilString.isEmpty(p)) {
			p = "[]";
		}
		macroLibraries.put("diyData", p);
		macroLibraries.put("type", "jms");
		String ccPage = "console.i.cc.jms.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	/**
	 * Copies one stored setting into the template map under the same key.
	 */
	private void putTxt(Map<String, Object> macroLibraries, String key, CCModel ccModel) {
		macroLibraries.put(key, ccModel.optString(key));
	}
}
