/*
 * Chooses the performers of a user task from the department the previous task ran in, matching
 * users who hold a primary role and, optionally, a secondary role. roadType "0" hands the role
 * search to DeptEAndVModel and joins the resulting set; roadType "1" walks the department tree
 * itself, through DepartmentCache and UserCache or through VDeptCache and VUserCache, whichever
 * holds the department. The tree search checks the department, its descendants layer by layer,
 * each ancestor with its other descendants, and finally the same layer under the other top-level
 * departments. Matches travel as a two-slot array of space-separated ids, primary role first.
 * lessLayer and lessLayerId are instance state that getSameLayerId writes and getHumanPerformer
 * reads right after.
 */
package com.evvalio.bpms.commons.performer.impl.role;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.model.DeptEAndVModel;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jodd.util.StringUtil;

/**
 *  相对上一个节点部门中指定角色1角色2执行人
 *  1.	相对上一节点在 角色1 角色2 组中的执行人 0角色1 1角色2
 *  2.	组织路径优先（先走组织的上下级；再走相同层级部门；最终查找整个组织找到最相近的遍历查询 以符合条件的最终）
 */
public class PreTaskTarget extends HumanPerformerAbst implements HumanPerformerInterface {
    private boolean hasFirstRole = false ;//参数中是否配置了第一执行人
    /**
     * Deepest layer reached so far by loopLayerId; set to -1 once a department at the requested
     * layer is found, which makes every pending loop return.
     */
    private int lessLayer = 1 ;//寻找过程中最小查找到的层级
    /**
     * Result of getSameLayerId: the department at the requested layer, or else the first
     * department met at the deepest layer below the start.
     */
    private String lessLayerId = null ;//寻找过程中最小查找到的层级对应ID

    public String getSetting(UserContext uc, Map<String, Object> params) {
        return null;
    }

