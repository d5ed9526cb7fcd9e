/*
 * Builds the picker dialog for a flat data dictionary, taking items either from a JSON code tree
 * in the config ("dictKey") or from a SQL query on the local or a named data source. initDialog
 * parses the config and sets the layer fields, then calls initdata to fill the instance maps
 * dataMain and dataSecond. The renderers turn those maps into a desktop fieldset table or mobile
 * column JSON, which is merged into a page template unless a group1Value was passed. Because
 * initdata and the renderers read layer2, layer3 and firstGroup1Value, those fields must be set
 * first. getDisplayValue stands alone and resolves one stored value to its display text.
 */
package com.evvalio.bpms.ui.dict.flatdictionary.run.web;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扁平数据字典
 */
public class FlatDictionaryWeb extends ActionWeb {
	/**
	 * First-level key whose children fill dataMain in three-level mode; initdata sets it from the
	 * requested group1Value or the first row or key seen, and the renderers use it as the default
	 * selection.
	 */
	String firstGroup1Value = "";
	/**
	 * Maps a group heading to a comma-joined list of "source$|showName" pairs, which the renderers
	 * recover by splitting on "," and then on "$|".
	 */
	private HashMap<String, Object> dataMain = new HashMap<String, Object>();
	/**
	 * First-level key to its label; dictionary mode stores ITEMNO to showName, while SQL mode
	 * stores the group1 value to itself.
	 */
	private HashMap<String, String> dataSecond = new HashMap<String, String>();
	// 层次数
	private int layer2 = 0;
	/**
	 * layer3 is set to 3 only for SQL sources with two grouping columns, while layer2 holds the
	 * dictionary level count or 2 for SQL with one grouping column; initdata tests layer2 first.
	 */
	private int layer3 = 0;
	
