/*
 * Callback for a gridList component that builds the row data for its default page: it takes the
 * user context, request parameters, the grid name and page variables, and returns the rows as a
 * JSON array.
 */
package com.evvalio.bpms.ui.event;

import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * gridList组件的接口，组件的默认页面的beforre的方法
 */
public interface DataUIBuilderInterface {
	public abstract JSONArray buildDatas(UserContext me, JSONObject paramJSONObject, String gridName,
			Map<String, Object> pagevariable);
}
