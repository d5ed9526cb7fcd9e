/*
 * Sends system notifications over SMS, mail, WeChat, DingDing and Feishu, and renders the HTML
 * picker for choosing notification templates. Senders start from a list of notification ids, which
 * SystemNotificationTempleteTools resolves into an account JSON keyed by channel. Each channel is
 * used only if it has content or a template id, its platform properties are set, and its app is
 * active. Template text is turned into a {title, content} JSON with placeholders replaced, then
 * handed to the matching async SDK notification call. The object keeps no mutable state, so the
 * single shared instance can be used from any caller.
 */
package com.evvalio.bpms.commons.portal.notification;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.notification.tools.SystemNotificationTempleteTools;
import com.evvalio.bpms.commons.wechat.bean.WechatMessage;
import com.evvalio.bpms.schedule.util.JobNotificationUtils;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

public class SystemNotificationUtil {

  /**
   * Created eagerly when the class loads; since the class has no instance fields, every caller
   * shares one stateless object.
   */
  private static SystemNotificationUtil instance = new SystemNotificationUtil();

  public static SystemNotificationUtil getInstance() {
    return instance;
  }

  /**
   * Private so that getInstance is the only way to obtain the object.
   */
  private SystemNotificationUtil() {

  }

  /**
   * 根据短信目标列表与短信模版发送短信
   * 
   * @param accountJson
   * @param smsTplId
   * @param params
   */
  public void checkSendSMS(JSONObject accountJson, String smsTplId, Map<String, String> params) {
    // An empty template id turns SMS off for this call, and the app-activity lookup is then
    // skipped entirely.
    if (!UtilString.isEmpty(smsTplId)) {
      boolean isActive_sms = checkAppActive("com.evvalio.apps.addons.sms");
      if (isActive_sms) {
        String sender = "";
        // The "sms" array holds the target mobile entries; they are joined with a trailing comma,
        // so ["a","b"] becomes "a,b,".
        JSONArray sms_account = accountJson.getJSONArray("sms");
        String mobileNo = "";
        for (int i = 0; i < sms_account.size(); i++) {
          mobileNo += sms_account.getString(i) + ",";
        }
        // The template id and params are passed through unchanged; no local placeholder
        // replacement happens on the SMS template path.
        SDK.getNotificationAPI().sendSMSAsync(mobileNo, smsTplId, params);
      }
    }
  }

  /**
   * 根据邮件目标列表与邮件模版发送邮件
   * 
   * @param accountJson
   * @param mailTplId
   * @param params
   */
  public void checkSendMail(JSONObject accountJson, String mailTplId, Map<String, String> params) {
    // Mail needs a non-empty template id, an active mail add-on and a template the SDK returns
    // successfully before anything is sent.
    if (!UtilString.isEmpty(mailTplId)) {
      boolean isActive_mail = checkAppActive("com.evvalio.apps.addons.mail");
      if (isActive_mail) {
        String mailTemplateJS = getMailTemplateJs(mailTplId);
        if (!UtilString.isEmpty(mailTemplateJS)) {
          // Parsing and re-serialising the stored template normalises it; a template that is not
          // valid JSON throws here, before any mail goes out.
          String mailTemplateJO = JSONObject.parseObject(mailTemplateJS).toJSONString();
          sendMail(accountJson, mailTemplateJO, params);
        }
      }
    }
  }

  /**
   * 根据微信目标列表与微信模版发送微信
   * 
   * @param accountJson
   * @param wechatContent
   * @param params
   */
  public void checkSendWechat(JSONObject accountJson, String wechatContent, Map<String, String> params) {
    if (!UtilString.isEmpty(wechatContent)) {
      // Both WeChat properties are read from the platform app and must be non-empty; they become
      // the corp and agent ids for the send call.
      String wx_corpId = SDK.getAppAPI().getProperty("_bpm.platform", "wx_corpId");
      String wx_agentId = SDK.getAppAPI().getProperty("_bpm.platform", "wx_agentId");
      if (!UtilString.isEmpty(wx_corpId) && !UtilString.isEmpty(wx_agentId)) {
        boolean isActive_wechat = checkAppActive("com.evvalio.apps.wechat");
        if (isActive_wechat) {
          sendWechat(accountJson, wx_corpId, wx_agentId, wechatContent, params);
        }
      }
    }
  }

