/*
 * Department-based performer rule whose departments come from form fields. getHumanPerformer turns
 * each "rangeId" under "departmentIdsForm" from "form.field" into an @form expression carrying the
 * current process instance id, and copies "roadType" and "rangeType". It stores the result under
 * "departmentIds" in the caller's params map and delegates to the inherited department resolver.
 * getSetting emits the script binding the class name to its client config.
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

public class FromFormSetDepartments extends HumanPerformerAbst implements HumanPerformerInterface {

    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        String classname = "department.FromFormSetDepartments";
        setting.append("<script>");
        setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("', routeParamConfig.department.FromFormDepartments);");
        setting.append("</script>");
        return setting.toString();

    }

    /**
     * 公式中的@form(a,b) 表示在表单a中配置的字段里b的字段值
     */
    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        // This is an unchecked cast. A missing key makes the loop throw NullPointerException, and
        // an empty list yields an empty "departmentIds".
        List<Map<String, String>> departmentIds = (List<Map<String, String>>) params.get("departmentIdsForm");
        List<Map<String, String>> departmentIdsNew = new ArrayList<Map<String, String>>();
        for (Map<String, String> mp : departmentIds) {
            Map<String, String> mss = new HashMap<>();
            // At least one dot is required: "orders.dept" splits into [orders, dept]. Without a
            // dot, fms[1] throws, and parts after a second dot are ignored.
            String[] fms = mp.get("rangeId").split("\\.");
            // For instance p1, "orders.dept" becomes "@form(orders,dept,p1)". Each source entry
            // yields a new map, and the input list is left unmodified.
            mss.put("rangeId", "@form(" + fms[0] + "," + fms[1] + "," + processInst.getId() + ")");
            mss.put("roadType", mp.get("roadType"));
            mss.put("rangeType", mp.get("rangeType"));
            departmentIdsNew.add(mss);
        }
        // This overwrites any existing "departmentIds" entry in the shared map before the resolver
        // call.
        params.put("departmentIds", departmentIdsNew);
        return departmentGetHumanPerformerByName(user, processInst, taskInst, userTaskDefModel, params);
    }

}
