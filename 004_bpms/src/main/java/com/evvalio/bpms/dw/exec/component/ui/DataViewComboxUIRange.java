/*
 * Renders a range condition as two inputs joined by a localized link text, for from/to searches.
 * The uiRef JSON must hold a datas array with at least two entries. Entry 0 drives the first input
 * and entry 1 the second, whose id and name get a "2" suffix. The coui field selects date,
 * datetime or time handling: native input types on mobile and datepicker scripts on desktop.
 */
package com.evvalio.bpms.dw.exec.component.ui;

import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DataViewComboxUIRange extends AbstractDataViewUIComponent {
	
	private UserContext me;
	
	public DataViewComboxUIRange(UserContext me,boolean optimize) {
		this.me = me;
		super.setOptimize(optimize);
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
	public String getViewDefine(LikeCondition likeC) {
		StringBuffer sb = new StringBuffer();
		// An empty uiRef skips all rendering and returns an empty string.
		boolean isMobile = DataWindowUtil.isMobile(me) && DataWindowUtil.isShowMobileForReport(likeC.getDw().getDwType());
		if(!"".equals(likeC.getUiRef())){
			JSONObject jo = JSONObject.parseObject(likeC.getUiRef());
			JSONArray ja = jo.getJSONArray("datas");
			String f = likeC.getField();
			String linkhtml = "";
			// When the alias is non-empty, it replaces the raw field as the base for the id and
			// name.
			if(likeC.getAsField() != null && !likeC.getAsField().equals("")){
				f = likeC.getAsField();
			}
			// Defaults are resolved through executeAtScript, so stored @ expressions become
			// concrete values before rendering.
			String defaultvalue1 = SDK.getRuleAPI().executeAtScript(ja.getJSONObject(0).getString("UIDEFAULT"), me);
			String defaultvalue2 = SDK.getRuleAPI().executeAtScript(ja.getJSONObject(1).getString("UIDEFAULT"), me);
			String compareType1 = ja.getJSONObject(0).getString("Compare");
			String compareType2 = ja.getJSONObject(1).getString("Compare");
			
			String type = DataWindowUtil.jsonNullDef(jo, "coui");
			String linkString =  I18nRes.findValue(likeC.getAppId(),me.getLanguage(), ja.getJSONObject(1).getString("linkString"));
			// A missing width key falls back to 118 on a mobile client and to 77 or 78 otherwise.
			// A stored empty width falls back to 124 on mobile and to the same 77 or 78 otherwise.
			String width1 =  DataWindowUtil.jsonNullDef(ja.getJSONObject(0), "width",me.isMobileClient() ? "118":"77");
			String width2 =  DataWindowUtil.jsonNullDef(ja.getJSONObject(1), "width",me.isMobileClient() ? "118":"78");
			width1 = "".equals(width1) ? me.isMobileClient() ? "124":"77":width1;//存储的值为空时使用默认宽度
			width2 = "".equals(width2) ? me.isMobileClient() ? "124":"78":width2;
			linkhtml = "<span class='dw_mobile_data_link' style='line-height:23px'>&nbsp;"+linkString+"&nbsp;</span>";
			
			String mtype = "text";
			// On mobile the coui type maps to an HTML5 input type: 日期 to date, 日期时间 to
			// datetime-local and 时间 to time. Anything else stays text.
			if(isMobile){
				switch (type) {
				case "日期":
					mtype = "date";
					break;
				case "日期时间":
					mtype = "datetime-local";
					break;
				case "时间":
					mtype = "time";
					break;
				default:
					break;
				}
			}
			sb.append("<div class='dw_mobile_data'><input class=\"awsui-input\" style=\"width:").append(width1).append("px;min-width:").append(width1).append("px;\" type='").append(mtype).append("'").append(" id='").append(f).append("'")
			  .append(" name='").append(f).append("'").append(" comparetype='").append(compareType1).append("'")
			  .append(" value=\"").append(escapeHtml(defaultvalue1)).append("\"").append(">");
				sb.append(linkhtml);
			// The second input's id is the first one plus 2, for example ORDERDATE and ORDERDATE2,
			// and the datepicker scripts below select it by that id.
			sb.append("<input class=\"awsui-input\" style=\"width:").append(width2).append("px;min-width:").append(width2).append("px;\" type='").append(mtype).append("'").append(" id='").append(f).append("2'")
		 	  .append(" name='").append(f).append("2'").append(" comparetype='").append(compareType2).append("'")
		 	  .append(" value=\"").append(escapeHtml(defaultvalue2)).append("\"").append("></div>");
		 	 // Desktop renders keep text inputs and attach a datepicker with a format per type. A
		 	 // plain date uses the widget's default format.
		 	 if(!isMobile){
			switch (type) {
			case "日期":{
				sb.append("<script>").append("$(\"#").append(f).append("\").datepicker();")
				  .append("$(\"#").append(f).append("2\").datepicker();").append("</script>\n");
				break;
			}
			case "日期时间":{
				sb.append("<script>").append("$(\"#").append(f).append("\").datepicker({dateFmt:'yyyy-MM-dd HH:mm:ss'});")
				  .append("$(\"#").append(f).append("2\").datepicker({dateFmt:'yyyy-MM-dd HH:mm:ss'});").append("</script>\n");
				break;
			}
			case "时间":{
				sb.append("<script>").append("$(\"#").append(f).append("\").datepicker({dateFmt:'HH:mm:ss'});")
				  .append("$(\"#").append(f).append("2\").datepicker({dateFmt:'HH:mm:ss'});").append("</script>\n");
				break;
			}
			default:
				break;
			}
		 	 }
		}
		return sb.toString();
	}

	/**
	 * Uses the same entity escaping as the combox component, except that null yields an empty
	 * string, so the value attribute stays empty.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	

}
