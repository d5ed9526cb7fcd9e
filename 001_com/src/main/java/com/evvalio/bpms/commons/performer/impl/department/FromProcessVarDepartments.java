/*
 * Department-based performer rule whose departments come from process variables. getHumanPerformer
 * wraps each "rangeId" listed under "departmentIdsVar" as an @processVar expression and carries
 * over "roadType" and "rangeType". It puts the rebuilt list under "departmentIds" in the caller's
 * params map and then calls the inherited department resolver. getSetting emits the script that
 * registers the class with its client config.
 */
package com.evvalio.bpms.commons.performer.impl.department;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FromProcessVarDepartments extends HumanPerformerAbst implements HumanPerformerInterface {

    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        String classname = "department.FromProcessVarDepartments";
        setting.append("<script>");
        setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("', routeParamConfig.department.FromVarDepartments);");
        setting.append("</script>");
        return setting.toString();

    }

    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        // This is an unchecked cast. A null list throws NullPointerException in the loop, while an
        // empty list gives an empty "departmentIds".
        List<Map<String, String>> departmentIds = (List<Map<String, String>>) params.get("departmentIdsVar");
        List<Map<String, String>> departmentIdsNew = new ArrayList<Map<String, String>>();
        for (Map<String, String> mp : departmentIds) {
            Map<String, String> mss = new HashMap<>();
            // The name is wrapped verbatim: "applyDept" becomes "@processVar(applyDept)", and a
            // null rangeId becomes "@processVar(null)".
            mss.put("rangeId", "@processVar(" + mp.get("rangeId") + ")");
            mss.put("roadType", mp.get("roadType"));
            mss.put("rangeType", mp.get("rangeType"));
            departmentIdsNew.add(mss);
        }
        // This replaces any earlier "departmentIds" value in the caller's map.
        params.put("departmentIds", departmentIdsNew);
        return departmentGetHumanPerformerByName(user, processInst, taskInst, userTaskDefModel, params);
    }

}
