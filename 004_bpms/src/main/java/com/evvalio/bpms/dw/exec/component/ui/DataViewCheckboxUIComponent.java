/*
 * Renders a search condition as a row of checkboxes whose options come from the condition's UI
 * reference JSON. The "type" key picks the source: NORMAL parses a pipe-separated string, SQL
 * queries a named data source, KEYDICT reads a dictionary, and json uses the JSON data-source
 * helper. Every source is normalised into a value/label array, which is then rendered in one pass,
 * checking the options listed in the comma-separated default. A null condition yields an empty
 * string; the other overrides return null.
 */
package com.evvalio.bpms.dw.exec.component.ui;

import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * CheckBox组件
 *
 */
public class DataViewCheckboxUIComponent extends AbstractDataViewUIComponent {

	/**
	 * User context used to evaluate @-expressions, to pick the language for translation and to
	 * read dictionary data.
	 */
	private UserContext me;

	public DataViewCheckboxUIComponent(UserContext me, boolean isOptimize) {
		this.me = me;
		super.setOptimize(isOptimize);
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public String getSettingWeb(Object obj) {
		return null;
	}

	@Override
	public String getValidateJavaScript(LikeCondition likeCondition) {
		return null;
	}

	@Override
	public String getValueJavaScript(LikeCondition likeCondition) {
		return null;
	}

	@Override
	public String getViewDefine(final LikeCondition likeCondition) {
		StringBuffer checkbox = new StringBuffer();
		if (likeCondition != null) {
			JSONArray data = new JSONArray();// 使用KEY:VALUE形式
											
			// A blank UI reference loads no options but still emits the empty table wrapper below.
			if (likeCondition.getUiRef().trim().length() != 0) {
				String displaySql = likeCondition.getUiRef();
				JSONObject jsono = JSONObject.parseObject(displaySql);
				String type = jsono.getString("type");// 加载数据类型
				if ("NORMAL".equals(type)) {// String[]
					String label = "";
					String value = "";
					// The cons text is evaluated as an @-expression and then split on literal
					// pipes, e.g. 1:Yes|0:No gives value 1 with label Yes and value 0 with label
					// No.
					String[] v = SDK.getRuleAPI().executeAtScript(DataWindowUtil.jsonNullDef(jsono, "cons", ""), me).split("\\|");
					if (v != null) {
						for (String tmpValue : v) {
							// An item without a colon serves as both value and label. The limit of
							// -1 on the label split makes "a:" give an empty label instead of
							// failing on a missing second element; in "a:b:c" only b becomes the
							// label.
							if (tmpValue.indexOf(":") > -1) {
								value = tmpValue.split(":")[0];
								label = tmpValue.split(":", -1)[1];
							} else {
								value = tmpValue;
								label = tmpValue;
							}
							JSONObject json = new JSONObject();
							json.put("value", value);
							json.put("label", label);
							data.add(json);
						}
					}
				} else if ("SQL".equals(type)) {// SQL LABEL&KEY
					String dataField = jsono.getString("sqlget");// 数据字段
					String displayField = jsono.getString("sqlshow");// 所要显示的字段
					String sql = jsono.getString("sqlselect");// 执行的sql语句
					// The column names and the SQL all pass through @-expression evaluation before
					// use.
					dataField = SDK.getRuleAPI().executeAtScript(dataField, me);// 获取数据字段
					displayField = SDK.getRuleAPI().executeAtScript(displayField, me);// 获取所要显示的字段
					sql = SDK.getRuleAPI().executeAtScript(sql, me);
					String source = jsono.getString("dbsource");
					// With no display column given, the data column supplies both the value and
					// the label.
					if ("".equals(displayField)) {
						displayField = dataField;
					}
					
					
					Connection conn = null;
					Statement stmt=null;
					ResultSet rset=null;
					// Any failure while opening, querying or reading is printed and swallowed,
					// keeping the rows already added; finally closes the connection, statement and
					// result set in every case.
					try {
						conn = UIDBSourceUtil.open(source,likeCondition.getMe());
						stmt=conn.createStatement();
						rset = stmt.executeQuery(sql);
						while (rset.next()) {
							String value = rset.getString(dataField);
							String disfield = rset.getString(displayField);
							// SQL labels are translated here for the app and the user's language.
							String label = I18nRes.findValue(likeCondition.getAppId(), me.getLanguage(), disfield);
							JSONObject json = new JSONObject();
							json.put("value", value);
							json.put("label", label);
							data.add(json);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						DBSql.close(conn, stmt, rset);
					}
				} else if ("KEYDICT".equals(type)) {
					String keydict = jsono.getString("keydict");
					String dictkeyField = DataWindowUtil.jsonNullDef(jsono, "dictkeyField", "");
					String dkFieldS = DataWindowUtil.jsonNullDef(jsono, "dkFieldS", "");
					String dkFieldValue = DataWindowUtil.jsonNullDef(jsono, "dkFieldValue", "");
					StringBuffer sf = new StringBuffer();
					// The filter JSON is built only when a filter field is set, e.g. field STATUS,
					// condition in, value '1' gives
					// [{"filter":"STATUS","filterCondition":"in","filterValue":"'1'"}]; otherwise
					// an empty buffer is passed.
					if (!"".equals(dictkeyField)) {
						/**
						 * [{"filter":"passesReplace","filterCondition":"in","filterValue":"'10000'"}]
						 */
						sf.append("[{\"filter\":\"").append(dictkeyField).append("\"").append(",\"filterCondition\":\"").append(dkFieldS).append("\"");
						sf.append(",\"filterValue\":\"").append(dkFieldValue).append("\"}]");
					}
					JSONArray dataArray = UIDictUtil.getDictDataArray(me, keydict, likeCondition.getAppId(), sf);
					for (int i = 0; i < dataArray.size(); i++) {
						JSONObject dictObj = dataArray.getJSONObject(i);
						// Dictionary rows map ITEMNO to the value and NAME to the label.
						String value = dictObj.getString("ITEMNO");
						String label = dictObj.getString("NAME");
						JSONObject json = new JSONObject();
						json.put("value", value);
						json.put("label", label);
						data.add(json);
					}
				} else if ("json".equals(type)) {
					new UIJsonDataSourceUtil();
					// Entries from the JSON source already hold value and label keys and are
					// copied across unchanged.
					JSONArray ja = UIJsonDataSourceUtil.getDataSource(me, jsono);
					int size = ja.size();
					for (int i = 0; i < size; i++) {
						JSONObject jo = ja.getJSONObject(i);
						String key = jo.getString("value");
						String value = jo.getString("label");
						JSONObject json = new JSONObject();
						json.put("value", key);
						json.put("label", value);
						data.add(json);
					}
				}

			}

			// The table and table-row divs give each checkbox its own cell, so the options lie
			// side by side on one line.
			checkbox.append("<div style='display: table;'><div style='display: table-row;'>");
			for (int i = 0; i < data.size(); i++) {
				JSONObject json = data.getJSONObject(i);
				String value = json.getString("value");
				String label = json.getString("label");
				checkbox.append("<div style='display: table-cell;'><input class='awsui-checkbox' type='checkbox' name='").append(escapeHtml(likeCondition.getAsField())).append("' ");
				if (null != value) {
					// Wrapping both sides in commas makes the match exact per item: a default of
					// 1,12 checks 1 and 12 but not 2, because ",2," does not occur in ",1,12,".
					if ((","+likeCondition.getUiDefault()+",").contains((","+value+","))) checkbox.append(" checked='checked'");
				}
				checkbox.append(" value='").append(escapeHtml(value)).append("'/>");
				checkbox.append("<label class='awsui-checkbox-label' for='"+escapeHtml(value)+"'>");
				// The label is emitted inside an I18N# marker instead of being translated at this
				// point.
				checkbox.append("<I18N#").append(label).append(">");
				checkbox.append("</label>");
				checkbox.append("</div>");
			}
			checkbox.append("</div></div>");
		}
		return checkbox.toString();
	}

	/**
	 * Null is returned unchanged; the other characters are escaped with ampersand first.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
