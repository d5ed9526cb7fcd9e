/*
 * Role-based performer rule whose roles come from a process variable. getSetting emits a script
 * that registers the class and initializes the process-variable picker on the
 * "formProcessVarsRole" element. getHumanPerformer wraps the stored variable name as an
 * @processVar expression and evaluates it through the rule API. It splits the value into role ids
 * and resolves them, with the variable filter range, to a trimmed performer string.
 */
package com.evvalio.bpms.commons.performer.impl.role;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FromProcessVarRoles extends HumanPerformerAbst implements HumanPerformerInterface {

    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        String showDom = "formprocessvarsroletb-custommenu";
        String domId = "formProcessVarsRole";

        String lab = I18nRes.findValue("_bpm.platform", "流程变量");
        String classname = "role.FromProcessVarRoles";
        setting.append("<script>");
        setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("',  routeParamConfig.role.FromVarRoles);");
        // The picker is initialized with the value getValueByName returns for the same id that
        // getHumanPerformer reads as its parameter key.
        setting.append("\t\tinitProcessVarUI.init($('#").append(domId).append("'),getValueByName('").append(domId).append("'));");
        setting.append("</script>");
        return setting.toString();

    }

    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        // toString throws NullPointerException if "formProcessVarsRole" is missing from params.
        String at = params.get("formProcessVarsRole").toString();
        // The name is wrapped verbatim: "approverRoles" becomes "@processVar(approverRoles)".
        at = "@processVar(" + at + ")";
        String rangeId = SDK.getRuleAPI().executeAtScript(at, user, processInst, taskInst, null);
        // A null or empty variable value gives no roles, so an empty performer string is returned.
        if (UtilString.isEmpty(rangeId)) {
            return "";
        }
        List<String> roleIds = new ArrayList<String>();
        // Role ids are split on single spaces: "r1 r2" gives [r1, r2], and a double space yields
        // an empty id.
        for (String r : rangeId.split(" ")) {
            roleIds.add(r);
        }
        String performers = "";
        List<Map<String, String>> filterRangeList = (List<Map<String, String>>) params.get("filterRangeIdsVars");
        // This is an unboxing cast, so a missing "isSupportMap" entry throws NullPointerException.
        boolean isSupportMap = (boolean) params.get("isSupportMap");
        // The filter list comes from "filterRangeIdsVars", and the resolver's result is trimmed
        // before it is returned.
        performers = getUserAddressOfRole(roleIds, user, processInst, taskInst, isSupportMap, filterRangeList).trim();

        return performers;
    }

}
