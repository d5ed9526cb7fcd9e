/*
 * Builds the HTML for the http connector's settings page by filling a template-variable map and
 * merging it with a console page template. The create path fills blank values plus POST and UTF-8
 * as the selected method and encoding. The edit path reads the stored connector from the cache by
 * id. The two static option maps are shared by both paths. Both paths add extension and managed
 * settings to the map before the merge.
 */
package com.evvalio.bpms.cc.connector.http;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.connector.Util;
import com.evvalio.bpms.cc.extend.ExtUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*http连接器编辑页面*/
public class HTTPProfile extends CCPropertiesWeb {
	
	public static final String PROFILE_HTTPURL = "httpUrl";
	public static final String PROFILE_METHOD = "method";
	public static final String PROFILE_PARAMS = "params";
	public static final String PROFILE_ENCODING = "encoding";
	/**
	 * Filled once in the static block and only read afterwards; LinkedHashMap keeps the insertion
	 * order, so options iterate as POST, GET, PUT, DELETE and UTF-8, GBK, ISO-8859-1, UTF-16.
	 */
	private static Map<String, String> method = new LinkedHashMap<String, String>();
	private static Map<String, String> encoding = new LinkedHashMap<String, String>();
	static {
		method.put("POST","POST");
		method.put("GET","GET");
		method.put("PUT","PUT");
		method.put("DELETE", "DELETE");
		encoding.put("UTF-8", "UTF-8");
		encoding.put("GBK", "GBK");
		encoding.put("ISO-8859-1", "ISO-8859-1");
		encoding.put("UTF-16", "UTF-16");
	}
	
	
	@Override
	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("name", "");
		macroLibraries.put("idcheck", getRadioGroup("idcheck", false));
		macroLibraries.put("user", "");
		macroLibraries.put("password", "");
		macroLibraries.put("httpUrl", "");
		// A new connector has no stored method, so POST is passed as the selected value; UTF-8
		// plays the same role for encoding below.
		macroLibraries.put("method", Util.buildForSelect2(method, "method","POST",""));
		// params and diyData start as the text of an empty JSON array, so the page always receives
		// array text rather than an empty string.
		macroLibraries.put("params", "[]");
		macroLibraries.put("encoding", Util.buildForSelect2(encoding, "encoding", "UTF-8", ""));
		// Empty on create; the edit path fills these with the stored method and encoding values.
		macroLibraries.put("methodVal", "");
		macroLibraries.put("encodingVal", "");
		macroLibraries.put("group", "");
		macroLibraries.put("diyData", "[]");
		macroLibraries.put("id", "");
		macroLibraries.put("appId", appId);
		macroLibraries.put("type", "http");
		macroLibraries.put("debug", true);
		macroLibraries.put("desc", "");
		// null is passed because no stored connector exists yet; the edit path passes its model
		// here.
		ExtUtil.setExtendProperties(macroLibraries, null);
		setManagedInfo(appId, null, macroLibraries);
		String ccPage = "console.i.cc.http.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// id must refer to a cached connector, since the model is used on the next line without a
		// check.
		CCModel model = CCCache.getInstance().getModel(id);
		macroLibraries.put("name", model.getName());
		// idcheck is stored as text; Boolean.parseBoolean yields true only for "true" in any
		// letter case, so an empty or absent value shows as false.
		String s = model.optString("idcheck");
		macroLibraries.put("idcheck", getRadioGroup("idcheck", Boolean.parseBoolean(s)));
		macroLibraries.put("user", model.optString("user"));
		macroLibraries.put("password", model.optString("password"));
		macroLibraries.put("group", model.getGroup());
		macroLibraries.put("httpUrl", model.optString("httpUrl"));
		macroLibraries.put("method", Util.buildForSelect2(method, "method",model.optString("method"),""));
		macroLibraries.put("methodVal", model.optString("method"));
		macroLibraries.put("encodingVal", model.optString("encoding"));
		String dd = model.optString("params");
		// An empty stored params value falls back to "[]", matching what the create page sends.
		if (UtilString.isEmpty(dd)) {
			dd = "[]";
		}
		macroLibraries.put("params", dd);
		macroLibraries.put("encoding", Util.buildForSelect2(encoding, "encoding", model.optString("encoding"), ""));
		dd = model.optString("diyData");
		if (UtilString.isEmpty(dd)) {
			dd = "[]";
		}
		macroLibraries.put("diyData", dd);
		macroLibraries.put("appId", appId);
		macroLibraries.put("debug", model.isLog());
		macroLibraries.put("id", id);
		macroLibraries.put("desc", model.getDesc());
		ExtUtil.setExtendProperties(macroLibraries, model);
		// type is put after the extension properties, so the template receives "http" even if that
		// call also wrote a type key.
		macroLibraries.put("type", "http");
		setManagedInfo(appId, model, macroLibraries);
		String ccPage = "console.i.cc.http.info.page.htm";
		return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
	}
	
}
