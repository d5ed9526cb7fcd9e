package com.evvalio.bpms.commons.amc.web;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.ManifestXML;
import com.evvalio.apps.resource.deployment.DeploymentDirectory;
import com.evvalio.apps.resource.deployment.DeploymentFunction;
import com.evvalio.apps.resource.deployment.DeploymentSystem;
import com.evvalio.apps.resource.deployment.NavTpl;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.amc.util.DeployUtil;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Builds the chart data for app relations and the HTML tables of where an app's navigation entries
 * are deployed. The three JSON fields are shared working state for one chart build. Nothing in
 * this class assigns them, so they must be set before findRequire, getLink or getNodeData run.
 */
public class ApplicationManagementWeb extends AMCWeb {

	JSONObject appJson;
	JSONObject requireJson;
	JSONObject linkJson;

	// Recursively adds the apps required by appId as chart nodes and links
	private void findRequire(String appId,JSONArray relationNodeData,JSONArray linkChartData){
		// requireJson is a visited set. The app is marked before recursing, so cycles in the
		// requirement graph still terminate.
		if(!requireJson.containsKey(appId)){
			requireJson.put(appId, "0");
			List<AppContext> appList = AMCUtil.getAppRequires(appId);
			for(AppContext app : appList ){
				JSONObject item = getNodeData(relationNodeData, app, "require");
				relationNodeData.add(item);
				// Both ends are read from appJson by node index; fastjson's getIntValue yields 0
				// for a key that is absent.
				getLink(appJson.getIntValue(appId ),appJson.getIntValue(app.getId()),linkChartData,"require");
				findRequire(app.getId(),relationNodeData,linkChartData);
			}
		}
	}
	private void getLink(int source,int target,JSONArray linkChartData,String type) {
		// The dedupe key is ordered "source-target", so "3-5" and "5-3" count as different links.
		String linkStr = new StringBuilder(
				String.valueOf(source)).append(
						"-").append(String.valueOf(target)).toString();
		if (linkJson.containsKey(linkStr))
			return;
		linkJson.put(linkStr, "0");
		JSONObject item = new JSONObject();
		// Link ids are sequential positions in linkChartData: 0, 1, 2 and so on.
		item.put("id", new StringBuilder(
				String.valueOf(linkChartData.size())).toString());
		item.put("target",
				new StringBuilder(String.valueOf(source))
						.toString());
		item.put("source",
				new StringBuilder(String.valueOf(target))
						.toString());
		JSONObject lineStyle = new JSONObject();
		lineStyle.put("color", "#aeaeae");
		if(type.equals("depend")){
			lineStyle.put("width", 5);
		}else if(type.equals("children")){
			lineStyle.put("width", 3);
		}else if(type.equals("require")){
			lineStyle.put("type", "dashed");
		}
		item.put("lineStyle", lineStyle);
		if(!linkChartData.contains(item)){
			linkChartData.add(item);
		}
	}

