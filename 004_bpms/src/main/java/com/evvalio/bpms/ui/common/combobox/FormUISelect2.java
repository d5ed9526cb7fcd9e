/*
 * Renders a form field as a select2 dropdown and builds its option list. The static
 * getSelect2Source reads a JSON config and, by its "dataType", returns options from inline sample
 * text, a dictionary, a JSON data source, or a SQL query. The SQL may contain "$FIELD" cascade
 * placeholders, which getCascadeSql expands into bound parameters. The instance methods emit the
 * HTML, the init script, the validation script and the config page, and all of them read the
 * parent's config through getSuperConfig. getSuperConfig caches that config in a field, so
 * whatever getConfigJson puts into it stays there for later calls on the same instance.
 */
package com.evvalio.bpms.ui.common.combobox;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.helper.UICascadeUtil;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormUISelect2 extends AbstractUIComponent {
	/**
	 * Filled lazily by getConfig from this class's getConfigJson, and null until that first call.
	 */
	private JSONObject config = null;
	/**
	 * Set once by getSuperConfig from the parent's getConfigJson; later calls return this same
	 * object.
	 */
	private JSONObject superConfig = null;

	public FormUISelect2(UIContext context) {

		super(context);
		// Clears fastjson circular-reference detection by OR-ing into the static default mask.
		// This changes serialization everywhere in the JVM, so repeated objects are written out in
		// full rather than as "$ref" paths.
		JSON.DEFAULT_GENERATE_FEATURE |= SerializerFeature.DisableCircularReferenceDetect.getMask();
		BOItemModel boItemModel = context.getBoItemModel();
	}

	/**
	 * 根据sql与参照方式将listcombox转换成select2的格式
	 */
	public static String getSelect2SourceString(UserContext me, BOItemModel boItemModel, String config, String bindValue) {
		JSONArray returnJson = getSelect2Source(me, boItemModel, config, bindValue);
		return returnJson.toString();
	}

	/**
	 * Branches on the config's "dataType", and a missing dataType throws NullPointerException at
	 * the first equals. The dict and SQL branches build objects with "text" and "id" keys; the
	 * sampleText and json branches return what their sources hold.
	 */
	public static JSONArray getSelect2Source(
			UserContext me, BOItemModel boItemModel, String config, String bindValue) {
		final JSONArray returnJson = new JSONArray();
		//获取字段所属表单
		final String boDefId = boItemModel.getBoModelId();
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		JSONObject configJson = UtilSerialize.parseObject(config);
		final String appId = boModel.getAppId();
		String type = configJson.getString("dataType");
		if (type.equals("sampleText")) {
			// Returns the config's "data" array as stored, with no translation.
			return configJson.getJSONArray("data");
		} else if (type.equals("dictKey")) {
			String dictKey = configJson.getString("dictKey");
			String processInstId = configJson.getString("processInstId");
			String taskInstId = configJson.getString("taskInstId");
			if (!UtilString.isEmpty(configJson.getString("dkFieldValue"))) {
				try {
					String dkFieldValue = configJson.getString("dkFieldValue");
					// Strips a case-insensitive getForm(...) or getGrid(...) wrapper, so
					// "$getForm(NAME)" becomes "$NAME".
					if (dkFieldValue.startsWith("$")) {
						dkFieldValue = dkFieldValue.replaceAll("(?i)getform\\((.*)\\)", "$1");
						dkFieldValue = dkFieldValue.replaceAll("(?i)getgrid\\((.*)\\)", "$1");
					}
					configJson.put("dkFieldValue", dkFieldValue);
					// A parse failure here is swallowed, so the dictionary is queried without the
					// bound form data.
					configJson.put("boData", JSONObject.parseObject(bindValue));
				} catch (Exception e) {
				}
			}
			JSONArray filterJA = UIDictUtil.getFilterJSONArray(configJson, me, processInstId, taskInstId);
			ResponseObject dictData = UIDictUtil.getDictData(me, dictKey, "", filterJA.toString(), boModel.getAppId());

			JSONObject data = UtilSerialize.parseObject(dictData.toString()).getJSONObject("data");
			// With no "data" object in the dictionary response, the result is an empty array.
			if (data == null) {
				return returnJson;
			}

			JSONArray items = (JSONArray) data.get("items");
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = (JSONObject) items.get(i);
				JSONObject m = new JSONObject();
				// Builds the label column from the upper-cased user language plus "NAME", so "en"
				// reads "ENNAME"; the label is then translated for the app.
				String label = item.getString(me.getLanguage().toUpperCase() + "NAME");
				label = I18nRes.findValue(appId, label);
				m.put("text", label);
				m.put("id", item.getString("ITEMNO"));
				returnJson.add(m);
			}

			return returnJson;
		} else if (type.equals("json")) {
			return UIJsonDataSourceUtil.getSelect2DataSource(me, JSONObject.parseObject(config));
		} else {
			JSONObject uiConfig = UtilSerialize.parseObject(config);
			if (boItemModel != null) {
				if (config.equals("")) {
					return returnJson;
				} else {
					// A "data" string starting with "[" is a literal option array and is returned
					// without querying.
					if (uiConfig.getString("data").startsWith("[")) {
						return uiConfig.getJSONArray("data");
					}

					JSONObject sqlJson = uiConfig.getJSONObject("data");

					JSONObject mapping = uiConfig.getJSONObject("mapping");
					String dataSourceType = uiConfig.getString("dataType");
					String id = sqlJson.getString("id"); // 数据源的名称
					// 解析数据sql的base64进行解码
					String sql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("sql"));
					Map<String, Object> ms = new HashMap<String, Object>();
					ms.put("formDefItemId", uiConfig.getString("currentFormDefId"));
					// Expands at-script in the SQL using the process and task ids from the config,
					// with currentFormDefId passed in ms.
					sql = SDK.getRuleAPI().executeAtScript(sql, me, configJson.getString("processInstId"), configJson.getString("taskInstId"), ms);

					final String display = uiConfig.getString("display");
					final String source = mapping.getString("source");
					List<Object> params = new ArrayList<Object>();
					// Replaces cascade placeholders with markers and appends their values to
					// params, in order, for binding.
					sql = getCascadeSql(sql, bindValue, params);

					Connection conn = null;
					String ccId = "";
					try {
						// For localJDBC, conn stays null and ccId is "local"; any other type opens
						// the named connection. close in finally gets the same ccId and conn.
						if (dataSourceType.equals("localJDBC")) {
							ccId = "local";
						} else {
							ccId = id;
							conn = UIDBSourceUtil.open(ccId, me);
						}
						DBSql.query(conn, sql, new ResultSetHandler() {
							public void handle(ResultSet rset) throws SQLException {
								String displayValue = "";
								// An empty display column falls back to the source column, so
								// label and id come from the same column.
								if ("".equals(display)) {
									displayValue = source;
								} else {
									displayValue = display;
								}
								while (rset.next()) {
									JSONObject m = new JSONObject();

									//显示值
									String label = rset.getString(displayValue);
									label = I18nRes.findValue(appId, label); // 适配国际化
									//绑定值
									String v = rset.getString(source);
									// Skips rows with an empty bound value. If the label is empty,
									// the text repeats the id.
									if (!UtilString.isEmpty(v)) {
										m.put("text", UtilString.isEmpty(label) ? v : label);// 若显示值为空则显示值与绑定值相同
										m.put("id", v);
										returnJson.add(m);
									}
								}
							}
						}, params.toArray());
					} catch (Exception e) {
						// Any query failure ends in fireException, which always throws.
						fireException(boItemModel, e);
					} finally {
						UIDBSourceUtil.close(ccId, conn);
					}
				}
			}
		}
		return returnJson;
	}

	/**
	 * 处理sql中的级联参数，级联值作为参数加入params
	 */
	public static String getCascadeSql(String sql, String cascadeValue, List<Object> params) {
		//sql中不包含$符号无需判断
		if (!sql.contains("$")) {
			// SQL without "$" is returned as is, and params stays untouched.
			return sql;
		}
		//sql中包含$符号时执行判断
		if (!cascadeValue.equals("")) {
			JSONObject obj = UtilSerialize.parseObject(cascadeValue);
			List<String> values = new ArrayList<String>();
			String unionSql = sql;
			String tempSql = sql;
			String orderSql = "";
			// Collapses whitespace so "ORDER   BY" is found as "ORDER BY". The ORDER BY tail is
			// split off and applied once, after the union branches are built.
			tempSql = tempSql.replaceAll("\\s+", " ");
			if (tempSql.replaceAll(" ", "").toUpperCase().contains("ORDERBY")) {
				orderSql = tempSql.substring(tempSql.toUpperCase().indexOf("ORDER BY"));
				tempSql = tempSql.substring(0, tempSql.toUpperCase().indexOf("ORDER BY"));
				unionSql = tempSql;
			}
			Set<String> keys = obj.keySet();
			for (String key : keys) {
				// Only keys of the cascade JSON that appear as "$KEY" in the current SQL, in any
				// case, are expanded.
				if (tempSql.toUpperCase().contains("$" + key.toUpperCase())) {
					String value = obj.getString(key);
					JSONArray array;
					if (value.equals("")) {
						// An empty string value gives no elements, so this key's placeholder stays
						// in the SQL.
						array = new JSONArray();
					} else {
						array = obj.getJSONArray(key);
					}
					int size = array.size();
					for (int i = 0; i < array.size(); i++) {
						String v = array.getString(i);
						//其值作为参数绑定，此处放入其标记
						v = UICascadeUtil.markValue(v, values);
						//判断级联值是否唯一
						if (size == 1) {
							// Escapes parentheses in the key so it matches literally. With one
							// value, the placeholder is replaced by its marker and no union is
							// made.
							unionSql = tempSql.replaceAll("(?i)\\$" + key.replaceAll("([\\(\\)])", "\\\\$1"), v);
							break;
						} else {
							//判断是否第一次进行union拼接
							if (i == 0) {
								// For several values, each copy of the SQL gets one marker, joined
								// by "union". For example, AREA=["a","b"] turns "...where x=$AREA"
								// into "...where x=m1 union ...where x=m2".
								unionSql = tempSql.replaceAll("(?i)\\$" + key.replaceAll("([\\(\\)])", "\\\\$1"), v);
							} else {
								unionSql += " union " + tempSql.replaceAll("(?i)\\$" + key.replaceAll("([\\(\\)])", "\\\\$1"), v);
							}
						}
					}
					// Feeding the union back in means the next key expands every branch, so two
					// keys with two values each yield four branches.
					tempSql = unionSql;
				}
			}
			// 合成完成后解决合成后的排序问题
			if ("".equals(orderSql)) {
				sql = unionSql;
			} else {
				// 为FROM (unionSql) A orderSql提供条件
				if (unionSql.indexOf("*") < 0) {
					String selectFields = "";
					String REGEX = "SELECT (.*?) FROM";
					String upSql = sql.toUpperCase();
					Pattern p = Pattern.compile(REGEX);
					Matcher matcher = p.matcher(upSql);
					// Keeps the last "SELECT ... FROM" match in the upper-cased SQL. The next line
					// maps it back to the original case by index.
					while (matcher.find()) {
						selectFields = matcher.group(1);
					}

					selectFields = sql.substring(upSql.indexOf(selectFields), upSql.indexOf(selectFields) + selectFields.length());
					selectFields = selectFields.trim();

					String newSelectFields = selectFields;
					// Splitting on word boundaries gives tokens such as "ORDER", " ", "BY",
					// "SORTNO". With select "ID, NAME", only ",SORTNO" is appended.
					String[] arr = orderSql.split("\\b");
					for (String s : arr) {
						String upS = s.toUpperCase();
						if (upS.equals(" ") || upS.equals("ORDER") || upS.equals("BY") || upS.equals("ASC") || upS.equals("DESC") || selectFields.indexOf(s) >= 0) {
							continue;
						}
						// 补全
						newSelectFields += "," + s;
					}

					// Replaces the select list in every union branch, because replace changes all
					// occurrences.
					unionSql = unionSql.replace(selectFields, newSelectFields);
				}


				// The union is wrapped as derived table A so one ORDER BY applies to the combined
				// rows.
				sql = "SELECT * FROM (" + unionSql + ") A " + orderSql;
			}
			// Swaps the markers for placeholders and adds the recorded values to params in
			// matching order.
			sql = UICascadeUtil.bindValues(sql, values, params);
		}
		return sql;
	}

	/**
	 * Prints the stack trace, then always throws, with the BO model name and the field name in the
	 * message.
	 */
	private static void fireException(BOItemModel boItemModel, Exception e) {
		e.printStackTrace();
		String id = boItemModel.getBoModelId();
		BOModel model = BOCache.getInstance().getModel(id);
		throw new AWSDataAccessException("列表查询出错[boModel=" + model.getName() + "][field=" + boItemModel.getName() + "]");
	}

	/**
	 * Computed once through this class's getConfigJson, which in turn fills and changes the super
	 * config cache.
	 */
	public JSONObject getConfig(UIContext context) {
		if (this.config == null) {
			this.config = getConfigJson(context.getBoItemModel(), context);
		}
		return this.config;
	}

	public JSONObject getSuperConfig(UIContext context) {
		if (this.superConfig == null) {
			this.superConfig = super.getConfigJson(context.getBoItemModel(), context);
		}

		return this.superConfig;
	}

	@Override
	public String getConfigWebPage(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		UserContext uc = context.getUserContext();

		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		macroLibraries.put("dataSource", UIDBSourceUtil.getTextUISettingDBSource("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("jsonDataSource", UIJsonDataSourceUtil.getDataSourceSelect("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("select2"));
		macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
		macroLibraries.put("boItemId", boItemModel.getBoModelId());
		macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(boModel.getAppId()));
		macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(uc, "", boModel.getAppId()));
		macroLibraries.put("appId", boModel.getAppId());
		return getCommonConfigWebPage(context, macroLibraries);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		boolean isMobile = context.getUserContext().isMobileClient();
		StringBuilder initScript = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		JSONObject configJson = getSuperConfig(context);

		// Emits one JS init call with the field name, the JSON-encoded config and the BO name.
		initScript.append("UIInit.initUIComponentSelect2(\"" + boItemModel.getName() + "\",");
		initScript.append(Html.encodeForJSON(configJson.toString())).append(",\"" + boModel.getName() + "\");\n\n");

		return initScript.toString();
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject superConfigJson = getSuperConfig(context);

		StringBuilder html = new StringBuilder();
		boolean isMobile = isMobile(context.getUserContext());

		// A null config returns a translated message instead of the select.
		if (superConfigJson == null) {
			return I18nRes.findValue("_bpm.platform", "列表没有给出的参考值不正确或尚未配置请在数据模型中配置此字段");
		} else {
			// Fails with a message when a SQL cascade field has no value in the BO data.
			if (!isOkCascade(context, superConfigJson)) {
				return I18nRes.findValue("_bpm.platform", "列表") + boItemModel.getName() + I18nRes.findValue("_bpm.platform", "级联配置错误请检查SQL语句");
			}
		}
		String value = context.getValue();

		html.append("<select type='select2' id='").append(boItemModel.getName());
		//设置字段名称
		html.append("' name='").append(boItemModel.getName()).append("' value='").append(Html.escape(value)).append("' ");

		html.append("title='").append(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context.getUserContext())).append("' ");
		html.append(boItemModel.getComponentExtendCode());
		html.append(">");
		String v = UtilString.isEmpty(value) ? "" : value;
		// The only option preselects the stored value, escaped, so it shows before select2 loads
		// the real options.
		html.append("<option selected='selected' value='").append(Html.escape(value)).append("'>").append(Html.escape(value)).append("</option>");
		html.append("</select>");
		return html.toString();
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = getSuperConfig(context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		// The config is inlined raw as a JS object literal. cellvalue and record must exist where
		// the script runs.
		return "UIValidate.validateUISelect2('" + boName + "','" + boItemModel.getName() + "','" + getI18NValue(context, boItemModel.getTitle()) + "'," + configJson.toString() + ", cellvalue, record)\n";
	}

	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext ui) {
		JSONObject configJson = getSuperConfig(ui);
		List jsonArray = new ArrayList();

		String dataType = configJson.getString("dataType");

		// Only sampleText and SQL sources are enriched; dict and json configs are returned as
		// cached.
		if (!dataType.equals("dictKey") && !dataType.equals("json")) {
			if ("sampleText".equals(dataType)) {
				String appId = "";
				// Takes the app id from the process definition when a process instance exists,
				// else from the form model, else leaves it empty.
				if (ui.getProcessInstance() != null) {
					String processDefId = ui.getProcessInstance().getProcessDefId();
					ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
					appId = pd.getAppId();
				} else if (ui.getFormModel() != null) {
					appId = ui.getFormModel().getAppId();
				}
				// String data has the form "value:label|value:label". Each label is translated,
				// and an entry without ":" uses itself as both value and label, so "1:Yes|2" gives
				// "1:<Yes>|2:<2>".
				if ((configJson.get("data") instanceof String)) {
					String data = configJson.getString("data");
					String[] datas = data.split("\\|");
					String i18nData = "";

					for (int i = 0; i < datas.length; i++) {
						if (datas[i].indexOf(":") > 0) {
							i18nData = i18nData + datas[i].substring(0, datas[i].indexOf(":"));
							i18nData = i18nData + ":";
							i18nData = i18nData + I18nRes.findValue(appId, datas[i].substring(datas[i].indexOf(":") + 1));
						} else {
							i18nData = i18nData + datas[i];
							i18nData = i18nData + ":";
							i18nData = i18nData + I18nRes.findValue(appId, datas[i]);
						}
						i18nData = i18nData + "|";
					}
					// Drops the trailing "|" added after the last entry.
					i18nData = i18nData.substring(0, i18nData.length() - 1);

					String nomalValue = i18nData;
					List<String> v = new UtilString(nomalValue).split("\\|");
					// Passes an empty app id, so sampleDataFormate does not translate the already
					// translated labels again.
					jsonArray = UtilSerialize.parseArray(sampleDataFormate(v, ""));
					JSONArray newDataArry = new JSONArray();
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject obj = (JSONObject) JSONObject.toJSON(jsonArray.get(i));
						JSONObject item = new JSONObject();
						String value = obj.getString("id");
						String newVal = FormEngineHelper.getInstance().getBoItemDisplayValue(
								ui.getUserContext(),
								ui.getFormModel().getAppId(),
								ui.getBoItemModel(),
								value
						);
						item.put("text", newVal);
						item.put("id", value);
						newDataArry.add(
								item
						);
					}
					// Replaces the string "data" with the parsed array of text and id objects, in
					// the cached config.
					configJson.put("data", jsonArray);
				}
			} else {
				JSONObject data = configJson.getJSONObject("data");
				String sql = data.getString("sql");
				// Maps each "$FIELD" placeholder to "FIELD" and stores the map under "cascade"
				// only when at least one is found.
				List<String> fields = UICascadeUtil.matchCascadeFields(sql);
				HashMap<String, Object> cascadeFields = new HashMap<String, Object>();
				for (int i = 0; i < fields.size(); i++) {
					String fieldName = (fields.get(i)).replace("$", "");
					String oldFielName = fields.get(i);
					cascadeFields.put(oldFielName, fieldName);
				}
				if (cascadeFields.size() > 0) {
					configJson.put("cascade", cascadeFields);
				}
			}
		}
		return configJson;
	}

	/**
	 * 对示例静态数据进行格式化
	 */
	private String sampleDataFormate(List<String> v, String appId) {
		// Walks the entries in order, producing one text and id object for each, including empty
		// entries.
		Map<String, String> map = new HashMap<String, String>();
		JSONArray jsonArray = new JSONArray();

		for (int i = 0; i < v.size(); i++) {
			JSONObject jsonData = new JSONObject();
			String data = v.get(i);
			data = data.trim();
			String dataOfValue = "";
			String dataOfDisplay = "";

			if (data.length() > 0) {
				if (data.indexOf(":") == -1) {
					dataOfValue = dataOfDisplay = data;
				} else {
					UtilString datas = new UtilString(data);
					List<String> vs = datas.split(":");
					// Two parts give value and display. One part gives both. More parts leave both
					// empty.
					if (vs.size() == 2) {
						dataOfValue = vs.get(0).toString();
						dataOfDisplay = vs.get(1).toString();
					} else if (vs.size() == 1) {
						dataOfDisplay = dataOfValue = vs.get(0).toString();
					}
				}
			}

			// Translates the display only when an app id is given.
			if (!UtilString.isEmpty(appId)) {
				dataOfDisplay = I18nRes.findValue(appId, dataOfDisplay);
			}
			jsonData.put("text", dataOfDisplay);
			jsonData.put("id", dataOfValue);
			jsonArray.add(jsonData);
			map.put(dataOfValue, dataOfDisplay);
		}
		return UtilSerialize.toJSONString(jsonArray);
	}

	/**
	 * Like the cascade map in getConfigJson, but both keys and values are upper-cased so they
	 * match upper-cased BO data keys.
	 */
	private HashMap<String, Object> getCascadeFields(List<String> fields) {
		HashMap<String, Object> cascadeFields = new HashMap<String, Object>();
		for (int i = 0; i < fields.size(); i++) {
			String fieldName = (fields.get(i)).replace("$", "").toUpperCase();
			String oldFielName = fields.get(i).toUpperCase();
			cascadeFields.put(oldFielName, fieldName);
		}
		return cascadeFields;
	}

	private boolean isOkCascade(UIContext context, JSONObject configJson) {
		String dataType = configJson.getString("dataType");
		// Only checks the localJDBC and ccJDBC types; the others always pass.
		if ((dataType.equals("localJDBC")) || (dataType.equals("ccJDBC"))) {
			JSONObject data = configJson.getJSONObject("data");
			BO boData = context.getFormEngineContext().getBoData();
			// Without SQL data or BO data there is nothing to check, so the cascade is treated as
			// valid.
			if ((data == null) || (boData == null)) {
				return true;
			}
			String sql = data.getString("sql");
			List<String> fields = UICascadeUtil.matchCascadeFields(sql);
			HashMap<String, Object> cascadeFields = getCascadeFields(fields);
			for (String key : cascadeFields.keySet()) {
				Object fieldValueStr = boData.get(cascadeFields.get(key).toString().toUpperCase());
				// Any cascade field missing from the BO data, where get returns null, makes the
				// configuration invalid.
				if (fieldValueStr == null) {
					return false;
				}
			}
		}
		return true;
	}
}
