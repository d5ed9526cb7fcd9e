/*
 * Chooses the renderer for a form's sub-table (grid) item and produces the pieces around it:
 * setting models parsed from the item's grid-setting JSON, a default row for editable grids,
 * JavaScript data-model function source, and HTML for the grid filter popup. creator parses the
 * setting through getFormItemSettingModel, branches on mobile versus PC, and either builds a
 * built-in implementation by renderType or loads a configured class through executeClass, getBeans
 * and newConstructor. Every caller shares one instance, and create overwrites its event name,
 * which then prefixes the class-loading error messages. getConditionContent lays out label/input
 * pairs as rows of a hidden popbox, and getConditionLikeRight and getRangeViewDefine build
 * per-component filter inputs whose ids are the item name plus "OBJ_" plus the BO model id.
 */
package com.evvalio.bpms.form.engine.buildform.pc.grid;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.event.impl.AbstHandler;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineContextHelper;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.grid.AbstFormGridBehavior;
import com.evvalio.bpms.form.engine.buildform.grid.FormGridBehaviorInterface;
import com.evvalio.bpms.form.engine.buildform.mobile.grid.impl.RuntimeBuildMobileCollapseGridCommonImpl;
import com.evvalio.bpms.form.engine.buildform.mobile.grid.impl.RuntimeBuildMobileGridCommonImpl;
import com.evvalio.bpms.form.engine.buildform.mobile.grid.impl.RuntimeBuildMobileGridMultiColumnImpl;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridCommonImpl;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridEditGridImpl;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridMultiColumnImpl;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridPQGridImpl;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridTreeGridImpl;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.AbstFormItemSettingModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingCommonGridModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingEditGridModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingMultiColumnModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingTreeGridModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.ui.common.combobox.FormUIComponentComboBoxImpl;
import com.evvalio.bpms.ui.dict.treedictionary.FormUIComponentTreeDictionaryImpl;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSEngineException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.BPMNError;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

public class FormGridHelper extends AbstHandler {
    /**
     * The single eagerly created instance; the constructor is private, so getInstance hands out
     * this same object to every caller.
     */
    private static FormGridHelper helper = new FormGridHelper();

    private FormGridHelper() {

    }

    public static FormGridHelper getInstance() {
        return helper;
    }

    /**
     * Sets the event name on the shared singleton rather than on a new object, so the name seen by
     * any later caller is whichever was set last; executeClass, getBeans and newConstructor put
     * that name into their exception messages.
     */
    public static FormGridHelper create(String eventName) {
        FormGridHelper valueHandler = getInstance();
        valueHandler.setEventName(eventName);
        return valueHandler;
    }

    /**
     * Picks the grid renderer for one sub-table item. On mobile, a configured mobile render class
     * wins, otherwise renderType picks a class and grid-control flags may replace it; on PC,
     * renderType alone decides and "custom" loads renderClass. Unrecognised render types fall back
     * to the common renderer on both paths.
     */
    public FormGridBehaviorInterface creator(FormEngineContext context, FormItemModel formItemModel) {
        FormGridBehaviorInterface formGrid = null;
        UserContext uc = context.getUserContext();
        // The form model is looked up by the item's form id only to obtain the appId, which is
        // handed to executeClass when a configured class must be loaded.
        FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
        String appId = formModel.getAppId();
        // When the grid setting is not a JSON object, getFormItemSettingModel returns a new
        // FormItemSettingCommonGridModel, so renderType is that model's default value.
        AbstFormItemSettingModel model = getFormItemSettingModel(formItemModel);
        String renderType = model.getRenderType();
        if (FormEngineHelper.getInstance().isMobileDevice(uc)) {
            // A non-empty mobile render class bypasses renderType and the grid-control flags below
            // entirely.
            if (!UtilString.isEmpty(model.getMobileRenderClass())) {
                formGrid = executeClass(context, appId, model.getMobileRenderClass());
            } else {
                // Mobile distinguishes only "common" and "multicolumn"; "grid", "treegrid",
                // "custom" and any other value get the common mobile renderer.
                if (renderType.equals("common")) {
                    formGrid = new RuntimeBuildMobileGridCommonImpl(context);
                } else if (renderType.equals("multicolumn")) {
                    formGrid = new RuntimeBuildMobileGridMultiColumnImpl(context);
                } else {
                    formGrid = new RuntimeBuildMobileGridCommonImpl(context);
                }

                // The grid-control flags are checked after the renderType choice and can override
                // it. isMultiColumn is tested last, so if both flags are the exact string "true"
                // the multi-column renderer wins. Example: renderType "common", isCollapse "true",
                // isMultiColumn "true" gives RuntimeBuildMobileGridMultiColumnImpl.
                JSONObject gridControl = FormEngineHelper.getInstance().getGridControl(formItemModel);
                if (gridControl != null) {
                    if ("true".equals(FormEngineHelper.getInstance().getGridControlPropertyVal(formItemModel, "isCollapse"))) {
                        formGrid = new RuntimeBuildMobileCollapseGridCommonImpl(context);
                    }
                    if ("true".equals(FormEngineHelper.getInstance().getGridControlPropertyVal(formItemModel, "isMultiColumn"))) {
                        formGrid = new RuntimeBuildMobileGridMultiColumnImpl(context);
                    }
                }
            }
        } else {
            if (renderType.equals("common")) {
                formGrid = new RuntimeBuildGridCommonImpl(context);
            } else if (renderType.equals("grid")) {
                // For "grid" the choice between the PQGrid and the edit-grid implementation comes
                // from FormEngineHelper.isNewGrid, not from the item's own setting.
                formGrid = FormEngineHelper.getInstance().isNewGrid() ? new RuntimeBuildGridPQGridImpl(context) : new RuntimeBuildGridEditGridImpl(context);
            } else if (renderType.equals("treegrid")) {
                formGrid = new RuntimeBuildGridTreeGridImpl(context);
            } else if (renderType.equals("multicolumn")) {
                formGrid = new RuntimeBuildGridMultiColumnImpl(context);
            } else if (renderType.equals("custom")) {
                // "custom" instantiates renderClass by reflection; an empty or blank class name
                // makes executeClass throw instead of falling back to the common renderer.
                formGrid = executeClass(context, appId, model.getRenderClass());
            } else {
                formGrid = new RuntimeBuildGridCommonImpl(context);
            }
        }
        return formGrid;
    }


