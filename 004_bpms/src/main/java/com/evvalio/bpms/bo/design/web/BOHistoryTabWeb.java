/*
 * Builds two JSON responses for a model's design tabs. getHistoryPage loads the model's operation
 * history as a JSON array, turns each entry into an HTML table row showing who changed it and
 * when, and returns that markup with the session id. refreshDesignHistory fetches a model from
 * either the BO cache or the DW cache and returns the managed-info HTML that ManagedWeb renders
 * for it. Both methods rely on the UserContext given to the constructor.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.managed.ManagedWeb;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BOHistoryTabWeb
{
  /**
   * Current user, supplying the language for the not-found message and the session id echoed in
   * the response.
   */
  private UserContext _me;

  public BOHistoryTabWeb(UserContext me)
  {
    this._me = me;
  }

  /**
   * Replaces the five HTML-special characters with entities so that stored values render as text
   * in the generated markup; for example a<b becomes a&lt;b. A null input returns null, and
   * StringBuilder.append then writes the text "null".
   */
  private static String escapeHtml(Object value) {
    if (value == null) {
      return null;
    }
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public String getHistoryPage(String modelDefId, String appId, String pageType) {
    ResponseObject rs = ResponseObject.newOkResponse();
    // Both the model id and the app id are required; if either is empty, the method throws before
    // any lookup instead of returning an error response.
    if ((UtilString.isEmpty(modelDefId)) || (UtilString.isEmpty(appId))) throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", this._me.getLanguage(), new StringBuilder().append(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "模型不存在")) + "。").toString()));

    AppContext app = SDK.getAppAPI().getAppContext(appId);

    String datas = "";
    StringBuilder historyHtm = new StringBuilder();

    // Returns a JSON array string in which each element carries updateTime and updateUser;
    // pageType is passed through to select which history to load.
    datas = PlatformXMetaModelHelper.getModelOpHistory(this._me, app, modelDefId, pageType);

    JSONArray arr = JSONArray.parseArray(datas);
    int len = arr.size();
    if (len > 0) {
      historyHtm.append("<table class='awsui-table awsui-table-thin rencentOp' style='line-height: 20px;color:#707070;'>");
      historyHtm.append("<colgroup>");
      historyHtm.append("<col style='width:70%'>");
      historyHtm.append("<col style='width:30%'>");
      historyHtm.append("</colgroup>");
      historyHtm.append("<tbody>");
      for (int i = 0; i < len; i++) {
        JSONObject obj = arr.getJSONObject(i);
        String updateTime = obj.getString("updateTime");
        String updateUser = obj.getString("updateUser");
        // updateUser holds a user id. When the cache knows that user, the display name is shown;
        // otherwise the raw id is kept.
        UserModel model = UserCache.getModel(updateUser);
        if (model != null) {
          updateUser = model.getUserName();
        }
        
        historyHtm.append("<tr><td align='left'>").append(escapeHtml(updateUser)).append("</td>").append("<td style='text-align: right;'>").append(escapeHtml(updateTime)).append("</td></tr>");
      }
    } else {
      historyHtm.append(
        "<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'>" +
        "<img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>" + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "无数据")) + "</span></div></div>");
    }
    historyHtm.append("</tbody>");
    historyHtm.append("</table>");

    // The caller receives the table markup under historyHtm, plus the session id under sid.
    rs.put("historyHtm", historyHtm.toString());
    rs.put("sid", this._me.getSessionId());
    return rs.toString();
  }

  
  public String refreshDesignHistory(String defId, String modelType)
  {
    ResponseObject rs = ResponseObject.newOkResponse();
    // Only the exact string "bo" reads from the BO cache. Any other value, including null, reads
    // the model from the DW cache.
    if ("bo".equals(modelType)) {
      BOModel boModel = BOCache.getInstance().getModel(defId);
      rs.put("managedInfo", new ManagedWeb(this._me).getManagedWebHtml(boModel));
    }
    else {
      DWModel dwModel = DWCache.getInstance().getModel(defId);
      rs.put("managedInfo", new ManagedWeb(this._me).getManagedWebHtml(dwModel));
    }
    return rs.toString();
  }
}
