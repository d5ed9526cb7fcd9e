/*
 * Builds and drives lookup-dictionary components for form fields. Request parameters and a JSON
 * field configuration become a DictionaryContextImpl, and a desktop or mobile implementation,
 * chosen by container type, renders pages, type-ahead data or grid inserts from it. It also copies
 * files from source business-object fields into file fields of a target record: every file is
 * checked against count, size and extension limits before any copy happens, and rebuilt file-table
 * HTML is then returned for each target field. All methods are static and share no state; each
 * call builds its own context from ids resolved through the process and task API managers.
 */
package com.evvalio.bpms.commons.dictionary.run;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContext;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContextImpl;
import com.evvalio.bpms.commons.dictionary.design.DictionaryWeb;
import com.evvalio.bpms.commons.dictionary.impl.checkgrid.MultiChoiceDictionaryImpl;
import com.evvalio.bpms.commons.dictionary.impl.checkgrid.MultiChoiceDictionaryMobileImpl;
import com.evvalio.bpms.commons.dictionary.impl.copy2grid.Copy2GridDictionaryImpl;
import com.evvalio.bpms.commons.dictionary.impl.copy2grid.Copy2GridDictionaryMobileImpl;
import com.evvalio.bpms.commons.dictionary.impl.optiongrid.CommonDictionaryImpl;
import com.evvalio.bpms.commons.dictionary.impl.optiongrid.CommonDictionaryMobileImpl;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineContextHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.ui.common.file.FormUIComponentFileImpl;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据字典加载器，返回指定的字典实例
 */
public class DictionaryLoader {
	
	public DictionaryLoader() {

	}

	/**
	 * Builds a fresh map holding all three implementations and returns the one whose key equals
	 * the context's container id; an id other than "common", "multichoice" or "copy2grid" finds
	 * nothing and yields null.
	 */
	public static AbstractDictionaryObject getDictionary(DictionaryContext context, boolean isMobile) {
		Map<String, AbstractDictionaryObject> map = getDictionarys(context, isMobile);
		return map.get(context.getContainerId());
	}

	/**
	 * Every call creates new instances, and all of them share the same context object, so state
	 * set on the context is seen by each.
	 */
	public static Map<String, AbstractDictionaryObject> getDictionarys(DictionaryContext context) {
		Map<String, AbstractDictionaryObject> map = new HashMap<String, AbstractDictionaryObject>();
		map.put("common", new CommonDictionaryImpl(context));
		map.put("copy2grid", new Copy2GridDictionaryImpl(context));
		map.put("multichoice", new MultiChoiceDictionaryImpl(context));
		return map;
	}

	/**
	 * Uses the same keys in both branches, so callers look up the same container id whether or not
	 * the client is mobile.
	 */
	public static Map<String, AbstractDictionaryObject> getDictionarys(DictionaryContext context, boolean isMobile) {
		Map<String, AbstractDictionaryObject> map = new HashMap<String, AbstractDictionaryObject>();	
		if (isMobile) {
			map.put("common", new CommonDictionaryMobileImpl(context));
			map.put("multichoice", new MultiChoiceDictionaryMobileImpl(context));
			map.put("copy2grid", new Copy2GridDictionaryMobileImpl(context));
		} else {
			map.put("common", new CommonDictionaryImpl(context));
			map.put("multichoice", new MultiChoiceDictionaryImpl(context));
			map.put("copy2grid", new Copy2GridDictionaryImpl(context));
		}
		return map;
	}


