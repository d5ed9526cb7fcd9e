/*
 * Serves the expression editor's main page and the JSON it loads. getWeb fills a textarea with the
 * HTML-escaped current value and passes the escaped target name; getUI passes only the session id
 * to another template. getBOJson lists the BO models the current user may access, and
 * getBOFieldsByBoName lists one model's fields, both as value/text pairs. getExpJson flattens the
 * expression groups and their entries into a list of nodes linked to their parents.
 */
package com.evvalio.bpms.commons.at.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.at.ConfigExpressionModel;
import com.evvalio.bpms.commons.at.ExpressionManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionEditorWeb {

    private UserContext _me;

    public ExpressionEditorWeb(UserContext me) {
        this._me = me;
    }

    /**
     * Both values are escaped so that quotes or angle brackets in them cannot end the textarea or
     * an attribute early; a null targetValue shows as the text null.
     */
    public String getWeb(String targetName, String targetValue) {
        String expressionEditorText = new StringBuilder("<textarea name='expressionEditor' class ='evvalioInput' cols='76' rows='8' WRAP='soft' ONSELECT=\"storeCaret(this);\" ONCLICK=\"storeCaret(this);\" ONKEYUP=\"storeCaret(this);\">").append(escapeHtml(targetValue)).append("</textarea>").toString();
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("expressionEditor", expressionEditorText);
        macroLibraries.put("target", escapeHtml(targetName));
        macroLibraries.put("sid", new StringBuilder("<input type=hidden name=sid value=").append(this._me.getSessionId()).append(">\n").toString());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.at.editor.page.htm", macroLibraries);
    }

    /**
     * Replaces each character on its own, so existing entities are escaped again; for example,
     * "&lt;" becomes "&amp;lt;" and shows as "&lt;". Null input returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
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
     * Unlike the other pages, this template receives the bare session id under sessionId rather
     * than a hidden input.
     */
    public String getUI() {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sessionId", this._me.getSessionId());

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.at.editor.UI.htm", macroLibraries);
    }

    /**
     * Walks every model of every map in BOCache and lists only those for which
     * AMCAPIManager.isXModelAccess passes for this user's UID, each with its name as both value
     * and text.
     */
    public String getBOJson(String appId) {
        JSONArray boJson = new JSONArray();
        Map<String, Map<String, BOModel>> boModels = BOCache.getInstance().getList();

        for (Map<String, BOModel> map : boModels.values()) {
            for (BOModel model : map.values()) {
                if (AMCAPIManager.isXModelAccess(model, this._me.getUID())) {
                    boJson.add(toCBBItem(model.getName(), model.getName()));
                }
            }
        }
        return boJson.toString();
    }

    /**
     * Builds one {value, text} entry; every caller here passes the BO or field name for both.
     */
    private static JSONObject toCBBItem(String title, String v) {
        JSONObject jo = new JSONObject();
        jo.put("value", v);
        jo.put("text", title);
        return jo;
    }

    /**
     * An unknown entity name gives an empty array rather than an error; otherwise there is one
     * entry per item of the model, in getBoItems order.
     */
    public String getBOFieldsByBoName(String boName) {
        JSONArray boJson = new JSONArray();
        BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);
        if (boModel != null) {
            for (BOItemModel model : boModel.getBoItems()) {
                boJson.add(toCBBItem(model.getName(), model.getName()));
            }
        }
        return boJson.toString();
    }

    /**
     * Each call generates fresh UUIDs, so node ids differ between calls. A group node takes its
     * UUID as id, and each expression under it points back through pid, with key holding the
     * expression id and name holding its syntax.
     */
    public String getExpJson() {
        java.util.List<String> atGroupList = ExpressionManager.getGroupList();
        java.util.List<Map> expList = new ArrayList();
        int leng = atGroupList.size();
        for (int i = 0; i < leng; i++) {
            Map groupMap = new HashMap();

            String id = UUIDGener.getUUID();

            groupMap.put("id", id);
            groupMap.put("name", atGroupList.get(i).toString());
            groupMap.put("open", Boolean.valueOf(true));
            groupMap.put("iconOpen", "../commons/js/jquery/scripts/ui/at/img/green_yes.gif");

            // The group is added before its expressions, so the flat list reads group, its
            // entries, then the next group.
            expList.add(groupMap);
            java.util.List<ConfigExpressionModel> atList = ExpressionManager.getListByGroup(atGroupList.get(i));
            int jleng = atList.size();
            for (int j = 0; j < jleng; j++) {
                ConfigExpressionModel atmodel = atList.get(j);
                Map AtMap = new HashMap();

                AtMap.put("id", UUIDGener.getUUID());
                AtMap.put("pid", id);
                AtMap.put("key", atmodel.getId());
                AtMap.put("name", atmodel.getSyntax());
                AtMap.put("desc", atmodel.getDesc());
                AtMap.put("icon", "../commons/js/jquery/scripts/ui/at/img/function.gif");

                expList.add(AtMap);
            }

        }

        // The list of raw maps is written to JSON text with fastjson, read back into a JSONArray
        // and printed as the response.
        return JSONArray.parseArray(JSON.toJSONString(expList)).toString();
    }
}
