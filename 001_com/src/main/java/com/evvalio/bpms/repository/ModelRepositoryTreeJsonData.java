/*
 * Builds the node data for the model repository tree shown to the current user: apps, their
 * categories, then the process, form, BO, data window and dictionary models under each category,
 * down to process tasks and BO fields. getAWSBizModelTreeJsonData picks a branch by requestType,
 * and each branch appends node objects, each followed by a comma, into a bracketed array whose
 * trailing comma is cut before the closing bracket. What a user sees depends on per-model
 * administrator checks against the caller's UID, shared by getCategorysByApp, isAppVisible,
 * isAppCategoryVisible and hasManageModel. setBizType and setBoDefId must be called before
 * building the tree, because template scenes and BO field checkboxes read bizType, hideNoChild and
 * boDefId. Most nodes are hand-written object literals with unquoted keys and single-quoted
 * values; the public list methods wrap their results in a ResponseObject.
 */
package com.evvalio.bpms.repository;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.web.BOWeb;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 模型库树节点的JSON数据
 */
public class ModelRepositoryTreeJsonData extends ActionWeb{
	/**
	 * Value of bizType that turns on the template scene; comparing from the constant side means a
	 * null bizType simply counts as not a template.
	 */
	private static final String TYPE_TEMPLATE="template";
	/**
	 * 为true时隐藏没有当前用户可管理模型的应用和分类节点,为false则反之
	 */
	private boolean hideNoChild=true;
	/**
	 * Null until setBizType is called, and null means the normal, non-template scene.
	 */
	private String bizType=null;
	/**
	 * Read only by isTemplateHasField when deciding which BO field nodes stay checkable in
	 * template mode.
	 */
	private String boDefId = null;
	/**
	 * The user context passed here is what getContext() later returns, and it supplies the UID and
	 * language for every permission check and label lookup.
	 */
	public ModelRepositoryTreeJsonData(UserContext me) {
		super(me);
	}
	
	/**
	 * Passes a null type, so categories from all five model kinds are collected.
	 */
	private Collection<String> getCategorysByApp(String appId){
		return getCategorysByApp(appId, null);
	}
	
	/**
	 * 根据应用号，动态获取该应用下的各种模型分类信息
	 * @param appId
	 * @param type 候选值：process,BO,form,DW,dict也可以为null,为null时表示返回所有类型的数据
	 * @return
	 */
	private Collection<String> getCategorysByApp(String appId,String type){
		// A set merges a category shared by several model kinds, e.g. a process and a form both in
		// "Finance" give one entry.
		Set<String> categories=new HashSet<String>();
		String uid = getContext().getUID();
		
		if (type==null || type.equals("process")){
			Map<String, ProcessDefinition> ps = ProcessDefCache.getInstance().getListByApp(appId);
			for (ProcessDefinition model : ps.values()) {
				// Checking the set first avoids a second permission check for a category already
				// collected.
				if (!categories.contains(model.getCategoryName())){
					// 只显示用户有权限的流程
					if (ProcessDefUtil.isProcessDefAdminitrator(model, uid)){	
						categories.add(model.getCategoryName());
					}
				}
			}
		}
	
		if (type==null || type.equals("BO")){
			Map<String, BOModel> bos = BOCache.getInstance().getListByApp(appId);
			for (BOModel model : bos.values()) {
				if (!categories.contains(model.getCategoryName())){
					// 只显示用户有权限的存储模型
					if (model.isAdministrator(uid)){
						categories.add(model.getCategoryName());
					}
				}
			}
		}

		if (type==null || type.equals("form")){
			Map<String, FormModel> forms = FormCache.getInstance().getListByApp(appId);
			for (FormModel model : forms.values()) {
				if (!categories.contains(model.getCategoryName())){
					// 只显示用户有权限的表单模型
					if(model.isAdministrator(uid)) {
						categories.add(model.getCategoryName());
					}
				}
			}
		}

		if (type==null || type.equals("DW")){
			Map<String, DWModel> dws = DWCache.getInstance().getListByApp(appId);
			for (DWModel model : dws.values()) {
				if (!categories.contains(model.getCategoryName())){
					// 只显示用户有权限的数据窗口模型
					if(model.isAdministrator(uid)) {
						String c = model.getCategoryName();
						// Only data windows drop empty category names at this point; the other
						// kinds add whatever name the model carries.
						if(!UtilString.isEmpty(c)) {
							categories.add(c);
						}
					}
				}
			}
		}
		if (type==null || type.equals("dict")){
			//字典
			if(AppsAPIManager.getInstance().isActive(appId)) {
				List<DictModel> dicts=Xml2DictUtil.getList(appId,true);
				for(DictModel dict:dicts) {
					categories.add(dict.getCategoryName());
				}
				List<DictModel> dictDrs=Xml2DictUtil.getList(appId,false);
				for(DictModel dr:dictDrs) {
					categories.add(dr.getCategoryName());
				}
				
			}
		}
		// Copying into a list is needed because a HashSet has no order to sort.
		ArrayList<String> categoryList=new ArrayList<String>(categories);
		// The China-locale collator orders names by that locale's collation rules instead of by
		// raw character codes.
		Collections.sort(categoryList, Collator.getInstance(Locale.CHINA));
 		return categoryList;
	}
	
	/**
	 * Template scene: only BO categories are gathered, with no permission filter, so every BO
	 * category of the template app is listed.
	 */
	private Collection<String> getCategorysByTemplateApp(String appId){
		Set<String> categories=new HashSet<String>();
		Map<String, BOModel> bos = BOCache.getInstance().getListByApp(appId);
		for (BOModel model : bos.values()) {
			categories.add(model.getCategoryName());
		}
		ArrayList<String> categoryList=new ArrayList<String>(categories);
		Collections.sort(categoryList, Collator.getInstance(Locale.CHINA));
		return categoryList;
	}
	
