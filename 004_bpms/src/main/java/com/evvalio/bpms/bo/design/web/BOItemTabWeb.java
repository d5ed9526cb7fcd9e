/*
 * Backs the business-object field designer. It builds the field-map page and the JSON grid rows
 * from cached BO models, and it saves, removes or flags fields. All reads go through BOCache, and
 * the private getModelValue flattens a BOItemModel into the key set the grid uses, filling
 * defaults from getItemProps. saveMaps rebuilds a cloned model's whole field list from the posted
 * rows and returns the title changes, which modelDataSmartUpdate then takes to find dependent
 * objects. A keyword list is loaded once from database metadata when the class initializes, and
 * every instance uses it to reject field names.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.repository.smart.modeller.SmartModellerHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.bpms.util.AjaxUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance is bound to one user's context, whose session id and UID drive page macros,
 * permission checks and the update user on save.
 */
public class BOItemTabWeb {
	private UserContext _me;

	/**
	 * Comma-separated reserved words, filled once by the static block; if the metadata lookup
	 * throws, it stays empty and saveMaps rejects no field name.
	 */
	private static String sqlKeywords = "";
	static {
		try {
			sqlKeywords = BOItemTabWeb.getKeyWords();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public BOItemTabWeb(UserContext me) {
		_me = me;
	}

	/**
	 * Collects the macros for the field-map page template and merges them. The cached model is
	 * dereferenced without a check, so boDefId must name a model the cache holds.
	 */
	public String getMapPage(String boDefId) {
		// Hidden form input that carries the session id into the rendered page.
		String sid = "<input type=hidden name=sid value=" + _me.getSessionId() + ">\n";
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("sid",sid);
		macroLibraries.put("sessionId",_me.getSessionId());
		macroLibraries.put("boDefId", boDefId);
		macroLibraries.put("biz_group", "[]");
		BOModel bo = BOCache.getInstance().getModel(boDefId);
		macroLibraries.put("boDefName", bo.getName());
		macroLibraries.put("ent_type", bo.getEntityType());
		
		// Maps each registered UI component id to its icon and localized title, giving the page a
		// lookup table for the DISPLAY_TYPE column.
		JSONObject icon = new JSONObject();
		Map<String, UIComponentModel> map = FormUIManager.getUIList();
		for (UIComponentModel ui : map.values()) {
			JSONObject obj = new JSONObject();
			obj.put("iconUrl", ui.getIcon());
			obj.put("title", I18nRes.findValue("_bpm.platform",ui.getTitle()));
			icon.put(ui.getId(), obj);
		}
		macroLibraries.put("isI18n",SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "BO_USE_I18N", false));
		macroLibraries.put("uiList", icon.toString());
		macroLibraries.put("columnExt", this.getItemProps(bo));
		macroLibraries.put("appId", bo.getAppId());
		
		// 字段列表
		JSONArray  boItemModels = new JSONArray();
		// Field name and title pairs for the page's field pickers, in the model's own item order.
		List<BOItemModel> boItemList = bo.getBoItems();
		for(BOItemModel boItemModel:boItemList){
			JSONObject boItemJ= new JSONObject();
			boItemJ.put("id", boItemModel.getName());
			boItemJ.put("text", boItemModel.getTitle());
			boItemModels.add(boItemJ);
		}
		
		// Users with read-only app rights get the buttons hidden through an inline style, and the
		// flag is also passed so the template can check it.
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(bo.getAppId(), _me.getUID());
		String btnStyle = "";
		if(isReadOnlyAppAuth){
			btnStyle = "display:none;";
		}
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		
		macroLibraries.put("boItemModels", boItemModels);
		// An unset hash field list becomes an empty string, so the template never receives null.
		macroLibraries.put("hashFields", UtilString.isEmpty(bo.getHashFields())?"":bo.getHashFields());
		return HtmlPageTemplate.merge("_bpm.platform","console.m.bo.map.page.htm",macroLibraries);
	}

	private Map getModelValue(BOItemModel model) {
		return getModelValue(model, null);
	}
	/**
	 * Flattens one field into the row map used by the grid. Fixed keys are written first, and the
	 * entries parsed from the field's propsVal JSON then overwrite or add keys. When a BO model is
	 * given, every extension property still missing gets its vdef default, and a chkbox default is
	 * turned into a Boolean, so vdef "true" becomes true. Returns null for a null field.
	 */
	private Map getModelValue(BOItemModel model, BOModel boModel) { 
		if (model == null)
			return null;
		Map value = new HashMap();
		value.put("MAP_TYPE", model.getPersistenceType());
		value.put("FIELD_NAME", model.getName());
		value.put("FIELD_TITLE", model.getTitle());
		value.put("FIELD_TYPE", model.getColumnType());
		value.put("FIELD_LENGTH", model.getLength());
		value.put("FIELD_NULLABLE", String.valueOf(model.isNullable()));
		value.put("FIELD_DEFAULT", model.getDefaultValue());
		value.put("DISPLAY_TYPE", model.getComponentId());
		value.put("ISCOPY", model.isCopy());
		value.put("ISDISPLAY", model.isDisplay());
		value.put("ISMODIFY", model.isModify());
		value.put("UUID", model.getId());
		// Stored as the string "true" only when the validate type is non-null and non-empty;
		// callers cast it to String.
		value.put("SET_VALIDATE", Boolean.toString(model.getValidateType()!=null && !"".equals(model.getValidateType())));
		value.put("VALIDATETYPE", model.getValidateType());
		value.put("VALIDATERULE", model.getValidateRule());
		value.put("VALIDATETIP", model.getValidateTip());
		value.put("VALIDATEERR", String.valueOf(model.getValidateErr()));
		
		String propsVal = model.getPropsVal();
		if(!UtilString.isEmpty(propsVal)){
			JSONObject props  = JSONObject.parseObject(propsVal);
			for(String key:props.keySet()){
				value.put(key, props.get(key));
			}
		}
		if(boModel != null){
			JSONArray ja = getItemProps(boModel);
			if(ja != null && !ja.isEmpty()){
				for(int i = 0; i<ja.size(); i++){
					JSONObject jo = ja.getJSONObject(i);
					String pn = jo.getString("name");
					// Keys already set by the fixed columns or by propsVal win, so defaults never
					// replace stored values.
					if(!value.containsKey(pn)){
						String defaultValue = jo.getString("vdef");
						value.put(pn, defaultValue);
						// equals is called on the ui value, so every extension property definition
						// is expected to carry a ui entry.
						if(jo.getString("ui").equals("chkbox")){
							value.put(pn, Boolean.parseBoolean(defaultValue));
						}
					}
				}
			}	
		}
		return value;
	}
	
	/**
	 * Starts from the platform property gloabBOFieldPropsExtend parsed as a JSON array, then
	 * appends the model's own itemProps. For a select property, a ref given as text is parsed into
	 * a JSON array, and if that parse fails it becomes an empty array. For example, the text
	 * ["a","b"] becomes a two-element array.
	 */
	public static JSONArray getItemProps(BOModel boModel){
		String globalProps  = SDK.getAppAPI().getProperty("_bpm.platform", "gloabBOFieldPropsExtend");
		JSONArray props = new JSONArray();
		if(!UtilString.isEmpty(globalProps)){
			props = JSONArray.parseArray(globalProps);
		}
		
		String itemProps = boModel.getItemProps();
		if(!UtilString.isEmpty(itemProps)){
			JSONArray boProps = JSONArray.parseArray(itemProps);
			if(props != null){
				for(int i = 0; i<boProps.size(); i++){
					JSONObject prop= boProps.getJSONObject(i);
					String ref = prop.getString("ref");
					if(!UtilString.isEmpty(ref) && "select".equals(prop.getString("ui"))){
						try{
							prop.put("ref", JSONArray.parseArray(ref));
						}catch(Exception e){
							prop.put("ref", new JSONArray());
						}
					}
					props.add(prop);
				}
			}else{
				props = boProps;
			}
		}	
		return props;
	}
	
	/**
	 * Returns a JSON array string of grid rows for the model's sorted fields. Each row comes from
	 * getModelValue with extension defaults and gets id and rowid set to the field id; saveMaps
	 * reads that rowid to reuse the existing field.
	 */
	public String getMapListAjaxSheetXML(String boDefId) {
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		JSONArray ja = new JSONArray();
		List<BOItemModel> list = BOCache.getInstance().getBOItemSortedList(boModel, null);
		if (list != null) {
			for (BOItemModel model : list) {
				// DATE fields have their length set to 0 on the list element before flattening, so
				// the grid always shows 0 for them.
				if (model.getColumnType().equals("DATE"))
					model.setLength("0");
				Map ht = getModelValue(model, boModel);
				if (ht == null)
					continue;
				ht.put("id", model.getId());
				ht.put("rowid", model.getId());
				ja.add(ht);
			}
		}
		return ja.toString();
	}

	/**
	 * Only super or system masters get results; anyone else gets an empty string, not JSON. Scans
	 * all cached fields for names containing searchString (case-sensitive) and hand-builds at most
	 * 10 rows. Each displayed name is the BO name, a bold dot, then the field name.
	 */
	public String getAllBoOfNameToAjaxJSON(String searchString) {
		boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(_me.getUID())
			|| GradeSecurityUtil.isSystemMaster(_me.getUID());

		if (!isSuperMaster)
			return "";
		StringBuilder result = new StringBuilder();
		StringBuilder json = new StringBuilder();
		Map<String, BOItemModel> boItems = BOCache.getInstance().getAllBOItemList();
		BOModel boModel = null;
		int count = 0;
		if (boItems != null) {
			for (BOItemModel model : boItems.values()) {
				Map ht = getModelValue(model);
				if (ht == null)
					continue;
				boModel = BOCache.getInstance().getModel(model.getBoModelId());
				if (model.getName().indexOf(searchString) > -1) {
					result.append("{\"name\":\"").append(boModel.getName() + "<b>&nbsp;.&nbsp;</b>" + model.getName()).append("\",");
					result.append("\"title\":\"").append(model.getTitle()).append("\",");
					result.append("\"type\":\"").append(model.getColumnType()).append("\",");
					result.append("\"length\":\"").append(model.getLength()).append("\",");
					// isNull is the negation of nullable, so "true" here means the field is
					// required.
					result.append("\"isNull\":\"").append(String.valueOf(!model.isNullable())).append("\"},");
					count++;
					if (count >= 10)
						break;
				}
			}
		}
		// Drops the comma after the last row; when nothing matched there is no comma and the
		// buffer stays empty.
		if (result.lastIndexOf(",") > -1)
			result.deleteCharAt(result.length() - 1);

		json.append("{\"totalCount\":\"" + count + "\",\"rows\":[").append(result.toString()).append("]}");

		return json.toString();
	}

	/**
	 * Collects distinct field titles containing searchString and stops once ten are gathered; the
	 * HashSet removes duplicates and keeps no order. Non-masters get an empty string.
	 */
	public String getAllBoOfTitleToAjaxJSON(String searchString) {
		boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(_me.getUID())
				|| GradeSecurityUtil.isSystemMaster(_me.getUID());

		if (!isSuperMaster)
			return "";

		JSONArray rows = new JSONArray();
		JSONObject json = new JSONObject();
		HashSet titles = new HashSet();
		Map<String, BOItemModel> map = BOCache.getInstance()
				.getAllBOItemList();
		int count = 0;

		if (map != null) {
			for (BOItemModel model : map.values()) {
				Map ht = getModelValue(model);
				if (ht == null)
					continue;
				if (model.getTitle().indexOf(searchString) > -1) {
					titles.add(model.getTitle());
				}
				if (titles.size() >= 10) {
					break;
				}
			}
		}

		for (Iterator it = titles.iterator(); it.hasNext();) {
			JSONObject row = new JSONObject();
			row.put("title", (String) it.next());
			rows.add(row);
		}

		json.put("totalCount", Integer.valueOf(count));
		json.put("rows", rows);

		return json.toString();
	}

	@SuppressWarnings("unchecked")
	public String getMapListTemplateValue(String boDefId, String templateList) {
		JSONArray templateValue = new JSONArray();
		if (templateList.length() > 0) {
			JSONArray ja = JSONArray.parseArray(templateList);
			for (int i = 0; i < ja.size(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				BOItemModel mapModel = BOCache.getInstance().getBOItemModel(jo.getString("boDefId"), jo.getString("id"));
				if (mapModel != null) {
					JSONObject o = new JSONObject();
					Map ht = getModelValue(mapModel);
					o.put("FIELD_NAME", (String) ht.get("FIELD_NAME"));
					o.put("FIELD_TITLE", (String) ht.get("FIELD_TITLE"));
					o.put("FIELD_TYPE", (String) ht.get("FIELD_TYPE"));
					o.put("FIELD_LENGTH", (String) ht.get("FIELD_LENGTH"));
					o.put("FIELD_NULLABLE", (String) ht.get("FIELD_NULLABLE"));
					o.put("FIELD_DEFAULT", (String) ht.get("FIELD_DEFAULT"));
					o.put("SET_VALIDATE", (String) ht.get("SET_VALIDATE"));
					o.put("DISPLAY_TYPE", (String) ht.get("DISPLAY_TYPE"));
					o.put("ISDISPLAY", ht.get("ISDISPLAY"));
					o.put("ISMODIFY", ht.get("ISMODIFY"));
					o.put("ISCOPY", ht.get("ISCOPY"));
					o.put("MAP_TYPE", (String) ht.get("MAP_TYPE"));
					o.put("VALIDATETYPE", (String)ht.get("VALIDATETYPE"));
					o.put("VALIDATEERR", (String)ht.get("VALIDATEERR"));
					o.put("VALIDATETIP", (String)ht.get("VALIDATETIP"));
					o.put("VALIDATERULE", (String)ht.get("VALIDATERULE"));
					o.put("UUID", "");
					o.put("rowid", "-" + mapModel.getId() + "|" + boDefId);
					templateValue.add(o);
				}
			}
		}
		return templateValue.toString();
	}

	/**
	 * SQL:2003 reserved words that a database rejects as an unquoted column name
	 */
	private static final String STANDARD_RESERVED_WORDS = "ALL,ALTER,AND,ANY,ASC,BETWEEN,BY,CASE,CHECK,COLUMN,CONSTRAINT,CREATE,CROSS,DEFAULT,DELETE,DESC,DISTINCT,DROP,ELSE,EXISTS,FOREIGN,FROM,GRANT,GROUP,HAVING,IN,INNER,INSERT,INTO,IS,JOIN,KEY,LEFT,LIKE,LIMIT,NATURAL,NOT,NULL,ON,OR,ORDER,OUTER,PRIMARY,REFERENCES,REVOKE,RIGHT,SELECT,SET,TABLE,THEN,TO,UNION,UNIQUE,UPDATE,USING,VALUES,WHEN,WHERE,WITH";

	/**
	 * Opens a connection only to read the driver's metadata, and the finally block closes it
	 * whether or not the read throws. AS and UID are appended as further names to reject.
	 */
	private static String getKeyWords() throws Exception {
		Connection conn = DBSql.open();
		try{
			// The driver lists only the keywords that are not SQL:2003 keywords, so the standard
			// reserved words that cannot name a column are added here
			return conn.getMetaData().getSQLKeywords() + "," + STANDARD_RESERVED_WORDS + ",AS,UID";
		}finally{
			DBSql.close(conn);
		}
	}

	@SuppressWarnings("unchecked")
	public String saveMaps(String boDefId, String data) {
		JSONArray ja = JSONArray.parseArray(data);

		String _id = "";
		String id = "";
		String mapType = "";
		String fieldName = "";
		String fieldTitle = "";
		String fieldType = "";
		String fieldLength = "";
		String isNullable = "";
		String fieldDefault = "";
		String isCopy = "";
		String isDisplay = "";
		String isModify = "";
		String displayType = "";

		// Working on a clone leaves the cached model untouched until the store; after the clear,
		// any field absent from data is not in the rebuilt list.
		BOModel mdModel = BOUtil.cloneBOModel(BOCache.getInstance().getModel(boDefId));
		mdModel.getBoItems().clear();
		
		//判断字段名称是否为关键字
		List<String> match = new ArrayList<String>();
		//内置表单显示字段更换对象
		JSONArray convertFieldArr = new JSONArray();

		for (int i = 0; i < ja.size(); i++)
		{
			JSONObject bindDataRecord = ja.getJSONObject(i);
			id = bindDataRecord.getString("rowid");
			mapType = bindDataRecord.getString("MAP_TYPE");
			fieldName = bindDataRecord.getString("FIELD_NAME");
			fieldTitle = bindDataRecord.getString("FIELD_TITLE");
			fieldType = bindDataRecord.getString("FIELD_TYPE");
			fieldLength = bindDataRecord.getString("FIELD_LENGTH");
			isNullable = bindDataRecord.getString("FIELD_NULLABLE");
			fieldDefault = bindDataRecord.getString("FIELD_DEFAULT");
			isCopy = bindDataRecord.getString("ISCOPY");
			isDisplay = bindDataRecord.getString("ISDISPLAY");
			isModify = bindDataRecord.getString("ISMODIFY");
			displayType = bindDataRecord.getString("DISPLAY_TYPE");
			
			// Both sides are wrapped in commas so only whole entries match. For example, "order"
			// becomes ,ORDER, and matches, while ORDERNO does not. All offending names are
			// gathered first so one error lists them all.
			if(("," + sqlKeywords.toUpperCase() + ",").indexOf("," + fieldName.toUpperCase() + ",")!=-1)
			{
				match.add(fieldName);
			}
			
			BOItemModel model = new BOItemModel();
			BOItemModel sourceModel = null;
			// For "-abc|T" the id abc and model T are only used to look up a source field for
			// copying extra settings; the rebuilt model itself is not filled from it.
			if (id.startsWith("-"))
			{
				String tmpId = id.substring(1);
				_id = tmpId.split("\\|")[0];
				String _boDefId = tmpId.split("\\|")[1];
				sourceModel = BOCache.getInstance().getBOItemModel(_boDefId, _id);
			} else if (id.length() > 0)
			{
				//存在的已经有的实例
				model.setModel(BOCache.getInstance().getBOItemModel(boDefId, id));
			}
			else 
			{
				//添加新的和新的复制粘贴的
				model.setId("");
			}
			
			// Every rebuilt field is bound to the target model, wherever its row came from.
			model.setBoModelId(boDefId);
			model.setPropsVal(bindDataRecord.getString("propsVal"));
			
			// Names are stored uppercase, so "name" becomes NAME; blank inputs here and below
			// leave the base value unchanged.
			if (!fieldName.equals(""))
				model.setName(fieldName.toUpperCase());
			if (!fieldTitle.equals("")) {
				// Only a change to a title that was already set is recorded as an
				// oldTitle/newTitle pair; new fields add nothing.
				if (!UtilString.isEmpty(model.getTitle())) {
					if (!model.getTitle().equals(fieldTitle)) {
						JSONObject covertFieldObj = new JSONObject();
						covertFieldObj.put("oldTitle", model.getTitle());
						covertFieldObj.put("newTitle", fieldTitle);
						convertFieldArr.add(covertFieldObj);
					}
				}
				model.setTitle(fieldTitle);
			}
			if (!mapType.equals(""))
				model.setPersistenceType(mapType);
			if (!fieldType.equals(""))
				model.setColumnType(fieldType);
			try {
				if (!fieldLength.equals(""))
					model.setLength(fieldLength);
			}
			catch (Exception e)
			{
			}
			// Runs after the posted length is applied, so DATE fields always end with length 0.
			if (fieldType.equals("DATE"))
				model.setLength("0");
			else if (fieldType.equals("BIGTEXT"))
			{
			}

			if (!isNullable.equals(""))
				model.setNullable(isNullable.equals("true"));
			// Unlike the other attributes, the default value is set even when the posted value is
			// empty.
			model.setDefaultValue(fieldDefault);
			if (!isCopy.equals(""))
				model.setCopy(isCopy.equals("true"));
			if (!isDisplay.equals(""))
				model.setDisplay(isDisplay.equals("true"));
			if (!isModify.equals("")) {
				model.setModify(isModify.equals("true"));
			}
			if (sourceModel != null) { 
				//从模板字段复制属性
				model.setTooltip(sourceModel.getTooltip());
				model.setComponentExtendCode(sourceModel.getComponentExtendCode());
				model.setDisplayRule(sourceModel.getDisplayRule());
			}
			if (!"".equals(displayType)) { 
				//拖拽控件或修改控件时设置模板
				model.setComponentId(displayType);
				if (sourceModel != null) {
					//拖拽新增
					model.setComponentSetting(sourceModel.getComponentSetting());
					model.setColumnWidth(sourceModel.getColumnWidth());
				}
			}
			// "undefined" from the client resets the component to AWSUI.Text with no setting. It
			// runs after the displayType branch, so it overrides what that branch set.
			if ("undefined".equals(displayType)) {
				//清空控件、
				model.setComponentId("AWSUI.Text");
				model.setComponentSetting("");
			}
			
			// For tables, non-template rows get a component chosen by column type when new, or a
			// default component setting when an existing field has none.
			if (mdModel.getEntityType().equals("TABLE")) { 
				if (!id.startsWith("-")) {
					if ("".equals(model.getId())) { //1.新增
						//设置控件值，
						if (model.getColumnType().equals("DATE"))
							model.setComponentId("AWSUI.Date");
						else if (model.getColumnType().equals("NUMBER"))
							model.setComponentId("AWSUI.Number");
						else if (model.getColumnType().equals("BIGTEXT"))
							model.setComponentId("AWSUI.HTMLEditor");
						else if ((model.getColumnType().equals("TEXT")) && (model.getComponentId().equals("AWSUI.Text"))) {
							model.setComponentSetting("{\"search\":\"0\"}");
						}
						//设置宽度列表会直接加载新加的列
						try {
							// parseInt inside initMapStyle throws on a non-integer TEXT length;
							// the exception is caught here and the width stays unset.
							initMapStyle(model);
						}
						catch (Exception e)
						{
						}
					} else if (UtilString.isEmpty(model.getComponentSetting())) {  //修改 - 在数据库中获取对象
						//设置值，
						if (model.getComponentId().equals("AWSUI.Date"))
							model.setComponentSetting("{}");
						else if (model.getComponentId().equals("AWSUI.Number"))
							model.setComponentSetting("{}");
						else if (model.getComponentId().equals("AWSUI.HTMLEditor"))
							model.setComponentSetting("{\"htmlHeight\":\"\",\"htmlWidth\":\"\",\"isAdvance\":false}");
						else if (model.getComponentId().equals("AWSUI.Text")) {
							model.setComponentSetting("{\"search\":\"0\"}");
						}
					}
				}
			}
			else if ((mdModel.getEntityType().equals("VIEW")) &&
					(!id.startsWith("-")) && 
					("".equals(model.getId())) ) {
				// For views, only new non-template fields get a type-based component, and DATE and
				// BIGTEXT also get fixed widths of 200 and 300.
				if (model.getColumnType().equals("DATE")) {
					model.setComponentId("AWSUI.Date");
					model.setColumnWidth(200);
				} else if (model.getColumnType().equals("NUMBER")) {
					model.setComponentId("AWSUI.Number");
				} else if (model.getColumnType().equals("BIGTEXT")) {
					model.setComponentId("AWSUI.HTMLEditor");
					model.setColumnWidth(300);
				}
			}
			
			mdModel.addBOItem(model);
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		// One keyword name aborts the whole save with an error response, and nothing is stored.
		if(match.size()>0)
		{
			ro.err("字段名称不正确。"+StringUtils.join(match, ",")+"是SQL关键字，不允许使用");
			return ro.toString();
		}
		mdModel.setUpdateUser(_me.getUID());
		BODaoFactory.createBO(mdModel).store(mdModel);

		ro.put("type", "bo").put("id", mdModel.getId()).put("name", mdModel.getName()).msg("保存成功");
		ro.put("convertFieldArr", convertFieldArr.toString());
		return ro.toString();
	}
	
	/**
	 * Takes the convertFieldArr string that saveMaps returned and asks SmartModellerHelper for
	 * objects in the model's app affected by those title changes. An empty string skips the lookup
	 * and returns an empty notifyData list. It uses the passed context, not the instance's.
	 */
	public String modelDataSmartUpdate(UserContext me, String boDefId, String convertFieldArrStr) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<JSONObject> notifyData = new ArrayList<JSONObject>();
		if(convertFieldArrStr.length()>0) {
			JSONArray convertFieldArr = JSONArray.parseArray(convertFieldArrStr);
			BOModel mdModel = BOCache.getInstance().getModel(boDefId);
			notifyData = SmartModellerHelper.findBoModelAssociated(me, mdModel.getAppId(), mdModel, convertFieldArr);
		}
		ro.put("notifyData", notifyData);
		return ro.toString();
	}

	/**
	 * Sets a default list width only for new fields (empty id): DATE 100, NUMBER 80, and TEXT by
	 * length. A length of 100 is over 32 but at most 128, so it gets 100, and 300 gets 200. Other
	 * types and existing fields keep their width. A non-numeric TEXT length throws
	 * NumberFormatException.
	 */
	public static void initMapStyle(BOItemModel model) {
		if ("".equals(model.getId())) {
			if (model.getColumnType().equals("DATE"))
				model.setColumnWidth(Integer.valueOf(100));
			else if (model.getColumnType().equals("TEXT")) {
				if (Integer.parseInt(model.getLength()) <= 32)
					model.setColumnWidth(Integer.valueOf(60));
				else if (Integer.parseInt(model.getLength()) <= 128)
					model.setColumnWidth(Integer.valueOf(100));
				else if (Integer.parseInt(model.getLength()) <= 256)
					model.setColumnWidth(Integer.valueOf(150));
				else
					model.setColumnWidth(Integer.valueOf(200));
			}
			else if (model.getColumnType().equals("NUMBER")) {
				model.setColumnWidth(Integer.valueOf(80));
			}
		}
	}

	//修改单表字段时存储，修改模板上存在的字段
	public String saveMapAjax(BOItemModel model) {
		// A new field gets a type-based component and a default width, is stored and returns "1";
		// this path has no catch, so a store failure propagates. An existing field takes the
		// attributes the client does not send from the cached field so the store does not blank
		// them, and it returns the exception message instead of "1" if the store throws.
		if ("".equals(model.getId())) {
			//新增操作
			if (model.getColumnType().equals("DATE"))
				model.setComponentId("AWSUI.Date");
			else if (model.getColumnType().equals("NUMBER"))
				model.setComponentId("AWSUI.Number");
			else if (model.getColumnType().equals("BIGTEXT"))
				model.setComponentId("AWSUI.HTMLEditor");
			//设置定义列表宽度
			initMapStyle(model);
			BODaoFactory.createBOItem().storeModel(model);
			return "1";
		}
		//修改操作
		BOItemModel  oldModel  = BOCache.getInstance().getBOItemModel(model.getBoModelId(), model.getId());
		//设置前台不传值的属性
		model.setComponentSetting(oldModel.getComponentSetting());
		model.setName(oldModel.getName());
		model.setComponentExtendCode(oldModel.getComponentExtendCode());
		model.setValidateErr(oldModel.getValidateErr());
		model.setValidateRule(oldModel.getValidateRule());
		model.setValidateTip(oldModel.getValidateTip());
		model.setValidateType(oldModel.getValidateType());
		model.setColumnWidth(oldModel.getColumnWidth());
		try {
			BODaoFactory.createBOItem().storeModel(model);
		}catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
		return "1";
	}

	/**
	 * Deletes the selected fields from a clone of the model. Each match is removed through the
	 * item DAO and then dropped from the list, and the model is stored once if anything changed.
	 * If removal throws but the name is absent from the model's current _local fields, the item is
	 * still dropped; otherwise its name and message are added to the error text.
	 */
	public String removeMap(String boDefId, String list) {
		ResponseObject r = ResponseObject.newOkResponse();
		list = AjaxUtil.formatExtSelectedKeys(list);
		List<String> myArray = new UtilString(list).split(" ");
		BOModel orig = BOCache.getInstance().getModel(boDefId);
		BOModel boModel = BOUtil.cloneBOModel(orig);
		List<BOItemModel> items = boModel.getBoItems();
		if (items != null) {
			StringBuilder sb = new StringBuilder();
			boolean save = false;
			for (Iterator<BOItemModel> it = items.iterator(); it.hasNext(); ) {
				BOItemModel item = it.next();
				// The index starts at 1, so the first token of the split key list is never matched
				// against item ids.
				for (int i = 1; i < myArray.size(); i++) {
					if (item.getId().equals(myArray.get(i).toString())) {
						try {
							BODaoFactory.createBOItem(boModel).remove(boModel, item);
							it.remove();
							save = true;
						} catch (Exception e) {
							boolean exist = false;
							if (!UtilString.isEmpty(item.getName())) {
								List<BOItemModel> now = BOUtil.getBOItemModels(boModel.getName(), "_local");
								exist = exist(item, now);
								if (!exist) {
									it.remove();
									save = true;
								}
							}
							if (exist)
								sb.append(item.getName() + "删除异常，" + ExceptionUtil.getMessage(e) + ";");
						}
						// One match per item is enough; the inner loop stops there.
						break;
					}
				}
			}
			if (save) {
				BODaoFactory.createBO(boModel).store(boModel);
			}
			if (sb.length() > 0)
				r.err(sb.toString());
		}
		return r.toString();
	}

	/**
	 * Matches by name ignoring case, so "name" equals NAME; when UtilString.isEmpty reports the
	 * list empty, the result is false.
	 */
	private boolean exist(BOItemModel model, List<BOItemModel> old) {
		if (!UtilString.isEmpty(old)) {
			for(BOItemModel boItemModel: old){
				if(boItemModel.getName().equalsIgnoreCase(model.getName()))return true;
			}
		}
		return false;
	}

	/**
	 * Copies the cached field into a new object, changes only the copy flag, stores it and returns
	 * "1" in every case.
	 */
	public String setMapFieldIsCopy(String boId, String mapId, boolean iscopy) {
		BOItemModel model = BOCache.getInstance().getBOItemModel(boId, mapId);
		BOItemModel newModel = new BOItemModel();
		newModel.setModel(model);
		newModel.setCopy(iscopy);
		BODaoFactory.createBOItem().storeModel(newModel);
		return "1";
	}
}
