/*
 * Rewrites the view's SQL before it runs. Non-admin users get every 1=1 replaced by a createuser
 * filter, and the NAME parameter is always set. When an _IDOBJ like-condition has a value, the
 * main-table ID clause becomes a subquery bound through LABEL.
 */
package com.evvalio.bpms.dw.design.event.test;

import com.evvalio.bpms.dw.design.event.DataWindowFormatSQLEventInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class DataWindowFormatSQLEvent implements DataWindowFormatSQLEventInterface {

	@Override
	public String formatSQL(UserContext me, DataView view, String sql) {
		
		// 显示出当前人的数据
		if (!"admin".equals(me.getUID())) {
			// Single quotes in the user id are doubled, so O'Neil becomes createuser = 'O''Neil'.
			sql = sql.replace("1=1", "createuser = '" + me.getUID().replace("'", "''") + "'");
		}
		
		Map<String,Object> sqlParam = view.getDatagrid().getSqlParams();
		sqlParam.put("NAME", "森林好小子");
		try {
			String value="";
			try {
				JSONArray likec = ((JSONObject)view.getExtendParams().get("condition")).getJSONObject("cond").getJSONArray("likeC");
				int size = likec.size();
				for(int i = 0; i < size; i ++){
					JSONObject jo = likec.getJSONObject(i);
					// If several like conditions match, the last one's value wins. Any exception
					// while walking condition.cond.likeC leaves value empty, so the SQL is
					// returned at the next check.
					if(jo.getString("Field").indexOf("_IDOBJ") > -1){
						value = jo.getString("ConditionValue");
					}
				}
			}catch(Exception e){
			}
			if("".equals(value)) return sql;
			String newCondition ="ID IN (SELECT DISTINCT 主表ID FROM BO_ACT_子表 K WHERE K.NAME LIKE:LABEL)";
			sql = sql.replaceAll("BO_ACT_主表.ID=:ID", newCondition);
			sqlParam.put("LABEL", "%"+value+"%");
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new AWSException("条件值事件出现错误，请联系管理员");
		}
		return sql;
	}

}