	private JSONObject getNodeData(JSONArray treeChartData,AppContext app,String type){
		String appId = app.getId();
		// Each app gets only one node. A repeat call returns null and leaves the first index in
		// appJson.
		if(appJson.containsKey(appId))
			return null;
		// appJson maps appId to the node's index, which is the array size before the caller adds
		// the item. The node id uses the same number, so for the fourth node both are 3.
		appJson.put(appId,treeChartData.size());
		JSONObject item = new JSONObject();
		item.put("id", new StringBuilder(String.valueOf(treeChartData.size()))
				.toString());
		String name = app.getName();
		MobileAppProfile mobile = app.getMobileAppProfile();
		if (mobile != null) {
			String suffix = "(";
			if (MobileAppsResource.isNativeApp(mobile)) {
				int osType = MobileAppsResource.getOsType(mobile);
				if (osType == 2) {
					suffix = new StringBuilder(
							String.valueOf(suffix)).append(
									"Android应用").toString();
				} else {
					suffix = new StringBuilder(
							String.valueOf(suffix)).append(
									"iOS应用").toString();
				}
			} else if (MobileAppsResource.isH5App(mobile)) {
				suffix = new StringBuilder(
						String.valueOf(suffix)).append(
								"H5应用").toString();
			}
			suffix = new StringBuilder(
					String.valueOf(suffix)).append(")")
					.toString();
			// The suffix starts as "(" and always gets ")", so a length of 2 means "()" with no
			// label, and the name stays unchanged. "(H5应用)" has length 6 and is appended.
			if (suffix.length() > 2) {
				name = new StringBuilder(
						String.valueOf(name)).append(suffix)
						.toString();
			}
		}
		String statusLabel = "(";
		String runTimeStatus = app.getRuntimeState();
		// A null or ACTIVE state leaves the label as "()", which the length check below skips.
		if ((runTimeStatus != null)
				&& (!runTimeStatus.equals("ACTIVE"))) {
			if ((runTimeStatus.equals("STOPPED"))
					|| (runTimeStatus.equals("STOPPING"))
					|| (runTimeStatus.equals("UNINSTALLED"))
					|| (runTimeStatus.equals("UNINSTALLING"))
					|| (runTimeStatus.equals("STARTING"))) {
				statusLabel = new StringBuilder(
						String.valueOf(statusLabel)).append(
								"已暂停").toString();
			} else {
				statusLabel = new StringBuilder(
						String.valueOf(statusLabel)).append(
								"已停止").toString();
			}
		}
		statusLabel = new StringBuilder(
				String.valueOf(statusLabel)).append(")")
				.toString();
		if (statusLabel.length() > 2) {
			name = new StringBuilder(
					String.valueOf(name)).append(statusLabel)
					.toString();
		}
		item.put("name", name);
		item.put("appId", appId);
		item.put("draggable", true);
		int symbolSize = 0;
		String category = "";
		if(type.equals("self")){
			symbolSize = 50;
			category = "当前应用";
		}else if(type.equals("depend")){
			symbolSize = 30;
			category = "依赖应用";
		}else if(type.equals("children")){
			symbolSize = 30;
			category = "被依赖应用";
		}else if(type.equals("require")){
			symbolSize = 30;
			category = "关联应用";
		}
		item.put("type", type);
		item.put("category", category);
		item.put("symbolSize", symbolSize);
		return item;
	}

	private String getDeployTableListHtml(String appId){
		File appConfigFile = new File("../apps/install/"+appId+"/"+"manifest.xml");
		StringBuilder tables = new StringBuilder();
		tables.append(getDeployHtml(appId));
		List<DeploymentFunction> functions =  ManifestXML.getInstance().getDeploymentFunctions(appConfigFile);
		for(DeploymentFunction deploymentFunction : functions){
			if (!deploymentFunction.getName().equals("")) {
				String path = "";
				String id = "";
				// The function id is tried as a system id, then as a directory id, then resolved
				// as a function. The first hit decides the path depth: one, two or three segments.
				NavigationSystemModel sysmodel = NavigationSystemCache.getModel(deploymentFunction.getId());
				if(sysmodel != null){
					path =  NavigationUtil.getLangName(getContext().getLanguage(), sysmodel.getSystemName());
					id = sysmodel.getId();
				}else{
					NavigationDirectoryModel dirModel = NavigationDirectoryCache.getModel(deploymentFunction.getId());
					if(dirModel != null){
						NavigationSystemModel sysModel = NavigationSystemCache.getModel(dirModel.getSystemId());
						path =  new StringBuilder(String.valueOf(NavigationUtil.getLangName(getContext().getLanguage(), sysModel.getSystemName()))).append("/")
								.append(NavigationUtil.getLangName(getContext().getLanguage(), dirModel.getDirectoryName())).toString();
						id = dirModel.getId();
					}else{
						NavigationFunctionModel function = DeployUtil.getFunctionByDeploymentFunction(deploymentFunction);
						if(function != null ){
							NavigationDirectoryModel dirModel_ = NavigationDirectoryCache.getModel(function.getDirectoryId());
							if(dirModel_ != null){
								NavigationSystemModel sysModel_ = NavigationSystemCache.getModel(dirModel_.getSystemId());
								if(sysModel_ != null){
									path =  new StringBuilder(String.valueOf(NavigationUtil.getLangName(getContext().getLanguage(), sysModel_.getSystemName()))).append("/")
											.append(NavigationUtil.getLangName(getContext().getLanguage(),dirModel_.getDirectoryName())).append("/")
											.append(function.getFunctionName()).toString();
								}
							}
							if(function != null){
								id = function.getId();
							}
						}
					}
				}
				// pid "no" selects the plain undeployed button. "onlyThree" makes getDeployTr draw
				// the row with no indent, even though rank is 3.
				tables.append(getTable(getDeployTr(deploymentFunction,"no",id,path,3,appId,"onlyThree"),"three"));
			}
		}
		return tables.toString();
	}

