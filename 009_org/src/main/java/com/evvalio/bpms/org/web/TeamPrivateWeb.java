/*
 * Builds two HTML management pages: a list of the current user's private teams, and a member list
 * for one team. Each page method reads model data from TeamCache or TeamMemberCache and renders
 * table rows into a StringBuilder. It then passes those rows, with the session id and a few helper
 * strings, to HtmlPageTemplate.merge under fixed macro names that the templates expect. Any model
 * text that reaches markup goes through escapeHtml, and a team name placed inside an onclick
 * string goes through escapeJs first.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Renders page fragments for one user, whose context is held by the ActionWeb base and read
 * through getContext().
 */
public class TeamPrivateWeb extends ActionWeb {

    /**
     * Sent as the second argument of the client-side openAC call, so the share dialog knows which
     * resource type the team id belongs to.
     */
    public static final String resourceName = "ORGTEAM";

    public TeamPrivateWeb(UserContext me) {
        super(me);
    }

    /**
     * isAddressTeam selects which template is merged and whether the member-management link
     * appears; the returned value is the merged page HTML.
     */
    public String getTeamManagerPage(boolean isAddressTeam) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        List<TeamModel> perlist = TeamCache.getListOfPrivate(getContext().getUID());
        StringBuilder html = new StringBuilder("");
        int len = perlist.size();
        String teamsList = "";
        // Only the exact string "true" turns on the share link; null or any other value leaves it
        // off.
        String teamIsShare = SDK.getAppAPI().getProperty("_bpm.platform", "teamIsShare");
        String uid = this.getContext().getUID();
        StringBuilder nullHtm = new StringBuilder("");
        for (int j = 0; j < len; j++) {
            JSONObject teamJsonObj = new JSONObject();

            TeamModel model = perlist.get(j);
            // Each name is followed by a comma, so teams "A" and "B" give "A,B,"; unlike memNames
            // in getTeamPersonPage, the trailing comma is not trimmed.
            teamsList = teamsList + model.getNameI18N() + ",";
            teamJsonObj.put("teamName", model.getNameI18N());
            teamJsonObj.put("teamId", model.getId());
            teamJsonObj.put("teamCreateUser", model.getCreateUser());
            teamJsonObj.put("teamType", model.getTeamType());
            teamJsonObj.put("teamIsClose", model.isClosed());
            teamJsonObj.put("teamOrderIndex", model.getOrderIndex());

            // The whole team JSON is HTML-escaped into a single-quoted value attribute, so quotes
            // inside the JSON cannot close the attribute early; j + 1 makes the row index 1-based.
            html.append("<tr value='" + escapeHtml(teamJsonObj.toString()) + "'><td class='t_index'>" + (j + 1) + "</td>");
            // Rows get no checkbox and no action links unless the current user created the team or
            // GradeSecurityUtil reports them as super master or system master; the t_progress cell
            // is then left empty and closed at the end of the row.
            if (!model.getCreateUser().equals(uid) && !GradeSecurityUtil.isSuperMaster(uid) && !GradeSecurityUtil.isSystemMaster(uid)) {
                html.append("<td class='t_check'>"
                        + "</td><td class='t_name'>"
                        + escapeHtml(model.getNameI18N())
                        + "</td><td class='t_progress'>");
            } else {
                html.append("<td class='t_check'>"
                        + "<input class=\"awsui-checkbox\"  value='" + model.getId() + "' type='checkbox'>"
                        + "</td><td class='t_name'>"
                        + escapeHtml(model.getNameI18N())
                        + "</td><td class='t_progress'>");
                // The name is JS-escaped first and HTML-escaped second. The browser decodes
                // entities in the attribute before the script runs, so O'Neil becomes O\'Neil,
                // then O\&#39;Neil, and reaches the script as O\'Neil.
                html.append("<a href='#' onclick=\"execMyCommand('" + model.getId() + "','" + escapeHtml(escapeJs(model.getNameI18N())) + "'); return false;\">"
                        + "<img src=\"../apps/_bpm.platform/img/model/comments.gif\" border=\"0\" awsui-qtip=\"&quot;text&quot;:&quot;" + I18nRes.findValue("_bpm.platform", "修改") + "&quot;\"></a>");
                // The address-team page omits the showPersons link that opens member management.
                if (!isAddressTeam) {
                    html.append("&nbsp;&nbsp;<a href='#' onclick=\"showPersons('" + model.getId() + "'); return false;\" >" +
                            "<img src='../apps/_bpm.platform/ui/dict/team/img/org_unit.gif' border=0 awsui-qtip=\"&quot;text&quot;:&quot;" + I18nRes.findValue("_bpm.platform", "管理组员") + "&quot;\"></a>");
                }
                if ("true".equals(teamIsShare)) {
                    html.append("&nbsp;&nbsp;<a href='#' onclick=\"openAC('" + model.getId() + "','" + resourceName + "'); return false;\" >" +
                            "<img src='../apps/_bpm.platform/img/model/primaryKey.gif' border=0 awsui-qtip=\"&quot;text&quot;:&quot;" + I18nRes.findValue("_bpm.platform", "共享该群组") + "&quot;\"></a>");
                }
            }
            html.append("</td></tr>");
        }
        // The placeholder block is built only for an empty list; otherwise nullHtm stays empty,
        // and html is empty in the empty case, so the template shows exactly one of the two.
        if (len == 0) {
            nullHtm.append("<div class='content'><span class=\"icon\" message-type=\"no_content\" style=\"height: 100px; line-height: 100px;\"><img src=\"../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png\" style=\"height: 100px; width: 100px;\"></span>");
            nullHtm.append("<span class='title'>" + I18nRes.findValue("_bpm.platform", "暂无数据") + "</span></div>");
        }
        // These keys must match the placeholders in both templates, because the same map feeds
        // whichever template is chosen below.
        macroLibraries.put("html", html);
        macroLibraries.put("nullHtm", nullHtm);
        macroLibraries.put("teamList", teamsList);
        macroLibraries.put("sid", this.getContext().getSessionId());
        if (isAddressTeam) {
            return HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.design.dict.address.team.manager.htm", macroLibraries);
        } else {
            return HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.design.dict.teamManager.htm", macroLibraries);
        }
    }

    /**
     * Member rows need to know the last position to decide on the down button, so the member list
     * is fetched twice: once only to count it, once to render.
     */
    public String getTeamPersonPage(String teamid) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        StringBuilder html = new StringBuilder("");

        Iterator<TeamMemberModel> members = TeamMemberCache.getListOfMember(teamid);
        UserContext target = null;
        // This second iterator is used up by the counting loop and is not read again.
        Iterator<TeamMemberModel> tempmember = TeamMemberCache.getListOfMember(teamid);
        int size = 0;
        while (tempmember.hasNext()) {
            tempmember.next();
            size++;
        }
        int num = 0;
        String memNames = "";
        if (members != null) {
            while (members.hasNext()) {
                num++;
                JSONObject teamUserJson = new JSONObject();
                TeamMemberModel mebmodel = members.next();
                // A member whose user id cannot be resolved into a UserContext is skipped, and no
                // row is written for it.
                try {
                    target = UserContext.fromUID(mebmodel.getUserId());
                } catch (Exception e) {
                    continue;
                }
                String buttonUp = "&nbsp;<a href='#' onClick=\"memberOrder('" + mebmodel.getId() + "','CLIENT_M_ORG_TEAM_MANAGER_MEMBER_UPORDER');return false;\">"
                        + "<img  src='../apps/_bpm.platform/img/model/navup.gif' title='" + I18nRes.findValue("_bpm.platform", "上移一个位置") + "' border=0></a>";
                String buttonDown = "&nbsp;<a href='#' onClick=\"memberOrder('" + mebmodel.getId() + "','CLIENT_M_ORG_TEAM_MANAGER_MEMBER_DOWNORDER');return false;\">"
                        + "<img  src='../apps/_bpm.platform/img/model/navdown.gif' title='" + I18nRes.findValue("_bpm.platform", "下移一个位置") + "' border=0></a>";
                String name = target.getUserModel().getUserNameI18N();
                // memNames collects user ids, not display names, separated by commas.
                memNames = memNames + target.getUserModel().getUID() + ",";
                teamUserJson.put("name", name);
                teamUserJson.put("companyName", target.getCompanyModel().getNameI18N());
                teamUserJson.put("departmentName", target.getDepartmentModel().getNameI18N());
                teamUserJson.put("id", mebmodel.getId());
                html.append("<tr><td class='t_index'>" + num + "</td><td class='t_check'>"
                        + "<input class=\"awsui-checkbox\" value='" + mebmodel.getId() + "' type='checkbox'></td><td>"
                        + escapeHtml(name) + "</td><td>" + escapeHtml(target.getDepartmentModel().getNameI18N()) + "</td><td>" + escapeHtml(target.getCompanyModel().getNameI18N()) + "</td>");
                // With size 3, row 1 gets only a down button, row 2 gets both, and row 3 gets only
                // an up button; with size 1 the order cell stays empty.
                html.append("<td class='peoOrder' align=center>").append(num > 1 && size > 1 ? buttonUp : "").append(num < size && num <= size - 1 ? buttonDown : "").append("</td></tr>");
            }
        }
        // The emptiness check keeps substring from being called with end index -1 when the team
        // has no rendered members; otherwise one trailing comma is dropped.
        if (!UtilString.isEmpty(memNames)) {
            memNames = memNames.substring(0, memNames.length() - 1);
        }
        macroLibraries.put("html", html);
        macroLibraries.put("teamid", teamid);
        macroLibraries.put("memNames", memNames);
        macroLibraries.put("sid", this.getContext().getSessionId());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.design.dict.teamPersonPage.htm", macroLibraries);
    }

    /**
     * Returns "" for null and replaces the five markup-significant characters, e.g. "a<b" becomes
     * "a&lt;b". Single quotes become &#39; because several attributes built here are
     * single-quoted.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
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

    /**
     * Prepares text for a single-quoted JavaScript string literal and returns "" for null. Each
     * input character is mapped once, so a backslash added for a quote is not escaped again. < and
     * > become \x3C and \x3E so the text cannot form a closing script tag.
     */
    private static String escapeJs(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\x3C"); break;
                case '>': sb.append("\\x3E"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
