package com.evvalio.bpms.cc.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.bpms.cc.CCLoader;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.conf.Node;
import com.evvalio.bpms.cc.dao.AWSCCLogDao;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CCWeb extends ActionWeb {

	public String getAppListByAppName(String appName) {
		List<AppContext> appContexts = new ArrayList<AppContext>();
		if ("CC_CREATE_APPLIST".equals(appName)) {
			appName = "";
			appContexts = AMCAPIManager.getDevApps(getContext().getUID());
		} else {
			appContexts = AMCAPIManager.getDevReadonlyApps(getContext().getUID());
		}
		AppsAPIManager.getInstance().sortAppByName(appContexts);
		JSONArray appNames = new JSONArray();
		JSONObject empty = new JSONObject();
		empty.put("id", "");
		empty.put("text", "");
		empty.put("imgs", "");
		appNames.add(empty);

		for (AppContext appContext : appContexts) {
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

	public String search(UserContext me, int currentPage, int limit, String query) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Map<String, Object> newJson = new HashMap<String, Object>();
		int start = (currentPage == 0) ? 1 : currentPage;
		int end = limit;
		start = (start - 1) * end;
		JSONArray result = new JSONArray();
		// 获取开发者管理权限的应用
		List<AppContext> contexts = AMCAPIManager.getManagerApps(me.getUID());
		for (int i = 0; i < contexts.size(); i++) {
			AppContext acContext = contexts.get(i);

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
						ccJson.put("appTreeId", acContext.getId().replaceAll("\\.", "\\-"));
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
						ccJson.put("pid",
								ccModel.getAppId().replaceAll("\\.", "\\-") + "--" + nodeType + "--" + ccModel.getType());
						ccJson.put("type", ccModel.getType());
						result.add(ccJson);
					}
				}
			}
		}
		JSONArray returnJson = new JSONArray();
		for (int i = start; i < (start + end) && i <= result.size() - 1; i++) {
			returnJson.add(result.get(i));
		}
		newJson.put("totalRecords", result.size());
		newJson.put("curPage", currentPage);
		newJson.put("data", returnJson);
		responseObject.put("data", UtilJson.parseObject(newJson));
		return responseObject.toString();
	}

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
			if (node == null) {
				continue;
			}
			jo.put("ioc", node.getIcon());
			jo.put("name", Html.escape(title));
			jo.put("tit", Html.escape(ccModel.getName()));
			jo.put("createTime", ccModel.getCreateTime());
			jo.put("type", transformType(ccModel.getType()));
			jo.put("ccType", ccModel.getType());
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
					String f = "title='点击启动服务'";
					if (WsServer.getInstance().getFailInfo(ccModel.getId()) != null) {
						f = "title=" + "'" + Html.escape(String.valueOf(WsServer.getInstance().getFailInfo(ccModel.getId())))
								.replace("'", "&#39;") + "'";
					}
					str.append("<a class='hovershow statusa' style='' onclick=\"changeStatus('off',this,'" + ccModel.getId()
							+ "')\"><span " + f + ">"
							+ "<i class='awsui-iconfont' style='font-size:17px;color:#868686;cursor:pointer;'>&#58967;</i>"
							+ "</span></a>");
				}
			}
			jo.put("status", str.toString());
			jo.put("readonlyAppAuth",
					AMCAPIManager.isJustReadonlyAppAuth(ccModel.getAppId(), super.getContext().getUID()));
			ccJA.add(jo);
		}
		result.put("totalRecords", matchedModels.size());
		result.put("ccList", ccJA);
		return result.toString();
	}

	public String getAllCcLog(String start, String size, String startTime, String endTime, String dateFlag,
			String ccType, String ccId, String appId) {
		ResponseObject response = ResponseObject.newOkResponse();
		AWSCCLogDao ccLogDao = new AWSCCLogDao();
		int startNum = Integer.parseInt(start);
		int sizeNum = Integer.parseInt(size);
		// 分页查询数据
		Map<String, Object> resultMap = ccLogDao.getAllCcLogs(getContext(), startNum, sizeNum, dateFlag, ccType, ccId);
		List<LogModel> logModels = (List<LogModel>) resultMap.get("resultList");
		String startFlag = resultMap.get("startFlag").toString();
		JSONArray ja = new JSONArray();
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
			CCModel ccModel = (CCModel) CCCache.getInstance().getModel(logModel.getLogObj());
			jo.put("ccName", ccModel.getName());
			String instName = logModel.getInstName();
			jo.put("instName", instName);
			jo.put("ccType", transformType(ccModel.getType()));
			ja.add(jo);
		}
		JSONObject result = new JSONObject();
		result.put("success:true", true);
		result.put("root", ja);
		result.put("startFlag", startFlag);
		response.setData(result);
		return response.toString();
	}

	@SuppressWarnings("unchecked")
	public boolean chargeHasPermCc(CCModel ccModel) {
		boolean permFlag = false;
		if (ccModel != null) {
			// 判断角色授权应用
			Set<String> set = getAuthAppIds(getContext().getUID(), false);
			String appId = ccModel.getAppId();
			if (set.contains(appId)) {
				permFlag = true;
			}
		}
		return permFlag;
	}

	@SuppressWarnings("unchecked")
	private Set<String> getAuthAppIds(String uid, boolean dev) {
		Set<String> set = new HashSet<String>();
		List<AppContext> list = AMCAPIManager.getVisibleInstalledDevAndManagementApps(getContext().getUID());
		for (AppContext app : list) {
			set.add(app.getId());
		}
		return set;
	}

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
		CCModel ccModel = (CCModel) CCCache.getInstance().getModel(ccId);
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
		result.put("totalRecords", logModels.size());
		response.setData(result);
		return response.toString();
	}

	public static String getInfo(LogModel logModel, SimpleDateFormat df) {
		String infoStr = logModel.getOpInfo();
		return infoStr;
	}

	@SuppressWarnings("unchecked")
	public String getCcListByName(UserContext me, String ccName) {
		JSONArray result = new JSONArray();
		List<CCModel> matchedModels = new ArrayList<CCModel>();
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledDevAndManagementApps(super.getContext().getUID());// 所有应用
		Map<String, Map<String, CCModel>> models = CCCache.getInstance().getList();
		for (Map<String, CCModel> ccMap : models.values()) {
			for (CCModel model : ccMap.values()) {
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
		for (AppContext appContext : installApps) {
			if (appContext.getId().equals(appId)) {
				// 跳过本应用
				continue;
			}
			List<AppContextRequire> requires = appContext.getRequires();
			// 获取依赖和可能依赖
			if (requires != null && !requires.isEmpty()) {
				for (AppContextRequire require : requires) {
					AppContext app = AppsResource.getAppContext(require.getAppId());
					if (app != null && app.getId().equals(appId)) {
						resultApps.add(appContext);
					}
				}
			}
		}
		// 获取下级应用也依赖本应用
		List<AppContext> subAppList = AMCUtil.getReverseDependApps(appId);
		resultApps.addAll(subAppList);
		return resultApps;
	}

	public List<AppContext> getReverseRequireAndDependAppsContainSelf(String appId) {
		List<AppContext> resultApps = getReverseRequireAndDependApps(appId);
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		resultApps.add(appContext);
		return resultApps;
	}

	public String getCCRelation(String ccId) {
		AppAPI appApi = SDK.getAppAPI();
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			String owner = getContext().getUID();
			JSONArray modelResultList = new JSONArray();
			CCModel ccModel = (CCModel) CCCache.getInstance().getModel(ccId);
			if (!UtilString.isEmpty(ccModel)) {
				String appId = ccModel.getAppId();
				if (ccModel.getType().equals("jdbc")) {
					modelResultList = getCCJdbcRelation(ccId, appId, owner);
				} else if (ccModel.getType().equals("http")) {
					modelResultList = getCCHttpRelation(ccId, appId, owner);
				}
			}
			result.put("modelResultList", modelResultList);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(appApi.i18NValue("_bpm.platform", getContext(), "数据查询失败") + e.getMessage());
		}
		return result.toString();
	}

}
