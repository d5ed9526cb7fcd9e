/*
 * Renders the HTML select boxes used on component setting pages to choose a data source, and opens
 * or closes JDBC connections for a chosen source. Every select starts with the "local" BPM option
 * and then lists CC JDBC connections through appendCC. The tree-dictionary variants also offer a
 * dictionary option, and one adds JSON data source options. open and close route on the same
 * source string, so a connection must be closed with the same source it was opened with.
 */
package com.evvalio.bpms.ui.helper;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.util.List;

public class UIDBSourceUtil {

	/**
	 * Name of the request or form field that carries the chosen data source.
	 */
	public final static String SOURCEKEY = "DBSOURCE";
	/**
	 * Source id for the platform's own database. isBPMDB matches it case-insensitively and also
	 * treats null or empty as this source.
	 */
	public final static String BPMSOURCE = "local";
	/**
	 * A fixed "test" link that always opens the 'combox' simulation with an untranslated label;
	 * getRunTest builds the same link for any type with a localized label.
	 */
	public final static String RUNTEST = "<a class='test_run' href=\"###\" onclick=\"UIUtil.openAnalog(frmMain,'combox');return false;\" style='font-size: 13px;color: #1976D2;line-height:28px;'><span class='awsui-iconfont' style='font-size: 19px;'>&#59526;</span>测试</a>";

	public static String getRunTest(String type){
		String run = "<a class='test_run' href=\"###\" onclick=\"UIUtil.openAnalog(frmMain,'"+type+"');return false;\" style='font-size: 13px;color: #1976D2;line-height:28px;'>"
				+ "<span class='awsui-iconfont' style='font-size: 19px;'>&#59526;</span>" + I18nRes.findValue("_bpm.platform","测试") + "</a>";
		return run;
	}
	
	/**
	 * Unlike the combo and radio variants, null or empty is not defaulted here, so the "local"
	 * option is preselected only when dbsource is exactly "local".
	 */
	public static String getTextUISettingDBSource(String dbsource, String appId, String uid) {

		StringBuilder sb = new StringBuilder();
		sb.append("<select   name='dbsource' id = 'dbsource' value='" + (dbsource == null ? "" : dbsource) + "' >");
		sb.append("<option value='local'" + ("local".equals(dbsource) ? " selected=true" : "") + ">"
				+ I18nRes.findValue("_bpm.platform", "当前BPM数据源") + "</option>");
		sb.append("<optgroup label='"+ I18nRes.findValue("_bpm.platform", "CC数据源") +"'>");

		appendCC(sb, dbsource, appId, uid);

		sb.append("</select>");

		return sb.toString();
	}

	/**
	 * Same markup as getTreeDictSettingDBSource, except that no JSON data source options are
	 * appended after the CC options.
	 */
	@Deprecated
	public static String getTreeDictSettingDBSourceNoHttp(String dbsource, String appId, String uid) {

		StringBuilder sb = new StringBuilder();
		sb.append("<select style='width:50%;' onchange='doChange()'name='dbsource' id = 'dbsource' value='"
				+ (dbsource == null ? "" : dbsource) + "' >");

		// 本地配置的JDBC数据源
		sb.append("<option type='localJDBC' value='local'" + ("local".equals(dbsource) ? " selected=true" : "")
				+ ">" + I18nRes.findValue("_bpm.platform", "当前BPM数据源") + "</option>");

		// The dictKey option selects dictionary data instead of a database; its label text comes
		// from UIDictUtil.getDictRadioHtml().
		sb.append("<option type='dictKey' value = 'dictKey' "+("dictKey".equals(dbsource)? " selected=true":"")+">"+ UIDictUtil.getDictRadioHtml()+"</option>");
		
		// cc的jdbc
		sb.append("<optgroup label='CC"+ I18nRes.findValue("_bpm.platform", "数据源") +"'>");
		appendCC(sb, dbsource, appId, uid);

		sb.append("</select>");

		return sb.toString();
	}
	
