/*
 * formatData maps each row's NAME value to one of three status-icon HTML snippets and stores it
 * under NAME_SHOW_RULE_SUFFIX. formatGridExport builds the exported text for the NAME field.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.dw.design.event.DataWindowFormatDataEventInterface;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataWindowFormatDataEvent implements DataWindowFormatDataEventInterface {

	@Override
	public void formatData(UserContext me, JSONArray datas) {
		for(Object object : datas){
			JSONObject data = (JSONObject)object;
			// A missing NAME counts as anything else, because switching on a null String throws
			// NullPointerException.
			String columnValue = data.getString("NAME");
			switch(columnValue == null ? "" : columnValue){
			case "0":
				columnValue = "<img src=../apps/_bpm.platform/img/model/form_designer/error.png border=0/>";
				break;
			case "1":
				columnValue = "<img src=../apps/_bpm.platform/img/model/form_designer/ok.png border=0/>";
				break;
			default:
				columnValue = "<img src=../apps/_bpm.platform/img/model/form_designer/warn.png border=0/>";
			}			
			// NAME itself is left as it is. A value of "1" gives ok.png, "0" gives error.png, and
			// anything else, including a missing NAME, gives warn.png.
			data.put("NAME_SHOW_RULE_SUFFIX", columnValue);
		}

	}
	
	
	
	/**
	 * Fields other than NAME return null, and so does a read that throws SQLException. A null
	 * database value yields the text null followed by the suffix.
	 */
	public String formatGridExport(UserContext me, ResultSet rs, Column colModel, String fieldId) {
		String value = null;
		try{
			if (fieldId.equals("NAME")) {
				value = rs.getString(fieldId)+"Helden sterben nicht!";
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
		return value;
	}	
	
	

}
