/*
 * Callback that formats grid rows by editing the passed JSON array in place.
 */
package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;

public interface DataWindowFormatDataEventInterface {
	public void formatData(UserContext me, JSONArray gridDatas);
}
