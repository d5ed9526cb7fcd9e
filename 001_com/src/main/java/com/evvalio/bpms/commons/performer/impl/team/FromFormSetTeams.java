/*
 * Resolves performers from team ids held in a form field of the running process. getSetting emits
 * a hidden select bound to "fromFormSetTeam", registers it with the designer under this class's
 * full name and hands it to initFormUI with the saved value. getHumanPerformer turns the saved
 * dotted value into an @form formula that carries the process instance id. It evaluates the
 * formula and joins the user addresses of each team with spaces.
 */
package com.evvalio.bpms.commons.performer.impl.team;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

public class FromFormSetTeams extends HumanPerformerAbst implements HumanPerformerInterface
{
  public String getSetting(UserContext user, Map<String, Object> params)
  {
    StringBuilder setting = new StringBuilder();
    String showDom = "fromformteamstb";
    String domId = "fromFormSetTeam";
    String domName = I18nRes.findValue("_bpm.platform", "字段名称");
    String classname = "team.FromFormSetTeams";
    setting.append("<tbody id='").append(showDom).append("-custommenu' style='display:none'><tr>");
    setting.append("    <td align='left' colspan=2>");
    setting.append("        <span class='required'><select style='width:100%;'   id='").append(domId).append("' name='").append(domId).append("' ></select></span>");
    setting.append("    </td>");
    setting.append("</tr></tbody>");

    setting.append("<script>");
    setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("', {");
    setting.append("    show: ['").append(showDom).append("'],");
    setting.append("    init: function(value) {");
    // The 'change.select2' trigger lets a select2 widget on this element show the restored value,
    // because val() alone changes only the underlying select.
    setting.append("\t\t$('#" + domId + "').val(getValueByName('").append(domId).append("')).trigger('change.select2');");
    setting.append("    },");
    setting.append("    validateCall: function() {");
    setting.append("     	   if ($('#").append(domId).append("').val() == null || $('#").append(domId).append("').val() == '') {");
    // validateCall returns true, after the alert, only when nothing is selected.
    setting.append("            $.simpleAlert('[" + domName + "]" + I18nRes.findValue("_bpm.platform", "不允许为空") + "', 'info', 2000);");
    setting.append("            return true;");
    setting.append("        }");
    setting.append("    },");
    setting.append("    returnJson: function(p) {");
    // This key is the one getHumanPerformer reads back.
    setting.append("        p['").append(domId).append("'] = $('#").append(domId).append("').val();");
    setting.append("    }");
    setting.append("});");
    // Runs after putCustomParams and passes the select and its saved value to initFormUI.
    setting.append("\t\tinitFormUI.init($('#" + domId + "'),getValueByName('").append(domId).append("'));");
    setting.append("</script>");
    return setting.toString();
  }

  public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params)
  {
    String fileName = (String)params.get("fromFormSetTeam");
    // split takes a regular expression, so the dot is escaped; an unescaped "." would match every
    // character. The value must contain at least one dot because fms[1] is read without a check,
    // and any parts after the second are dropped.
    String[] fms = fileName.split("\\.");
    // Example: "f1.c1" on a process whose id is "p9" becomes "@form(f1,c1,p9)".
    String at = "@form(" + fms[0] + "," + fms[1] + "," + processInst.getId() + ")";
    String atScript = SDK.getRuleAPI().executeAtScript(at, user, processInst, taskInst, null);
    StringBuffer performer = new StringBuffer();
    // An empty or null evaluation returns an empty string.
    if (UtilString.isNotEmpty(atScript)) {
      String[] teamIds = atScript.split(",");
      if ((teamIds != null) && (teamIds.length > 0)) {
        for (String teamId : teamIds) {
          teamId = teamId.trim();
          // Ids are trimmed first so that "a, b" looks up "b" and not " b".
          performer.append(TeamCache.getUserAddressOfTeam(teamId)).append(" ");
        }
      }
    }
    // The trim removes the space after the last team.
    return performer.toString().trim();
  }
}
