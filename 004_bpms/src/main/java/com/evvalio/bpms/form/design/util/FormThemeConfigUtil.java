/*
 * Lists the form themes known to FormThemeManager, stamping each with its theme template file
 * name, and looks a theme up by that name. A theme whose app property "isDefault" equals "true",
 * in any case, is inserted at the front, so the last such theme seen ends up first.
 * getFormThemeModel rebuilds the full list on every call and returns the first theme whose
 * template name matches, or null.
 */
package com.evvalio.bpms.form.design.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.form.design.theme.FormThemeManager;
import com.evvalio.bpms.form.design.theme.FormThemeModel;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

public class FormThemeConfigUtil {

    private FormThemeConfigUtil() {
    }

    public static List<FormThemeModel> getAllList() {
        List<FormThemeModel> formThemeModels = FormThemeManager.getList();
        List<FormThemeModel> list = new ArrayList<FormThemeModel>();
        // A null list from the manager yields an empty result instead of an exception.
        for (int i = 0; formThemeModels != null && i < formThemeModels.size(); i++) {
            FormThemeModel formThemeModel = formThemeModels.get(i);
            AppContext appContext = formThemeModel.getAppContext();
            boolean isDefault = "true".equalsIgnoreCase(SDK.getAppAPI().getProperty(appContext.getId(), "isDefault"));
            String templateFileName = "";
            // The platform theme uses the base template name; any other theme prefixes its id and
            // a dot, so "my.theme" gives "my.theme.console.m.form.theme.htm".
            if (formThemeModel.getId().equals("_bpm.platform")) {
                templateFileName = "console.m.form.theme.htm";
            } else {
                templateFileName = formThemeModel.getId() + "." + "console.m.form.theme.htm";
            }

            formThemeModel.setEform(templateFileName);
            if (isDefault) {
                list.add(0, formThemeModel);
            } else {
                list.add(formThemeModel);
            }
        }

        return list;
    }

    /**
     * @param templateFileName 主题模板
     * @return
     */
    public static FormThemeModel getFormThemeModel(String templateFileName) {
        FormThemeModel model = null;
        for (FormThemeModel formStyleConfigModel : getAllList()) {
            if (formStyleConfigModel != null && formStyleConfigModel.getEform().equals(templateFileName)) {
                model = formStyleConfigModel;
                break;
            }
        }
        return model;
    }

}
