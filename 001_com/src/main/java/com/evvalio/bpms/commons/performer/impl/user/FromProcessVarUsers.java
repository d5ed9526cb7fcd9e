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
 * 流程变量类型的处理人分配方式
 *
 */
public class FromProcessVarUsers extends HumanPerformerAbst implements HumanPerformerInterface {

    /**
     * Builds a hidden select bound to "formProcessVars" and the script that registers it, restores
     * its value with a select2 change trigger, validates that it is not empty and writes it back.
     * initProcessVarUI receives the select and its saved value. getHumanPerformer reads the same
     * key, so the ids must change together.
     */
    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        String showDom = "formprocessvarstb";
        String domId = "formProcessVars";
        String domName = I18nRes.findValue("_bpm.platform", "流程变量");
        String classname = "user.FromProcessVarUsers";
        setting.append("<tbody id='").append(showDom).append("-custommenu' style='display:none'>");
        setting.append("    <tr><td align='left'>");
        setting.append("        <span class='required'><select style='width:100%;'   id='").append(domId).append("' name='").append(domId).append("' ></select></span>");
        setting.append("    </td>");
        setting.append("</tr></tbody>");
        setting.append("<script>");
        // The prefix plus classname must equal this class's fully qualified name.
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
        setting.append("\t\tinitProcessVarUI.init($('#" + domId + "'),getValueByName('").append(domId).append("'));");
        setting.append("</script>");
        return setting.toString();
    }

    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        // A performer owner set on the task model is used before the process variable.
        String potentialOwner = userTaskDefModel.getPerformerOwner();
        if (potentialOwner == null) {
            potentialOwner = "";
        }
        // An owner without "@" is returned trimmed and unconverted; one with "@" goes through
        // convertAtAndTrim, after the task instance is replaced when it is non-null.
        if (potentialOwner.indexOf("@") > -1) {
            if (taskInst != null) {
                taskInst = this.hasUserTaskInstModel(taskInst);
            }
            potentialOwner = convertAtAndTrim(potentialOwner, user, processInst, taskInst, userTaskDefModel);
        }
        // Reached for a null or empty owner, or an "@" owner whose conversion yields an empty
        // string.
        if (UtilString.isEmpty(potentialOwner)) {
            // The params map must hold "formProcessVars", because toString() is called on the
            // entry directly.
            potentialOwner = params.get("formProcessVars").toString();
            // Example: a saved variable "v1" becomes "@processVar(v1)".
            potentialOwner = "@processVar(" + potentialOwner + ")";
            // Uses whichever task instance the owner branch left, replaced or not.
            potentialOwner = convertAtAndTrim(potentialOwner, user, processInst, taskInst, userTaskDefModel);
        }
        // Trimming covers an owner that was returned without conversion.
        return potentialOwner.trim();
    }


}
