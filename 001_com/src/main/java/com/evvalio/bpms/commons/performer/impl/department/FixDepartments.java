/*
 * Resolves task performers from a configured list of real and virtual departments, each named by a
 * rule script and optionally widened to the departments above or below it. Open users of the real
 * departments, and optionally users mapped into them, are gathered first, then virtual-department
 * members, into one ordered set without duplicates. In the stop-on-find modes, the search ends at
 * the first department that yields anyone, and virtual departments are read only if the real ones
 * gave nobody.
 */
package com.evvalio.bpms.commons.performer.impl.department;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

public class FixDepartments extends HumanPerformerAbst implements HumanPerformerInterface {

    public String getSetting(UserContext user, Map<String, Object> params) {
        return null;
    }
/*
给定部门
动态取部门
 */
    @Override
    public String getHumanPerformer(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String,Object> map) {
        // Each entry is a map with rangeType, rangeId and roadType; isSupportMap must be present
        // in map, since unboxing a missing value throws NullPointerException.
        List<Map<String,String>> departmentIds = (List<Map<String, String>>) map.get("departmentIds");
        boolean isSupportMap = (boolean) map.get("isSupportMap");
        /*
        1.部门id
        2.虚拟部门id
        3.部门类型（上下级
        4.是否支持部门
         */
        List<String> depts = new ArrayList<>();
        List<String> vDepts = new ArrayList<>();
        // Set by the last entry whose roadType is 1 to 4: true for 3 or 4, false for 1 or 2; other
        // roadType values leave it unchanged.
        boolean isFindbreak = false;
        for (Map<String, String> departmentParam : departmentIds) {
            String rangeType = departmentParam.get("rangeType");
            // The script is evaluated against the current user, process and task, so rangeId may
            // be a fixed ID or an expression; a null result becomes an empty string before lookup.
            String rangeId = SDK.getRuleAPI().executeAtScript(departmentParam.get("rangeId"), userContext, processInst, taskInst, null);
            rangeId = (rangeId != null) ? rangeId.trim() : "";
            String roadType = departmentParam.get("roadType");

            // Other rangeType values add nothing, and an ID missing from the cache is skipped; a
            // found department is listed before its relatives, so it is searched first.
            switch (rangeType){
                case "vdepartment":
                    VDeptModel virtualDept = VDeptCache.getModel(rangeId);
                    if (virtualDept != null) {
                        String vdid = virtualDept.getId();
                        vDepts.add(vdid);
                        List<VDeptModel> listvdm = new ArrayList<>();
                        // roadType 1 and 3 add the departments above, 2 and 4 add every department
                        // below, and any other value keeps the department alone.
                        if ("1".equals(roadType)||"3".equals(roadType)) {
                            VDeptCache.getDepartmentsAbove(virtualDept,listvdm);
                            isFindbreak = "3".equals(roadType);

                        }else if("2".equals(roadType) || "4".equals(roadType)){
                            VDeptCache.getAllDepartmentList(virtualDept.getId(), listvdm);
                            isFindbreak = "4".equals(roadType);
                        }
                        for(VDeptModel dm : listvdm){
                            vDepts.add(dm.getId());
                        }
                    }
                    break;
                case "department":
                    DepartmentModel departmentModel = DepartmentCache.getModel(rangeId);
                    if (departmentModel != null) {
                        String did = departmentModel.getId();
                        depts.add(did);
                        List<DepartmentModel> listdm = new ArrayList<>();
                        if ("1".equals(roadType)||"3".equals(roadType)) {
                            DepartmentCache.getDepartmentsAbove(departmentModel,listdm);
                            isFindbreak = "3".equals(roadType);

                        }else if("2".equals(roadType) || "4".equals(roadType)){
                            DepartmentCache.getAllDepartmentListOrder(departmentModel.getId(), listdm);
                            isFindbreak = "4".equals(roadType);
                        }
                        for(DepartmentModel dm : listdm){
                            depts.add(dm.getId());
                        }
                    }
                    break;

            }

        }
        /*
        部门，子部门，支持map
        虚拟部门，子部门
        规则
        （部门并虚拟部门，子部门，支持map）、（虚拟部门，子部门）--内部找到停， 逻辑--所有部门（虚），下级
         */

        Set performersList = new LinkedHashSet<>();

        // A department listed twice is read twice, but the set keeps each performer once, in
        // first-seen order.
        for (String dm : depts) {
            Iterator<UserModel> userIterator = UserCache.getUserListOfDepartment(dm);

            // Mapped users are added only after the direct members run out and only when
            // isSupportMap is true, so a department's own members come first.
            while (true) {
                if (!userIterator.hasNext()) {
                    if (isSupportMap) {
                        List<UserMapModel> uMapList = UserMapCache.getMapListOfDepartment(dm);
                        for (UserMapModel umm : uMapList) {
                            UserModel umodel = UserCache.getModel(umm.getUID());
                            // A mapping counts only when its user exists and is open and its
                            // department and that department's company are both cached.
                            if (umodel == null || umodel.isClosed()) {
                                continue;
                            }
                            DepartmentModel model = DepartmentCache.getModel(umm.getDepartmentId());
                            if (model == null) {
                                continue;
                            }
                            CompanyModel cm = CompanyCache.getModel(model.getCompanyId());
                            if (cm == null) {
                                continue;
                            }
                            performersList.add(PerformerUtil.getModelStr(umm, model));
                        }
                    }
                    break;
                }

                UserModel model = userIterator.next();
                if (model != null && !model.isClosed()) {
                    performersList.add(model.getUID());
                }
            }
            // The set spans all departments read so far. Example: with depts [D, P] and roadType
            // 3, if D yields nobody and P has two open users, the loop stops after P with those
            // two.
            if (isFindbreak && performersList.size() > 0) {
                break;
            }

        }
        if (!isFindbreak || performersList.size() == 0) {
            for (String vd : vDepts) {
                List<VUserModel> vUserList = VUserCache.getUserListOfDepartment(vd);
                for (VUserModel vu : vUserList) {
                    performersList.add(PerformerUtil.getModelStr(vu));
                }
                if (isFindbreak && performersList.size() > 0) {
                    break;
                }
            }
        }
        // With no performers this gives an empty string.
        return StringUtil.join(performersList.toArray(), " ");
    }
}
