/*
 * Builds the SAP connector form as HTML by filling a macro map and merging it into the same
 * console template for both create and edit. The create form gets blank identity fields and fixed
 * defaults. The edit form copies the saved values of the CCModel that CCCache holds under the
 * given id.
 */
package com.evvalio.bpms.cc.connector.sap;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.Map;

public class SAPProfile
        extends CCPropertiesWeb {
    /****
     * 配置项
     */
    public static final String PROFILE_CLIENT = "client";

    public static final String PROFILE_LANG = "lang";

    public static final String PROFILE_ASHOST = "ashost";

    public static final String PROFILE_SYSNR = "sysnr";

    public static final String PROFILE_POOLSIZE = "poolsize";

    @Override
    public String getCreateWeb(String appId) {
        Map<String, Object> macroLibraries = new HashMap();
        macroLibraries.put("name", "");
        macroLibraries.put("user", "");
        macroLibraries.put("password", "");
        macroLibraries.put("id", "");

        macroLibraries.put("appId", appId);

        // Starting values for a new connection; poolsize is the text "1", not a number.
        macroLibraries.put(PROFILE_CLIENT, "001");
        macroLibraries.put(PROFILE_LANG, "EN");
        macroLibraries.put(PROFILE_ASHOST, "appserver");
        macroLibraries.put(PROFILE_SYSNR, "00");
        macroLibraries.put(PROFILE_POOLSIZE, "1");

        macroLibraries.put("diyData", "[]");
        macroLibraries.put("type", "sap");
        macroLibraries.put("debug", getRadioGroup("debug", true));
        return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.sap.create.page.htm", macroLibraries);
    }

    @Override
    public String getEditWeb(String id, String appId) {
        Map<String, Object> macroLibraries = new HashMap();
        // Every field below is read from the model that CCCache holds under this id.
        CCModel model = CCCache.getInstance().getModel(id);
        macroLibraries.put("name", model.getName());
        macroLibraries.put("user", model.optString("user"));
        macroLibraries.put("password", model.optString("password"));

        String dd = model.optString("diyData");
        // A blank diyData is sent as "[]" so the template always receives an array literal, as it
        // does on the create form.
        if (UtilString.isEmpty(dd)) {
            dd = "[]";
        }
        macroLibraries.put("diyData", dd);
        macroLibraries.put(PROFILE_CLIENT, model.optString(PROFILE_CLIENT));
        macroLibraries.put(PROFILE_LANG, model.optString(PROFILE_LANG));
        macroLibraries.put(PROFILE_ASHOST, model.optString(PROFILE_ASHOST));
        macroLibraries.put(PROFILE_SYSNR, model.optString(PROFILE_SYSNR));
        macroLibraries.put(PROFILE_POOLSIZE, model.optString(PROFILE_POOLSIZE));

        macroLibraries.put("debug", getRadioGroup("debug", model.isLog()));
        macroLibraries.put("id", id);
        macroLibraries.put("type", "sap");
        macroLibraries.put("appId", appId);
        return HtmlPageTemplate.merge("_bpm.platform", "console.i.cc.sap.create.page.htm", macroLibraries);
    }
}
