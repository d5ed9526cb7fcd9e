/*
 * Routes named request commands for dictionary design and runtime use to their handlers. Design
 * and console commands build a new DictionaryWeb for each call, while client commands call static
 * DictionaryLoader methods. The controller has no fields, so no state is shared between requests
 * through it. Handlers mostly pass request values through unchanged. Several of them first replace
 * an empty-string appId with "_bpm.platform", so the platform application becomes the default
 * owner.
 */
package com.evvalio.bpms.commons.dictionary;

import com.evvalio.bpms.commons.dictionary.design.DictionaryWeb;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.run.DictionaryLoader;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jodd.util.URLDecoder;

@Controller
public class DictionaryController {
	/**
	 * The argument order changes on the way through: dictName and dictTitle go before boId, so
	 * check the callee's signature when adding parameters.
	 */
	@Mapping("CONSOLE_M_XMLDICT_EDIT_WEB")
	public String getDictionaryEditWeb(UserContext me, String appId, String boId, String type, String dictName, String dictTitle, String categoryName, boolean isHiddenDataSource){
		DictionaryWeb web = new DictionaryWeb();
		return web.getDictionaryEditMainWeb(appId, dictName, dictTitle, boId, type, categoryName, isHiddenDataSource);
	}
	
	@Mapping("CONSOLE_M_XMLDICT_EDIT_LIST")
	public String getList(UserContext me, String appId, String categoryName, String pid){
		DictionaryWeb web = new DictionaryWeb();
		return web.getList(me, appId, categoryName, pid);
	}
	
	@Mapping("CONSOLE_M_XMLDICT_EDIT_REMOVE")
	public String remove(UserContext me, String appId, String categoryName, String fileNames){
		DictionaryWeb web = new DictionaryWeb();
		return web.remove(me, appId, categoryName, fileNames);
	}
	
	/**
	 * Arguments are reordered for the callee: appId, dictName, metaDataId, type, source.
	 */
	@Mapping("CONSOLE_M_XMLDICT_EDIT_FILEINFO")
	public String getDictionaryEditFileInfo(UserContext me, String appId, String metaDataId, String type, String dictName, String source){
		DictionaryWeb web = new DictionaryWeb();
		return web.getDictionaryEditTabBaseInfo(appId, dictName, metaDataId, type, source);
	}
	
	@Mapping("CONSOLE_M_XMLDICT_EDIT_FILEINFO_AJAX")
	public String getDictionaryInFo(UserContext me, String appId, String dictXMLName,String type){
		DictionaryWeb  web = new DictionaryWeb();
		return web.getDictXmlSource(appId, dictXMLName,type);
	}
	
	@Mapping("CONSOLE_M_XMLDICT_EDIT_FILEEXISTS")
	public String checkDictionaryEditFileExists(UserContext me, String appId, String dictName){
		DictionaryWeb web = new DictionaryWeb();
		// Only the exact empty string is replaced; a null appId passes on unchanged, because
		// "".equals(null) is false.
		if("".equals(appId)){
			appId = "_bpm.platform";
		}
		return web.isExistsFile(appId, dictName);
	}
	
	/**
	 * Only appIdandCate reaches the searcher lookup; the separate appId parameter is not
	 * forwarded.
	 */
	@Mapping("CONSOLE_M_XMLDICT_FIND_DWSEARCHER")
	public String findDWSearcher(UserContext me, String appId, String appIdandCate){
		DictionaryWeb web = new DictionaryWeb();
		return web.findDWSearcher(appIdandCate);
	}
	
	/**
	 * 业务对象条件下的目标字段
	 */
	@Mapping("CONSOLE_M_TREEDICT_TARGETFIELDS")
	public String getTargetFields(UserContext me, String boId){
		DictionaryWeb web  = new DictionaryWeb();
		// The second argument is fixed at true for this command, so callers cannot change it
		// through the request.
		return web.getTargetFieldComboxJson(boId, true);
	}
	
