/*
 * Binds the form designer's named console and client actions to page-rendering, lookup and save
 * calls. Each handler builds a new FormListWeb, FormDesignerWeb or FormGridDesignerWeb from the
 * caller's UserContext, fills defaults for some blank parameters and returns the helper's string
 * result as is. The handlers share no state. Data only crosses calls through FormCache, which the
 * base-data save reads, and through the platform property that decides whether posted HTML arrives
 * Base64-encoded. The preview handlers register a new session for a client type and render the
 * form through FormEngine under that session's context instead of the caller's.
 */
package com.evvalio.bpms.form.design;

import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.design.web.FormDesignerWeb;
import com.evvalio.bpms.form.design.web.FormGridDesignerWeb;
import com.evvalio.bpms.form.design.web.FormListWeb;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * Holds no fields, so every handler works only with its arguments and the helper objects it
 * creates per call.
 */
@Controller
public class FormDesignerController
{
  @Mapping("CONSOLE_M_FORM_DESIGN_CREATEPAGE")
  public String getProcessDesignFormCreatePage(UserContext me, String appId, String groupName)
  {
    // Renders the page for creating a new form model in the given app and group.
    FormListWeb web = new FormListWeb(me);

    return web.getFormModelCreatePage(appId, groupName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_LIST")
  public String ProcessDesignFormList(UserContext me, String appId, String filterName, String groupName)
  {
    FormListWeb web = new FormListWeb(me);
    // The argument order differs from this method's signature: the group is passed before the
    // filter name.
    return web.getFormList(appId, groupName, filterName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_BASEDATA_OPEN")
  public String ProcessDesignFormBaseDataOpen(UserContext me, String formDefId, String client)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Opens the base-data editor for one form definition, with the client type passed through
    // unchanged.
    return web.getBaseDataPage(formDefId, client);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_HTMLEDIT_WEB")
  public String ProcessDesignFormHtmlEditWeb(UserContext me, String formDefId, String templateFileName, String formItemDefId, String targetAppId, String layoutType)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    String client = "";
    // The client is passed as an empty string and the fourth argument as true, so the HTML editor
    // opens with these fixed values whatever the request carries.
    return web.getHtmlEditWeb(formDefId, formItemDefId, templateFileName, true, client, layoutType, "");
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_REMOVE")
  public String ProcessDesignFormRemove(UserContext me, String groupName, String formDefId)
  {
    FormListWeb web = new FormListWeb(me);
    // Deletes the form definition within the named group; the helper builds the response string.
    return web.removeForm(groupName, formDefId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_BASEDATA_SAVE")
  public String ProcessDesignFormBaseDataSave(UserContext me, String formDefId, String formTitle, String groupName, String master, String isSupport, String url, String client, String urlHeight, boolean isManaged)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // The cached model supplies every property the request does not set. formDefId is expected to
    // name a form that FormCache holds.
    FormModel modelold = FormCache.getInstance().getModel(formDefId);
    FormModel model = new FormModel();
    // Old title and category are read before any setter runs, so saveFormAjax can compare them
    // with the new values.
    String oldTitle = modelold.getTitle();
    String oldCategoryName = modelold.getCategoryName();
    // Copies the cached model's properties into a fresh instance, so the setters below change the
    // new object and not the cached one.
    model.setModel(modelold);
    model.setTitle(formTitle);
    model.setCategoryName(groupName);
    model.setAdministrator(master);
    model.setUpdateUser(me.getUID());
    // The stored URL and URL height are rebuilt by FormURLUtil from the client type, form id and
    // submitted value, rather than taken straight from the request.
    String newURL = FormURLUtil.getNewURLJsonStr(client, formDefId, url);
    String newUrlHeight = FormURLUtil.getNewURLHeightJsonStr(client, formDefId, urlHeight);
    model.setUrl(newURL);
    model.setUrlHeight(newUrlHeight);

    // A null or empty group replaces the category set above with a fixed default name. For
    // example, groupName "" gives that default, while oldCategoryName still holds the cached
    // category.
    if ((groupName == null) || (groupName.equals(""))) {
      model.setCategoryName("未分类");
    }
    model.setManaged(isManaged);
    return web.saveFormAjax(model, client, url, oldTitle, oldCategoryName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_DISPLAY_FORMMODEL_DOWN")
  public String ProcessDesignFormDisplayDownFormModel(UserContext me, String appId, String modelName)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);

    // Only the empty string maps to the platform app id. A null appId does not match "".equals and
    // is passed on as null.
    if ("".equals(appId)) {
      appId = "_bpm.platform";
    }
    return web.getDownModelPage(appId, modelName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_DISPLAY_PREVIEW")
  public String ProcessDesignFormDisplayPreview(UserContext me, String formDefId, String client)
  {
    // A missing or empty client type falls back to "pc", so a desktop preview is the default.
    if (UtilString.isEmpty(client)) {
      client = "pc";
    }
    String uid = me.getUID();

    SessionModel sessionModel = null;
    // When validateSession returns 1, a new session of kind "A" is registered for the same user,
    // IP and language. It is tagged with the client type and given true and null as its last two
    // arguments.
    if (1 == me.validateSession())
    {
      SessionImpl mySession = new SessionImpl();

      sessionModel = mySession.registerSession("A", uid, me.getClientIP(), me.getLanguage(), client, true, null);
    }

    // The preview is rendered under the context of the newly registered session rather than the
    // designer's own, so it runs as that client type would see it.
    UserContext tabletContext = UserContext.fromSessionId(sessionModel.getSessionId());
    return new FormEngine(tabletContext, formDefId).getFormPreview(formDefId, client);
  }

  @Mapping("CLIENT_M_FORM_DESIGN_MOBILE_DISPLAY_PREVIEW")
  public String mobileFormDisplayPreview(UserContext me, String formDefId, String client)
  {
    // Same flow as the desktop preview, but an empty client type defaults to "mobile".
    if (UtilString.isEmpty(client)) {
      client = "mobile";
    }
    String uid = me.getUID();

    SessionModel sessionModel = null;
    if (1 == me.validateSession())
    {
      SessionImpl mySession = new SessionImpl();

      sessionModel = mySession.registerSession("A", uid, me.getClientIP(), me.getLanguage(), client, true, null);
    }

    UserContext tabletContext = UserContext.fromSessionId(sessionModel.getSessionId());
    return new FormEngine(tabletContext, formDefId).getFormPreview(formDefId, client);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_MOBILE_PREVIEW_ERCODE")
  public String DesignFormMobilePreviewERCode(UserContext me, String formDefId)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    String uid = me.getUID();

    SessionModel sessionModel = null;
    if (1 == me.validateSession())
    {
      SessionImpl mySession = new SessionImpl();

      // The registered session is always tagged "mobile", whatever device makes this request.
      sessionModel = mySession.registerSession("A", uid, me.getClientIP(), me.getLanguage(), "mobile", true, null);
    }

    UserContext tabletContext = UserContext.fromSessionId(sessionModel.getSessionId());
    // The helper is built from the designer's context, but the code page receives the mobile
    // session's context.
    return web.getFormMobileERCode(tabletContext, formDefId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_MOBILE_PREVIEW")
  public String DesignFormMobilePreview(UserContext me, String formDefId, String client)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Plain delegation; the client type is passed through without defaulting.
    return web.getFormMobilePreview(formDefId, client);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_TABLET_PREVIEW")
  public String DesignFormTablePreview(UserContext me, String formDefId, String client)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Plain delegation for the tablet preview page.
    return web.getFormTabletPreview(formDefId, client);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_DISPLAY_VIEWMODEL")
  public String ProcessDesignFormDisplayViewModel(UserContext me, String formDefId)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    return "";
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_DOWNLOADXML")
  public String ProcessDesignFormDownloadXML(UserContext me, String formDefId)
  {
    FormListWeb web = new FormListWeb(me);

    return "等待重构";
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_UPLOADXML")
  public String ProcessDesignFormUploadXMLWindow(UserContext me)
  {
    FormListWeb web = new FormListWeb(me);

    return "等待重构";
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_UPLOADXML_IMPORT")
  public String ProcessDesignFormUploadXMLImport(UserContext me, String appId, String groupName)
  {
    FormListWeb web = new FormListWeb(me);
    if ("".equals(appId)) {
      appId = "_bpm.platform";
    }

    return "等待重构";
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_CREATEPAGE_JSON")
  public String getProcessDesignFormCreateJSON(UserContext me, String appId, String groupName, String formId)
  {
    FormListWeb web = new FormListWeb(me);
    // Returns the form-creation data as JSON, with the same app and group inputs as the create
    // page plus a form id.
    return web.getFormModelCreateJSON(appId, groupName, formId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_CONFIG_SUBREPORT")
  public String ProcessDesignFormConfigSubSheet(UserContext me, String formDefId, String subReportId)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Opens the configuration page for one sub-report of the form.
    return web.configSubReportPage(formDefId, subReportId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_UITREEPAGE")
  public String ProcessDesignFormUItreePage(UserContext me, String formId)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Renders the tree page for the form's UI elements.
    return web.getUItreePage(formId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_UITREEJSON")
  public String ProcessDesignFormUItreeJSON(UserContext me, String formId, String pid, String fromItemId, String boName)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Returns one level of tree data. pid names the parent node, and fromItemId and boName narrow
    // the data to a form item and business object.
    return web.getUITreeJsonData(formId, pid, fromItemId, boName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_MANAGER_DATASOURCE")
  public String ProcessDesignFormAddSubSheet(UserContext me, String formDefId)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Opens the page for adding a sub-report data source to the given form.
    return web.addSubReportPage(formDefId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_MANAGER_DATASOURCE_GRIDJSON")
  public String ProcessDesignFormAddSubSheetGridJson(UserContext me, String formDefId, String query)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Returns grid rows for the data-source picker, filtered by query.
    return web.getGridJsonData(formDefId, query);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_ADD_DATASOURCE_ACTION")
  public String ProcessDesignFormAddSubSheetAction(UserContext me, String formDefId, String boModelId, String modifyData, String client)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Applies the submitted data-source changes (modifyData) for the business-object model to the
    // form, per client type.
    return web.addFormDataSourceAction(formDefId, boModelId, modifyData, client);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_DATASOURCE_REMOVE")
  public String ProcessDesignFormStoreRemove(UserContext me, String formDefId, String formItemDefIds)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // formItemDefIds is handed over as one string; removeFormItems decides how it is split.
    return web.removeFormItems(formDefId, formItemDefIds);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_DISPLAY_VERIFY")
  public String ProcessDesignFormDisplayVe(UserContext me, String formDefId, String formItemDefId, String client, String html, String hiddenFields)
  {
    // with firewall detection on, the client sends the HTML Base64-encoded
    if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isFirewallDetection", false)) {
      html = Base64Util.base64Decoder(html);
    }
    FormDesignerWeb web = new FormDesignerWeb(me);
    return web.validateFormJsonData(formDefId, formItemDefId, client, html, hiddenFields);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_STORE_SAVE")
  public String ProcessDesignFormStoreSave(UserContext me, String formItemDefId, String formDefId, String pageNum, String gridSetting, String xmlFile, String sheetOrderBy, String icon, String gridControl, String conditionControl, boolean isTool, String summaryControl, String ruleControl, boolean hiddenAddBtn)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // A null or empty page size becomes "0". Integer.parseInt then turns "0" into 0 and "20" into
    // 20, and throws NumberFormatException for text such as "abc".
    if ((pageNum == null) || ("".equals(pageNum))) {
      pageNum = "0";
    }
    return web.saveSheetDisplay(formItemDefId, formDefId, Integer.parseInt(pageNum), gridSetting, xmlFile, sheetOrderBy, icon, gridControl, conditionControl, isTool, summaryControl, ruleControl, hiddenAddBtn);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_SETVALIDATE_OPEN")
  public String getMetaDataDesignSetValidate(UserContext me, String boDefId, String mapId, String formDefId, String formItemDefId)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Opens the validation settings page for one field mapping (boDefId, mapId) in a form item.
    return web.getValidatePage(formDefId, formItemDefId, boDefId, mapId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_SETVALIDATE_SAVE")
  public String saveMetaDataDesignSetValidate(UserContext me, String formItemDefId, String formDefId, String boDefId, String mapId, String validateType, String validateErr, String validateTip, String validateRule)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Saves the validation type, error text, tip and rule for that field mapping.
    return web.saveValidateSetting(formItemDefId, formDefId, boDefId, mapId, validateType, validateErr, validateTip, validateRule);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_STORE_SAVEDM")
  public String ProcessDesignFormStoreSaveDM(UserContext me, String displayInfo)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // displayInfo carries the whole display model to save; its format is parsed by the helper.
    return web.saveDisplayModel(displayInfo);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_STORE_SAVEUSEVALUE")
  public String ProcessDesignFormStoreSaveUseValue(UserContext me, String displayInfo, boolean isUseValue)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Saves the display model with the flag for using stored values.
    return web.saveDisplayModelUseValue(displayInfo, isUseValue);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_EDITSHEET_HEAD")
  public String ProcessDesignFormEditSheetHead(UserContext me, String formItemDefId)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Opens the header editor for the grid of the given form item.
    return web.openSheetHeadEditor(formItemDefId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_MULTIHEADER_OPEN")
  public String fromEditMultiheaderOpen(UserContext me, String multiheader, String fieldsInfo)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Opens the multi-level header editor from the current header definition and field list.
    return web.fromEditMultiheaderOpen(multiheader, fieldsInfo);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_FORM_CONTROL_OPEN")
  public String ProcessDesignFormControlOpen(UserContext me, String formItemDefId, String formDefId)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Opens the control editor for one form item of the form.
    return web.openControlHeadEditor(formItemDefId, formDefId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_DW_CONDITIONFIELD")
  public String getDWConditionFields(UserContext me, String dwId, String dwViewId)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Returns the condition fields of one view of a data window.
    return web.getDWConditionFields(dwId, dwViewId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_OPEN")
  public String ProcessDesignFormOpen(UserContext me, String formDefId, String pageType, int selectIndex, String appId)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);

    // A null or empty page type becomes "1", then parseInt converts it. For example, "" gives 1
    // and "3" gives 3; non-numeric text throws NumberFormatException.
    if ((pageType == null) || (pageType.equals(""))) {
      pageType = "1";
    }
    return web.getFormPage(formDefId, Integer.parseInt(pageType), selectIndex, appId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_DISPLAY_OPEN")
  public String ProcessDesignFormDisplayOpen(UserContext me, String formDefId, String templateFileName, String formItemDefId, String targetAppId, String clientType, String boName, String layoutType, String categoryName, boolean isgrid, String crateType)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);

    // All parameters pass through unchanged, including the crateType spelling expected by the
    // helper.
    return web.getDisplayPage(formDefId, templateFileName, formItemDefId, targetAppId, clientType, boName, layoutType, categoryName, isgrid, crateType);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE")
  public String SaveFormModelDesignCreateAndMaps(UserContext me, String appId, String isCreate, String formName, String formType, String createFormData, String columnType)
  {
    FormListWeb web = new FormListWeb(me);
    // The trailing true is fixed for every call from this action.
    return web.formModelCreateAndAjaxSave(appId, formName, formType, isCreate, createFormData, columnType, true);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_HTMLEDIT_SAVE")
  public String ProcessDesignFormHtmlEditSave(UserContext me, String formDefId, String templateFileName, String htmlContext, String formItemDefId, String clientType, String themeAppId, String scheme, boolean isShowSuc, String hiddenFields, String newTitle)
  {
    // with firewall detection on, the client sends the HTML Base64-encoded
    if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isFirewallDetection", false)) {
      htmlContext = Base64Util.base64Decoder(htmlContext);
    }
    FormDesignerWeb web = new FormDesignerWeb(me);
    // For mobile, any "_m" suffix is cut at its first occurrence before the name is normalised, so
    // appending "_m.htm" below does not double it.
    if ((clientType.equals("mobile")) && (templateFileName.indexOf("_m") > -1))
      templateFileName = templateFileName.substring(0, templateFileName.indexOf("_m"));
    // FormDesignUtil gives the base template name for the client type; the extension is appended
    // next.
    templateFileName = FormDesignUtil.getFormName(templateFileName, clientType);
    // pc and tablet share ".htm", and mobile gets "_m.htm". For example, mobile with "order_m"
    // becomes "order" and then, after getFormName, gets "_m.htm" appended. Any other client type
    // gets no extension.
    if ((clientType.equals("pc")) || (clientType.equals("tablet")))
      templateFileName = templateFileName + ".htm";
    else if (clientType.equals("mobile")) {
      templateFileName = templateFileName + "_m.htm";
    }
    // Saves the edited HTML under the computed template name. isShowSuc, hiddenFields and newTitle
    // go through unchanged.
    return web.setModelName(formDefId, formItemDefId, templateFileName, htmlContext, clientType, themeAppId, scheme, isShowSuc, hiddenFields, newTitle);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE_AJAX")
  public String saveFormModelDesignCreateAjax(UserContext me, String client, String formDefId, String formFileName, String formItemDefId, String themeAppId, String preThemeAppId, String layoutType, String categoryName, boolean isgrid, boolean isURLForm, String themeStructure)
  {
    FormListWeb web = new FormListWeb(me);
    // Only the empty string maps to the platform app id; the previous theme app id is passed
    // unchanged.
    if (themeAppId.equals("")) themeAppId = "_bpm.platform";
    return web.createFormTemplateOfAjax(client, formDefId, formFileName, formItemDefId, themeAppId, preThemeAppId, layoutType, categoryName, isgrid, isURLForm);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_TEMPLATE_EXIST")
  public String checkFormDesignExistTemplate(UserContext me, String client, String formItemId)
  {
    FormListWeb web = new FormListWeb(me);
    // Reports whether a template already exists for the form item and client.
    return web.checkFormDesignExistTemplate(client, formItemId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_FILEDGRID_EXIST")
  public String checkFormDesignExistFiledGrid(UserContext me, String client, String formDefId, String filedName)
  {
    FormListWeb web = new FormListWeb(me);
    // Reports whether a grid field with this name already exists in the form for the client.
    return web.checkFormDesignFiledGridExist(client, formDefId, filedName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_CHECKOUT_STATE_UPDATE")
  public String updateCheckoutState(UserContext me, @Param(defaultValue="_bpm.platform") String appId, String formDefId, String state)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // The caller's own UID is recorded as the user changing the checkout state. The @Param default
    // supplies the platform app id when appId is not sent.
    return web.updateCheckOutState(appId, formDefId, state, me.getUID());
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_GET_CHECKOUT_INFO")
  public String getCheckoutUserName(UserContext me, @Param(defaultValue="_bpm.platform") String appId, String formDefId, String client)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Returns checkout details for the form on the given client, using the same app id default.
    return web.getCheckOutInfo(appId, formDefId, client);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_GET_CHECKOUT_RIGHT")
  public String getCheckoutRight(UserContext me, @Param(defaultValue="_bpm.platform") String appId, String formDefId, String clientType)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Returns whether the current user may check out the form for the client type.
    return web.getCheckoutRight(appId, formDefId, clientType);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_GET_UPLOAD_CONTENT")
  public String getUploadContent(UserContext me, String formDefId, String formItemDefId, String clientType, String uploadHtmlName)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Reads back the content of a named uploaded HTML file for the form item and client.
    return web.getUploadHtmlContent(formDefId, formItemDefId, clientType, uploadHtmlName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_SAVE_UPLOAD_CONTENT")
  public String saveUploadContent(UserContext me, String formDefId, String formItemDefId, String clientType, String uploadHtmlName, String content, String scheme)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // The theme app is fixed to the platform id and the final flag to false for content saved
    // here.
    return web.saveUploadContent(formDefId, formItemDefId, clientType, uploadHtmlName, content, "_bpm.platform", scheme, false);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_REVOME_FORM_CLIENT")
  public String removeFormClient(UserContext me, String formDefId, String clientType, String themeAppId, boolean isRemoveFormModel)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    String formItemId = "";
    // No form item id is sent by this action, so an empty one is passed. isRemoveFormModel decides
    // whether the form model is removed as well.
    return web.removeFormClient(formDefId, clientType, themeAppId, isRemoveFormModel, formItemId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_REMOVE_SUBGRID_TEMPLATE")
  public String removeSubGridTemplate(UserContext me, String formDefId, String formItemId, String client)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Removes the template file of one sub-grid for the given client.
    return web.removeSubGridTemplateFile(formDefId, formItemId, client);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_GET_LOGOLIST")
  public String getLogoList(UserContext me, String appId, String fileName)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Lists logos stored for the app, with fileName passed to the helper.
    return web.getLogoList(appId, fileName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_LOGO_REMOVE")
  public String removeLogo(UserContext me, String appId, String fileName)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Removes the named logo file from the app.
    return web.removeLogo(appId, fileName);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_CHANGE_MULTILANGUAGE")
  public String changeMultilanguage(UserContext me, String formDefId, String multiLanguage)
  {
    FormDesignerWeb web = new FormDesignerWeb(me);
    // Stores the form's multi-language setting as sent.
    return web.changeMultilanguage(formDefId, multiLanguage);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_GRIDPERVIEW")
  public String gridPreview(UserContext me, String formItemDefId)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Renders a preview of the grid belonging to the form item.
    return web.gridPreview(formItemDefId);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_MODIFY_BOFILEDWIDTH")
  public String modifyBoFiledWidth(UserContext me, String boId, String boItemId, String colWidth)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Changes the column width stored for one business-object field.
    return web.modeifyBoFiledWidth(boId, boItemId, colWidth);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_STORE_SAVE_DYNAMIC_RULE")
  public String saveFormDynamicRule(UserContext me, String formDefId, String formItemDefId, String ruleControl)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Saves only the dynamic rule of a form item, without the other grid settings.
    return web.saveFormDynamicRule(formDefId, formItemDefId, ruleControl);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_FORM_CALCRULE_OPEN")
  public String ProcessDesignFormFormulaOpen(UserContext me, String formItemDefId, String formDefId, String calTargetName, String calTargetTitle, String formula)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Opens the formula editor for a calculated field, pre-filled with its name, title and current
    // formula.
    return web.openFormCalcRuleEditor(formItemDefId, formDefId, calTargetName, calTargetTitle, formula);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_HIDDEN_FIELDS_PAGE")
  public String gridPreview(UserContext me, String formDefId, String formItemDefId, String clientType)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    return web.goHiddenFieldsPage(formDefId, formItemDefId, clientType);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_CONTAINER_SETTING_PAGE")
  public String gridContainerSettingPage(UserContext me, String type, String includeSearcher, String includeToolbar, String hideTitle, String hideTab)
  {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Renders the container settings page. The include and hide options are passed as strings.
    return web.gridContainerSettingPage(type, includeSearcher, includeToolbar, hideTitle, hideTab);
  }

  @Mapping("CONSOLE_M_FORM_DESIGN_BO_GET_FORM_DATA")
  public String getFormByField(UserContext me, String appId, String boItemName, String boType) {
    FormGridDesignerWeb web = new FormGridDesignerWeb(me);
    // Looks up forms that use the named business-object field of the given type within the app.
    return web.getFormByField(appId, boItemName, boType);
  }
}
