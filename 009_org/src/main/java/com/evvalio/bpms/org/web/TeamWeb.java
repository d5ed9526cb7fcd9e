/*
 * Builds the console pages and JSON responses for maintaining teams and their members, and carries
 * out team and membership create, update, delete and reorder requests. Page methods fill a map of
 * macro values and merge it into an HTML template of the platform app. List methods read teams
 * from TeamCache and members from TeamMemberCache, build per-row HTML fragments into JSON objects,
 * then cut out one page using currentPage and limit. Changes go through the DAOs from
 * OrgDaoFactory, and each answers with a ResponseObject turned into a string. A private team's
 * edit and share links appear only for its creator or a super or system master, and the share link
 * also needs the teamIsShare app property.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.constant.TeamConst;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.TeamMemberModelImpl;
import com.evvalio.bpms.org.model.impl.TeamModelImpl;
import com.evvalio.bpms.org.util.OrgTreeJsonUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilQTip;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 组织结构-组织维护-小组维护
 */
public class TeamWeb extends OrgWeb {

	/**
	 * Hands the user context to OrgWeb; getTeamForm later reads it back through getContext() for
	 * its owner check and its dictionary data.
	 */
	public TeamWeb(UserContext uc) {
		super(uc);
	}

	/**
	 * 小组列表
	 *  
	 * @param me
	 * @param pid 上级小组id或小组类型
	 * @return
	 */
	public String getTeamList(UserContext me,String pid) {
		// Every cached team is rendered as a table row whatever pid is; pid only feeds the
		// parent-name and team-type values of the template.
		StringBuilder html = new StringBuilder("");
		String sid = "<input type=hidden name=sid id='sid' value=" + me.getSessionId() + ">\n";
		Iterator<TeamModel> it = TeamCache.getInstance().iterator();
		// size is read separately so each row can tell whether it is the last one. With 3 teams,
		// row 1 gets only a down arrow, row 2 gets both arrows and row 3 gets only an up arrow.
		int size = TeamCache.getInstance().size();
		int rowNumber = 0;
		if (it != null) {
			while (it.hasNext()) {
				rowNumber = rowNumber + 1;
				TeamModel model = it.next();
				html.append("<tr>");
				html.append("<td align='center'>" + rowNumber + "</td>");
				html.append("<td align='center'><input class='awsui-checkbox' type=checkbox name='chk_" + rowNumber + "' value ="+ model.getId() +" ></td>");
				html.append("<td ></td>");
				html.append("<td align='center'>");
				html.append("<a href='#' onclick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getName()) + "',"+model.getTeamType()+"); return false;\"><img src=../apps/_bpm.platform/img/model/comments.gif border=0  " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "修改")) + "></a>");
				html.append("&nbsp;&nbsp;<a href='#' onclick=\"execMyCommand2(this,frmMain,'"	+ model.getId() + "','CONSOLE_M_ORG_TEAM_MEMBER_LIST','" + Html.escape(model.getName()) + "'); return false;\" ><img src=../apps/_bpm.platform/img/model/org_unit.gif border=0  " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "管理组员")) + "></a>");
			    html.append("</td>");
				String buttonUp="&nbsp;<a href=''  onClick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_ARRORUP');return false;\"><img src='../apps/_bpm.platform/img/model/navup.gif' " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "上移一个位置")) + " border=0></a>";
		        String buttonDown="&nbsp;<a href=''  onClick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_ARRORDOWN');return false;\"><img src='../apps/_bpm.platform/img/model/navdown.gif' " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "下移一个位置")) + " border=0></a>";	       
		        // The single & evaluates both sides but gives the same boolean result as &&, so
		        // row 1 and a one-team list never get an up arrow.
		        html.append("<td  align=center>").append((rowNumber>1&size>1)?buttonUp:"").append(rowNumber<size?buttonDown:"").append("</td>");
		        html.append("</tr>");
			}
		}
		String pteamName = "";
		String teamType = pid; 
		// A pid longer than ten characters is taken as a team id: its name fills pteamName, and
		// its type replaces pid with "public" or "private". Shorter values such as "public" pass
		// through unchanged as the team type. The team must be in the cache here, because getName
		// is called on it without a null check.
		if (!UtilString.isEmpty(pid) && pid.length()> 10) {
			TeamModel model = TeamCache.getModel(pid);
			pteamName = model.getName();
			teamType = (model.getTeamType() == TeamConst.TEAM_TYPE_PUBLIC) ? "public" : "private";
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>(5);
		macroLibraries.put("flag3", html.toString());
		macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "虚拟团队"));
		macroLibraries.put("sid", sid);
		macroLibraries.put("pid", pid);
		macroLibraries.put("pteamName", pteamName);
		macroLibraries.put("teamType", teamType);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.team.teamlist.htm", macroLibraries);
	}
	
	/**
	 * 小组列表
	 * @param me 当前用户
	 * @param currentPage 当前页
	 * @param limit 分页条数
	 * @param pid 页面标识
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getTeamListJson(UserContext me,String currentPage,String limit,String pid) {
		ResponseObject responsejson = ResponseObject.newOkResponse();
		// Page numbers start at 1, and 0 is treated as 1; start becomes the zero-based index of
		// the first row. For example, currentPage "3" and limit "10" give start 20 and rows 20 to
		// 29. Non-numeric input makes parseInt throw NumberFormatException.
		int start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
		int end = Integer.parseInt(limit);
		start = (start - 1) * end;
		Map<String,Object> newJson = new HashMap<>();
		JSONArray usersJson = new JSONArray();
		JSONObject userJson = null;
		int size = 0;
		int rowNumber = 0;
		String uid = me.getUID();
		String buttonUp, buttonDown;
		JSONArray returnJson = new JSONArray();

	   // Only teams whose parent id is "0", the top-level ones, go into publicList and
	   // privateList. Child teams are listed only when a parent team id is passed as pid.
	   List<TeamModel> pubList = TeamCache.getListOfPublic(me.getUID());
       List<TeamModel> priList = TeamCache.getListOfPrivate(me.getUID());
       List<TeamModel> publicList = new ArrayList<>();
	   List<TeamModel> privateList = new ArrayList<>();
       for (TeamModel model : pubList) {
	     if (model.getParentId().equals("0")) {
	    	 publicList.add(model);
	     }
       }
       for (TeamModel model : priList) {
		 if (model.getParentId().equals("0")) {
			 privateList.add(model);
		 }
       }
		// With no pid, public teams come first and private ones after, in one result. rowNumber
		// and size reset for each list, so the arrows only move a team within its own group.
		if (UtilString.isEmpty(pid)) {
		    List<List<TeamModel>> allTeam = new ArrayList<>();
		    allTeam.add(publicList);
		    allTeam.add(privateList);
			for (List<TeamModel> list : allTeam) {
				size = list.size();
				rowNumber = 0;
				if (list != null) {
					for (TeamModel model : list) {
						rowNumber = rowNumber + 1;
						userJson = new JSONObject();
							buttonUp = "&nbsp;<a href=''  onClick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_ARRORUP','" + Html.escape(model.getNameI18N()) + "','');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "上移一个位置"))) + "><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe70f;</i></span></a>";
							buttonDown = "&nbsp;<a href=''  onClick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_ARRORDOWN','" + Html.escape(model.getNameI18N()) + "','');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "下移一个位置"))) + " ><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe707;</i></span></a>";
						StringBuilder orderby = new StringBuilder();
						String uuid = "<span class='monospaced center' >"+ model.getId() +"</span>";
						orderby.append(rowNumber>1?buttonUp:"").append(rowNumber<size?buttonDown:"");						
					    StringBuilder operateHtml = new StringBuilder();
					    StringBuilder teamName = new StringBuilder();
					    boolean isManager = true;
					    //团队所有者或超级管理员或者系统管理员才可以操作(修改团队,共享团队)
					    if (model.getTeamType() == TeamConst.TEAM_TYPE_PRIVATE) {
					         // A private team's creator, a super master or a system master gets a
					         // clickable name and an edit icon. Anyone else sees the plain name
					         // and gets isManager false, so the client can tell the two cases
					         // apart.
					         if ((model.getCreateUser().equals(uid)) || GradeSecurityUtil.isSuperMaster(uid) || GradeSecurityUtil.isSystemMaster(uid)) {
					        	teamName.append("<a href=''  onclick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getNameI18N()) + "',"+model.getTeamType()+"); return false;\">" + Html.escape(model.getNameI18N()).replace(" ", "&nbsp;") + "</a>");
					        	operateHtml.append("<a href='#' onclick=\"execMyCommand2(this,frmMain,'"+ model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getNameI18N()) + "',"+model.getTeamType()+"); return false;\"><span "+ UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "修改"))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>&#58934;</i></span></a>");
								// The share link appears only when the platform property
								// teamIsShare is exactly the string "true". Any other value, or no
								// value at all, hides it.
								String teamIsShare = SDK.getAppAPI().getProperty("_bpm.platform", "teamIsShare");
								if ("true".equals(teamIsShare)) {
									operateHtml.append("&nbsp;&nbsp;<a href='#' onclick=\"openGradeSecurity(frmMain,'" + model.getId() + "');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "共享该群组")) + "><i class='awsui-iconfont' style='font-size:14px;color:#7b7fac;cursor:pointer;'>&#58894;</i></span></a>");
								}
					         }else {
						        teamName.append("<span>" + Html.escape(model.getName()).replace(" ", "&nbsp;") + "</span>");
						        isManager = false;
					        }
					     } else {
						    // Public teams always get the edit icon and the clickable name, and
						    // isManager stays true.
						    operateHtml.append("<a href='#' onclick=\"execMyCommand2(this,frmMain,'"+ model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getNameI18N()) + "',"+model.getTeamType()+"); return false;\"><span "+ UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "修改"))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>&#58934;</i></span></a>");
							teamName.append("<a href=''  onclick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getNameI18N()) + "',"+model.getTeamType()+"); return false;\">" + Html.escape(model.getNameI18N()).replace(" ", "&nbsp;") + "</a>");
					
						}					
					    userJson.put("teamName", teamName.toString());
					    // teamNameBase keeps the localized name as plain text next to the HTML
					    // link. Only this no-pid branch sets it.
					    userJson.put("teamNameBase",model.getNameI18N());
						userJson.put("operatecommand", operateHtml.toString());
						userJson.put("orderby",orderby.toString());
						userJson.put("id", model.getId());
						userJson.put("user", me.getUID());
						userJson.put("uuid", uuid);
						userJson.put("createUser", model.getCreateUser());
						userJson.put("createUserName",SDK.getORGAPI().getUserNames(model.getCreateUser()));
						userJson.put("teamType", model.getTeamType());
						userJson.put("isManager",isManager);
						// isAdmin depends only on the caller, so every row carries the same value.
						boolean isAdmin = (GradeSecurityUtil.isSuperMaster(me.getUID())|| GradeSecurityUtil.isSystemMaster(me.getUID()));
                        userJson.put("isAdmin",isAdmin);
					    usersJson.add(userJson);	     
					}
				}
			} 
			// Copies at most limit rows starting at start, and stops at the first index past the
			// end. A page beyond the data gives an empty array, while totalRecords still reports
			// the full count.
			for (int i = start; i < start + end; i++) {
		       if (i <= usersJson.size() - 1) {
			      returnJson.add(usersJson.get(i));
		        } else {
			      break;
		        }
	        }
		} else {
			boolean isTeamChild = false;
			List<TeamModel> list = new ArrayList<>();
			// "public" and "private" select the top-level lists built above. Any other pid is
			// taken as a parent team id, and that team's children for this user are fetched from
			// TeamCache.
			if (pid.equals("public")) {
				list = publicList;
			} else if(pid.equals("private")) {
				list = privateList;
			} else {
				list = TeamCache.getTeamListByParentId(me.getUID(), pid);
			}
			size = list.size();
			for (TeamModel model : list) {
				rowNumber = rowNumber + 1;
				userJson = new JSONObject();
				// Here the arrows pass the escaped pid as the last argument to execMyCommand2,
				// where the no-pid branch passes an empty string.
				buttonUp = "&nbsp;<a href=''  onClick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_ARRORUP','" + Html.escape(model.getNameI18N()) + "','" + Html.escape(pid) + "');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "上移一个位置"))) + "><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe70f;</i></span></a>";
				buttonDown = "&nbsp;<a href=''  onClick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_ARRORDOWN','" + Html.escape(model.getNameI18N()) + "','" + Html.escape(pid) + "');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "下移一个位置"))) + " ><i class='awsui-iconfont' style='font-size:15px;font-weight: bold;color:#52c0aa;cursor:pointer;'>&#xe707;</i></span></a>";
			    String uuid = "<span class='monospaced center' >"+ model.getId() +"</span>";
			    StringBuilder orderby = new StringBuilder();
				orderby.append(rowNumber>1?buttonUp:"").append(rowNumber<size?buttonDown:"");
				StringBuilder operateHtml = new StringBuilder();
				StringBuilder teamName = new StringBuilder();
				boolean isManager = true;
				  //团队所有者或超级管理员或者系统管理员才可以操作(修改团队,共享团队)
				if (model.getTeamType() == TeamConst.TEAM_TYPE_PRIVATE) {
					if ((uid.equals(model.getCreateUser())) || GradeSecurityUtil.isSuperMaster(uid) || GradeSecurityUtil.isSystemMaster(uid)) {
						teamName.append("<a href=''  onclick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getNameI18N()) + "',"+model.getTeamType()+"); return false;\">" + Html.escape(model.getNameI18N()).replace(" ", "&nbsp;") + "</a>");
					    operateHtml.append("<a href='#' onclick=\"execMyCommand2(this,frmMain,'"+ model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getNameI18N()) + "',"+model.getTeamType()+"); return false;\"><span "+ UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "修改"))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>&#58934;</i></span></a>");
						String teamIsShare = SDK.getAppAPI().getProperty("_bpm.platform", "teamIsShare");
						if ("true".equals(teamIsShare)) {
							operateHtml.append("&nbsp;&nbsp;<a  href='#' onclick=\"openGradeSecurity(frmMain,'" + model.getId() + "');return false;\"><span " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "共享该群组")) + "><i class='awsui-iconfont' style='font-size:14px;color:#7b7fac;cursor:pointer;'>&#58894;</i></span></a>");
						}
						
					} else {
						teamName.append("<span>" + Html.escape(model.getName()).replace(" ", "&nbsp;")+"</span>");
						isManager = false;
					}
				} else {					
				    operateHtml.append("<a href='#' onclick=\"execMyCommand2(this,frmMain,'"+ model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getNameI18N()) + "',"+model.getTeamType()+"); return false;\"><span "+ UtilQTip.getString(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "修改"))) + "><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>&#58934;</i></span></a>");
				    teamName.append("<a href=''  onclick=\"execMyCommand2(this,frmMain,'" + model.getId() + "','CONSOLE_M_ORG_TEAM_OPEN','" + Html.escape(model.getNameI18N()) + "',"+model.getTeamType()+"); return false;\">" + Html.escape(model.getNameI18N()).replace(" ", "&nbsp;") + "</a>");				
			    }				
			    // Unlike the no-pid branch, this branch sets no teamNameBase field.
			    userJson.put("teamName", teamName.toString());				
			    userJson.put("operatecommand", operateHtml.toString());
				userJson.put("orderby",orderby.toString());
				userJson.put("id", model.getId());
				userJson.put("user",me.getUID());
				userJson.put("uuid", uuid);
				userJson.put("createUser", model.getCreateUser());
				userJson.put("createUserName",SDK.getORGAPI().getUserNames(model.getCreateUser()));
				userJson.put("teamType", model.getTeamType());
				userJson.put("isManager",isManager);
				boolean isAdmin = (GradeSecurityUtil.isSuperMaster(me.getUID())|| GradeSecurityUtil.isSystemMaster(me.getUID()));
                userJson.put("isAdmin",isAdmin);
			    usersJson.add(userJson);
			}
			for (int i = start; i < start + end; i++) {
				if (i <= usersJson.size() - 1) {
					returnJson.add(usersJson.get(i));
		        } else {
				   break;
		        }
	        }
	     }
	     // totalRecords counts every row that was built, not just this page, so the client can
	     // work out the page count. curPage echoes the raw request string.
	     newJson.put("totalRecords", usersJson.size());
		 newJson.put("curPage",currentPage);
		 newJson.put("data",returnJson);
		 responsejson.put("data",newJson);
		 return responsejson.toString();	
	}
	
	/**
	 * 显示小组对象属性界面
	 * 
	 * @param me
	 * @param teamId
	 * @param opType
	 * @param teamType
	 * @return
	 */
	public String getTeamCard(UserContext me, String teamId, String opType,String teamType) {
		// A null model, from an unknown or empty teamId, means the card is for a new team and gets
		// the localized add label as its title. For an existing team, its name is escaped for a
		// single-quoted JavaScript string literal.
		TeamModel model = TeamCache.getModel(teamId);
		StringBuilder js = new StringBuilder();
		js.append("var teamId='" + escapeJs(teamId) + "';\n");
		js.append("var sessionId='" + me.getSessionId() + "';\n");
		if (model == null) {
			js.append("var cardTitle='" + I18nRes.findValue("_bpm.platform", "新增") + "';\n");
		} else {
			js.append("var cardTitle='" + escapeJs(model.getName()) + "';\n");
		}
		Map<String, Object> macroLibraries = new HashMap<>();
		// The flag tells the template whether the extendorg app is active.
		boolean isShowExtendorg = SDK.getAppAPI().isActive("com.evvalio.apps.extendorg");
		macroLibraries.put("isShowExtendorg", isShowExtendorg);
		macroLibraries.put("js", js.toString());
		macroLibraries.put("teamType",teamType);
		// opType must not be null, because toString is called on it.
		macroLibraries.put("opType", opType.toString());
		macroLibraries.put("sid", "<input type=hidden name=sid value=" + me.getSessionId() + ">\n");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.team.formcard.htm", macroLibraries);
	}

	private static String escapeJs(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * 
	 * 显示对象属性界面
	 * 
	 * @param me 当前用户
	 * @param teamId 团队id
	 * @return
	 */
	public String getTeamFormExt(UserContext me, String teamId) {
		// The extension form needs the BO_ORG_EXT_ROLE business object. When BOCache has no model
		// for it, a not-found notice page is returned instead of the template.
		if (BOCache.getInstance().getModelByEntityName("BO_ORG_EXT_ROLE") == null) {
			return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法访问"), I18nRes.findValue("_bpm.platform", "安装扩展结构应用后该功能可正常使用"));
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", me.getSessionId());
		macroLibraries.put("sid", "<input type=hidden name=sid value=" + me.getSessionId() + ">\n");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.team.formext.htm", macroLibraries);
	}
	
	/**
	 * Delegates with active 0, so the form shows no status message.
	 */
	public String getTeamForm(UserContext me, String teamId) {
		return getTeamForm(me, teamId, 0);
	}

	/**
	 * 返回小组表单
	 * 
	 * @param me
	 * @param teamId
	 * @param active
	 * @return
	 */
	public String getTeamForm(UserContext me, String teamId, int active) {
		StringBuilder flag1Html = new StringBuilder("");
		StringBuilder flag2Html = new StringBuilder("");
		String sid = "<input type=hidden name=sid id='sid' value=" + me.getSessionId() + ">\n";
		String openstyle = "";
		String name = "";
		String pid ="";
		String pname = "";
		String no_title = "";
		String no_value = "";
		String teamDesc = "<input type='text' name='teamDesc'  class ='txt'  value=''>";  
		// An empty teamId or "0" means a new team (openstyle "1"). Otherwise the cached team must
		// exist, because its fields are read without a null check. The parent name is looked up
		// only when the parent id is not "0", and stays empty if that parent is missing from the
		// cache.
		if (!UtilString.isEmpty(teamId) && !"0".equals(teamId)) {
		    // 修改
			openstyle = "0";
			no_title =  I18nRes.findValue("_bpm.platform", "唯一编号") + "：";
			no_value = teamId;
			TeamModel team = TeamCache.getModel(teamId);
			name =team.getNameI18N();
			// The description is HTML-escaped because it goes inside a single-quoted value
			// attribute.
			teamDesc = "<input type='text' name='teamDesc'  class ='txt'  value='"+Html.escape(team.getDesc())+"'>";
			pid=team.getParentId();
			if (!pid.equals("0")) {
			   TeamModel model = TeamCache.getModel(pid);
			   if(model!=null){
				   pname = model.getNameI18N();
			   }
			} 
		} else {
			//新增
			openstyle = "1";
		}
		String status = "";
		// active 1 reports a successful add and 2 a successful edit; any other value adds no
		// status text.
		if(active==1){
			status = "&nbsp;&nbsp;<font color=red>" + I18nRes.findValue("_bpm.platform", "状态") + "：" + I18nRes.findValue("_bpm.platform", "数据新增已经成功") + "!</font>";
		}else if(active==2){
			status = "&nbsp;&nbsp;<font color=red>" + I18nRes.findValue("_bpm.platform", "状态") + "：" + I18nRes.findValue("_bpm.platform", "数据修改已经成功") + "!</font>";
		}
		Map<String, Object> macroLibraries = new HashMap<>(10);
		macroLibraries.put("flag1", flag1Html.toString());
		macroLibraries.put("flag2", flag2Html.toString() + status);
		macroLibraries.put("name",name);
		macroLibraries.put("pname",pname);
		macroLibraries.put("teamDesc",teamDesc);
		macroLibraries.put("pid",pid);
		macroLibraries.put("sid", sid);
		macroLibraries.put("openstyle", openstyle);
		macroLibraries.put("text2", no_title);
		macroLibraries.put("text3", no_value);
		macroLibraries.put("team_id",teamId);
		// The third argument is true only in add mode (openstyle "1"), so dictionary data is
		// fetched for a blank form or for an existing team accordingly.
		macroLibraries.put("orgExtendParams", OrgWeb.getDictData("team", getContext(), ("1".equals(openstyle))));		
		macroLibraries.put("page_title", I18nRes.findValue("_bpm.platform", "团队信息"));
		Map<String, Object> map = new HashMap<String,Object>(); 
		// A new team passes an empty TeamModelImpl to initCommonProperties, so the shared property
		// fields render blank. An existing team passes its cached instance, cast to TeamModelImpl.
		TeamModelImpl model = new TeamModelImpl();
		int teamType = 0;
		boolean isAdmin = false;
		if (!UtilString.isEmpty(teamId) && !"0".equals(teamId)) {          //读取
			 model = (TeamModelImpl) TeamCache.getModel(teamId);
			 teamType = model.getTeamType();
			 // The owner check uses the UID of the OrgWeb context, while the master checks use me.
			 // The result drives removeStyle, which shows the remove control only for owners and
			 // masters.
			 if (this.getContext().getUID().equals(model.getCreateUser())|| GradeSecurityUtil.isSuperMaster(me.getUID()) || GradeSecurityUtil.isSystemMaster(me.getUID())) {
				 isAdmin = true;
			 }
		}
		map.put("team", model);
		initCommonProperties("team",map,macroLibraries);
        
		macroLibraries.put("teamType",teamType);
		// acStyle hides its block for public teams, and styles collapses its block in add mode.
		macroLibraries.put("acStyle",(teamType==TeamConst.TEAM_TYPE_PUBLIC)?"display:none":"");
		macroLibraries.put("removeStyle",(isAdmin)?"":"display:none");
		macroLibraries.put("styles",(openstyle.equals("1"))?"display:none;height:0px":"");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.team.teamform.htm", macroLibraries);
	}

	/**
	 * 保存团队信息
	 * 
	 * @param model 
	 * @return
	 */
	public String saveTeam(UserContext me, TeamModel model) {
		ResponseObject respond = ResponseObject.newOkResponse();
		// An empty id means insert. The id is read back from the model after the insert, both to
		// load the cached entry into it and to return teamId.
		if (UtilString.isEmpty(model.getId())) {  //新增
			try {
				OrgDaoFactory.createTeam().insert((TeamModelImpl) model);
				((TeamModelImpl)model).setModel(TeamCache.getModel(model.getId()));
				respond.put("teamId", model.getId());
			} catch (AWSException e) {
				String msg = e.getMessage();
				// A duplicate key is recognized by the constraint names in the message, or on DB2
				// by SQL code -803, and is reported as the team already existing. Any other
				// failure appends the exception message to a generic save-failed text.
				if ((msg.indexOf("AWS_ORGTEAM_UN1") > -1) || (msg.indexOf("AWS_UN_") > -1) || (AWSServerConf.isDB2() && (msg.indexOf("-803") > -1))) {
					respond.err(I18nRes.findValue("_bpm.platform", "保存失败团队小组已存在"));
				} else {
					respond.err(I18nRes.findValue("_bpm.platform", "保存失败") + ExceptionUtil.getMessage(e));
				}
			}
		} else {
			// Updates also return the team's tree-node JSON. It is parsed back into an object so
			// it nests as JSON and not as a quoted string.
			OrgDaoFactory.createTeam().update((TeamModelImpl) model);
			respond.put("teamId", model.getId());
			respond.put("data", JSONArray.parseObject(OrgTreeJsonUtil.getTeamJson(model, "AWS_NODE_RT_ID_Team", "")));
		}
		// updateDate is added on every path, including after a failed insert.
		respond.put("updateDate", UtilDate.datetimeFormat(model.getUpdateDate(), "yyyy-MM-dd HH:mm"));
		return respond.toString();
	}

	
	/**
	 * 删除团队(可多选) 
	 * @param me 当前用户
	 * @param teamIds 团队id串
	 * @return
	 */
	public String removeTeam(UserContext me, String teamIds) {
		ResponseObject respond = ResponseObject.newOkResponse();
		// teamIds is a space-separated list, and each id is deleted in turn. TeamCache is then
		// reloaded once, so later list calls no longer show the removed teams.
		UtilString myStr = new UtilString(teamIds.trim());
		List<String> myArray = myStr.split(" ");
		for (int i = 0; i < myArray.size(); i++) {
			OrgDaoFactory.createTeam().delete(myArray.get(i).toString());
		}
		TeamCache.getInstance().reload(true);
		respond.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
		return respond.toString();
	}
	
	/**
	 *  上移团队排序位置
	 * @param me 当前用户
	 * @param teamId 团队id
	 * @param pid 团队pid
	 * @param targetid 要移动的团队id
	 * @return
	 */
	public String upTeamIndex(UserContext me, String teamId, String pid, String targetid) {
		ResponseObject object = ResponseObject.newOkResponse();
		// upTeamIndex and downTeamIndex make the same DAO call with the same arguments; only the
		// success message differs.
		OrgDaoFactory.createTeam().teamUpDownIndex(teamId, pid, targetid);
		object.msg(I18nRes.findValue("_bpm.platform", "向上移动成功"));
		return object.toString();
	}

	/**
	 * 下移团队排序位置
	 * @param me 当前用户
	 * @param teamId 团队id
	 * @param pid 团队pid
	 * @param targetid 要移动的团队id
	 * @return
	 */
	public String downTeamIndex(UserContext me, String teamId, String pid, String targetid) {
		ResponseObject object = ResponseObject.newOkResponse();
		OrgDaoFactory.createTeam().teamUpDownIndex(teamId, pid, targetid);
		object.msg(I18nRes.findValue("_bpm.platform", "向下移动成功"));
		return object.toString();
	}

	/**
	 * 小组成员维护界面
	 * 
	 * @param me
	 * @param teamId
	 * @return
	 */
	public String getTeamUserList(UserContext me, String teamId) {
		StringBuilder memberHtml = new StringBuilder("");
		String sid = "<input type=hidden name=sid value=" + me.getSessionId() + ">\n";
		// TeamCache must hold teamId, because getNameI18N is called on its model directly. The
		// escaped name is shown in red before the member-list title.
		String team_name = TeamCache.getModel(teamId).getNameI18N();
		memberHtml.append("&nbsp;<input type='text' name='member_user'  class ='txt' size='50'>");
		Map<String, Object> macroLibraries = new HashMap<>(4);
		macroLibraries.put("flag2", memberHtml.toString());
		macroLibraries.put("team_id", teamId);
		macroLibraries.put("page_title","<font color=red>" + Html.escape(team_name) + "</font>" + I18nRes.findValue("_bpm.platform", "成员列表"));
		macroLibraries.put("sid", sid);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.org.team.userlist.htm", macroLibraries);
	}
	
	
	/**
	 * 小组成员列表  json
	 * @param me 当前用户
	 * @param teamId 团队id
	 * @param currentPage 当前页
	 * @param limit 分页条数
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getTeamUserJson(UserContext me, String teamId,String currentPage,String limit) {
		ResponseObject responsejson = ResponseObject.newOkResponse();
		// Same paging arithmetic as getTeamListJson: page 0 counts as 1, and start is (page - 1) *
		// limit.
		int start = Integer.parseInt(currentPage) == 0 ? 1 : Integer.parseInt(currentPage);
		int end = Integer.parseInt(limit);
		start = (start - 1) * end;
		Map<String,Object> newJson = new HashMap<>();
		JSONArray teamJson = new JSONArray();
		JSONObject teamUserJson = null;
		int rowNumber = 0;
		String buttonUp, buttonDown;
		// The member iterator is walked once only to count members, then fetched again, since an
		// iterator cannot be rewound. size is needed to decide which rows get a down arrow.
		Iterator<TeamMemberModel> it = TeamMemberCache.getListOfMember(teamId);
		int size = 0;
		while (it.hasNext()) {
			it.next();
			size++;
		}
		it = TeamMemberCache.getListOfMember(teamId);
		UserContext target = null;
		if (it != null) {
			while (it.hasNext()) {
				teamUserJson = new JSONObject();
				TeamMemberModel model = it.next();
				rowNumber = rowNumber + 1;
				// Members whose user cannot be resolved are skipped after rowNumber has already
				// advanced, so the arrows follow each member's place in the full order. For
				// example, with three members and the middle one unresolvable, row 1 gets only a
				// down arrow, row 3 gets only an up arrow, and totalRecords is 2.
				try {
					target = UserContext.fromUID(model.getUserId());
				} catch (Exception e) {
					continue;
				}
				StringBuilder orderby = new StringBuilder();
				buttonUp = "&nbsp;<a href='' onClick=\"execMyCommand2(frmMain,'" + model.getId() + "','CLIENT_M_ORG_TEAM_MEMBER_ARRORUP');return false;\"><img src='../apps/_bpm.platform/img/model/navup.gif' " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "上移一个位")) + " border=0></a>";
				buttonDown = "&nbsp;<a href='' onClick=\"execMyCommand2(frmMain,'" + model.getId() + "','CLIENT_M_ORG_TEAM_MEMBER_ARRORDOWN');return false;\"><img src='../apps/_bpm.platform/img/model/navdown.gif' " + UtilQTip.getString(I18nRes.findValue("_bpm.platform", "下移一个位")) + " border=0></a>";
				orderby.append(((rowNumber>1)&&(size>1))?buttonUp:"").append(rowNumber<size?buttonDown:"").append("</td>");					
				// Name, company and department come from the resolved UserContext of the member,
				// each in its localized form.
				teamUserJson.put("name", target.getUserModel().getUserNameI18N());
				teamUserJson.put("companyName", target.getCompanyModel().getNameI18N());
				teamUserJson.put("departmentName", target.getDepartmentModel().getNameI18N());
				teamUserJson.put("id", model.getId());
				teamUserJson.put("orderby", orderby.toString());
				teamJson.add(teamUserJson);
			}
		}
		JSONArray returnJson = new JSONArray();	
		for (int i = start; i < start + end; i++) {
			 if (i <= teamJson.size() - 1) {
			  returnJson.add(teamJson.get(i));
		     } else {
			  break;
		     }
	    }
		newJson.put("totalRecords", teamJson.size());
		newJson.put("curPage",currentPage);
		newJson.put("data",returnJson);
		responsejson.put("data",newJson);
		return responsejson.toString();	
	}
	
	/**
	 * 上移 团队成员排序位置
	 * @param me 当前用户
	 * @param teamId 团队id
	 * @param teamMemberId 团队成员id
	 * @return
	 */
	public String upTeamMemberIndex(UserContext me, String teamId, String teamMemberId) {
		ResponseObject object = ResponseObject.newOkResponse();
		// Member moves are keyed by the member record id and the team id. Up and down use separate
		// DAO methods, unlike team moves.
		OrgDaoFactory.createTeamMember().upIndex(teamMemberId, teamId);
		object.msg(I18nRes.findValue("_bpm.platform", "向上移动成功"));
		return object.toString();
	}
	
	/**
	 * 向下移动 团队成员排序位置
	 * @param me 当前用户
	 * @param teamId 团队id
	 * @param teamMemberId 团队成员id
	 * @return
	 */
	public String downTeamMemberIndex(UserContext me, String teamId, String teamMemberId) {
		ResponseObject object = ResponseObject.newOkResponse();
		OrgDaoFactory.createTeamMember().downIndex(teamMemberId, teamId);
		object.msg(I18nRes.findValue("_bpm.platform", "向下移动成功"));
		return object.toString();
	}
	
	/**
	 *  添加团队用户
	 *  
	 * @param me 当前用户
	 * @param teamId 团队id
	 * @param userList 用户账号序列或者id序列
	 * @return
	 */
	public String addTeamUser(UserContext me, String teamId, String userList) {
		ResponseObject respond = ResponseObject.newOkResponse();
		String success = "";
		// userList may hold accounts or ids. validateUsers returns a non-empty string naming the
		// invalid entries; in that case a warning is returned and nothing is inserted.
		userList = userList.trim();      //账号
		success = SDK.getORGAPI().validateUsers(userList);  //校验账号或id (兼容账号或者id 的录入方式)
		if (!UtilString.isEmpty(success)) { //校验账号是否存在
			respond.warn();
			respond.msg(I18nRes.findValue("_bpm.platform", "成员帐户不合法") + "(" + success + ")");
			return respond.toString();
		}
		// The ids from getUserIds are split on spaces, and each one is passed through getUserId
		// again before the member row is inserted.
		String userIds = SDK.getORGAPI().getUserIds(userList); //根据账号获取id串；
		UtilString myStr = new UtilString(userIds);  //id
		List<String> myArray = myStr.split(" ");
		int size = myArray.size(); // 账号个数
		String repeatUsers ="";   //重复人员
		for (int i = 0; i < size; i++) {
			TeamMemberModelImpl model = new TeamMemberModelImpl();
			String uid = SDK.getORGAPI().getUserId(myArray.get(i).toString());
			model.setUserId(uid);
			model.setTeamId(teamId);
			try {
				OrgDaoFactory.createTeamMember().insert(model);
			} catch (AWSDataAccessException e) {
				respond.err();
				String msg = e.getMessage();
				if ((msg.indexOf("AWS_ORGTEAM_MEMEBER_UN1") > -1) || (msg.indexOf("AWS_UN_") > -1) || (AWSServerConf.isDB2() && (msg.indexOf("-803") > -1))) {
					UserModel usermodel = UserCache.getModel(uid);   //显示名字而不是id
					if (usermodel != null) {
					    repeatUsers = repeatUsers + usermodel.getUserName()+",";  
					 } else {
					    repeatUsers =repeatUsers + uid +",";
					 }
				} else {
					// With one user the bare error message is enough. With several users the
					// failing uid is named, since some users before it may already have been
					// added.
					if (size == 1) {
						respond.msg(ExceptionUtil.getMessage(e));
					} else {
						respond.msg("[" + uid + "]" + I18nRes.findValue("_bpm.platform", "导致数据不能全部添加") +"："+ ExceptionUtil.getMessage(e));
					}
					return respond.toString();
				}
			}
		}
		// When duplicates were collected, the response is set back to ok and the trailing comma is
		// dropped. For example, repeatUsers "a,b," becomes the localized duplicate notice followed
		// by (a,b), appended to the save-success message.
		if (repeatUsers.length()>0) {
			respond.ok();
			repeatUsers = ","+I18nRes.findValue("_bpm.platform", "去除重复人员") +"（"+repeatUsers.substring(0,repeatUsers.length()-1) +"）";
        } 
		respond.msg(I18nRes.findValue("_bpm.platform", "保存成功")+repeatUsers);
		return respond.toString();
	}

	/**
	 * 删除组员
	 * 
	 * @param me
	 * @param teamId
	 * @param userList
	 * @return
	 */
	public String removeTeamUser(UserContext me, String teamId, String userList) {
		ResponseObject respond = ResponseObject.newOkResponse();
		// Here userList is a space-separated list of member record ids, each passed to delete.
		// teamId is used only in the audit entry.
		UtilString myStr = new UtilString(userList);
		List<String> myArray = myStr.split(" ");
		for (int i = 0; i < myArray.size(); i++) {
			OrgDaoFactory.createTeamMember().delete(myArray.get(i).toString());
		}
		respond.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
		// Every removal writes a WARN-level audit entry with the team id and the raw id list,
		// after the deletions have run.
		HighSecurity.auditLog(me, "org", I18nRes.findValue("_bpm.platform", "删除群组成员"), teamId, I18nRes.findValue("_bpm.platform", "删除群组成员") + "："+userList,Level.WARN);
		return respond.toString();
	}
}
