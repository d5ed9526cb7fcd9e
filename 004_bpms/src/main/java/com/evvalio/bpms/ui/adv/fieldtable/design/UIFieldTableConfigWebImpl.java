/*
 * Builds the designer config page for the field table by merging a template of the _bpm.platform
 * app with the session id and the BO item's component setting.
 */
package com.evvalio.bpms.ui.adv.fieldtable.design;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.BaseUIConfigWeb;

import java.util.HashMap;
import java.util.Map;

public class UIFieldTableConfigWebImpl extends BaseUIConfigWeb {

    public UIFieldTableConfigWebImpl(String uiId, String uiGroup, UserContext me) {
        super(uiId, uiGroup, me);
    }

    @Override
    public String getConfigWebPage(String boItemId) {
        BOItemModel boItemModel = BOCache.getInstance().getBOItemModel(boItemId);
        // If the BO item id is not in BOCache, the template receives "0" as its setting.
        String componentSetting = "0";
        if (boItemModel != null) {
            componentSetting = boItemModel.getComponentSetting();
        }
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", getContext().getSessionId());
        macroLibraries.put("componentSetting", componentSetting);
        return HtmlPageTemplate.merge("_bpm.platform", getTemplateName(), macroLibraries);
    }

}