    /**
     * Returns a space-separated performer string. It returns "" when DeptEAndVModel has no data
     * for the department or roadType "0" finds nobody, and null when the roadType "1" search finds
     * nobody in any branch.
     */
    @Override
    public String getHumanPerformer(UserContext me,ProcessInstance processInst,TaskInstance taskInst, UserTaskModel userTaskDefModel,Map<String, Object> params) {
        String roleId1 = (String) params.get("roleId1");
        String roleId2 = (String) params.get("roleId2");//角色1 角色2 组中的执行人 (可能会是其中一个为空 # 同时为空或数据有问题）
        String roadType = (String) params.get("roadType");//查询路径标识  0角色 优先搜索  1层级优先搜索
        // The cast unboxes, so params must hold a Boolean under isSupportMap; it decides whether
        // user-to-department mappings count as members.
        boolean isSupportMap = (boolean) params.get("isSupportMap");
        {
            //相对上一个节点
            TaskInstance preTask = hasUserTaskInstModel(taskInst);

            // The department is resolved with the previous task instance, which anchors every
            // search below.
            String currentDepartmentId = getCurrentContextDepartmentId(me, processInst, preTask);
            //先判断部门是否缓存在本地，还是在用户范围表、用户关系表中
            DeptEAndVModel deavm = new DeptEAndVModel(currentDepartmentId);
            // No search of either kind runs when DeptEAndVModel reports no data for the
            // department.
            if(deavm.isNoData()){
                return "";
            }
            // A null entity list sends the roadType "1" search through getVUsers and VDeptCache
            // instead of getUsers and DepartmentCache.
            int next = deavm.getEntityDeptList()==null?1:0;	// 0:通过entity获取组织关系 	1：通过V获取组织关系

            String roleId[] = null ;
            //给定两个角色为
            if (!UtilString.isEmpty(roleId2)) {
                // Slot order matters: index 0 is the primary role and index 1 the secondary, and
                // findDepartmentUserForRole fills its result slots in the same order. An empty
                // roleId2 leaves a one-element array, so the secondary slot stays empty
                // everywhere.
                roleId = new String[]{roleId1, roleId2};
            }else{
                roleId = new String[]{roleId1} ;
            }

            Set performerSet = new LinkedHashSet();
            // roadType "0" searches by role through DeptEAndVModel; "1" walks the organization and
            // always returns inside its branch. Any other value leaves performerSet empty and returns
            // "".
            if("0".equals(roadType)){
                // Matches come back as a list that buildMapByList adds to the insertion-ordered
                // set, which is joined with spaces at the end.
                List<Object> users = deavm.getUpUserModelOfRole(roleId, false, processInst.getId(), isSupportMap);//查询用户集合

                PerformerUtil.buildMapByList(performerSet,users);
            }
            if("1".equals(roadType)){
                // First stage: the department, its descendants, then each ancestor with its other
                // descendants; getUsers gives null only when that climb ends without any match.
                if(next==0){//通过entity获取组织关系
                    //本级及父路径查找是否有符合的根据最近的
                    String[] performers = getUsers(processInst, currentDepartmentId, roleId, isSupportMap) ;
                    //所在的节点下  上级所有节点下  中符合规则的人员为空
                    if(performers == null){
                        // Second stage: for every other top-level department of the same company,
                        // pick a department at the current department's layer, or the deepest one
                        // that branch has, and run the full getUsers search from it; the first
                        // branch with a match wins.
                        DepartmentModel currentDepartmentModel = DepartmentCache.getModel(currentDepartmentId);
                        int layer = currentDepartmentModel.getLayer() ;//需要比较的层级
                        List<DepartmentModel> rootDepts = DepartmentCache.getDepartmentListOfLayer(1, currentDepartmentModel.getCompanyId()) ;
                        String topDeptId = getTopDept(currentDepartmentModel) ;//当前节点所在的顶级节点
                        for (DepartmentModel dm:rootDepts){
                            // The current department's own top-level branch was already covered by
                            // the first stage's climb.
                            if(dm.getId().equals(topDeptId)){
                                continue ;
                            }
                            getSameLayerId(dm,layer);
                            // lessLayerId must be read right after getSameLayerId, since each call
                            // resets and overwrites it.
                            String sameLayerId = lessLayerId ;
                            //同等层级查询用户
                            performers = getUsers(processInst, sameLayerId, roleId, isSupportMap) ;
                            if(performers !=null){
                                break ;
                            }
                        }
                        if(performers == null){//参与人没有查询到
                            return null ;
                        }
                    }
                    // Primary-role ids win; the secondary slot is used only when the primary one
                    // is blank. Every search result has at least one slot of non-zero length.
                    // Strings keep their leading spaces, e.g. " u1 u2".
                    if(!"".equals(performers[0].trim())) {
                        return performers[0];
                    }else{
                        return performers[1];
                    }
                }
                if(next==1){//通过VUser获取组织关系
                    // Same two stages as the entity branch, using VDeptCache, the unit id and
                    // getVUsers.
                    String[] performers = getVUsers(processInst, currentDepartmentId, roleId, isSupportMap) ;
                    //所在的节点下  上级所有节点下  中符合规则的人员为空
                    if(performers == null){
                        VDeptModel currentDepartmentModel = VDeptCache.getModel(currentDepartmentId);
                        int layer = currentDepartmentModel.getLayer() ;//需要比较的层级
                        List<VDeptModel> rootDepts = VDeptCache.getDepartmentListOfLayer(1, currentDepartmentModel.getUnitId()) ;
                        String topDeptId = getTopDept(currentDepartmentModel) ;//当前节点所在的顶级节点
                        for (VDeptModel dm:rootDepts){
                            if(dm.getId().equals(topDeptId)){
                                continue ;
                            }
                            getSameLayerId(dm,layer);
                            String sameLayerId = lessLayerId ;
                            //同等层级查询用户
                            performers = getVUsers(processInst, sameLayerId, roleId, isSupportMap) ;
                            if(performers !=null){
                                break ;
                            }
                        }
                        if(performers == null){//参与人没有查询到
                            return null ;
                        }
                    }
                    if(!"".equals(performers[0].trim())) {
                        return performers[0];
                    }else{
                        return performers[1];
                    }
                }
            }
            return StringUtil.join(performerSet.toArray()," ");
        }
    }
    //顶级部门ID
    public String getTopDept(DepartmentModel currentDepartmentModel){ //顶级层级部门ID
        // Follows parent ids recursively until a department whose parent id is "0" and returns
        // that department's id; e.g. C under B under top-level A gives A's id.
        if( !(currentDepartmentModel.getParentDepartmentId().equals("0"))){
            return getTopDept(DepartmentCache.getModel(currentDepartmentModel.getParentDepartmentId())) ;
        }
        return currentDepartmentModel.getId() ;
    }
    /**
     * Resets the shared state, then looks for a department at needLayer in dept's subtree,
     * starting with dept itself. Example: dept at layer 1, needLayer 3: a layer-2 child is
     * recorded as deepest so far, and if one of its children has layer 3 that child becomes
     * lessLayerId. If the branch never reaches layer 3, lessLayerId is the first layer-2
     * department visited, or dept itself when it has no children.
     */
    public void getSameLayerId(DepartmentModel dept,int needLayer){//查询给定层级的子节点ID 从给定的层级开始
        lessLayer = 1 ;//寻找过程中最小查找到的层级
        lessLayerId = dept.getId() ;//寻找过程中最小查找到的层级对应ID
        int nowL = dept.getLayer() ;//当前层级
        if(nowL == needLayer){
            lessLayerId = dept.getId() ;
            lessLayer = -1 ;//寻找过程中最小查找到的层级
            return ;
        }
        loopLayerId(dept,needLayer);
    }

