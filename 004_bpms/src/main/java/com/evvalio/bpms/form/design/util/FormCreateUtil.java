/*
 * Builds and saves the HTML template that a form uses on one client type (pc, tablet or mobile).
 * createFormTemplateByClient runs only when the form's main item has no template for that client.
 * It picks a theme template and produces content through getFormTmplateContent, which dispatches
 * on URL form first and then on the program type: designer, upLoadhtml, template, or the theme
 * default. It then derives a file name, strips the designer-only CSS, and passes the result to
 * saveFormTmplate. addEditorCss and removeEditorCss work as a pair: the first adds editor
 * stylesheets and rewrites the theme and colour-scheme links in theme content, and the second
 * takes the editor blocks out again before saving.
 */
package com.evvalio.bpms.form.design.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.theme.FormTheme;
import com.evvalio.bpms.form.design.theme.FormThemeManager;
import com.evvalio.bpms.form.design.web.FormDesignerWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class FormCreateUtil {
    /**
     * 判断是否是首次检出,首次检出创建文件
     *
     * @param client
     * @param programType
     * @param formModel
     * @param targetAppId
     * @param formName
     * @param templateName
     * @param uploadHtml
     * @param _me
     * @param layoutType
     * @param columnType
     * @param scheme
     * @param formType
     * @param isShowSuc
     * @param isURLForm   是否是URL表单
     */
    public static void createFormTemplateByClient(String client, String programType, FormModel formModel, String targetAppId, String formName, String templateName, String uploadHtml, UserContext _me, String layoutType, String columnType, String scheme, String formType, boolean isShowSuc, boolean isURLForm) {

        // The existence check uses the main item model from FormCache, so a template that already
        // exists for this client is left untouched and nothing is generated or saved.
        boolean isExist = FormDesignUtil.hasTemplateFile(FormCache.getInstance().getMastFormItemModel(formModel.getId()), client);
        if (!isExist) {
            String clinetTemplate = getThemeTemplate(client);

            String content = getFormTmplateContent(programType, targetAppId, client, clinetTemplate, formModel, templateName, uploadHtml, false, "", _me, layoutType, targetAppId, columnType, isURLForm);
            // Generated forms get the form type as a prefix. For example, formType "eform" and
            // formName "Leave" give "eform-Leave". Upload and template programs skip this because
            // getNewFileName replaces their name anyway.
            if (!programType.equals("upLoadhtml") && !programType.equals("template")) {
                formName = formType + "-" + formName;
            }
            formName = getNewFileName(programType, formName, templateName, uploadHtml);

            // Content from the default theme path has editor CSS added by addEditorCss; it must be
            // stripped so the saved template does not carry designer-only styles.
            String saveContent = removeEditorCss(content, targetAppId, client);
            saveFormTmplate(formModel.getId(), "", formName, saveContent, client, _me, targetAppId, scheme, formType, isShowSuc);

        }
    }

    /**
     * 取得新文件名
     *
     * @param programType
     * @param formName
     * @param templateName
     * @param uploadHtml
     * @return
     */
    public static String getNewFileName(String programType, String formName, String templateName, String uploadHtml) {

        // Only upLoadhtml and template change the name; any other program type returns formName
        // unchanged. The cut happens at the first ".htm", so "leave.html" becomes "leave".
        if (programType.equals("upLoadhtml")) {
            //上传的查看是不是有.htm 扩展名.
            if (uploadHtml.indexOf(".htm") > -1) {
                uploadHtml = uploadHtml.substring(0, uploadHtml.indexOf(".htm"));
            }
            formName = uploadHtml;
        } else if (programType.equals("template")) {
            if (templateName.indexOf(".htm") > -1) {
                templateName = templateName.substring(0, templateName.indexOf(".htm"));
            }
            formName = templateName;
        }
        return formName;
    }


    /**
     * 画面模板
     *
     * @param client
     * @return
     */
    public static String getThemeTemplate(String client) {

        String themeTemplate = "";
        // Only mobile gets its own theme template. Tablet and every other client fall through to
        // the same file.
        if (client.equals("mobile")) {
            themeTemplate = "console.m.form.theme.mobile.htm";

        } else if (client.equals("tablet")) {
            themeTemplate = "console.m.form.theme.htm";
        } else {
            themeTemplate = "console.m.form.theme.htm";
        }
        return themeTemplate;
    }

    /**
     * 取得上传复制的元素
     *
     * @param formDefId
     * @param formItemDefId
     * @param client
     * @param uploadHtml
     * @param isAnalysis
     * @param _me
     * @return
     */
    public static String getUploadContent(String formDefId, String formItemDefId, String client, String uploadHtml, boolean isAnalysis, UserContext _me, String layoutType) {

        FormDesignerWeb web = new FormDesignerWeb(_me);

        // Unlike getNewFileName, this only trims when the name ends with ".htm", so "a.html" is
        // passed on unchanged.
        if (uploadHtml.endsWith(".htm")) {
            uploadHtml = uploadHtml.substring(0, uploadHtml.indexOf(".htm"));
        }
        String uploadFileName = FormDesignUtil.getFormNameByClient(uploadHtml, client, "", "");

        String content = web.getHtmlEditWeb(formDefId, formItemDefId, uploadFileName, isAnalysis, client, layoutType, "updateTemplt");

        return content;
    }

    /**
     * 取得页面元素
     *
     * @param programType
     * @param themeAppId
     * @param client
     * @param clientTemplate
     * @param model
     * @param templateName
     * @param uploadHtml
     * @param isAnalyze
     * @param formItemDefId
     * @param _me
     * @param layoutType
     * @param columnType
     * @return
     */
    public static String getFormTmplateContent(String programType, String themeAppId, String client, String clientTemplate, FormModel model, String templateName, String uploadHtml, boolean isAnalyze, String formItemDefId, UserContext _me, String layoutType, String preThemeAppId, String columnType, boolean isURLForm) {
        String content = "";
        FormDesignerWeb web = new FormDesignerWeb(_me);
        String formDefId = model.getId();
        // A URL form takes precedence over every program type, so programType is ignored when
        // isURLForm is true.
        if (isURLForm) {
            content = FormURLUtil.getURLContent(client, formDefId, themeAppId, _me);
        } else if (programType.equals("designer")) {//设计器

            // On mobile, the caller's layoutType is replaced by a fixed one-column, five-row
            // layout.
            if (client.equals("mobile")) {
                JSONObject json = new JSONObject();
                json.put("type", "columnN");
                json.put("row", 5);
                json.put("column", 1);
                layoutType = json.toString();
            }

            // getFormStructure receives the container markup with its placeholder, followed by a
            // hyphen and the layout string.
            content = "<div id='aws-form-container' class='aws-form-ux-container' style='width:100%;height:100%;'>[#Evvalio]</div>" + "-" + layoutType;
            content = FormDesignUtil.getFormStructure(_me, content, model);

        } else if (programType.equals("upLoadhtml")) {//上传

            //上传的查看是不是有.htm 扩展名.
            if (uploadHtml.indexOf(".htm") > -1) {
                uploadHtml = uploadHtml.substring(0, uploadHtml.indexOf(".htm"));
            }

            String uploadFileName = "";
            // Names containing "{" are resolved through getTemplateFile; plain names go through
            // getFormNameByClient for the client.
            if (uploadHtml.indexOf("{") == -1) {
                uploadFileName = FormDesignUtil.getFormNameByClient(uploadHtml, client, "", "");
            } else {
                uploadFileName = FormDesignUtil.getTemplateFile(uploadHtml, client);
            }
            content = web.getHtmlEditWeb(formDefId, "", uploadFileName, isAnalyze, client, "", "");
        } else if (programType.equals("template")) {

            // Starts from the form's main item and switches to the specific item only when
            // formItemDefId is non-empty. If the chosen item is missing, content stays "".
            FormItemModel itemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
            if (!formItemDefId.equals("")) {

                itemModel = FormCache.getInstance().getItemModel(formItemDefId);
            }

            if (itemModel != null) {
                String name = templateName;
                if (templateName.indexOf(".htm") > -1) {
                    name = name.substring(0, templateName.indexOf(".htm"));
                }
                // templateName is reused here to hold the resolved file name, not the raw name
                // passed in.
                templateName = "";
                if (name.indexOf("{") == -1) {
                    templateName = FormDesignUtil.getFormNameByClient(name, client, "", "");
                } else {
                    templateName = FormDesignUtil.getTemplateFile(name, client);
                }

                content = web.getHtmlEditWeb(formDefId, "", templateName, isAnalyze, client, layoutType, "");
            }
        } else {//其他走默认逻辑
            // In the default path, columnType is what reaches getContent's layoutType parameter.
            content = getContent(client, themeAppId, clientTemplate, model, formItemDefId, preThemeAppId, columnType);
        }
        return content;
    }

    /**
     * 获取模板内容
     *
     * @param client         pc tablet mobile
     * @param themeAppId     主题表单
     * @param clientTemplate 模板
     * @param formModel      表单模型
     * @param formItemDefId  表单元素
     * @param preThemeAppId  之前的主题
     * @return
     */
    public static String getContent(String client, String themeAppId, String clientTemplate, FormModel formModel, String formItemDefId, String preThemeAppId, String layoutType) {
        String content = new String();
        // extParams stays empty and is only passed to mobile content, so layoutType reaches the
        // theme only on the pc branch.
        Map<String, String> extParams = new HashMap<String, String>();

        // If no theme instance is built, a localized error message is returned as the content
        // instead of throwing. A caller such as createFormTemplateByClient would then save that
        // message.
        FormTheme theme = FormThemeManager.getInstance(themeAppId, client, clientTemplate);
        if (theme != null) {
            Map<String, String> parmas = new HashMap<String, String>();
            parmas.put("layoutType", layoutType);

            FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
            if (client.equals("pc")) {
                content = theme.getContent(themeAppId, formModel, formItemModel, parmas);
            } else {
                content = theme.getMobileContent(themeAppId, formModel, formItemModel, extParams);
            }
            //添加设计器所用css
            content = addEditorCss(formModel.getId(), formItemDefId, content, themeAppId, client, preThemeAppId);
        } else {
            content = I18nRes.findValue("_bpm.platform", "构造风格实例对象失败请检查错误日志");
        }
        return content;
    }

    /**
     * 取得模板CSS名称
     *
     * @param client
     * @return
     */
    public static String getThemeCssName(String client) {
        // The file name depends only on the client: mobile gives theme_m.css, tablet gives
        // theme_t.css, and any other value gives theme.css.
        String themeCss = "";
        if (client.equals("mobile")) {
            themeCss = "theme_m.css";

        } else if (client.equals("tablet")) {
            themeCss = "theme_t.css";
        } else {
            themeCss = "theme.css";
        }
        return themeCss;
    }

    /**
     * addEditorCss skips all of its work when content already contains this marker, and
     * removeEditorCss deletes it.
     */
    public final static String EDITOR_CSS_FLAG = "<!--" + I18nRes.findValue("_bpm.platform", "设计器所用") + "css-->"; // 不可修改否则有问题

    /**
     * These exact link blocks are inserted by addEditorCss (pc gets EDITOR_CSS, other clients get
     * EDITOR_MOBILE_CSS) and looked up again by removeEditorCss.
     */
    public final static String EDITOR_CSS = "<link rel='stylesheet' href='../commons/css/awsui.css'>" +
            "<link type='text/css' rel='stylesheet' href='../apps/_bpm.platform/css/model/console.m.form.designer.editor.inner.css'>";
    public final static String EDITOR_MOBILE_CSS = "<link rel='stylesheet' href='../commons/css/awsui.css'>" +
            "<link type='text/css' rel='stylesheet' href='../apps/_bpm.platform/css/model/console.m.form.designer.editor.inner.mobile.css'>" +
            "<link type='text/css' rel='stylesheet' href='../apps/_bpm.portal/css/client.bpm.form.mobile.common.css'>";

    /**
     * 添加表单设计器所用css,防止在样式CSS覆盖表单设计器所用
     *
     * @param content
     * @param themeId
     * @param client
     * @param preThemeAppId
     * @return
     */
    public static String addEditorCss(String formDefId, String formItemDefId, String content, String themeId, String client, String preThemeAppId) {

        StringBuilder css = new StringBuilder();
        String themeCssName = "";
        // The whole rewrite is guarded by the marker, so content that already carries it comes
        // back unchanged.
        if (content.indexOf(EDITOR_CSS_FLAG) == -1) {
            themeCssName = getThemeCssName(client);

            // An empty themeId falls back to _bpm.platform, which affects both the theme CSS path
            // and the AppContext lookup below.
            if (themeId.equals("")) {
                themeId = "_bpm.platform";
            }
            //插入 awsui.css
            css.append("[#AWSUIImport]");
            if (client.equals("pc")) {
                css.append(EDITOR_CSS);
            } else {
                css.append(EDITOR_MOBILE_CSS);
            }

            content = content.replaceAll("\\[#AWSUIImport\\]", css.toString());
            //替换theme

            String preThemeCss = "<link type='text/css' rel='stylesheet' id='themeCss' href='../apps/" + preThemeAppId + "/css/theme/" + themeCssName + "(\\?v=\\d+)?' name='themeCss'/>";
            content = content.replaceAll(preThemeCss, "");

            String themeCssNoHead = "<link type='text/css' rel='stylesheet' id='themeCss' href='../apps/" + themeId + "/css/theme/" + themeCssName + "(\\?v=\\d+)?' name='themeCss'/>";
            content = content.replaceAll(themeCssNoHead, "");

            String themeCss = "<link type='text/css' rel='stylesheet' id='themeCss' href='../apps/" + themeId + "/css/theme/" + themeCssName + "' name='themeCss'/>\n</head>";
            content = content.replaceAll("</head>", themeCss);

            //修改主题
            String formId = formDefId;
            String formItemId = formItemDefId;
            //获取主题
            AppContext themeApp = AppsAPIManager.getInstance().getAppContext(themeId);
            if (themeApp == null) {
                themeApp = AppsAPIManager.getInstance().getRootApp();
            }
            String scheme = themeApp.getProperty("scheme");

            //优先使用当前表单的配置
            if (!formId.equals("")) {
                FormItemModel itemModel = FormCache.getInstance().getMastFormItemModel(formId);
                if (!formItemId.equals("")) {
                    itemModel = FormCache.getInstance().getItemModel(formItemId);
                }
                String tmpScheme = FormDesignUtil.getScheme("pc", itemModel);
                if (!tmpScheme.equals("")) {
                    scheme = "../apps/_bpm.platform/css/colorschemes/" + tmpScheme;
                }
            }
            //默认风格
            if (scheme.equals("")) {
                scheme = "../apps/_bpm.platform/css/colorschemes/scheme_aws.css";
            }
            // Only a scheme link whose href matches the chosen scheme is rewritten, and only to
            // drop its version suffix. Other scheme links are left as they are.
            String schemeCssWithVersion = "<link rel='stylesheet' id='schemeCss' href='" + scheme + "(\\?v=\\d+)?'  name='schemeCss'/>";
            String schemeCss = "<link rel='stylesheet' id='schemeCss' href='" + scheme + "'  name='schemeCss'/>";
            content = content.replaceAll(schemeCssWithVersion, schemeCss);
        }
        return content;
    }

    /**
     * 移除表单设计器所用css,防止在样式CSS覆盖表单设计器所用
     *
     * @param content
     * @param themeId
     * @param client
     * @return
     */
    public static String removeEditorCss(String content, String themeId, String client) {
        // This removes the marker and both editor link blocks only. The [#AWSUIImport] placeholder
        // and the theme and scheme links set by addEditorCss remain in the content.
        if (content.indexOf(EDITOR_CSS_FLAG) > -1) {
            content = content.replaceAll(EDITOR_CSS_FLAG, "");
        }

        if (content.indexOf(EDITOR_CSS) > -1) {
            content = content.replaceAll(EDITOR_CSS, "");
        }
        if (content.indexOf(EDITOR_MOBILE_CSS) > -1) {
            content = content.replaceAll(EDITOR_MOBILE_CSS, "");
        }
        return content;
    }

    /**
     * 保存表单模板
     *
     * @param formId
     * @param formItemDefId
     * @param formName
     * @param content
     * @param client
     * @param _me
     * @param themeAppId
     * @param scheme
     * @param formType
     * @param isShowSuc
     */
    public static void saveFormTmplate(String formId, String formItemDefId, String formName, String content, String client, UserContext _me, String themeAppId, String scheme, String formType, boolean isShowSuc) {

        // The stored file name is built from formName, client and formType. setModelName then
        // receives the content along with the theme app and scheme, and the trailing empty
        // arguments.
        String formNameHtml = FormDesignUtil.getFormNameByClient(formName, client, formType, "");
        FormDesignerWeb createTemplateWeb = new FormDesignerWeb(_me);
        createTemplateWeb.setModelName(formId, formItemDefId, formNameHtml, content, client, themeAppId, scheme, isShowSuc, "", "");
    }


}
