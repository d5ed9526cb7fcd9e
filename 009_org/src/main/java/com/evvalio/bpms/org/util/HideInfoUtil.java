/*
 * Masks a user's mobile or office phone when the user holds any role listed in an app property.
 * The pc device type and all other types use separate keys. Roles are compared as category/name
 * strings built from the user's role maps plus the user's own role.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

public class HideInfoUtil {
	//获取用户的手机
	public static String getMobile(UserModel user,String deviceType){
		String rolesHideMobile = null;
		if(deviceType.equals("pc")){
			rolesHideMobile = SDK.getAppAPI().getProperty("com.evvalio.apps.entaddress", "rolesHideMobileOfPC");
		}else{
			rolesHideMobile = SDK.getAppAPI().getProperty("com.evvalio.apps.entaddress", "rolesHideMobile");
		}
		// Values of two characters or fewer are never masked, which also keeps substring(0, 3) in
		// range; 5551234567 becomes 555xxxxxxxx.
		if(!UtilString.isEmpty(rolesHideMobile) && !UtilString.isEmpty(user.getRoleId()) && !UtilString.isEmpty(user.getMobile()) && user.getMobile().length()>2){
			List<String> roles = getRoleNamesOfUser(user);
			if(roles.size()>0){
				// Entries are trimmed before matching, so "A/B, C/D" matches role C/D. Matching is
				// exact and case-sensitive.
				String[] roleNames = rolesHideMobile.split(",");
				for(String roleName:roleNames){
					if(roles.contains(roleName.trim())){//等于指定的角色，则返回 隐藏后的手机号
						return user.getMobile().substring(0, 3)+"xxxxxxxx";
					}
				}
			}
		}
		return user.getMobile();
	}
	
	//获取用户的办公电话
	public static String getOfficeTel(UserModel user,String deviceType){
		String rolesHideOfficeTel = null;
		if(deviceType.equals("pc")){
			rolesHideOfficeTel = SDK.getAppAPI().getProperty("com.evvalio.apps.entaddress", "rolesHideOfficeTelOfPC");
		}else{
			rolesHideOfficeTel = SDK.getAppAPI().getProperty("com.evvalio.apps.entaddress", "rolesHideOfficeTel");
		}
		if(!UtilString.isEmpty(rolesHideOfficeTel) && !UtilString.isEmpty(user.getRoleId()) && !UtilString.isEmpty(user.getOfficeTel()) && user.getOfficeTel().length()>2){
			List<String> roles = getRoleNamesOfUser(user);
			if(roles.size()>0){
				String[] roleNames = rolesHideOfficeTel.split(",");
				for(String roleName:roleNames){
					if(roles.contains(roleName.trim())){//等于指定的角色，则返回 隐藏后的办公电话
						// Office numbers keep three characters plus six x's whatever their length,
						// while mobiles get eight.
						return user.getOfficeTel().substring(0, 3)+"xxxxxx";
					}
				}
			}
		}
		return user.getOfficeTel();
	}
	
	//获取用户的所有角色名
	private static List<String> getRoleNamesOfUser(UserModel user){
		// A role found in several maps is added more than once; contains needs only one hit.
		List<String> roles = new ArrayList<String>();
		List<UserMapModel> usermaps = SDK.getORGAPI().getUserMaps(user.getUID());
		for (UserMapModel userMap : usermaps) {
			RoleModel roleModel = RoleCache.getModel(userMap.getRoleId());
			if(roleModel!=null){
				String fullName = roleModel.getCategoryName()+"/"+roleModel.getName();
				roles.add(fullName);
			}
		}
		RoleModel roleModel = RoleCache.getModel(user.getRoleId());
		if(roleModel!=null){
			String fullName = roleModel.getCategoryName()+"/"+roleModel.getName();
			roles.add(fullName);
		}
		return roles;
	}
}
