/*
 * Backs the form designer's screens for a form's master item and its grid sub-tables. It reads
 * form items and their BO models from FormCache and BOCache and renders designer pages by filling
 * a macro map and merging it into a platform HTML template. Save and remove actions store through
 * the DAO factories and answer with a ResponseObject JSON string, often re-reading the cache
 * afterwards to send back refreshed grid JSON and a sub-table count. getBOProperties writes
 * display keys into the page, and saveDisplayModel and saveDisplayModelUseValue parse those same
 * keys back, so the key layout is shared by all three. gridPreview builds a read-only
 * script-and-div preview filled with sample rows.
 */
package com.evvalio.bpms.form.design.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.at.ConfigExpressionModel;
import com.evvalio.bpms.commons.at.ExpressionManager;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.constant.FormRuleControlEnum;
import com.evvalio.bpms.form.design.dao.FormDaoFactory;
import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.pc.model.editgrid.ColModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.editgrid.DataModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.editgrid.EditGridModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.AbstFormItemSettingModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingCommonGridModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jodd.util.StringUtil;

/**
 * Action handler bound to one UserContext, whose session id, UID and language feed every page and
 * permission check. It holds no per-request state of its own; each call re-reads the caches.
 */
@SuppressWarnings("rawtypes")
public class FormGridDesignerWeb extends ActionWeb
{
  /**
   * System columns that the preview grid always places first, hidden and read-only, ahead of the
   * BO's own fields.
   */
  private static String[] BO_ITEM = { "ID", "BINDID", "PROCESSDEFID" };
  /**
   * Component ids whose fields may be offered as search conditions; configSubReportPage tests each
   * BO field's component id against this list with contains.
   */
  public static final List conditionStr = Arrays.asList(new String[] { "AWSUI.Text", "AWSUI.Number", "AWSUI.DateTime", "AWSUI.Time", "AWSUI.Date", "AWSUI.RadioGroups", "AWSUI.CheckboxGroups", "AWSUI.ComboBox", "AWSUI.Address", 
    "AWSUI.TreeDictionary", "AWSUI.GridDictionary" });

  /**
   * The context passed here supplies the session id, UID and language used by every method below.
   */
  public FormGridDesignerWeb(UserContext me)
  {
    super(me);
  }

  /**
   * Builds the add-sub-table page: metaDatas holds a JS array literal of selectable BO data
   * sources, and hashStepName holds a script that maps each BO name to its id. If the form is not
   * cached, metaDatas is left as an empty string rather than "[]".
   */
  public String addSubReportPage(String formDefId)
  {
    Map macroLibraries = new HashMap();
    FormModel fmModel = FormCache.getInstance().getModel(formDefId);
    StringBuilder sb = new StringBuilder();
    StringBuilder hashStepName = new StringBuilder();
    hashStepName.append("var hashStepName = new Hashtable();");
    if (fmModel != null) {
      String appId = fmModel.getAppId();
      sb.append('[');
      sb.append(getDataSources(appId, hashStepName));
      // Every entry from getDataSource ends with a comma, so the last one is dropped to keep the
      // array literal valid. With no sources the builder holds only "[", so the result becomes
      // "[]".
      if (sb.toString().endsWith(",")) {
        sb.setLength(sb.length() - 1);
      }
      sb.append(']');
    }
    macroLibraries.put("sid", getContext().getSessionId());
    macroLibraries.put("formDefId", formDefId);
    macroLibraries.put("metaDatas", sb.toString());
    macroLibraries.put("hashStepName", hashStepName.toString());
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.designer.add.subreport.htm", macroLibraries);
  }

  /**
   * Collects entries for the current app first, then for each dependency whose category is
   * visible. hashStepName is appended to in place by every getDataSource call, so the caller
   * receives both the entries and the matching hashtable script. An unknown app id gives an empty
   * string.
   */
  public String getDataSources(String currentAppId, StringBuilder hashStepName)
  {
    StringBuilder sb = new StringBuilder();
    AppContext appContext = AppsAPIManager.getInstance().getAppContext(currentAppId);
    if (appContext != null) {
      sb.append(getDataSource(appContext.getId(), hashStepName));
      List dependApps = AppDependencyHelper.queryDependencies(appContext);
      for (Iterator localIterator = dependApps.iterator(); localIterator.hasNext(); ) { AppContext app = (AppContext)localIterator.next();
        if (app.isCategoryVisible())
          sb.append(getDataSource(app.getId(), hashStepName));
      }
    }
    return sb.toString();
  }

  /**
   * Lists the BO models of one app's category, skipping those the user may not administer and
   * views that have no SQL or are of the COMMON type. Each kept model adds one hashtable line and
   * one array entry that ends with a comma.
   */
  private String getDataSource(String appId, StringBuilder hashStepName) {
    StringBuilder sb = new StringBuilder();
    List<BOModel> boModels = BOCache.getInstance().getListByCategoryName(appId, null);
    if (boModels != null) {
      for (BOModel model : boModels) {
        // Worked out again for every model but depends only on the user, so the result is the same
        // on every pass. Super and system masters bypass the per-model administrator check.
        boolean isSuperMaster = (GradeSecurityUtil.isSuperMaster(getContext().getUID())) || (GradeSecurityUtil.isSystemMaster(getContext().getUID()));

        // skip models the user may not administer and views without SQL or of the common type
        if (((!isSuperMaster) && (model != null) && (!model.isAdministrator(getContext().getUID()))) || 
          ((model.getEntityType().equals("VIEW")) && (model.getViewSql().equals(""))) || 
          ((model.getEntityType().equals("VIEW")) && (model.getViewType().equals("COMMON"))))
        {
          continue;
        }
        // The hashtable keys on the BO name and stores its id, so the page can turn a chosen name
        // back into an id.
        hashStepName.append("hashStepName.add('").append(model.getName()).append("','").append(model.getId()).append("');\n");
        // Entry layout is [name, name【title】, entityType, isLocal], with only < and > escaped in
        // the display text. Example: name ORDERS, title Orders, type TABLE, local target gives
        // ['ORDERS','ORDERS【Orders】','TABLE',true],
        sb.append("['").append(model.getName()).append("','").append(model.getName().replace("<", "&lt;").replace(">","&gt;")).append("【").append(model.getTitle().replace("<", "&lt;").replace(">", "&gt;")).append("】','").append(model.getEntityType()).append("',").append(BOUtil.isLocal(model.getTarget())).append("]").append(',');
      }
    }
    return sb.toString();
  }

  /**
   * modifyDatas is a JSON array of {itemId, formType, boId}. Each element rebinds the master of a
   * URL form, creates a new item, or updates an existing one. Every element overwrites the
   * response status and message, so the reply reflects the last element processed. The reply
   * starts as an error, so an empty array returns an error.
   */
  public String addFormDataSourceAction(String formDefId, String boModelId, String modifyDatas, String cli)
  {
    ResponseObject r = ResponseObject.newErrResponse();
    JSONArray datas = JSONArray.parseArray(modifyDatas);

    // Worked out once for the whole request: when the form is a URL form, the loop handles only
    // its first element.
    boolean isFormURL = FormURLUtil.isURLFormByClient(formDefId, cli);
    for (int i = 0; i < datas.size(); i++) {
      JSONObject modifyData = datas.getJSONObject(i);
      String itemId = UtilJson.optString(modifyData, "itemId");
      String formType = UtilJson.optString(modifyData, "formType");
      String boId = UtilJson.optString(modifyData, "boId");
      BOModel boModel = BOCache.getInstance().getModel(boId);
      // URL forms ignore the sent itemId and rebind the master item to the chosen BO. The form
      // model is stored again as well, and the loop breaks after this single element.
      if (isFormURL) {
        itemId = formDefId;
        FormModel formModel = FormCache.getInstance().getModel(formDefId);

        FormItemModel mastFormItemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
        mastFormItemModel.setBoModelId(boId);
        try {
          FormDaoFactory.createFormItem().store(mastFormItemModel);

          FormDaoFactory.createForm().store(formModel);
          r.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
          r.ok();
          List<FormItemModel> subSheetModels = FormCache.getInstance().getSubFormItemList(formDefId);
          List<JSONObject> subMapList = FormDesignUtil.getGridJSON(formDefId);
          // getGridJSON is read at indexes 0 and 1, so it must return at least two entries: the
          // sub-table map and its copy.
          r.put("subMap", subMapList.get(0));
          r.put("subMapCopy", subMapList.get(1));
          r.put("count", Integer.valueOf(subSheetModels.size()));
        } catch (Exception e) {
          e.printStackTrace();
          r.msg(I18nRes.findValue("_bpm.platform", "保存失败"));
          r.err();
        }
        break;
      }
      // An empty itemId or "0" marks a row the client has not saved yet, so a new FormItemModel is
      // created.
      if ((itemId.equals("")) || (itemId.equals("0"))) {
        FormItemModel model = new FormItemModel();
        // formType is matched against the server-resolved master label, so the client must send
        // that label in the same language. Any other value makes the item a grid.
        if (formType.equals(I18nRes.findValue("_bpm.platform", "主表"))) {
          model.setGrid(false);
        } else {
          model.setGrid(true);
          if (boModel != null) {
            // A new grid item takes the master item's theme and scheme. Its template-file JSON
            // gets the same client keys as the master's, each mapped to an empty string.
            FormItemModel mastFormItem = FormCache.getInstance().getMastFormItemModel(formDefId);

            JSONObject newTemplateFile = new JSONObject();
            String templateFileStr = mastFormItem.getTemplateFile();
            String themeStr = mastFormItem.getTheme();
            String schemeStr = mastFormItem.getScheme();
            // When the master has no template file, newTemplateFile stays empty and is stored as
            // "{}".
            if (!templateFileStr.equals("")) {
              JSONObject templateJSON = JSONObject.parseObject(templateFileStr);
              for (Map.Entry keyset : templateJSON.entrySet()) {
                String client = (String)keyset.getKey();


                String templateFile = FormDesignUtil.getFormNameByClient(boModel.getTitle(), client, boModel.getCategoryName(), mastFormItem.getTitle());

                templateFile = "";
                newTemplateFile.put(client, templateFile);
              }
            }
            model.setTheme(themeStr);
            model.setScheme(schemeStr);
            model.setTemplateFile(newTemplateFile.toString());
          }
        }

        model.setBoModelId(boId);
        model.setFormId(formDefId);
        // If the chosen BO is not cached, the title falls back to a bracketed placeholder label.
        if (boModel != null) {
          model.setTitle(boModel.getTitle());
        } else {
          model.setTitle("[" + I18nRes.findValue("_bpm.platform", "未设定") + "]");
        }
        // New items start with a page limit of 0.
        model.setPageLimit(0);
        try {
          FormDaoFactory.createFormItem().store(model);
          r.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
          r.ok();
          List<FormItemModel> subSheetModels = FormCache.getInstance().getSubFormItemList(formDefId);
          List<JSONObject> subMapList = FormDesignUtil.getGridJSON(formDefId);
          r.put("subMap", subMapList.get(0));
          r.put("subMapCopy", subMapList.get(1));
          r.put("count", Integer.valueOf(subSheetModels.size()));
        } catch (Exception e) {
          e.printStackTrace();
          r.msg(I18nRes.findValue("_bpm.platform", "保存失败"));
          r.err();
        }

      }
      else
      {
        // Looks the item up among all of the form's items, master included. If the id is absent,
        // model is null and the setters below fail.
        FormItemModel model = getFormItemModel(formDefId, itemId);
        if ((itemId.equals("0")) && (formType.equals(I18nRes.findValue("_bpm.platform", "主表"))))
        {
          model = FormCache.getInstance().getMastFormItemModel(formDefId);
        }
        if (formType.equals(I18nRes.findValue("_bpm.platform", "主表"))) {
          model.setGrid(false);
        } else {
          model.setGrid(true);
        }
        model.setBoModelId(boId);

        // The success message and refreshed grid JSON are set before the store. If the store
        // fails, only the status and message switch to error, and subMap and count still show the
        // cache as it was before this update.
        r.msg(I18nRes.findValue("_bpm.platform", "保存成功"));
        getSubGridMapAndCount(formDefId, r);
        r.ok();
        try {
          FormDaoFactory.createFormItem().store(model);
        } catch (Exception e) {
          e.printStackTrace();
          r.msg(I18nRes.findValue("_bpm.platform", "保存失败"));
          r.err();
        }
      }
    }

    return r.toString();
  }

