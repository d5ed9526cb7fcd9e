/*
 * Renders a read-only address-picker input for a search condition and registers its configuration
 * for client script. getViewDefine is the only override that produces output; the others return
 * null. The input carries the field id and default value, and a script tag pushes an [escaped id,
 * config JSON] pair onto the page's addressConfig array.
 */
package com.evvalio.bpms.dw.exec.component.ui;

import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

public class DataViewAddressUIComponent extends AbstractDataViewUIComponent  {

	private UserContext me;
	
	public DataViewAddressUIComponent(UserContext me,boolean IsOptimize){
		this.me=me;
		super.setOptimize(IsOptimize);
	}
	
	@Override
	public String toString() {	
		return null;
	}

	@Override
	public String getSettingWeb(Object obj) {			
		return null;
	}

	@Override
	public String getValidateJavaScript(LikeCondition likeCondition) {
		return null;
	}

	@Override
	public String getValueJavaScript(LikeCondition likeCondition) {
		return null;
	}
	
	@Override
	public String getViewDefine(final LikeCondition  likeC) {
		StringBuffer dict = new StringBuffer();
		String fieldId=likeC.getField();
		// A non-empty alias wins over the raw field name, e.g. field T.NAME with alias NAME yields
		// the id NAME.
		if(likeC.getAsField()!=null && !likeC.getAsField().equals(""))fieldId=likeC.getAsField();
		likeC.getUiDefault();
		String deFvalue=likeC.getUiDefault();
		String config = likeC.getUiRef();
		// An empty UI reference falls back to a default config for a user address picker without
		// advanced mode.
		if(UtilString.isEmpty(config)){
			config = "{\"placeholder\":\"\",\"addressType\":\"user\",\"isAdvMode\":false}";
		}
		JSONObject json = UtilSerialize.parseObject(config);
		JSONObject addressSetting =  json.getJSONObject("addressSetting");
				
		dict.append("<input class=\"awsui-input\" type='text'");
		dict.append(" id='").append(escapeHtml(fieldId)).append("'");
		dict.append(" readonly='readonly'");		
		dict.append(" value=\"").append(escapeHtml(deFvalue)).append("\"");
		dict.append("/>");
		// Each dot in the id becomes two backslashes plus the dot in the JS source, e.g. a.b is
		// emitted as a\\.b, which evaluates to a\.b. Any "</" in the JSON is rewritten so a string
		// value cannot close the script element early.
		dict.append("<script>addressConfig.push([\""+escapeJs(fieldId.replace(".", "\\\\."))+"\","+json.toString().replace("</", "<\\/")+"]);</script>");
		return dict.toString();
	}

	/**
	 * Unlike the same-named helpers in the sibling classes, null becomes the empty string, so a
	 * missing default renders value="".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Escapes quotes for a JavaScript string literal and turns angle brackets into unicode escapes
	 * so the text cannot form tags inside the script element.
	 */
	private static String escapeJs(String s) {
		return s.replace("\"", "\\\"").replace("'", "\\'").replace("<", "\\u003c").replace(">", "\\u003e");
	}

}
