/*
 * Serves the full message center page and its grid data for the current user. getMessageCenterPage
 * renders the shell template with the session id and a hidden more link. getMessageCenterGrid and
 * getNotificationByLevel fetch messages by level and hand them to getGridData. getGridData
 * filters, sorts newest first, pages 50 rows at a time and wraps the rows in a JSON response.
 * Rendering a row marks its message read, so it shows unread styling only the first time.
 */
package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.amc.util.AppComparator;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageCenterWeb extends AMCWeb {

    public MessageCenterWeb(UserContext me) {
        super(me);
    }

    public String getMessageCenterPage() {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        List<AppLogMsg> messageList = AMCUtil.getALLAppMessageList(this.getContext().getUID());
        // Page count is a ceiling division by 50: 120 messages give 120/50+1 = 3. The hidden more
        // link is therefore present only from 51 messages on.
        int totalPage = messageList.size() % 50 > 0 ? messageList.size() / 50 + 1 : messageList.size() / 50;
        String more = "";
        if (totalPage > 1) {
            more = "<span id='more' style='display:none;'><a href='#' style='margin-left: 5px;margin-top:10px;font-size: 14px;' onclick='ApplicationMessageCenter.getMore();return false;'>查看更多消息记录</a></span>";
        }
        macroLibraries.put("sid", this.getContext().getSessionId());
        macroLibraries.put("more", more);
        return HtmlPageTemplate.merge("_bpm.platform", "console.admin.amc.appmessagecenter.htm", macroLibraries);
    }
    
    public String getMessageCenterGrid(String searchKey,int page,String level) {
        List<AppLogMsg> messageList = AMCUtil.getMessageListByLevel(level,this.getContext().getUID());
        return getGridData(messageList, searchKey, page);
    }
    
    /**
     * Keeps messages with non-empty text that contains searchKey case-insensitively, and an empty
     * key keeps them all. Pages are 1-based and 50 rows long, so page 2 of 70 matches renders
     * indexes 50 to 69. totalPage counts the filtered list, and count comes from
     * AMCUtil.getSuspendStr.
     */
    private String getGridData(List<AppLogMsg> messageList,String searchKey,int page) {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject info = new JSONObject();
        StringBuilder grid = new StringBuilder();
        int totalPage = 0;
        Collections.sort(messageList, new AppComparator.MessageDateComparatorDESC());
        List<AppLogMsg> newList = new ArrayList<AppLogMsg>();
        for (AppLogMsg appLogBean : messageList) {
            if(appLogBean != null) {
                if(!UtilString.isEmpty(appLogBean.getMsg())) {
                    if(appLogBean != null && appLogBean.getMsg().toLowerCase().indexOf(searchKey.toLowerCase()) > -1) {
                        newList.add(appLogBean);
                    }
                }
            }
        }
        int total = newList.size();
        int start = 0;
        int end = total;
        start = (page-1)*50;
        end = page*50;
        end = end > total ? total :end;
        for (int i = start; i < end; i++) {
            AppLogMsg appLogBean = newList.get(i);
            if(appLogBean.getMsg().toLowerCase().indexOf(searchKey.toLowerCase()) > -1) {
                grid.append(getSingleAppHtml(appLogBean));
            }
        }
        totalPage = newList.size() % 50 > 0 ? newList.size() / 50 + 1 : newList.size() / 50;
        info.put("grid", grid.toString());
        info.put("count", AMCUtil.getSuspendStr());
        info.put("totalPage", totalPage);
        ro.setData(info);
        return ro.toString();
    }
    
    /**
     * 获取单条消息的表格行html
     * @param appLogBean 当前消息数据对象
     * @return
     */
    public String getSingleAppHtml(final AppLogMsg appLogBean) {
        // Wraps the cells from getSingleAppNoTrHtml in a row whose id is the message id.
        StringBuilder html = new StringBuilder();
        html.append(new StringBuilder("<tr id='").append(appLogBean.getId()).append("'>").toString());
        html.append(getSingleAppNoTrHtml(appLogBean));
        html.append("</tr>");
        return html.toString();
    }
    
    /**
     * 获取单条消息不含<tr>的单元格html，并标记为已读
     * @return
     */
    public String getSingleAppNoTrHtml(final AppLogMsg appLogBean) {
        StringBuilder html = new StringBuilder();
        String css1 = "info1";
        String level = appLogBean.getLevel();
        boolean isRead = appLogBean.isRead();
        // css2 is read before the message is marked read at the end, so a first view gets unread
        // styling.
        String css2 = "unread";
        if(isRead) {
            css2 = "read";
        }
        if(level.equals("err")) {
            css1 = "error1";
        } else if(level.equals("warn")) {
            css1 = "warn1";
        }
        html.append("<td class='list'style='text-align:center;width:5%;' >");
        html.append("<div>");
        html.append(new StringBuilder("<span class='icon ").append(css1).append("'>").append(" ").append("</span>").toString());
        html.append("</div>");
        html.append("</td>");
        html.append("<td class='list'  style='width:54%;' infotd='infotd'>");
        html.append(new StringBuilder("<div style='margin:0px 5px;white-space:normal;float:left;line-height:25px;' class='ellipsis ").append(css2).append("' id='log_").append(appLogBean.getId()).append("' logId='").append(appLogBean.getId()).append("'>").toString());
        html.append(escapeHtml(appLogBean.getMsg()));
        html.append("</div>");
        html.append("</td>");
        // When the source app is not found, the app cell and its title are left empty.
        AppContext targetApp = AMCUtil.getAppByLogBean(appLogBean);
        html.append("<td style='width:25%;' class='list'>");
        html.append(new StringBuilder("<div style='float:left;' title='").append(targetApp == null ? "":targetApp.getName()).append("' >").toString());
        html.append(targetApp == null ? "":AMCUtil.getAppNewName(targetApp.getName()));
        html.append("</div>");
        html.append("</td>");
        html.append("<td style='width:15%;' class='list runtime'>");
        html.append(UtilDate.datetimeFormat(new Date(appLogBean.getTime())));
        html.append("</td>");
        // Marks the message read only after its HTML has been built.
        if(!appLogBean.isRead()) {
            appLogBean.setRead(true);
        }
        return html.toString();
    }
    
    /**
     * Entity-encodes & < > " and ' so message text renders as literal text in the cell; null is
     * returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
     * Sorts, then delegates with an empty search key, which matches every message that has text.
     */
    public String getNotificationByLevel(String level,int page) {
        List<AppLogMsg> messageList  = AMCUtil.getMessageListByLevel(level,this.getContext().getUID());
        Collections.sort(messageList, new AppComparator.MessageDateComparatorDESC());
        return getGridData(messageList,"",page);
    }
}
