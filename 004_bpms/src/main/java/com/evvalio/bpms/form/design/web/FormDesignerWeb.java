/*
 * Renders and services the console form designer: HTML pages for the designer shell, the base data
 * tab, the template editor and the previews, plus JSON responses for saving templates, validating
 * tags, checkout state, logos and a mobile QR code. Most page methods collect values into a macro
 * map and merge it into a platform HTML template. They read form, form item and BO definitions
 * from FormCache and BOCache. Save paths change a FormItemModel's per-client JSON fields (template
 * file name, scheme, theme), store the item through FormDaoFactory and write the HTML through
 * FormTemplateUtil. getDisplayPage is the main editor entry: it calls getHtmlEditWeb, the UI JSON
 * helpers and setCheckoutHashMap, so their macro keys must match the editor template.
 */
package com.evvalio.bpms.form.design.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.web.BOBaseDataTabWeb;
import com.evvalio.bpms.bo.design.web.BOWeb;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.managed.ManagedWeb;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.dao.FormDaoFactory;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.theme.FormTheme;
import com.evvalio.bpms.form.design.theme.FormThemeManager;
import com.evvalio.bpms.form.design.theme.FormThemeModel;
import com.evvalio.bpms.form.design.util.FormCheckoutUtil;
import com.evvalio.bpms.form.design.util.FormCreateUtil;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.design.util.FormTemplateUtil;
import com.evvalio.bpms.form.design.util.FormThemeConfigUtil;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.portal.LanguageModel;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Action class bound to one user session. Every method reads the session id, uid, language, device
 * type or client IP from the UserContext held by ActionWeb, so an instance must not be shared
 * across users.
 */
public class FormDesignerWeb extends ActionWeb {

    public FormDesignerWeb(UserContext me) {

        super(me);
    }

    /**
     * Builds the designer shell page for a form definition. If the form has no master item, it
     * returns the create-form wizard with empty BO and sub-form values. Otherwise it checks the
     * user's rights, builds one designer tab per client found in the item's theme JSON, and fills
     * in BO names, sub item ids and the wizard before merging console.m.form.page.htm. selectIndex
     * and pageType are passed to the template unchanged.
     */
    public String getFormPage(String formDefId, int pageType, int selectIndex, String appId) {

        FormModel model = FormCache.getInstance().getModel(formDefId);
        FormItemModel item = FormCache.getInstance().getMastFormItemModel(formDefId);
        JSONObject boJson = new JSONObject();
        JSONArray subBos = new JSONArray();
        Map<String, Object> macroLibraries = new HashMap<String, Object>();

        StringBuilder tabArray = new StringBuilder();
        // With no master item the form has no storage BO yet. The page shows the wizard on its own
        // (class attribute set, options mode ""), with formCount and mastFormItemId set to zero
        // and subJson set to an empty array.
        if (item == null) {
            macroLibraries.put("tabArray", tabArray.toString());
            macroLibraries.put("sid", getContext().getSessionId());
            macroLibraries.put("formDefId", formDefId);
            macroLibraries.put("pageType", Integer.toString(pageType));
            macroLibraries.put("categoryName", model.getCategoryName());
            macroLibraries.put("appId", model.getAppId());
            // The breadcrumb places the app name, category and title into spans layer0 to layer2.
            // Angle brackets in the title become entities so the title renders as text.
            macroLibraries.put("groupName", "<span id='layer0'>" + SDK.getAppAPI().getAppContext(model.getAppId()).getName()
                    + "</span>&nbsp;&raquo;&nbsp;<span id='layer1'>" + model.getCategoryName()
                    + "</span>&nbsp;&raquo;&nbsp;<span id='layer2'>"
                    + model.getTitle().replace("<", "&lt;").replace(">", "&gt;") + "</span>");
            macroLibraries.put("categoryName", model.getCategoryName());
            macroLibraries.put("sessionId", getContext().getSessionId());
            macroLibraries.put("clientType", "pc");
            macroLibraries.put("formName", model == null ? "" : model.getTitle());
            macroLibraries.put("boJson", boJson.toString());
            macroLibraries.put("themeAppId", "_bpm.platform");
            macroLibraries.put("selectIndex", selectIndex);
            macroLibraries.put("class", "class=\"awsui-wizard-content-item\"");
            macroLibraries.put("wizardOptionJs", FormDesignUtil.getWizardOptionsString(""));
            macroLibraries.put("formCount", 0);
            macroLibraries.put("mastFormItemId", 0);
            macroLibraries.put("subJson", "[]");
            // getBoDataSource adds hashStepName, BoTypeGroupSelect and formDefId, which the wizard
            // template merged next reads, so this call must come before that merge.
            this.getBoDataSource(formDefId, appId, macroLibraries);
            // The wizard HTML is merged first and stored under formWizard, so the outer page
            // template can embed it as a single value.
            macroLibraries.put("formWizard",
                    HtmlPageTemplate.merge("_bpm.platform", "console.m.form.createform.wizard.htm", macroLibraries));
            return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.page.htm", macroLibraries);
        } else {
            // Super masters and system masters skip the per-model check. Any other user must be an
            // administrator of the form model, or gets a short refusal message instead of the
            // page.
            boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID())
                    || GradeSecurityUtil.isSystemMaster(getContext().getUID());
            if (!isSuperMaster) {
                if (model != null)
                    if (!model.isAdministrator(getContext().getUID())) {
                        return "<br><br><br><div align=center>" + I18nRes.findValue("_bpm.platform", " 对不起您无权修改此模型")
                                + "!</div>";
                    }
            }
        }

        String cgi = "./w";
        String sid = getContext().getSessionId();
        String themes = item.getTheme();
        // FormDesignUtil.getNewThemesJson turns the item's theme string into a JSON object that
        // maps a client name (pc, mobile, tablet) to a theme app id.
        JSONObject themesJson = JSONObject.parseObject(FormDesignUtil.getNewThemesJson(themes));
        String client = "";
        String pcThemeAppId = "";
        int count = 0;
        // Each client becomes one tab descriptor of the form
        // 'label|tabId|command|client|themeAppId'. pc uses tab id 9, mobile uses 10 and tablet
        // adds no tab. The first entry the object yields sets the default client and the page
        // theme. Example: {"pc":"a.x","mobile":"a.y"} gives
        // 'PC…|9|CONSOLE_M_FORM_DESIGN_DISPLAY_OPEN|pc|a.x','…|10|CONSOLE_M_FORM_DESIGN_DISPLAY_OPEN|mobile|a.y'.
        for (Map.Entry<String, Object> ss : themesJson.entrySet()) {
            String equipment = ss.getKey();
            String themeAppId = (String) ss.getValue();
            if (count == 0) {
                client = equipment;
                pcThemeAppId = themeAppId;
            }

            if (equipment.equals("pc")) {
                tabArray.append(
                        "'PC" + I18nRes.findValue("_bpm.platform", "表单") + "|").append(9)
                        .append("|CONSOLE_M_FORM_DESIGN_DISPLAY_OPEN|").append("pc").append("|")
                        .append(themeAppId).append("'").append(",");
            } else if (equipment.equals("mobile")) {
                // Mobile adds a separator only when more entries follow. pc always adds one, which
                // the trim below removes when pc comes last.
                tabArray.append("'" + I18nRes.findValue("_bpm.platform", "移动表单") + "|").append(10)
                        .append("|CONSOLE_M_FORM_DESIGN_DISPLAY_OPEN|").append("mobile").append("|")
                        .append(themeAppId).append("'")
                        .append(themesJson.keySet().size() > (count + 1) ? ",": "");
            } else if (equipment.equals("tablet")) {
            }
            count++;

        }
        // Removes a trailing comma so tabArray is a clean comma-separated list of quoted strings
        // for the page script. An empty theme object leaves it empty.
        if (tabArray.length() > 0) {
            if (tabArray.charAt(tabArray.length() - 1) == ',') {
                tabArray.deleteCharAt(tabArray.length() - 1);
            }
        }
        String masteFormBoName = "";
        String masteBoName = "";
        FormItemModel mastFormModel = FormCache.getInstance().getMastFormItemModel(formDefId);
        if (mastFormModel != null) {
            BOModel boModel = BOCache.getInstance().getModel(mastFormModel.getBoModelId());
            // Each sub item whose BO is still cached becomes {"subBoName_i": "NAME【Title】"}. i
            // counts only the BOs found, so a missing BO leaves no gap in the numbering.
            List<FormItemModel> subFormItems = FormCache.getInstance().getSubFormItemList(formDefId);
            int i = 0;
            for (FormItemModel subFormItem : subFormItems) {
                JSONObject subJson = new JSONObject();
                BOModel bo = BOCache.getInstance().getModel(subFormItem.getBoModelId());
                if (bo != null) {
                    String subBoName = bo.getName();
                    subJson.put("subBoName_" + i, subBoName + "【" + bo.getTitle() + "】");
                    subBos.add(subJson);
                    i++;
                }
            }
            // masteBoName stays empty when the master item points to a BO that is no longer in
            // BOCache.
            if (boModel != null) {
                masteFormBoName = boModel.getName();
                masteBoName = masteFormBoName + "【" + boModel.getTitle() + "】";
            }

        }

        boJson.put("masteBoName", masteBoName);
        boJson.put("subBos", subBos);

