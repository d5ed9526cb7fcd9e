package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.event.AppEventBus;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.meta.PluginMeta;
import com.evvalio.apps.resource.plugin.meta.PluginMetas;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.apps.AppController;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

// Builds the plugin, listener and controller tree shown for an application's deployment view.

public class ApplicationManagementWeb extends AMCWeb {

	String rootPath = "../apps/_bpm.platform/img/amc/";
	String twoLevelRootPath = "../commons/img/";
	String ext = ".png";
	
	/**
	 * Returns a flat JSON tree in which each child points to its group node through "pid". If an
	 * exception is thrown partway, it is printed and the nodes built so far are still returned.
	 */
	public String getDeoloyListHtml(String appId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		JSONArray tree = new JSONArray();
		JSONObject root;
		try {
			List<AWSPluginProfile> pluginProfile = AppEventBus.getInstance().handlePluginEvent(app);
			if (pluginProfile != null) {
				// The listener group is added, even with no listeners set, only when the plugin
				// event yields a profile list. It always comes before the plugin groups.
				getListenerJSON(app, tree);
				List<PluginMeta> list = PluginMetas.getList();
				for (PluginMeta pluginMeta : list) {
					List<AWSPluginProfile> appPlugins = getPluginList(pluginProfile, pluginMeta.getProfile().getName());
					// Plugin types with no profiles for this application are skipped, so no empty
					// group appears.
					if (appPlugins.size() > 0) {
						getDeyloy(app, pluginMeta.getName(), appPlugins, tree);
					}
				}
			}
			getControllerJSON(app, tree);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
		// Both group builders add their group node before anything else. This placeholder
		// therefore shows only when an exception is thrown before any group node is added.
		if (tree.size() == 0) {
			root = new JSONObject();
			root.put("id", "no");
			root.put("name", I18nRes.findValue("_bpm.platform", "无"));
			root.put("open", true);
			String levelOneIcon = new StringBuilder(String.valueOf(rootPath)).append("appplugin").append(ext).toString();
			root.put("icon", levelOneIcon);
			tree.add(root);
		}
		ro.setData(tree);
		return ro.toString();
	}
	
	private void getListenerJSON(AppContext app,JSONArray tree){
		JSONObject root;
		JSONObject node;
		String jt = I18nRes.findValue("_bpm.platform", "应用监听器");
		String levelOneIcon = new StringBuilder(String.valueOf(rootPath)).append("appplugin").append(ext).toString();
		String twoLevelIcon = new StringBuilder(String.valueOf(twoLevelRootPath)).append("recycling_16").append(ext).toString();
		root = new JSONObject();
		// The localized label serves as the group id, so every child's "pid" must use this same
		// string.
		root.put("id", jt);
		root.put("name", jt);
		root.put("open", false);
		root.put("icon", levelOneIcon);
		tree.add(root);
		if(!UtilString.isEmpty(app.getPluginListener())){
			node = new JSONObject();
			// Each listener type has its own fixed id, unique within this group; the install and
			// uninstall ids are not in listing order.
			node.put("id", "1");
			node.put("name", app.getPluginListener());
			node.put("pid", jt);
			node.put("title", "pluginListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getStartListener())){
			node = new JSONObject();
			node.put("id", "2");
			node.put("name", app.getStartListener());
			node.put("pid", jt);
			node.put("title", "startListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getStopListener())){
			node = new JSONObject();
			node.put("id", "3");
			node.put("name", app.getStopListener());
			node.put("pid", jt);
			node.put("title", "stopListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getUpgradeListener())){
			node = new JSONObject();
			node.put("id", "4");
			node.put("name", app.getUpgradeListener());
			node.put("pid", jt);
			node.put("title", "upgradeListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getInstallListener())){
			node = new JSONObject();
			node.put("id", "6");
			node.put("name", app.getInstallListener());
			node.put("pid", jt);
			node.put("title", "installListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
		if(!UtilString.isEmpty(app.getUninstallListener())){
			node = new JSONObject();
			node.put("id", "5");
			node.put("name", app.getUninstallListener());
			node.put("pid", jt);
			node.put("title", "uninstallListener");
			node.put("icon", twoLevelIcon);
			tree.add(node);
		}
	}
	
	private void getControllerJSON(AppContext app,JSONArray tree){
		JSONObject root;
		JSONObject node;
		String jt = I18nRes.findValue("_bpm.platform", "请求控制器");
		String levelOneIcon = new StringBuilder(String.valueOf(rootPath)).append("appplugin").append(ext).toString();
		String twoLevelIcon = new StringBuilder(String.valueOf(twoLevelRootPath)).append("recycling_16").append(ext).toString();
		root = new JSONObject();
		root.put("id", jt);
		root.put("name", jt);
		root.put("open", false);
		root.put("icon", levelOneIcon);
		tree.add(root);
		AppLoader loader = AppsLoader.getInstance().getAppLoader(app.getId());
		Map<String, AppController> controllers = loader.getAppController();
		for(Map.Entry<String, AppController> e: controllers.entrySet()) {
			node = new JSONObject();
			// A new UUID is drawn on every call, so controller node ids change between requests.
			String id = UUIDGener.getUUID();
			node.put("id", id);
			// The archive name is appended only when it is not null; key "a" with archive "b"
			// gives "a_b".
			node.put("name", new StringBuilder(String.valueOf(e.getKey())).append(e.getValue().getArchiveName() == null ? "" : ("_" + e.getValue().getArchiveName())).toString());
			node.put("pid", jt);
			node.put("title", UtilString.join(e.getValue().getCmds().keySet(), ","));
			node.put("icon", twoLevelIcon);
			tree.add(node);
		} 
	}
}
