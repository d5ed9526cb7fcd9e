/*
 * Turns a configured HTTP connection into option lists for UI controls, and builds the HTML
 * pickers used to choose that connection. getJSONDataByConfig binds the connection named by
 * jsonDataSource. It appends URLParams to the query string after evaluating @-expressions against
 * the process, task and user context, then sends the request. On status 200 it extracts the items
 * through a DataUIBuilderInterface bean, or else through the jsonRoot path, and copies any
 * getParams values beside them. getDataSource and getSelect2DataSource reshape those items into
 * label/value or text/id pairs. getDataSourceOption and getDataSourceSelect list the "http"
 * connection models of an app and its dependencies as option markup.
 */
package com.evvalio.bpms.ui.helper;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.at.ExpressionContextImpl;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.event.DataUIBuilderInterface;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;

public class UIJsonDataSourceUtil {

	/**
	 * 获取JsonData数据源信息
	 * @param config UI JsonData配置信息
	 */
	@Deprecated
	public static JSONArray getDataSource(JSONObject config) {
		// Passes a null user context, so any @-expressions in URLParams are evaluated with no user
		// set.
		return getDataSource(null, config);
	}
	
	/**
	 * 获取JsonData数据源信息
	 * @param config UI JsonData配置信息
	 */
	@Deprecated
	public static JSONArray getSelect2DataSource(JSONObject config) {
		return getSelect2DataSource(null, config);
	}
	
