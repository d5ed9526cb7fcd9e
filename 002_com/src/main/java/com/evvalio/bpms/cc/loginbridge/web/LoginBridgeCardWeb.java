/*
 * Builds the outer card page for one login bridge. The page type picks which tab command (base
 * data, mapping or deploy) the embedded page URL opens, and the template also gets a close button
 * and a deploy button. createLoginBridge inserts a new bridge with only a title and opens its card
 * on the base-data tab.
 */
package com.evvalio.bpms.cc.loginbridge.web;

import com.evvalio.bpms.cc.loginbridge.cache.LoginBridgeCache;
import com.evvalio.bpms.cc.loginbridge.dao.LoginBridgeDaoFactory;
import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.portal.navigation.util.FunctionDeployUtil;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class LoginBridgeCardWeb extends ActionWeb {

	public LoginBridgeCardWeb(UserContext me) {
		super(me);
	}
	/**
	 * Tab codes that getLoginBridgePage accepts; any other value returns a plain error string
	 * instead of a page.
	 */
	public static final int PAGE_TYPE_BASE        = 0;
	public static final int PAGE_TYPE_MAP              = 1;
	public static final int PAGE_TYPE_DEPLOY    = 2;
	
	private static final String _returnButton = "<input type=button value='关  闭'  class ='evvalioButton' onClick=\"window.close();return false;\"  border='0'>";
	/**
	 * 返回外部访问的配置页面
	 */
	public String getLoginBridgePage(String loginBridgeId, int pageType) {
		String cgi = "./login.wf";
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Example: pageType 1 with id 7 gives
		// ./login.wf?sid=<session>&cmd=CONSOLE_I_CC_LOGINBRIDGE_MAP_OPEN&loginBridgeId=7.
		if( pageType == PAGE_TYPE_BASE) {
			macroLibraries.put("pageUrl",
					cgi +
					"?sid="+super.getContext().getSessionId()+
					"&cmd=CONSOLE_I_CC_LOGINBRIDGE_BASEDATA_OPEN"+
					"&loginBridgeId="+loginBridgeId);
		}
		else if(pageType == PAGE_TYPE_MAP){
			macroLibraries.put("pageUrl",
					cgi +
					"?sid="+super.getContext().getSessionId()+
					"&cmd=CONSOLE_I_CC_LOGINBRIDGE_MAP_OPEN"+
					"&loginBridgeId="+loginBridgeId);
		}
		else if(pageType == PAGE_TYPE_DEPLOY){
			macroLibraries.put("pageUrl",
					cgi +
					"?sid="+super.getContext().getSessionId()+
					"&cmd=CONSOLE_I_CC_LOGINBRIDGE_DEPLOY_OPEN"+
					"&loginBridgeId="+loginBridgeId);
		}
		else{
			return "PageType param is error!";
		}
		
		// Nothing is ever appended here, so the template always gets an empty pageButton.
		StringBuilder pageButton = new StringBuilder();
		macroLibraries.put("button1", _returnButton);
		Hashtable t = new Hashtable();
		t.put("url", "./login.wf?sid=<#sid>&cmd=CONSOLE_I_CC_LOGINBRIDGE_RUNTIME2_OPEN"
                                                   + "&loginBridgeId="+ loginBridgeId);
		// This client-side expression goes to the deploy button. It reads the title input of the
		// page shown in contentFrame and falls back to an empty string when that element is
		// absent.
		t.put("config", "{functionName:(Ext.isEmpty(contentFrame.window.document.getElementById('title'))?'':contentFrame.window.document.getElementById('title').value)}");
		macroLibraries.put("button2", FunctionDeployUtil.getDeployButton(t));
		macroLibraries.put("pageButton", pageButton.toString());
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("loginBridgeId", loginBridgeId);
		macroLibraries.put("pageType", Integer.toString(pageType));
		// This dereferences the cached model as well, so the id must already be in
		// LoginBridgeCache.
		macroLibraries.put("page_title", LoginBridgeCache.getModel(loginBridgeId)._title);
		return HtmlPageTemplate.merge("_bpm.platform", "client.i.service.loginbridge.page.htm", macroLibraries);
	}
	
   /**
    * 创建与外部系统单点登录
    */
   public String createLoginBridge(String title) {
	   LoginBridgeModel model = new LoginBridgeModel();
	   model._title = title;
	   LoginBridgeDaoFactory.createLoginBridge().insert(model);
	  // The page URL is built from model._id as it stands after insert, so it depends on insert
	  // filling in the id.
	  return getLoginBridgePage(model._id, PAGE_TYPE_BASE);
	}
}