    /**
     * Depth-first walk over child departments in cache order. Only a strictly deeper layer
     * replaces the recorded one, so among equally deep candidates the first visited stays.
     */
    public void loopLayerId(DepartmentModel dept,int needLayer){
        List<DepartmentModel> ldm = DepartmentCache.getSubDepartments(dept.getId()) ;//所有的子节点
        for (DepartmentModel dm:ldm){
            // Once a deeper call has found the layer, the remaining siblings are skipped.
            if(lessLayer == -1){
                return ;
            }
            int nowL = dm.getLayer() ;//当前层级
            if(nowL == needLayer){
                lessLayerId = dm.getId() ;
                lessLayer = -1 ;//寻找过程中最小查找到的层级
                return ;
            }
            if( lessLayer < nowL){//记录目前找到的最深层级
                lessLayer = nowL ;
                lessLayerId = dm.getId() ;
            }
            loopLayerId(dm,needLayer);
        }

    }


    /**
     * Searches outward from rootDepartmentId and returns the first non-empty [primary ids,
     * secondary ids] pair, or null. Order: the department itself; its descendants layer by layer;
     * then, for each ancestor, the ancestor itself and its descendants.
     */
    private String[] getUsers(ProcessInstance processInst, String rootDepartmentId,String[] roles, boolean isSupportMap) {

        String[] find1 = findDepartmentUserForRole(processInst, rootDepartmentId, roles, isSupportMap, 0);

        if (find1[0].length() <= 0 && find1[1].length()<=0) {
            DepartmentModel currentDepartmentModel = DepartmentCache
                    .getModel(rootDepartmentId);
            // The starting department's path; below an ancestor, departments on it are still
            // checked but not descended into, so the branch already searched is not walked again.
            String notIds = currentDepartmentModel.getPathIdOfCache();

            Vector subDepartmentLayer = new Vector();
            if (currentDepartmentModel.isExistSubModelOfCache()) {
                subDepartmentLayer.add(currentDepartmentModel.getId());

                String[] found = loopDepartmentOfLayer(processInst, notIds,
                        subDepartmentLayer, roles, isSupportMap);

                if (found[0].length() > 0 || found[1].length() > 0) {
                    return found;
                }
            }

            // Climbs one ancestor per pass; the loop ends only through a return, with null once
            // the cache has no model for the parent id.
            while (true) {
                currentDepartmentModel = DepartmentCache
                        .getModel(currentDepartmentModel
                                .getParentDepartmentId());
                if (currentDepartmentModel == null) {
                    return null;
                }
                String[] found = findDepartmentUserForRole(processInst,
                        currentDepartmentModel.getId(), roles, isSupportMap, 0);
                if (found[0].length()>0|| found[1].length()>0) {
                    return found;
                }
                subDepartmentLayer = new Vector();
                subDepartmentLayer.add(currentDepartmentModel.getId());
                found = loopDepartmentOfLayer(processInst, notIds,
                        subDepartmentLayer, roles, isSupportMap);
                if (found[0].length()>0|| found[1].length()>0) {
                    return found;
                }
                // An ancestor with a non-empty parent id moves on up; the extra check below runs
                // only for one whose parent id is empty.
                if(!UtilString.isEmpty(currentDepartmentModel.getParentDepartmentId())){
                    continue;
                }
                found = findDepartmentUserForRole(processInst,
                        currentDepartmentModel.getId(), roles, isSupportMap, 0);
                if (found[0].length()>0|| found[1].length()>0) {
                    return found;
                }
            }
        }
        // The department's own members win outright, without looking further.
        return find1;
    }

