/*
 * Builds the create and edit pages for a polling connector by filling one HTML template with macro
 * values keyed by the profile constants. Those constants are also the keys under which the model
 * stores each setting and which DBPollingHandler reads. The edit page shows the saved model's
 * values and, for the key field, runs the saved query against the chosen database to offer its
 * columns. getColStore returns the columns of a query as an array literal.
 */
package com.evvalio.bpms.cc.polling;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库轮寻表资源配置
 */
public class DBPollingProfile extends CCPropertiesWeb {

	/**
	 * Id of the jdbc connector model that supplies the database connection.
	 */
	public static final String PROFILE_DB_PROFILE = "dbProfile";
	public static final String PROFILE_QUERYSQL = "querySQL";
	/**
	 * Poll interval in milliseconds, parsed with Long.parseLong when the job is scheduled.
	 */
	public static final String PROFILE_PERIOD = "period";
	/**
	 * Key column; when empty, the job falls back to the table's primary key.
	 */
	public static final String PROFILE_PKEY = "pKey"; 
	public static final String PROFILE_DELETE_ENABLE = "isDelete";
	public static final String PROFILE_UPDATE_ENABLE = "isUpdate";
	/**
	 * Pipe-separated column names; PROFILE_UPDATE_VALUES holds the matching pipe-separated values
	 * in the same order.
	 */
	public static final String PROFILE_UPDATE_FIELDS = "updateFields";
	public static final String PROFILE_UPDATE_VALUES = "updateValues";
	/**
	 * Fully qualified class name instantiated by reflection on each run; an empty value skips that
	 * step.
	 */
	public static final String PROFILE_RSHANDLER = "rsHandler";	
	/**
	 * "0" removes the scheduled job; other values schedule it.
	 */
	public static final String PROFILE_ENABLE = "enable";
	
