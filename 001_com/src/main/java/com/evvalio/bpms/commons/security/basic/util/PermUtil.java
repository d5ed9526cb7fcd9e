/*
 * Static helpers for permission checks and navigation. userIsOrgrole first matches the user's own
 * role and department against an orgId|orgType|roleId assignment string, then falls back to the
 * user's extra role mappings. The other helpers reorder navigation systems and parse URL query
 * parameters.
 */
package com.evvalio.bpms.commons.security.basic.util;

import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

public class PermUtil {

	/**
	 * Compares the third '|'-separated part with role; fewer than three parts throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean roleInOrgrole(String role,String assignmentId){
		String[] parts=assignmentId.split("\\|");
		return parts[2].equals(role);
	}
	/**
	 * 判断用户是否属于分配的组织角色
	 * @param u
	 * @param assignmentId
	 * @param ud
	 * @return
	 */
	public static boolean userIsOrgrole(UserModel u,String assignmentId,DepartmentModel ud){
		if(u!=null){
			if(ud==null){
				return false;
			}
			String[] parts=assignmentId.split("\\|");//orgId|orgType|roleId
			//组织对象ID
            String orgId=parts[0];
            //组织类型
            String orgType=parts[1];
            //角色ID
            String roleId=parts[2];

            // For type "c", ud must belong to company orgId; for type "d", the cached department
            // orgId must report isAncestor(ud). Any other type goes straight to the mappings.
            if("c".equals(orgType)){
                if(ud.getCompanyId().equals(orgId) && u.getRoleId().equals(roleId)){
                    return true;
                }
            }else if("d".equals(orgType)){
                DepartmentModel orgDepartment=  DepartmentCache.getModel(orgId);
                if(orgDepartment==null)return false;
                if(orgDepartment.isAncestor(ud)&&u.getRoleId().equals(roleId)){
                    return true;
                }
            }
            // Looked up on the first "d" mapping and reused for later mappings once it is found.
            DepartmentModel assignDepartment=null;
			List<UserMapModel> mapRoles= UserMapCache.getMapListOfUser(u.getUID());
			// Each mapping carries its own department and role, so the user can still match
			// through a secondary position when the primary one fails.
			for(UserMapModel m:mapRoles){
                DepartmentModel mapDepartment=DepartmentCache.getModel(m.getDepartmentId());
                if(mapDepartment==null)continue;
                if("c".equals(orgType)){
                    if(mapDepartment.getCompanyId().equals(orgId) && m.getRoleId().equals(roleId)){
                        return true;
                    }
                }else if("d".equals(orgType)){

                    if(assignDepartment==null){
                        assignDepartment=DepartmentCache.getModel(orgId);
                    }
                    if(assignDepartment==null){
                        continue;
                    }
                    if( assignDepartment.isAncestor(mapDepartment) && m.getRoleId().equals(roleId)){
                        return true;
                    }
                }
            }
		}
		return false;
	}
	
	/**
	 * 系统导航职能角色排列顺序 默认为最后一个
	 * @param systemList
	 * @return
	 */
	public static List<NavigationSystemModel> getNavigationSystemListByResort(
			Iterator<NavigationSystemModel> systemList) {
		List<NavigationSystemModel> list=Cache.iteratorToList(systemList);
        // Only the first system navigation entry is moved, and break stops the loop before the
        // moved item is revisited; for example, [A, S, B] becomes [A, B, S].
        for(int i=0;i<list.size();i++){
        	NavigationSystemModel navigationSystemModel=list.get(i);
        	 if(NavigationUtil.isSystemNavigation(navigationSystemModel)){
                 list.remove(i);
                 list.add(navigationSystemModel);
                 break;
             }
        }
		return list;
	}
	
	/***
	 * 获取地址参数
	 * @return
	 */
	public static JSONObject getUrlParams(String url){
		JSONObject json=new JSONObject();
		if(!UtilString.isEmpty(url)){
			// Only urlParts[1] is read, so any text after a second '?' is dropped.
			String[] urlParts=url.split("\\?");
			if(urlParts.length>1){
				String[] params=urlParts[1].split("&");
				for(int i=0;i<params.length;i++){
					String param=params[i];
					if(!UtilString.isEmpty(param)){
						// Pairs without '=' or with an extra '=' are skipped, so a=1&b&c=x=y
						// yields only {"a":"1"}; a repeated key overwrites the earlier value, and
						// values are not URL-decoded.
						String[] keyValue=param.split("=");
						//只取形如key=value的参数
						if(keyValue.length==2){
							json.put(keyValue[0], keyValue[1]);
						}
						
					}
				}
			}
		}
		return json;
	}
}
