/*
 * Builds the settings page for a connector of type jde: a blank page for a new connector, or a
 * filled one for an existing connector loaded from CCCache. Both methods fill a single map of
 * template variables. They pass that map to setManagedInfo and then merge it into the same info
 * page template. The PROFILE_ constants are the property keys that JdeHandler also uses when
 * reading the model.
 */
package com.evvalio.bpms.cc.app.jde;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.connector.Util;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.util.UtilString;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JdeProfile extends CCPropertiesWeb
{
    public static final String	PROFILE_HTTPURL		= "httpUrl";
    public static final String	PROFILE_BSFNAME		= "bsfName";
    public static final String	PROFILE_PARAMS		= "params";
    public static final String	PROFILE_ENCODING	= "encoding";

    /**
     * A LinkedHashMap, so the encoding select shows its options in insertion order: UTF-8, GBK,
     * ISO-8859-1, UTF-16. Each key equals its value.
     */
    private static Map<String, String> encoding = new LinkedHashMap<String,String>();
    
    static
    {
        encoding.put("UTF-8","UTF-8");
        encoding.put("GBK","GBK");
        encoding.put("ISO-8859-1","ISO-8859-1");
        encoding.put("UTF-16","UTF-16");
    }

    @Override
    public String getCreateWeb(final String appId)
    {
        // Defaults for a new connector: empty text fields, params and diyData as the empty list
        // text [], debug on, idcheck off, and encoding preset to UTF-8.
        final Map<String, Object> macroLibraries = new HashMap();
        macroLibraries.put("name", "");
        macroLibraries.put("user", "");
        macroLibraries.put("password", "");
        macroLibraries.put(PROFILE_HTTPURL, "");
        macroLibraries.put(PROFILE_BSFNAME, "");
        macroLibraries.put(PROFILE_PARAMS, "[]");

        macroLibraries.put("group", "");
        macroLibraries.put("appId", appId);
        macroLibraries.put("id", "");
        macroLibraries.put("diyData", "[]");
        macroLibraries.put("type", "jde");
        macroLibraries.put("debug", true);
        macroLibraries.put("desc", "");
        
        macroLibraries.put("idcheck", getRadioGroup("idcheck", false));
        
        macroLibraries.put(PROFILE_ENCODING, Util.buildSelect(encoding, PROFILE_ENCODING, "UTF-8" , "style='width:120px'"));
        // No connector exists yet, so null is passed as the model. This call comes after the map
        // is filled and before the merge, so anything it adds reaches the template.
        this.setManagedInfo(appId, null, macroLibraries);
        String ccPage;
        ccPage = "console.i.cc.app.jde.info.page.htm";

        return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
    }

    @Override
    public String getEditWeb(final String id, final String appId)
    {
        Map<String, Object> macroLibraries = new HashMap();
        CCModel model = CCCache.getInstance().getModel(id);

        // Stored as text. Boolean.parseBoolean below yields true only for "true" in any letter
        // case, so an empty or missing value leaves the radio group off.
        String s = model.optString("idcheck");//getRadioGroup
        
        String params = model.optString(PROFILE_PARAMS);
        // An empty or missing params value falls back to [], so the page always receives list
        // text; diyData is handled the same way below.
        if (UtilString.isEmpty(params))
        {
            params = "[]";
        }
        String dd = model.optString("diyData");
        if (UtilString.isEmpty(dd))
        {
            dd = "[]";
        }

        macroLibraries.put("id", id);
        macroLibraries.put("appId", appId);
        macroLibraries.put(PROFILE_PARAMS, params);
        macroLibraries.put("name", model.getName());
        macroLibraries.put("diyData", dd);

        macroLibraries.put("type", "jde");

        macroLibraries.put("user", model.optString("user"));
        macroLibraries.put("group", model.getGroup());
        macroLibraries.put(PROFILE_HTTPURL, model.optString(PROFILE_HTTPURL));
        macroLibraries.put(PROFILE_BSFNAME, model.optString(PROFILE_BSFNAME));
        // The debug flag comes from model.isLog(), not from a stored debug property.
        macroLibraries.put("debug", model.isLog());
        macroLibraries.put("password", model.optString("password"));
        macroLibraries.put("desc", model.getDesc());
        macroLibraries.put("idcheck", getRadioGroup("idcheck", Boolean.parseBoolean(s)));
        
        // The saved encoding is passed as the preselected option of the select.
        macroLibraries.put(PROFILE_ENCODING, Util.buildSelect(encoding, PROFILE_ENCODING, model.optString(PROFILE_ENCODING), "style='width:120px'"));

        this.setManagedInfo(appId, model, macroLibraries);

        String ccPage;
        ccPage = "console.i.cc.app.jde.info.page.htm";

        return HtmlPageTemplate.merge("_bpm.platform", ccPage, macroLibraries);
    }

}