	public static String getTreeDictSettingDBSource(String dbsource, String appId, String uid) {

		StringBuilder sb = new StringBuilder();
		sb.append("<select style='width:50%;' onchange='doChange()'  "
				+ " name='dbsource' id = 'dbsource' value='"
				+ (dbsource == null ? "" : dbsource) + "' >");

		// 本地配置的JDBC数据源
		sb.append("<option type='localJDBC' value='local'" + ("local".equals(dbsource) ? " selected=true" : "")
				+ ">" + I18nRes.findValue("_bpm.platform", "当前BPM数据源") + "</option>");

		// Option types localJDBC, dictKey and ccJDBC, here and in appendCC, let the page's
		// doChange() tell the kinds of source apart.
		sb.append("<option type='dictKey' value = 'dictKey' "+("dictKey".equals(dbsource)? " selected=true":"")+">"+ UIDictUtil.getDictRadioHtml()+"</option>");
		
		// cc的jdbc
		sb.append("<optgroup label='CC"+ I18nRes.findValue("_bpm.platform", "数据源") +"'>");
		appendCC(sb, dbsource, appId, uid);
		
		// JSON data source options follow the CC JDBC options inside the same select.
		sb.append(UIJsonDataSourceUtil.getDataSourceOption(dbsource, appId, uid, ""));

		sb.append("</select>");

		return sb.toString();
	}
	
	/**
	 * Null or empty defaults to BPMSOURCE, so "local" is preselected. The field is named DBSOURCE
	 * in upper case, unlike the lowercase dbsource used by the other variants.
	 */
	public static String getComboxUISettingDBSource(String dbsource, String appId, String uid) {
		if (dbsource == null || "".equals(dbsource)) {
			dbsource = BPMSOURCE;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<select class='awsui-select' name='DBSOURCE' style='width:98.9%;' id = 'DBSOURCE' value='"
				+ (dbsource == null ? "" : dbsource) + "'>");
		sb.append("<option value='local'" + ("local".equals(dbsource) ? " selected=true" : "") + ">"
				+ I18nRes.findValue("_bpm.platform", "当前BPM数据源") + "</option>");
		sb.append("<optgroup label='"+ I18nRes.findValue("_bpm.platform", "CC数据源") +"'>");
		appendCC(sb, dbsource, appId, uid);

		sb.append("</select>");

		return sb.toString();
	}

	public static String getRadioImplUISettingDBSource(String dbsource, String appId, String uid) {

		if (dbsource == null || "".equals(dbsource)) {
			dbsource = BPMSOURCE;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<select style='width:98.9%;'  name='dbsource' id = 'dbsource' value='"
				+ (dbsource == null ? "" : dbsource) + "' >");
		sb.append("<option value='local'" + ("local".equals(dbsource) ? " selected=true" : "") + ">"
				+ I18nRes.findValue("_bpm.platform", "当前BPM数据源") + "</option>");
		sb.append("<optgroup label='"+ I18nRes.findValue("_bpm.platform", "CC数据源") +"'>");
		appendCC(sb, dbsource, appId, uid);

		sb.append("</select>");

		return sb.toString();
	}