	public String getDeployHtml(String appId) {
		StringBuilder deploy = new StringBuilder();
		File appConfigFile = new File("../apps/install/" + appId+"/"+"manifest.xml");
		List<DeploymentSystem> systems = ManifestXML.getInstance().getDeploymentSystems(appConfigFile);
		for(DeploymentSystem deploymentSystem : systems ){
			boolean f = false;
			boolean isShowTr = true;
			StringBuilder trs = new StringBuilder();
			NavigationSystemModel systemModel = DeployUtil.getSystemModelByDeploymentSystem(deploymentSystem);
			String sid = "";
			String sname = "";
			List<DeploymentDirectory> directorys = ManifestXML.getInstance().getDeploymentDirectorys(appConfigFile, deploymentSystem.getId());
			for (DeploymentDirectory deploymentDirectory : directorys) {
				List<DeploymentFunction> functions = deploymentDirectory.getDeploymentFunction();
				for (DeploymentFunction deploymentFunction : functions) {
					isShowTr = true;
					break;
				}
			}
			if(systemModel != null){
				sid = systemModel.getId();
				sname = NavigationUtil.getLangName(getContext().getLanguage(), systemModel.getSystemName());
			}
			if(isShowTr)
				trs.append(getDeployTr(deploymentSystem,"",sid,sname,0,appId,""));
			for(DeploymentDirectory deploymentDirectory : directorys ){
				NavigationDirectoryModel navigationDirectoryModel = DeployUtil.getDirectoryModelByDeploymentDirectory(deploymentDirectory);
				String did = "";
				String dname = "";
				if(navigationDirectoryModel != null){
					did = navigationDirectoryModel==null ? deploymentDirectory.getId():navigationDirectoryModel.getId();
					dname = navigationDirectoryModel==null? deploymentDirectory.getName():NavigationUtil.getLangName(getContext().getLanguage(), navigationDirectoryModel.getDirectoryName());
				}
				if(isShowTr){
					String newName = "";
					// The combined path is built only when both names are known. Otherwise it
					// stays empty and the row shows as not deployed.
					if(!sname.equals("") && !dname.equals(""))
						newName = new StringBuilder(String.valueOf(NavigationUtil.getLangName(getContext().getLanguage(), sname))).append("/")
								.append(NavigationUtil.getLangName(getContext().getLanguage(), dname)).toString();
					trs.append(getDeployTr(deploymentDirectory,deploymentSystem.getId(),did,newName,1,appId,""));
				}

				List<DeploymentFunction> functions =  ManifestXML.getInstance().getDeploymentFunctions(appConfigFile, deploymentDirectory.getId());
				for(DeploymentFunction deploymentFunction : functions ){
					// f records whether any directory in this system has a function. It picks the
					// "all" table type.
					f = true;
					NavigationFunctionModel navigationFunctionModel = DeployUtil.getFunctionByDeploymentFunction(deploymentFunction);
					String id = "";
					String name = "";
					if(navigationFunctionModel != null){
						id = navigationFunctionModel.getId();
						name = navigationFunctionModel.getFunctionName();
					}
					if(isShowTr){
						String newName = "";
						if(!sname.equals("") && !dname.equals("") && !name.equals(""))
							newName = new StringBuilder(String.valueOf(NavigationUtil.getLangName(getContext().getLanguage(), sname))).append("/")
									.append(NavigationUtil.getLangName(getContext().getLanguage(), dname)).append("/")
									.append(NavigationUtil.getLangName(getContext().getLanguage(), name)).toString();
						trs.append(getDeployTr(deploymentFunction,deploymentDirectory.getId(),id,newName,2,appId,""));
					}

				}
			}

			if (!trs.toString().equals("")) {
				if(f)
					deploy.append(getTable(trs.toString(),"all"));
				else
					deploy.append(getTable(trs.toString(),""));
			}
		}
		return deploy.toString();
	}

