/*
 * Turns raw column values into display text for data-window grids and exports, driven by a JSON
 * "show rule" per column. Static helpers format one string by dfconfig type (number, percent,
 * currency, unit conversion, date). Instance methods read values from a ResultSet, pass them
 * through decryptBO, and map codes to labels through org lookups, foreign-key queries, SQL
 * lookups, JSON data sources, dictionaries or inline "cons" lists. Lookup tables live in
 * ruleCache, so one instance reuses them across all rows it formats. Callers set boItemModel/boId
 * and isExpData before formatting any rows that depend on them.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BOEngine;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.TypeUtil;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ShowRule {

	/**
	 * Shared logger, used by getSQLRecord to report a lookup query that throws.
	 */
	private static Logger logger = LogAPI.getLogger(ShowRule.class);

	/**
	 * User context used by getSQLRecord to open the data source. Most public methods take their
	 * own `me` argument instead.
	 */
	private UserContext me;

	/**
	 * Application id used by keydict dictionary lookups and by the zero fallback in
	 * getBOItemDisplayValue.
	 */
	private String appId;

	// 在FK显示规则中用于解密
	private BOItemModel boItemModel;

	// 在FK显示规则中用于解密
	private String boId;

	/**
	 * Outer key is either the rule JSON text (SQL, json, keydict and cons rules) or the FK query
	 * prefix plus the key values. The inner map goes from stored value to display text, or is the
	 * fetched FK row. Entries are never evicted, so the cache grows for the life of the instance.
	 */
	private Map<String, Map<String, String>> ruleCache = new HashMap<String, Map<String, String>>();

	/**
	 * boItemModel and boId stay null here, so decryptBO returns values unchanged until both
	 * setters are called.
	 */
	public ShowRule(UserContext me, String appId) {
		this.me = me;
		this.appId = appId;
	}

	/**
	 * Only dftype "currency" changes the number itself; every other type just gets the configured
	 * prefix and suffix. Example: dfconfig {dftype:"currency", fmtnum:2, prefix:"$"} turns
	 * "1234.5" into "$" followed by the toFixMoney result with two decimals. Null or empty input
	 * is returned as is.
	 */
	public static String getValueWithPAndS(JSONObject rulejson, String value) {
		if (UtilString.isEmpty(value)) {
			return value;
		}
		// Without a dfconfig object the value is returned untouched, with no prefix or suffix.
		if (null != rulejson && rulejson.getJSONObject("dfconfig") != null) {
			JSONObject dfconfig = rulejson.getJSONObject("dfconfig");
			switch (DataWindowUtil.jsonNullDef(dfconfig, "dftype")) {
			case "currency":
				// 货币
				int digit = dfconfig.getInteger("fmtnum") != null ? dfconfig
						.getInteger("fmtnum") : 0;
				// If toFixMoney throws, the raw value is kept and still gets the prefix and suffix
				// below.
				try {
					value = UtilNumber.toFixMoney(value, digit);
				} catch (Exception e) {
					// 异常不处理
				}
				break;
			default:
				break;
			}
			// A missing prefix or suffix becomes "", so the concatenation never inserts the text
			// "null".
			String prefix = dfconfig.getString("prefix") == null ? "" : dfconfig
					.getString("prefix");
			String suffix = dfconfig.getString("suffix") == null ? "" : dfconfig
					.getString("suffix");
			value = prefix + value + suffix;
		}
		return value;
	}

	/**
	 * 根据显示规则，返回数据结果值
	 *
	 * @param appId
	 * @param invokeInfo
	 * @param me
	 * @param rulejson
	 * @param value
	 * @return 数据结果值
	 */
	public static String getColumnDfValue(String appId, String invokeInfo,
			UserContext me, JSONObject rulejson, String value,
			String columnTypeName) {

		// Null or empty input is returned as is, so the branches below can call matches and length
		// on the value.
		if (UtilString.isEmpty(value)) {
			return value;
		}
		if (null != rulejson && rulejson.getJSONObject("dfconfig") != null) {

			JSONObject dfconfig = rulejson.getJSONObject("dfconfig");
			String prefix = "";
			String suffix = "";
			// 零值隐藏
			boolean zeroHide = DataWindowUtil.jsonNullDef(dfconfig, "zeroHide",
					false);
			// Matches one or more zeros, optionally followed by groups of "." and zeros. "0", "00"
			// and "0.00" match; "0.5" and "" do not.
			String exgZero = "^0+(\\.0+)*$"; // 0、00、0.00
			switch (DataWindowUtil.jsonNullDef(dfconfig, "dftype")) {
			// fmtnum is a DecimalFormat pattern here, not a digit count. With "#,##0.00", "1234.5"
			// becomes "1,234.50". With the default "#", "1234.5" becomes "1234", because
			// DecimalFormat rounds half-even to an integer.
			case "num":
				// 数字
				String fmt = DataWindowUtil.jsonNullDef(dfconfig, "fmtnum");
				if (!"".equals(fmt)) {
					DecimalFormat df = new DecimalFormat(fmt);
					try {
						// Non-numeric text makes parseDouble throw. The raw value is kept and a
						// warning goes to the app log via issueWarnLog.
						value = df.format(Double.parseDouble(value));
					} catch (Exception e) {
						issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,值："
								+ value);
					}
				} else {
					DecimalFormat df = new DecimalFormat("#");
					try {
						value = df.format(Double.parseDouble(value));
					} catch (Exception e) {
						issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,值："
								+ value);
					}
				}
				break;
			// Multiplies by 100, rounds half-up to fmtnum decimals (default 0) and appends "%".
			// Example: "0.125" with no fmtnum gives 12.5, which rounds to "13%".
			case "percent":
				// 百分比
				int digit = dfconfig.getInteger("fmtnum") != null ? dfconfig
						.getInteger("fmtnum") : 0;
				try {
					value = new BigDecimal(Double.parseDouble(value) * 100)
							.setScale(digit, BigDecimal.ROUND_HALF_UP)
							+ "%";
				} catch (Exception e) {
					issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,值："
							+ value);
				}
				break;
			// Each occurrence of the word "value" in unitScript is replaced by the number, and the
			// JavaScript engine evaluates the result. The answer is rounded to fmtuc decimals, or
			// money-formatted when thousands is true. Example: script "value/1000" with value
			// "2500" and fmtuc 1 evaluates "2500/1000" = 2.5 and gives "2.5".
			case "unitConversion":
				// 单位换算
				if (UtilString.isEmpty(value)) {
					return "";
				}
				if (zeroHide && value.matches(exgZero)) {
					return "";
				}
				String unitScript = dfconfig.getString("unitScript");
				if (!UtilString.isEmpty(unitScript)) {
					int digit2 = dfconfig.getInteger("fmtuc") != null ? dfconfig
							.getInteger("fmtuc") : 0;

					Boolean thousands = DataWindowUtil.jsonNullDef(dfconfig, "thousands", false);
					try {
						// toNumberLiteral throws for non-numeric text, and the generic catch logs
						// it. Only numeric text is ever written into the script.
						unitScript = unitScript.replaceAll("value", toNumberLiteral(value));
						ScriptEngineManager manager = new ScriptEngineManager();
						ScriptEngine engine = manager
								.getEngineByName("js");
						// The result is cast to double. A result that is not a Double throws and
						// is logged by the second catch, leaving the value unformatted.
						Object result = engine.eval(unitScript);
						if(thousands){
							value = UtilNumber.toFixMoney((double)result,digit2);
						}else{
							value = new BigDecimal(((double) result))
									.setScale(digit2, BigDecimal.ROUND_HALF_UP)
									+ "";
						}
					} catch (ScriptException scriptEx) {
						issueWarnLog(appId, invokeInfo
								+ "显示规则单位换算时表达式执行错误,值：" + value);
					} catch (Exception e) {
						issueWarnLog(appId, invokeInfo
								+ "显示规则单位换算时格式化非数字字符串,值：" + value);
					}

				}
				break;
			// Currency uses toFixMoney with fmtnum decimals, defaulting to 0. On failure the raw
			// value is kept and a warning is logged.
			case "currency":
				// 货币
				int digit2 = dfconfig.getInteger("fmtnum") != null ? dfconfig
						.getInteger("fmtnum") : 0;
				try {
					value = UtilNumber.toFixMoney(value, digit2);
				} catch (Exception e) {
					issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,值："
							+ value);
				}
				break;
			// For columns not typed DATE or TIMESTAMP, the text is parsed with the fmtdatebase
			// pattern. For date-typed columns, text of up to 10 characters is parsed as
			// yyyy-MM-dd, and longer text containing both a space and a colon as yyyy-MM-dd
			// HH:mm:ss; any other longer text is left as is. A parse failure keeps the value and
			// logs a warning.
			case "date":
				String fmtdate = DataWindowUtil.jsonNullDef(dfconfig, "fmtdate");
				try {
					if (!columnTypeName.startsWith("DATE")
							&& !columnTypeName.startsWith("TIMESTAMP")) {
						value = value == null ? "" : value;
						String fmtdatebase = DataWindowUtil.jsonNullDef(
								dfconfig, "fmtdatebase");
						value = UtilDate.datetimeFormat(
								UtilDate.parse(value, fmtdatebase), fmtdate);
					} else {
						if (value.length() <= 10) {
							value = UtilDate.datetimeFormat(
									UtilDate.parse(value,"yyyy-MM-dd"), fmtdate);
						} else {
							if (value.indexOf(" ") > -1
									&& value.indexOf(":") > -1) {
								value = UtilDate.datetimeFormat(UtilDate.parse(value,
										"yyyy-MM-dd HH:mm:ss"), fmtdate);
							}
						}
					}
				} catch (Exception e) {
					issueWarnLog(appId, invokeInfo + "显示规则格式化非日期字符串,值："
							+ value);
				}
				break;
			}
			// Zero hiding runs on the formatted result. With "num" and the default "#" pattern,
			// "0.4" first becomes "0", which then matches and is blanked.
			if(zeroHide && value.matches(exgZero)){
				value ="";
			}else{
				value = prefix + value + suffix;
			}
		}
		return value;
	}

	/**
	 * Looks up the application context by id and writes the warning to that app's log. Every
	 * formatting failure in the static and overloaded formatters reports through here.
	 */
	public static void issueWarnLog(String appId, String msg) {
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		AppsLogger.warn(app, msg);
	}

	/**
	 * 将值转换为数字字面量，非数字时抛出NumberFormatException
	 */
	private static String toNumberLiteral(String value) {
		// The text is trimmed and reparsed, so the script sees plain notation: " 1E+3 " becomes
		// "1000". Non-numeric text throws NumberFormatException.
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * 拼consLog提示头
	 *
	 * @param categoryName
	 * @param categoryTypeName
	 * @param name
	 * @param childName
	 * @return
	 */
	public static String makeMsgHead(String categoryName,
			String categoryTypeName, String name, String childName) {
		// Joins the four parts with "-->" and ends with "中". Example: ("App","Form","Grid","Col")
		// gives "App-->Form-->Grid-->Col中". A null part appears as "null".
		StringBuffer sb = new StringBuffer();
		sb.append(categoryName).append("-->");
		sb.append(categoryTypeName).append("-->");
		sb.append(name).append("-->").append(childName).append("中");
		return sb.toString();
	}

	//是否导出Excel使用
	private boolean isExpData= false;


	/**
	 * 是否导出Excel使用
	 * @param isExpData
	 */
	public void setExpData(boolean isExpData) {
		this.isExpData = isExpData;
	}

	public BOItemModel getBoItemModel() {
		return boItemModel;
	}

	/**
	 * 在FK显示规则中用于解密
	 * @param boItemModel
	 */
	public void setBoItemModel(BOItemModel boItemModel) {
		this.boItemModel = boItemModel;
	}

	public String getBoId() {
		return boId;
	}

	/**
	 * 在FK显示规则中用于解密
	 * @param boId
	 */
	public void setBoId(String boId) {
		this.boId = boId;
	}

	public UserContext getMe() {
		return me;
	}

	public void setMe(UserContext me) {
		this.me = me;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Passes an empty separator, so the overload below detects the separator from the value
	 * itself.
	 */
	public String getColumnShowRuleValue(UserContext me, JSONObject rulejson,
			String field, String value, ResultSet rs) {
		String separator = "";
		return getColumnShowRuleValue(me, rulejson, field, value, separator,
				rs);
	}

	/**
	 * @param me
	 * @param rulejson
	 *            显示规则
	 * @param field
	 *            显示字段
	 * @param value
	 *            当前结果值
	 * @param separator
	 *            多值分隔符，为空时自动识别
	 * @param rs
	 *            当前行|列，获取外键字段的值使用，可为null
	 * @return 显示值
	 */
	public String getColumnShowRuleValue(UserContext me, JSONObject rulejson,
			String field, String value, String separator, ResultSet rs) {
		// A null rule or a null value is returned unchanged. An explicit separator is used as
		// given, with "|" escaped because split takes a regex. Otherwise a space wins, then "|",
		// then ",", and only the first match is used. Example: "a,b|c" has no space, so it splits
		// on "|" into "a,b" and "c".
		if (null != rulejson && value != null) {

			// 空格 | 逗号的值的解析
			String[] sa = null;
			String sep = " ";
			if (UtilString.isNotEmpty(separator)) {
				sep = separator;
				if (sep.equals("|")) {
					// 特殊字符 需要 \ 转意
					sa = value.split("\\|");
				} else {
					sa = value.split(sep);
				}
			} else {
				if (value.indexOf(" ") > -1) {
					sa = value.split(" ");
				}
				// 符合显示规则原则，不要随意拆分值。
				if (value.indexOf("|") > -1 && sa == null) {
					sa = value.split("\\|");
					sep = "|";
				}
				if (value.indexOf(",") > -1 && sa == null) {
					sa = value.split(",");
					sep = ",";
				}
			}

			// 人员 角色 部门 团队
			String type = DataWindowUtil.jsonNullDef(rulejson, "type");
			// Org rules resolve each part through orgShowRule. A part that does not resolve keeps
			// its raw id and is returned without going through getEveryRuleValue.
			if ("org".equals(type)) {
				String orgtype = DataWindowUtil.jsonNullDef(rulejson,
						"orgtype");
				if (sa != null) {
					// 多值
					int valueCount = sa.length;
					// Outside export, multiple users become a JSON string
					// {typeS:"AWS_OBJ_ORG_USER", sep, values:[...]}. Each entry holds userid and
					// username, or just value when the id is unknown.
					if (orgtype.equals("user") && !isExpData) {
						// 收集人员，且非导出。
						JSONObject valuesJo = new JSONObject();
						valuesJo.put("typeS", "AWS_OBJ_ORG_USER");
						valuesJo.put("sep", sep);
						JSONArray ja = new JSONArray();
						for (int i = 0; i < valueCount; i++) {
							String val = sa[i];
							String changeVal = orgShowRule(orgtype, val);
							JSONObject jo = new JSONObject();
							if (changeVal != null) {
								jo.put("userid", val);
								jo.put("username", changeVal);
							} else {
								jo.put("value", val);
							}
							ja.add(jo);
						}
						valuesJo.put("values", ja);
						value = valuesJo.toString();
					} else {
						StringBuffer newValue = new StringBuffer();
						for (int i = 0; i < valueCount; i++) {
							String val = sa[i];
							String changeVal = orgShowRule(orgtype, val);
							newValue.append(
									changeVal != null ? changeVal : val).append(
									sep);
						}
						// With the single-character separators detected above, deleting the last
						// character removes the separator appended after the final part.
						if (newValue.length() > 0) {
							newValue.deleteCharAt(newValue.length() - 1);
						}
						value = newValue.toString();
					}

				} else {
					// A single user id outside export becomes a single-quoted object literal
					// string carrying the id and name. Other org types are replaced by their name,
					// and an id with no match is left unchanged.
					String newVal = orgShowRule(orgtype, value);
					if (newVal != null) {
						if (orgtype.equals("user") && !isExpData) {
							// 解析出来的是ID
							value = "{typeS:'AWS_OBJ_ORG_USER',userid : '"
									+ value + "',username : '" + newVal + "'}";
						} else {
							value = newVal;
						}
					}
				}
				return value;
			}
			// kv类型
			if (sa != null) {
				// 多值
				StringBuffer newValue = new StringBuffer();
				int valueCount = sa.length;
				for (int i = 0; i < valueCount; i++) {
					String val = sa[i];
					Object mv = getEveryRuleValue(me, rulejson, val, rs);
					if (null != mv) {
						newValue.append(mv).append(sep);
					}
				}
				if (newValue.length() > 0) {
					newValue.deleteCharAt(newValue.length() - 1);
				}
				value = newValue.toString();
				return value;
			} else {
				return getEveryRuleValue(me, rulejson, value, rs);
			}
		}
		return value;
	}

	/**
	 * Foreign-key rules with a row read the key columns from that row and query the primary table
	 * once per distinct key. They return the configured column, or "" when nothing matches. Other
	 * rules build a value-to-label map once per rule JSON and look the value up. Unmatched values
	 * are returned unchanged.
	 */
	private String getEveryRuleValue(UserContext me, JSONObject rulejson,
			String value, ResultSet rs) {

		String type = DataWindowUtil.jsonNullDef(rulejson, "type");
		if ("linkforeignkey".equals(type) && rs != null) {
			String def = "";
			// The names are upper-cased. fkFieldName and pkFieldName may each list several
			// comma-separated columns, which getFKRecord pairs by position.
			String fk = rulejson.getString("fkFieldName").toUpperCase();
			String source_table = rulejson.getString("pkTableName")
					.toUpperCase();
			String source_pk = rulejson.getString("pkFieldName").toUpperCase();
			String source_f = rulejson.getString("pkField").toUpperCase();
			if (source_table.length() > 0 && source_pk.length() > 0
					&& source_f.length() > 0) {
				// 外键
				String[] keys = fk.split(",");

				Object fkValues[] = new Object[keys.length];
				StringBuilder fkValue = new StringBuilder();
				try {
					for (int i = 0; i < keys.length; i++) {
						fkValues[i] = rs.getObject(keys[i]);
						// The string forms of the key columns are appended to extend the cache key
						// used below.
						fkValue.append(rs.getString(keys[i]));
						// Any null key column means there is nothing to join on, so "" is returned
						// without running a query.
						if (fkValues[i] == null) {
							return def;
						}
					}
				} catch (Exception e) {
					System.err.println("DW显示规则外键配置错误：" + rulejson);
					e.printStackTrace();
					return def;
				}
				// Table and column names come from the rule config. The key values are bound as
				// parameters later, in getFKRecord.
				String sql = "select " + source_f + " from " + source_table
						+ " where ";
				Map cacheFKRecord = null;
				String key = sql +  fkValue;
				// containsKey is used rather than get, so a null result (no matching row) is
				// cached too and not queried again for the same key.
				if (!ruleCache.containsKey(key)) {
					cacheFKRecord = getFKRecord(sql, source_pk, fkValues);
					ruleCache.put(key, cacheFKRecord);
				} else {
					cacheFKRecord = ruleCache.get(key);
				}

				Object o = null;
				// A missing column, or one whose converted text is empty, falls back to "".
				if (cacheFKRecord != null
						&& null != (o = cacheFKRecord.get(source_f))) {

						String v = TypeUtil
								.convert(o, String.class);
						return UtilString.isEmpty(v) ? def : v;
				}
				return def;

			}
		}

		// The whole rule JSON text is the cache key, so columns with identical rules share one
		// lookup map.
		String key = rulejson.toString();
		String fieldValue = value;
		// For SQL rules whose sqlget is "child|parent", the lookup uses the current row's parent
		// column rather than this value. Example: "ID|PARENT_ID" looks up the row's PARENT_ID in a
		// map keyed by ID. If that column is absent, the SQLException is ignored and the current
		// value is used.
		if ("SQL".equals(type) && rs != null) {
			String[] ss = rulejson.getString("sqlget").split("\\|");
			// 尝试参照当前字段的值，如果是主外键配置，ss大于1,
			if (ss.length > 1) {
				try {
					fieldValue = rs.getString(ss[1]);
				} catch (SQLException e) {
					// 主外键配置错误时，不执行"显示规则"。和查询结果中没有此字段。二合一
				}
			}
		}
		// On a cache hit, a value missing from the map is shown as stored.
		if(ruleCache.get(key) != null) {
			String showValue = ruleCache.get(key).get(fieldValue);
			return (showValue == null)? value:showValue;
		}else {
			if ("SQL".equals(type)) {
				String dataField = rulejson.getString("sqlget");

				String displayField = rulejson.getString("sqlshow");
				String sql = rulejson.getString("sqlselect");
				// 动态SQL或者接口SQL需要支持 目前采用替换方式。
				sql = SDK.getRuleAPI().executeAtScript(sql, me);
				dataField = SDK.getRuleAPI().executeAtScript(dataField, me);

				// sqlget配置的可能是主外键配置:子id|父id
				String[] ss = dataField.split("\\|");
				if (ss.length > 1) {
					dataField = ss[0];
				}

				displayField = SDK.getRuleAPI().executeAtScript(displayField,
						me);
				String source = rulejson.getString("dbsource");
				// An empty sqlshow makes the key column double as the display column.
				if ("".equals(displayField)) {
					displayField = dataField;
				}
				// getSQLRecord returns a possibly empty map even when the query fails. That map is
				// cached, so the query is not retried by this instance.
				HashMap<String, String> hm = getSQLRecord(sql, source, dataField,
						displayField);
				ruleCache.put(key, hm);
			} else if ("linkforeignkey".equals(type) && rs != null) {
				// 外键规则不在此处建立缓存
			} else if (("json").equals(type)) {
				// Each item from the JSON data source contributes its "value" as the key and its
				// "label" as the text.
				UIJsonDataSourceUtil jsonutil = new UIJsonDataSourceUtil();
				JSONArray ja = jsonutil.getDataSource(me, rulejson);
				Map<String, String> hm = new HashMap<String, String>();
				int size = ja.size();
				for(int i=0;i<size;i++) {
					JSONObject jo = ja.getJSONObject(i);
					hm.put(jo.getString("value"), jo.getString("label"));
				}
				ruleCache.put(key, hm);
			}else if("keydict".equals(type.toLowerCase())){
				if(value==null){
					return value;
				}
				String keydict = DataWindowUtil.jsonNullDef(rulejson, "keydict");
				//是否过滤字典状态：仅启用/包含启用|停用//参考UIDictUtil
				me.setExtParam("isActive", false);//即：“包含启用|停用的数据”
				Map mp = UIDictUtil.getDictData(me, keydict, appId, null);
				ruleCache.put(key, mp);
			} else {

				// Any other non-empty type is read as an inline "cons" list: entries separated by
				// "|", each either "code:label" or a bare "code" shown as itself. Example:
				// "1:Yes|0:No| 2 " gives {1→Yes, 0→No, 2→2}. An empty type builds nothing and
				// returns the value as is.
				if (!"".equals(type)) {
					Map<String, String> map = new HashMap<String, String>();
					String cons = rulejson.getString("cons");
					cons = SDK.getRuleAPI().executeAtScript(cons, me);
					String[] v = cons.split("\\|");
					for (String data : v) {
						data = data.trim();
						String dataOfValue = "";
						String dataOfDisplay = "";
						if (data.length() > 0) {
							if (data.indexOf(":") == -1) {
								dataOfDisplay = data;
								dataOfValue = dataOfDisplay;
							} else {
								String[] vs = data.split(":");
								if (vs.length == 2) {
									dataOfValue = vs[0];
									dataOfDisplay = vs[1];
								} else if (vs.length == 1) {
									dataOfValue = vs[0];
									dataOfDisplay = dataOfValue;
								}
							}
							map.put(dataOfValue, dataOfDisplay);
						}
					}
					ruleCache.put(key, map);
				}
			}

			// 补充解析结果
			if(ruleCache.get(key)!=null){
				String showValue = ruleCache.get(key).get(fieldValue);
				return (showValue==null)?value:showValue;
			}
		}

		return value;
	}

	/**
	 * 人员 角色 部门 团队 公司的显示规则
	 *
	 * @param orgtype
	 * @param value
	 * @return
	 */
	public String orgShowRule(String orgtype, String value) {
		// Returns the display name for the org object, or null when the type is not handled or no
		// record is found. A null result lets callers keep the raw id.
		switch (orgtype) {
		case "user":
			UserModel userm = SDK.getORGAPI().getUser(value);
			if (userm != null) {
				value = userm.getUserName();
			} else {
				return null;
			}
			break;
		case "role":
			RoleModel rm = SDK.getORGAPI().getRoleById(value);
			if (rm != null) {
				value = rm.getName();
			} else {
				return null;
			}
			break;
		case "team":
			TeamModel tc = TeamCache.getModel(value);
			if (tc != null) {
				value = tc.getName();
			} else {
				return null;
			}
			break;
		case "dept":
			DepartmentModel dm = SDK.getORGAPI().getDepartmentById(value);
			if (dm != null) {
				value = dm.getName();
			} else {
				return null;
			}
			break;
		case "deptPath":
			// 路径
			if (value.endsWith("/")) {
				value = value.substring(0, value.length() - 1);
				value = value.substring(value.lastIndexOf("/") + 1,
						value.length());
			} else {
				value = value.substring(value.lastIndexOf("/") + 1,
						value.length());
			}
			DepartmentModel deptModelByPath = SDK.getORGAPI().getDepartmentById(value);
			if (deptModelByPath != null) {
				value = deptModelByPath.getPathNameOfCache();
			} else {
				return null;
			}
			break;
		case "company":
			// 公司
			CompanyModel companyModel = SDK.getORGAPI().getCompanyById(value);
			if (companyModel != null) {
				value = companyModel.getName();
			} else {
				return null;
			}
			break;
		default:
			return null;
		}

		return value;
	}

	/**
	 * 根据显示规则，返回数据处理结果值
	 *
	 * @param appId
	 * @param invokeInfo
	 * @param me
	 * @param rulejson
	 * @param columnTypeName
	 * @return 数据处理结果值
	 * @throws SQLException
	 */
	public String getColumnDfValue(String appId, String invokeInfo,
			UserContext me, JSONObject rulejson, String columnTypeName,
			ResultSet rs, int index) throws SQLException {

		// Reads column index + 1 because the index is 0-based and JDBC columns are 1-based. Each
		// dftype branch reads, decrypts via decryptBO, checks for empty and zero values, and then
		// formats. With no dfconfig, date-typed columns are formatted as datetime, and other
		// columns are read as decrypted text.
		String columnValue = "";
		if (null != rulejson && rulejson.getJSONObject("dfconfig") != null) {
			JSONObject dfconfig = rulejson.getJSONObject("dfconfig");
			String prefix = "";
			String suffix = "";
			// 零值隐藏
			boolean zeroHide = DataWindowUtil.jsonNullDef(dfconfig, "zeroHide",
					false);
			String exgZero = "^0+(\\.0+)*$"; // 0、00、0.00
			switch (DataWindowUtil.jsonNullDef(dfconfig, "dftype")) {
			case "num":
				// 数字
				columnValue = rs.getString(index + 1) != null ? rs
						.getString(index + 1) : "";
				// Decryption comes before the emptiness and zero checks, so those checks see the
				// plain value.
				columnValue = decryptBO(columnValue);
				if (UtilString.isEmpty(columnValue)) {
					return "";
				}
				// 零值隐藏
				if (zeroHide && columnValue.matches(exgZero)) {
					return "";
				}
				String fmt = DataWindowUtil.jsonNullDef(dfconfig, "fmtnum");
				if (!"".equals(fmt)) {
					try {
						DecimalFormat df = new DecimalFormat(fmt);
						columnValue = df.format(Double.parseDouble(columnValue));
					} catch (Exception e) {
						issueWarnLog(appId, invokeInfo
								+ "显示规则格式化配置不正确或格式化非数字字符串,值："
								+ columnValue);
					}
				} else {
					DecimalFormat df = new DecimalFormat("#");
					try {
						columnValue = df.format(Double.parseDouble(columnValue));
					} catch (Exception e) {
						issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,值："
								+ columnValue);
					}
				}
				break;
			case "percent":
				// 百分比
				columnValue = rs.getString(index + 1) != null ? rs
						.getString(index + 1) : "";
				columnValue = decryptBO(columnValue);
				if (UtilString.isEmpty(columnValue)) {
					return "";
				}
				if (zeroHide && columnValue.matches(exgZero)) {
					return "";
				}
				int digit = dfconfig.getInteger("fmtnum") != null ? dfconfig
						.getInteger("fmtnum") : 0;
				try {
					columnValue = new BigDecimal(Double.parseDouble(columnValue) * 100)
						.setScale(digit, BigDecimal.ROUND_HALF_UP) + "%";
				} catch (Exception e) {
					issueWarnLog(appId, invokeInfo
							+ "显示规则格式化配置不正确或格式化非数字字符串,值："
							+ columnValue);
				}

				break;
			case "unitConversion":
				// 单位换算
				columnValue = rs.getString(index + 1) != null ? rs
						.getString(index + 1) : "";
				columnValue = decryptBO(columnValue);
				if (UtilString.isEmpty(columnValue)) {
					return "";
				}
				// 零值隐藏
				if (zeroHide && columnValue.matches(exgZero)) {
					return "";
				}
				String unitScript = dfconfig.getString("unitScript");
				// Here the placeholder is "$[value]", filled with the raw text, and the script
				// goes to executeAtScript instead of the JavaScript engine. No rounding or fmtuc
				// applies.
				if (!UtilString.isEmpty(unitScript)) {
					// 替换$[value]
					unitScript = unitScript
							.replaceAll("\\$\\[value\\]", columnValue);
					// 支持表达式
					columnValue = SDK.getRuleAPI().executeAtScript(unitScript,
							me);
				}
				break;
			case "currency":
				// 货币
				columnValue = rs.getString(index + 1) != null ? rs
						.getString(index + 1) : "";
				columnValue = decryptBO(columnValue);
				if (UtilString.isEmpty(columnValue)) {
					return "";
				}
				if (zeroHide && columnValue.matches(exgZero)) {
					return "";
				}
				int digit2 = dfconfig.getInteger("fmtnum") != null ? dfconfig
						.getInteger("fmtnum") : 0;
				try {
					columnValue = UtilNumber.toFixMoney(columnValue, digit2);
				} catch (Exception e) {
					issueWarnLog(appId, invokeInfo
							+ "显示规则格式化配置不正确或格式化非数字字符串,值："
							+ columnValue);
				}

				break;
			case "date":
				// 日期
				String fmtdate = DataWindowUtil.jsonNullDef(dfconfig, "fmtdate");
				// Date-typed columns are read with getTimestamp. Other columns are read as text
				// and parsed with fmtdatebase. A formatting failure leaves columnValue as it was
				// before the failing step.
				if (columnTypeName.startsWith("DATE")
						|| columnTypeName.startsWith("TIMESTAMP")) {
					// 日期
					java.sql.Timestamp date = rs.getTimestamp(index + 1);
					if (null == date) {
						return "";
					}
					try {
						columnValue = UtilDate.datetimeFormat(date, fmtdate);
					} catch (Exception e) {
						// 不符合日期格式的，忽略
					}
				} else {
					try{
						columnValue = rs.getString(index + 1) != null ? rs
								.getString(index + 1) : "";
						columnValue = decryptBO(columnValue);
						if(UtilString.isEmpty(columnValue)){
							return columnValue;
						}
						String fmtdatebase = DataWindowUtil.jsonNullDef(dfconfig,
								"fmtdatebase");
						columnValue = UtilDate.datetimeFormat(
								UtilDate.parse(columnValue, fmtdatebase), fmtdate);
					}catch(Exception e){
						//字符与原始配置不一致时，忽略，使返回值为原始值
					}

				}
				break;
			default:
				// 普通
				if (columnTypeName.startsWith("DATE")
						|| columnTypeName.startsWith("TIMESTAMP")) {
					// 日期
					java.sql.Timestamp date = rs.getTimestamp(index + 1);
					if (null == date) {
						return "";
					}
					columnValue = UtilDate.datetimeFormat(date);

					// A timestamp at midnight is shown as the date alone, without the time part.
					if (columnValue.indexOf("00:00:00") > -1) {
						columnValue = UtilDate.dateFormat(date);
					}
				} else {
					columnValue = rs.getString(index + 1) != null ? rs
							.getString(index + 1) : "";
					columnValue = decryptBO(columnValue);
				}
				break;
			}
			if(zeroHide && columnValue.matches(exgZero)){
				columnValue = "";
			}else{
				columnValue = prefix + columnValue + suffix;
			}
		} else {
			// 无显示规则
			if (columnTypeName.toUpperCase().startsWith("DATE")
					|| columnTypeName.toUpperCase().startsWith("TIMESTAMP")
					|| columnTypeName.toLowerCase().startsWith("datetime")) {
				Timestamp date = rs.getTimestamp(index + 1);
				if (null == date) {
					return "";
				}
				columnValue = UtilDate.datetimeFormat(date);
				if (columnValue.indexOf("00:00:00") > -1) {
					columnValue = UtilDate.dateFormat(date);
				}
			} else {
				columnValue = rs.getString(index + 1) != null ? rs
						.getString(index + 1) : "";
				columnValue = decryptBO(columnValue);
			}
		}

		return columnValue;
	}

	/**
	 * Same flow as the index-based overload, but it reads by column name. Its unitConversion
	 * branch uses the JavaScript engine with fmtuc and thousands, like the static formatter, and
	 * its warnings include the column name.
	 */
	public String getColumnDfValue(String appId, String invokeInfo,
			UserContext me, JSONObject rulejson, String columnTypeName,
			ResultSet rs, String columnName) throws SQLException {
		String columnValue = "";
		if (null != rulejson && rulejson.getJSONObject("dfconfig") != null) {
			JSONObject dfconfig = rulejson.getJSONObject("dfconfig");
			String prefix = "";
			String suffix = "";

			// 零值隐藏
			boolean zeroHide = DataWindowUtil.jsonNullDef(dfconfig, "zeroHide",
					false);
			String exgZero = "^0+(\\.0+)*$"; // 0、00、0.00
			switch (DataWindowUtil.jsonNullDef(dfconfig, "dftype")) {
			case "num":
				// 数字
				columnValue = rs.getString(columnName) != null ? rs
						.getString(columnName) : "";
				columnValue = decryptBO(columnValue);
				if (UtilString.isEmpty(columnValue)) {
					return "";
				}
				// 零值隐藏
				if (zeroHide && columnValue.matches(exgZero)) {
					return "";
				}
				String fmt = DataWindowUtil.jsonNullDef(dfconfig, "fmtnum");
				if (!"".equals(fmt)) {
						DecimalFormat df = new DecimalFormat(fmt);
						try {
							columnValue = df.format(Double.parseDouble(columnValue));
						} catch (Exception e) {
							issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,字段："
									+ columnName + ",值：" + columnValue);
						}

				} else {
						DecimalFormat df = new DecimalFormat("#");
						try {
							columnValue = df.format(Double.parseDouble(columnValue));
						} catch (Exception e) {
							issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,字段："
									+ columnName + ",值：" + columnValue);
						}
				}
				break;
			case "percent":
				// 百分比
				columnValue = rs.getString(columnName) != null ? rs
						.getString(columnName) : "";
				columnValue = decryptBO(columnValue);
				if (UtilString.isEmpty(columnValue)) {
					return "";
				}
				if (zeroHide && columnValue.matches(exgZero)) {
					return "";
				}
				int digit = dfconfig.getInteger("fmtnum") != null ? dfconfig
						.getInteger("fmtnum") : 0;
				try {
					columnValue = new BigDecimal(Double
							.parseDouble(columnValue) * 100).setScale(digit,
							BigDecimal.ROUND_HALF_UP)
							+ "%";
				} catch (Exception e) {
					issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,字段："
							+ columnName + ",值：" + columnValue);
				}
				break;
			case "unitConversion":
				// 单位换算
				columnValue =  rs.getString(columnName) != null ? rs
						.getString(columnName) : "";
				columnValue = decryptBO(columnValue);
				if (UtilString.isEmpty(columnValue)) {
					return "";
				}
				// 零值隐藏
				if (zeroHide && columnValue.matches(exgZero)) {
					return "";
				}
				String unitScript = dfconfig.getString("unitScript");
				if (!UtilString.isEmpty(unitScript)) {

					int digit2 = dfconfig.getInteger("fmtuc") != null ? dfconfig
							.getInteger("fmtuc") : 0;
					Boolean thousands = DataWindowUtil.jsonNullDef(dfconfig, "thousands", false);
					try {
						unitScript = unitScript.replaceAll("value", toNumberLiteral(columnValue));
						ScriptEngineManager manager = new ScriptEngineManager();
						ScriptEngine engine = manager
								.getEngineByName("js");
						Object result = engine.eval(unitScript);
						if(thousands){
							columnValue = UtilNumber.toFixMoney((double)result,digit2);
						}else{
							columnValue = new BigDecimal(((double) result))
									.setScale(digit2, BigDecimal.ROUND_HALF_UP)
									+ "";
						}
					} catch (ScriptException scriptEx) {
						issueWarnLog(appId, invokeInfo
								+ "显示规则单位换算时表达式执行错误,值：" + columnValue);
					} catch (Exception e) {
						issueWarnLog(appId, invokeInfo
								+ "显示规则单位换算时格式化非数字字符串,值：" + columnValue);
					}

				}
				break;
			case "currency":
				// 货币
				columnValue = rs.getString(columnName) != null ? rs
						.getString(columnName) : "";
				columnValue = decryptBO(columnValue);
				if (UtilString.isEmpty(columnValue)) {
					return "";
				}
				if (zeroHide && columnValue.matches(exgZero)) {
					return "";
				}
				int digit2 = dfconfig.getInteger("fmtnum") != null ? dfconfig
						.getInteger("fmtnum") : 0;
				try {
					columnValue = UtilNumber.toFixMoney(columnValue, digit2);
				} catch (Exception e) {
					issueWarnLog(appId, invokeInfo + "显示规则格式化非数字字符串,字段："
							+ columnName + ",值：" + columnValue);
				}
				break;
			case "date":
				// 日期
				try {
					String fmtdate = DataWindowUtil.jsonNullDef(dfconfig,
							"fmtdate");
					if (columnTypeName.startsWith("DATE")
							|| columnTypeName.startsWith("TIMESTAMP")) {
						// 日期

						java.sql.Timestamp date = rs.getTimestamp(columnName);
						if (null == date) {
							return "";
						}
						columnValue = UtilDate.datetimeFormat(date, fmtdate);
					}else{
						columnValue = rs.getString(columnName) != null ? rs
								.getString(columnName) : "";
						columnValue = decryptBO(columnValue);
						if(UtilString.isEmpty(columnValue)){
							return columnValue;
						}
						String fmtdatebase = DataWindowUtil.jsonNullDef(dfconfig,
								"fmtdatebase");
						columnValue = UtilDate.datetimeFormat(
								UtilDate.parse(columnValue, fmtdatebase), fmtdate);
					}
				} catch (Exception e) {
					issueWarnLog(appId, invokeInfo + "显示规则格式化非日期字符串,字段："
							+ columnName + ",值：" + columnValue);
				}
				break;
			default:
				// 普通
				if (columnTypeName.startsWith("DATE")
						|| columnTypeName.startsWith("TIMESTAMP")) {
					columnValue = UtilDate.datetimeFormat(rs
							.getTimestamp(columnName));
					java.sql.Timestamp date = rs.getTimestamp(columnName);
					if (null == date) {
						return "";
					}
					if (columnValue.indexOf("00:00:00") > -1) {
						columnValue = UtilDate.dateFormat(date);
					}
				} else {
					columnValue = rs.getString(columnName) != null ? rs
							.getString(columnName) : "";
					columnValue = decryptBO(columnValue);
				}
				break;
			}
			if(zeroHide && columnValue.matches(exgZero)){
				columnValue = "";
			}else{
				columnValue = prefix + columnValue + suffix;
			}
		} else {
			if (columnTypeName.startsWith("DATE")
					|| columnTypeName.startsWith("TIMESTAMP")) {
				// A failure reading the timestamp, such as a missing column, is treated like a
				// null date and returns "".
				Timestamp date = null;
				try {
					date = rs.getTimestamp(columnName);
				} catch (Exception e) {
					// 取值失败时按空值处理
				}

				if (null == date) {
					return columnValue;
				}
				columnValue = UtilDate.datetimeFormat(date);
				if (columnValue.indexOf("00:00:00") > -1) {
					columnValue = UtilDate.dateFormat(date);
				}
			} else {
				columnValue = rs.getString(columnName) != null ? rs
						.getString(columnName) : "";
				columnValue = decryptBO(columnValue);
			}
		}

		return columnValue;
	}

	/**
	 * Appends " K=? " for each key, joined by "and". Example: pkName "ID,VER" appends " ID=?  and
	 * VER=? ". pkValue must hold one value per key in the same order, since the values are bound
	 * positionally.
	 */
	private Map getFKRecord(String sql, String pkName, Object[] pkValue) {
		String[] pkeys = pkName.split(",");
		StringBuilder sb = new StringBuilder();
		sb.append(sql);
		for (int i = 0; i < pkeys.length; i++) {
			sb.append(" " + pkeys[i] + "=? ");
			if (i != pkeys.length - 1) {
				sb.append(" and ");
			}
		}

		return DBSql.getMap(sb.toString(), pkValue);
	}

	/**
	 * Opens the configured data source with the field `me` and parses the SQL with JQueryParser
	 * using no parameters. Every row is mapped from dataField to displayField, with a null display
	 * stored as "". On duplicate keys the later row wins. Errors are logged and the rows read so
	 * far are returned. The finally block closes the statement and result set and hands the
	 * connection back to UIDBSourceUtil.
	 */
	private HashMap getSQLRecord(String sql, String source, String dataField,
			String displayField) {
		HashMap<String, String> record = new HashMap<String, String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String tmpKey = "";
		String tmpValue = "";
		try {
			conn = UIDBSourceUtil.open(source, me);
			JQueryParser jp = new JQueryParser(sql);
			Map<String, Object> sqlParams = new HashMap<String, Object>();
			stmt = jp.buildStatement(conn, sqlParams,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rset = stmt.executeQuery();
			while (rset.next()) {
				tmpKey=rset.getString(dataField);
				tmpValue= (rset.getString(displayField) != null ? rset
						.getString(displayField) : "");
				record.put(tmpKey, tmpValue);

			}
		} catch (Exception e) {
			logger.error("sql："+sql+", boModelId："+(boItemModel != null ? boItemModel.getBoModelId() : null), e);
		} finally {
			DBSql.close(stmt, rset);
			UIDBSourceUtil.close(source, conn);
		}
		return record;
	}

	/**
	 * Decrypts only when both boItemModel and boId are set. BOEngine's result is turned into a
	 * string by concatenation.
	 */
	private String decryptBO(String value) {
		if (boItemModel != null && boId != null) {
			return BOEngine.getItemValue(value, boItemModel, boId, false) + "";
		}
		return value;

	}
	public String getBOItemDisplayValue(String columnValue,String columnName,JSONObject showrule , BOItemModel mm,ResultSet rset,int i){
		// Only Number, Date and DateTime components are handled. Values for any other component id
		// are returned unchanged.
		switch (mm.getComponentId()) {
		case "AWSUI.Number":
			// isFormated is true when dfconfig already formats numbers (num, unitConversion,
			// percent or currency). In that case the component's own rounding is skipped.
			boolean isFormated = false;
			if(showrule!=null){
				JSONObject jo = showrule.getJSONObject("dfconfig");
				if(jo!=null){
					if("num".equals(DataWindowUtil.jsonNullDef(jo, "dftype","")) ||"unitConversion".equals(DataWindowUtil.jsonNullDef(jo, "dftype","")) || "percent".equals(DataWindowUtil.jsonNullDef(jo, "dftype","")) || "currency".equals(DataWindowUtil.jsonNullDef(jo, "dftype",""))){
						isFormated = true;
					}
				}
			}
			int point = 0;
			// The decimal count comes from the component length after the comma. Example: "18,2"
			// gives 2 decimals.
			if (mm.getLength().indexOf(",") > -1&&!isFormated) {
				point = Integer.parseInt(mm.getLength().substring(
						mm.getLength().indexOf(",") + 1,
						mm.getLength().length()));
			}
			if(!isFormated && rset!=null){
				try {
					// 验证是数字
					Double.parseDouble(columnValue);
					columnValue = point > 0 ? UtilNumber.fixPoint(columnValue,
							point) : columnValue;
				} catch (Exception e) {
					
					// When the text is not numeric, the value is re-read from the row as a double.
					// If that read throws, the raw string is returned instead.
					double s = 0;
					try {
						s = rset.getDouble(i + 1);
					} catch (SQLException e1) {
						
						try {
							return rset.getString(i + 1);
						} catch (SQLException e2) {
							e1.printStackTrace();
							e1.printStackTrace();
						}
						
					}

					columnValue = point > 0 ? UtilNumber.fixPoint(s + "", point)
							: s + "";
				}
			}
			// The pattern matches "", "0", "0.00" and "." (any zeros, then dots, then zeros). All
			// of these count as zero.
			if("".equals(columnValue)||columnValue.matches("^0*\\.*0*$")){
				JSONObject configJson = JSONObject.parseObject(mm
						.getComponentSetting());
				String isShowZero = DataWindowUtil.jsonNullDef(configJson,
						"isShowZero");

				// isShowZero "1" blanks zeros. Otherwise zero is shown at the column's scale, or
				// passed through the static show-rule formatter as "0.0".
				if ("1".equals(isShowZero)) {
					columnValue = "";
				}else if(!isFormated){
					columnValue = point > 0 ? UtilNumber.fixPoint("0.0",
							point) : "0";
				}else{
					columnValue = getColumnDfValue(appId, columnName, me, showrule, "0.0", columnName);
				}
			}
			break;

		case "AWSUI.Date":
			String dateSetting = mm.getComponentSetting();
			try {
				JSONObject json = JSONObject.parseObject(dateSetting);
				String dateFmt = "yyyy-MM-dd";
				// dateFmt starts at the default, then the top-level setting overrides it, then
				// advSetting overrides both.
				if (json.containsKey("dateFmt")) {
					dateFmt = json.getString("dateFmt");
				}
				if (json.containsKey("advSetting")) {
					JSONObject advSetting = json.getJSONObject("advSetting");
					if (advSetting != null && advSetting.containsKey("dateFmt")) {
						dateFmt = advSetting.getString("dateFmt");
					}
				}
				// Parsed without a pattern. A failure prints the stack trace and leaves the value
				// unchanged.
				columnValue = UtilDate.datetimeFormat(
						UtilDate.parse(columnValue), dateFmt);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case "AWSUI.DateTime":
			String dateTimeSetting = mm.getComponentSetting();
			try {
				JSONObject json = JSONObject.parseObject(dateTimeSetting);
				String dateFmt = "yyyy-MM-dd HH:mm:ss";
				if (json.containsKey("dateFmt")) {
					dateFmt = json.getString("dateFmt");
				}
				if (json.containsKey("advSetting")) {
					JSONObject advSetting = json.getJSONObject("advSetting");
					if (advSetting != null && advSetting.containsKey("dateFmt")) {
						dateFmt = advSetting.getString("dateFmt");
					}
				}
				// The stored value is parsed, then formatted with dateFmt. On failure it
				// stays unchanged.
				columnValue = UtilDate.datetimeFormat(
						UtilDate.parse(columnValue), dateFmt);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	return columnValue;
	}

}
