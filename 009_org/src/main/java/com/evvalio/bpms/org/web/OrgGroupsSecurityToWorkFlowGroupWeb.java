/*
 * Builds the two workflow-authorization pages for a permission group and saves that group's
 * process grants. Both page builders walk the user's visible apps, skipping offline apps and apps
 * not visible by category. For each app they collect every process version from the app's groups
 * and keep the versions the current user administers. They group these by category and drop
 * repeated names, then pass the resulting app/category/process JSON tree to an HTML template.
 * getSecGroupSceurity keeps apps that already hold a granted process for the group, while
 * openSecGroupSceurityAddPage keeps only apps holding none. saveSecurity replaces the group's
 * "process" grants from a JSON list of checked flags.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.repository.ModelRepositoryWeb;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrgGroupsSecurityToWorkFlowGroupWeb extends ActionWeb{
	/**
	 * User context given at construction; here it is used only for the app icon URLs, while
	 * permission checks go through getContext().
	 */
	private UserContext _me;
	public OrgGroupsSecurityToWorkFlowGroupWeb(UserContext uc) {
		this._me = uc;
	}
	public String getSecGroupSceurity(String groupId) {
		List<AppContext> apps = ModelRepositoryWeb.getVisibleInstalledDevAndManagementApps(super.getContext().getUID());
		String sid = "<input type=hidden name=sid value=" + getContext().getSessionId()+">\n";
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);
		// The viewer counts as an editor when they are a super master, a security master, or hold
		// the manager grant of "platform.secGroupAdmin" on the group's category; the flag only
		// feeds the template.
		boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSecurityMaster(getContext().getUID()) || AccessControlAPI.getInstance().havingPermission(getContext(), "platform.secGroupAdmin", sercurityGroupmodel.getCategoryName(), SecurityGroupACCM.MANAGER.getType());
		JSONArray appArray = new JSONArray();
		for(int i=0;i < apps.size();i++){
			AppContext appContext = apps.get(i);
			if("OFFLINE".equals(appContext.getRuntimeState())){//排除离线
				continue;
			}
			if(!appContext.isCategoryVisible()) {//只显示门户下接口
				continue;
			}
			String appId = appContext.getId();
			// Category names already handled for this app; a process definition in the outer loop
			// only acts as the first representative of its category, so each category's list is
			// built once.
			Set<String> categories = new HashSet<String>();
			Map<String, ProcessDefinition> workFlowLists = ProcessDefCache.getInstance().getListByApp(appId);// 应用程序下面所有的流程
			JSONArray processCategoryArray = new JSONArray();//流程分类数组
			// categoryNameJson and processNameJson serve as sets that live for the whole app, so a
			// category or process name already emitted is not emitted again anywhere in the same
			// app.
			JSONObject categoryNameJson = new JSONObject();//流程分类模型
			JSONObject processNameJson = new JSONObject();//流程模型
			if (workFlowLists != null && workFlowLists.size() > 0) {// 有流程才显示
				JSONObject appObject = new JSONObject();//应用程序模型
				for (ProcessDefinition processDefModel : workFlowLists.values()) {
					if (processDefModel.isClosed()) {// 流程已经关闭
						continue;
					}
					if (!ProcessDefUtil.isProcessDefAdminitrator(processDefModel, getContext().getUID()) ) {
						continue;
					}
					if (categories.contains(processDefModel.getCategoryName())) {
						continue;
					}
					
					categories.add(processDefModel.getCategoryName());//每个分类只处理一次
					
					// Every group of the app contributes its versions, so the list built here
					// covers the whole app and is then narrowed to the current category below.
					String groups[] = ProcessDefCache.getInstance().getGroupIds(appId);//排序获得Wf的Group   获得分组
					if (groups == null) {
						continue;
					}else{
						List<ProcessDefinition> processAllList=new ArrayList<ProcessDefinition>();
						for (int iiii = 0; iiii < groups.length; iiii++) {
							String gId = groups[iiii];
							if (gId == null) {
								continue;
							}
							List<ProcessDefinition> processList = ProcessDefCache.getInstance().getVersionListOfGroupId(appId, gId);//获得应用程序组下所有流程
							if(processList.size()==0){
								continue;
							}
							processAllList.addAll(processList);
						}
						ProcessDefCache.getInstance().sortByName(processAllList);//按照配置名称排序
						JSONArray processArray = new JSONArray();//流程定义数组
						for (ProcessDefinition processDef : processAllList) {
							if(processDef == null){//流程
								continue;
							}
							// Keeps only versions in the category being built; versions without a
							// category never appear.
							if((processDef.getCategoryName() == null || !processDef.getCategoryName().equals(processDefModel.getCategoryName())) ){//判断流程分类名称应用名称过滤
								continue;
							}
							// Versions with engine type 1 are left out of this page.
							if(processDef.getEngineType() == 1){
								continue;
							}
							
							//判断版本状态
							List<ProcessDefinition>pVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDef.getVersionId());
							sortByVersionStatusDesc(pVersionList);
							String processDefNameShow = processDef.getNameI18N();
							for(ProcessDefinition p:pVersionList){	//如果版本列表里面有启用版本，那么展示名字为其版本名字
								if(p.getVersionStatus() == 1){
									processDefNameShow = p.getNameI18N();
									break;
								}else if(p.getVersionStatus() == 0){
									processDefNameShow=  p.getNameI18N();
									break;
								}
							 }
							// Whether this group already has the version in its permission list;
							// it becomes the row's isManager flag and decides whether the app is
							// shown.
							boolean isManagerP = PermAPIManager.getInstance().havingPorcessInPermissionList(processDef.getId(), groupId);
							
							//处理流程model数组								
							if (processDef != null && ProcessDefUtil.isProcessDefAdminitrator(processDef, super.getContext().getUID()) && !processNameJson.containsKey(processDef.getName())) {//名称相同不添加
								processNameJson.put(processDef.getName(),2);
								JSONObject modelObject = new JSONObject();
								modelObject.put("processDefId", processDef.getId());
								modelObject.put("processDefName", processDefNameShow);
								modelObject.put("isManager",isManagerP);
								processArray.add(modelObject);
							}
							
							//处理流程分类model数组
							if(processArray.size()>0 && !categoryNameJson.containsKey(processDef.getCategoryName())){
								categoryNameJson.put(processDef.getCategoryName(),1);
								JSONObject processDefObject = new JSONObject();//流程分类模型
								processDefObject.put("processCategoryName", processDefModel.getCategoryName());
								processDefObject.put("process", processArray);
								processCategoryArray.add(processDefObject);
							}
							//处理应用程序
							if(processCategoryArray.size()>0 && isManagerP){
								appObject.put("processCategories",processCategoryArray);
								appObject.put("appId", appId);
								appObject.put("appName", appContext.getNameI18N());
								appObject.put("icon96", appContext.getIcon96Url(_me));
								if(!appArray.contains(appObject)){
									appArray.add(appObject);
								}
							}
							
						 }
						
						 
					  }
					
				 }
			}
		 }
		
		
		PermissionModel model = PermissionCache.getModel(groupId);
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		// The template receives the editor flag twice: as a boolean and as the readonly_display
		// value derived from it.
		macroLibraries.put("isSuperMaster", isSuperMaster);
		macroLibraries.put("readonly_display", isSuperMaster?"":"none");
		macroLibraries.put("groupId", groupId);
		macroLibraries.put("appArrData", appArray);
		// Page title is the group's name and description joined by a slash.
		macroLibraries.put("page_title", model.getPermissionName() + "/" + model.getPermissionDesc());
		macroLibraries.put("sid", sid);
		
		return HtmlPageTemplate.merge("_bpm.platform","console.m.sec.group.page.workflow.htm", macroLibraries);
	}
	
	
	//排序
	public void sortByVersionStatusDesc(List<ProcessDefinition> list) {    
	    Collections.sort(list, new Comparator<ProcessDefinition>(){    
	        @Override    
	        public int compare(ProcessDefinition p1, ProcessDefinition p2) {    
	            return p2.getVersionStatus()-p1.getVersionStatus(); 
	        }    
	    });     
	}    

	/**
	 * Standalone run of the same descending comparator on integers; it prints 1, 0, -1.
	 */
	public static void main(String[] args) {
	    List<Integer> list = new ArrayList<Integer>();    
	    list.add(1);    
	    list.add(-1);    
	    list.add(0);    
	    Collections.sort(list, new Comparator<Integer>(){    
	        @Override    
	        public int compare(Integer p1, Integer p2) {    
	            return p2-p1; 
	        }    
	    });     
	    
	    for(Integer s:list){    
	        System.out.println(s);    
	    }    
	}


	



	/**
	 * 授权流程启动权限保存
	 * @return
	 */
	public String saveSecurity(String groupId,String securityList) {
		// Expects a JSON array of objects carrying "id" and "isChecked"; returns the
		// ResponseObject as a string.
		ResponseObject r = ResponseObject.newOkResponse();
		List<PermissionListModel> PList = new ArrayList<PermissionListModel>();  
		securityList  = securityList.trim();
		List<String> newList = new ArrayList<String>();
		try{
			JSONArray arr = JSONArray.parseArray(securityList);
			if(arr!=null && arr.size()>0){				
				for(int i=0;i<arr.size();i++){
					JSONObject json = arr.getJSONObject(i);
					String processDefId = json.getString("id");
					boolean isPerm = json.getBooleanValue("isChecked");
					// Every listed id first loses its existing "process" grant for the group,
					// checked or not, so unchecking removes it and checking re-adds it below; ids
					// absent from the list are untouched.
					PermissionDaoFactory.createPermissionList().removeByResourceTypeAndResourceId(groupId, "process", processDefId);
					if(isPerm){
						newList.add(processDefId);
					}					
				}
			}
			if(newList!=null && newList.size()>0){				
				//存储到授权表
				newList = new ArrayList<String>(new HashSet(newList));
				for(int i=0;i<newList.size();i++){
					PermissionListModel model = new PermissionListModel();
					if(newList.get(i).toString().equals("")){
						continue;
					}
					model.setPermissionId(groupId);
					model.setResourceId(newList.get(i).toString());
					model.setResourceType("process");
					PList.add(model);
				}
			}		
			
			// Runs even when the list is empty, for example when every entry was unchecked.
			PermissionDaoFactory.createPermissionList().createModels(groupId, "process", PList);
			
		}catch(Exception e){
			e.printStackTrace();
			r.err("保存失败");
			return r.toString();	
		}		
		
		r.msg("保存成功");
		// The audit entry is written only after a successful save.
		HighSecurity.auditLog(getContext(), "access", "授权", groupId, "授权流程启动权限", Level.INFO);
		return r.toString();	
	}

	/**
	 * 添加流程页面该组已授权的不需要再展示
	 * @param groupId
	 * @return
	 */
	
	
	
	public String openSecGroupSceurityAddPage(String groupId){
		// Builds the add-process dialog: an app is offered only when none of its versions is
		// granted to the group yet.
		List<AppContext> apps = ModelRepositoryWeb.getVisibleInstalledDevAndManagementApps(super.getContext().getUID());
		String sid = "<input type=hidden name=sid value=" + getContext().getSessionId()+">\n";
		PermissionCache.getModel(groupId);
		
		JSONArray appArray = new JSONArray();
		for(int i=0;i < apps.size();i++){
			AppContext appContext = apps.get(i);
			if("OFFLINE".equals(appContext.getRuntimeState())){//排除离线
				continue;
			}
			if(!appContext.isCategoryVisible()) {//只显示门户下接口
				continue;
			}
			String appId = appContext.getId();
			Set<String> categories = new HashSet<String>();
			Map<String, ProcessDefinition> workFlowLists = ProcessDefCache.getInstance().getListByApp(appId);// 应用程序下面所有的流程
			JSONArray processCategoryArray = new JSONArray();//流程分类数组
			JSONObject categoryNameJson = new JSONObject();//流程分类模型
			JSONObject processNameJson = new JSONObject();//流程模型
			// Becomes true once the app has any open, administered definition whose engine type is
			// not 1, even when the app has no groups.
			boolean  isProcess =false;//是否有流程
			if (workFlowLists != null && workFlowLists.size() > 0) {// 有流程才显示
				// Receives this app's id when any of its versions is already granted to the group;
				// it is checked only after all categories are built.
				Set<String>fs =new HashSet<String> ();
				JSONObject appObject = new JSONObject();//应用程序模型
				for (ProcessDefinition processDefModel : workFlowLists.values()) {
					if (processDefModel.isClosed()) {// 流程已经关闭
						continue;
					}
					if (!ProcessDefUtil.isProcessDefAdminitrator(processDefModel, getContext().getUID()) ) {
						continue;
					}
					
					// Here the engine-type filter applies to the representative definition, so an
					// app with only engine-type-1 definitions is never offered.
					if(processDefModel.getEngineType() == 1){
						continue;
					}
					
					isProcess=true;
					if (categories.contains(processDefModel.getCategoryName())) {
						continue;
					}
					
					categories.add(processDefModel.getCategoryName());//每个分类只处理一次
					
					String groups[] = ProcessDefCache.getInstance().getGroupIds(appId);//排序获得Wf的Group   获得分组
					if (groups == null) {
						continue;
					}else{
						List<ProcessDefinition> processAllList=new ArrayList<ProcessDefinition>();
						for (int iiii = 0; iiii < groups.length; iiii++) {
							String gId = groups[iiii];
							if (gId == null) {
								continue;
							}
							List<ProcessDefinition> processList = ProcessDefCache.getInstance().getVersionListOfGroupId(appId, gId);//获得应用程序组下所有流程
							if(processList.size()==0){
								continue;
							}
							processAllList.addAll(processList);
						}
						ProcessDefCache.getInstance().sortByName(processAllList);//按照配置名称排序
						JSONArray processArray = new JSONArray();//流程定义数组
						for (ProcessDefinition processDef : processAllList) {
							if(processDef == null){//流程
								continue;
							}
							if((processDef.getCategoryName() == null || !processDef.getCategoryName().equals(processDefModel.getCategoryName())) ){//判断流程分类名称应用名称过滤
								continue;
							}
							
							//判断版本状态
							List<ProcessDefinition>pVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDef.getVersionId());
							sortByVersionStatusDesc(pVersionList);
							String processDefNameShow = processDef.getNameI18N();
							for(ProcessDefinition p:pVersionList){	//如果版本列表里面有启用版本，那么展示名字为其版本名字
								if(p.getVersionStatus() == 1){
									processDefNameShow = p.getNameI18N();
									break;
								}else if(p.getVersionStatus() == 0){
									processDefNameShow=  p.getNameI18N();
									break;
								}
							 }
							boolean isManagerP = PermAPIManager.getInstance().havingPorcessInPermissionList(processDef.getId(), groupId);
							
							//处理流程model数组								
							if (processDef != null && ProcessDefUtil.isProcessDefAdminitrator(processDef, super.getContext().getUID()) && !processNameJson.containsKey(processDef.getName())) {//名称相同不添加
								processNameJson.put(processDef.getName(),2);
								JSONObject modelObject = new JSONObject();
								modelObject.put("processDefId", processDef.getId());
								modelObject.put("processDefName", processDefNameShow);
								modelObject.put("isManager",isManagerP);
								processArray.add(modelObject);
							}
							
							//处理流程分类model数组
							if(processArray.size()>0 && !categoryNameJson.containsKey(processDef.getCategoryName())){
								categoryNameJson.put(processDef.getCategoryName(),1);
								JSONObject processDefObject = new JSONObject();//流程分类模型
								processDefObject.put("processCategoryName", processDefModel.getCategoryName());
								processDefObject.put("process", processArray);
								processCategoryArray.add(processDefObject);
							}
							//记录已有授权流程的应用
							if(processCategoryArray.size()>0 && isManagerP ){
								fs.add(appId);
							}
							
						 }
						
						 
					  }
					
				 }
				
				//处理应用程序
				if(!fs.contains(appId) && isProcess ){
					appObject.put("processCategories",processCategoryArray);
					appObject.put("appId", appId);
					appObject.put("appName", appContext.getNameI18N());
					appObject.put("icon96", appContext.getIcon64Url(_me));
					if(!appArray.contains(appObject)){
						appArray.add(appObject);
					}
				}
			}
		 }
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("groupId", groupId);
		macroLibraries.put("appArrData", appArray);
		macroLibraries.put("sid", sid);	
		return HtmlPageTemplate.merge("_bpm.platform","console.m.sec.group.page.workflow.addprocess.dlg.htm", macroLibraries);
	
	}

	

}
