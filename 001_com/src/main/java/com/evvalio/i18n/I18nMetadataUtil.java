/*
 * Maps metadata entities to translated names. It builds a key from a type prefix and the entity
 * id, so ROLE_NAME_ plus r1 gives ROLE_NAME_r1, and stores or reads a language-to-text map under
 * that key through the SDK I18N API. Overloads without an app id use _bpm.platform. findValue
 * layers fallbacks on top of this: the stored text first, then the navigation helper for nav
 * names, then the file-based I18nRes lookup.
 */
package com.evvalio.i18n;

import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 国际化元数据接口
 *
 */
public class I18nMetadataUtil {

    public final static String META_FILE = "metadata.xml";

    // 公司
    public final static String META_TYPE_COMPANY_NAME = "COMPANY_NAME_";

    // 部门
    public final static String META_TYPE_DEPARTMENT_NAME = "DEPARTMENT_NAME_";

    // 用户
    public final static String META_TYPE_USER_NAME = "USER_NAME_";

    // 角色
    public final static String META_TYPE_ROLE_NAME = "ROLE_NAME_";

    // 角色分组
    public final static String META_TYPE_ROLE_GROUP_NAME = "ROLE_GROUPNAME_";

    // 角色团队
    public final static String META_TYPE_TEAM_NAME = "TEAM_NAME_";

    // 业务对象
    public final static String META_TYPE_BO_NAME = "BO_NAME_";

    // 业务对象字段
    public final static String META_TYPE_BO_ITEM_NAME = "BO_ITEM_NAME_";

    // 业务对象值
    public final static String META_TYPE_BO_ITEMVALUE = "BO_ITEMVALUE_";

    // 数据字典
    public final static String META_TYPE_DD_NAME = "DD_NAME_";

    // 表单
    public final static String META_TYPE_FORM_NAME = "FORM_NAME_";

    // 流程分类
    public final static String META_TYPE_PROCESS_GROUP_NAME = "PROCESS_GROUPNAME_";

    // 流程
    public final static String META_TYPE_PROCESS_NAME = "PROCESS_NAME_";

    // 流程环节
    public final static String META_TYPE_PROCESSNODE_NAME = "PROCESSNODE_NAME_";

    public final static String META_KEY_PROCESSNODE_COMMENT_NAME = "PROCESSNODE_COMMENTNAME_";

    // 报表
    public final static String META_KEY_DW_NAME = "DW_NAME_";

    // 报表数据视图
    public final static String META_KEY_DW_VIEW_NAME = "DW_VIEW_NAME_";

    // 导航条
    public final static String META_KEY_NAV_NAME = "NAV_NAME_";

    // 应用快捷方式
    public final static String META_KEY_APP_NAME = "APP_NAME_";


    // ///////////////////// 元数据国际化设置接口 /////////////////////////

    public static void setRes(String id, Map<String, String> res) {
        // Unlike the other short overloads, this one adds no type prefix, so id must already be
        // the full key; the call resolves to the (appId, id, res) overload.
        setRes("_bpm.platform", id, res);
    }

    /**
     * 设置元数据国际化映射
     *
     * @param metaType 元数据类型
     * @param id       元数据主键
     * @param res      元数据多语言值
     */
    public static void setRes(String appId, String metaType, String id, Map<String, String> res) {
        id = metaType + id;

        setRes(appId, id, res);
    }

    public static void setRes(String appId, String id, Map<String, String> res) {
        // Writes to metadata.xml, and removeRes below targets the same file, while findValues
        // reads by app and key without naming a file.
        SDK.getI18NAPI().setRes(appId, META_FILE, id, res);
    }

    public static void removeRes(String type, String id) {
        removeRes("_bpm.platform", type, id);
    }

    /**
     * 移除元数据国际化映射
     *
     * @param metaType 元数据类型
     * @param id       元数据主键
     */
    public static void removeRes(String appId, String metaType, String id) {
        id = metaType + id;

        SDK.getI18NAPI().removeRes(appId, META_FILE, id);
    }

    public static Map<String, String> findValues(String type, String id) {
        return findValues("_bpm.platform", type, id);
    }

    /**
     * 根据元数据类型和ID获取所有元数据多语言值
     *
     * @param metaType 元数据类型
     * @param id       元数据主键
     */
    public static Map<String, String> findValues(String appId, String metaType, String id) {

        id = metaType + id;

        // A null answer is passed on as null, not as an empty map.
        JSONObject values = SDK.getI18NAPI().findValues(appId, id);
        if (values == null) {
            return null;
        } else {
            Map<String, String> map = new HashMap<String, String>();
            Set<String> keySet = values.keySet();

            // Each entry is copied with getString into a new HashMap, so callers get a plain map
            // separate from the JSON object.
            for (String s : keySet) {
                map.put(s, values.getString(s));
            }
            return map;

        }
    }

    public static String findValue(String metaType, String id, String lang, String originalVal) {
        // For the platform default language the stored metadata is never read and the caller's own
        // value comes back; the five-argument overload has no such shortcut.
        if (SDK.getPlatformAPI().getDefaultLanguage().equals(lang)) {
            return originalVal;
        }
        return findValue("_bpm.platform", metaType, id, lang, originalVal);
    }

    /**
     * 根据元数据类型、ID和语言获取单个指定语言的语言项值 <br>
     * 存在匹配的语言值则返回该值，否则按原始值查找i18n资源
     *
     * @param metaType    元数据类型
     * @param id          元数据主键
     * @param lang        元数据语言（国际化键）
     * @param originalVal 元数据默认值
     */
    public static String findValue(String appId, String metaType, String id, String lang, String originalVal) {
        // Example: with metaType ROLE_NAME_, id r1 and lang en, a stored map of en to Admin EN
        // returns Admin EN, while a stored empty en text falls back to I18nRes with originalVal
        // used as the key.
        Map<String, String> res = findValues(appId, metaType, id);
        if (res != null && res.containsKey(lang)) {

            String s = res.get(lang);
            if (UtilString.isEmpty(s)) {
                // I18nRes.findValue(appId, key) resolves in the current user's language rather
                // than in lang, and returns originalVal itself when no resource has that key.
                return I18nRes.findValue(appId, originalVal);
            } else {
                return s;
            }
        } else {
            // 导航条做特殊处理
            if (metaType.equals(I18nMetadataUtil.META_KEY_NAV_NAME)) {
                // Navigation names with no stored entry are resolved by NavigationUtil from lang
                // and the original value, bypassing I18nRes.
                return NavigationUtil.getLangName(lang, originalVal);
            }

            return I18nRes.findValue(appId, originalVal);
        }
    }

}