	private String getDeployTr(NavTpl nav, String pid, String navId, String sysNav, int rank, String appId,String ntype) {
        navId = navId==null?"":navId;
		sysNav = sysNav == null ? "" : sysNav;
		String id = nav.getId();
		String name = JavascriptEscape.unescape(nav.getName());
		nav.getIcon64(appId);
		String url = nav.getUrl();
		String type = "system";
		if (nav instanceof DeploymentDirectory) {
			type = "directory";
		} else if (nav instanceof DeploymentFunction) {
			type = "function";
		}
		String icon = AppsAPIManager
				.getInstance()
				.getIcon64URL(appId, getContext());
		String appName = AppsAPIManager
				.getInstance().getAppContext(appId).getName();
		String security = new StringBuilder(
				"<a style = 'margin-right:6px' href = '' onclick = \"navSystemDeploy('")
				.append(jsAttr(navId))
				.append("');return false;\"><img src = '../apps/_bpm.platform/img/model/security.group.gif' awsui-qtip='")
				.append(I18nRes.findValue(
						"_bpm.platform", "授权"))
				.append("'></a>").toString();
		String deploystr = "";
		// System and directory rows whose url is "/" get no deploy or delete links.
		if ((type.equals("function")) || (!url.equals("/"))) {
			String tmp = "";
			// Function rows judge deployment by the whole path. Other rows use the last segment,
			// so "Sys/Dir" gives "Dir". A path with no "/" leaves tmp empty and the row counts as
			// undeployed.
			if (rank == 2) {
				tmp = sysNav;
			} else if (sysNav.lastIndexOf("/") > -1) {
				tmp = sysNav.substring(sysNav.lastIndexOf("/") + 1, sysNav.length());
			}
			if ("system".equals(type)) {
				// A system row counts as deployed whenever any path was found for it.
				if (UtilString.isEmpty(sysNav)) {
					deploystr = new StringBuilder(
							"<a href='#' onclick='ApplicationManagement.noDeployBtn(\"")
							.append(jsAttr(appId))
							.append("\",\"")
							.append(jsAttr(id))
							.append("\",\"")
							.append(jsAttr(pid))
							.append("\",\"")
							.append(jsAttr(type))
							.append("\",\"")
							.append(jsAttr(appName))
							.append("\",\"")
							.append(jsAttr(icon))
							.append("\");return false;'><font color=red>")
							.append(I18nRes.findValue(
									"_bpm.platform", "未部署点击部署"))
							.append("</font></a>").toString();
				} else {
					deploystr = new StringBuilder("<font color=green>")
							.append(I18nRes.findValue("_bpm.platform",
									"已部署")).append("</font>").toString();
					security = new StringBuilder(String.valueOf(security))
							.append("&nbsp;<a href='#' onclick='ApplicationManagement.del(\"")
							.append(jsAttr(navId))
							.append("\",\"")
							.append(jsAttr(type))
							.append("\",\"")
							.append(jsAttr(appId))
							.append("\",\"")
							.append(jsAttr(appName))
							.append("\",\"")
							.append(jsAttr(icon))
							.append("\");return false;'>")
							.append(I18nRes.findValue("_bpm.platform",
									"删除")).append("</a>").toString();
				}
			} else if (tmp.equals("")) {
				sysNav = tmp;
				if(("no").equals(pid)){
					deploystr = new StringBuilder(
							"<a href='#' onclick='ApplicationManagement.noDeployBtn(\"")
							.append(jsAttr(appId))
							.append("\",\"")
							.append(jsAttr(id))
							.append("\",\"")
							.append(jsAttr(pid))
							.append("\",\"")
							.append(jsAttr(type))
							.append("\",\"")
							.append(jsAttr(appName))
							.append("\",\"")
							.append(jsAttr(icon))
							.append("\");return false;'><font color=red>")
							.append(I18nRes.findValue(
									"_bpm.platform", "未部署点击部署"))
							.append("</font></a>").toString();
				}else {
					// The id, pid and type are also attached as an HTML-encoded deployData
					// attribute on the link.
					JSONObject datas = new JSONObject();
					datas.put("id", id);
					datas.put("pid", pid);
					datas.put("type", type);
					deploystr = new StringBuilder(
							"<a href='#' deployData='").append(htmlEncode(datas.toString()))
							.append("' onclick='ApplicationManagement.noDeployBtn(\"")
							.append(jsAttr(appId))
							.append("\",\"")
							.append(jsAttr(id))
							.append("\",\"")
							.append(jsAttr(pid))
							.append("\",\"")
							.append(jsAttr(type))
							.append("\",\"")
							.append(jsAttr(appName))
							.append("\",\"")
							.append(jsAttr(icon))
							.append("\");return false;'><font class='deploy_menu' color=red>")
							.append(I18nRes.findValue(
									"_bpm.platform", "未部署点击部署"))
							.append("</font></a>").toString();
				}
				// Undeployed rows get no authorize or delete link.
				security = "";
			} else {
				deploystr = new StringBuilder("<font color=green>")
						.append(I18nRes.findValue("_bpm.platform",
								"已部署")).append("</font>")
						.toString();
				security = new StringBuilder(String.valueOf(security))
						.append("&nbsp;<a href='#' onclick='ApplicationManagement.del(\"")
						.append(jsAttr(navId))
						.append("\",\"")
						.append(jsAttr(type))
						.append("\",\"")
						.append(jsAttr(appId))
						.append("\",\"")
						.append(jsAttr(appName))
						.append("\",\"")
						.append(jsAttr(icon))
						.append("\");return false;'>")
						.append(I18nRes.findValue("_bpm.platform",
								"删除")).append("</a>").toString();
			}
		}

		String str = htmlEncode(name);
		if ((rank == 2) || (!url.equals("/"))) {
			str = new StringBuilder(
					"<a href='#' onclick='ApplicationManagement.lookUpURL(\"")
					.append(jsAttr(url))
					.append("\");return false;' title='")
					.append(I18nRes.findValue("_bpm.platform",
							"点击预览")).append("'>")
					.append(htmlEncode(name)).append("</a>").toString();
		}
		StringBuilder deploy = new StringBuilder();

		deploy.append(new StringBuilder(" <tr id='")
				.append(htmlEncode(id)).append("' class='even'>").toString());
		deploy.append("<td style='width: 50%;' class='list name'>");
		// Rank sets the indent at 40px per level, so rank 2 is 80px. Rows from the top-level
		// function list are forced flush left.
		if(ntype.equals("onlyThree"))
			rank = 0;
		deploy.append(new StringBuilder(
				"<div style='margin-left:")
				.append(40 * rank)
				.append("px;float:left;'> ").append(str).append("</div>")
				.toString());
		deploy.append("</td>");
		deploy.append(new StringBuilder(
				" <td style='width: 30%;'> ")
				.append(sysNav.equals("") ? I18nRes.findValue(
						"_bpm.platform", "无") : htmlEncode(sysNav))
				.append("</td>").toString());
		deploy.append(new StringBuilder(
				"<td style='width: 10%;' >")
				.append(deploystr).append("</td>").toString());
		deploy.append(new StringBuilder(
				"<td  style='width: 9%;' >")
				.append(security).append("</td>").toString());
		deploy.append(" </tr>");
		return deploy.toString();
	}

	public String getTable(String html, String type) {
		StringBuilder table = new StringBuilder();
		// Empty row HTML gives an empty string, so no empty table is emitted.
		if (!html.equals("")) {
			table.append("<table width='100%' heigth='100%' style='line-height:28px;border-bottom: solid 1px #DBD4D4;' cellspacing='0' cellpadding='0' id='innerTable1'>");
			table.append(html);
			table.append("</table>");
		}
		return table.toString();
	}

	private static String htmlEncode(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes for a JavaScript string literal, then HTML-encodes the result, because the value
	 * ends up inside an onclick attribute. The browser HTML-decodes the attribute before the
	 * script parses it. Example: O'Neil becomes O\'Neil, then O\&#39;Neil. '<' and '>' become \x3c
	 * and \x3e so no tag text survives even after decoding. A null input returns null.
	 */
	private static String jsAttr(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			default: sb.append(c);
			}
		}
		return htmlEncode(sb.toString());
	}

}