	/**
	 * The steps run in a fixed order: resolve the source app, fill the context, choose the
	 * container, validate the dictionary file, then render either the first page or a later page.
	 */
	public static String getMainWeb(UserContext me, String appId, String isGrid, String condition, String config, int pageIndex, String bindValue, String boId, String processInstId, String taskInstId, String formItemDefId, String containerId, String containerType, boolean isFuzzySearch, String runModel, Map<String, String> custom) {

		JSONObject configJson = JSONObject.parseObject(config);

		// 字典使用的源应用
		if (!UtilString.isEmpty(UtilJson.optString(configJson, "sourceAppId"))) {
			appId = UtilJson.optString(configJson, "sourceAppId");
			AppContext app = SDK.getAppAPI().getAppContext(appId);
			if (app == null) {
				return AlertWindow.getNotFoundMessagePage("字典所在的应用不可用", "[appId=" + appId + "]");
			}
		}

		// The separator is used only by the getPage calls below.
		String symbo=UtilJson.optString(configJson, "separator");
		boolean isMultiple = configJson.getBoolean("multiple");
		String  dictionryName = configJson.getString("dictionryName");
		boolean isMobile      = me.isMobileClient();

		DictionaryContextImpl context = new DictionaryContextImpl();
		ProcessInstance       processInstance   = null;
		TaskInstance          taskInstance = null;

		// Both instances are looked up from the request ids and stored in the context unchanged.
		processInstance = ProcessAPIManager.getInstance().getInstance(processInstId);
		taskInstance = TaskAPIManager.getInstance().getInstance(taskInstId);
		
		context.setAppId(appId);
		context.setIsGrid(isGrid);
		context.setUserContext(me);
		context.setBoId(boId);
		context.setCondition(condition);
		context.setPageIndex(pageIndex);
		context.setProcessInstance(processInstance);// 设置上下文流程
		context.setTaskInstance(taskInstance);// 设置上下文任务
		context.setFormItemDefId(formItemDefId);// 设置字段定义id
		context.setUserContext(me);

		// Values containing "{" or "[" are kept raw, as structured data. Any other value is
		// unescaped, so "a%20b" becomes "a b".
		if ((bindValue.indexOf("{")) > -1 || (bindValue.indexOf("[")) > -1) {
			context.setBindValue(bindValue);// 设置绑定值
		} else {
			context.setBindValue(JavascriptEscape.unescape(bindValue));// 设置绑定值
		}

		context.setXmlFile(dictionryName);// 设置数据字典名称
		context.setBoItemSetting(configJson);// 设置字段配置描述

		// 根据布局类型设置容器
		if (isMultiple && containerType.equals("multichoice")) {
			context.setContainerId("multichoice");
			context.setContainerType("多选");
		} else if (containerType.equals("common")) {
			context.setContainerId("common");
			context.setContainerType("常规");
		}else if (containerType.equals("copy2grid")) {
			context.setContainerId("copy2grid");
			context.setContainerType("参考录入");
		}

		// The implementation is picked before the dictionary file is validated, so the checks
		// below can throw before it is ever used.
		AbstractDictionaryObject dictionary = getDictionary(context, isMobile);

		// A field with no dictionryName in its config fails here with a localized AWSException.
		if (UtilString.isEmpty(context.getXmlFile())) {
			throw new AWSException(I18nRes.findValue("_bpm.portal", "UI组件未配置数据字典文件"));
		}
		// Static dictionaries (isDic) need no data source; a non-static dictionary with empty data
		// is rejected.
		DictModel dictModel = Xml2DictUtil.getModel(appId, context.getXmlFile(), false);
		if (!dictModel.isDic() && UtilString.isEmpty(dictModel.getData())) {
			throw new AWSException("参考录入未配置数据源");
		}

		// The third argument is true for every container type except copy2grid; the fourth is
		// always true.
		XmlUtil.read(appId, context.getXmlFile(), !(containerType.equals("copy2grid")) ,true);

		// A first page with an empty containerId is the initial load and gets the main page. For
		// "common" with a non-empty condition, the condition is rewritten by getConDitions and
		// fuzzy search is forced on, so the first page is already filtered.
		if ((pageIndex == 1) && "".equals(containerId)) {
			if (containerType.equals("common")) {
				if (!UtilString.isEmpty(context.getCondition())) {
					String conDitions = context.getCondition();
					conDitions = AbstractDictionaryObject.getConDitions(context, "", conDitions);
					context.setCondition(conDitions);
					isFuzzySearch = true;
				}
			}
			return dictionary.getMainPage(config,isFuzzySearch,runModel,custom);

		} else {
			// All three branches pass the same arguments; only the implementation chosen earlier
			// makes their behaviour differ.
			if (isMultiple && containerType.equals("multichoice")) {
				return dictionary.getPage(pageIndex,  isFuzzySearch,runModel,custom,symbo);
			} else if (containerType.equals("common")) {
				return dictionary.getPage(pageIndex,isFuzzySearch,runModel,custom,symbo);	
			} else {
				return dictionary.getPage(pageIndex, isFuzzySearch,runModel,custom,symbo);	
			}
		}
	}
	/**
	 * 保存数据字典的筛选条件
	 * 
	 * @param appId 应用id
	 * @param dictName 字典名称
	 * @param condition 查询条件
	 * @param uuId 用户id
	 * @param isDic 是否静态类型
	 * @return 保存结果
	 */
	public static String saveConditions(UserContext me, String appId, String dictName, String condition, String uuId,
			boolean isDic) {
		// Delegates to DictionaryWeb.addConditions; the user context is not passed on.
		DictionaryWeb web = new DictionaryWeb();
		return web.addConditions(appId, dictName, condition, uuId, isDic);
	}
	/**
	 * 将选中的数据插入布局表格
	 * @param me
	 * @param appId         应用id
	 * @param condition     查询条件
	 * @param config        字段配置描述
	 * @param pageIndex     查询页面索引
	 * @param bindValue     绑定值
	 * @param boId          业务对象id
	 * @param processInstId 流程实例id
	 * @param taskInstId    任务实例id
	 * @param formItemDefId 字段定义id
	 * @param containerId   布局id
	 * @param containerType 布局类型
	 * @param ids
	 * @param isFuzzySearch 是否模糊查询
	 * @param fieldTableBindId
	 * @return 响应信息
	 */
	public static String insertData(UserContext me, String appId, String condition, String config, int pageIndex, String bindValue, String boId, String processInstId, String taskInstId, String formItemDefId, String containerId, String containerType, String ids, boolean isFuzzySearch, String fieldTableBindId) {
		// Always uses the desktop Copy2Grid implementation, whatever the client type, and sets no
		// container id or type on the context.
		JSONObject configJson = JSONObject.parseObject(config);
		String     dictionryName  = configJson.getString("dictionryName");

		DictionaryContextImpl context = new DictionaryContextImpl();
		ProcessInstance       processInstance   = null;
		TaskInstance          taskInstance = null;

		processInstance = ProcessAPIManager.getInstance().getInstance(processInstId);
		taskInstance = TaskAPIManager.getInstance().getInstance(taskInstId);

		context.setAppId(appId);
		context.setUserContext(me);
		// Follows the same bindValue rule as getMainWeb: raw when it contains "{" or "[",
		// unescaped otherwise.
		if ((bindValue.indexOf("{")) > -1 || (bindValue.indexOf("[")) > -1) {
			context.setBindValue(bindValue);// 设置bindValue
		} else {
			context.setBindValue(JavascriptEscape.unescape(bindValue));// 设置bindValue
		}
		context.setBoId(boId); 						 // 设置BO模型
		context.setCondition(condition);
		context.setPageIndex(pageIndex);
		context.setProcessInstance(processInstance); // 设置上下文流程
		context.setTaskInstance(taskInstance);		 // 设置上下文任务
		context.setUserContext(me);
		context.setXmlFile(dictionryName);         
		context.setFormItemDefId(formItemDefId);	// 设置字段定义id

		Copy2GridDictionaryImpl dictionary = new Copy2GridDictionaryImpl(context);

		// The response is always OK and carries whatever insert2Grid returns; exceptions from the
		// insert propagate to the caller.
		ResponseObject response=ResponseObject.newOkResponse();
		// 将选中的数据插入表格中
		JSONObject data=dictionary.insert2Grid(me, context, ids, config, isFuzzySearch,fieldTableBindId);

		response.setData(data);
		return response.toDataString();
	}
	

