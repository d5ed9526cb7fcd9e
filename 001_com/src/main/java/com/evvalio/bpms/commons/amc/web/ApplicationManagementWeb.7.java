package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Code generators that build sample source text for ASLP calls in several languages,
// plus helpers that list plugin profiles and build tree data for application properties.
// Members used here but declared elsewhere in the class:
//   private String getParams(String alsp)
//   private String getHtmlEditor(AppContextProperty appContextProperty, String appId)
//   private String getHtmlDesc(AppContextProperty appContextProperty, String appId)
public class ApplicationManagementWeb extends AMCWeb {

	String twoLevelRootPath = "../commons/img/";
	String ext = ".png";

	/**
	 * Builds Objective-C sample text for an ASLP call: it fills a parameter dictionary, serialises
	 * it to JSON and sends it through the ASLP helper.
	 */
	@SuppressWarnings("unchecked")
	public String ASLPIOS(String appId, String auth, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		String aslp = aslpProfile.getAslp();
		String params = getParams(aslp);

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("-（void）execute{\n");
		// 定义参数Dic
		code.append("NSMutableDictionary *paramDic = [[NSMutableDictionary alloc] init]; \n");
		JSONObject json = JSONObject.parseObject(params);
		// Each parameter key is emitted both as a dictionary key and as a bare variable name, so
		// keys must be valid identifiers in the generated language. Lines follow the parsed
		// object's key order.
		for (Iterator<String> iter = json.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			// When no metadata entry matches the key, this is an empty string and the generated
			// comment line is left blank.
			String metaDesc = getParamDesc(metaInfoArray, key);
			code.append("//" + metaDesc + " \n");
			code.append("[paramDic setObject:" + key + "forKey:@\"" + key + "\"];\n");
		}
		// server 地址
		code.append("NSString *server = [self defaultServer]; \n");
		// 调用方应用ID
		code.append("NSString *sourceAppId = APPID;\n");
		// 被调用方App
		code.append("NSString *aslp = @\"" + aslp + "\";\n");
		// 认证方式
		code.append("NSString *auth =" + auth + ";\n");
		// 转化为json字符串
		code.append("NSString *jsonParams = [NSString jsonStringWithDictionary:paramDic];\n");
		code.append("NSLog(@\"jsonParams = %@\",jsonParams);\n");
		// 发起ASLP调用
		code.append("[ASLP aslpRequestWithServer:server SourceAppId:sourceAppId aslpName:aslp JsonParams:jsonParams Authentication:auth NetWorkDelegate:delegate tag:0];\n");
		code.append("}\n");
		return code.toString();
	}

