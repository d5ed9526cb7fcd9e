/*
 * Serves the JDBC connection profile pages. The create and edit forms are macro maps merged into
 * one template. The detail view opens the bound connection and renders every table, with its
 * column names and types, as an HTML table. All text that comes from the database or from
 * exceptions goes through escapeHtml before it is joined into markup. setManagedInfo adds its
 * entries to the map before the merge, with a null model on create.
 */
package com.evvalio.bpms.cc.connector.db;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class DBProfile extends CCPropertiesWeb {

	public static final String PROFILE_DRIVER = "driver";
	public static final String PROFILE_URL = "url";
	public static final String PROFILE_POOLINIT = "poolInit";
	public static final String PROFILE_POOLMAX = "poolMax";

	public DBProfile() {
		
	}
	
	/**
	 * Replaces the five HTML-special characters with entities; for example, a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;. A null input returns null, which string concatenation then
	 * prints as "null".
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

	/**
	 * Binds the connection by uuid and reads its metadata, building one row per table. On any
	 * exception the partial output is dropped and a single-cell error table is returned instead.
	 * The connection and the table result set are closed in finally on both paths.
	 */
	public String getDetailInfo(UserContext me, String uuid) {
		Adapter.DB db = null;
		Connection conn = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		sb.append(
				"<table width = '100%' border=\"1\" cellspacing=\"0\" bordercolor=\"black\" style=\"border-collapse:collapse;border:1px solid black;\">");
		try {
			db = Adapter.DB.binding(uuid);
			conn = db.open();
			String catalog = conn.getCatalog();
			DatabaseMetaData databaseMetaData = conn.getMetaData();
			// Oracle lists tables per schema, so restrict to the connected user's schema
			String schema = null;
			// For other products the schema stays null, which JDBC metadata treats as no schema
			// filter.
			if(databaseMetaData.getDatabaseProductName().toUpperCase().contains("ORACLE")){
				schema = databaseMetaData.getUserName();
			}
			// The pattern "%" matches every table name, and a null types array means tables of all
			// types.
			rs = databaseMetaData.getTables(catalog, schema, "%", null);

			sb.append("<tr style = 'font-weight:bold;font-size:16px;'><td>表名</td><td>字段</td><td>类型</td></tr>");
			while (rs.next()) {
				String table = rs.getString("TABLE_NAME");
				ResultSet cs = null;
				try {
					// If reading one table's columns fails, that table gets an error row and the
					// loop moves on, so one bad table does not stop the whole listing.
					cs = databaseMetaData.getColumns(catalog, schema, table, "%");
				} catch (Exception e) {
					e.printStackTrace();
					sb.append("<tr><td>异常</td><td>" + escapeHtml(e.getMessage()) + "</td></tr>");
					continue;
				}
				sb.append("<tr>");
				sb.append("<td valign = 'top'>" + escapeHtml(table) + "</td><td valign = 'top'>");

				// Names and types go into two separate cells joined by <br/>, so the i-th line of
				// the name cell lines up with the i-th line of the type cell.
				StringBuffer colName = new StringBuffer();
				StringBuffer colType = new StringBuffer();
				while (cs.next()) {
					colName.append(escapeHtml(cs.getString("COLUMN_NAME")) + "<br/>");
					colType.append(escapeHtml(cs.getString("TYPE_NAME")) + "<br/>");
				}
				cs.close();
				sb.append(colName + "</td><td  valign = 'top'>" + colType);

				sb.append("</td></tr>");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The buffer is cleared so the half-built table and its open tag are not returned
			// together with the error.
			sb.delete(0, sb.length());
			sb.append("<table width = '100%'><tr><td>发生异常,请检查连接：" + escapeHtml(e.getMessage()) + "</td></tr></table>");
			return sb.toString();
		} finally {
			Adapter.DB.close(conn, null, rs);
		}
		// The closing tag is added only on the success path; the error path returns its own
		// complete table.
		sb.append("</table>");
		return sb.toString();
	}
	
	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("name", "");
		macroLibraries.put("user", "");
		macroLibraries.put("password", "");
		macroLibraries.put("driver", "");
		macroLibraries.put("url", "");
		// The pool sizes start at 10 initial and 100 maximum, stored as strings like the other
		// form values.
		macroLibraries.put("poolInit", "10");
		macroLibraries.put("poolMax", "100");
		macroLibraries.put("group", "");
		macroLibraries.put("debug", false);
		macroLibraries.put("diyData", "[]");
		macroLibraries.put("CONNC","#");
		macroLibraries.put("appId", appId);
		macroLibraries.put("id", "");
		macroLibraries.put("desc", "");
		macroLibraries.put("type", "jdbc");
		setManagedInfo(appId, null, macroLibraries);
		String ccPage = "console.i.cc.db.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	public String getEditWeb(String id,String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		CCModel model = CCCache.getInstance().getModel(id);
		macroLibraries.put("name", model.getName());
		macroLibraries.put("user", model.optString("user"));
		macroLibraries.put("password", model.optString("password"));
		macroLibraries.put("driver", model.optString("driver"));
		macroLibraries.put("url", model.optString("url"));
		macroLibraries.put("poolInit", model.optString("poolInit"));
		macroLibraries.put("group", model.getGroup());
		macroLibraries.put("poolMax", model.optString("poolMax"));
		String dd = model.optString("diyData");
		if(UtilString.isEmpty(dd)) {
			dd = "[]";
		}
		macroLibraries.put("diyData", dd);
		try {
			macroLibraries.put("CONNC","");
		} catch (Exception e) {
			macroLibraries.put("CONNC","?");
		}
		macroLibraries.put("debug", model.isLog());
		macroLibraries.put("id", id);
		macroLibraries.put("appId", appId);
		macroLibraries.put("desc", model.getDesc());
		macroLibraries.put("type", "jdbc");
		// The loaded model is passed here, where the create form passes null.
		setManagedInfo(appId, model, macroLibraries);
		String ccPage;
			ccPage = "console.i.cc.db.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

}
