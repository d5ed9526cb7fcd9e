/*
 * Builds a department picker tree for the current user as JSON nodes linked by "id" and "pid".
 * getTree decides the top levels from a component setting and merges them into a page template.
 * getJsonTreeOfORG returns the children of one department on request. searchDepartment returns a
 * flat list of matching departments. Company nodes use the AWS_NODE_OC_ID_ prefix and department
 * nodes use AWS_NODE_OD_ID_. Department nodes carry param1 (their id) and param2 (the full path
 * flag), which are the values getJsonTreeOfORG takes.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own beyond the UserContext passed to the base class; every permission
 * check reads the current user through getContext().
 */
public class TreeDepartmentWeb extends ActionWeb {

	public TreeDepartmentWeb(UserContext uc) {
		super(uc);
	}
	
	/** 选择组织机构树页面(考虑管理控制权限)
	 * @param valueType 可以为空，也可以是组件配置JSON或业务模型字段ID
	 * @param grid 是否来自EUI表格组件
	 * @param idField 设值在id节点
	 * @param nameField 设值在name节点
	 * @param entityName 业务模型ID
	 * @return 合并后的页面
	 */
	public String getTree(String valueType, Boolean grid,String idField,String nameField,String entityName) {
		//配置来自组件配置中的json
		String deptTreeCfg="{}";
		// valueType must not be null. An empty string leaves the "{}" default, and any other text
		// is first taken as raw config JSON.
		if(!valueType.equals("")){
			deptTreeCfg=valueType;
		}
		//构造树的JSON数据
		JSONArray treeJson = new JSONArray();
		JSONObject rootObj = new JSONObject();
		rootObj.put("id", "root");
		rootObj.put("name",I18nRes.findValue("_bpm.platform", "组织机构"));
		JSONObject rd = new JSONObject();
		rd.put("code", "&#59208;");
		rd.put("color", "#e69b43");
		rootObj.put("iconFont", rd);
		rootObj.put("open", true);
		treeJson.add(rootObj);
		// Both branches run the same lookup of valueType as a field of entityName. A found BO
		// item's component setting replaces deptTreeCfg; otherwise the raw valueType, or "{}", is
		// kept.
		boolean digiter = valueType.matches("\\d+");
		if(digiter){
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModel(entityName, valueType);
			if(boItemModel!=null){
				deptTreeCfg=boItemModel.getComponentSetting();
			}
		}else{
			//从组件中取配置项
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModel(entityName, valueType);
			if(boItemModel!=null){
				deptTreeCfg=boItemModel.getComponentSetting();
			}
		}
		JSONObject jo=null;
		// A parse failure is swallowed and leaves jo null, so the fallback below gives every
		// option its default: range 0, fullPath false, fillId and fillName true, and the field
		// names from the idField and nameField arguments.
		try{
			jo=JSONObject.parseObject(deptTreeCfg);
		}catch(Exception e){
			
		}
		if(jo==null){
			jo=new JSONObject();
		}
		// getIntValue returns 0 for a missing key, so an absent or unknown range falls through to
		// the final else and builds the full company tree.
		final int range=jo.getIntValue("range");//过滤范围 0全部、1本部门及兼任部门、2虚拟部门
		final boolean fullPath=jo.getBooleanValue("fullPath");//选择值是否为全路径
		final boolean fillId=UtilJson.optBoolean(jo, "fillId",true);//ID是否回填
		final boolean fillName=UtilJson.optBoolean(jo, "fillName",true);//NAME是否回填
		final String idfn=UtilJson.optString(jo, "idfn", idField);//ID回填到哪个字段
		final String namefn=UtilJson.optString(jo, "namefn", nameField);//NAME回填到哪个字段
		//拼装树节点JSON数据
		StringBuilder treeList = new StringBuilder(); 
		// Range 1 lists the user's own department and then each department the user is mapped to,
		// all flat under root. A mapping whose department or company is not cached is skipped.
		if(range==1){
			DepartmentModel myDeptModel = getContext().getDepartmentModel();
			String selectValue;
			if(fullPath) {
				// selectValue is "id|name": a department with id D1 named Sales gives "D1|Sales".
				// With fullPath, the cached path id and path name are joined with "|" in the same
				// way.
				selectValue = myDeptModel.getPathIdOfCache()+"|"+myDeptModel.getPathNameOfCache();
			} else {
				selectValue = myDeptModel.getId()+"|"+myDeptModel.getName();
			}
			JSONObject deptNode = new JSONObject();
			deptNode.put("id", "AWS_NODE_OD_ID_"+myDeptModel.getId());
			// The full path name is shown, so departments from different branches can be told
			// apart in this flat list.
			deptNode.put("name", myDeptModel.getPathNameOfCache());
			deptNode.put("type", "MyMapDepartment");
			deptNode.put("pid", "root");
			deptNode.put("requestType", "Department");
			deptNode.put("selectValue",selectValue);
			deptNode.put("open", false);
			JSONObject d = new JSONObject();
			d.put("code", "&#59318;");
			d.put("color", "#555555");
			deptNode.put("iconFont", d);
			treeJson.add(deptNode);
			// No duplicate check is made, so a mapped department equal to the user's own
			// department gets a second node with the same id.
			List<UserMapModel> mapList = UserMapCache.getMapListOfUser(getContext().getUID());
			for(int i=0;i<mapList.size();i++){
				UserMapModel um = mapList.get(i);
				DepartmentModel mapDeptModel = DepartmentCache.getModel(um.getDepartmentId());
				if(mapDeptModel==null){
					continue;
				}
				CompanyModel cm=CompanyCache.getModel(mapDeptModel.getCompanyId());
				if(cm==null){
					continue;
				}
				if(fullPath) {
					selectValue = mapDeptModel.getPathIdOfCache()+"|"+mapDeptModel.getPathNameOfCache();
				} else {
					selectValue = mapDeptModel.getId()+"|"+mapDeptModel.getName();
				}
				JSONObject deptNode2 = new JSONObject();
				deptNode2.put("id", "AWS_NODE_OD_ID_"+mapDeptModel.getId());
				deptNode2.put("name", mapDeptModel.getPathNameOfCache());
				deptNode2.put("type", "MyMapDepartment");
				deptNode2.put("pid", "root");
				deptNode2.put("requestType", "Department");
				deptNode2.put("selectValue",selectValue);
				deptNode2.put("open", false);
				JSONObject d2 = new JSONObject();
				d2.put("code", "&#59318;");
				d2.put("color", "#555555");
				deptNode2.put("iconFont", d2);
				treeJson.add(deptNode2);
			}
		}else if(range==2){
			// Range 2 lists the user's virtual departments flat under root. The raw list elements
			// are cast to VUserModel, and a department is kept only if it is cached and its unit
			// exists and isActive().
			List h = VUserCache.getListOfUid(getContext().getUID());
			Iterator it =h.iterator();
			while (it.hasNext()) {
				VUserModel model = (VUserModel) it.next();
				VDeptModel deptModel = VDeptCache.getModel(model.getDeptId());
				if (deptModel == null) {
					continue;
				}
				VUnitModel vc = VCompanyCache.getModel(deptModel.getUnitId());
				if (vc != null && vc.isActive()) {
					String selectValue;
					if(fullPath) {
						selectValue = deptModel.getPathId()+"|"+deptModel.getPathName();
					} else {
						selectValue = deptModel.getId()+"|"+deptModel.getName();
					}
					JSONObject vdeptNode = new JSONObject();
					vdeptNode.put("id", "AWS_NODE_OD_ID_"+deptModel.getId());
					vdeptNode.put("name", deptModel.getPathName());
					vdeptNode.put("type", "MyMapDepartment");
					vdeptNode.put("pid", "root");
					vdeptNode.put("requestType", "Department");
					vdeptNode.put("selectValue",selectValue);
					vdeptNode.put("open", false);
					JSONObject vd2 = new JSONObject();
					vd2.put("code", "&#59318;");
					vd2.put("color", "#555555");
					vdeptNode.put("iconFont", vd2);
					treeJson.add(vdeptNode);
				}
			}
		}else{
			// The default range walks companies in CompanyCache.SORT_ORDERINDEX order. A company
			// is shown to a security master, a company manager or a read-only company manager.
			Iterator<CompanyModel> h = CompanyCache.getCache().iteratorSorted(CompanyCache.SORT_ORDERINDEX);
			while (h.hasNext()) {
				CompanyModel companyModel = h.next();
				if(GradeSecurityUtil.isSecurityMaster(getContext().getUID())||SecurityUtil.isCompanyManager(getContext(), companyModel.getId())||SecurityUtil.isCompanyReadonlyManager(getContext(), companyModel.getId())) {
					boolean isComManager = false;
					// A read-only company manager still sees the company, but isManager stays
					// false and cls becomes "disable".
					if(GradeSecurityUtil.isSecurityMaster(getContext().getUID())||SecurityUtil.isCompanyManager(getContext(), companyModel.getId())) {
						isComManager = true;
					}
					JSONObject companyNode = new JSONObject();
					companyNode.put("id", "AWS_NODE_OC_ID_"+companyModel.getId());
					companyNode.put("name", companyModel.getName());
					companyNode.put("type", "Company");
					companyNode.put("pid", "root");
					companyNode.put("open", false);
					companyNode.put("cls", isComManager?"":"disable");
					companyNode.put("isManager", isComManager);
					JSONObject c = new JSONObject();
					c.put("code", "&#59128;");
					c.put("color", "#1296db");
					companyNode.put("iconFont", c);
					treeJson.add(companyNode);
					// Only layer-1 departments of each company are built here. Their children come
					// from getJsonTreeOfORG, given the department id held in param1.
					List rootDepartmentList = DepartmentCache.getDepartmentListOfLayer(1,companyModel.getId());
					for ( int rootDepartmentP = 0; rootDepartmentP < rootDepartmentList.size(); rootDepartmentP++) {
						DepartmentModel rootDepartmentModel = (DepartmentModel) rootDepartmentList.get(rootDepartmentP);
						// checkSeeForDepartment decides whether the node appears at all.
						// isDeptWriteMaster only decides whether it is enabled, so a visible
						// department can still be marked "disable".
						if(GradeSecurityUtil.checkSeeForDepartment(getContext().getUID(), rootDepartmentModel.getId())) {
							boolean isManager = false;
							if(GradeSecurityUtil.isDeptWriteMaster(rootDepartmentModel.getId(), getContext().getUID())) {
								isManager = true;
							}
							String selectValue;
							if(fullPath) {
								selectValue = rootDepartmentModel.getPathIdOfCache()+"|"+rootDepartmentModel.getPathNameOfCache();
							} else {
								// Apostrophes are escaped as &#39; only in the short form; the
								// full path form is used as cached.
								selectValue = rootDepartmentModel.getId()+"|"+rootDepartmentModel.getName().replaceAll("'", "&#39;");
							}
							JSONObject node = new JSONObject();
							node.put("id", "AWS_NODE_OD_ID_"+rootDepartmentModel.getId());
							node.put("name", rootDepartmentModel.getName());
							node.put("requestType", "Department");
							node.put("type", "MyMapDepartment");
							node.put("param1", rootDepartmentModel.getId());
							node.put("param2",fullPath);
							node.put("pid",  "AWS_NODE_OC_ID_"+companyModel.getId());
							node.put("open", false);
							node.put("FULLDEPTNAME", rootDepartmentModel.getPathNameOfCache());
							node.put("FULLDEPTID", rootDepartmentModel.getPathIdOfCache());
							JSONObject vd2 = new JSONObject();
							vd2.put("code", "&#59318;");
							vd2.put("color", "#555555");
							node.put("iconFont", vd2);
							node.put("selectValue",selectValue);
							node.put("cls", isManager?"":"disable");
							node.put("isManager", isManager);
							treeJson.add(node);
						}
					}
				}
			}
		}
		//合并页面模板
		Map<String, Object> macroLibraries = new HashMap<String, Object>(5);
		//来自表格组件时使用传入的业务模型
		if(grid) {
			// From a grid, the caller's entityName is used and a close button calling
			// parent.closeDepartmentDialog() is added; otherwise BO_PUB_TMP is used and no
			// closeBut key is set. The if unboxes grid, so a null grid throws.
			macroLibraries.put("entityName", entityName);
			macroLibraries.put("closeBut", "<input type=button value='<I18N#"+I18nRes.findValue("_bpm.platform", "关闭窗口")+">'  class ='button' onClick=\"parent.closeDepartmentDialog();return false;\"   border='0'>");
		} else {
			macroLibraries.put("entityName", "BO_PUB_TMP");
		}
		macroLibraries.put("treeJson", treeJson);
		macroLibraries.put("treeList", treeList.toString());
		macroLibraries.put("valueType",valueType);
		macroLibraries.put("sid",getSIDFlag());
		macroLibraries.put("grid",String.valueOf(grid));
		// Booleans and field names go into the template as strings. idfn and namefn are the
		// config's "idfn" and "namefn" when present, else the idField and nameField arguments.
		macroLibraries.put("fillName",""+fillName);
		macroLibraries.put("fillId",""+fillId);
		macroLibraries.put("nameField",""+namefn);
		macroLibraries.put("idField",""+idfn);
		
		
		// The template file is resolved under the _bpm.platform app and filled from
		// macroLibraries.
		return HtmlPageTemplate.merge("_bpm.platform","console.m.org.dept.tree.htm", macroLibraries);
	}
	