  /**
   * 根据钉钉目标列表与钉钉模版发送钉钉消息
   * 
   * @param accountJson
   * @param ddContent
   * @param params
   */
  public void checkSendDingding(JSONObject accountJson, String ddContent, Map<String, String> params) {
    if (!UtilString.isEmpty(ddContent)) {
      // Same gating as WeChat, but with the DingDing corp and agent properties and the DingDing
      // app.
      String dd_corpId = SDK.getAppAPI().getProperty("_bpm.platform", "dd_corpId");
      String dd_agentId = SDK.getAppAPI().getProperty("_bpm.platform", "dd_agentId");
      if (!UtilString.isEmpty(dd_corpId) && !UtilString.isEmpty(dd_agentId)) {
        boolean isActive_ding = checkAppActive("com.evvalio.apps.dingding");
        if (isActive_ding) {
          sendDingDing(accountJson, dd_corpId, dd_agentId, ddContent, params);
        }
      }
    }
  }

  /**
   * 根据飞书目标列表与飞书模版发送飞书消息
   * 
   * @param accountJson
   * @param feishuContent
   * @param params
   */
  public void checkSendFeishu(JSONObject accountJson, String feishuContent, Map<String, String> params) {
    if (!UtilString.isEmpty(feishuContent)) {
      // This property may hold several ids separated by commas; sendFeishuMessage splits it and
      // sends once per id.
      String feishuAppIds = SDK.getAppAPI().getProperty("com.evvalio.apps.feishu.open", "feishuAppId");
      if (!UtilString.isEmpty(feishuAppIds)) {
        boolean isActive_feishu = checkAppActive("com.evvalio.apps.feishu.open");
        if (isActive_feishu) {
          sendFeishu(accountJson, feishuAppIds, feishuContent, params);
        }
      }
    }
  }

  /****************************************************************************************************
   * 发送通知方法
   ****************************************************************************************************/

  /**
   * 根据短信列表、邮件列表、微信列表发送通知
   * 
   * @param notificationIds 通知目标列表id
   * @param smsTplId 短信模板id
   * @param mailTplId 邮件模板id
   * @param wechatContent 微信内容
   * @param ddContent 钉钉内容（同时用于飞书）
   * @param params 内容占位符参数
   */
  public void sendNotificationBy(
      List<String> notificationIds,
      String smsTplId,
      String mailTplId,
      String wechatContent,
      String ddContent,
      Map<String, String> params) {

    // Resolves the notification ids into their target definitions; an empty or null result means
    // nobody is notified on any channel.
    JSONArray notificationList = SystemNotificationTempleteTools.getNotificationList(notificationIds);
    if (notificationList != null && notificationList.size() > 0) {
      // The returned object maps channel keys ("sms", "mail", "wechat", "ding", "feishu", as read
      // below) to arrays of account strings.
      JSONObject accountJson = SystemNotificationTempleteTools.getAccountList(notificationList);

      if (accountJson != null) {
        // Channels are tried in a fixed order and each decides on its own whether to send; an
        // exception from an earlier channel skips the later ones.
        checkSendSMS(accountJson, smsTplId, params);
        checkSendMail(accountJson, mailTplId, params);
        checkSendWechat(accountJson, wechatContent, params);
        checkSendDingding(accountJson, ddContent, params);

        checkSendFeishu(accountJson, ddContent, params);
      }
    }
  }

