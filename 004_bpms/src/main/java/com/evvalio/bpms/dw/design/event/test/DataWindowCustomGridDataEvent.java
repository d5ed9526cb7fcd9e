/*
 * Serves a view's grid data from a hard-coded JSON payload instead of a query. It builds maindata
 * with paging info and 2000 generated rows, wraps it in an OK ResponseObject together with an
 * empty ls array, and returns its JSON form. The user, view, pageNow, condition and eventParams
 * arguments are not read, so every request yields the same body.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.event.DataWindowCustomGridDataInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class DataWindowCustomGridDataEvent implements DataWindowCustomGridDataInterface {

	@Override
	public JSONObject excute(UserContext me, DataView view, int pageNow, JSONObject condition,
			Map<String, Object> eventParams) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONObject maindata = new JSONObject();
		maindata.put("identifier", "ID");
		// The paging values are fixed: pageNow is 1 and pageInfo reports 12 rows, from 1 to 4.
		// These figures do not depend on the 2000 items below.
		maindata.put("pageCount", 5);
		maindata.put("pageNow", 1);
		
		JSONObject pageInfo = new JSONObject();
		pageInfo.put("totalsum", new JSONObject());
		pageInfo.put("total", 12);
		pageInfo.put("from", 1);
		pageInfo.put("to", 4);
		maindata.put("pageInfo", pageInfo);
		
		JSONArray items = new JSONArray();
		for (int i = 0; i < 2000; i++) {
			JSONObject item = new JSONObject();
			item.put("NUM", 26 + i);
			item.put("TIME", "2018");
			item.put("PLACE", "日本东京" + i);
			item.put("NAME", "小怪兽" + i);
			item.put("TYPE", "动画" + i);
			// Row i gets NUM 26+i and has the index appended to each text field and to ID. For i =
			// 3, NUM is 29 and ID ends in 7e503. AWS_DW_SELECTED_ID repeats the ID.
			item.put("ID", "8cb8d560-736d-4e24-aa3a-414f7e50"+ i);
			item.put("AWS_DW_SELECTED_ID", "8cb8d560-736d-4e24-aa3a-414f7e50" + i);
			
			JSONObject AWS_DW_FIXED_COLUMN_STYLE = new JSONObject();
			AWS_DW_FIXED_COLUMN_STYLE.put("statusImg", "");
			AWS_DW_FIXED_COLUMN_STYLE.put("fontColor", "");
			AWS_DW_FIXED_COLUMN_STYLE.put("priority", "");
			AWS_DW_FIXED_COLUMN_STYLE.put("isReaded", 1);
			AWS_DW_FIXED_COLUMN_STYLE.put("isCanDelete", 1);
			AWS_DW_FIXED_COLUMN_STYLE.put("h_s_l", 0);
			item.put("AWS_DW_FIXED_COLUMN_STYLE", AWS_DW_FIXED_COLUMN_STYLE);
			
			items.add(item);
		}
		
		maindata.put("items", items);
		
		responseObject.put("maindata", maindata);
		responseObject.put("ls", new JSONArray());
		
		return responseObject.toJSONObject();
	}

}