	/**
	 * 基于HTTP，使用固定认证值调用ASLP的示例代码
	 * @param appId
	 * @param aslpProfile
	 * @param metaInfoArray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String httpKey(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		String aslp = aslpProfile.getAslp();
		aslpProfile.getDesc();
		String params = getParams(aslp);

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute(Map<String, Object> params) {\n");

		// 定义参数列表
		code.append("params = new HashMap<String, Object>();\n");
		// The number in this comment and the literal on the next line must stay the same value, or
		// the sample contradicts itself.
		code.append(" //" + I18nRes.findValue("_bpm.platform", "成功运行需在该增加参数其值设置为") + "2014\n");
		code.append(" String authentication = \"2014\";\n");

		// 根据URL获取httpData
		code.append("//" + I18nRes.findValue("_bpm.platform", "根据URL获取httpData") + " \n");
		// The escaped quote closes the generated URL literal, so in the emitted code the
		// authentication variable is concatenated at runtime.
		code.append(" Map<String, Object> httpData = UtilJson.getMapByUrl(\n \"http://localhost:8088/portal/r/jd?cmd=API_CALL_ASLP&sourceAppId=" + I18nRes.findValue("_bpm.platform", "应用") + "ID \n&aslp="
				+ aslp + "?params=" + params + " \n&authentication=\"+authentication);\n");

		code.append("}");
		return code.toString();
	}

	/**
	 * 基于HTTP，使用当前会话SessionId认证调用ASLP的示例代码
	 * @param appId
	 * @param aslpProfile
	 * @param metaInfoArray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String httpSessionId(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		String aslp = aslpProfile.getAslp();
		aslpProfile.getDesc();
		String params = getParams(aslp);

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute(Map<String, Object> params) {\n");

		// 定义参数列表
		code.append("//" + I18nRes.findValue("_bpm.platform", "定义参数列表") + " \n");
		// Unlike httpKey, this sample declares a new local map rather than reassigning the method
		// parameter.
		code.append("Map params = new HashMap<String, Object>();\n");

		code.append("//" + I18nRes.findValue("_bpm.platform", "当前用户访问会话") + " \n");
		code.append("String authentication = appAPI.getUserContext().getSessionId();\n");

		// 根据URL获取httpData
		code.append("//" + I18nRes.findValue("_bpm.platform", "根据URL获取httpData") + " \n");
		code.append("Map<String, Object> httpData = UtilJson.getMapByUrl(\"http://IP:8088/portal/r/jd?cmd=API_CALL_ASLP&sourceAppId=" + I18nRes.findValue("_bpm.platform", "应用") + "ID \n &aslp=" + aslp + "?params="
				+ params + " \n &authentication=\"+authentication);\n");

		code.append("}");
		return code.toString();
	}

	/**
	 * 基于HTTP，使用RSA认证调用ASLP的示例代码
	 * @param appId
	 * @param aslpProfile
	 * @param metaInfoArray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String httpRsa(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		String aslp = aslpProfile.getAslp();
		aslpProfile.getDesc();
		getParams(aslp);

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute(Map<String, Object> params) {\n");

		code.append(" //" + I18nRes.findValue("_bpm.platform", "调用") + "AppId \n");
		code.append("String invokeAppId = \"" + I18nRes.findValue("_bpm.platform", "应用") + "ID\";\n");

		code.append("// " + I18nRes.findValue("_bpm.platform", "参数定义列表") + "  \n");
		code.append(" Map params = new HashMap<String, Object>();\n");

		// 获取App对象
		code.append(" //" + I18nRes.findValue("_bpm.platform", "获取App对象") + " \n");
		code.append("AppContext sourceApp = SDK.getAppAPI().getAppContext(invokeAppId);\n");
		// The generated sample builds the credential from the source app's path plus its ID,
		// encrypts it and Base64-URL-encodes it so it can go in the query string.
		code.append("String authentication = new String(Base64.encodeURL(RSA.encrypt(\n sourceApp.getPath() + \"" + I18nRes.findValue("_bpm.platform", "应用") + "ID\", \"RSA-KEY\".getBytes())));\n");
		// 发送HTTP请求
		code.append("Map<String, Object> httpData = UtilJson.getMapByUrl(  \n \"http://IP:8088/portal/r/jd?cmd=API_CALL_ASLP&sourceAppId=" + I18nRes.findValue("_bpm.platform", "应用")
				+ "ID \n & aslp=aslp?params="
				+ I18nRes.findValue("_bpm.platform", "参数列表") + " \n &authentication=\"+authentication);\n");

		code.append("}");
		return code.toString();
	}

	/**
	 * Java sample of a synchronous ASLP call through the SDK; the generated call returns a
	 * ResponseObject.
	 */
	@SuppressWarnings("unchecked")
	public String ASLPJava(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		String aslp = aslpProfile.getAslp();
		String desc = aslpProfile.getDesc();
		String params = getParams(aslp);

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute() {\n");
		code.append("// " + I18nRes.findValue("_bpm.platform", "调用") + "App \n");
		code.append("  String sourceAppId = \"" + I18nRes.findValue("_bpm.platform", "调用方应用") + "ID\";\n");
		code.append("// aslp" + I18nRes.findValue("_bpm.platform", "服务地址") + " \n");
		code.append("String aslp = \"" + aslp + "\";\n");

		code.append("// " + I18nRes.findValue("_bpm.platform", "参数定义列表") + "  \n");
		code.append("Map params = new HashMap<String, Object>();\n");
		JSONObject json = JSONObject.parseObject(params);
		// Each key becomes both the map key and the name of a variable the sample's user is
		// expected to declare.
		for (Iterator<String> iter = json.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			String metaDesc = getParamDesc(metaInfoArray, key);
			code.append("//" + metaDesc + " \n");
			code.append("params.put(\"" + key + "\", " + key + ");\n");
		}
		code.append("AppAPI appAPI =  SDK.getAppAPI(); \n");
		code.append("//" + desc + " \n");
		code.append("ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);\n");
		code.append("}");
		return code.toString();
	}

	/**
	 * Returns "desc,<localized required label>", for example "Order no.,必填" after localization. An
	 * empty string means no entry is named key.
	 */
	public String getParamDesc(JSONArray metaInfoArray, String key) {
		String desc = "";
		boolean required = false;
		for (int i = 0; i < metaInfoArray.size(); i++) {
			JSONObject json = metaInfoArray.getJSONObject(i);
			// The first entry whose name matches wins; the loop stops there.
			if (json.get("name").equals(key)) {
				required = json.getBoolean("required");
				if (required) {
					desc = json.getString("desc") + "," + I18nRes.findValue("_bpm.platform", "必填");
				} else {
					desc = json.getString("desc") + "," + I18nRes.findValue("_bpm.platform", "非必填");
				}
				break;
			}
		}
		return desc;
	}

	/**
	 * java 异步调用ASLP的示例代码
	 * @param appId
	 * @param aslpProfile
	 * @param metaInfoArray
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String ASLPJavaAsyn(String appId, ASLPPluginProfile aslpProfile, JSONArray metaInfoArray) {

		String aslp = aslpProfile.getAslp();
		String desc = aslpProfile.getDesc();
		String params = getParams(aslp);

		StringBuffer code = new StringBuffer();
		// 输出程序入口
		code.append("public boolean execute() {\n");
		code.append("// " + I18nRes.findValue("_bpm.platform", "模拟调用方") + "\n");
		code.append("  String sourceAppId = \"" + I18nRes.findValue("_bpm.platform", "调用方应用") + "ID\";\n");
		code.append("// " + I18nRes.findValue("_bpm.platform", "服务地址") + "\n");
		code.append("String aslp = \"" + aslp + "\";\n");

		// 定义参数
		code.append("// " + I18nRes.findValue("_bpm.platform", "参数定义列表") + "  \n");
		code.append("Map params = new HashMap<String, Object>();\n");
		JSONObject json = JSONObject.parseObject(params);
		for (Iterator<String> iter = json.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			String metaDesc = getParamDesc(metaInfoArray, key);
			code.append("//" + metaDesc + " \n");
			code.append("params.put(\"" + key + "\", " + key + ");\n");
		}
		//发起ASLP调用
		code.append("AppAPI appAPI =  SDK.getAppAPI(); \n");
		code.append("//" + desc + " \n");
		code.append("appAPI.asynCallASLP(appAPI.getAppContext(sourceAppId), aslp, params);\n");

		code.append("}");
		return code.toString();
	}

	/**
	 * Matches the exact runtime class name, so subclasses of profileClazz are excluded. Input
	 * order is kept, and the result is empty when nothing matches.
	 */
	private List<AWSPluginProfile> getPluginList(List<AWSPluginProfile> pluginProfile, String profileClazz) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		for (AWSPluginProfile awsPluginProfile : pluginProfile) {
			if (profileClazz.equals(awsPluginProfile.getClass().getName())) {
				list.add(awsPluginProfile);
			}
		}
		return list;
	}