        macroLibraries.put("tabArray", tabArray.toString());
        macroLibraries.put("selectIndex", selectIndex);
        macroLibraries.put("sid", sid);
        macroLibraries.put("formDefId", formDefId);
        macroLibraries.put("pageType", Integer.toString(pageType));
        macroLibraries.put("categoryName", model.getCategoryName());
        macroLibraries.put("appId", model.getAppId());
        macroLibraries.put("groupName", "<span id='layer0'>" + SDK.getAppAPI().getAppContext(model.getAppId()).getName()
                + "</span>&nbsp;&raquo;&nbsp;<span id='layer1'>" + model.getCategoryName()
                + "</span>&nbsp;&raquo;&nbsp;<span id='layer2'>"
                + model.getTitle().replace("<", "&lt;").replace(">", "&gt;") + "</span>");
        macroLibraries.put("sessionId", getContext().getSessionId());
        macroLibraries.put("clientType", client);
        macroLibraries.put("formName", model == null ? "" : model.getTitle());
        macroLibraries.put("boJson", boJson.toString());
        // Falls back to the platform theme app id when the theme JSON produced no entries.
        macroLibraries.put("themeAppId", pcThemeAppId.equals("") ? "_bpm.platform" : pcThemeAppId);
        macroLibraries.put("wizardOptionJs", FormDesignUtil.getWizardOptionsString("inner"));
        macroLibraries.put("class", "");
        // formCount counts every item, master and subs together. subJson lists the sub item ids in
        // cache order for the page script.
        int formCount = FormCache.getInstance().getFormItemList(formDefId).size();
        FormItemModel mastFormItem = FormCache.getInstance().getMastFormItemModel(formDefId);
        List<FormItemModel> subList = FormCache.getInstance().getSubFormItemList(formDefId);
        JSONArray subJsonArray = new JSONArray();
        for (FormItemModel subItem : subList) {
            subJsonArray.add(subItem.getId());
        }
        macroLibraries.put("formCount", formCount);
        macroLibraries.put("mastFormItemId", mastFormItem.getId());
        macroLibraries.put("subJson", subJsonArray);
        this.getBoDataSource(formDefId, appId, macroLibraries);
        macroLibraries.put("formWizard",
                HtmlPageTemplate.merge("_bpm.platform", "console.m.form.createform.wizard.htm", macroLibraries));
        macroLibraries.put("categoryName", model.getCategoryName());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.page.htm", macroLibraries);
    }

    /**
     * Fills three macro values for the create-form wizard. BoTypeGroupSelect is a JavaScript array
     * literal of [id,'NAME【Title】'] pairs for the app's BOs, grouped by category. hashStepName
     * holds hashStepName.add(...) statements for the same BOs, followed by a formstyledatas array
     * of form style value/label pairs. The third value is formDefId.
     */
    public void getBoDataSource(String formDefId, String appId, Map<String, Object> macroLibraries) {
        StringBuilder sb = new StringBuilder();
        StringBuilder hashStepName = new StringBuilder();
        String[] groups = BOCache.getInstance().getCategoryNameList(appId);
        sb.append('[');
        for (int m = 0; m < groups.length; m++) {
            List<BOModel> boModels = BOCache.getInstance().getListByCategoryName(appId, groups[m]);
            if (boModels == null)
                continue;
            for (BOModel bo : boModels) {
                // The rights check repeats for every BO. Users who are not masters see only the
                // BOs they administer.
                boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID())
                        || GradeSecurityUtil.isSystemMaster(getContext().getUID());
                if (!isSuperMaster) {
                    if (bo != null)
                        if (!bo.isAdministrator(getContext().getUID())) {
                            continue;
                        }
                }

                // Views without SQL and views of type COMMON are left out. Only tables and usable
                // non-common views are offered as form storage.
                if (bo.getEntityType().equals("VIEW") && bo.getViewSql().equals("")) {
                    continue;
                }

                if (bo.getEntityType().equals("VIEW") && bo.getViewType().equals("COMMON")) {
                    continue;
                }

                // Names and titles have angle brackets turned into entities before they go inside
                // single-quoted script strings.
                hashStepName.append("hashStepName.add('").append(bo.getId()).append("','")
                .append(bo.getName().replace("<", "&lt;").replace(">", "&gt;")).append("【")
                .append(bo.getTitle().replace("<", "&lt;").replace(">", "&gt;")).append("】")
                .append("');\n");

                sb.append("['").append(bo.getId()).append("','")
                .append(bo.getName().replace("<", "&lt;").replace(">", "&gt;")).append("【")
                .append(bo.getTitle().replace("<", "&lt;").replace(">", "&gt;")).append("】']")
                .append(',');
            }
        }
        // Drops the comma after the last pair. With no eligible BO the result is "[]".
        if (sb.toString().endsWith(",")) {
            sb.setLength(sb.length() - 1);
        }

        sb.append(']');
        hashStepName.append(" var formstyledatas=[");
        List<FormThemeModel> allList = FormThemeConfigUtil.getAllList();
        int i = 0;
        // Each theme model from FormThemeConfigUtil becomes {value:'<eform>',label:'<name>'}. The
        // index check puts commas only between entries, so two themes give "[{…},{…}]" and none
        // gives "[]".
        for (FormThemeModel formStyleConfigModel : allList) {
            hashStepName.append("{value:'").append(formStyleConfigModel.getEform()).append("',label:'")
                    .append(formStyleConfigModel.getName()).append("'}");
            if (i < allList.size() - 1) {
                hashStepName.append(',');
            }
            i++;
        }
        hashStepName.append("];\n");
        macroLibraries.put("hashStepName", hashStepName.toString());
        macroLibraries.put("formDefId", formDefId);
        macroLibraries.put("BoTypeGroupSelect", sb.toString());
    }

    /**
     * Builds the base data tab of a form and merges it into console.m.form.basedata.htm. The tab
     * shows the localized title, a category select, administrator and manager lists, and the
     * URL-form settings. It also shows a notice when no storage BO is bound, or when no template
     * is set for the given client.
     */
    public String getBaseDataPage(String formDefId, String client) {

        FormModel formModel = FormCache.getInstance().getModel(formDefId);
        // sid is sent as a ready-made hidden input element, not as a bare value.
        String sid = "<input type=hidden name=sid id=sid value=" + getContext().getSessionId() + ">\n";

        String title = "" + I18nMetadataUtil.findValue(formModel.getAppId(), "FORM_NAME_", formDefId,
                getContext().getLanguage(), formModel.getTitle()).replace("<", "&lt;").replace(">", "&gt;") + "";

        String createUser = formModel.getCreateUser();

        // An empty administrator field shows the current user as the master.
        String master = "".equals(formModel.getAdministrator()) ? getContext().getUID()
                : formModel.getAdministrator();
        String hidden = "";

        StringBuilder selectGroupName = new StringBuilder();
        selectGroupName.append("");

        ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(formModel.getAppId());
        // One option per app category. The form's current category is marked selected.
        for (String c : cs) {
            selectGroupName
                    .append("<option value='" + c + "' "
                            + (formModel.getCategoryName().equals(c) ? "selected" : "")
                            + ">" + c + "</option>");
        }
        selectGroupName.append("");
        String info = "";
        FormItemModel model = FormCache.getInstance().getMastFormItemModel(formDefId);
        if (model == null) {
            info = "<img src='../apps/_bpm.platform/img/model/nondynamic.gif'>"
                    + I18nRes.findValue("_bpm.platform", "  没有指定存储模型请指定类型") + "！";
        } else {
            // templateFile holds a JSON object keyed by client. An empty or missing entry for this
            // client shows the "no template" notice.
            if (UtilJson.optString(JSONObject.parseObject(model.getTemplateFile()), client).equals("")) {
                info = "<img src='../apps/_bpm.platform/img/model/nondynamic.gif'>"
                        + I18nRes.findValue("_bpm.platform", " 系统发现尚未指定页面模板请设定模板") + "！";

            }
        }

        String url = FormURLUtil.getURLFormByClient(formDefId, client);
        String urlHeight = FormURLUtil.getURLFormHeightByClient(formDefId, client);
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("title", title);
        macroLibraries.put("hidden", hidden);
        macroLibraries.put("selectGroupName", selectGroupName.toString());
        macroLibraries.put("sid", sid);
        macroLibraries.put("createUser", createUser);
        String users = "";
        String roles = "";
        macroLibraries.put("master", master);
        macroLibraries.put("info", info);
        macroLibraries.put("formDefId", formDefId);
        macroLibraries.put("formURL", url);
        macroLibraries.put("urlHeight", urlHeight);
        // The URL row gets display:none unless the form is set up as a URL form for this client.
        macroLibraries.put("urlDisplay", FormURLUtil.isURLFormByClient(formDefId, client) == true ? "" : "display:none");

        String appId = formModel.getAppId();
        JSONArray arr = new JSONArray();
        arr = BOBaseDataTabWeb.loadModelManager(appId, formModel.getCreateUser());
        // Converts the id list in place. Each pass takes the first id, removes it and appends a
        // {value:id,text:names} object. Because the size stays the same, size passes convert every
        // entry in its original order. Example: [u1,u2] becomes [u2,{u1}] and then [{u1},{u2}].
        // users collects the names separated by spaces.
        for (int i = 0; i < arr.size(); i++) {
            String userId = arr.get(0).toString();
            String userName = SDK.getORGAPI().getUserNames(userId);
            arr.remove(0);
            JSONObject user = new JSONObject();
            user.put("value", userId);
            user.put("text", userName);
            arr.add(user);
            users = users + " " + SDK.getORGAPI().getUserNames(userId);
        }

        macroLibraries.put("processAdministrator", users.trim());
        macroLibraries.put("modelManager", arr.toString());

        // The same array is cleared and reused for the role list.
        arr.clear();
        List<AppTeam> teams = AppPlatformConfig.getTeams();
        Map<String, String> map = new HashMap<>();
        // Roles come from app teams whose permission string for this app contains "B". The map
        // keeps each role id once, even when several teams share it. Ids with no cached RoleModel
        // are skipped.
        for (AppTeam team : teams) {
            Map<String, String> per = team.getAppsPermissions();
            if (per.containsKey(appId)) {
                if (per.get(appId).contains("B")) {
                    List<String> memberRoles = team.getRoles();
                    RoleModel role;
                    for (String roleId : memberRoles) {
                        if (!map.containsKey(roleId)) {
                            map.put(roleId, roleId);
                            role = RoleCache.getModel(roleId);
                            if (role != null) {
                                JSONObject json = new JSONObject();
                                json.put("value", roleId);
                                json.put("text", role.toName());
                                arr.add(json);
                                roles = roles + " " + role.toName();
                            }
                        }
                    }
                }
            }
        }
        // True when the user has only read-only access to the app; the template uses it to limit
        // editing.
        macroLibraries.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID()));
        macroLibraries.put("processMangeRole", roles.trim());
        macroLibraries.put("appId", formModel.getAppId());
        macroLibraries.put("modelRoleManager", arr.toString());

        macroLibraries.put("managedInfo", new ManagedWeb(getContext()).getManagedWebHtml(formModel));

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.basedata.htm", macroLibraries);
    }

    /**
     * Returns the HTML of a form item's template for one client. The master item is used unless a
     * non-empty item id other than "0" is given. If no template name is passed, it is read from
     * the item's per-client templateFile JSON, with ".htm" appended. A name that matches a form
     * theme is rendered by that theme with the layoutType parameter; any other name is read from
     * the app's template directory. With isAnalyze, the result is replaced by the analysed design
     * HTML and [#urlOfForm] is filled in.
     */
    public String getHtmlEditWeb(String formDefId, String formItemDefId, String templateFileName, boolean isAnalyze,
            String client, String layoutType, String openType) {
        FormModel formModel = FormCache.getInstance().getModel(formDefId);
        FormItemModel model = FormCache.getInstance().getMastFormItemModel(formDefId);

        if (!"".equals(formItemDefId) && !"0".equals(formItemDefId)) {
            model = FormCache.getInstance().getItemModel(formItemDefId);
        }

        // With no item there is no storage model, so only a notice is returned.
        if (model == null) {
            return "<br><br><div align=center><img src='../apps/_bpm.platform/img/model/nondynamic.gif'>"
                    + I18nRes.findValue("_bpm.platform",
                            " 尚未指定存储模型请指定存储的模型")
                    + "!</div>";
        }

        if (templateFileName == null || templateFileName.equals("")) {
            if (model != null && !model.getTemplateFile().equals("")) {
                // Only JSON-style values (those without ".htm") are parsed. A stored value that
                // already contains ".htm" leaves the name as passed, and an empty templateFile
                // sets the name to null.
                if (model.getTemplateFile().indexOf(".htm") == -1) {
                    templateFileName = JSONObject.parseObject(model.getTemplateFile()).getString(client) + ".htm";
                }
            } else {
                templateFileName = null;
            }
        }

        String formContent = "";
        if (FormThemeConfigUtil.getFormThemeModel(templateFileName) != null) {
            // The name is escaped before it is handed to FormThemeManager and the theme.
            templateFileName = templateFileName.replace("<", "&lt;").replace(">", "&gt;");
            Map<String, String> params = new HashMap<String, String>();
            params.put("layoutType", layoutType);

            FormTheme formTheme = FormThemeManager.getInstance(formModel.getAppId(), "", templateFileName);
            if (formTheme != null)
                formContent = formTheme.getContent(formModel.getAppId(), formModel, model, params);
        } else {
            templateFileName = (templateFileName == null ? "" : templateFileName.replace("<", "&lt;").replace(">", "&gt;"));
            // For "updateTemplt" the file is read only after isTemplateFile confirms its resolved
            // path lies inside the app's template directory. Otherwise the content becomes null
            // and is replaced by the red "template missing" notice.
            if ("updateTemplt".equals(openType)) {
                formContent = isTemplateFile(formModel.getAppId(), templateFileName)
                        ? new UtilFile(FormTemplateUtil.getHtmlFileName(formModel.getAppId(), templateFileName))
                                .readStr("UTF-8")
                        : null;
                formContent = formContent == null
                        ? "<font style='color:red;font-size:23px;'>"
                        + I18nRes.findValue("_bpm.platform",
                                " 当前模版已不存在请重新选择")
                        + "!</font>"
                        : formContent;
            } else {
                // Other open types depend on FormTemplateUtil.getHtmlFile returning null for a
                // missing file. It is called twice: once for the check and once for the value.
                formContent = FormTemplateUtil.getHtmlFile(formModel.getAppId(), templateFileName) == null
                        ? "<font style='color:red;font-size:23px;'>"
                        + I18nRes.findValue("_bpm.platform",
                                " 当前模版已不存在请重新选择")
                        + "!</font>"
                        : FormTemplateUtil.getHtmlFile(formModel.getAppId(), templateFileName);
            }

        }

        if (isAnalyze) {

            // The analysis result replaces whatever was loaded above. The URL lookup uses the
            // request's device type, not the client argument. The URL passes through the @-rule
            // script engine before it replaces [#urlOfForm].
            formContent = FormDesignUtil.getHtmlContent(formDefId, templateFileName, formItemDefId);
            if (UtilString.isEmpty(FormURLUtil.getURLFormByClient(formDefId, getContext().getDeviceType())) == false) {
                String url = FormURLUtil.getURLFormByClient(formDefId, getContext().getDeviceType());
                if (UtilString.isEmpty(url) == false) {
                    url = SDK.getRuleAPI().executeAtScript(url, getContext());
                    formContent = formContent.replace("[#urlOfForm]", url);
                }

            }
        }
        return formContent;
    }

    /**
     * Saves a designed template for one client of a form item. It rejects managed forms, records
     * modelName as the item's template name for clientType, stores the scheme and hidden fields,
     * removes the editor CSS from the HTML and writes the HTML to the template file. Returns a
     * ResponseObject JSON string. With isShowSuc false the message is blanked, but the ok or err
     * state is kept.
     */
    public String setModelName(String formDefId, String formItemDefId, String modelName, String htmlContext,
            String clientType, String themeAppId, String scheme, boolean isShowSuc, String hiddenFields, String newTitle) {
        ResponseObject r = ResponseObject.newOkResponse();
        r.ok();
        r.msg(I18nRes.findValue("_bpm.platform", "保存成功") + " ");
        FormModel formModel = FormCache.getInstance().getModel(formDefId);
        // Managed models refuse changes by throwing AWSForbiddenException rather than returning an
        // error response.
        if (ManagedControl.getInstance().isManaged(formModel)) {
            throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform", "模型受管操作被拒绝"));
        }
        FormItemModel model = FormCache.getInstance().getMastFormItemModel(formDefId);
        if (!"".equals(formItemDefId) && !"0".equals(formItemDefId)) {
            model = FormCache.getInstance().getItemModel(formItemDefId);
        }

        if (model != null) {
            // A non-empty newTitle that differs from the item's title is set on both the form and
            // the item objects. This method stores only the item.
            if (!UtilString.isEmpty(newTitle)) {
                if (!model.getTitle().equals(newTitle)) {
                    formModel.setTitle(newTitle);
                    model.setTitle(newTitle);
                }

            }
            // Only this client's entry in the templateFile JSON is replaced. Example:
            // {"pc":"A.htm"} saved for mobile as B.htm becomes {"pc":"A.htm","mobile":"B.htm"}.
            JSONObject json = JSONObject.parseObject(model.getTemplateFile());
            json.put(clientType, modelName);
            model.setTemplateFile(json.toString());

            String schemeJson = FormDesignUtil.setSchemeJsonStr(clientType, scheme, model);
            model.setScheme(schemeJson);

            model.setHiddenFields(hiddenFields);

            // The item is stored before the HTML file is written, so the new template name is
            // recorded even if the file write then fails.
            FormDaoFactory.createFormItem().store(model);

            htmlContext = FormCreateUtil.removeEditorCss(htmlContext, themeAppId, clientType);

            formModel.setUpdateUser(getContext().getUID());
            // saveHtmlFile returns -1 on failure, which turns the response into an error with the
            // failure message.
            int i = FormTemplateUtil.saveHtmlFile(formModel.getAppId(), htmlContext, modelName);
            if (i == -1) {
                r.err();
                r.msg(I18nRes.findValue("_bpm.platform", "保存失败"));
            } else {
                r.ok();
                r.msg(I18nRes.findValue("_bpm.platform", "保存成功") + " ");
            }
            if (!isShowSuc) {
                r.msg("");
            }
        }

        return r.toString();
    }

    /**
     * Creates or updates a form model from the base data tab. An empty id means a new model,
     * created through the DAO. Otherwise the item whose formId equals the model id takes the
     * model's title, template files are renamed when the title or category changed, and the model
     * is stored. Any exception message becomes an error response. The data always carries newURL,
     * the URL after @-rule evaluation.
     */
    public String saveFormAjax(FormModel model, String client, String url, String oldTitle, String oldCategoryName) {
        ResponseObject r = ResponseObject.newOkResponse();

        JSONObject data = new JSONObject();

        if (!url.equals("")) {
            url = SDK.getRuleAPI().executeAtScript(url, super.getContext());
        }

        data.put("newURL", url);

        // For a new model the data is attached before the DAO call, so it is returned with either
        // result.
        if ("".equals(model.getId())) {
            r.setData(data);
            String errorMsg = "";
            try {
                FormDaoFactory.createForm().create(model);
            } catch (AWSDataAccessException ex) {
                System.err.println(ex.getMessage());
                errorMsg = ex.getMessage();
            }
            if (!errorMsg.equals("")) {
                r.err();
                r.msg(errorMsg);
                return r.toString();
            } else {

                r.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
            }
            return r.toString();
        } else {

            String info = "";
            try {
                List<FormItemModel> list = model.getFormItems();
                for (FormItemModel mod : list) {
                    // Only the first item whose formId equals the model id is retitled; the loop
                    // then stops.
                    if (model.getId().equals(mod.getFormId())) {
                        mod.setTitle(model.getTitle());
                        break;
                    }
                }

                model.setFormItems(list);

                // A change of title or category triggers updateFormTitle, which renames template
                // files. Its notice goes back to the page under formNotify.
                boolean isEqualCategory = oldCategoryName.equals(model.getCategoryName()) ? true : false;
                if (!model.getTitle().equals(oldTitle) || !isEqualCategory) {
                    JSONObject formNotify = updateFormTitle(model, oldTitle, isEqualCategory);
                    data.put("formNotify", formNotify);
                }
                FormDaoFactory.createForm().store(model);

            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                info = ex.getMessage();
            }
            r.setData(data);
            if (!info.equals("")) {
                r.err();
                r.msg(info);
                return r.toString();
            } else {
                r.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
            }
            return r.toString();
        }
    }

    /**
     * Moves a file inside path: it copies oldFileName to newFileName and deletes the old file
     * after the copy. A missing source file does nothing. IO errors are printed and leave the
     * files as they are at that moment.
     */
    private void copyFormFile(String oldFileName, String newFileName, String path) {
        File oldFile = new File(path + "/" + oldFileName);
        File newItemFile = new File(path + "/" + newFileName);
        FileInputStream inputs = null;
        FileOutputStream outs = null;
        try {
            if (oldFile.exists()) {
                inputs = new FileInputStream(oldFile);
                outs = new FileOutputStream(newItemFile);
                try {
                    UtilIO.copy(inputs, outs);
                    inputs.close();
                    outs.close();
                    oldFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames every item's template files after a form's title or category changes. New names
     * follow category-title.htm; mobile adds "_m" before .htm and grid items add "-itemTitle".
     * Example with category HR and title Leave: pc gets HR-Leave.htm, mobile HR-Leave_m.htm, and
     * grid item Detail HR-Leave-Detail.htm. If the category is unchanged, the old title is also
     * replaced inside non-grid templates. The model is stored and an audit entry written only when
     * at least one file was renamed.
     */
    public JSONObject updateFormTitle(FormModel model, String oldTitle, Boolean isEqualCategory) {
        List<FormItemModel> allFormItems = model.getFormItems();
        JSONObject formNotify = new JSONObject();
        String category = model.getCategoryName() + "-";
        String newFormTitle = model.getTitle();
        File filePath = new File(FormTemplateUtil.getHtmlFilePath(model.getAppId()));
        String logInfo = "";
        for (FormItemModel item : allFormItems) {
            String templateFile = item.getTemplateFile();
            JSONObject templateObj = UtilSerialize.parseObject(templateFile);
            // Each client entry with a non-empty file name is handled. Empty entries are left
            // untouched.
            for (String key : templateObj.keySet()) {
                String oldFileName = templateObj.getString(key);
                if (!UtilString.isEmpty(oldFileName)) {
                    // Tablet entries only get a new name in the JSON, with no file copy. They end
                    // up pointing at the same category-title.htm name used for the non-grid pc
                    // template.
                    if (key.equals("tablet")) {
                        if (item.isGrid() && UtilString.isEmpty(templateObj.getString("tablet"))) {
                            templateObj.put(key, category + newFormTitle + "-" + item.getTitle() + ".htm");
                            continue;
                        }
                        templateObj.put(key, category + newFormTitle + ".htm");
                        continue;
                    }
                    String newFileName = category + newFormTitle + ".htm";
                    if (item.isGrid()) {
                        newFileName = category + newFormTitle + "-" + item.getTitle() + ".htm";
                    } else {
                        if ("mobile".equals(key)) {
                            newFileName = category + newFormTitle + "_m.htm";
                        }

                        if (isEqualCategory) {
                            String html = FormTemplateUtil.getHtmlFile(model.getAppId(), oldFileName);
                            // The title in the page's title element and in the aws-form-title
                            // header cell is rewritten in the old file before the move, so the
                            // moved file carries the new title. Content reading "Not find this
                            // html file" marks a missing file and is skipped.
                            if (!UtilString.isEmpty(html) && html.indexOf("Not find this html file ") < 0) {
                                html = html.replace("<title>" + oldTitle + "</title>",
                                        "<title>" + newFormTitle + "</title>");
                                html = html.replace("<td id=\"aws-form-title\" class=\"aws-form-ux-header\">" + oldTitle + "</td>",
                                        "<td id=\"aws-form-title\" class=\"aws-form-ux-header\">" + newFormTitle + "</td>");
                                FormTemplateUtil.saveHtmlFile(model.getAppId(), html, oldFileName);
                                HtmlFormTemplate.updateFileCache(SDK.getAppAPI().getAppContext(model.getAppId()),
                                        new File(oldFileName));
                            }
                        }

                    }
                    // Moves the old file to its new name, then records the new name in the JSON
                    // and in the log text.
                    copyFormFile(oldFileName, newFileName, filePath.getPath());
                    templateObj.put(key, newFileName);
                    logInfo = logInfo + "[" + newFileName + "] ";
                }
            }
            item.setTemplateFile(templateObj.toString());
        }

        // logInfo lists each new file name in brackets. When it is empty nothing was renamed, so
        // the model is not stored and an empty formNotify is returned.
        if (logInfo.length() > 0) {
            FormDaoFactory.createForm().store(model);
            formNotify.put("title", I18nRes.findValue("_bpm.platform", "智能表单名称自动更新完毕"));
            formNotify.put("description", logInfo);
            logInfo = I18nRes.findValue("_bpm.platform", "更新表单相关模板名称相关表单模板列表") + "：" + logInfo;
            String auditObject = "FORM" + I18nRes.findValue("_bpm.platform", "表单模型名称") + "：" + model.getTitle();
            SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(), "update", auditObject,
                    logInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
        }
        return formNotify;
    }

    /**
     * Checks template HTML against the bound BO and returns counts plus an HTML report. Errors
     * are: no frmMain form, no [#Evvalio] tag, no [#ToolBar] tag in a grid item, no template name,
     * or a BO with no fields. Every BO field needs a [#FIELDNAME] tag. A missing tag is a warning
     * unless the field is listed in hiddenFields; hidden fields are counted on their own. For the
     * master item, each field-bound sub grid must appear as [#GridN].
     */
    public String validateFormJsonData(String formId, String formItemDefId, String client, String html, String hiddenFields) {
        ResponseObject r = ResponseObject.newOkResponse();
        JSONObject validteFormJson = new JSONObject();
        StringBuilder sb = new StringBuilder();
        FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(formId);
        if (formItemDefId != null && !"".equals(formItemDefId) && !"0".equals(formItemDefId)) {
            formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
        }

        int error = 0;
        int warning = 0;
        int hiddenNum = 0;
        // Validation needs an item with a template name. Without one it reports a single error and
        // checks nothing else.
        if (formItemModel != null && !formItemModel.getTemplateFile().equals("")) {
            BOModel metaDataModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
            List<BOItemModel> MetaDataMapList = BOCache.getInstance().getBOItemList(metaDataModel);
            if (metaDataModel != null && MetaDataMapList.size() != 0) {
                String htmlModel = html;
                // The form name attribute may use single or double quotes; both spellings are
                // accepted.
                if ((htmlModel.indexOf("name='frmMain'") == -1) && (htmlModel.indexOf("name=\"frmMain\"") == -1)) {
                    error++;
                    sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/error.png>&nbsp;<font color=red>"
                            + I18nRes.findValue("_bpm.platform",
                                    "FORM__ 错误没有发现名称为的表单")
                            + "</font><br>");
                }
                if (htmlModel.indexOf("[#Evvalio]") < 0) {
                    error++;
                    sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/error.png>&nbsp;<font color=red>"
                            + I18nRes.findValue("_bpm.platform",
                                    "FORM__ 错误没有发现")
                            + "[#" + "Evvalio]" + I18nRes.findValue("_bpm.platform", "标签")
                            + "，" + I18nRes.findValue("_bpm.platform", "该标签是必须的")
                            + "</font><br>");
                }
                if (formItemModel.isGrid()) {
                    if (htmlModel.indexOf("[#ToolBar]") < 0) {
                        error++;
                        sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/error.png>&nbsp;<font color=red>"
                                + I18nRes.findValue("_bpm.platform",
                                        "FORM__ 错误没有发现")
                                + "[#" + "ToolBar]" + I18nRes.findValue("_bpm.platform", "标签")
                                + "，" + I18nRes.findValue("_bpm.platform", "该标签是必须的")
                                + "</font><br>");
                    }
                }

                List<String> hiddenList = new ArrayList<>();
                // hiddenFields is a comma-separated list. It is compared with upper-cased field
                // names, so entries must be upper case to match.
                if (!UtilString.isEmpty(hiddenFields)) {
                    hiddenList = Arrays.asList(hiddenFields.split(","));
                }
                for (BOItemModel boItemModel : MetaDataMapList) {
                    String fieldKey = "[#" + boItemModel.getName().toUpperCase() + "]";
                    // Field tags are looked up in upper case: a field named amount needs [#AMOUNT]
                    // in the HTML.
                    if (htmlModel.indexOf(fieldKey) < 0) {
                        if (hiddenList.contains(boItemModel.getName().toUpperCase())) {
                            sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/ok-hide.png width=16 height=16><span class='ok_hide'> " + "[#" + boItemModel.getName().toUpperCase() + "]<----------------------->" + metaDataModel.getName()
                                    + "." + boItemModel.getName() + "(" + boItemModel.getTitle() + ") "
                                    + I18nRes.findValue("_bpm.platform", "隐藏") + "</span><br>");
                            hiddenNum++;
                        } else {
                            warning++;
                            sb.append("<img src='../apps/_bpm.platform/img/model/form_designer/warn.png'>&nbsp;<font color=yellow>"

                                    + I18nRes.findValue("_bpm.platform",
                                            "警告")
                                    + "：" + "[#" + boItemModel.getName() + "]" + I18nRes.findValue("_bpm.platform",
                                            "在模板中没有定义该字段")
                                    + "（" + metaDataModel.getName() + "." + boItemModel.getName() + "("
                                    + boItemModel.getTitle() + ")）"
                                    + I18nRes.findValue("_bpm.platform",
                                            "不参与表单读写操作")
                                    + "</font><br>");
                        }
                    } else {
                        if (hiddenList.contains(boItemModel.getName().toUpperCase())) {
                            sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/ok-hide.png width=16 height=16><span class='ok_hide'> " + "[#" + boItemModel.getName().toUpperCase() + "]<----------------------->" + metaDataModel.getName()
                                    + "." + boItemModel.getName() + "(" + boItemModel.getTitle() + ") " + I18nRes.findValue("_bpm.platform", "隐藏") + "</span><br>");
                            hiddenNum++;
                        } else {
                            sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/ok.png width=16 height=16>"
                                    + "<span class='ok'> " + "[#" + boItemModel.getName().toUpperCase() + "]<----------------------->" + metaDataModel.getName()
                                    + "." + boItemModel.getName() + "(" + boItemModel.getTitle() + ")</span><br>");
                        }
                    }
                }

                // Grid tags are checked only when validating the master, that is when the item id
                // is null, empty or "0".
                if (formItemDefId == null || "".equals(formItemDefId) || "0".equals(formItemDefId)) {
                    List<FormItemModel> subList = FormCache.getInstance().getSubFormItemList(formId);
                    if (metaDataModel != null) {
                        // Only the sub items returned by FormDesignUtil.getFiledGridByFormId need
                        // a grid tag.
                        subList = FormDesignUtil.getFiledGridByFormId(formId);
                    }
                    if (subList.size() > 0) {
                        List<FormItemModel> list = FormCache.getInstance().getSubFormItemList(formId);
                        // index follows the position of every sub item in cache order, starting at
                        // 1. It also advances for sub items not in subList, so the third sub item
                        // always needs [#Grid3].
                        int index = 1;
                        for (FormItemModel fitem : list) {
                            for (int i = 0; i < subList.size(); i++) {
                                FormItemModel fm = subList.get(i);
                                if (fitem.getId().equals(fm.getId())) {
                                    BOModel boModel = BOCache.getInstance().getModel(fm.getBoModelId());
                                    if (htmlModel.indexOf("[#Grid" + index + "]") < 0) {
                                        warning++;
                                        sb.append("<img src='../apps/_bpm.platform/img/model/form_designer/warn.png'>&nbsp;<font color=yellow>"

                                                + I18nRes.findValue("_bpm.platform", "警告")
                                                + "："
                                                + I18nRes.findValue("_bpm.platform", "子表")
                                                + "[" + boModel.getName() + "(" + boModel.getTitle() + ")] "
                                                + I18nRes.findValue("_bpm.platform", "子表签")
                                                + "[#" + "Grid" + index + "]" + I18nRes.findValue("_bpm.platform",
                                                        "在模板中没有定义不会为该子表提供交互界面")
                                                + "</font><br>");
                                    } else {
                                        sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/ok.png width=16 height=16>"
                                                + "<span class='ok'>" + "[#" + "Grid" + index + "]<----------------------->" + "[" + boModel.getName()
                                                + "(" + boModel.getTitle() + ")]</span><br>");
                                    }
                                    break;
                                }
                            }
                            index++;
                        }
                    }
                }
            } else {
                error++;
                sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/error.png>&nbsp;<font color=red>"
                        + I18nRes.findValue("_bpm.platform",
                                "FORM__ 错误绑定的存储对象没有数据结构")
                        + "</font>");
            }
        } else {
            error++;
            sb.append("<img src=../apps/_bpm.platform/img/model/form_designer/error.png>&nbsp;<font color=yellow>"
                    + I18nRes.findValue("_bpm.platform", " __ 错误没有绑定模板")
                    + "</font>");
        }
        // The data holds the error and warning counts, the report HTML under validateFileds, and
        // hiddenNum. The response itself is always ok; the caller judges the result from the
        // counts.
        validteFormJson.put("error", error);
        validteFormJson.put("warning", warning);
        validteFormJson.put("validateFileds", sb.toString());
        validteFormJson.put("hiddenNum", hiddenNum);
        r.ok();
        r.msg("");
        r.setData(validteFormJson);
        return r.toString();
    }

    /**
     * Builds the visual editor page for one client of a form or sub item. It resolves the template
     * name, creating and storing a default name when none is set. It loads the analysed template
     * through getHtmlEditWeb and adds the editor CSS. It then gathers what the editor script
     * needs: the template list, events, field and UI maps, sub grid maps, scheme, languages,
     * checkout state, and the managed and read-only flags. Mobile clients get the mobile editor
     * template.
     */
    public String getDisplayPage(String formDefId, String templateFileName, String formItemDefId, String themeAppId,
            String clientType, String boName, String layoutType, String categoryName, boolean isGrid, String crateType) {
        String isRepeat = "";
        String isRepeatJs = "";
        FormModel formModel = FormCache.getInstance().getModel(formDefId);

        FormItemModel masterModel = FormCache.getInstance().getMastFormItemModel(formDefId);
        FormItemModel model = masterModel;
        String sid = "<input type=hidden name=sid value=" + getContext().getSessionId() + ">\n";

        // For a sub item, its own theme for this client replaces the themeAppId argument when one
        // is set.
        if (!"".equals(formItemDefId) && !"0".equals(formItemDefId)) {
            model = FormCache.getInstance().getItemModel(formItemDefId);
            if (model != null) {
                String themeId = FormDesignUtil.getThemeAppId(clientType, model);
                if (!themeId.equals("")) {
                    themeAppId = themeId;
                }
            }
        }

        String modelName = "";
        StringBuilder modelsToJSArray = new StringBuilder();
        modelsToJSArray.append('[');
        if (model == null) {
            modelsToJSArray.append("");
        } else {
            // Tablet reuses the pc template name.
            modelName = UtilJson.optString(JSONObject.parseObject(model.getTemplateFile()), clientType);
            if (clientType.equals("tablet")) {
                modelName = UtilJson.optString(JSONObject.parseObject(model.getTemplateFile()), "pc");
            }
            // When no name is stored for this client, getFormNameByClient builds a default from
            // the BO title for grid items, or from the form title otherwise. The default is
            // written back into the item's templateFile JSON and stored, unless templateFile is
            // empty.
            if (modelName.equals("")) {
                if (model.isGrid()) {
                    BOModel bo = BOCache.getInstance().getModel(model.getBoModelId());
                    if (bo != null) {
                        modelName = FormDesignUtil.getFormNameByClient(bo.getTitle(), clientType, categoryName,
                                formModel.getTitle());
                    }
                } else {
                    modelName = FormDesignUtil.getFormNameByClient(formModel.getTitle(), clientType, categoryName,
                            "");
                }

                String templateFileJsonStr = model.getTemplateFile();
                if (!templateFileJsonStr.equals("")) {
                    JSONObject templateFileJson = JSONObject.parseObject(templateFileJsonStr);
                    templateFileJson.put(clientType, modelName);
                    model.setTemplateFile(templateFileJson.toString());
                    FormDaoFactory.createFormItem().store(model);
                }
            }
            // models becomes a quoted JavaScript array of every non-blank template file name of
            // the app, escaped. With no item it stays "[]".
            List<String> names = HtmlFormTemplate.getTemplateFileNames(formModel.getAppId());
            for (String name : names) {
                if (name != null) {
                    if (name.trim().length() != 0) {
                        modelsToJSArray.append("'")
                        .append(name.replace("<", "&lt;").replace(">", "&gt;"))
                        .append("',");
                    }
                }
            }
        }
        if (modelsToJSArray.toString().endsWith(",")) {
            modelsToJSArray.setLength(modelsToJSArray.length() - 1);
        }
        modelsToJSArray.append(']');

        List<FormItemModel> subList = FormCache.getInstance().getSubFormItemList(formDefId);
        StringBuilder options = new StringBuilder();
        StringBuilder subStr = new StringBuilder();
        // Fills options with the event <option> list and subStr with the space-separated grid
        // event names.
        getSubEvent(subList, options, subStr);

        String fieldMap = FormDesignUtil.getFiledFormItemJSON(formDefId);
        StringBuilder modelSelect = new StringBuilder();

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        FormDesignerWeb web = new FormDesignerWeb(getContext());
        // A new instance under the same context renders the analysed template. The empty openType
        // makes it load the file through FormTemplateUtil.getHtmlFile.
        String content = web.getHtmlEditWeb(formDefId, formItemDefId, modelName, true, clientType, layoutType, "");
        content = FormCreateUtil.addEditorCss(formDefId, formItemDefId, content, themeAppId, clientType, themeAppId);
        StringBuilder themes = FormDesignUtil.getThemeListHtml(false, clientType);

        Map<String, FormModel> formModels = FormCache.getInstance().getListByApp(formModel.getAppId());
        Iterator keys = formModels.keySet().iterator();
        JSONArray titles = new JSONArray();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            FormModel fmModel = formModels.get(key);
            if (fmModel != null) {
                titles.add(fmModel.getTitle());
            }
        }
        JSONObject json = new JSONObject();
        // Either missing-file marker is replaced by one notice asking the user to regenerate the
        // template from a style.
        if (content.indexOf("Not find this html file") > -1 || content.indexOf(I18nRes.findValue("_bpm.platform",
                "当前模版已不存在请重新选择")) > -1) {
            content = "<font style='font-size:18px;font-weight:bold;' color='red'>"
                    + I18nRes.findValue("_bpm.platform", "当前模版已不存在请选择对应风格重新生成")
                    + "</font>";
        }
        // The content is escaped for JavaScript and wrapped in an unescape("…") expression that
        // stays raw in the JSON, so the HTML survives being embedded in the page script.
        // layoutType is then recomputed from the column count of the content.
        json.put("content", new FuncCustomObj("unescape(\"" + JavascriptEscape.escape(content) + "\")"));
        layoutType = FormDesignUtil.getColumnCount(content);

        json.put("layoutType", layoutType);
        boolean isURL = false;

        isURL = FormURLUtil.isURLFormByClient(formDefId, clientType);

        // URLs for reloading and verifying the template. Both end with an empty layoutType value
        // that the page script fills in.
        macroLibraries.put("viewHtmlModel", "./w?sid=" + getContext().getSessionId()
                + "&cmd=CONSOLE_M_FORM_DESIGN_HTMLEDIT_WEB&formDefId=" + formDefId + "&formItemDefId=" + formItemDefId
                + "&templateFileName=" + (templateFileName == null ? "" : templateFileName) + "&layoutType=");
        macroLibraries.put("verifyHtmlModel", "./w?sid=" + getContext().getSessionId()
                + "&cmd=CONSOLE_M_FORM_DESIGN_DISPLAY_VERIFY&formDefId=" + formDefId + "&formItemDefId=" + formItemDefId
                + "&&layoutType=");

        macroLibraries.put("sid", sid);
        macroLibraries.put("options", options.toString());
        macroLibraries.put("sessionId", getContext().getSessionId());
        macroLibraries.put("upButton", getUpFileButton());
        macroLibraries.put("downButton", getDownFileButton("formModelSel"));
        macroLibraries.put("modelSelect", modelSelect.toString());
        macroLibraries.put("models", modelsToJSArray.toString());
        macroLibraries.put("isRepeatJs", isRepeatJs);
        macroLibraries.put("subModelName", modelName.replace("<", "&lt;").replace(">", "&gt;"));
        macroLibraries.put("fieldMap", fieldMap);
        macroLibraries.put("isRepeat", isRepeat);
        macroLibraries.put("subStr", subStr);
        macroLibraries.put("content", json.toString());
        // getUIPropertiesUrl returns the maps under uiUrl, uiTitles, uiIds and hideUIIds. Only
        // hideUIIds' hideList array reaches the page.
        Map<String, JSONObject> map = getUIPropertiesUrl(formDefId, formItemDefId);
        macroLibraries.put("uiTitles", map.get("uiTitles"));
        macroLibraries.put("uiUrls", map.get("uiUrl"));
        macroLibraries.put("uiIds", map.get("uiIds"));
        JSONObject hideIds = map.get("hideUIIds");
        macroLibraries.put("hideUIIds", hideIds.getJSONArray("hideList"));
        macroLibraries.put("uiTypes", getUIType(formDefId, formItemDefId));

        macroLibraries.put("sessionId", getContext().getSessionId());
        macroLibraries.put("formName", formModel.getTitle());
        macroLibraries.put("formItemDefId", formItemDefId);
        macroLibraries.put("themeAppId", themeAppId);
        macroLibraries.put("themes", themes);
        macroLibraries.put("titles", titles);

        String createType = "";
        if (!formItemDefId.equals("")) {
            FormCache.getInstance().getItemModel(formItemDefId);
        }

        macroLibraries.put("crateType", createType);
        // getUIJSON returns the component HTML map at index 0 and the copy variant at index 1.
        List<JSONObject> uiMapList = getUIJSON(formDefId, formItemDefId);
        macroLibraries.put("uiMap", uiMapList.get(0));
        macroLibraries.put("uiMapCopy", uiMapList.get(1));
        macroLibraries.put("subReportCount", FormCache.getInstance().getSubFormItemList(formDefId).size());
        macroLibraries.put("keys", FormDesignUtil.getUIKeys(formDefId, formItemDefId));
        List<JSONObject> subMapList = FormDesignUtil.getGridJSON(formDefId);
        macroLibraries.put("subMap", subMapList.get(0));
        macroLibraries.put("subMapCopy", subMapList.get(1));
        macroLibraries.put("subGridIds", FormDesignUtil.getSubGridNoFieldGrid(formDefId));
        macroLibraries.put("gridTypes", FormDesignUtil.getGridType(formDefId));
        macroLibraries.put("gridTemplateFiles", FormDesignUtil.getGridTemplateFilesToJSON(formDefId, clientType));
        macroLibraries.put("clientType", clientType);
        macroLibraries.put("appId", formModel.getAppId());
        macroLibraries.put("templateFileName", modelName);
        macroLibraries.put("formDefId", formDefId);
        macroLibraries.put("boName", boName);
        macroLibraries.put("isURL", isURL);

        // When the content declares no scheme, the item's stored scheme for this client is used.
        // If that is empty, the app's scheme property or scheme_aws.css is used instead. When the
        // content does declare one, a stored scheme for the client takes precedence. For a grid
        // sub item without its own template name, that stored scheme is marked for saving.
        String scheme = FormDesignUtil.getScheme(content);
        if (model != null) {
            if (scheme.equals("")) {
                String schemeJsonStr = model.getScheme();
                scheme = getSchemeByJSonStr(formModel.getAppId(), clientType, schemeJsonStr);
            } else {
                String schemeJsonStr = model.getScheme();
                JSONObject js = JSONObject.parseObject(schemeJsonStr);
                String tmpScheme = FormDesignUtil.getScheme(clientType, model);
                if (!tmpScheme.equals("")) {
                    scheme = tmpScheme;
                }
                boolean isSave = false;
                if (isGrid && !masterModel.getId().equals(model.getId())) {
                    String fileName = FormDesignUtil.getTemplateFile(model.getTemplateFile(), clientType);
                    if (fileName.equals("")) {
                        String gridScheme = FormDesignUtil.getScheme(clientType, model);
                        if (!gridScheme.equals("")) {
                            scheme = gridScheme;
                            isSave = true;
                        }
                    }
                }
                // The chosen scheme is put into the item's per-client scheme JSON. It is stored
                // only when isSave was set above.
                js.put(clientType, scheme);
                model.setScheme(js.toString());
                if (isSave) {
                    FormDaoFactory.createFormItem().store(model);
                }
            }
            macroLibraries.put("hiddenFields", model.getHiddenFields());
            String uiStyles = FormDesignUtil.getUIStyles(formDefId, formItemDefId, clientType);
            macroLibraries.put("uiStyles", uiStyles);
        }
        String multiLanguage = formModel.getDefaultLanguage();
        StringBuilder multiLanguageList = new StringBuilder();
        // One option per platform language, with its localized title.
        for (LanguageModel lm : SDK.getPlatformAPI().getlanguages()) {
            multiLanguageList.append("<option value='").append(lm.getName()).append("'>")
            .append(I18nRes.findValue("_bpm.platform", lm.getTitle())).append("</option>");
        }
        macroLibraries.put("multiLanguage", multiLanguage);
        macroLibraries.put("multiLanguageList", multiLanguageList);
        macroLibraries.put("scheme", scheme);
        macroLibraries.put("categoryName", categoryName);
        macroLibraries.put("layoutType", layoutType);
        // setCheckoutHashMap may take or renew the checkout as a side effect, so simply opening
        // the editor can lock the form for this user.
        setCheckoutHashMap(formModel.getAppId(), formDefId, macroLibraries, clientType);
        boolean formIsManager;

        formIsManager = ManagedControl.getInstance().isManaged(formModel);
        macroLibraries.put("formIsManager", formIsManager);
        macroLibraries.put("formFiledGridArray", getFiledSubGridJSONStr(formDefId));
        macroLibraries.put("filedGridBoNames", getFiledGrid(formDefId));
        macroLibraries.put("formFiledFormIdArray", getFiledSubFormIdJSONStr(formDefId));
        macroLibraries.put("isFirewallDetection", SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isFirewallDetection", false));

        boolean isAutoColspan = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isAutoColspan", true);
        macroLibraries.put("isAutoColspan", isAutoColspan);

        String readonlyCls = "";
        // Users with read-only app access get the readonlyCls CSS class, and the flag is passed as
        // well.
        if (AMCAPIManager.isJustReadonlyAppAuth(formModel.getAppId(), getContext().getUID())) {
            readonlyCls = "readonlyCls";
        }
        macroLibraries.put("readonlyCls", readonlyCls);
        macroLibraries.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(formModel.getAppId(), getContext().getUID()));
        String htm = "console.m.form.designer.editor.htm";
        if (clientType.equals("mobile")) {
            htm = "console.m.form.designer.editor_mobile.htm";
        }
        String htmlContent = HtmlPageTemplate.merge("_bpm.platform", htm, macroLibraries);
        return htmlContent;
    }

    /**
     * Maps each sub item id to an array of {gridItemId: title} for the field-bound grids under it,
     * found through FormDesignUtil.getFromFiledSubGrid. A sub item with no such grids gets no key,
     * since the key is set inside the inner loop.
     */
    public String getFiledSubGridJSONStr(String fromDefId) {
        JSONObject json = new JSONObject();

        List<FormItemModel> list = FormCache.getInstance().getSubFormItemList(fromDefId);
        for (FormItemModel formItemModel : list) {
            List<FormItemModel> fi = new ArrayList<FormItemModel>();
            List<FormItemModel> filedGrids = FormDesignUtil.getFromFiledSubGrid(fi, fromDefId, formItemModel.getId());
            JSONArray array = new JSONArray();
            for (FormItemModel fModel : filedGrids) {
                JSONObject g = new JSONObject();
                g.put(fModel.getId(), fModel.getTitle());
                array.add(g);
                json.put(formItemModel.getId(), array);
            }
        }
        return json.toString();
    }

    /**
     * Same shape as getFiledSubGridJSONStr, but each grid entry maps the grid item id to its form
     * id instead of its title.
     */
    public String getFiledSubFormIdJSONStr(String fromDefId) {
        JSONObject json = new JSONObject();

        List<FormItemModel> list = FormCache.getInstance().getSubFormItemList(fromDefId);
        for (FormItemModel formItemModel : list) {
            List<FormItemModel> fi = new ArrayList<FormItemModel>();
            List<FormItemModel> filedGrids = FormDesignUtil.getFromFiledSubGrid(fi, fromDefId, formItemModel.getId());
            JSONArray array = new JSONArray();
            for (FormItemModel fModel : filedGrids) {
                JSONObject g = new JSONObject();
                g.put(fModel.getId(), fModel.getFormId());
                array.add(g);
                json.put(formItemModel.getId(), array);
            }
        }
        return json.toString();
    }

    /**
     * Flat map from field-bound grid item id to its BO name. Grids whose BO is not cached are left
     * out, and a repeated grid id keeps the last value.
     */
    public String getFiledGrid(String fromDefId) {
        JSONObject json = new JSONObject();

        List<FormItemModel> list = FormCache.getInstance().getSubFormItemList(fromDefId);
        for (FormItemModel formItemModel : list) {
            List<FormItemModel> fi = new ArrayList<FormItemModel>();
            List<FormItemModel> filedGrids = FormDesignUtil.getFromFiledSubGrid(fi, fromDefId, formItemModel.getId());
            for (FormItemModel fModel : filedGrids) {
                BOModel m = BOCache.getInstance().getModel(fModel.getBoModelId());
                if (m != null) {
                    json.put(fModel.getId(), m.getName());
                }
            }
        }
        return json.toString();
    }

    /**
     * Appends <option> elements for the form events: load, before save, and audit menu change. For
     * each sub item whose setting type is "grid" and whose BO is cached, it adds nine grid events
     * named after the BO, e.g. ORDER_ITEM_beforeedit or ORDER_ITEM_rowsinserted. subStr collects
     * the same event names, each followed by a space.
     */
    public void getSubEvent(List<FormItemModel> subList, StringBuilder options, StringBuilder subStr) {
        options.append("<option value=\"formOnload\">"
                + I18nRes.findValue("_bpm.platform", "加载后事件") + "</option>");
        options.append("<option value=\"formSave\">"
                + I18nRes.findValue("_bpm.platform", "表单保存前事件") + "</option>");

        options.append("<option value=\"auditMenuChange\">"
                + I18nRes.findValue("_bpm.platform", "审核菜单改变事件") + "</option>");

        for (FormItemModel formItemModel : subList) {
            String type = FormGridHelper.getInstance().getFormItemSettingType(formItemModel);
            String boId = formItemModel.getBoModelId();
            BOModel bo = BOCache.getInstance().getModel(boId);
            if (bo != null) {
                String name = bo.getName();
                String title = bo.getTitle();

                String before = name + "_beforeedit";
                String after = name + "_afteredit";
                String refresh = name + "_refresh";
                String load = name + "_load";
                String cellclick = name + "_cellclick";
                String celleditkeydown = name + "_celleditkeydown";
                String rowSelect = name + "_rowselect";
                String rowremoved = name + "_rowremoved";
                String rowsinserted = name + "_rowsinserted";
                if (type.equals("grid")) {
                    options.append("<option value='" + before
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "编辑前事件") + "</option>");
                    options.append("<option value='" + after
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "编辑后事件") + "</option>");

                    options.append("<option value='" + refresh
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "表格刷新事件") + "</option>");

                    options.append("<option value='" + load
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "表格数据加载后事件") + "</option>");

                    options.append("<option value='" + cellclick
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "单元格点击事件") + "</option>");

                    options.append("<option value='" + celleditkeydown
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "单元格编辑按键事件") + "</option>");

                    options.append("<option value='" + rowSelect
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "行选择事件") + "</option>");

                    options.append("<option value='" + rowremoved
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "行删除后事件") + "</option>");

                    options.append("<option value='" + rowsinserted
                            + "'>"
                            + I18nRes.findValue("_bpm.platform", "子表")
                            + title
                            + "["
                            + name
                            + "]" + I18nRes.findValue("_bpm.platform", "行插入后事件") + "</option>");

                    subStr.append(before + " " + after + " " + refresh + " " + load + " " + cellclick + " " + celleditkeydown + " " + rowSelect + " "
                            + rowremoved + " " + rowsinserted + " ");
                }
            }
        }
    }

    /**
     * Gets the scheme for a client from the item's scheme JSON. If that entry is empty, it takes
     * the file-name part of the app's "scheme" property when that ends in .css
     * (css/scheme_blue.css gives scheme_blue.css), or scheme_aws.css otherwise.
     */
    private String getSchemeByJSonStr(String appId, String clientType, String schemeJsonStr) {
        JSONObject schemeJson = JSONObject.parseObject(schemeJsonStr);
        String scheme = UtilJson.optString(schemeJson, clientType);
        if (scheme.equals("")) {
            AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
            String schemeCss = app.getProperty("scheme");
            if (!schemeCss.equals("") && schemeCss.endsWith(".css")) {
                scheme = schemeCss.substring(schemeCss.lastIndexOf("/") + 1, schemeCss.length());
            } else {
                scheme = "scheme_aws.css";
            }
        }
        return scheme;
    }

    /**
     * Returns two JSON objects keyed by BO field name: component HTML at index 0 and the copy
     * variant at index 1. An empty item id selects the master item. A missing BO gives two empty
     * objects, so callers can always read both indexes.
     */
    public List<JSONObject> getUIJSON(String formId, String formItemDefId) {
        List<JSONObject> UIList = new ArrayList<JSONObject>();
        JSONObject UIMsg = new JSONObject();
        JSONObject UIMsgTwo = new JSONObject();
        BOModel boModel = null;
        if (formItemDefId.equals("")) {
            FormItemModel pSheetModel = FormCache.getInstance().getMastFormItemModel(formId);
            if (pSheetModel != null) {
                boModel = BOCache.getInstance().getModel(pSheetModel.getBoModelId());
            }
        } else {
            FormItemModel item = FormCache.getInstance().getItemModel(formItemDefId);
            boModel = BOCache.getInstance().getModel(item.getBoModelId());
        }

        if (boModel != null) {
            List<BOItemModel> list = BOCache.getInstance().getBOItemList(boModel);
            for (BOItemModel boItemModel : list) {
                if (boItemModel != null) {
                    String name = boItemModel.getName();
                    UIMsg.put(name, FormDesignUtil.getComponentHtml(boItemModel));
                    UIMsgTwo.put(name, FormDesignUtil.getComponentHtmlCopy(boItemModel));
                }
            }
        }
        UIList.add(UIMsg);
        UIList.add(UIMsgTwo);
        return UIList;
    }

    /**
     * JSON array of the BO names of the form's sub items, in cache order.
     */
    public String getSubKeys(String formId) {
        List<FormItemModel> subSheetModels = FormCache.getInstance().getSubFormItemList(formId);
        JSONArray keys = new JSONArray();
        for (FormItemModel model : subSheetModels) {
            BOModel bm = BOCache.getInstance().getModel(model.getBoModelId());
            keys.add(bm.getName());
        }
        return keys.toString();
    }

    /**
     * Builds four JSON objects keyed by field name: uiUrl, the BO designer URL for that field with
     * session, BO, field and component ids; uiTitles; uiIds; and hideUIIds. hideUIIds holds the
     * title of each field that is not displayed, plus a "hideList" array of their names. An
     * unknown item or BO gives empty objects and an empty hideList.
     */
    public Map<String, JSONObject> getUIPropertiesUrl(String formId, String formItemDefId) {
        JSONObject json = new JSONObject();
        JSONObject titleJson = new JSONObject();
        JSONObject uiIdJson = new JSONObject();
        JSONObject hideUIId = new JSONObject();
        JSONArray hideList = new JSONArray();
        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
        BOModel boModel = null;

        if (formItemDefId.equals("")) {
            FormItemModel pSheetModel = FormCache.getInstance().getMastFormItemModel(formId);
            if (pSheetModel != null) {
                boModel = BOCache.getInstance().getModel(pSheetModel.getBoModelId());
            }
        } else {
            FormItemModel itemModel = FormCache.getInstance().getItemModel(formItemDefId);
            if (itemModel != null) {
                boModel = BOCache.getInstance().getModel(itemModel.getBoModelId());
            }
        }

        if (boModel != null) {
            List<BOItemModel> list = BOCache.getInstance().getBOItemList(boModel);
            for (BOItemModel boItemModel : list) {
                if (boItemModel != null) {
                    String url = "./w?sid=" + getContext().getSessionId()
                            + "&cmd=CONSOLE_M_BO_DESIGN_DISPLAY_OPEN&boDefId=" + boModel.getId() + "&mapId="
                            + boItemModel.getId() + "&componentId=" + boItemModel.getComponentId();
                    String name = boItemModel.getName();
                    json.put(name, url);
                    titleJson.put(name, boItemModel.getTitle());
                    uiIdJson.put(name, boItemModel.getId());
                    if (!boItemModel.isDisplay()) {
                        hideList.add(name);
                        hideUIId.put(name, boItemModel.getTitle());
                    }
                }
            }
        }
        hideUIId.put("hideList", hideList);
        map.put("uiUrl", json);
        map.put("uiTitles", titleJson);
        map.put("uiIds", uiIdJson);
        map.put("hideUIIds", hideUIId);
        return map;
    }

    /**
     * JSON map from field name to the localized title of its UI component. Fields whose component
     * id is not registered in FormUIManager are left out.
     */
    public String getUIType(String formId, String formItemDefId) {
        JSONObject json = new JSONObject();
        BOModel boModel = null;
        if (formItemDefId.equals("")) {
            FormItemModel pSheetModel = FormCache.getInstance().getMastFormItemModel(formId);
            if (pSheetModel != null) {
                boModel = BOCache.getInstance().getModel(pSheetModel.getBoModelId());
            }
        } else {
            FormItemModel itemModel = FormCache.getInstance().getItemModel(formItemDefId);
            if (itemModel != null) {
                boModel = BOCache.getInstance().getModel(itemModel.getBoModelId());
            }
        }

        if (boModel != null) {
            List<BOItemModel> list = BOCache.getInstance().getBOItemList(boModel);
            for (BOItemModel boItemModel : list) {
                if (boItemModel != null) {
                    Map<String, UIComponentModel> uiList = FormUIManager.getUIList();
                    UIComponentModel configComponentModel = uiList.get(boItemModel.getComponentId());
                    if (configComponentModel != null) {
                        String componetType = configComponentModel.getTitle();
                        String name = boItemModel.getName();
                        json.put(name, I18nRes.findValue("_bpm.platform", componetType));
                    }
                }
            }
        }
        return json.toString();
    }

    /**
     * Only the session id is passed to the UI tree page template; the tree data comes later from
     * getUITreeJsonData.
     */
    public String getUItreePage(String formId) {

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", getContext().getSessionId());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.designer.uitree.htm", macroLibraries);
    }

    /**
     * Lazy tree loading by parent id. "0" returns the root node "1" (data source), "1" returns the
     * main sheet node "2" and the sub sheet node "3", and any other id is treated as a third-level
     * request.
     */
    public String getUITreeJsonData(String formId, String pid, String fromItemId, String boName) {
        if (pid.equals("0")) {
            return getRootLayer();
        } else if (pid.equals("1")) {
            return getSecondLayer(formId, fromItemId, boName);
        } else {
            return getThreeLayer(formId, pid, fromItemId, boName);
        }
    }

    private String getRootLayer() {
        JSONArray datas = new JSONArray();
        JSONObject root = new JSONObject();
        root.put("id", "1");
        root.put("name", I18nRes.findValue("_bpm.platform", "数据源"));
        root.put("menu", false);
        root.put("open", false);
        datas.add(root);
        return datas.toString();
    }

    /**
     * Second level of the tree. Node "2" is the master BO, or, when fromItemId is non-empty, the
     * BO found by the entity name boName. Node "3" (sub tables) is added only when fromItemId is
     * empty and the form has at least one sub item.
     */
    public String getSecondLayer(String formId, String fromItemId, String boName) {
        FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(formId);
        JSONArray datas = new JSONArray();
        String icon = "../apps/_bpm.platform/img/model/process.bo.gif";

        if (formItemModel != null) {
            BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
            if (!fromItemId.equals("")) {
                boModel = BOCache.getInstance().getModelByEntityName(boName);
            }
            if (boModel != null) {
                JSONObject mainSheet = new JSONObject();
                mainSheet.put("boOpenModelFlag", "boOpenModelFlag");
                mainSheet.put("boId", boModel.getId());
                mainSheet.put("boName", boModel.getName());
                mainSheet.put("appId", boModel.getAppId());
                mainSheet.put("id", "2");
                mainSheet.put("name",
                        I18nRes.findValue("_bpm.platform", "主表") + "-"
                                + I18nRes.findValue(boModel.getAppId(), boModel.getTitle()) + "("
                                + boModel.getName() + ")");
                icon = BOWeb.getBOIcon(boModel, true);
                JSONObject ifj = new JSONObject();
                // The node icon is a fixed icon-font code and colour, plus a CSS class from BOWeb.
                ifj.put("code", "&#58898;");
                ifj.put("color", "#f5bd5e");
                mainSheet.put("iconFont", ifj);
                mainSheet.put("iconClsName", BOWeb.getBOIconCss(boModel));
                mainSheet.put("menu", false);
                mainSheet.put("open", false);
                datas.add(mainSheet);
            }
        }

        if (fromItemId.equals("")) {
            List<FormItemModel> subSheetModels = FormDesignUtil.getSubItemModelsByFromId(formId);
            icon = "../apps/_bpm.platform/img/model/form_designer/ui/grid.png";
            if (subSheetModels.size() > 0) {
                JSONObject subSheetJson = new JSONObject();
                subSheetJson.put("id", "3");
                subSheetJson.put("name", I18nRes.findValue("_bpm.platform", "子表"));
                subSheetJson.put("menu", false);
                subSheetJson.put("icon", icon);
                subSheetJson.put("open", false);
                datas.add(subSheetJson);
            }
        }
        return datas.toString();
    }

    /**
     * Third level of the tree. pid "2" lists the BO fields: id falls back to the name when empty,
     * title holds the field name, name shows "Title(NAME)", and componentHtml carries a preview.
     * pid "3" lists field-bound sub grids, only for the master. Each grid node gets a fresh random
     * UUID id, so ids differ between calls.
     */
    public String getThreeLayer(String formId, String pid, String fromItemId, String boName) {
        JSONArray datas = new JSONArray();
        FormItemModel pSheetModel = FormCache.getInstance().getMastFormItemModel(formId);
        BOModel masterBoModel = BOCache.getInstance().getModel(pSheetModel.getBoModelId());
        if (pid.equals("2")) {
            BOModel boModel = null;
            if (!fromItemId.equals("")) {
                boModel = BOCache.getInstance().getModelByEntityName(boName);
            } else {
                if (pSheetModel != null) {
                    boModel = BOCache.getInstance().getModel(pSheetModel.getBoModelId());
                }
            }
            if (boModel != null) {
                List<BOItemModel> list = BOCache.getInstance().getBOItemList(boModel);
                for (BOItemModel model : list) {
                    String componentId = model.getComponentId();
                    Map<String, UIComponentModel> uiList = FormUIManager.getUIList();
                    UIComponentModel uiComponentModel = uiList.get(componentId);
                    String id = model.getId();
                    String name = model.getName();
                    String title = model.getTitle();
                    String value = "";
                    UIContextImpl context = new UIContextImpl();
                    context.setBoItemModel(model);
                    context.setUserContext(getContext());
                    context.setValue(value);
                    JSONObject fild = new JSONObject();
                    fild.put("id", UtilString.isEmpty(id) ? name : id);
                    fild.put("title", name);
                    fild.put("name", title + "(" + model.getName() + ")");
                    fild.put("componentId", componentId);
                    fild.put("icon", uiComponentModel != null ? uiComponentModel.getIcon() : "");
                    fild.put("menu", false);
                    String comHtml = FormDesignUtil.getComponentHtml(model);
                    fild.put("componentHtml", comHtml);
                    fild.put("pid", "2");
                    datas.add(fild);
                }
            }

        } else if (pid.equals("3")) {
            // 子表UI控件

            String gridIcon = "../apps/_bpm.platform/img/model/form_designer/ui/grid.png";

            if (fromItemId.equals("")) {

                List<FormItemModel> subSheetModels = FormDesignUtil.getFiledGridByFormId(formId);

                for (FormItemModel model : subSheetModels) {

                    BOModel bm = BOCache.getInstance().getModel(model.getBoModelId());
                    gridIcon = BOWeb.getBOIcon(bm, true);
                    // Placeholder input for a sub grid: id is the sub item id, class is subReport,
                    // name is the BO name and value is the BO title.
                    String comHtml = "<input id='" + model.getId() + "' class='subReport' name='" + bm.getName()
                            + "' type='text' value='" + bm.getTitle() + "' />";

                    JSONObject subSheet = new JSONObject();
                    String uuid = UUIDGener.getUUID();
                    subSheet.put("id", uuid);
                    subSheet.put("boId", bm.getId());
                    subSheet.put("name", bm.getTitle() + "(" + bm.getName() + ")");
                    subSheet.put("subFormId", model.getId());
                    subSheet.put("boName", bm.getName());
                    subSheet.put("title", model.getId());
                    subSheet.put("pid", "3");
                    JSONObject ifj = new JSONObject();
                    ifj.put("code", "&#58898;");
                    ifj.put("color", "#f5bd5e");
                    subSheet.put("iconFont", ifj);
                    subSheet.put("iconClsName", BOWeb.getBOIconCss(bm));
                    subSheet.put("appId", bm.getAppId());
                    subSheet.put("componentHtml", comHtml);
                    subSheet.put("menu", true);

                    datas.add(subSheet);
                }

            }
        }
        return datas.toString();
    }

    /**
     * Upload button. It sets frmMain.cmd, opens a popup window named upfile with the wait page,
     * targets frmMain at that window and submits. The page must contain frmMain with a cmd field.
     */
    private String getUpFileButton() {
        StringBuilder sb = new StringBuilder();

        sb.append("<input type = 'button' class = 'evvalioButton' value = '"
                + I18nRes.findValue("_bpm.platform", "上传") + "' onclick =\"");
        sb.append("\tfrmMain.cmd.value='CONSOLE_M_FORM_DESIGN_DISPLAY_UPMODEL_PAGE'; \t");
        sb.append(
                "\twindow.open('../commons/wait.htm','upfile','height=300,width=600,location=no,menubar=no,toolbar=no,status=no,directories=no,scrollbars=no,resizable=yes');");
        sb.append("\tfrmMain.target = 'upfile';\t");
        sb.append("\tfrmMain.submit();");
        sb.append("\"/>" + "&nbsp;");

        return sb.toString();
    }

    /**
     * Download button. It calls the page function downModel with the DOM id of the template select
     * and the session id.
     */
    private String getDownFileButton(String domId) {
        StringBuilder sb = new StringBuilder();

        sb.append("<input type = 'button' class = 'evvalioButton' value = '"
                + I18nRes.findValue("_bpm.platform", "下载") + "' onclick =\"downModel('"
                + domId + "','" + getContext().getSessionId() + "');return false;\"" + "/>&nbsp;");
        return sb.toString();
    }

    /**
     * Returns the current checkout record for the form and client as a JSON string under
     * checkoutJSON. The app id comes from the cached form when it exists, otherwise from the
     * argument.
     */
    public String getCheckOutInfo(String appId, String formDefId, String clientType) {
        JSONObject data = new JSONObject();
        ResponseObject ro = ResponseObject.newOkResponse().msg("");
        FormModel formModel = FormCache.getInstance().getModel(formDefId);
        if (formModel != null) {
            appId = formModel.getAppId();
        }
        CheckoutModel checkoutModel = FormCheckoutUtil.getCheckoutInfo(appId, formDefId, clientType);
        String checkoutJSON = JSONArray.toJSONString(checkoutModel);
        data.put("checkoutJSON", checkoutJSON);
        ro.setData(data);
        return ro.toString();
    }

    /**
     * Takes or renews the checkout for the current user and IP. The processDefId argument is used
     * as the form id. Returns "1" on success and "-1" otherwise.
     */
    public String getCheckoutRight(String appId, String processDefId, String clientType) {
        boolean f = FormCheckoutUtil.createOrUpdateCheckFile(appId, processDefId, getContext().getUID(),
                getContext().getClientIP(), clientType);
        if (f) {
            return "1";
        }
        return "-1";
    }

    /**
     * Sets the editor's checkout mode and details. If nobody holds the checkout, the current user
     * takes it. If it is held and FormCheckoutUtil reports read-only for this user, the page opens
     * read-only. Otherwise pc renews it for the current user; other clients renew it under the
     * holder's own id when that differs from the current user, using the current IP. The state is
     * then always CHECKOUT, with holder, names, time, IP and client read back from the checkout
     * store.
     */
    private void setCheckoutHashMap(String appId, String formDefId, Map<String, Object> macroLibraries,
            String clientType) {
        macroLibraries.put("isReadyOnly", false);
        String user = getContext().getUID();
        String ip = getContext().getClientIP();
        boolean isCheckout = FormCheckoutUtil.isCheckoutStatus(appId, formDefId, user, clientType);
        if (!isCheckout) {
            FormCheckoutUtil.createOrUpdateCheckFile(appId, formDefId, user, ip, clientType);
        } else {
            boolean isReadOnly = FormCheckoutUtil.isReadOnly(appId, user, formDefId, clientType);
            if (isReadOnly) {
                macroLibraries.put("isReadyOnly", true);
            } else {
                if (clientType.equals("pc")) {
                    FormCheckoutUtil.createOrUpdateCheckFile(appId, formDefId, user, ip, clientType);
                } else {
                    CheckoutModel model = FormCheckoutUtil.getCheckoutInfo(appId, formDefId, clientType);
                    String checkoutUser = model.getUser();
                    if (!checkoutUser.equals(user)) {
                        FormCheckoutUtil.createOrUpdateCheckFile(appId, formDefId, checkoutUser, ip, clientType);
                    }
                }

            }
        }
        macroLibraries.put("checkoutstate", "CHECKOUT");
        macroLibraries.put("checkoutuser", FormCheckoutUtil.getCheckOutUser(appId, formDefId, clientType));
        macroLibraries.put("checkoutusername",
                getUserName(FormCheckoutUtil.getCheckOutUser(appId, formDefId, clientType)));
        macroLibraries.put("checkouttime",
                UtilDate.getAliasDatetime(FormCheckoutUtil.getCheckOutTime(appId, formDefId, clientType)));
        macroLibraries.put("checkoutip", FormCheckoutUtil.getCheckOutIP(appId, formDefId, clientType));
        macroLibraries.put("user", getContext().getUID());
        UserModel model = UserCache.getModel(getContext().getUID());
        macroLibraries.put("currentUserName", model.getUserName());
        macroLibraries.put("checkoutClient", FormCheckoutUtil.getCheckOutClentType(appId, formDefId, clientType));

    }

    /**
     * Turns a space-separated list of account names into display names. Each token goes through
     * getUserId and then UserCache; a token with no cached user is kept as its id. Example: "a b"
     * gives "NameA NameB". Blank input returns "", and any exception also returns "".
     */
    public static String getUserName(String nameList) {
        StringBuilder fullName = new StringBuilder();
        nameList = nameList.trim();
        if (nameList.equals("")) {
            return "";
        }
        nameList += " ";
        List<String> myArray = new UtilString(nameList).split(" ");
        int i = 0;
        String uid = "";
        try {
            for (i = 0; i < myArray.size(); i++) {
                uid = myArray.get(i).toString();
                if (!uid.trim().equals("")) {
                    uid = SDK.getORGAPI().getUserId(uid);
                    UserModel model = UserCache.getModel(uid);
                    String name = uid;
                    if (model != null) {
                        name = model.getUserName();
                    }
                    fullName.append(name).append(' ');
                }
            }
            return fullName.toString().trim();
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * Changes the state only for the client records (pc and mobile) currently checked out by the
     * caller; other records are left as they are. The response is always ok.
     */
    public String updateCheckOutState(String appId, String formDefId, String state, String closeUser) {
        FormModel model = FormCache.getInstance().getModel(formDefId);
        if (model != null) {
            appId = model.getAppId();
        }
        String pcUser = FormCheckoutUtil.getCheckOutUser(appId, formDefId, "pc");
        String moubileUser = FormCheckoutUtil.getCheckOutUser(appId, formDefId, "mobile");
        if (pcUser.equals(super.getContext().getUID())) {
            FormCheckoutUtil.modifyCheckoutState(appId, formDefId, state, closeUser, "pc");
        }
        if (moubileUser.equals(super.getContext().getUID())) {
            FormCheckoutUtil.modifyCheckoutState(appId, formDefId, state, closeUser, "mobile");
        }
        ResponseObject ro = ResponseObject.newOkResponse();

        return ro.toDataString();
    }

    /**
     * Reads the uploaded HTML twice, analysed (true) and raw (false). The scheme is taken from the
     * raw content.
     */
    public String getUploadHtmlContent(String formDefId, String formItemDefId, String clientType,
            String uploadHtmlName) {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject json = new JSONObject();

        String analysiScontent = FormCreateUtil.getUploadContent(formDefId, formItemDefId, clientType, uploadHtmlName,
                true, this.getContext(), "");

        String content = FormCreateUtil.getUploadContent(formDefId, formItemDefId, clientType, uploadHtmlName, false,
                this.getContext(), "");
        json.put("analysiScontent", analysiScontent);
        json.put("content", content);
        json.put("scheme", FormDesignUtil.getScheme(content));
        ro.setData(json);
        return ro.toString();
    }

    /**
     * Saves uploaded HTML as a new template whose name getNewFileName derives from the upload
     * name. Any exception becomes an "upload failed" error response.
     */
    public String saveUploadContent(String formDefId, String formItemDefId, String clientType, String uploadHtmlName,
            String content, String themeAppId, String scheme, boolean isShowSuc) {
        ResponseObject ro = ResponseObject.newOkResponse();
        String formName = "";
        formName = FormCreateUtil.getNewFileName("upLoadhtml", formName, "", uploadHtmlName);
        try {
            FormCreateUtil.saveFormTmplate(formDefId, formItemDefId, formName, content, clientType, this.getContext(),
                    themeAppId, scheme, "", isShowSuc);
            ro.msg(I18nRes.findValue("_bpm.platform", "上传成功"));
        } catch (Exception ex) {
            ro.err();
            ro.msg(I18nRes.findValue("_bpm.platform", "上传失败"));
        }
        return ro.toString();
    }

    /**
     * Removes one client from a form item. It drops the client from the theme JSON and deletes
     * that client's template files for the item. If the item is the master, it also deletes that
     * client's files for every sub item, then stores the item. Managed forms throw
     * AWSForbiddenException, and an unknown item returns an ok response with no message.
     */
    public String removeFormClient(String formDefId, String clientType, String themeAppId, boolean isRemoveFormModel,
            String formItemDefId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        FormItemModel itemModel = null;
        FormModel formModel = FormCache.getInstance().getModel(formDefId);
        if (ManagedControl.getInstance().isManaged(formModel)) {
            throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform", "模型受管操作被拒绝"));
        } else {
            if (formItemDefId.equals("")) {
                itemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
            } else {
                itemModel = FormCache.getInstance().getItemModel(formItemDefId);
            }
            if (itemModel != null) {
                String equipmentJSONArrayStr = itemModel.getTheme();
                String newTheme = FormDesignUtil.getRemoveItemToStr(equipmentJSONArrayStr, clientType);
                itemModel.setTheme(newTheme);
                List<String> clients = new ArrayList<String>();
                clients.add(clientType);

                FormDesignUtil.deleteFormPhysicalFile(clients, formModel, itemModel);

                FormItemModel masterItemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
                if (masterItemModel.getId().equals(itemModel.getId())) {

                    List<FormItemModel> subFormsItems = FormDesignUtil.getSubItemModelsByFromId(formDefId);
                    for (FormItemModel formItemModel : subFormsItems) {
                        FormDesignUtil.deleteFormPhysicalFile(clients, formModel, formItemModel);
                    }
                }

                try {

                    FormDaoFactory.createFormItem().store(itemModel);
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                } catch (Exception ex) {
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
            }
        }
        return ro.toString();
    }

    /**
     * Clears a sub grid's template for one client. The template file is deleted only when no more
     * than one sub item in the app refers to that name, as counted by getSubtmpFileNameCount. The
     * entry is then blanked, the item takes the master's scheme and theme, and it is stored. The
     * response carries the refreshed grid template JSON under "template".
     */
    public String removeSubGridTemplateFile(String formDefId, String formItemId, String client) {
        ResponseObject ro = ResponseObject.newOkResponse();
        FormModel model = FormCache.getInstance().getModel(formDefId);
        FormItemModel masterItem = FormCache.getInstance().getMastFormItemModel(formDefId);
        FormItemModel formItem = FormCache.getInstance().getItemModel(formItemId);
        if (formItem != null) {
            String subGridTemplateFile = formItem.getTemplateFile();
            if (!subGridTemplateFile.equals("")) {
                JSONObject subGridTemplateJson = JSONObject.parseObject(subGridTemplateFile);
                String tmpFileName = UtilJson.optString(subGridTemplateJson, client);
                try {
                    if (model != null) {
                        String appId = model.getAppId();
                        boolean save = true;
                        if (!tmpFileName.equals("")) {
                            Map<String, FormModel> fms = FormCache.getInstance().getList().get(appId);
                            // The labelled block lets the loop stop, keeping the file, as soon as
                            // the name is found in more than one sub item.
                            l1: if (fms != null) {
                                for (FormModel fm : fms.values()) {
                                    List<FormItemModel> items = fm.getFormItems();
                                    if (items != null) {
                                        int count = getSubtmpFileNameCount(model.getAppId(), tmpFileName);
                                        if (count > 1) {
                                            save = false;
                                            break l1;
                                        }
                                    }
                                }
                            }
                            if (save == true) {
                                FormDesignUtil.deleteFormTemplet(appId, tmpFileName);
                            }
                        }

                    }

                    subGridTemplateJson.put(client, "");
                    if (masterItem != null) {
                        formItem.setScheme(masterItem.getScheme());
                        formItem.setTheme(masterItem.getTheme());
                    }

                    formItem.setTemplateFile(subGridTemplateJson.toString());
                    FormDaoFactory.createFormItem().store(formItem);
                    String newGridTemplateFiles = FormDesignUtil.getGridTemplateFilesToJSON(formDefId, client);
                    ro.put("template", newGridTemplateFiles);
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                } catch (Exception ex) {
                    System.err.println(ex.getMessage());
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
            }
        }

        return ro.toString();
    }

    /**
     * Counts sub items, across every form of the app, whose templateFile JSON text contains
     * tmpFileName as a substring. A match under any client key counts, and "A.htm" also matches an
     * entry "XA.htm".
     */
    public int getSubtmpFileNameCount(String appId, String tmpFileName) {
        int count = 0;

        Map<String, FormModel> forms = FormCache.getInstance().getListByApp(appId);
        Iterator it = forms.values().iterator();
        while (it.hasNext()) {
            FormModel model = (FormModel) it.next();
            if (model != null) {
                List<FormItemModel> itemList = FormCache.getInstance().getSubFormItemList(model.getId());
                for (FormItemModel formItemModel : itemList) {
                    if (formItemModel.getTemplateFile().indexOf(tmpFileName) > -1) {
                        count++;
                    }
                }

            }

        }

        return count;
    }

    /**
     * Deletes the files in the platform's temporary upload directory (TemplateUp/Html), then
     * reloads the app's HTML page templates. Always returns "".
     */
    public String clearTempDir(String appId) {
        DCUtil.getInstance();
        DCContext dcContext = DCUtil.createTempFileContext("_bpm.platform",
                "TemplateUp", "Html", null);
        File dir = new File(dcContext.getPath());
        File sourceFile = null;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files.length > 0) {
                sourceFile = files[0];
            }
        }

        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        HtmlPageTemplate.loadInstancesByApp(appId);
        return "";
    }

    /**
     * Empties the same temporary upload directory, then renders the upload page for the app with
     * fixed type flags and the session id as a hidden input.
     */
    public String getUpModelPage(String appId) {

        DCUtil.getInstance();
        DCContext dcContext = DCUtil.createTempFileContext("_bpm.platform",
                "TemplateUp", "Html", null);

        File dir = new File(dcContext.getPath());
        if (dir.exists()) {
            try {
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("flag1", "eform");
        macroLibraries.put("flag2", "html");
        macroLibraries.put("type", "html");
        macroLibraries.put("sid", "<input type=hidden name=sid value='" + getContext().getSessionId() + "'/>\n");
        macroLibraries.put("rootDir", "FormModel");
        return HtmlPageTemplate.merge(appId, "client.ui.upfile.htm", macroLibraries);
    }

    /**
     * Copies a template into a temporary download context in 1024-byte chunks and returns a page
     * with its download URL. A name whose path resolves outside the template directory fails the
     * isTemplateFile check and throws FileNotFoundException. Any failure becomes
     * "error:<message>", which getFormDownload shows.
     */
    public String getDownModelPage(String appId, String modelName) {
        DCUtil.getInstance();
        DCContext dcContext = DCUtil.createTempFileContext("_bpm.platform",
                "TemplateDown", "Html", null);
        dcContext.setSession(getContext());

        dcContext.setFileName(modelName);

        StringBuilder response = new StringBuilder();
        try {
            String path = FormTemplateUtil.getHtmlFileName(appId, modelName);
            if (!isTemplateFile(appId, modelName)) {
                throw new FileNotFoundException(modelName);
            }
            FileInputStream bf = new FileInputStream(path);
            FileOutputStream fo = new FileOutputStream(dcContext.getFilePath());
            byte[] b = new byte[1024];
            int len = -1;
            while ((len = bf.read(b)) != -1) {
                fo.write(b, 0, len);
            }
            fo.flush();
            fo.close();
            bf.close();
            response.append(dcContext.getDownloadURL());
        } catch (Exception e) {
            e.printStackTrace(System.err);
            response.append("error:").append(e.getMessage());
        }
        return getFormDownload(response.toString(), modelName);
    }

    /**
     * Resolves both paths canonically, so ".." parts and links are resolved first. Returns true
     * only when the file lies inside the app's HTML template directory; an IO error gives false.
     */
    private boolean isTemplateFile(String appId, String fileName) {
        try {
            File baseDir = new File(FormTemplateUtil.getHtmlFilePath(appId)).getCanonicalFile();
            File file = new File(FormTemplateUtil.getHtmlFileName(appId, fileName)).getCanonicalFile();
            return file.toPath().startsWith(baseDir.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    private String getFormDownload(String url, String filename) {

        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>" + "<title>"
                + I18nRes.findValue("_bpm.platform", "表单模板下载")
                + "</title></head>" + "<body style='font-size:13px;'>");

        // For an error string the message starts after "error:", six characters past the index of
        // "error", and is escaped before display.
        if (url.startsWith("error")) {
            sb.append("<div style='margin-top:0px;margin-left:0px;'><b><font color=red>"
                    + "<img src='../apps/_bpm.platform/img/model/warning.png' border=0>&nbsp;&nbsp;"
                    + I18nRes.findValue("_bpm.platform", "无法下载表单模板")
                    + "！</font></b></div>");
            sb.append("<br><div style='margin-left:20px;margin-right:10px;'><b>"
                    + I18nRes.findValue("_bpm.platform", "错误信息")
                    + "：</b><br>").append(url.substring(url.indexOf("error") + 6).replace("<", "&lt;").replace(">", "&gt;")).append("</div>");
        } else {
            sb.append("<div style='margin-top:0px;margin-left:0px;'><b>"
                    + I18nRes.findValue("_bpm.platform", "操作提示表单模板已准备好请点击下载") + "<a href='").append(url).append(
                    "'><img src='../commons/img/model/biz/form16.png' width='16' border=0 align='absmiddle'>" + filename.replace("<", "&lt;").replace(">", "&gt;")
                    + "</a></b></div>");
            sb.append("<br><br><br>").append("<div style='margin-top:20px;'><font color=gray><b>"
                    + I18nRes.findValue("_bpm.platform", "说明") + "：</b>"
                    + I18nRes.findValue("_bpm.platform", "您可以将表单模板下载到本地进行编辑")
                    + "</font>");

        }
        sb.append("</body></html>");

        return sb.toString();
    }

    public String getLogoList(String appId, String fileName) {
        ResponseObject result = ResponseObject.newOkResponse();
        JSONArray list = new JSONArray();
        try {
            String filePath = getFormLogoRootPath(appId);
            // Removes the trailing slash: ".../formLogo/" becomes ".../formLogo".
            filePath = filePath.substring(0, filePath.lastIndexOf("/"));
            File file = new File(filePath);

            if (!file.exists()) {
                file.mkdirs();
            }
            String[] filename = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.toLowerCase().endsWith(".png")) {

                        return true;
                    }
                    return false;
                }
            });
            DCContext dc;
            for (int i = 0; i < filename.length; i++) {
                String newFileName = filename[i];
                dc = new DCContext(super.getContext(),
                        DCProfileManager.getDCProfile(appId, "!form-logo"), appId, "formLogo", "logo", newFileName);
                JSONObject json = new JSONObject();
                json.put("filename", dc.getFileName());
                json.put("filepath", getAtSidURL(dc.getDownloadURL() + "&tmp=" + Math.random()));
                json.put("src", dc.getDownloadURL() + "&tmp=" + Math.random());
                list.add(json);
            }

            result.put("logoList", list);
        } catch (Exception e) {
            e.printStackTrace();
            result.err(e.getMessage());
        }

        return result.toString();

    }

    private String getFormLogoRootPath(String appId) {
        AppContext appContext = SDK.getAppAPI().getAppContext(appId);
        return appContext.getPath() + "formLogo/";
    }

    private String getAtSidURL(String url) {
        if (url.indexOf("sid=") > -1) {
            Pattern pattern = Pattern.compile("sid=([^&]*)");
            Matcher matcher = pattern.matcher(url);
            String replacement;
            while (matcher.find()) {
                String tmpFind = matcher.group();
                replacement = "";
                replacement = "sid=@sid";
                url = url.replace(tmpFind, replacement);
            }
        }
        return url;
    }

    /**
     * Deletes a logo. Stored PNG names go through DCUtil.decryptFileName, and the first whose
     * decoded name equals logoName is deleted. The success message is set only if that file
     * existed; with no match the response is ok with no message.
     */
    public String removeLogo(String appId, String logoName) {
        ResponseObject result = ResponseObject.newOkResponse();
        DCContext dc = new DCContext(this.getContext(), DCProfileManager.getDCProfile(appId, "!form-logo"), appId,
                "formLogo", "logo", logoName);
        try {
            if (dc != null) {
                String filePath = dc.getFilePath();
                filePath = getFormLogoRootPath(appId);
                File file = new File(filePath);
                String[] filename = file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name.toLowerCase().endsWith(".png")) {
                            return true;
                        }
                        return false;
                    }
                });

                for (int i = 0; i < filename.length; i++) {
                    DCUtil.getInstance();
                    String newFileName = DCUtil.decryptFileName(filename[i]);
                    dc = new DCContext(super.getContext(), DCProfileManager.getDCProfile(appId, "!form-logo"), appId,
                            "formLogo", "logo", newFileName);
                    if (newFileName.equals(logoName)) {
                        String logoPath = getFormLogoRootPath(appId) + filename[i];
                        File f = new File(logoPath);
                        if (f.exists()) {
                            f.delete();
                            result.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            result.err(e.getMessage());
        }

        return result.toString();
    }

    /**
     * Stores the new default language on the form model. An unknown form id still returns an ok
     * response.
     */
    public String changeMultilanguage(String formDefId, String multiLanguage) {
        ResponseObject result = ResponseObject.newOkResponse();
        FormModel formModel = FormCache.getInstance().getModel(formDefId);
        if (formModel != null) {
            formModel.setDefaultLanguage(multiLanguage);
            FormDaoFactory.createForm().store(formModel);
        }
        return result.toString();
    }

    /**
     * Creates a 150x150 QR code PNG, UTF-8 encoded, for the form's mobile preview URL in a
     * temporary file context. It returns an <img> tag and the URL. The base is the configured
     * mobile URL with any trailing slash removed and "/r/w" appended, or "./w" when none is
     * configured. Errors give an error response carrying the exception message.
     */
    public String getFormMobileERCode(UserContext uc, String formDefId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            new SSOUtil();

            String bpmPortalHost = AWSPortalConf.getMobileUrl();
            if (UtilString.isEmpty(bpmPortalHost)) {
                bpmPortalHost = "./w";
            } else {
                if (bpmPortalHost.endsWith("/")) {
                    bpmPortalHost = bpmPortalHost.substring(0, bpmPortalHost.length() - 1);
                }
                bpmPortalHost = bpmPortalHost + "/r/w";
            }
            String formURL = bpmPortalHost + "?sid=" + uc.getSessionId()
                    + "&cmd=CLIENT_M_FORM_DESIGN_MOBILE_DISPLAY_PREVIEW&formDefId=" + formDefId + "&client=mobile";

            String fileSuffix = "png";

            String fileName = formDefId + "." + fileSuffix;

            DCUtil.getInstance();
            DCContext dcContext = DCUtil.createTempFileContext("_bpm.platform",
                    formDefId, formDefId, fileSuffix);
            dcContext.setSession(uc);
            dcContext.setFileName(fileName);
            File outputFile = new File(dcContext.getFilePath());
            int size = 150;
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new MultiFormatWriter().encode(formURL, BarcodeFormat.QR_CODE, size, size, hints);
            MatrixToImageWriter.writeToFile(bitMatrix, fileSuffix, outputFile);
            ro.put("html", "<img src=" + dcContext.getDownloadURL() + "/>");
            ro.put("mobileUrl", formURL);
        } catch (Exception e) {
            ro = ResponseObject.newErrResponse();
            ro.err(ExceptionUtil.getMessage(e));
            return ro.toString();
        }

        return ro.toString();

    }

    /**
     * Mobile preview page; only the form id, client and session id are passed to the template.
     */
    public String getFormMobilePreview(String formDefId, String client) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("formDefId", formDefId);
        macroLibraries.put("client", client);
        macroLibraries.put("sid", super.getContext().getSessionId());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.designer.mobile.preview.htm",
                macroLibraries);
    }

    /**
     * Tablet preview page; built the same way as the mobile one, with the tablet template.
     */
    public String getFormTabletPreview(String formDefId, String client) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("formDefId", formDefId);
        macroLibraries.put("client", client);
        macroLibraries.put("sid", super.getContext().getSessionId());
        return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.designer.tablet.preview.htm",
                macroLibraries);
    }


}
