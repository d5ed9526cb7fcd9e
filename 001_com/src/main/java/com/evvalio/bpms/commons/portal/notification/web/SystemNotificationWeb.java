/*
 * Serves the console pages and AJAX actions that manage system notification templates, which
 * SystemNotificationTempleteTools loads and saves as one JSON array of objects carrying id,
 * groupName and createTime. The home and edit views put the session id and JSON strings into a
 * macro map and merge it into an HTML template under the "_bpm.platform" app. Save and delete load
 * the whole array, change it in memory and write it all back together with a license-expiry
 * reminder template id. They then answer with the new array plus an id/text list from
 * getDataForLicense for the reminder selector. testServerConnection runs the channel checks chosen
 * by a JSON flag object and merges their messages into one response.
 */
package com.evvalio.bpms.commons.portal.notification.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.notification.SystemNotificationUtil;
import com.evvalio.bpms.commons.portal.notification.tools.SystemNotificationTempleteTools;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemNotificationWeb extends ActionWeb {

    /**
     * Here jsonStr is the raw "systemNotifications" platform property, a JSON object string, not
     * the template array; the array is passed only as the id/text list built from it.
     */
    public String getSystemNotificationHome(UserContext me) {

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        String sid = me.getSessionId();
        macroLibraries.put("sid", sid);
        String jsonStr = SDK.getAppAPI().getProperty("_bpm.platform", "systemNotifications");//全部地模板信息
        macroLibraries.put("jsonStr", jsonStr);
        // The array is serialized and re-parsed by getDataForLicense, which takes a string so the
        // save and delete actions can reuse it on their output.
        JSONArray dataForlicense = getDataForLicense(SystemNotificationTempleteTools.getAllSystemNotifications().toJSONString());
        macroLibraries.put("dataForlicense", dataForlicense);
        return HtmlPageTemplate.merge("_bpm.platform", "console.common.addons.systemnotification.home.htm", macroLibraries);
    }

    /**
     * Looks up the template whose id equals the requested id. result holds that one template on a
     * match and stays an empty array otherwise, so the page gets "[]" for an unknown or empty id.
     * The loop stops at the first match, so if ids repeat only the first one is shown.
     */
    public String getSystemNotificationEdit(UserContext me, String id) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        String sid = me.getSessionId();
        macroLibraries.put("sid", sid);
        macroLibraries.put("groupId", id);
        JSONArray result = new JSONArray();

        JSONArray tplArr = SystemNotificationTempleteTools.getAllSystemNotifications();
        if (tplArr.size() > 0) {
            for (int i = 0; i < tplArr.size(); i++) {
                JSONObject j = tplArr.getJSONObject(i);
                if (j != null) {
                    String tid = j.getString("id");
                    if (!UtilString.isEmpty(tid) && tid.equals(id)) {
                        result.add(j);
                        break;
                    }
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        // Each flag comes from checkAppActive with the channel app's id and lets the edit page
        // know which channels are active.
        jsonObject.put("isStart_sms", SystemNotificationUtil.checkAppActive("com.evvalio.apps.addons.sms"));

        jsonObject.put("isStart_mail", SystemNotificationUtil.checkAppActive("com.evvalio.apps.addons.mail"));
        jsonObject.put("isStart_wechat", SystemNotificationUtil.checkAppActive("com.evvalio.apps.wechat"));

        jsonObject.put("isStart_ding", SystemNotificationUtil.checkAppActive("com.evvalio.apps.dingding"));
        jsonObject.put("isStart_fei", SystemNotificationUtil.checkAppActive("com.evvalio.apps.feishu.open"));
        macroLibraries.put("jsonStr", result.toJSONString());
        macroLibraries.put("isActiveJson", jsonObject.toJSONString());


        return HtmlPageTemplate.merge("_bpm.platform", "console.common.addons.systemnotification.edit.htm", macroLibraries);
    }

    /**
     * datas is one template as JSON. A non-empty id means an edit of a stored entry. Without an id
     * a new UUID and a createTime of now are added, so {"groupName":"A"} is saved as
     * {"groupName":"A","id":<uuid>,"createTime":<now>}.
     */
    public String saveSystemNotification(UserContext me, String licenseOverdue, String datas) {
        ResponseObject result = ResponseObject.newOkResponse();
        String id = "";
        JSONObject json = null;
        boolean isEdit = false;
        if (!UtilString.isEmpty(datas)) {
            json = JSONObject.parseObject(datas);
            if (json != null) {
                id = json.getString("id");
                if (!UtilString.isEmpty(id)) {
                    isEdit = true;
                } else {
                    id = UUIDGener.getUUID();
                    json.put("id", id);
                    json.put("createTime", UtilDate.datetimeFormat(new Timestamp(System.currentTimeMillis())));
                }
            }
        }


        JSONArray tplArr = SystemNotificationTempleteTools.getAllSystemNotifications();
        if (tplArr != null && tplArr.size() > 0) {
            // On edit the stored entry is replaced in place. If no stored id matches, the array is
            // saved unchanged and the submitted data is not added.
            if (isEdit) {
                if (tplArr.size() > 0) {
                    for (int i = 0; i < tplArr.size(); i++) {
                        JSONObject j = tplArr.getJSONObject(i);
                        if (j != null) {
                            String tid = j.getString("id");
                            if (!UtilString.isEmpty(tid) && tid.equals(id)) {
                                int index = tplArr.indexOf(j);
                                // The stored createTime overwrites whatever the client sent, so
                                // edits keep the original creation time.
                                json.put("createTime", j.getString("createTime"));
                                tplArr.set(index, json);
                                break;
                            }
                        }
                    }
                }
            } else {
                tplArr.add(json);
            }
        } else {
            // An empty stored array takes the submitted template as its first entry, whether it
            // was marked as an edit or not.
            tplArr.add(json);
        }
        // The whole array is rewritten on every save, and the reminder id sent with the request is
        // written with it.
        SystemNotificationTempleteTools.saveSystemNotifications(licenseOverdue, tplArr);
        result.put("data", tplArr.toJSONString());
        // The id, new or existing, is returned so the page can keep working on the same template
        // after a create.
        result.put("id", id);

        //许可到期提醒数据
        JSONArray dataForlicense = getDataForLicense(tplArr.toJSONString());
        result.put("dataForlicense", dataForlicense);

        return result.toString();
    }

    /**
     * 获取系统通知列表数据
     *
     * @param me
     * @return
     */
    public String getSystemNotificationData(UserContext me) {
        ResponseObject result = ResponseObject.newOkResponse();
        // The same serialized array feeds both the data field and the selector list.
        // licenseOverdueRemind is the saved reminder template id as getLicenseOverdue returns it.
        String jsonStr = SystemNotificationTempleteTools.getAllSystemNotifications().toJSONString();
        result.put("data", jsonStr);
        //许可到期提醒数据
        JSONArray dataForlicense = getDataForLicense(jsonStr);
        result.put("dataForlicense", dataForlicense);
        result.put("licenseOverdueRemind", SystemNotificationTempleteTools.getLicenseOverdue());

        return result.toString();
    }

    /**
     * 删除自定义通知列表中对应的数据
     *
     * @param me
     * @param ids
     * @return
     */
    public String deleteSystemNotificationData(UserContext me, String ids) {
        ResponseObject result = ResponseObject.newOkResponse();
        // An empty ids string returns null instead of a response object. ids is comma separated,
        // so "a,b" removes the entries whose id is a or b. Ids with no stored entry are ignored,
        // and entries without an id are always kept.
        if (!UtilString.isEmpty(ids)) {
            // Read before anything is changed, so deleted ids are compared against the reminder
            // template saved before this call.
            String licenseOverdue = SystemNotificationTempleteTools.getLicenseOverdue();
            String[] idArr = ids.split(",");
            JSONArray delJsonArr = new JSONArray();
            JSONArray tplArr = SystemNotificationTempleteTools.getAllSystemNotifications();
            if (tplArr.size() > 0) {
                for (int i = 0; i < tplArr.size(); i++) {
                    JSONObject j = tplArr.getJSONObject(i);
                    if (j != null) {
                        String tid = j.getString("id");
                        if (!UtilString.isEmpty(tid)) {
                            boolean flag = Arrays.asList(idArr).contains(tid);
                            if (flag) {
                                delJsonArr.add(j);
                                if (tid.equals(licenseOverdue)) {//如果删除的模板正好是已保存的许可到期提醒模板，则清空已保存的许可到期提醒模板
                                    JSONObject jsonObject = new JSONObject();
                                    // Blanks only the licenseOverdueRemind key and keeps the other
                                    // keys of the property object. If the property is empty or
                                    // "{}", an empty object is written instead.
                                    String systemNotificationsTpl = SDK.getAppAPI().getProperty("_bpm.platform", "systemNotifications");
                                    if (!UtilString.isEmpty(systemNotificationsTpl) && !systemNotificationsTpl.equals("{}")) {
                                        jsonObject = JSONObject.parseObject(systemNotificationsTpl);
                                        jsonObject.put("licenseOverdueRemind", "");
                                    }
                                    SDK.getAppAPI().setProperty("_bpm.platform", "systemNotifications", jsonObject.toJSONString());
                                }
                            }
                        }
                    }
                }
                // Matches are collected during the loop and removed afterwards, so removing does
                // not shift the indexes the loop is walking.
                tplArr.removeAll(delJsonArr);
            }
            // Saved with an empty reminder argument. The reminder value sent back below is read
            // after this save, so it reflects the stored state.
            SystemNotificationTempleteTools.saveSystemNotifications("", tplArr);
            result.put("data", tplArr.toJSONString());
            //许可到期提醒数据
            JSONArray dataForlicense = getDataForLicense(tplArr.toJSONString());
            result.put("dataForlicense", dataForlicense);
            result.put("licenseOverdueRemind", SystemNotificationTempleteTools.getLicenseOverdue());
            return result.toString();
        }
        return null;
    }

    /**
     * Maps a JSON array string to {id, text} objects, where text is the groupName. For example
     * [{"id":"t1","groupName":"Audit"}] becomes [{"id":"t1","text":"Audit"}]. An empty string or
     * "{}" gives an empty array, null entries are skipped, and a missing id or groupName becomes a
     * null value.
     */
    public JSONArray getDataForLicense(String data) {
        JSONArray dataForlicense = new JSONArray();
        if (!UtilString.isEmpty(data) && !data.equals("{}")) {
            JSONArray tplArr = JSONArray.parseArray(data);
            if (tplArr.size() > 0) {
                for (int i = 0; i < tplArr.size(); i++) {
                    JSONObject j = tplArr.getJSONObject(i);
                    if (j != null) {
                        String tid = j.getString("id");
                        String tName = j.getString("groupName");
                        JSONObject json = new JSONObject();
                        json.put("id", tid);
                        json.put("text", tName);
                        dataForlicense.add(json);
                    }
                }
            }
        }
        return dataForlicense;
    }

    /**
     * 通知测试
     *
     * @param me
     * @param systemNotificationId
     * @param serverIsActiveJsonStr
     * @return
     */
    public String testServerConnection(UserContext me, String systemNotificationId, String serverIsActiveJsonStr) {
        // The result starts as a warning that asks for the app service to be started. Each enabled
        // channel test replaces it, so with no flag set, or with an empty flag string, that
        // warning is returned unchanged.
        ResponseObject result = ResponseObject.newWarnResponse(I18nRes.findValue("_bpm.platform", "请启动应用服务"));
        StringBuffer infoMsg = new StringBuffer();
        StringBuffer errMsg = new StringBuffer();
        if (!UtilString.isEmpty(systemNotificationId)) {
            if (!UtilString.isEmpty(serverIsActiveJsonStr)) {
                JSONObject jsonObject = JSONObject.parseObject(serverIsActiveJsonStr);
                jsonObject.getBooleanValue("sms");

                // Only the mail, wechat and ding flags start a test. Every enabled test runs, even
                // if an earlier one failed.
                boolean mail = jsonObject.getBooleanValue("mail");
                if (mail) {
                    // The mail check is delegated to the mail app through an ASLP call that
                    // carries the caller's session id. The app's own message is kept in the error
                    // text.
                    result = testMailServer(me);
                    if (result != null) {
                        if (result.isOk())
                            infoMsg.append(I18nRes.findValue("_bpm.platform", "邮件服务连接成功") + "</br>");
                        else {
                            errMsg.append(I18nRes.findValue("_bpm.platform", "邮件服务连接失败") + ":" + result.getMsg() + "</br>");
                        }
                    }
                }

                boolean wechat = jsonObject.getBooleanValue("wechat");
                if (wechat) {
                    result = testWechatServer();
                    if (result != null) {
                        if (result.isOk())
                            infoMsg.append(I18nRes.findValue("_bpm.platform", "微信服务测试成功") + "</br>");
                        else {
                            errMsg.append(I18nRes.findValue("_bpm.platform", "微信服务连接失败:请检查微信企业号ID是否配置正常") + "</br>");
                        }
                    }
                }

                boolean ding = jsonObject.getBooleanValue("ding");
                if (ding) {
                    result = testDingDingServer();
                    if (result != null) {
                        if (result.isOk())
                            infoMsg.append(I18nRes.findValue("_bpm.platform", "钉钉服务测试成功") + "</br>");
                        else {
                            errMsg.append(I18nRes.findValue("_bpm.platform", "钉钉服务连接失败:请检查钉钉通知时的CorpId是否配置正常") + "</br>");
                        }
                    }
                }

                jsonObject.getBooleanValue("feishu");

            }
            // ok is applied before err, so when any channel fails the error call comes last. The
            // success and failure lines are each joined with "</br>" for display as HTML.
            if (!UtilString.isEmpty(infoMsg.toString())) result.ok(infoMsg.toString());
            if (!UtilString.isEmpty(errMsg.toString())) result.err(errMsg.toString());
        } else {
            result.err(I18nRes.findValue("_bpm.platform", "该通知列表不存在"));
        }
        return result.toString();
    }

    public static void main(String[] args) {

        String s = "{\"sms\":false,\"mail\":true,\"wechat\":true,\"ding\":true}";
    }

    public boolean testSMSServer() {
        return false;
    }

    public ResponseObject testMailServer(UserContext me) {
        String aslp = "aslp://com.evvalio.apps.addons.mail/testServerConnection";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sid", me.getSessionId());
        return SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), aslp, params);
    }

    /**
     * Does not contact any server. It only checks that both the wx_corpId and the wx_agentId
     * platform properties are non-empty, and it returns an OK response or an error naming the
     * missing configuration.
     */
    public ResponseObject testWechatServer() {
        ResponseObject responseObject = ResponseObject.newOkResponse();
        StringBuilder errMsg = new StringBuilder();
        String wx_corpid = SDK.getAppAPI().getProperty("_bpm.platform", "wx_corpId");
        String wx_agentId = SDK.getAppAPI().getProperty("_bpm.platform", "wx_agentId");
        if (UtilString.isEmpty(wx_corpid) || UtilString.isEmpty(wx_agentId)) {
            errMsg.append(I18nRes.findValue("_bpm.platform", "企业微信相关参数未配置"));
        }
        if (errMsg.length() > 0)
            responseObject.err(errMsg.toString());
        return responseObject;
    }

    /**
     * Works like the wechat check, but on the dd_corpId and dd_agentId properties.
     */
    public ResponseObject testDingDingServer() {
        ResponseObject responseObject = ResponseObject.newOkResponse();
        StringBuilder errMsg = new StringBuilder();
        String dd_corpid = SDK.getAppAPI().getProperty("_bpm.platform", "dd_corpId");
        String dd_agentId = SDK.getAppAPI().getProperty("_bpm.platform", "dd_agentId");
        if (UtilString.isEmpty(dd_corpid) || UtilString.isEmpty(dd_agentId)) {
            errMsg.append(I18nRes.findValue("_bpm.platform", "钉钉相关参数未配置"));
        }
        if (errMsg.length() > 0)
            responseObject.err(errMsg.toString());
        return responseObject;
    }

    public void send(String systemNotificationId) {

        List<String> list = new ArrayList<>();
        list.add(systemNotificationId);

    }

    /**
     * Returns the template's JSON string under data. An empty id gives the not-found message
     * instead of a lookup.
     */
    public String getDataById(UserContext me, String id) {
        ResponseObject result = ResponseObject.newOkResponse();
        if (!UtilString.isEmpty(id)) {
            JSONObject json = SystemNotificationTempleteTools.getSystemNotificationById(id);
            result.put("data", json.toJSONString());
        } else {
            result.err(I18nRes.findValue("_bpm.platform", "该通知列表不存在"));
        }
        return result.toString();
    }

    /**
     * Passes the chosen id with a null array to saveSystemNotifications, which records the
     * reminder template without rewriting the template list from this side.
     */
    public String saveLicenseOverdueRemind(UserContext me, String id) {
        ResponseObject result = ResponseObject.newOkResponse();
        if (!UtilString.isEmpty(id)) {
            SystemNotificationTempleteTools.saveSystemNotifications(id, null);
        } else {
            SystemNotificationTempleteTools.saveSystemNotifications(id, null);
        }
        return result.toString();
    }
}