    /**
     * Breadth-first search one layer at a time. subDepartmentLayer holds the parent ids of the
     * layer being checked; each cached department whose parent is in it is searched, and its ids
     * are appended to the layer totals with a trailing space.
     */
    private String[] loopDepartmentOfLayer(ProcessInstance processInst,
                                           String notIds, Vector subDepartmentLayer,
                                           String[] roles, boolean isSupportMap) {
        Vector subDepartmentLayerNow = new Vector();
        StringBuffer uids1 = new StringBuffer();
        StringBuffer uids2 = new StringBuffer();
        Iterator<DepartmentModel> CaheList = DepartmentCache.getCache()
                .iterator();
        while (CaheList.hasNext()) {
            DepartmentModel departmentModel = CaheList.next();
            if (subDepartmentLayer.contains(departmentModel
                    .getParentDepartmentId())) {
                String[] found = findDepartmentUserForRole(processInst,
                        departmentModel.getId(), roles, isSupportMap, 0);
                if (found[0].length() > 0) {
                    uids1.append(found[0]).append(" ");
                }
                if (found[1].length() > 0) {
                    uids2.append(found[1]).append(" ");
                }
                // Prepending "/" lets the first id of the path match the "/id/" pattern too.
                // Departments on the path are searched but not queued, and neither are ones
                // without sub-departments.
                if (("/" + notIds)
                        .indexOf("/" + departmentModel.getId() + "/") == -1) {

                    if (DepartmentCache.isExistSubModel(departmentModel
                            .getId())) {
                        subDepartmentLayerNow.add(departmentModel.getId());
                    }
                }
            }
        }
        // Only primary-role hits stop the descent. Example: a layer giving uids1 "" and uids2 " u2
        // " goes one layer deeper; if that returns " u5 " as primary, the deeper pair is returned,
        // otherwise this layer's secondary-only pair is kept.
        if (uids1.toString().trim().length() == 0 && subDepartmentLayerNow.size() > 0) {
            String[] found = loopDepartmentOfLayer(processInst, notIds,
                    subDepartmentLayerNow, roles, isSupportMap);
            if (found[0].length() > 0 || found[1].length()>0) {
                return found;
            }
        }
        // Either slot may be empty; callers test both lengths.
        return new String[]{uids1.toString(), uids2.toString()};
    }




    //V组织顶级部门ID
    public String getTopDept(VDeptModel currentDepartmentModel){ //顶级层级部门ID
        // Same walk as the entity version, following getParentId through VDeptCache.
        if( !(currentDepartmentModel.getParentId().equals("0"))){
            return getTopDept(VDeptCache.getModel(currentDepartmentModel.getParentId())) ;
        }
        return currentDepartmentModel.getId() ;
    }

    /**
     * Same search as the entity getSameLayerId over VDeptCache; it writes the same lessLayer and
     * lessLayerId fields.
     */
    public void getSameLayerId( VDeptModel dept,int needLayer){//查询给定层级的子节点ID 从给定的层级开始
        lessLayer = 1 ;//寻找过程中最小查找到的层级
        lessLayerId = dept.getId() ;//寻找过程中最小查找到的层级对应ID
        int nowL = dept.getLayer() ;//当前层级
        if(nowL == needLayer){
            lessLayerId = dept.getId() ;
            lessLayer = -1 ;//寻找过程中最小查找到的层级
            return ;
        }
        loopLayerId(dept,needLayer);
    }

