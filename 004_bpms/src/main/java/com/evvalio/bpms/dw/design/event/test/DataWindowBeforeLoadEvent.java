/*
 * Runs before a view loads. It skips admin and returns false for that user. For other users it
 * attaches a fixed params object to the urlConfig JSON held in the view's extend parameters, then
 * returns true.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.dw.design.event.DataWindowBeforeLoadEventInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/**
 * @descript 视图加载之前事件
 *
 */
public class DataWindowBeforeLoadEvent implements DataWindowBeforeLoadEventInterface {

	@Override
	public boolean excute(UserContext me, DataView view) {
		//管理员不做处理，直接返回 false
		if(me.getUID().equals("admin")) return false;
		// The extend-parameter urlConfig entry is a HashMap whose own urlConfig key holds the
		// JSONObject that receives params. When the outer entry is absent, nothing is added but
		// true is still returned.
		HashMap hm = (HashMap) view.getDw().getExtendParams().get("urlConfig");
		if(hm != null) {
			JSONObject config = (JSONObject) hm.get("urlConfig");
			
			JSONObject st = (JSONObject) config.get("st");
			if(null != st) {
				st.getString("urlParamA");
			}
			
			JSONObject obj = new JSONObject();
			obj.put("typeA", 1);
			obj.put("typeB",2);
			obj.put("id", 5566);
			config.put("params", obj);
		}
		return true;
	}

}
