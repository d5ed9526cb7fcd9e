/*
 * Role-based performer rule whose roles come from a form field value. getSetting emits a script
 * that registers the class and initializes the form-field picker on the "formFormSetRole" element.
 * getHumanPerformer turns the stored "form.field" value into an @form expression for the current
 * process instance and evaluates it through the rule API. It splits the result into role ids and
 * resolves them, with the form filter range, to a trimmed performer string.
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

public class FromFormSetRoles extends HumanPerformerAbst implements HumanPerformerInterface {

    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        String showDom = "formformroletb-custommenu";
        String domId = "formFormSetRole";

        String lab = I18nRes.findValue("_bpm.platform", "字段名称");

        String classname = "role.FromFormSetRoles";
        setting.append("<script>");
        setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("', routeParamConfig.role.FromFormRoles);");
        // The picker is initialized with the value getValueByName returns for the same id that
        // getHumanPerformer later reads as its parameter key.
        setting.append("\t\tinitFormUI.init($('#").append(domId).append("'),getValueByName('").append(domId).append("'));");
        setting.append("</script>");
        return setting.toString();
    }

    /**
     * 公式中的@form(a,b) 表示在表单a中配置的字段里b的字段值
     */
    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        // toString throws NullPointerException if "formFormSetRole" is absent. The value needs at
        // least one dot, such as "orders.role", or fms[1] below throws.
        String at = params.get("formFormSetRole").toString();
        String[] fms = at.split("\\.");
        // For instance p1, "orders.role" becomes "@form(orders,role,p1)", and any parts after a
        // second dot are dropped.
        at = "@form(" + fms[0] + "," + fms[1] + "," + processInst.getId() + ")";
        String rangeId = SDK.getRuleAPI().executeAtScript(at, user, processInst, taskInst, null);
        // A null or empty evaluation result leaves no role to resolve, so an empty string is
        // returned.
        if (UtilString.isEmpty(rangeId)) {
            return "";
        }
        List<String> roleIds = new ArrayList<String>();
        // Role ids are split on single spaces: "r1 r2" gives [r1, r2], and a double space adds an
        // empty id.
        for (String r : rangeId.split(" ")) {
            roleIds.add(r);
        }
        String performers = "";
        List<Map<String, String>> filterRangeList = (List<Map<String, String>>) params.get("filterRangeIdsForm");
        // This is an unboxing cast, so a missing "isSupportMap" entry throws NullPointerException.
        boolean isSupportMap = (boolean) params.get("isSupportMap");
        // This uses the "filterRangeIdsForm" filter list read above and trims the resolver's
        // output.
        performers = getUserAddressOfRole(roleIds, user, processInst, taskInst, isSupportMap, filterRangeList).trim();

        return performers;
    }

}
