/*
 * Renders a form drop-down field and turns its stored values into display labels. The option data
 * comes from one of four kinds of source, chosen by the config key "dataType": a static text list
 * ("sampleText"), a dictionary ("dictKey"), a JSON data source ("json"), or a SQL query on the
 * local or a configured connection. SQL may hold cascade placeholders written as $FIELD or
 * $getform(FIELD). These are filled from the current business record or from the main form's data,
 * bound as parameters, and several values for one placeholder expand into a union of queries. The
 * static methods do the lookups. The instance methods build the edit HTML, the init script, the
 * read-only view, the grid cell and the validation script, and they share a config cached in two
 * lazily filled fields.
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
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.DispatcherRequest;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormUIComponentComboBoxImpl extends AbstractUIComponent
{
	/** select2 显示(需要显示title的)默认后缀名 */
	public static final String SELECT_TITLE_SHOW_SUFFIX = "_select2_title_show";
	/**
	 * Filled on the first getConfig call and never refreshed. getConfigJson returns the cached
	 * superConfig object after changing it, so once both fields are set they point to the same
	 * JSONObject.
	 */
	private JSONObject config = null;
	/**
	 * Base-class config, cached on the first getSuperConfig call. getConfigJson, getInitScript and
	 * others add keys such as "cascade", "readonly" and "data" directly to this object.
	 * getEditGridDisplayValue reads the field directly, so that method needs it to be filled
	 * first.
	 */
	private JSONObject superConfig = null;

	public FormUIComponentComboBoxImpl(UIContext context)
	{
		super(context);
		// Sets a process-wide fastjson default on every construction. With circular-reference
		// detection off, an object that appears twice is written out in full each time instead of
		// as a "$ref" path, which the client-side scripts receive as plain JSON.
		JSON.DEFAULT_GENERATE_FEATURE |= SerializerFeature.DisableCircularReferenceDetect.getMask();//禁用JSON的循环引用检测
		context.getBoItemModel();
	}
	/**
	 * 获取级联SQL配置中的参数值，并将其替换到SQL中
	 * 
	 * @param sql
	 * @param data
	 * @param boItemList
	 * @param params
	 * @param values
	 *            级联参数值，SQL中放入其标记
	 * @return 处理后的级联SQL
	 */
	private static String getCascadeSql(String sql, BO data, List<BOItemModel> boItemList, Map<String, Object> params, List<String> values)
	{
		// fields are the $ placeholders that UICascadeUtil finds in the SQL. Each one ends up in
		// cascadeValue as field name mapped to a JSON array of values, and the whole object is
		// then handed to the string overload, which does the substitution.
		List<String> fields = UICascadeUtil.matchCascadeFields(sql);
		JSONObject cascadeValue = new JSONObject();
		if (fields.size() > 0)
		{
			for (int i = 0; i < fields.size(); i++)
			{
				String key = fields.get(i);
				// Every '$' is stripped, so "$DEPT" becomes "DEPT" and "$getform(DEPT)" becomes
				// "getform(DEPT)". The string overload later looks for exactly this key with a '$'
				// in front of it.
				String field = key.replace("$", "");
				// $GETFORM placeholders take their value from the main form rather than the
				// current record. When params is null, no entry is added, and that placeholder
				// stays in the SQL as written.
				if (String.valueOf(key).toUpperCase().indexOf("$GETFORM(") > -1)
				{
					//业务表单
					if (params != null)
					{
						String mainBoDataStr = (String) params.get("mainFormData");
						String fieldValueStr = null;
						if (UtilString.isNotEmpty(mainBoDataStr))
						{
							JSONObject mainBoData = JSONObject.parseObject(mainBoDataStr);
							// The name inside the parentheses is upper-cased before the lookup.
							// For example, "$getform(dept)" reads key "DEPT" from the mainFormData
							// JSON. If mainFormData is empty, fieldValueStr stays null and an
							// empty array is stored.
							fieldValueStr = mainBoData.getString(key.toUpperCase().replaceAll("\\$GETFORM\\((.*)\\)", "$1"));
						}
						JSONArray fieldVals = new JSONArray();
						if (fieldValueStr != null)
						{
							UtilString fieldValue = new UtilString(fieldValueStr);
							// Main-form values are always split on commas: "10,20" gives
							// ["10","20"], each of which becomes its own union branch later.
							List<String> list = fieldValue.split(",");
							for (String v : list)
								fieldVals.add(v);
						}
						cascadeValue.put(field, fieldVals);

					}
				}
				else
				{
					//普通表单
					Object fieldValueStr = data.get(field);
					// A field the record does not hold is skipped entirely, so its placeholder is
					// left in the SQL unreplaced.
					if (fieldValueStr == null)
					{
						continue;
					}
					JSONArray fieldVals = new JSONArray();
					// The separator comes from the settings of the model item whose name equals
					// the upper-cased field. If no item matches, fieldVals stays empty, and an
					// empty array leaves the placeholder unreplaced.
					for (BOItemModel tempBoItem : boItemList)
					{
						if (tempBoItem.getName().equals(field.toUpperCase()))
						{
							String separator = ",";
							try
							{
								// If parsing the settings throws, separator keeps ",". If the
								// settings parse but have no "separator" key, getString gives null
								// and that null is what gets passed to split below.
								JSONObject uiConfig = UtilSerialize.parseObject(tempBoItem.getComponentSetting());
								separator = uiConfig.getString("separator");
							}
							catch (Exception e)
							{
							}
							try
							{
								// If splitting throws for any reason, the catch below keeps the
								// whole raw value as a single entry.
								List<String> list = new UtilString(fieldValueStr.toString()).split(separator);
								for (int n = 0; n < list.size(); n++)
								{
									fieldVals.add(list.get(n));
								}
							}
							catch (Exception e)
							{
								fieldVals.add(fieldValueStr.toString());
							}
						}
					}
					cascadeValue.put(field, fieldVals);
				}
			}
		}
		// values collects the bind markers in order. Callers pass the same list to
		// UICascadeUtil.bindValues, which turns the markers into JDBC parameters.
		sql = getCascadeSql(sql, cascadeValue.toString(), values);
		return sql;
	}

	/**
	 * 将用户写的SQL中相关的级联参数进行处理
	 * 
	 * @param sql
	 * @param cascadeValue
	 * @param values
	 *            级联参数值，SQL中放入其标记
	 * @return 处理后的级联SQL
	 */
	public static String getCascadeSql(String sql, String cascadeValue, List<String> values)
	{
		// An empty cascade string returns the SQL unchanged. A null one fails here, so callers
		// must pass at least "".
		if (!cascadeValue.equals(""))
		{
			JSONObject obj = UtilSerialize.parseObject(cascadeValue);
			String unionSql = sql;
			String tempSql = sql;
			String orderSql = "";
			// 处理SQL中存在order by的情况
			tempSql = tempSql.replaceAll("\\s+", " "); // 排除查询语句中多个空格的情况
			if (tempSql.replaceAll(" ", "").toUpperCase().contains("ORDERBY"))
			{
				// The ORDER BY tail is split off so that the union branches built below do not
				// each carry one. It is appended once at the end. For example, "select a from t
				// where b=$X order by a" with X=[1,2] becomes "select a from t where b=m1 union
				// select a from t where b=m2 order by a", where m1 and m2 are the markers.
				orderSql = tempSql.substring(tempSql.toUpperCase().indexOf("ORDER BY"));
				tempSql = tempSql.substring(0, tempSql.toUpperCase().indexOf("ORDER BY"));
				unionSql = tempSql;
			}
			// Keys are applied one after another, each to the already expanded text. Two
			// placeholders with two values each therefore give four union branches: both branches
			// of the first key are copied once per value of the second.
			Set<String> keys = obj.keySet();
			for (String key : keys)
			{
				// 对应级联参数名
				if (tempSql.indexOf("$" + key) > -1)
				{
					// A plain string value is treated as one value. A value containing '[' is read
					// back as a JSON array, and "[]" yields an empty array, which leaves the
					// placeholder in place.
					String value = obj.getString(key);
					JSONArray array;
					// 如果该级联参数的值无值
					if (value.equals(""))
					{
						array = new JSONArray();
					}
					else
					{
						if (value.indexOf("[") > -1) // json数组格式
						{
							array = obj.getJSONArray(key);
						}
						else
						{
							array = new JSONArray();
							String objString = obj.getString(key);
							array.add(objString);
						}
					}
					int size = array.size();
					for (int i = 0; i < array.size(); i++)
					{
						// markValue adds v to values and returns a marker that stands in the SQL.
						// The real value is bound later as a parameter, in the order the markers
						// were added.
						String v = array.getString(i);
						// 其值作为参数绑定，此处放入其标记
						v = UICascadeUtil.markValue(v, values);
						// 只有一个级联参数值时无需进行拼装union选择项
						if (size == 1)
						{
							// With exactly one value there is no union: the placeholder is simply
							// replaced and the loop ends.
							unionSql = tempSql.replace("$" + key, v);
							break;
						}
						if (i == 0)
						{
							unionSql = tempSql.replace("$" + key, v);
						}
						else
						{
							unionSql = unionSql + " union " + tempSql.replace("$" + key, v);
						}
					}
					// tempSql now holds the expanded SQL, so the next key's replace and union work
					// on every branch produced so far.
					tempSql = unionSql;
				}
			}
			// Without an ORDER BY the expanded SQL is returned as it is; otherwise the saved ORDER
			// BY clause is put back after the last union branch.
			if ("".equals(orderSql))
			{
				sql = unionSql;
			}
			else
			{
				sql = unionSql + " " + orderSql;
			}
		}
		return sql;
	}

	/**
	 * Doubles each single quote so the value can sit inside a single-quoted SQL literal: O'Neil
	 * becomes O''Neil. A null input returns null.
	 */
	private static String toSafe(String value)
	{
		if (value == null)
			return null;

		if (value.indexOf('\'') > -1)
		{
			value = new UtilString(value).replace("'", "''");
		}
		return value;
	}

	/**
	 * 判断是否为级联SQL
	 * 
	 * @param cascadeSQL
	 * @return true：级联SQL；false：非级联SQL
	 */
	private static boolean isCascadeSQL(String cascadeSQL)
	{
		// Any '$' anywhere in the text counts, including one inside a string literal.
		return (cascadeSQL.indexOf("$") > -1);
	}

	/**
	 * Passes null params, so $getform placeholders get no values from the main form.
	 */
	public static Map<String, Object> getComboboxSourceByValue(BO boData, BOItemModel boItemModel,
			JSONObject configJson, String value)
	{
		return getComboboxSourceByValue(boData, boItemModel, configJson, value, null);
	}

	/**
	 * 获取当前字段的源数据(编辑界面)
	 * 
	 * @param boData
	 * @param boItemModel
	 * @param configJson
	 * @param value
	 * @param params
	 * @return
	 */
	public static Map<String, Object> getComboboxSourceByValue(BO boData, BOItemModel boItemModel,
			JSONObject configJson, String value, Map<String, Object> params)
	{
		// Returns a map from each stored value to its label, looked up only for the values in
		// value. When no user is bound to the current request, a context built for uid "admin" is
		// used instead.
		UserContext me = DispatcherRequest.getUserContext();
		if (me == null)
		{
			me = UserContext.fromUID("admin");
		}
		// dataType is required; without it the first equals check fails. When isAdvance is set, a
		// separator must be configured, because the split below uses it.
		String dataType = configJson.getString("dataType");
		boolean isAdvance = configJson.getBooleanValue("isAdvance");
		String separator = ",";
		if (isAdvance)
		{
			separator = configJson.getString("separator");
		}
		Map<String, Object> dataSourceMap = new HashMap<String, Object>();
		// An empty value returns an empty map before any data source is touched.
		if (UtilString.isEmpty(value))
		{
			return dataSourceMap;
		}
		// split takes a regular expression, so "|" is escaped. Any other configured separator is
		// used as a pattern exactly as given.
		String[] values = value.split("|".equals(separator) ? "\\|" : separator);
		// Every value first maps to itself, so a value that no source knows is shown raw instead
		// of disappearing.
		for (int i = 0; i < values.length; i++)
		{
			dataSourceMap.put(values[i], values[i]);
		}

		if (dataType.equals("sampleText"))
		{ // 简单文本方式
			JSONArray jsonArray = new JSONArray();
			// Static data is either a ready JSONArray of {value,label} objects or a string like
			// "1:Yes|0:No|Maybe". The string form gives 1→Yes, 0→No and Maybe→Maybe. Because the
			// test is indexOf(":") > 0, an item starting with ':' keeps the whole item as both
			// value and label.
			Object data = configJson.get("data");
			if (data instanceof JSONArray)
			{ // 静态数据直接获取
				jsonArray = configJson.getJSONArray("data");
			}
			else
			{
				String[] dataArray = configJson.getString("data").split("\\|");
				for (int i = 0; i < dataArray.length; i++)
				{
					String item = dataArray[i];
					boolean hasLabel = dataArray[i].indexOf(":") > 0;
					JSONObject json = new JSONObject();
					String val = hasLabel ? item.substring(0, item.indexOf(":")) : item;
					String lab = hasLabel ? item.substring(item.indexOf(":") + 1) : item;
					json.put("value", val);
					json.put("label", lab);
					jsonArray.add(json);
				}
			}
			JSONObject dataJson = new JSONObject();
			JSONObject option = new JSONObject();
			for (int i = 0; i < jsonArray.size(); i++)
			{
				option = (JSONObject) jsonArray.get(i);
				dataJson.put(option.getString("value"), option.getString("label"));
			}
			// A value whose label is empty or missing falls back to the raw value.
			for (int i = 0; i < values.length; i++)
			{
				if (!UtilString.isEmpty(dataJson.getString(values[i])))
				{
					dataSourceMap.put(values[i], dataJson.getString(values[i]));
				}
				else
				{
					dataSourceMap.put(values[i], values[i]);
				}
			}
			return dataSourceMap;
		}
		else if (dataType.equals("dictKey"))
		{
			// The app id of the field's BO model scopes both the dictionary lookup and the i18n
			// lookup of the labels.
			String boDefId = boItemModel.getBoModelId();
			BOModel boModel = BOCache.getInstance().getModel(boDefId);
			String appId = boModel.getAppId();
			String dictKey = configJson.getString("dictKey");
			JSONObject filter = new JSONObject();
			filter.put("filter", "ITEMNO");
			filter.put("filterCondition", "in");
			// Builds an IN list for the ITEMNO column with each value quoted through toSafe.
			// Values a and b give the filter value "('a','b')". With no values the string stays
			// empty and the length check leaves "()".
			value = "";
			for (int i = 0; i < values.length; i++)
			{
				value = value + "'" + toSafe(values[i]) + "',";
			}
			if (value.length() > 1)
			{
				value = value.substring(0, value.length() - 1);
			}
			filter.put("filterValue", "(" + value + ")");
			JSONArray filterArr = new JSONArray();
			filterArr.add(filter);
			// Setting isActive to false in the config lets inactive dictionary items through, via
			// an extra parameter on the user context. Right after the lookup the parameter is set
			// back to true, whatever it was before.
			if (configJson.containsKey("isActive") && !configJson.getBooleanValue("isActive"))
			{
				me.setExtParam("isActive", false);
			}
			ResponseObject dictData = UIDictUtil.getDictData(me, dictKey, "", filterArr.toString(), boModel.getAppId());
			me.setExtParam("isActive", true);
			JSONObject data = UtilSerialize.parseObject(dictData.toString()).getJSONObject("data");
			if (data == null)
			{
				return dataSourceMap;
			}
			JSONArray items = data.getJSONArray("items");
			for (int i = 0; i < items.size(); i++)
			{
				JSONObject item = (JSONObject) items.get(i);
				// The label column depends on the user's language: language "en" reads column
				// "ENNAME", which is then resolved through I18nRes for the app.
				String label = item.getString(me.getLanguage().toUpperCase() + "NAME");
				String val = item.getString("ITEMNO");
				label = I18nRes.findValue(appId, label);
				// Only items that were requested replace their identity entry. Other returned
				// items are ignored.
				if (dataSourceMap.get(val) != null)
				{
					dataSourceMap.put(val, label);
				}
			}
			return dataSourceMap;
		}
		else if (dataType.equals("json"))
		{ // json方式
			// The whole stored value, separators included, is passed under the parameter named by
			// "jsonValue". This is written into the caller's configJson, so the URLParams change
			// stays with that object.
			JSONObject newUrlParams = configJson.getJSONObject("URLParams") == null ? new JSONObject() : configJson.getJSONObject("URLParams");
			newUrlParams.put(configJson.getString("jsonValue"), value);
			configJson.put("URLParams", newUrlParams);
			JSONArray dataSource = UIJsonDataSourceUtil.getDataSource(me, configJson);
			for (int i = 0; i < dataSource.size(); i++)
			{
				JSONObject obj = dataSource.getJSONObject(i);
				String val = obj.getString("value");
				// Wrapping both sides in the separator keeps partial matches out: value "a,b" and
				// item "b" give ",a,b," containing ",b,", while item "a," would not match on its
				// own.
				if ((separator + value + separator).contains(separator + val + separator))
				{
					dataSourceMap.put(val, obj.getString("label"));
					//json方式是否需要显示title
					if (UtilString.isNotEmpty(obj.getString("title")))
					{
						// A title goes under value + SELECT_TITLE_SHOW_SUFFIX.
						// getEditGridDisplayValueAndTitle and getGridDisplayHtmlValue read it back
						// from there to add a title attribute.
						dataSourceMap.put(val + SELECT_TITLE_SHOW_SUFFIX, obj.getString("title"));
					}
				}
			}
		}
		else
		{ // SQL方式，从数据源读取值
			// SQL sources need "data" holding "id" and the Base64 "sql", and "mapping.source"
			// naming the stored column. sqlJson is read again for its id further down.
			JSONObject sqlJson = configJson.getJSONObject("data");
			String ccId = "";
			value = "";
			// 各值作为参数绑定，此处放入其标记
			List<String> sqlValues = new ArrayList<String>();
			// Each stored value becomes a bind marker. value is rebuilt as the comma list of
			// markers, for example "m1,m2", ready to go inside IN (...).
			for (int i = 0; i < values.length; i++)
			{
				value = value + UICascadeUtil.markValue(values[i], sqlValues) + ",";
			}
			if (value.length() > 1)
			{
				value = value.substring(0, value.length() - 1);
			}
			// A configured "valueTrans" query is used as written. Otherwise the list query is
			// decoded, run through the at-script engine with the user context, and narrowed to the
			// requested values.
			String sql = configJson.getString("valueTrans");
			if (UtilString.isEmpty(sql) && sqlJson != null)
			{
				sql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("sql"));
				sql = SDK.getRuleAPI().executeAtScript(sql, me);
				String source = configJson.getJSONObject("mapping").getString("source");
				String tempSql = sql;
				// The ORDER BY part is dropped, and the filter is inserted just after the first
				// WHERE so it is ANDed with the existing conditions. "select id,name from t where
				// x=1" with source id becomes "select id,name from t  WHERE id IN (m1,m2) AND
				// x=1". Without a WHERE, the filter is appended.
				if (sql.toUpperCase().indexOf("ORDER BY") > -1)
				{
					tempSql = tempSql.substring(0, tempSql.toUpperCase().indexOf("ORDER BY"));
				}
				if (tempSql.toUpperCase().indexOf("WHERE") > 0)
				{
					String beforeWhere = tempSql.substring(0, tempSql.toUpperCase().indexOf("WHERE"));
					String whereConditions = tempSql.substring(tempSql.toUpperCase().indexOf("WHERE") + 5, tempSql.length());
					tempSql = beforeWhere + " WHERE " + source + " IN (" + value + ") AND " + whereConditions;
				}
				else
				{
					tempSql = tempSql + " WHERE " + source + " IN (" + value + ")";
				}
				sql = tempSql;
			}
			String id = sqlJson.getString("id");
			String boDefId = boItemModel.getBoModelId();
			BOModel boModel = BOCache.getInstance().getModel(boDefId);
			String appId = boModel.getAppId();
			String source = configJson.getJSONObject("mapping").getString("source");
			// With no display column configured, the labels cannot be read, so the identity map is
			// returned.
			String display = configJson.getString("display");
			if (UtilString.isEmpty(display))
			{
				return dataSourceMap;
			}
			// Greedy pattern: everything from the first '$' through the last ']' is replaced by
			// the marker list. For example, "where id in ($[V])" becomes "where id in (m1,m2)".
			// Text without a ']' is left alone.
			sql = sql.replaceAll("\\$(.*)\\]", value);
			// 处理级联参数（含$GETFORM()）
			if (boData != null)
			{
				// Cascade placeholders are filled only when record data is given. Their markers
				// are appended to sqlValues after the markers for the list values.
				List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(BOCache.getInstance().getModel(boItemModel.getBoModelId()));
				sql = getCascadeSql(sql, boData, boItemList, params, sqlValues);
			}
			List<Object> sqlParams = new ArrayList<Object>();
			// Turns the markers into positional parameters in sqlParams, in the same order as they
			// were recorded.
			sql = UICascadeUtil.bindValues(sql, sqlValues, sqlParams);
			Connection conn = null;
			try
			{
				// "localJDBC" opens connection id "local"; any other SQL type opens the id from
				// the config's data.
				if (dataType.equals("localJDBC"))
				{
					ccId = "local";
				}
				else
				{
					ccId = id;
				}
				conn = UIDBSourceUtil.open(ccId, me);
				DBSql.query(conn, sql, new ResultSetHandler()
				{
					@Override
					public void handle(ResultSet rset) throws SQLException
					{
						// Only rows whose stored-column value was requested update that value's
						// label. Other rows are read and skipped.
						while (rset.next())
						{
							String value = rset.getString(source);
							if (dataSourceMap.containsKey(value))
							{
								String label = rset.getString(display);
								label = I18nRes.findValue(appId, label);
								dataSourceMap.put(value, label);
							}
						}
					}
				},sqlParams.toArray());
			}
			catch (Exception e)
			{
				// Any failure returns what has been built so far, at worst the identity labels.
				// The finally block still closes the connection.
				return dataSourceMap;
			}
			finally
			{
				// close 中自动检查conn是否为Null
				UIDBSourceUtil.close(ccId, conn);
			}
		}
		return dataSourceMap;
	}

	/**
	 * 获取当前字段的源数据(查询返回)
	 * 
	 * @param me
	 * @param boItemModel
	 * @param formData
	 *            表单数据
	 * @param config
	 *            列配置文件Json
	 * @param query
	 *            数据源类型
	 * @param cascadeValue
	 *            级联参数值
	 * @return
	 */
	public static String getComboboxSource(UserContext me, BOItemModel boItemModel, String formData, String config, String query,
			String cascadeValue)
	{
		// Returns a JSON array string of {label,value} options for the whole list, rather than
		// labels for chosen values. boItemModel is used right away to find the app id.
		JSONArray returnJson = new JSONArray();
		String boDefId = boItemModel.getBoModelId();
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		String appId = boModel.getAppId();
		if (query.equals("dictKey"))
		{
			// formData is added to the config as "boData" before UIDictUtil builds the filter
			// array from the config and the process and task ids.
			JSONObject configJson = UtilSerialize.parseObject(config);
			configJson.put("boData", formData);
			String dictKey = configJson.getString("dictKey");
			String processInstId = configJson.getString("processInstId");
			String taskInstId = configJson.getString("taskInstId");
			JSONArray filterJA = UIDictUtil.getFilterJSONArray(configJson, me, processInstId, taskInstId);
			ResponseObject dictData = UIDictUtil.getDictData(me, dictKey, "", filterJA.toString(), boModel.getAppId());
			JSONObject data = UtilSerialize.parseObject(dictData.toString()).getJSONObject("data");
			if (data == null)
			{
				return returnJson.toString();
			}
			JSONArray items = (JSONArray) data.get("items");
			for (int i = 0; i < items.size(); i++)
			{
				JSONObject item = (JSONObject) items.get(i);
				JSONObject m = new JSONObject();
				String label = item.getString(me.getLanguage().toUpperCase() + "NAME");
				label = I18nRes.findValue(appId, label);
				m.put("label", label);
				m.put("value", item.getString("ITEMNO"));
				returnJson.add(m);
			}
			return returnJson.toString();
		}
		else if (query.equals("json"))
		{ // json方式获取数据
			// JSON sources are delegated entirely; config is parsed fresh on each call.
			return UIJsonDataSourceUtil.getDataSource(me, JSONObject.parseObject(config)).toString();
		}
		else
		{
			JSONObject uiConfig = UtilSerialize.parseObject(config);
			if (boItemModel != null)
			{ // 配置为空时返回空
				// An empty config string returns "[]" without any query.
				if (config.equals(""))
				{
					return returnJson.toString();
				}
				JSONObject sqlJson = uiConfig.getJSONObject("data");
				JSONObject mapping = uiConfig.getJSONObject("mapping");
				String dataSourceType = uiConfig.getString("dataType");

				String id = sqlJson.getString("id");
				// 求sql
				String sql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("sql"));
				// 获取显示字段
				final String display = uiConfig.getString("display");
				// 获取存储字段
				final String source = mapping.getString("source");
				// values receives the bind markers, first from the cascade expansion and then from
				// the form-data tokens below, in SQL order.
				List<String> values = new ArrayList<String>();
				sql = getCascadeSql(sql, cascadeValue, values);
				// Fills any $NAME token still left after cascade expansion. The value is taken
				// from formData text between "_NAME{" and "}NAME_", or between "_NAME[" and
				// "]NAME_". For example, "..._DEPT{10}DEPT_..." gives "10". A token with no such
				// span is replaced with "". The matcher keeps scanning the SQL as it was before
				// these replacements.
				Pattern pattern = Pattern.compile("\\$[0-9a-zA-Z]*(.*?)");
				Matcher matcher = pattern.matcher(sql);
				while (matcher.find())
				{
					String fn = matcher.group();
					int s = formData.indexOf("_" + fn.substring(1) + "{");
					if (s == -1)
					{
						s = formData.indexOf("_" + fn.substring(1) + "[");
					}
					int e = -1;
					if (s != -1)
					{
						e = formData.indexOf("}" + fn.substring(1) + "_", s);
						if (e == -1)
						{
							e = formData.indexOf("]" + fn.substring(1) + "_", s);
						}
					}
					if (s != -1 && e != -1)
					{
						String v = formData.substring(s + ("_" + fn.substring(1) + "{").length(), e);
						sql = UICascadeUtil.replaceSQL(sql, fn, v, values);
					}
					else
					{
						sql = UICascadeUtil.replaceSQL(sql, fn, "", values);
					}
				}
				List<Object> params = new ArrayList<Object>();
				sql = UICascadeUtil.bindValues(sql, values, params);
				Connection conn = null;
				String ccId = "";
				try
				{
					// For "localJDBC" no connection is opened here, and conn stays null when it is
					// handed to DBSql.query.
					if (dataSourceType.equals("localJDBC"))
					{
						ccId = "local";
					}
					else
					{
						ccId = id;
						conn = UIDBSourceUtil.open(ccId, me);
					}
					// Rows whose stored and display values are both empty are skipped. Null
					// columns become "", and labels go through I18nRes for the app.
					DBSql.query(conn, sql, new ResultSetHandler()
					{
						@Override
						public void handle(ResultSet rset) throws SQLException
						{
							String displayValue = "";
							if ("".equals(display))
							{
								// 未配置显示字段时使用存储字段
								displayValue = source;
							}
							else
							{
								displayValue = display;
							}
							while (rset.next())
							{
								JSONObject m = new JSONObject();
								String label = rset.getString(displayValue);
								label = I18nRes.findValue(appId, label);
								if (label == null)
									label = "";
								String v = rset.getString(source);
								if (v == null)
									v = "";
								m.put("label", label);
								if (UtilString.isEmpty(v) && UtilString.isEmpty(label))
								{
									continue;
								}
								m.put("value", v);
								returnJson.add(m);
							}
						}
					},params.toArray());
				}
				catch (Exception e)
				{
					// fireException rethrows, so a query failure reaches the caller instead of
					// giving an empty list. The finally block still closes the connection.
					fireException(boItemModel, e);
				}
				finally
				{
					// close 中自动检查conn是否为Null
					UIDBSourceUtil.close(ccId, conn);
				}
			}
		}
		return returnJson.toString();
	}

	/**
	 * Prints the stack trace and throws a data access exception naming the BO model and field. It
	 * never returns normally, which is why the callers' catch blocks end with it.
	 */
	private static void fireException(BOItemModel boItemModel, Exception e)
	{
		e.printStackTrace();
		String id = boItemModel.getBoModelId();
		BOModel model = BOCache.getInstance().getModel(id);
		throw new AWSDataAccessException("列表查询出错[boModel=" + model.getName() + "][field=" + boItemModel.getName() + "]");
	}

	/**
	 * Lazily caches getConfigJson. The context is used only on the first call.
	 */
	public JSONObject getConfig(UIContext context)
	{
		if (config == null)
		{
			config = getConfigJson(context.getBoItemModel(), context);
		}
		return config;
	}

	/**
	 * Lazily caches the base-class config. Later calls ignore their context and return the same,
	 * possibly changed, object.
	 */
	public JSONObject getSuperConfig(UIContext context)
	{
		if (superConfig == null)
		{
			superConfig = super.getConfigJson(context.getBoItemModel(), context);
		}
		return superConfig;
	}

	/**
	 * Fills the template variables for the field's settings page: SQL and JSON data-source
	 * pickers, the test runner, dictionary widgets and the app id, all scoped to the field's BO
	 * model app and current user. getCommonConfigWebPage renders them.
	 */
	@Override
	public String getConfigWebPage(UIContext context)
	{
		BOItemModel boItemModel = context.getBoItemModel();
		UserContext uc = context.getUserContext();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("dataSource", UIDBSourceUtil.getTextUISettingDBSource("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("jsonDataSource", UIJsonDataSourceUtil.getDataSourceSelect("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("combox"));
		macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
		macroLibraries.put("boItemId", boItemModel.getBoModelId());
		macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(boModel.getAppId()));
		macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(uc, "", boModel.getAppId()));
		macroLibraries.put("appId", boModel.getAppId());
		return getCommonConfigWebPage(context, macroLibraries);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly)
	{
		boolean isMobile = context.getUserContext().isMobileClient();
		StringBuilder initScript = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());

		// The cached config is changed in place here ("readonly", "cascade", "data"), so other
		// methods that later read the cached config see these keys too.
		JSONObject configJson = getSuperConfig(context);
		String dataType = configJson.getString("dataType");
		configJson.put("readonly", readonly);
		// For SQL sources the client receives a "cascade" map such as {"$DEPT":"DEPT"}, plus a
		// "cascadeField" map of the values those fields hold now.
		if (dataType.equals("localJDBC") || dataType.equals("ccJDBC"))
		{
			// SQL获取SQL，解析级联对象，查找对应值
			JSONObject data = configJson.getJSONObject("data");
			String sql = UIDBSourceUtil.decodeBase64Sql(data.getString("sql"));
			List<String> fields = UICascadeUtil.matchCascadeFields(sql);
			if (fields.size() > 0)
			{
				HashMap<String, Object> cascadeFields = getCascadeFields(fields);
				configJson.put("cascade", cascadeFields);

				// With record data, a cascade value comes from the upper-cased field. Without it,
				// the field's default-value expression from "boDefaultValue" is evaluated as an
				// at-script. Either value is split on commas, for example DEPT="10,20" gives
				// DEPT→["10","20"].
				BO boData = context.getFormEngineContext().getBoData();
				Map<String, List<String>> cascadeFieldsMap = new HashMap<String, List<String>>();
				for (String key : cascadeFields.keySet())
				{
					UtilString fieldValue = new UtilString();
					BO boDefaultValue = (BO) context.getExtendParams().get("boDefaultValue");
					if (boData != null)
					{
						Object fieldValueStr = boData.get(cascadeFields.get(key).toString().toUpperCase());
						if (!UtilString.isEmpty(fieldValueStr))
						{
							fieldValue = new UtilString(fieldValueStr.toString());
						}
					}
					else
					{
						Object cg = cascadeFields.get(key);
						if (cg != null && boDefaultValue != null && boDefaultValue.get(cg.toString()) != null)
						{
							fieldValue = new UtilString(SDK
									.getRuleAPI()
									.executeAtScript(boDefaultValue.get(cascadeFields.get(key).toString()).toString(), context));
						}
					}
					if (!UtilString.isEmpty(fieldValue.toString()))
					{
						List<String> fieldValues = fieldValue.split(",");
						cascadeFieldsMap.put(cascadeFields.get(key).toString().toUpperCase(), fieldValues);
						configJson.put("cascadeField", cascadeFieldsMap);
					}
				}
			}

			// The SQL is resolved through the at-script engine on the server and re-encoded to
			// Base64, so the client gets SQL with @ expressions already evaluated.
			sql = SDK.getRuleAPI().executeAtScript(sql, context);
			data.put("sql", UIDBSourceUtil.encodeSqlToBase64(sql));
			configJson.put("data", data);
		}
		else if (dataType.equals("json"))
		{
			// getConfigJson already builds the same "cascade" map from cascadeParams. This block
			// rebuilds it on the returned object, mapping "$param" to param.
			configJson = getConfigJson(boItemModel, context);
			if (configJson.containsKey("cascadeParams"))
			{
				JSONObject cascade = new JSONObject();
				JSONObject cas = configJson.getJSONObject("cascadeParams");
				if (cas != null)
				{
					for (Map.Entry<String, Object> c : cas.entrySet())
					{
						cascade.put("$" + c.getValue(), c.getValue());
					}
					configJson.put("cascade", cascade);
				}
			}
		}
		else
		{
			// Dictionary and static-text sources: when the dictionary filter field and its value
			// are set and the value starts with lowercase "$getform(", the inner field is
			// registered as a cascade. "$getform(DEPT)" gives {"$DEPT":"DEPT"}.
			configJson = getConfigJson(boItemModel, context);
			if (!UtilString.isEmpty(configJson.getString("dictkeyField")) && !UtilString.isEmpty(configJson.getString("dkFieldValue")))
			{
				String dkFieldValue = configJson.getString("dkFieldValue");
				if (dkFieldValue.startsWith("$getform"))
				{
					dkFieldValue = dkFieldValue.replace("$getform(", "").replace(")", "");
					JSONObject cascade = new JSONObject();
					cascade.put("$" + dkFieldValue, dkFieldValue);
					configJson.put("cascade", cascade);
				}
			}
		}
		// Milestone rendering is used only for single-select fields. A multiple field falls
		// through to the normal widget.
		boolean isMilestone = configJson.containsKey("isMilestone") && configJson.getBooleanValue("isMilestone");
		boolean isSingle = true;
		if (configJson.containsKey("multiple"))
		{
			if (configJson.getBooleanValue("multiple"))
			{
				isSingle = false;
			}
		}
		if (isMilestone && isSingle)
		{
			//select2下拉框数据源为line类型
			JSONArray array = new JSONArray();
			if ("dictKey".equals(dataType))
			{
				//添加系统字典方式
				array = FormUISelect2.getSelect2Source(context.getUserContext(), boItemModel, configJson.toString(), "");
				// Dictionary milestone nodes come from the select2-style source; "text" is copied
				// to "name" and each node starts with status 3.
				for (int m = 0; m < array.size(); m++)
				{
					JSONObject obj = array.getJSONObject(m);
					obj.put("name", obj.getString("text"));
					obj.put("status", 3);
				}
			}
			else
			{
				// Other sources use the value→label map, which becomes milestone nodes with id,
				// name and status 3.
				Map<String, Object> dataSource = getComboboxSource(context, boItemModel, configJson, false);
				for (Map.Entry<String, Object> entry : dataSource.entrySet())
				{
					JSONObject json = new JSONObject();
					json.put("id", entry.getKey());
					json.put("name", entry.getValue());
					json.put("status", 3);
					array.add(json);
				}
			}
			// Status is set by position: nodes before the one whose id equals the stored value get
			// 1, the match gets 2, and the rest keep 3. For ids [a,b,c] and value "b" the statuses
			// are 1,2,3; if no id matches, every node gets 1.
			String value = context.getValue();
			if (!UtilString.isEmpty(value))
			{
				for (int i = 0; i < array.size(); i++)
				{
					JSONObject milestoneNode = array.getJSONObject(i);
					if (milestoneNode.getString("id").equals(value))
					{
						milestoneNode.put("status", 2);
						break;
					}
					else
					{
						milestoneNode.put("status", 1);
					}
				}
			}
			configJson.put("milestoneDatas", array);
			return "UIInit.initUIComponentSelect2(\"" + boItemModel.getName() + "\"," + Html.encodeForJSON(configJson.toString()) + ",\""
					+ boModel.getName() + "\"," + readonly + ");\n\n";
		}
		// On desktop a read-only field needs no init script.
		if (!isMobile)
		{
			if (readonly)
			{
				return "";
			}

			// With "sync" set to "true", all options are loaded on the server and embedded as
			// "data". A failure is ignored, and the widget still initializes without the preloaded
			// list.
			if ("true".equals(configJson.getString("sync")))
			{
				try
				{
					JSONArray arr = FormUISelect2.getSelect2Source(context.getUserContext(), boItemModel, configJson.toString(), "");
					configJson.put("data", arr);
				}
				catch (Exception e)
				{
				}
			}
			initScript.append("UIInit.initUIComponentSelect2(\"" + boItemModel.getName() + "\"," + Html.encodeForJSON(configJson.toString())
					+ ",\"" + boModel.getName() + "\"," + readonly + ");\n\n");
		}
		else
		{
			// Mobile: an editable "isRM" field gets the combobox init with its current value, any
			// other editable field gets getMobileInitComboBox, and a read-only field gets an empty
			// script.
			if (configJson.getBooleanValue("isRM") && !readonly)
			{
				initScript.append("UIInit.initUIComponentComboBox(\"" + boItemModel.getName() + "\"," + Html.encodeForJSON(configJson.toString())
						+ ",\"" + boModel.getName() + "\",\"" + context.getValue() + "\");\n\n");
			}
			else
			{
				if (!readonly)
				{
					return getMobileInitComboBox(context, configJson);
				}
			}
		}
		return initScript.toString();
	}

	@Override
	public String getUI(UIContext context, boolean readonly)
	{
		// Chooses the markup: milestone input, mobile slider or chooser, desktop select holding
		// only the chosen options, or a read-only view.
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject superConfigJson = getSuperConfig(context);
		String returnContent = "";
		boolean isSingle = true;

		if (superConfigJson == null)
		{
			return "<I18N#列表：没有给出的参考值不正确或尚未配置，请在数据模型中配置此字段！>";
		}
		// "multiple" counts only in "adv" mode; in other modes the field is treated as single for
		// the milestone check.
		String mode = superConfigJson.getString("mode");
		if ("adv".equals(mode))
		{
			boolean multiple = superConfigJson.get("multiple") == null ? false : superConfigJson.getBooleanValue("multiple");
			if (multiple)
			{
				isSingle = false;
			}
		}
		JSONObject configJson = getConfigJson(boItemModel, context);
		boolean isMobile = isMobile(context.getUserContext());
		// For SQL sources, a cascade field with no value in the record (or in main-form data for
		// $getform) stops rendering with an error text instead of the widget.
		if (!isOkCascade(context, superConfigJson))
		{
			return "列表 :" + boItemModel.getName() + "级联配置错误，请检查SQL语句";
		}
		boolean isMilestone = configJson.containsKey("isMilestone") && configJson.getBooleanValue("isMilestone");
		if (isMilestone && isSingle)
		{
			String writeHtml = getMilestoneHtml(context, readonly, boItemModel);
			return writeHtml.toString();
		}
		String dataType = superConfigJson.getString("dataType");
		// Mobile, editable: an "isRM" field lists every option as a slider; otherwise only the
		// current values are looked up for the chooser text.
		if (isMobile && !readonly)
		{
			if (configJson.getBooleanValue("isRM") && isMobile)
			{
				Map<String, Object> dataSourceMap = getComboboxSource(context, boItemModel, configJson, false);
				returnContent = getRadioMobile(context, readonly, configJson, dataSourceMap);
			}
			else
			{
				Map<String, Object> dataSourceMap = getComboboxSourceByValue(context.getFormEngineContext().getBoData(), boItemModel, configJson,
						context.getValue());
				returnContent = getRadioMobileChoose(context, readonly, configJson, dataSourceMap);
			}
		}
		else
		{
			// pc端或只读
			if (!readonly)
			{
				// Desktop, editable: the select carries only the currently chosen options. The
				// rest of the list is left to the client-side init that getInitScript emits.
				StringBuilder html = new StringBuilder();
				String value = context.getValue();
				JSONArray datas = null;
				if (UtilString.isNotEmpty(value))
				{
					// When the lookup gives no "datas", the raw stored values are shown, split on
					// the configured separator when "multiple" is set.
					JSONObject info = getEditGridDisplayValueAndTitle(context.getFormEngineContext());
					if (info.containsKey("datas"))
					{
						datas = info.getJSONArray("datas");
					}
					else
					{
						// datas struct [{"displayValue":"","title":""}]
						datas = new JSONArray();
						if (configJson.getBoolean("multiple"))
						{
							String[] vals = value.split(configJson.getString("separator"));
							for (String v : vals)
							{
								JSONObject item = new JSONObject();
								item.put("displayValue", v);
								datas.add(item);
							}
						}
						else
						{
							JSONObject item = new JSONObject();
							item.put("displayValue", value);
							datas.add(item);
						}
					}
				}
				StringBuilder options = new StringBuilder();
				StringBuilder label = new StringBuilder();
				if (datas != null)
				{
					int size = datas.size();
					for (int i = 0; i < size; i++)
					{
						JSONObject item = datas.getJSONObject(i);
						String v = UtilString.isEmpty(item.getString("value")) ? "" : value;
						// Each chosen entry becomes a pre-selected option; attribute values are
						// encoded and the display text is escaped.
						options.append("<option selected='selected' value='").append(Html.encodeForHTMLAttribute(item.getString("value"))).append("' ");
						if (item.containsKey("title"))
						{
							options.append("title='").append(Html.encodeForHTMLAttribute(item.getString("title"))).append("'");
						}
						options.append(">").append(Html.escape(item.getString("displayValue"))).append("</option>");
						// The label attribute joins the display values with commas whatever
						// separator the field uses.
						label.append(item.getString("displayValue"));
						if (i != size - 1)
						{
							label.append(",");
						}
					}
				}
				html.append("<select type='select2' class='awsui-select2' id='").append(boItemModel.getName());
				html.append("' name='").append(boItemModel.getName()).append("' value='")
						.append(Html.encodeForHTMLAttribute(value == null ? "" : value)).append("' label='")
						.append(Html.encodeForHTMLAttribute(label.toString())).append("' ");
				// The tooltip is evaluated as an at-script with the user context before escaping.
				html.append("title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context.getUserContext())))
						.append("' ");
				html.append(getInnerHtml(configJson, boItemModel, "", "", isMobile, readonly));
				html.append(">");
				html.append(options);
				html.append("</select>");
				// Fields that may not be empty are wrapped in a "required" span.
				if (!boItemModel.isNullable())
				{
					String s = html.toString();
					html.delete(0, html.length());
					html.append("<span class='required'>").append(s).append("</span>");
				}
				return html.toString();
			}
			else
			{
				//只读状态渲染
				if ("common".equals(mode) && (dataType.equals("sampleText") || dataType.equals("dictKey")))
				{
					// Read-only routing: "common" mode with static text or a dictionary uses the
					// plain-select renderer. Any other "common" source and every "adv" source use
					// the advanced renderer. Any other mode returns "".
					returnContent = getCommonAndConstant(context, readonly);
				}
				else if ("common".equals(mode) && !dataType.equals("sampleText"))
				{
					returnContent = getAdvancedAndConstant(context, readonly);
				}
				else if ("adv".equals(mode))
				{
					returnContent = getAdvancedAndConstant(context, readonly);
				}
			}
		}
		return returnContent;
	}

	/**
	 * The parameter is replaced by the context's item. The hidden input gets class 'txt' and the
	 * field's extension code just before its closing "/>".
	 */
	private String getMilestoneHtml(UIContext context, boolean readonly, BOItemModel boItemModel)
	{
		StringBuilder html = new StringBuilder();
		boItemModel = context.getBoItemModel();
		String inputHtml = getHiddenUI(context);
		inputHtml = inputHtml.replace("<input ", "<input class='txt' ");
		String extentCode = boItemModel.getComponentExtendCode();
		if (!UtilString.isEmpty(extentCode))
		{
			inputHtml = inputHtml.replace("/>", " " + extentCode + " />");
		}
		html.append(inputHtml);
		if (!boItemModel.isNullable() && !readonly)
		{
			StringBuilder rHtml = new StringBuilder();
			// A required, editable field is wrapped in a span with id "<name>_Tip".
			rHtml.append("<span class='required' id='" + boItemModel.getName() + "_Tip'>").append(html.toString()).append("</span>");
			return rHtml.toString();
		}
		else
		{
			return html.toString();
		}
	}

	/**
	 * Builds a horizontal slider of every option, with arrow buttons on both sides. A hidden input
	 * named after the field holds the value.
	 */
	private String getRadioMobile(UIContext context, boolean readonly, JSONObject config, Map<String, Object> dataSourceMap)
	{

		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		String id = "id='" + boItemModel.getName() + "_slider_div'";
		html.append("<span class='" + (!boItemModel.isNullable() && !readonly ? "required" : "") + "'><input type=\"hidden\" id=\""
				+ boItemModel.getName() + "\" name=\"" + boItemModel.getName() + "\"/></span>");
		html.append("<div class=\"moveSliderDiv\" style='position:relative;left:6px;'").append(id).append(" name=\"form_ui_moveSliderDiv\">");
		html.append("<div class=\"moveSlider\" name=\"form_ui_moveSlider\">");
		html.append("<div class=\"lr left mdisable\" boItemName = '" + boItemModel.getName()
				+ "' name=\"form_ui_left\"><span class='awsui-iconfont lr-left-icon'>&#xe715;</span></div>");
		html.append("<div class=\"sliders\"  name='form_ui_sliders_" + boItemModel.getName() + "'>");
		int i = 0;
		String oldvalue = context.getValue();
		// The separator comes from the config only in "adv" mode; split treats it as a regular
		// expression.
		String separator = ",";
		String mode = config.getString("mode");
		if ("adv".equals(mode))
		{
			separator = config.getString("separator");
		}
		String[] val = new String[0];
		if (!UtilString.isEmpty(oldvalue))
		{
			val = oldvalue.split(separator);
		}
		// An option gets class "select" when its key equals one of the stored values. The first
		// option gets "noborder", and "indx" records its position.
		for (String key : dataSourceMap.keySet())
		{
			String value = (String) dataSourceMap.get(key);
			String cla = "";
			for (int j = 0; j < val.length; j++)
			{
				if (val[j].equals(key))
				{
					cla = "select";
					break;
				}
			}
			String isNoBorder = (i != 0) ? "" : " noborder";
			html.append("<div indx='" + i + "' class=\"slider " + cla).append(isNoBorder).append("\" name=\"form_ui_slider\" value=\"")
					.append(key).append("\">").append(value).append("</div>");
			i++;
		}
		html.append("</div>");
		html.append("<div class=\"lr right\" boItemName = '" + boItemModel.getName()
				+ "' name=\"form_ui_right\"><span class='awsui-iconfont lr-right-icon'>&#xe717;</span></div>");
		html.append("</div>");
		html.append("</div>");
		return html.toString();
	}

	/**
	 * Builds a read-only text box that shows the chosen labels, plus hidden inputs that carry the
	 * stored value and the config to the client.
	 */
	private String getRadioMobileChoose(UIContext context, boolean readonly, JSONObject config, Map<String, Object> dataSourceMap)
	{
		JSONArray dataArray = new JSONArray();
		BOItemModel boItemModel = context.getBoItemModel();
		String mode = config.getString("mode");
		String innerClass = getInnerHtml(config, boItemModel, "txt", "mui-input-right", true, readonly);
		String uiValue = context.getValue();
		String uiText = "";
		String separator = ",";
		if ("adv".equals(mode))
		{
			separator = config.getString("separator");
		}
		String[] values = null;
		if (!UtilString.isEmpty(uiValue))
		{
			values = uiValue.split(separator);
		}
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : dataSourceMap.entrySet())
		{
			String key = entry.getKey();
			json.put("key", key);
			String value = (String) entry.getValue();
			json.put("value", value);
			// An entry counts as chosen when its key occurs anywhere in the stored value string;
			// chosen labels are joined with the separator.
			if (uiValue.contains(key))
			{
				if (UtilString.isEmpty(uiText))
				{
					uiText = value;
				}
				else
				{
					uiText = uiText + separator + value;
				}
			}
			dataArray.add(json);
		}
		// If nothing matched, the box shows the raw stored value.
		if (UtilString.isEmpty(uiText))
		{
			uiText = uiValue;
		}

		// 是否多选
		boolean isMultiChose = false;
		// Multi-choice only in "adv" mode with "multiple" true.
		if ("adv".equals(mode))
		{
			if (config.getBoolean("multiple"))
			{
				isMultiChose = true;
			}
		}
		StringBuilder uiHtml = new StringBuilder();
		String uiName = boItemModel.getName();
		uiHtml.append("<div class='mui-icon-div'>");
		uiHtml.append("<input type='text'  isMultichose = '" + isMultiChose + "' separator ='" + separator + "' ");
		// 扩展属性
		String componentExtendCode = context.getBoItemModel().getComponentExtendCode();
		// Every style="..." in the extension code is merged into one inline style after
		// "position:relative;".
		String style = " style='position:relative;";
		if (!UtilString.isEmpty(componentExtendCode))
		{
			String REGEX = "style=\"(.*?)\"";
			Matcher matcher = Pattern.compile(REGEX).matcher(boItemModel.getComponentExtendCode());
			while (matcher.find())
				style += matcher.group(1);
		}
		style += "'";
		uiHtml.append(style);
		// The visible box is named "<name>_mobileopen"; the script from getMobileInitComboBox
		// binds its tap handler to that name.
		uiHtml.append(innerClass + " name='" + uiName + "_mobileopen' uitype='" + boItemModel.getComponentId() + "'  value='" + uiText
				+ "' id='" + uiName + "_mobileopen' readonly />");
		// The config is embedded as JSON in a hidden input named "CONFIG_" plus the BO model name
		// and field name.
		uiHtml.append("<input type='hidden' name='CONFIG_" + BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName()
				+ boItemModel.getName() + "' value = '" + config.toJSONString() + "' id='CONFIG_"
				+ BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName() + boItemModel.getName() + "' >");
		uiHtml.append("<span class='mui-icon-span'>");
		uiHtml.append("<span class='mui-icon mui-input-right'></span>");
		uiHtml.append("</span>");
		uiHtml.append("</div>");
		uiHtml.append("<input separator = '" + separator + "' type='hidden' name='" + uiName + "' value='" + uiValue + "' id='" + uiName + "' "
				+ boItemModel.getComponentExtendCode() + "/>");
		if (!boItemModel.isNullable() && !readonly)
		{
			StringBuilder required = new StringBuilder();
			required.append("<span class='required'>").append(uiHtml.toString()).append("</span>");
			return required.toString();
		}
		else
		{
			return uiHtml.toString();
		}
	}

	public String getMobileInitComboBox(UIContext context, JSONObject casecadeJson)
	{
		// casecadeJson is the config prepared in getInitScript. No script is produced when the
		// config is missing or a cascade value is absent.
		StringBuilder initScript = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = getConfigJson(boItemModel, context);
		if (configJson != null && isOkCascade(context, configJson))
		{
			configJson.getString("dataType");
			String mode = configJson.getString("mode");
			// Every option is loaded now and sent to the client as key/value pairs in obj.
			Map<String, Object> dataSourceMap = getComboboxSource(context, boItemModel, configJson, false);

			JSONObject obj = new JSONObject();
			JSONArray dataArray = new JSONArray();
			for (Map.Entry<String, Object> entry : dataSourceMap.entrySet())
			{
				JSONObject json = new JSONObject();
				json.put("key", entry.getKey());
				String value = (String) entry.getValue();
				json.put("value", value);
				dataArray.add(json);
			}
			String separator = ",";
			boolean multiple = false;
			// Separator and multiple are taken from the config only in "adv" mode; otherwise ","
			// and single choice.
			if ("adv".equals(mode))
			{
				separator = configJson.getString("separator");
				multiple = configJson.getBooleanValue("multiple");
			}
			obj.put("separator", separator);
			obj.put("multiple", multiple);
			obj.put("data", dataArray);
			obj.put("uiType", boItemModel.getComponentId());
			//获取是否可编辑字段
			obj.put("editable", configJson.getString("editable"));
			//获取检索设置搜索库值
			obj.put("resultsSearch", configJson.getString("resultsSearch"));
			//获取是否高级数据源字段
			obj.put("isAdvance", configJson.getString("isAdvance"));

			// A cascade config registers a cascade handler, and a dictionary filter value
			// registers a dictionary handler. Both receive the field and BO model names.
			if (casecadeJson.getString("cascade") != null)
			{
				casecadeJson.put("boItemName", boItemModel.getName());
				casecadeJson.put("boEntityName", BOCache.getInstance().get(boItemModel.getBoModelId()).getName());
				initScript.append("mobileRadioOrCheckboxUI.casecadeInit(" + casecadeJson.toString() + ");\n");
			}
			if (!UtilString.isEmpty(configJson.getString("dkFieldValue")))
			{
				casecadeJson.put("boItemName", boItemModel.getName());
				casecadeJson.put("boEntityName", BOCache.getInstance().get(boItemModel.getBoModelId()).getName());
				initScript.append("mobileRadioOrCheckboxUI.dictInit(" + casecadeJson.toString() + ");\n");
			}
			String eventParams = "'" + boItemModel.getName() + "'," + obj.toString();
			String name = boItemModel.getName() + "_mobileopen";
			// In a multi-row grid the tap handler is bound only inside the row element whose id is
			// "boRowDataId", and that id is passed on to the dialog.
			if (isMultiGrid(context))
			{
				String boRowDataId = context.getExtendParams().get("boRowDataId").toString();
				eventParams += ",'" + boRowDataId + "'";
				initScript.append("$('#" + boRowDataId + "').find(\"input[name='" + name + "']\").off('tap').on('tap',function(){\n");
				initScript.append("$(this).blur();\n");
				initScript.append("mobileRadioOrCheckboxUI.openDialog(" + eventParams + ");\n");
				initScript.append("})");
			}
			else
			{
				// Outside a grid, multiple fields use the checkbox-style init and single fields
				// use the combobox init.
				if (configJson.getBooleanValue("multiple"))
				{
					initScript.append("mobileRadioOrCheckboxUI.init(" + eventParams + ");\n");
				}
				else
				{
					initScript.append("mobileComboBoxUI.init(" + eventParams + ");\n");
				}
			}
		}
		return initScript.toString();
	}

	/**
	 * 获取展现样式
	 */
	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd)
	{
		// Renders a grid cell by turning each stored value into a label tag with its display text.
		String appId = context.getFormModel().getAppId();
		StringBuilder columnHtml = new StringBuilder();
		String currentData = context.getValue(); // 字段保存的值
		BOItemModel model = context.getBoItemModel();
		BOCache.getInstance().getBOItemList(BOCache.getInstance().getModel(model.getBoModelId()));
		@SuppressWarnings("unused")
		Connection conn = (Connection) context.getExtendParams().get("conn");
		//获取业务对象中的字段及其值
		BO data = (BO) context.getExtendParams().get("BO");
		// The record's data comes from the "BO" extra parameter; it feeds cascade placeholders in
		// the SQL lookup.
		columnHtml.append(eventStart);
		Map<String, String> dataMap = new HashMap<String, String>();
		//获取uiConfig属性中的信息
		String componentSetting = model.getComponentSetting();
		// Settings are parsed fresh from the model here, not taken from the cached config.
		JSONObject configJson = UtilSerialize.parseObject(componentSetting);
		String dataType = configJson.getString("dataType");
		String separator = ",";
		boolean editable = false;
		// Separator rules: an advanced multiple field uses its separator, and an advanced single
		// field uses "", meaning no split. A non-advanced config with a separator key uses it;
		// otherwise ",". Value "a;b" with ";" gives [a,b].
		if (configJson.get("isAdvance") != null && configJson.getBooleanValue("isAdvance"))
		{
			if ("true".equals(configJson.getString("multiple")))
			{
				separator = configJson.getString("separator");
			}
			else
			{
				separator = "";
			}
			editable = configJson.getBooleanValue("editable");
		}
		else if (configJson.containsKey("separator"))
		{
			separator = configJson.getString("separator");
		}
		List<String> tempDataArray = new ArrayList<>();
		if ("".equals(separator))
		{
			tempDataArray.add(currentData);
		}
		else
		{
			tempDataArray = new UtilString(currentData).split(separator);
		}
		List<String> currentDataArray = tempDataArray;
		if (dataType.equals("dictKey"))
		{
			// UIDictUtil fills "data" with dictionary options; only those among the stored values
			// are kept.
			UIDictUtil.setConfigJsonDictData(context, configJson, model);
			JSONArray jsonDataSource = configJson.getJSONArray("data");
			for (int i = 0; i < jsonDataSource.size(); i++)
			{
				JSONObject obj = jsonDataSource.getJSONObject(i);
				String val = obj.getString("value");
				if ((separator + currentData + separator).contains(separator + val + separator))
				{
					dataMap.put(obj.getString("value"), obj.getString("label"));
				}
			}
		}
		else if (dataType.equals("sampleText"))
		{
			// Static text is formatted with the form's app id, so every label goes through
			// I18nRes.
			String nomalValue = configJson.getString("data");
			List<String> v = new UtilString(nomalValue).split("\\|");
			String formatted = sampleDataFormate(v, appId);
			JSONArray ja = UtilSerialize.parseArray(formatted);
			for (int i = 0; i < ja.size(); i++)
			{
				JSONObject jo = ja.getJSONObject(i);
				dataMap.put(jo.getString("value"), jo.getString("label"));
			}
		}
		else if (dataType.equals("json"))
		{
			JSONArray jsonDataSource = UIJsonDataSourceUtil.getDataSource(context.getUserContext(), configJson);
			for (int i = 0; i < jsonDataSource.size(); i++)
			{
				JSONObject obj = jsonDataSource.getJSONObject(i);
				String val = obj.getString("value");
				if ((separator + currentData + separator).contains(separator + val + separator))
				{
					dataMap.put(obj.getString("value"), obj.getString("label"));
					//json方式是否需要显示title
					if (UtilString.isNotEmpty(obj.getString("title")))
					{
						dataMap.put(obj.getString("value") + SELECT_TITLE_SHOW_SUFFIX, obj.getString("title"));
					}
				}
			}
		}
		else
		{
			// SQL方式按当前值获取显示值
			Map<String, Object> dataSourceMap = getComboboxSourceByValue(data, model, configJson, context.getValue());
			for (String key : dataSourceMap.keySet())
			{
				dataMap.put(key, (String) dataSourceMap.get(key));
			}
		}
		// 将显示值转换
		dataMap.put("&nbsp;", "");
		// The map maps "&nbsp;" to "", so a cell value of "&nbsp;" renders as an empty label.
		StringBuilder showValue = new StringBuilder();

		for (int i = 0; i < currentDataArray.size(); i++)
		{
			String val = currentDataArray.get(i);
			if (UtilString.isNotEmpty(val))
			{
				//多选时使用带背景色的标签样式
				if (!context.getBoItemModel().getComponentId().equals("AWSUI.RadioGroups")
						&& !"false".equals(configJson.getString("multiple"))
						&& !"common".equalsIgnoreCase(configJson.getString("mode")))
				{
					// A shaded tag is used unless the component is a radio group, "multiple" is
					// the string "false", or the mode is "common". A missing "multiple" counts as
					// not false.
					showValue
							.append("<label style='padding: 0px 0 0px 6px;border-radius: 3px;margin: 0px 3px 1px 0;display:inline-block;background-color:#E4E4E4;padding-right: 3px;border-color: #eee;'");
				}
				else
				{
					showValue
							.append("<label style='padding: 0px 0 0px 6px;border-radius: 3px;margin: 0px 3px 1px 0;display:inline-block;padding-right: 3px;border-color: #eee;'");
				}
				//select2的显示需要添加title时
				if (dataMap.containsKey(val + SELECT_TITLE_SHOW_SUFFIX))
				{
					// A value with a title entry from a JSON source gets a title attribute. A
					// value with no label shows raw.
					showValue.append(" title=\"").append(dataMap.get(val + SELECT_TITLE_SHOW_SUFFIX)).append("\"");
				}
				showValue.append(">").append(dataMap.get(val) == null ? val : dataMap.get(val)).append("</label>");
			}
		}
		// The joined tags go through the form engine's display-value formatting for this item
		// before being written.
		String newVal = FormEngineHelper.getInstance().getBoItemDisplayValue(context.getUserContext(), context.getFormModel().getAppId(),
				context.getBoItemModel(), showValue.toString());
		columnHtml.append(newVal);
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly)
	{
		// Emits a client call that validates the field. cellvalue and record are bare identifiers,
		// so they must exist in the script scope where this line runs.
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = getSuperConfig(context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null)
		{
			boName = model.getName();
		}
		return "UIValidate.validateUISelect2('" + boName + "','" + boItemModel.getName() + "','" + getI18NValue(context, boItemModel.getTitle())
				+ "'," + configJson.toString() + ", cellvalue, record)\n";
	}

	private String getCommonAndConstant(UIContext context, boolean readonly)
	{
		// Plain native select listing every option in source order. The read-only branch delegates
		// to getReadonlyUI.
		JSONObject configJson = getConfigJson(context.getBoItemModel(), context);
		StringBuilder html = new StringBuilder();
		StringBuilder option = new StringBuilder();
		boolean isMobile = isMobile(context.getUserContext());
		boolean isApplyDisplayRule = true;
		BOItemModel boItemModel = context.getBoItemModel();
		if (!readonly)
		{
			// With isSort true the map keys are "0","1",…, each holding a [value,label] pair, so
			// the loop below reads options by index in query order.
			Map<String, Object> dataSourceMap = getComboboxSource(context, boItemModel, configJson, true);
			String classText = "class='txt  awsui-select'";
			//nofit=\"true\"
			if (boItemModel.getComponentExtendCode().indexOf("nofit=\"true\"") >= 0)
			{
				// An extension code containing nofit="true" adds the nofit class. On mobile no
				// class is set and the select is wrapped in an icon div.
				classText = "class='txt  awsui-select awsui-select-nofit'";
			}
			if (isMobile)
			{
				classText = "";
				html.append("<div class=\"mui-icon-div\">");
			}
			JSONObject superConfigJson = getSuperConfig(context);
			String placeholder = superConfigJson.get("placeholder") == null ? "" : superConfigJson.getString("placeholder");
			html.append("<select ").append(" placeholder=\"").append(placeholder).append("\" ").append(classText).append(" ")
					.append(boItemModel.getComponentExtendCode() + " name='" + boItemModel.getName() + "' id='" + boItemModel.getName())
					.append("' title='").append(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context)).append("' >");
			for (int i = 0; i < dataSourceMap.size(); i++)
			{
				@SuppressWarnings("unchecked")
				List<String> pair = (List<String>) dataSourceMap.get(String.valueOf(i));
				// isApplyDisplayRule turns false as soon as any label differs from its value. In
				// the read-only branch it is passed as its initial true.
				String key = pair.get(0);
				String value = pair.get(1);
				//判断是否显示值或key是否一致
				if (!key.equals(value))
					isApplyDisplayRule = false;
				option.append("<option ").append(key.equals(context.getValue()) ? "selected" : "").append(" value=\"").append(key).append("\">");
				option.append(getI18NValue(context, value)).append("</option>\n");
			}
			// The empty first option shows an I18N "please select" token when no value is stored,
			// and is blank otherwise.
			if ("".equals(context.getValue()))
			{
				html.append("<option value=''><I18N#请选择>...</option>\n");
			}
			else
			{
				html.append("<option value=''></option>\n");
			}
			html.append(option.toString());
			html.append("</select>");

			if (isMobile)
			{
				html.append("<span class=\"mui-icon-span\"><span class=\"mui-icon mui-icon-select\"></span></span>\n");
				html.append("</div>\n");
			}
			else
			{
				// On desktop a customSelect call with the current value is appended after the
				// select.
				html.append("<script>$('#" + boItemModel.getName()).append("').customSelect('" + context.getValue() + "')</script>");
			}
		}
		else
		{
			html.append(getReadonlyUI(context, "", isApplyDisplayRule));
		}
		StringBuilder requiredHtml = new StringBuilder();
		if (!readonly && !boItemModel.isNullable())
		{
			requiredHtml.append("<span class='required'>").append(html.toString()).append("</span>");
			return requiredHtml.toString();
		}
		else
		{
			return html.toString();
		}
	}

	private String getAdvancedAndConstant(UIContext context, boolean readonly)
	{
		// Renders a text input for the client-side combobox, or a hidden field when the item is
		// not displayed.
		JSONObject configJson = super.getConfigJson(context.getBoItemModel(), context);
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder html = new StringBuilder();
		if (!boItemModel.isDisplay())
		{
			html.append(getHiddenUI(context));
			return html.toString();
		}
		boolean isAdvance = configJson.getBooleanValue("isAdvance");
		// The configured separator is used only for advanced fields with a non-empty separator;
		// otherwise ",".
		String separator = (isAdvance && UtilString.isNotEmpty(configJson.getString("separator"))) ? configJson.getString("separator") : ",";
		if (readonly)
		{
			String valueHtml = getReadonlyUI(context, context.getValue());
			html.append(valueHtml);
			return html.toString();
		}
		else
		{
			boolean editable = false;
			if (configJson.containsKey("editable"))
				editable = configJson.getBooleanValue("editable");
			// The input is readOnly unless "editable" is set.
			String editableStr = editable ? "" : "readOnly";

			html.append("<input type='text' " + editableStr);
			html.append(" class='awsui-combobox' name=" + boItemModel.getName()).append(" title='")
					.append(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context)).append("'");
			String placeholder = configJson.getString("placeholder");
			if (placeholder == null)
			{
				placeholder = "";
			}
			html.append(" placeholder=\"").append(Html.encodeForHTMLAttribute(placeholder));
			String event = boItemModel.getComponentExtendCode() == "" ? "" : boItemModel.getComponentExtendCode();
			// Each style="..." in the extension code is removed from the event attribute and moved
			// into exstyle. With several matches, only the last one is kept in exstyle.
			String REGEX = "style=\"(.*?)\"";
			Matcher matcher = Pattern.compile(REGEX).matcher(boItemModel.getComponentExtendCode());
			String style = "";
			while (matcher.find())
			{
				String styleStr = matcher.group(1);
				event = event.replace(styleStr, "");
				style = "exstyle=\"" + styleStr + "\" ";
			}
			html.append("\" event=\"").append(Html.escape(event.replace("style=\"\"", ""))).append("\" ").append(style);

			html.append(" id = '" + boItemModel.getName() + "' value='"
					+ Html.encodeForHTMLAttribute(context.getValue() == null ? "" : context.getValue()) + "'");

			// displayValue joins the looked-up labels with the separator in the iteration order of
			// the returned HashMap, then drops the final character.
			Map<String, Object> map = getComboboxSourceByValue(context.getFormEngineContext().getBoData(), boItemModel, configJson,
					context.getValue());
			String displayValue = "";
			for (Map.Entry<String, Object> entry : map.entrySet())
			{
				displayValue += entry.getValue() + separator;
			}
			if (!UtilString.isEmpty(displayValue))
				displayValue = displayValue.substring(0, displayValue.length() - 1);
			else
			{
				if (!UtilString.isEmpty(context.getValue()))
				{
				}
			}
			html.append(" displayValue='" + displayValue + "'>");
			if (!boItemModel.isNullable() && !readonly)
			{
				StringBuilder requiredHtml = new StringBuilder();
				requiredHtml.append("<span class='required'>").append(html.toString()).append("</span>");
				return requiredHtml.toString();
			}
			else
			{
				return html.toString();
			}
		}
	}

	@Override
	public String getEditGridDisplayValue(FormEngineContext formEngineContext)
	{
		//用于获取在编辑状态下的显示值
		JSONObject configJson = superConfig;
		//获取separator标签
		boolean isAdvance = configJson.getBooleanValue("isAdvance");
		// superConfig is read directly, so getSuperConfig or getConfigJson must have run on this
		// instance before. The app id comes from the process definition, which must be present.
		String separator = (isAdvance && UtilString.isNotEmpty(configJson.getString("separator"))) ? configJson.getString("separator") : ",";
		String appId = formEngineContext.getProcessDefinition().getAppId();
		UserContext userContext = formEngineContext.getUserContext();

		JSONObject info = getEditGridDisplayValueAndTitle(formEngineContext);
		//JSONObject{"datas":[{"displayValue":"","title":""}]}
		if (info.containsKey("datas"))
		{
			// Each display value becomes a label tag, with a title when one is known, translated
			// for the user's language and separated by the separator.
			JSONArray datas = info.getJSONArray("datas");
			StringBuilder showLabel = new StringBuilder();
			int size = datas.size();
			for (int i = 0; i < size; i++)
			{
				JSONObject data = datas.getJSONObject(i);
				String dv = data.getString("displayValue");
				showLabel.append("<label");
				if (UtilString.isNotEmpty(data.getString("title")))
				{
					showLabel.append(" title=\"").append(data.getString("title")).append("\"");
				}
				showLabel.append(">")
						.append(I18nRes.findValue(appId, userContext.getLanguage(), dv))
						.append("</label>");
				if (i != size - 1)
				{
					showLabel.append(separator);
				}
			}
			return showLabel.toString();
		}
		return "";
	}

	public JSONObject getEditGridDisplayValueAndTitle(FormEngineContext formEngineContext)
	{
		JSONObject data = new JSONObject();
		// 获取值，值为空时直接返回，不为空时返回显示值
		String value = this.getContext().getValue();
		// Works from this component's own context value, not the passed context's. The passed
		// context supplies only the record data and "mainFormData".
		JSONObject configJson = super.getConfigJson(this.getContext().getBoItemModel(), this.getContext());
		//获取separator标签
		String separator = (configJson.getBooleanValue("isAdvance") && UtilString.isNotEmpty(configJson.getString("separator"))) ? configJson
				.getString("separator") : ",";
		//获取是否可编辑字段
		boolean editable = configJson.getBooleanValue("editable");
		JSONArray labelAndTitle = new JSONArray();
		if (UtilString.isNotEmpty(value))
		{
			Map<String, Object> mso = new HashMap<String, Object>();
			// mainFormData is passed on so that $getform placeholders in the SQL can be filled.
			mso.put("mainFormData", formEngineContext.getExtendParams().get("mainFormData"));
			Map<String, Object> dataSourceMap = getComboboxSourceByValue(formEngineContext.getBoData(), getContext().getBoItemModel(),
					configJson, getContext().getValue(), mso);
			String[] vArray = getContext().getValue().split("|".equals(separator) ? "\\|" : separator);
			for (int i = 0; i < vArray.length; i++)
			{
				String v = vArray[i];
				Object obj = dataSourceMap.get(v);
				// A value with no label shows raw when the field is editable, and empty otherwise.
				// For "a,b" where only a is found on a non-editable field:
				// [{displayValue:A,value:a},{displayValue:"",value:b}].
				obj = obj == null ? (editable ? v : "") : obj;
				JSONObject item = new JSONObject();
				item.put("displayValue", obj);
				item.put("value", v);
				if (dataSourceMap.containsKey(v + SELECT_TITLE_SHOW_SUFFIX))
				{
					item.put("title", dataSourceMap.get(v + SELECT_TITLE_SHOW_SUFFIX));
				}
				labelAndTitle.add(item);
			}
			data.put("datas", labelAndTitle);
			return data;
		}
		else
		{
			// An empty value gives an object without "datas", which callers test for.
			return data;
		}
	}

	/**
	 * 根据的数据类型返回相应的显示值
	 * 
	 * @param context
	 * @param boItemModel
	 * @param configJson
	 * @param isSort
	 * @return
	 */
	private Map<String, Object> getComboboxSource(UIContext context, BOItemModel boItemModel, JSONObject configJson, boolean isSort)
	{
		// Returns options in source order. With isSort false the map is value→label; with isSort
		// true it is index→[value,label].
		Map<String, Object> dataSourceMap = new LinkedHashMap<String, Object>();
		JSONArray jsonArray = new JSONArray();
		Object object = configJson.get("data");
		if (object != null && object instanceof JSONArray)
		{
			// Data already held as an array (static text after getConfigJson, or mobile
			// dictionaries) is used as is, without a query.
			jsonArray = (configJson.getJSONArray("data"));
		}
		else
		{
			JSONObject cascadeValue = new JSONObject();
			Map<String, String> cascadeMap = (Map) configJson.get("cascade");
			BO boData = context.getFormEngineContext().getBoData();
			// 业务数据为空时查看extendParams是否有mainFormData
			String mainBoDataStr = (String) context.getFormEngineContext().getExtendParams().get("mainFormData");
			// Cascade values are collected only when the config has a "cascade" map and the form
			// has record data; otherwise the query runs with an empty cascade object.
			if (cascadeMap != null && boData != null)
			{
				// 提交级联
				for (String key : cascadeMap.keySet())
				{
					String field = cascadeMap.get(key);
					String fieldValueStr = null;
					// $GETFORM keys read the main form's JSON under the upper-cased inner name.
					// Other keys read the record field named by the map value. For example,
					// {"$DEPT":"DEPT"} with DEPT="10,20" gives {"DEPT":["10","20"]}.
					if (key.toUpperCase().indexOf("$GETFORM(") > -1)
					{
						if (UtilString.isNotEmpty(mainBoDataStr))
						{
							JSONObject mainBoData = JSONObject.parseObject(mainBoDataStr);
							fieldValueStr = mainBoData.getString(key.toUpperCase().replaceAll("\\$GETFORM\\((.*)\\)", "$1"));
						}
					}
					else
					{
						Object fieldValueObj = boData.get(field);
						fieldValueStr = fieldValueObj == null ? null : fieldValueObj.toString();
					}
					JSONArray fields = new JSONArray();
					if (fieldValueStr != null)
					{
						UtilString fieldValue = new UtilString(fieldValueStr);
						List<String> list = fieldValue.split(",");
						for (String v : list)
							fields.add(v);
					}
					cascadeValue.put(field, fields);
				}
			}
			// The record's toString is passed as form data, or "{}" when there is none; the static
			// method searches that text for its remaining $ tokens.
			String dataSource = getComboboxSource(context.getUserContext(), boItemModel, boData != null ? boData.toString() : "{}",
					configJson.toString(), configJson.getString("dataType"), cascadeValue.toJSONString());
			jsonArray = UtilSerialize.parseArray(dataSource);
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> mapListJson = (List) jsonArray;
		if (isSort)
		{
			for (int i = 0; i < mapListJson.size(); i++)
			{
				Map<String, Object> obj = mapListJson.get(i);
				List<String> pair = new ArrayList<String>();
				// A missing value or label becomes "". With isSort false a repeated value keeps
				// its first position but takes the later label.
				pair.add(obj.get("value") == null ? "" : obj.get("value").toString());
				pair.add(obj.get("label") == null ? "" : obj.get("label").toString());
				dataSourceMap.put(String.valueOf(i), pair);
			}
		}
		else
		{
			for (int i = 0; i < mapListJson.size(); i++)
			{
				Map<String, Object> obj = mapListJson.get(i);
				dataSourceMap.put(obj.get("value") == null ? "" : obj.get("value").toString(),
						obj.get("label") == null ? "" : obj.get("label").toString());
			}
		}
		return dataSourceMap;
	}

	/**
	 * 组件选择选择级联时调用，返回配置项
	 * 
	 * @param boItemModel
	 * @param ui
	 * @return
	 */
	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext ui)
	{
		// Changes and returns the cached base config, so every caller shares the keys added here.
		JSONObject configJson = getSuperConfig(ui);
		List<?> jsonArray = new ArrayList<>();
		String dataType = configJson.getString("dataType");

		if (!UtilString.isEmpty(dataType))
		{
			if (dataType.equals("dictKey"))
			{
				String processInstId = (ui.getProcessInstance() != null) ? ui.getProcessInstance().getId() : "";
				String taskInstId = (ui.getFormEngineContext() != null) ? ui.getFormEngineContext().getTaskInstanceId() : "";
				configJson.put("processInstId", processInstId);
				configJson.put("taskInstId", taskInstId);
				// On mobile, dictionary options are loaded into the config now. On desktop "data"
				// and "dataSource" are emptied, and the client fetches the options itself.
				if (ui.getUserContext().isMobileClient())
				{
					UIDictUtil.setConfigJsonDictData(ui, configJson, boItemModel);
				}
				else
				{
					configJson.put("data", new JSONArray());
					configJson.put("dataSource", new JSONArray());
				}
			}
			else if (dataType.equals("json"))
			{// json格式
				if (configJson.containsKey("cascadeParams"))
				{
					JSONObject cascade = new JSONObject();
					JSONObject cas = configJson.getJSONObject("cascadeParams");
					if (cas != null)
					{
						for (Map.Entry<String, Object> c : cas.entrySet())
						{
							cascade.put("$" + c.getValue(), c.getValue());
						}
						configJson.put("cascade", cascade);
					}
				}
			}
			else if ("sampleText".equals(dataType))
			{ // 替换i18n资源
				// App id is taken from the process definition when there is a process instance,
				// else from the form model, else "".
				String appId = "";
				if (ui.getProcessInstance() != null)
				{
					String processDefId = ui.getProcessInstance().getProcessDefId();
					ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
					appId = pd.getAppId();
				}
				else if (ui.getFormModel() != null)
				{
					appId = ui.getFormModel().getAppId();
				}
				// Runs only while "data" is still the raw string. Afterwards "data" holds an
				// array, so the conversion happens once per cached config.
				if (configJson.get("data") instanceof String)
				{
					String data = configJson.getString("data");
					String[] datas = data.split("\\|");
					String i18nData = "";
					for (int i = 0; i < datas.length; i++)
					{
						// Labels are translated here: "1:Yes" becomes "1:" plus the translation of
						// Yes, and "Maybe" becomes "Maybe:" plus the translation of Maybe. The
						// trailing "|" is cut below.
						if (datas[i].indexOf(":") > 0)
						{
							i18nData += datas[i].substring(0, datas[i].indexOf(":"));
							i18nData += ":";
							i18nData += I18nRes.findValue(appId, datas[i].substring(datas[i].indexOf(":") + 1));
						}
						else
						{
							i18nData += datas[i];
							i18nData += ":";
							i18nData += I18nRes.findValue(appId, datas[i]);
						}
						i18nData += "|";
					}
					i18nData = i18nData.substring(0, i18nData.length() - 1);
					String nomalValue = i18nData;
					List<String> v = new UtilString(nomalValue).split("\\|");
					// Formatting is called with an empty app id, so labels are not translated a
					// second time.
					jsonArray = UtilSerialize.parseArray(sampleDataFormate(v, ""));
					JSONArray newDataArry = new JSONArray();
					for (int i = 0; i < jsonArray.size(); i++)
					{
						JSONObject obj = (JSONObject) JSONObject.toJSON(jsonArray.get(i));
						JSONObject newobj = new JSONObject();
						// "newdata" holds each value with a label produced by the form engine's
						// display-value formatting of that value.
						String newVal = FormEngineHelper.getInstance().getBoItemDisplayValue(ui.getUserContext(), ui.getFormModel().getAppId(),
								ui.getBoItemModel(), obj.get("value").toString());
						newobj.put("label", newVal);
						newobj.put("value", obj.get("value"));
						newDataArry.add(newobj);

					}
					configJson.put("newdata", newDataArry);
					configJson.put("data", jsonArray);
					configJson.put("dataSource", jsonArray);
				}
			}
			else
			{
				// SQL sources: "cascade" maps each placeholder as written to its name without '$',
				// for example {"$dept":"dept"}. Case is kept here, unlike getCascadeFields.
				JSONObject data = configJson.getJSONObject("data");
				String ccId = "";
				if (dataType.equals("ccJDBC"))
					ccId = data.getString("id");
				String sql = UIDBSourceUtil.decodeBase64Sql(data.getString("sql"));
				List<String> fields = UICascadeUtil.matchCascadeFields(sql);
				HashMap<String, Object> cascadeFields = new HashMap<String, Object>();
				for (int i = 0; i < fields.size(); i++)
				{
					String fieldName = fields.get(i).replace("$", "");
					String oldFielName = fields.get(i);
					cascadeFields.put(oldFielName, fieldName);
				}
				if (cascadeFields.size() > 0)
				{
					configJson.put("cascade", cascadeFields);
				}
			}
		}
		return configJson;
	}

	/*
	 * 处理级联参数配置
	 */
	private HashMap<String, Object> getCascadeFields(List<String> fields)
	{
		// Upper-cases both sides: "$dept" gives "$DEPT"→"DEPT". Placeholders that differ only in
		// case collapse into one entry.
		HashMap<String, Object> cascadeFields = new HashMap<String, Object>();
		for (int i = 0; i < fields.size(); i++)
		{
			String fieldName = fields.get(i).replace("$", "").toUpperCase();
			String oldFielName = fields.get(i).toUpperCase();
			cascadeFields.put(oldFielName, fieldName);
		}
		return cascadeFields;
	}

	/**
	 * 对级联的判断是否有效
	 * 
	 * @param context
	 * @param configJson
	 * @return true、false
	 */
	private boolean isOkCascade(UIContext context, JSONObject configJson)
	{
		// Only SQL sources are checked. A missing "data" or a form without record data passes.
		String dataType = configJson.getString("dataType");
		if (dataType.equals("localJDBC") || dataType.equals("ccJDBC"))
		{
			JSONObject data = configJson.getJSONObject("data");
			//获取业务对象中的字段及其值
			BO boData = context.getFormEngineContext().getBoData();
			// 业务数据为空时查看extendParams是否有mainFormData
			String mainBoDataStr = (String) context.getFormEngineContext().getExtendParams().get("mainFormData");
			if (data == null || boData == null)
			{
				return true;
			}
			// SQL获取SQL，解析级联对象，查找对应值
			String sql = UIDBSourceUtil.decodeBase64Sql(data.getString("sql"));
			List<String> fields = UICascadeUtil.matchCascadeFields(sql);
			HashMap<String, Object> cascadeFields = getCascadeFields(fields);
			for (String key : cascadeFields.keySet())
			{
				Object fieldValueStr = null;
				// A $GETFORM placeholder looks in the main form's JSON under its inner name.
				// Without main form data its value stays null and the check fails.
				if (key.toUpperCase().indexOf("$GETFORM(") > -1)
				{
					if (UtilString.isNotEmpty(mainBoDataStr))
					{
						JSONObject mainBoData = JSONObject.parseObject(mainBoDataStr);
						key = key.toUpperCase().replaceAll("\\$GETFORM\\((.*)\\)", "$1");
						fieldValueStr = mainBoData.get(key);
					}
				}
				else
				{
					// Other placeholders read the upper-cased record field. A null value fails the
					// check, while an empty string passes.
					fieldValueStr = boData.get(cascadeFields.get(key).toString().toUpperCase());
				}
				if (fieldValueStr == null)
					return false;
			}
		}
		return true;
	}

	/**
	 * Turns trimmed items into {label,value} objects: "v:L" gives value v and label L, and an item
	 * without ':' uses itself for both. A blank item, or one whose ':' split gives neither one nor
	 * two parts, leaves both empty. Labels are translated only when appId is non-empty.
	 */
	private String sampleDataFormate(List<String> v, String appId)
	{
		Map<String, String> map = new HashMap<String, String>();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < v.size(); i++)
		{
			JSONObject jsonData = new JSONObject();
			String data = v.get(i);
			data = data.trim();
			String dataOfValue = "";
			String dataOfDisplay = "";
			if (data.length() > 0)
			{
				if (data.indexOf(":") == -1)
				{
					dataOfDisplay = data;
					dataOfValue = data;
				}
				else
				{
					UtilString datas = new UtilString(data);
					@SuppressWarnings("unchecked")
					List<String> vs = datas.split(":");
					if (vs.size() == 2)
					{
						dataOfValue = vs.get(0).toString();
						dataOfDisplay = vs.get(1).toString();
					}
					else if (vs.size() == 1)
					{
						dataOfDisplay = dataOfValue = vs.get(0).toString();
					}
				}
			}
			if (!UtilString.isEmpty(appId))
			{
				dataOfDisplay = I18nRes.findValue(appId, dataOfDisplay);
			}
			jsonData.put("label", dataOfDisplay);
			jsonData.put("value", dataOfValue);
			jsonArray.add(jsonData);
			map.put(dataOfValue, dataOfDisplay);
		}
		return UtilSerialize.toJSONString(jsonArray);
	}

	/**
	 * Runs the configured query with no parameters and returns either a value→label map or a list
	 * of {label,value} maps. No connection is opened or closed for "localJDBC".
	 */
	@SuppressWarnings({ "rawtypes" })
	private Object getSourceData(final UIContext context, String dataType, JSONObject configJson, final String sql, final boolean isReturnMap)
	{
		final Map<String, String> map = new HashMap<String, String>();
		final List jsonArray = new ArrayList();
		JSONObject data = configJson.getJSONObject("data");
		String ccId = "";
		Connection conn = null;
		final String displayName = configJson.getString("display");
		JSONObject mapping = configJson.getJSONObject("mapping");
		final String sourceName = mapping.getString("source");
		try
		{
			if (dataType.equals("localJDBC"))
			{
				ccId = "local";
			}
			else
			{
				ccId = data.getString("id");
				conn = UIDBSourceUtil.open(ccId, context.getUserContext());
			}
			DBSql.query(conn, sql, new ResultSetHandler()
			{
				@Override
				public void handle(ResultSet rset) throws SQLException
				{
					String display = "";
					if ("".equals(displayName))
					{
						// 未配置显示字段时使用存储字段
						display = sourceName;
					}
					else
					{
						display = displayName;
					}
					while (rset.next())
					{
						map.put(rset.getString(sourceName), rset.getString(display));
						Map jsonData = new HashMap();
						jsonData.put("label", rset.getString(display));
						jsonData.put("value", rset.getString(sourceName));
						jsonArray.add(jsonData);
						// The check runs after each row is added, so reading stops once the list
						// holds 201 rows. The map receives the same rows.
						if (jsonArray.size() > 200) // 限制读取的条数
							break;
					}
				}
			},new Object[0]);
		}
		catch (Exception e)
		{
			fireException(context.getBoItemModel(), e);
		}
		finally
		{
			if (!dataType.equals("localJDBC"))
			{
				// close 中自动检查conn是否为Null
				UIDBSourceUtil.close(ccId, conn);
			}
		}
		if (isReturnMap)
			return map;
		else
			return jsonArray;
	}

	/**
	 * Returns an empty string in every case.
	 */
	@Override
	public String getCustomUIJoinScript(UIContext context)
	{
		StringBuffer html = new StringBuffer();
		isMobile(context.getUserContext());
		return html.toString();
	}

	@Override
	public String getReadonlyUI(UIContext context, String value, boolean isApplyDisplayRule)
	{
		// Read-only view: a hidden config input, the hidden value field, then a label holding the
		// display text, optionally as links.
		boolean isMobile = isMobile(context.getUserContext());
		JSONObject configJson = super.getConfigJson(context.getBoItemModel(), context);
		boolean isAdvance = configJson.getBooleanValue("isAdvance");
		String separator = (isAdvance && UtilString.isNotEmpty(configJson.getString("separator"))) ? configJson.getString("separator") : ",";
		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		html.append("<input type='hidden' name='CONFIG_" + BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName()
				+ boItemModel.getName() + "' value = '" + configJson.toJSONString() + "' id='CONFIG_"
				+ BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName() + boItemModel.getName() + "' >");
		html.append(getHiddenUI(context));
		String showValue = "";
		//给定参数getComboboxSourceByValue，进行只针对选中值的处理
		if (UtilString.isNotEmpty(value))
		{
			// value only decides whether a lookup happens. The lookup itself uses this component's
			// context value, with main form data available for $getform placeholders.
			Map<String, Object> mso = new HashMap<String, Object>();
			FormEngineContext formEngineContext = context.getFormEngineContext();
			mso.put("mainFormData", formEngineContext.getExtendParams().get("mainFormData"));
			Map<String, Object> dataSourceMap = getComboboxSourceByValue(formEngineContext.getBoData(), getContext().getBoItemModel(),
					configJson, getContext().getValue(), mso);
			String[] vArray = getContext().getValue().split("|".equals(separator) ? "\\|" : separator);
			for (int i = 0; i < vArray.length; i++)
			{
				String v = vArray[i];
				Object obj = dataSourceMap.get(v);
				obj = obj == null ? "" : obj;
				showValue += obj + separator;
			}
			//去掉结尾的分隔符
			if (showValue.length() > 0)
			{
				// Labels that are not found become "", and the final separator character is
				// removed.
				showValue = showValue.substring(0, showValue.length() - 1);
			}
		}
		html.append("<label id='").append(context.getBoItemModel().getName()).append("_Readonly'>");
		// Falls back to the edit-grid label tags when no label was found or the text equals the
		// raw value.
		showValue = getValueByKey(context.getFormEngineContext(), showValue);
		String appId = "";
		if (context.getProcessInstance() != null)
		{
			String processDefId = context.getProcessInstance().getProcessDefId();
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
			appId = pd.getAppId();
		}
		else if (context.getFormModel() != null)
		{
			appId = context.getFormModel().getAppId();
		}
		// The text is then translated for the app; an empty result becomes "&nbsp;" so the label
		// keeps its height.
		showValue = I18nRes.findValue(appId, showValue);
		if (UtilString.isEmpty(showValue))
		{
			showValue = "&nbsp;";
		}

		boolean hasRelateForm = false;
		//只读时点击跳转到URL或表单
		if (configJson.containsKey("boUrlFormData") && !"&nbsp;".equals(showValue))
		{
			// "boUrlFormData" chooses the link: "nothing" adds none, "setUrl" links to a URL
			// evaluated as an at-script, and any other choice links to a form.
			String urlFormDataStr = configJson.getString("boUrlFormData");
			if (!UtilString.isEmpty(urlFormDataStr))
			{
				JSONObject urlFormData = JSONObject.parseObject(urlFormDataStr);
				String hrefSelVal = urlFormData.getString("hrefSelVal");
				if (!"nothing".equals(hrefSelVal))
				{
					if ("setUrl".equals(hrefSelVal))
					{
						//设置URL，超链接到指定URL
						hasRelateForm = true;
						String url = SDK.getRuleAPI().executeAtScript(urlFormData.getString("urlVal"), context);
						String target = urlFormData.getString("winPosition");
						// Desktop opens the URL in a new tab. Mobile, or a "sideBarWin" target,
						// goes through the client relate-form call, which also receives the side
						// bar title and width.
						if (!"sideBarWin".equals(target))
						{
							if (isMobile)
							{
								html.append("<a style='color:#3a8edf;cursor:pointer;' ")
										.append(Html
												.toHtmlJSEvent("onClick", "AWSFormUI.gotoRelateForm", new Object[] { "", "", "", "", url, "",
														"", isMobile, false })).append(">");
							}
							else
							{
								html.append("<a style='color:#3a8edf;cursor:pointer;' target='_blank' href='").append(url).append("'>");
							}
						}
						else
						{
							String barTitle = urlFormData.getString("barTitle");
							String barWidth = urlFormData.getString("barWidth");
							html.append("<a style='color:#3a8edf;cursor:pointer;' ")
									.append(Html
											.toHtmlJSEvent("onClick", "AWSFormUI.gotoRelateForm", new Object[] { "", "", "", "", url,
													barTitle, barWidth, isMobile, false })).append(">");
						}
						html.append(showValue).append("</a>");

					}
					else
					{//超链接到表单

						// With no "sourceFieldVal" no link is made, and the text is rendered as
						// plain or tag labels below.
						String fieldVal = value;
						String formDefId = urlFormData.getString("formModelId");
						String sourceField = urlFormData.getString("sourceFieldVal");
						boolean isCurrentField = true;
						if (sourceField != null)
						{
							hasRelateForm = true;
							if (sourceField.startsWith("$["))
							{
								//引用字段 $[字段名]
								sourceField = sourceField.substring(2, sourceField.length() - 1);
								// "$[FIELD]" names a field. For another field, or when the own
								// value is empty, the value is read from the record, and a missing
								// value becomes "error_not_find_FIELD". Any other text is
								// evaluated as an at-script.
								if (!sourceField.equals(context.getBoItemModel().getName()) || "".equals(fieldVal))
								{
									FormEngineContext formEngine = context.getFormEngineContext();
									BO boData = formEngine.getBoData();
									isCurrentField = false;
									if (boData != null)
									{
										fieldVal = (String) boData.get(sourceField);
									}
									if (fieldVal == null)
									{
										fieldVal = "error_not_find_" + sourceField;
									}
								}
							}
							else
							{
								fieldVal = SDK.getRuleAPI().executeAtScript(sourceField, context);
							}
							String boItemDefId = boItemModel.getId();
							// One link per label, paired with stored values by position. For
							// labels "A,B", values "a,b" and separator ";", the links are "A;"
							// (opening a) and "B" (opening b). A value missing at that position
							// passes "".
							if (!"AWSUI.Text".equals(boItemModel.getComponentId()) && isCurrentField && configJson.containsKey("separator"))
							{
								if ("AWSUI.ComboBox".equals(boItemModel.getComponentId()) && showValue.contains(","))
								{
									showValue = showValue.replaceAll(",", separator);
									fieldVal = fieldVal.replaceAll(",", separator);
								}
								String[] showValArr = new String[0], fieldValArr = new String[0];
								if ("|".equals(separator))
								{
									showValArr = showValue.split("\\|");
									fieldValArr = fieldVal.split("\\|");
								}
								else
								{
									showValArr = showValue.split(separator);
									fieldValArr = fieldVal.split(separator);
								}
								for (int m = 0; m < showValArr.length; m++)
								{
									String fieldValue = "";
									if (m < fieldValArr.length)
									{
										fieldValue = fieldValArr[m];
									}
									html.append("<a style='color:#3a8edf;cursor:pointer;' ")
											.append(Html
													.toHtmlJSEvent("onClick", "AWSFormUI.gotoRelateForm", new Object[] {
															boItemModel.getBoModelId(), formDefId, fieldValue, boItemDefId, "", "", "",
															isMobile, true })).append(">");
									if (m < showValArr.length - 1)
									{
										html.append(showValArr[m]).append(separator).append("</a>");
									}
									else
									{
										html.append(showValArr[m]).append("</a>");
									}
								}
							}
							else
							{
								html.append("<a style='color:#3a8edf;cursor:pointer;' ")
										.append(Html
												.toHtmlJSEvent("onClick", "AWSFormUI.gotoRelateForm", new Object[] {
														boItemModel.getBoModelId(), formDefId, fieldVal, boItemDefId, "", "", "", isMobile,
														false })).append(">");
								html.append(showValue).append("</a>");
							}

						}
					}
				}
			}
		}

		//非超链接时，多选值按标签样式显示
		if (!hasRelateForm)
		{
			// Without links, a "multiple" field shows each label in its own shaded tag; otherwise
			// the text is written as it is.
			String multiple = configJson.getString("multiple");
			if (!"&nbsp;".equals(showValue) && "true".equals(multiple))
			{
				String[] showValueArr = null;
				//加入了separator |
				if (separator.equals("|"))
				{
					showValueArr = showValue.split("\\|");
				}
				else
				{
					showValueArr = showValue.split(separator);
				}
				for (int i = 0; i < showValueArr.length; i++)
				{
					html.append(
							"<label style='padding: 0px 0 0px 6px;border-radius: 3px;margin: 0px 3px 1px 0;display:inline-block;background-color:#E4E4E4;padding-right: 3px;border-color: #eee;'>")
							.append(showValueArr[i]).append("</label>");
				}
			}
			else
			{
				html.append(showValue);
			}
		}
		html.append("</label>");
		if (isMobile)
		{
			StringBuilder mobile = new StringBuilder();
			mobile.append(html.toString());
			return mobile.toString();
		}
		else
		{
			return html.toString();
		}
	}

	private String getValueByKey(FormEngineContext formEngineContext, String showValue)
	{
		// Returns the looked-up text unless it is empty or equal to the raw stored value, in which
		// case the edit-grid label tags are used instead.
		if (UtilString.isNotEmpty(showValue) && !showValue.equals(this.getContext().getValue()))
		{
			return showValue;
		}
		else
		{
			return getEditGridDisplayValue(formEngineContext);
		}
	}
}
