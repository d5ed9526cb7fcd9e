/*
 * Renders a tree-dictionary form field and turns its stored keys into readable labels for the
 * form, the data grid and the editable grid. getConfigJson builds the runtime configuration that
 * the UI, init-script, validate-script and grid methods start from. For dictKey sources it adds
 * process, task and app ids; for other sources it runs the SQL's @ expressions and keeps a Base64
 * copy of the unprocessed SQL. When a displayField is configured, getTreeSourceValue maps each key
 * to a label from a local JDBC query, an HTTP JSON data source or a dictionary. replaceKeys then
 * swaps every whole-word key in the stored value for its label.
 */
package com.evvalio.bpms.ui.dict.treedictionary;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FormUIComponentTreeDictionaryImpl extends AbstractUIComponent {

	public FormUIComponentTreeDictionaryImpl(UIContext context) {
		super(context);
	}
	/**
	 * Creates an instance with a null context; getEditGridDisplayValue uses one only to call
	 * getTreeSourceValue, which reads no component context.
	 */
	public FormUIComponentTreeDictionaryImpl() {
		super(null);
	}

	/**
	 * 获取组件的配置页面html内容
	 */
	@Override
	public String getConfigWebPage(UIContext context) {
		// Builds the template macros for the settings page; the BO model's app id scopes the SQL
		// source, dictionary key, JSON source and filter lists, so BOCache must return a model for
		// the item's BO model id.
		BOItemModel boItemModel = context.getBoItemModel();
		UserContext me = context.getUserContext();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("dataSource", UIDBSourceUtil.getTreeDictSettingDBSource("",boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("treeDict"));
		macroLibraries.put("dictKey",UIDictUtil.getDictKeyHtml(boModel.getAppId()));
		macroLibraries.put("jsonDataSource",UIJsonDataSourceUtil.getDataSourceSelect("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(me, "", boModel.getAppId()));
		macroLibraries.put("boItemName",boItemModel.getName());
		macroLibraries.put("appId",boModel.getAppId());
		return getCommonConfigWebPage(context, macroLibraries);
	}

	/**
	 * 执行初始化脚本，用以支持对于组件的交互。如显示同步按钮，值变化事件、页面加载事件触发，为下拉框填充options等。
	 * 页面初始化时，动态或异步执行
	 */
	@Override
	public String getInitScript(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		JSONObject configJson = getConfigJson(boItemModel, uiContext); // 字典配置ＪＳＯＮ信息
		// The whole runtime config, including the processed SQL, is JSON-encoded and handed to the
		// client initializer under the field name.
		initScript.append("UIInit.initUIComponentTreeDictionary(\"" + boItemModel.getName() + "\","
				+ Html.encodeForJSON(configJson.toString()) + ");\n\n");
		return initScript.toString();
	}

	/**
	 * 返回组件UI内容，将显示在表单页面上
	 */
	@Override
	public String getUI(UIContext context, boolean readonly) {
		boolean isMobile = isMobile(context.getUserContext());
		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		String type="text";
		// Read-only rendering is delegated entirely, so none of the markup below is produced.
		if (readonly) {
			html.append(getReadonlyUI(context));
		
		} else {
			JSONObject config = getConfigJson(boItemModel, context);

			String value = context.getValue();
			String displayValue = value;
			// Labels are resolved only when there is a stored value and a non-empty displayField;
			// otherwise the visible text shows the raw keys.
			if (config.containsKey("displayField")) {
                String displayField = config.getString("displayField");
				if(!UtilString.isEmpty(value)&&!UtilString.isEmpty(displayField)) {
					 Map<String, String> dataSource=getTreeSourceValue(context.getValue(),context.getUserContext(),config,boItemModel.getName());
					displayValue = replaceKeys(displayValue, dataSource);
					
				}
			}

			String innerClass = getInnerHtml(config, boItemModel, "txt dict", "mui-input-right", isMobile,readonly);

			// On desktop the visible text input stays hidden and the removable items in the
			// dicttree div show the selection; on mobile the input itself is shown inside an icon
			// wrapper.
			String inputStyle = "display:none;";
			if (isMobile) {
				html.append("<div class='mui-icon-div'>");
				inputStyle = "";
			}
			String title = Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context));

			html.append("<div style='width:inherit;' id='").append(boItemModel.getName()).append("dicttree'").append(" title='").append(title).append("'").append(" ");
			if(!isMobile) {
				html.append("class='awsui-container'");
			}
			html.append(">");
			if(UtilString.isNotEmpty(context.getValue())&&!isMobile) {
				String spe=config.getString("separator");
				// An empty separator becomes "(?!)", which never matches, so split yields the
				// whole string as one item. Example: separator ",", value "01,02", display
				// "Sales,HR" gives items 01/Sales and 02/HR; a missing display part falls back to
				// the raw key.
				String speRegex = UtilString.isEmpty(spe) ? "(?!)" : Pattern.quote(spe);
				String[] displayvals=displayValue.split(speRegex);

				String[] values=context.getValue().split(speRegex);
				int size=values.length;
				for(int i=0;i<size;i++) {
					String val= values[i];
					String dval=i < displayvals.length ? displayvals[i] : val;
					String valAttr = Html.encodeForHTMLAttribute(val);
					html.append("<div class='awsui-item' val='").append(valAttr).append("'><div class='awsui-item-t'>").append(Html.escape(dval)).append("</div><div val='").append(valAttr).append("' class='awsui-item-del awsui-iconfont'>&#59134;</div></div>");
					
				}
					 
			}
           html.append("</div>");
    
			// The hidden input carries the stored keys under the field's own name and id.
			html.append("<input ").append(innerClass).append(" componentid ='"+boItemModel.getComponentId()+"' type='hidden' name='");
			html.append(boItemModel.getName()).append("' title='").append(title).append("'");
			html.append(" id ='" + boItemModel.getName() + "'");
			html.append(" value='").append(
					UtilString.isNotEmpty(Html.encodeForHTMLAttribute(context.getValue()))
							? Html.encodeForHTMLAttribute(context.getValue()) : "")
					.append("'/>");
			// The visible input is named and identified with a "VAL" suffix and holds the display
			// labels, so it does not collide with the hidden value field.
			html.append("<input style='" + inputStyle +"");
			if(!isMobile) {
			    html.append("dispaly:none");

			}
			// The component extend code is stripped from the shared attribute string so it only
			// applies to the hidden input.
			html.append("' ").append(innerClass.replace(boItemModel.getComponentExtendCode(),"")).append(" readOnly='readyOnly'  type='"+type+"' name='");
			html.append(boItemModel.getName()+"VAL").append("' title='").append(title).append("'");

			html.append(" id ='" + boItemModel.getName()+"VAL" + "'");
			html.append(" value='").append(UtilString.isNotEmpty(Html.encodeForHTMLAttribute(displayValue))? Html.encodeForHTMLAttribute(displayValue) : "")
					.append("'");
			if (isMobile) {
				html.append(" readonly  onfocus='this.blur()'  />");
				html.append("<span class='mui-icon-span'><span class='mui-icon mui-input-right'></span></span></div>");
			} else {
				html.append("/>");


			}
			// Empty popup container whose iframe starts with an empty src.
			html.append(
					"<div id='popbox_tree_" + boItemModel.getName() + "' class='awsui-popbox' style='display:none;border: 1px solid #C0C2C4;' >");
			html.append("<iframe name='popbox_tree_" + boItemModel.getName() + "_frm' id='popbox_tree_"
					+ boItemModel.getName() + "_frm'  frameborder='0' style='width:100%;height:100%' src=''></iframe></div>");
			StringBuilder isNotNull = new StringBuilder();
			// For a non-nullable item the entire markup is wrapped in a required span and returned
			// early.
			if (!boItemModel.isNullable()) {
				isNotNull.append("<span class='required'>").append(html.toString()).append("</span>");
				return isNotNull.toString();
			}
		}
		
		return html.toString();
	}
	/**
	 * Builds one alternation of quoted keys bounded by \b and replaces each match with its mapped
	 * label; Matcher.quoteReplacement keeps $ and \ in labels literal. Entries with a null key or
	 * value are skipped, and with none left the text comes back unchanged. Alternatives are tried
	 * in map iteration order. Example: {"01":"Sales","02":"HR"} turns "01,02" into "Sales,HR";
	 * keys absent from the map stay as they are.
	 */
	public static String replaceKeys(String text, Map<String, String> dataSource) {
		List<String> keys = new ArrayList<>();
		for (Map.Entry<String, String> e : dataSource.entrySet()) {
			if (e.getKey() != null && e.getValue() != null) {
				keys.add(Pattern.quote(e.getKey()));
			}
		}
		if (keys.isEmpty()) {
			return text;
		}
		Matcher m = Pattern.compile("\\b(?:" + String.join("|", keys) + ")\\b").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(dataSource.get(m.group())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 获取树字典值
	 */
	public Map<String,String> getTreeSourceValue(String value,UserContext me,JSONObject config,String boItemName){
		// Returns key-to-label pairs; the map stays empty when displayField is missing or empty,
		// or when dataType is none of localJDBC, http or dictKey.
		Map<String, String> dataSpurce = new HashMap<>();
		
		String dataType = config.getString("dataType");
		if (config.containsKey("displayField")) {
            String displayField = config.getString("displayField");
			if(!UtilString.isEmpty(displayField)) {
			String newValue="";
			// getFields and fillBackFields are parallel pipe-separated lists; this item's position
			// in fillBackFields picks its source column from getFields, defaulting to index 0 when
			// absent. Example: fillBackFields "DEPTID|DEPTNAME", getFields "ID|NAME", item
			// DEPTNAME gives NAME.
			String[] getFields=config.getString("getFields").split("\\|");
			
			String[] fillBackFields=config.getString("fillBackFields").split("\\|");
			int fieldsIndex=0;
			for(int i=0;i<fillBackFields.length;i++) {
				
				if(boItemName.equals(fillBackFields[i])) {
					
					fieldsIndex=i;
					break;
				}
			}
			String sourceField=getFields[fieldsIndex];
			// The stored value is split on "|", then ",", then space, so every token becomes one
			// lookup key.
			String[] firstArr=value.split("\\|");
			Connection conn = null;
			if ("localJDBC".equals(dataType)) {
				// 查询值以参数绑定，避免拼接进SQL
				List<Object> params = new ArrayList<>();
				// Each token adds one placeholder and one bound parameter; "a,b c" gives "?,?,?"
				// with params a, b, c.
				for(int i=0;i<firstArr.length;i++) {
					 String[] secArr=firstArr[i].split(",");
					 for(int j=0;j<secArr.length;j++) {
						 String[] thirdArr=secArr[j].split(" ");
						 for (String str:thirdArr) {
							 newValue+="?,";
							 params.add(str);
								
							}
					 }
				} 
				if(newValue.length()>0) {
					newValue=newValue.substring(0, newValue.length()-1);

				}
				JSONObject data = config.getJSONObject("data");
				// The SQL is upper-cased and everything from its first WHERE is replaced by an IN
				// filter on the source column, so the configured SQL must contain WHERE; otherwise
				// indexOf returns -1 and substring throws.
				String sql =  data.getString("sql").toUpperCase();
				sql=sql.substring(0, sql.indexOf("WHERE"))+"WHERE "+sourceField+ " IN("+newValue+")";
				
				// Exceptions from opening or querying are caught with no handling, leaving the map
				// with the rows read so far; the finally block closes the connection either way.
				try {
					conn = UIDBSourceUtil.open("local", me);
					DBSql.query(conn,sql,new ResultSetHandler() {
						
						@Override
						public void handle(ResultSet rset) throws SQLException {
							
							while (rset.next()) {
							
								String label=rset.getString(displayField);
								String val 	=rset.getString(sourceField);
								
								// Rows with a repeated key overwrite earlier labels.
								dataSpurce.put(val, label);
		
	
							}
							
						}
					}, params.toArray());
				} catch (Exception e) {
				} finally {
					UIDBSourceUtil.close("local", conn);

				}
				

			} else if ("http".equals(dataType)) {
				// Tokens are joined with commas and sent as one parameter value rather than bound
				// individually.
				for(int i=0;i<firstArr.length;i++) {
					 String[] secArr=firstArr[i].split(",");
					 for(int j=0;j<secArr.length;j++) {
						 String[] thirdArr=secArr[j].split(" ");
						 for (String str:thirdArr) {
							 newValue+=str+",";
								
							}
					 }
				} 
				if(newValue.length()>0) {
					newValue=newValue.substring(0, newValue.length()-1);

				}
				JSONObject newConfig = new JSONObject();

				JSONObject newUrlParams = config.getJSONObject("URLParams")==null? new JSONObject():config.getJSONObject("URLParams");

				// 增加动态传参
				JSONObject relation = config.getJSONObject("relationParams");

				if (relation != null) {

					// When relation parameters are configured, the joined keys are sent under the
					// configured parentKey.
					newUrlParams.put(relation.getString("parentKey"), newValue);

				}

				JSONObject data = config.getJSONObject("data");
				if (data != null) {

					newConfig.put("processInstId", data.getString("processInstId"));

					newConfig.put("taskInstId", data.getString("taskInstId"));

				}

				newConfig.put("URLParams", newUrlParams);

				// Reads "data" without a null check, so an http config must contain it.
				newConfig.put("jsonDataSource", config.getJSONObject("data").getString("id"));

				newConfig.put("jsonRoot", config.getString("jsonRoot"));

				newConfig.put("dataUIBuilderClass", config.getString("dataUIBuilderClass"));


				JSONObject infos = UIJsonDataSourceUtil.getJSONDataByConfig(me, newConfig);

				Object itemsObj = infos.get("items");

				// Items are paired with keys by position, not by value: item m labels key m, the
				// loop stops when items run out, and a missing label falls back to the key.
				// Example: keys a, b, c with two items map only a and b.
				if (itemsObj != null && itemsObj instanceof JSONArray) {

					JSONArray items = (JSONArray) itemsObj;
					String[] newValueArr=newValue.split(",");
					if (items != null && items.size() > 0) {
						for(int m=0;m<newValueArr.length;m++) {
							if(items.size()==m) {
								break;
								
							}

							String disVal=items.getJSONObject(m).getString(displayField);

							dataSpurce.put(newValueArr[m], disVal==null?newValueArr[m]:disVal);

						}
						 

					}

				}

			} else if ("dictKey".equals(dataType)) {
				for(int i=0;i<firstArr.length;i++) {
					 String[] secArr=firstArr[i].split(",");
					 for(int j=0;j<secArr.length;j++) {
						 String[] thirdArr=secArr[j].split(" ");
						 for (String str:thirdArr) {
							 newValue+=str+",";
								
							}
					 }
				} 
				if(newValue.length()>0) {
					newValue=newValue.substring(0, newValue.length()-1);

				}
				
				String[] newValueArr=newValue.split(",");
				String processInstId = config.getString("processInstId");
				String taskInstId = config.getString("taskInstId");
				String appId = config.getString("appId");
				// 若存在过滤操作者，需要先设置其产生的过滤条件
				UIDictUtil.setConfigJsonTreeDictData(me, config, appId, "", processInstId, taskInstId);
				for(int m=0;m<newValueArr.length;m++) {
					
					// Each key is looked up separately in the user's language; a null result is
					// stored as the label.
					String disVal=UIDictUtil.getDictValueByKV(appId, config.get("dictKey").toString(),
							newValueArr[m], me.getLanguage());
					dataSpurce.put(newValueArr[m], disVal);
				}

			}

			}

		} 
		
				
	return dataSpurce;
	}
	
	/**
	 * 返回组件的校验脚本
	 */
	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		// boName stays empty when the BO model is not cached, and the config is embedded as a raw
		// JSON literal.
		return "UIValidate.validateUITreeDictionary('" + boName + "','" + boItemModel.getName() + "','"
				+ getI18NValue(context,boItemModel.getTitle()) + "'," + configJson.toString() + ",cellvalue, record)\n";
	}

	@Override
	// 获取组件配置
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
		// 数据建模中组件对应的配置信息
		String json = boItemModel.getComponentSetting();
		// 组件原始配制
		JSONObject originalJson = UtilSerialize.parseObject(json);
		// The parent's config is the one enriched and returned; the raw setting parsed above
		// serves only as the source of the unprocessed SQL.
		JSONObject configJson = super.getConfigJson(boItemModel, context);

		String dataType = configJson.getString("dataType");

		if ("dictKey".equals(dataType)) {
			configJson.put("processInstId",
					context.getProcessInstance() != null ? context.getProcessInstance().getId() : "");
			configJson.put("taskInstId",
					context.getTaskInstance() != null ? context.getTaskInstance().getId() : "");
			
			String boModelId = context.getBoItemModel().getBoModelId();
			if (StringUtils.isEmpty(boModelId)) {
				// A missing model id or app id is stored as a single space.
				configJson.put("appId", " ");
			} else {
				BOModel boModel=BOCache.getInstance().get(context.getBoItemModel().getBoModelId());
				String appId=boModel.getAppId();
				if (StringUtils.isEmpty(appId)) {
					configJson.put("appId", " ");
				} else {
					configJson.put("appId", appId);
				}
			}
			

		} else {

			// Non-dictKey sources must have a "data" object, since it is used without a null
			// check.
			JSONObject data = configJson.getJSONObject("data");
			String sql = data.getString("sql");
			JSONObject originalData = originalJson.getJSONObject("data");

			String originalSql = sql;
			if (originalData != null){

				originalSql = originalData.getString("sql");

			}
			// The unprocessed SQL is captured and encoded before @ expressions are executed, so
			// the client keeps both forms.
			data.put("originalSql", UIDBSourceUtil.encodeSqlToBase64(originalSql));

			data.put("processInstId", context.getProcessInstance() != null ? context.getProcessInstance().getId() : "");

			data.put("taskInstId",context.getTaskInstance() != null ? context.getTaskInstance().getId() : "");

				// @ expressions are resolved against the current form context, and the result
				// replaces the configured SQL.
				sql = SDK.getRuleAPI().executeAtScript(sql, context);
				data.put("sql", sql);
				configJson.put("data", data);
		}

		return configJson;
	}

	/**
	 * 在实体单据编辑视图链表视图中产生html文件来显示值
	 */
	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String value = context.getValue();
		String displayValue = value;
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject config = getConfigJson(boItemModel, context);
		if (!UtilString.isEmpty(value)) {
			if (config.containsKey("displayField")) {
	            String displayField = config.getString("displayField");
				if(!UtilString.isEmpty(displayField)) {
			
					 Map<String, String> dataSource=getTreeSourceValue(context.getValue(),context.getUserContext(),config,boItemModel.getName());
					 displayValue = replaceKeys(displayValue, dataSource);
					 
					}
					
			}
			
		}

		// The cell markup sits between the caller's event start and end fragments.
		columnHtml.append(eventStart);

			if (displayValue != null) {
				// Escaping happens before newline and __eol__ markers become <br>, so the inserted
				// tags are not escaped.
				displayValue = Html.escape(displayValue);
			}
			displayValue = new UtilString(displayValue).replace("__eol__", "<br>");
			displayValue = new UtilString(displayValue).replace("\n", "<br>");
		columnHtml.append(displayValue);

		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}
	/**
	 * 在实体单据编辑视图编写视图中产生html文件来显示值
	 */
	
	@Override
	public String getEditGridDisplayValue(FormEngineContext formEngineContext) {
		// Works from the raw component setting instead of getConfigJson, so SQL @ expressions are
		// not executed and no process or task ids are added.
		String value = getContext().getValue();
		String name = getContext().getBoItemModel().getName();
		if (UtilString.isNotEmpty(value)) {
			String componentSetting = getContext().getBoItemModel().getComponentSetting();
			JSONObject config = UtilSerialize.parseObject(componentSetting);
			if(config.containsKey("displayField")&&UtilString.isNotEmpty(config.getString("displayField"))) {
				
				FormUIComponentTreeDictionaryImpl treedict = new FormUIComponentTreeDictionaryImpl();
				String displayValue = value;
				// When the setting has no appId, it is taken from the form engine's BO model so
				// dictionary lookups have an app.
				if(UtilString.isEmpty(config.getString("appId"))) {
					config.put("appId", formEngineContext.getBoModel().getAppId());
				}
				 Map<String, String> dataSource=treedict.getTreeSourceValue(value,formEngineContext.getUserContext(),config,name);
				 
				 displayValue = replaceKeys(displayValue, dataSource);
				
				 displayValue = Html.escape(displayValue);
				 displayValue = new UtilString(displayValue).replace("__eol__", "<br>");
					displayValue = new UtilString(displayValue).replace("\n", "<br>");
					return displayValue;
			}
			
		}
		// With no value or no display field, the stored value is returned HTML-escaped.
		return value == null ? null : Html.escape(value);
	}
	
}
