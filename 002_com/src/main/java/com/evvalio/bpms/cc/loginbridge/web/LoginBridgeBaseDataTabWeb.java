/*
 * Renders and saves the base-data tab of a login bridge. getBaseDataForm reads the bridge from
 * LoginBridgeCache, builds escaped input fields and a POST/GET selector, and merges them into the
 * basedata template. saveBaseData writes the model through the DAO and then renders the form again
 * for the same id.
 */
package com.evvalio.bpms.cc.loginbridge.web;

import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeCache;
import com.evvalio.bpms.cc.loginbridge.dao.LoginBridgeDaoFactory;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

public class LoginBridgeBaseDataTabWeb extends ActionWeb {

	public LoginBridgeBaseDataTabWeb(UserContext me) {
		super(me);
	}
	
	//取得基本定义Form
	public String getBaseDataForm (String loginBridgeId) {
		// The model is dereferenced without a null check, so callers must pass an id that
		// LoginBridgeCache holds.
		LoginBridgeModel model =  LoginBridgeCache.getModel(loginBridgeId);
			String title			   = "<input type='text' name='title' id = 'title' class ='incls' size='20' maxlength='30' value='"+escapeHtml(model._title)+"'>";
			String formAction  = "<input type='text'  name='formAction'  class ='incls' size='50' maxlength='500' value='"+escapeHtml(model._formAction)+"'>";
			String formMethod = "";
			StringBuilder sb = new StringBuilder();	
		sb.append("<select name=formMethod class=incls>");
		// Only an exact upper-case "POST" or "GET" gets marked selected; any other stored method
		// leaves neither option marked.
		sb.append("<option value=POST "+(model._formMethod.equals("POST")?"selected":"")+">POST方式</option>");
		sb.append("<option value=GET "+(model._formMethod.equals("GET")?"selected":"")+">GET方式</option>");	
		sb.append("</select>");
		formMethod = sb.toString();
	
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("title", title);
		macroLibraries.put("formAction", formAction);
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("formMethod", formMethod);
		macroLibraries.put("name", escapeHtml(model._title));
		// The <#sid> token stays literal in this string; the session id itself goes to the
		// template in the separate sid entry.
		String deployUrl = "./login.wf?sid=<#sid>&cmd=CONSOLE_I_CC_LOGINBRIDGE_RUNTIME2_OPEN"
    	                  + "&loginBridgeId="+ loginBridgeId;
		macroLibraries.put("raw", deployUrl);
		macroLibraries.put("loginBridgeId", loginBridgeId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.i.service.loginbridge.basedata.htm", macroLibraries);
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so stored text can sit inside
	 * single-quoted attributes, and passes null through as null. Example: O'Brien & Co becomes
	 * O&#39;Brien &amp; Co.
	 */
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
	
	//保存基本定义Form
	public String saveBaseData(LoginBridgeModel model) {
		// Any DAO failure is rethrown unchecked, so no form is rendered when the update fails.
		try{
		   LoginBridgeDaoFactory.createLoginBridge().update( model );
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		// The form is rebuilt from LoginBridgeCache, not from the model that was passed in.
		return getBaseDataForm(model._id);
	}
}
