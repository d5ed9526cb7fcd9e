/*
 * Turns named server commands from form UI components into calls on the helpers that build each
 * component's pages or data, and returns their string output unchanged. The handlers cover
 * configuration pages, data lookups for live search, combobox, select2 and cascade lists,
 * dictionary setup and lists, file operations, tree and flat dictionaries, related process tasks,
 * teams, process-definition scope and a full-screen SQL page. Several lookup handlers find the
 * field in BOCache by entity and field name and read its stored component setting, usually after
 * evaluating @ scripts in it for the calling user. The controller holds no fields, so every call
 * builds its own helper objects and contexts. Some CLIENT_ commands simply forward to the matching
 * CONSOLE_ handler.
 */
package com.evvalio.bpms.ui;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.formfile.FormFileUtil;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.ui.adv.logophoto.FormUIComponentLogoPhotoImpl;
import com.evvalio.bpms.ui.awsfullsql.SqlFullScreenWeb;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.ui.base.UIDisplayEditorWeb;
import com.evvalio.bpms.ui.common.combobox.FormUIComponentComboBoxImpl;
import com.evvalio.bpms.ui.common.combobox.FormUISelect2;
import com.evvalio.bpms.ui.common.combobox.run.ComboboxCascadeWeb;
import com.evvalio.bpms.ui.common.file.FormUIComponentFileImpl;
import com.evvalio.bpms.ui.common.text.FormUIComponentTextImpl;
import com.evvalio.bpms.ui.dict.flatdictionary.run.web.FlatDictionaryWeb;
import com.evvalio.bpms.ui.dict.team.run.DicTeamWeb;
import com.evvalio.bpms.ui.dict.treedictionary.run.TreeDictionaryWeb;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIUtil;
import com.evvalio.bpms.ui.process.relatedprocesstask.run.RelatedProcessTaskWeb;
import com.evvalio.bpms.ui.process.scope.ProcessDefScopeWeb;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

/**
 * Has no fields; each handler creates what it needs per call, so no order of calls between
 * handlers is required.
 */
@Controller
public class FormUIController {
	/*
	 * 获取UI的配置界面客户端
	 */
	@com.evvalio.bpms.server.bind.annotation.Mapping("CLIENT_M_UI_CONFIG")
	public String getUIConfigClient(UserContext me, String uiId, String boDefId, String boItemId, String fieldName,
			String config, String appId) {
		// The client command gives exactly the console result, so changes to getUIConfig affect
		// both commands.
		return getUIConfig(me, uiId, boDefId, boItemId, fieldName, config, appId);
	}

	/*
	 * 获取UI的配置界面
	 */
	@Mapping("CONSOLE_M_UI_CONFIG")
	public String getUIConfig(UserContext me, String uiId, String boDefId, String boItemId, String fieldName,
			String config, String appId) {

		// When boDefId matches no cached model, a new BOModel carrying only appId is used and the
		// item starts empty; otherwise a new BOItemModel is filled from the cached field through
		// setModel.
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		BOItemModel boItemModel = null;
		if (boModel == null) {
			boModel = new BOModel();
			boModel.setAppId(appId);
			boItemModel = new BOItemModel();
		} else {
			boItemModel = new BOItemModel();
			BOItemModel tempModel = BOCache.getInstance().getBOItemModel(boModel, boItemId);
			boItemModel.setModel(tempModel);
		}

		// A blank boItemId drops whatever was loaded above and builds the item from the request
		// alone: uiId, fieldName and config.
		if (boItemId.trim().length() == 0) {
			boItemModel = new BOItemModel();
			boItemModel.setComponentId(uiId);
			boItemModel.setName(fieldName);
			boItemModel.setComponentSetting(config);
		}

		// The request's config replaces the stored setting only when it holds something; an empty
		// value or the literal "{}" keeps the setting loaded from the cache.
		if (!UtilString.isEmpty(config) && !config.equals("{}")) {
			boItemModel.setComponentSetting(config);
		}

		FormModel formModel = new FormModel();
		formModel.setAppId(appId);

		// The context carries the item, the user and a form model that holds only appId, which is
		// all the config page receives.
		UIContextImpl uiContext = new UIContextImpl();
		uiContext.setBoItemModel(boItemModel);
		uiContext.setUserContext(me);
		uiContext.setFormModel(formModel);

		// 字段上的组件与请求的UI不一致时，以请求的UI为准
		if (!boItemModel.getComponentId().equals(uiId)) {
			boItemModel.setComponentId(uiId);
		}

		// The second argument is an empty string; the component's configuration page is built from
		// the context assembled above.
		UIComponent ui = FormUIManager.getInstance(boItemModel, "");
		return ui.getConfigWebPage(uiContext);
	}

