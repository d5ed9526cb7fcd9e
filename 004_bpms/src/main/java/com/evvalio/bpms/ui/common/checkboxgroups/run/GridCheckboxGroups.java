/*
 * Builds the option list for a checkbox group from a JSON config string. getConfig reads dataType
 * and sends the config down one of four paths: a pipe-delimited constant list, dictionary data, a
 * JSON data source, or an SQL query. Each path yields a JSON array of objects with "label" and
 * "value" keys, which getConfig returns as text. The private builders keep no shared state between
 * calls.
 */
package com.evvalio.bpms.ui.common.checkboxgroups.run;

import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class GridCheckboxGroups {
	
	/**
	 * Any dataType other than sampleText, dictKey or json, including localJDBC, goes to the SQL
	 * path.
	 */
	public String getConfig(UIContext ui, String config) {
		JSONObject data = UtilSerialize.parseObject(config);
		String upType = data.getString("dataType");
		// 固定类型 
		if(upType.equals("sampleText")){
			return getCommonAndConstant(data).toString();
		}else if(upType.equals("dictKey")){
			// The dictionary call fills the config object in place, so it must run before the
			// "data" array is read back from it.
			UIDictUtil.setConfigJsonDictData(ui, data, ui.getBoItemModel());
			return data.getJSONArray("data").toString();
		}else if(upType.equals("json")){
			return UIJsonDataSourceUtil.getDataSource(ui.getUserContext(), data).toString();
		}else {
			return getCommonAndSql(data,ui).toString();
		}
	}
	
	private JSONArray getCommonAndConstant(JSONObject config){
		 JSONArray array =  new JSONArray();
		 // For example, "a:Apple||b" gives [{label:Apple,value:a},{label:b,value:b}]; the empty
		 // segment is skipped by the length check.
		 List<String> v = new UtilString(config.getString("data")).split("|");
		 String key = "";
		 String displayValue = "";
		 for(int i=0;i<v.size();i++){
			 JSONObject json = new JSONObject();
			 String data = v.get(i);
			 if(data.length()>0){
				  UtilString itemText = new UtilString(data);
                  List<String> keyAndLabel = itemText.split(":");
                  key = keyAndLabel.get(0).toString();
                  if(keyAndLabel.size()==1){
                 	 displayValue = key;
                  }
                  else{
                 	 // Only the first two parts of a colon split are used, so any text after a
                 	 // second colon is dropped.
                 	 displayValue = keyAndLabel.get(1).toString();
                  }
                  json.put("label", displayValue);
                  json.put("value", key);
                  array.add(json);
			 }
		 }
		 return array;
	}
	
	private JSONArray getCommonAndSql(JSONObject config , UIContext ui){
		final JSONArray array =  new JSONArray();
		final String dataType = config.getString("dataType");
		final String display = config.getString("display");
		JSONObject mapping = config.getJSONObject("mapping");
		JSONObject data = config.getJSONObject("data");
		// The configured SQL is first passed through the rule API's executeAtScript with the UI
		// context, and the text it returns is what gets run.
		final String sql = SDK.getRuleAPI().executeAtScript(data.getString("sql"),ui);
        final String source = mapping.getString("source");
        String ccId= "";
        if(dataType.equals("localJDBC"))
       	   ccId = "local";
        else
       	   ccId = data.getString("id");
        
        Connection conn = null;
		try {
			
			conn = UIDBSourceUtil.open(ccId,ui.getUserContext());
			 DBSql.query(conn,sql, new ResultSetHandler() {
				 
		        	public void handle(ResultSet rs) throws SQLException {
		        		
		        		String key = "";
		        		String displayValue = "";

		        		 while (rs.next()){
		        			 JSONObject json = new JSONObject();
		        			 
		        			 // When display is empty, the source column supplies both the label
		        			 // and the value.
		        			 if("".equals(display)){
		        				 key = rs.getString(source);
		        				 displayValue = key;
		        			 }else{
		        				 displayValue = rs.getString(display);
		        				 key = rs.getString(source);  
		        			 }
		        			 json.put("label", displayValue);
		        			 json.put("value", key);
		        			 array.add(json);
		        		 }
		        	}
			 	});
		} catch (Exception e) {
			// Any failure returns the rows added so far, and the finally block still closes the
			// connection under the same ccId.
			e.printStackTrace(System.err);
			return array;
		}finally{
			UIDBSourceUtil.close(ccId, conn);
		}
        
		return array;
	}
}
