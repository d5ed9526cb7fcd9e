/*
 * Renders a chain of cascading select boxes for a search condition from the "datas" array in its
 * UI reference. Only the first select is filled on the server, by running its configured SQL;
 * every select except the last calls doCascade with the condition id and its own index on change.
 * When the first entry has a default value, a document-ready script fires doCascade for it. Widths
 * left empty share the available width evenly.
 */
package com.evvalio.bpms.dw.exec.component.ui;

import com.evvalio.bpms.commons.database.RowCallbackHandler;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataViewComboxUICascade  extends AbstractDataViewUIComponent {

	private UserContext me;
	
	public DataViewComboxUICascade(UserContext me,boolean IsOptimize){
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
	public String getViewDefine(final LikeCondition  likeCondition) {
		
		StringBuffer sb = new StringBuffer();
		// Appended after the wrapper and empty unless the first entry has a UIDEFAULT.
		String defaultExec="";  //默认初始加载语句
		
		// An empty UI reference renders nothing apart from the still-empty defaultExec.
		if(!"".equals(likeCondition.getUiRef())){
			JSONObject jo = JSONObject.parseObject(likeCondition.getUiRef());
			JSONArray ja = jo.getJSONArray("datas"); // 组件配置属性object集合
			int jsize = ja.size();
			if(jsize > 0){
				int linkNum = 0; 		// 中间文字字段的个数
				String initWidth = "" ; // 平均下拉自动宽度
				// Counts entries whose translated linkString is non-empty, so room can be reserved
				// for the separator texts.
				for(int i = 0 ; i < jsize ; i ++ ){
					JSONObject datajson = ja.getJSONObject(i);
					String linkString = I18nRes.findValue(likeCondition.getAppId(), me.getLanguage(), DataWindowUtil.jsonNullDef(datajson, "linkString"));
					if(UtilString.isNotEmpty(linkString)) linkNum ++ ;
				}
				// Worked example: 3 selects with 2 separator texts give (270 - 8 - 30) / 3 = 77
				// pixels each, since integer division drops the remainder.
				initWidth = String.valueOf((270-4*linkNum-jsize*10)/jsize);
				
				sb.append("<div class=\"awsui-selectdiv\">");
				for(int i = 0 ; i < jsize ; i ++ ){
					JSONObject datajson = ja.getJSONObject(i);
					String width = DataWindowUtil.jsonNullDef(datajson, "width", "80");
					// Whatever width ends up here is parsed as an integer below, so it must be
					// plain digits.
					width = "".equals(width)?initWidth:width ; // 没有设置宽度的采用平均分布法
					String searchName = likeCondition.getId();
					// Ids are the condition id plus the index, e.g. cond0 and cond1, while all
					// selects share the condition id as their name.
					String searchId   = searchName+i;
					// The last select has no onchange because no select follows it.
					String onchange = i!=ja.size()-1?"onchange=\"doCascade('"+searchName+"',"+i+")\"":"";
					
					// Every select but the first is preceded by its own entry's translated
					// linkString.
					if(i!=0) sb.append("<span class='like_condtion'>"+ I18nRes.findValue(likeCondition.getAppId(), me.getLanguage(), DataWindowUtil.jsonNullDef(datajson, "linkString")) +"</span>");
					// min-width is always 5 pixels less than the width.
					sb.append("<select class=\"awsui-select awsui-select-nofit\" style=\"padding-top:2px;width:"+width+"px;min-width:"+(Integer.parseInt(width)-5)+"px\" "+onchange+" id=\""+searchId+"\" name=\""+searchName+"\" >");
					// The leading empty option is flagged nosel and shows the translated "please
					// choose" prompt.
					sb.append("<option nosel=true value=''>").append(I18nRes.findValue("_bpm.portal", me.getLanguage(), "请选择")).append("</option>");	
					
					if(i==0){  //必须加载第一个combox,后面的combox才加载。
						String sql = SDK.getRuleAPI().executeAtScript(DataWindowUtil.jsonNullDef(datajson, "sql"),me);  // 通过JavaScript解析的sql
						String getField = DataWindowUtil.jsonNullDef(datajson, "getField", "");
						   getField = "".equals(getField)?DataWindowUtil.jsonNullDef(datajson, "showField", ""):getField;  //未指定取值，规则同展示值相同
						String showField = DataWindowUtil.jsonNullDef(datajson, "showField", "");
			        	// An effectively final copy so the anonymous callback can capture it,
			        	// since getField is reassigned above.
			        	String tgetField = getField;
			        	
			        	// Each row is appended straight into sb as an option; the one whose value
			        	// equals the entry's UIDEFAULT is marked selected, and its text is
			        	// translated and escaped.
			        	DBSql.query(sql, new RowCallbackHandler() {
							public void processRow(ResultSet rs) throws SQLException {
								String getFieldValue = rs.getString(tgetField);
								String showFieldName = rs.getString(showField);
								sb.append("<option "+(DataWindowUtil.jsonNullDef(datajson, "UIDEFAULT", "").equals(getFieldValue)?"selected":"")+" value=\""+escapeHtml(getFieldValue)+"\">"+ escapeHtml(I18nRes.findValue(likeCondition.getAppId(), me.getLanguage(), showFieldName))+"</option>");
							}
			        	});
			        	
			        	String defaultValue = DataWindowUtil.jsonNullDef(datajson, "UIDEFAULT", "");
						// A non-empty default runs doCascade for index 0 once the page is ready,
						// so the next select is filled for the preselected value.
						if(!"".equals(defaultValue)) defaultExec = "<script>$(document).ready(function(){doCascade(\""+searchName+"\","+i+")});\n</script>";
					}
					sb.append("</select>");	
				}
				sb.append("<script>$()</script>");
				sb.append("</div>");
			}
		}
		sb.append(defaultExec);
		
		return sb.toString();
	}

	/**
	 * Null is returned unchanged; otherwise ampersand is replaced first so the entities added
	 * afterwards stay intact.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

}