	@Mapping("CONSOLE_M_XMLDICT_FILE_SAVE")
	public String operateDictionaryFileSave(UserContext me , String appId, RequestParams requestParams) throws IOException {
		String dictId = requestParams.get("dictId");
		String type = requestParams.get("type");// 模式
		String dictName = requestParams.get("dictName");// 字典名称
		String dictTitle = requestParams.get("dictTitle");// 说明
		// An empty dictLine falls back to "10" entries per page. Any other value is parsed by
		// Integer.parseInt further down, so text such as "ten" throws NumberFormatException before
		// anything is saved.
		String dictLine = requestParams.get("dictLine").equals("") ? "10":requestParams.get("dictLine");// 条目数量
		String dictSql = requestParams.get("dictSql");// 新建数据源
		String dataAdapter = requestParams.get("dataAdapter");//数据源
		String dictJsBefore = requestParams.get("dictJsBefore");// 选择前执行
		String dictJsAfter = requestParams.get("dictJsAfter");// 选择后执行
		String dictMapping = requestParams.get("dictMapping");// 目标字段
		String source = requestParams.get("source");// 分类
		String target = requestParams.get("target");// 分类树关联目标
		String categoryName = requestParams.get("categoryName");//所属文件夹
		boolean isWrap = requestParams.getBoolean("isWrap");// 换行后不覆盖
		boolean isSaveForm = requestParams.getBoolean("isSaveForm");// 自动保存表单
		boolean isCheckNotNull = requestParams.getBoolean("isCheckNotNull");// 必须弹出选择界面，并有原始记录的才能保存
		boolean isAftersaveAlert = requestParams.getBoolean("isAftersaveAlert");// 保存后提醒完善信息账号
		boolean isShowChoose = requestParams.getBoolean("isShowChoose");// 在移动端显示选择按钮
		boolean isManaged = requestParams.getBoolean("isManaged"); //参考录入数据管理 
		String administrator = requestParams.get("administrator"); 
		String config= requestParams.get("config");
		// The default appId is applied before the model is built, so the DictModel is constructed
		// with the substituted application id.
		if("".equals(appId)){
			appId = "_bpm.platform";
		}
		DictionaryWeb web  = new DictionaryWeb();
		DictModel dictModel = new DictModel(appId);//默认的应用分类
		// An existing dictId is set only when one was sent; for a new dictionary the model keeps
		// whatever id its constructor gives it.
		if(!UtilString.isEmpty(dictId)){
			dictModel.setId(dictId);
		}
		dictModel.setSource(source);
		dictModel.setTarget(target);
		dictModel.setTitle(dictTitle);
		// For example, a dictLine of "25" sets a page size of 25, and an empty one sets 10.
		dictModel.setPage(Integer.parseInt(dictLine));
		dictModel.setData(dictSql);
		dictModel.setDataTye(dataAdapter);
		dictModel.setWordWrap(isWrap);
		dictModel.setSaveForm(isSaveForm);
		dictModel.setCheckNotNull(isCheckNotNull);
		dictModel.setAftersaveAlert(isAftersaveAlert);
		dictModel.setShowChoose(isShowChoose);
		dictModel.setJsAfter(dictJsAfter);
		dictModel.setCategoryName(categoryName);
		dictModel.setJsBefore(dictJsBefore);
		dictModel.setManaged(isManaged);
		dictModel.setAdministrator(administrator);
		// The creating user is taken from the session context, not from the request parameters.
		dictModel.setCreateUser(me.getUID());
		// An empty config becomes an empty JSONObject; otherwise fastjson parses the text, and
		// malformed JSON throws at this point.
		dictModel.setConfig(UtilString.isEmpty(config)? new JSONObject():JSONObject.parseObject(config));
		// The mode, the dictionary name and the field mapping travel beside the model rather than
		// inside it, so operateFile receives them separately.
		return web.operateFile(appId, type, dictName, dictModel, dictMapping);
	}
	@Mapping("CONSOLE_M_XMLDICT_DESIGN_SMART_UPDATE_FIELD_WIDTH")
	public String smartUpdateFieldWidth(UserContext me, String data, String updateFields, String dictTitle){
		DictionaryWeb web = new DictionaryWeb();
		return web.smartUpdateBO(data, updateFields, dictTitle);
	}
	@Mapping("CONSOLE_M_XMLDICT_DESIGN_CREATE_PAGE")
	public String getCreateWeb(UserContext me, String appId,String categoryName,String type){
		DictionaryWeb web = new DictionaryWeb();
		// Only this handler URL-decodes categoryName as UTF-8 before use; the other handlers pass
		// categoryName exactly as received.
		return web.newXml(appId, URLDecoder.decode(categoryName,"UTF-8"),type);
	}

	
	@Mapping("CLIENT_UI_XMLDICT_REMOVE_CONDITION")
	public String removeCondition(UserContext me, String appId, String dictName, String uuId, boolean isDict){
		DictionaryWeb web = new DictionaryWeb();
		return web.removeCondition(me, appId, dictName, uuId,isDict);
	}
	/**
	 * 获取选择列表并显示已经选择的数据
	 */
	@Mapping("CLIENT_UI_XMLDICT_GET_CONDITION")
	public String getCondition(UserContext me, String appId, String dictName, String uuId, String boId, boolean isDict){
		DictionaryWeb web = new DictionaryWeb();
		return web.getCondition(me, appId,dictName, uuId, boId, isDict);
	}
	/**
	 * 获取缺省的可选择列表
	 */
	@Mapping("CLIENT_UI_XMLDICT_EDIT_SELECTDATA")
	public String getSelectData(UserContext me, String boId, String boItemName){
		DictionaryWeb web = new DictionaryWeb();
		return web.getSelectData(me, boId, boItemName);
	}
	