	/**
	 * 选择扁平化数据
	 * 
	 * @param me
	 * @param boItemValue
	 * @param boItemName
	 * @param config
	 * @param grid
	 * @param group1Value
	 * @return
	 */
	public String initDialog(UserContext me, String boItemValue, String boItemName, String config, String grid, String group1Value) {
		// Stays 1 when neither branch sets it, so no renderer runs and the list stays empty.
		int layer = 1;
		String htmlList = "";
		// An empty config produces an empty response.
		if (!"".equals(config)) {
			JSONObject configJson = UtilSerialize.parseObject(JavascriptEscape.unescape(config));
			String dataType = configJson.getString("dataType");
			String id = "";
			String sql = "";
			String source1 = "";
			String source2 = "";
			JSONArray dataJA = new JSONArray();
			if (dataType.equals("dictKey")) {
				dataJA = configJson.getJSONArray("data");
				String codeRule = configJson.getString("codeRule");
				// The level count is the number of '-' in codeRule plus one, so a rule with two
				// hyphens gives 3 layers.
				Pattern p = Pattern.compile("-");
				Matcher m = p.matcher(codeRule);

				int levelNum = 1;
				while (m.find()) {
					levelNum++;
				}
				layer = levelNum;
				layer2 = levelNum;
			} else {
				// SQL source: a null source2 is not equal to "" and therefore also selects three
				// layers below.
				JSONObject dataJO = configJson.getJSONObject("data");
				if (!dataType.equals("localJDBC")) {
					id = dataJO.getString("id");
				}
				sql = UIDBSourceUtil.decodeBase64Sql(dataJO.getString("sql"));
				String originalSql = UIDBSourceUtil.decodeBase64Sql(dataJO.getString("originalSql"));
				// When the stored sql differs from originalSql, the original is evaluated again
				// through the rule API with the process and task instance ids, and that result is
				// what runs.
				if (!sql.equals(originalSql)) {
					String processInstId = dataJO.getString("processInstId");
					String taskInstId = dataJO.getString("taskInstId");
					sql = SDK.getRuleAPI().executeAtScript(originalSql, me, processInstId, taskInstId, null);
				}
				JSONObject display = configJson.getJSONObject("display");
				source1 = display.getString("source1");
				source2 = display.getString("source2");
				if ("".equals(source2)) {
					layer = 2;
					layer2 = 2;
				} else {
					layer = 3;
					layer3 = 3;
				}
			}
			JSONObject mapping = configJson.getJSONObject("mapping");
			// Column names are upper-cased before lookup; showName falls back to the source column
			// when the mapping omits it.
			String source = mapping.getString("source").toUpperCase();
			String showName = mapping.getString("showName") == null ? source : mapping.getString("showName");
			showName = showName.trim().toUpperCase();
			int fuzzySearch = configJson.getIntValue("fuzzySearch");
			// initdata returns false on any exception, which yields the error page instead of the
			// dialog.
			boolean flag = initdata(dataType, sql, id, showName, source, source1, source2, me, group1Value, dataJA);
			if (!flag) {
				return AlertWindow.getErrorMessagePage("初始化参数时未成功", "请检查数据模型中的参数设置");
			}
			HashMap<String, Object> tag = new HashMap<String, Object>();
			tag.put("sid", getSIDFlag());
			tag.put("config", JavascriptEscape.unescape(config));
			tag.put("grid", grid);
			// An empty grid marks a non-grid field and names BO_PUB_TMP as the entity.
			if ("".equals(grid)) {
				tag.put("isFlags", "false");
				tag.put("entityName", "BO_PUB_TMP");
			} else {
				tag.put("isFlags", "true");
			}
			if (me.isMobileClient()) {
				if (layer == 2) {
					htmlList = this.getDataHtmlListMobile(group1Value, boItemValue);
				} else if (layer == 3) {
					// With no requested group, three-level mode shows the group that initdata
					// picked into firstGroup1Value.
					htmlList = this.getDataHtmlListMobile((group1Value.equals("") ? this.firstGroup1Value : group1Value), boItemValue);
				}
				tag.put("list", htmlList);
				tag.put("fuzzySearch", fuzzySearch);
				tag.put("targetBoItemName", boItemName);
				tag.put("boItemValue", boItemValue);
				// A non-empty group1Value means only one group's list is wanted, so the bare
				// fragment (JSON on mobile) is returned without the page template.
				if (!"".equals(group1Value)) {
					return htmlList.toString();
				}
				tag.put("layernum", layer);
				return HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.run.dict.flatdictionary.mobile.htm", tag);
			} else {
				if (layer == 2) {
					htmlList = this.getDataHtmlList(group1Value, boItemValue);
					tag.put("isDisplay", "none");
					tag.put("fuzzySearchResult", "[{}]");
				} else if (layer == 3) {
					tag.put("isDisplay", "");
					// getGroup1Select also writes fuzzySearchResult into tag, so it must run
					// before the merge.
					String group1Tag = getGroup1Select(group1Value, fuzzySearch, tag);
					htmlList = this.getDataHtmlList((group1Value.equals("") ? this.firstGroup1Value : group1Value), boItemValue);
					tag.put("group1Tag", group1Tag);
				}
				tag.put("list", htmlList);
				tag.put("fuzzySearch", fuzzySearch);
				tag.put("targetBoItemName", boItemName);
				tag.put("boItemValue", boItemValue);
				if (!"".equals(group1Value)) {
					return htmlList.toString();
				}
				return HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.run.dict.flatdictionary.htm", tag);
			}
		} else {
			return "";
		}
	}
	