	/*
	 * 获取UI模拟查询界面
	 */
	@Mapping("CONSOLE_M_BO_DISPLAY_EDITOR_SQL_ANALOG_PAGE")
	public String getAnalogWeb(String dbsource, String valueFiled, String valueDisplayFiled, String valueSql,
			String uiType, UserContext me) {
		// The SQL arrives Base64 encoded and must be decoded before script evaluation, since the
		// Base64 alphabet has no @ and running the rules on encoded text would find no @
		// expressions.
		valueSql = Base64Util.base64Decoder(valueSql);
		UIDisplayEditorWeb web = new UIDisplayEditorWeb(me);

		// Only the value field and the SQL go through the user's @ script evaluation; dbsource,
		// valueDisplayFiled and uiType reach getAnalogWeb as sent.
		valueFiled = SDK.getRuleAPI().executeAtScript(valueFiled, me);
		valueSql = SDK.getRuleAPI().executeAtScript(valueSql, me);

		return web.getAnalogWeb(dbsource, valueFiled, valueDisplayFiled, valueSql, uiType, me);
	}

	/**
	 * Expects the evaluated setting to be JSON holding a data object with sql and optional id, a
	 * mapping object with source, plus dataType and pageSize; the query text from the page is the
	 * only search input taken from the request.
	 */
	@Mapping("CLIENT_UI_TEXT_LIVESEARCH")
	public String getTextLiveSearch(UserContext me, String boEntityName, String boItemName, String query) {
		// the search's data source and SQL are those of the field's own setting
		String config = SDK.getRuleAPI().executeAtScript(BOCache.getInstance().getBOItemModelByBOName(boEntityName, boItemName).getComponentSetting(), me);
		JSONObject uiConfig = UtilSerialize.parseObject(config);
		JSONObject sqlJson = uiConfig.getJSONObject("data");
		// A data object without an id key searches with an empty id.
		String id = "";
		if (sqlJson.containsKey("id")) {
			id = sqlJson.getString("id");
		}
		String sql = sqlJson.getString("sql");
		JSONObject mapping = uiConfig.getJSONObject("mapping");
		String dataSourceType = uiConfig.getString("dataType");
		String source = mapping.getString("source");
		// getIntValue yields 0 when pageSize is absent, so a missing or zero size becomes 20 rows;
		// a negative value is passed on unchanged.
		int pageSize = uiConfig.getIntValue("pageSize");
		if (pageSize == 0) {
			pageSize = 20;
		}
		return FormUIComponentTextImpl.getLiveSearch(me, dataSourceType, id, sql, query, source, pageSize);
	}

