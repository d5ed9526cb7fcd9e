package com.evvalio.bpms.commons.performer.impl.user;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;

import java.util.Map;

/**
 * 表单字段类型的处理人分配方式
 *
 */
public class FromFormSetUsers extends HumanPerformerAbst implements HumanPerformerInterface {

    /**
     * Builds a hidden select bound to "formFormSet" and the script that registers it, restores its
     * value with a select2 change trigger, validates that it is not empty and writes it back.
     * initFormUI receives the select and its saved value after registration. The key must match
     * the one getHumanPerformer reads.
     */
    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        // Unlike the team variant, this row has a single cell without colspan.
        String showDom = "formformtb";
        String domId = "formFormSet";
        String domName = I18nRes.findValue("_bpm.platform", "字段名称");
        String classname = "user.FromFormSetUsers";
        setting.append("<tbody id='").append(showDom).append("-custommenu' style='display:none'>");
        setting.append("    <tr><td align='left'>");
        setting.append("        <span class='required'><select style='width:100%;'   id='").append(domId).append("' name='").append(domId).append("' ></select></span>");
        setting.append("    </td>");
        setting.append("</tr></tbody>");
        setting.append("<script>");
        setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("', {");
        setting.append("    show: ['").append(showDom).append("'],");
        setting.append("    init: function(value) {");
        setting.append("\t\t$('#" + domId + "').val(getValueByName('").append(domId).append("')).trigger('change.select2');");
        setting.append("    },");
        setting.append("    validateCall: function() {");
        setting.append("     	   if ($('#").append(domId).append("').val() == null || $('#").append(domId).append("').val() == '') {");
        setting.append("            $.simpleAlert('[" + domName + "]" + I18nRes.findValue("_bpm.platform", "不允许为空") + "', 'info', 2000);");
        setting.append("            return true;");
        setting.append("        }");
        setting.append("    },");
        setting.append("    returnJson: function(p) {");
        setting.append("        p['").append(domId).append("'] = $('#").append(domId).append("').val();");
        setting.append("    }");
        setting.append("});");
        setting.append("\t\tinitFormUI.init($('#" + domId + "'),getValueByName('").append(domId).append("'));");
        setting.append("</script>");
        return setting.toString();
    }

    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        // A performer owner set on the task model is used before the form field.
        String potentialOwner = userTaskDefModel.getPerformerOwner();
        if (potentialOwner == null) {
            potentialOwner = "";
        }
        // Owner text without "@" is returned trimmed and not converted. For an "@" owner, the task
        // instance is first replaced when it is non-null.
        if (potentialOwner.indexOf("@") > -1) {
            if (taskInst != null) {
                taskInst = this.hasUserTaskInstModel(taskInst);
            }
            potentialOwner = convertAtAndTrim(potentialOwner, user, processInst, taskInst, userTaskDefModel);
        }
        // Reached when the owner is null or empty, or when its conversion yields an empty string.
        if (UtilString.isEmpty(potentialOwner)) {
            // "formFormSet" must be present, because toString() is called on it directly.
            potentialOwner = params.get("formFormSet").toString();
            // split takes a regular expression, so the dot is escaped. The value needs at least
            // one dot because fms[1] is read without a check, and any parts after the second are
            // ignored.
            String[] fms = potentialOwner.split("\\.");
            // Example: "f1.c1" on a process with id "p9" becomes "@form(f1,c1,p9)".
            potentialOwner = "@form(" + fms[0] + "," + fms[1] + "," + processInst.getId() + ")";
            // The fallback receives whichever task instance the owner branch left, replaced or
            // not.
            potentialOwner = convertAtAndTrim(potentialOwner, user, processInst, taskInst, userTaskDefModel);
        }
        // The result has already passed through convertAtAndTrim, so this trim mainly covers an
        // owner returned without conversion.
        return potentialOwner.trim();
    }


}
