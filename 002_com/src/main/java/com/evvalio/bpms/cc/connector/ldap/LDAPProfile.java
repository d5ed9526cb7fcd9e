/*
 * Renders the create and edit pages for an LDAP connector configuration by filling a macro map and
 * merging it into the console.i.cc.ldap.info.page.htm template. Both entry points share
 * getConfigForNew, which turns a CCModel's JNDI properties into HTML table rows, with escaped text
 * inputs and select boxes built from the static option maps. The create path passes it a temporary
 * model holding only the LDAP context factory default. The edit path passes it the cached model
 * for the given id, and also passes the stored select values back separately so the page can
 * preselect them.
 */
package com.evvalio.bpms.cc.connector.ldap;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.connector.Util;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LDAPProfile extends CCPropertiesWeb {

    public static final String PORT = "java.naming.factory.port";
    public static final String HOST = "java.naming.factory.host";

    /**
     * Property keys the page works with, sent to the template as a JSON array under propertieIds
     * on both pages; the static block fills it with 17 keys, including the PORT and HOST values
     * and a plain group key.
     */
    public static List<String> properties = new ArrayList<String>();
    /**
     * The option maps are LinkedHashMaps, so select options render in insertion order, and each
     * key equals its label, so the stored value is exactly the text the user picked.
     */
    private static Map authenticationMap = new LinkedHashMap();
    private static Map referralMap = new LinkedHashMap(); // follow,ignore,throw
    private static Map authoritativeMap = new LinkedHashMap();

    private static Map contextMap = new LinkedHashMap();

    private static Map protocolMap = new LinkedHashMap();

    private static String CONTEXT_DEF = "def";
    private static String CONTEXT_DIR = "dir";
    private static String CONTEXT_LDAP = "ldap";

    static {
        // Filled once at class load; a key added to properties here also appears in propertieIds
        // on both the create and the edit page.
        properties.add("java.naming.factory.initial");
        properties.add("java.naming.provider.url");
        properties.add("java.naming.referral");
        properties.add("java.naming.authoritative");
        properties.add("java.naming.batchsize");
        properties.add("java.naming.dns.url");
        properties.add("java.naming.language");
        properties.add("java.naming.factory.object");
        properties.add("java.naming.security.authentication");
        properties.add("java.naming.security.credentials");
        properties.add("java.naming.security.principal");
        properties.add("java.naming.security.protocol");
        properties.add("java.naming.factory.state");
        properties.add("java.naming.factory.url.pkgs");
        properties.add("java.naming.factory.port");
        properties.add("java.naming.factory.host");
        properties.add("group");

        authenticationMap.put("none", "none");
        authenticationMap.put("simple", "simple");
        authenticationMap.put("strong", "strong");

        referralMap.put("follow", "follow");
        referralMap.put("ignore", "ignore");
        referralMap.put("throw", "throw");

        authoritativeMap.put("false", "false");
        authoritativeMap.put("true", "true");

        protocolMap.put("LDAP", "LDAP");
        protocolMap.put("LDAPS", "LDAPS");
        protocolMap.put("TLS", "TLS");
    }

    /**
     * Builds the form rows in a fixed order: context factory, provider URL, protocol select,
     * principal and credentials side by side, then the referral and authoritative selects; every
     * value is read from the given model with optString.
     */
    private String getConfigForNew(CCModel model) {
        StringBuffer attr = new StringBuffer();

        attr.append("<tr style=''>");
        attr.append("<td  colspan='2' class=awsui-ux-title>上下文工厂</td>");
        attr.append("</tr>");

        attr.append("<tr style=''>");
        // Text values go through Html.escape before they are placed inside the double-quoted value
        // attribute, so a stored quote cannot end the attribute early.
        attr.append("<td colspan='2' ><" + "input type=\"text\" awsui-qtip = '设置java.naming.factory.initial属性' name=\"java.naming.factory.initial\" id=\"java.naming.factory.initial\" class=\"awsui-input\" value = \"" + Html.escape(model.optString("java.naming.factory.initial")) + "\"/></td>");
        attr.append("</tr>");

        attr.append("<tr >");
        attr.append("<td colspan = '2'  class=awsui-ux-title><span class='ccrequired'>服务提供者URL</span></td>");
        attr.append("</tr>");
        attr.append("<tr >");
        attr.append("<td colspan = '2'><input awsui-qtip = '设置java.naming.provider.url属性,指定服务提供者配置信息'  type=\"text\" name=\"java.naming.provider.url\" id=\"java.naming.provider.url\" class=\"awsui-input\" value = \"" + Html.escape(model.optString("java.naming.provider.url")) + "\"/></td>");
        attr.append("</tr>");
        attr.append("<tr>");
        attr.append("<td  colspan = '2'  class=awsui-ux-title>协议</td>");
        attr.append("</tr>");

        attr.append("<tr>");
        // The model's current protocol value is passed to Util.buildForSelect2 together with the
        // option map and the field name, so the same code serves both the blank and the filled
        // form.
        attr.append("<td colspan='2' class='protocoltdcls'>" + Util.buildForSelect2(protocolMap, "java.naming.security.protocol", model.optString("java.naming.security.protocol"), "") + "</td>");
        attr.append("</tr>");

        attr.append("<tr>");
        attr.append("<td   class=awsui-ux-title>身份</td>");
        attr.append("<td   class=awsui-ux-title>密码</div></td>");
        attr.append("</tr>");

        attr.append("<tr>");
        attr.append("<td><input awsui-qtip = '设置java.naming.security.principal属性,用于验证服务调用者主体身份' type=\"text\" name=\"java.naming.security.principal\" id=\"java.naming.security.principal\" class=\"awsui-input\" value = \"" + Html.escape(model.optString("java.naming.security.principal")) + "\"/></td>");
        // The password input is prefilled with the stored credential, escaped in the same way as
        // the other text fields.
        attr.append("<td><input awsui-qtip = '设置java.naming.security.credentials属性,用于验证服务调用者主体证书' type=\"password\" name=\"java.naming.security.credentials\" id=\"java.naming.security.credentials\" class=\"awsui-input\" value = \"" + Html.escape(model.optString("java.naming.security.credentials")) + "\"/></td>");
        attr.append("</tr>");

        attr.append("<tr>");
        attr.append("<td   class=awsui-ux-title>引用处理</td>");
        attr.append("<td   class=awsui-ux-title>有效性</td>");
        attr.append("</tr>");

        attr.append("<tr>");
        attr.append("<td awsui-qtip = '设置java.naming.referral属性,指定将如何处理服务提供者遇到的引用' class='select2tdcls'>" + Util.buildForSelect2(referralMap, "java.naming.referral", model.optString("java.naming.referral"), "") + "</td>");
        attr.append("<td awsui-qtip = '设置java.naming.authoritative属性,指定是否使用缓存或副本' width=\"30%\" class='select2tdcls'>" + Util.buildForSelect2(authoritativeMap, "java.naming.authoritative", model.optString("java.naming.authoritative"), "") + "</td>");
        attr.append("</tr>");

        return attr.toString();
    }

    @Override
    public String getCreateWeb(String appId) {

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("name", "");

        JSONObject jo = new JSONObject();
        // The temporary model's properties JSON holds only this factory class, so getConfigForNew
        // shows it as the default context factory while every other field reads from absent keys.
        jo.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        CCModel ccModel = new CCModel();
        ccModel.setProperties(jo.toString());
        macroLibraries.put("diyData", "[]");
        macroLibraries.put("group", "");
        macroLibraries.put("id", "");
        macroLibraries.put("appId", appId);
        macroLibraries.put("debug", true);
        macroLibraries.put("propertieIds", JSONArray.toJSONString(LDAPProfile.properties));
        macroLibraries.put("desc", "");
        macroLibraries.put("type", "ldap");

        // Nothing is stored yet, so setManagedInfo receives a null model.
        setManagedInfo(appId, null, macroLibraries);
        String ccPage = "console.i.cc.ldap.info.page.htm";

        macroLibraries.put("attrs", this.getConfigForNew(ccModel));
        // The three preselect values are empty on create; getEditWeb fills them from the stored
        // properties.
        macroLibraries.put("protocalVal", "");
        macroLibraries.put("referralVal", "");
        macroLibraries.put("authoritativeVal", "");

        return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
    }

    @Override
    public String getEditWeb(String id, String appId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        CCModel model = CCCache.getInstance().getModel(id);
        macroLibraries.put("name", Html.escape(CCUtil.getName(model)));

        macroLibraries.put("group", model.getGroup());
        String dd = model.optString("diyData");
        // An empty diyData falls back to "[]", so the template always receives a JSON array
        // literal.
        if (UtilString.isEmpty(dd)) {
            dd = "[]";
        }
        macroLibraries.put("diyData", dd);
        macroLibraries.put("debug", model.isLog());

        macroLibraries.put("propertieIds", JSONArray.toJSONString(LDAPProfile.properties));
        macroLibraries.put("id", id);
        macroLibraries.put("appId", appId);
        macroLibraries.put("desc", model.getDesc());
        macroLibraries.put("type", "ldap");

        setManagedInfo(appId, model, macroLibraries);
        String ccPage = "console.i.cc.ldap.info.page.htm";

        macroLibraries.put("attrs", this.getConfigForNew(model));
        // The stored select values are also passed on their own, beside the rendered rows, so the
        // template can preselect the protocol, referral and authoritative choices.
        macroLibraries.put("protocalVal", model.optString("java.naming.security.protocol"));
        macroLibraries.put("referralVal", model.optString("java.naming.referral"));
        macroLibraries.put("authoritativeVal", model.optString("java.naming.authoritative"));

        return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
    }

}