	/**
	 * The request supplies the field names, bound value, query, cascade value and a config; the
	 * stored setting is evaluated for @ scripts before it is merged into that config.
	 */
	@Mapping("CLIENT_UI_COMBOBOX_SOURCE")
	public String getComboboxSource(UserContext me, RequestParams request) {
		String boEntityName = request.get("boEntityName");
		String boItemName = request.get("boItemName");
		String bindValue = request.get("bindValue");
		String query = request.get("query");
		String config = request.get("config");
		String cascadeValue = request.get("cascadeValue");
		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boEntityName, boItemName);
		// the data source, SQL and JSON source with its parameters and builder are those of the field's own setting
		JSONObject setting = UtilSerialize.parseObject(SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), me));
		// The listed keys name the parts taken from the stored setting; the merged object is
		// turned back into text because getComboboxSource takes the config as a string.
		JSONObject uiConfig = UIUtil.putStoredSetting(UtilSerialize.parseObject(config), setting, "dataType", "data", "jsonDataSource", "URLParams", "dataUIBuilderClass");
		return FormUIComponentComboBoxImpl.getComboboxSource(me, boItemModel, bindValue, uiConfig.toString(), query, cascadeValue);
	}

	@Mapping("CLIENT_UI_SELECT2_SOURCE")
	public String getSelect2Source(UserContext me, RequestParams request) {
		String boEntityName = request.get("boEntityName");
		String boItemName = request.get("boItemName"); // 字段名
		String bindValue = request.get("bindValue");
		String config = request.get("config");
		// Names carrying the OBJ_ marker are cut to the part before its first occurrence, e.g.
		// CITYOBJ_2 looks up the field CITY.
		if (boItemName.contains("OBJ_")) {
			boItemName = boItemName.split("OBJ_")[0];
		}
		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boEntityName, boItemName);
		// the data source, SQL and JSON source with its parameters and builder are those of the field's own setting; a list of texts stays as the page holds it
		JSONObject setting = UtilSerialize.parseObject(boItemModel.getComponentSetting());
		// data is left out of the key list because it depends on the stored dataType, handled just
		// below.
		JSONObject uiConfig = UIUtil.putStoredSetting(UtilSerialize.parseObject(config), setting, "dataType", "jsonDataSource", "URLParams", "dataUIBuilderClass");
		// For any stored dataType other than sampleText the stored data replaces the page's; with
		// sampleText the page's own data value is kept.
		if (!"sampleText".equals(setting.getString("dataType"))) {
			uiConfig.put("data", setting.get("data"));
		}
		return FormUISelect2.getSelect2SourceString(me, boItemModel, uiConfig.toString(), bindValue);
	}

	/*
	 * 新建字典
	 */
	@Mapping(value = "CONSOLE_UI_DICT_REQUIRE")
	public String createRequire(UserContext me, RequestParams request) {
		// Only appId is read; the user context plays no part, and the client command below does
		// the same.
		String appId = request.get("appId");
		return UIDictUtil.saveRequire(appId);
	}

	/*
	 * 客户端新建字典
	 */
	@Mapping(value = "CLIENT_UI_DICT_REQUIRE")
	public String createRequireClient(UserContext me, RequestParams request) {
		// Same call as the console command, so both create a dictionary in the same way for a
		// given appId.
		String appId = request.get("appId");
		return UIDictUtil.saveRequire(appId);
	}

	/*
	 * 客户端获取字典列表
	 */
	@Mapping(value = "CLIENT_UI_DICT_FIELDLIST")
	public String getFieldListClient(UserContext me, RequestParams request) {
		// Forwards the whole request, so client and console lists are built identically.
		return getFieldList(me, request);
	}

	/*
	 * 获取字典列表
	 */
	@Mapping(value = "CONSOLE_UI_DICT_FIELDLIST")
	public String getFieldList(UserContext me, RequestParams request) {
		String appId = request.get("appId");
		String dictKey = request.get("dictKey");
		// The dictionary key and appId from the request, with the user, select the filtered list.
		return UIDictUtil.getDictFilterData(me, dictKey, appId);
	}

	/**
	 * 联动数据的加载
	 */
	@Mapping(value = "CLIENT_UI_COMBOBOX_CASCATE")
	public String cascate(UserContext me, RequestParams request) {
		// The page's config is read only for boEntityName and boItemName; the cascade is driven by
		// that field's stored setting after @ evaluation, with fieldValue passed as sent.
		ComboboxCascadeWeb web = new ComboboxCascadeWeb();
		// the data source and SQL are those of the field's own setting, the field that the page's config names
		JSONObject page = UtilSerialize.parseObject(request.get("config"));
		String config = SDK.getRuleAPI().executeAtScript(BOCache.getInstance().getBOItemModelByBOName(page.getString("boEntityName"), page.getString("boItemName")).getComponentSetting(), me);
		String fieldValue = request.get("fieldValue");
		return web.getCascade(me, config, fieldValue);
	}

	/**
	 * 获取logo图标-选择图片页面
	 */
	@Mapping(value = "CLIENT_UI_LOGOPHOTO_OPEN")
	public String getLogoPhoto(UserContext me, String name, String appId, String groupValue, String fileValue,
			String boName, String picWidth, String picHeight, String picTitle, String rowIndx) {
		// All request values are passed through unchanged; sizes and row index stay strings here.
		return FormUIComponentLogoPhotoImpl.openWin(me, name, appId, groupValue, fileValue, boName, picWidth, picHeight,
				picTitle, rowIndx);
	}

	@Mapping("CLIENT_UI_FLATDICTIONARY_OPEN")
	public String openDialog(UserContext me, String boItemValue, String boItemName, String config, String grid,
			String group1Value) {
		// Open and change commands both call initDialog with the same arguments, so for equal
		// input they return the same dialog.
		FlatDictionaryWeb uiComponentFlatDictionaryImpl = new FlatDictionaryWeb();
		return uiComponentFlatDictionaryImpl.initDialog(me, boItemValue, boItemName, config, grid, group1Value);

	}

	@Mapping("CLIENT_UI_FLATDICTIONARY_CHANGE")
	public String changeDialog(UserContext me, String boItemValue, String boItemName, String config, String grid,
			String group1Value) {
		// Kept in step with openDialog; a change meant for one command must be made in both.
		FlatDictionaryWeb uiComponentFlatDictionaryImpl = new FlatDictionaryWeb();
		return uiComponentFlatDictionaryImpl.initDialog(me, boItemValue, boItemName, config, grid, group1Value);

	}

	@Mapping(value = "CLIENT_UI_FILE_SAVE")
	public String saveFile(UserContext me, String appId, String fileName, String boItemName, long fileSize, String boId,
			String processInstId, String taskInstId, int cnt, String groupValue, String fileValue, String repositoryName,
			String boDefId, String extendsParam) {
		// The context stays null unless extendsParam is non-empty and parses as JSON; a parse
		// failure is only written to standard error and the save continues without it.
		UIContext uiContext = null;
		if (UtilString.isNotEmpty(extendsParam)) {
			try {
				JSONObject extendParams = JSONObject.parseObject(extendsParam);
				uiContext = new UIContextImpl();
				uiContext.getExtendParams().putAll(extendParams);
			} catch (Exception e) {
				System.err.println("保存文件的扩展参数错误");
			}
		}
		FormUIComponentFileImpl fileComponent = new FormUIComponentFileImpl(uiContext);
		// The last two arguments are fixed to an empty string and false for every save through
		// this command.
		return fileComponent.saveFile(me, appId, fileName, boItemName, fileSize, boId, processInstId, taskInstId,
				groupValue, fileValue, repositoryName, boDefId, "", false);
	}

	@Mapping(value = "CLIENT_UI_FILE_UPLOAD_WX")
	public String uploadWXFile(UserContext me, String appId, String fileName, String groupValue, String fileValue,
			String serverId, String corpId, String agentId) {
		UIContext uiContext = null;
		// WeChat uploads build the file component with a null context; serverId, corpId and
		// agentId are passed through.
		FormUIComponentFileImpl fileComponent = new FormUIComponentFileImpl(uiContext);
		return fileComponent.uploadWXFile(me, appId, fileName, groupValue, fileValue, serverId, corpId, agentId);
	}

	@Mapping(value = "CLIENT_UI_FILE_UPLOAD_DD")
	public String uploadDDFile(UserContext me, String appId, String fileName, String groupValue, String fileValue,
			String serverId) {
		UIContext uiContext = null;
		// Same null-context setup as the WeChat upload, with only serverId for the platform side.
		FormUIComponentFileImpl fileComponent = new FormUIComponentFileImpl(uiContext);
		return fileComponent.uploadDDFile(me, appId, fileName, groupValue, fileValue, serverId);
	}

	@Mapping(value = "CLIENT_UI_FILE_ROVEME")
	public String removeFile(UserContext me, String uuId, String appId, String fileName, String boDefId,
			String boItemName) {
		// The arguments are reordered for FormFileUtil: boDefId and boItemName come before
		// fileName, unlike the handler's parameters.
		return FormFileUtil.getInstance().removeFile(me, uuId, appId, boDefId, boItemName, fileName);
	}

	@Mapping(value = "CLIENT_UI_FILE_ADD_WATERMARK")
	public String addWaterMark(UserContext me, String uuId, String appId, String fileName, String boDefId,
			String boItemName, String waterMarkFontColor, Integer waterMarkFontSize, String waterMarkPosition) {
		// Same reordering as removeFile, followed by the three watermark values as sent.
		return FormFileUtil.getInstance().addWaterMark(me, uuId, appId, boDefId, boItemName, fileName,
				waterMarkFontColor, waterMarkFontSize, waterMarkPosition);
	}

	@Mapping(value = "CLIENT_UI_FILE_COMPRESS_FILE")
	public String compressFile(UserContext me, String uuId, String appId, String fileName, String boDefId,
			String boItemName, String compressWidth) {
		// Again fileName moves after boDefId and boItemName; compressWidth stays a string.
		return FormFileUtil.getInstance().compressFile(me, uuId, appId, boDefId, boItemName, fileName, compressWidth);
	}

	@Mapping(value = "CLIENT_UI_FILE_ADD_WATERMARK_UTIL")
	public String addWaterMarkUtil(UserContext me, String appId, String fileName, String boDefId, String groupValue,
			String repositoryName, String fileValue, String boItemName, String waterMarkFontColor,
			Integer waterMarkFontSize, String waterMarkPosition) {
		// FormFileUtil takes boDefId and boItemName first, then group, repository and file values,
		// with fileName after fileValue.
		return FormFileUtil.getInstance().addWaterMarkUtil(me, appId, boDefId, boItemName, groupValue, repositoryName,
				fileValue, fileName, waterMarkFontColor, waterMarkFontSize, waterMarkPosition);
	}

	@Mapping(value = "CLIENT_UI_FILE_COMPRESS_FILE_UTIL")
	public String compressFileUtil(UserContext me, String appId, String fileName, String boDefId, String boItemName,
			String groupValue, String repositoryName, String fileValue, String compressWidth) {
		// Follows the same argument order as addWaterMarkUtil, ending with compressWidth.
		return FormFileUtil.getInstance().compressFileUtil(me, appId, boDefId, boItemName, groupValue, repositoryName,
				fileValue, fileName, compressWidth);
	}

	@Mapping(value = "CLIENT_UI_FILE_SAVE_COMMENT")
	public String addComment(UserContext me, String uuId, String remark) {
		return FormFileUtil.getInstance().addComment(me, uuId, remark);
	}

	@Mapping(value = "CLIENT_UI_FILE_HISTORY_VERSION")
	public String fileHistoryVersion(UserContext me, String appId, String processInstId, String boId, String boItemName,
			String fileName, String groupName) {
		// Arguments reach fileHistoryVersion in the handler's own order.
		return FormFileUtil.getInstance().fileHistoryVersion(me, appId, processInstId, boId, boItemName, fileName,
				groupName);

	}

	@Mapping(value = "CLIENT_UI_FILE_HISTORY_REMOVE")
	public String fileHistoryRemove(UserContext me, String fileId, String boDefId) {
		return FormFileUtil.getInstance().fileHistoryRemove(me, fileId, boDefId);

	}

	/**
	 * 手动调整附件排序
	 */
	@Mapping(value = "CLIENT_UI_FILE_SAVE_SORT")
	public String fileSaveSort(UserContext me, String appId, String processInstId, String taskInstId, String boItemName,
			String sortStr) {
		// sortStr is passed unchanged; its format is whatever fileSaveSort reads.
		return FormFileUtil.getInstance().fileSaveSort(me, appId, processInstId, taskInstId, boItemName, sortStr);
	}

	@Mapping(value = "CLIENT_UI_FILE_PREVIEW_FILE")
	public String previewFile(UserContext me, String downloadUrl, String appId, String fileName, String repositoryName,
			String groupValue, String fileValue, String editType, String copyType, String printType, String localType,
			boolean isEncrypt) {
		// previewFile receives repositoryName first, then appId, groupValue, fileValue, fileName,
		// the four type flags and isEncrypt.
		return FormFileUtil.getInstance().previewFile(me, repositoryName, appId, groupValue, fileValue, fileName,
				editType, copyType, printType, localType, isEncrypt);

	}

	@Mapping(value = "CLIENT_UI_FILE_DOWNLOAD_BATCH_FILES")
	public String downBatchFiles(UserContext me, String formFileIds) {
		// All selected file ids travel as one string for FormFileUtil to split.
		return FormFileUtil.getInstance().downLoadBatchFiles(me, formFileIds);

	}

	@Mapping(value = "CLIENT_UI_TREEDICTIONARY_FILLBACK_GETDATA")
	public String getWeb(UserContext me, String config, String boItemName, String formData, String rowData) {
		// Each tree dictionary command builds a new TreeDictionaryWeb for the calling user.
		TreeDictionaryWeb web = new TreeDictionaryWeb(me);
		return web.getWeb(me, config, boItemName, formData, rowData);
	}

	@Mapping(value = "CLIENT_UI_TREEDICTIONARY_FILLBACK_LOADDATA")
	public String loadData(UserContext me, String config, String boItemName, String pid, boolean isDeep,
			String formData, String rowData) {
		TreeDictionaryWeb web = new TreeDictionaryWeb(me);
		// pid and isDeep choose which nodes getJson returns for this field.
		return web.getJson(me, config, boItemName, pid, isDeep, formData, rowData);
	}

	@Mapping(value = "CLIENT_UI_TREEDICTIONARY_FILLBACK_SEARCHERDATA")
	public String searchDictData(UserContext me, String config, String boItemName, String pid, boolean isDeep,
			String formData, String rowData) {
		TreeDictionaryWeb web = new TreeDictionaryWeb(me);
		// getSearchJson is called with config, boItemName and the form and row data only.
		return web.getSearchJson(me, config, boItemName, formData, rowData);
	}

	@Mapping(value = "CLIENT_UI_TREEDICTIONARY_FILLBACK_GET_DISPLAY_VALUE")
	public String treeGetDisplayValue(UserContext me, String uiSetting, String boItemDefName, String value) {
		TreeDictionaryWeb web = new TreeDictionaryWeb(me);
		// getDisplayVal takes the value before the field name, the reverse of this handler's
		// parameters.
		return web.getDisplayVal(uiSetting, value, boItemDefName);
	}

	@Mapping(value = "CLIENT_UI_RELATEDPROCESSTASK_LIST")
	public String relatedProcessTaskList(UserContext me, String versionId, boolean ccTask, String boId, String isWrite,
			String processInstanceId, String boItemName, String config) {
		RelatedProcessTaskWeb web = new RelatedProcessTaskWeb(me);
		// The list page is built from the process version, task kind, record and field identifiers
		// plus the field config.
		return web.getList(versionId, ccTask, boId, isWrite, processInstanceId, boItemName, config);
	}

	@Mapping(value = "CLIENT_UI_RELATEDPROCESSTASK_LIST_DATA")
	public String relatedProcessTaskListData(UserContext me, String value) {
		RelatedProcessTaskWeb web = new RelatedProcessTaskWeb(me);
		// The stored value is rendered as list HTML with both flags set to false.
		return web.getListHtml(value, false, false);
	}

	@Mapping(value = "CLIENT_UI_RELATEDPROCESSTASK_OPEN")
	public String getMainWeb(UserContext me, String versionId, boolean ccTask, String boId, String processInstanceId,
			String boItemName, String condition, int pager) {
		RelatedProcessTaskWeb web = new RelatedProcessTaskWeb(me);
		// Paging for the main page is a single page number, while the data command below takes
		// start and limit.
		return web.getMainWeb(versionId, ccTask, boId, processInstanceId, boItemName, condition, pager);
	}

	@Mapping(value = "CLIENT_UI_RELATEDPROCESSTASK_DATA")
	public String getTaskData(UserContext me, String versionId, boolean ccTask, String boId, String processInstanceId,
			String boItemName, String condition, int start, int limit) {
		RelatedProcessTaskWeb web = new RelatedProcessTaskWeb(me);
		// start and limit pass straight through to getTaskData.
		return web.getTaskData(versionId, ccTask, boId, processInstanceId, boItemName, condition, start, limit);
	}

	@Mapping(value = "CLIENT_UI_RELATEDPROCESSTASK_ADD")
	public String addTask(UserContext me, String boId, String processInstanceId, String boItemName, String taskId) {
		RelatedProcessTaskWeb web = new RelatedProcessTaskWeb(me);
		// appendTask takes processInstanceId and taskId before boId and boItemName, unlike this
		// handler's order.
		return web.appendTask(processInstanceId, taskId, boId, boItemName);
	}

	@Mapping(value = "CLIENT_UI_RELATEDPROCESSTASK_REMOVE")
	public String removeTask(UserContext me, String boId, String processInstanceId, String boItemName, String taskId) {
		RelatedProcessTaskWeb web = new RelatedProcessTaskWeb(me);
		// Same argument order as appendTask, so adding and removing name a task the same way.
		return web.removeTask(processInstanceId, taskId, boId, boItemName);
	}

	@Mapping(value = "CLIENT_UI_TEAM_OPEN")
	public String teamOpen(UserContext me, String config, String boItemValue, String boItemName, String showval,
			String hidval, String isMobile) {
		DicTeamWeb web = new DicTeamWeb(me);
		// isMobile stays a string here and is passed on with the shown and hidden values.
		return web.teamOpen(config, boItemValue, boItemName, showval, hidval, isMobile);
	}

	@Mapping(value = "CLIENT_UI_TEAM_GET_TEAMNAMEBYID")
	public String getTeamNameById(UserContext me, String teamid, String selimiter) {
		DicTeamWeb web = new DicTeamWeb(me);
		// teamid and selimiter are passed unchanged.
		return web.getTeamNameById(teamid, selimiter);
	}

	/**
	 * Overloaded by parameter count with the next handler; the mapping names keep the two commands
	 * apart, this one returning names for the given ids.
	 */
	@Mapping(value = "CLIENT_UI_PROCESS_DEF_SCOPE_GETNAME")
	public String initProcessDefScopeDate(String config, String ids) {
		ProcessDefScopeWeb scopeWeb = new ProcessDefScopeWeb();
		return scopeWeb.getProcessDefNameById(config, ids);
	}

	@Mapping(value = "CLIENT_UI_PROCESS_DEF_SCOPE_INIT_DATE")
	public String initProcessDefScopeDate(String config) {
		ProcessDefScopeWeb scopeWeb = new ProcessDefScopeWeb();
		// Builds the initial scope data from config alone.
		return scopeWeb.getProcessDefInitDataByConfig(config);
	}

	@Mapping(value = "CLIENT_UI_FILE_RENDER")
	public String fileRender(UserContext me, String appId, String processInstId, String taskInstId, String boDefId,
			String boItemName, String boId, String readonly) {
		// readonly is parsed with Boolean.valueOf, so only "true" in any letter case renders
		// read-only; null or "yes" gives false.
		UIContext uiContext = null;
		FormUIComponentFileImpl fileComponent = new FormUIComponentFileImpl(uiContext);
		return fileComponent.fileRender(me, appId, processInstId, taskInstId, boDefId, boItemName, boId,
				Boolean.valueOf(readonly));
	}

	@Mapping("CONSOLE_COMMON_SQL_FULLSCREEN")
	public String sqlFullScreen(UserContext me, String sqlVal, String appId) {
		SqlFullScreenWeb scopeWeb = new SqlFullScreenWeb();
		// Builds the full-screen SQL page from the sent SQL text and appId for the calling user.
		return scopeWeb.getFullScreenPage(me, sqlVal, appId);
	}

}
