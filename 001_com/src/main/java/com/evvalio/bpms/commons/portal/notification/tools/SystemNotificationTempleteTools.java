/*
 * Keeps all system notification settings as one JSON string in the "_bpm.platform" app property
 * "systemNotifications". That string is shaped as {licenseOverdueRemind,
 * systemNotifications:[records]}. Each read method fetches and parses the property again, and
 * lookups by id scan the record array from the start. saveSystemNotifications merges new values
 * into the stored object and writes the whole string back. getAccountList and getAccountData walk
 * records and collect the distinct account strings per channel.
 */
package com.evvalio.bpms.commons.portal.notification.tools;

import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemNotificationTempleteTools {
    /**
     * Returns an empty array when the property is empty, is "{}" or lacks the
     * "systemNotifications" key, so callers can iterate without a null check.
     */
    public static JSONArray getAllSystemNotifications() {
        JSONArray array = new JSONArray();
        String systemNotificationsTpl = SDK.getAppAPI().getProperty("_bpm.platform", "systemNotifications");
        if (UtilString.isEmpty(systemNotificationsTpl) || systemNotificationsTpl.equals("{}")) {
            return array;
        } else {
            JSONObject jsonObject = JSONObject.parseObject(systemNotificationsTpl);
            array = jsonObject.getJSONArray("systemNotifications");
            if (array == null) {
                array = new JSONArray();
            }
        }
        return array;
    }

    /**
     * Returns "" when nothing is stored; otherwise it returns whatever licenseOverdueRemind holds,
     * which is null if that key is absent.
     */
    public static String getLicenseOverdue() {
        String systemNotificationsTpl = SDK.getAppAPI().getProperty("_bpm.platform", "systemNotifications");
        if (UtilString.isEmpty(systemNotificationsTpl) || systemNotificationsTpl.equals("{}")) {
            return "";
        } else {
            JSONObject jsonObject = JSONObject.parseObject(systemNotificationsTpl);
            return jsonObject.getString("licenseOverdueRemind");
        }
    }

    /**
     * If nothing is stored yet, both fields are written as given, null included. Otherwise the
     * stored object is updated. When both arguments are set, both fields are replaced. When data
     * is null, only licenseOverdueRemind is replaced, even with an empty value. When
     * licenseOverdue is empty and data is set, only the list is replaced. For example, saving ("",
     * list) keeps the stored remind value and swaps the list.
     */
    public static void saveSystemNotifications(String licenseOverdue, JSONArray data) {
        JSONObject jsonObject = new JSONObject();
        String systemNotificationsTpl = SDK.getAppAPI().getProperty("_bpm.platform", "systemNotifications");
        if (UtilString.isEmpty(systemNotificationsTpl) || systemNotificationsTpl.equals("{}")) {
            jsonObject.put("licenseOverdueRemind", licenseOverdue);
            jsonObject.put("systemNotifications", data);
        } else {
            jsonObject = JSONObject.parseObject(systemNotificationsTpl);
            if (!UtilString.isEmpty(licenseOverdue) && data != null) {
                jsonObject.put("licenseOverdueRemind", licenseOverdue);
                jsonObject.put("systemNotifications", data);
            }
            if (data == null) {
                jsonObject.put("licenseOverdueRemind", licenseOverdue);
            }
            if (UtilString.isEmpty(licenseOverdue) && data != null) {
                jsonObject.put("systemNotifications", data);
            }
        }
        // A failed write is only printed; the caller gets no signal and the old property value
        // stays.
        try {
            SDK.getAppAPI().setProperty("_bpm.platform", "systemNotifications", jsonObject.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each call reads and parses the whole property and scans it.
     */
    public static boolean isExist(String notificationId) {
        JSONObject json = getSystemNotificationById(notificationId);
        if (json != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The match is exact string equality on "id". Null entries and entries without an id are
     * skipped, and the first match wins when ids repeat. A null id never matches, so the method
     * returns null.
     */
    public static JSONObject getSystemNotificationById(String id) {
        JSONArray tplArr = getAllSystemNotifications();
        if (tplArr.size() > 0) {
            for (int i = 0; i < tplArr.size(); i++) {
                JSONObject j = tplArr.getJSONObject(i);
                if (j != null) {
                    String tid = j.getString("id");
                    if (!UtilString.isEmpty(tid)) {
                        boolean flag = tid.equals(id);
                        if (flag) {
                            return j;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each channel key maps to a HashSet, so an account listed in several records appears once and
     * the input order is not kept. A null or empty list yields five empty sets.
     */
    public static JSONObject getAccountList(JSONArray list) {
        JSONObject result = new JSONObject();
        Set<String> sms_account = new HashSet<>();
        Set<String> mail_account = new HashSet<>();
        Set<String> wechart_account = new HashSet<>();
        Set<String> ding_account = new HashSet<>();
        Set<String> feishu_account = new HashSet<>();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject json = list.getJSONObject(i);
                if (json != null) {
                    getAccountData(json, sms_account, mail_account, wechart_account, ding_account, feishu_account);
                }
            }
        }
        result.put("sms", sms_account);
        result.put("mail", mail_account);
        result.put("wechat", wechart_account);
        result.put("ding", ding_account);
        result.put("feishu", feishu_account);
        return result;
    }

    /**
     * Every id is checked before its lookup, so an empty or unknown id throws and no partial list
     * is returned. The output keeps the input order, and each id causes two full reads of the
     * property.
     */
    public static JSONArray getNotificationList(List<String> notificationIds) {
        JSONArray notificationList = new JSONArray();
        if (notificationIds != null && notificationIds.size() > 0) {
            for (int i = 0; i < notificationIds.size(); i++) {
                String id = notificationIds.get(i);
                if (UtilString.isEmpty(id) || !isExist(id)) {
                    throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", "该通知列表不存在") + "：Id：" + id);
                }
                JSONObject json = getSystemNotificationById(id);
                notificationList.add(json);
            }
        }
        return notificationList;
    }

    /**
     * Each record must carry all five channel objects, each with a "data" array, because they are
     * dereferenced without checks; the sets passed in are filled in place.
     */
    public static void getAccountData(JSONObject json, Set<String> sms_account, Set<String> mail_account, Set<String> wechart_account, Set<String> ding_account, Set<String> feishu_account) {
        JSONObject smsJson = json.getJSONObject("sms");
        JSONArray smsData = smsJson.getJSONArray("data");
        for (int j = 0; j < smsData.size(); j++) {
            JSONObject sms = smsData.getJSONObject(j);
            // A data row without "account" adds null to the set.
            String account = sms.getString("account");
            sms_account.add(account);
        }
        JSONObject mailJson = json.getJSONObject("mail");
        JSONArray mailData = mailJson.getJSONArray("data");
        for (int j = 0; j < mailData.size(); j++) {
            JSONObject mail = mailData.getJSONObject(j);
            String account = mail.getString("account");
            mail_account.add(account);
        }
        JSONObject wechartJson = json.getJSONObject("wechat");
        JSONArray wechartData = wechartJson.getJSONArray("data");
        for (int j = 0; j < wechartData.size(); j++) {
            JSONObject wechart = wechartData.getJSONObject(j);
            String account = wechart.getString("account");
            wechart_account.add(account);
        }
        JSONObject dingJson = json.getJSONObject("ding");
        JSONArray dingData = dingJson.getJSONArray("data");
        for (int j = 0; j < dingData.size(); j++) {
            JSONObject ding = dingData.getJSONObject(j);
            String account = ding.getString("account");
            ding_account.add(account);
        }
        JSONObject feishuJson = json.getJSONObject("feishu");
        JSONArray feishuData = feishuJson.getJSONArray("data");
        for (int j = 0; j < feishuData.size(); j++) {
            JSONObject feishu = feishuData.getJSONObject(j);
            String account = feishu.getString("account");
            feishu_account.add(account);
        }
    }

    /**
     * Appends every item followed by the separator, then removes exactly one trailing character.
     * For example, ["a","b"] with ";" gives "a;b". An empty array gives "".
     */
    public static String formatToUser(JSONArray array, String separator) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            String account = array.getString(i);
            result.append(account).append(separator);
        }
        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * Prints a trimmed sample string, builds five sample records with sms, mail and other channel
     * data, prints them and passes them to getAccountList, discarding the result.
     */
    public static void main(String[] args) {
        StringBuilder s = new StringBuilder();
        s.append("xxxx").append(";");

        if (s.length() > 0) {
            s.setLength(s.length() - 1);
        }

        System.out.println(s.toString());

        JSONArray notificationList = new JSONArray();
        for (int i = 0; i < 5; i++) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", "xxxx" + i);

            JSONArray array = new JSONArray();
            for (int j = 0; j < 3; j++) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("account", "sms_123" + j);
                jsonObject1.put("remark", "sms_mark_123" + j);
                array.add(jsonObject1);
            }
            JSONObject sms = new JSONObject();
            sms.put("isstart", true);
            sms.put("data", array);
            jsonObject.put("sms", sms);

            JSONArray array1 = new JSONArray();
            for (int j = 0; j < 3; j++) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("account", "mail_123" + j);
                jsonObject1.put("remark", "mail_mark_123" + j);
                array1.add(jsonObject1);
            }
            JSONObject mail = new JSONObject();
            mail.put("isstart", true);
            mail.put("data", array1);
            jsonObject.put("mail", mail);

            JSONArray array2 = new JSONArray();
            for (int j = 0; j < 2; j++) {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("account", "we_123" + j);
                jsonObject1.put("remark", "we_mark_123" + j);
                array2.add(jsonObject1);
            }
            JSONObject we = new JSONObject();
            we.put("isstart", true);
            we.put("data", array2);
            jsonObject.put("wechart", we);

            JSONArray array3 = new JSONArray();
            for (int j = 0; j < 4; j++) {
                JSONObject jsonObject1 = new JSONObject();
                array3.add(jsonObject1);
            }
            JSONObject ding = new JSONObject();
            ding.put("isstart", true);
            ding.put("data", array3);
            jsonObject.put("ding", ding);

            notificationList.add(jsonObject);

        }
        System.out.println(notificationList);

        getAccountList(notificationList);

    }
}