    /**
     * Children come from VDeptCache.getSubDepartmentList; stopping and deepest-layer rules match
     * the entity loopLayerId.
     */
    public void loopLayerId(VDeptModel dept,int needLayer){
        List<VDeptModel> ldm = VDeptCache.getSubDepartmentList(dept.getId()) ;//所有的子节点
        for (VDeptModel dm:ldm){
            if(lessLayer == -1){
                return ;
            }
            int nowL = dm.getLayer() ;//当前层级
            if(nowL == needLayer){
                lessLayerId = dm.getId() ;
                lessLayer = -1 ;//寻找过程中最小查找到的层级
                return ;
            }
            if( lessLayer < nowL){//记录目前找到的最深层级
                lessLayer = nowL ;
                lessLayerId = dm.getId() ;
            }
            loopLayerId(dm,needLayer);
        }

    }

    /**
     * Mirror of getUsers for departments held in VDeptCache: it passes eandv 1 so members come
     * from VUserCache, takes getPathId as the path not to descend into, and uses
     * loopVDepartmentOfLayer for the layer search.
     */
    private String[] getVUsers(ProcessInstance processInst, String rootDepartmentId,String[] roles, boolean isSupportMap) {

        String[] find1 = findDepartmentUserForRole(processInst, rootDepartmentId, roles, isSupportMap, 1);
        if (find1[0].length() <= 0 && find1[1].length()<=0) {
            VDeptModel currentDepartmentModel = VDeptCache.getModel(rootDepartmentId);
            String notIds = currentDepartmentModel.getPathId();

            Vector subDepartmentLayer = new Vector();
            if (currentDepartmentModel.isExistSubModel()) {
                subDepartmentLayer.add(currentDepartmentModel.getId());

                String[] found = loopVDepartmentOfLayer(processInst, notIds, subDepartmentLayer, roles, isSupportMap);

                if (found[0].length() > 0 || found[1].length() > 0) {
                    return found;
                }
            }

            while (true) {
                currentDepartmentModel = VDeptCache.getModel(currentDepartmentModel.getParentId());
                if (currentDepartmentModel == null) {
                    return null;
                }
                String[] found = findDepartmentUserForRole(processInst, currentDepartmentModel.getId(), roles, isSupportMap, 1);
                if (found[0].length()>0|| found[1].length()>0) {
                    return found;
                }
                subDepartmentLayer = new Vector();
                subDepartmentLayer.add(currentDepartmentModel.getId());
                found = loopVDepartmentOfLayer(processInst, notIds, subDepartmentLayer, roles, isSupportMap);
                if (found[0].length()>0|| found[1].length()>0) {
                    return found;
                }
                if(!UtilString.isEmpty(currentDepartmentModel.getParentId())){
                    continue;
                }
                found = findDepartmentUserForRole(processInst,currentDepartmentModel.getId(), roles, isSupportMap, 1);
                if (found[0].length()>0|| found[1].length()>0) {
                    return found;
                }
            }
        }
        return find1;
    }

    /**
     * Mirror of loopDepartmentOfLayer over VDeptCache; whether to queue a department is read from
     * its own isExistSubModel.
     */
    private String[] loopVDepartmentOfLayer(ProcessInstance processInst, String notIds, Vector subDepartmentLayer, String[] roles, boolean isSupportMap) {
        Vector subDepartmentLayerNow = new Vector();
        StringBuffer uids1 = new StringBuffer();
        StringBuffer uids2 = new StringBuffer();
        Iterator<VDeptModel> CaheList = VDeptCache.getCache().iterator();
        while (CaheList.hasNext()) {
            VDeptModel departmentModel = CaheList.next();
            if (subDepartmentLayer.contains(departmentModel.getParentId())) {
                String[] found = findDepartmentUserForRole(processInst, departmentModel.getId(), roles, isSupportMap, 1);
                if (found[0].length() > 0) {
                    uids1.append(found[0]).append(" ");
                }
                if (found[1].length() > 0) {
                    uids2.append(found[1]).append(" ");
                }
                if (("/" + notIds).indexOf("/" + departmentModel.getId() + "/") == -1) {

                    if (departmentModel.isExistSubModel()) {
                        subDepartmentLayerNow.add(departmentModel.getId());
                    }
                }
            }
        }
        if (uids1.toString().trim().length() == 0 && subDepartmentLayerNow.size() > 0) {
            String[] found = loopVDepartmentOfLayer(processInst, notIds, subDepartmentLayerNow, roles, isSupportMap);
            if (found[0].length() > 0 || found[1].length()>0) {
                return found;
            }
        }
        return new String[]{uids1.toString(), uids2.toString()};
    }


