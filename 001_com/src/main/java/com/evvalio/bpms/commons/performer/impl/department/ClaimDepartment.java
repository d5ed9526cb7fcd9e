/*
 * Provides the claim-by-department performer. getSetting renders the designer's hidden HTML row
 * and script for entering a department id. getHumanPerformer turns the saved claimDeptId into a
 * department id at run time. Unlike the user-collecting performers, its run-time result is a
 * single department id string, not a list of users. The script registers init, validateCall and
 * returnJson callbacks, so the designer can load, check and save the claimDeptId value.
 */
package com.evvalio.bpms.commons.performer.impl.department;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.ClaimTypeDepartment;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class ClaimDepartment extends HumanPerformerAbst implements HumanPerformerInterface,ClaimTypeDepartment{

	public String getSetting(UserContext user, Map<String,Object> params) {
		// The caller must put the UserTaskModel into params under this exact key. Its route JSON
		// holds the saved claimDeptId that the current-setting text is built from.
		UserTaskModel userTaskModel=(UserTaskModel)params.get("####usertaskmodel####");
		JSONObject json=userTaskModel.getRouteJSONObject();
		String claimDeptId=json.getString("claimDeptId");
		DepartmentModel model=DepartmentCache.getModel(claimDeptId);
		String roleInfo="";
		// The current-setting text appears only when both the department and its company are found
		// in the caches. Otherwise roleInfo stays empty and nothing is appended after the input.
		if (model!=null) {
			CompanyModel cModel=CompanyCache.getModel(model.getCompanyId());
			if (cModel!=null) {
				roleInfo=new StringBuilder(" <span style='line-height: 27px;'>").append(I18nRes.findValue("_bpm.platform","当前设置部门")).append("：").append(cModel.getName()).append("//").append(model.getPathNameOfCache()).append("</span>").toString();
			}
		}
		StringBuilder setting =new StringBuilder();
		setting.append("<tbody id='ClaimDepartment-custommenu' style='display:none'><tr>");
		setting.append(new StringBuilder("    <td>").append(I18nRes.findValue("_bpm.platform","部门")).append("ID</td>").toString());
		setting.append("    <td align='left' valign='middle'>");
		// The input is rendered with an empty value. The init callback later fills it from the
		// stored claimDeptId through getValueByName.
		setting.append(new StringBuilder("        <span class='required'><input type='text' id='claimDeptId' name='claimDeptId' class='txt' style='width:265px;' placeholder='").append(I18nRes.findValue("_bpm.platform","请指定部门或使用公式获取一个")).append("' value='' /></span>").toString());
		setting.append(roleInfo);
		setting.append("    </td>");
		setting.append("</tr></tbody>");
		setting.append("<script>");
		setting.append("putCustomParams('com.evvalio.bpms.commons.performer.impl.department.ClaimDepartment', {");
		setting.append("    show: ['ClaimDepartment'],");
		setting.append("    init: function(value) {");
		setting.append("        $('#claimDeptId').val(getValueByName('claimDeptId'));");
		setting.append("    },");
		setting.append("    validateCall: function() {");
		// Only a visible, empty field fails. It shows an alert for 2000 ms and returns true, while
		// a filled or hidden field returns nothing.
		setting.append("        if ($('#claimDeptId:visible').val() == '') {");
		setting.append(new StringBuilder("            $.simpleAlert('[").append(I18nRes.findValue("_bpm.platform","部门[ID]不允许为空")).append("', 'info', 2000);").toString());
		setting.append("            return true;");
		setting.append("        }");
		setting.append("    },");
		setting.append("    returnJson: function(p) {");
		setting.append("        p['claimDeptId'] = $('#claimDeptId').val();");
		setting.append("    }");
		setting.append("});");
		// Binds the formula picker to the input and passes it the page's sid value.
		setting.append("$('#claimDeptId').atFormula({sid:$('#sid').val()});");
		setting.append("</script>");
		return setting.toString();
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst,TaskInstance taskInst, UserTaskModel userTaskDefModel,Map<String,Object> params) {
		JSONObject json=UtilJson.parseObject(params);
		String deptId=json.getString("claimDeptId");
		// The stored id goes through the rule API's executeAtScript with the process and task
		// context. A null result yields an empty string, and any other result is trimmed.
		deptId=SDK.getRuleAPI().executeAtScript(deptId, user, processInst, taskInst, null);
		return deptId==null?"":deptId.trim();
	}

}