    /**
     * A null item is rejected with an EMPT illegal-argument exception; otherwise the render type
     * is read from the parsed setting model.
     */
    public String getFormItemSettingType(FormItemModel formItemModel) {
        if (formItemModel == null) {
            throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.platform", "表单子表项模型"), "EMPT");
        }
        AbstFormItemSettingModel model = getFormItemSettingModel(formItemModel);
        return model.getRenderType();
    }

    /**
     * Deserializes the grid setting into the model class matching its renderType. A setting whose
     * first character is not "{" (for example an empty string or one with leading whitespace), or
     * one with an unrecognised renderType, yields a new default FormItemSettingCommonGridModel.
     */
    public AbstFormItemSettingModel getFormItemSettingModel(FormItemModel formItemModel) {
        String setting = formItemModel.getGridSetting();
        if (setting.startsWith("{")) {
            Map<String, Object> classMap = new HashMap<String, Object>();
            classMap.put("fontColor", Map.class);
            classMap.put("colColor", Map.class);
            classMap.put("rowSetting", Map.class);
            // The JSON is parsed once generically just to read renderType, then parsed again below
            // into the concrete model class.
            JSONObject settingJson = UtilSerialize.parseObject(setting);
            String renderType = settingJson.getString("renderType");
            if (renderType.equals("common")) {
                return UtilSerialize.parseObject(setting, FormItemSettingCommonGridModel.class);
            } else if (renderType.equals("grid")) {
                return UtilSerialize.parseObject(setting, FormItemSettingEditGridModel.class);
            } else if (renderType.equals("treegrid")) {
                return UtilSerialize.parseObject(setting, FormItemSettingTreeGridModel.class);
            } else if (renderType.equals("multicolumn")) {
                return UtilSerialize.parseObject(setting, FormItemSettingMultiColumnModel.class);
            } else if (renderType.equals("custom")) {
                // "custom" has no dedicated setting class here, so it is deserialized into the
                // abstract base model.
                return UtilSerialize.parseObject(setting, AbstFormItemSettingModel.class);
            }
        }
        return new FormItemSettingCommonGridModel();
    }

