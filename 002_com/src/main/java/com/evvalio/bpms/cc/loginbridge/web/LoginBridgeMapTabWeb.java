/*
 * Lists, adds and deletes the field mappings of one login bridge. getMapForm turns the bridge's
 * mappings from LoginBridgeMapCache into numbered table rows with checkboxes and merges them into
 * the map template. createLoginBridgeMap and removeLoginBridgeMap change mappings through the DAO,
 * then call getMapForm so the caller gets the refreshed list.
 */
package com.evvalio.bpms.cc.loginbridge.web;

import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeCache;
import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeMapCache;
import com.evvalio.bpms.cc.loginbridge.dao.LoginBridgeDaoFactory;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeMapModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LoginBridgeMapTabWeb extends ActionWeb {

	public LoginBridgeMapTabWeb(UserContext me) {
		super(me);
	}
	
	/**
	 * Button markup goes into the template as button1 and button2; each button submits frmMain
	 * with its command name.
	 */
	private static final String _createButton = "<input type=button value='添  加'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'CONSOLE_I_CC_LOGINBRIDGE_MAP_CREATE');return false;\" name='save'  border='0'>";
	private static final String _removeButton = "<input type=button value='删除选择'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'CONSOLE_I_CC_LOGINBRIDGE_MAP_REMOVE');return false;\" name='save'  border='0'>";
	
	//取得数据映射Form
	public String getMapForm (String loginBridgeId) {
		StringBuilder htmlList = new StringBuilder("");
		LoginBridgeMapModel  model;
		// A null list renders an empty table but still fills the rest of the page.
		Hashtable  h = LoginBridgeMapCache.getListOfLoginBridge(loginBridgeId);
		if( h != null){
			// Entries are fetched by Integer keys 0 to size-1, so rows follow key order and the
			// displayed numbers start at 1.
			for (int i = 0; i < h.size(); i++) {
				model = (LoginBridgeMapModel)h.get(i);
				htmlList.append("<tr>");
				htmlList.append("<td class ='evvalioReportDataNumberer' align='center'>"+(i+1)+"</td>");
				// Checkbox names run chk_1, chk_2 and so on, and each value is the mapping id,
				// which removal later parses as an integer.
				htmlList.append("<td class ='evvalioReportDataChecker' align='center' ><input type=checkbox name='chk_"+(i+1)+"' value ='"+escapeHtml(model._id)+"' ></td>");
    		    htmlList.append("<td class ='evvalioReportDataBM' ><img src='../aws_img/server.gif' border=0 style = 'vertical-align:middle'>&nbsp;"+escapeHtml(model._fieldName)+"</td>");
		    	htmlList.append("<td class ='evvalioReportDataBM' >"+escapeHtml(model._fieldTitle)+"</td>");
		    	
    			//处理密码映射
    			if(model._fieldType.equals("_PWD")){
    				htmlList.append("<td class ='evvalioReportDataBM' >"+"******"+"</td>");
    			}
    			else{
    				htmlList.append("<td class ='evvalioReportDataBM' >"+escapeHtml(model._defaultValue)+"</td>");
    			}
    			
		    	htmlList.append("<td class ='evvalioReportDataBM' >"+escapeHtml(model._fieldType)+"</td>");
		    	htmlList.append("</tr>");
			 }
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("button1", _createButton);
		macroLibraries.put("button2", _removeButton);
		macroLibraries.put("list", htmlList.toString());
		macroLibraries.put("sid", getContext().getSessionId());
		// The cached bridge is dereferenced, so the id must exist in LoginBridgeCache.
		macroLibraries.put("name", LoginBridgeCache.getModel(loginBridgeId)._title);
		String deployUrl = "./login.wf?sid=<#sid>&cmd=CONSOLE_I_CC_LOGINBRIDGE_RUNTIME2_OPEN"
		                  + "&loginBridgeId="+ loginBridgeId;
		macroLibraries.put("raw", deployUrl);
		macroLibraries.put("loginBridgeId", loginBridgeId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.service.loginbridge.map.htm", macroLibraries);
	}
	
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	//添加数据映射
	public String createLoginBridgeMap (LoginBridgeMapModel model) {
		LoginBridgeDaoFactory.createLoginBridgeMap().insert( model );
		// Re-renders the list for the bridge the new mapping belongs to, taken from its _lbId.
		return getMapForm(model._lbId);
	}
	
	//删除数据映射
	public String removeLoginBridgeMap(String loginBridgeId,String list){
		UtilString  myStr = new UtilString(list);
		List<String> myArray= myStr.split(" ");
		
		// The loop starts at index 1, so the first space-separated token is never deleted.
		// Example: the tokens "", "12", "15" delete ids 12 and 15.
		for(int i=1;i<myArray.size();i++){
			// Each id is deleted on its own; a non-numeric token or a DAO failure is printed and
			// skipped, so the remaining ids are still deleted.
			try{
			LoginBridgeDaoFactory.createLoginBridgeMap().delete(Integer.parseInt(myArray.get(i).toString()));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		return getMapForm(loginBridgeId);
	}
}
