/*
 * Serves the settings screen for the three administrative roles. getSetting renders each role's
 * current user list next to a checkbox tree of navigation directories and functions. SaveSetting
 * takes the submitted values and builds a new HighSecurityModel from scratch. A checkbox value
 * carries a role prefix ("1_", "2_" or "3_"), then "1_" for a directory or "2_" for a function,
 * then the node id. SaveSetting decodes it, adding the menu id and the cmd parameter of the node's
 * link URL to that role's space-separated lists. The new model replaces the one held by
 * HighSecurity and is stored, and the old model is put back if storing throws.
 */
package com.evvalio.bpms.commons.security.high.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighSecurityWeb {

	/**
	 * The requesting user's context, used for the session id, the language of node names, and the
	 * check that the uid is "admin".
	 */
	private UserContext _me;
	
	private static final String ROLE1 = "1_";
	private static final String ROLE2 = "2_";
	private static final String ROLE3 = "3_";

	/**
	 * The node-kind prefixes have the same text as ROLE1 and ROLE2, but they are only tested on
	 * the remainder after the role prefix has been stripped.
	 */
	private static final String NAV1 ="1_";
	private static final String NAV2 ="2_";

	public HighSecurityWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * state must be exactly "on" to enable the setup. The three user lists are stored through
	 * wrap. chklist is trimmed before splitting, so it must not be null. The result is the text of
	 * a ResponseObject, either ok or an error with a message.
	 */
	public String SaveSetting(String state, String sys, String sec,String auditor, String chklist){
		HighSecurityModel model = new HighSecurityModel();
		
		// Each menu list starts as "20", and checked ids are appended after it; checking directory
		// 5 for role 1 gives a sysAdminMenu of "20 5".
		model.setAuditorMenu("20"); //审计员菜单 
		model.setSecAdminMenu("20"); //保密菜单
		model.setSysAdminMenu("20"); //系统菜单
		
		model.setON("on".equals(state));
		model.setSysAdmin(sys);
		model.setSecAdmin(sec);
		model.setAuditor(auditor);
		
		// Splitting on single spaces turns " 1_1_5 1_2_9 3_2_7" into three entries. An empty
		// chklist gives [""], which matches no prefix, and entries with any other prefix are
		// ignored.
		String [] navs = chklist.trim().split(" ");
		
		for(int i=0;i<navs.length;i++){
			String	menuId ="";
			String cmdId = "";
			// Tracing "1_2_9": sub1 is "2_9", which does not start with "1_", so the else branch
			// removes two characters and reads function 9. Any remainder not starting with "1_" is
			// treated as a function this way, whatever its first two characters are.
			if(navs[i].startsWith(ROLE1)){
				String sub1 = navs[i].substring(ROLE1.length());
				if(sub1.startsWith(NAV1)){
					menuId = sub1.substring(NAV1.length());
					NavigationDirectoryModel nd = NavigationDirectoryCache.getModel(menuId);
					// When the node is not in the cache, cmdId stays "" but the menu id is still
					// recorded.
					if(nd!=null){
						cmdId = HighSecurityWeb.parseCmd(nd.getLinkUrl());
					}
				}else{
					menuId = sub1.substring(NAV2.length());
					NavigationFunctionModel nf = NavigationFunctionCache.getModel(menuId);
					if(nf!=null){
						cmdId = HighSecurityWeb.parseCmd(nf.getLinkUrl());
					}
				}
				String menu = model.getSysAdminMenu();
				if(menuId.length()>0){
					// A space is added only if the list already has text; since menus are seeded
					// with "20", every menu id here is appended after a space.
					model.setSysAdminMenu(menu.length()>0?menu+" "+menuId:menuId);
				}
				String sysCmd = model.getSysCmd();
				if(cmdId.length()>0){
					// Command lists start empty, so the first command found stands alone without a
					// leading space.
					model.setSysCmd(sysCmd.length()>0?sysCmd+" "+cmdId:cmdId);
				}
			}
			else if(navs[i].startsWith(ROLE2)){
				String sub1 = navs[i].substring(ROLE2.length());
				if(sub1.startsWith(NAV1)){
					menuId = sub1.substring(NAV1.length());
					NavigationDirectoryModel nd = NavigationDirectoryCache.getModel(menuId);
					if(nd!=null){
						cmdId = HighSecurityWeb.parseCmd(nd.getLinkUrl());
					}
				}else{
					menuId = sub1.substring(NAV2.length());
					NavigationFunctionModel nf = NavigationFunctionCache.getModel(menuId);
					if(nf!=null){
						cmdId = HighSecurityWeb.parseCmd(nf.getLinkUrl());
					}
				}
				String menu = model.getSecAdminMenu();
				if(menuId.length()>0){
					model.setSecAdminMenu(menu.length()>0?menu+" "+menuId:menuId);
				}
				String sysCmd = model.getSecCmd();
				if(cmdId.length()>0){
					model.setSecCmd(sysCmd.length()>0?sysCmd+" "+cmdId:cmdId);
				}
			}
			else if(navs[i].startsWith(ROLE3)){
				String sub1 = navs[i].substring(ROLE3.length());
				if(sub1.startsWith(NAV1)){
					menuId = sub1.substring(NAV1.length());
					NavigationDirectoryModel nd = NavigationDirectoryCache.getModel(menuId);
					if(nd!=null){
						cmdId = HighSecurityWeb.parseCmd(nd.getLinkUrl());
					}
				}else{
					menuId = sub1.substring(NAV2.length());
					NavigationFunctionModel nf = NavigationFunctionCache.getModel(menuId);
					if(nf!=null){
						cmdId = HighSecurityWeb.parseCmd(nf.getLinkUrl());
					}
				}
				String menu = model.getAuditorMenu();
				if(menuId.length()>0){
					model.setAuditorMenu(menu.length()>0?menu+" "+menuId:menuId);
				}
				String sysCmd = model.getAuditorCmd();
				if(cmdId.length()>0){
					model.setAuditorCmd(sysCmd.length()>0?sysCmd+" "+cmdId:cmdId);
				}
			}
		}
		// The previous model is kept so it can be put back. The new model is installed before
		// store(), and any exception restores the old one, so memory keeps the earlier settings
		// when saving fails.
		HighSecurityModel old = HighSecurity.getSecModel();
		ResponseObject r = ResponseObject.newOkResponse();
		try {
			HighSecurity.setSecModel(model);
			HighSecurity.store();
		} catch (Exception e) {
			HighSecurity.setSecModel(old);
			e.printStackTrace(System.err);
			r.err();
			r.msg("保存失败，详情请检查日志");
			return r.toString();
		}
		return r.toString();
	}
	
	/**
	 * Returns the value of the first "cmd" parameter in the URL's query string, or "" when the URL
	 * is null, has no '?', or has no cmd parameter. For "x?sid=1&cmd=ABC&a=b", the query is split
	 * into three parameters and "ABC" is returned.
	 */
	private static String parseCmd(String url)
	{
		if ((url == null) || (url.indexOf('?') == -1)) {
			return "";
		}
		String query = url.substring(url.indexOf('?') + 1);
		String[] params = query.split("&");
		for (int i = 0; i < params.length; i++) {
			if (params[i].split("=")[0].equals("cmd")) {
				return params[i].split("=")[1];
			}
		}
		return "";
	}
	
	/**
	 * Reads the current model from HighSecurity and builds three table rows: system administrator,
	 * secret administrator and auditor. Each row has a read-only user textarea, select and clear
	 * buttons, and a menu tree built with that role's prefix, so the checkbox values decode back
	 * to the same role in SaveSetting. The rows, the session id and a state selector are merged
	 * into the page template.
	 */
	public String getSetting() {
		StringBuilder sb = new StringBuilder();
		
				sb.append("<tr>");
		sb.append("<td>系统管理员</td>");
		sb.append("<td>"+
				"<textarea  rows=6 COLS=32 name='sysadmin' readOnly>"+HighSecurity.getSecModel().getSysAdmin()+"</textarea>"+
				getUserSelect("sysadmin")+"</td>");
		sb.append("<td>"+
				getBPMMenu(HighSecurity.getSecModel().getSysAdminMenu(),ROLE1)+"</td>");
		sb.append("</tr>");
		
		sb.append("<tr>");
		sb.append("<td>安全保密员</td>");
		sb.append("<td>"+
				"<textarea id='secadmin' rows=6 COLS=32 name='secadmin' readOnly>"+HighSecurity.getSecModel().getSecAdmin()+"</textarea>"+
				getUserSelect("secadmin")+"</td>");
		sb.append("<td>"+
				getBPMMenu(HighSecurity.getSecModel().getSecAdminMenu(),ROLE2)+"</td>");
		sb.append("</tr>");
		
		sb.append("<tr>");
		sb.append("<td>系统审计员</td>");
		sb.append("<td>"+
				"<textarea id='auditor' rows=6 COLS=32 name='auditor' readOnly>"+HighSecurity.getSecModel().getAuditor()+"</textarea>"+
				getUserSelect("auditor")+"</td>");
		sb.append("<td>"+
				getBPMMenu(HighSecurity.getSecModel().getAuditorMenu(),ROLE3)+"</td>");
		sb.append("</tr>");
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("userlist", sb.toString());
		macroLibraries.put("sid", this._me.getSessionId());
		// The options carry "on" and "off", matching the value SaveSetting compares against, and
		// the current isON picks which one is preselected.
		macroLibraries.put("secState", "<span class='awsui-ux-title' style='vertical-align:inherit;'>三员状态</span>&nbsp;<select name='state' class='awsui-select'><option value='on' "+
		(HighSecurity.getSecModel().isON()?"selected":"")+">启用</option><option value='off' "+
		(HighSecurity.getSecModel().isON()?"":"selected")+">关闭</option></select>");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.tools.3p.home.htm", macroLibraries);
	}

	/**
	 * The select button calls the page script openmailtree with the field name, and the clear
	 * button empties the form field frmMain.<name>.
	 */
	private String getUserSelect(String name) {
		StringBuilder sb = new StringBuilder();
		sb.append("&nbsp;<input type=button class='button blue' value='选择' onClick=\"openmailtree('");
		sb.append(name).append("');\" border='0'>");
		sb.append("<input type=button value='清空'");
		sb.append(" onClick=\"frmMain.").append(name).append(".value='';\" class='button green' border='0'>");
		return sb.toString();
	}
	
	/**
	 * Lists the directories of one fixed system id, each followed by its functions. A box is
	 * checked when HighSecurity.hasAc finds the node id in list, and a null list leaves all boxes
	 * unchecked. Directory values are prefix+"1_"+id and function values are prefix+"2_"+id. Each
	 * function box is named after its directory's box id, so the page scripts clickMeDir and
	 * clickMe can act on the boxes of one directory together.
	 */
	private String getBPMMenu(String list, String prefix){
		StringBuilder sb = new StringBuilder();
		List<NavigationDirectoryModel> directoryList = NavigationDirectoryCache.getListOfSystem("obj_ed721d4f4b5e468caa6fb5e0438c9918");
		// Only the user with uid "admin" gets checkboxes; everyone else sees lock or ok icons in
		// their place, and so has nothing to submit.
		boolean isSuperMaster = "admin".equals(this._me.getUID());
		sb.append("<table");
		// The table id is always NavSystem20, so the three role tables on the page share it.
		sb.append(" class='table' align='center' id='NavSystem").append(20).append("'>\n");
		for (int ii = 0; ii < directoryList.size(); ii++) {
			NavigationDirectoryModel navigationDirectoryModel = directoryList.get(ii);
			boolean isManager = (list != null)&&
					HighSecurity.hasAc(list, String.valueOf(navigationDirectoryModel.getId()));// 判断是否有管理权利
			String setSecurity ="";
					if (!isSuperMaster)
						setSecurity = "<img src=../apps/_bpm.platform/img/model/ok.gif alt='您不是超级用户，并且您没有授权此项功能的权利'>";
					else {
						setSecurity = "<input onclick='clickMeDir(this);' class='awsui-checkbox' type=checkbox " +
								(isManager ? "checked" : "") + 
								" value ="+prefix+"1_" + navigationDirectoryModel.getId()+
								" id= " + prefix + "1_" + navigationDirectoryModel.getId()+
								"><label class='awsui-checkbox-label' for='"+prefix + "1_" + navigationDirectoryModel.getId()+"'></label>";
					}
				
					sb.append("<tr><td bgColor='#E7E7E7' valign='middle'>");
					
					sb.append(setSecurity).append(
							"&nbsp;" + "<img src='../apps/_bpm.platform/img/portal/nav-directory.gif' border=0 align='absmiddle'>&nbsp;");
					sb.append(NavigationUtil.getLangName(this._me.getLanguage(), navigationDirectoryModel.getDirectoryName()));
					sb.append("</td></tr>\n");
					List<NavigationFunctionModel> functionList = NavigationFunctionCache.getListOfDirectory(navigationDirectoryModel.getId());
					// A directory whose function list is null gets only its header row; the inner
					// table and its closing tags are written only inside this branch.
					if (functionList != null) {
						sb.append("<tr><td bgColor='#FFFFFF'>\n");
						sb.append("<table class='table' align='center'>\n");
						sb.append("<tr>\n");
						for (int iii = 0; iii < functionList.size(); iii++) {
							NavigationFunctionModel navigationFunctionModel = functionList.get(iii);
							
							if (!isSuperMaster)
								setSecurity = "<img src=../apps/_bpm.platform/img/model/offlock_.gif alt='您不是超级用户，并且您没有授权此项功能的权利'>";
							else {
								isManager = (list != null)&&
										HighSecurity.hasAc(list, String.valueOf(navigationFunctionModel.getId()));
								setSecurity = "<input onclick='clickMe(this);' class='awsui-checkbox' type=checkbox "
										+ (isManager ? "checked" : "") + 
										" value ="+prefix+"2_" + navigationFunctionModel.getId()+
										" name= " +prefix + "1_" + navigationDirectoryModel.getId()+
										" id= " +prefix + "2_" + navigationFunctionModel.getId()+
										"><label class='awsui-checkbox-label' for='"+prefix + "2_" +navigationFunctionModel.getId()+"'></label>";
							}
				
				sb.append("<td>").append(setSecurity) .append(
						"&nbsp;<img src='../apps/_bpm.platform/img/portal/nav-function.gif' border=0 align='absmiddle'>&nbsp;");
				sb.append(NavigationUtil.getLangName(this._me.getLanguage(), navigationFunctionModel.getFunctionName()));
				sb.append("</td>\n");
				// After every third function the row is closed and a new one opened; 7 functions
				// give rows of 3, 3 and 1.
				if ((iii + 1) % 3 == 0)
					sb.append("</tr><tr>\n");
			}

			sb.append("</tr>\n");
			sb.append("</table>\n");
			sb.append("</td></tr>\n");
		}
		}
		sb.append("</table>\n");
		return sb.toString();
	}
}
