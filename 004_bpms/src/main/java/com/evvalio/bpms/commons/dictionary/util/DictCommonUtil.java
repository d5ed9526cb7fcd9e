/*
 * Turns dictionary field definitions into HTML and JSON fragments for the dictionary's filter,
 * search and UI screens. Most methods read the dictionary XML for the context's app and file
 * through XmlUtil.read, parse it into DictFieldModel entries with Xml2DictUtil.parserField, and
 * map chosen fields to JSON objects or option tags in document order. getUIFiles hands list-type
 * fields to getComboxData, which resolves a field's uiref configuration into an id/text option
 * array. getFiles and getSearchFiles also read the current request's "config" parameter to decide
 * which field name to emit.
 */
package com.evvalio.bpms.commons.dictionary.util;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContext;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class DictCommonUtil {
    /**
     * Returns a fixed select named compareType0 with eight comparison operators, whose option
     * values include "like" and "not like". The labels are i18n markers rather than literal text.
     */
    public static String getcompareSelectHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<select class='awsui-selects' style='width:85px;' name='compareType0' id='compareType0' >\n");
        sb.append("<option value='='><i18n#等于></option>\n");
        sb.append("<option value='>'><i18n#大于></option>\n");
        sb.append("<option value='<'><i18n#小于></option>\n");
        sb.append("<option value='>='><i18n#大于等于></option>\n");
        sb.append("<option value='<='><i18n#小于等于></option>\n");
        sb.append("<option value='!='><i18n#不等于></option>\n");
        sb.append("<option value='like'><i18n#包含></option>\n");
        sb.append("<option value='not like'><i18n#不包含></option>\n");
        sb.append("</select>\n");
        return sb.toString();
    }

    /**
     * Returns a JSON array string of {fieldName, type} objects, only for fields flagged as
     * filters. It returns "[]" when the XML has no fields or none is a filter.
     */
    public static String getFiles(DictionaryContext context, boolean isDic, String boName) {
        JSONArray fileds = new JSONArray();
        // The BO model is looked up by the context's BO id first, then by entity name boName as a
        // fallback.
        BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
        if (null == boModel) {
            boModel = BOCache.getInstance().getModelByEntityName(boName);
        }
        List<BOItemModel> boItems = null;
        if (null != boModel) {
            boItems = boModel.getBoItems();
        }
        Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), isDic);
        List<DictFieldModel> fieldsModel = Xml2DictUtil.parserField(doc);
        if (fieldsModel.size() > 0) {
            // The "config" request parameter is read only when at least one field exists, and it
            // must parse as a JSON object. If its exticName contains "_tict_other_name", each
            // field's target name is used instead of its own name.
            String back_config = DispatcherRequest.getContext().getExchange().getParameters().get("config");
            JSONObject exdictJson = JSONObject.parseObject(back_config);
            boolean extictTag = false;
            String exdictName = exdictJson.getString("exticName");
            if (StringUtils.isNotEmpty(exdictName)) {
                if (exdictName.contains("_tict_other_name")) {
                    extictTag = true;

                }
            }
            for (DictFieldModel model : fieldsModel) {
                if (extictTag) {
                    if (model.isFilter()) {
                        JSONObject json = new JSONObject();
                        String fieldName = model.getTargetName();
                        String type = model.getNameType();
                        // Maps the Chinese type labels: 文本 becomes TEXT, 数值 becomes NUMBER, 日期
                        // becomes DATE, and any other label becomes TEXT. For example, a filter
                        // field typed 数值 yields {"fieldName":..,"type":"NUMBER"}. getNameType must
                        // not be null, because equals is called on it.
                        if (type.equals("文本")) {
                            type = "TEXT";
                        } else if (type.equals("数值")) {
                            type = "NUMBER";
                        } else if (type.equals("日期")) {
                            type = "DATE";
                        } else {
                            type = "TEXT";
                        }
                        json.put("fieldName", fieldName);
                        json.put("type", type);
                        fileds.add(json);
                    }
                } else {
                    if (model.isFilter()) {
                        JSONObject json = new JSONObject();
                        String fieldName = model.getName();
                        String type = model.getNameType();
                        if (type.equals("文本")) {
                            type = "TEXT";
                        } else if (type.equals("数值")) {
                            type = "NUMBER";
                        } else if (type.equals("日期")) {
                            type = "DATE";
                        } else {
                            type = "TEXT";
                        }
                        json.put("fieldName", fieldName);
                        json.put("type", type);
                        fileds.add(json);
                    }
                }
            }
        }
        return fileds.toString();
    }

    /**
     * Unlike getFiles, this includes every field with no filter check and reports the raw UI
     * component as the type. It adds the title and the field's uiref as config.
     */
    public static String getUIFiles(DictionaryContext context, boolean isDic, String boName) {
        JSONArray fileds = new JSONArray();
        BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
        if (null == boModel) {
            boModel = BOCache.getInstance().getModelByEntityName(boName);
        }
        List<BOItemModel> boItems = null;
        if (null != boModel) {
            boItems = boModel.getBoItems();
        }
        Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), isDic);
        List<DictFieldModel> fieldsModel = Xml2DictUtil.parserField(doc);
        if (fieldsModel.size() > 0) {
            for (DictFieldModel model : fieldsModel) {
                JSONObject json = new JSONObject();
                String fieldName = model.getName();
                String type = model.getUicomponent();
                String title = model.getTitle();
                String config = model.getUiref();
                // For a component type of "列表" after trimming, config is replaced by the option
                // array from getComboxData. Every other type keeps the uiref string unchanged, and
                // a null or empty type skips the check.
                if (StringUtils.isNotEmpty(type)) {
                    if (type.trim().equals("列表")) {
                        config = getComboxData(context, config);
                    }
                }
                json.put("fieldName", fieldName);
                json.put("type", type);
                json.put("config", config);
                json.put("title", title);
                fileds.add(json);
            }
        }
        return fileds.toString();
    }

    /**
     * When the config tag is set, every field is emitted using its target name, whatever its
     * flags. Otherwise only fields flagged exact are emitted, using their own name.
     */
    public static String getSearchFiles(DictionaryContext context, boolean isDic, String boName) {
        JSONArray fileds = new JSONArray();
        BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
        if (null == boModel) {
            boModel = BOCache.getInstance().getModelByEntityName(boName);
        }
        List<BOItemModel> boItems = null;
        if (null != boModel) {
            boItems = boModel.getBoItems();
        }
        Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), isDic);
        List<DictFieldModel> fieldsModel = Xml2DictUtil.parserField(doc);
        if (fieldsModel.size() > 0) {
            for (DictFieldModel model : fieldsModel) {
                // The config parameter is read and parsed inside the loop, once per field, so it
                // is required only when fields exist.
                String back_config = DispatcherRequest.getContext().getExchange().getParameters().get("config");
                JSONObject exdictJson = JSONObject.parseObject(back_config);
                boolean extictTag = false;
                String exdictName = exdictJson.getString("exticName");
                if (StringUtils.isNotEmpty(exdictName)) {
                    if (exdictName.contains("_tict_other_name")) {
                        extictTag = true;

                    }
                }
                if (extictTag) {
                    JSONObject json = new JSONObject();
                    String fieldName = model.getTargetName();
                    String type = model.getNameType();
                    // Uses the same label-to-type mapping as getFiles, with TEXT as the default.
                    if (type.equals("文本")) {
                        type = "TEXT";
                    } else if (type.equals("数值")) {
                        type = "NUMBER";
                    } else if (type.equals("日期")) {
                        type = "DATE";
                    } else {
                        type = "TEXT";
                    }
                    json.put("fieldName", fieldName);
                    json.put("type", type);
                    fileds.add(json);
                } else {
                    if (model.isExact()) {
                        JSONObject json = new JSONObject();
                        String fieldName = model.getName();
                        String type = model.getNameType();
                        if (type.equals("文本")) {
                            type = "TEXT";
                        } else if (type.equals("数值")) {
                            type = "NUMBER";
                        } else if (type.equals("日期")) {
                            type = "DATE";
                        } else {
                            type = "TEXT";
                        }
                        json.put("fieldName", fieldName);
                        json.put("type", type);
                        fileds.add(json);
                    }
                }
            }
        }
        return fileds.toString();
    }


    /**
     * 字段下拉框
     *
     * @param context
     * @param isDic
     * @return
     */
    public static String getFieldsSelect(DictionaryContext context, boolean isDic) {
        // Builds a select named resourceSet0 whose options carry each field's name as the value
        // and a component type attribute that drives renderUI.
        StringBuilder fieldSelect = new StringBuilder();
        DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), isDic);
        String tableName = "";
        if (dictModel != null) {
            String sql = dictModel.getData();
            // Takes the table name from the dictionary's data SQL. For example, "select a from
            // bo_x where c=1" gives "bo_x where c=1" after the first FROM, then "bo_x" up to the
            // next space, and finally "BO_X". With no space after the table name, the whole
            // remainder is used.
            if (!StringUtil.isEmpty(sql) && sql.toUpperCase().indexOf("FROM") > -1) {
                String str = sql.substring(sql.toUpperCase().indexOf("FROM") + 4, sql.length()).trim();
                tableName = str.substring(0, str.indexOf(" ") == -1 ? str.length() : str.indexOf(" ")).trim().toUpperCase();
            }
        }
        BOModel boModel = null;
        if (!StringUtil.isEmpty(tableName)) {
            // The BO model is looked up only when a table name was found; otherwise null is passed
            // on to the item lookup below.
            boModel = BOCache.getInstance().getModelByEntityName(tableName);
        }

        // Mobile clients get a 145px select and others a 150px one; the markup is otherwise
        // identical.
        if (context.getUserContext().isMobileClient()) {
            fieldSelect.append("<span class='required'><select class='awsui-selects' onchange=\"renderUI(this,0);return false;\" name='resourceSet0' id='resourceSet0'  style='width:145px;'>");
        } else {
            fieldSelect.append("<span class='required'><select class='awsui-selects' onchange=\"renderUI(this,0);return false;\" name='resourceSet0' id='resourceSet0'  style='width:150px;'>");
        }
        // A leading placeholder option with value 0 is always the first entry.
        fieldSelect.append("<option  value='0'><i18n#请选择></option>");

        Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), isDic);
        List<DictFieldModel> fieldsModel = Xml2DictUtil.parserField(doc);
        if (fieldsModel.size() > 0) {
            for (DictFieldModel model : fieldsModel) {
                BOItemModel boItem = BOCache.getInstance().getBOItemModelByItemName(boModel, model.getName());
                String type = "";
                // The component id of the matching BO item takes priority. Without one, the
                // field's type label maps to AWSUI.Date, AWSUI.Text or AWSUI.Number, and any other
                // label leaves the type attribute empty.
                if (boItem != null) {
                    type = boItem.getComponentId();
                } else if ("日期".equals(model.getNameType())) {
                    type = "AWSUI.Date";
                } else if ("文本".equals(model.getNameType())) {
                    type = "AWSUI.Text";
                } else if ("数值".equals(model.getNameType())) {
                    type = "AWSUI.Number";
                }
                // The option text is the field title resolved through I18nRes for the app and the
                // user's language.
                fieldSelect.append("<option type='" + type + "' value=" + model.getName() + ">").append(I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), model.getTitle())).append("</option>");
            }
        }
        fieldSelect.append("</select></span>");
        return fieldSelect.toString();
    }

    public static Map<String, DictFieldModel> getFileterFields(DictionaryContext context, List<BOItemModel> boItems, boolean isDic) {
        // The LinkedHashMap keeps XML order. Fields are keyed by name, so a repeated name keeps
        // its first position but holds the last model.
        Map<String, DictFieldModel> filedMap = new LinkedHashMap<String, DictFieldModel>();
        Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), isDic);
        List<DictFieldModel> fieldsModel = Xml2DictUtil.parserField(doc);
        if (fieldsModel.size() > 0) {
            for (DictFieldModel model : fieldsModel) {
                if (model.isFilter()) {
                    filedMap.put(model.getName(), model);
                }
            }
        }
        return filedMap;
    }

    public static String getComboxData(DictionaryContext context, String uiref) {
        // Parses uiref as JSON and branches on its "type". Each known type returns a JSON array
        // that starts with the {"id":"-999999","text":"请选择"} placeholder and then lists id/text
        // pairs. Any other type returns uiref as given.
        JSONObject jsono = JSONObject.parseObject(uiref);
        JSONArray jsonArray = new JSONArray();
        JSONObject sqlEmptyData = new JSONObject();
        sqlEmptyData.put("id", "-999999");
        sqlEmptyData.put("text", "请选择");
        String type = jsono.getString("type");
        String k = "";
        String val = "";
        if ("NORMAL".equals(type)) {
            // NORMAL evaluates "cons" as an @-script and splits the result on "|". For example,
            // "1:Yes|0:No" becomes the placeholder, then {1,Yes} and {0,No}.
            String[] v = SDK.getRuleAPI().executeAtScript(
                    DataWindowUtil.jsonNullDef(jsono, "cons", ""), context.getUserContext())
                    .split("\\|");
            if (v != null) {
                jsonArray.add(sqlEmptyData);
                for (String tmpValue : v) {
                    JSONObject sqlData = new JSONObject();
                    // A piece without ":" is used as both id and text. For a piece with more than
                    // one colon, only the first two parts are kept, so "a:b:c" gives id a and text
                    // b.
                    if (tmpValue.indexOf(":") > -1) {
                        k = tmpValue.split(":")[0];
                        val = tmpValue.split(":")[1];
                    } else {
                        val = tmpValue;
                        k = tmpValue;
                    }
                    sqlData.put("id", k);
                    sqlData.put("text", val);
                    jsonArray.add(sqlData);
                }
                uiref = jsonArray.toJSONString();
            }
        } else if ("SQL".equals(type)) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rset = null;
            String dataField = jsono.getString("sqlget");
            String displayField = jsono.getString("sqlshow");
            String sql = jsono.getString("sqlselect");
            // The value column, display column and query are each run through the @-script engine
            // before use.
            dataField = SDK.getRuleAPI().executeAtScript(dataField, context.getUserContext());
            displayField = SDK.getRuleAPI().executeAtScript(displayField,
                    context.getUserContext());
            sql = SDK.getRuleAPI().executeAtScript(sql, context.getUserContext());
            String source = jsono.getString("dbsource");
            // An empty display column falls back to the value column, so the id and the text show
            // the same value.
            if ("".equals(displayField)) {
                displayField = dataField;
            }
            try {
                conn = UIDBSourceUtil.open(source, context.getUserContext());
                stmt = conn.createStatement();
                rset = stmt.executeQuery(sql);
                // The placeholder is added only after the query succeeds. Rows whose value column
                // is null are skipped.
                jsonArray.add(sqlEmptyData);
                while (rset.next()) {
                    JSONObject sqlData = new JSONObject();
                    String testDateValue = rset.getString(dataField);
                    String disfield = rset.getString(displayField);
                    if (testDateValue != null) {
                        sqlData.put("id", testDateValue);
                        sqlData.put("text", disfield);
                        jsonArray.add(sqlData);
                    }
                }
                uiref = jsonArray.toJSONString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection, statement and result set are closed here whether or not the
                // query failed.
                DBSql.close(conn, stmt, rset);
            }
        } else if ("KEYDICT".equals(type)) {
            String keydict = jsono.getString("keydict");
            String dictkeyField = DataWindowUtil.jsonNullDef(jsono, "dictkeyField", "");
            String dkFieldS = DataWindowUtil.jsonNullDef(jsono,
                    "dkFieldS", "");
            String dkFieldValue = DataWindowUtil.jsonNullDef(
                    jsono, "dkFieldValue", "");
            // For KEYDICT, dkFieldValue can be replaced by a bound form value. The replacement is
            // the first bound key whose name occurs inside dkFieldValue, e.g. dkFieldValue "CITY"
            // with bound {"CITY":"X"} gives "X".
            String bindValue = context.getBindValue();
            String isGrid = context.getIsGrid();
            JSONObject bindValJson;
            if (UtilString.isNotEmpty(bindValue) && UtilJson.mayBeJSON(bindValue)) {
                bindValJson = JSONObject.parseObject(bindValue);
                if (bindValJson.size() > 0) {
                    Iterator<String> it = bindValJson.keySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        // In grid mode only the "rowData" key counts, and its value must itself be
                        // a JSON object whose keys are matched the same way.
                        if ("true".equals(isGrid)) {
                            if (key.equals("rowData")) {
                                JSONObject gridJson = JSONObject.parseObject(bindValJson.getString(key));
                                if (gridJson.size() > 0) {
                                    Iterator<String> gridIt = gridJson.keySet().iterator();
                                    while (gridIt.hasNext()) {
                                        String gridKey = gridIt.next();
                                        if (dkFieldValue.indexOf(gridKey) > -1) {
                                            dkFieldValue = gridJson.getString(gridKey);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (dkFieldValue.indexOf(key) > -1) {
                                dkFieldValue = bindValJson.getString(key);
                                break;
                            }
                        }
                    }
                }
            }
            StringBuffer sf = new StringBuffer();
            // A single filter entry is built only when dictkeyField is set; otherwise an empty
            // buffer is passed and the dictionary data is fetched without a filter.
            if (!"".equals(dictkeyField)) {
                sf.append("[{\"filter\":\"").append(dictkeyField).append("\",\"filterCondition\":\"").append(dkFieldS).append("\",\"filterValue\":\"").append(dkFieldValue).append("\"}]");
            }
            JSONArray dataArray = UIDictUtil.getDictDataArray(context.getUserContext(),
                    keydict, context.getAppId(), sf);
            jsonArray.add(sqlEmptyData);
            for (int i = 0; i < dataArray.size(); i++) {
                JSONObject dictObj = dataArray.getJSONObject(i);
                // Dictionary rows map ITEMNO to the id and NAME to the text.
                String key = dictObj.getString("ITEMNO");
                String value = dictObj.getString("NAME");
                JSONObject sqlData = new JSONObject();
                sqlData.put("id", key);
                sqlData.put("text", value);
                jsonArray.add(sqlData);
            }
            uiref = jsonArray.toJSONString();
        } else if ("json".equals(type)) {
            new UIJsonDataSourceUtil();
            // The JSON data source maps each item's "value" to the id and its "label" to the text.
            JSONArray ja = UIJsonDataSourceUtil.getDataSource(context.getUserContext(), jsono);
            jsonArray.add(sqlEmptyData);
            int size = ja.size();
            for (int i = 0; i < size; i++) {
                JSONObject jo = ja.getJSONObject(i);
                String key = jo.getString("value");
                String value = jo.getString("label");
                JSONObject sqlData = new JSONObject();
                sqlData.put("id", key);
                sqlData.put("text", value);
                jsonArray.add(sqlData);
            }
            uiref = jsonArray.toJSONString();
        } else {
            // This branch builds a single entry with an empty id and the localized "空" text, but
            // uiref is returned as given.
            JSONObject sqlData = new JSONObject();
            sqlData.put("id", "");
            sqlData.put("text", I18nRes.findValue("_bpm.portal", context.getUserContext().getLanguage(), "空"));
            jsonArray.add(sqlData);
        }
        return uiref;
    }


}