	/**
	 * 获取数据字典的结果集json
	 * @param me            用户上下文
	 * @param appId         应用id
	 * @param config        字段配置描述
	 * @param bindValue     绑定值
	 * @param processInstId 流程实例id
	 * @param taskInstId    任务实例id
	 * @param inputVal      输入值
	 * @return json
	 */
	public static String getAjaxData(UserContext me, String appId, String config, String bindValue, String processInstId, String taskInstId, String inputVal) {

		// Serves type-ahead lookups for the text in inputVal; boId comes from the config, not from
		// a parameter.
		JSONObject configJson = JSONObject.parseObject(config);
		String     dictionryName  = configJson.getString("dictionryName");
		String     boId = UtilJson.optString(configJson, "boId");
		boolean    isMobile = me.isMobileClient();

		DictionaryContextImpl context       = new DictionaryContextImpl();
		ProcessInstance       processInstance   = null;
		TaskInstance          taskInstance = null;
		
		processInstance = ProcessAPIManager.getInstance().getInstance(processInstId);
		taskInstance = TaskAPIManager.getInstance().getInstance(taskInstId);

		// Any sourceAppId key replaces appId, even an empty one, and unlike getMainWeb the app's
		// availability is not checked.
		if(configJson.containsKey("sourceAppId")) {
			appId = configJson.getString("sourceAppId");
		}
		
		context.setAppId(appId);
		context.setUserContext(me);
		context.setBoId(boId); 						 // 设置BO模型
		context.setProcessInstance(processInstance); // 设置上下文流程
		context.setTaskInstance(taskInstance);		 // 设置上下文任务
		context.setUserContext(me);

		if ((bindValue.indexOf("{")) > -1 || (bindValue.indexOf("[")) > -1) {
			context.setBindValue(bindValue);// 设置绑定值
		} else {
			context.setBindValue(JavascriptEscape.unescape(bindValue));// 设置绑定值
		}

		context.setXmlFile(dictionryName);// 设置数据字典名称
		// The container is fixed to "common", so the lookup always returns a common
		// implementation, desktop or mobile.
		context.setContainerId("common");
		context.setContainerType("常规");
		AbstractDictionaryObject dictionary = getDictionary(context, isMobile);
		return dictionary.getAjaxData(context, inputVal);

	}

