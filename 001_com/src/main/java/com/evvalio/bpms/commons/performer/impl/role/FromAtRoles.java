/*
 * Role-based performer rule driven by a formula. getSetting emits a script that registers the
 * class with its client config and turns the "fromAtRole" element into a formula input.
 * getHumanPerformer evaluates the stored formula through the rule API and splits the result into
 * role ids. It then resolves those ids, with an optional filter range, to a trimmed performer
 * string.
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

/**
 * 公式
 */
public class FromAtRoles extends HumanPerformerAbst implements HumanPerformerInterface {

    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        String  showDom = "fromatroletb-custommenu";
        String domId = "fromAtRole";
        String lab = I18nRes.findValue("_bpm.platform", "公式");

        String classname = "role.FromAtRoles";
        setting.append("<script>");
        setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("', routeParamConfig.role.FromAtRoles);");
        // This passes the page's current sid value to the formula widget. The element id is the
        // same as the "fromAtRole" parameter key read below.
        setting.append("$('#").append(domId).append("').atFormula({sid:$('#sid').val()});");
        setting.append("</script>");
        return setting.toString();
    }

    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        String at = (String) params.get("fromAtRole");
        // The formula is evaluated against the current user, process instance and task, with null
        // as the last argument.
        String rangeId = SDK.getRuleAPI().executeAtScript(at, user, processInst, taskInst, null);
        // An empty result means no roles were found, so an empty performer string is returned.
        if (UtilString.isEmpty(rangeId)) {
            return "";
        }
        List<String> roleIds = new ArrayList<String>();
        // Role ids are separated by single spaces, so "r1 r2" gives [r1, r2]. Two spaces in a row
        // add an empty id.
        for (String r : rangeId.split(" ")) {
            roleIds.add(r);
        }
        String performers = "";

        List<Map<String, String>> filterRangeList = (List<Map<String, String>>) params.get("filterRangeIdsAt");
        // This is an unboxing cast, so a missing "isSupportMap" entry throws NullPointerException.
        boolean isSupportMap = (boolean) params.get("isSupportMap");
        // The filter list comes from "filterRangeIdsAt", and the resolver's result is trimmed
        // before it is returned.
        performers = getUserAddressOfRole(roleIds, user, processInst, taskInst, isSupportMap, filterRangeList).trim();
        return performers;
    }

}
