/*
 * Chooses task performers from the department of the user who started the process. The department
 * stored on the process instance is used when cached; otherwise the creator's department from the
 * user cache is taken. With isSupportSub every department below is added, and each department
 * contributes its open users, optionally followed by users mapped into it, deduplicated and joined
 * with spaces.
 */
package com.evvalio.bpms.commons.performer.impl.department;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

public class ProcessCreater extends HumanPerformerAbst implements HumanPerformerInterface {

    public String getSetting(UserContext user, Map<String, Object> params) {
        return null;
    }

    @Override
    public String getHumanPerformer(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> map) {
        // Both flags must be present in map; unboxing a missing value throws NullPointerException.
        boolean isSupportMap = (boolean) map.get("isSupportMap");
        boolean isSupportSub = (boolean) map.get("isSupportSub");
        String currentDepartmentId = processInst.getCreateUserDeptId();
        DepartmentModel deptModel = DepartmentCache.getModel(currentDepartmentId);
        // Example: if the stored department is no longer in DepartmentCache and the creator now
        // belongs to department X, X's performers are returned.
        if (deptModel == null) {
            UserModel createUserModel = UserCache.getModel(processInst.getCreateUser());
            currentDepartmentId = createUserModel.getDepartmentId();
        }
        // An empty department ID yields an empty string, so this rule assigns nobody.
        if (UtilString.isEmpty(currentDepartmentId)) {
            return "";
        }
        List<DepartmentModel> dmList = new ArrayList<>();
        DepartmentModel departmentModel = DepartmentCache.getModel(currentDepartmentId);
        // The starting department is listed first, so its members precede those of any
        // subdepartment.
        dmList.add(departmentModel);
        if (isSupportSub) {
            DepartmentCache.getAllDepartmentList(departmentModel.getId(), dmList);
        }
        Set performersList = new LinkedHashSet<>();
        for (DepartmentModel dm : dmList) {
            Iterator<UserModel> userIterator = UserCache.getUserListOfDepartment(dm.getId());

            while (true) {
                // Mapped users are read only after the direct members run out and only with
                // isSupportMap; a mapping counts when its user exists and is not closed.
                if (!userIterator.hasNext()) {
                    if (isSupportMap) {
                        List<UserMapModel> uMapList = UserMapCache.getMapListOfDepartment(dm.getId());
                        for (UserMapModel umm : uMapList) {
                            UserModel uModel = UserCache.getModel(umm.getUID());
                            if (uModel == null || uModel.isClosed()) {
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
        // An empty set gives an empty string.
        return StringUtil.join(performersList.toArray(), " ");
    }
}