	/**
	 * Builds one tree node for each non-system property in group pName, all under parent pId. The
	 * selected id is the node whose display name equals nodeName.
	 */
	public String getPartParamesJSON(String appId, String pName, String pId, String nodeName) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Resolves to "../commons/img/geometry_16.png", relative to the page that loads the tree.
		String nodeIcon = twoLevelRootPath + "geometry_16" + ext;
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		Map<String, AppContextProperty> propertys = app.getProperty();
		List<AppContextProperty> appContextPropertyList = new ArrayList<AppContextProperty>();
		JSONArray tree = new JSONArray();
		String id = "";
		for (AppContextProperty appContextProperty : propertys.values()) {
			// Properties in other groups are left out; group names must match exactly.
			if (appContextProperty.getGroup().equals(pName)) {
				appContextPropertyList.add(appContextProperty);
			}
		}

		for (AppContextProperty appContextProperty : appContextPropertyList) {
			if (appContextProperty.isSystem()) {
				continue;
			}
			// Node ids are regenerated on every call, so callers must use the returned id, not one
			// from an earlier response.
			String uuid = UUIDGener.getObjectId();
			JSONObject jsonPro = new JSONObject();
			JSONObject node = new JSONObject();

			jsonPro.put("action", appContextProperty.getAction());
			jsonPro.put("group", appContextProperty.getGroup());
			jsonPro.put("name", appContextProperty.getName());
			jsonPro.put("title", appContextProperty.getTitle());
			jsonPro.put("type", appContextProperty.getType());
			jsonPro.put("value", appContextProperty.getValue());
			jsonPro.put("issystem", appContextProperty.isSystem());
			jsonPro.put("htmlValue", getHtmlEditor(appContextProperty, appId));
			jsonPro.put("htmlDesc", getHtmlDesc(appContextProperty, appId));

			String nodeId = "node_" + uuid;
			node.put("id", nodeId);
			String name = appContextProperty.getTitle() + (appContextProperty.isSystem() ? "(" + I18nRes.findValue("_bpm.platform", "系统参数") + ")" : "");
			node.put("name", name);
			node.put("pid", pId);
			node.put("pName", pName);
			node.put("pro", jsonPro);
			node.put("isHasSystem", appContextProperty.isSystem());
			node.put("group", pName);
			node.put("icon", nodeIcon);
			tree.add(node);
			// Later matches overwrite earlier ones. If no title matches, id stays empty.
			if (name.equals(nodeName)) {
				id = nodeId;
			}
		}
		JSONObject idJson = new JSONObject();
		idJson.put("id", id);
		JSONObject data = new JSONObject();
		data.put("id", id);
		data.put("data", tree);

		// The selected id is sent twice, inside data and as the message.
		ro.setData(data);
		ro.msg(id);
		return ro.toDataString();
	}
}