	/**
	 * 初始化数据字典
	 * 
	 * @param dataSourceType
	 * @param sql
	 * @param id
	 * @param showName
	 * @param source
	 * @param source1
	 * @param source2
	 * @param me
	 * @param group1Value
	 * @param dataJA
	 * @return
	 */
	private boolean initdata(String dataSourceType, String sql, String id, String showName, String source, String source1, String source2, UserContext me, String group1Value, JSONArray dataJA) {
		// dataSourceType=dictKey是字典
		if (!dataSourceType.equals("dictKey")) {
			// The same ccId opens and, in finally, closes the connection: "local" for localJDBC,
			// else the configured id.
			String ccId = "";
			if (dataSourceType.equals("localJDBC")) {
				ccId = "local";
			} else {
				ccId = id;
			}
			Connection conn = null;
			try {
				conn = UIDBSourceUtil.open(ccId, me);
				// Double quotes in the SQL are turned into single quotes before execution.
				sql = sql.replaceAll("\"", "'");
				DBSql.query(conn, sql, new ResultSetHandler() {
					@Override
					public void handle(ResultSet rset) throws SQLException {
						String group1 = "";
						String group2 = "";
						String sourceValue = "";
						String showNameValue = "";
						String group = "";
						while (rset.next()) {
							sourceValue = rset.getString(source);
							showNameValue = rset.getString(showName);
							// Rows with an empty display value are skipped entirely, so they add
							// nothing to dataMain or dataSecond.
							if (UtilString.isEmpty(showNameValue)) {
								continue;
							}

							// Entry format, e.g. source "01" and label "Apple" give "01$|Apple"; a
							// second row in the same group makes "01$|Apple,02$|Pear".
							group = sourceValue + "$|" + showNameValue;
							// Two layers: rows are grouped by the source1 column, and a null group
							// goes under "".
							if (layer2 == 2) {
								group1 = "";
								group2 = rset.getString(source1) == null ? "" : rset.getString(source1);
								if (dataMain.get(group2) != null) {
									dataMain.put(group2, dataMain.get(group2) + "," + group);
								} else {
									dataMain.put(group2, group);
								}
							} else if (layer3 == 3) {
								group1 = rset.getString(source1) == null ? "" : rset.getString(source1);
								group2 = rset.getString(source2) == null ? "" : rset.getString(source2);
								// firstGroup1Value is fixed on the first kept row; only rows of
								// that group reach dataMain, but every group1 reaches dataSecond,
								// so the selector lists all groups while the grid shows one.
								if ("".equals(firstGroup1Value)) {
									if (group1Value != null && !"".equals(group1Value)) {
										firstGroup1Value = group1Value;
									} else {
										firstGroup1Value = group1;
									}
								}
								if (firstGroup1Value.equals(group1)) {
									if (dataMain.get(group2) != null) {
										dataMain.put(group2, dataMain.get(group2) + "," + group);
									} else {
										dataMain.put(group2, group);
									}
								}
								dataSecond.put(group1, group1);
							}
						}
					}
				});
			} catch (Exception e) {
				// Any failure, including opening the connection, returns false; finally still
				// closes it.
				e.printStackTrace();
				return false;
			} finally {
				UIDBSourceUtil.close(ccId, conn);
			}
			return true;
		} else {
			// Dictionary mode links rows by PNO (parent) to ITEMNO, and each level map is keyed by
			// ITEMNO.
			Map<String, JSONObject> firstLevelMap = new HashMap<String, JSONObject>();// 一级分类
			Map<String, JSONObject> secondLevelMap = new HashMap<String, JSONObject>();// 二级分类
			Map<String, JSONObject> thirdLevelMap = new HashMap<String, JSONObject>();// 三级分类
			try {
				for (Object obj : dataJA) {
					JSONObject jsonObject = (JSONObject) obj;
					if (UtilString.isEmpty(jsonObject.getString("PNO"))) {// 父层编码为空
						firstLevelMap.put(jsonObject.getString("ITEMNO"), jsonObject);
					}
				}
				// Second level means rows whose PNO is a first-level ITEMNO; rows below the third
				// level are never placed.
				for (Object obj : dataJA) {
					JSONObject jsonObject = (JSONObject) obj;
					if (!UtilString.isEmpty(jsonObject.getString("PNO"))) {
						if (firstLevelMap.containsKey(jsonObject.getString("PNO"))) {
							secondLevelMap.put(jsonObject.getString("ITEMNO"), jsonObject);
						}
					}
				}
				if (layer2 == 3) {
					for (Object obj : dataJA) {
						JSONObject jsonObject = (JSONObject) obj;
						if (!UtilString.isEmpty(jsonObject.getString("PNO"))) {
							if (secondLevelMap.containsKey(jsonObject.getString("PNO"))) {
								thirdLevelMap.put(jsonObject.getString("ITEMNO"), jsonObject);
							}
						}
					}
				}

				// Two levels: each first-level label becomes a heading holding its second-level
				// children; first-level items sharing a label merge into one heading.
				if (layer2 == 2) {
					for (String key : firstLevelMap.keySet()) {
						String showNameStr = firstLevelMap.get(key).getString(showName);
						String group = "";
						for (String key3 : secondLevelMap.keySet()) {
							if (secondLevelMap.get(key3).getString("PNO").equals(key)) {
								group = secondLevelMap.get(key3).getString(source) + "$|" + secondLevelMap.get(key3).getString(showName);
								if (dataMain.get(showNameStr) != null) {
									dataMain.put(showNameStr, dataMain.get(showNameStr) + "," + group);
								} else {
									dataMain.put(showNameStr, group);
								}
							}
						}
					}

				} else if (layer2 == 3) {
					// Three levels: dataSecond lists the first-level items, and only the chosen
					// one's subtree goes into dataMain.
					for (String key : firstLevelMap.keySet()) {
						dataSecond.put(key, firstLevelMap.get(key).getString(showName));
					}

					String group1ValueTemp = group1Value;
					if (UtilString.isEmpty(group1ValueTemp)) {
						// Without a requested group, the first key in HashMap iteration order is
						// used; an empty dictionary throws here, which the catch turns into false.
						group1ValueTemp = dataSecond.keySet().iterator().next();
					}
					firstGroup1Value = group1ValueTemp;
					// Each second-level child of the chosen group becomes a heading filled with
					// its own third-level children.
					for (String key : secondLevelMap.keySet()) {
						if (group1ValueTemp.equals(secondLevelMap.get(key).getString("PNO"))) {
							String showNameStr = secondLevelMap.get(key).getString(showName);
							String group = "";
							for (String key3 : thirdLevelMap.keySet()) {
								if (thirdLevelMap.get(key3).getString("PNO").equals(key)) {
									group = thirdLevelMap.get(key3).getString(source) + "$|" + thirdLevelMap.get(key3).getString(showName);
									if (dataMain.get(showNameStr) != null) {
										dataMain.put(showNameStr, dataMain.get(showNameStr) + "," + group);
									} else {
										dataMain.put(showNameStr, group);
									}
								}
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Renders dataMain as table cells, each a fieldset titled with the heading and holding one
	 * link per entry.
	 */
	private String getDataHtmlList(String group1Val, String fieldValue) {
		StringBuilder html = new StringBuilder();
		StringBuilder list = new StringBuilder();
		String group1 = "";
		String group2 = "";
		String highlightStart = "";
		String highlightEnd = "";
		String tmp = "";
		String tdStyle = "width='50%' valign='top'";
		html.append("<tr>\n");
		String[] idArr = null;
		int group2Index = 0;
		Set<String> keySet = dataMain.keySet();
		Iterator<String> it = keySet.iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = (String) dataMain.get(key);
			idArr = value.split(",");
			group2 = key;
			group2Index++;
			html.append("<td " + tdStyle + ">\n");
			list = new StringBuilder();
			list.append("<fieldset>");
			list.append("  <legend>").append(Html.escape(group2)).append("</legend>");
			for (String str : idArr) {
				// The entry whose value equals fieldValue is drawn in bold red; every other entry
				// resets the highlight strings.
				if (str.split("\\$\\|")[0].equals(fieldValue)) {
					highlightStart = "<font style='font-size:12px; font-weight:bold; color:#FF0000'>";
					highlightEnd = "</font>";
				} else {
					highlightEnd = "";
					highlightStart = "";
				}
				// The value is JavaScript-encoded into the onclick call and the label is
				// HTML-escaped.
				list.append("<a href='javascript:;' onclick=\"selectValue(this,'").append(Html.encodeForJavaScript(str.split("\\$\\|")[0])).append("');return false;\" >");
				list.append(highlightStart + Html.escape(str.split("\\$\\|")[1]) + highlightEnd).append("</a>");
				list.append("&nbsp;&nbsp;");
			}
			html.append(list.toString());
			html.append("</fieldset></td>\n");
			// A row is closed after every second cell, so three groups give two cells, a row
			// break, then one cell.
			if (group2Index % 2 == 0) {
				html.append("</tr>\n<tr>\n");
			}

		}
		// A leading empty row pair, if present, is cut off the result.
		String str = "<tr>\n</tr>";
		if (html.toString().startsWith(str)) {
			return html.toString().substring(str.length());
		} else {
			return html.toString();
		}
	}

	/**
	 * Builds mobile JSON: the first column from dataSecond with group1Val marked active, the
	 * second column from dataMain headings with the first one active, and the third column with
	 * entries of that first heading only.
	 */
	private String getDataHtmlListMobile(String group1Val, String fieldValue) {
		JSONObject json = new JSONObject();
		StringBuilder firstColHtml = new StringBuilder();
		for (String key : dataSecond.keySet()) {
			firstColHtml.append("<li value='" + Html.escape(key) + "' onclick='firstColClick(this)'" + (key.equals(group1Val) ? " class='active'" : "") + ">" + Html.escape(dataSecond.get(key)) + "</li>");
		}

		StringBuilder secondColHtml = new StringBuilder();
		StringBuilder thirdColHtml = new StringBuilder();
		int i = 0;
		for (String key : dataMain.keySet()) {
			secondColHtml.append("<li onclick='secondColClick(this)'" + (i == 0 ? " class='active'" : "") + ">" + Html.escape(key) + "</li>");
			if (i == 0) {
				String thirdColData = (String) dataMain.get(key);
				String[] thirdColArray = thirdColData.split(",");
				for (int j = 0; j < thirdColArray.length; j++) {
					// The entry whose value equals fieldValue gets class active; the value is
					// JavaScript-encoded and the label HTML-escaped.
					thirdColHtml.append("<li " + (thirdColArray[j].split("\\$\\|")[0].equals(fieldValue) ? " class='active' " : "") + " onclick='selectValue(this,\"" + Html.encodeForJavaScript(thirdColArray[j].split("\\$\\|")[0]) + "\");return false;' > " + Html.escape(thirdColArray[j].split("\\$\\|")[1]) + " </li > ");
				}
			}
			i++;
		}
		json.put("firstColHtml", firstColHtml.toString());
		json.put("secondColHtml", secondColHtml.toString());
		json.put("thirdColHtml", thirdColHtml.toString());
		// The whole dataMain is embedded as a JSON object under key dataMain, built by serialising
		// and parsing it again.
		json.put("dataMain", UtilSerialize.parseObject(JSON.toJSONString(dataMain)));
		return json.toString();
	}

	/**
	 * With fuzzySearch 0 this returns a select of all groups with firstGroup1Value selected and
	 * puts "[{}]" in tag; otherwise it returns a text input prefilled with firstGroup1Value and
	 * puts a label/value array of the groups in tag.
	 */
	private String getGroup1Select(String group1Value, int fuzzySearch, HashMap<String, Object> tag) {
		StringBuilder html = new StringBuilder();
		Set<String> keySet = dataSecond.keySet();
		if (fuzzySearch == 0) {
			html.append("<select name='group1Value' id='group1Value' class='awsui-select' style='width:67%;' onchange='group1Change();return false;'>\n");
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String key = it.next();
				html.append("<option value='" + Html.escape(key) + "'");
				html.append(key.equals(firstGroup1Value) ? " selected" : "");
				html.append(">").append(Html.escape(dataSecond.get(key))).append("</option>\n");
			}
			tag.put("fuzzySearchResult", "[{}]");
			html.append("</select>\n");
		} else {
			JSONArray array = new JSONArray();
			Iterator<String> it = keySet.iterator();
			while (it.hasNext()) {
				String key = it.next();
				JSONObject datas = new JSONObject();
				datas.put("label", dataSecond.get(key));
				datas.put("value", key);
				array.add(datas);
			}
			tag.put("fuzzySearchResult", array.toString());
			html.append("<input name='group1Value' id='group1Value' class='txt' value='" + Html.escape(firstGroup1Value) + "'>\n");
		}

		return html.toString();
	}

	/**
	 * 提供保存PC端的格式化数据
	 * 
	 * @param configJson
	 *            当前的数据字典的配置项
	 * @param value
	 *            保存的是哪个值
	 * 
	 * @return 格式化数据
	 */
	public String getDisplayValue(JSONObject configJson, String value) {
		String displayVlaue = "";
		JSONObject mapping = configJson.getJSONObject("mapping");
		String dataType = configJson.getString("dataType");
		String showName = mapping.getString("showName");
		String source = mapping.getString("source");
		// 显示字段等于返回值字段，则直接返回这个值
		if (source.equals(showName)) {
			return value;
		}
		// dictKey表示配置的是字典
		if (dataType.equals("dictKey")) {
			// dict模式
			JSONArray dataJA = new JSONArray();
			try {
				dataJA = configJson.getJSONArray("data");
				if (dataJA.size() > 0) {
					// Linear scan that returns the showName of the first row whose source field
					// equals value, or "" when none matches; mapping names are used as given here,
					// not upper-cased.
					for (int m = 0; m < dataJA.size(); m++) {
						JSONObject obj = dataJA.getJSONObject(m);
						// source为关联字段, showName为显示字段
						if (obj.getString(source).equals(value)) {
							// 获取关联字段的值对应的显示字段的值
							displayVlaue = obj.getString(showName);
							return displayVlaue;
						}
					}
				}
				return displayVlaue;
			} catch (Exception e) {
				// An exception, such as a row without the source field, makes the raw value the
				// result.
				displayVlaue = value;
			}
		} else {
			// SQL数据源模式
			JSONObject dataJO = configJson.getJSONObject("data");
			String id = "";
			if (!dataType.equals("localJDBC")) {
				id = dataJO.getString("id");
			}
			String sql = UIDBSourceUtil.decodeBase64Sql(dataJO.getString("sql"));
			// originalSql defaults to sql, so rule evaluation only runs when both are present and
			// differ.
			String originalSql = sql;
			if (dataJO.containsKey("originalSql")) {
				originalSql = UIDBSourceUtil.decodeBase64Sql(dataJO.getString("originalSql"));
			}
			if (!sql.equals(originalSql)) {
				String processInstId = dataJO.getString("processInstId");
				String taskInstId = dataJO.getString("taskInstId");
				sql = SDK.getRuleAPI().executeAtScript(originalSql, this.getContext(), processInstId, taskInstId, null);
			}
			String ccId = "";
			if (dataType.equals("localJDBC")) {
				ccId = "local";
			} else {
				ccId = id;
			}
			Connection conn = null;
			try {
				conn = UIDBSourceUtil.open(ccId, this.getContext());
				sql = sql.replaceAll("\"", "'");
				String orderBy = "";
				// The query is rewritten: everything from the first ORDER BY is dropped, and the
				// select list is replaced by showName. A source condition is then added with AND
				// if WHERE appears, else with WHERE. For example, "select A,B from T where C=1
				// order by A" with source A and showName B becomes "select B from T where C=1 AND
				// A=?".
				String newSql = sql;
				if (sql.toUpperCase().indexOf("ORDER BY") > -1) {
					newSql = sql.substring(0, sql.toUpperCase().indexOf("ORDER BY"));
				}
				// 将sql的select部分 换成显示字段
				newSql = "select " + showName + " " + newSql.substring(newSql.toUpperCase().indexOf("FROM"), newSql.length());
				if (newSql.toUpperCase().indexOf("WHERE") > -1) {
					newSql += " AND " + source + "=?";
				} else {
					newSql += " WHERE " + source + "=?";
				}
				// 获取关联字段的值对应的显示字段的值
				displayVlaue = DBSql.getString(conn, newSql, new Object[] { value });
			} catch (Exception e) {
				// On failure the result stays "", and the connection is still closed.
				e.printStackTrace();
			} finally {
				UIDBSourceUtil.close(ccId, conn);
			}
		}
		return displayVlaue;
	}
}
