/*
 * Puts per-instance memo caches in front of AccessControlCache and PermissionAssnCache so repeated
 * lookups in one permission query reuse earlier results. Each getter loads on first use and then
 * serves the stored data, which is never cleared, so later cache changes need a new instance.
 * Position role and user lookups scan the whole assignment cache once, then work from the filtered
 * copy.
 */
package com.evvalio.bpms.commons.security.basic;

import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.util.PermUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 缓存一次查询中用到的访问控制模型和权限关联模型
 */
public class Query1Model {

    private List<AccessControlModel> acList = null; //此资源对应的所有访问控制模型

    private Map<String, List<PermissionAssnModel>> assnOfDepts = new HashMap<>();

    private Map<String, List<PermissionAssnModel>> assnOfRoles = new HashMap<>();

    private List<PermissionAssnModel> orgroleList = null; //所有与岗位有关的关联模型集合

    /**
     * Built on the first getUserPermissionAssnListByUID call, keyed by assignment id; null means
     * not built yet.
     */
    private Map<String, List<PermissionAssnModel>> assignmentsByUser = null;

    /**
     * The arguments matter only on the first call; later calls return that first list whatever
     * resource is asked for, so one instance serves one resource.
     */
    public List<AccessControlModel> getACList(String resourceType, String resourceId) {
        if (acList == null) {
            Iterator<AccessControlModel> it = AccessControlCache.getACList(resourceType, resourceId);
            List<AccessControlModel> list = AccessControlCache.iteratorToList(it);
            // A null from iteratorToList becomes the shared immutable empty list, keeping acList
            // non-null so no reload happens.
            acList = list == null ? Collections.EMPTY_LIST : list;
        }
        return this.acList;
    }

    public List<PermissionAssnModel> getDeptPermissionAssnListByDeptId(String deptId) {
        List<PermissionAssnModel> deptList = assnOfDepts.get(deptId);
        // If the cache returns null, that null is stored and still looks like a miss, so the id is
        // fetched again on the next call.
        if (deptList == null) {
            deptList = PermissionAssnCache.getDeptPermissionAssnListByDeptId(deptId);
            assnOfDepts.put(deptId, deptList);
        }
        return deptList;
    }

    public List<PermissionAssnModel> getRolePermissionAssnListByRoleId(String roleId) {
        List<PermissionAssnModel> roleList = assnOfRoles.get(roleId);
        if (roleList == null) {
            roleList = PermissionAssnCache.getRolePermissionAssnListByRoleId(roleId);
            assnOfRoles.put(roleId, roleList);
        }
        return roleList;
    }

    public List<PermissionAssnModel> getOrgrolePermissionAssnList(UserModel userModel) {
        // The orgrole scan is shared by all users, but the per-user filter below runs again on
        // every call.
        if (orgroleList == null) {
            orgroleList = new ArrayList<PermissionAssnModel>();
            Iterator<PermissionAssnModel> it = PermissionAssnCache.getCache().iterator();
            while (it.hasNext()) {
                PermissionAssnModel model = it.next();
                if ("orgrole".equals(model.getAssignmentType())) {
                    orgroleList.add(model);
                }
            }
        }
        // The user's department model is looked up once per call and reused for every position
        // role check.
        DepartmentModel du = DepartmentCache.getModel(userModel.getDepartmentId());
        List<PermissionAssnModel> list = new ArrayList<PermissionAssnModel>();
        for (PermissionAssnModel model : orgroleList) {
            if (PermUtil.userIsOrgrole(userModel, model.getAssignmentId(), du)) {
                list.add(model);
            }
        }
        return Collections.unmodifiableList(list);
    }

    public List<PermissionAssnModel> getUserPermissionAssnListByUID(String userId) {
        if (assignmentsByUser == null) {
            assignmentsByUser = new HashMap<String, List<PermissionAssnModel>>();
            Iterator<PermissionAssnModel> it = PermissionAssnCache.getCache().iterator();
            while (it.hasNext()) {
                PermissionAssnModel model = it.next();
                if ("user".equals(model.getAssignmentType())) {
                    List<PermissionAssnModel> aList = assignmentsByUser.get(model.getAssignmentId());
                    if (aList == null) {
                        aList = new ArrayList<PermissionAssnModel>();
                        assignmentsByUser.put(model.getAssignmentId(), aList);
                    }
                    aList.add(model);
                }
            }
        }
        // For example, two user assignments with id u1 land in one list under u1; an unknown id
        // gets the immutable empty list, while a known id gets the map's own list, so caller
        // changes persist.
        List<PermissionAssnModel> alist = assignmentsByUser.get(userId);
        return alist == null ? Collections.EMPTY_LIST : alist;
    }

}
