/*
 * Address-picker filter that limits visible departments and users to those linked to the app teams
 * the current user belongs to. The requester is taken from the dispatcher request, falling back to
 * "admin", and the userContext argument is not read. The department check and the user check each
 * rebuild the same set of UIDs on every call. That set holds each team's direct members plus every
 * user holding one of the team's roles. Companies always pass.
 */
package com.evvalio.bpms.commons.model;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 应用成员可见的用户
 */
public class AppTeamsMemberFilter implements AddressUIFilterInterface{

    @Override
    public boolean addressUIFlexCompanyFilter(UserContext userContext, CompanyModel companyModel, AdvancedAddressModel advancedAddressModel) {
        return true;
    }

    @Override
    public boolean addressUIFlexDepartmentFilter(UserContext userContext, DepartmentModel departmentModel, AdvancedAddressModel advancedAddressModel) {
        // Without a request-bound user context, team membership is looked up for "admin".
        UserContext me = DispatcherRequest.getUserContext();
		if(me == null){
			me = UserContext.fromUID("admin");
		}
        // Used as a set: keys are UIDs, the "0" values are never read, and a user reached both
        // directly and through a role is stored once.
        JSONObject users = new JSONObject();
        List<AppTeam> teams = AppPlatformConfig.getAppTeamsByMember(me.getUID());
        for (AppTeam team : teams) {
            List<String> members = team.getMembers();
            for (String uid : members) {
                users.put(uid, "0");
            }
            List<String> roleList = team.getRoles();
            for (String roleId : roleList) {
                List<UserModel> userListOfRole = UserCache.getUserListOfRole(roleId);
                for (UserModel user : userListOfRole) {
                    users.put(user.getUID(), "0");
                }
            }
        }
        // A department passes when any collected user's department has a cached path containing
        // the department id as a substring. For example, a path "d1/d2/d3" and department id "d2"
        // give true.
        for (String uid : users.keySet()) {
            UserModel user = UserCache.getModel(uid);
            // UIDs missing from the user cache, and users whose department is not cached, are
            // skipped rather than failing the check.
            if(user == null){
                continue;
            }
            DepartmentModel dModel = DepartmentCache.getModel(user.getDepartmentId());
            if(dModel != null){
                String fullPath = dModel.getPathIdOfCache();
                if(!UtilString.isEmpty(fullPath) && fullPath.indexOf(departmentModel.getId()) > -1){
                    return true;
                }
            }
        }
        // Reached when no collected user sits under this department, including when the requester
        // belongs to no team.
        return false;
    }

    @Override
    public boolean addressUIFlexUserFilter(UserContext userContext, UserModel userModel, AdvancedAddressModel advancedAddressModel) {
        UserContext me = DispatcherRequest.getUserContext();
		if(me == null){
			me = UserContext.fromUID("admin");
		}
        JSONObject users = new JSONObject();
        List<AppTeam> teams = AppPlatformConfig.getAppTeamsByMember(me.getUID());
        for (AppTeam team : teams) {
            List<String> members = team.getMembers();
            for (String uid : members) {
                users.put(uid, "0");
            }
            List<String> roleList = team.getRoles();
            for (String roleId : roleList) {
                List<UserModel> userListOfRole = UserCache.getUserListOfRole(roleId);
                for (UserModel temp : userListOfRole) {
                    users.put(temp.getUID(), "0");
                }
            }
        }

        // A user is visible only when their UID is in the collected set.
        if(users.containsKey(userModel.getUID())){
            return true;
        }else{
            return false;
        }
    }
    
}