	/**
	 * 获取JsonData数据源信息
	 * @param config UI JsonData配置信息
	 */
	public static JSONArray getDataSource(UserContext uc, JSONObject config) {
		JSONArray dataSource = new JSONArray();

		// jsonKey names the item field used as the label (default "key") and jsonValue the field
		// used as the value (default "value"). For example, config {"jsonKey":"name"} with item
		// {"name":"A","value":"1"} gives {"label":"A","value":"1"}.
		String jsonKey = config.getString("jsonKey");
		if(UtilString.isEmpty(jsonKey))
			jsonKey = "key";
		String jsonValue = config.getString("jsonValue");
		if(UtilString.isEmpty(jsonValue))
			jsonValue = "value";
		// jsonTip has no default; when it is unset or names an absent field, no "title" is added.
		String jsonTip = config.getString("jsonTip");

		// No process or task instance is passed, but one can still be loaded from processInstId or
		// taskInstId in the config when URLParams contain "@".
		JSONObject datas = getJSONDataByConfig(uc, config, null, null);
		Object itemsObj = datas.get("items");
		// Skips the loop when items is absent or is not an array, so the result is then an empty
		// list.
		if (itemsObj != null && (itemsObj instanceof JSONArray)) {
			JSONArray arr = datas.getJSONArray("items");

			for (int i = 0; i < arr.size(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				JSONObject dataObj = new JSONObject();

				String label = obj.getString(jsonKey);
				String value = obj.getString(jsonValue);
				String tip = obj.getString(jsonTip);

				// Items lacking either a label or a value are dropped rather than given defaults.
				if (!UtilString.isEmpty(label) && !UtilString.isEmpty(value)) {
					dataObj.put("label", label);
					dataObj.put("value", value);

					if (UtilString.isNotEmpty(tip)) {
						dataObj.put("title", tip);
					}

					dataSource.add(dataObj);
				}
			}
		}

		return dataSource;
	}
	
	/**
	 * 获取JsonData数据源信息
	 * @param config UI JsonData配置信息
	 */
	public static JSONArray getSelect2DataSource(UserContext uc, JSONObject config) {
		JSONArray dataSource = new JSONArray();

		// Same field defaults as getDataSource; only the output keys differ.
		String jsonKey = config.getString("jsonKey");
		if(UtilString.isEmpty(jsonKey))
			jsonKey = "key";
		String jsonValue = config.getString("jsonValue");
		if(UtilString.isEmpty(jsonValue))
			jsonValue = "value";
		String jsonTip = config.getString("jsonTip");

		JSONObject datas = getJSONDataByConfig(uc, config, null, null);
		Object itemsObj = datas.get("items");
		if (itemsObj != null && (itemsObj instanceof JSONArray)) {
			JSONArray arr = (JSONArray) itemsObj;
			for (int i = 0; i < arr.size(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				JSONObject dataObj = new JSONObject();

				String label = obj.getString(jsonKey);
				String value = obj.getString(jsonValue);
				String tip = obj.getString(jsonTip);

				if (!UtilString.isEmpty(label) && !UtilString.isEmpty(value)) {
					// Uses text/id keys instead of label/value, with the same drop rule for items
					// that lack either field.
					dataObj.put("text", label);
					dataObj.put("id", value);

					if (UtilString.isNotEmpty(tip)) {
						dataObj.put("title", tip);
					}

					dataSource.add(dataObj);
				}
			}
		}
		return dataSource;
	}
	
	/**
	 * 获取JsonData数据源信息
	 * @param processInstance 流程名柄
	 * @param taskInstance 任务实例
	 * @param config UI JsonData配置信息
	 */
	public static JSONObject getJSONDataByConfig(UserContext uc, JSONObject config, ProcessInstance processInstance, TaskInstance taskInstance) {
		// Whatever happens below, the returned object always carries an "items" array.
		JSONObject allInfo = new JSONObject();
		JSONArray datas = new JSONArray();

		// A blank jsonDataSource skips the request entirely and returns {"items":[]}.
		String jsonDataSource = config.getString("jsonDataSource");
		if (!UtilString.isEmpty(jsonDataSource)) {
			try {
				// The bound method already holds the connection's URL and any configured query
				// string, which the params below extend.
				Adapter.HTTP http = Adapter.HTTP.binding(jsonDataSource);
				HttpMethod method = http.getMethod();
				if(config.containsKey("URLParams")) {
					JSONObject paramsObj = config.getJSONObject("URLParams");
					//分析变量
					ExpressionContextImpl ec = new ExpressionContextImpl();
					ec.getExtParam().put("config", config);
		            // The context is only resolved when "@" appears anywhere in the serialized
		            // params. Explicit arguments take precedence over processInstId and taskInstId
		            // from the config.
		            if (paramsObj != null && paramsObj.toJSONString().indexOf("@") > -1) {
		                if(processInstance==null){
		                	if(config.containsKey("processInstId")){
		                		ProcessInstance proInst= ProcessAPIManager.getInstance().getInstance(config.getString("processInstId"));
			                	if(proInst!=null){
			                		ec.setProcessInstance(proInst);
				                    ec.setProcessDefinition(ProcessDefCache.getInstance().getModel(proInst.getProcessDefId()));
			                	}
		                	}		                	
		                }else{
		                	ec.setProcessInstance(processInstance);
		                    ec.setProcessDefinition(ProcessDefCache.getInstance().getModel(processInstance.getProcessDefId()));
		                }
		                if(taskInstance==null){
		                	if(config.containsKey("taskInstId")){
		                		TaskInstance task = TaskAPIManager.getInstance().getInstance(config.getString("taskInstId"));
		                        if (task != null) {
		                            ec.setTaskInstance(task);
		                        }  
		                	}	                	
		                }else{
		                	ec.setTaskInstance(taskInstance);
		                } 
		            }
		            ec.setUserContext(uc);
		            try{
		            	if(paramsObj!=null){
		            		// Starts from the existing query string so configured parameters are
		            		// kept. Keys and values are both evaluated, but only values are
		            		// URL-encoded: existing "a=1" plus {"b":"@x"}, where @x yields "p q",
		            		// becomes "a=1&b=p+q".
		            		StringBuilder paramstr=new StringBuilder(method.getQueryString()==null?"":method.getQueryString());
		            		for (Map.Entry<String, Object> keySet : paramsObj.entrySet()) {
			            		if(paramstr.length()>0) paramstr.append("&");
			            		paramstr.append(SDK.getRuleAPI().executeAtScript(keySet.getKey(), ec))
			            				.append("=")
			            				.append(URLEncoder.encode(SDK.getRuleAPI().executeAtScript(String.valueOf(keySet.getValue()), ec),"UTF-8"));
			            	}
			            	method.setQueryString(paramstr.toString());
		            	}
		            	
		            }catch(Exception e){
		            	e.printStackTrace();
		            }
				}				
				System.out.println("请求："+method.getURI());
				// Any other status, or a blank body, leaves items empty.
				if (200 == http.executeMethod(method)) {
					String allInfoData = method.getResponseBodyAsString().trim();
					if (UtilString.isNotEmpty(allInfoData)) {
						// The builder class comes from dataUIBuilderClass, or from the app's
						// global property when that is blank (see getFilterClass). A builder
						// receives the raw body, and a null result from it is replaced by an empty
						// array.
						DataUIBuilderInterface dui = getFilterClass(config.getString("dataUIBuilderClass"), config.getString("appId"));
						if (dui != null) {
							//扩展参数
							Map<String,Object> extendsParams = new HashMap<String,Object>();
							datas = dui.buildDatas(uc, config, allInfoData, extendsParams);
							if(datas == null)
								datas = new JSONArray();
						} else {
							// Without a builder, jsonRoot selects the array: body
							// {"data":{"rows":[...]}} with jsonRoot "data/rows" yields the rows
							// array.
							String dataStr = getPathData(allInfoData, config.getString("jsonRoot"));
							datas = JSONArray.parseArray(dataStr);
						}						
						
						//设置额外的参数
						JSONObject paramsObj = config.getJSONObject("getParams");
						if(paramsObj != null) {
							for (Map.Entry<String, Object> keySet : paramsObj.entrySet()) {
								allInfo.put(keySet.getKey(), getPathData(allInfoData, (String)keySet.getValue()));
							}
						}						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				//出现任何错误都返回已取得的items
				allInfo.put("items", datas);
				return allInfo;
			}
		}
		
		allInfo.put("items", datas);
		return allInfo;
	}
	
	/**
	 * 获取JsonData数据源信息
	 * @param config
	 */
	public static JSONObject getJSONDataByConfig(UserContext uc, JSONObject config) {
		return getJSONDataByConfig(uc, config, null, null);
	}
	
	/**
	 * 获取指定层级的数据信息
	 * @param dataStr
	 * @param pathStr
	 */
	public static String getPathData(String dataStr, String pathStr) {
	    // Slashes and spaces both separate segments, and trim drops leading or trailing ones, so
	    // "/data/rows" becomes ["data","rows"]. A null or blank path returns the input unchanged.
	    String path = pathStr == null ? "" : pathStr.replaceAll("/", " ").trim();
	    String[] pathes = path.split(" ");
	    
	    String str = dataStr;
	    if (!UtilString.isEmpty(path) && pathes.length > 0) {
	    	for (int i = 0; i < pathes.length; i++) {
	    		if(str == null)
	    			return null;
	    		
	    		// Each step parses the current string as a JSON object and reads the segment as a
	    		// string, so paths can only walk objects. A missing key yields null, which is
	    		// returned at the next step or at the end.
	    		str = JSONObject.parseObject(str).getString(pathes[i]);
	    	}
	    }
	    
	    return str;
	}
	
	/**
	 * 获取数据构建类示例
	 * @param className
	 */
	public static DataUIBuilderInterface getFilterClass (String className, String appId) {
		DataUIBuilderInterface instance = null;
		// A blank className falls back to the app property globalDataUIBuilderClass in
		// "appId:className" form, which also switches the app; "app.x:com.Foo" loads com.Foo from
		// app.x. Without a colon, className stays blank and null is returned.
		if (UtilString.isEmpty(className)) {
			String globalAddressFilterClass = SDK.getAppAPI().getProperty(appId, "globalDataUIBuilderClass");
			if (globalAddressFilterClass.contains(":")) {
				String[] parts = globalAddressFilterClass.split(":");
				appId = parts[0];
				className = parts[1];
			}
			if (UtilString.isEmpty(className)) {
				return null;
			}
		}
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		try {
			// Resolves the bean through the DATA_UI_BUILDER_EVENT value handler in the app's
			// context. Load failures and wrong types are logged and yield null, so the caller
			// falls back to jsonRoot.
			Object o = ValueHandler.create("DATA_UI_BUILDER_EVENT").getBeans(className, appContext);
			if (o != null) {
				instance = (DataUIBuilderInterface) o;
			}
		} catch (AWSClassLoaderException ie) {
			AppsLogger.err(appContext, "构建组件时出错", "检查错误日志", ie);
		} catch (ClassCastException cce) {
			AppsLogger.err(appContext, "构建组件时出错", "检查错误日志", cce);
		}
		return instance;
	}
	
	/**
	 * 获取数据源配置选项
	 * @param value
	 * @param appId
	 * @param uid
	 * @param valuePre
	 */
	public static String getDataSourceOption(String value, String appId, String uid, String valuePre) {
		StringBuilder sb = new StringBuilder();
		StringBuilder httpOption = new StringBuilder();
		// Without the CC service quota, nothing is listed and the result is an empty string.
		if (Quota.isCCService()) {
			AppContext app = SDK.getAppAPI().getAppContext(appId);
			// Walks the app and its dependencies in the returned order, listing each one's "http"
			// connections that are visible to uid.
			List<AppContext> apps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(app);
			for (AppContext appContext : apps) {
				List<CCModel> ccModels = CCCache.getInstance().getList(appContext.getId(), "http", uid);
				for (CCModel ccmodel : ccModels) {
					// The option value is valuePre plus the model id, but the selected test
					// compares the bare id with value.
					httpOption.append("<option type='http' value='" + valuePre + ccmodel.getId() + "' " + (ccmodel.getId().equals(value) ? " selected=true" : "") + ">"
							+ CCUtil.getName(ccmodel) + "</option>");
				}
			}
		}
		// All options share one optgroup; with no options, the method returns an empty string
		// rather than an empty group.
		if (httpOption.length() > 0) {
			sb.append("<optgroup label=\"" + I18nRes.findValue("_bpm.platform", "CCHTTP数据源") + "\">");
			sb.append(httpOption);
			sb.append("</optgroup>");
		}
		return sb.toString();
	}

	/**
	 * 获取数据源下拉选择框
	 * @param selected
	 * @param appId
	 * @param uid
	 */
	public static String getDataSourceSelect(String selected, String appId, String uid) {
		StringBuilder sb = new StringBuilder();
		// has records whether any option was emitted and chooses between the normal list and the
		// placeholder below.
		boolean has=false;
		
		if (Quota.isCCService()) {
			AppContext app = SDK.getAppAPI().getAppContext(appId);
			List<AppContext> apps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(app);
			
			for (AppContext appContext : apps) {
				
				List<CCModel> ccModels = CCCache.getInstance().getList(appContext.getId(), "http", uid);
				// Emits one optgroup per app that has at least one connection, labelled with the
				// app name.
				if(ccModels.size()>0){
					sb.append("<optgroup label='").append(appContext.getName()).append("'>");
				}
				for (CCModel model : ccModels) {
					sb.append("<option " + "value='" + model.getId() + "'" + (model.getId().equals(selected) ? " selected=selected" : "") + ">" + CCUtil.getName(model) + "</option>");
					has=true;
				}
			}
		}
		
		StringBuilder sbSelect=new StringBuilder();
		if(!has){
			// With no connections, this style greys the placeholder text.
			sbSelect.append("<style>.awsui-select-text { color: #999 !important; }</style>");
		}
		// The select's name and id match the jsonDataSource config key read by
		// getJSONDataByConfig.
		sbSelect.append("<select   name='jsonDataSource' id='jsonDataSource'");
		sbSelect.append(" value='" + Html.escape(selected) + "' >");
		if(has){
			sbSelect.append("<option value=''>").append(I18nRes.findValue("_bpm.platform", "请选择一个服务")).append("</option>");
			sbSelect.append(sb.toString());
		}else{	
			// The placeholder is disabled, hidden and preselected, so it shows as a hint but
			// cannot be picked.
			sbSelect.append("<option value='' disabled selected hidden>").append(I18nRes.findValue("_bpm.platform", "没有CCHTTP服务请到连接服务维护")).append("</option>");
		}
		sbSelect.append("</select>");
		
		return sbSelect.toString();
	}
}