	/**
	 * Emits a table row whose first cell is the "data source" label and whose second cell,
	 * spanning two columns, holds the select.
	 */
	public static String getTreeFillbackUISettingDBSource(String dbsource, String appId, String uid) {

		if (dbsource == null || "".equals(dbsource)) {
			dbsource = BPMSOURCE;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<tr><td align = right>"+ I18nRes.findValue("_bpm.platform", "数据源") +"</td>");
		sb.append("<td colspan=2><select class='awsui-select' name='dbsource' id = 'dbsource' value='"
				+ (dbsource == null ? "" : dbsource) + "' >");

		// 本地配置的JDBC数据源
		sb.append("<option value='local'" + ("local".equals(dbsource) ? " selected=true" : "") + ">"
				+ I18nRes.findValue("_bpm.platform", "当前BPM数据源") + "</option>");

		// cc的jdbc
		sb.append("<optgroup label='"+ I18nRes.findValue("_bpm.platform", "CC数据源") +"'>");

		appendCC(sb, dbsource, appId, uid);

		sb.append("</select>");

		return sb.toString();
	}

	/**
	 * Emits a complete table row, with a label cell and a cell holding the select.
	 */
	public static String getFlatComboxSelectUISettingDBSource(String dbsource, String appId, String uid) {

		if (dbsource == null || "".equals(dbsource)) {
			dbsource = BPMSOURCE;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<tr><td>"+ I18nRes.findValue("_bpm.platform", "数据源") +"</td>");
		sb.append("<td><select class='awsui-select' name='dbsource' id = 'dbsource' value='"
				+ (dbsource == null ? "" : dbsource) + "' >");

		// 本地配置的JDBC数据源
		sb.append("<option value='local'" + ("local".equals(dbsource) ? " selected=true" : "") + ">"
				+ I18nRes.findValue("_bpm.platform", "当前BPM数据源") + "</option>");

		sb.append("<optgroup label='"+ I18nRes.findValue("_bpm.platform", "CC数据源") +"'>");

		appendCC(sb, dbsource, appId, uid);

		sb.append("</select></td>");

		sb.append("</tr>");

		return sb.toString();
	}

	// td 的模式
	public static String getSettingDBSource(String dbsource, String appId, String uid) {

		if (dbsource == null || "".equals(dbsource)) {
			dbsource = BPMSOURCE;
		}

		StringBuilder sb = new StringBuilder();

		sb.append("<td>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		sb.append("<select class='awsui-select' name='dbsource' id = 'dbsource' value='"
				+ (dbsource == null ? "" : dbsource) + "' >");

		// 本地配置的JDBC数据源
		sb.append("<option value='local'" + ("local".equals(dbsource) ? " selected=true" : "") + ">"
				+ I18nRes.findValue("_bpm.platform", "当前BPM数据源") + "</option>");

		sb.append("<optgroup label='"+ I18nRes.findValue("_bpm.platform", "CC数据源") +"'>");

		appendCC(sb, dbsource, appId, uid);

		sb.append("</select></td>");

		return sb.toString();
	}

	/**
	 * Adds nothing unless the CC service quota is on. Otherwise it walks the app and its
	 * dependencies in the order the apps manager returns, and lists each one's "jdbc" CC models
	 * that the user can see. The option value is the CC model id; it is selected on an exact,
	 * case-sensitive match with dbsource.
	 */
	private static void appendCC(StringBuilder sb, String dbsource, String appId, String uid) {

		if (Quota.isCCService()) {
			AppContext app = SDK.getAppAPI().getAppContext(appId);
			List<AppContext> apps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(app);
			List<CCModel> ccModels;
			for (AppContext appContext : apps) {
				ccModels = CCCache.getInstance().getList(appContext.getId(), "jdbc", uid);
				for (CCModel model : ccModels) {
					sb.append("<option type='ccJDBC' value='" + model.getId() + "'"
							+ (model.getId().equals(dbsource) ? " selected=true" : "") + ">" + CCUtil.getName(model)
							+ "</option>");
				}

			}
		}

	}

	private static boolean isBPMDB(String dbsource) {
		return (dbsource == null || "".equals(dbsource) || BPMSOURCE.equalsIgnoreCase(dbsource));
	}

	/**
	 * The BPM source uses DBSql. Any other source is treated as a CC JDBC id and bound through
	 * Adapter.DB. Whether or not me is null, the same binding is used and its exceptions reach the
	 * caller.
	 */
	public static Connection open(String source, UserContext me) throws Exception {
		if (isBPMDB(source)) {
			return DBSql.open();
		}
		if (me != null) {
			try {
				return Adapter.DB.binding(source).open();
			} catch (Exception e) {
				throw e;

			}
		}
		return Adapter.DB.binding(source).open();
	}

	/**
	 * The source string decides whether DBSql or Adapter.DB releases the connection. Passing a
	 * different source than was given to open would hand the connection to the wrong side.
	 */
	public static void close(String source, Connection conn) {
		if (isBPMDB(source)) {
			DBSql.close(conn);
		} else {
			Adapter.DB.close(conn);
		}
	}
	
	/**
	 * With the local isEncode fixed at false, the SQL is returned unchanged. decodeBase64Sql uses
	 * the same flag, so the two stay inverse.
	 */
	public static String encodeSqlToBase64(String sql){
		boolean isEncode=false;
		if(isEncode){
		return Base64Util.base64Encoder(sql);
		}else{
		return sql;
		}
	}
	
	/**
	 * Mirrors encodeSqlToBase64: with isEncode false the input is returned as is, so encode then
	 * decode gives back the original SQL.
	 */
	public static String decodeBase64Sql(String base64Sql){
		boolean isEncode=false;
		if(isEncode){
		return Base64Util.base64Decoder(base64Sql);
		}else{
		return base64Sql;
		}
	}

}
