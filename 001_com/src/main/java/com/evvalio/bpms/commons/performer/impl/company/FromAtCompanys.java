/*
 * Supplies a company-based performer rule for user tasks. getSetting returns a script that binds
 * this class name to a client-side parameter config. getHumanPerformer copies the configured
 * company list from "companyIdsAt" to "companyIds" and then hands off to the inherited company
 * resolver.
 */
package com.evvalio.bpms.commons.performer.impl.company;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * 公式
 */
public class FromAtCompanys extends HumanPerformerAbst implements HumanPerformerInterface {

    /**
     * Emits a script that registers this class's fully qualified name,
     * com.evvalio.bpms.commons.performer.impl.company.FromAtCompanys, so the classname string
     * must follow any rename or move.
     */
    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        String classname = "company.FromAtCompanys";
        setting.append("<script>");
        setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("', routeParamConfig.company.FromAtCompanies);");
        setting.append("</script>");
        return setting.toString();

    }

    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        // The list reference is copied unchanged, so its elements keep the form they had under
        // "companyIdsAt". The caller's map is changed in place, and a missing key sets
        // "companyIds" to null.
        params.put("companyIds", params.get("companyIdsAt"));
        return companyGetHumanPerformerByName(user, processInst, taskInst, userTaskDefModel, params);
    }

}