  /**
   * Fills subMap, subMapCopy and count from the current cache. Callers use it after a successful
   * change so the designer can redraw its sub-table list.
   */
  private void getSubGridMapAndCount(String formDefId, ResponseObject r) {
    List<JSONObject> subMapList = FormDesignUtil.getGridJSON(formDefId);
    r.put("subMap", subMapList.get(0));
    r.put("subMapCopy", subMapList.get(1));
    List<FormItemModel> subSheetModels = FormCache.getInstance().getSubFormItemList(formDefId);
    r.put("count", Integer.valueOf(subSheetModels.size()));
  }

  /**
   * Returns "1" on success or "-1" on any exception, and the caller joins these markers into one
   * string. When isContainMastForm is set, every sub item of the form is removed as well. Removals
   * done before a failure stay done.
   */
  private String removeFormItem(String formDefId, String formItemDefId, boolean isContainMastForm) {
    StringBuilder flag = new StringBuilder();
    try {
      FormDaoFactory.createFormItem().remove(formDefId, formItemDefId);
      if (isContainMastForm) {
        List<FormItemModel> items = FormCache.getInstance().getSubFormItemList(formDefId);
        for (FormItemModel formItemModel : items) {
          FormDaoFactory.createFormItem().remove(formDefId, formItemModel.getId());
        }
      }

      flag.append("1");
    } catch (Exception e) {
      flag.append("-1");
    }
    return flag.toString();
  }

  /**
   * formItemDefIds is a space-separated list. The test for the master id searches the whole input
   * string, and once it is true it stays true for every later id, so each later call also clears
   * all sub items. Without a cached master item nothing is removed and the reply is a success. The
   * form must be cached because its title is read without a null check.
   */
  public String removeFormItems(String formDefId, String formItemDefIds)
  {
    List formItemDefIdList = new UtilString(formItemDefIds).split(" ");
    StringBuilder msg = new StringBuilder();
    ResponseObject r = ResponseObject.newErrResponse();
    FormModel formModel = FormCache.getInstance().getModel(formDefId);
    boolean isContainMastForm = false;
    FormItemModel mastFormItemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
    if (mastFormItemModel != null) {
      String mastFormItemId = mastFormItemModel.getId();
      for (Iterator localIterator = formItemDefIdList.iterator(); localIterator.hasNext(); ) { String formItemDefId = (String)localIterator.next();
        if (formItemDefIds.indexOf(mastFormItemId) > -1) {
          isContainMastForm = true;
        }
        msg.append(removeFormItem(formDefId, formItemDefId, isContainMastForm));
      }

    }

    r.put("mainForm", Boolean.valueOf(isContainMastForm));
    r.put("formName", formModel.getTitle());
    r.put("categoryName", formModel.getCategoryName());
    // Succeeds only if no "-1" marker appears in the joined results. Example: ids "a b" giving "1"
    // and "-1" join to "1-1", which is reported as a failure, while "11" is a success.
    if (msg.indexOf("-1") == -1) {
      r.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
      r.ok();
      getSubGridMapAndCount(formDefId, r);
    } else {
      r.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
      r.err();
    }
    return r.toString();
  }

  /**
   * Renders the sub-table configuration page. An empty gridId selects the form's first item;
   * otherwise the id is looked up among sub items only. The page gets the dictionary choices,
   * search-condition fields, numeric summary fields, a field option list and the grid setting
   * JSON.
   */
  public String configSubReportPage(String formId, String gridId)
  {
	JSONArray dirXmlVal;
	Map<String, Object> macroLibraries = new HashMap<>();
	   FormModel formModel = FormCache.getInstance().getModel(formId);
	    
	   FormItemModel  formItemModel = null;
	   if (UtilString.isEmpty(gridId)) {
	     formItemModel = formModel.getFormItems().get(0);
	     
	   }
	   else {
	     formItemModel = getSubReportModel(formId, gridId);
	   }

	   int pageNum = 0;
	   String orderBy = "";
	   String gridSetting = "";
	   String dirXml = "";
	   String boName = "";
	   boolean hiddenAddBtn = false;
	   dirXmlVal = new JSONArray();
	   JSONArray dirXmlArr = new JSONArray();
	   JSONObject onetest = new JSONObject();
	   // The first dictionary choice is a "please select" placeholder with an empty id.
	   onetest.put("id", ""); onetest.put("text", I18nRes.findValue("_bpm.platform", "请选择") + "...");
	   dirXmlArr.add(onetest);
	   if (formModel != null)
	   {
	     if (formItemModel != null) {
	       pageNum = formItemModel.getPageLimit();
	       orderBy = formItemModel.getOrderBy();

	       gridSetting = formItemModel.getGridSetting();

	       dirXml = formItemModel.getDictionaryFileName();
	       hiddenAddBtn = formItemModel.getHiddenAddBtn();
	     }

	     // The dictionary setting is stored either as a plain file name or as a JSON array. Array
	     // values (starting with [{"fileName": or exactly "[]") are parsed into dirXmlVal and
	     // dirXml is cleared, so the page receives only one of the two forms.
	     if ((!UtilString.isEmpty(dirXml)) && ((dirXml.startsWith("[{\"fileName\":")) || (dirXml.equals("[]")))) {
	       dirXmlVal = JSONArray.parseArray(dirXml);
	       dirXml = "";
	     }

	     // Dictionaries come from the form's app and its dependencies in the order the manager
	     // sorts them, and only those the current user administers are kept.
	     AppContext appContext = SDK.getAppAPI().getAppContext(formModel.getAppId());
	     List<AppContext> list = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
	     for (AppContext appContext2 : list)
	     {
	       List<DictModel> xmls = Xml2DictUtil.getList(appContext2.getId(), false);

	       for (DictModel xmlModel : xmls)
	       {
	         if (!xmlModel.isAdministrator(getContext().getUID()))
	         {
	           continue;
	         }

	         JSONObject dirxmlObj = new JSONObject();

	         dirxmlObj.put("id", xmlModel.getName());
	         dirxmlObj.put("text", xmlModel.getTitle());
	         dirXmlArr.add(dirxmlObj);
	       }

	     }

	     
	     BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
	     if (boModel != null) {
	       boName = boModel.getName();
	     }

	   }

	   // From here formItemModel is used without a null check, so gridId must name an existing sub
	   // item or the form must have items.
	   String conditionControl = formItemModel.getConditionControl();
	   JSONArray conditionList = new JSONArray();
	   BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
	   List boItems = BOCache.getInstance().getBOItemList(boModel);
	   int size = boItems.size();
	   for (int i = 0; i < size; i++) {
	     BOItemModel mdmm = (BOItemModel)boItems.get(i);
	     // Only fields whose component id is in conditionStr become candidate search conditions,
	     // with both value and id set to the field name.
	     if (conditionStr.contains(mdmm.getComponentId()))
	     {
	       JSONObject condition = new JSONObject();
	       condition.put("value", mdmm.getName());
	       condition.put("id", mdmm.getName());
	       condition.put("text", mdmm.getTitle());
	       conditionList.add(condition);
	     }
	   }

	   JSONObject condition = new JSONObject();
	   condition.put("conditionControl", conditionControl);
	   condition.put("conditionList", conditionList);

	   

	   String summaryControl = formItemModel.getSummaryControl();
	   JSONArray summaryFieldList = new JSONArray();
	   StringBuilder option = new StringBuilder();
	   int size1 = boItems.size();
	   for (int i = 0; i < size1; i++) {
	     BOItemModel mdmm = (BOItemModel)boItems.get(i);
	     // Only NUMBER columns are summary candidates, but the option list built in the same pass
	     // includes every field.
	     if (mdmm.getColumnType().equals("NUMBER")) {
	       JSONObject summaryF = new JSONObject();
	       summaryF.put("value", mdmm.getName());
	       summaryF.put("id", mdmm.getName());
	       summaryF.put("text", mdmm.getTitle());
	       summaryFieldList.add(summaryF);
	     }
	     option.append("<option value='" + mdmm.getName() + "'>").append(new StringBuilder().append(mdmm.getName()).append("(").append(mdmm.getTitle()).append(")").toString()).append("</option>");
	   }

	   String sheetHtml = formItemModel.getGridSetting();
	   FormItemSettingCommonGridModel defaultSetting = new FormItemSettingCommonGridModel();
	   // An empty grid setting is replaced by a freshly serialized default
	   // FormItemSettingCommonGridModel for sheetHtml. sheetHead still receives the raw, possibly
	   // empty, value.
	   if (sheetHtml.equals(""))
	   {
	     sheetHtml = JSON.toJSONString(defaultSetting);
	   }
	   JSONObject summary = new JSONObject();
	   summary.put("summaryControl", summaryControl);
	   summary.put("summaryFieldList", summaryFieldList);

	   macroLibraries.put("sid", getContext().getSessionId());
	   macroLibraries.put("formId", formId);
	   macroLibraries.put("subReportId", gridId);
	   // getSubReportStructure searches only sub items, so with an empty gridId this is an empty
	   // string.
	   macroLibraries.put("structure", getSubReportStructure(formId, gridId));
	   macroLibraries.put("pageNum", Integer.valueOf(pageNum));
	   macroLibraries.put("sheetOrderBy", orderBy);
	   macroLibraries.put("hiddenAddBtn", Boolean.valueOf(hiddenAddBtn));
	   macroLibraries.put("dirXmlArr", dirXmlArr);
	   macroLibraries.put("dirXmlVal", dirXmlVal);
	   macroLibraries.put("dirXml", dirXml);
	   macroLibraries.put("boId", formItemModel.getBoModelId());
	   macroLibraries.put("formItemId", gridId);
	   macroLibraries.put("appId", formModel == null ? "_bpm.platform" : formModel.getAppId());
	   macroLibraries.put("sheetHead", gridSetting);
	   macroLibraries.put("boName", boName);

	   macroLibraries.put("condition", condition);
	   macroLibraries.put("summary", summary);


	   macroLibraries.put("gridControl", formItemModel.getGridControl());
	   macroLibraries.put("icon", formItemModel.getIcon());
	   macroLibraries.put("sheetHtml", sheetHtml);
	   macroLibraries.put("option", option.toString());
	   return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.designer.config.subreport.htm", macroLibraries);
	}