    /**
     * 获取默认值
     */
    public String getEditGridRowDataDefault(UserContext userContext, String processInstId, String taskInstId, String boDefId) {
        // Builds the JSON for a new edit-grid row: a fresh UUID as ID, BINDID set to the process
        // instance, PROCESSDEFID from the form engine context, an attribute column marking the row
        // as created, then every BO field's default value.
        ResponseObject ro = ResponseObject.newOkResponse();
        BOModel boModel = BOCache.getInstance().getModel(boDefId);
        FormEngineContext feContext = FormEngineContextHelper.getInstance().getFormEngineContextById(userContext, processInstId, taskInstId);
        ro.put("ID", UUIDGener.getUUID());
        ro.put("BINDID", processInstId);
        ro.put("PROCESSDEFID", feContext.getProcessDefinition().getId());
        Map<String, Object> attr = new HashMap<String, Object>();
        attr.put("isCreate", true);
        // The attribute column holds a JSON string such as {"isCreate":true};
        // getEditGridDataAttrValue reads single keys back out of it.
        ro.put("FORM_EDITGRID_DATA_ATTR_COLUMN", FormGridHelper.getInstance().getEditGridDataAttrInfo(attr));
        // Every BO item of the target model gets an entry keyed by its field name, so the row has
        // one key per BO field plus the fixed keys above.
        for (BOItemModel item : boModel.getBoItems()) {
            String value = "";
            FormItemModel fim = null;
            List<FormItemModel> its = feContext.getFormModel().getFormItems();
            if (its != null) {
                // Takes the first form item bound to this BO model; the search does not depend on
                // the current BO item, so each iteration finds the same form item, and fim stays
                // null when none matches.
                for (FormItemModel formItemModel : its) {
                    if (formItemModel.getBoModelId().equals(boDefId)) {
                        fim = formItemModel;
                        break;
                    }
                }
            }
            // The item's configured default value is passed in and resolved against the current BO
            // data and context by FormEngineHelper.
            value = FormEngineHelper.getInstance().getBoItemDefaultValue(fim, feContext.getBoData(), item, feContext, item.getDefaultValue());
            // For combo boxes a display label is added under NAME_DISPLAYVALUE: the option entries
            // matching the value are joined with the configured separator (default ","), and the
            // trailing character is cut. Example: entries "Red" and "Blue" with separator ";" give
            // "Red;Blue;" and then "Red;Blue".
            if (item.getComponentId().equals("AWSUI.ComboBox")) {
                JSONObject config = UtilSerialize.parseObject(item.getComponentSetting());
                Map<String, Object> map = FormUIComponentComboBoxImpl.getComboboxSourceByValue(null, item, config, value);
                String separator = config.getString("separator") == null ? "," : config.getString("separator");
                String label = "";
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    label += entry.getValue() + separator;
                }
                if (label.length() > 0) {
                    label = label.substring(0, label.length() - 1);
                }
                ro.put(item.getName() + "_DISPLAYVALUE", label);
            }
            ro.put(item.getName(), value);
        }
        // The whole response object is returned serialized as a string.
        return ro.toString();
    }



    /**
     * Returns JavaScript source for the function PQGrid calls with the server response. When limit
     * is 0 and totalRecords is below rpp the footer is hidden (limit 0, rpp 20, 5 records hides
     * it). The page's data is stored in window.gridOldValue under the grid element id and replaced
     * only when the page number changes, keeping the first load of each page.
     */
    public FunctionModel getPQGridDataModel(boolean isPaging, int limit, int rpp) {
        StringBuilder sb = new StringBuilder();
        sb.append("function(dataJSON) {try{if(" + limit + "==0&&dataJSON.data.totalRecords<" + rpp + "){$(this).find('.aws-grid-bottom .aws-grid-footer').hide();}");
        sb.append("var currentData = window.gridOldValue[$(this).attr('id')];");
        sb.append("if(currentData==undefined){window.gridOldValue[$(this).attr('id')]={\"page\":dataJSON.data.curPage,\"data\":awsui.encode(dataJSON.data.data)}}");
        sb.append("else{if(currentData.page!=dataJSON.data.curPage){ window.gridOldValue[$(this).attr('id')]={\"page\":dataJSON.data.curPage,\"data\":awsui.encode(dataJSON.data.data)}}}");
        // Errors from the footer and cache code are swallowed so the mapping object below is still
        // returned.
        sb.append("}catch(e){}");
        sb.append("return {");
        // With paging the grid also receives totalRecords and curPage; without it only the data
        // array is passed on.
        if (isPaging) {
            sb.append("totalRecords:dataJSON.data.totalRecords, ");
            sb.append("curPage:dataJSON.data.curPage, ");
        }
        sb.append("data:dataJSON.data.data");
        sb.append("};");
        sb.append("}");
        FunctionModel fn = new FunctionModel();
        fn.setFunction(sb.toString());
        return fn;
    }

    /**
     * Same response mapping as getPQGridDataModel, without the footer handling or the page-data
     * cache.
     */
    public FunctionModel getEditGridDataModel(boolean isPaging) {
        StringBuilder sb = new StringBuilder();
        sb.append("function(dataJSON) {");
        sb.append("return {");
        if (isPaging) {
            sb.append("totalRecords:dataJSON.data.totalRecords, ");
            sb.append("curPage:dataJSON.data.curPage, ");
        }
        sb.append("data:dataJSON.data.data");
        sb.append("};");
        sb.append("}");
        FunctionModel fn = new FunctionModel();
        fn.setFunction(sb.toString());
        return fn;
    }

    /**
     * Returns JavaScript source for a function that yields {url:'./jd', data:...}. The data value
     * is a JavaScript string expression: server-side arguments are written in literally, while
     * condition, fieldTableBindId and the paging values are browser variables read each time the
     * grid requests data. The start argument is not used.
     */
    public FunctionModel getPQGridDataModelUrl(UserContext me, String processInstId, String taskInstId, String formItemDefId, String boId, int openState, int start, String condition, boolean isPaging) {
        StringBuilder dataUrl = new StringBuilder();
        // The expression opens with a single quote; the non-paging branch closes it with "'", and
        // the paging branch ends on the rPP variable so no closing quote is needed.
        dataUrl.append("'sid=").append(me.getSessionId());
        dataUrl.append("&cmd=CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_DATA_JSON");
        dataUrl.append("&processInstId=").append(processInstId);
        dataUrl.append("&taskInstId=").append(taskInstId);
        dataUrl.append("&formItemDefId=").append(formItemDefId);
        dataUrl.append("&boId=").append(boId);
        // Each ' + name + ' piece closes the JavaScript string literal, concatenates the
        // browser-side variable and reopens the literal.
        dataUrl.append("&condition=' + condition + '");
        dataUrl.append("&fieldTableBindId=' + fieldTableBindId + '");
        dataUrl.append("&openState=").append(openState);
        if (isPaging) {
            dataUrl.append("&currentPage='+dataJson.pageModel.curPage+'");
            dataUrl.append("&start='+dataJson.pageModel.curPage+'");
            dataUrl.append("&limit='+dataJson.pageModel.rPP");
        } else {
            dataUrl.append("'");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("function(dataJson) {\n");
        // The filter condition is fetched in the browser by calling AWSGrid.getGridCondition with
        // the form item id, built through Html.toCallJS.
        sb.append("  var condition = ").append(Html.toCallJS("AWSGrid.getGridCondition", new Object[]{formItemDefId})).append(";\n");
        sb.append("  var fieldTableBindId = AWSGrid.getFieldTableBindId();\n");
        sb.append("  return {\n");
        sb.append("    url:'./jd', \n");
        sb.append("    data:").append(dataUrl).append("\n");
        sb.append("  };\n");
        sb.append("}");
        FunctionModel fn = new FunctionModel();
        fn.setFunction(sb.toString());
        return fn;
    }

    /**
     * Copies the attribute map into a JSON object and returns its string form.
     */
    public String getEditGridDataAttrInfo(Map<String, Object> attr) {
        JSONObject json = new JSONObject();
        json.putAll(attr);
        return json.toString();
    }

    /**
     * Returns an empty string when the key is missing or its value is null, so callers never
     * receive null.
     */
    public String getEditGridDataAttrValue(String attr, String key) {
        JSONObject json = UtilSerialize.parseObject(attr);
        return json.getString(key) == null ? "" : json.getString(key);
    }


    /**
     * Trims and instantiates the named class in the given app's context and requires it to extend
     * AbstFormGridBehavior, otherwise AWSForbiddenException is thrown. BPMNError and AWSException
     * pass through unchanged; any other exception is wrapped in an AWSEngineException with
     * ENGINE_BPMN.
     */
    public AbstFormGridBehavior executeClass(FormEngineContext context, String appId, String clazz) throws AWSException, BPMNError {
        if (clazz == null || clazz.trim().length() == 0) {
            // The null or blank check runs before the trim, so a name of only spaces is rejected
            // here as empty.
            throw new AWSIllegalArgumentException("clazz", "EMPT", this.getEventName() + I18nRes.findValue("_bpm.platform", "没有给定实现类"));
        } else {
            clazz = clazz.trim();
        }
        try {
            AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
            // Calling create resets the shared instance's event name to the custom-grid label, so
            // messages thrown from getBeans and newConstructor carry that label.
            Object o = FormGridHelper.getInstance().create(I18nRes.findValue("_bpm.platform", "子表自定义")).getBeans(context, clazz, app);
            // The type check runs after construction, so a class of the wrong type still has its
            // constructor executed before it is rejected.
            if (o instanceof AbstFormGridBehavior) {
                return (AbstFormGridBehavior) o;
            } else {
                throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform", "子表自定义执行的") + "[" + clazz + "]" + I18nRes.findValue("_bpm.platform", "必须实现抽象类操作被拒绝"));
            }
        } catch (BPMNError e) {
            throw e;
        } catch (AWSException e) {
            throw e;
        } catch (Exception e) {
            throw new AWSEngineException(e, AWSEngineException.ENGINE_BPMN);
        }
    }

    /**
     * Calls the class's one-argument constructor with the FormEngineContext. Each reflection
     * failure becomes an AWSClassLoaderException carrying the event name, a localized reason and
     * the class name; the generic catch carries the exception text instead. newConstructor either
     * returns or throws, so the else branch only covers ClassReflect returning null.
     */
    public Object getBeans(FormEngineContext context, String clazz, AppContext appContext) throws AWSClassLoaderException {
        Object o = null;
        Constructor<?> cons = newConstructor(context, clazz, appContext);
        if (cons != null) {
            try {
                Object[] params = new Object[]{context};
                o = cons.newInstance(params);
                return o;
            } catch (InstantiationException ie) {
                throw new AWSClassLoaderException("EventHandler[" + this.getEventName() + "]" + I18nRes.findValue("_bpm.platform", "发生实例化异常") + "[" + clazz + "]");
            } catch (IllegalAccessException le) {
                throw new AWSClassLoaderException("EventHandler[" + this.getEventName() + "]" + I18nRes.findValue("_bpm.platform", "发生安全访问异常") + "[" + clazz + "]");
            } catch (InvocationTargetException invoke) {
                throw new AWSClassLoaderException("EventHandler[" + this.getEventName() + "]" + I18nRes.findValue("_bpm.platform", "发生构造异常") + "[" + clazz + "]");
            } catch (Exception e) {
                throw new AWSClassLoaderException("EventHandler[" + this.getEventName() + "]" + I18nRes.findValue("_bpm.platform", "发生异常") + "[" + e.toString() + "]");
            }
        } else {
            throw new AWSClassLoaderException("EventHandler[" + this.getEventName() + "]" + I18nRes.findValue("_bpm.platform", "创建了一个类型的构造器") + "[" + clazz + "]");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Constructor newConstructor(FormEngineContext context, String clazz, AppContext appContext) throws AWSClassLoaderException {
        Constructor cons = null;
        Class[] parameterTypes = {FormEngineContext.class};
        try {
            cons = ClassReflect.getConstructor(clazz, parameterTypes, appContext);
            return cons;
        } catch (ClassNotFoundException ce) {
            throw new AWSClassLoaderException("EventHandler[" + this.getEventName() + "]" + I18nRes.findValue("_bpm.platform", "创建构造器时没找到类") + "[" + clazz + "]");
        } catch (NoSuchMethodException ne) {
            throw new AWSClassLoaderException("EventHandler[" + this.getEventName() + "]" + I18nRes.findValue("_bpm.platform", "创建构造器时接口方法不匹配") + "[" + clazz + "]");
        } catch (Exception e) {
            throw new AWSClassLoaderException("EventHandler[" + this.getEventName() + "]" + I18nRes.findValue("_bpm.platform", "创建构造器时出错") + "[" + e.toString() + "]");
        }
    }

    /**
     * Wraps the condition rows in a hidden popbox div whose id is "popbox_" plus the item id. The
     * query and reset buttons call AWSCommonGrid for "common" and AWSGrid for "grid"; any other
     * render type gets the same layout with no buttons.
     */
    public String getConditionContent(FormItemModel formItemModel, List<StringBuffer[]> listStr, String renderType) {
        StringBuffer searchbox = new StringBuffer();
        searchbox.append("<div id=\"popbox_" + formItemModel.getId() + "\" class=\"awsui-popbox gridfilter\" style='z-index:-1;display:none;'>\n");
        searchbox.append("<div style=\"padding: 10px 20px 10px 10px;font-size:12px;width:auto;max-height:200px;overflow:auto;\">\n");
        searchbox.append(getConditionTableHtml(formItemModel, listStr, renderType));
        searchbox.append("</div>\n");
        searchbox.append("<div>");
        searchbox.append("<table style='float: left;margin-left: 43%;padding-bottom: 5px;'><tr><td colspan='2' style='text-align:right;padding-top:10px'>");
        if (renderType.equals("common")) {
            searchbox.append("<button  class='button blue' style='margin-right: 12px;' type='button' id='advancedSearchSubmitBtn' onclick='AWSCommonGrid.searchRowData(\"" + formItemModel.getId() + "\")'>").append(I18nRes.findValue("_bpm.platform", "查询")).append("</button>");
            searchbox.append("<button  class='button' style='margin-right: 0px;' type='button' id='advancedSearchResetBtn'  onclick='AWSCommonGrid.advancedSearchRest(\"" + formItemModel.getId() + "\")'>").append(I18nRes.findValue("_bpm.platform", "重置")).append("</button>");
        } else if (renderType.equals("grid")) {
            // The grid search call needs the BO model name as well as the item id, so the model is
            // looked up from the cache.
            BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
            searchbox.append("<button  class='button blue' style='margin-right: 12px;' type='button' id='advancedSearchSubmitBtn' onclick='AWSGrid.searchData(\"" + boModel.getName() + "\",\"" + formItemModel.getId() + "\")'>").append(I18nRes.findValue("_bpm.platform", "查询")).append("</button>");
            searchbox.append("<button  class='button' style='margin-right: 0px;' type='button' id='advancedSearchResetBtn'  onclick='AWSGrid.advancedSearchRest(\"" + formItemModel.getId() + "\")'>").append(I18nRes.findValue("_bpm.platform", "重置")).append("</button>");
        }
        searchbox.append("</td></tr>");
        searchbox.append("</table>");
        searchbox.append("</div>");
        searchbox.append("</div>");
        return searchbox.toString();
    }

    /**
     * Each list entry must hold at least two buffers: index 0 is the label HTML and index 1 the
     * input HTML, and each entry becomes one row with a label cell and an input cell. An empty
     * list returns an empty buffer, so the popup has no table.
     */
    private StringBuffer getConditionTableHtml(FormItemModel formItemModel, List<StringBuffer[]> listStr, String renderType) {
        StringBuffer sb = new StringBuffer();
        if (listStr.size() > 0) {
            int tdCol = 2;
            sb.append("<table id='highSearcherLayout' style='width:");
            sb.append("auto;' >");
            int listsize = listStr.size();
            for (int i = 0; i < listsize; i++) {
                StringBuffer[] sa = (listStr.get(i));
                StringBuffer leftHtml = sa[0];
                StringBuffer rightHtml = sa[1];
                int lnum = (i + 1) % 1;
                sb.append("<tr>");
                String colspan = "";
                if (listsize == (i + 1)) {
                    if (lnum != 0) {
                        colspan = "colspan='" + ((1 - lnum) * tdCol + 1) + "'";
                    }
                }
                sb.append("<td   class='dwSenTdL'" + " style='vertical-align: top;padding-top: 5px;white-space: nowrap;text-overflow: ellipsis;'>");
                sb.append(leftHtml);
                sb.append("</td>");
                sb.append("<td class='dwSenTdR' style='vertical-align: top;padding-left: 1px;max-width:210px'>");
                sb.append(rightHtml);
                sb.append("</td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
        }
        return sb;
    }

    /**
     * Returns the field label text unchanged in a new buffer, used as the left-hand cell of a
     * condition row.
     */
    public StringBuffer getConditionLikeLeft(String filed) {
        StringBuffer lLeft = new StringBuffer();
        lLeft.append(filed);
        return lLeft;
    }

    /**
     * Builds the filter input for one BO item according to its component id. Every input id is the
     * item name plus "OBJ_" plus the BO model id and carries a compare attribute (like, >= or <=)
     * alongside the input. Most branches work on a clone() renamed to that id and made nullable.
     */
    public StringBuffer getConditionLikeRight(FormEngineContext context, FormItemModel formItemModel, BOItemModel boItemModel) {

        StringBuffer lRight = new StringBuffer();
        String componentId = boItemModel.getComponentId();
        // Example: item AMOUNT in BO model bo1 gives id "AMOUNTOBJ_bo1"; range branches use
        // "AMOUNTOBJ_bo12" for the upper bound.
        String fieldId = boItemModel.getName() + "OBJ_" + boItemModel.getBoModelId();
        if (componentId.equals("AWSUI.RadioGroups") || componentId.equals("AWSUI.CheckboxGroups")) {
            BOItemModel newBoItemModel = boItemModel.clone();
            newBoItemModel.setName(fieldId);
            newBoItemModel.setNullable(true);
            String config = boItemModel.getComponentSetting();
            JSONObject configJson = JSONObject.parseObject(config);
            // Radio and checkbox groups keep their "num" setting unless it exceeds 2, in which
            // case the copy's setting is rewritten with num 2.
            int num = configJson.getInteger("num");
            if (num > 2) {
                //过多选项不需要展示
                configJson.put("num", 2);
                newBoItemModel.setComponentSetting(configJson.toString());
            }
            UIComponent ui = FormUIManager.getInstance(newBoItemModel, "");
            UIContext uiContext = FormEngineHelper.getInstance().getUIContext(context, formItemModel, newBoItemModel, context.getBoId(), "", "");
            uiContext.getBoItemModel().setComponentExtendCode("");
            String uiHtml = ui.getUI(uiContext, false);
            // The component's HTML is cut at its first <script> and the init script is appended
            // again inside a jQuery ready handler, so it runs once the markup is in the page.
            if (uiHtml.contains("<script>")) {
                uiHtml = uiHtml.substring(0, uiHtml.indexOf("<script>"));
            }

            lRight.append(uiHtml);
            lRight.append("<script> $(function(){\n");
            lRight.append(ui.getInitScript(uiContext, false));
            lRight.append("\n});</script>");
        } else if (componentId.equals("AWSUI.ComboBox")) {
            BOItemModel newBoItemModel = boItemModel.clone();
            newBoItemModel.setName(fieldId);
            newBoItemModel.setNullable(true);
            // The combo box setting is first evaluated by the rule API against the form context,
            // and the result is parsed as JSON.
            String config = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context);
            JSONObject configJson = JSONObject.parseObject(config);
            boolean isSingleRow = false;
            // When the data source is a JSON object whose sql contains "$", the combo box is
            // replaced below by a plain text input with like compare. Example: sql "select ...
            // where a='$x'" gives a text input.
            if (configJson.containsKey("data")) {
                String data = configJson.getString("data");
                if (UtilJson.mayBeJSON(data)) {
                    JSONObject dataJ = configJson.getJSONObject("data");
                    if (dataJ.containsKey("sql")) {
                        String sql = dataJ.getString("sql");
                        if (sql.contains("$")) {
                            isSingleRow = true;
                        }
                    }
                }
            }
            if (isSingleRow) {
                lRight.append("<input class=\"awsui-textbox\" type='text' ").append(" id='").append(fieldId).append("'").append(" name='").append(fieldId).append("'").append(" compare='").append("like").append("'").append(" value=\"").append("").append("\"").append(">");

            } else {
                // The copy is built with sync "true" written into its setting before the component
                // is created.
                configJson.put("sync", "true");
                newBoItemModel.setComponentSetting(configJson.toString());
                UIComponent ui = FormUIManager.getInstance(newBoItemModel, "");
                UIContext uiContext = FormEngineHelper.getInstance().getUIContext(context, formItemModel, newBoItemModel, context.getBoId(), "", "");
                uiContext.getBoItemModel().setComponentExtendCode("");
                String uiHtml = ui.getUI(uiContext, false);
                if (uiHtml.indexOf("<script>") > -1) {
                    uiHtml = uiHtml.substring(0, uiHtml.indexOf("<script>"));
                }
                // In advanced mode with multiple "true" the component's HTML is replaced by a bare
                // select2 element with the filter id and like compare; the init script still comes
                // from the component.
                String isAdvMode = configJson.getString("isAdvance");
                if (isAdvMode.equals("true")) {
                    String multiple = configJson.getString("multiple");
                    if ("true".equals(multiple)) {
                        uiHtml = "<select  type='select2' class='awsui-select2' id='" + fieldId + "' value='' compare='" + "like" + "'" + " style='min-height:unset;max-height:32px !important';></select>";
                    }
                    lRight.append(uiHtml);
                    lRight.append("<script> var isInitMultipleComboBox = false;\n $(function(){\n");
                    lRight.append(ui.getInitScript(uiContext, false));
                    lRight.append("\n});</script>");
                } else {
                    configJson.put("sync", "true");
                    lRight.append(uiHtml);
                    lRight.append("<script> $(function(){\n");
                    lRight.append(ui.getInitScript(uiContext, false));
                    lRight.append("\n});</script>");
                }
            }
        } else if (componentId.equals("AWSUI.Address")) {
            FormUIManager.getInstance(boItemModel, "");
            FormEngineHelper.getInstance().getUIContext(context, formItemModel, boItemModel, context.getBoId(), "", "");
            // Address items get a hand-built text input with like compare, plus a hidden sid input
            // carrying the session id; the address configuration is then rewritten so the picker
            // fills this input.
            String f = boItemModel.getName() + "OBJ_" + boItemModel.getBoModelId();
            lRight.append("<input  class=\"awsui-input dict awsui-buttonedit\" placeholder=\"\" id=\"" + f + "\" type=\"text\" name=\"" + f + "\" value=\"" + "" + "\" compare='like' title=\"\" style=\"width: 100%; padding-right: 26px;\">");
            lRight.append("<input id = 'sid' type = 'hidden' value = '" + context.getUserContext().getSessionId() + "'/>");
            StringBuilder initScript = new StringBuilder();
            String config = new String(SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context));
            JSONObject configJson = JSONObject.parseObject(config);
            String isAdvMode = configJson.getString("isAdvMode");
            String addressType = configJson.getString("addressType");
            // For each target list the index of this item's name among the comma-separated targets
            // picks the same index from the sources. Example: targetField "A,B", sourceField
            // "x,y", item B sets sourceField "y". Non-user types with a dept leaf use the dept
            // lists and repoint deptTargetField to the filter id; user types remap only in
            // advanced mode.
            if (!addressType.equals("user")) {
                JSONObject addressSetting = configJson.getJSONObject("addressSetting");
                if (addressSetting.getString("leafType").equals("dept")) {
                    String sourceFields = configJson.getString("deptSourceField");
                    String targetFields = configJson.getString("deptTargetField");
                    for (int i = 0; i < targetFields.split(",").length; i++) {
                        if (boItemModel.getName().equals(targetFields.split(",")[i])) {
                            configJson.put("sourceField", sourceFields.split(",")[i]);
                            break;
                        }
                    }
                    configJson.put("deptTargetField", f);
                } else {
                    String sourceFields = configJson.getString("sourceField");
                    String targetFields = configJson.getString("targetField");
                    for (int i = 0; i < targetFields.split(",").length; i++) {
                        if (boItemModel.getName().equals(targetFields.split(",")[i])) {
                            configJson.put("sourceField", sourceFields.split(",")[i]);
                            break;
                        }
                    }
                }
            } else if (isAdvMode.equals("true")) {
                String sourceFields = configJson.getString("sourceField");
                String targetFields = configJson.getString("targetField");
                for (int i = 0; i < targetFields.split(",").length; i++) {
                    if (boItemModel.getName().equals(targetFields.split(",")[i])) {
                        configJson.put("sourceField", sourceFields.split(",")[i]);
                        break;
                    }
                }
            }
            // targetField is always set to the filter input id last, replacing the configured
            // target list.
            configJson.put("targetField", f);
            // The rewritten configuration is JSON-encoded through Html.encodeForJSON and passed to
            // UIInit.initUIComponentAddress with the filter id.
            initScript.append("UIInit.initUIComponentAddress('" + f + "'," + Html.encodeForJSON(configJson.toJSONString()) + ");\n");
            lRight.append("<script>");
            lRight.append(initScript.toString());
            lRight.append("</script>");
        } else if (componentId.equals("AWSUI.TreeDictionary")) {
            // Tree dictionaries get gridfilter true in their evaluated configuration and are
            // rendered with a new UIContextImpl holding only the renamed item, not the form
            // context from getUIContext.
            BOItemModel newBoItemModel = boItemModel.clone();
            String config = new String(SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context));
            JSONObject configJson = JSONObject.parseObject(config);
            configJson.put("gridfilter", true);
            UIContextImpl contextTree = new UIContextImpl();
            newBoItemModel.setName(fieldId);
            newBoItemModel.setNullable(true);
            newBoItemModel.setComponentSetting(configJson.toJSONString());
            contextTree.setBoItemModel(newBoItemModel);
            FormUIComponentTreeDictionaryImpl futdd = new FormUIComponentTreeDictionaryImpl();
            futdd.setContext(contextTree);
            lRight.append(futdd.getUI(contextTree, false));
            lRight.append("<script> $(function(){\n");
            lRight.append(futdd.getInitScript(contextTree, false));
            lRight.append("\n});</script>");
        } else if (componentId.equals("AWSUI.GridDictionary")) {
            BOItemModel newBoItemModel = boItemModel.clone();
            newBoItemModel.setName(fieldId);
            newBoItemModel.setNullable(true);
            UIComponent ui = FormUIManager.getInstance(newBoItemModel, "");
            String config = new String(SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context));
            JSONObject configJson = JSONObject.parseObject(config);
            String mode = configJson.getString("mode");
            UIContext uiContext = FormEngineHelper.getInstance().getUIContext(context, formItemModel, newBoItemModel, context.getBoId(), "", "");
            uiContext.getBoItemModel().setComponentExtendCode("");
            if (!mode.equals("dialog")) {
                String uiHtml = "<input type='text'  class='txt dict'  placeholder='' name='" + fieldId + "'  title='' id='" + fieldId + "' compare='" + "like" + "'" + " value='' style=\"width: 200px; padding-right: 26px;\">";
                lRight.append(uiHtml);
                lRight.append("<div id='popbox_" + fieldId + "' class='awsui-popbox' style='display:none;border: 1px solid #C0C2C4;' >");
                lRight.append("<iframe name='popbox_" + fieldId + "_grid_frm' id='popbox_" + fieldId + "_grid_frm'  frameborder='0' style='width:100%;height:100%' src=''></iframe></div>");
            } else {
                String uiHtml = "<input type='text'  class='txt dict'  placeholder='' name='" + fieldId + "'  title='' id='" + fieldId + "' compare='" + "like" + "'" + " value='' style=\"width: 200px; padding-right: 26px;\">";
                lRight.append(uiHtml);
            }
            lRight.append("<script> $(function(){\n");
            lRight.append(ui.getInitScript(uiContext, false));
            lRight.append("\n});</script>");
        } else if (componentId.equals("AWSUI.Date") || componentId.equals("AWSUI.Time") || componentId.equals("AWSUI.DateTime")) {
            // Date, time and datetime items share the range markup from getRangeViewDefine.
            lRight.append(getRangeViewDefine(context, boItemModel));
        } else if (componentId.equals("AWSUI.Number")) {
            String fromCompare = ">=";
            String toCompare = "<=";
            String linkString = "-";
            String fromWidth = "97";
            String toWidth = "98";
            fromWidth = "".equals(fromWidth) ? "77" : fromWidth;
            toWidth = "".equals(toWidth) ? "78" : toWidth;
            String linkhtml = "<span style='line-height:23px'>&nbsp;" + linkString + "&nbsp;</span>";
            lRight.append("<input class=\"awsui-textbox\" style=\"width:").append(fromWidth).append("px;max-width:").append(fromWidth).append("px;\" type='text'").append(" id='").append(fieldId).append("'").append(" name='").append(fieldId).append("'").append(" compare='").append(fromCompare).append("'").append(" value=\"").append("").append("\"").append(">");
            lRight.append(linkhtml);
            lRight.append("<input class=\"awsui-textbox\" style=\"width:").append(toWidth).append("px;max-width:").append(toWidth).append("px;\" type='text'").append(" id='").append(fieldId).append("2'").append(" name='").append(fieldId).append("2'").append(" compare='").append(toCompare).append("'").append(" value=\"").append("").append("\"").append(">");
        } else {
            // Any other component id gets a single text input with like compare.
            lRight.append("<input class=\"awsui-input\" type='text' ").append(" id='").append(fieldId).append("'").append(" name='").append(fieldId).append("'").append(" compare='").append("like").append("'").append(" value=\"").append("").append("\"").append(">");
        }
        return lRight;
    }

    /**
     * Renders a from/to pair of inputs for date, time and datetime items, with ids fieldId and
     * fieldId + "2" comparing >= and <=. An empty component setting yields an empty string, so no
     * inputs appear.
     */
    public String getRangeViewDefine(FormEngineContext context, BOItemModel boItemModel) {
        StringBuffer sb = new StringBuffer();
        String fieldId = boItemModel.getName() + "OBJ_" + boItemModel.getBoModelId();
        String componentSettingStr = boItemModel.getComponentSetting();
        if (StringUtil.isNotEmpty(componentSettingStr)) {
            JSONObject.parseObject(componentSettingStr);
            String componentId = boItemModel.getComponentId();
            String type = componentId;
            String inputType = ("text");
            String val = "";
            String fromCompare = ">=";
            String toCompare = "<=";
            String linkString = "-";
            String fromWidth = "97";
            String toWidth = "98";
            fromWidth = "".equals(fromWidth) ? "77" : fromWidth;
            toWidth = "".equals(toWidth) ? "78" : toWidth;
            String linkhtml = "<span style='line-height:23px;white-space:nowrap;'>&nbsp;" + linkString + "&nbsp;</span>";
            // Each input carries a componentId attribute holding the item's component id next to
            // its compare attribute.
            sb.append("<input componentId= '" + type + "' class=\"awsui-textbox\" style=\"width:").append(fromWidth).append("px;max-width:").append(fromWidth).append("px;\" type='" + inputType + "'").append(" id='").append(fieldId).append("'").append(" name='").append(fieldId).append("'").append(" compare='").append(fromCompare).append("'").append(" value=\"").append(val).append("\"").append(">");
            sb.append(linkhtml);
            sb.append("<input componentId='" + type + "'  class=\"awsui-textbox\" style=\"width:").append(toWidth).append("px;max-width:").append(toWidth).append("px;\" type='" + inputType + "'").append(" id='").append(fieldId).append("2'").append(" name='").append(fieldId).append("2'").append(" compare='").append(toCompare).append("'").append(" value=\"").append(val).append("\"").append(">");
            // A script attaches the date picker to both inputs: Date sets the upper input's
            // minDate from the lower input's value, DateTime and Time only set the display format.
            // Other component ids get the two inputs with no script.
            switch (type) {
                case "AWSUI.Date":
                    sb.append("<script>$(\"#").append(fieldId).append("\").datepicker();$(\"#").append(fieldId).append("2\").datepicker({minDate:'#F{$dp.$D(\\'").append(fieldId).append("\\')}'});</script>\n");
                    break;
                case "AWSUI.DateTime":
                    sb.append("<script>$(\"#").append(fieldId).append("\").datepicker({dateFmt:'yyyy-MM-dd HH:mm:ss'});$(\"#").append(fieldId).append("2\").datepicker({dateFmt:'yyyy-MM-dd HH:mm:ss'});</script>\n");
                    break;
                case "AWSUI.Time":
                    sb.append("<script>$(\"#").append(fieldId).append("\").datepicker({dateFmt:'HH:mm:ss'});$(\"#").append(fieldId).append("2\").datepicker({dateFmt:'HH:mm:ss'});</script>\n");
                    break;
            }
        }
        return sb.toString();
    }
}
