/*
 * Resolves a task's performers from the user addresses of the teams that an @-formula names.
 * getSetting emits a hidden settings row for the designer and a script that registers the panel
 * under this class's full name, restores the formula input, validates it and writes it to the
 * parameter map under "fromAtTeam". At run time, getHumanPerformer reads that key and evaluates
 * the formula through the rule API. It then joins the user addresses of each resulting team with
 * spaces.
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

public class FromAtTeams extends HumanPerformerAbst implements HumanPerformerInterface
{
  public String getSetting(UserContext user, Map<String, Object> params)
  {
    StringBuilder setting = new StringBuilder();
    String showDom = "fromatteamstb";
    String domId = "fromAtTeam";
    String domName = I18nRes.findValue("_bpm.platform", "公式");
    // Joined to the package prefix inside putCustomParams, this must spell the class's fully
    // qualified name, so moving or renaming the class means editing it too.
    String classname = "team.FromAtTeams";
    setting.append("<tbody id='").append(showDom).append("-custommenu' style='display:none'><tr>");
    setting.append("    <td align='left' colspan=2>");
    setting.append("        <span class='required'><input type='text' placeholder=\"").append(domName).append("\" id='").append(domId).append("' name='").append(domId).append("' class='txt' style='width:100%;' value='' /></span>");
    setting.append("    </td>");
    setting.append("</tr></tbody>");

    setting.append("<script>");
    setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.").append(classname).append("', {");
    setting.append("    show: ['").append(showDom).append("'],");
    setting.append("    init: function(value) {");
    setting.append("		$('#" + domId + "').val(getValueByName('").append(domId).append("'));");
    setting.append("    },");
    // Returns true, after an info alert naming the field, only when the input is null or empty;
    // otherwise it returns nothing.
    setting.append("    validateCall: function() {");
    setting.append("     	   if ($('#").append(domId).append("').val() == null || $('#").append(domId).append("').val() == '') {");
    setting.append("            $.simpleAlert('[" + domName + "]" + I18nRes.findValue("_bpm.platform", "不允许为空") + "', 'info', 2000);");
    setting.append("            return true;");
    setting.append("        }");
    setting.append("    },");
    setting.append("    returnJson: function(p) {");
    // This key is the one getHumanPerformer reads, so the two must change together.
    setting.append("        p['").append(domId).append("'] = $('#").append(domId).append("').val();");
    setting.append("    }");
    setting.append("});");
    // Attaches the formula editor to the input and passes it the page's sid field value.
    setting.append("$('#" + domId + "').atFormula({sid:$('#sid').val()});");
    setting.append("</script>");
    return setting.toString();
  }

  public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params)
  {
    // Example: if the formula evaluates to "t1, t2", the split and trim give "t1" and "t2", and
    // the result is their two address strings separated by one space.
    String at = (String)params.get("fromAtTeam");
    String atScript = SDK.getRuleAPI().executeAtScript(at, user, processInst, taskInst, null);
    StringBuffer performer = new StringBuffer();
    // An empty or null evaluation skips the loop, so the method returns an empty string.
    if (UtilString.isNotEmpty(atScript)) {
      String[] teamIds = atScript.split(",");
      if ((teamIds != null) && (teamIds.length > 0)) {
        for (String teamId : teamIds) {
          teamId = teamId.trim();
          performer.append(TeamCache.getUserAddressOfTeam(teamId)).append(" ");
        }
      }
    }
    // The trim removes the space left after the last team.
    return performer.toString().trim();
  }
}
