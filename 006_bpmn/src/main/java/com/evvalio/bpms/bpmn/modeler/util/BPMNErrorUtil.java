/*
 * Turns failures into strings for the caller. Two overloads build a JSON object whose result is
 * "failure" and whose errorInfo holds a message. The third joins localized message keys into plain
 * text.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BPMNErrorUtil {

	public static String getErrorJSON(BPMNDefException e) {
		Map<String,String> map=new HashMap<String,String>();
		map.put("result","failure");
		// The exception's message goes out as it is, with no localization.
		map.put("errorInfo", e.getMessage().toString());
		return JSONObject.toJSONString(map);
	}	
	public static String getErrorJSON(Exception e) {
		Map<String,String> map=new HashMap<String,String>();
		map.put("result","failure");
		// JSON parse errors and null pointers get localized text. Any other exception passes its
		// own message through.
		if(e instanceof JSONException) {
			map.put("errorInfo", I18nRes.findValue("_bpm.platform", "JSON格式错误"));
		}else if(e instanceof NullPointerException) {
			map.put("errorInfo", e.getClass().getName()+I18nRes.findValue("_bpm.platform", "异常"));
		}else {
			map.put("errorInfo", e.getMessage());
		}
		return JSONObject.toJSONString(map);
	}
	/**
	 * Returns plain text, not JSON. For example, the keys {"k1","k2"} give "V1 V2" in English and
	 * "V1V2" in any other language.
	 */
	public static String getErrorJSON(String[] BPMNError) {
		StringBuilder errormsg = new StringBuilder();
		// The default is "cn" when no user context is bound to the current request.
		String lang="cn";
		if(DispatcherRequest.getUserContext() != null) {
			lang=DispatcherRequest.getUserContext().getLanguage();
		}
        int size = BPMNError.length;
        for (int i = 0; i < size; i++) {
            // Only English puts a space between fragments, so other languages join them with no
            // gap.
            if("en".equals(lang) && i > 0)	errormsg.append(" ");
            errormsg.append(I18nRes.findValue("_bpm.platform", BPMNError[i]));
        }
		return errormsg.toString();
	}
}