	/**
	 * Builds the key select list from the columns of sql run on database uuid: the saved column v
	 * comes first so it shows as chosen, then every other column follows. With no saved value an
	 * empty option leads. Any failure is only printed, and the select may then hold no options.
	 */
	private String getPK(String uuid, String sql,String v) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<select class=\"awsui-select\" id = \"pKey\" name = \"pKey\" value = \""+v+"\">");
		
		Adapter.DB db = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			
			db = Adapter.DB.binding(uuid);
			conn = db.open();
			if (conn == null) {

				throw new Exception("请检查cc database配置：" + uuid);
			}
			stmt = conn.createStatement();
			// The whole query is executed only to read its column metadata.
			rs = stmt.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData(); 
			if(v != null && !"".equals(v)){
				for (int i = 0; i < meta.getColumnCount(); i++) {
					if(v.equals(meta.getColumnName(i+1))) {
						sb.append("<option value=\""+meta.getColumnName(i+1)+"\" >"+meta.getColumnLabel(i+1)+"</option>");
						break;
					}
				}
				
			}else{
				sb.append("<option value=\"\" ></option>");
			}
			
			for (int i = 0; i < meta.getColumnCount(); i++) {
				// Skips v so it is not listed twice.
				if(v == null || "".equals(v) || !v.equals(meta.getColumnName(i+1))){
					sb.append("<option value=\""+meta.getColumnName(i+1)+"\" >"+meta.getColumnLabel(i+1)+"</option>");
				}	
			}
		} catch (Exception e) {	
			e.printStackTrace(); 
		} finally {
			Adapter.DB.close(conn, stmt, rs);
		}
		sb.append("</select>");
		return sb.toString();
	}
	/**
	 * 获取查询列
	 * 
	 * @param uuid
	 * @param sql
	 * @return
	 */
	public String getColStore(String uuid, String sql) {

		// Returns text such as [{colId:"ID",colName:"Id"}], with column name and label per column,
		// or "-1:" followed by the error message on failure.
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		Adapter.DB db = null;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {

			db = Adapter.DB.binding(uuid);
			conn = db.open();
			if (conn == null) {

				throw new Exception("请检查cc database配置：" + uuid);
			}
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			ResultSetMetaData meta = rs.getMetaData();  
			// Metadata columns are 1-based, hence i+1.
			for (int i = 0; i < meta.getColumnCount(); i++) { 
				sb.append("{");
				sb.append("colId:\"" + meta.getColumnName(i+1 )+"\",");
				sb.append("colName:\""
						+ meta.getColumnLabel(i+1) + "\"");
				sb.append("}");
				if (i != meta.getColumnCount() - 1) {
					sb.append(",");
				}
			}
		} catch (Exception e) {	 
			return "-1:" + e.getMessage();
		} finally {
			Adapter.DB.close(conn, stmt, rs);
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public String getCreateWeb(String appId) {
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("name", "DBPolling样例");
		StringBuilder sb = new StringBuilder();
		// Offers every cached jdbc connector model as a database choice, in cache order.
		sb.append("<select class='awsui-select' name=\""+PROFILE_DB_PROFILE+"\" id=\""+PROFILE_DB_PROFILE+"\" >");
		//查出所有DB
		Map<Integer,CCModel> h = CCCache.getInstance().getListByType("jdbc");
		CCModel model;
		for(int i=0;i<h.size();i++){ 
			model = h.get(i);
			sb.append("<option value=\""+model.getId()+"\">"+model.getName()+"</option>");
		}
		sb.append("</select>");
		macroLibraries.put(PROFILE_DB_PROFILE, sb.toString());
		macroLibraries.put(PROFILE_QUERYSQL, "select * from bo_test_bxsq_s");
		// Default interval of 300000 ms, that is 300 seconds.
		macroLibraries.put(PROFILE_PERIOD, "300000");
		
		macroLibraries.put(PROFILE_DELETE_ENABLE, getCheckbox("isDelete", "", false));
		macroLibraries.put(PROFILE_UPDATE_ENABLE, getCheckbox("isUpdate", "", false));
		macroLibraries.put(PROFILE_UPDATE_FIELDS, "");
		macroLibraries.put(PROFILE_UPDATE_VALUES, "");
		// The key list starts empty because no query has been chosen yet.
		macroLibraries.put(PROFILE_PKEY, "<select class=\"awsui-select\" id = \"pKey\" name = \"pKey\" value = \"\"/>");
		macroLibraries.put(PROFILE_RSHANDLER, "com.evvalio.bpms.cc.polling.MyResultSetHandlerImpl");
		 
		macroLibraries.put("appId", appId);
		macroLibraries.put("id", "");
		macroLibraries.put(PROFILE_ENABLE, getCheckbox("enable", "", false));
		macroLibraries.put("debug", true);
		macroLibraries.put("type", "dbpoll");
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.polling.db.create.page.htm", macroLibraries);

	}

	@Override
	public String getEditWeb(String id,String appId) {
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The id must be in the cache; a missing model throws NullPointerException on the next
		// line.
		CCModel model = CCCache.getInstance().getModel(id);
		macroLibraries.put("name", model.getName());
		
		macroLibraries.put(PROFILE_PERIOD, model.optString(PROFILE_PERIOD));
		
		String dbp = model.optString(PROFILE_DB_PROFILE);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<select class='awsui-select' name=\""+PROFILE_DB_PROFILE+"\" value = '"+dbp+"' id=\""+PROFILE_DB_PROFILE+"\" >");
		//查出所有DB
		Map<Integer,CCModel> h = CCCache.getInstance().getListByType("jdbc");
		CCModel m;
		
		// The saved database is placed first so the select shows it, then the loop adds the other
		// jdbc models and skips the saved one.
		m = CCCache.getInstance().getModel(dbp);
		if(m != null){
			sb.append("<option value=\""+m.getId()+"\" >"+m.getName()+"</option>");
		}
		for(int i=0;i<h.size();i++){ 
			m = h.get(i);
			if("".equals(dbp) || !m.getId().equals(dbp)){
				sb.append("<option value=\""+m.getId()+"\" >"+m.getName()+"</option>");
			}
		} 
		sb.append("</select>");
		macroLibraries.put(PROFILE_DB_PROFILE, sb.toString());
		macroLibraries.put(PROFILE_QUERYSQL, model.optString(PROFILE_QUERYSQL));
		String s = model.optString(PROFILE_DELETE_ENABLE);;
		
		macroLibraries.put(PROFILE_DELETE_ENABLE, getCheckbox("isDelete", "", yes(s)));
		s = model.optString(PROFILE_UPDATE_ENABLE);
		 
		macroLibraries.put(PROFILE_UPDATE_ENABLE, getCheckbox("isUpdate", "", yes(s)));
		macroLibraries.put(PROFILE_UPDATE_FIELDS, model.optString(PROFILE_UPDATE_FIELDS));
		macroLibraries.put(PROFILE_UPDATE_VALUES, model.optString(PROFILE_UPDATE_VALUES));		
		macroLibraries.put(PROFILE_RSHANDLER, model.optString(PROFILE_RSHANDLER));
		// Runs the saved query against the saved database to list the candidate key columns.
		macroLibraries.put(PROFILE_PKEY, getPK(model.optString(PROFILE_DB_PROFILE),	model.optString(PROFILE_QUERYSQL), model.optString(PROFILE_PKEY)));

		s = model.optString(PROFILE_ENABLE);
		macroLibraries.put(PROFILE_ENABLE, getCheckbox("enable", "", yes(s)));
		macroLibraries.put("appId", appId); 
		macroLibraries.put("debug", model.isLog());
		macroLibraries.put("id", id);
		macroLibraries.put("type", "dbpoll");
		
		// Create and edit share one template, filled with the same macro names.
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.polling.db.create.page.htm", macroLibraries);
	}

}