  /**
   * 根据短信列表、邮件列表、微信列表发送通知
   * 
   * @param notificationIds 通知目标列表id
   * @param smsContent 短信内容
   * @param mailContent 邮件内容
   * @param wechatContent 微信内容
   * @param ddContent 钉钉内容（同时用于飞书）
   * @param params 内容占位符参数
   */
  public void sendNotificationByContent(List<String> notificationIds, String smsContent, String mailContent,
      String wechatContent, String ddContent, Map<String, String> params) {

    // Unlike sendNotificationBy, the contents here are used directly: there is no template lookup
    // and no placeholder replacement on this path.
    JSONArray notificationList = SystemNotificationTempleteTools.getNotificationList(notificationIds);
    if (notificationList != null && notificationList.size() > 0) {
      JSONObject accountJson = SystemNotificationTempleteTools.getAccountList(notificationList);

      if (accountJson != null) {
        if (!UtilString.isEmpty(smsContent)) {
          boolean isActive_sms = checkAppActive("com.evvalio.apps.addons.sms");

          if (isActive_sms) {
            // 发送短信
            sendSMSByContent(accountJson, smsContent);
          }
        }

        if (!UtilString.isEmpty(mailContent)) {
          boolean isActive_mail = checkAppActive("com.evvalio.apps.addons.mail");
          if (isActive_mail) {
            // 发送邮件
            sendMailByContent(accountJson, mailContent);
          }
        }

        if (!UtilString.isEmpty(wechatContent)) {
          // WeChat is sent only when both platform properties are set and the WeChat app is
          // active.
          String wx_corpId = SDK.getAppAPI().getProperty("_bpm.platform", "wx_corpId");
          String wx_agentId = SDK.getAppAPI().getProperty("_bpm.platform", "wx_agentId");
          if (!UtilString.isEmpty(wx_corpId) && !UtilString.isEmpty(wx_agentId)) {
            boolean isActive_wechat = checkAppActive("com.evvalio.apps.wechat");
            if (isActive_wechat) {
              // 发送微信
              sendWechatByContent(accountJson, wx_corpId, wx_agentId, wechatContent);
            }
          }
        }

        // DingDing is gated the same way with its own corp and agent properties.
        if (!UtilString.isEmpty(ddContent)) {
          String dd_corpId = SDK.getAppAPI().getProperty("_bpm.platform", "dd_corpId");
          String dd_agentId = SDK.getAppAPI().getProperty("_bpm.platform", "dd_agentId");
          if (!UtilString.isEmpty(dd_corpId) && !UtilString.isEmpty(dd_agentId)) {
            boolean isActive_ding = checkAppActive("com.evvalio.apps.dingding");
            if (isActive_ding) {
              // 发送钉钉
              sendDingDingByContent(accountJson, dd_corpId, dd_agentId, ddContent);
            }
          }
        }

        // Feishu is checked separately from DingDing, so it can send with the same content even
        // when DingDing is not configured.
        if (!UtilString.isEmpty(ddContent)) {
          String feishuAppIds = SDK.getAppAPI().getProperty("com.evvalio.apps.feishu.open", "feishuAppId");
          if (!UtilString.isEmpty(feishuAppIds)) {
            boolean isActive_feishu = checkAppActive("com.evvalio.apps.feishu.open");
            if (isActive_feishu) {
              // 发送飞书
              sendFeishuByContent(accountJson, feishuAppIds, ddContent);
            }
          }
        }
      }
    }
  }

  /**
   * 根据短信目标列表与短信模版发送短信
   * 
   * @param accountJson
   * @param smsTemplateJO 短信模板
   * @param params
   */
  private void sendSMS(JSONObject accountJson, String smsTemplateJO, Map<String, String> params) {
    if (!UtilString.isEmpty(smsTemplateJO)) {
      // Builds the {title, content} JSON from the SMS template before handing it to the
      // content-based sender.
      String smsContent = getSMSContentJS(smsTemplateJO, params);
      sendSMSByContent(accountJson, smsContent);
    }
  }

  /**
   * 根据短信目标列表与短信内容发送短信
   * 
   * @param accountJson
   * @param smsContent
   */
  private void sendSMSByContent(JSONObject accountJson, String smsContent) {
    // A zero-size account array skips the send, so an empty target list produces no SMS call.
    JSONArray sms_account = accountJson.getJSONArray("sms");
    if (sms_account.size() > 0) {
      sendSMSMessage(sms_account, smsContent);
    }
  }

  /**
   * 根据邮件目标列表与邮件模版发送邮件
   * 
   * @param accountJson
   * @param mailTemplateJO 邮件模板
   * @param params
   */
  private void sendMail(JSONObject accountJson, String mailTemplateJO, Map<String, String> params) {
    if (!UtilString.isEmpty(mailTemplateJO)) {
      // Converts the stored mail template into {title, content} with placeholders filled in.
      String mailContent = getMailContentJS(mailTemplateJO, params);
      sendMailByContent(accountJson, mailContent);
    }
  }

  /**
   * 根据邮件目标列表与邮件内容发送邮件
   * 
   * @param accountJson
   * @param mailContent
   */
  private void sendMailByContent(JSONObject accountJson, String mailContent) {
    // Mail is sent only when at least one mail account was resolved.
    JSONArray mail_account = accountJson.getJSONArray("mail");
    if (mail_account.size() > 0) {
      sendMailMessage(mail_account, mailContent);
    }
  }

  /**
   * 根据微信目标列表与微信模版发送微信
   * 
   * @param accountJson
   * @param wx_corpId
   * @param wx_agentId
   * @param wexinTemplateJO 微信模板
   * @param params
   */
  private void sendWechat(JSONObject accountJson, String wx_corpId, String wx_agentId, String wexinTemplateJO,
      Map<String, String> params) {
    if (!UtilString.isEmpty(wexinTemplateJO)) {
      // The WeChat "template" is the content string itself; replaceParams parses it as {title,
      // content} JSON or, failing that, uses the whole string as content.
      String wechatContent = getWechatContentJS(wexinTemplateJO, params);

      sendWechatByContent(accountJson, wx_corpId, wx_agentId, wechatContent);
    }
  }