  /**
   * Copies the cached item into a new model and applies the posted settings. A grid item posted
   * with an empty gridSetting changes only its rule control. Otherwise isTool skips page limit,
   * grid setting, dictionary and order, while icon, controls and the hide-add flag are always
   * written. The item is stored only if its render classes run.
   */
  public String saveSheetDisplay(String formItemDefId, String formDefId, int pageNum, String gridSetting, String xmlFile, String sheetOrderBy, String icon, String gridControl, String conditionControl, boolean isTool, String summaryControl, String ruleControl, boolean hiddenAddBtn)
  {
    FormModel fm = FormCache.getInstance().getModel(formDefId);
    FormItemModel raw = fm.getItemModel(formItemDefId);
    FormItemModel newfim = new FormItemModel();
    newfim.setModel(raw);
    if ((raw.isGrid()) && (UtilString.isEmpty(gridSetting))) {
      newfim.setRuleControl(ruleControl);
    }
    else {
      if (!isTool) {
        newfim.setPageLimit(pageNum);
        newfim.setGridSetting(gridSetting);
        newfim.setDictionaryFileName(xmlFile);
        newfim.setOrderBy(sheetOrderBy);
      }
      newfim.setIcon(icon);
      newfim.setGridControl(gridControl);
      newfim.setConditionControl(conditionControl);
      newfim.setSummaryControl(summaryControl);
      newfim.setRuleControl(ruleControl);
      newfim.setHiddenAddBtn(hiddenAddBtn);
    }

    ResponseObject r = ResponseObject.newErrResponse();
    try {
      // Resolves the setting model and runs its PC and mobile render classes with a null context
      // before storing. An exception in either one skips the store and returns its message as the
      // error.
      AbstFormItemSettingModel model = FormGridHelper.getInstance().getFormItemSettingModel(newfim);
      if (!UtilString.isEmpty(model.getRenderClass())) {
        FormGridHelper.getInstance().executeClass(null, fm.getAppId(), model.getRenderClass());
      }
      if (!UtilString.isEmpty(model.getMobileRenderClass())) {
        FormGridHelper.getInstance().executeClass(null, fm.getAppId(), model.getMobileRenderClass());
      }
      FormDaoFactory.createFormItem().store(newfim);
      if (!isTool) {
        // For non-tool saves the sub-table event options are rebuilt from the cache after the
        // store through FormDesignerWeb, so the designer can refresh its event script lists.
        FormDesignerWeb web = new FormDesignerWeb(getContext());
        StringBuilder options = new StringBuilder();
        StringBuilder subStr = new StringBuilder();

        List<FormItemModel> subList = FormCache.getInstance().getSubFormItemList(formDefId);
        web.getSubEvent(subList, options, subStr);
        r.put("subStr", subStr.toString());
        r.put("jsTypeOptions", options.toString());
      }
      r.ok(I18nRes.findValue("_bpm.platform", "保存成功"));
    } catch (Exception ex) {
      r.err();
      r.msg(ex.getMessage());
    }
    return r.toString();
  }

  /**
   * Renders the validation editor for one BO field. An empty formItemDefId selects the form's
   * first item and marks the page as the master table. Any saved entry under the field name
   * supplies type, rule, tip and the vErr number; with none saved they stay empty and 0.
   */
  public String getValidatePage(String formDefId, String formItemDefId, String boDefId, String mapId)
  {
    FormModel fm = FormCache.getInstance().getModel(formDefId);
    FormItemModel raw = null;
    boolean isMain = true;
    if (UtilString.isEmpty(formItemDefId)) {
      raw = fm.getFormItems().get(0);
    }
    else {
      isMain = false;
      raw = fm.getItemModel(formItemDefId);
    }
    String type = "";
    int err = 0;
    String validateTip = "";
    String rule = "";
    BOItemModel model = BOCache.getInstance().getBOItemModel(boDefId, mapId);
    JSONObject jo = raw.getValidateByFieldName(model.getName());
    if (!UtilString.isEmpty(jo)) {
      type = UtilJson.optString(jo, "type");
      rule = UtilJson.optString(jo, "rule");
      validateTip = UtilJson.optString(jo, "tip");
      err = jo.getIntValue("vErr");
    }

    Map<String, Object> macroLibraries = new HashMap();
    macroLibraries.put("sid", getContext().getSessionId());
    // Concatenating with "" turns a null id into the text "null" rather than failing.
    macroLibraries.put("mapId", new StringBuilder().append("").append(mapId).toString());
    macroLibraries.put("boDefId", new StringBuilder().append("").append(boDefId).toString());
    macroLibraries.put("type", type);
    macroLibraries.put("err", String.valueOf(err));
    macroLibraries.put("validateTip", validateTip);
    macroLibraries.put("isMain", Boolean.valueOf(isMain));
    macroLibraries.put("isMainText", isMain ? I18nRes.findValue("_bpm.platform", "主表") : new StringBuilder().append("Grid").append(I18nRes.findValue("_bpm.platform", "子表")).toString());

  
    JSONObject val = new JSONObject();
    // Prepares the rule for embedding in script text: each backslash is doubled and each newline
    // becomes the two characters backslash and n. Example: a rule of a\d, newline, b becomes
    // a\\d\nb.
    val.put("rule", rule.replaceAll(Pattern.quote("\\"), "\\\\\\\\").replaceAll("\\n", "\\\\n"));
    macroLibraries.put("rule", val);
    JSONArray regularExpressionList = new JSONArray();
    AppAPI appApi = SDK.getAppAPI();
    // Preset regular expressions are taken from the platform app's properties in one named group.
    // URLEncoder.encode without a charset uses the JVM default encoding.
    Map propertys = appApi.getAppContext("_bpm.platform").getProperty();
    Iterator appPropertys = propertys.values().iterator();
    while (appPropertys.hasNext()) {
      AppContextProperty appProperty = (AppContextProperty)appPropertys.next();
      String groupName = appProperty.getGroup();
      if (groupName.equals("表单正则表达式有效性校验")) {
        JSONObject obj = new JSONObject();
        obj.put("name", appProperty.getName());
        obj.put("expression", URLEncoder.encode(appProperty.getValue()));
        regularExpressionList.add(obj);
      }
    }
    macroLibraries.put("regularExpressionList", regularExpressionList);

    return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.setvalidate.htm", macroLibraries);
  }

  /**
   * Merges one field's validation entry into the item's validate JSON, keyed by BO field name. err
   * must be numeric: Integer.parseInt runs outside the try, so a non-number throws a
   * NumberFormatException to the caller. The new item copies the cached one and has its form id
   * set from the form model.
   */
  public String saveValidateSetting(String formItemDefId, String formDefId, String boDefId, String mapId, String type, String err, String tip, String rule)
  {
    FormModel fm = FormCache.getInstance().getModel(formDefId);
    FormItemModel raw = null;
    if (UtilString.isEmpty(formItemDefId))
      raw = fm.getFormItems().get(0);
    else {
      raw = fm.getItemModel(formItemDefId);
    }
    FormItemModel newfim = new FormItemModel();
    newfim.setModel(raw);
    newfim.setFormId(fm.getId());
    BOItemModel boItem = BOCache.getInstance().getBOItemModel(boDefId, mapId);
    JSONObject jo = new JSONObject();
    jo.put("type", type);
    jo.put("rule", rule);
    jo.put("tip", tip);
    jo.put("vErr", Integer.valueOf(Integer.parseInt(err)));
    JSONObject j = null;
    if (UtilString.isEmpty(raw.getValidate()))
      j = new JSONObject();
    else {
      j = JSONObject.parseObject(raw.getValidate());
    }
    boolean errIsCheck = false;
    boolean okIsCheck = true;
    // Empty type, tip and rule mean "clear": the entry is removed and okIsCheck tells the page the
    // field no longer has a rule.
    if (("".equals(type)) && ("".equals(tip)) && ("".equals(rule))) {
      okIsCheck = false;
      j.remove(boItem.getName());
    } else {
      j.put(boItem.getName(), jo);
    }

    // errIsCheck is true when the field still has an entry after the change. It is sent only with
    // the failure reply, so the page can restore the checkbox.
    if (null != j.getJSONObject(boItem.getName())) {
      errIsCheck = true;
    }
    String va = j.toString();
    // An empty object serializes as "{}" (length 2) and is stored as an empty string. Example:
    // removing the only entry {"A":{...}} stores "".
    va = va.length() > 2 ? va : "";
    newfim.setValidate(va);
    try {
      FormDaoFactory.createFormItem().store(newfim);
      return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", "保存成功")).put("okIsCheck", Boolean.valueOf(okIsCheck)).toString();
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
    }
    return ResponseObject.newErrResponse().msg(I18nRes.findValue("_bpm.platform", "保存失败")).put("errIsCheck", Boolean.valueOf(errIsCheck)).toString();
  }

  /**
   * Builds the field table for a sub item, in sub-sheet editing mode. It returns "" when
   * subReportId is not a sub item of the form.
   */
  public String getSubReportStructure(String formDefId, String subReportId)
  {
    String structure = "";
    FormItemModel formItemModel = getSubReportModel(formDefId, subReportId);
    if (formItemModel != null) {
      structure = getBOProperties(false, true, formItemModel.getBoModelId(), formItemModel.getId());
    }
    return structure;
  }

  /**
   * Linear search over sub items only; returns null when the id is absent.
   */
  private FormItemModel getSubReportModel(String formDefId, String subReportId) {
    List<FormItemModel> subFormItems = FormCache.getInstance().getSubFormItemList(formDefId);
    for (FormItemModel model : subFormItems) {
      if (model.getId().equals(subReportId)) {
        return model;
      }
    }
    return null;
  }

  /**
   * Same search as getSubReportModel but over all of the form's items, the master included.
   */
  private FormItemModel getFormItemModel(String formDefId, String formItemId) {
    List<FormItemModel> formItems = FormCache.getInstance().getFormItemList(formDefId);
    for (FormItemModel model : formItems) {
      if (model.getId().equals(formItemId)) {
        return model;
      }
    }
    return null;
  }

  /**
   * Emits one table row per BO field. For a sub-sheet that is not read-only, each row gets a
   * show/hide toggle image and a use-value checkbox whose info attribute holds the key
   * name/flag+index-formItemDefId*formId. The flag is 1 when the field is displayed and 0
   * otherwise. Example: hidden third field AMOUNT of item X in form F gives AMOUNT/0+3-X*F.
   * formItemModel is read only in that branch.
   */
  public String getBOProperties(boolean isRead, boolean isSubSheet, String boId, String formItemDefId) {
    BOModel bo = BOCache.getInstance().getModel(boId);

    List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(bo);
    FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);