	/**
	 * 搜索指定关键字的部门树信息,输出JSON
	 * @param condition
	 * @return
	 */
	public String searchDepartment(String condition){
		// Scans every cached department and keeps those the user can write-manage whose uppercased
		// path name contains condition. condition is not uppercased, so any letters in it must
		// already be uppercase to match. An empty condition matches every permitted department.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray departmentArray = new JSONArray();
		Map<Integer,DepartmentModel> map = new HashMap<Integer,DepartmentModel> ();
		Iterator<DepartmentModel> departmentList = DepartmentCache.getCache().iterator();

		String uid=super.getContext().getUID();
		while(departmentList.hasNext()){
			DepartmentModel  model= departmentList.next();
			boolean hasAC=GradeSecurityUtil.isDeptWriteMaster(model.getId(),uid);//判断是否有该部门的管理权限
			if(hasAC&&model.getPathNameOfCache().toUpperCase().indexOf(condition)>-1){
				map.put(map.size(), model);
				JSONObject jo = new JSONObject();
				jo.put("id", model.getId());
				// Name and path have apostrophes escaped; pathId and no are put as they are.
				jo.put("name", model.getName().replaceAll("'", "&#39;"));
				jo.put("path", model.getPathNameOfCache().replaceAll("'", "&#39;"));
				jo.put("no", model.getNo());
				jo.put("pathId", model.getPathIdOfCache());
				departmentArray.add(jo);
			}
		}
		// The result is an OK response whose "array" key holds the matches; no match gives an
		// empty array rather than an error.
		ro.put("array", departmentArray);
		return ro.toString();
	}
	