	/**
	 * 参考录入file类型字段回填
	 * @param copyInfo 拷贝的文件信息
	 * @return 返回响应信息
	 */
	@SuppressWarnings("deprecation")
	public static String dictBackfillFile(String copyInfo,UserContext me ) {
		// An empty copyInfo does nothing and returns a plain OK response.
		if (!UtilString.isEmpty(copyInfo)) {
			// Expects source.fileParams as an array, a target object with boId, processInstId,
			// taskInstId and repositoryName, plus toBoDefName, openState, appId and an optional
			// beforeValue.
			JSONObject copy	= JSONObject.parseObject(copyInfo);
			JSONObject sourceInfo = copy.getJSONObject("source");
			JSONObject target = copy.getJSONObject("target");
			JSONArray files	= sourceInfo.getJSONArray("fileParams");
			String     boDefName = copy.getString("toBoDefName");
			String processInstId="";
			String targetBoId = "";
			String taskInstId = "";
			String openState  = copy.getString("openState");
			String appId      = copy.getString("appId");
			String  beforeValue= copy.getString("beforeValue");
			// msb keeps target fields in first-seen order, so backHtml follows the order of
			// fileParams. Each fileCounts entry is a one-element array, so checkFile can raise the
			// running total in place.
			Map<String,BOItemModel> msb = new LinkedHashMap<String,BOItemModel>();
			StringBuilder msg = new StringBuilder();
			// Copies are collected here and run only after every entry has passed validation.
			List<String[]> willCopy = new ArrayList<String[]>();
			Map<String,int[]> fileCounts = new HashMap<String,int[]>();
			int size = files.size();
			for(int i=0; i<size; i++){                        	  
				JSONObject source = files.getJSONObject(i);
				// These are read from the same target object on each pass; the last values are
				// used after the loop.
				targetBoId = target.getString("boId");						
				processInstId = target.getString("processInstId");						
				taskInstId = target.getString("taskInstId");						
				// A target field's BO item model is looked up the first time the field appears.
				// Fields whose component is not AWSUI.File are skipped and not cached, so they are
				// looked up again each time they reappear.
				if(msb.get(source.getString("targetFieldName"))==null){						
					BOItemModel bm=BOCache.getInstance().getBOItemModelByBOName(boDefName, source.getString("targetFieldName"));	     
					if (bm==null || !bm.getComponentId().equals("AWSUI.File")) {
						continue;
					}else {
						JSONObject.parseObject(bm.getComponentSetting());
					}
					msb.put(source.getString("targetFieldName"), bm);
					fileCounts.put(source.getString("targetFieldName"), new int[]{0});
				}
				// The first failed check stops the loop, leaving a single message in msg and
				// copying nothing. Limits add up per target field: with a limit of 5 and 2
				// existing files, a first source of 2 gives 2+2+0=4 and passes, but a second
				// source of 2 gives 2+2+2=6 and fails.
				if(!checkFile(msb.get(source.get("targetFieldName")),msg,source.getString("boId"), source.getString("fieldName"), target.getString("boId"), source.getString("targetFieldName"),me,fileCounts.get(source.getString("targetFieldName")))){
					break;
				}
				// The element order matches the copyFileTo arguments below.
				willCopy.add(new String[]{source.getString("boId"), source.getString("fieldName"), source.getString("repositoryName"), target.getString("boId"),boDefName,source.getString("targetFieldName"),target.getString("repositoryName"),target.getString("processInstId"),target.getString("taskInstId")});
			}
			// A warning response carries only the validation message; nothing has been copied at
			// this point.
			if(msg.length()>0){
				return ResponseObject.newWarnResponse(msg.toString()).toString();
			}
			for(String[] params:willCopy){
				SDK.getBOAPI().copyFileTo(params[0], params[1], params[2], params[3],params[4],params[5],params[6],params[7],params[8]);
			}
			ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
			TaskInstance taskInstModel = TaskAPIManager.getInstance().getInstance(taskInstId);
			JSONObject beforeValObj = null;
			if(!UtilString.isEmpty(beforeValue)){
				beforeValObj = JSONObject.parseObject(beforeValue);
			}
			JSONArray backHtml =new JSONArray();
			// For each accepted target field, the file table and file names are rebuilt from the
			// files now stored on the target record.
			for (Map.Entry<String, BOItemModel> esb : msb.entrySet()) {
				BOItemModel boItemModel = esb.getValue();
				boolean isRead=false;
				int size1 = files.size();
				// When several fileParams entries point at this field, the isReadOnly value of the
				// last one wins.
				for(int i=0; i<size1; i++){
					JSONObject source = files.getJSONObject(i);
					if(source.getString("targetFieldName").equals(boItemModel.getName())){
						isRead="true".equals(source.getString("isReadOnly"));
					}	   
				}
				// The cast relies on the component for AWSUI.File fields being
				// FormUIComponentFileImpl.
				FormUIComponentFileImpl UIComponent = (FormUIComponentFileImpl) FormUIManager.getInstance(boItemModel, "");
				String currentVal="";
				// Without a beforeValue, the field's current value stays an empty string.
				if(beforeValObj!=null){
					currentVal=UtilJson.optString(beforeValObj, boItemModel.getName());
				}
				// openState must hold an integer string; otherwise Integer.parseInt throws
				// NumberFormatException.
				FormEngineContext formEngineContext = FormEngineContextHelper.getInstance().getFormEngineContextById(me, processInstId, "", Integer.parseInt(openState), true);
				UIContextImpl context = new UIContextImpl();
				context.setId(targetBoId);
				context.setDeviceType(me.getDeviceType());
				context.setBoItemModel(boItemModel);
				context.setUserContext(me);
				context.setProcessInstance(processInst);
				context.setFormEngineContext(formEngineContext);			
				context.setValue("");
				context.getExtendParams().put("appId", appId);		
				JSONObject configJson = JSONObject.parseObject(boItemModel.getComponentSetting());
				String uploadField=UtilJson.optString(configJson, "uploadField");
				String sortField="";
				if(!UtilString.isEmpty(UtilJson.optString(configJson, "sortField"))){
					sortField=configJson.getString("sortField");
				}
				// Sorting is ascending unless sortType is exactly "desc".
				Boolean isAsc=("desc".equals(UtilJson.optString(configJson, "sortType")))?false:true;			
				FormFileDao dao = new FormFileDao();
				// Queries by the target BO id after the copies, so newly copied files are
				// included.
				List<FormFile> formFiles = dao.queryByBoFieldName(context.getId(),boItemModel.getName(),sortField,isAsc);
				String UICode=UIComponent.getCustomFileTableHTML(me, isRead, appId, boItemModel,uploadField, currentVal, taskInstModel, formFiles);	
				JSONObject data = new JSONObject();
				data.put("field", boItemModel.getName());
				// Each entry holds the field name, the names from getFileNames and the rendered
				// HTML.
				data.put("value", UIComponent.getFileNames(formFiles,currentVal));
				data.put("html", UICode);
				backHtml.add(data);
			}
			return ResponseObject.newOkResponse().put("backHtml", backHtml).toString();
		}
		return ResponseObject.newOkResponse().toString();
	}
	/**
	 * Checks one source field's files against the target field's component settings for total
	 * count, size per file and extension. On the first violation it appends one localized message
	 * to msg and returns false.
	 */
	private static boolean checkFile(BOItemModel bm,StringBuilder msg,String boId,String boItemName,String targetBoId,String targetBoItemName,UserContext me,int[] fileCount){
		JSONObject config = JSONObject.parseObject(bm.getComponentSetting());
		int  numLimit = config.getIntValue("fileCount");  
		double sizeLimit = config.getDoubleValue("fileMaxSize");
		List<FormFile> files = SDK.getBOAPI().getFiles(boId, boItemName);
		List<FormFile> targetFiles = SDK.getBOAPI().getFiles(targetBoId, targetBoItemName);
		// A limit of 0 means unlimited. The total is the target's existing files plus this
		// source's files plus files already accepted from earlier sources for the same field.
		if (numLimit!=0 && numLimit<(targetFiles.size() + files.size()+fileCount[0])) {
			msg.append(I18nRes.findValue("_bpm.portal", me.getLanguage(),  "上传文件总数不允许超过")+numLimit);
			return false;
		}
		// The counter grows before the size and type checks; if those fail, the whole copy stops
		// anyway.
		fileCount[0]+=files.size();
		String accept="";
		String uiType=UtilJson.optString(config, "uiType");
		boolean anyFile = config.getBooleanValue("anyFile");
		// The allowed extensions depend on uiType: album uses albumExtList, list uses
		// uiSetting.officeExtList, "cernma" uses a fixed image list. Any other uiType leaves the
		// list empty, which skips the type check.
		if (anyFile==false) {		
			if ("album".equals(uiType)) {
				accept = UtilJson.optString(config, "albumExtList");			
			} else if ("list".equals(uiType)) {
				JSONObject uiSetting=config.getJSONObject("uiSetting");
				accept = UtilJson.optString(uiSetting, "officeExtList");				
			}else if("cernma".equals(uiType)){
				accept = "gif,jpg,jpeg,png,bmp,tif,tiff,jpeg2000,psd,svg,dxf,wmf,emf,eps,tga,pcx";
			}
		}
		for (FormFile ff:files) {				
			String fileName= ff.getFileName();
			long fileSize=ff.getFileSize();
			// fileMaxSize is in MB, and 0 means no limit; with 2, the limit is 2*1024*1024 =
			// 2097152 bytes, so a 3000000-byte file fails.
			if (sizeLimit!=0) {
				if (sizeLimit*1024*1024<fileSize) {
					msg.append(I18nRes.findValue("_bpm.portal", me.getLanguage(),  "文件大小不允许超过")+sizeLimit+"MB");
					return false;
				}
			}
			if (anyFile) {
				continue;
			} 
			// Both the list and the extension are lowercased, so matching ignores case.
			accept = accept.toLowerCase();		
			if (accept.length()>0) {	
				int dotIndex = fileName.lastIndexOf(".");
				if (dotIndex==-1) {			
					msg.append(I18nRes.findValue("_bpm.portal", me.getLanguage(),  "文件类型不正确"));
					return false;
				} 
		
				// The extension is the text after the last dot, so "Report.PDF" becomes "pdf".
				String fileType = fileName.substring(dotIndex+1,fileName.length());
				fileType = fileType.toLowerCase();
				// Appending a comma lets the last entry match too: the list "jpg,png" becomes
				// "jpg,png,", and "png," is found in it.
				if ((accept+",").indexOf(fileType +",")== -1) {
					msg.append(I18nRes.findValue("_bpm.portal", me.getLanguage(),  "文件类型不正确"));
					return false;
				}			
			}
		}
		// Reached only when every file passed the size and type checks.
		return true;
	}
}
