/*
 * Serves the console pages and JSON actions for managing permission groups and their categories.
 * Page methods fill HTML templates for the category list, the group list within one category and
 * the group editor. getSecurityGroupJsonData feeds those lists with paged rows built from
 * PermissionCache. Mutating methods write through PermissionDaoFactory, DBSql or
 * AccessControlDaoFactory and answer with a ResponseObject string that stays an error until ok()
 * is called. What a caller sees depends on their grade: super master, security master, or manager
 * of a category through platform.secGroupAdmin access entries.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.dao.AccessControlDaoFactory;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityGroupCardWeb extends ActionWeb {

	/**
	 * Page-type codes passed to getSecurityGroupForm; the template receives them as the decimal
	 * string of pageType to choose which editor tab to show.
	 */
	public static final int PAGE_TYPE_BASE = 0;

	public static final int PAGE_TYPE_APP_MODEL = 1;

	public static final int PAGE_TYPE_DOCUMENT_LAYER = 2;

	public static final int PAGE_TYPE_WORKFLOW = 3;

	/**
	 * 功能角色
	 */
	public static final int PAGE_TYPE_FUNCTION_ROLE = 4;

	/**
	 * 用户
	 */
	public static final int PAGE_TYPE_USER = 9;

	/**
	 * 机构角色
	 */
	public static final int PAGE_TYPE_ROLE = 8;

	public SecurityGroupCardWeb(UserContext me) {
		super(me);
	}

	public String getSecurityCategoryList() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("page_title", "权限组分类");
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("isSuperMaster",GradeSecurityUtil.isSuperMaster(getContext().getUID()));
		String btn="<div class=\"awsui-btn-group\">"
				  +"<button id='add' type='button' class='awsui-btn awsui-btn-blue' style='margin-right:10px;'>新建</button>"
                  +"<button id='delete' type='button' class='awsui-btn awsui-btn-danger' style='margin-right:10px;'>删除</button>"
				  +"</div><div class=\"awsui-btn-group\"><button id='merge' type='button' class='awsui-btn' style='margin-right:10px;'>合并分类</button></div>";
		
		// The new, delete and merge buttons are emitted only for super masters or security
		// masters; everyone else gets an empty string.
		macroLibraries.put("btn", !GradeSecurityUtil.isSuperMaster(getContext().getUID())&& !GradeSecurityUtil.isSecurityMaster(getContext().getUID())?"":btn);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.root.htm", macroLibraries);
	}
	
	public String mergeCategory(String categorys,String newCategory) {
		// categorys is a sheet-encoded string. The record count sits between _AWSSHEETMODIFYCOUNT{
		// and }AWSSHEETMODIFYCOUNT_, and record i sits between _AWSSHEETMODIFYRECORDi{ and
		// }AWSSHEETMODIFYRECORDi_.
		UtilString usData = new UtilString(categorys);
		int modifyRecordCount = 0;
		try {
			modifyRecordCount = Integer.parseInt(usData.matchValue(
					"_AWSSHEETMODIFYCOUNT{", "}AWSSHEETMODIFYCOUNT_"));
		} catch (Exception e) {
			// A missing or non-numeric count becomes 0. No rows are then touched, but the caches
			// are still reloaded and success is returned.
			modifyRecordCount = 0;
		}
		ResponseObject r = ResponseObject.newErrResponse();
		try
		{
			
		    for (int i = 0; i < modifyRecordCount; i++) {
				String categoryName= usData
						.matchValue(new StringBuilder()
								.append(("_AWSSHEETMODIFYRECORD"))
								.append(i).append("{").toString(),
										new StringBuilder().append("}AWSSHEETMODIFYRECORD")
										.append(i).append("_").toString());
		    	   	
	    	    // Blank record values are skipped, so an empty category name never drives an
	    	    // update.
	    	    if(categoryName.trim().length()!=0)
	    	    { 
	    	    	String sql="update SYS_PERMISSION set categoryname=:newCategory where categoryname=:categoryName";
	    	    	Map<String, Object> map = new HashMap<String, Object>();
					map.put("newCategory",newCategory );
					map.put("categoryName",categoryName );
					DBSql.update(sql,map);
	    	    	
	    	    	// Manager rights are stored as platform.secGroupAdmin entries keyed by
	    	    	// category name, as the checks in getSecurityGroupForm use. They are renamed
	    	    	// too, so managers of a merged category keep their rights over the moved
	    	    	// groups.
	    	    	String	sql1="UPDATE SYS_AC set RESOURCEID=:newCategory where RESOURCETYPE='platform.secGroupAdmin' and RESOURCEID=:categoryName";

	    	    	Map<String, Object> map1 = new HashMap<String, Object>();
					map1.put("newCategory",newCategory );
					map1.put("categoryName",categoryName );
					DBSql.update(sql1,map1);
				}
			}
        }
		catch(Exception e)
		{
			// Any failure returns its message, or a generic one when the message is null, and
			// skips the cache reload.
			r.msg(e.getMessage() == null ? "合并发生错误" : e.getMessage());
			return r.toString();
		}
	    
		// Both caches are rebuilt because the SQL updates bypass them, and the group lists and
		// permission checks read from these caches.
		PermissionCache.getCache().reload(true);
		AccessControlCache.getCache().reload(true);
		r.ok();
		return r.toString();
	}

	public String modifyCategory(String category, String newCategory) {
		ResponseObject ro = ResponseObject.newErrResponse();
		try {
			PermissionDaoFactory.createPermission().modifyCategory(category,
					newCategory);
		} catch (Exception e) {
			// Failures are printed to stderr and a generic message is returned; the caller gets no
			// exception detail.
			e.printStackTrace(System.err);
			ro.msg("修改权限组名称失败，详情请检查日志");
			return ro.toString();
		}
		ro.ok();
		return ro.toString();
	}
	public String getSecurityGroupList(String categoryName) {
		
		// A null or empty category falls back to the category overview page.
		if (categoryName == null || categoryName.length() == 0) 
		{
			return getSecurityCategoryList();
		}
		// Managers of this category and security masters get isManager true; the template receives
		// the flag unchanged.
		boolean isManager=SecurityUtil.hasSecGroupManagerSec(getContext(), categoryName)||GradeSecurityUtil.isSecurityMaster(getContext().getUID());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Breadcrumb: a link back to the category root, followed by the escaped category name.
		macroLibraries.put(
				"page_title",
				new StringBuilder().append("<a href='' onclick=\"listRoot('")
						.append("CONSOLE_M_SEC_GROUP_CATEGORY_LIST")
						.append("');return false;\">权限组分类</a><b>&raquo;</b>"
								).append(Html.escape(categoryName)).toString());
		macroLibraries.put("isManager", isManager);
		macroLibraries.put("categoryName", categoryName);
		macroLibraries.put("sid", getSIDFlag());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.list.htm",macroLibraries);
	}
	
	public String getSecurityGroupJsonData(String categoryName,String currentPage,String limit) {
	    // Page numbers are 1-based, with 0 treated as 1. For example, currentPage "3" with limit
	    // "10" gives start 20 and rows 20 to 29. Non-numeric input throws NumberFormatException.
	    int start = Integer.valueOf(currentPage)==0?1:Integer.valueOf(currentPage);  //当前页数
	    int end = Integer.valueOf(limit); //当前页数条数
	    start=(start-1)*end;
	    //延时加载的数据集合
	    List<JSONObject> list=new ArrayList<JSONObject>();
	    JSONObject json=new JSONObject();
	    // Without a category the rows are categories; with one they are the groups in it. Either
	    // way the full row list is built first and sliced afterwards.
	    if(categoryName==null||categoryName.length()==0)//分类
	    { 
	    	String buttons="";
		    String category="";
	    	String [] groups = PermissionCache.getCategorys();  
	    	for(int i=0;i<groups.length;i++)
	    	{
	    		// A category is listed only if the caller manages it or is a security master.
	    		if(!SecurityUtil.hasSecGroupManagerSec(getContext(), groups[i])&&!GradeSecurityUtil.isSecurityMaster(this.getContext().getUID())) continue;
	    		JSONObject jsonObj = new JSONObject();
	    		String groupName=groups[i];
                // The display name is HTML-escaped with double quotes also encoded, while the
                // onclick argument is JavaScript-encoded, because the two land in different
                // contexts.
                groupName=Html.escape(groupName).replace("\"", "&quot;");
                String groupArg=Html.encodeForJavaScript(groups[i]);
	    		// secNum is the number of groups the cache holds for this category.
	    		int size=PermissionCache.getListOfCategory(groups[i]).size();
	    		
	    		//权限
	        	   buttons = new StringBuilder()
	        	   	  .append("<a href='' onclick=\"modifySecurityCategory('")
	        	   	  .append(groupArg).append("');return false;")
	        	   	  .append("\"><span awsui-qtip='修改'><i class='awsui-iconfont' style='font-size:13px;color:#e69b43;cursor:pointer;'>&#58934;</i></span></a>&nbsp;&nbsp;")
	        	   	  .append("<a href='' onclick=\"openAc('")
			          .append(groupArg).append("','")
			          .append("platform.secGroupAdmin")
			          .append("');return false;\"><span awsui-qtip='二级管理员'><i class='awsui-iconfont' style='font-size:13px;color:#E8574E;cursor:pointer;'>&#59212;</i></span></a>").toString();
	        	   	  
		     	if(!SecurityUtil.hasSecGroupManagerSec(getContext(), groups[i])&&!GradeSecurityUtil.isSecurityMaster(this.getContext().getUID()))
		     	{
	    			buttons="";
	    		}
	    		
	    	   category =
					new StringBuilder().append("<span><i class='awsui-iconfont' style='font-size:15px;color:#e69b43;cursor:pointer;'>&#58995;</i></span>&nbsp;")
					.append("<a href='' onclick=\"listDetial(frmMain,'").append(groupArg).append("','")
				    .append("CONSOLE_M_SEC_GROUP_LIST")
					.append("');return false;\">")
					.append(groupName.replace(" ", "&nbsp;")).append("</a>").toString();
	    		
                jsonObj.put("secCategory", category);
	    		jsonObj.put("operation", buttons);
	    		jsonObj.put("secNum", size);  
	    		// val keeps the raw, unescaped category name.
	    		jsonObj.put("val", groups[i]);
	    		list.add(jsonObj);
	    	}
	    }
	    else  //某个分类权限组
	    { 
	    	List<PermissionModel> permissions = PermissionCache.getListOfCategory(categoryName);
	    	 // One manager flag is computed for the whole category and copied into each row.
	    	 boolean isManager=SecurityUtil.hasSecGroupManagerSec(getContext(), categoryName);
	    	String css1="";
	    	String css2="";
	    	if (permissions != null) 
			{
	    		for (int i = 0; i < permissions.size(); i++) 
				{
	    		    PermissionModel model = permissions.get(Integer.valueOf(i));
	    		    String permissionName=Html.escape(model.getPermissionName());
	    		    String permissionArg=Html.encodeForJavaScript(model.getPermissionName());
	    		    
	    		    // Groups with no association in PermissionAssnCache are wrapped in gray font
	    		    // with a tooltip. css1 and css2 are reset on every pass so the styling never
	    		    // carries over to the next row.
	    		    if(!PermissionAssnCache.existAssn(model.getId()))
	    		    { 
	    		    	css1 = "<font color='gray' awsui-qtip='该权限组未被使用'>";
	    		    	css2 = "</font>";
	    		    }
	    		    else
	    		    {
	    		    	css2 = "";
	    		    	css1 = "";
	    		    }
	    		  //权限
	        	   String buttons = new StringBuilder()
	                            .append("<a href='' onclick=\"openSecurity(frmMain,'")
	                            .append(model.getId()).append("','")
	                            .append("CONSOLE_M_SEC_GROUP_OPEN").append("','")
	                            .append(permissionArg).append("')")
	                            .append("; return false;\"><span awsui-qtip='修改'><i class='awsui-iconfont' style='font-size:13px;color:#e69b43;cursor:pointer;'>&#58934;</i></span></a>")
	        	                 .toString();
	        	   JSONObject jsonObj = new JSONObject();
	        	   jsonObj.put("group", new StringBuilder().append(css1).append("<a href='' onclick=\"openSecurity(frmMain,'")
	                             .append(model.getId()).append("','") 
				                 .append("CONSOLE_M_SEC_GROUP_OPEN").append("','") 
				                 .append(permissionArg).append("'); return false;\">")
				                 .append(permissionName.replace(" ", "&nbsp;")).append("</a>")
				                 .append(css2).toString());
				   jsonObj.put("operation", buttons);  
				   jsonObj.put("desc", new StringBuilder().append(css1).append(model.getPermissionDesc() == null ? null : Html.escape(model.getPermissionDesc())).append(css2).toString());  
				   jsonObj.put("id", model.getId());  
				   jsonObj.put("isManager", isManager);
				   list.add(jsonObj);
				}
	    	
			}
	    }
		JSONArray  returnJson=new JSONArray(); 
	    // Indexes past the end are skipped, so a last page holds fewer rows and a page beyond the
	    // end yields an empty data array; totalRecords is always the full count.
	    for(int i=start;i<start+end;i++){
	        if(i<=list.size()-1)
	            returnJson.add(list.get(i));
	    }
	    json.put("totalRecords",list.size());//数据总条数
	    // curPage echoes the raw request value, so a requested page 0 is reported as 0 although
	    // page 1 was served.
	    json.put("curPage", currentPage);//当前页数
	    json.put("data",returnJson); //每页数据
	    return json.toString();
	}
	
	/**
	 * 获取权限组编辑页面
	 * @return String
	 */
	public String getSecurityGroupForm(String groupId,int pageType) {
		String sid = getContext().getSessionId();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// isBPA tells the template whether that app is active.
		boolean isBPA=SDK.getAppAPI().isActive("com.evvalio.apps.coe.bpa");
		
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);

		String isAccess="false";
       	// isAccess takes one of three values: "none" for super masters, otherwise "true" or
       	// "false" from the MANAGER check on the group's category.
       	if(GradeSecurityUtil.isSuperMaster(getContext().getUID()))
		{
			isAccess="none";
		}
	    else
	    {
	    	isAccess = String.valueOf(AccessControlAPI.getInstance().havingPermission(getContext(), "platform.secGroupAdmin", sercurityGroupmodel.getCategoryName(), SecurityGroupACCM.MANAGER.getType()));
	    }

		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("sessionId",sid);
		macroLibraries.put("groupId",groupId);
		macroLibraries.put("pageType",Integer.toString(pageType));
		macroLibraries.put("groupName",Html.escape(PermissionCache.getModel(groupId).getPermissionName()));
		macroLibraries.put("ASPModel","false");
		macroLibraries.put("isAccess",isAccess);
		macroLibraries.put("isBPA",isBPA);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.htm",macroLibraries);
   }
	
	public String removeSecurityGroup(String idList,String category) {
		UtilString myStr = new UtilString(idList);
		ResponseObject r = ResponseObject.newErrResponse();
		// idList holds group ids separated by single spaces. They are deleted in order, and the
		// first failure stops the loop, so later ids are not tried.
		List<String> myArray = myStr.split(" ");
		try {
			for (int i = 0; i < myArray.size(); i++) {
				PermissionDaoFactory.createPermission().delete(myArray.get(i).toString());
			}
		} catch (Exception e) {
			// Messages containing the CONSOLE group marker are shown as they are; others are
			// replaced by a generic message. The cache is reloaded only after every delete
			// succeeds.
			if (e.getMessage().indexOf("CONSOLE权限组") > -1) {
				r.msg(e.getMessage());
			} else {
				r.msg("删除表单模型失败，详情请检查日志");
			}
			e.printStackTrace(System.err);
			return r.toString();
		}
		PermissionCache.getCache().reload(true);
		r.ok();
		return r.toString();
	}
	
	public String createSecGroupCategory(String categoryName, String perminssionName,String perminssionDesc)
	{
		ResponseObject ro = ResponseObject.newErrResponse();
		PermissionModel model=new PermissionModel();
		model.setPermissionName(perminssionName);
		model.setCategoryName(categoryName);
		model.setPermissionDesc(perminssionDesc);
		model.setId(UUIDGener.getUUID());
		List<PermissionModel> models = PermissionCache
				.getListOfCategory(model.getCategoryName());
		// Same per-category, exact-match name check as the base-data tab uses.
		for (int i = 0; i < models.size(); i++) {
			PermissionModel m = models.get(i);
			if (model.getPermissionName().equals(m.getPermissionName())) {
				ro.msg("保存失败，[权限组名称]已存在，违反数据库唯一约束");
				return ro.toString();
			}
		}
		
		int r = PermissionDaoFactory.createPermission().insert(model);
		// insert returns -2 when the license limit is reached; the call then reports failure
		// instead of success.
		if(r == -2){
			ro.msg("超出Licence许可,请与软件供应商联系");
			return ro.toString();
		}
		ro.ok("新建成功");
		// A creator other than admin is granted MANAGER access on the category as a user-type
		// entry, which is the right later checks look for, so they can manage it afterwards.
		if (!getContext().getUID().equals("admin")) {
			AccessControlModel accessModel = new AccessControlModel();
			accessModel._resourceId = categoryName;
			accessModel._resourceType = "platform.secGroupAdmin";
			accessModel._accessModel =SecurityGroupACCM.MANAGER.getType();			
			accessModel._assignmentId = getContext().getUID();
			accessModel._assignmentType = "user";
			
			AccessControlDaoFactory.creatAccessControl().insert(accessModel);
		}
		return ro.toString();	
	}
	
	/**
	 * 删除分类(分类下权限组也一并删除)
	 * @param categorys
	 * @return
	 */
	public String removeSecGroupCategory(String categorys)
	{
		ResponseObject ro = ResponseObject.newErrResponse();
		// The groups of every category named in categorys are collected from the cache and deleted
		// one by one; the response is ok only if all deletes succeed.
		List<PermissionModel> permisses = PermissionCache.getListOfCategorys(categorys);
		try {
			for(int i=0;i<permisses.size();i++)
			{
				PermissionModel model=permisses.get(Integer.valueOf(i));
				PermissionDaoFactory.createPermission().delete(model.getId());
			}
			ro.ok();
		} catch (Exception e) {
			if (e.getMessage().indexOf("CONSOLE权限组") > -1) {
				ro.msg(e.getMessage());
			} else {
				ro.msg("删除失败，详情请查看错误日志");
			}
			e.printStackTrace(System.err);
		}
		return ro.toString();
	}
}