    StringBuilder sb = new StringBuilder();
    if (boItems != null) {
      int i = 0;
      for (BOItemModel model : boItems) {
        sb.append("<tr>");
        if (isSubSheet) {
          FormItemDisplayModel sheetDisplayModel = FormCache.getInstance().getSheetDisplayByFieldName(formItemDefId, model.getName());

          if (!isRead) {
            String img = "../apps/_bpm.platform/img/model/form_designer/grid/see.png";
            // With no display record the key carries flag 0 while the visible icon and its tooltip
            // stay in place.
            String key = model.getName() + "/0+" + (i + 1) + "-" + formItemDefId + "*" + formItemModel.getFormId();
       

            String title = "'" + I18nRes.findValue("_bpm.platform", "子表格显示此字段") + "'";
            String useValueDispaly = "display:none;";
            String userValueChecked = "";
            String useValueKey = model.getName() + "/0+" + (i + 1) + "-" + formItemDefId + "*" + formItemModel.getFormId();
           
            if (sheetDisplayModel != null) {
              // The use-value checkbox stays hidden unless the field is set not to display; only
              // that branch clears the hiding style.
              userValueChecked = sheetDisplayModel.isUseValue() ? "checked=checked" : "";

              if (sheetDisplayModel.isDisplay()) {
                key = sheetDisplayModel.getItemName() + "/1+" + (i + 1) + "-" + formItemDefId + "*" + formItemModel.getFormId();

                useValueKey = sheetDisplayModel.getItemName() + "/1+" + (i + 1) + "-" + formItemDefId + "*" + formItemModel.getFormId();
               
              }
              else if (!sheetDisplayModel.isDisplay())
              {
                key = sheetDisplayModel.getItemName() + "/0+" + (i + 1) + "-" + formItemDefId + "*" + formItemModel.getFormId();
               
                useValueKey = sheetDisplayModel.getItemName() + "/0+" + (i + 1) + "-" + formItemDefId + "*" + formItemModel.getFormId();
            
                img = "../apps/_bpm.platform/img/model/form_designer/grid/no_see.png";
                title = "'" + I18nRes.findValue("_bpm.platform", "子表格不可显示此字段") + "'";
                useValueDispaly = "display:\"\"";
              }
            }
            sb.append("<td class='monospaced center' style='width:10px;'>");
            sb.append("<div class='seediv'>");
            sb.append("<img  style = 'cursor:pointer;width:16px;height:16px;' onclick =\"changeState('"+ getContext().getSessionId()+"','" + i + "','" + formItemDefId + "','" + formItemModel.getFormId() + "');return false;\"  src='" + img + "' border=0 id='img_" + i + "' info='" + key + "' title=" + title + " />");
            sb.append("</div>");

            sb.append("<div class='userValue'>");
            sb.append("<input type='checkbox' title='" + I18nRes.findValue("_bpm.platform", "是否使用该字段的值") + "' id='useValue_" + i + "' " + userValueChecked + "  style=' " + useValueDispaly + "' info='" + useValueKey + "'  onchange =\"changeIsUseValueState('"+getContext().getSessionId()+"','" + i + "','" + formItemDefId + "','" + formItemModel.getFormId() + "');return false;\"  >");
            sb.append("</div>");
            sb.append("</td>");
          } else {
            sb.append("<td class='monospaced left'>&nbsp;</td>");
          }
        }
        else {
          sb.append("<td class='monospaced left'>&nbsp;</td>");
        }
        // Incremented after the row's markup is written, so element ids count from 0 (img_0) while
        // the key index counts from 1.
        i++;
        sb.append("<td class='monospaced left' style='width:40%;'>").append(model.getName()).append("</td>");
        sb.append("<td class='monospaced left' style='width:50%;'>").append(model.getTitle()).append("</td>");
        sb.append("</tr>");
      }
    }
    return sb.toString();
  }

  /**
   * Returns {data:[...]} with the master row first (if the master item and its BO are cached),
   * followed by one row per sub item. Every sub item's BO must be cached because its fields are
   * read without a null check. query must be non-null because it is lower-cased first.
   */
  public String getGridJsonData(String formDefId, String query)
  {
    query = query.toLowerCase();
    JSONObject grid = new JSONObject();
    JSONArray datas = new JSONArray();
    JSONObject data = new JSONObject();
    FormItemModel pSheetModel = FormCache.getInstance().getMastFormItemModel(formDefId);
    if (pSheetModel != null) {
      BOModel model = BOCache.getInstance().getModel(pSheetModel.getBoModelId());
      if (model != null) {
        data.put("boId", model.getId());
        data.put("itemId", pSheetModel.getId());
        data.put("boName", model.getName());
        data.put("boTitle", model.getTitle());
        data.put("isLocal", Boolean.valueOf(BOUtil.isLocal(model.getTarget())));
        data.put("formType", I18nRes.findValue("_bpm.platform", "主表"));
        datas.add(data);
      }
    }
    List<FormItemModel> subSheetModels = FormCache.getInstance().getSubFormItemList(formDefId);
    for (FormItemModel subModel : subSheetModels) {
      BOModel bm = BOCache.getInstance().getModel(subModel.getBoModelId());
      JSONObject item = new JSONObject();
      item.put("boId", bm.getId());
      item.put("itemId", subModel.getId());
      item.put("boName", bm.getName());
      item.put("boTitle", bm.getTitle());
      item.put("isLocal", Boolean.valueOf(BOUtil.isLocal(bm.getTarget())));
      item.put("formType", I18nRes.findValue("_bpm.platform", "子表"));
      datas.add(item);
    }
    grid.put("data", datas);
    return grid.toString();
  }

  /**
   * Renders the grid header editor. jsonFields is a JS literal with unquoted keys listing the
   * displayed fields, excluding RID, ISLEAF and RPARENTID, and rangNum counts them. Freeze-column
   * choices run from 0 to rangNum-1. Example: 8 fields with one hidden and RID present give
   * rangNum 6 and options 0 to 5.
   */
  public String openSheetHeadEditor(String formItemDefId)
  {
    FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
    BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
    List boItems = BOCache.getInstance().getBOItemList(boModel);
    int rangNum = boItems.size();
    StringBuilder jsonFields = new StringBuilder();
    jsonFields.append('[');
    for (Iterator localIterator = boItems.iterator(); localIterator.hasNext(); ) { BOItemModel mdmm = (BOItemModel)localIterator.next();
      FormItemDisplayModel sheetDisplayModel = FormCache.getInstance().getSheetDisplayByFieldName(formItemModel.getId(), mdmm.getName());
      if (((sheetDisplayModel == null) || (sheetDisplayModel.isDisplay())) && (!"RID".equals(mdmm.getName())) && (!"ISLEAF".equals(mdmm.getName())) && (!"RPARENTID".equals(mdmm.getName())))
      {
        jsonFields.append("{label:'" + mdmm.getName() + "(" + mdmm.getTitle() + ")',value:'" + mdmm.getName() + "'},");
      } else {
        rangNum--;
      }

    }

    // Drops the comma after the last entry. With no entries the last character is '[', so the
    // result is "[]".
    if (jsonFields.charAt(jsonFields.length() - 1) == ',') {
      jsonFields.deleteCharAt(jsonFields.length() - 1);
    }
    jsonFields.append(']');
    // Unlike jsonFields, this option list includes hidden and system fields.
    StringBuilder option = new StringBuilder();
    option.append("<option value=''>&nbsp;</option>");
    for (Iterator localIterator = boItems.iterator(); localIterator.hasNext(); ) { BOItemModel mdmm = (BOItemModel)localIterator.next();
      option.append("<option value='" + mdmm.getName() + "'>").append(new StringBuilder().append(mdmm.getName()).append("(").append(mdmm.getTitle()).append(")").toString()).append("</option>");
    }

    Map macroLibraries = new HashMap();
    macroLibraries.put("title", I18nRes.findValue("_bpm.platform", "参数设置向导"));
    macroLibraries.put("jsonFields", jsonFields.toString());
    macroLibraries.put("option", option.toString());
    macroLibraries.put("sheetHead", "parent.document.getElementsByName('sheetHead" + formItemDefId + "')[0]");
    macroLibraries.put("totalCols", Integer.valueOf(rangNum));

    String sheetHtml = formItemModel.getGridSetting();
    String code = "";
    code = FormDesignUtil.getCssFromGridSetting(formItemDefId);
    String gridFontColorData = "[]";
    String gridColColorData = "[]";
    String treeFontColorData = "[]";
    String treeColColorData = "[]";
    StringBuffer freezeColsOptions = new StringBuffer();
    for (int i = 0; i < Integer.valueOf(rangNum).intValue(); i++) {
      freezeColsOptions.append("<option value=" + i + ">").append(Integer.valueOf(i)).append("</option>");
    }
    FormItemSettingCommonGridModel defaultSetting = new FormItemSettingCommonGridModel();
    // An empty grid setting is replaced by the serialized default, so parseObject below always
    // gets JSON.
    if (sheetHtml.equals(""))
    {
      sheetHtml = JSON.toJSONString(defaultSetting);
    }
    JSONObject json = JSONObject.parseObject(sheetHtml);
    // Color data goes to the tree or grid variables according to renderType. Any other render type
    // leaves all four as "[]".
    if (UtilJson.optString(json, "renderType").equals("treegrid")) {
      treeFontColorData = getGridData(sheetHtml, "fontColor");
      treeColColorData = getGridData(sheetHtml, "colColor");
    }
    else if ((UtilJson.optString(json, "renderType").equals("grid")) && 
      (!sheetHtml.equals(""))) {
      gridFontColorData = getGridData(sheetHtml, "fontColor");
      gridColColorData = getGridData(sheetHtml, "colColor");
    }

    macroLibraries.put("sheetHtml", sheetHtml);
    macroLibraries.put("gridFontColorData", gridFontColorData);
    macroLibraries.put("gridColColorData", gridColColorData);
    macroLibraries.put("treeFontColorData", treeFontColorData);
    macroLibraries.put("treeColColorData", treeColColorData);
    macroLibraries.put("freezeColsOptions", freezeColsOptions);
    macroLibraries.put("code", code);
    macroLibraries.put("sessionId", getContext().getSessionId());

 
    // Flags a grid-rendered item whose BO has any AWSUI.FieldTable field. The loop reads boModel's
    // own item list and stops at the first match.
    boolean isAjaxAndFieldTable = false;
    if ("grid".equals(UtilJson.optString(json, "renderType"))) {
      for (Iterator localIterator = boModel.getBoItems().iterator(); localIterator.hasNext(); ) { BOItemModel boItemModel = (BOItemModel)localIterator.next();
        if (!boItemModel.getComponentId().equals("AWSUI.FieldTable"))
          continue;
        isAjaxAndFieldTable = true;
        break;
      }
    }
    
    macroLibraries.put("isAjaxAndFieldTable", Boolean.valueOf(isAjaxAndFieldTable));
    
    // Read-only app permission is checked against the BO's app, not the form's.
    macroLibraries.put("isReadOnlyAppAuth", Boolean.valueOf(AMCAPIManager.isJustReadonlyAppAuth(boModel.getAppId(), this.getContext().getUID())));

    return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.headereditor.htm", macroLibraries);
  }

  /**
   * Both inputs arrive escaped and are unescaped for the template. Empty values become "[]" so the
   * page always receives an array literal.
   */
  public String fromEditMultiheaderOpen(String multiheader, String fieldsInfo) {
    Map macroLibraries = new HashMap();
    macroLibraries.put("MRule", UtilString.isEmpty(multiheader) ? "[]" : JavascriptEscape.unescape(multiheader));
    macroLibraries.put("fieldsInfo", UtilString.isEmpty(fieldsInfo) ? "[]" : JavascriptEscape.unescape(fieldsInfo));
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.design.multiHeader.htm", macroLibraries);
  }

  /**
   * Renders the rule-control editor. An empty formItemDefId edits the master item and sets
   * isHidden, which the page gets as a display:none style. It builds the validation summary table,
   * the field option list and the field JSON lists grouped by the rule controls each component
   * supports.
   */
  public String openControlHeadEditor(String formItemDefId, String formDefId)
  {
    FormItemModel formItemModel = null;
    boolean isHidden = false;
    if (!UtilString.isEmpty(formItemDefId)) {
      formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
    }
    else {
      formItemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
      isHidden = true;
    }
    BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
    List boItems = BOCache.getInstance().getBOItemList(boModel);
    StringBuilder option = new StringBuilder();
    JSONArray fields = new JSONArray();
    JSONArray dynamicFields = new JSONArray();
    JSONArray editFields = new JSONArray();
    JSONArray calcFields = new JSONArray();
    JSONArray requiredFields = new JSONArray();
    StringBuilder html = new StringBuilder();
    option.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
    JSONObject jo = null;
    if (!UtilString.isEmpty(formItemModel.getValidate())) {
      jo = JSONObject.parseObject(formItemModel.getValidate());
    }
    int size = boItems.size();

    for (int i = 0; i < size; i++) {
      BOItemModel mdmm = (BOItemModel)boItems.get(i);
      String typeName = "";

      // Only fields with a saved validation entry get a type label. Unknown type values leave the
      // label empty.
      if ((jo != null) && (jo.containsKey(mdmm.getName()))) {
        String type = jo.getJSONObject(mdmm.getName()).getString("type");
        switch (type) {
        case "email":
          typeName = new StringBuilder().append("EMAIL").append(I18nRes.findValue("_bpm.platform", "地址")).toString();
          break;
        case "url":
          typeName = new StringBuilder().append("URL").append(I18nRes.findValue("_bpm.platform", "地址")).toString();
          break;
        case "cardno":
          typeName = I18nRes.findValue("_bpm.platform", "身份证号");
          break;
        case "postcode":
          typeName = I18nRes.findValue("_bpm.platform", "邮政编码");
          break;
        case "length_min":
          typeName = I18nRes.findValue("_bpm.platform", "文本最小长度");
          break;
        case "length_max":
          typeName = I18nRes.findValue("_bpm.platform", "文本最大长度");
          break;
        case "num_range":
          typeName = I18nRes.findValue("_bpm.platform", "数值范围");
          break;
        case "num_max":
          typeName = I18nRes.findValue("_bpm.platform", "数值最大值");
          break;
        case "num_min":
          typeName = I18nRes.findValue("_bpm.platform", "数值最小值");
          break;
        case "text_rule":
          typeName = I18nRes.findValue("_bpm.platform", "表达式");
          break;
        case "re_rule":
          typeName = I18nRes.findValue("_bpm.platform", "正则表达式");
          break;
        case "js":
          typeName = new StringBuilder().append("JavaScript").append(I18nRes.findValue("_bpm.platform", "脚本")).toString();
          break;
        default:
          break;
        }
      }

      option.append("<option value='" + mdmm.getName() + "'>").append(new StringBuilder().append(mdmm.getName()).append("(").append(mdmm.getTitle()).append(")").toString()).append("</option>");
      html.append("<tr>");
      html.append("     <td align=\"center\">").append(i + 1).append("</td>");
      html.append("     <td align=\"left\">").append(mdmm.getName()).append("</td>");
      html.append("     <td align=\"left\">").append(mdmm.getTitle()).append("</td>");

      html.append("     <td align=\"right\"><span>").append(typeName).append("</span><button mapId=\"").append(mdmm.getId()).append("\" type=\"button\" style='margin-right:0px;margin-left:10px' class=\"button editvalidaterule\">" + I18nRes.findValue("_bpm.platform", "编辑") + "</button></td>");
      html.append(" </tr>");

      // AWSUI.FieldTable fields still get a table row and an option, but they are left out of
      // every rule-control field list.
      if (!"AWSUI.FieldTable".equals(mdmm.getComponentId())) {
        JSONObject field = new JSONObject();
        String type = "string";
        String dateFmt = "";
        // Number, currency and slider components map to "number", and date and time components map
        // to "date". A date field's format comes from its component setting JSON and defaults to
        // yyyy-MM-dd when the key is missing. A setting that fails to parse is ignored and leaves
        // the format empty.
        if (("AWSUI.Number".equals(mdmm.getComponentId())) || ("AWSUI.Currency".equals(mdmm.getComponentId())) || ("AWSUI.Slider".equals(mdmm.getComponentId())))
        {
          type = "number";
        } else if (("AWSUI.Date".equals(mdmm.getComponentId())) || ("AWSUI.Time".equals(mdmm.getComponentId())) || ("AWSUI.DateTime".equals(mdmm.getComponentId())))
        {
          type = "date";
          if (StringUtil.isNotEmpty(mdmm.getComponentSetting()))
            try {
              JSONObject cs = JSONObject.parseObject(mdmm.getComponentSetting());
              if (cs.containsKey("dateFmt")) {
                dateFmt = cs.getString("dateFmt");
              } else {
                dateFmt = "yyyy-MM-dd";
              }
            } catch (Exception e) {
            }
        }
        field.put("type", type);
        field.put("dateFmt", dateFmt);
        // Field names are qualified by BO name, for example ORDERS.AMOUNT, so fields from
        // different tables stay distinct.
        field.put("name", boModel.getName() + "." + mdmm.getName());
        field.put("title", mdmm.getTitle());
        fields.add(field);

        if ((FormUIManager.getUIComponentModel(mdmm.getComponentId()) != null) && 
          (FormUIManager.getUIComponentModel(mdmm.getComponentId()).getSupportRuleControl() != null)) {
          if (FormUIManager.getUIComponentModel(mdmm.getComponentId()).getSupportRuleControl().contains(FormRuleControlEnum.CHANGE)) {
            dynamicFields.add(field);
          }
          // Editable rules also require the BO field to be modifiable; the other groups depend
          // only on the component's supported controls.
          if ((mdmm.isModify()) && (FormUIManager.getUIComponentModel(mdmm.getComponentId()).getSupportRuleControl().contains(FormRuleControlEnum.EDIT))) {
            editFields.add(field);
          }
          if (FormUIManager.getUIComponentModel(mdmm.getComponentId()).getSupportRuleControl().contains(FormRuleControlEnum.CALC)) {
            calcFields.add(field);
          }
          if (FormUIManager.getUIComponentModel(mdmm.getComponentId()).getSupportRuleControl().contains(FormRuleControlEnum.REQUIRED))
            requiredFields.add(field);
        }
      }
    }
    String sheetHtml = formItemModel.getGridSetting();
    FormItemSettingCommonGridModel defaultSetting = new FormItemSettingCommonGridModel();
    if (sheetHtml.equals(""))
    {
      sheetHtml = JSON.toJSONString(defaultSetting);
    }
    String ruleControl = formItemModel.getRuleControl();

    // An empty rule control is sent as the text undefined instead of an empty string.
    if (StringUtil.isEmpty(ruleControl)) {
      ruleControl = "undefined";
    }
    JSONArray grids = new JSONArray();
    // formDefId must name a cached form even when formItemDefId is given, because its item list is
    // read without a null check.
    FormModel fm = FormCache.getInstance().getModel(formDefId);
    List<FormItemModel> formItemModels = fm.getFormItems();
    FormEngineHelper fh = FormEngineHelper.getInstance();
    // The list of other grids is offered only when the master item is being edited, and it leaves
    // out field sub-sheets.
    if (!formItemModel.isGrid()) {
      for (FormItemModel f : formItemModels) {
        if ((f.isGrid()) && (!fh.isFieldSubSheet(f))) {
          JSONObject grid = new JSONObject();
          grid.put("formItemModelId", f.getId());
          grid.put("title", f.getTitle());
          BOModel bm = BOCache.getInstance().getModel(f.getBoModelId());
          grid.put("boName", bm.getName());
          grids.add(grid);
        }
      }

    }

    Map macroLibraries = new HashMap();
    macroLibraries.put("formItemDefId", formItemModel.getId());
    macroLibraries.put("formDefId", formDefId);
    macroLibraries.put("option", option.toString());
    macroLibraries.put("icon", formItemModel.getIcon());
    macroLibraries.put("gridControl", formItemModel.getGridControl());

    macroLibraries.put("isHidden", isHidden ? "display:none;" : "");

    macroLibraries.put("fieldHtml", html.toString());
    macroLibraries.put("sid", getContext().getSessionId());
    macroLibraries.put("boDefId", boModel.getId());
    macroLibraries.put("sheetHtml", sheetHtml);
    macroLibraries.put("fields", fields);
    macroLibraries.put("dynamicFields", dynamicFields);
    macroLibraries.put("editFields", editFields);
    macroLibraries.put("requiredFields", requiredFields);
    macroLibraries.put("calcFields", calcFields);

    macroLibraries.put("grids", grids);
    macroLibraries.put("ruleControl", ruleControl);
    macroLibraries.put("isGrid", Boolean.valueOf(formItemModel.isGrid()));
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.headercontrol.htm", macroLibraries);
  }

  /**
   * Turns a setting property that holds an array of single-key {fieldName: color} objects into
   * [{title, name, color}]. Only the first key of each object is read. Example:
   * {"fontColor":[{"AMOUNT":"red"}]} gives [{"title":"AMOUNT","name":"AMOUNT","color":"red"}].
   */
  private String getGridData(String jsonStr, String prop)
  {
    JSONArray data = new JSONArray();
    // The property name is first found by plain substring search on the raw text, before any
    // parsing.
    if ((!jsonStr.equals("")) && (jsonStr.indexOf(prop) > -1)) {
      String fontColor = UtilJson.optString(JSONObject.parseObject(jsonStr), prop);
      JSONArray items = JSONArray.parseArray(fontColor);
      for (int i = 0; i < items.size(); i++) {
        JSONObject js = new JSONObject();
        JSONObject item = (JSONObject)items.get(i);
        String name = item.keySet().iterator().next();
        String color = UtilJson.optString(item, name);
        js.put("title", name);
        js.put("name", name);

        js.put("color", color);

        data.add(js);
      }
    }
    return data.toString();
  }

  /**
   * Toggles one field's grid display from a key written by getBOProperties. If a display record
   * exists its type is switched; otherwise a new record with a fresh id is created. The reply
   * starts as OK, so a missing form or item gives no error. Visible columns are then recounted
   * from the cache to rebuild the freeze-column options.
   */
  public String saveDisplayModel(String display) {
    ResponseObject r = ResponseObject.newOkResponse();
    // display key format: fieldName/flag+index-formItemDefId*formId
    String field_name = display.substring(0, display.indexOf("/"));

    // Uses the first "-" and the first "*" in the key. Example: AMOUNT/0+3-X*F yields field
    // AMOUNT, item X and form F. A field name containing "-" or "*" would move these cut points.
    String formItemDefId = display.substring(display.indexOf("-") + 1, display.indexOf("*"));
    String form_id = display.substring(display.indexOf("*") + 1, display.length());
    FormModel formModel = FormCache.getInstance().getModel(form_id);
    if (formModel != null) {
      FormItemModel itemModel = formModel.getItemModel(formItemDefId);
      if (itemModel != null) {
        FormItemDisplayModel displayModel = FormCache.getInstance().getSheetDisplayByFieldName(formItemDefId, field_name);

        if (displayModel != null) {
          String info = FormDaoFactory.createFormItemDisplay().changeDisplayType(formModel, formItemDefId, field_name);
          if (info.equals(""))
            r.msg(I18nRes.findValue("_bpm.platform", "设置成功"));
          else
            r.err(info);
        }
        else {
          FormItemDisplayModel model = new FormItemDisplayModel();
          model.setId(XDaoUtil.uuid());
          model.setItemName(field_name);
          String info = FormDaoFactory.createFormItemDisplay().createFormItemDisplayModel(formModel, formItemDefId, model);
          if (info.equals(""))
            r.msg(I18nRes.findValue("_bpm.platform", "设置成功"));
          else {
            r.err(info);
          }
        }
      }
    }
    // Read from the cache without a null check, so the key must name an existing item even when
    // the form lookup above failed.
    FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
    BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
    List boItems = BOCache.getInstance().getBOItemList(boModel);
    int rangNum = boItems.size();
    for (Iterator localIterator = boItems.iterator(); localIterator.hasNext(); ) { BOItemModel mdmm = (BOItemModel)localIterator.next();
      FormItemDisplayModel sheetDisplayModel = FormCache.getInstance().getSheetDisplayByFieldName(formItemModel.getId(), mdmm.getName());
      // Uses the same exclusion rule as openSheetHeadEditor, so both pages count freeze-column
      // choices the same way.
      if (((sheetDisplayModel != null) && (!sheetDisplayModel.isDisplay())) || ("RID".equals(mdmm.getName())) || ("ISLEAF".equals(mdmm.getName())) || ("RPARENTID".equals(mdmm.getName())))
      {
        rangNum--;
      }

    }

    StringBuffer freezeColsOptions = new StringBuffer();
    for (int i = 0; i < Integer.valueOf(rangNum).intValue(); i++) {
      freezeColsOptions.append("<option value=" + i + ">").append(Integer.valueOf(i)).append("</option>");
    }
    r.put("freezeColsOptions", freezeColsOptions.toString());
    return r.toString();
  }

  /**
   * Sets the use-value flag for a field that already has a display record. A non-empty message
   * from the DAO returns an error at once. A missing form, item or record still ends in OK,
   * echoing the requested flag.
   */
  public String saveDisplayModelUseValue(String display, boolean isUseValue) {
    ResponseObject r = ResponseObject.newErrResponse();
    String field_name = display.substring(0, display.indexOf("/"));

    String formItemDefId = display.substring(display.indexOf("-") + 1, display.indexOf("*"));
    String form_id = display.substring(display.indexOf("*") + 1, display.length());
    FormModel formModel = FormCache.getInstance().getModel(form_id);
    if (formModel != null) {
      FormItemModel itemModel = formModel.getItemModel(formItemDefId);
      if (itemModel != null) {
        FormItemDisplayModel displayModel = FormCache.getInstance().getSheetDisplayByFieldName(formItemDefId, field_name);

        if (displayModel != null) {
          String info = FormDaoFactory.createFormItemDisplay().changeIsUseValueType(formModel, formItemDefId, field_name, isUseValue);
          if ((info != null) && (!info.equals(""))) {
            r.msg(info);
            return r.toString();
          }
        }
      }
    }
    r.ok();
    JSONObject data = new JSONObject();
    data.put("isUseValue", Boolean.valueOf(isUseValue));
    r.setData(data);
    return r.toString();
  }

  /**
   * The grid helper's creator runs with a fresh engine context before the preview markup is built.
   * A missing item gives an empty preview inside the page.
   */
  public String gridPreview(String formItemDefId)
  {
    FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
    StringBuilder gridHtml = new StringBuilder();
    if (formItemModel != null) {
      FormEngine formEngine = new FormEngine(getContext());
      FormGridHelper.getInstance().creator(formEngine.getContext(), formItemModel);
      gridHtml.append(getGridHtml(formItemModel));
    }

    Map macroLibraries = new HashMap();
    macroLibraries.put("gridPreview", gridHtml);
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.gridpreview.htm", macroLibraries);
  }

  /**
   * The script comes first and the container div after it. The script body runs in a jQuery ready
   * handler, so the div exists by the time the grid binds to it.
   */
  private String getGridHtml(FormItemModel formItemModel) {
    BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
    StringBuilder js = new StringBuilder();
    js.append(getEditGridAllJavaScript(boModel, formItemModel));
    js.append(getHTMLTag(boModel, formItemModel));
    return js.toString();
  }

  /**
   * The generated script registers the BO name with AWSGrid and declares a global variable named
   * after the BO. On document ready it assigns an object whose addFunction refuses duplicate
   * names. getEditGridJavaScript appends addFunction calls into the same builder and returns the
   * grid settings, so those calls land after the object literal and before <bo>_setting and the
   * init code.
   */
  private String getEditGridAllJavaScript(BOModel boModel, FormItemModel formItemModel) {
    StringBuilder editgridJs = new StringBuilder();
    editgridJs.append("\n<script type=\"text/javascript\">\n");
    editgridJs.append("AWSGrid.put('").append(boModel.getName()).append("');\n");
    editgridJs.append("var ").append(boModel.getName()).append(";\n");
    editgridJs.append("$(function () {\n");

    editgridJs.append("\t").append(boModel.getName()).append(" = {").append("\n");
    editgridJs.append("\t\tgrid : null,").append("\n");
    editgridJs.append("\t\taddFunction : function(fnName, fnBody){").append("\n");
    editgridJs.append("\t\t\tif(this[fnName]){").append("\n");
    editgridJs.append("\t\t\t\tthrow 'Duplicate function name!';").append("\n");
    editgridJs.append("\t\t\t}else{").append("\n");
    editgridJs.append("\t\t\t\tthis[fnName] = fnBody;").append("\n");
    editgridJs.append("\t\t\t}").append("\n");
    editgridJs.append("\t\t}").append("\n");
    editgridJs.append("\t};").append("\n");
    String gridsetting = getEditGridJavaScript(boModel, formItemModel, editgridJs);
    editgridJs.append("var ").append(boModel.getName()).append("_setting = ").append(gridsetting);
    editgridJs.append(getInitJavaScript(boModel)).append("\n");

    editgridJs.append("});\n");
    editgridJs.append("</script>\n");
    return editgridJs.toString();
  }

  /**
   * Builds a read-only 795x362 grid filled with ten local sample rows. The system columns come
   * first, then one column per BO field, hidden when the field is marked not displayed but
   * use-value. getColumnType is generated from the same pass and attached through addFunction.
   */
  private String getEditGridJavaScript(BOModel boModel, FormItemModel formItemModel, StringBuilder editgridJs) {
    FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);

    boolean readonly = true;
    StringBuilder sb = new StringBuilder();
    EditGridModel grid = new EditGridModel();
    grid.setTitle(!UtilString.isEmpty(formItemModel.getTitle()) ? formItemModel.getTitle() : boModel.getTitle());
    grid.setRowBorders(true);
    grid.setColumnBorders(true);
    grid.setEditModel(null);
    grid.setSelectionModel(null);
    grid.setWidth("795");
    grid.setHeight(362);
    List colList = new ArrayList();
    DataModel dataModel = new DataModel();
    dataModel.setGetData(FormGridHelper.getInstance().getEditGridDataModel(false));
    dataModel.setLocation("local");
    dataModel.setData(getData(boModel));
    grid.setDataModel(dataModel);
    initSystemColModel(colList, boModel, readonly);
    StringBuilder columnsTypeJS = new StringBuilder();
    StringBuilder columnsConfigJS = new StringBuilder();
    StringBuilder columnsValidateJS = new StringBuilder();
    for (BOItemModel boItemModel : boModel.getBoItems())
    {
      FormItemDisplayModel formItemDisplayModel = FormCache.getInstance().getSheetDisplayByFieldName(formItemModel.getId(), boItemModel.getName());

      boolean isUseValue = (formItemDisplayModel != null) && (!formItemDisplayModel.isDisplay()) && (formItemDisplayModel.isUseValue());

      boolean isShow = true;

      if ((isShow) || (isUseValue)) {
        // Column types for the script: Date, DateTime and Time map directly. A component id equal
        // to the localized number label becomes int or float depending on whether its length holds
        // a comma. Example: length "10,2" gives float and "10" gives int. Everything else is
        // string.
        if (boItemModel.getComponentId().equals("AWSUI.Date"))
          columnsTypeJS.append(new StringBuilder().append("\tif(fieldName=='").append(boItemModel.getName()).append("'){return 'date';}\n").toString());
        else if (boItemModel.getComponentId().equals("AWSUI.DateTime"))
          columnsTypeJS.append(new StringBuilder().append("\tif(fieldName=='").append(boItemModel.getName()).append("'){return 'datetime';}\n").toString());
        else if (boItemModel.getComponentId().equals("AWSUI.Time"))
          columnsTypeJS.append(new StringBuilder().append("\tif(fieldName=='").append(boItemModel.getName()).append("'){return 'time';}\n").toString());
        else if ((boItemModel.getComponentId().equals(I18nRes.findValue("_bpm.platform", "数值"))) && (boItemModel.getLength().indexOf(",") == -1))
          columnsTypeJS.append(new StringBuilder().append("\tif(fieldName=='").append(boItemModel.getName()).append("'){return 'int';}\n").toString());
        else if ((boItemModel.getComponentId().equals(I18nRes.findValue("_bpm.platform", "数值"))) && (boItemModel.getLength().indexOf(",") > -1)) {
          columnsTypeJS.append(new StringBuilder().append("\tif(fieldName=='").append(boItemModel.getName()).append("'){return 'float';}\n").toString());
        }
        else columnsTypeJS.append(new StringBuilder().append("\tif(fieldName=='").append(boItemModel.getName()).append("'){return 'string';}\n").toString());


        ColModel colModel = new ColModel();
        colModel.setDataIndx(boItemModel.getName());
        String title = boItemModel.getTitle();
        // Required fields, those not nullable, get a red asterisk in their header.
        if (!boItemModel.isNullable()) {
          title = new StringBuilder().append(title).append("(<font color='red'>*</font>)").toString();
        }

        colModel.setTitle(title);
        // TEXT and BIGTEXT columns align left, NUMBER right and DATE centered. Other column types
        // keep the model's default.
        if ((boItemModel.getColumnType().equals("TEXT")) || (boItemModel.getColumnType().equals("BIGTEXT")))
        {
          colModel.setAlign("left");
        } else if (boItemModel.getColumnType().equals("NUMBER")) {
          colModel.setAlign("right");
        } else if (boItemModel.getColumnType().equals("DATE")) {
          colModel.setAlign("center");
        }

        colModel.setWidth(String.valueOf(boItemModel.getColumnWidth()));
        colModel.setHidden(isUseValue);
        colModel.setResizable(true);
        colModel.setResizable(true);
      
        // On resize the generated callback passes the column's BO and field ids and the new width
        // to the parent page's modifyBoFieldWidth, then returns false.
        colModel.setResizeCallBack(getResizeCallBack());
        colModel.setBoDefId(boModel.getId());
        colModel.setBoItemId(boItemModel.getId());
        colList.add(colModel);
      }
    }
    grid.setColModel(colList);
    StringBuilder columnsTypeJSFnBody = new StringBuilder();
    columnsTypeJSFnBody.append("function (fieldName){\n");
    columnsTypeJSFnBody.append(columnsTypeJS);
    columnsTypeJSFnBody.append("}\n");
    addFunction(boModel, formItemModel, editgridJs, "getColumnType", columnsTypeJSFnBody.toString());
    StringBuilder columnsConfigJSFnBody = new StringBuilder();
    columnsConfigJSFnBody.append("function (fieldName){\n");
    columnsConfigJSFnBody.append(columnsConfigJS);
    columnsConfigJSFnBody.append("}\n");
    addFunction(boModel, formItemModel, editgridJs, "getColumnConfig", columnsConfigJSFnBody.toString());
    StringBuilder columnsValidateJSFnBody = new StringBuilder();
    columnsValidateJSFnBody.append("function (boDefName, fieldName, cellvalue, record){\n");
    columnsValidateJSFnBody.append(columnsValidateJS);
    columnsValidateJSFnBody.append("    return true; \n");
    columnsValidateJSFnBody.append("}\n");
    addFunction(boModel, formItemModel, editgridJs, "validateGridData", columnsValidateJSFnBody.toString());
   
    sb.append(grid.toString());
    return sb.toString();
  }

  /**
   * Ten identical rows where each field holds the sample-data label plus its 1-based column
   * number. Example: the third field shows the label followed by 3.
   */
  private JSONArray getData(BOModel boModel) {
    int coulumn = boModel.getBoItems().size();
    JSONArray array = new JSONArray();
    for (int i = 0; i < 10; i++) {
      JSONObject r = new JSONObject();
      for (int j = 0; j < coulumn; j++) {
        BOItemModel itemModel = boModel.getBoItems().get(j);
        r.put(itemModel.getName(), new StringBuilder().append(I18nRes.findValue("_bpm.platform", "示例数据")).append(j + 1).toString());
      }
      array.add(r);
    }
    return array;
  }

  private FunctionModel getResizeCallBack() {
    StringBuilder sb = new StringBuilder();
    sb.append("function(column,columnWidth) {\n");
    sb.append("var boId=column.boDefId; \n");
    sb.append("var boItemId=column.boItemId; \n");
    sb.append("parent.modifyBoFieldWidth(boId,boItemId,columnWidth);\n");
    sb.append("return false;\n");
    sb.append("}\n");
    FunctionModel fn = new FunctionModel();
    fn.setFunction(sb.toString());
    return fn;
  }

  /**
   * Emits <bo>.addFunction('name', body); which needs the object from getEditGridAllJavaScript to
   * be defined first. A repeated name throws in the browser.
   */
  private void addFunction(BOModel boModel, FormItemModel formItemModel, StringBuilder editgridJS, String fnName, String fnBody)
  {
    editgridJS.append(boModel.getName()).append(".addFunction('").append(fnName).append("',").append(fnBody).append(");").append("\n");
  }

  /**
   * The div id equals the BO name, which the init script uses as its jQuery selector. The hidden
   * inputs let client code map between BO name, BO id and form item id.
   */
  private String getHTMLTag(BOModel boModel, FormItemModel formItemModel) {
    StringBuilder tag = new StringBuilder();
    tag.append("<div id=\"").append(boModel.getName()).append("\"></div>\n");
    tag.append("<input type='hidden' name='AWSGridBoDefID-").append(boModel.getName()).append("' id='AWSGridBoDefID-").append(boModel.getName()).append("' value='").append(boModel.getId()).append("'/>\n");

    tag.append("<input type='hidden' name='AWSGridFormItemDefID-").append(boModel.getName()).append("' id='AWSGridFormItemDefID-").append(boModel.getName()).append("' value='").append(formItemModel.getId()).append("'/>\n");

    tag.append("<input type='hidden' name='AWSGridBoDefName-").append(formItemModel.getId()).append("' id='AWSGridBoDefName-").append(formItemModel.getId()).append("' value='").append(boModel.getName()).append("'/>\n");

    return tag.toString();
  }

  /**
   * Binds awsGrid to the BO's div using <bo>_setting, wires AWSGrid events and picks the pager's
   * regional strings. An en context uses "en", big5 uses an empty key, and every other language
   * uses "zh".
   */
  private String getInitJavaScript(BOModel boModel) {
    StringBuilder sb = new StringBuilder();
    sb.append("\n//" + I18nRes.findValue("_bpm.platform", "初始化") + "grid\n");
    sb.append(boModel.getName()).append(".grid = $(\"#").append(boModel.getName()).append("\").awsGrid(").append(boModel.getName()).append("_setting);\n");
    String lang = "zh";
    if (getContext().getLanguage().equals("en"))
    {
       lang = "en";
    }
    else if (getContext().getLanguage().equals("big5"))
    {
        lang = "";
    }

    sb.append("AWSGrid.bindingEvent('").append(boModel.getName()).append("');\n");
    sb.append(boModel.getName()).append(".grid.find(\".pq-pager\").awsGridPager(\"option\", $.awsgrid.awsGridPager.regional[\"").append(lang).append("\"]);");
    return sb.toString();
  }

  /**
   * Adds the BO_ITEM columns and then the data-attribute column, all hidden and read-only, so they
   * always precede the BO fields in colList.
   */
  private void initSystemColModel(List<ColModel> colList, BOModel boModel, boolean readonly) {
    ColModel checkboxColModel = new ColModel();

    checkboxColModel.setAlign("center");

    checkboxColModel.setEditable(Boolean.valueOf(!readonly));

    checkboxColModel.setWidth("30");
    StringBuilder functioncheckbox = new StringBuilder("function(ui) {\n");
    functioncheckbox.append("return AWSGrid.checkBoxRender(ui,'_ID');\n");
    functioncheckbox.append("}");

    for (int i = 0; i < BO_ITEM.length; i++) {
      String name = BO_ITEM[i];
      ColModel colModel = new ColModel();
      colModel.setId(name);
      colModel.setTitle(name);
      colModel.setDataIndx(name);
      colModel.setHidden(true);
      colModel.setEditable(Boolean.valueOf(false));
      colList.add(colModel);
    }
    ColModel colModel = new ColModel();
    String columnName = "FORM_EDITGRID_DATA_ATTR_COLUMN";
    colModel.setId(columnName);
    colModel.setTitle(columnName);
    colModel.setDataIndx(columnName);
    colModel.setHidden(true);
    colModel.setEditable(Boolean.valueOf(false));
    colList.add(colModel);
  }

  /**
   * Saves a column width dragged in the preview. The width is set on the looked-up field, copied
   * into a new item, added to a clone of its BO model, and the clone is stored. Only
   * AWSDataAccessException is caught; a non-numeric width throws a NumberFormatException to the
   * caller.
   */
  public String modeifyBoFiledWidth(String boDefId, String boItemId, String columnWidth)
  {
    ResponseObject r = ResponseObject.newOkResponse();
    BOItemModel raw = BOCache.getInstance().getBOItemModel(boDefId, boItemId);
    try {
      BOItemModel boItemModel = new BOItemModel();
      raw.setColumnWidth(Integer.parseInt(columnWidth));
      boItemModel.setModel(raw);
      BOModel orig = BOCache.getInstance().getModel(boItemModel.getBoModelId());
      BOModel boModel = BOUtil.cloneBOModel(orig);
      boModel.addBOItem(boItemModel);

      BODaoFactory.createBO(boModel).store(boModel);
      r.msg(I18nRes.findValue("_bpm.platform", "宽度已调整"));
    }
    catch (AWSDataAccessException ex) {
      r.err();
      r.msg(new StringBuilder().append(I18nRes.findValue("_bpm.platform", "宽度调整出错")).append("[").append(ex.getMessage()).append("]").toString());
    }
    return r.toString();
  }

  /**
   * Stores only a new rule control. As in saveSheetDisplay, the item's render classes run first
   * and any exception skips the store and returns its message.
   */
  public String saveFormDynamicRule(String formDefId, String formItemDefId, String ruleControl)
  {
    FormModel fm = FormCache.getInstance().getModel(formDefId);
    FormItemModel raw = fm.getItemModel(formItemDefId);
    FormItemModel newfim = new FormItemModel();
    newfim.setModel(raw);
    newfim.setRuleControl(ruleControl);
    ResponseObject r = ResponseObject.newErrResponse();
    try
    {
      AbstFormItemSettingModel model = FormGridHelper.getInstance().getFormItemSettingModel(newfim);
      if (!UtilString.isEmpty(model.getRenderClass())) {
        FormGridHelper.getInstance().executeClass(null, fm.getAppId(), model.getRenderClass());
      }
      if (!UtilString.isEmpty(model.getMobileRenderClass())) {
        FormGridHelper.getInstance().executeClass(null, fm.getAppId(), model.getMobileRenderClass());
      }
      
      FormDaoFactory.createFormItem().store(newfim);
      r.ok(I18nRes.findValue("_bpm.platform", "保存成功"));
    } catch (Exception ex) {
      r.err();
      r.msg(ex.getMessage());
    }
    return r.toString();
  }

  /**
   * Renders the formula editor. fieldData is a tree of BO nodes, one per form item that is not a
   * field sub-sheet plus the item being edited, each followed by its CALC-capable fields with id
   * bo.field and pid set to the BO name. The expression tree holds a sub-table aggregate group and
   * an @-expression group whose subgroups come from ExpressionManager.
   */
  @SuppressWarnings({ "unchecked" })
  public String openFormCalcRuleEditor(String formItemDefId, String formDefId, String calTargetName, String calTargetTitle, String formula)
  {
    Map<String, Object> macroLibraries = new HashMap<>();
    JSONArray fieldData = new JSONArray();
    FormModel formModel = FormCache.getInstance().getModel(formDefId);
    if (formModel != null) {
      List<FormItemModel> formItemModels = formModel.getFormItems();
      FormEngineHelper fh = FormEngineHelper.getInstance();
      for (FormItemModel formItemModel : formItemModels) {
        if ((!fh.isFieldSubSheet(formItemModel)) || (formItemDefId.equals(formItemModel.getId())))
        {
          BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());

          JSONObject field = new JSONObject();
          field.put("id", boModel.getName());
          field.put("name", new StringBuilder().append(boModel.getName()).append("(").append(boModel.getTitle()).append(")").toString());
          field.put("iconCls", "treeBMBO");
          field.put("iconClsName", "treeBMBO");
          field.put("open", Boolean.valueOf(false));


          // Only the master's BO node starts expanded; grid BO nodes start collapsed.
          if (!formItemModel.isGrid()) {
            field.put("open", Boolean.valueOf(true));
          }
          fieldData.add(field);
          List boItems = BOCache.getInstance().getBOItemList(boModel);
          int size = boItems.size();
          for (int i = 0; i < size; i++) {
            BOItemModel mdmm = (BOItemModel)boItems.get(i);
            if ((FormUIManager.getUIComponentModel(mdmm.getComponentId()) != null) && 
              (FormUIManager.getUIComponentModel(mdmm.getComponentId()).getSupportRuleControl() != null) && 
              (FormUIManager.getUIComponentModel(mdmm.getComponentId()).getSupportRuleControl().contains(FormRuleControlEnum.CALC))) {
              JSONObject fieldItem = new JSONObject();
              fieldItem.put("id", new StringBuilder().append(boModel.getName()).append(".").append(mdmm.getName()).toString());
              fieldItem.put("name", new StringBuilder().append(mdmm.getTitle()).append("(").append(mdmm.getName()).append(")").toString());
              fieldItem.put("pid", boModel.getName());
              fieldItem.put("type", "BOITEMNAME");
              fieldItem.put("icon", "../apps/_bpm.platform/img/model/process.bo.field.gif");
              fieldData.add(fieldItem);
            }
          }
        }
      }
    }
    // Group names decide the @-expression subgroups. Each subgroup gets a fresh UUID that its
    // expressions use as pid, so node ids change on every call.
    List<String> atGroupList = ExpressionManager.getGroupList();

    List expList = new ArrayList();
    Map aggrMap = new HashMap();
    // Fixed aggregate templates (SUM, COUNT, AVG, MAX, MIN) hang under the AGGRFUNCTION parent id
    // and use *boName placeholders for the user to replace.
    aggrMap.put("id", "AGGRFUNCTION");
    aggrMap.put("name", I18nRes.findValue("_bpm.platform", "子表函数"));
    aggrMap.put("iconCls", "treeBMBO");
    aggrMap.put("iconClsName", "treeBMBO");
    aggrMap.put("open", Boolean.valueOf(true));
    expList.add(aggrMap);
    Map funMap = new HashMap();
    funMap.put("id", UUIDGener.getUUID());
    funMap.put("pid", "AGGRFUNCTION");
    funMap.put("key", "SUM(*boName.fieldName)");
    funMap.put("name", "SUM(*boName.fieldName)");
    funMap.put("desc", I18nRes.findValue("_bpm.platform", "获取子表字段合计"));
    funMap.put("type", "FUNCTION");
    funMap.put("icon", "../commons/js/jquery/scripts/ui/at/img/function.gif");
    expList.add(funMap);
    Map funMap1 = new HashMap();
    funMap1.put("id", UUIDGener.getUUID());
    funMap1.put("pid", "AGGRFUNCTION");
    funMap1.put("key", "COUNT(*boName)");
    funMap1.put("name", "COUNT(*boName)");
    funMap1.put("desc", I18nRes.findValue("_bpm.platform", "获取子表记录数"));
    funMap1.put("type", "FUNCTION");
    funMap1.put("icon", "../commons/js/jquery/scripts/ui/at/img/function.gif");
    expList.add(funMap1);
    Map funMap2 = new HashMap();
    funMap2.put("id", UUIDGener.getUUID());
    funMap2.put("pid", "AGGRFUNCTION");
    funMap2.put("key", "AVG(*boName.fieldName)");
    funMap2.put("name", "AVG(*boName.fieldName)");
    funMap2.put("desc", I18nRes.findValue("_bpm.platform", "获取子表字段平均值"));
    funMap2.put("type", "FUNCTION");
    funMap2.put("icon", "../commons/js/jquery/scripts/ui/at/img/function.gif");
    expList.add(funMap2);
    Map funMap3 = new HashMap();
    funMap3.put("id", UUIDGener.getUUID());
    funMap3.put("pid", "AGGRFUNCTION");
    funMap3.put("key", "MAX(*boName.fieldName)");
    funMap3.put("name", "MAX(*boName.fieldName)");
    funMap3.put("desc", I18nRes.findValue("_bpm.platform", "获取子表字段最大值"));
    funMap3.put("type", "FUNCTION");
    funMap3.put("icon", "../commons/js/jquery/scripts/ui/at/img/function.gif");
    expList.add(funMap3);
    Map funMap4 = new HashMap();
    funMap4.put("id", UUIDGener.getUUID());
    funMap4.put("pid", "AGGRFUNCTION");
    funMap4.put("key", "MIN(*boName.fieldName)");
    funMap4.put("name", "MIN(*boName.fieldName)");
    funMap4.put("desc", I18nRes.findValue("_bpm.platform", "获取子表字段最小值"));
    funMap4.put("type", "FUNCTION");
    funMap4.put("icon", "../commons/js/jquery/scripts/ui/at/img/function.gif");
    expList.add(funMap4);

    Map atGroupMap = new HashMap();
    atGroupMap.put("id", "ATEXPRESSION");
    atGroupMap.put("name", new StringBuilder().append("@").append(I18nRes.findValue("_bpm.platform", "公式")).toString());
    atGroupMap.put("open", Boolean.valueOf(false));
    atGroupMap.put("icon", "../commons/js/jquery/scripts/ui/at/img/green_yes.gif");
    expList.add(atGroupMap);
    int leng = atGroupList.size();
    for (int i = 0; i < leng; i++) {
      Map groupMap = new HashMap();
      String id = UUIDGener.getUUID();
      groupMap.put("id", id);
      groupMap.put("pid", "ATEXPRESSION");
      groupMap.put("name", atGroupList.get(i).toString());
      groupMap.put("open", Boolean.valueOf(false));
      groupMap.put("iconOpen", "../commons/js/jquery/scripts/ui/at/img/green_yes.gif");
      groupMap.put("icon", "../commons/js/jquery/scripts/ui/at/img/green_yes.gif");
      expList.add(groupMap);
      List atList = ExpressionManager.getListByGroup(atGroupList.get(i));
      int jleng = atList.size();
      for (int j = 0; j < jleng; j++) {
        ConfigExpressionModel atmodel = (ConfigExpressionModel)atList.get(j);
        Map AtMap = new HashMap();
        AtMap.put("id", UUIDGener.getUUID());
        AtMap.put("pid", id);
        AtMap.put("key", atmodel.getSyntax());
        AtMap.put("name", atmodel.getSyntax());
        AtMap.put("desc", atmodel.getDesc());
        AtMap.put("icon", "../commons/js/jquery/scripts/ui/at/img/function.gif");
        AtMap.put("type", "FUNCTION");
        expList.add(AtMap);
      }
    }

    macroLibraries.put("calTargetName", calTargetName);
    macroLibraries.put("calTargetTitle", calTargetTitle);
    macroLibraries.put("formula", formula);
    macroLibraries.put("fieldData", fieldData);
    // The list of maps is serialized and parsed back so the template receives a fastjson
    // JSONArray.
    macroLibraries.put("atExpressionData", JSONArray.parseArray(JSON.toJSONString(expList)));
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.formula.htm", macroLibraries);
  }

  /**
   * Shows the hidden-field setting of the master item, or of the given item when formItemDefId is
   * neither empty nor "0". An uncached item yields an empty setting.
   */
  public String goHiddenFieldsPage(String formDefId, String formItemDefId, String clientType)
  {
    Map<String, Object> macroLibraries = new HashMap<>();
    FormItemModel model = FormCache.getInstance().getMastFormItemModel(formDefId);

    if ((!"".equals(formItemDefId)) && (!"0".equals(formItemDefId))) {
      model = FormCache.getInstance().getItemModel(formItemDefId);
    }
    String hiddenFields = "";
    if (model != null) {
      hiddenFields = model.getHiddenFields();
    }
    macroLibraries.put("sid", getContext().getSessionId());
    macroLibraries.put("hiddenFields", hiddenFields);
    return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.hiddenfields.htm", macroLibraries);
  }

  /**
   * The "dw" type opens the data-window settings page, where any non-empty flag value, null
   * included, renders as checked. Example: includeSearcher "1" is checked and "" is not. Every
   * other type opens the container page with only sid and type.
   */
  public String gridContainerSettingPage(String type, String includeSearcher, String includeToolbar, String hideTitle, String hideTab) {
    Map<String, Object> macroLibraries = new HashMap<>();
    macroLibraries.put("sid", getContext().getSessionId());
    macroLibraries.put("type", type);

    String pageName = "console.m.form.designer.editor.container.setting.htm";
    if ("dw".equals(type)) {
      macroLibraries.put("includeSearcher", "".equals(includeSearcher) ? "" : "checked");
      macroLibraries.put("includeToolbar", "".equals(includeToolbar) ? "" : "checked");
      macroLibraries.put("hideTitle", "".equals(hideTitle) ? "" : "checked");
      macroLibraries.put("hideTab", "".equals(hideTab) ? "" : "checked");
      pageName = "console.m.form.designer.editor.dw.setting.htm";
    }
    return HtmlPageTemplate.merge("_bpm.platform", pageName, macroLibraries);
  }

  /**
   * Builds an app-to-form tree for the app and its sorted dependencies, marking the forms whose
   * bound BOs contain boItemName. Forms with the field come first, then the rest, each group
   * sorted by title. Apps with no qualifying form are left out. An empty appId returns an empty
   * list.
   */
  public String getFormByField(String appId, String boItemName, String boType)
  {
    ResponseObject rs = ResponseObject.newOkResponse();
    JSONArray formData = new JSONArray();
    if (!UtilString.isEmpty(appId)) {
      List<AppContext> installedApps = new ArrayList<>();

      installedApps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(SDK.getAppAPI().getAppContext(appId));

      for (AppContext app : installedApps) {
        Map<String, FormModel> formList = FormCache.getInstance().getListByApp(app.getId());
        if (formList.size() > 0)
        {
          JSONObject oneObj = new JSONObject();
          JSONArray itemArr = new JSONArray();
          JSONArray firstData = new JSONArray();
          JSONArray secData = new JSONArray();
          for (FormModel model : formList.values()) {
            boolean hasField = false;
            int formItemSize = 0;
     
            for (FormItemModel item : model.getFormItems())
            {
              // mainForm skips grid items and subForm skips non-grid items; any other boType keeps
              // all items.
              if ("mainForm".equals(boType) ? item.isGrid() : 
                ("subForm".equals(boType)) && (!item.isGrid())) {
                continue;
              }
              // Counts the items that pass the filter up to the one holding the field; the loop
              // stops there. A form with no passing items is left out entirely.
              formItemSize++;
              
              String boModelId = item.getBoModelId();
              BOModel boModel = BOCache.getInstance().getModel(boModelId);
              if (boModel != null) {
                List<BOItemModel> itemList = boModel.getBoItems();
                for (BOItemModel mod : itemList) {
                  if (mod.getName().equals(boItemName)) {
                    hasField = true;
                    break;
                  }
                }
              }
              if (hasField)
                break;
            }
            if (formItemSize > 0) {
              JSONObject secObj = new JSONObject();
              secObj.put("id", model.getId());
              // The form title is passed through I18nRes as a lookup key.
              secObj.put("text", I18nRes.findValue("_bpm.platform", model.getTitle()));
              if (hasField) {
                secObj.put("hasField", Boolean.valueOf(true));
                firstData.add(secObj);
              } else {
                secObj.put("hasField", Boolean.valueOf(false));
                secData.add(secObj);
              }
            }
          }
 
          // Copies the JSON arrays into plain lists because sortJsonArrByName sorts a
          // List<JSONObject> in place.
          List secondList = new ArrayList();
          for (int i = 0; i < firstData.size(); i++) {
            secondList.add(firstData.getJSONObject(i));
          }
          List thirdList = new ArrayList();
          for (int i = 0; i < secData.size(); i++) {
            thirdList.add(secData.getJSONObject(i));
          }
          sortJsonArrByName(secondList);
          sortJsonArrByName(thirdList);
          JSONArray sortFirstData = new JSONArray();
          for (Iterator localIterator = secondList.iterator(); localIterator.hasNext(); ) { JSONObject obj1 = (JSONObject)localIterator.next();
            sortFirstData.add(obj1); }
          JSONArray sortSecData = new JSONArray();
          for (Iterator localIterator = thirdList.iterator(); localIterator.hasNext(); ) { JSONObject obj2 = (JSONObject)localIterator.next();
            sortSecData.add(obj2);
          }
          itemArr.addAll(sortFirstData);
          itemArr.addAll(sortSecData);
          if (itemArr.size() > 0) {
            oneObj.put("text", I18nRes.findValue("_bpm.platform", app.getName()));
            oneObj.put("appId", app.getId());
            oneObj.put("children", itemArr);
            formData.add(oneObj);
          }
        }
      }
    }
    rs.put("formData", formData);
    return rs.toString();
  }

  /**
   * Sorts in place by the "text" value; a null text throws a NullPointerException.
   */
  public void sortJsonArrByName(List<JSONObject> ll) {
    Collections.sort(ll, new Comparator<JSONObject>()
    {
      private static final String KEY_NAME = "text";

      public int compare(JSONObject first, JSONObject second) {
        String firstText = first.getString("text");
        String secondText = second.getString("text");
        // Negating second.compareTo(first) gives the same sign as first.compareTo(second), so the
        // order is ascending. Example: for "A" and "B" the result is -1, so A comes first.
        return -secondText.compareTo(firstText);
      }
    });
  }

  /**
   * Lists the fields a data window view offers as conditions. Searcher fields come first, each
   * named by field plus upper-cased condition id, for example NAME with id c1 gives NAMEC1.
   * Datagrid columns follow, except _PRIORITY and any field already listed. An unknown dwId gives
   * an empty list.
   */
  public String getDWConditionFields(String dwId, String dwViewId) {
    ResponseObject ro = ResponseObject.newOkResponse();
  
    DWModel dwModel = DWCache.getInstance().getModel(dwId);
    JSONArray dwConditionFields = new JSONArray();
    if (dwModel != null) {
      DataViewModel dataViewModel = dwModel.getViewById(dwViewId);
      List<LikeconditionModel> conditions = dataViewModel.getSearcher().getLikecondition();

      for (LikeconditionModel c : conditions) {
        JSONObject conditionField = new JSONObject();
        conditionField.put("title", c.getLabel());
        conditionField.put("name", c.getField() + c.getId().toUpperCase());
        conditionField.put("field", c.getField());
        dwConditionFields.add(conditionField);
      }

      List<ColumnModel> columnModels = dataViewModel.getDatagrid().getColumn();

      for (ColumnModel columnModel : columnModels) {
        if (!"_PRIORITY".equals(columnModel.getField()))
        {
          boolean isRepeat = false;
          // Compares against every entry added so far, earlier columns included, so a field
          // repeated among the columns is listed only once.
          for (int i = 0; i < dwConditionFields.size(); i++) {
            if (columnModel.getField().equals(dwConditionFields.getJSONObject(i).getString("field"))) {
              isRepeat = true;
              break;
            }
          }
          if (!isRepeat)
          {
            JSONObject conditionField = new JSONObject();
            conditionField.put("title", columnModel.getLabel());
            conditionField.put("name", columnModel.getField());
            conditionField.put("field", columnModel.getField());
            dwConditionFields.add(conditionField);
          }
        }
      }
    }
    ro.put("dwConditionFields", dwConditionFields);
    return ro.toString();
  }
}
