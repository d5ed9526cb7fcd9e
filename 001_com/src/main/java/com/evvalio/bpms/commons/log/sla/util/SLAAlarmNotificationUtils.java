/*
 * Static helpers for setting up SLA alarm notifications. They check whether a system notification
 * record has recipients configured for a channel, and whether an add-on app is installed and
 * active. They also fetch SMS and mail templates from those apps through ASLP calls, and build
 * fixed one-entry template lists for WeChat, DingTalk and Feishu. chargeAppCanUse is the shared
 * gate: template queries and fixed entries are produced only when it returns true.
 * getSlaNotificationJson reduces all system notifications to id and text pairs.
 */
package com.evvalio.bpms.commons.log.sla.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.notification.tools.SystemNotificationTempleteTools;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SLAAlarmNotificationUtils {
    /**
     * App ids passed to chargeAppCanUse and to ASLP calls; the methods below write these ids as
     * literals rather than through the constants.
     */
    public static final String APP_MAIL = "com.evvalio.apps.addons.mail";
    public static final String APP_SMS = "com.evvalio.apps.addons.sms";
    public static final String APP_WEIXIN = "com.evvalio.apps.wechat";
    public static final String APP_DING = "com.evvalio.apps.dingding";
    public static final String APP_FEISHU = "com.evvalio.apps.feishu.open";

    public SLAAlarmNotificationUtils() {
    }

    /**
     * Returns true only when the notification record found by listId has a non-empty "data" array
     * under the key named by appType. A missing record, "webhook" and any unrecognised type all
     * give false.
     */
    public static boolean chargeNotificationApp(String listId, String appType) {
        boolean appFlag = false;
        JSONObject obj = SystemNotificationTempleteTools.getSystemNotificationById(listId);
        if (!UtilString.isEmpty(obj)) {
            JSONObject smsJson;
            JSONArray smsArray;
            // appType is lowercased before each comparison, so "SMS" reads obj.sms.data, and a
            // data array of two entries gives true.
            if (appType.toLowerCase().equals("sms")) {
                smsJson = obj.getJSONObject("sms");
                smsArray = smsJson.getJSONArray("data");
                if (smsArray.size() > 0) {
                    appFlag = true;
                }
            } else if (appType.toLowerCase().equals("mail")) {
                smsJson = obj.getJSONObject("mail");
                smsArray = smsJson.getJSONArray("data");
                if (smsArray.size() > 0) {
                    appFlag = true;
                }
            } else if (appType.toLowerCase().equals("wechat")) {
                smsJson = obj.getJSONObject("wechat");
                smsArray = smsJson.getJSONArray("data");
                if (smsArray.size() > 0) {
                    appFlag = true;
                }
            } else if (appType.toLowerCase().equals("ding")) {
                smsJson = obj.getJSONObject("ding");
                smsArray = smsJson.getJSONArray("data");
                if (smsArray.size() > 0) {
                    appFlag = true;
                }
            } else if (appType.toLowerCase().equals("feishu")) {
                smsJson = obj.getJSONObject("feishu");
                // For feishu, a missing sub-object yields false instead of reading its data.
                if (!UtilString.isEmpty(smsJson)) {
                    smsArray = smsJson.getJSONArray("data");
                    if (smsArray.size() > 0) {
                        appFlag = true;
                    }
                }
            } else if (appType.toLowerCase().equals("webhook".toLowerCase())) {
                return appFlag;
            }
        }

        return appFlag;
    }

    /**
     * Parses the data string of querySmsTemplate's response into an array. An error response, such
     * as the one for a missing SMS app, and empty data both give an empty array, so callers cannot
     * tell the two apart.
     */
    public static JSONArray getSmsTemplateData(String type) {
        JSONArray array = new JSONArray();
        ResponseObject result = querySmsTemplate(type);
        if (result.isOk()) {
            String jodata = result.toDataString();
            if (!UtilString.isEmpty(jodata)) {
                array = JSONArray.parseArray(jodata);
            }
        }

        return array;
    }

    /**
     * Yields a single fixed entry with id "slawechat" only when the WeChat app is active, and an
     * empty array otherwise.
     */
    public static JSONArray getWeChatData() {
        JSONArray array = new JSONArray();
        boolean appcanUseFlag = chargeAppCanUse("com.evvalio.apps.wechat");
        if (appcanUseFlag) {
            JSONObject template = new JSONObject();
            template.put("id", "slawechat");
            template.put("name", "微信模板");
            array.add(template);
        }

        return array;
    }

    /**
     * Same pattern as WeChat, gated on the DingTalk app, with id "slading".
     */
    public static JSONArray getDingdingData() {
        JSONArray array = new JSONArray();
        boolean appcanUseFlag = chargeAppCanUse("com.evvalio.apps.dingding");
        if (appcanUseFlag) {
            JSONObject template = new JSONObject();
            template.put("id", "slading");
            template.put("name", "钉钉模板");
            array.add(template);
        }

        return array;
    }

    /**
     * Same pattern again, gated on the Feishu app, with id "slafeishu".
     */
    public static JSONArray getFeishuData(String type) {
        JSONArray array = new JSONArray();
        boolean appcanUseFlag = chargeAppCanUse("com.evvalio.apps.feishu.open");
        if (appcanUseFlag) {
            JSONObject template = new JSONObject();
            template.put("id", "slafeishu");
            template.put("name", "飞书模板");
            array.add(template);
        }

        return array;
    }

    /**
     * Mirrors getSmsTemplateData, but uses the mail app's template query.
     */
    public static JSONArray getMailTemplateData(String type) {
        JSONArray array = new JSONArray();
        ResponseObject result = queryMailTemplate(type);
        if (result.isOk()) {
            String jodata = result.toDataString();
            if (!UtilString.isEmpty(jodata)) {
                array = JSONArray.parseArray(jodata);
            }
        }

        return array;
    }

    public static ResponseObject querySmsTemplate(String type) {
        // The initial OK response is always replaced, either by the ASLP result or by an error.
        ResponseObject result = ResponseObject.newOkResponse();
        boolean smsAppFlag = chargeAppCanUse("com.evvalio.apps.addons.sms");
        if (smsAppFlag) {
            AppAPI appAPI = SDK.getAppAPI();
            // When the SMS app is active, its queryTemplateByType service is called with the type;
            // otherwise the error asks the user to install the SMS notification app.
            String aslp = "aslp://com.evvalio.apps.addons.sms/queryTemplateByType";
            Map<String, Object> params = new HashMap();
            params.put("type", type);
            result = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.addons.sms"), aslp, params);
        } else {
            result = ResponseObject.newErrResponse("需要安装[短信通知应用]，请联系管理员");
        }

        return result;
    }

    public static ResponseObject queryMailTemplate(String type) {
        ResponseObject result = ResponseObject.newOkResponse();
        boolean mailAppFlag = chargeAppCanUse("com.evvalio.apps.addons.mail");
        if (mailAppFlag) {
            AppAPI appAPI = SDK.getAppAPI();
            // The mail app's service name is queryTemplatesByType, with a plural, unlike the SMS
            // one.
            String aslp = "aslp://com.evvalio.apps.addons.mail/queryTemplatesByType";
            Map<String, Object> params = new HashMap();
            params.put("type", type);
            result = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.addons.mail"), aslp, params);
        } else {
            result = ResponseObject.newErrResponse("需要安装[邮件通知应用]，请联系管理员");
        }

        return result;
    }

    public static boolean chargeAppCanUse(String appId) {
        AppAPI appAPI = SDK.getAppAPI();
        AppContext appCtx = appAPI.getAppContext(appId);
        // A null context gives false without calling isActive; otherwise the app's active state
        // decides.
        if (appCtx != null && SDK.getAppAPI().isActive(appCtx)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps each notification's id and uses its groupName as text, in the same order; an empty
     * notification list gives an empty array.
     */
    public static JSONArray getSlaNotificationJson() {
        JSONArray notificationList = SystemNotificationTempleteTools.getAllSystemNotifications();
        JSONArray resultNotificationList = new JSONArray();

        for(int i = 0; i < notificationList.size(); ++i) {
            JSONObject eachObj = (JSONObject)notificationList.get(i);
            JSONObject obj = new JSONObject();
            obj.put("id", UtilJson.optString(eachObj, "id"));
            obj.put("text", UtilJson.optString(eachObj, "groupName"));
            resultNotificationList.add(obj);
        }

        return resultNotificationList;
    }
}
