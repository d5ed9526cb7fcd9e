package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.devops.DevOpsWeb;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.server.apps.AppClassLoader;
import com.evvalio.bpms.server.apps.AppCmd;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the HTML for the application management console tabs from templates in _bpm.platform.
 */
public class ApplicationManagementWeb extends AMCWeb {

	JSONObject appJson;
	JSONObject requireJson;
	JSONObject linkJson;

	/**
	 * 获取应用管理平台的分页
	 */
	public String getApplicationManagementTabPage(String appId, String tabId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
	    AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
	    AppClassLoader classLoader = null;
	    String appClassLoaderName = "";
	    String appClassStartTime = "";
	    String appIcon;

	    // This is a relative path, so it resolves against the server's working directory.
	    String rootPath = "../apps/install/" + appId + "/lib/";
	    File applib = new File(rootPath);
	    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    StringBuilder dirs = new StringBuilder();
	    if (app != null) {
	    	if ((app.getBindClassLoader() != null) && (app.getBindClassLoader() instanceof AppClassLoader)) {
	    		classLoader = (AppClassLoader)app.getBindClassLoader();
	    		if (classLoader.getURLs().length > 0) {
	    			appClassLoaderName = classLoader.toString();
	    			File[] list = applib.listFiles();
	    			for (int i = 0; i < list.length; i++) {
	    				File file = list[i];
	    				// The name is matched anywhere, not only as a suffix.
	    				if (file.getName().indexOf(".jar") > -1) {
	    					dirs.append(rootPath + file.getName() + "<br>");
	    				}
	    			}
	    			appClassStartTime = sf.format(classLoader.getStartTime());
	    		}
	    	}
	    	String nullStr = I18nRes.findValue("_bpm.platform", "无");
	    	if ("toolbar-overview".equals(tabId)) {
	  	      	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				double versionID = app.getVersion();
				int no = app.getBuildNo();
				String releaseDate = sdfDate.format(app.getReleaseDate());
				String developerName = app.getDeveloperName();
				String overview = app.getDescription();
				String details = app.getDetails();
				String appStatus = AMCUtil.getAppRunTimeStatus(app.getRuntimeState());
				String startDate = "";
				String startTime = "";
				String installDate = "";
				String installTime = "";
				// Upgrade and restore fields fall back to the localized placeholder, while start
				// and install fall back to an empty string.
				String upgradeDate = nullStr;
				String upgradeTime = nullStr;
				String restoreDate = nullStr;
				String restoreTime = nullStr;
				if (app.getStartTime() != null) {
					startDate = sdfDate.format(app.getStartTime());
					startTime = sdfDateTime.format(app.getStartTime());
				}
				if (app.getInstallDate() != null) {
					installDate = sdfDate.format(app.getInstallDate());
					installTime = sdfDateTime.format(app.getInstallDate());
				}
				if (app.getUpgradeDate() != null) {
					upgradeDate = sdfDate.format(app.getUpgradeDate());
					upgradeTime = sdfDateTime.format(app.getUpgradeDate());
				}
				if (app.getRestoreDate() != null) {
					restoreDate = sdfDate.format(app.getRestoreDate());
					restoreTime = sdfDateTime.format(app.getRestoreDate());
				}
				appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
				String appDepand = getAppDepend(app);
				String reverseDepend = getReverseDepend(appId);
				macroLibraries.put("appId", appId);
				// Mobile apps show the version from their mobile profile. Other apps show version
				// and build number, for example 1.0 and 12 give "1.0.12".
				if(app.getMobileAppProfile()!=null) {
					macroLibraries.put("versionID", MobileAppsResource.getRealVersion(app.getMobileAppProfile()));	
				}else {
					macroLibraries.put("versionID", versionID + "." + no);	
				}
				
				macroLibraries.put("releaseDate", releaseDate);
				macroLibraries.put("developerName", I18nRes.findValue("_bpm.platform", developerName));
				// Newlines become <br>, and stored &lt;/&gt; are turned back into < and >, so the
				// text renders as markup in the template.
				overview = overview.replaceAll("\n", "<br>");
				overview = overview.replaceAll("&lt;", "<");
				overview = overview.replaceAll("&gt;", ">");
				details = details.replaceAll("\n", "<br>");
				details = details.replaceAll("&lt;", "<");
				details = details.replaceAll("&gt;", ">");
				macroLibraries.put("overview", overview);
				macroLibraries.put("details", details);
				macroLibraries.put("appStatus", I18nRes.findValue("_bpm.platform", appStatus));
				macroLibraries.put("startDate", startDate);
				macroLibraries.put("startTime", startTime);
				macroLibraries.put("installDate", installDate);
				macroLibraries.put("installTime", installTime);
				macroLibraries.put("upgradeDate", upgradeDate);
				macroLibraries.put("upgradeTime", upgradeTime);
				macroLibraries.put("restoreDate", restoreDate);
				macroLibraries.put("restoreTime", restoreTime);
				macroLibraries.put("appIcon", appIcon);
				macroLibraries.put("appDepand", appDepand);
				macroLibraries.put("reverseDepend", reverseDepend);
				boolean isRepeat = AMCUtil.checkRepeat(app);
				macroLibraries.put("buttonList", AMCUtil.getInputButton(app,false,getContext(),isRepeat));
				int errorCount = AMCUtil.getAppNotificationCount(appId, "err", false);
				int warnCount = AMCUtil.getAppNotificationCount(appId, "warn", false);
				StringBuffer mesCountStr = new StringBuffer();
				if (errorCount > 0) {
					String errCountStr = errorCount + "";
					// Counts above 99 are shown as "99+" so the badge stays short.
					if (errorCount > 99) {
						errCountStr = "99+";
					}
					mesCountStr.append(" <span id='errormes' class='overview error'>" + errCountStr + "</span>");
				}
				if (warnCount > 0) {
					String warnCountStr = warnCount + "";
					if (warnCount > 99) {
						warnCountStr = "99+";
					}
					mesCountStr.append("<span id='warnmes' class='overview warn'>" + warnCountStr + "</span>");
				}
				
				StringBuilder input = new StringBuilder();
				String disAppStore = "";
				// Store actions are enabled only when the store service is on and the app has a
				// non-empty product id.
				if(AppPlatformConfig.isAppStoreService()&&!app.getProductId().equals("")) {
					disAppStore = "true";
				}else {
					disAppStore = "false";
				}
				input.append("<input type='hidden' id='disAppStore' value='"+disAppStore+"'>");
				macroLibraries.put("disAppStore", input.toString());
				macroLibraries.put("mescount", mesCountStr.toString());
				// The box is checked when the app is not suspended.
				macroLibraries.put("suspendState", app.isSuspend()?"":"checked='checked'");
				macroLibraries.put("devOpsInfo", new DevOpsWeb(getContext()).getDevOpsWebHtml(appId));
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.overview.htm", macroLibraries);
	    	} else if ("toolbar-deploy".equals(tabId)) {
	    		StringBuilder isHotDeploy = new StringBuilder();
	    		StringBuilder isShow = new StringBuilder();
	    		if (app.isReloadable()) {
	    			isHotDeploy.append("<input type='checkbox' disabled='disbaled' checked='checked' class='awsui-checkbox'/> ");
	    		} else {
	    			isHotDeploy.append("<input type='checkbox' disabled='disbaled'  class='awsui-checkbox'/>");
	    		}
	    		if (app.isCategoryVisible()) {
	    			isShow.append("<input type='checkbox' disabled='disbaled' checked='checked'  class='awsui-checkbox'/>");
	    		} else {
	    			isShow.append("<input type='checkbox' disabled='disbaled'  class='awsui-checkbox'/>");
	    		}
	    		
	    		int i18nSize = I18nRes.getResourceMapByApp(appId).size();
	    		int boSize = BOCache.getInstance().getListByApp(appId).size();
	    		int formSize = FormCache.getInstance().getListByApp(appId).size();
	    		int processSize = ProcessDefCache.getInstance().getListByApp(appId).size();
	    		int dwSize = DWCache.getInstance().getListByApp(appId).size();
	    		int htmlFormSize = HtmlFormTemplate.getListByApp(appId).size();
	    		int htmlPageSize = HtmlPageTemplate.getListByApp(appId).size();
	    		int mobileAppSize = MobileAppsResource.getListByApp(appId).size();
	    		int xmlDictionarySize = 0;
	    		xmlDictionarySize = XmlUtil.getFileName(appId, true).size()+XmlUtil.getFileName(appId, false).size();
	    		int unSafetyCmd = 0;
	    		String unSafeCmdHtml = "";
	    		// Commands are only counted for an active app. Otherwise the warning banner stays
	    		// empty.
	    		if(SDK.getAppAPI().isActive(app)){
					Map<String, AppCmd> cmds = AppsLoader.getInstance().getAppLoader(appId).getCmds();
					for(String cmd:cmds.keySet()){
						// A cmd counts as unsafe when its mapping does not require a session,
						// except AWSPAASCLOUD_API. getUnSafeCmdList uses the same rule, so the two
						// must stay in sync or the count and the list will disagree.
						if(!cmds.get(cmd).getMapping().session()&&!cmd.equals("AWSPAASCLOUD_API")){
							unSafetyCmd++;							
						}
					}
					if(unSafetyCmd>0){
						unSafeCmdHtml = "<div style='float: right;height: 20px;line-height: 20px;background-color: rgb(249, 210, 110);"
								+ "padding: 8px;border: 1px solid red;margin-top: -20px;font-size: 13px;'>";
						unSafeCmdHtml+=I18nRes.findValue("_bpm.platform", "该应用含有")+"<a href='javascript:showUNSafeCMD()'  style='font-weight: bold;'>("+unSafetyCmd+")</a>"+I18nRes.findValue("_bpm.platform", "个不验证会话的")+"cmd"+"</div>";
					}					
				}
	    		macroLibraries.put("unSafetyCmd", unSafeCmdHtml);
	    		// A zero count is put as an empty string, so the template shows a blank rather
	    		// than 0. The map values are a mix of Integer and String.
	    		macroLibraries.put("i18nSize", i18nSize == 0?"":i18nSize);
	    		macroLibraries.put("boSize", boSize == 0?"":boSize);
	    		macroLibraries.put("formSize", formSize == 0?"":formSize);
	    		macroLibraries.put("processSize", processSize == 0?"":processSize);
	    		macroLibraries.put("dwSize", dwSize == 0?"":dwSize);
	    		macroLibraries.put("htmlFormSize", htmlFormSize == 0?"":htmlFormSize);
	    		macroLibraries.put("htmlPageSize", htmlPageSize == 0?"":htmlPageSize);
	    		macroLibraries.put("mobileAppsSize", mobileAppSize == 0?"":mobileAppSize);
	    		macroLibraries.put("xmlDictionarySize", xmlDictionarySize == 0?"":xmlDictionarySize);
	    		macroLibraries.put("isHotDeploy", isHotDeploy);
	    		macroLibraries.put("isShow", isShow);
	    		macroLibraries.put("appClassLoaderName", appClassLoaderName.equals("")?nullStr:appClassLoaderName);
	    		// dirs is never null here. It is empty when the app's class loader has no URLs or
	    		// no jar was found, and then the placeholder is shown.
	    		macroLibraries.put("appClassDir", dirs == null || dirs.length() == 0?nullStr:dirs);
	    		macroLibraries.put("appClassStartTime", appClassStartTime.equals("")?nullStr:appClassStartTime);
	    		// This cast holds because a String was put under this key just above. The extra GC
	    		// lines must be appended after that placeholder is applied.
	    		String s = (String) macroLibraries.get("appClassStartTime");
	    		s += "<br/><br/>" + I18nRes.findValue("_bpm.platform", "存在回收历史") + "："+(AppsLoader.checkAppGC(app.getId())?I18nRes.findValue("_bpm.platform", "是"):I18nRes.findValue("_bpm.platform", "否"));
	    		Collection<String> info = AppsLoader.getMonitor(app.getId());
	    		if(!UtilString.isEmpty(info)){
	    			s += "<br/><br/><font color='red'>" + I18nRes.findValue("_bpm.platform", "尚未回收资源") + "："+UtilString.join(info, ",")+"</font>";
	    		}
	    		macroLibraries.put("appClassStartTime",s);
	    		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.resource.htm", macroLibraries);
	    	} else if ("toolbar-param".equals(tabId)) {
	    		appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
	    		String delParams = "<span class='awsui-btn awsui-btn-danger' id='del_btn' style='display:none;' onclick='ApplicationManagement.delParams(\"" + toJsAttrString(appId) + "\",\"" + toJsAttrString(app.getName()) + "\",\"" + toJsAttrString(appIcon) + "\");return false;'>" + I18nRes.findValue("_bpm.platform", "删除") + "</span>";
	    		macroLibraries.put("delParams", delParams);
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.param.htm", macroLibraries);
	    	} else if ("toolbar-info".equals(tabId)) {
	    		List<AppLogMsg> notification = app.getNotification();
			    // Ceiling division by a page size of 50. For example, 100 messages give 2 pages
			    // and 101 give 3, so the "more" link appears only above 50 messages.
			    int totalPage = notification.size() % 50 > 0 ? notification.size() / 50 + 1:notification.size() / 50;
			    String more = "";
			    if(totalPage > 1){
			    	more = "<span id='more'><a href='#' style='margin-left: 5px;margin-top:10px;font-size: 14px' onclick='ApplicationManagement.getMoreRecodes();return false;'>" + I18nRes.findValue("_bpm.platform", "查看更多消息记录") + "</a></span>";
			    }
			    String html = AMCUtil.getSuspendStr(appId);
			    macroLibraries.put("html", html);
			    macroLibraries.put("more", more);
	    		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.info.htm", macroLibraries);
	    	} else if ("toolbar-deploy2".equals(tabId)) {
	    		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.deploy.htm", macroLibraries);
	    	} else if ("toolbar-ref".equals(tabId)) {
	    		return getRelationship(appId, macroLibraries, app);
	    	}
	    }
	    // An unknown app id or an unrecognized tab returns an empty page.
	    return "";
	}

