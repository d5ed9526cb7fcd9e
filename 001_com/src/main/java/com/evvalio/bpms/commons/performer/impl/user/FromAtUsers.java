/*
 * Picks a task's performers with a formula. getSetting emits a hidden text input "fromatuser" with
 * a formula editor and registers it with the designer. getHumanPerformer first uses the performer
 * owner set on the user task model, passing it through convertAtAndTrim when it contains "@". Only
 * when that leaves nothing does it evaluate the formula saved under "fromatuser".
 */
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
 * 参数表达式类型的处理人分配方式
 *
 */
public class FromAtUsers extends HumanPerformerAbst implements HumanPerformerInterface {

    /**
     * Builds the hidden row and the script that restores, validates and returns the formula input.
     * Every id is written literally, so the ids here must stay in step with the "fromatuser" key
     * that getHumanPerformer reads.
     */
    public String getSetting(UserContext user, Map<String, Object> params) {
        StringBuilder setting = new StringBuilder();
        setting.append("<tbody id='fromatuserstb-custommenu' style='display:none'>");
        setting.append("    <tr>");
        setting.append("    <td align='left' colspan=2>");
        setting.append("        <span class='required'><input type='text' id='fromatuser' placeholder=\"" + I18nRes.findValue("_bpm.platform", "公式") + "\" name='fromatuser' class='txt' style='width:100%;' value='' /></span>");
        setting.append("    </td>");
        setting.append("</tr></tbody>");
        setting.append("<script>");
        setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.user.FromAtUsers', {");
        setting.append("    show: ['fromatuserstb'],");
        setting.append("    init: function(value) {");
        setting.append("        $('#fromatuser').val(getValueByName('fromatuser'));");
        setting.append("    },");
        setting.append("    validateCall: function() {");
        // Validation fails, with an alert, when the input is the empty string.
        setting.append("        if ($('#fromatuser').val() == '' ) {");
        setting.append("            $.simpleAlert('[" + I18nRes.findValue("_bpm.platform", "公式") + "]" + I18nRes.findValue("_bpm.platform", "不允许为空") + "', 'info', 2000);");
        setting.append("            return true;");
        setting.append("        }");
        setting.append("    },");
        setting.append("    returnJson: function(p) {");
        setting.append("        p['fromatuser'] = $('#fromatuser').val();");
        setting.append("    }");
        setting.append("});");
        // Attaches the formula editor and passes it the page's sid value.
        setting.append("$('#fromatuser').atFormula({sid:$('#sid').val()});");
        setting.append("</script>");
        return setting.toString();
    }

    @Override
    public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
        // The owner set on the task model takes precedence over the formula from the settings
        // panel.
        String potentialOwner = userTaskDefModel.getPerformerOwner();
        if (potentialOwner == null) {
            potentialOwner = "";
        }
        // Owner text without "@" is not converted and is returned trimmed, so "u1 u2" stays "u1
        // u2".
        if (potentialOwner.indexOf("@") > -1) {
            // taskInst is replaced only when it is non-null. The fallback conversion below also
            // receives that replaced instance.
            if (taskInst != null) {
                taskInst = this.hasUserTaskInstModel(taskInst);
            }
            potentialOwner = convertAtAndTrim(potentialOwner, user, processInst, taskInst, userTaskDefModel);
        }
        // Example: a null or empty owner, or an "@" owner that converts to "", falls through to
        // the saved formula.
        if (UtilString.isEmpty(potentialOwner)) {
            // The params map must hold "fromatuser", because toString() is called on the entry
            // directly.
            potentialOwner = params.get("fromatuser").toString();
            potentialOwner = convertAtAndTrim(potentialOwner, user, processInst, taskInst, userTaskDefModel);
        }
        return potentialOwner.trim();
    }


}