	/**
	 * Returns one level of tree nodes as an array string; requestType names the level being
	 * expanded, and value, mode and extra mean different things per branch, e.g. in BMPDCategory
	 * mode is the category name and value the parent id suffix, while in BMBOCategory value is the
	 * category. templateFlag "1" marks checkable template nodes; templateFlag must not be null
	 * because equals is called on it.
	 */
	public String getAWSBizModelTreeJsonData(String appId,String requestType,String value, String mode,String templateFlag,String extra){
		boolean isTemplateNode=templateFlag.equals("1");
		boolean isTemplateScene = TYPE_TEMPLATE.equals(getBizType());
		StringBuilder jsonStr=new StringBuilder("[");;
		// The root node is always emitted; app nodes follow only when the user belongs to a valid
		// team.
		if (requestType.equals("BMRoot")){
			jsonStr.append(new StringBuilder("{id: 'root',nocheck:true,name: '")
					.append(I18nRes.findValue("_bpm.platform", "微应用")).append("',open: true,iconFont:{code:'&#xe7b2;',color:'#616161'},iconCls:'tree_root',menu:false,type:'root'},").toString());
			if(AppPlatformConfig.hasValidTeam(super.getContext().getUID())){
				// One counter numbers template apps and regular apps together, so with two
				// template apps the first regular app gets index 3.
				int i=0;
				String uid=getContext().getUID();
				//模版应用
				if(isTemplateScene) {
					// The property is a comma-separated app id list; blank entries are skipped,
					// and these apps are added before the visibility checks below, which they
					// never pass through.
					String templateApp = SDK.getAppAPI().getProperty("_bpm.platform","templateApp");
					String[] array = templateApp.trim().split(",");
					for(int j=0;j<array.length;j++){
						String id = array[j];
						if(UtilString.isEmpty(id)) {continue;}
						i++;
						jsonStr.append(getBizModelAppsJson(i, AppsAPIManager.getInstance().getAppContext(id),isTemplateNode)).append(',');
					}
				}
				List<AppContext> apps=new ArrayList<AppContext>();
				// Only when mode is "isType" does value act as a model type filter for
				// isAppVisible; otherwise every type counts.
				String type="isType".equals(mode)?value:null;
				// With "dependencies", the list is the given app plus the apps it depends on,
				// sorted by name; otherwise it is every installed development or management app
				// visible to the user.
				if("dependencies".equals(extra)) { //当前应用及其绑定的应用
					AppContext currentApp=AppsAPIManager.getInstance().getAppContext(appId);
					currentApp=AppsAPIManager.getInstance().getAppContext(appId);
					apps.add(currentApp);
					apps.addAll(AppsAPIManager.getInstance().queryDependencies(currentApp));
					AppsAPIManager.getInstance().sortAppByName(apps);
				}else {
					apps=ModelRepositoryWeb.getVisibleInstalledDevAndManagementApps(uid);
				}
	 			for(AppContext appContext:apps){
	 				if(isAppVisible(appContext,uid,type)){
	 					//非超级管理员只显示有可管理模型的应用
						boolean superMaster=GradeSecurityUtil.isSuperMaster(uid);
						if(HighSecurity.isON()){
							superMaster=HighSecurity.is3PSysAdmin(uid);
						}
						// A visible app is listed when the user is super master, when in the
						// template scene, or when at least one of its categories is visible to the
						// user.
						if(superMaster||isTemplateScene||hasManageModel(appContext.getId(),uid)){
							i++;
							jsonStr.append(getBizModelAppsJson(i, appContext,isTemplateNode)).append(',');
						}
	 				}
				}
			}
		}else if (requestType.equals("BMApps")){
			// Template scene lists every BO category of the app without a visibility check; value
			// is passed on as the id prefix of each category node.
			if(isTemplateScene) {
				Collection<String> cs=getCategorysByTemplateApp(appId);
				int i = 0;
				for (String c : cs) {
					i++;
					jsonStr.append(this.getBizModelCategorysJson(value, i, appId, c,isTemplateNode)).append(',');
				}
			}else {
				Collection<String> cs = getCategorysByApp(appId);
				int i = 0;
				for (String c : cs) {
					// 判断该分类是否显示出来
					if (!isAppCategoryVisible(appId, c,getContext().getUID()))
						continue;
					i++;
					jsonStr.append(this.getBizModelCategorysJson(value, i, appId, c,isTemplateNode)).append(',');
				}
			}
		}else if (requestType.equals("BMDWApps")){
			// value acts both as the model type filter for getCategorysByApp and as the id prefix
			// of the category nodes, which are never template nodes.
			Collection<String> cs=getCategorysByApp(appId,value);
			int i=0;
			for(String c:cs){
				// 判断该分类是否显示出来
				if (!isAppCategoryVisible(appId,c,getContext().getUID())) continue;
				i++;
				jsonStr.append(this.getBizModelCategorysJson(value, i, appId, c,false)).append(',');
			}

		}else if (requestType.equals("BMCategoryByApp")){
			Collection<String> cs = getCategorysByApp(appId);
			for (String c : cs) {
				jsonStr.append(this.getCategoryJsonByAppId(appId,c)).append(',');
			}
			// 获取绑定应用数据 start
			if("dependencies".equals(extra)) {
				AppContext currentApp=AppsAPIManager.getInstance().getAppContext(appId);
				List<AppContext> dependencies=AppsAPIManager.getInstance().queryDependencies(currentApp);
			
				for(AppContext context:dependencies) {
					String id=context.getId();
					cs=getCategorysByApp(id);
					for (String c : cs) {
						jsonStr.append(this.getCategoryJsonByAppId(id,c)).append(',');
					}
				}
			}
			// 获取绑定应用数据 end
		}
		else if(requestType.equals("BMCategory")){
			//展开分类节点后要返回的下一级数据
			String templateType=mode;
			// "all" emits up to five group nodes with fixed indexes 1, 2, 3, 5 and 6; each returns
			// an empty string when the user administers nothing of that kind, and otherwise
			// already ends in a comma. Here extra carries the category name.
			if(templateType.toLowerCase().equals("all")) {
				jsonStr.append(this.getBizModelPDCategoryJson(value,1,appId,extra));
				jsonStr.append(this.getBizModelFormCategoryJson(value,2,appId,extra));
				jsonStr.append(this.getBizModelBOCategoryJson(value,3,appId, extra));
				jsonStr.append(this.getBizModelDataWindowJson(value,5,appId, extra));
				jsonStr.append(this.getBizModelDictionaryJson(value,6,appId, extra));
			}else {
				if(templateType.toLowerCase().equals("wf")) {//流程模板时
					// A specific template type calls this method again with that model kind's
					// requestType; for "wf", "form" and "report", extra moves into mode, where
					// those branches read the category. Any other type falls through to an empty
					// array.
					return  getAWSBizModelTreeJsonData(appId, "BMPDCategory",value, extra,templateFlag,extra);
				}else if(templateType.toLowerCase().equals("form")) {//表单模板时
					return getAWSBizModelTreeJsonData(appId,  "BMFormCategory",value, extra,templateFlag,extra);
				}else if (templateType.toLowerCase().startsWith("bo")) {//存储模板时
					// For BO and expression templates, extra moves into value, which BMBOCategory
					// reads as the category, while mode keeps the template type for getBOJson.
					return getAWSBizModelTreeJsonData(appId,"BMBOCategory", extra,mode,templateFlag,extra);
				}else if (templateType.toLowerCase().equals("report")) {//报表模板
					return getAWSBizModelTreeJsonData(appId,"BMReportCategory",value, extra,templateFlag,extra);
				}else if (templateType.toLowerCase().equals("exp")) {//组合表达式时
					return getAWSBizModelTreeJsonData(appId,"BMBOCategory", extra,mode,templateFlag,extra);
				}
			}
			
		}
		else if (requestType.equals("BMPDCategory")){
			//节点是展开流程模型下的分类信息的
			String categoryName=mode;
			// Collects the processes of every group of the app, sorts them by name and emits one
			// group node per distinct group name among those in the category that the user
			// administers.
			String[] groups=ProcessDefCache.getInstance().getGroupIds(appId);
			if(groups!=null) {
				List<ProcessDefinition> processAllList=new ArrayList<ProcessDefinition>();
				for (int iiii=0;iiii<groups.length;iiii++){
					String groupId=groups[iiii];
					if(groupId!=null) {
						List<ProcessDefinition> processList=ProcessDefCache.getInstance().getListOfProcessGroup(appId, groupId);
						if(processList.size()!=0) {
							processAllList.addAll(processList);
						}
					}
				}
				ProcessDefCache.getInstance().sortByName(processAllList);
				// Used only as a set of group names already emitted, so the first process of each
				// group in name order produces the node.
				JSONObject json = new JSONObject();
				for (ProcessDefinition processDef:processAllList){//每个流程的一级节点
					if(processDef!=null&&processDef.getCategoryName() != null && processDef.getCategoryName().equals(categoryName)){
						// Processes of engine type 1 never produce a group node.
						if(processDef.getEngineType()!=1){
							if(processDef!=null&&!ProcessDefUtil.isProcessDefAdminitrator(processDef, super.getContext().getUID())) continue;
							if(!json.containsKey(processDef.getProcessGroupName())){
								jsonStr.append(this.getPDGroupJSon(appId,processDef,value)).append(',');
								json.put(processDef.getProcessGroupName(), 1);
							}
						}
					}
				}
			}
		}else if (requestType.equals("BMPDGroup")){
			// value is the category and mode the group id; processes of the group are sorted
			// newest first before filtering.
			String categoryName=value;
			String groupId=mode;
			List<ProcessDefinition> processList=ProcessDefCache.getInstance().getListOfProcessGroup(appId,groupId);
			ProcessDefCache.getInstance().sortByCreateTimeDesc(processList);
			for (ProcessDefinition processDef:processList){//每个流程的一级节点
				if(processDef.getCategoryName() != null && processDef.getCategoryName().equals(categoryName)){
					if(processDef!=null&&!ProcessDefUtil.isProcessDefAdminitrator(processDef, super.getContext().getUID())) continue;
					if(processDef.getEngineType()==1) continue;
					// An empty extra becomes "true", and getPDJson adds open:false only for
					// "false", so process nodes are closed leaves by default.
					if(extra==null||"".equals(extra) ){
						extra="true";
					}
					jsonStr.append(this.getPDJson(appId,processDef,isTemplateNode,groupId,extra)).append(',');
				}
			}
		}else if (requestType.equals("BMDIC")){
			// Lists both kinds of dictionary entry, those with isDic true first; value is the
			// category and extra becomes each node's parent id.
			jsonStr.append(this.getDictionary(appId,true,value,extra));
			jsonStr.append(this.getDictionary(appId, false,value,extra));
		}else if (requestType.equals("BMPD")){
			// value is a process definition id; each task becomes a child of the AWS_NODE_WF_ID_
			// node that getPDJson builds for that process, and user tasks get a different icon.
			List<ActivityModel> tasks=ProcessDefCache.getInstance().getModel(value).getTaskList();
			JSONObject taskJO;
			for (int i = 0; tasks != null && i < tasks.size(); i++){
				ActivityModel activityModel = tasks.get(i);
				taskJO=new JSONObject();
				taskJO.put("id", new StringBuilder("task_").append(activityModel.getId()).toString());
				taskJO.put("name", I18nRes.findValue("_bpm.platform", activityModel.getName()));
				taskJO.put("pid", new StringBuilder("AWS_NODE_WF_ID_").append(activityModel.getProcessDefId()).toString());
				if (activityModel instanceof UserTaskModel){
					taskJO.put("icon", "../apps/_bpm.platform/img/prm/tree/usertask.gif");
				}else{
					taskJO.put("icon", "../apps/_bpm.platform/img/prm/tree/unusertask.gif");
				}
				taskJO.put("appid",appId);
				taskJO.put("taskId",activityModel.getId());
				taskJO.put("type","BMTask");
				jsonStr.append(taskJO.toString()).append(',');
			}

		}else if (requestType.equals("BMFormCategory")){
			// mode is the category and value the suffix of the parent id; forms are sorted by
			// title with the China-locale collator.
			String categoryName=mode;
			List<FormModel> formList=FormCache.getInstance().getListByCategoryName(appId,categoryName);
			Collections.sort(formList, new Comparator<FormModel>() {
				@Override
				public int compare(FormModel o1, FormModel o2) {
					Collator myCollator = Collator.getInstance(Locale.CHINA);
					return myCollator.compare(o1.getTitle(), o2.getTitle());
				}
			});
			for (FormModel formModel:formList){
				if (formModel!=null&&!formModel.isAdministrator(super.getContext().getUID()))
					continue;
				jsonStr.append(this.getFormJson(appId,formModel,isTemplateNode,value)).append(',');
			}
		}else if (requestType.equals("BMBOCategory")){
			String categoryName=value;
			String templateType=mode;
			//如果是dw仓库，则重新构造所有boId
			String processGroupId =  null;
			String dwViewId = null;
			boolean isDw = false;
			int engineType =0;
			// extra ending in "dwDataSourceType" carries pipe-separated parts; the pipe is escaped
			// because split takes a regex, so "g1|v1|dwDataSourceType" gives process group g1 and
			// data view v1.
			if(extra.endsWith("dwDataSourceType")){
				String[] parts = extra.split("\\|");
				processGroupId = parts[0];
				dwViewId = parts[1];
				isDw = true;
				engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
			}
			// For a data window on engine type 0, the BO list comes from the forms of that process
			// group in the category, using only the BO of each form's first item.
			if(engineType == 0 && isDw){
				List<FormModel> formModelList = DataWindowUtil.getFormModels(appId,processGroupId);
				DataViewModel dataViewModel = DWCache.getInstance().getDataViewModel(appId, processGroupId, dwViewId);
				for(FormModel fm : formModelList){
					//获取与分类相符的表单
					if(fm != null && fm.getCategoryName().equals(categoryName)){
						String boId = fm.getFormItems().get(0).getBoModelId();
						BOModel bm = BOCache.getInstance().getModel(boId);
						// The BO is included when its target is local, or when the data view's
						// implementation class name contains "CommonDataView".
						if(BOUtil.isLocal(bm.getTarget()) || dataViewModel.getImplClassName().indexOf("CommonDataView") !=-1){
							jsonStr.append(this.getBOJson(appId,BOCache.getInstance().getModel(boId),isTemplateNode,templateType,value).toString()).append(',');
						}
					}
				}
			}else{	
				// Outside that data window case, the BOs of the category are sorted by name and
				// only those the user administers are listed.
				List<BOModel> boList=BOCache.getInstance().getListByCategoryName(appId,categoryName);
				Collections.sort(boList, new Comparator<BOModel>() {
					@Override
					public int compare(BOModel o1, BOModel o2) {
						Collator myCollator = Collator.getInstance(Locale.CHINA);
						return myCollator.compare(o1.getName(), o2.getName());
					}
				});
				for (BOModel boModel:boList){
					if (boModel.isAdministrator(this.getContext().getUID())) {
						jsonStr.append(this.getBOJson(appId, boModel,isTemplateNode,templateType,value).toString()).append(',');
					}
				}
			}
		} else if (requestType.equals("BMBO")){
			// value is the BO id; each of its items becomes a field node under that BO's node.
			String id=value;
			BOModel boModel=BOCache.getInstance().getModel(id);
			List<BOItemModel> boItems=BOCache.getInstance().getBOItemList(boModel);
			if(boItems!=null) {
				
				if(boItems!=null&&boItems.size()>0){
					StringBuilder reJsonStr = new StringBuilder();
					for(BOItemModel boItem:boItems){
						reJsonStr.append(getBOFieldJson(boModel,boItem,isTemplateNode,value)).append(',');
					}
					jsonStr.append(reJsonStr.toString());
				}
			}
		}else if (requestType.equals("BMReportCategory")) {
			
		}else if (requestType.equals("BMDWCategory")){
			// value is the category, mode the template type, and extra the suffix of the parent
			// id; an empty category returns an empty array.
			String categoryName=value;
			String templateType=mode;
			if(!UtilString.isEmpty(categoryName)) {
				List<DWModel> list=DWCache.getInstance().getListByAppAndCategoryName(appId, categoryName);
				for(DWModel dw:list) {
					if(!dw.isAdministrator(this.getContext().getUID())) {
						continue;
					}
					boolean dwFileExsit = true;
					//流程已丢失时记录警告
					ProcessDefinition processDef=null;
					// For data windows whose type is not 2, the process of the same group is
					// looked up; when none exists a warning is logged and processDef stays null,
					// so getDWJson falls back to the data window's own name and id.
					if (dw.getDwType()!=2){
						List<ProcessDefinition> processDefList=ProcessDefCache.getInstance().getListOfGroupId(appId, dw.getProcessGroupId());
						if(processDefList!=null&&processDefList.size()==0){
							AppContext app=AppsAPIManager.getInstance().getAppContext(appId);
							AppsLogger.warn(app, new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform", "数据窗口模型"))).append("：").append(dw.getProcessGroupId()).append(I18nRes.findValue("_bpm.platform", "对应的流程已丢失")).append("，").append(I18nRes.findValue("_bpm.platform", "如果需要恢复该数据窗口模型,请联系开发人员")).append("。").toString());
						}else{
							// After sortByCreateTime, the first process of the group supplies the
							// node's id and group name.
							ProcessDefCache.getInstance().sortByCreateTime(processDefList);
							processDef = processDefList.get(0);
						}
					}
					jsonStr.append(this.getDWJson(appId,processDef,isTemplateNode,templateType,dw, extra)).append(',');
				}
				
			}
			
		}
		// Every branch ends each item with a comma, so finding any comma means the last character
		// is one and is removed; a result with no items stays "[]".
		if(jsonStr.toString().lastIndexOf(",")>-1){
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');
		return jsonStr.toString();
	
	}

	/**
	 * For BMApps, reuses the tree output and turns each category node into {id, text} with the
	 * category name as id; otherwise lists the app, its dependencies and its child apps that the
	 * user may manage.
	 */
	public String getBMTreeJsonDataList(UserContext me,String appId,String requestType,String value, String mode,String templateFlag,String extra){
		ResponseObject rs=ResponseObject.newOkResponse();
		boolean isTemplateScene = TYPE_TEMPLATE.equals(getBizType());
		String uid=me.getUID();
		AppContext oldApp=AppsAPIManager.getInstance().getAppContext(appId);
		List<AppContext> apps=new ArrayList<AppContext>();
		JSONArray newArr=new JSONArray();
		if("BMApps".equals(requestType)) {
			String bmDatas = getAWSBizModelTreeJsonData(appId, requestType, value, mode,templateFlag,extra);
			// The tree output has unquoted keys and single quotes, which fastjson's default parser
			// accepts.
			JSONArray oldArr = JSONArray.parseArray(bmDatas);
			for (int i=0;i<oldArr.size();i++){
				JSONObject newObj = new JSONObject();
				JSONObject oldObj = (JSONObject) oldArr.get(i);
				// The root node produced in BMRoot is not a category and is skipped.
				if("root".equals(oldObj.get("type"))) {
					continue;
				}
				newObj.put("id", oldObj.get("name"));
				if(oldObj.get("name")!=null){
					newObj.put("text", I18nRes.findValue("_bpm.platform", oldObj.get("name").toString()));
				} else {
					newObj.put("text", oldObj.get("name"));
				}
				newArr.add(newObj);
			}
		}else {
			
			apps=AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(oldApp);
			for(AppContext appContext:apps){
				// An app from the dependency list must be visible and either the user is super
				// master, the scene is template, or the user has a visible category in it.
				if(isAppVisible(appContext,uid))
					if(GradeSecurityUtil.isSuperMaster(uid)||isTemplateScene||hasManageModel(appContext.getId(),uid)){
						JSONObject newObj = new JSONObject();
						newObj.put("id", appContext.getId());
						newObj.put("text", I18nMetadataUtil.findValue(appContext.getId(), "APP_NAME_", appContext.getId(), getContext().getLanguage(), appContext.getName()));
						newArr.add(newObj);
				}
			}
			
			// Installed apps whose parent app is appId are added too; they skip isAppVisible and
			// need only the manage check.
			List<AppContext> childApps=AppsAPIManager.getInstance().getInstalledApps();
			for(AppContext appCont:childApps) {
				if(GradeSecurityUtil.isSuperMaster(uid)||isTemplateScene||hasManageModel(appCont.getId(),uid)){
					if(appCont.getParentContext()==null) {
						continue;
					}
					if(appCont.getParentContext().getId().equals(appId)) {
						JSONObject newObj = new JSONObject();
						newObj.put("id", appCont.getId());
						newObj.put("text", I18nMetadataUtil.findValue(appCont.getId(), "APP_NAME_", appCont.getId(), getContext().getLanguage(), appCont.getName()));
						newArr.add(newObj);
					
					}
					
				}
			}
		}
		rs.put("newArr", newArr);
		return rs.toString();
	
	}
	
	/**
	 * Returns on the first category that isAppCategoryVisible accepts, so an app with no
	 * categories at all is never counted as manageable.
	 */
	private boolean hasManageModel(String appId,String uid){
		Collection<String> cs=getCategorysByApp(appId);
		for(String c:cs){
			// 判断该分类是否显示出来
			if(!isAppCategoryVisible(appId,c,uid)) continue;
			return true;
		}
		return false;
	}
	
	/**
	 * Group node for the category's dictionaries, returned only when the per-user lists have at
	 * least one entry of either kind; it ends in a comma like the other group nodes.
	 */
	private String getBizModelDictionaryJson(String prefix,int index,String appId,String categoryname) {
		List<DictModel> models=Xml2DictUtil.getList(appId,true,categoryname,getContext().getUID());
		List<DictModel> DR=Xml2DictUtil.getList(appId,false,categoryname,getContext().getUID());
		
		if(models.size()==0&&DR.size()==0){
			return "";
		}
		StringBuilder jsonStr = new StringBuilder();
		String id = new StringBuilder("AWS_NODE_WC_DC_").append(prefix).append("_").append(index).toString();
		String pid = new StringBuilder("AWS_NODE_BC_ID_").append(prefix).toString();;
		jsonStr.append('{');
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(I18nRes.findValue("_bpm.platform", "字典模型"));
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appId).append("',");
		jsonStr.append("category:'").append(categoryname).append("',");
		jsonStr.append("type:'BMDIC',");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#xe7dc;");
		ifj.put("color", "#fb9a66");
		jsonStr.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(new StringBuilder(",pid:'").append(pid).append("'").toString());
		jsonStr.append(",menu:false");
		jsonStr.append('}').append(',');

		return jsonStr.toString();
	}
	
	/**
	 * isDic true gives XD_ ids and type BMDICXD, false gives CD_ ids and type BMDICCD; pid is used
	 * as given, and a null list yields an empty string.
	 */
	private  String getDictionary(String appId,boolean isDic,String categoryName,String pid) {
		StringBuilder jsonStr = new StringBuilder();
		List<DictModel> models=Xml2DictUtil.getList(appId,isDic,categoryName,getContext().getUID());
		if(models!=null) {
			for(DictModel dictModel:models){
				JSONObject json=new JSONObject();
				json.put("menu", false);
				if(isDic) {
					json.put("id",new StringBuilder("XD_").append(dictModel.getId()).toString());
					json.put("pid",pid);
					json.put("type", "BMDICXD");
					JSONObject ifj=new JSONObject();
					ifj.put("code", "&#xe7dc;");
					ifj.put("color", "#fb9a66");
					json.put("iconFont", ifj);
				}else {
					json.put("id",new StringBuilder("CD_").append(dictModel.getId()).toString());
					json.put("pid",pid);
					json.put("type", "BMDICCD");
					JSONObject ifj=new JSONObject();
					ifj.put("code", "&#59063;");
					ifj.put("color", "#f87b79");
					json.put("iconFont", ifj);
				}
				json.put("name", I18nRes.findValue("_bpm.platform", dictModel.getTitle()));
				json.put("appid", appId);
				json.put("isDic", isDic);
				json.put("xmlName",dictModel.getName());
				json.put("category",categoryName);
				jsonStr.append(json.toString()).append(',');
			}
		}
		return  jsonStr.toString();
	}
	/**
	 * 根据传入的存储模型对象，获取存储模型树节点的json信息
	 * @param boModel 存储模型
	 * @param categoryId 分类名称，用于拼接父节点ID：AWS_NODE_BC_BO_
	 * @param templateType BO树节点经判断后的类型
	 * @return 实体类型为空时返回空串
	 */
	private String getBOJson(String appId,BOModel boModel,boolean isTemplateNode,String templateType,String categoryId){
		 // The id and name are written before the entity type check, but a null entity type
		 // returns an empty string and drops them.
		 StringBuilder json = new StringBuilder();
		 json.append('{');
		 json.append("id:'AWS_NODE_BO_ID_").append(boModel.getId()).append("',");
		 
		 json.append("name:'").append(BOWeb.getBOTitle(boModel, 7)).append("',");
		
		 if(boModel.getEntityType()==null) {
			 return "";
		 }else {
			JSONObject ifj=new JSONObject();
			// Icon and CSS class follow the entity type: two view types, structures, and
			// everything else as a plain BO.
			if(boModel.getEntityType().equals("VIEW") && boModel.getViewType().equals("BOVIEW")){
				ifj.put("code", "&#xe7cc;");
				ifj.put("color", "#f48552");
				json.append("iconClsName:'treeBMBOVBOView',");
			}else if (boModel.getEntityType().equals("VIEW") && boModel.getViewType().equals("COMMON")) {
				ifj.put("code", "&#xe7cc;");
				ifj.put("color", "#f48552");
				json.append("iconClsName:'treeBMBOVCommon',");
			}else if (boModel.getEntityType().equals("STRUCTURE")) {
				ifj.put("code", "&#59177;");
				ifj.put("color", "#9cc153");
				json.append("iconClsName:'treeBMBOStructure',");
			}else {
				ifj.put("code", "&#58898;");
				ifj.put("color", "#f5bd5e");
				json.append("iconClsName:'treeBMBO',");
			}
			json.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
			json.append("qtip:'").append(boModel.getName()).append("',");
			json.append("menu:false,");
			 
			// For template nodes, "bo" marks a non-checkable template node, "bofield" leaves it
			// checkable but closed, "exp" hides the checkbox, and any other type stays checkable;
			// non-template BOs never show a checkbox.
			if(isTemplateNode) {
				if(templateType.equals("bo")) {
					json.append("templateNode:true,");
					json.append("nocheck:true,");
				}else if(templateType.equals("bofield")) {
					json.append("open:false,");
				}
				else if(templateType.equals("exp")) {
					json.append("nocheck:true,");
				}
			}else {
				json.append("nocheck:true,");
			}
			json.append("category:'").append(boModel.getCategoryName()).append("',");
			json.append("type:'BMBO',");
			json.append("draggable:false");
			//主数据表是否存在  不存在要在树加上exist:false
			//结构对象无表
			if(!boModel.getEntityType().equals("STRUCTURE")) {
				boolean hasTables=BOUtil.hasTables(boModel);
				if(!hasTables){
					json.append(",exist:false");
				}
			}
			// Spaces are stripped from the category, so appId "a.b" and category "My Cat" give
			// AWS_NODE_BC_BO_a.b_MyCat.
			String pid =new StringBuilder("AWS_NODE_BC_BO_").append(appId).append("_").append(categoryId.replaceAll(" ","")).toString();
			json.append(",appid:'").append(appId).append("',");
			json.append("title:'").append(boModel.getName()).append("',");
			json.append(new StringBuilder("pid:'").append(pid).append("'").toString());
			json.append('}');
		 }
		 return json.toString();
	}
	
	/**
	 * 节点是展开数据窗口模型下的分类信息的
     * @param model 为空，代表没有流程模型
	 * @param categoryId
	 * @param dw 
	 * @return
	 */
	private String getDWJson(String appId,ProcessDefinition model,boolean isTemplateNode,String templateType,DWModel dw, String categoryId){
		StringBuilder json = new StringBuilder();
		// With no process model, the data window's own group name and id stand in for the
		// process's.
		String processGroupName = model==null?dw.getProcessGroupName():model.getProcessGroupName();
		String processId = model==null?dw.getId():model.getId();
		json.append('{');
		json.append("id:'AWS_NODE_UV_ID_").append(processId).append("',");
		// A data window without a title is named after its process group.
		if(dw.getTitle()==null){
			json.append("name:'").append(processGroupName).append("',");
		}else{
			json.append("name:'").append(dw.getTitle().getLabel()).append("',");
		}
		
		json.append("menu:false,");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#59804;");
		ifj.put("color", "#5bc376");
		json.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		json.append("qtip:'").append(processGroupName).append("',");
		json.append("leaf:true,");
		json.append("processGroupId:'").append(dw.getProcessGroupId()).append("',");
		json.append("category:'").append(dw.getCategoryName()).append("',");
		json.append("type:'DWDetailed',");
		json.append("draggable:false");
		String pid=new StringBuilder("AWS_NODE_UC_UV_").append(categoryId).toString();
		json.append(",appid:'").append(appId).append("',");
		json.append(new StringBuilder("pid:'").append(pid).append("'").toString());
		json.append(",menu:false");
		json.append('}');
		return json.toString();
	}

	
	/**
	 * Returns an empty string for a missing BO or an item with an empty id; otherwise the node
	 * shows "name/title" and hangs under the BO's AWS_NODE_BO_ID_ node.
	 */
	private String getBOFieldJson(BOModel metaDataModel,BOItemModel boItemModel,boolean isTemplateNode,String categoryId){
		if(metaDataModel==null) {
			return "";
		}
		
		if(UtilString.isEmpty(boItemModel.getId())) {
			return "";
		}
		
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("id:'AWS_NODE_BO_ID_").append(boItemModel.getId()).append("',");
		json.append("name:'").append(boItemModel.getName());
		json.append("/").append(boItemModel.getTitle()).append("',");
		json.append("iconCls:'treeBMBOField',");
		json.append("qtip:'").append(boItemModel.getName());
		json.append("/").append(boItemModel.getTitle()).append("',");
		// The checkbox is hidden outside template mode, and in template mode too for fields whose
		// name already exists in the boDefId BO, so only new fields can be checked.
		if(!isTemplateNode || this.isTemplateHasField(boItemModel)) {
			json.append("nocheck:true,");
		}
		json.append("category:'").append(metaDataModel.getCategoryName()).append("',");
		json.append("fieldName:'").append(boItemModel.getName()).append("',");
		json.append("type:'BMBOField',");
		json.append("pid:'AWS_NODE_BO_ID_").append(metaDataModel.getId()).append("',");
		json.append("draggable:false");
		json.append(",menu:false");
		json.append('}');
		return json.toString();
	}
	

	/**
	 * 表单模型节点
	 * @param formModel
	 * @param categoryId
	 * @return
	 */
	private String getFormJson(String appId,FormModel formModel,boolean isTemplateNode,String categoryId){
		// Leaf node for a form, whose name is looked up in the user's language with the form title
		// as fallback.
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("id:'AWS_NODE_FM_ID_").append(formModel.getId()).append("',");
		// Angle brackets in the name become entities so the tree shows them as text instead of
		// markup.
		json.append("name:'").append(I18nMetadataUtil.findValue(appId, "FORM_NAME_", formModel.getId(), getContext().getLanguage(), formModel.getTitle()).replace("<", "&lt;").replace(">", "&gt;")).append("',");
		
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#xe706;");
		ifj.put("color", "#57c6bc");
		json.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		json.append("leaf:true,");
		json.append("menu:false,");
		// Template form nodes start unchecked; other form nodes carry no checked key.
		if(isTemplateNode) {
			json.append("checked:false,");
		}
		json.append("category:'").append(formModel.getCategoryName()).append("',");
		json.append("type:'BMForm',");
		json.append("draggable:false");
		String pid=new StringBuilder("AWS_NODE_FC_FM_").append(categoryId).toString();
		json.append(",appid:'").append(appId).append("',");
		json.append(new StringBuilder("pid:'").append(pid).append("'").toString());
		json.append('}');
		return json.toString();
	}
	
	/**
	 * 节点是展开流程组信息的
	 * @param appId
	 * @param processDef
	 * @param parentId
	 * @return
	 */
	private String getPDGroupJSon(String appId,ProcessDefinition processDef,String parentId){
		// Group node whose id is the hashed group key from getGroupId; getPDJson computes the same
		// key for its pid, which attaches process nodes under this group.
		StringBuilder json = new StringBuilder();
		String id=getGroupId(processDef);
		json.append('{');
		json.append("id:'AWS_NODE_WG_WF_").append(id).append("',");
		json.append("name:'").append(
				I18nMetadataUtil.findValue(appId, "PROCESS_GROUPNAME_", processDef.getProcessGroupId(), getContext().getLanguage(), processDef.getProcessGroupName())
					).append("',");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#58981;");
		ifj.put("color", "#73abec");
		json.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		json.append("category:'").append(processDef.getCategoryName()).append("',");
		json.append("groupId:'").append(processDef.getProcessGroupId()).append("',");
		json.append("groupName:'").append(processDef.getProcessGroupName()).append("',");
		json.append("type:'BMPDGroup',");
		json.append("draggable:false");
		json.append(",open:false");
		// parentId is the value passed to BMPDCategory, appended to the same AWS_NODE_WC_WF_
		// prefix that getBizModelPDCategoryJson uses for its id.
		String pid=new StringBuilder("AWS_NODE_WC_WF_").append(parentId).toString();
		json.append(",appid:'").append(appId).append("',");
		json.append(new StringBuilder("pid:'").append(pid).append("'").toString());
		json.append(",menu:false");
		json.append('}');
		return json.toString();	
	}
	/**
	 * 流程模型节点
	 * @param appId
	 * @param processDef
	 * @param isTemplateNode
	 * @param groupId
	 * @param isLeaf
	 * @return
	 */
	private  String getPDJson(String appId,ProcessDefinition processDef,boolean isTemplateNode,String groupId,String isLeaf){
		// Group name comes from the app's group map keyed by the groupId argument, not from the
		// process definition.
		Map<String, String> groups=ProcessDefCache.getInstance().getGroups(appId);
		String processGroupName=groups.get(groupId);
		
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("id:'AWS_NODE_WF_ID_").append(processDef.getId()).append("',");
		String processNameStyle=ProcessDefVersionUtil.getProcessNameOfVersionStyle(getContext().getLanguage(),processDef);
		json.append("name:'").append(processNameStyle).append("',");
		json.append("processName:'").append(ProcessDefVersionUtil.getProcessNameOfVersion(processDef)).append("',");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#58981;");
		ifj.put("color", "#73abec");
		json.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		if(isTemplateNode) {
			json.append("templateNode:true,");//是否为模板节点
		}
		json.append("category:'").append(processDef.getCategoryName()).append("',");
		json.append("groupId:'").append(processDef.getProcessGroupId()).append("',");
		json.append("groupName:'").append(processDef.getProcessGroupName()).append("',");
		json.append("type:'BMPD',");
		json.append(new StringBuilder("processDefId:'").append(processDef.getId()).append("',").toString());
		// Only an explicit "false" adds open:false; null or any other value leaves the key out.
		if(null!=isLeaf&&isLeaf.equals("false")){
			json.append("open:false,");
		}
		json.append("draggable:false");

		String id=getGroupId(processDef);
		String pid=new StringBuilder("AWS_NODE_WG_WF_").append(id).toString();
		json.append(",appid:'").append(appId).append("',");
		// groupId and groupName appear twice in the literal; when parsed, the later pair, from the
		// arguments and the group map, is the one kept.
		json.append("groupId:'").append(groupId).append("',");
		json.append("groupName:'").append(processGroupName).append("',");
		json.append(new StringBuilder("pid:'").append(pid).append("'").toString());
		json.append(",menu:false");
		json.append('}');
		return json.toString();
	}

	/**
	 * Hashes groupId, category and group name joined by underscores, after removing spaces and
	 * turning dots and hyphens into underscores, e.g. g1, "HR Dept", "Leave-Req" gives the digest
	 * of "g1_HRDept_Leave_Req".
	 */
	private String getGroupId( ProcessDefinition processDef){
		MD5 md5=new MD5();
		StringBuilder id=new StringBuilder();
		id.append(processDef.getProcessGroupId()).append("_");
		id.append(processDef.getCategoryName().replaceAll(" ", "").replaceAll("\\.", "_").replaceAll("-", "_")).append("_");
		id.append(processDef.getProcessGroupName().replaceAll(" ", "").replaceAll("\\.", "_").replaceAll("-", "_"));
		return md5.toDigest(id.toString());
	}
	/**
	 * Category node id joins index and indexMe with no separator, so "x" and 12 give
	 * AWS_NODE_BC_ID_x12; pid turns dots of the app id into underscores to match the id of the app
	 * node from getBizModelAppsJson.
	 */
	private String getBizModelCategorysJson(String index,int indexMe,String appId,String bcName,boolean isTemplateNode){
		StringBuilder jsonStr = new StringBuilder();
		AppContext app=AppsAPIManager.getInstance().getAppContext(appId);
		String id =new StringBuilder("AWS_NODE_BC_ID_").append(index).append(indexMe).toString();
		String pid=appId.replace('.', '_');
		jsonStr.append('{');
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(bcName);
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appId).append("',");
		jsonStr.append("appname:'").append(app.getName()).append("',");
		jsonStr.append("type:'BMCategory',");
		// Outside template mode the checkbox is hidden and the context menu enabled; template
		// category nodes are checkable and have no menu.
		if(!isTemplateNode) {
			jsonStr.append("nocheck:true,");
			jsonStr.append("menu:true,");;
		}else {
			jsonStr.append("menu:false,");;
		}
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#xe728;");
		ifj.put("color", "#2bbb8f");
		jsonStr.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false,");
		jsonStr.append("open:false,");
		jsonStr.append(new StringBuilder("pid:'").append(pid).append("'").toString());;
		jsonStr.append('}');
		return jsonStr.toString();
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	private String replaceJQUERYKey(String value) {
		return value;
	}
	private String getCategoryJsonByAppId(String appId,String categoryName){
		StringBuilder jsonStr = new StringBuilder();
		AppContext app=AppsAPIManager.getInstance().getAppContext(appId);
		
		// Id built from the app name and category, with all spaces removed afterwards, so "Sales
		// App" and "Q1 Reports" give AWS_NODE_BC_BO_SalesApp_Q1Reports.
		String id =new StringBuilder("AWS_NODE_BC_BO_").append(replaceJQUERYKey(app.getName())).append("_").append(replaceJQUERYKey(categoryName)).toString();
		jsonStr.append('{');
		jsonStr.append("id:'");
		jsonStr.append(id.replaceAll(" ", ""));
		jsonStr.append("',name:'");
		jsonStr.append(categoryName);
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appId).append("',");
		jsonStr.append("appname:'").append(app.getName()).append("',");
		jsonStr.append("type:'BMCategory',");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#xe728;");
		ifj.put("color", "#2bbb8f");
		jsonStr.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());;
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append('}');
		return jsonStr.toString();
	}
	
	/**
	 * 根据传入的应用程序对象，获取应用节点数据（包括提示文字）
	 * @param index
	 * @param appContext 应用的描述信息
	 * @param isTemplateNode
	 * @return
	 */
	private String getBizModelAppsJson(int index,AppContext appContext,boolean isTemplateNode){
		// Dots become underscores, so "com.a.b" gives id com_a_b, the same value category nodes
		// use as pid.
		String id=appContext.getId().replace('.', '_');
		StringBuilder jsonStr = new StringBuilder();
		String text = appContext.getName();
		appContext.getRuntimeState();
		jsonStr.append('{');
		// The template check comes first, so a stopped or ready template app still shows as a
		// template; other states show the plain name.
		if(PlatformXMetaModelHelper.isTemplateApp(appContext.getId())){
			text = new StringBuilder("<span style=\"color:#FE0707\" title=\"").append(I18nRes.findValue("_bpm.platform", "模版")).append("\">").append(text).append("</span>").toString();
			jsonStr.append(new StringBuilder("title:\"").append(I18nRes.findValue("_bpm.platform", "模版")).append("\",").toString());
		}else if("STOPPED".equals(appContext.getRuntimeState())){
			text = "<span style=\"color:#999\" title=\"已暂停\">"+text+"</span>";
			jsonStr.append("title:\"已暂停").append("\",");
		}else if("READY".equals(appContext.getRuntimeState())){
			text = "<span style=\"color:#999\" title=\"已就绪\">"+text+"</span>";
			jsonStr.append("title:\"已就绪").append("\",");
		}
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(text);
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appContext.getId()).append("',");
		jsonStr.append("appname:'").append(appContext.getName()).append("',");
		jsonStr.append("type:'BMApps',");
		if(!isTemplateNode) {
			jsonStr.append("nocheck:true,");
		}
		// An app whose 16-pixel icon file exists on disk gets an icon URL; otherwise a CSS class
		// supplies the icon.
		File icon=new File(appContext.getIcon16FilePath());
		if(icon.exists()) {
			jsonStr.append(new StringBuilder("icon:'").append(AppsAPIManager.getInstance().getIcon16URL(appContext.getId(), getContext())).append("',").toString());
		}else {
			jsonStr.append("iconCls:'treeBMApps',");
		}
		jsonStr.append("leaf:false,");
		jsonStr.append("title:").append("'").append(appContext.getId()).append("',");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(",pid:'root'");
		jsonStr.append(",menu:false");
		jsonStr.append('}');
		return jsonStr.toString();
	}
	
	
	/**
	 * Group node for processes, returned only when the category has an engine type 0 process that
	 * the user administers.
	 */
	private String getBizModelPDCategoryJson(String prefix, int index, String appId,String categoryname){
		//该分类下面所有的流程模型
		List<ProcessDefinition> pddwAll = ProcessDefCache.getInstance().getListOfCategory(appId, categoryname);
		//当前分类下所有的普通流程模型
		List<ProcessDefinition> groupsAll = new ArrayList<ProcessDefinition>();
		// After both passes the list holds only engine type 0 processes the user administers; its
		// size decides whether the node is returned.
		for(ProcessDefinition pd : pddwAll){
			if(pd.getEngineType() == 0){
				groupsAll.add(pd) ;
			}
		}
		List<ProcessDefinition> groups=new ArrayList<ProcessDefinition>();
		for(ProcessDefinition pd:groupsAll) {
			if(pd!=null&&pd.getEngineType()==0){
				if(ProcessDefUtil.isProcessDefAdminitrator(pd, super.getContext().getUID())) {
					groups.add(pd);
				}
			}
		}
		
		if (groups.size()==0){
			return "";
		}
		StringBuilder jsonStr = new StringBuilder();
		// The id joins prefix and index with an underscore, e.g. prefix "p" and index 1 give
		// AWS_NODE_WC_WF_p_1; pid points at the category node AWS_NODE_BC_ID_ plus prefix.
		String id =new StringBuilder("AWS_NODE_WC_WF_").append(prefix).append("_").append(index).toString();
		String pid =new StringBuilder("AWS_NODE_BC_ID_").append(prefix).toString();
		jsonStr.append('{');
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(I18nRes.findValue("_bpm.platform", "流程模型"));
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appId).append("',");
		jsonStr.append("category:'").append(categoryname).append("',");
		jsonStr.append("type:'BMPDCategory',");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#58981;");
		ifj.put("color", "#73abec");
		jsonStr.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(new StringBuilder(",pid:'").append(pid).append("'").toString());;
		jsonStr.append(",menu:false");
		jsonStr.append('}').append(',');
		return jsonStr.toString();
	}
	/**
	 * 获取当前应用ID下的分类中的表单模型信息
	 * @param prefix
	 * @param index
	 * @param appId 应用ID
	 * @param categoryname 分类名称
	 * @return
	 */
	private String getBizModelFormCategoryJson(String prefix,int index,String appId,String categoryname){
		// Keeps only non-null forms the user administers, and returns an empty string when none
		// remain so the category shows no form group.
		List<FormModel> formListAll = FormCache.getInstance().getListByCategoryName(appId, categoryname);
		List<FormModel> formList = new ArrayList<FormModel>();
		String uid = super.getContext().getUID();
		for(FormModel fm : formListAll){
			if(fm != null && fm.isAdministrator(uid)){
				formList.add(fm);
			}
		}
		if (formList.size()==0){
			return "";
		}
		StringBuilder jsonStr = new StringBuilder();
		String id =new StringBuilder("AWS_NODE_FC_FM_").append(prefix).append("_").append(index).toString();
		String pid =new StringBuilder("AWS_NODE_BC_ID_").append(prefix).toString();
		jsonStr.append('{');
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(I18nRes.findValue("_bpm.platform", "表单模型"));
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appId).append("',");
		jsonStr.append("category:'").append(categoryname).append("',");
		jsonStr.append("type:'BMFormCategory',");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#xe706;");
		ifj.put("color", "#57c6bc");
		jsonStr.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(new StringBuilder(",pid:'").append(pid).append("'").toString());;
		jsonStr.append(",menu:false");
		jsonStr.append('}').append(',');
		return jsonStr.toString();
	}
	/**
	 * 获取存储模型的大菜单
	 * @param prefix
	 * @param index
	 * @param appId 当前应用的ID号
	 * @param categoryname 当期分类名称
	 * @return
	 */
	private String getBizModelBOCategoryJson(String prefix, int index, String appId,String categoryname){
		// Only BOs the user administers count; an empty result hides the BO group node.
		List<BOModel> boListAll = BOCache.getInstance().getListByCategoryName(appId, categoryname);
		List<BOModel> boList = new ArrayList<BOModel>();
		for(BOModel bm : boListAll){
			if(bm.isAdministrator(getContext().getUID())){
				boList.add(bm);
			}
		}
		if (boList.size()==0){
			return "";
		}
		
		StringBuilder jsonStr = new StringBuilder();
		String id =new StringBuilder("AWS_NODE_BC_BO_").append(prefix).append("_").append(index).toString();
		String pid =new StringBuilder("AWS_NODE_BC_ID_").append(prefix).toString();
		jsonStr.append('{');
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(I18nRes.findValue("_bpm.platform", "存储模型"));
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appId).append("',");
		jsonStr.append("category:'").append(categoryname).append("',");
		jsonStr.append("type:'BMBOCategory',");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#58898;");
		ifj.put("color", "#f5bd5e");
		jsonStr.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(new StringBuilder(",pid:'").append(pid).append("'").toString());;
		jsonStr.append(",menu:false");
		jsonStr.append('}').append(',');
		return jsonStr.toString();
	}
	/**
	 * 获取当前应用ID下的分类中的数据窗口模型信息
	 * @param prefix
	 * @param index
	 * @param appId 应用ID
	 * @param categoryname 分类名称
	 * @return
	 */
	private String getBizModelDataWindowJson(String prefix,int index,String appId,String categoryname){
		// Group node for data windows, returned when the user administers at least one data window
		// in the category; the loop stops at the first such window.
		List<DWModel> list=DWCache.getInstance().getListByAppAndCategoryName(appId, categoryname);
		int count=0;
		String uid=getContext().getUID();
		for(DWModel dw:list) {
			if(!dw.isAdministrator(uid)) {
				continue;
			}
			count++;
			if(count>0) {
				break;
			}
			boolean dwFileExsit = true;
			//如果流程已丢失不计入数据窗口
			ProcessDefinition processDef=null;
			if (dw.getDwType()!=2){
				List<ProcessDefinition> processDefList=ProcessDefCache.getInstance().getListOfGroupId(appId, dw.getProcessGroupId());
				if(processDefList!=null&&processDefList.size()==0){
					AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
					AppsLogger.warn(app, new StringBuilder(String.valueOf(I18nRes.findValue("_bpm.platform", "数据窗口模型"))).append("：").append(dw.getProcessGroupId()).append(I18nRes.findValue("_bpm.platform", "对应的流程已丢失")).append("，").append(I18nRes.findValue("_bpm.platform", "如果需要恢复该数据窗口模型,请联系开发人员")).append("。").toString());
					continue;
				}
				ProcessDefCache.getInstance().sortByCreateTime(processDefList);
				processDef = processDefList.get(0);	
			}
		}
		
		if (count==0){
			return "";
		}
		StringBuilder jsonStr = new StringBuilder();
		String id =new StringBuilder("AWS_NODE_UC_UV_").append(prefix).append("_").append(index).toString();
		String pid =new StringBuilder("AWS_NODE_BC_ID_").append(prefix).toString();
		jsonStr.append('{');
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(I18nRes.findValue("_bpm.platform", "数据窗口"));
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appId).append("',");
		jsonStr.append("category:'").append(categoryname).append("',");
		jsonStr.append("type:'BMDWCategory',");
		JSONObject ifj=new JSONObject();
		ifj.put("code", "&#59804;");
		ifj.put("color", "#5bc376");
		jsonStr.append(new StringBuilder("iconFont:").append(ifj).append(",").toString());
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(new StringBuilder(",pid:'").append(pid).append("'").toString());;
		jsonStr.append(",menu:false");
		jsonStr.append('}').append(',');
		return jsonStr.toString();
	
	}
	 /**
     * 获取所有已激活的APP列表
     * @return
     */
    public  String getAppList(){
    	// The array always starts with an entry whose id, text and imgs are empty strings,
    	// followed by only the visible apps whose runtime state is ACTIVE.
    	ResponseObject ro=ResponseObject.newOkResponse();
    	List<AppContext> apps=ModelRepositoryWeb.getVisibleInstalledApps(super.getContext().getUID());
		JSONArray array =  new JSONArray();
		JSONObject empty = new JSONObject();
		empty.put("id", "");
		empty.put("text", "");
		empty.put("imgs", "");
		array.add(empty);
    	for(AppContext appContext:apps) {
    		if(appContext.getRuntimeState().equals("ACTIVE")){
    			JSONObject json=new JSONObject();
        		String img = AMCUtil.getAppIconNoClass(appContext.getId());
        		json.put("label", appContext.getName());
        		json.put("value", appContext.getId());
        		json.put("id",appContext.getId());
        		json.put("imgs",img);
        		json.put("text",appContext.getName());
        		array.add(json);
    		}
    	}
    	ro.setData(array);
		return  ro.toString();
    }

	
	/**
	 * 根据传入的应用号，获取该应用下的分类信息
	 * @param appid
	 * @return
	 */
    public String getCategoryByAppid(String appid){
    	// Joins the category names into a single-quoted array literal and parses it, so categories
    	// A and B give ['A','B'], and no categories give [].
    	ResponseObject ro=ResponseObject.newOkResponse();
    	Collection<String> cs = getCategorysByApp(appid);
		String jsonStr = "[";		
		for(String c:cs){
			jsonStr += "'";
			jsonStr += c;
			jsonStr += "'";
			jsonStr += ",";
		}
		if(jsonStr.endsWith(",")){
			jsonStr = jsonStr.substring(0, jsonStr.length()-1);
		}
		jsonStr += "]";
		ro.setData(JSONArray.parseArray(jsonStr));
		return  ro.toString();
    }
    
    /**
     * With hideNoChild on, a category is visible when the user administers any model in it,
     * checking processes, BOs, forms, data windows, then dictionaries and stopping at the first
     * match; with it off, every category is visible.
     */
    private boolean isAppCategoryVisible(String appId,String category,String uid){
		if(isHideNoChild()){
			{
				Map<String, ProcessDefinition> processList = ProcessDefCache.getInstance().getListByApp(appId);
				for(ProcessDefinition model:processList.values()){
					if (category.equals(model.getCategoryName())){
						//只显示用户有权限的流程
						if(ProcessDefUtil.isProcessDefAdminitrator(model, uid)){
							return true;
						}
					}
				}
			}
			{
				Map<String, BOModel> bos = BOCache.getInstance().getListByApp(appId);
				for (BOModel model : bos.values()) {
					if (category.equals(model.getCategoryName())){
						// 只显示用户有权限的存储模型
						if (model.isAdministrator(uid)){
							return true;
						}
					}
				}
			}
			{
				Map<String, FormModel> forms = FormCache.getInstance().getListByApp(appId);
				for (FormModel model : forms.values()) {
					if (category.equals(model.getCategoryName())){
						// 只显示用户有权限的表单模型
						if(model.isAdministrator(uid)) {
							return true;
						}
					}
				}
			}
			{
				Map<String, DWModel> dws = DWCache.getInstance().getListByApp(appId);
				for (DWModel model : dws.values()) {
					if (category.equals(model.getCategoryName())){
						// 只显示用户有权限的数据窗口模型
						if(model.isAdministrator(uid)) {
							return true;
						}
					}
				}
			}
			{
				// Unlike getCategorysByApp, dictionaries here are tested per user with
				// isAdministrator, and both dictionary lists are checked together.
				List<DictModel> dicts=Xml2DictUtil.getList(appId,true);
				dicts.addAll(Xml2DictUtil.getList(appId, false));
				for(int i=0;i<dicts.size();i++) {
					DictModel model = dicts.get(i);
					if (category.equals(model.getCategoryName())){
						// 只显示用户有权限的字典模型
						if (model.isAdministrator(uid)){
							return true;
						}
					}
				}
			}
			return false;
		}
		
		return true;
	}
    
    /**
     * Passes a null type, so models of any kind make the app visible.
     */
    private boolean isAppVisible(AppContext appContext,String uid){
		return isAppVisible(appContext, uid,null);
	}
	
	/**
	 * 是否显示应用
	 * @param appContext
	 * @param uid
	 * @param bindType 模型类型：process,BO,form,DW,dict，为空时表示所有类型
	 * @return
	 */
	private boolean isAppVisible(AppContext appContext,String uid,String bindType){
		// Apps that are offline or whose category is hidden are never shown, whatever the user's
		// rights.
		if("OFFLINE".equals(appContext.getRuntimeState())){
			return false;
		};
		if (!appContext.isCategoryVisible()){
			return false;
		}
		String appId=appContext.getId();
		// With hideNoChild on, the app is visible only if the user administers a model of
		// bindType, or of any kind when bindType is empty; a bindType matching none of the five
		// kinds, e.g. "xyz", hides the app.
		if(isHideNoChild()){
			{
				if(UtilString.isEmpty(bindType)||bindType.equals("process")) {
					Map<String, ProcessDefinition> processList = ProcessDefCache.getInstance().getListByApp(appId);
					for (ProcessDefinition model : processList.values()) {
						if (ProcessDefUtil.isProcessDefAdminitrator(model, uid)) {
							return true;
						}
					}
				}
			}
			{
				if(UtilString.isEmpty(bindType)||bindType.equals("BO")) {
					Map<String, BOModel> bos = BOCache.getInstance().getListByApp(appId);
					for (BOModel model : bos.values()) {
						if (model.isAdministrator(uid)) {
							return true;
						}
					}
				}
			}
			{
				if(UtilString.isEmpty(bindType)||bindType.equals("form")) {
					Map<String, FormModel> forms = FormCache.getInstance().getListByApp(appId);
					for (FormModel model : forms.values()) {
						if (model.isAdministrator(uid)) {
							return true;
						}
					}
				}
			}
			{
				if(UtilString.isEmpty(bindType)||bindType.equals("DW")) {
					Map<String, DWModel> dws = DWCache.getInstance().getListByApp(appId);
					for (DWModel model : dws.values()) {
						if (model.isAdministrator(uid)) {
							return true;
						}
					}
				}
			}
			if(UtilString.isEmpty(bindType)||bindType.equals("dict")){
				List<DictModel> dicts=Xml2DictUtil.getList(appId,true);
				dicts.addAll(Xml2DictUtil.getList(appId, false));
				for(int i=0;i<dicts.size();i++) {
					DictModel model = dicts.get(i);
					if (model.isAdministrator(uid)) {
						return true;
					}
				}
				return false;
			}
			return false;
		}
		return true;
	}
	
	private boolean isHideNoChild() {
		return hideNoChild;
	}

	/**
	 * Only setBizType calls this, and always with true, so within this class hideNoChild stays
	 * true.
	 */
	private void setHideNoChild(boolean hideNoChild) {
		this.hideNoChild = hideNoChild;
	}
	
	private String getBizType() {
		return bizType;
	}

	/**
	 * Setting "template" also forces hideNoChild on; every other value leaves hideNoChild as it
	 * was.
	 */
	public void setBizType(String bizType) {
		this.bizType = bizType;
		if(isTemplate()) {
			setHideNoChild(true);
		}
	}
	
	/**
	 * Compares by item name against the BO loaded from boDefId, so setBoDefId must have been
	 * called first.
	 */
	private boolean isTemplateHasField(BOItemModel boItemModel) {
		BOModel bo=BOCache.getInstance().getModel(getBoDefId());
		List<BOItemModel> items=bo.getBoItems();
		if(items!=null) {
			for(BOItemModel item:items) {
				if(item.getName().equals(boItemModel.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private String getBoDefId() {
		return boDefId;
	}

	public void setBoDefId(String boDefId) {
		this.boDefId = boDefId;
	}
	
	private boolean isTemplate() {
		return TYPE_TEMPLATE.equals(getBizType());
	}
	
	 /**
	  * Finds processes in appId and its dependencies whose user tasks bind formDefId, and lists
	  * each once as "app name group/process name" with a span marking a process or a data window.
	  */
	 public String getFormProcessList(UserContext me,String formDefId,String appId) {
		 boolean isTemplateScene = TYPE_TEMPLATE.equals(getBizType());
		 // The response starts as an error and is switched to ok just before returning.
		 ResponseObject rs=ResponseObject.newErrResponse();
		 AppContext oldApp=AppsAPIManager.getInstance().getAppContext(appId);
		 List<AppContext> apps=new ArrayList<>();

		 apps=AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(oldApp);
		 AppsAPIManager.getInstance().sortAppByName(apps);

		    JSONArray proArr=new JSONArray();
		    //记录已进行加载的流程信息
		    List<String> proIdList=new ArrayList<String>();
		    String uid=me.getUID();
		    for(AppContext appContext:apps){
		    	// The same app visibility and manage checks as the tree apply here, without the
		    	// high-security replacement.
		    	if(isAppVisible(appContext,uid)&&(GradeSecurityUtil.isSuperMaster(uid)||isTemplateScene||hasManageModel(appContext.getId(),uid))){
		    		Map<String, ProcessDefinition> listByApp = ProcessDefCache.getInstance().getListByApp(appContext.getId());
		    		Map<String, String> groups = ProcessDefCache.getInstance().getGroups(appContext.getId());
		    		for (ProcessDefinition processDefinition : listByApp.values()) {
			    		Map<String, ActivityModel> tasks = processDefinition.getTasks();
			    		for (ActivityModel activityModel : tasks.values()) {
			    			if (activityModel instanceof UserTaskModel) {
			    				UserTaskModel userTaskModel=(UserTaskModel)activityModel;
								List<FormSetModel> formSets = userTaskModel.getFormSets();
								for (FormSetModel formSet : formSets) {
									if (formDefId.equals(formSet.getFormId())){
										String proId=processDefinition.getId();
										// proIdList makes sure a process appears once even when
										// several of its user tasks bind the same form.
										if(!proIdList.contains(proId)){
											JSONObject obj=new JSONObject();
											String proGroupId=processDefinition.getProcessGroupId();
											String processGroupName=groups.get(proGroupId);
											//判断数据窗口还是流程
											String type=processDefinition.getTrackDiagramType();
											String imgSpan="<span class='save-process'></span>";
											
											String name=ProcessDefVersionUtil.getProcessNameOfVersion(processDefinition);
											// A track diagram type of "2" marks a data window,
											// whose title replaces the process name, with a
											// different span class.
											if("2".equals(type)){
												DWModel dw=DWCache.getInstance().getModel(processDefinition.getProcessGroupId());
												if(!UtilString.isEmpty(dw)){
													name=dw.getTitle().getLabel();
												}
												imgSpan="<span class='save-dw'></span>";
											}
											String showName=new StringBuilder(String.valueOf(appContext.getName())).append(" ").append(processGroupName).append("/").append(name).toString();
										    
											proIdList.add(proId);
										    obj.put("appId", processDefinition.getAppId());
										    obj.put("processId", proId);
										    obj.put("processName", showName);
										    obj.put("imgSpan", imgSpan);
										    proArr.add(obj);
										    
										}
									}
								}
			    			}
						}
					}
		    	}
		    }
		    
		    rs.ok();
		    rs.put("proArr", proArr);
		    return rs.toString();
		    
	 }
	
}