	@Mapping("CONSOLE_M_XMLDICT_EDIT_FIELD_JSON")
	public String getDictionaryEditAjaxFieldXML(UserContext me, String appId, String dictName,String type){
		DictionaryWeb web = new DictionaryWeb();
		if("".equals(appId)){
			appId = "_bpm.platform";
		}
		return web.getMappingJson(appId,dictName,type);
	}
	
	@Mapping("CLIENT_UI_XMLDICT_SAVE_CONDITION")
	public String saveConditions(UserContext me, String appId,String dictName, String condition, String uuId, boolean isDic){
		// This handler uses the same empty-appId default, then writes through the static loader
		// instead of a DictionaryWeb instance.
		if("".equals(appId)){
			appId = "_bpm.platform";
		}
		return DictionaryLoader.saveConditions(me, appId, dictName, condition, uuId, isDic);
	}
	
	@Mapping("CLIENT_UI_XMLDICT_OPEN")
	public String getMainWeb(UserContext me, RequestParams requestParams){
		String appId = requestParams.get("appId");
		String isGrid = requestParams.get("isGrid");
		String condition = requestParams.get("condition");
		String config = requestParams.get("config");
		// The page index is read as an int through RequestParams.getInt, unlike the string values
		// around it.
		int pageIndex = requestParams.getInt("pageIndex");
		String bindValue = requestParams.get("bindValue");
		String rowIndx = requestParams.get("rowIndx");
		String boDefName = requestParams.get("boDefName");
		String boId = requestParams.get("boId");
		String processInstId = requestParams.get("processInstId");
		String taskInstId = requestParams.get("taskInstId");
		String containerId = requestParams.get("containerId");
		String containerType = requestParams.get("containerType");
		boolean isFuzzySearch = requestParams.getBoolean("isFuzzySearch");
		String customField = requestParams.get("customField");
		String customVal = requestParams.get("customVal");
		String formItemDefId = requestParams.get("formItemDefId");
		
		// Four row- and field-level values are bundled into one map under the same names as their
		// request parameters, so the loader can read them by key instead of taking four more
		// arguments.
		Map<String, String> custom = new HashMap<String, String>();
		custom.put("customField", customField);
		custom.put("customVal", customVal);
		custom.put("rowIndx", rowIndx);
		custom.put("boDefName", boDefName);
		String runModel = requestParams.get("runModel");
		// A missing runModel is normalized to the empty string, so the loader always receives a
		// non-null mode.
		if(runModel == null)
			runModel = "";
		return DictionaryLoader.getMainWeb(me, appId, isGrid, condition, config, pageIndex, bindValue, boId, processInstId, taskInstId, formItemDefId, containerId, containerType, isFuzzySearch, runModel, custom);
	}
	
	@Mapping("CLIENT_UI_XMLDICT_FILEBACKFILL")
	public String dictBackfillFile(UserContext me, RequestParams requestParams){
		String copyInfo = requestParams.get("copyInfo");

		// The loader takes the copy information first and the user context second, the reverse of
		// the usual order.
		return DictionaryLoader.dictBackfillFile(copyInfo, me);
	}
	
	@Mapping("CLIENT_UI_XMLDICT_COPY2GRID_INSERTDATA")
	public String insertData(UserContext me, RequestParams requestParams){
		String appId = requestParams.get("appId");
		String ids = requestParams.get("ids");
		String condition = requestParams.get("condition");
		String config = requestParams.get("config");
		int pageIndex = requestParams.getInt("pageIndex");
		String bindValue = requestParams.get("bindValue");
		String boId = requestParams.get("boId");
		String processInstId = requestParams.get("processInstId");
		String taskInstId = requestParams.get("taskInstId");
		String formItemDefId = requestParams.get("formItemDefId");
		String containerId = requestParams.get("containerId");
		String containerType = requestParams.get("containerType");
		boolean isFuzzySearch = requestParams.getBoolean("isFuzzySearch");
		String fieldTableBindId = requestParams.get("fieldTableBindId");
		
		// The selected ids go near the end of the argument list, after containerType, and
		// fieldTableBindId goes last.
		return DictionaryLoader.insertData(me, appId, condition, config, pageIndex, bindValue, boId, processInstId, taskInstId, formItemDefId, containerId, containerType, ids, isFuzzySearch, fieldTableBindId);
		
	}
	
	@Mapping("CLIENT_UI_XMLDICT_AJAXDATA")
	public String getAjaxData(UserContext me, RequestParams requestParams){
		String appId = requestParams.get("appId");
		String config = requestParams.get("config");
		String bindValue = requestParams.get("bindValue");
		String processInstId = requestParams.get("processInstId");
		String taskInstId = requestParams.get("taskInstId");
		String inputVal = requestParams.get("inputVal");
		
		// Only the typed input value and the process and task context are forwarded, with no
		// paging, condition or container values.
		return DictionaryLoader.getAjaxData(me, appId, config, bindValue, processInstId, taskInstId, inputVal);
	}
}