	/**
	 * 将文本编码为HTML属性内的JS字符串内容
	 */
	private static String toJsAttrString(String value) {
		// A null value is written as the text "null".
		if (value == null) {
			return String.valueOf(value);
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			// The quote becomes a backslash plus an HTML entity. The browser decodes the attribute
			// first and yields \" or \', so the JS parser sees an escaped quote and the string
			// inside onclick='...("...")' stays closed.
			case '"': sb.append("\\&quot;"); break;
			case '\'': sb.append("\\&#39;"); break;
			// Ampersands are re-encoded so that attribute decoding gives back the literal
			// character and never builds an entity out of the input.
			case '&': sb.append("&amp;"); break;
			// Angle brackets are emitted as JS unicode escapes, so no raw tag characters reach the
			// page.
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			// Line and paragraph separators end a JS string literal just like CR and LF do, so
			// they are escaped as well.
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getRelationship(String appId, Map<String, Object> macroLibraries, AppContext app){
		 JSONArray relationLinkerData = new JSONArray();
         JSONArray relationNodeData = getRelationData(appId, relationLinkerData);
         macroLibraries.put("relationNodeData", relationNodeData);
         macroLibraries.put("relationLinkerData", relationLinkerData);
		 return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.appref.htm", macroLibraries);
	}

	public String getUnSafeCmdList(String appId){
		Map<String, AppCmd> cmds = AppsLoader.getInstance().getAppLoader(appId).getCmds();
		StringBuilder sb = new StringBuilder();
		for(String cmd:cmds.keySet()) {
			Mapping map = cmds.get(cmd).getMapping();
			if(!map.session()&&!cmd.equals("AWSPAASCLOUD_API")) {			
				// Empty reason and evaluation values are shown as blank cells.
				sb.append("<tr><td>"+cmd+"</td>"
						+ "<td>"+(UtilString.isEmpty(map.noSessionReason())?"":map.noSessionReason())+"</td>"
						+ "<td>"+(UtilString.isEmpty(map.noSessionEvaluate())?"":map.noSessionEvaluate())+"</td></tr>");
			}
						
		}
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();	
	    macroLibraries.put("tbody", sb);
	    macroLibraries.put("sid", getSIDFlag());
	    return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmanagement.unsafe.htm", macroLibraries);	    
	 }	

	/**
	 * Returns the nodes for the relationship chart and appends the links to linkChartData as a
	 * side effect.
	 */
	private JSONArray getRelationData(String appId, JSONArray linkChartData) {
        JSONArray relationNodeData = new JSONArray();
        JSONObject json = null;
        //先查找依赖
        this.appJson = new JSONObject();
        this.requireJson = new JSONObject();
        this.linkJson = new JSONObject();
        AppContext currentApp = AppsAPIManager.getInstance().getAppContext(appId);
        // The current app is added first, before any dependency or child is added.
        relationNodeData.add(getNodeData(relationNodeData, currentApp,"self"));
        findDepend(appId, relationNodeData, linkChartData);
        findChildren(appId, relationNodeData, linkChartData);
        // The size is taken before the loop, so only nodes from the self, dependency and child
        // passes get findRequire. Nodes that findRequire appends are not visited again.
        int size = relationNodeData.size();
        for(int i=0;i<size;i++) {
        	json = relationNodeData.getJSONObject(i);
        	appId = json.getString("appId");
        	findRequire(appId, relationNodeData, linkChartData);
        }
        // Null entries in the node array are dropped before the data goes to the page.
        JSONArray newData = new JSONArray();
        for(int i=0;i<relationNodeData.size();i++) {
        	json = relationNodeData.getJSONObject(i);
        	if(json!=null) {
        		newData.add(json);
        	}
        }
        relationNodeData = newData;
        return relationNodeData;
    }

	/**
	 * 递归查找依赖应用
	 */
	private void findDepend(String appId, JSONArray relationNodeData, JSONArray linkChartData) {
		AppContext currentApp = AppsAPIManager.getInstance().getAppContext(appId);
		AppContextDepend appDependContext = currentApp.getDepend();
		if(appDependContext==null) {
			return;
		}
		AppContext dependApp = AppsAPIManager.getInstance().getAppContext(appDependContext.getAppId());
		JSONObject item;
		if(dependApp!=null) {
			item = getNodeData(relationNodeData, dependApp,"depend");
			relationNodeData.add(item);
			// The link runs from the app to the app it depends on, and both ends are looked up by
			// id in appJson.
			getLink(appJson.getIntValue(appId), appJson.getIntValue(dependApp.getId()) , linkChartData,"depend");
			// This follows the single dependency chain upward. It stops when an app declares no
			// dependency or the dependency is not installed.
			findDepend(dependApp.getId(),relationNodeData,linkChartData);
		}
	}

	/**
	 * 递归查找子应用
	 */
	private void findChildren(String appId, JSONArray relationNodeData, JSONArray linkChartData) {
		List<AppContext> list = AMCUtil.getReverseDependApps(appId);
		JSONObject item;
		for(AppContext app:list) {
			item = getNodeData(relationNodeData, app,"children");
			relationNodeData.add(item);
			// Child links run from the child to the parent, the reverse of the order used in
			// findDepend.
			getLink(appJson.getIntValue(app.getId()), appJson.getIntValue(appId) , linkChartData,"children");
			findChildren(app.getId(), relationNodeData, linkChartData);
		}
	}

}
