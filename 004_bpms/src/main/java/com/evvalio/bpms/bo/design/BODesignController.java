/*
 * Routes the console's business-object design commands. Each @Mapping method takes the caller's
 * UserContext and request parameters, and returns the string produced by a freshly built page
 * helper such as BOWeb, BOBaseDataTabWeb, BOItemTabWeb or BODisplayTabWeb. The controller keeps no
 * fields. State shared between calls lives behind the BOCache singleton, from which several
 * handlers read a BOModel or BOItemModel before handing it on. Most handlers just forward their
 * arguments, while the create, base-data, relation and display saves first normalize input,
 * assemble a model and then delegate persistence. Creating a table-type object is the one place
 * with a required order: the definition is created first, then its BINDID index.
 */
package com.evvalio.bpms.bo.design;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.rule.BONameGenerationRuleEvent;
import com.evvalio.bpms.bo.design.web.BOBaseDataTabWeb;
import com.evvalio.bpms.bo.design.web.BOCalcFormulaWeb;
import com.evvalio.bpms.bo.design.web.BOCardWeb;
import com.evvalio.bpms.bo.design.web.BODisplayTabWeb;
import com.evvalio.bpms.bo.design.web.BOHistoryTabWeb;
import com.evvalio.bpms.bo.design.web.BOIndexTabWeb;
import com.evvalio.bpms.bo.design.web.BOItemTabWeb;
import com.evvalio.bpms.bo.design.web.BORelationTabWeb;
import com.evvalio.bpms.bo.design.web.BOViewDataTabWeb;
import com.evvalio.bpms.bo.design.web.BOViewMapTabWeb;
import com.evvalio.bpms.bo.design.web.BOWeb;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONObject;

import jodd.util.URLDecoder;

/************************************************************
 * 元数据、视图数据的控制器入口
 * 
 *************************************************************/
@Controller
public class BODesignController {

