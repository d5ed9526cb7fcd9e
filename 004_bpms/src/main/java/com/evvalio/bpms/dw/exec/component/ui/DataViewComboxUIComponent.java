/*
 * Renders the HTML for a searcher condition shown as a drop-down, and builds the designer pages
 * that configure such conditions. getViewDefine parses the condition's JSON uiRef and uses its
 * type to fill the options from a pipe-separated constant list, a SQL query, a data dictionary or
 * a JSON data source. It marks as selected the option whose key equals the condition's default.
 * setUiConfig picks a page template by component name and fills its macro map from the stored
 * uiRef, while getSearcherXMLData lists the dictionaries of the app and its dependencies as a JSON
 * response. All three read the language, session or user ID from the UserContext given to the
 * constructor.
 */
package com.evvalio.bpms.dw.exec.component.ui;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataViewComboxUIComponent extends AbstractDataViewUIComponent {

	/**
	 * The user context for this render: it supplies the language for I18nRes lookups, the session
	 * ID for config pages, the UID for data source lists and the input to the mobile check.
	 */
	private UserContext me;

	/**
	 * The optimize flag is passed straight to the base class and is not read anywhere in this
	 * class.
	 */
	public DataViewComboxUIComponent(UserContext me,boolean optimize) {
		this.me = me;
		super.setOptimize(optimize);
	}

	/**
	 * This hook and the three below it return null, so the drop-down is produced only by
	 * getViewDefine.
	 */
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
	public String getViewDefine(LikeCondition likeCondition) {
		// A null condition yields an empty string. Otherwise the output is one div holding the
		// select and, on desktop, its select2 script.
		StringBuffer combox = new StringBuffer();
		if (likeCondition != null) {
			combox.append("<div class=\"awsui-selectdiv\">");
			String id = likeCondition.getAsField();
			// Mobile rendering needs both a mobile user and a report type that is shown on mobile.
			// This flag picks the select's CSS class here and decides below whether the select2
			// script is added.
			boolean isMobile = DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(likeCondition.getDw().getDwType());
			combox.append("<select id=\""+id+"\" "+ (isMobile ? "class='awsui-select awsui-dw-select'":"") +">");
			// A blank uiRef skips every data source and falls to the else branch, which adds a
			// single empty option.
			if (likeCondition.getUiRef().trim().length() != 0) {
				// The leading empty-value option lets the user search without applying this
				// condition.
				combox.append("<option value=''>").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "全部"))
						.append("</option>\n");

				String display_sql = likeCondition.getUiRef();
				// Here uiRef is parsed as raw JSON. Its type field picks one of four sources, and
				// any other type leaves only the leading option.
				JSONObject jsono = JSONObject.parseObject(display_sql);
				// 根据json内容构建下拉框的内容
				String type = jsono.getString("type");

				String k = "";
				String val = "";
				//手工录入
				if ("NORMAL".equals(type)) {
					// The constant list is first run through executeAtScript and then split on
					// '|'. Each item is key:label, or a bare item used as both; for example
					// "1:Yes|2:No|Other" gives the options 1/Yes, 2/No and Other/Other.
					String[] v = SDK.getRuleAPI().executeAtScript(DataWindowUtil.jsonNullDef(jsono, "cons", ""), me).split("\\|");
					if (v != null) {
						for (String tmpValue : v) {
							if (tmpValue.indexOf(":") > -1) {
								// For "a:b:c" the key is "a" and the label is "b". The -1 limit
								// keeps a trailing empty label, so "a:" gives the label "" instead
								// of an out-of-bounds index.
								k = tmpValue.split(":")[0];
								val = tmpValue.split(":", -1)[1];
							} else {
								val = tmpValue;
								k = tmpValue;
							}
							// The option whose key equals the condition default is preselected.
							// Labels go through I18nRes under the condition's app before they are
							// escaped.
							if (likeCondition.getUiDefault().equals(k)) {
								combox.append("<option value=\"").append(escapeHtml(k)).append("\" selected>").append(escapeHtml(I18nRes.findValue(likeCondition.getAppId(),me.getLanguage(), val)))
										.append("</option>\n");
							} else {
								combox.append("<option value=\"").append(escapeHtml(k)).append("\">").append(escapeHtml(I18nRes.findValue(likeCondition.getAppId(),me.getLanguage(), val)))
										.append("</option>\n");
							}
						}
					}
					//数据库查询
				} else if ("SQL".equals(type)) {
					// The column names and the SQL text may all contain @ expressions, which are
					// resolved against the user before the query runs.
					String dataField = jsono.getString("sqlget");
					String displayField = jsono.getString("sqlshow");
					String sql = jsono.getString("sqlselect");
					dataField = SDK.getRuleAPI().executeAtScript(dataField, me);
					displayField = SDK.getRuleAPI().executeAtScript(displayField, me);
					sql = SDK.getRuleAPI().executeAtScript(sql, me);
					String source = jsono.getString("dbsource");
					// When no display column is configured, the value column is shown as the
					// label.
					if("".equals(displayField)){
						displayField = dataField;
					}
					Connection conn = null;
					Statement stmt = null;
					ResultSet rset = null;
					try {

						// The connection comes from the named data source and is opened with the
						// condition's own user context.
						conn = UIDBSourceUtil.open(source, likeCondition.getMe());
						stmt = conn.createStatement();
						rset = stmt.executeQuery(sql);
						String testDateValue;
						String disfield;
						while (rset.next()) {
							// Columns are read by name, so sqlget and sqlshow must match labels in
							// the query's select list.
							testDateValue = rset.getString(dataField);
							disfield = rset.getString(displayField);
							// The null check keeps a NULL value column out of the default
							// comparison, so such a row is never preselected.
							if(testDateValue!=null &&testDateValue.equals(likeCondition.getUiDefault())){
								combox.append("<option value=\"").append(escapeHtml(testDateValue)).append("\" selected >")
										.append(escapeHtml(I18nRes.findValue(likeCondition.getAppId(),me.getLanguage(), disfield))).append("</option>\n");
							} else {
								combox.append("<option value=\"").append(escapeHtml(testDateValue)).append("\">")
										.append(escapeHtml(I18nRes.findValue(likeCondition.getAppId(),me.getLanguage(), disfield))).append("</option>\n");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// This runs after both success and failure, releasing the connection,
						// statement and result set.
						DBSql.close(conn, stmt, rset);
					}
					//数据字典
				} else if ("KEYDICT".equals(type)) {
					String keydict = jsono.getString("keydict");
					String dictkeyField = DataWindowUtil.jsonNullDef(jsono, "dictkeyField","");//验证字段
					String dkFieldS = DataWindowUtil.jsonNullDef(jsono, "dkFieldS","");//验证方式
					String dkFieldValue = DataWindowUtil.jsonNullDef(jsono, "dkFieldValue","");//验证值
					StringBuffer sf = new StringBuffer();
					// A one-element JSON filter built from field, condition and value is added
					// only when a filter field is set; otherwise an empty buffer is passed.
					if(!"".equals(dictkeyField)) {
						sf.append("[{\"filter\":\"" + dictkeyField + "\",\"filterCondition\":\"" + dkFieldS
								+ "\",\"filterValue\":\"" + dkFieldValue + "\"}]");
					}
					JSONArray dataArray = UIDictUtil.getDictDataArray(me, keydict, likeCondition.getAppId(), sf);
					for (int i = 0, len = dataArray.size(); i < len; i++) {
						JSONObject dictObj = dataArray.getJSONObject(i);
						// Dictionary rows expose the stored key as ITEMNO and the label as NAME.
						String key = dictObj.getString("ITEMNO");
						String value = dictObj.getString("NAME");
						if (likeCondition.getUiDefault().equals(key)) {

							combox.append("<option value=\"").append(escapeHtml(key)).append("\" selected>")
									.append(escapeHtml(I18nRes.findValue(likeCondition.getAppId(), me.getLanguage(), value)))
									.append("</option>\n");

						} else {
							combox.append("<option value=\"").append(escapeHtml(key)).append("\">")
									.append(escapeHtml(I18nRes.findValue(likeCondition.getAppId(), me.getLanguage(), value)))
									.append("</option>\n");
						}
					}
				} else if("json".equals(type)){ //json数据源
					new UIJsonDataSourceUtil();
					// JSON sources return rows keyed value and label, which are rendered the same
					// way as dictionary rows.
					JSONArray ja = UIJsonDataSourceUtil.getDataSource(me,jsono);
					int size = ja.size();
					for (int i = 0; i < size; i++) {
						JSONObject jo = ja.getJSONObject(i);
						String key = jo.getString("value") ;
						String value = jo.getString("label");
						if (likeCondition.getUiDefault().equals(key)) {
							combox.append("<option value=\"").append(escapeHtml(key)).append("\" selected>")
									.append(escapeHtml(I18nRes.findValue(likeCondition.getAppId(), me.getLanguage(), value)))
									.append("</option>\n");
						} else {
							combox.append("<option value=\"").append(escapeHtml(key)).append("\">")
									.append(escapeHtml(I18nRes.findValue(likeCondition.getAppId(), me.getLanguage(), value)))
									.append("</option>\n");
						}
					}
				}
			} else {
				// With no uiRef, the select holds only the localized '空' option.
				combox.append("<option value=''>").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "空"))
						.append("</option>\n");
			}
			combox.append("</select>");
			// Only desktop renders get the select2 widget and its height and alignment tweaks.
			if(!isMobile){
			combox.append("<script>"); 
			// Each dot in the ID is written as two backslashes and a dot, and the JS string
			// literal reduces that to one backslash. So id T.NAME is selected as #T\.NAME, not as
			// element T with class NAME.
			combox.append("$(\"#").append(id.replace(".", "\\\\.")).append("\").select2({width:187});\n"); //绑定select2
			// These selectors are not scoped to this select, so they restyle every select2 box on
			// the page.
			combox.append("$(\".select2-selection--single\").height(26);\n");
			combox.append("$(\".select2-selection__rendered\").css(\"text-align\",\"left\").css(\"line-height\",\"22px\");\n");
			combox.append("</script>\n");
			}
			combox.append("</div>");
		}
		return combox.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities; for example, a<b&c becomes
	 * a&lt;b&amp;c. A null input gives null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	//按组件类型生成对应的配置页面
	public String setUiConfig(String uiComponent, String uiRef, String tableName, String appId) {
		// Each component name maps to its own designer page template under _bpm.platform. Names
		// that match none of them fall to the combox form in the final else.
		if ("数据字典".equals(uiComponent)) {

			Map<String, Object> macroLibraries = new HashMap<>();

			macroLibraries.put("uiRef", uiRef);
			// For the first three templates sid is passed as a ready-made hidden input, but the
			// address-book and tree-dictionary templates get the bare session ID.
			macroLibraries.put("sid", "<input type=hidden name=sid id=sid value=\"" + me.getSessionId() + "\">");
			AppContext appContext = SDK.getAppAPI().getAppContext(appId);
			// Dictionaries are gathered from the app and the apps it depends on, in the order this
			// query returns them.
			List<AppContext> list = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
			List<Map<String, String>> data = new ArrayList<>();
			int cnt = 1;
			for (AppContext appContext2 : list) {
				List<DictModel> dicModel = Xml2DictUtil.getList(appContext2.getId(), true);
				for (DictModel dm : dicModel) {
					String dictName = dm.getTitle();
					Map<String, String> value = new HashMap<>();
					String img = AMCUtil.getAppIconNoClass(appContext2.getId());
					// Each label adds the owning app's name, so dictionaries with the same title
					// from different apps can be told apart.
					value.put("label", dictName + "   (" + appContext2.getName() + ")");
					value.put("fileName", dm.getName());
					value.put("imgs", img);
					value.put("id", dm.getId());
					value.put("title", dictName);
					value.put("categoryName", dm.getCategoryName());
					data.add(value);
					cnt++;
				}
			}
			// cnt starts at 1 and rises once per dictionary, so a value of 1 means none were found
			// and the template gets an empty JSON array.
			macroLibraries.put("dicts", cnt == 1 ? "[]" : JSON.toJSON(data).toString());
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.searcher.uiconfigxml.htm", macroLibraries);
			//范围
		} else if ("范围".equals(uiComponent)) {
			Map<String, Object> macroLibraries = new HashMap<>();

			macroLibraries.put("uiRef", uiRef);
			macroLibraries.put("sid", "<input type=hidden name=sid id=sid value=\"" + me.getSessionId() + "\">");
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.searcher.uiconfigrange.htm", macroLibraries);
		}else if("级联".equals(uiComponent)){
			Map<String, Object> macroLibraries = new HashMap<>();
			macroLibraries.put("uiRef", uiRef);
			macroLibraries.put("sid", "<input type=hidden name=sid id=sid value=\"" + me.getSessionId() + "\">");
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.searcher.uiconfigcascade.htm", macroLibraries);
		} else if ("地址簿".equals(uiComponent)) {
			Map<String, Object> macroLibraries = new HashMap<>();
			// An empty setting becomes "{}". A stored setting is unescaped from its
			// JavaScript-escaped form.
			macroLibraries.put("componentSetting", UtilString.isEmpty(uiRef) ? "{}" : JavascriptEscape.unescape(uiRef));
			macroLibraries.put("fields", "[{\"value\":\"NAME\",\"label\":\"NAME\"}]");
			macroLibraries.put("sid", me.getSessionId());
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.searcher.uiconfigaddress.htm", macroLibraries);
		}else if("树形数据字典".equals(uiComponent)){
			Map<String,Object> macroLibraries = new HashMap<String,Object>();
			macroLibraries.put("sid", me.getSessionId());
			// Here the unescaped setting is also encoded for embedding in JSON.
			macroLibraries.put("componentSetting", Html.encodeForJSON(UtilString.isEmpty(uiRef) ? "{}" : JavascriptEscape.unescape(uiRef)));
			macroLibraries.put("dataSource", UIDBSourceUtil.getTreeDictSettingDBSource("", appId, me.getUID()));
			macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("treeDict"));
			macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(appId));
			macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(me, "", appId));
			macroLibraries.put("boItemName", "");
			macroLibraries.put("commonHtm","");
			macroLibraries.put("appId",appId);
			macroLibraries.put("isDW",true);
			return HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.design.dict.treedictionary.htm", macroLibraries);
		}else {
			// dataSourceDef is passed to the data source list as null unless a SQL config is
			// stored.
			String dataSourceDef = null;
			String showColumn = "";
			String valueColumn = "";
			String sql = "";
			String normal = "";
			String key = ""; //字典特殊
			// A stored uiRef is unescaped and split into per-type form fields, and every other
			// field keeps its empty default.
			if (!"".equals(uiRef)) {
				String uiRefun = JavascriptEscape.unescape(uiRef);
				JSONObject jsono = JSONObject.parseObject(uiRefun);
				if (jsono.getString("type").equals("SQL")) {
					dataSourceDef = jsono.getString("dbsource");
					sql = jsono.getString("sqlselect");
					valueColumn = jsono.getString("sqlget");
					showColumn = jsono.getString("sqlshow");
				} else if (jsono.getString("type").equals("NORMAL")) {
					normal = jsono.getString("cons");
				} else if (jsono.getString("type").equals("KEYDICT")) {
					key = DataWindowUtil.jsonNullDef(jsono, "keydict");
				}else if(!jsono.getString("type").equals("json")){
					uiRef = "";
				}
			}
			Map<String, Object> macroLibraries = new HashMap<>();
			macroLibraries.put("showColumn", showColumn);
			macroLibraries.put("valueColumn", valueColumn);
			macroLibraries.put("sql", sql);
			macroLibraries.put("key", key);
			macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
			// The dictionary key HTML has its 83.2% width replaced with a fixed 362px.
			macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(appId).replaceAll("83.2%", "362px"));
			macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(me, "", appId));
			macroLibraries.put("normal", normal);
			macroLibraries.put("uiRef", uiRef);
			macroLibraries.put("uiComponent", uiComponent);
			macroLibraries.put("dataSource", DataWindowUtil.getComboxUISettingDBSource(dataSourceDef, "331px",appId,me.getUID()));
			macroLibraries.put("sid", "<input type=hidden name=sid id=sid value=\"" + me.getSessionId() + "\">");
			macroLibraries.put("jsonDataSource", UIJsonDataSourceUtil.getDataSourceSelect("",appId,me.getUID()));
			String htm = "console.m.dw.design.searcher.uiconfig.htm";
			// '复选组' uses the checkbox template, and every other name shares the general combox
			// template.
			if("复选组".equals(uiComponent)) htm = "console.m.dw.design.searcher.uiconfigcheckbox.htm";
			return HtmlPageTemplate.merge("_bpm.platform", htm, macroLibraries);
		}
	}

	//获取数据字典-处于发布和当前应用直接的所有字典
	public String getSearcherXMLData(String appId){
		// The current app is inserted at index 0 after the name sort, so it leads the list
		// whatever its name.
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		List<AppContext> list = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);

		// 按应用名称排序
		AppsAPIManager.getInstance().sortAppByName(list);
		// 把当前应用加到第一位
		list.add(0, appContext);
		List<Map<String, String>> data = new ArrayList<>();
		for (AppContext appContext2 : list) {
			// Each dictionary file name serves as both the option value and the id, and each file
			// is loaded to read its title.
			List<String> fileName  = XmlUtil.getFileName(appContext2.getId(), true);
			for (String string : fileName) {
				DictModel oldModel = Xml2DictUtil.getModel(appContext2.getId(), string, true);
				String dictName = oldModel.getTitle();
				Map<String, String> value = new HashMap<>();
				String img = AMCUtil.getAppIconNoClass(appContext2.getId());
				value.put("label", dictName + "   (" + appContext2.getName() + ")");
				value.put("value", string);
				value.put("imgs", img);
				value.put("id", string);
				value.put("title", dictName);
				data.add(value);
			}
		}
		// The result is an OK ResponseObject whose fileName entry holds the list of label/value
		// maps.
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("fileName", data);
		return ro.toString();
	}
}