    /**
     * @param roles 角色ID 0下标 表示主角 1下表表示次角色
     * @param eandv 0:通过entity获取组织关系 1：通过V获取组织关系
     */
    private String[] findDepartmentUserForRole(ProcessInstance processInst,String departmentId, String[] roles, boolean isSupportMap, int eandv) {

        // Returns [primary, secondary], each a string of ids each preceded by a space, e.g. [" u1
        // u3", " u7"], or "" when nobody matches. A user whose role equals both role ids lands in
        // both slots.
        StringBuffer uids1 = new StringBuffer();
        StringBuffer uids2 = new StringBuffer();

        // eandv 0 reads direct members from UserCache and, with isSupportMap, mapped members from
        // UserMapCache; eandv 1 reads VUserCache. Any other value gives two empty strings.
        if(eandv==0){
            for (Iterator<UserModel> userList = UserCache
                    .getUserListOfDepartment(departmentId); userList
                         .hasNext();) {
                UserModel userModel = userList.next();

                for (int i = 0; i < roles.length; i++) {
                    // Closed users never count, whatever their role.
                    if (userModel.isClosed()) {
                        continue;
                    }
                    if (roles[i].equals(userModel.getRoleId())) {
                        if (i == 0) {
                            uids1.append(" ").append(userModel.getUID());
                        } else {
                            uids2.append(" ").append(userModel.getUID());
                        }
                    }
                }
            }

            if (isSupportMap) {
                List<UserMapModel> userMapList = UserMapCache
                        .getMapListOfDepartment(departmentId);
                for (UserMapModel mapModel : userMapList) {
                    for (int i = 0; i < roles.length; i++) {

                        // A mapping counts only if its role matches and its user is in UserCache
                        // and not closed; the appended text comes from PerformerUtil.getModelStr,
                        // not the bare UID.
                        if (!roles[i].equals(mapModel.getRoleId())) {
                            continue;
                        }
                        UserModel userModel = UserCache.getModel(mapModel
                                .getUID());
                        if (userModel == null) {
                            continue;
                        }
                        if (userModel == null) {
                            continue;
                        }
                        if (userModel.isClosed()) {
                            continue;
                        }// 跳过被关闭的用户
                        if (i == 0) {
                            uids1.append(" ").append(
                                    PerformerUtil.getModelStr(mapModel));
                        } else {
                            uids2.append(" ").append(
                                    PerformerUtil.getModelStr(mapModel));
                        }

                        // With a non-empty process id, each accepted mapping also records a route
                        // mapping through TaskInstanceExec during the search, so this happens for
                        // every department visited, including ones whose result a caller later
                        // drops.
                        if (!UtilString.isEmpty(processInst.getId())) {
                            TaskInstanceExec exec = ProcessRuntimeDaoFactory
                                    .createTaskInstance();
                            exec.setRouteORGMapping(userModel.getUID(),
                                    processInst.getId(), "",
                                    mapModel.getDepartmentId(),
                                    mapModel.getRoleId());
                        }
                    }
                }
            }
        }else if(eandv==1){
            List<VUserModel> userList = VUserCache.getUserListOfDepartment(departmentId);

            for (VUserModel v:userList){
                // A member needs a UserCache model that is not closed; its appended text comes
                // from PerformerUtil.getModelStr.
                UserModel um = UserCache.getModel(v.getUID());
                if(um == null || um.isClosed()){
                    continue;
                }

                for (int i = 0; i < roles.length; i++) {
                    if (!roles[i].equals(v.getRoleId())) {
                        continue;
                    }
                    if (i == 0) {
                        uids1.append(" ").append( PerformerUtil.getModelStr(v));
                    } else {
                        uids2.append(" ").append( PerformerUtil.getModelStr(v));
                    }
                }

            }
        }

        return new String[]{uids1.toString(), uids2.toString()};
    }
}
