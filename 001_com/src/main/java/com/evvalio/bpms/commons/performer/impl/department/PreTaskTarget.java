/*
 * Picks task performers from the target department recorded on an earlier task instance. The ID is
 * wrapped in a DeptEAndVModel that exposes a real-department list and a virtual-department list,
 * either possibly null. With isSupportSub, all departments below are appended to one of these
 * lists. Open members of real departments, optionally with users mapped into them, come first,
 * then virtual members whose user accounts are open, all deduplicated and joined with spaces.
 */
package com.evvalio.bpms.commons.performer.impl.department;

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

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

public class PreTaskTarget extends HumanPerformerAbst implements HumanPerformerInterface {

    public String getSetting(UserContext user, Map<String, Object> params) {
        return null;
    }
/*
获取前一个任务的targetDepartment
 */
    @Override
    public String getHumanPerformer(UserContext userContext, ProcessInstance pi, TaskInstance ti, UserTaskModel activityModel, Map<String, Object> map) {
        // Both flags must be present in map; unboxing a missing value throws NullPointerException.
        boolean isSupportMap = (boolean) map.get("isSupportMap");
        boolean isSupportSub = (boolean) map.get("isSupportSub");
        // The earlier task comes from the inherited hasUserTaskInstModel, and its target
        // department ID drives all lookups below.
        TaskInstance preTask = hasUserTaskInstModel(ti);
        DeptEAndVModel deptAndVirtual = new DeptEAndVModel(preTask.getTargetDepartmentId());
        // Subdepartments go into the real list when it exists and otherwise into the virtual list,
        // never into both.
        if (isSupportSub) {
            if (deptAndVirtual.getEntityDeptList() != null) {
                DepartmentCache.getAllDepartmentList(preTask.getTargetDepartmentId(), deptAndVirtual.getEntityDeptList());
            } else if (deptAndVirtual.getVirtualDeptList() != null) {
                VDeptCache.getAllDepartmentList(preTask.getTargetDepartmentId(), deptAndVirtual.getVirtualDeptList());
            }
        }
        Set performersList = new LinkedHashSet<>();
        if (deptAndVirtual.getEntityDeptList() != null) {
            for (DepartmentModel dm : deptAndVirtual.getEntityDeptList()) {
                Iterator<UserModel> userIterator = UserCache.getUserListOfDepartment(dm.getId());

                while (true) {
                    // Mapped users follow a department's direct members when isSupportMap is true;
                    // here a mapping needs only an existing, open user, with no department or
                    // company check.
                    if (!userIterator.hasNext()) {
                        if (isSupportMap) {
                            List<UserMapModel> uMapList = UserMapCache.getMapListOfDepartment(dm.getId());
                            for (UserMapModel umm : uMapList) {
                                UserModel model = UserCache.getModel(umm.getUID());
                                if (model == null || model.isClosed()) {
                                    continue;
                                }
                                performersList.add(PerformerUtil.getModelStr(umm));
                            }
                        }
                        break;
                    }

                    UserModel model = userIterator.next();
                    if (model != null && !model.isClosed()) {
                        performersList.add(model.getUID());
                    }
                }
            }
        }
        if (deptAndVirtual.getVirtualDeptList() != null) {
            for (VDeptModel vdm : deptAndVirtual.getVirtualDeptList()) {
                List<VUserModel> vUsers = VUserCache.getUserListOfDepartment(vdm.getId());
                for (VUserModel vUser : vUsers) {
                    // A virtual member is kept only when its user ID resolves to an open user, and
                    // it is encoded together with its virtual department.
                    UserModel model = UserCache.getModel(vUser.getUID());
                    if (model == null || model.isClosed()) {
                        continue;
                    }
                    performersList.add(PerformerUtil.getModelStr(vUser, vdm));
                }
            }
        }
        // Insertion order is kept, so real-department users precede virtual ones.
        return StringUtil.join(performersList.toArray(), " ");
    }
}