  /**
   * 根据微信目标列表与微信内容发送微信
   * 
   * @param accountJson
   * @param wx_corpId
   * @param wx_agentId
   * @param wechatContent
   */
  private void sendWechatByContent(JSONObject accountJson, String wx_corpId, String wx_agentId, String wechatContent) {
    // No WeChat accounts means no SDK call.
    JSONArray wechat_account = accountJson.getJSONArray("wechat");

    if (wechat_account.size() > 0) {
      sendWechatMessage(wx_corpId, wx_agentId, wechat_account, wechatContent);
    }
  }

  /**
   * 根据钉钉目标列表与钉钉模版发送钉钉
   * 
   * @param accountJson
   * @param dd_corpId
   * @param dd_agentId
   * @param dingdingTemplateJO 钉钉模板
   * @param params
   */
  private void sendDingDing(JSONObject accountJson, String dd_corpId, String dd_agentId, String dingdingTemplateJO,
      Map<String, String> params) {
    if (!UtilString.isEmpty(dingdingTemplateJO)) {
      // DingDing content goes through the same placeholder replacement as WeChat.
      String dingdingContent = getDingdingContentJS(dingdingTemplateJO, params);

      sendDingDingByContent(accountJson, dd_corpId, dd_agentId, dingdingContent);
    }
  }

  /**
   * 根据钉钉目标列表与钉钉内容发送钉钉
   * 
   * @param accountJson
   * @param dd_corpId
   * @param dd_agentId
   * @param dingdingContent
   */
  private void sendDingDingByContent(JSONObject accountJson, String dd_corpId, String dd_agentId,
      String dingdingContent) {
    // DingDing accounts sit under the "ding" key, not "dingding".
    JSONArray ding_account = accountJson.getJSONArray("ding");

    if (ding_account.size() > 0) {
      sendDingDingMessage(dd_corpId, dd_agentId, ding_account, dingdingContent);
    }
  }

  /**
   * 根据飞书目标列表与飞书模板发送通知
   * 
   * @param accountJson
   * @param feishuAppIds
   * @param feishuTmpJO
   * @param params
   * 
   */
  private void sendFeishu(JSONObject accountJson, String feishuAppIds, String feishuTmpJO, Map<String, String> params) {
    if (!UtilString.isEmpty(feishuTmpJO)) {
      // Feishu content goes through the same placeholder replacement as WeChat and DingDing.
      String feishuContent = getFeishuContentJS(feishuTmpJO, params);
      sendFeishuByContent(accountJson, feishuAppIds, feishuContent);
    }
  }

  /**
   * 替换飞书模板中的占位符，生成飞书消息内容
   * 
   * @param feishuTmpJO
   * @param params
   * 
   */
  private String getFeishuContentJS(String feishuTmpJO, Map<String, String> params) {
    return replaceParams(feishuTmpJO, params);
  }

  /**
   * 根据飞书目标列表与飞书内容发送通知
   * 
   * @param accountJson
   * @param feishuAppId
   * @param feishuContent
   */
  private void sendFeishuByContent(JSONObject accountJson, String feishuAppId, String feishuContent) {
    // An empty Feishu account array skips the per-app-id send loop entirely.
    JSONArray feishu_account = accountJson.getJSONArray("feishu");
    if (feishu_account.size() > 0) {
      sendFeishuMessage(feishuAppId, feishu_account, feishuContent);
    }
  }

  /**
   * 发送短信（当前不执行实际发送）
   * 
   * @param sms_account
   * @param smsContent
   */
  public void sendSMSMessage(JSONArray sms_account, String smsContent) {
    String sender = "";// 发送人
    sms_account.toJSONString();
  }

  /**
   * 发送邮件
   * 
   * @param mail_account
   * @param mailContent
   */
  public void sendMailMessage(JSONArray mail_account, String mailContent) {
    // Mail recipients are joined with ";" into one recipient string.
    String toUser = SystemNotificationTempleteTools.formatToUser(mail_account, ";");
    // 发送邮件
    if (!UtilString.isEmpty(mailContent)) {
      // The content is expected to be {title, content} JSON, as produced by getMailContentJS or
      // replaceParams.
      JSONObject mailJS = JSONObject.parseObject(mailContent);
      String title = mailJS.getString("title");
      String content = mailJS.getString("content");

      // Only the recipient string, the title and the content are filled in; the first and third
      // arguments are passed as empty strings.
      SDK.getNotificationAPI().sendEMailAsync("", toUser, "", title, content);
    }

  }