	/************************************************************
	 * 项目的元数据列表
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_LIST")
	public String getMetaDataDesignList(UserContext me, String appId, String filterName, String groupName) {
		// A new BOWeb is built per request around the caller's context, so nothing carries over
		// between calls; the list is narrowed by the app, group and name filter the client sent.
		BOWeb web = new BOWeb(me);
		return web.getBOList(appId, groupName, filterName);
	}

	/************************************************************
	 * 导出XML文件页面
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_DOWNLOADXML")
	public String getMetaDataDesignDownloadXML(UserContext me, String boDefId) {
		BOWeb web = new BOWeb(me);
		return web.getDownloadXMLDialog(boDefId);
	}

	/************************************************************
	 * 上传XML文件窗口
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_UPLOADXMLWINDOW")
	public String getMetaDataDesignUploadXMLWindow(UserContext me) {
		BOWeb web = new BOWeb(me);
		return web.getUpFilePage();
	}

	/************************************************************
	 * 导入XML文件
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_UPLOADXMLIMPORT")
	public String installMetaDataDesignUploadXML(UserContext me, String appId, String groupName) {
		BOWeb web = new BOWeb(me);
		return web.installUploadXML(appId, groupName);
	}

	/************************************************************
	 * 新建BO页面
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_CREATEPAGE")
	public String getMetaDataDesignCreatePage(UserContext me, String appId, String categoryName) {
		BOWeb web = new BOWeb(me);
		// The category name arrives URL-encoded and is decoded as UTF-8 before use, so a value
		// such as "a%20b" reaches getBOCreatePage as "a b".
		return web.getBOCreatePage(appId, URLDecoder.decode(categoryName, "UTF-8"));
	}

	/***************************************************************
	 * 创建新的业务对象，获得对象定义的ID
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_CREATE")
	public String saveMetaDataDesignCreateAndViewData(UserContext me, String appId, String entityName,
			String entityTitle, String groupName, String boType, String viewType, String viewSQL,
			String target) {
		// Builds a new BOModel from the form fields, derives its physical name from the app's
		// table prefix and the requested entity name, gives it a BINDID index, and hands it to
		// createBO; table-type objects then get that index built.
		BOBaseDataTabWeb web = new BOBaseDataTabWeb(me);
		BOModel model = new BOModel();
		// The app's table prefix is embedded in every physical name built below, so an object of
		// an app whose prefix is X is named BO_X_... or VIEW_X_....
		String app = AppsAPIManager.getInstance().getAppContext(appId).getTablePrefix();

		// 当用户没有给物理表格名(entityName)取名称的业务，系统按照规则为其生成物理表格名
		if (entityName.equals("系统默认")) {
			// With no name supplied, the current time in milliseconds seeds the naming rule,
			// together with the title and a prefix chosen by type.
			entityName = Long.toString(System.currentTimeMillis());
			String boPrefix = "";
			// Only the exact string VIEW selects the view prefix; any other boType, including
			// TABLE and STRUCTURE, gets the BO_ prefix.
			if (boType.equals("VIEW")) {
				boPrefix = "VIEW_" + app + "_";
			} else {
				boPrefix = "BO_" + app + "_";
			}
			// The rule event receives the timestamp, the title and the prefix and returns the name
			// used from here on; whatever it returns is still prefixed again below with BO_ or
			// VIEW_ and the app prefix.
			entityName = BONameGenerationRuleEvent.executeBONameGenerationRuleEvent(entityName, entityTitle, boPrefix); // 事件式的规则生成器
		}

		// The same VIEW test decides both the name prefix and whether view type and view SQL are
		// stored; for other types those two values stay unset. Example: boType TABLE, app prefix X
		// and entityName ORDER give BO_X_ORDER, while boType VIEW gives VIEW_X_ORDER.
		if (boType.equals("VIEW")) {
			model.setName("VIEW_" + app + "_" + entityName);// 设置视图的物理名称
			model.setViewType(viewType);
			model.setViewSql(viewSQL);
		} else {
			model.setName("BO_" + app + "_" + entityName); // 设置对象的物理表名
		}
		model.setTarget(target);
		model.setCategoryName(groupName);
		model.setTitle(entityTitle);
		// The caller's UID becomes both creator and administrator of the new object.
		model.setCreateUser(me.getUID());
		model.setAdministrator(me.getUID());
		model.setEntityType(boType);
		model.setAppId(appId);
		// Every new object starts with exactly one index, on BINDID, added to the model before
		// createBO so it is part of the definition being saved.
		BOIndexModel index = new BOIndexModel();
		index.setBoItems("BINDID");// 索引（表的主键）
		model.getBoIndexes().add(index);
		// The string from createBO is this request's response, whatever happens in the index step
		// that follows.
		String result = web.createBO(model);
		// Index creation runs only for TABLE and only after createBO has returned, reusing the
		// same model and index objects; views and structures skip this step.
		if ("TABLE".equals(boType)) {// 如果是table则需要创建索引
			try {
				BODaoFactory.createBOIndex().createIndex(model, index);
			} catch (Exception e) {
				// A failure while building the index is only printed to standard error and does
				// not change the returned result.
				System.err.println(e);
			}
		}
		return result;
	}

	/************************************************************
	 * 删除项目的元数据
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_REMOVE")
	public String removeMetaDataDesign(UserContext me, String appId, String groupName, String boDefId) {
		BOWeb web = new BOWeb(me);
		return web.removeBO(appId, groupName, boDefId);
	}

	/************************************************************
	 * 元数据的显示根据boType的不同进行不同的显示页面
	 * 
	 * TABLE STRUCTURE VIEW
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_OPEN")
	public String getMetaDataDesignPage(UserContext me, String boDefId, String pageType) {
		BOCardWeb web = new BOCardWeb(me);
		// The model is read from BOCache only to choose the default tab; the page itself is
		// rendered from boDefId.
		BOModel model = BOCache.getInstance().getModel(boDefId);
		// When no tab is requested, TABLE and STRUCTURE objects open on page 1 and VIEW objects on
		// page 6; any other entity type leaves pageType null or empty, and parseInt then throws
		// NumberFormatException.
		if (pageType == null || "".equals(pageType)) {
			if (model.getEntityType().equals("TABLE")
					|| model.getEntityType().equals("STRUCTURE")) {
				pageType = "1";
			} else {
				if (model.getEntityType().equals("VIEW")) {
					pageType = "6";
				}
			}
		}
		// A non-numeric pageType sent by the client also ends in NumberFormatException here.
		return web.getBOPage(boDefId, Integer.parseInt(pageType));
	}

	/************************************************************
	 * 检查业务对象结构(checkTable)
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_CHECK")
	public String checkTable(UserContext me, String boDefId) {
		BOWeb boWeb = new BOWeb(me);
		BOModel model = BOCache.getInstance().getModel(boDefId);
		// checkTable receives the cached model rather than the id, so the check runs against the
		// definition as BOCache currently holds it.
		return boWeb.checkTable(model);
	}

	/************************************************************
	 * 显示business object基本数据
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_BASEDATA_OPEN")
	public String getMetaDataDesignBaseDataPage(UserContext me, String boDefId) {
		BOBaseDataTabWeb web = new BOBaseDataTabWeb(me);
		return web.getBaseDataForm(boDefId);
	}

	/************************************************************
	 * 保存business object基本数据
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_BASEDATA_SAVE")
	public String saveMetaDataDesignBaseData(UserContext me, String appId, String boDefId, String entityTitle,
			String collection, String groupName, String boType, String master, boolean isManaged,
			int securityLevel) {
		BOBaseDataTabWeb web = new BOBaseDataTabWeb(me);
		// A missing boDefId becomes an empty string before the cache lookup.
		if (boDefId == null) {
			boDefId = "";
		}
		// With no administrator given, the current user becomes the administrator.
		if (master == null || master.equals("")) {
			master = me.getUID();
		}
		BOModel model = BOCache.getInstance().getModel(boDefId);
		BOModel newModel = new BOModel();
		// newModel is filled from the cached model through setModel, and then only the edited
		// fields are overridden, so every other attribute comes from the cached definition.
		newModel.setModel(model);
		// The title is read from the cached model before any change, so saveBO can compare it with
		// the new title.
		String oldTitle = model.getTitle();
		newModel.setTitle(entityTitle);
		newModel.setSecurityLevel(securityLevel);
		// Boolean.valueOf yields true only for "true" in any letter case; null or any other text
		// sets collection to false.
		newModel.setCollection(Boolean.valueOf(collection));
		newModel.setCategoryName(groupName);
		newModel.setAdministrator(master);
		// 类别为空时，设为“未分类”
		if (newModel.getCategoryName().equals("")) {
			newModel.setCategoryName("未分类");
		}
		newModel.setManaged(isManaged);
		// saveBO gets both the rebuilt model and the title it had before this edit.
		return web.saveBO(newModel, oldTitle);
	}

	/************************************************************
	 * 元数据智能更新Form表单标题
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_SMART_UPDATE_FORM_TITLE")
	public String smartUpdateFormTitle(UserContext me,String boDefId,String oldTitle) {
		BOBaseDataTabWeb web=new BOBaseDataTabWeb(me);
		// The context is passed in again as an argument, along with the title the form held before
		// the edit.
		return web.smartUpdateFormTitle(me,boDefId,oldTitle);
	}

	
	/************************************************************
	 * Define the view of the business object
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_VIEW_OPEN")
	public String getMetaDataDesignViewPage(UserContext me, String boDefId) {
		BOViewDataTabWeb web = new BOViewDataTabWeb(me);
		return web.getViewDataForm(boDefId);
	}

	/************************************************************
	 * Business object view syntax checking
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_VIEWDATA_SQLSYNTAXCHECK")
	public String checkMetaDataDesignViewDataSqlSyntax(UserContext me, String boDefId, String viewType, String viewSQL) {
		BOViewDataTabWeb web = new BOViewDataTabWeb(me);
		BOModel model = BOCache.getInstance().getModel(boDefId);
		// The syntax check gets the cached model plus the candidate view type and SQL as separate
		// arguments, so the model is not altered before checking.
		return web.sqlSyntaxCheck(model, viewType, viewSQL);
	}

	/************************************************************
	 * Business object view saves
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_VIEWDATA_SAVE")
	public String saveMetaDataDesignViewData(UserContext me, String boDefId, String viewType, String viewSQL) {
		BOViewDataTabWeb web = new BOViewDataTabWeb(me);
		BOModel model = BOCache.getInstance().getModel(boDefId);
		// The model from BOCache has the submitted SQL and view type set on it before
		// createViewAjax, so the view is built from the new values.
		model.setViewSql(viewSQL);
		model.setViewType(viewType);
		return web.createViewAjax(model);
	}
	/************************************************************
	 * Business object relationship page
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_RELATION_OPEN")
	public String getMetaDataDesignRelation(UserContext me, String boDefId) {
		BORelationTabWeb web = new BORelationTabWeb(me);
		return web.getRelationPage(boDefId);
	}
	/************************************************************
	 * 对象操作历史记录
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_HISTORY_OPEN")
	public String getMetaDataDesignHistory(UserContext me, String modelDefId,String appId,String pageType) {
		BOHistoryTabWeb web = new BOHistoryTabWeb(me);
		return web.getHistoryPage(modelDefId,appId,pageType);
	}
	
	/************************************************************
	 * 对象操作历史记录 - 刷新
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_HISTORY_REFRESH")
	public String refreshDesignHistory(UserContext me, String defId,String modelType) {
		BOHistoryTabWeb web = new BOHistoryTabWeb(me);
		return web.refreshDesignHistory(defId,modelType);
	}

	/************************************************************
	 * 获取要编辑的对象关系
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_RELATION_ITEM_OPEN")
	public String getMetaDataDesignRelationItem(UserContext me, String boDefId, String relationId) {
		BORelationTabWeb web = new BORelationTabWeb(me);
		return web.getRelationItemPage(boDefId, relationId);
	}

	/************************************************************
	 * 保存设置的对象关系
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_RELATION_SAVE")
	public String saveMetaDataDesignRelation(UserContext me, String params) {
		BORelationTabWeb web = new BORelationTabWeb(me);
		// params is a JSON object string; fastjson's getIntValue returns 0 for a missing key, so
		// an absent constrainttype, deleteaction or updateaction becomes 0.
		JSONObject jo = JSONObject.parseObject(params);

		BORelationModel model = new BORelationModel();
		model.setPtable(UtilJson.optString(jo, "ptable"));
		model.setFtable(UtilJson.optString(jo, "ftable"));
		model.setPkey(UtilJson.optString(jo, "pkey"));
		model.setFkey(UtilJson.optString(jo, "fkey"));
		model.setConstraintType(jo.getIntValue("constrainttype"));
		model.setDeleteAction(jo.getIntValue("deleteaction"));
		model.setUpdateAction(jo.getIntValue("updateaction"));
		model.setUpdateFields(UtilJson.optString(jo, "updatefields"));
		model.setDeleteEx(UtilJson.optString(jo, "deleteEx"));
		model.setUpdateEx(UtilJson.optString(jo, "updateEx"));
		// An empty actionType is mapped to 0 explicitly; any other value is read as an integer, so
		// "2" gives 2.
		model.setActionType("".equals(UtilJson.optString(jo, "actionType")) ? 0
				: jo.getIntValue("actionType"));
		// 通过表格名称查找表格的BO定义ID
		String ftable = BOCache.getInstance()
				.getModelByEntityName(UtilJson.optString(jo, "ftable")).getId();
		// The relation is saved under the definition id of the foreign table, found in BOCache by
		// the ftable entity name, not under the id of the object being edited.
		return web.saveRelation(ftable, model);
	}

	/************************************************************
	 * 删除对象关系
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_RELATION_ITEM_DELETE")
	public String removeMetaDataDesignRelationItem(UserContext me, String boDefId, String indexList) {
		BORelationTabWeb web = new BORelationTabWeb(me);
		// indexList and boDefId go to deleteRelation unchanged; it decides which relations the
		// list selects.
		return web.deleteRelation(boDefId, indexList);
	}

	/************************************************************
	 * Get the relationship data of an object
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_RELATION_DATA")
	public String getMetaDataDesignRelationData(UserContext me, String dtype, String keyId, String fieldName) {
		BORelationTabWeb web = new BORelationTabWeb(me);
		return web.getData(dtype, keyId, fieldName);
	}

	/************************************************************
	 * Show business object attribute
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_MAP_OPEN")
	public String getMetaDataDesignMapPage(UserContext me, String boDefId) {
		BOItemTabWeb web = new BOItemTabWeb(me);
		return web.getMapPage(boDefId);
	}

	/************************************************************
	 * Business object view attribute
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_VIEW_MAP_OPEN")
	public String getMetaDataDesignViewMapPage(UserContext me, String boDefId) {
		BOViewMapTabWeb web = new BOViewMapTabWeb(me);
		return web.getViewMapPage(boDefId);
	}

	/************************************************************
	 * 设置视图的映射属性
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_VIEW_MAP_VIEW")
	public String getMetaDataDesignViewMapPage(UserContext me, String boDefId, String mapId) {
		BOViewMapTabWeb web = new BOViewMapTabWeb(me);
		// A null or empty mapId is replaced by "0" before the form is requested.
		if (mapId == null || mapId.equals("")) {
			mapId = "0";
		}

		return web.getViewMapForm(boDefId, mapId);
	}

	/************************************************************
	 * Save changes to the Business object attribute
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_MAPS_SAVE")
	public String saveMetaDataDesignMaps(UserContext me, String boDefId, String data) {
		BOItemTabWeb web = new BOItemTabWeb(me);
		// data is passed through unparsed, so its format is set by saveMaps.
		return web.saveMaps(boDefId, data);
	}
	
	/************************************************************
	 * 表格智能更新，逐行更新
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_SMARTUPDATE")
	public String saveMetaDataSmartUpdate(UserContext me, String boDefId, String convertFieldArrStr) {
		BOItemTabWeb web = new BOItemTabWeb(me);
		// The context is passed in again, together with the field conversion list exactly as the
		// client sent it.
		return web.modelDataSmartUpdate(me,boDefId,convertFieldArrStr);
	}

	/************************************************************
	 * 删除业务对象的字段
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_MAP_REMOVE")
	public String removeMetaDataDesignMap(UserContext me, String boDefId, String mapId){
		BOItemTabWeb web = new BOItemTabWeb(me);
		return web.removeMap(boDefId, mapId);
	}
	
	/**
	 * 对象模型库设置field是否支持Copy
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_MAP_SET_IS_COPY")
	public String saveMetaDataDesignMapSetIsCopy(UserContext me, String boDefId,
			String mapId,String isCopy) {
		BOItemTabWeb web = new BOItemTabWeb(me);
		// isCopy is converted with Boolean.valueOf, so only "true" in any letter case enables
		// copying, and null disables it.
		return web.setMapFieldIsCopy(boDefId,mapId,Boolean.valueOf(isCopy));
	}

	/**
	 * Get the data source of a sheet
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON")
	public String getMetaDataDesignMapGetMapListAjaxSheetXML(UserContext me, String boDefId) {
		BOItemTabWeb web = new BOItemTabWeb(me);
		return web.getMapListAjaxSheetXML(boDefId);
	}

	/**
	 * 获取主体对象清单（Ajax获取）
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_AJAXJSON")
	public String getMetaDataDesignMapGetMapListAjaxJSON(UserContext me, String searchType, String query) {
		BOItemTabWeb web = new BOItemTabWeb(me);
		// The query is upper-cased before either search, so searchType title with query order
		// looks for ORDER; the search type must be exactly name or title.
		if ("name".equals(searchType)) {
			return web.getAllBoOfNameToAjaxJSON(query.toUpperCase());
		} else if ("title".equals(searchType)) {
			return web.getAllBoOfTitleToAjaxJSON(query.toUpperCase());
		} else {
			// Any other searchType, including null, returns an empty string rather than an error.
			return "";
		}
	}

	/**
	 * 生成主体对象的映射模板
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_MAP_CREATETEMPLATEVALUE")
	public String getMetaDataDesignMapCreateTemplateValue(UserContext me, String boDefId, String templateList) {
		BOItemTabWeb web = new BOItemTabWeb(me);
		return web.getMapListTemplateValue(boDefId, templateList);
	}

	/**
	 * 设置业务对象显示属性
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_DISPLAY_OPEN")
	public String getMetaDataDesignDisplayPage(UserContext me, String boDefId, String mapId,
			String componentId, @Param("") String source, String prefix, String suffix) {
		BODisplayTabWeb web = new BODisplayTabWeb(me);
		// source is the only parameter here marked @Param(""), and it is forwarded unchanged
		// together with prefix and suffix.
		return web.getUIBasicPropertiesPage(boDefId, mapId, componentId, source, prefix, suffix);
	}

	/**
	 * 设置业务对象的控件属性的扩展属性页面
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_DISPLAY_VIEW")
	public String getMetaDataDesignDisplay(UserContext me, String boDefId, String mapId,
			String componentId, @Param("") String source, String prefix, String suffix) {
		BODisplayTabWeb web = new BODisplayTabWeb(me);
		return web.getUIExtendPropertiesPage(boDefId, mapId, componentId, source, prefix, suffix);
	}

	/**
	 * 业务对象字段的计算公式设置页面
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_CALCFORMULA_OPEN")
	public String getMetaDataDesignCalcFormula(UserContext me, String boDefId, String mapId) {
		BOCalcFormulaWeb web = new BOCalcFormulaWeb(me);
		return web.getPage(boDefId, mapId);
	}

	/**
	 * 保存业务对象字段的计算公式
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_CALCFORMULA_SAVE")
	public String saveMetaDataDesignCalcFormula(UserContext me, String boDefId, String mapId, String validateErr,
			String validateTip, String formula) {
		BOCalcFormulaWeb web = new BOCalcFormulaWeb(me);
		return web.saveSetting( boDefId, mapId, formula);
	}

	/************************************************************
	 * 调整业务对象控件的上下顺序
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_DISPLAY_TOPDOWN")
	public String getMetaDataDesignDisplayTopDown(UserContext me, String boDefId, String mapId, String flag) {
		BODisplayTabWeb web = new BODisplayTabWeb(me);
		// A blank or whitespace-only flag is treated as "0"; any other value must be a plain
		// integer, or parseInt throws NumberFormatException.
		if (flag.trim().length() == 0) {
			flag = "0";
		}
		return web.getBOUIComponentTopDown(boDefId, mapId, Integer.parseInt(flag));
	}

	/************************************************************
	 * 以JSON数据形式展示业务对象控件
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_DISPLAY_UITREE_JSONDATA")
	public String getMetaDataDesignDisplayUITreeJsonData(UserContext me, String requestType, String param1, String pid) {
		BODisplayTabWeb web = new BODisplayTabWeb(me);
		// requestType, param1 and pid are forwarded with the context to build the tree data.
		return web.getBOUIComponentTree(me, requestType, param1, pid);
	}

	/************************************************************
	 * Save the business object display
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_DISPLAY_SAVE")
	public String saveMetaDataDesignDisplay(UserContext me, String boDefId, String mapId, String columnWidth,
			String componentId, String componentSetting, String inputWidth, String inputHeight,
			String componentExtendCode, String tooltip, String displayRule) {
		// BASE64解码
		componentSetting = Base64Util.base64Decoder(componentSetting);
		// Both encoded fields are decoded before any model is built, so the models below receive
		// the decoded values.
		componentExtendCode = Base64Util.base64Decoder(componentExtendCode);

		BODisplayTabWeb web = new BODisplayTabWeb(me);

		// The field's current definition comes from BOCache, keyed by object id and field id.
		BOItemModel item = BOCache.getInstance().getBOItemModel(boDefId, mapId);

		BOItemModel model = new BOItemModel();
		// columnWidth must be an integer string; it is set on the cached item before
		// setModel(item), so the width is in place when the new model is filled from that item.
		item.setColumnWidth(Integer.parseInt(columnWidth));
		model.setModel(item);
		model.setBoModelId(boDefId);
		// After the fill, the component, its setting and extension code, the tooltip and the
		// display rule are overwritten with the submitted values.
		model.setComponentSetting(componentSetting);
		model.setComponentId(componentId);
		model.setComponentExtendCode(componentExtendCode);
		// Single quotes, double quotes and angle brackets in the tooltip are replaced by entities,
		// so a<"b"> becomes a&lt;&quot;b&quot;&gt;.
		tooltip = tooltip.replace("'", "&apos;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		model.setTooltip(tooltip);
		model.setDisplayRule(displayRule);
		// saveDisplay receives the merged model, which carries boDefId as its model id.
		return web.saveDisplay(model);
	}

	/**
	 * 业务对象显示设置索引列表
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_INDEX_OPEN")
	public String getMetaDataDesignIndexPage(UserContext me, String boDefId) {
		BOIndexTabWeb web = new BOIndexTabWeb(me);
		return web.getIndexPage(boDefId);
	}

	/************************************************************
	 * 业务对象创建索引
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_INDEX_CREATE")
	public String createMetaDataDesignIndex(UserContext me, String boDefId) {
		BOIndexTabWeb web = new BOIndexTabWeb(me);
		return web.getIndexForm(boDefId);
	}

	/************************************************************
	 * 业务对象删除索引
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_INDEX_DELETE")
	public String removeMetaDataDesignIndex(UserContext me, String indexList, String boDefId) {
		BOIndexTabWeb web = new BOIndexTabWeb(me);
		// indexList is received before boDefId but passed after it.
		return web.dropIndex(boDefId, indexList);
	}

	/************************************************************
	 * 保存业务对象索引
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_INDEX_SAVE")
	public String saveMetaDataDesignIndex(UserContext me, String boDefId, String indexType, String fieldName) {
		BOIndexTabWeb web = new BOIndexTabWeb(me);
		// A fresh index model is built from the form and tied to the object only through boDefId;
		// nothing is read from BOCache here.
		BOIndexModel model = new BOIndexModel();
		// 业务对象中字段名list
		model.setBoItems(fieldName);
		// 此处为保存在数据库中的索引类型
		model.setType(indexType);
		model.setBoModelId(boDefId);
		return web.saveIndex(model);
	}

	/************************************************************
	 * 获取表格记录总数量
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_QUERYEXPORTCOUNT")
	public String getMetaDataDesignQueryExportCount(UserContext me, String appId, String datasource, String tableName,
			String queryId) {
		BOWeb web = new BOWeb(me);
		// queryId is passed with the data source and table name to count the records to export.
		return web.getBOExportCount(appId, datasource, tableName, queryId);
	}

	/************************************************************
	 * 创建元数据
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_CREATEMETADATA")
	public String createMetaDataDesignCreateMetaData(UserContext me, String appId, String groupName,
			String tableName, String isImpData, String datasource, String createFailOperat, String boTabName, String target) {
		BOWeb web = new BOWeb(me);
		// isImpData is converted with Boolean.valueOf, so anything other than "true" in any case,
		// including null, means false; the other arguments go through unchanged.
		return web.createBO(appId, groupName, tableName, Boolean.valueOf(isImpData), datasource, createFailOperat, boTabName,
				target);
	}

	/************************************************************
	 * 实时检查元数据名称是否存在
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_CHECKBONAME")
	public String createMetaDataDesignCheckBOName(UserContext me, String appId, String boTabName,
			String tableName, String target) {
		BOWeb web = new BOWeb(me);
		// The candidate names are checked against the app and target, and BOWeb's answer is
		// returned unchanged.
		return web.checkCreateBO(appId, boTabName, tableName, target);
	}

	/************************************************************
	 * 根据用户当前选择业务对象加载字段清单
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_LOADBOITEMS")
	public String createMetaDataDesignLoadBoItemsData(UserContext me, String appId, String groupName, String tableName,
			String isImpData, String datasource) {
		BOWeb web = new BOWeb(me);
		// isImpData gets the same Boolean.valueOf conversion as in the create command, so the
		// field list loads under the same flag the create will use.
		return web.getBoItemsData(appId, groupName, tableName, Boolean.valueOf(isImpData), datasource);
	}

	/************************************************************
	 * 加载业务对象数据
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_LOADBODATA")
	public String createMetaDataDesignLoadBoData(UserContext me, String tableName, String datasource) {
		BOWeb web = new BOWeb(me);
		// datasource comes before tableName in this call, the reverse of this method's parameter
		// order.
		return web.getBoDatas(datasource, tableName);
	}

	/************************************************************
	 * Get information of all business object
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_ALL_META_DATAS")
	public String getAllMedata(UserContext me, String appId, String searchType, String query) {
		BOWeb web = new BOWeb(me);
		// An empty appId is replaced by _bpm.platform before searching.
		if (appId.equals("")) {
			appId = "_bpm.platform";
		}
		// As in the map-list search, the query is upper-cased and only name or title select a
		// search; anything else returns an empty string.
		if ("name".equals(searchType)) {
			return web.getAllMetaDatasOfNameToAjaxJSON(appId, query.toUpperCase());
		} else if ("title".equals(searchType)) {
			return web.getAllMetaDatasOfTitleToAjaxJSON(appId, query.toUpperCase());
		} else {
			return "";
		}
	}

	/************************************************************
	 * 业务对象结构检查
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_CHECKBOSTRUCTURE")
	public String checkBOStructure(UserContext me, String appId, String groupName, String selects) {
		BOWeb web = new BOWeb(me);
		// selects is passed through as sent, so checkBOStructure decides which objects it covers.
		return web.checkBOStructure(appId, groupName, selects);
	}

	/************************************************************
	 * 修复业务对象结构错误
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_REPAIRBOSTRUCT")
	public String repairBOStruct(UserContext me, String params) {
		BOWeb web = new BOWeb(me);
		// params is forwarded unparsed, so repairBOErr decides what it describes and what to
		// repair.
		return web.repairBOErr(params);
	}
	
	/************************************************************
	 * 从表单中获取boitem的info、id和title信息
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_URL_FIELD_DATA")
	public String getBOFieldData(UserContext me, String formId,String boItemName,String boType) {
		BOWeb web = new BOWeb(me);
		return web.getBOFieldData(formId,boItemName,boType);
	}
	
	/************************************************************
	 * 保存参与hash的字段
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_SAVEHASHFIELDS")
	public String saveHashFields(UserContext me, String boDefId,String hashFields) {
		BOWeb web = new BOWeb(me);
		// hashFields is forwarded as sent, with boDefId naming the object whose hash fields are
		// saved.
		return web.saveHashFields(boDefId,hashFields);
	}

	/************************************************************
	 * 判断表格结构是否支持使用hashCode模式
	 * 
	 *************************************************************/
	@Mapping("CONSOLE_M_BO_DESIGN_IFSUPPORTHASHCODE")
	public String ifSupportHashcode(UserContext me) {
		BOWeb web = new BOWeb(me);
		// Nothing beyond the context is taken from the request; the answer comes from BOWeb alone.
		return web.ifSupportHashcode();
	}
	
}
