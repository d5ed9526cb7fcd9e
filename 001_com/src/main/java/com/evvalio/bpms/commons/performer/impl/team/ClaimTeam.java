/*
 * Routes a task to a team's pool for claiming. getSetting builds the designer's HTML row and a
 * script that registers the claimTeamId field with putCustomParams, together with its init,
 * validation and JSON output. getHumanPerformer reads that claimTeamId back from the rule params
 * and evaluates it as an @formula. The result is a team id rather than accounts. The read-only
 * name beside the field comes from TeamCache, for the id already stored in the task's route JSON.
 */
package com.evvalio.bpms.commons.performer.impl.team;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.ClaimTypeTeam;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 共享任务: the task goes to the pool of a team (params "claimTeamId", an @formula allowed), whose
 * members claim it. The result is the team id, not a list of users.
 */
public class ClaimTeam extends HumanPerformerAbst implements HumanPerformerInterface, ClaimTypeTeam {

	/**
	 * The designer's row of this route type. params carry the user task model under
	 * "####usertaskmodel####".
	 */
	public String getSetting(UserContext user, Map<String, Object> params) {
		StringBuilder setting = new StringBuilder();
		UserTaskModel userTaskModel = (UserTaskModel) params.get("####usertaskmodel####");
		// Without a task model or a stored id, the name field stays empty.
		String claimTeamId = userTaskModel == null ? null : userTaskModel.getRouteJSONObject().getString("claimTeamId");
		TeamModel team = claimTeamId == null ? null : TeamCache.getModel(claimTeamId);
		// The team name is encoded for an HTML attribute because it is placed inside value='...'.
		String teamName = team == null ? "" : Html.encodeForHTMLAttribute(team.getName());
		setting.append("<tbody id='ClaimTeam-custommenu' style='display:none'><tr>");
		setting.append("    <td>" + I18nRes.findValue("_bpm.platform", "群组") + "ID</td>");
		setting.append("    <td align='left'>");
		// The id field starts empty; the init callback fills it on the client from the stored
		// claimTeamId.
		setting.append("        <span class='required'><input type='text' id='claimTeamId' name='claimTeamId' class='txt' style='width:265px;' value='' /></span>");
		setting.append("<input type='text' id='claimTeamName' name='claimTeamName' value='" + teamName + "' readonly style='width: 265px;border:1px;border-style:none;'>");
		setting.append("    </td>");
		setting.append("</tr></tbody>");
		setting.append("<script>");
		// The registration key repeats this class's fully qualified name as a literal, so moving
		// or renaming the class leaves the key stale.
		setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.team.ClaimTeam', {");
		setting.append("    show: ['ClaimTeam'],");
		setting.append("    init: function(value) {");
		setting.append("        $('#claimTeamId').val(getValueByName('claimTeamId'));");
		setting.append("    },");
		setting.append("    validateCall: function() {");
		// Only a visible empty field raises the alert; validateCall then returns true and
		// otherwise returns nothing.
		setting.append("        if ($('#claimTeamId:visible').val() == '') {");
		setting.append("            $.simpleAlert('[" + I18nRes.findValue("_bpm.platform", "群组") + "ID]" + I18nRes.findValue("_bpm.platform", "不允许为空") + "', 'info', 2000);");
		setting.append("            return true;");
		setting.append("        }");
		setting.append("    },");
		setting.append("    returnJson: function(p) {");
		setting.append("        p['claimTeamId'] = $('#claimTeamId').val();");
		setting.append("    }");
		setting.append("});");
		// Attaches the atFormula helper to the id field, passing the page's #sid value as sid.
		setting.append("$('#claimTeamId').atFormula({sid:$('#sid').val()});");
		setting.append("</script>");
		return setting.toString();
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		// Converting the params to a JSON object lets getString return a non-string value as text.
		JSONObject json = UtilJson.parseObject(params);
		String teamId = json.getString("claimTeamId");
		// Only a missing id yields ""; an empty id still goes through formula evaluation.
		if (teamId == null) {
			return "";
		}
		// The formula is evaluated with null in place of the rule params.
		return SDK.getRuleAPI().executeAtScript(teamId, user, processInst, taskInst, null).trim();
	}
}