  /**
   * 发送微信
   * 
   * @param corpId
   * @param agentId
   * @param wechat_account
   * @param wechatContent
   */
  public void sendWechatMessage(String corpId, String agentId, JSONArray wechat_account, String wechatContent) {
    // Writes the corp id, agent id, accounts and content to standard output on every WeChat send.
    System.out.println("wechat_corpId:" + corpId + ";wechat_agentId:" + agentId + ";wechat_account:" + wechat_account
        + ";wechatContent:" + wechatContent);
    // 发送微信
    String title = "";
    String content = "";
    // With empty content, title and content stay "", so the text sent is just the separator "，".
    if (!UtilString.isEmpty(wechatContent)) {
      JSONObject wechatJS = JSONObject.parseObject(wechatContent);
      title = wechatJS.getString("title");
      content = wechatJS.getString("content");
    }

    // Account strings are joined with spaces so getUserIds receives a single space-separated list.
    StringBuilder users = new StringBuilder();
    for (int i = 0; i < wechat_account.size(); i++) {
      users.append(wechat_account.getString(i));
      users.append(" ");
    }
    String toUsers = SDK.getORGAPI().getUserIds(users.toString().trim());
    // The user-id result is split on spaces and rejoined with "|", so "a b" becomes "a|b", the
    // separator used in the WeChat toUser field.
    toUsers = StringUtil.join(toUsers.split(" "), "|").trim();
    System.out.println("wechatToUser:" + toUsers);
    // The text message body joins title and content with a full-width comma, e.g. title "审批" and
    // content "已完成" give "审批，已完成".
    WechatMessage msg = WechatMessage.TEXT().content(title + "，" + content).agentId(agentId).toUser(toUsers).build();

    SDK.getNotificationAPI().sendWechatAsync(msg, corpId, agentId);

  }

  /**
   * 发送钉钉
   * 
   * @param corpId
   * @param agentId
   * @param dingding_account
   * @param dingdingContent
   */
  public void sendDingDingMessage(String corpId, String agentId, JSONArray dingding_account, String dingdingContent) {
    // 发送钉钉
    String title = "";
    String content = "";
    // As with WeChat, missing content leaves title and content empty while a message is still
    // built and sent.
    if (!UtilString.isEmpty(dingdingContent)) {
      JSONObject dingdingJS = JSONObject.parseObject(dingdingContent);
      title = dingdingJS.getString("title");
      content = dingdingJS.getString("content");
    }

    StringBuilder users = new StringBuilder();
    for (int i = 0; i < dingding_account.size(); i++) {
      users.append(dingding_account.getString(i));
      users.append(" ");
    }

    String toUsers = SDK.getORGAPI().getUserIds(users.toString().trim());
    // DingDing takes its recipients comma-separated, so "a b" becomes "a,b".
    toUsers = StringUtil.join(toUsers.split(" "), ",").trim();

    // The payload has a "head" with a fixed background colour and the label "系统通知", and a "body"
    // carrying the title and content.
    JSONObject oa = new JSONObject();
    JSONObject head = new JSONObject();
    head.put("bgcolor", "FFBE29");
    head.put("text", "系统通知");
    oa.put("head", head);

    JSONObject body = new JSONObject();
    body.put("title", title);
    body.put("content", content);

    oa.put("body", body);

    // 发送通知
    SDK.getNotificationAPI().sendDingdingAsync(corpId, agentId, toUsers, oa.toJSONString());
  }

  /**
   * 发送飞书
   * 
   * @param feishuAppIds 飞书应用id列表，多个用逗号分隔
   * @param feishu_account
   * @param feishuContent
   */

  public void sendFeishuMessage(String feishuAppIds, JSONArray feishu_account, String feishuContent) {
    // 发送飞书
    String title = "";
    String content = "";

    // Missing content leaves title and content empty, as in the other senders.
    if (!UtilString.isEmpty(feishuContent)) {
      JSONObject feishuJS = JSONObject.parseObject(feishuContent);
      title = feishuJS.getString("title");
      content = feishuJS.getString("content");
    }

    StringBuilder users = new StringBuilder();
    for (int i = 0; i < feishu_account.size(); i++) {
      users.append(feishu_account.getString(i));
      users.append(" ");
    }

    String toUsers = SDK.getORGAPI().getUserIds(users.toString().trim());
    // Feishu recipients are comma-separated, e.g. "a b" becomes "a,b".
    toUsers = StringUtil.join(toUsers.split(" "), ",").trim();

    // Passing empty link text means the payload row holds only the text element and no link.
    JSONObject textJO = getFeishuMessageJsonObject(title, content, "", "");

    // Each comma-separated app id gets its own send with the same recipients and payload, so
    // "a1,a2" makes two calls.
    String[] ids = feishuAppIds.split(",");
    for (String feishuAppId : ids) {
      // 发送通知
      SDK.getNotificationAPI().sendFeishuAsync(feishuAppId, toUsers, textJO.toJSONString());
    }
    
  }

