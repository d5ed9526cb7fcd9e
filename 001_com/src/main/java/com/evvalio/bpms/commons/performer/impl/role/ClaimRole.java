/*
 * Lets a user task be claimed by members of one role. getSetting renders the designer's form
 * fragment for picking that role, and getHumanPerformer turns the stored claimRoleId into the
 * runtime value. The form's script writes the same claimRoleId key that getHumanPerformer later
 * reads from params, so the two must stay in step. The runtime result is a role id, not a list of
 * user ids.
 */
package com.evvalio.bpms.commons.performer.impl.role;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.ClaimTypeRole;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class ClaimRole extends HumanPerformerAbst implements HumanPerformerInterface,ClaimTypeRole {

	public String getSetting(UserContext user, Map<String, Object> params) {
		StringBuilder setting = new StringBuilder();
		// The caller must put the task model under this key; the saved route JSON supplies the
		// current role id, which is used here only to build the readable label.
		UserTaskModel userTaskModel = (UserTaskModel) params.get("####usertaskmodel####");
		JSONObject json = userTaskModel.getRouteJSONObject();
		String claimRoleId = json.getString("claimRoleId");
		RoleModel roleModel = RoleCache.getModel(claimRoleId);
		String roleInfo = "";
		// An unknown or missing role leaves the label empty; otherwise category Sales and role
		// Managers show as Sales/Managers.
		if(roleModel != null) {
			roleInfo = roleModel.getCategoryName() + "/" + roleModel.getName();
		}
		setting.append("<tbody id='ClaimRole-custommenu' style='display:none'><tr>");
		setting.append("    <td>" + I18nRes.findValue("_bpm.platform","角色")+ "ID</td>");
		setting.append("    <td align='left'>");
		// Starts empty; the init callback below fills it from the saved value.
		setting.append("        <span class='required'><input type='text' id='claimRoleId' name='claimRoleId' class='txt' style='width:265px;' value='' /></span>");
		setting.append("        <button class='button small' onclick='openRoles(\"claimRoleName\",\"claimRoleId\",false);return false;'>"+I18nRes.findValue("_bpm.platform","选择角色")+"</button>");
		setting.append("<input type='text' id='claimRoleName' name='claimRoleName' value='"+roleInfo+"' readonly style='width: 265px;border:1px;border-style:none;'>");
		setting.append("    </td>");
		setting.append("</tr></tbody>");
		setting.append("<script>");
		setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.role.ClaimRole', {");
		setting.append("    show: ['ClaimRole'],");
		setting.append("    init: function(value) {");
		setting.append("        $('#claimRoleId').val(getValueByName('claimRoleId'));");
		setting.append("    },");
		setting.append("    validateCall: function() {");
		// The :visible selector limits this check to the case where this section is displayed, so
		// a hidden, empty field does not block saving.
		setting.append("        if ($('#claimRoleId:visible').val() == '') {");
		setting.append("            $.simpleAlert('["+I18nRes.findValue("_bpm.platform","角色")+"ID]"+I18nRes.findValue("_bpm.platform","不允许为空")+"', 'info', 2000);");
		setting.append("            return true;");
		setting.append("        }");
		setting.append("    },");
		setting.append("    returnJson: function(p) {");
		setting.append("        p['claimRoleId'] = $('#claimRoleId').val();");
		setting.append("    }");
		setting.append("});");
		// Attaches the atFormula helper to the role id field, passing the page's sid value.
		setting.append("$('#claimRoleId').atFormula({sid:$('#sid').val()});");
		setting.append("</script>");
		
		return setting.toString();
	}

	@Override
	public String getHumanPerformer(UserContext user,
			ProcessInstance processInst, TaskInstance taskInst,
			UserTaskModel userTaskDefModel, Map<String, Object> params) {
		JSONObject json = UtilJson.parseObject(params);
		String roleId = json.getString("claimRoleId");
		// The stored value may be an @ expression; executeAtScript evaluates it against the
		// current user, instance and task before it is returned.
		roleId = SDK.getRuleAPI().executeAtScript(roleId, user, processInst, taskInst, null);
		// A null result becomes an empty string; otherwise surrounding blanks are trimmed, e.g. '
		// R01 ' gives 'R01'.
		return roleId==null?"":roleId.trim();
	}

}
