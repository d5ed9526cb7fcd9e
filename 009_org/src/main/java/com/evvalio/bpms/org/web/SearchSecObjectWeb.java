/*
 * Runs a quick search over all cached permission groups and returns one page of results as JSON. A
 * group is kept when the user may manage or read its category, or when the user is a security
 * master. The query is matched case-insensitively against category and name, and the match is
 * highlighted.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

public class SearchSecObjectWeb {
	
	private UserContext _me;
	
	public SearchSecObjectWeb(UserContext me){
		this._me = me;
	}
	
	
	/**
	 * 权限快速列表查询
	 * @param query
	 * @return
	 */
	public String getSecSearchResultToJSON(String query, int limit ,int currentPage) {
		// Upper-cased once so that all matching below ignores case.
		query=query.toUpperCase();
		// Pages start at 1: page 2 with limit 10 starts at index 10.
		int start = (currentPage-1)*limit;//分页起始位置
		JSONArray data = new JSONArray();//输出的数组
		JSONObject records = new JSONObject();
		Iterator<PermissionModel> map = PermissionCache.getCache().iterator();
		while (map.hasNext()) {
			PermissionModel model = map.next();
			String categoryName=model.getCategoryName();
			if(!SecurityUtil.hasSecGroupManagerSec(_me,categoryName) 
					&& !GradeSecurityUtil.isSecurityMaster(_me.getUID()) 
					&& !SecurityUtil.hasSecGroupReadOnlySec(_me,categoryName)
					){
				continue;
			}
			String  permissionName=model.getPermissionName();
			if(!categoryName.toUpperCase().contains(query) && !permissionName.toUpperCase().contains(query) ){
				continue;
			}
			JSONObject json = new JSONObject();//输出的json对象
			//分类名称		
			int index=categoryName.toUpperCase().indexOf(query.toUpperCase());
			if(index>-1){
				categoryName=categoryName.substring(0,index)+"<hl class='awsui-search-highlight'>"+categoryName.substring(index,query.length()+index)+"</hl>"+
							 categoryName.substring(query.length()+index,categoryName.length());				
			}
			json.put("category",categoryName );
			//权限名称
			int index1=permissionName.toUpperCase().indexOf(query.toUpperCase());
			if(index1>-1){
				permissionName=permissionName.substring(0,index1)+"<hl class='awsui-search-highlight'>"+permissionName.substring(index1,query.length()+index1)+"</hl>"+
								permissionName.substring(query.length()+index1,permissionName.length());
			}
			json.put("name","<span style='margin-right:2px;'>"+
							"<i class='awsui-iconfont' style='font-size:12px;color:#c07608;'>&#58894;</i>"+
							"</span>"+permissionName);
		    //跳转页面id
			json.put("params","sec,"+model.getId()+","+permissionName);
			json.put("desc", model.getPermissionDesc());
			data.add(json);
			
		} 
		JSONArray pageData = new JSONArray();//分页数据
		
		  // Copies only indexes from start to start+limit-1 that exist; a page past the end yields
		  // empty data while totalRecords still counts every match.
		  for(int i = start; i < start+limit && i <= data.size()-1; i ++){  
	            pageData.add(data.get(i));  
	      } 
		records.put("totalRecords", data.size());
		records.put("curPage", currentPage);
		records.put("data", pageData);
		return records.toString();
	}
	
	
	
}