  /****************************************************************************************************
   * 工具方法
   ****************************************************************************************************/

  private String getSmsTemplateJs(String smsTplId) {
    // Returns the template data string only when the SDK response exists and reports success;
    // otherwise it returns null.
    ResponseObject responseObject = SDK.getNotificationAPI().getSMSTemplate(smsTplId);

    String smsTemplateJS = null;
    if ((responseObject != null) && (responseObject.isOk())) {
      smsTemplateJS = responseObject.toDataString();
    }
    return smsTemplateJS;
  }

  /**
   * Reads "sms_title" and "sms_content" and replaces placeholders only in the content; params must
   * be non-null here, because its size is read without a null check.
   */
  private String getSMSContentJS(String smsTemplateJS, Map<String, String> params) {
    JSONObject result = new JSONObject();
    JSONObject smsTemplateJO = JSONObject.parseObject(smsTemplateJS);

    String title = smsTemplateJO.getString("sms_title");
    String content = smsTemplateJO.getString("sms_content");

    if (params.size() > 0) {
      Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<String, String> entry = it.next();
        // String.replace swaps every literal occurrence of the key; keys are not treated as
        // regular expressions.
        content = content.replace(entry.getKey(), entry.getValue());
      }
    }

    result.put("title", title);
    result.put("content", content);