	/**
	 * 获取组织机构树的json结构
	 * @param requestType 节点类型 Department 或 VD
	 * @param param1	请求节点的部门Id
	 * @param param2	返选择值是否为全路径
	 * @param param3	父节点ID
	 * @return			返回Json格式
	 */
	public String getJsonTreeOfORG(String requestType,String param1,String param2,String param3){
		boolean isConsole=false;
		// A param2 such as "true^console" becomes "true" and switches on console filtering. The
		// cut is at the first "^", so the rest of param2 must hold no other "^".
		if(param2.endsWith("^console")){//代表是从管理后台调用
			param2=param2.substring(0,param2.indexOf("^"));
			isConsole=true;
		}
		String uid=super.getContext().getUID();
		StringBuilder jsonStr = new StringBuilder("[");
		// Only "Department" and "VD" are handled; any other requestType returns "[]".
		if(requestType.equals("Department")) {
			String rootDepartmentId=param1;
			// A null child list leaves the result as "[]".
			List subDepartmentList=DepartmentCache.getSubDepartments(rootDepartmentId);
			if(subDepartmentList!=null){
				for(int i=0;i<subDepartmentList.size();i++) {		//子部门
					DepartmentModel departmentModel = (DepartmentModel)subDepartmentList.get(i);
					if(isConsole){
						// In console mode a child is kept by the department permission check.
						// Otherwise it is kept only if the department is valid, whatever the
						// user's rights.
						boolean hasAC=GradeSecurityUtil.hasPermissionOfDepartment(uid, departmentModel.getId(),true);
						if(!hasAC){
							continue;
						}
					}else{
						if(!departmentModel.isValid()){
							continue;
						}
					}
					jsonStr.append(getJsonOfDepartment(departmentModel,param2,param3)).append(',');
				}
			}
			
		}else if(requestType.equals("VD")) {
			String rootDepartmentId=param1;
			// Virtual child departments are added with no permission or validity filter.
			List<VDeptModel> subDepartmentList=VDeptCache.getSubDepartmentList(rootDepartmentId);
			if(subDepartmentList!=null){
				for(int i=0;i<subDepartmentList.size();i++) {		//子部门
					VDeptModel vDepartmentModel = subDepartmentList.get(i);
					jsonStr.append(getJsonOfDepartment(vDepartmentModel,param2,param3)).append(',');
				}
			}
			
		}
		// Every appended node is followed by a comma, so when anything was appended the last
		// character is that comma and is removed. An empty list has no comma, so "[" is left as it
		// is.
		if(jsonStr.toString().lastIndexOf(",")>-1) {
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');
		// I18N tags in the built JSON are replaced using the current user's language.
		return ReplaceKey.replaceI18NTag("_bpm.platform",getContext().getLanguage(),jsonStr.toString());
	}
	
	/**
	 * 将部门节点参数转Json串
	 * @param model		
	 * @param isFullPath	返选择值是否为全路径 String
	 * @param pid	父节点ID
	 * @return	节点Json串
	 */
	private String getJsonOfDepartment(DepartmentModel model,String isFullPath,String pid) {
		String selectValue = "";
		// Only the exact string "true" selects the full path form; the caller has already stripped
		// any "^console" suffix.
		if(isFullPath.equals("true")) {
			selectValue=model.getPathIdOfCache()+"|"+model.getPathNameOfCache();
		} else {
			selectValue=model.getId()+"|"+model.getName();
		}
		boolean isManager = false;
		if(GradeSecurityUtil.isDeptWriteMaster(model.getId(), getContext().getUID())) {
			isManager = true;
		}
		// The company is read without a null check, so its name and number further down need the
		// department's company to be in CompanyCache.
		CompanyModel companyModel=CompanyCache.getModel(model.getCompanyId());
		JSONObject jsonStr=new JSONObject();
		jsonStr.put("id", "AWS_NODE_OD_ID_"+model.getId());
		jsonStr.put("name", model.getName().replaceAll("'", "&#39;"));
		JSONObject vd2 = new JSONObject();
		vd2.put("code", "&#59318;");
		vd2.put("color", "#555555");
		jsonStr.put("iconFont", vd2);
		jsonStr.put("pid", pid);
		// FULLDEPTPATH and FULLDEPTID both hold the cached path id; only FULLDEPTPATH has
		// apostrophes escaped.
		jsonStr.put("FULLDEPTPATH", model.getPathIdOfCache().replaceAll("'", "&#39;"));
		jsonStr.put("param1", model.getId());
		jsonStr.put("param2", isFullPath);
		jsonStr.put("selectValue", selectValue);
		jsonStr.put("open", false);
		jsonStr.put("FULLDEPTNAME", model.getPathNameOfCache().replaceAll("'", "&#39;"));
		jsonStr.put("FULLDEPTID", model.getPathIdOfCache());
		jsonStr.put("requestType", "Department");
		jsonStr.put("COMPANYNAME",companyModel.getName());
		jsonStr.put("COMPANYID",model.getCompanyId());
		jsonStr.put("COMPANYNO",companyModel.getNo());
		jsonStr.put("DEPTNAME",model.getName());
		jsonStr.put("DEPTID",model.getId());
		jsonStr.put("DEPTFULLPATHID",model.getPathIdOfCache());
		jsonStr.put("DEPTFULLPATHNAME",model.getPathNameOfCache().replaceAll("'", "&#39;"));
		jsonStr.put("DEPTNO",model.getNo());
		jsonStr.put("DEPTZONE",model.getZone());
		jsonStr.put("EXT1",model.getExt1());
		jsonStr.put("EXT2",model.getExt2());
		jsonStr.put("EXT3",model.getExt3());
		jsonStr.put("EXT4",model.getExt4());
		jsonStr.put("EXT5",model.getExt5());
		jsonStr.put("type", "MyMapDepartment");
		// The enabled state follows the same isDeptWriteMaster rule as the layer-1 nodes in
		// getTree, so expanded children stay consistent with their roots.
		jsonStr.put("cls", isManager?"":"disable");
		jsonStr.put("isManager", isManager);		
		return jsonStr.toString();
	}
	
	/**
	 * 将虚拟部门参数转Json串
	 * @param model
	 * @param isFullPath 返选择值是否为全路径 String
	 * @param pid 父节点ID
	 * @return 节点Json串
	 */
	private String getJsonOfDepartment(VDeptModel model,String isFullPath,String pid) {
		// Unlike the DepartmentModel overload, this node has no company fields and no manager or
		// "cls" fields, and names and paths are not escaped.
		String selectValue = "";
		if(isFullPath.equals("true")) {
			selectValue=model.getPathId()+"|"+model.getPathName();
		} else {
			selectValue=model.getId()+"|"+model.getName();
		}
		JSONObject jsonStr = new JSONObject();
		jsonStr.put("id", "AWS_NODE_OD_ID_"+model.getId());
		jsonStr.put("name", model.getName());
		JSONObject vd2 = new JSONObject();
		vd2.put("code", "&#59318;");
		vd2.put("color", "#555555");
		jsonStr.put("iconFont", vd2);
		jsonStr.put("pid", pid);
		jsonStr.put("FULLDEPTPATH", model.getPathId());
		jsonStr.put("param1", model.getId());
		jsonStr.put("param2", isFullPath);
		jsonStr.put("selectValue", selectValue);
		jsonStr.put("open", false);
		jsonStr.put("FULLDEPTNAME", model.getPathName());
		jsonStr.put("FULLDEPTID", model.getPathId());
		// requestType is "Department" here as well, the same value the DepartmentModel overload
		// sets.
		jsonStr.put("requestType", "Department");
		jsonStr.put("DEPTNAME", model.getName());
		jsonStr.put("DEPTID", model.getId());
		jsonStr.put("DEPTNO", model.getNo());
		jsonStr.put("EXT1", model.getExt1());
		jsonStr.put("EXT2", model.getExt2());
		jsonStr.put("EXT3", model.getExt3());
		jsonStr.put("EXT4", model.getExt4());
		jsonStr.put("EXT5", model.getExt5());
		jsonStr.put("type", "MyMapDepartment");
		return jsonStr.toString();
	}
}