    return result.toString();
  }

  /**
   * Returns null when the response is missing or not successful, and checkSendMail then sends
   * nothing.
   */
  private String getMailTemplateJs(String mailTplId) {
    ResponseObject responseObject = SDK.getNotificationAPI().getEmailTemplate(mailTplId);

    String mailTemplateJS = null;
    if ((responseObject != null) && (responseObject.isOk())) {
      mailTemplateJS = responseObject.toDataString();
    }
    return mailTemplateJS;
  }

  /**
   * Mail templates use the "email_title" and "email_content" keys, and the output uses the plain
   * "title" and "content" keys that sendMailMessage reads.
   */
  private String getMailContentJS(String mailTemplateJS, Map<String, String> params) {
    JSONObject result = new JSONObject();
    JSONObject mailTemplateJO = JSONObject.parseObject(mailTemplateJS);

    mailTemplateJO.getString("copyto");
    String title = mailTemplateJO.getString("email_title");
    String content = mailTemplateJO.getString("email_content");

    // A null or empty params map leaves the content as stored; the title is never substituted.
    if ((params != null) && (params.size() > 0)) {
      Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, String> entry = it.next();
        String key = entry.getKey();
        String value = entry.getValue();
        content = content.replace(key, value);
      }
    }

    result.put("title", title);
    result.put("content", content);

    return result.toString();
  }

  /**
   * WeChat and DingDing templates share the generic replacement and its fallback rules.
   */
  private String getWechatContentJS(String wechatTemplateJS, Map<String, String> params) {

    return replaceParams(wechatTemplateJS, params);
  }

  private String getDingdingContentJS(String dingdingTemplateJS, Map<String, String> params) {
    return replaceParams(dingdingTemplateJS, params);
  }

  /**
   * 替换模版的占位符
   * 
   * @param params 占位符列表
   * @param templateJS 模版
   * @return
   */
  public static String replaceParams(String templateJS, Map<String, String> params) {
    // Produces {title, content} JSON from either a {title, content} JSON template or plain text,
    // replacing every placeholder key in the content.
    JSONObject result = new JSONObject();

    // The default title and raw-template content remain in use when the template is not parseable
    // JSON, so plain text becomes the content under the title "系统通知".
    String title = "系统通知";
    String content = templateJS;
    try {
      JSONObject templateJO = JSONObject.parseObject(templateJS);
      title = templateJO.getString("title");
      content = templateJO.getString("content");
    } catch (Exception e) {
      // A parse failure is printed and swallowed, so plain-text templates still produce a result.
      e.printStackTrace();
    }
    // Keys are replaced in the map's iteration order; if one value contains another key, the
    // result depends on that order.
    if ((params != null) && (params.size() > 0)) {
      Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, String> entry = it.next();
        content = content.replace(entry.getKey(), entry.getValue());
      }
    }

    result.put("title", title);
    result.put("content", content);

    return result.toString();
  }

  /**
   * 检测应用是否开启
   * 
   * @return
   */
  public static boolean checkAppActive(String appId) {
    // An empty app id counts as active; a missing app context or any exception during the lookup
    // counts as inactive.
    try {
      if (UtilString.isEmpty(appId)) {
        return true;
      }
      AppContext appContext = SDK.getAppAPI().getAppContext(appId);
      if (appContext == null) {
        return false;
      } else {
        boolean isActiv = SDK.getAppAPI().isActive(appContext);
        if (isActiv)
          return true;
        else
          return false;
      }

    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 测试
   * 
   * @param args
   */
  public static void main(String[] args) {
    // Worked example: "我在测试@title的测试数据，是从xxxx发送的消息" with these params becomes
    // "我在测试系统通知的测试数据，是从平台发送的消息" under the title "系统消息".
    Map<String, String> map = new HashMap<String, String>();
    map.put("@title", "系统通知");
    map.put("xxxx", "平台");

    JSONObject result = new JSONObject();
    result.put("title", "系统消息");
    result.put("content", "我在测试@title的测试数据，是从xxxx发送的消息");

    String js = result.toJSONString();
    String s = replaceParams(js, map);

    System.out.println(s);

    String userid_list = "100000000000000001 user0001";

    JSONArray a = new JSONArray();
    a.add("aaaaaa");
    a.add("bbbbbb");

    // Traces the recipient joining used by the senders: ["aaaaaa","bbbbbb"] becomes "aaaaaa bbbbbb
    // ", and the split drops the trailing empty piece, giving "aaaaaa,bbbbbb".
    StringBuilder ssss = new StringBuilder();
    for (int i = 0; i < a.size(); i++) {
      ssss.append(a.getString(i));
      ssss.append(" ");
    }
    String ss = StringUtil.join(ssss.toString().split(" "), ",").trim();
    System.out.println(ss);
  }

  /**
   * 获取通知模版
   * 
   * @param target 容器id
   * @param notifyTypes 通知类型列表，多通知类型用逗号,分隔
   * @param channelType 通知渠道类型（sms短信/mail邮件/wechat微信/dingding钉钉/feishu飞书）
   * @param channelRadioNames 通知渠道复选框名称列表，
   *        例子：[{"channel":"mail","radioName":"mailradiogroup"},{"channel":"sms","radioName":"smsradiogroup"}]
   * @param isDelete 是否需要删除按钮（true需要/false不需要）
   * @param emptyTip 模板为空时的提示文字
   * @param ifLogin 若有微信通知是否为应用内
   * @return
   */
  public String getNotificationTplHtmlByType(String target, String notifyTypes, String channelType,
      JSONArray channelRadioNames, boolean isDelete, String emptyTip, boolean ifLogin) {

    // Lists template choices for each channel named in channelType and renders them into the
    // platform page template along with radio-group names and display options.
    Map<String, Object> params = new HashMap<String, Object>();
    JSONArray smsTplList = new JSONArray();
    JSONArray mailTplList = new JSONArray();
    JSONArray wechatTplList = new JSONArray();
    JSONArray dingdingTplList = new JSONArray();
    JSONArray feishuTplList = new JSONArray();

    // Mail and SMS templates are fetched for each notify type and concatenated, so an empty
    // notifyTypes leaves both lists empty even when the channels are requested.
    if (UtilString.isNotEmpty(notifyTypes)) {
      for (String type : notifyTypes.split(",")) {
        // Channels are detected by substring, so a value such as "mail,sms" enables both.
        if ((channelType.indexOf("mail") > -1)) {
          mailTplList.addAll(JobNotificationUtils.getMailTemplateData(type));
        }
        if ((channelType.indexOf("sms") > -1)) {
          smsTplList.addAll(JobNotificationUtils.getSmsTemplateData(type));
        }
      }
    }

    // WeChat, DingDing and Feishu do not depend on notify types; each contributes a single fixed
    // template entry.
    if ((channelType.indexOf("wechat") > -1)) {
      wechatTplList = getWeChatData();
    }

    if ((channelType.indexOf("dingding") > -1)) {
      dingdingTplList = getDingdingData();
    }

    if ((channelType.indexOf("feishu") > -1)) {
      feishuTplList = getFeishuData();
    }

    String mailTplRadio = "mailradiogroup";
    String smsTplRadio = "smsradiogroup";
    String wechatTplRadio = "wechatradiogroup";
    String dingdingTplRadio = "dingdingradiogroup";
    String feishuTplRadio = "feishuradiogroup";

    // Entries override the default radio-group names; if a channel appears more than once, the
    // last entry wins, and unknown channels are ignored.
    if (channelRadioNames != null) {
      for (int i = 0; i < channelRadioNames.size(); i++) {
        JSONObject j = channelRadioNames.getJSONObject(i);
        if ("mail".equals(j.getString("channel"))) {
          mailTplRadio = j.getString("radioName");
        } else if ("sms".equals(j.getString("channel"))) {
          smsTplRadio = j.getString("radioName");
        } else if ("wechat".equals(j.getString("channel"))) {
          wechatTplRadio = j.getString("radioName");
        } else if ("dingding".equals(j.getString("channel"))) {
          dingdingTplRadio = j.getString("radioName");
        } else if ("feishu".equals(j.getString("channel"))) {
          feishuTplRadio = j.getString("radioName");
        }
      }
    }

    // The values go into the page both as separate template variables and, below, bundled into a
    // single initialisation call.
    params.put("mailTplRadio", mailTplRadio);
    params.put("smsTplRadio", smsTplRadio);
    params.put("wechatTplRadio", wechatTplRadio);
    params.put("dingdingTplRadio", dingdingTplRadio);
    params.put("feishuTplRadio", feishuTplRadio);
    params.put("smsTplList", smsTplList);
    params.put("mailTplList", mailTplList);
    params.put("wechatTplList", wechatTplList);
    params.put("dingdingTplList", dingdingTplList);
    params.put("feishuTplList", feishuTplList);

    JSONObject tpls = new JSONObject();
    tpls.put("smsTplList", smsTplList);
    tpls.put("mailTplList", mailTplList);
    tpls.put("wechatTplList", wechatTplList);
    tpls.put("dingdingTplList", dingdingTplList);
    tpls.put("feishuTplList", feishuTplList);

    JSONObject radios = new JSONObject();
    radios.put("mailTplRadio", mailTplRadio);
    radios.put("smsTplRadio", smsTplRadio);
    radios.put("wechatTplRadio", wechatTplRadio);
    radios.put("dingdingTplRadio", dingdingTplRadio);
    radios.put("feishuTplRadio", feishuTplRadio);

    JSONObject config = new JSONObject();
    config.put("isDelete", isDelete);
    config.put("emptyTip", emptyTip);
    config.put("ifLogin", ifLogin);

    // Builds a script call string of the form renderNotificationTemplate('target', tpls, radios,
    // config), with the target placed between single quotes.
    params.put("initTplHtml", "renderNotificationTemplate('" + target + "'," + tpls.toString() + "," + radios.toString()
        + "," + config.toString() + ")");

    // Merges the parameters into the platform's system-notification list page and returns the
    // resulting HTML.
    return HtmlPageTemplate.merge("_bpm.platform", "console.common.systemnotification.list.htm", params);
  }

  // 以下为微信/钉钉/飞书模板
  private static JSONArray getWeChatData() {
    // The id "jobwechat" is the value that appears in the WeChat template list.
    JSONArray array = new JSONArray();
    JSONObject template = new JSONObject();
    template.put("id", "jobwechat");
    template.put("name", "微信模板");
    array.add(template);
    return array;
  }

  /**
   * Fixed DingDing entry with id "jobding".
   */
  private static JSONArray getDingdingData() {
    JSONArray array = new JSONArray();
    JSONObject template = new JSONObject();
    template.put("id", "jobding");
    template.put("name", "钉钉模板");
    array.add(template);
    return array;
  }

  /**
   * Fixed Feishu entry with id "jobfeishu".
   */
  private static JSONArray getFeishuData() {
    JSONArray array = new JSONArray();
    JSONObject template = new JSONObject();
    template.put("id", "jobfeishu");
    template.put("name", "飞书模板");
    array.add(template);
    return array;
  }

  /**
   * 获取飞书负载
   *
   * @param title
   * @param row1Text
   * @param row1aText
   * @param row1Url
   * @return
   */
  public JSONObject getFeishuMessageJsonObject(String title, String row1Text, String row1aText, String row1Url) {
    // Builds a payload with a title and content made of one row, where each row is an array of
    // tagged elements.
    JSONObject textJO = new JSONObject();
    textJO.put("title", title);
    JSONArray contentJA = new JSONArray();

    JSONArray row1JA = new JSONArray();
    JSONObject row1col1JO = new JSONObject();
    row1col1JO.put("tag", "text");
    row1col1JO.put("text", row1Text);
    row1JA.add(row1col1JO);

    // A link element with text and href is appended only when link text is given; otherwise the
    // row holds just the text element.
    if (UtilString.isNotEmpty(row1aText)) {
      JSONObject row1col2JO = new JSONObject();
      row1col2JO.put("tag", "a");
      row1col2JO.put("text", row1aText);
      row1col2JO.put("href", row1Url);
      row1JA.add(row1col2JO);
    }
    // The content is an array of rows, so this single row is wrapped once more: {"content":
    // [[...]]}.
    contentJA.add(row1JA);
    textJO.put("content", contentJA);
    return textJO;
  }

}
